/*
 * Main screen of a remote control that turns user input into command strings for myVLCServer and
 * mirrors the server's reported state on screen. A Timer fires every refreshUIDelay ms (100 when
 * connected, 5000 when not) and posts refreshUI to the main thread. Each tick sends an empty
 * command and then redraws the status, seek and volume bars, toggle icons and playlist from the
 * server's getters. Buttons, seek bars, playlist taps, volume keys and accelerometer shakes become
 * strings such as "pl_pause" or "seek&val=+10". loadPref reads settings on create, resume and
 * settings return, and those settings decide the silent looping player, the volume receiver and
 * the shake sensor. Mute and the file dialog stop polling and restart it once the server answers
 * or the dialog closes.
 */
package com.normero.android.vlcremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.normero.android.shaketest.R;
import com.normero.android.vlcremote.OpenFileDialog.OnFileSelected;
import com.normero.android.vlcremote.OpenFileDialog.OnNegativeButton;
import com.normero.android.vlcremote.VLCServer.VLCCommandCompletion;
import com.normero.android.vlcremote.adapters.PlayListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registers itself as the accelerometer listener and as the playlist's click and long-click
 * listener.
 */
public class MainActivity extends Activity implements SensorEventListener, OnItemClickListener, OnItemLongClickListener
{

	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult to reload
	 * preferences.
	 */
	private static final int SETTINGS_ACTIVITY = 1234;

	/**
	 * Static, so every instance and callback reads the same server. onResume replaces it when the
	 * address, port or password changes.
	 */
	public static VLCServer myVLCServer;
	/**
	 * Static looping player shared by all instances. startMP creates it, and onResume (volume
	 * option off) or onDestroy stops and releases it.
	 */
	private static MediaPlayer mp = null;
	/**
	 * Static copy of the window focus state, written by onWindowFocusChanged.
	 */
	public static boolean hasFocus = true;

	// SHAKE
	private static final int SHAKE_THRESHOLD = 150;
	/**
	 * Only assigned when pref_shake is true. startSensor and stopSensor check pref_shake before
	 * touching it.
	 */
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	/**
	 * Previous accelerometer reading. onSensorChanged compares each new sample against it.
	 */
	private float mLastX, mLastY, mLastZ;
	/**
	 * True while this activity is registered for the accelerometer. refreshUI checks it so it
	 * neither registers twice nor unregisters when not registered.
	 */
	private boolean sensorState;
	/**
	 * Time of the last sample used. Samples closer than 100 ms are ignored.
	 */
	private long lastUpdate = 0;
	/**
	 * Time of the last shake action. A new action needs at least 1000 ms since this.
	 */
	private long LastShakeAction = 0;

	// Timer
	private Timer refreshUITimer = null;
	/**
	 * Created with the activity on the main thread, so posted runnables touch views on that
	 * thread, not on the Timer thread.
	 */
	private final Handler refreshUIHandler = new Handler();
	private Runnable refreshUIRunnable = null;
	/**
	 * Time of the last successful playlist fetch. refreshUI fetches again once
	 * refreshPlaylistDelay has passed since it.
	 */
	private long refreshPlaylistTimer;

	// Constants
	private final int CONNECTED_DELAY = 100;
	/**
	 * Used both as a poll interval and as a state marker. refreshUI compares refreshUIDelay to the
	 * two constants to tell whether to speed up or slow down.
	 */
	private final int DISCONNECTED_DELAY = 5000;

	// Variables
	private int refreshUIDelay = CONNECTED_DELAY;
	/**
	 * Minimum age of the playlist before refreshUI fetches it again. It is 5000 ms while stopped
	 * and 2000 ms otherwise.
	 */
	private int refreshPlaylistDelay = 2000;
	private SeekBar volume = null;
	private SeekBar timebar = null;
	/**
	 * Slider value to restore on unmute. -1 means not muted, so the next mute sends 0.
	 */
	private int volume_save = -1;
	/**
	 * While true, refreshUI leaves the volume slider alone so a mute or unmute in flight is not
	 * overwritten.
	 */
	private boolean volumeLock = false;
	/**
	 * Backing list shared with playlistAdapter. It is cleared and refilled in place, then
	 * notifyDataSetChanged is called.
	 */
	private List<JsonObject> playlist = new ArrayList<JsonObject>();
	private PlayListAdapter playlistAdapter;

