/*
 * Shows the preference screen defined in R.xml.preferences; the preference framework stores each
 * edit in the default shared preferences, which the app reads.
 */
package com.normero.android.vlcremote;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.normero.android.shaketest.R;

/**
 * Settings screen. It writes the default shared preferences that MainActivity.loadPref reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
