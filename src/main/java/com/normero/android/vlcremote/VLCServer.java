/*
 * Talks to a VLC HTTP interface. Every call sends an asynchronous GET through Ion to
 * /requests/status.json or /requests/playlist.json, with a 200 ms timeout and basic authentication
 * using an empty user name and the stored password. Each successful status reply replaces
 * mLastStatus, marks the server connected and stamps mLastUpdate. The getters read only that
 * cached object, so their values are as fresh as the last completed command. A failure marks the
 * server disconnected only when no success has arrived for more than 5000 ms, and the constructor
 * starts an empty status command so the cache fills without any caller action.
 */
package com.normero.android.vlcremote;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.normero.android.shaketest.R;

import java.net.URI;
import java.net.URISyntaxException;

public class VLCServer {

    private enum Status {
        CONNECTED,
        NOT_CONNECTED
    }

    public interface VLCCommandCompletion {
        void onCompletion(JsonObject result);
    }

    private Context mContext;
    /**
     * Static, so the address and port are shared by all instances, and the static getters return
     * whatever the latest constructor set.
     */
    private static String mAddress;
    private static int mPort;
    private String mPassword;
    private Status mStatus;
    /**
     * This is -1 until the first success, so a failure before any success is always more than 5000
     * ms past it and leaves the status NOT_CONNECTED.
     */
    private long mLastUpdate;
    private int mTimeout;
    private int mRefreshTimeout;
    private JsonObject mLastStatus;
    /**
     * True from the start of a status command until its callback runs; playlist does not touch it.
     */
    private boolean mBusy;

    public VLCServer (Context context, String address, int port, String password) {

        mContext = context;
        mAddress = address;
        mPort = port;
        mPassword = password;
        mStatus = Status.NOT_CONNECTED;
        mLastUpdate = -1;
        mTimeout = 200;
        mRefreshTimeout = 5000;
        mLastStatus = new JsonObject();
        mBusy = false;

        command( "" );
    }

    public static String getAddress() {
        return mAddress;
    }

    public static int getPort() {
        return mPort;
    }

    public String getPassword() {
        return mPassword;
    }

    public boolean isConnected() {
        return mStatus.equals( Status.CONNECTED );
    }

    private String getUrl (String cmd, String page) {

        URI uri;
        String s;
        // The cmd string may carry its own parameters. For example, "volume&val=0" yields the
        // query "command=volume&val=0" on /requests/status.json. It is sent as it stands, so
        // callers encode their values.
        if ( cmd.equals( "" ) ) {
            s = "";
        } else {
            s = "command=" + cmd;
        }
        try {
            // The multi-argument URI constructor quotes illegal characters in the path, and
            // toASCIIString encodes non-ASCII ones. The query is appended afterwards as a raw
            // string, and with cmd "" the URL ends in a bare "?".
            uri = new URI( "http", null, mAddress, mPort, "/requests/" + page, null, null);
        } catch (URISyntaxException e) {
            // If the address cannot form a URI, the same URL is built by plain concatenation.
            return "http://" + mAddress + ":" + mPort + "/requests/" + page + "?" + s;
        }
        return uri.toASCIIString() + "?" + s;
    }

    public boolean isBusy() {
        return mBusy;
    }

    /**
     * Each flag is false when disconnected or when the last reply lacks the key.
     */
    public boolean isFullscreen() {
        return  isConnected() &&
                mLastStatus.has( "fullscreen" ) &&
                mLastStatus.get( "fullscreen" ).getAsBoolean();
    }

    public boolean isRandom() {
        return  isConnected() &&
                mLastStatus.has( "random" ) &&
                mLastStatus.get( "random" ).getAsBoolean();
    }

    public boolean isLoop() {
        return  isConnected() &&
                mLastStatus.has( "loop" ) &&
                mLastStatus.get( "loop" ).getAsBoolean();
    }

    /**
     * The numeric getters return -1 and getState returns "" for a disconnected server or a missing
     * field, so a check for "playing" fails in those cases.
     */
    public int getTime() {
        return  isConnected() &&
                mLastStatus.has( "time" ) ?
                mLastStatus.get( "time" ).getAsInt() : -1;
    }

