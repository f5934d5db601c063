package com.aurelhubert.niceweather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.aurelhubert.niceweather.activity.HomeActivity;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standins.BillingStore;
import standins.StandIns;

/**
 * What a device gives the app in the tests and the start: the stand-in web services, the store's
 * billing service (unpaid), a position, and time for answers from other threads to arrive.
 */
public final class Device {

    private Device() {
    }

    /**
     * Puts the app's static state back to its start values, as a new process on a device has it:
     * the host keeps it from one test to the next.
     */
    public static void fresh() {
        NiceWeatherConstants.IS_PRO = false;
        NiceWeatherConstants.TEMPERATURE_DEFAULT = 11;
        NiceWeatherConstants.WIND_DEFAULT = 21;
        NiceWeatherConstants.RAINFALL_DEFAULT = 31;
        NiceWeatherConstants.HOUR_FORMAT_IS_24 = true;
        NiceWeatherConstants.DISPLAY_RAINFALL = true;
        NiceWeatherConstants.DISPLAY_WIND = false;
        HomeActivity.currentCity = null;
    }

    /**
     * Brings up the weather and geocoding stand-ins and registers the store's billing service.
     */
    public static Application up() {
        StandIns.start();
        Application application = RuntimeEnvironment.getApplication();
        BillingStore.install(application);
        return application;
    }

    /**
     * Gives the device a GPS fix at this position, as its last known location.
     */
    public static void locate(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Lets the main looper run until the condition holds (10 s at most), while the web requests
     * are answered on their own threads.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the device waited 10 s in vain");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts the launcher activity that the manifest names, as the device's launcher does.
     */
    @SuppressWarnings("unchecked")
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.aurelhubert.niceweather");
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /**
     * Saves a city with no forecast.
     */
    public static City saved(String name, double latitude, double longitude) {
        City city = new City();
        city.name = name;
        city.latitude = latitude;
        city.longitude = longitude;
        city.save();
        return city;
    }

    /**
     * Saves a city and downloads its forecast from the weather stand-in, as the app does.
     */
    public static City city(String name, double latitude, double longitude) {
        final City city = saved(name, latitude, longitude);
        city.updateWeather(RuntimeEnvironment.getApplication(), true);
        waitFor(() -> city.lastUpdate != 0);
        return city;
    }
}
