/*
 * Robolectric tests that drive HomeActivity through a forecast: finding and naming the current
 * position, the error screens when location or network is missing, the day graph's labels, keeping
 * or refreshing a saved city, and following touches and page changes in the chosen units and
 * colours. Small helpers reach the pager, a page's fragment view through WeatherAdapter, and a
 * TextView's text by id. The tests then read City and Weather rows and compare them with what the
 * screen shows.
 */
package com.aurelhubert.niceweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.niceweather.activity.HomeActivity;
import com.aurelhubert.niceweather.adapter.WeatherAdapter;
import com.aurelhubert.niceweather.fragment.MenuFragment;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowCanvas.TextHistoryEvent;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;

/** J4 to J7 and J12: getting, showing and reading a forecast in HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class ForecastTest {

    /**
     * Broadcast action the last test expects from City.updateWeather, both when the forecast is
     * fresh and after a new download.
     */
    private static final String UPDATED = "com.aurelhubert.niceweather.WEATHER_UPDATED";
    private Application app;

    @Before
    public void setUp() {
        Device.fresh();
        // Device.fresh runs before Device.up; the Application that up returns is the one every
        // intent, preference and system service below uses.
        app = Device.up();
        // A later launch: the first one downloads my city again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("actual_version", "1").commit();
    }

    /**
     * With a city, its id goes in the "city_id" extra; with null no extra is put, which is how the
     * location tests make HomeActivity look for the current position.
     */
    private HomeActivity home(City city) {
        Intent intent = new Intent(app, HomeActivity.class);
        if (city != null) {
            intent.putExtra("city_id", city.getId());
        }
        // setup() takes the activity through create, start and resume, so its views exist when the
        // test reads them.
        return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
    }

    private static ViewPager pager(HomeActivity home) {
        return (ViewPager) home.findViewById(R.id.home_pager);
    }

    private static View page(HomeActivity home, int index) {
        // Callers pass the pager's current item, so the page they read is the one on screen.
        return ((WeatherAdapter) pager(home).getAdapter()).getItem(index).getView();
    }

    private static String text(View view, int id) {
        // The cast needs the id to name a TextView inside the given view; a missing id fails with
        // a NullPointerException.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void myLocationIsLocatedNamedDownloadedAndShown() {
        // Geocoder.isPresent() reports false for this test; the next test keeps it present to
        // cover a position with no address.
        ShadowGeocoder.setIsPresent(false);
        Device.locate(48.8566, 2.3522);
        HomeActivity home = home(null);
        // The pager gets its adapter only after the asynchronous work; the asserts below count on
        // everything being done once it is set.
        Device.waitFor(() -> pager(home).getAdapter() != null);
        City city = City.getMyCity();
        assertEquals("Paris, France", city.name);
        assertEquals("Paris", text(home.getWindow().getDecorView(), R.id.home_weather_city));
        assertEquals(5, pager(home).getAdapter().getCount());
        Weather first = city.getFirstWeather();
        View page = page(home, pager(home).getCurrentItem());
        assertTrue(page.findViewById(R.id.home_graph).getWidth() > 0);
        // The label is dayName, a space, the hour and "h", the 24-hour form; the touch test below
        // checks the 12-hour "12 am" form.
        assertEquals(first.dayName + " " + first.hour + "h", text(page, R.id.home_weather_date));
        // The int cast truncates rather than rounds, so 12.7 shows as "12°".
        assertEquals((int) first.temperature + "°", text(page, R.id.home_temperature));
        assertEquals(View.GONE, home.findViewById(R.id.home_loading_layout).getVisibility());
        // Before any touch the background is a plain ColorDrawable of the first slot's colour;
        // after a touch or page change it is a TransitionDrawable, as assertBackground checks.
        assertEquals(Color.parseColor(first.color),
                ((ColorDrawable) home.findViewById(R.id.content_frame).getBackground()).getColor());
        MenuFragment menu = (MenuFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragment_menu_cities);
        assertEquals(2, menu.getListAdapter().getCount()); // the city and the add-location row
        assertEquals("Paris, France", ((City) menu.getListAdapter().getItem(0)).name);
    }

    @Test
    public void myLocationWithNoAddressIsForecastAtTheFix() {
        // The host's own Geocoder is present and finds no address for the fix.
        Device.locate(45.764, 4.8357);
        HomeActivity home = home(null);
        Device.waitFor(() -> pager(home).getAdapter() != null);
        City city = City.getMyCity();
        // With no address the city takes the my_location string as its name and keeps the exact
        // coordinates, compared with zero tolerance.
        assertEquals(home.getString(R.string.my_location), city.name);
        assertEquals(45.764, city.latitude, 0);
        assertEquals(4.8357, city.longitude, 0);
        // Device.city at the same coordinates yields the first slot that the page is expected to
        // show for this position.
        Weather lyon = Device.city("Lyon", 45.764, 4.8357).getFirstWeather();
        assertEquals((int) lyon.temperature + "°", text(page(home, pager(home).getCurrentItem()), R.id.home_temperature));
    }

    /** HomeActivity with no saved city, no fix, these providers and this network. */
    private HomeActivity homeOn(boolean gps, boolean network) {
        // The loading screen pulses for ever: frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        // The same steps as homeOn(true, true), but kept in a controller so the test can pause and
        // stop the activity.
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
        // The network provider is switched off in every case; only the gps flag varies, so
        // homeOn(false, …) leaves no provider at all.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // A null active network gives the connection error; when network is true the default
        // connection is left as it is.
        if (!network) {
            shadowOf((ConnectivityManager) app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
        // No city extra, so HomeActivity starts looking for a position at once.
        return home(null);
    }

    /**
     * Checks the loading message, the visibility of the select-a-location view, and that the
     * settings button starts an activity with the given Settings action; getNextStartedActivity
     * consumes that intent.
     */
    private static void assertError(HomeActivity home, int message, int map, String settings) {
        View screen = home.getWindow().getDecorView();
        assertEquals(home.getString(message), text(screen, R.id.home_loading_text));
        assertEquals(map, screen.findViewById(R.id.home_loading_select_a_location).getVisibility());
        screen.findViewById(R.id.home_loading_settings).performClick();
        assertEquals(settings, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void providersOffShowTheGpsError() {
        // No provider at all: gps_error, the location choice shown, and the location-source
        // settings screen.
        assertError(homeOn(false, true), R.string.gps_error, View.VISIBLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Test
    public void noNetworkShowsTheConnectionError() {
        // Offline with GPS on: connection_error, the location choice hidden, and the general
        // settings screen.
        assertError(homeOn(true, false), R.string.connection_error, View.GONE, Settings.ACTION_SETTINGS);
    }

    @Test
    public void noFixWithin15sShowsTheGpsError() {
        HomeActivity home = homeOn(true, true);
        // At 14 s, one second short of the timeout, the text is still loading_data.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals(home.getString(R.string.loading_data), text(home.getWindow().getDecorView(), R.id.home_loading_text));
        // The 15th second reaches the timeout and the GPS error replaces the loading text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertError(home, R.string.gps_error, View.VISIBLE, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }

    @Test
    public void noFixBeforeLeavingStillShowsTheGpsError() {
        ShadowChoreographer.setPaused(true);
        LocationManager locations = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Idling lets the activity register for location updates, which the next assert requires
        // before leaving.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        home.pause().stop();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS); // the location timeout, while stopped
        // After the timeout passes while stopped, no listener is left and the screen already holds
        // gps_error.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        assertEquals(app.getString(R.string.gps_error), text(home.get().getWindow().getDecorView(), R.id.home_loading_text));
    }

    /** The labels the shown page's graph draws, and where. */
    private static List<TextHistoryEvent> labels(HomeActivity home) {
        // A Canvas with no bitmap: the legacy canvas shadow records each drawText call, so the
        // labels can be read back in order with their coordinates.
        Canvas canvas = new Canvas();
        page(home, pager(home).getCurrentItem()).findViewById(R.id.home_graph).draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        List<TextHistoryEvent> labels = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            labels.add(drawn.getDrawnTextEvent(i));
        }
        return labels;
    }

    @Test
    public void graphLabelsTheDaysExtremesInsideTheView() {
        City city = Device.city("Lyon", 45.764, 4.8357);
        // Every slot of the first day.
        List<Weather> slots = Weather.getWeatherByDate(city.getId(), city.getFirstWeather().day);
        for (int i = 0; i < slots.size(); i++) { // the first slot is the day's coldest
            // Slot 0 is -5 and the others 11, 12, …; with n slots the warmest is 10 + (n - 1) = 9
            // + n, so 8 slots give 17.
            slots.get(i).temperature = i == 0 ? -5 : 10 + i;
            slots.get(i).save();
        }
        List<TextHistoryEvent> labels = labels(home(city));
        // The graph draws the day's maximum label first and the minimum second.
        assertEquals((9 + slots.size()) + "°", labels.get(0).text);
        assertEquals("-5°", labels.get(1).text);

        for (Weather weather : Weather.all()) { // one temperature for the whole forecast
            weather.temperature = 12;
            weather.save();
        }
        // A new HomeActivity reads the updated rows; with every slot equal, the maximum and
        // minimum coincide.
        HomeActivity flat = home(city);
        labels = labels(flat);
        assertEquals("12°", labels.get(0).text);
        // Flat data must still put the label strictly inside the graph's height, not on or past an
        // edge.
        float y = labels.get(0).y;
        assertTrue(y > 0 && y < page(flat, pager(flat).getCurrentItem()).findViewById(R.id.home_graph).getHeight());
    }

    @Test
    public void savedCityIsShownAtOnceWhenFreshAndDownloadedFirstWhenStale() {
        City city = Device.city("Lyon", 45.764, 4.8357);
        long fresh = city.lastUpdate;
        HomeActivity home = home(city);
        assertEquals(5, pager(home).getAdapter().getCount());
        // Waits past 300 ms of real time, then checks lastUpdate is unchanged, so the fresh city
        // was not downloaded again in that window.
        long later = System.currentTimeMillis() + 300;
        Device.waitFor(() -> System.currentTimeMillis() > later);
        assertEquals(fresh, City.getById(city.getId()).lastUpdate);

        // Moves the stamp 90,000,000 ms (25 hours) back, more than a day, so the city counts as
        // stale.
        city.lastUpdate = fresh - 25 * 3600 * 1000L;
        city.save();
        // Clears the static current city so the second activity does not reuse the one the first
        // launch set.
        HomeActivity.currentCity = null;
        HomeActivity stale = home(city);
        Device.waitFor(() -> pager(stale).getAdapter() != null);
        // The download sets a stamp no earlier than the original one.
        assertTrue(City.getById(city.getId()).lastUpdate >= fresh);
    }

    @Test
    public void touchingTheGraphAndChangingPageFollowTheUnitsAndColours() {
        // The checks below read these as Fahrenheit (12), miles per hour (22) and inches (32);
        // false for default_hour_format gives the 12-hour form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("default_temperature", "12")
                .putString("default_wind", "22").putString("default_rainfall", "32")
                .putBoolean("default_hour_format", false).commit();
        City city = Device.city("Lyon", 45.764, 4.8357);
        for (Weather weather : Weather.all()) { // a colour of its own for each slot
            // The row id as a six-digit hex colour, e.g. id 26 gives "#00001a", so every slot has
            // its own colour.
            weather.color = String.format("#%06x", weather.getId());
            weather.save();
        }
        HomeActivity home = home(city);
        int current = pager(home).getCurrentItem();
        View page = page(home, current);
        // The slots of the day on the current page; pages follow the order of
        // getWeatherByGroupDate.
        List<Weather> slots = Weather.getWeatherByDate(city.getId(), city.getWeatherByGroupDate().get(current).day);
        View graph = page.findViewById(R.id.home_graph);
        for (int index : new int[] {0, slots.size() - 1}) { // the last is the next day's midnight
            // The centre of a slot's column: with 8 slots on an 800 px graph, index 0 touches x =
            // 50 and index 7 touches x = 750.
            float x = graph.getWidth() * (index + 0.5f) / slots.size();
            // Two moves, first slot then last, so the transition checked below runs from the first
            // slot's colour to the touched one.
            graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 10, 0));
        }
        Weather touched = slots.get(slots.size() - 1);
        assertEquals(touched.dayName + " 12 am", text(page, R.id.home_weather_date));
        assertEquals(touched.icon, text(page, R.id.home_weather_icon));
        assertEquals(touched.windBearing, text(page, R.id.home_wind_bearing));
        // km/h to mph, divided by 1.609344 and rounded: 20 km/h shows "12 mph".
        assertEquals(Math.round(touched.windSpeed / 1.609344) + " mph", text(page, R.id.home_wind_speed));
        // Celsius to Fahrenheit, rounded: 10° shows "50°".
        assertEquals(Math.round(touched.temperature * 1.8 + 32) + "°", text(page, R.id.home_temperature));
        // mm to inches kept to two decimals: 3 mm / 25.4 = 0.1181, shown as "0.12 in".
        assertEquals((double) Math.round(touched.rain / 25.4 * 100) / 100 + " in", text(page, R.id.home_rain));
        assertBackground(home, slots.get(0).color, touched.color);

        pager(home).setCurrentItem(current + 1); // a later day opens on its fourth slot
        long next = city.getWeatherByGroupDate().get(current + 1).day;
        // The transition now starts from the touched colour, the background before the page
        // change.
        assertBackground(home, touched.color, Weather.getWeatherByDate(city.getId(), next).get(3).color);
    }

    private static void assertBackground(HomeActivity home, String from, String to) {
        // Layer 0 holds the previous colour and layer 1 the new one, each as a ShapeDrawable's
        // paint colour.
        TransitionDrawable background = (TransitionDrawable) home.findViewById(R.id.content_frame).getBackground();
        assertEquals(Color.parseColor(from), ((ShapeDrawable) background.getDrawable(0)).getPaint().getColor());
        assertEquals(Color.parseColor(to), ((ShapeDrawable) background.getDrawable(1)).getPaint().getColor());
    }

    @Test
    public void updateWeatherBroadcastsWhenFreshElseReplacesTheRowsAndHomeReloads() {
        City city = Device.city("Lyon", 45.764, 4.8357);
        HomeActivity home = home(city);
        Object shown = pager(home).getAdapter();
        long stamp = city.lastUpdate;
        long firstRow = Weather.all().get(0).getId();
        // Robolectric's list of sent broadcasts; clearing it makes the indexes below count only
        // what this test triggers.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        sent.clear();

        // force false on a fresh city: one WEATHER_UPDATED broadcast carrying the city id, while
        // the stamp and the stored rows stay as they were.
        city.updateWeather(app, false);
        assertEquals(1, sent.size());
        assertEquals(UPDATED, sent.get(0).getAction());
        assertEquals(city.getId().longValue(), sent.get(0).getLongExtra("city_id", -1));
        assertEquals(stamp, City.getById(city.getId()).lastUpdate);
        assertEquals(firstRow, Weather.all().get(0).getId().longValue());

        // Drains the main looper so work queued by the first broadcast is not mixed into the
        // second part.
        ShadowLooper.idleMainLooper();
        sent.clear();
        // force true downloads again: new rows with higher ids replace the old ones, and three
        // broadcasts follow in order.
        city.updateWeather(app, true);
        Device.waitFor(() -> City.getById(city.getId()).lastUpdate != stamp);
        // 40 rows in all after the replacement, for this one saved city.
        assertEquals(40, Weather.all().size());
        assertTrue(Weather.all().get(0).getId() > firstRow);
        assertEquals(UPDATED, sent.get(0).getAction());
        assertEquals("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x1", sent.get(1).getAction());
        assertEquals("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x2", sent.get(2).getAction());
        // HomeActivity answered the broadcast by setting a new adapter.
        assertNotSame(shown, pager(home).getAdapter());
    }
}
