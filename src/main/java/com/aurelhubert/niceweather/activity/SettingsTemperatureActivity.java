/*
 * Lets the user choose Celsius or Fahrenheit from two buttons. A tap sets both selection states,
 * and updateDefaultTemperature turns them into a code. It saves the code under
 * "default_temperature" in the shared preferences file and copies it into
 * NiceWeatherConstants.TEMPERATURE_DEFAULT. The activity then finishes with RESULT_OK and a
 * "need_update" extra so the caller can refresh.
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

public class SettingsTemperatureActivity extends NiceWeatherActivity {

    // Preferences
    private SharedPreferences sharedPreferences;

    // UI
    private NiceWeatherButton celsius;
    private NiceWeatherButton fahrenheit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_settings_temperature);

        // Init the data and the UI
        initData();
        initUI();
    }

    private void initData() {
        // This is the same private preferences file the rainfall and wind screens open.
        sharedPreferences = getSharedPreferences("nice_weather_shared_preferences",
                Context.MODE_PRIVATE);
    }

    private void initUI() {
        // Celsius
        celsius = (NiceWeatherButton) findViewById(R.id.settings_temperature_celsius);
        celsius.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection must be updated before updateDefaultTemperature runs, since that
                // method picks the stored code from celsius.isSelected().
                celsius.setSelected(true);
                fahrenheit.setSelected(false);
                updateDefaultTemperature();
                // The caller gets "need_update" on every choice, whether or not the unit actually
                // changed.
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Fahrenheit
        fahrenheit = (NiceWeatherButton) findViewById(R.id.settings_temperature_fahrenheit);
        fahrenheit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fahrenheit.setSelected(true);
                celsius.setSelected(false);
                updateDefaultTemperature();
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Init button selection (11 = Celsius, 12 = Fahrenheit)
        celsius.setSelected(NiceWeatherConstants.TEMPERATURE_DEFAULT == 11);
        // If TEMPERATURE_DEFAULT is neither 11 nor 12, no button starts selected.
        fahrenheit.setSelected(NiceWeatherConstants.TEMPERATURE_DEFAULT == 12);

        // Animation
        Animation appearLeft = AnimationUtils.loadAnimation(this, R.anim.appear_left);
        Animation appearRight = AnimationUtils.loadAnimation(this, R.anim.appear_right);
        NiceWeatherTextView icon = (NiceWeatherTextView) findViewById(R.id.temperature_icon);
        NiceWeatherTextView title = (NiceWeatherTextView) findViewById(R.id.temperature_title);
        icon.startAnimation(appearLeft);
        title.startAnimation(appearRight);
    }

    /**
     * The choice is binary: anything but a selected celsius button becomes 12. Example: a
     * Fahrenheit tap clears celsius, so 12 is committed under "default_temperature" and then
     * assigned to TEMPERATURE_DEFAULT.
     */
    private void updateDefaultTemperature() {
        sharedPreferences.edit().putInt("default_temperature",
                (celsius.isSelected()) ? 11 : 12).commit();
        NiceWeatherConstants.TEMPERATURE_DEFAULT = (celsius.isSelected()) ?
                11 :
                12;
    }
}
