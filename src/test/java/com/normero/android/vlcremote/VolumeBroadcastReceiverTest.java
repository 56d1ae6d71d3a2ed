/*
 * Tests the receiver that turns hardware volume changes into remote actions while the screen is
 * locked. It infers a press from the new and previous stream values in the volume-changed
 * broadcast, checked against the keyguard and MainActivity's focus flag. A handled press changes
 * the server volume and the phone's music volume is put back.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.normero.android.shaketest.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VolumeBroadcastReceiverTest extends AppHarness {

    @Test
    public void lockScreenKeysRunTheirActionsAndPutTheVolumeBack() throws InterruptedException {
        settings("volume_lockscreen", true, "volumeup_action", "volumeup", "volumedown_action", "volumedn");
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starts the music stream at 7 so the broadcasts can report a step up to 8 or down to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        // volumeSave is static, so -1 clears any value left over from an earlier test.
        VolumeBroadcastReceiver.volumeSave = -1;
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startApp();
        // With lock-screen keys on, startup plays the silence resource on a loop.
        assertTrue(players.stream().anyMatch(player -> shadowOf(player).getSourceResId() == R.raw.silence
                && player.isLooping() && player.isPlaying()));
        // Losing window focus and locking the keyguard together let the receiver act.
        activity.onWindowFocusChanged(false);
        lock(true);
        // 7 to 8 is an up press, which takes the server volume from 256 to 286.
        app.sendBroadcast(volumeChanged(8, 7));
        waitFor(() -> server().getVolume() == 286);
        Thread.sleep(600);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        app.sendBroadcast(volumeChanged(6, 7));
        waitFor(() -> server().getVolume() == 256);
        // After the press the phone's music volume is set back to the saved 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Turned off in Settings, the receiver is dropped.
        settings("volume_lockscreen", false);
        controller.pause().resume();
        // No receiver remains registered with the application.
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void onlyALockedScreenAndAChangedVolumeCountAsAPress() throws Exception {
        // Sets MainActivity's static state directly, so the receiver runs without the activity.
        MainActivity.pref_volume_lockscreen = true;
        MainActivity.hasFocus = false;
        MainActivity.pref_volumeup_action = "volumeup";
        MainActivity.pref_volumedown_action = "volumedn";
        MainActivity.myVLCServer = new VLCServer(app, "127.0.0.1", vlc.getPort(), "secret");
        waitFor(() -> server().isConnected());
        VolumeBroadcastReceiver receiver = new VolumeBroadcastReceiver();
        // The screen is not locked yet, so this change from 7 to 8 is ignored.
        receiver.onReceive(app, volumeChanged(8, 7));
        lock(true);
        Thread.sleep(600);
        // Locked, but 7 to 7 is neither a change nor at a limit, so it is ignored as well; the
        // next press starts from 256.
        receiver.onReceive(app, volumeChanged(7, 7));
        Thread.sleep(600);
        // At the limits an unchanged value is a press: 0/0 is down, 15/15 is up.
        receiver.onReceive(app, volumeChanged(0, 0));
        waitFor(() -> server().getVolume() == 226);
        Thread.sleep(600);
        receiver.onReceive(app, volumeChanged(15, 15));
        // 15 to 15 at the top counts as up, which brings the volume back from 226 to 256.
        waitFor(() -> server().getVolume() == 256);
    }

    private void lock(boolean locked) {
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(locked);
    }

    private static Intent volumeChanged(int volume, int previous) {
        return new Intent("android.media.VOLUME_CHANGED_ACTION")
                .putExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", volume)
                .putExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", previous);
    }
}
