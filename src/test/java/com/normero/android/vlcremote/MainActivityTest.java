/*
 * Exercises MainActivity end to end against the server that AppHarness starts. It covers
 * connection state and the help link, the transport buttons, the time and volume bars, mute, the
 * toggles, playlist taps and long presses, volume keys, shaking, phone calls and the ad listener.
 * Each test acts through views, listeners or Robolectric shadows, then waits on server or view
 * state with waitFor, because replies arrive asynchronously on the main looper. Several tests also
 * check that destroying the activity stops polling or unregisters listeners.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.normero.android.shaketest.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {

    @Test
    public void withoutServerShowsNotConnectedAndTheHelpLink() {
        // Stopping the server before the activity exists makes the very first poll fail.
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
    public void connectsAndShowsThePlaylist() throws InterruptedException {
        startApp();
        assertEquals("connected - stopped", text(R.id.tvStatus));
        assertEquals(R.drawable.greenled, image(R.id.led));
        assertFalse(shown(R.id.configLink));
        assertTrue(shown(R.id.timeBar_layout));
        assertTrue(shown(R.id.vlccmd_layout));
        // The playlist appears on a later poll than the status line, so it gets its own wait.
        waitFor(() -> shown(R.id.lvPlaylist));
        // The two entries that AppHarness queued.
        assertEquals(2, playlist().getAdapter().getCount());
        // Once the screen is gone, polling stops.
        controller.pause().stop().destroy();
        // The sleep lets any request still in flight finish, and one idle drains what it
        // delivered. If polling were still scheduled, a task would be due again by the final
        // check.
        Thread.sleep(300);
        waitFor(() -> true);
        Thread.sleep(300);
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void transportButtonsDriveThePlayer() {
        startApp();
        play();
        // While playing, the button shows the pause icon; both the icon and the status text come
        // from a poll after the play command.
        waitFor(() -> image(R.id.ibPlay) == R.drawable.button_pause && text(R.id.tvStatus).equals("connected - playing"));
        click(R.id.ibNext);
        // Next moves from a.wav (ID 1) to b.wav (ID 2), and Previous moves back to 1.
        waitFor(() -> server().getPlaylistID() == 2);
        click(R.id.ibPrev);
        waitFor(() -> server().getPlaylistID() == 1);
        click(R.id.ibPlay);
        waitFor(() -> image(R.id.ibPlay) == R.drawable.button_play && text(R.id.tvStatus).equals("connected - paused"));
        click(R.id.ibStop);
        // After stop, the total time reads 00.00 with a dot, unlike the 02:00 shown while playing.
        waitFor(() -> text(R.id.tvStatus).equals("connected - stopped") && text(R.id.tvTotalTime).equals("00.00"));
    }

    @Test
    public void timeBarShowsTheTimeAndSeeks() {
        startApp();
        play();
        // The WAV files last 120 seconds, so the total time is 02:00 and the current time starts
        // somewhere from 00:00 to 00:09.
        waitFor(() -> text(R.id.tvTotalTime).equals("02:00") && text(R.id.tvCurrentTime).startsWith("00:0"));
        SeekBar bar = activity.findViewById(R.id.timeBar);
        // Calls the listener directly with fromUser true, as a drag would. On this 120-second
        // track a progress of 90 seeks to 90 seconds, so the current time reads 01:3x.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90, true);
        waitFor(() -> text(R.id.tvCurrentTime).startsWith("01:3") && bar.getProgress() >= 90);
        // 3725 seconds is 1 hour, 2 minutes and 5 seconds; an hour or more adds a third field.
        assertEquals("01:02:05", activity.secsToTime(3725));
    }

    @Test
    public void volumeSliderFollowsAndSetsTheVolume() {
        startApp();
        SeekBar bar = activity.findViewById(R.id.volumeBar);
        // The slider mirrors the server's starting volume of 256 directly.
        waitFor(() -> bar.getProgress() == 256);
        // Only the server's volume is checked; the command comes from the user-change callback.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 100, true);
        waitFor(() -> server().getVolume() == 100);
    }

    @Test
    public void muteRemembersTheLevelAndUnmuteRestoresIt() throws Exception {
        startApp();
        // The button shows speaker_mute while sound is on and switches to speaker once the volume
        // is 0.
        waitFor(() -> image(R.id.ibMute) == R.drawable.speaker_mute);
        click(R.id.ibMute);
        waitFor(() -> server().getVolume() == 0 && image(R.id.ibMute) == R.drawable.speaker);
        click(R.id.ibMute);
        // Unmute brings back the 256 that was in effect when mute was pressed.
        waitFor(() -> server().getVolume() == 256 && image(R.id.ibMute) == R.drawable.speaker_mute);
        // A volume of 0 reached without mute unmutes to half of the slider.
        SeekBar bar = activity.findViewById(R.id.volumeBar);
        // Reaching 0 through the slider switches the icon just as a mute does.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 0, true);
        waitFor(() -> bar.getProgress() == 0 && image(R.id.ibMute) == R.drawable.speaker);
        click(R.id.ibMute);
        waitFor(() -> server().getVolume() == 160);
        // A mute that gets no answer leaves polling on, which finds the server back.
        int port = vlc.getPort();
        vlc.stop();
        click(R.id.ibMute);
        waitFor(() -> text(R.id.tvStatus).equals("not connected"));
        // Reusing the old port means no settings change is needed; the polling that the failed
        // mute left running is what reconnects.
        vlc = new vlcstandin.VlcWebInterface(port, "secret", media);
        waitFor(() -> text(R.id.tvStatus).startsWith("connected"));
    }

    @Test
    public void togglesShowTheServersState() {
        startApp();
        // The three toggles are clicked back to back, and the icons are then waited on until the
        // server's reported flags show all three on.
        click(R.id.fullscreen);
        click(R.id.loop);
        click(R.id.shuffle);
        waitFor(() -> image(R.id.fullscreen) == R.drawable.icon_fullscreen_on
                && image(R.id.loop) == R.drawable.icon_loop_on && image(R.id.shuffle) == R.drawable.icon_shuffle_on);
        click(R.id.loop);
        // Turning loop off again leaves fullscreen on at the server.
        waitFor(() -> image(R.id.loop) == R.drawable.icon_loop && server().isFullscreen());
    }

    @Test
    public void tapOnAnEntryPlaysItAndMarksItCurrent() {
        startApp();
        waitFor(() -> shown(R.id.lvPlaylist));
        // Row 1 is b.wav, shown with the plain music icon while it is not current.
        assertEquals("b.wav", rowName(1));
        assertEquals(R.drawable.icon_music, rowIcon(1));
        // Only position 1 and id 0 are passed; the click needs no row view.
        playlist().performItemClick(null, 1, 0);
        // Position 1 plays playlist ID 2; that row then shows the playing icon while row 0 keeps
        // the plain one.
        waitFor(() -> server().getPlaylistID() == 2 && rowIcon(1) == R.drawable.icon_music_play);
        assertEquals(R.drawable.icon_music, rowIcon(0));
    }

    @Test
    public void longPressAsksAndRemovesTheEntry() throws Exception {
        // The server is restarted with a single entry, so the press at (10, 10) lands on a.wav and
        // removing it empties the playlist.
        vlc.stop();
        vlc = new vlcstandin.VlcWebInterface(0, "secret", media);
        vlc.enqueue(media + "/a.wav");
        // Only the port changes; the address and password from AppHarness still apply.
        settings("server_port", String.valueOf(vlc.getPort()));
        startApp();
        waitFor(() -> shown(R.id.lvPlaylist));
        // A long press on the row, held past the timeout, asks and plays nothing.
        ListView list = playlist();
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advances the looper clock 200 ms past the long-press timeout, so the pending long-press
        // check fires while the finger is still down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        // Gives any request that a tap might have sent time to reach the server before its state
        // is read.
        Thread.sleep(300);
        waitFor(() -> true);
        assertEquals("stopped", server().getState());
        // The confirmation message names the entry; its positive button removes it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove a.wav?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With its only entry gone, the playlist view is hidden.
        waitFor(() -> !shown(R.id.lvPlaylist));
    }

    @Test
    public void volumeKeysRunTheirActions() {
        // Volume up is set to raise the server volume and volume down to skip to the next entry.
        settings("volumeup_action", "volumeup", "volumedown_action", "next");
        startApp();
        play();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // One press raises the server volume from 256 to 286.
        waitFor(() -> server().getVolume() == 286);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        waitFor(() -> server().getPlaylistID() == 2);
        // The volume setting is re-read on resume; once it is off, onKeyDown reports the key as
        // not handled.
        settings("volume", false);
        controller.pause().resume();
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void shakeOverTheThresholdRunsItsAction() throws InterruptedException {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer by default, so one is created and registered for the
        // activity to subscribe to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created from here on, so the click sound can be detected
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        settings("shake", true, "shake_action", "pause");
        startApp();
        play();
        // The sensor listener is registered during start, so the test waits until it is in place.
        waitFor(() -> shadowOf(sensors).hasListener(activity));
        // Gravity alone (9.8 on z) and a 0.1 nudge stay under the threshold, while 20 on x goes
        // over it.
        float[] still = {0, 0, 9.8f};
        float[] nudge = {0.1f, 0, 9.8f};
        float[] shake = {20, 0, 9.8f};
        for (float[] values : new float[][] {still, nudge}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values).build());
            Thread.sleep(150);
        }
        waitFor(() -> true);
        assertEquals("playing", server().getState());
        // Readings under the threshold created no click sound.
        assertFalse(players.stream().anyMatch(player -> player.getSourceResId() == R.raw.click));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, shake).build());
        waitFor(() -> server().getState().equals("paused"));
        // The shake both runs the pause action and creates a player for the click resource.
        assertTrue(players.stream().anyMatch(player -> player.getSourceResId() == R.raw.click));
        controller.pause().stop().destroy();
        // Destroying the activity unregisters its sensor listener.
        assertFalse(shadowOf(sensors).hasListener(activity));
    }

    @Test
    public void ringingPausesAndIdlePlays() {
        startApp();
        play();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // By default, ringing pauses playback and going back to idle resumes it.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> server().getState().equals("paused"));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> server().getState().equals("playing"));
        controller.pause().stop().destroy();
        // After destroy, the phone listener is registered for no events.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
    }

    @Test
    public void ringingMutesAndIdleRestoresTheLevel() {
        // With the mute action, ringing drops the volume to 0 and idle restores the 256 from
        // before, leaving playback running.
        settings("phonering_action", "mute");
        startApp();
        play();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        waitFor(() -> server().getVolume() == 0);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        waitFor(() -> server().getVolume() == 256);
        assertEquals("playing", server().getState());
    }

    @Test
    public void closedAdRecordsItsTime() {
        startApp();
        Object adView = activity.findViewById(R.id.adView);
        // Reads private fields of the ad view by name to confirm that an ad request was made and a
        // listener installed.
        assertTrue(ReflectionHelpers.getField(adView, "adRequest") != null);
        ((AdListener) ReflectionHelpers.getField(adView, "adListener")).onAdClosed();
        // Closing the ad stores a positive time under adc in the VLCRemote preferences file, which
        // is separate from the default preferences.
        assertTrue(activity.getSharedPreferences("VLCRemote", Context.MODE_PRIVATE).getLong("adc", 0) > 0);
    }

    private ListView playlist() {
        return activity.findViewById(R.id.lvPlaylist);
    }

    private String rowName(int position) {
        // getView gets no recycled view, so each call inflates a fresh row from the adapter's
        // current data.
        return ((android.widget.TextView) playlist().getAdapter().getView(position, null, playlist())
                .findViewById(R.id.pl_name)).getText().toString();
    }

    private int rowIcon(int position) {
        return icon(playlist().getAdapter().getView(position, null, playlist()).findViewById(R.id.pl_icon));
    }
}
