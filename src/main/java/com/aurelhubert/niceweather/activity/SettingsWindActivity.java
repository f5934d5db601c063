/*
 * Lets the user choose among three wind-speed units. Each button's handler sets all three
 * selection flags, then calls updateDefaultWind, which maps the first selected button to a code.
 * That code goes into NiceWeatherConstants.WIND_DEFAULT and is then saved under "default_wind" in
 * the shared preferences file. Every choice ends the activity with RESULT_OK and a "need_update"
 * extra. The initial button states come from the in-memory WIND_DEFAULT.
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

public class SettingsWindActivity extends NiceWeatherActivity {

    // Preferences
    private SharedPreferences sharedPreferences;

    // UI
    private NiceWeatherButton kilometers;
    private NiceWeatherButton miles;
    private NiceWeatherButton meters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout
        setContentView(R.layout.activity_settings_wind);

        // Init the data and the UI
        initData();
        initUI();
    }

    private void initData() {
        // This is the same private preferences file used by the rainfall and temperature screens.
        sharedPreferences = getSharedPreferences("nice_weather_shared_preferences",
                Context.MODE_PRIVATE);
    }

    private void initUI() {
        // Kilometers
        kilometers = (NiceWeatherButton) findViewById(R.id.settings_wind_kmh);
        kilometers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three flags are written before updateDefaultWind, which checks them in the
                // order kilometers, miles, meters and takes the first one selected.
                kilometers.setSelected(true);
                miles.setSelected(false);
                meters.setSelected(false);
                updateDefaultWind();
                // The caller is always asked to update, even if the same unit was tapped again.
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Miles
        miles = (NiceWeatherButton) findViewById(R.id.settings_wind_mph);
        miles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kilometers.setSelected(false);
                miles.setSelected(true);
                meters.setSelected(false);
                updateDefaultWind();
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Meters
        meters = (NiceWeatherButton) findViewById(R.id.settings_wind_ms);
        meters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                kilometers.setSelected(false);
                miles.setSelected(false);
                meters.setSelected(true);
                updateDefaultWind();
                Intent intent = new Intent();
                intent.putExtra("need_update", true);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Init button selection (21 = km/h, 22 = mph, 23 = m/s)
        kilometers.setSelected(NiceWeatherConstants.WIND_DEFAULT == 21);
        miles.setSelected(NiceWeatherConstants.WIND_DEFAULT == 22);
        // A WIND_DEFAULT outside 21 to 23 leaves every button unselected.
        meters.setSelected(NiceWeatherConstants.WIND_DEFAULT == 23);

        // Animation
        Animation appearLeft = AnimationUtils.loadAnimation(this, R.anim.appear_left);
        Animation appearRight = AnimationUtils.loadAnimation(this, R.anim.appear_right);
        NiceWeatherTextView icon = (NiceWeatherTextView) findViewById(R.id.wind_icon);
        NiceWeatherTextView title = (NiceWeatherTextView) findViewById(R.id.wind_title);
        icon.startAnimation(appearLeft);
        title.startAnimation(appearRight);
    }

    /**
     * Unlike the other settings screens, the static field is assigned first and the stored int is
     * read back from it. If no button is selected, WIND_DEFAULT keeps its earlier value and that
     * value is written again. Example: an mph tap makes miles the only selected button, so 22 ends
     * up both in memory and under "default_wind".
     */
    private void updateDefaultWind() {
        if (kilometers.isSelected()) {
            NiceWeatherConstants.WIND_DEFAULT = 21;
        } else if (miles.isSelected()) {
            NiceWeatherConstants.WIND_DEFAULT = 22;
        } else if (meters.isSelected()) {
            NiceWeatherConstants.WIND_DEFAULT = 23;
        }
        sharedPreferences.edit().putInt("default_wind", NiceWeatherConstants.WIND_DEFAULT).commit();
    }
}
