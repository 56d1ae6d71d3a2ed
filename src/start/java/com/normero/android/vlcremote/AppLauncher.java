/*
 * Sets the connection preferences, builds MainActivity, then polls every 100 ms. Each pass runs
 * pending main-thread work and joins the status line and the visible playlist row names into one
 * string. That string is printed only when it differs from the last one printed.
 */
package com.normero.android.vlcremote;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.normero.android.shaketest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app in Robolectric, the host, pointed at a VLC web interface on 127.0.0.1 (port and
 * password from the vlc.port and vlc.password properties), for vlc.seconds, and prints what the
 * screen shows whenever it changes. Not a test: start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws InterruptedException {
        // Committed before the activity is built, so its first preference load already sees these
        // values; missing properties fall back to port 8080 and an empty password.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", "127.0.0.1")
                .putString("server_port", System.getProperty("vlc.port", "8080"))
                .putString("server_password", System.getProperty("vlc.password", ""))
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // vlc.seconds defaults to 20, so the loop ends 20000 ms after this point.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("vlc.seconds", 20);
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Robolectric does not run the main looper on its own; idling it delivers the timer
            // ticks and network callbacks that were posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder screen = new StringBuilder(((TextView) activity.findViewById(R.id.tvStatus)).getText());
            ListView list = activity.findViewById(R.id.lvPlaylist);
            ListAdapter rows = list.getAdapter();
            // Rows are added only while the list is visible, so a hidden playlist prints just the
            // status text; getView gets no recycled view, so each row is inflated fresh.
            for (int i = 0; list.isShown() && i < rows.getCount(); i++)
                screen.append("\n  ").append(((TextView) rows.getView(i, null, list).findViewById(R.id.pl_name)).getText());
            if (!screen.toString().equals(shown))
                System.out.println(shown = screen.toString());
            Thread.sleep(100);
        }
        // Stops the app's periodic refresh so that no further work is queued after the run ends.
        activity.stopRefreshUI();
    }
}