    public int getLength() {
        return  isConnected() &&
                mLastStatus.has( "length" ) ?
                mLastStatus.get( "length" ).getAsInt() : -1;
    }

    public int getVolume() {
        return  isConnected() &&
                mLastStatus.has( "volume" ) ?
                mLastStatus.get( "volume" ).getAsInt() : -1;
    }

    public String getState() {
        return  isConnected() &&
                mLastStatus.has( "state" ) ?
                mLastStatus.get( "state" ).getAsString() : "";
    }

    /**
     * Also "" when "information" holds no meta.title, as for media without a title tag.
     */
    public String getTitle() {
        return  isConnected() &&
                mLastStatus.has( "information" ) &&
                mLastStatus.getAsJsonObject( "information" ).has( "meta" ) &&
                mLastStatus.getAsJsonObject( "information" ).getAsJsonObject( "meta" ).has( "title" ) ?
                mLastStatus.get( "information" ).getAsJsonObject().get("meta").getAsJsonObject().get("title").getAsString() : "";
    }

    public int getPlaylistID() {
        return  isConnected() &&
                mLastStatus.has( "currentplid" ) ?
                mLastStatus.get( "currentplid" ).getAsInt() : -1;
    }

    public void command( String cmd ) {

        mBusy = true;
        Ion.with( mContext )
                .load( getUrl( cmd, "status.json" ) )
                .setTimeout( mTimeout )
                .basicAuthentication( "", mPassword )
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {

                        if (!(e == null)) {
                            // This is a grace window. With the last success at 10000 ms, a failure
                            // at 13000 ms (3000 ms later) keeps CONNECTED, while one at 16000 ms
                            // (6000 ms later) sets NOT_CONNECTED.
                            if ((System.currentTimeMillis() - mLastUpdate) > mRefreshTimeout) {
                                mStatus = Status.NOT_CONNECTED;
                            }
                            mBusy = false;
                            Log.w( mContext.getResources().getString( R.string.app_name ), e.toString() );
                        } else {
                            // The whole reply replaces the cache, so keys absent from a reply make
                            // the getters fall back to their defaults.
                            mLastStatus = result;
                            mStatus = Status.CONNECTED;
                            mLastUpdate = System.currentTimeMillis();
                            mBusy = false;
                        }
                    }
                });
    }

    /**
     * Sends the same request as command(cmd), then passes compl the reply, or null on failure.
     * compl runs after the cached state is updated, so getters called inside it already see the
     * new reply.
     */
    public void command( String cmd, final VLCCommandCompletion compl ) {

        mBusy = true;
        Ion.with( mContext )
                .load( getUrl( cmd, "status.json" ) )
                .setTimeout( mTimeout )
                .basicAuthentication( "", mPassword )
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {

                        if (!(e == null)) {
                            if ((System.currentTimeMillis() - mLastUpdate) > mRefreshTimeout) {
                                mStatus = Status.NOT_CONNECTED;
                            }
                            mBusy = false;
                            Log.w( mContext.getResources().getString( R.string.app_name ), e.toString() );
                            compl.onCompletion( null );
                        } else {
                            mLastStatus = result;
                            mStatus = Status.CONNECTED;
                            mLastUpdate = System.currentTimeMillis();
                            mBusy = false;
                            compl.onCompletion( result );
                        }
                    }
                });
    }

    public void playlist(final VLCCommandCompletion compl) {

        Ion.with(mContext)
                .load(getUrl("", "playlist.json"))
                .setTimeout(mTimeout)
                .basicAuthentication("", mPassword)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, final JsonObject result) {

                        if (!(e == null)) {
                            if ((System.currentTimeMillis() - mLastUpdate) > mRefreshTimeout) {
                                mStatus = Status.NOT_CONNECTED;
                            }
                            Log.w( mContext.getResources().getString( R.string.app_name ), e.toString() );
                            compl.onCompletion( null );
                        } else {
                            // A playlist reply refreshes mLastUpdate, which extends the grace
                            // window, but leaves mLastStatus and mStatus unchanged.
                            mLastUpdate = System.currentTimeMillis();
                            compl.onCompletion( result );
                        }
                    }
                });
    }
}
