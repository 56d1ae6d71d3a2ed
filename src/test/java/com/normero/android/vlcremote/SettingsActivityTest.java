/*
 * Checks that edits on the settings screen reach a running MainActivity. The app starts with a
 * wrong password and opens settings from its menu. The password is changed first and the port
 * later, and after each change a pause and resume makes the app reload its preferences and
 * reconnect.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;

import com.normero.android.shaketest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest extends AppHarness {

    @Test
    public void newPasswordOrPortFromSettingsReconnectsOnReturn() throws Exception {
        settings("server_password", "wrong");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> text(R.id.tvStatus).equals("not connected"));

        shadowOf(activity).clickMenuItem(R.id.settings);
        // Settings is started for a result, and the test builds that activity itself from the
        // captured intent.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // volumeup_action is never set in this test, so this is its default from the preferences
        // XML.
        assertEquals("skipb", ((ListPreference) settings.findPreference("volumeup_action")).getValue());

        ((EditTextPreference) settings.findPreference("server_password")).setText("secret");
        ((ListPreference) settings.findPreference("shake_action")).setValue("loop");
        controller.pause().resume();
        // Resume re-reads preferences into MainActivity's fields.
        assertEquals("loop", activity.pref_shake_action);
        awaitConnected();

        vlc.stop();
        vlc = new vlcstandin.VlcWebInterface(0, "secret", media);
        ((EditTextPreference) settings.findPreference("server_port")).setText(String.valueOf(vlc.getPort()));
        controller.pause().resume();
        awaitConnected();
        // The static VLCServer.getPort follows the new port.
        assertEquals(vlc.getPort(), VLCServer.getPort());
    }
}
