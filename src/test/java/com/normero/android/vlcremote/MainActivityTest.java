package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.normero.android.shaketest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void withoutServerShowsNotConnectedAndTheHelpLink() {
        vlc.stop();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.tvStatus).equals("not connected"));
        assertEquals(R.drawable.redled, image(R.id.led));
        assertTrue(shown(R.id.configLink));
        assertFalse(shown(R.id.timeBar_layout));
        assertFalse(shown(R.id.vlccmd_layout));
    }

    @Test
    public void connectsAndShowsThePlaylist() {
        vlc.enqueue(media + "/a.wav");
        vlc.enqueue(media + "/b.wav");
        startApp();
        assertEquals("connected - stopped", text(R.id.tvStatus));
        assertEquals(R.drawable.greenled, image(R.id.led));
        assertFalse(shown(R.id.configLink));
        assertTrue(shown(R.id.timeBar_layout));
        assertTrue(shown(R.id.vlccmd_layout));
        waitFor(() -> shown(R.id.lvPlaylist));
        assertEquals(2, ((android.widget.ListView) activity.findViewById(R.id.lvPlaylist)).getAdapter().getCount());
    }
}