	// Playlist
	private ListView lvPlaylist = null;

	/**
	 * Directory last picked in the file dialog, used as the dialog's starting path.
	 */
	private String lastPath = "";

	// Preferences
	public String pref_server_address;
	public int pref_server_port;
	public String pref_server_password;
	public boolean pref_shake;
	public String pref_shake_action;
	public static String pref_volumeup_action;
	public static String pref_volumedown_action;
	public static boolean pref_volume, pref_volume_lockscreen;
	public static int pref_skip_seconds;
	public static String pref_phonering_action;

	// Static Receiver
	static VolumeBroadcastReceiver receiver;
	/**
	 * Kept so onDestroy can pass the same listener with LISTEN_NONE.
	 */
	private PhoneReceiver phoneReceiver;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Load preferences
		loadPref();

		// Phone Call Listener
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// The listener gets this activity and is kept in phoneReceiver for unregistering later.
		manager.listen(phoneReceiver = new PhoneReceiver(this), PhoneStateListener.LISTEN_CALL_STATE);

		if (pref_volume && pref_volume_lockscreen)
		{
			// Volume keys fix
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			// receiver is static and registered on the application context, so it is registered at
			// most once per process while it stays non-null.
			if (receiver == null)
			{
				receiver = new VolumeBroadcastReceiver();
				getApplicationContext().registerReceiver(receiver,
						new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
			}
			startMP();
		}

		// Built from the preferences just loaded. onResume rebuilds it only if they differ.
		myVLCServer = new VLCServer(getApplicationContext(), pref_server_address, pref_server_port,
				pref_server_password);

		// SENSOR
		if (pref_shake)
		{
			// Get an instance of the SensorManager
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			startSensor();
		}

		// Time BAR
		timebar = findViewById(R.id.timeBar);
		timebar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Only user drags send a seek. Progress uses the same units as getTime and
				// getLength, because refreshUI sets the bar's max and progress from them.
				if (fromUser)
					myVLCServer.command("seek&val=" + progress);
			}
		});

		// VOLUME BAR
		volume = findViewById(R.id.volumeBar);
		// The slider runs from 0 to 320. Mute restores 160, half this range, when no earlier value
		// was saved.
		volume.setMax(320);
		volume.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					// Skips the command when the slider already matches the server's last reported
					// volume.
					if (myVLCServer.getVolume() != progress)
					{
						myVLCServer.command("volume&val=" + progress);
					}
				}
			}
		});

		refreshUIRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				refreshUI();
			}
		};
		// First run is immediate, then every refreshUIDelay ms. Each TimerTask only posts
		// refreshUIRunnable to the Handler.
		refreshUITimer = new Timer();
		refreshUITimer.schedule(new TimerTask()
		{
			public void run()
			{
				refreshUIHandler.post(refreshUIRunnable);
			}
		}, 0, refreshUIDelay);

		// PLAY
		findViewById(R.id.ibPlay).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("pl_pause");
			}
		});
		// STOP
		findViewById(R.id.ibStop).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("pl_stop");
			}
		});
		// PREV
		findViewById(R.id.ibPrev).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("pl_previous");
			}
		});
		// NEXT
		findViewById(R.id.ibNext).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("pl_next");
			}
		});
		// MUTE
		findViewById(R.id.ibMute).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mute();
			}
		});

		// Fullscreen Toggle
		findViewById(R.id.fullscreen).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("fullscreen");
			}
		});

		// Loop Toggle
		findViewById(R.id.loop).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("pl_loop");
			}
		});

		// Shuffle Toggle
		findViewById(R.id.shuffle).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				myVLCServer.command("pl_random");
			}
		});

		// Files
		findViewById(R.id.plus).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Polling stays stopped while the dialog is open. The dialog callbacks restart it
				// through setRefreshUI(CONNECTED_DELAY).
				stopRefreshUI();
				long timer, t;
				t = System.currentTimeMillis();
				// Busy-waits 200 ms on the calling thread before querying the state.
				do
				{
					timer = System.currentTimeMillis();
				} while (timer - t < 200);

				// When playing, the dialog opens only after the pause command completes. Otherwise
				// it opens at once. The dialog callbacks send "pl_play" if the state is "paused".
				if (myVLCServer.getState().equals("playing"))
					myVLCServer.command("pl_pause", new VLCCommandCompletion()
					{

						@Override
						public void onCompletion(JsonObject result)
						{
							stopSensor();
							showOpenFileDialog("a52|ac3|aac|dts|flac|m4a|m4p|mka|mid|mod|mp1|mp2|mp3|ogg|oma|spx|wav|wma|xm|3g2|3gp|3gp2|asf|avi|divx|flv|m4v|mk2|mka|mkv|mov|mp4|mp4a|mpeg|mpg|ogg|ogm|ogv|qt|ra|ram|rm|ts|wav|webm|wma|wmv|xvid|");
						}
					});
				else
				{
					stopSensor();
					showOpenFileDialog("a52|ac3|aac|dts|flac|m4a|m4p|mka|mid|mod|mp1|mp2|mp3|ogg|oma|spx|wav|wma|xm|3g2|3gp|3gp2|asf|avi|divx|flv|m4v|mk2|mka|mkv|mov|mp4|mp4a|mpeg|mpg|ogg|ogm|ogv|qt|ra|ram|rm|ts|wav|webm|wma|wmv|xvid|");
				}
			}
		});

		// Playlist
		lvPlaylist = findViewById(R.id.lvPlaylist);
		// Clicks go to onItemClick and long presses to onItemLongClick below.
		lvPlaylist.setClickable(true);
		lvPlaylist.setOnItemClickListener(this);
		lvPlaylist.setOnItemLongClickListener(this);

		playlistAdapter = new PlayListAdapter(this, playlist);
		lvPlaylist.setAdapter(playlistAdapter);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Set preferences
		loadPref();

		// The silent player and volume receiver exist only while both volume options are on.
		// Otherwise both are torn down here.
		if (pref_volume && pref_volume_lockscreen)
		{
			// Volume keys fix
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			if (receiver == null)
			{
				receiver = new VolumeBroadcastReceiver();
				getApplicationContext().registerReceiver(receiver,
						new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
			}
			startMP();
		} else
		{
			// Stop the player
			if (mp != null)
			{
				mp.stop();
				mp.release();
				mp = null;
			}
			// Unregisters on the application context to match the registration. The field is then
			// nulled so a later resume can register again.
			if (receiver != null)
				getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}

		// If something change in Preferences tab
		if (!pref_server_address.equals(VLCServer.getAddress())
				|| pref_server_port != VLCServer.getPort()
				|| !pref_server_password.equals(myVLCServer.getPassword()))
		{
			// The address and port are compared through static getters, the password through the
			// current instance. Any difference builds a new server.
			myVLCServer = new VLCServer(getApplicationContext(), pref_server_address, pref_server_port,
					pref_server_password);
		}

		// Turn on the listener
		if (pref_shake)
		{
			// Get an instance of the SensorManager
			mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			startSensor();
		}

		((TextView) findViewById(R.id.configLink)).setMovementMethod(LinkMovementMethod.getInstance());

		// ADS
		AdView adView = this.findViewById(R.id.adView);
		// A new ad request is made and a new listener is set on every resume.
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdClosed()
			{
				// Stores the close time as a long under "adc" in the private "VLCRemote"
				// preferences file.
				SharedPreferences settings = getSharedPreferences("VLCRemote", MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putLong("adc", System.currentTimeMillis());
				editor.commit();
			}

		});

	}

	@Override
	protected void onPause()
	{

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops polling and the sensor, drops the phone listener and releases the shared silent
		// player.
		stopRefreshUI();
		stopSensor();
		((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(phoneReceiver, PhoneStateListener.LISTEN_NONE);
		if (mp != null)
		{
			mp.stop();
			mp.release();
			mp = null;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		// Stores focus in the static field so it can be read without an instance.
		MainActivity.hasFocus = hasFocus;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Volume keys are remapped only when pref_volume is on. Otherwise they fall through to the
		// default handling.
		if (pref_volume)
		{
			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) // volume button up
													   // pressed
			{
				// "volumeup" and "volumedn" step by 30 on the server's volume scale. "skipf" and
				// "skipb" seek by pref_skip_seconds, for example "seek&val=+10" with the default.
				if (pref_volumeup_action.equals("volumeup"))
					myVLCServer.command("volume&val=+30");
				else
					if (pref_volumeup_action.equals("volumedn"))
						myVLCServer.command("volume&val=-30");
					else
						if (pref_volumeup_action.equals("skipf"))
							myVLCServer.command("seek&val=+" + pref_skip_seconds);
						else
							if (pref_volumeup_action.equals("skipb"))
								myVLCServer.command("seek&val=-" + pref_skip_seconds);
							else
								if (pref_volumeup_action.equals("prev"))
									myVLCServer.command("pl_previous");
								else
									if (pref_volumeup_action.equals("next"))
										myVLCServer.command("pl_next");

				Log.i("shakevolume", "Got a button: VOLUME_UP");
				// Returns true even when the action matches none of the branches, so the key never
				// changes the device volume while pref_volume is on.
				return true;
			} else
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				{
					if (pref_volumedown_action.equals("volumeup"))
						myVLCServer.command("volume&val=+30");
					else
						if (pref_volumedown_action.equals("volumedn"))
							myVLCServer.command("volume&val=-30");
						else
							if (pref_volumedown_action.equals("skipf"))
								myVLCServer.command("seek&val=+" + pref_skip_seconds);
							else
								if (pref_volumedown_action.equals("skipb"))
									myVLCServer.command("seek&val=-" + pref_skip_seconds);
								else
									if (pref_volumedown_action.equals("prev"))
										myVLCServer.command("pl_previous");
									else
										if (pref_volumedown_action.equals("next"))
											myVLCServer.command("pl_next");

					Log.i("shakevolume", "Got a button: VOLUME_DOWN");
					return true;
				}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		JsonObject j = playlist.get(position);
		// Plays by the server's item id stored in the playlist JSON, not by list position.
		myVLCServer.command("pl_play&id=" + j.get("id").getAsInt());

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		String title = playlist.get(position).get("name").getAsString();
		// Keeps the text after the last '/'. "/music/a.mp3" becomes "a.mp3", and a name without
		// '/' stays whole because lastIndexOf returns -1.
		title = title.substring(title.lastIndexOf("/") + 1);

		// The id is read now so the dialog deletes the item that was pressed, even if the list is
		// refilled before Yes is tapped.
		final int plid = playlist.get(position).get("id").getAsInt();
		builder.setMessage(getString(R.string.remove_text, title))
				.setTitle(getResources().getString(R.string.remove))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						myVLCServer.command("pl_delete&id=" + plid);
					}
				}).setNegativeButton(getString(R.string.no), null)
				.show();

		// Returning true consumes the long press, so no item click follows.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		// Only the settings item is handled. Other items return false.
		if (item.getItemId() == R.id.settings)
		{
			Intent intent = new Intent();
			intent.setClass(this, SettingsActivity.class);
			startActivityForResult(intent, SETTINGS_ACTIVITY);
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reloads preferences only. The server rebuild and sensor changes happen in onResume,
		// which follows.
		if (requestCode == SETTINGS_ACTIVITY)
		{
			loadPref();
		}
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Sensor
	// ////////////////////////////////////////////////////////////////////////////

	public void onSensorChanged(SensorEvent event)
	{
		// Acts only while shaking is enabled, the server is connected and at least 1000 ms have
		// passed since the last action.
		if (pref_shake && myVLCServer.isConnected() && System.currentTimeMillis() - LastShakeAction >= 1000)
		{
			long timeElapsed = System.currentTimeMillis() - lastUpdate;

			// After a long gap lastUpdate is old, so timeElapsed is large and the computed speed
			// tiny. Such a sample mostly just reseeds mLastX/Y/Z.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && timeElapsed > 100)
			{
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];

				// Change per millisecond scaled by 10000. A change of 2 over 120 ms gives
				// 2/120×10000 ≈ 167, which passes 150. A change of 1.5 gives 125, which is zeroed.
				float x_vel = Math.abs(x - mLastX) / timeElapsed * 10000;
				float y_vel = Math.abs(y - mLastY) / timeElapsed * 10000;
				float z_vel = Math.abs(z - mLastZ) / timeElapsed * 10000;

				if (x_vel < SHAKE_THRESHOLD)
					x_vel = 0;
				if (y_vel < SHAKE_THRESHOLD)
					y_vel = 0;
				if (z_vel < SHAKE_THRESHOLD)
					z_vel = 0;

				// Any one axis at or above the threshold triggers a single action, with a click
				// sound first.
				if (x_vel + y_vel + z_vel > 0)
				{
					playAlertSound(R.raw.click);
					if (pref_shake_action.equals("mute"))
						mute();
					else
						if (pref_shake_action.equals("pause"))
							myVLCServer.command("pl_pause");
						else
							if (pref_shake_action.equals("stop"))
								myVLCServer.command("pl_stop");
							else
								if (pref_shake_action.equals("fullscreen"))
									myVLCServer.command("fullscreen");
								else
									if (pref_shake_action.equals("random"))
										myVLCServer.command("pl_random");
									else
										if (pref_shake_action.equals("loop"))
											myVLCServer.command("pl_loop");
					// Starts the 1000 ms cooldown checked at the top.
					LastShakeAction = System.currentTimeMillis();
				}
				// The last values and time update on every sample used, whether or not it
				// triggered.
				mLastX = x;
				mLastY = y;
				mLastZ = z;
				lastUpdate = System.currentTimeMillis();
			}
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public void stopSensor()
	{
		if (pref_shake)
		{
			// Does nothing when pref_shake is off, so mSensorManager is not used when it was never
			// set.
			mSensorManager.unregisterListener(this);
			sensorState = false;
		}
	}

	public void startSensor()
	{
		if (pref_shake)
		{
			// Sensor events go to onSensorChanged at the normal rate.
			mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			sensorState = true;
		}
	}

	public void stopRefreshUI()
	{
		// Cancels without clearing the field, so a later setRefreshUI still reschedules polling.
		if (refreshUITimer != null)
			refreshUITimer.cancel();
	}

	public void startRefreshUI()
	{
		// Always restarts with a fresh Timer at the current refreshUIDelay.
		if (refreshUITimer != null)
			refreshUITimer.cancel();
		refreshUITimer = new Timer();
		refreshUITimer.schedule(new TimerTask()
		{
			public void run()
			{
				refreshUIHandler.post(refreshUIRunnable);
			}
		}, 0, refreshUIDelay);
	}

	public void setRefreshUI(final int delay)
	{
		// Changes the interval only when a timer exists. The old timer is cancelled, then the new
		// one runs at once and then every delay ms.
		if (refreshUITimer != null)
		{
			refreshUITimer.cancel();
			refreshUIDelay = delay;
			refreshUITimer = new Timer();
			refreshUITimer.schedule(new TimerTask()
			{
				public void run()
				{
					refreshUIHandler.post(refreshUIRunnable);
				}
			}, 0, refreshUIDelay);
		}
	}

	public void refreshUI()
	{
		// When connected, the empty command refreshes the server's state, and the completion
		// redraws from it. When not connected, the empty command is still sent below.
		if (myVLCServer.isConnected())
		{
			myVLCServer.command("", new VLCCommandCompletion()
			{
				@Override
				public void onCompletion(JsonObject result)
				{
					// A null result means the request failed, so the disconnected UI is shown
					// without changing the poll interval.
					if (result != null)
					{
						String state = "";
						if (myVLCServer.getState().equals("playing"))
							state = getString(R.string.playing);
						else
							if (myVLCServer.getState().equals("paused"))
								state = getString(R.string.paused);
							else
								if (myVLCServer.getState().equals("stopped"))
									state = getString(R.string.stopped);

						findViewById(R.id.configLink).setVisibility(View.GONE);
						((TextView) findViewById(R.id.tvStatus)).setText(getString(R.string.connected) + " - "
								+ state);
						((ImageView) findViewById(R.id.led)).setImageResource(R.drawable.greenled);
						findViewById(R.id.timeBar_layout).setVisibility(View.VISIBLE);

						// Refresh interval
						refreshPlaylistDelay = myVLCServer.getState().equals("stopped") ? 5000 : 2000;
						// Playlist
						if (playlist.isEmpty()
								|| System.currentTimeMillis() > refreshPlaylistTimer + refreshPlaylistDelay)
							myVLCServer.playlist(new VLCCommandCompletion()
							{
								@Override
								public void onCompletion(JsonObject result)
								{
									// Runs when the list is empty or older than
									// refreshPlaylistDelay. Only a non-null result resets the
									// timer, so failed or empty fetches are retried on every tick.
									if (result != null)
									{
										playlist.clear();
										refreshPlaylistTimer = System.currentTimeMillis();
										// The items are the children of the first child of the
										// result's root "children" array.
										JsonArray jpl = result.get("children").getAsJsonArray().get(0)
												.getAsJsonObject().get("children").getAsJsonArray();
										for (JsonElement je : jpl)
										{
											JsonObject j = je.getAsJsonObject();
											// Marks the item whose id equals the server's current
											// playlist id with "current" = true for the adapter.
											if (myVLCServer.getPlaylistID() == j.get("id").getAsInt())
												j.addProperty("current", true);
											playlist.add(j);
										}
										playlistAdapter.notifyDataSetChanged();
									}
									// The list view is hidden whenever the list is empty,
									// including after a failed fetch with no earlier items.
									findViewById(R.id.lvPlaylist).setVisibility(
											playlist.isEmpty() ? View.GONE : View.VISIBLE);
								}
							});
						// VLC cmd
						findViewById(R.id.vlccmd_layout).setVisibility(View.VISIBLE);
						// Fullscreen
						((ImageView) findViewById(R.id.fullscreen)).setImageResource(myVLCServer
								.isFullscreen() ? R.drawable.icon_fullscreen_on
								: R.drawable.icon_fullscreen);
						// Loop
						((ImageView) findViewById(R.id.loop)).setImageResource(myVLCServer.isLoop() ? R.drawable.icon_loop_on
								: R.drawable.icon_loop);
						// Shuffle
						((ImageView) findViewById(R.id.shuffle)).setImageResource(myVLCServer.isRandom() ? R.drawable.icon_shuffle_on
								: R.drawable.icon_shuffle);

						// The sensor is registered only while something is playing or paused. It
						// is unregistered when stopped.
						if (!myVLCServer.getState().equals("stopped"))
						{
							if (!sensorState)
								startSensor();

							// The time labels and bar are rewritten only when the server time
							// differs from the bar, so user drags between ticks are not
							// overwritten early.
							if (myVLCServer.getTime() != timebar.getProgress())
							{
								((TextView) findViewById(R.id.tvCurrentTime))
										.setText(secsToTime(myVLCServer.getTime()));
								((TextView) findViewById(R.id.tvTotalTime)).setText(secsToTime(myVLCServer
										.getLength()));

								timebar.setMax(myVLCServer.getLength());
								timebar.setProgress(myVLCServer.getTime());
							}
						} else
						{
							((TextView) findViewById(R.id.tvCurrentTime)).setText("00.00");
							((TextView) findViewById(R.id.tvTotalTime)).setText("00.00");

							// Max 1 with progress 0 shows an empty bar while stopped.
							timebar.setMax(1);
							timebar.setProgress(0);

							if (sensorState)
								stopSensor();
						}

						// Skipped while a mute is in flight, so the slider does not jump back
						// before the server confirms.
						if (myVLCServer.getVolume() != volume.getProgress() && !volumeLock)
						{
							volume.setProgress(myVLCServer.getVolume());
						}

						if (volume.getProgress() == 0)
						{
							((ImageView) findViewById(R.id.ibMute))
									.setImageResource(R.drawable.speaker);
							// With the volume at 0 and nothing saved, the mute button restores 160
							// the next time it is pressed.
							if (volume_save == -1)
								volume_save = 160;
						} else
							((ImageView) findViewById(R.id.ibMute))
									.setImageResource(R.drawable.speaker_mute);

						((ImageButton) findViewById(R.id.ibPlay)).setImageResource(myVLCServer.getState()
								.equals("playing") ? R.drawable.button_pause : R.drawable.button_play);

						// Speed up refresh interval
						if (refreshUIDelay == DISCONNECTED_DELAY)
							setRefreshUI(CONNECTED_DELAY);
					} else
					{
						// Same disconnected UI as the outer branch, but the poll interval is left
						// as it is.
						findViewById(R.id.configLink).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.tvStatus)).setText(getString(R.string.notconnected));
						((ImageView) findViewById(R.id.led)).setImageResource(R.drawable.redled);
						findViewById(R.id.timeBar_layout).setVisibility(View.GONE);
						findViewById(R.id.vlccmd_layout).setVisibility(View.GONE);
					}
				}
			});
		} else
		{
			// Not connected: shows the config link and red LED, hides the controls and sends an
			// empty command so isConnected can change.
			findViewById(R.id.configLink).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvStatus)).setText(getString(R.string.notconnected));
			((ImageView) findViewById(R.id.led)).setImageResource(R.drawable.redled);
			findViewById(R.id.timeBar_layout).setVisibility(View.GONE);
			findViewById(R.id.vlccmd_layout).setVisibility(View.GONE);
			// An empty command with no completion, the same command the connected branch sends.
			myVLCServer.command("");

			// Slow down refresh interval
			if (refreshUIDelay == CONNECTED_DELAY)
			{
				// Only on the first switch from 100 ms. Once at 5000 ms, this is skipped until a
				// successful answer brings the delay back.
				stopSensor();
				setRefreshUI(DISCONNECTED_DELAY);
			}
		}
	}

	public String secsToTime(int val)
	{
		String ret;
		int h, m, s;
		// 3725 gives h=1, m=(3725−3600)/60=2 and s=5, so "01:02:05". 125 gives "02:05", with no
		// hour field.
		h = val / 3600;
		m = (val - h * 3600) / 60;
		s = val - (h * 3600) - (m * 60);
		if (h > 0)
			ret = String.format(Locale.US, "%1$02d:%2$02d:%3$02d", h, m, s);
		else
			ret = String.format(Locale.US, "%1$02d:%2$02d", m, s);
		return ret;
	}

	public void playAlertSound(int sound)
	{
		// A separate local player per sound. It releases itself when playback completes, apart
		// from the shared silent one.
		MediaPlayer mp = MediaPlayer.create(getBaseContext(), sound);
		mp.setLooping(false);
		mp.setVolume(1, 1);
		mp.start();
		mp.setOnCompletionListener(new OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
			}
		});
	}

	public void showOpenFileDialog(String filter)
	{
		DialogFragment openFileDialog = OpenFileDialog.newInstance(R.string.open_file, lastPath, filter,
				new OnFileSelected()
				{

					@Override
					public void onFileSelected(final String path)
					{
						// Keeps the directory part, so "/sdcard/Music/a.mp3" stores
						// "/sdcard/Music" for the next dialog.
						lastPath = path.substring(0, path.lastIndexOf("/"));
						if (myVLCServer.getState().equals("paused"))
							myVLCServer.command("pl_play", new VLCCommandCompletion()
							{

								@Override
								public void onCompletion(JsonObject result)
								{
									// When paused, play is sent first and the enqueue happens only
									// after it completes.
									startSensor();
									setRefreshUI(CONNECTED_DELAY);
									// The path is percent-encoded so characters such as spaces and
									// '&' stay inside the input parameter.
									myVLCServer.command("in_enqueue&input=" + Uri.encode(path));
								}
							});
						else
						{
							startSensor();
							setRefreshUI(CONNECTED_DELAY);
							myVLCServer.command("in_enqueue&input=" + Uri.encode(path));
						}

					}
				}, new OnNegativeButton()
				{
					@Override
					public void onNegativeButton()
					{
						// On cancel, a paused player is resumed, and polling and the sensor are
						// restarted.
						if (myVLCServer.getState().equals("paused"))
							myVLCServer.command("pl_play");
						startSensor();
						setRefreshUI(CONNECTED_DELAY);
					}
				});
		openFileDialog.show(getFragmentManager(), "dialog");

	}

	void startMP()
	{
		try
		{
			// Creates the looping silent player once. Later calls do nothing while it exists, and
			// failures are only logged.
			if (mp == null)
			{
				mp = MediaPlayer.create(getBaseContext(), R.raw.silence);
				mp.setLooping(true);
				mp.start();
			}
		} catch (Exception e)
		{
			Log.e(getResources().getString(R.string.app_name), "MediaPlayer ERROR: " + e.toString());
		}
	}

	/**
	 * Toggles mute. If volume_save is -1, it sends 0 and remembers the slider value. Otherwise it
	 * restores volume_save and resets it to -1. Polling and volumeLock are restored when the server
	 * answers or fails; volume_save changes only on an answer.
	 */
	public void mute()
	{
		long timer, t;
		stopRefreshUI();
		t = System.currentTimeMillis();
		do
		{
			timer = System.currentTimeMillis();
		} while (timer - t < 200);
		// Set after polling has stopped. Both completions clear it and restart polling whether or
		// not the server answered.
		volumeLock = true;

		if (volume_save == -1)
			myVLCServer.command("volume&val=" + 0, new VLCCommandCompletion()
			{

				@Override
				public void onCompletion(JsonObject result)
				{
					if (result != null)
					{
						// Saves the slider before showing 0. With the slider at 200, volume_save
						// becomes 200 and the next call sends "volume&val=200".
						volume_save = volume.getProgress();
						volume.setProgress(0);
					}
					volumeLock = false;
					startRefreshUI();
				}
			});
		else
			myVLCServer.command("volume&val=" + volume_save, new VLCCommandCompletion()
			{

				@Override
				public void onCompletion(JsonObject result)
				{
					if (result != null)
					{
						// Restores the saved value on the slider, and -1 marks the state as
						// unmuted again.
						volume.setProgress(volume_save);
						volume_save = -1;
					}
					volumeLock = false;
					startRefreshUI();
				}
			});
	}

	// PREFERENCES
	private void loadPref()
	{
		SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		pref_server_address = mySharedPreferences.getString("server_address", "");
		// Ports are stored as strings, and a non-numeric value makes parseInt throw
		// NumberFormatException.
		pref_server_port = Integer.parseInt(mySharedPreferences.getString("server_port", "8080"));
		pref_server_password = mySharedPreferences.getString("server_password", "");
		pref_shake = mySharedPreferences.getBoolean("shake", false);
		pref_shake_action = mySharedPreferences.getString("shake_action", "pause");
		pref_volume = mySharedPreferences.getBoolean("volume", true);
		pref_volume_lockscreen = mySharedPreferences.getBoolean("volume_lockscreen", false);
		pref_volumeup_action = mySharedPreferences.getString("volumeup_action", "skipb");
		pref_volumedown_action = mySharedPreferences.getString("volumedown_action", "skipf");
		// The default of 10 is what the volume-key skip actions add or subtract.
		pref_skip_seconds = Integer.parseInt(mySharedPreferences.getString("skip_seconds", "10"));
		pref_phonering_action = mySharedPreferences.getString("phonering_action", "pause");
	}

}
