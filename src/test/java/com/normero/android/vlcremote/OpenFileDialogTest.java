/*
 * Tests the file-open dialog. The plus button pauses playback and shows a grid that starts with
 * the media root the server reports. Taps move down into folders and back up through '..', and
 * tapping a file enqueues it and resumes playback. A second test builds FileDirAdapter directly
 * with an empty filter to check listing order and icons.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.normero.android.shaketest.R;
import com.normero.android.vlcremote.adapters.FileDirAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OpenFileDialogTest extends AppHarness {

    @Test
    public void browsesTheServersFoldersAndEnqueuesTheChosenFile() {
        startApp();
        play();
        click(R.id.plus);
        GridView grid = openedGrid();
        // Opening the dialog paused the playback that play() started.
        assertEquals("paused", server().getState());
        // The first grid holds only the root path the server reports, the media folder.
        assertEquals(List.of(media.getPath()), names(grid));
        grid.performItemClick(null, 0, 0);
        // Inside a folder '..' comes first, then folders, then files; NOTES.TXT is filtered out
        // here.
        assertEquals(List.of("..", "r&b", "a.wav", "b.wav"), names(grid));
        // Folders are joined with '/' like the path the server gave; an upper-case extension passes the filter.
        grid.performItemClick(null, 1, 0);
        assertEquals(List.of("..", "C&D.WAV"), names(grid));
        grid.performItemClick(null, 0, 0);
        assertEquals(List.of("..", "r&b", "a.wav", "b.wav"), names(grid));
        // Back at the top, position 1 is r&b again, and inside it position 1 is C&D.WAV, so the
        // second tap enqueues that file.
        grid.performItemClick(null, 1, 0);
        grid.performItemClick(null, 1, 0);
        ListView playlist = activity.findViewById(R.id.lvPlaylist);
        // The third entry shows up in the playlist and playback resumes.
        waitFor(() -> server().getState().equals("playing") && playlist.getAdapter().getCount() == 3);
        assertEquals("C&D.WAV", ((JsonObject) playlist.getAdapter().getItem(2)).get("name").getAsString());

        // The next dialog opens in the last folder, and Cancel resumes.
        click(R.id.plus);
        grid = openedGrid();
        // The new dialog opens in r&b, the folder of the last pick.
        assertEquals(List.of("..", "C&D.WAV"), names(grid));
        assertEquals("paused", server().getState());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> server().getState().equals("playing"));
    }

    @Test
    public void withoutFilterEveryFileIsListedWithTheIconOfItsType() {
        startApp();
        // An empty filter lists every file.
        FileDirAdapter files = new FileDirAdapter(activity, media.getPath(), "");
        List<String> names = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < files.getCount(); i++) {
            View item = files.getView(i, null, null);
            names.add(((TextView) item.findViewById(R.id.grid_item_label)).getText().toString());
            icons.add(AppHarness.icon(item.findViewById(R.id.grid_item_image)));
        }
        // Same order as the dialog: parent, folders, then files, now including NOTES.TXT.
        assertEquals(List.of("..", "r&b", "a.wav", "b.wav", "NOTES.TXT"), names);
        // "wav" stands in the video list too, which is checked first.
        assertEquals(List.of(R.drawable.folder, R.drawable.folder, R.drawable.video_mp4, R.drawable.video_mp4,
                R.drawable.text_plain), icons);
    }

    private GridView openedGrid() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.gridview) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            names.add(((JsonObject) grid.getAdapter().getItem(i)).get("name").getAsString());
        return names;
    }
}
