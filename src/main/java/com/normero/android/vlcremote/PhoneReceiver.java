/*
 * Pauses or mutes VLC playback when the phone rings and undoes it when the call ends, as chosen by
 * MainActivity.pref_phonering_action. Ringing while the server reports "playing" sets
 * stateChanged, and the next idle state uses it once to restore the saved volume or resume play.
 */
package com.normero.android.vlcremote;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

public   class PhoneReceiver extends PhoneStateListener {

    /**
     * Static, so the flag and the saved volume are shared by every PhoneReceiver and persist until
     * the idle state consumes them.
     */
    private static boolean stateChanged    = false;
    private static int volumeSave;

    Context context;
    public PhoneReceiver(Context context){
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);

        // Going off-hook changes nothing here; playback is only restored on return to idle.
        if ( state == TelephonyManager.CALL_STATE_RINGING ){
            Log.v( "shake", "state ringing" );

            if ( MainActivity.myVLCServer.getState().equals( "playing" ) ) {
                // Set for any preference value; with a value other than "mute" or "pause", the
                // idle branch only clears it.
                stateChanged = true;
                if ( MainActivity.pref_phonering_action.equals( "mute" ) ) {
                    volumeSave = MainActivity.myVLCServer.getVolume();
                    MainActivity.myVLCServer.command( "volume&val=0" );
                } else if ( MainActivity.pref_phonering_action.equals( "pause" ) ) {
                    MainActivity.myVLCServer.command( "pl_forcepause" );
                }
            }
        }
        else if ( state == TelephonyManager.CALL_STATE_IDLE ) {
            Log.v( "shake", "state idle" );

            if ( stateChanged ) {
                stateChanged = false;
                // The preference is read again here, so the restore follows its value at hang-up,
                // not at ringing.
                if ( MainActivity.pref_phonering_action.equals( "mute" ) ) {
                    MainActivity.myVLCServer.command( "volume&val=" + volumeSave );
                } else if ( MainActivity.pref_phonering_action.equals( "pause" ) ) {
                    MainActivity.myVLCServer.command( "pl_play" );
                }
            }
        }
    }
}
