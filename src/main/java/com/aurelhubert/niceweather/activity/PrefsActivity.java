package com.aurelhubert.niceweather.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.aurelhubert.niceweather.R;

/**
 * Preferences screen below SDK 11. HomeActivity reloads the settings when it returns (104).
 */
@SuppressWarnings("deprecation")
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
