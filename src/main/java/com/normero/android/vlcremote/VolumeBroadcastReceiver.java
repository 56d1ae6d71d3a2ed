/*
 * Turns hardware volume key presses into VLC commands while the device is locked and the app is
 * not in focus. It reacts only to volume change broadcasts and works out which key was pressed
 * from the new and previous music volume. It then sends the command chosen in the matching
 * preference and sets the music volume back to the level saved on the first handled event. Static
 * fields keep the debounce time, the saved volume and the lock shared across receiver instances.
 */
package com.normero.android.vlcremote;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class VolumeBroadcastReceiver extends BroadcastReceiver {

    static Object mutex = new Object();
    static long lastAction = 0;
    static int volumeSave = -1;

    private AudioManager mAudioManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Continues only when the lockscreen option is on, the app lacks focus and the keyguard is
        // in restricted input mode. Every other case aborts an ordered broadcast and returns
        // without acting.
        if ( MainActivity.pref_volume_lockscreen && !MainActivity.hasFocus ) {
            boolean releaseVolumeButtons = false;
            KeyguardManager myKM = (KeyguardManager) context.getSystemService( Context.KEYGUARD_SERVICE );
            if ( !myKM.inKeyguardRestrictedInputMode() && !MainActivity.hasFocus ) {
                releaseVolumeButtons = true;
            }

            if ( releaseVolumeButtons ) {
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
                return;
            }
        } else {
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
            return;
        }

        // Captured once, on the first event that gets this far; being static, it stays the target
        // level for all later events.
        if ( volumeSave == -1 ) {
            mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            volumeSave = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        String intentAction = intent.getAction();
        if (!intentAction.equals("android.media.VOLUME_CHANGED_ACTION")) {
            return;
        }

        // Serialises the debounce check, the lastAction update and the volume restore across
        // receiver instances.
        synchronized ( mutex )  {
            int volume = (Integer)intent.getExtras().get("android.media.EXTRA_VOLUME_STREAM_VALUE");
            int volumePrev = (Integer)intent.getExtras().get("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE");

            // At most one command is sent per 500 ms. lastAction is updated even in the no-button
            // case, and no volume event within the window sends anything, including any that
            // setting the volume back may cause.
            if ( System.currentTimeMillis() - lastAction > 500 ) {
                // At the volume limits (0 and 15) an unchanged value still counts as a press
                if ((volume >= volumePrev) && (volume != 0 || volumePrev != 0)) {
                    if ((volume <= volumePrev) && (volume != 15 || volumePrev != 15)) {
                        Log.i("shakevolume", "No button: " + volume + "/" + volumePrev);
                    } else {
                        try {
                            if (MainActivity.pref_volumeup_action.equals("volumeup")) {
                                MainActivity.myVLCServer.command("volume&val=+30");
                            } else if (MainActivity.pref_volumeup_action.equals("volumedn")) {
                                MainActivity.myVLCServer.command("volume&val=-30");
                            } else if (MainActivity.pref_volumeup_action.equals("skipf")) {
                                MainActivity.myVLCServer.command("seek&val=+" + MainActivity.pref_skip_seconds);
                            } else if (MainActivity.pref_volumeup_action.equals("skipb")) {
                                MainActivity.myVLCServer.command("seek&val=-" + MainActivity.pref_skip_seconds);
                            } else if (MainActivity.pref_volumeup_action.equals("prev")) {
                                MainActivity.myVLCServer.command("pl_previous");
                            } else  if (MainActivity.pref_volumeup_action.equals("next")) {
                                MainActivity.myVLCServer.command("pl_next");
                            }
                            Log.i("shakevolume", "Got a button: " + intentAction + ": VOLUME_UP " + volume + "/" + volumePrev);
                        } catch (Exception e) {
                            Log.i("shakevolume", "Error: " + intentAction + ": VOLUME_UP " + e.toString());
                        }
                    }
                } else {
                    try {
                        if (MainActivity.pref_volumedown_action.equals("volumeup")) {
                            MainActivity.myVLCServer.command("volume&val=+30");
                        } else if (MainActivity.pref_volumedown_action.equals("volumedn")) {
                            MainActivity.myVLCServer.command("volume&val=-30");
                        } else if (MainActivity.pref_volumedown_action.equals("skipf")) {
                            MainActivity.myVLCServer.command("seek&val=+" + MainActivity.pref_skip_seconds);
                        } else if (MainActivity.pref_volumedown_action.equals("skipb")) {
                            MainActivity.myVLCServer.command("seek&val=-" + MainActivity.pref_skip_seconds);
                        } else if (MainActivity.pref_volumedown_action.equals("prev")) {
                            MainActivity.myVLCServer.command("pl_previous");
                        } else  if (MainActivity.pref_volumedown_action.equals("next")) {
                            MainActivity.myVLCServer.command("pl_next");
                        }
                        Log.i("shakevolume", "Got a button: " + intentAction + ": VOLUME_DOWN " + volume + "/" + volumePrev );
                    } catch (Exception e) {
                        Log.i("shakevolume", "Error: " + intentAction + ": VOLUME_DOWN " + e.toString());
                    }
                }
                lastAction = System.currentTimeMillis();
            }
            // Runs on every volume event, even within the 500 ms window, so the music volume
            // returns to volumeSave after each key press.
            if ( volume != volumeSave ) {
                // Fetched again because the field is only set on the event that initialised
                // volumeSave.
                mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, volumeSave, 0 );
            }
            if (isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
    }
}
