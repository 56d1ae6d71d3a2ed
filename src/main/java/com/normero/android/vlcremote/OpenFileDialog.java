/*
 * Shows a dialog with a grid of files and directories from FileDirAdapter, lets the user walk into
 * directories, and reports the path of a picked file. newInstance stores the title, path and
 * filter in the fragment arguments, and onCreateDialog reads them back to build the grid and the
 * AlertDialog. The two callbacks are kept in static fields, so the latest newInstance call decides
 * which listeners every open dialog reports to. Tapping a directory reloads the adapter in place.
 * Tapping a file calls the file callback and dismisses the dialog, while Cancel calls the negative
 * callback.
 */
package com.normero.android.vlcremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.normero.android.shaketest.R;
import com.normero.android.vlcremote.adapters.FileDirAdapter;

public class OpenFileDialog extends DialogFragment {

    public interface OnFileSelected
    {
        void onFileSelected( String filename );
    }

    public interface OnNegativeButton
    {
        void onNegativeButton();
    }

    /**
     * These are static rather than stored in the argument Bundle, so each newInstance call
     * replaces both listeners for all instances.
     */
    private static OnFileSelected mComplFS;
    private static OnNegativeButton mComplNeg;

    public static OpenFileDialog newInstance( int title, String path, String filter, OnFileSelected complFS, OnNegativeButton complNeg )
    {
        mComplFS = complFS;
        mComplNeg = complNeg;

        OpenFileDialog frag = new OpenFileDialog();
        Bundle args = new Bundle();
        args.putInt( "title", title );
        args.putString( "path", path );
        args.putString( "filter", filter );
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is not shown as a dialog, and then no sizing is
        // done.
        if ( getDialog() != null ) {
            int dialogWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            // setLayout takes pixels, so the height is a fixed 700 px whatever the screen density,
            // while the width fills the window.
            int dialogHeight = 700;
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        final int title = getArguments().getInt( "title" );
        final String path = getArguments().getString( "path" );
        final String filter = getArguments().getString( "filter" );

        View dialogview = LayoutInflater.from( getActivity() ).inflate( R.layout.fileopendialog_layout, null );
        GridView gridview = dialogview.findViewById(R.id.gridview);

        gridview.setAdapter( new FileDirAdapter( getActivity(), path, filter ) );

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( final AdapterView<?> parent, View v, int position, long id ) {
                FileDirAdapter fda = (FileDirAdapter)parent.getAdapter();
                JsonObject f = (JsonObject)fda.getItem( position );
                // Items are JSON objects. A "type" of "dir" moves the grid into that directory
                // using its "name". Any other type is treated as a file, and its "path" is handed
                // to the callback.
                if ( f.get( "type" ).getAsString().equals( "dir" ) ) {
                    fda.setPath( f.get( "name" ).getAsString() );
                    fda.notifyDataSetChanged();
                    // Posted so that the scroll to the first item runs after this click handler
                    // returns and the grid has taken the new directory's data.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.setSelection( 0 );
                        }
                    });
                } else {
                    mComplFS.onFileSelected( f.get( "path" ).getAsString() );
                    OpenFileDialog.this.dismiss();
                }
            }
        });

        return new AlertDialog.Builder( getActivity() )
                                .setIcon( R.drawable.collections_collection )
                                .setTitle( title )
                                .setView( dialogview )
                                .setNegativeButton( R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick( DialogInterface dialog, int whichButton )
                                            {
                                                // The AlertDialog closes itself after a button
                                                // click, so only the callback is needed here.
                                                mComplNeg.onNegativeButton();
                                            }
                                        }
                                )
                                .create();
    }
}
