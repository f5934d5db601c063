package com.aurelhubert.niceweather.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;

/**
 * Preferences screen from SDK 11, hosting a PreferenceFragment. HomeActivity reloads the
 * settings when it returns (104).
 */
public class PrefsHostActivity extends NiceWeatherActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PrefsFragment())
                    .commit();
        }
    }

    /**
     * The preferences, from the same file as PrefsActivity.
     */
    @SuppressWarnings("deprecation")
    public static class PrefsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
