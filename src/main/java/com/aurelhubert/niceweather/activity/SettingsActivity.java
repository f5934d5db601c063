/*
 * Lets the user pick a temperature unit and a wind-speed unit, then saves both and opens
 * HomeActivity. The click listeners make each unit pair act like a radio group. The start button
 * does nothing until one button of each pair is selected. The saved is_configured flag is what
 * WelcomeActivity checks to skip straight to HomeActivity on later launches.
 */
package com.aurelhubert.niceweather.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;
import com.aurelhubert.niceweather.ui.NiceWeatherButton;

public class SettingsActivity extends NiceWeatherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initUI();

    }

    private void initUI() {
        final NiceWeatherButton celsiusButton = (NiceWeatherButton) findViewById(R.id.welcome_temperature_celsius);
        final NiceWeatherButton fahrenheitButton = (NiceWeatherButton) findViewById(R.id.welcome_temperature_fahrenheit);
        final NiceWeatherButton kilometerButton = (NiceWeatherButton) findViewById(R.id.welcome_wind_kilometer);
        final NiceWeatherButton milesButton = (NiceWeatherButton) findViewById(R.id.welcome_wind_miles);
        NiceWeatherButton startButton = (NiceWeatherButton) findViewById(R.id.welcome_settings_start);

        // Selecting one button of a pair deselects its partner, so at most one per pair is ever
        // selected. No code here preselects either one.
        celsiusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fahrenheitButton.setSelected(false);
                celsiusButton.setSelected(true);
            }
        });

        fahrenheitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                celsiusButton.setSelected(false);
                fahrenheitButton.setSelected(true);
            }
        });

        kilometerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                milesButton.setSelected(false);
                kilometerButton.setSelected(true);
            }
        });

        milesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kilometerButton.setSelected(false);
                milesButton.setSelected(true);
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If either pair has no selection, the tap is ignored, so the preferences are
                // never written half-filled.
                if ((celsiusButton.isSelected() || fahrenheitButton.isSelected()) && (kilometerButton.isSelected() || milesButton.isSelected())) {
                    SharedPreferences sharedPreferences = getSharedPreferences("nice_weather_shared_preferences", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // 11 = celsius, 12 = fahrenheit; 21 = kilometers, 22 = miles
                    editor.putInt("default_temperature", celsiusButton.isSelected() ? 11 : 12);
                    editor.putInt("default_wind", kilometerButton.isSelected() ? 21 : 22);
                    editor.putBoolean("is_configured", true);
                    // commit writes synchronously, so the units and the configured flag are stored
                    // before HomeActivity starts.
                    editor.commit();

                    Intent intent = new Intent(SettingsActivity.this, HomeActivity.class);
                    startActivity(intent);
                    // Finishing removes this screen, so Back from HomeActivity does not return
                    // here.
                    finish();
                }
            }
        });
    }
}
