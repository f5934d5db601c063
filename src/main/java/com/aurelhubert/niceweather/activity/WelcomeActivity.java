/*
 * Decides where the app starts. If the shared preferences already mark it as configured, it
 * forwards to HomeActivity. Otherwise its start button leads to SettingsActivity, which sets that
 * mark.
 */
package com.aurelhubert.niceweather.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.ui.NiceWeatherActivity;
import com.aurelhubert.niceweather.ui.NiceWeatherButton;

public class WelcomeActivity extends NiceWeatherActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // finish only schedules the close, so initUI still runs after a forward to HomeActivity.
        checkConfiguration();
        initUI();
    }

    private void checkConfiguration() {
        SharedPreferences sharedPreferences = getSharedPreferences("nice_weather_shared_preferences", MODE_PRIVATE);
        boolean isConfigured = sharedPreferences.getBoolean("is_configured", false);
        if (isConfigured) {
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void initUI() {
        NiceWeatherButton start = (NiceWeatherButton) findViewById(R.id.welcome_start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WelcomeActivity.this, SettingsActivity.class);
                startActivity(intent);
                // Finishing here keeps Back in SettingsActivity from returning to the welcome
                // screen.
                finish();
            }
        });
    }
}
