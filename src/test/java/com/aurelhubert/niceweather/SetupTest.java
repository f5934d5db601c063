/*
 * Tests of the first-run path and the unit settings. The launcher shows the welcome screen until
 * is_configured is set in the app's own preferences. SettingsActivity stores the units and opens
 * home only once both temperature and wind are picked, and the wind screen stores its pick and
 * returns need_update for home's request 102. initConf resolves each unit from the default
 * preferences, then the app's file, then the current constant.
 */
package com.aurelhubert.niceweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.aurelhubert.niceweather.activity.HomeActivity;
import com.aurelhubert.niceweather.activity.SettingsActivity;
import com.aurelhubert.niceweather.activity.SettingsWindActivity;
import com.aurelhubert.niceweather.adapter.WeatherAdapter;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J1 first launch, J2 unit setup, J3 later launches, J11 unit screens, and the order in which
 * initConf picks a unit.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private Context app;
    private SharedPreferences settings;

    @Before
    public void reset() {
        Device.fresh();
        app = RuntimeEnvironment.getApplication();
        // The app's own preferences file, separate from the default one that PreferenceManager
        // gives; the unit ints and is_configured are read here.
        settings = app.getSharedPreferences("nice_weather_shared_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchShowsWelcomeAndStartOpensSettings() throws Exception {
        // With no is_configured flag, the activity that Device.launch returns is the welcome
        // screen.
        Activity welcome = Device.launch();
        assertTrue(welcome.findViewById(R.id.welcome_start).isShown());
        welcome.findViewById(R.id.welcome_start).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unitSetupStoresChoiceAndHomeShowsIt() {
        Activity setup = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class)).setup().get();
        // Only the temperature is picked, so start opens nothing, does not finish and stores
        // nothing; both units must be chosen first.
        setup.findViewById(R.id.welcome_temperature_fahrenheit).performClick();
        setup.findViewById(R.id.welcome_settings_start).performClick();
        assertNull(shadowOf(setup).getNextStartedActivity());
        assertFalse(setup.isFinishing());
        assertFalse(settings.contains("default_temperature"));

        setup.findViewById(R.id.welcome_wind_miles).performClick();
        setup.findViewById(R.id.welcome_settings_start).performClick();
        // With wind picked as well, start writes both ints, sets is_configured and opens
        // HomeActivity.
        assertEquals(12, settings.getInt("default_temperature", 0));
        assertEquals(22, settings.getInt("default_wind", 0));
        assertTrue(settings.getBoolean("is_configured", false));
        Intent home = shadowOf(setup).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // The intent that SettingsActivity sent is replayed after bring-up and one saved city, so
        // the stored units reach the screen.
        Device.up();
        Device.city("Paris", 48.8566, 2.3522);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Weather shown = HomeActivity.currentCity.getFirstWeather();
        // The stored 12 is already in the static constant that formatting reads.
        assertEquals(12, NiceWeatherConstants.TEMPERATURE_DEFAULT);
        assertEquals(shown.getStringTemperature(), shownText(activity, R.id.home_temperature));
        assertEquals(Math.round(shown.windSpeed / 1.609344) + " mph", shownText(activity, R.id.home_wind_speed));
    }

    @Test
    public void configuredLaunchGoesStraightHome() throws Exception {
        settings.edit().putBoolean("is_configured", true).commit();
        Activity welcome = Device.launch();
        assertEquals(HomeActivity.class.getName(),
                shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        // With the flag set, the launcher opens home and finishes itself, skipping the welcome.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void unitScreenStoresPickAndHomeRedrawsOn102() {
        Device.up();
        Device.city("Paris", 48.8566, 2.3522);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class)).setup().get();
        Weather shown = HomeActivity.currentCity.getFirstWeather();
        // With the default wind unit the raw speed is shown followed by " km/h".
        assertEquals(shown.windSpeed + " km/h", shownText(home, R.id.home_wind_speed));

        Activity wind = Robolectric.buildActivity(SettingsWindActivity.class,
                new Intent(app, SettingsWindActivity.class)).setup().get();
        // Tapping mph stores 22 in the file and in the constant at once; the screen then finishes
        // with RESULT_OK and need_update true.
        wind.findViewById(R.id.settings_wind_mph).performClick();
        assertEquals(22, settings.getInt("default_wind", 0));
        assertEquals(22, NiceWeatherConstants.WIND_DEFAULT);
        assertEquals(Activity.RESULT_OK, shadowOf(wind).getResultCode());
        Intent result = shadowOf(wind).getResultIntent();
        assertTrue(result.getBooleanExtra("need_update", false));
        assertTrue(wind.isFinishing());

        // Hands that result to home as request 102; home redraws the page in mph.
        shadowOf(home).callOnActivityResult(102, Activity.RESULT_OK, result);
        assertEquals(Math.round(shown.windSpeed / 1.609344) + " mph", shownText(home, R.id.home_wind_speed));
    }

    @Test
    public void initConfTakesPreferenceStringThenStoredIntThenConstant() {
        // Each unit is set at a different level: temperature in both files (the default preference
        // string wins), wind only as an int, rainfall only in the constant.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_temperature", "10").commit();
        settings.edit().putInt("default_temperature", 12).putInt("default_wind", 23).commit();
        NiceWeatherConstants.RAINFALL_DEFAULT = 32;
        NiceWeatherUtilities.initConf(app);
        assertEquals(10, NiceWeatherConstants.TEMPERATURE_DEFAULT);
        assertEquals(23, NiceWeatherConstants.WIND_DEFAULT);
        assertEquals(32, NiceWeatherConstants.RAINFALL_DEFAULT);
    }

    /** The text of a view on the page the home pager shows. */
    private static String shownText(HomeActivity home, int id) {
        ViewPager pager = (ViewPager) home.findViewById(R.id.home_pager);
        WeatherAdapter adapter = (WeatherAdapter) pager.getAdapter();
        // Reads from the fragment of the current page, so the id must name a TextView on that
        // page.
        return ((TextView) adapter.getItem(pager.getCurrentItem()).getView().findViewById(id)).getText().toString();
    }
}
