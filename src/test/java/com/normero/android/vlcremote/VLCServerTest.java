/*
 * Tests VLCServer on its own, without MainActivity, where a command's callback receives null on
 * failure. With a rejected password the server never connects and its getters return -1, an empty
 * string or false. A connected server whose requests start failing keeps its last state until
 * mLastUpdate is older than the refresh timeout.
 */
package com.normero.android.vlcremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VLCServerTest extends AppHarness {

    @Test
    public void wrongPasswordStaysDisconnectedAndGettersSayNothing() {
        VLCServer server = new VLCServer(app, "127.0.0.1", vlc.getPort(), "wrong");
        AtomicBoolean failed = new AtomicBoolean();
        // The command is rejected, and the failure arrives as a null result.
        server.command("pl_play", result -> failed.set(result == null));
        waitFor(failed::get);
        assertFalse(server.isConnected());
        assertEquals(-1, server.getVolume());
        assertEquals(-1, server.getTime());
        assertEquals(-1, server.getPlaylistID());
        assertEquals("", server.getState());
        assertFalse(server.isLoop());
    }

    @Test
    public void failuresDisconnectOnlyAfterTheRefreshTimeout() {
        VLCServer server = new VLCServer(app, "127.0.0.1", vlc.getPort(), "secret");
        waitFor(server::isConnected);
        vlc.stop();
        AtomicBoolean failed = new AtomicBoolean();
        server.command("", result -> failed.set(result == null));
        waitFor(failed::get);
        // One failure soon after a good reply keeps both the connection and the cached state.
        assertTrue(server.isConnected());
        assertEquals("stopped", server.getState());

        // Backdates the last good reply by 6 seconds, past the timeout, so the next failure
        // disconnects and clears the state.
        ReflectionHelpers.setField(server, "mLastUpdate", System.currentTimeMillis() - 6000);
        failed.set(false);
        server.command("", result -> failed.set(result == null));
        waitFor(failed::get);
        assertFalse(server.isConnected());
        assertEquals("", server.getState());
    }
}
