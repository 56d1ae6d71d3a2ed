/*
 * Checks how PlayListAdapter renders rows from plain JSON entries, with no server or MainActivity
 * involved. The shown name is the part after the last '/'. The icon depends on the URI's extension
 * and the current flag: music, movie or unknown, each with a playing variant.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.normero.android.shaketest.R;
import com.normero.android.vlcremote.adapters.PlayListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayListAdapterTest {

    @Test
    public void rowsShowTheLastNameSegmentAndAnIconByTypeAndCurrent() {
        List<JsonObject> list = new ArrayList<>();
        // A name given as a full path shows only a.mp3.
        list.add(entry("/music/a.mp3", "file:///music/a.mp3", true));
        list.add(entry("b.mp3", "file:///music/b.mp3", false));
        list.add(entry("clip", "file:///video/clip.avi", true));
        // A missing current property is treated the same as false.
        list.add(entry("film", "file:///video/film.mp4", null));
        // Upper-case MP4 gets the unknown icon, so extension matching here is case-sensitive,
        // unlike the file dialog's filter.
        list.add(entry("LOUD", "file:///video/LOUD.MP4", false));
        // A .txt entry with current true gets the unknown icon's playing variant.
        list.add(entry("notes", "file:///notes.txt", true));
        // A bare Activity is enough as the context for inflating rows.
        Activity activity = Robolectric.setupActivity(Activity.class);
        PlayListAdapter adapter = new PlayListAdapter(activity, list);
        List<String> names = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, null);
            names.add(((TextView) row.findViewById(R.id.pl_name)).getText().toString());
            icons.add(AppHarness.icon(row.findViewById(R.id.pl_icon)));
        }
        assertEquals(List.of("a.mp3", "b.mp3", "clip", "film", "LOUD", "notes"), names);
        assertEquals(List.of(R.drawable.icon_music_play, R.drawable.icon_music, R.drawable.icon_movie_play,
                R.drawable.icon_movie, R.drawable.icon_unknown, R.drawable.icon_unknown_play), icons);
    }

    private static JsonObject entry(String name, String uri, Boolean current) {
        JsonObject j = new JsonObject();
        j.addProperty("name", name);
        j.addProperty("uri", uri);
        if (current != null)
            j.addProperty("current", current);
        return j;
    }
}
