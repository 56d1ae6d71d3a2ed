/*
 * Backs a grid that browses folders on a VLC server through its HTTP browse.json request. Each
 * navigation step fetches the listing for one folder, keeps every folder and only the files whose
 * extension passes the filter, sorts them and replaces the shown list, while mCurrentPath records
 * which folder that list belongs to. setPath turns a tapped name into the next folder path,
 * getDirectories does the fetch, and getView picks an icon for each entry from its extension.
 */
package com.normero.android.vlcremote.adapters;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.normero.android.shaketest.R;
import com.normero.android.vlcremote.VLCServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileDirAdapter extends BaseAdapter {
	private Context mContext;
	private List<JsonObject> mFileNames;
	private String mFilter;
	/**
	 * Extension lists are pipe-separated and tested with String.contains, so a type counts as
	 * listed when its text appears anywhere in the string.
	 */
	public static final String VIDEO  = "3g2|3gp|3gp2|asf|avi|divx|flv|m4v|mk2|mka|mkv|mov|mp4|mp4a|mpeg|mpg|ogg|ogm|ogv|qt|ra|ram|rm|ts|wav|webm|wma|wmv|xvid|";
	public static final String AUDIO  = "a52|ac3|aac|dts|flac|m4a|m4p|mka|mid|mod|mp1|mp2|mp3|ogg|oma|spx|wav|wma|xm|";
	public static final String SUBTITLES  = "aqt|cvd|dks|jss|sub|ttxt|mpl|pjs|psb|rt|smi|srt|ssa|svcd|usf|txt|";
	
	/**
	 * Empty means the top level, which is the listing fetched for an empty dir; it is updated only
	 * after the new listing has been loaded.
	 */
	private String mCurrentPath = "";
	
	public FileDirAdapter(Context ctx, String root, String filter) {
		mContext = ctx;
		// Lowercased so it can be compared with the lowercased extensions in matchFilter.
		mFilter = filter.toLowerCase();
		// The first listing is fetched here, so building the adapter already waits on the server.
		mFileNames = getDirectories(root);
		mCurrentPath = root;
	}

	/**
	 * ".." trims the last backslash segment, or the last '/' segment if there is no backslash.
	 * Example: "C:\Movies" becomes "C:", and "C:" then becomes "". Other names are appended with the
	 * path's own separator.
	 */
	public void setPath(String dirname) {
		if (dirname.equals("..")) {
			// previous directory
			String dir = "";
			if (!mCurrentPath.isEmpty()) {
				int p = mCurrentPath.lastIndexOf("\\");
				if (p == -1)
					p = mCurrentPath.lastIndexOf("/");
				// no separator left: go back to the top level
				dir = p == -1 ? "" : mCurrentPath.substring(0, p);
			}
			mFileNames = getDirectories(dir);
			mCurrentPath = dir;
		}
		else {
			if (mCurrentPath.isEmpty()) {
				mFileNames = getDirectories(dirname);
				mCurrentPath = dirname;
			}
			else {
				// A path with '/' and no backslash goes on with '/', any other with a backslash.
				String separator = mCurrentPath.contains("/") && !mCurrentPath.contains("\\") ? "/" : "\\";
				mFileNames = getDirectories(mCurrentPath + separator + dirname);
				mCurrentPath = mCurrentPath + separator + dirname;				
			}
		}		
	}
	
	@Override
	public int getCount() {
		return mFileNames.size();
	}

	@Override
	public Object getItem(int location) {
		return mFileNames.get(location);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
		View gridView = convertView;
		
		if(gridView == null) {
			gridView = new View(mContext);
		}

		gridView = inflater.inflate(R.layout.gridviewitem_layout, null);
		TextView textView = gridView.findViewById(R.id.grid_item_label);
		
		// The extension is the text after the last dot, or the whole name when there is no dot,
		// e.g. "Clip.MKV" gives "mkv".
		String fname = mFileNames.get(position).get("name").getAsString();
		String ext = fname.substring(fname.lastIndexOf(".")+1).toLowerCase();

		textView.setText(fname);

		ImageView imageView = gridView.findViewById(R.id.grid_item_image);
		// Branches are tried in order and the first match wins: "ogg" and "wav" are in both VIDEO
		// and AUDIO, so they get the video icon.
		if (fname.equals(".") || fname.equals("..") || mFileNames.get(position).get("type").getAsString().equals("dir"))
			imageView.setImageResource(R.drawable.folder);
		else if (VIDEO.contains(ext))
			imageView.setImageResource(R.drawable.video_mp4);
		else if (AUDIO.contains(ext))
			imageView.setImageResource(R.drawable.audio_mp4);
		else if (SUBTITLES.contains(ext))
			imageView.setImageResource(R.drawable.text_plain);
		else if ("txt|doc|nfo|me".contains(ext))
			imageView.setImageResource(R.drawable.text_plain);
		else if ("jpg|png|gif|bmp|tiff".contains(ext))
			imageView.setImageResource(R.drawable.image);
		else if (ext.equals("pdf"))
			imageView.setImageResource(R.drawable.application_pdf);
		else if ("htm|html|css|php|js".contains(ext))
			imageView.setImageResource(R.drawable.text_html);
		else if ("zip|rar|7z|tar|tgz".contains(ext))
			imageView.setImageResource(R.drawable.application_x_rar);
		else
			imageView.setImageResource(R.drawable.empty);
		
		return gridView;
	}
	
	private List<JsonObject> getDirectories(String dir) {
		List<JsonObject> dirs = new ArrayList<JsonObject>();

		try {
			// The folder is encoded whole, so '&', '+' and '#' in its name stay in the value.
			URI uri = new URI("http", null, VLCServer.getAddress(), VLCServer.getPort(), "/requests/browse.json", null, null);
			String request = uri.toASCIIString() + "?dir=" + Uri.encode(dir);
			Log.i("shake", request);
			
			// get() blocks until Ion has the response; the password comes from the
			// "server_password" preference, with an empty user name.
			JsonObject directory = Ion.with(mContext)
			.load(request)
			.basicAuthentication("", PreferenceManager.getDefaultSharedPreferences(mContext).getString("server_password", ""))
			.asJsonObject()
			.get();
			JsonArray elements = directory.get("element").getAsJsonArray();
			
			for (JsonElement file: elements) {
				JsonObject element = file.getAsJsonObject();
				String fname = element.get("name").getAsString();
				String type = element.get("type").getAsString();
				// Folders are always kept, files only when their extension passes the filter, and
				// entries of any other type are dropped.
				if (type.equals("dir") || (type.equals("file") && matchFilter(fname))) {
					dirs.add(element);
					Log.i("shake", type+" "+fname);
				}
			}
		}
		catch (Exception e) {
			// On failure a toast shows the error and the method goes on with whatever entries were
			// added before it, possibly none.
			Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
		}
		
		// Folders come before files, and within each group names are compared in lowercase, e.g.
		// folder "b", then files "A.mkv" and "c.avi".
		Collections.sort(dirs, new Comparator<JsonObject>() {
			@Override
			public int compare(JsonObject o1, JsonObject o2) {
				if (o1.get("type").getAsString().equals("dir") && o2.get("type").getAsString().equals("file"))
					return -1;
				else if (o1.get("type").getAsString().equals("file") && o2.get("type").getAsString().equals("dir"))
					return 1;
				return o1.get("name").getAsString().toLowerCase().compareTo(o2.get("name").getAsString().toLowerCase());				
			}			
		});		

		
		return dirs;
	}
	
	private boolean matchFilter(String fname) {
		// An empty filter accepts every file.
		if (mFilter.equals("")) return true;
		String ext = fname.substring(fname.lastIndexOf(".")+1).toLowerCase();
		return mFilter.contains(ext);
	}
}
