/*
 * Shared setup for the Robolectric tests. Each test gets a fresh temporary media tree, a
 * password-protected VlcWebInterface server with two queued entries, and default preferences that
 * point the app at it. Subclasses call startApp and drive views through click, text, image and
 * shown. They block with waitFor, which pumps the main looper until a condition holds or 8 seconds
 * pass. stopAll ends the app's refresh and stops the server after every test.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.normero.android.shaketest.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import vlcstandin.VlcWebInterface;

/** Starts the VLC stand-in on a free port over a folder of generated media, and the app against it. */
public abstract class AppHarness {

    protected Application app;
    /**
     * Tests that restart the server replace this field, so stopAll stops the latest instance.
     */
    protected VlcWebInterface vlc;
    protected File media;
    protected ActivityController<MainActivity> controller;
    /**
     * Null until startApp or a test builds the activity, which is why stopAll checks it.
     */
    protected MainActivity activity;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Gives every media source a duration of 100 and no preparation delay, so the app's
        // MediaPlayer instances can prepare under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        media = folder.newFolder("media");
        // A folder with '&' in its name and an upper-case .WAV file exercise path joining and
        // extension matching; NOTES.TXT is a non-media file for the unfiltered listing.
        new File(media, "r&b").mkdir();
        wav(new File(media, "a.wav"), 120);
        wav(new File(media, "b.wav"), 120);
        wav(new File(media, "r&b/C&D.WAV"), 120);
        new File(media, "NOTES.TXT").createNewFile();
        // Port 0 lets the server pick a free port, which is read back through getPort.
        vlc = new VlcWebInterface(0, "secret", media);
        // Queued in this order, so the tests see a.wav as playlist ID 1 and b.wav as ID 2.
        vlc.enqueue(media + "/a.wav");
        vlc.enqueue(media + "/b.wav");
        settings("server_address", "127.0.0.1", "server_port", String.valueOf(vlc.getPort()), "server_password", "secret");
        // These are static fields of MainActivity that outlive a single test, so they are reset so
        // that each test starts with no receiver and a focused window.
        MainActivity.receiver = null;
        MainActivity.hasFocus = true;
    }

    @After
    public void stopAll() {
        if (activity != null)
            activity.stopRefreshUI();
        vlc.stop();
    }

    /** Writes a silent WAV file of the given seconds, at a low rate to keep it small. */
    static void wav(File file, int seconds) throws Exception {
        // Sample rate 100, 8-bit signed mono, little-endian, so 120 seconds is 12,000 bytes of
        // zero samples; the 02:00 total time the tests expect comes from this length.
        AudioFormat format = new AudioFormat(100, 8, 1, true, false);
        byte[] data = new byte[100 * seconds];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, data.length),
                AudioFileFormat.Type.WAVE, file);
    }

    /**
     * Takes alternating keys and values. Boolean values are stored as booleans and anything else
     * is cast to String, so an odd argument count or a value of another type throws.
     */
    protected void settings(Object... keyValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Boolean)
                editor.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            else
                editor.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        // commit writes synchronously, so the app sees the new values as soon as it is built or
        // resumed.
        editor.commit();
    }

    /** Starts MainActivity and waits until it shows "connected". */
    protected void startApp() {
        // setup runs create, start, postCreate, resume and visible, which starts the app's
        // connection and polling.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        awaitConnected();
    }

    protected void awaitConnected() {
        // Uses the static server object that MainActivity created; isConnected turns true once a
        // reply arrives.
        waitFor(() -> server().isConnected());
        // The first poll found no reply yet and slowed polling down; the next one speeds it up.
        activity.refreshUI();
        waitFor(() -> text(R.id.tvStatus).startsWith("connected"));
    }

    /** Runs the main looper, where the app's timer and Ion deliver, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Every wait shares this 8-second limit.
        long end = System.currentTimeMillis() + 8000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        // Checked once more after the deadline, so a condition that turned true during the last
        // sleep still passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    protected static VLCServer server() {
        return MainActivity.myVLCServer;
    }

    protected void play() {
        click(R.id.ibPlay);
        // Returns as soon as the server reports playing; callers that need the icon or the status
        // text wait for those separately.
        waitFor(() -> server().getState().equals("playing"));
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int image(int id) {
        return icon(activity.findViewById(id));
    }

    /** The drawable resource that an ImageView shows. */
    static int icon(View imageView) {
        // Robolectric records the resource id that each drawable was created from, so tests can
        // compare icons by id.
        return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    protected boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
    }
}
