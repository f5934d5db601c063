/*
 * Lets the user pick the rainfall unit from two buttons. A tap selects one button and clears the
 * other, then updateDefaultRainfall reads that selection. It saves the code under
 * "default_rainfall" in the shared preferences file and copies it into
 * NiceWeatherConstants.RAINFALL_DEFAULT. The activity then finishes with RESULT_OK and a
 * "need_update" extra. On opening, the buttons follow the in-memory default, not a fresh read of
 * the preferences.
 */
package com.aurelhubert.niceweather.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;
import com.aurelhubert.niceweather.ui.NiceWeatherButton;
import com.aurelhubert.niceweather.ui.NiceWeatherTextView;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;

public class SettingsRainfallActivity extends NiceWeatherActivity {

    // Preferences
    private SharedPreferences sharedPreferences;

    // UI
    private NiceWeatherButton millimeters;
    private NiceWeatherButton inches;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_settings_rainfall);

        // Init the data and the UI
        initData();
        initUI();
    }

    /**
     * The temperature and wind screens open this same private file by the same name, so all three
     * unit codes live side by side in it.
     */
    private void initData() {
        sharedPreferences = getSharedPreferences("nice_weather_shared_preferences",
                Context.MODE_PRIVATE);
    }

    private void initUI() {
        // Millimeters
        millimeters = (NiceWeatherButton) findViewById(R.id.settings_rainfall_millimeters);
        millimeters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both selection states are set before updateDefaultRainfall, because that
                // method decides what to store by reading millimeters.isSelected().
                millimeters.setSelected(true);
                inches.setSelected(false);
                updateDefaultRainfall();
                // The caller is told to update on every tap, even when the chosen unit was already
                // the current one.
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Inches
        inches = (NiceWeatherButton) findViewById(R.id.settings_rainfall_inches);
        inches.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This follows the same order as the millimeters handler: selection first, because
                // updateDefaultRainfall derives the code from millimeters.isSelected(), which
                // gives 32 here.
                inches.setSelected(true);
                millimeters.setSelected(false);
                updateDefaultRainfall();
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Init button selection (31 = millimeters, 32 = inches)
        millimeters.setSelected(NiceWeatherConstants.RAINFALL_DEFAULT == 31);
        // If RAINFALL_DEFAULT holds anything other than 31 or 32, neither button starts selected.
        inches.setSelected(NiceWeatherConstants.RAINFALL_DEFAULT == 32);

        // Animation
        Animation appearLeft = AnimationUtils.loadAnimation(this, R.anim.appear_left);
        Animation appearRight = AnimationUtils.loadAnimation(this, R.anim.appear_right);
        NiceWeatherTextView icon = (NiceWeatherTextView) findViewById(R.id.rainfall_icon);
        NiceWeatherTextView title = (NiceWeatherTextView) findViewById(R.id.rainfall_title);
        icon.startAnimation(appearLeft);
        title.startAnimation(appearRight);
    }

    /**
     * The choice is binary: any state where millimeters is not selected is stored as 32. Example:
     * after an inches tap, millimeters.isSelected() is false, so 32 is committed to preferences
     * and then assigned to RAINFALL_DEFAULT. commit() writes synchronously, before the in-memory
     * value changes.
     */
    private void updateDefaultRainfall() {
        sharedPreferences.edit().putInt("default_rainfall",
                (millimeters.isSelected()) ? 31 : 32).commit();
        NiceWeatherConstants.RAINFALL_DEFAULT = (millimeters.isSelected()) ?
                31 :
                32;
    }
}
