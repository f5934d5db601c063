/*
 * Robolectric tests of choosing a city from the title, the cities drawer, the preferences screen
 * and the address lookups. Each test first resets the app's static settings and then brings up the
 * services and billing with Device. The helpers open HomeActivity on a saved city and read its
 * title, its visible pager page and the number of curves its graph draws. Other helpers advance
 * drawer frames, type into an autocomplete field until the filter publishes, and run
 * AddCityActivity to its result. Answers from other threads are awaited with Device.waitFor.
 */
package com.aurelhubert.niceweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.niceweather.activity.AddCityActivity;
import com.aurelhubert.niceweather.activity.HomeActivity;
import com.aurelhubert.niceweather.activity.PrefsHostActivity;
import com.aurelhubert.niceweather.adapter.WeatherAdapter;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.ui.NiceWeatherViewPager;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowLegacyCanvas;

/** Picking a city (J8), the cities drawer (J9) and the preferences (J10). */
@RunWith(RobolectricTestRunner.class)
public class CitiesTest {

    private Application app;

    @Before
    public void setUp() {
        // fresh runs first because the constants and HomeActivity.currentCity are static and would
        // otherwise carry over from the previous test.
        Device.fresh();
        app = Device.up();
    }

    private HomeActivity home(City city) {
        // setup() takes the activity through create, start and resume, and the city_id extra picks
        // the saved city it shows.
        return Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).putExtra("city_id", city.getId())).setup().get();
    }

    private static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.home_weather_city)).getText().toString();
    }

    private static View page(HomeActivity home) {
        NiceWeatherViewPager pager = home.findViewById(R.id.home_pager);
        // WeatherAdapter.getItem returns the list's own fragment, so this is the view of the page
        // on screen, not a new instance.
        return ((WeatherAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The curves the shown page's graph draws: temperature, and the rain area when shown. */
    private static int drawnPaths(HomeActivity home) {
        Canvas canvas = new Canvas();
        page(home).findViewById(R.id.home_graph).draw(canvas);
        // This counts the drawPath calls the canvas recorded: 2 with rainfall shown (temperature
        // plus rain area), 1 once rainfall is turned off.
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getPathPaintHistoryCount();
    }

    /** A second of frames drawn by the host, as the screen draws a sliding drawer. */
    private static void frames(Activity activity) {
        // 20 steps of 50 ms give 1 s of looper time, and drawing the decor view after each step
        // moves the drawer's slide on; the final idle runs what is left.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text and waits until the field's adapter has published the filter's answer. */
    private static void type(AutoCompleteTextView field, String text) {
        AtomicBoolean published = new AtomicBoolean();
        // The observer is registered before setText so the publication can't slip past. Both
        // callbacks count because publishResults calls onChanged when there are matches and
        // onInvalidated when there are none.
        field.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { published.set(true); }
            @Override public void onInvalidated() { published.set(true); }
        });
        field.setText(text);
        Device.waitFor(published::get);
    }

    /** Searches in AddCityActivity, presses add and returns its result. */
    private static Intent pick(Intent started, String typed) {
        Activity add = Robolectric.buildActivity(AddCityActivity.class, started).setup().get();
        AutoCompleteTextView field = add.findViewById(R.id.add_city_field);
        type(field, typed);
        // As cityTitleSearchesAndAddsACity shows, the search action puts the first match in the
        // field and enables add, so the click can return RESULT_OK.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        add.findViewById(R.id.add_city_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        return shadowOf(add).getResultIntent();
    }

    @Test
    public void cityTitleSearchesAndAddsACity() {
        City paris = Device.city("Paris, France", 48.8566, 2.3522);
        HomeActivity home = home(paris);
        home.findViewById(R.id.home_weather_city).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        assertEquals(AddCityActivity.class.getName(), started.intent.getComponent().getClassName());
        // The shown city's id travels to AddCityActivity and comes back in the result; the city
        // then has locationForced set, so that city is changed and no new one is saved.
        assertEquals(paris.getId().longValue(), started.intent.getLongExtra("city_id", 0));

        AddCityActivity add = Robolectric.buildActivity(AddCityActivity.class, started.intent).setup().get();
        GoogleMap map = ((MapFragment) add.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(48.8566, map.getCameraTarget().latitude, 1e-6);
        AutoCompleteTextView field = add.findViewById(R.id.add_city_field);
        View addButton = add.findViewById(R.id.add_city_button);
        // With no location fix the my-location button starts disabled;
        // myLocationButtonFillsInTheDevicePlace enables it with Device.locate.
        assertFalse(add.findViewById(R.id.my_location_button).isEnabled());
        // "zzz" has no match, so searching leaves the add button disabled.
        type(field, "zzz");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(addButton.isEnabled());
        type(field, "lon");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The field holds the whole formatted address, while the title later shows only the part
        // before the first comma, "London".
        assertEquals("London, United Kingdom", field.getText().toString());
        assertEquals(51.5074, map.getCameraTarget().latitude, 1e-6);
        assertEquals(1, map.getMarkers().size());
        assertEquals(-0.1278, map.getMarkers().get(0).getPosition().longitude, 1e-6);
        assertTrue(addButton.isEnabled());

        addButton.performClick();
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(paris.getId().longValue(), result.getLongExtra("city_id", 0));
        // The result reaches HomeActivity.onActivityResult, and the forecast reload finishes on
        // another thread, so the title is awaited.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        Device.waitFor(() -> title(home).equals("London"));
        assertTrue(City.getById(paris.getId()).locationForced);
        assertTrue(((NiceWeatherViewPager) home.findViewById(R.id.home_pager)).getAdapter().getCount() > 0);
    }

    @Test
    public void drawerListsCitiesShowsOneAndAddsOne() {
        City paris = Device.city("Paris, France", 48.8566, 2.3522);
        City tokyo = Device.city("Tokyo, Japan", 35.6762, 139.6503);
        HomeActivity home = home(paris);
        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        home.openMenu(null);
        frames(home);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        ListView list = home.findViewById(android.R.id.list);
        // There are 3 rows: Paris, Tokyo and the unnamed "add location" row that MenuFragment
        // appends.
        assertEquals(3, list.getAdapter().getCount());
        View tokyoRow = list.getChildAt(1);
        Weather first = tokyo.getFirstWeather();
        TextView icon = tokyoRow.findViewById(R.id.list_item_city_icon);
        assertEquals("Tokyo", ((TextView) tokyoRow.findViewById(R.id.list_item_city_name)).getText().toString());
        assertEquals(first.icon, icon.getText().toString());
        assertEquals(Color.parseColor(first.color), icon.getCurrentTextColor());
        assertEquals(app.getString(R.string.add_location),
                ((TextView) list.getChildAt(2).findViewById(R.id.list_item_city_name)).getText().toString());

        // Tapping a city loads it and closes the drawer; the frames let the close finish before
        // visibility is checked.
        list.performItemClick(tokyoRow, 1, 1);
        frames(home);
        assertFalse(drawer.isDrawerVisible(Gravity.LEFT));
        assertEquals("Tokyo", title(home));

        // The unnamed last row starts AddCityActivity with request code 103 from the activity, so
        // home receives the result.
        list.performItemClick(list.getChildAt(2), 2, 2);
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, pick(started.intent, "ber"));
        Device.waitFor(() -> title(home).equals("Berlin"));
        // Berlin is saved as a new city, so the list grows to 4, with Berlin at index 2, just
        // before the "add location" row.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Berlin, Germany", ((City) list.getAdapter().getItem(2)).name);
    }

    @Test
    public void preferencesChangeUnitAndRainAndRedrawWidgets() {
        City paris = Device.city("Paris, France", 48.8566, 2.3522);
        HomeActivity home = home(paris);
        assertEquals(2, drawnPaths(home));
        home.openPrefs(null);
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(104, started.requestCode);
        assertEquals(PrefsHostActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity prefs = Robolectric.buildActivity(PrefsHostActivity.class, started.intent).setup().get();
        PreferenceFragment screen = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
        ((ListPreference) screen.findPreference("default_temperature")).setValue("12");
        ((CheckBoxPreference) screen.findPreference("default_display_rainfall")).setChecked(false);
        prefs.finish();

        shadowOf(app).clearBroadcastIntents();
        // HomeActivity reloads the settings for request 104 even on RESULT_CANCELED with no data;
        // the broadcasts were cleared just before so only the ones from this reload are compared.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Celsius is converted with C × 1.8 + 32 and rounded; for example 20 °C gives 68, shown as
        // "68°".
        String fahrenheit = Math.round(paris.getFirstWeather().temperature * 1.8 + 32) + "°";
        assertEquals(fahrenheit, ((TextView) page(home).findViewById(R.id.home_temperature)).getText().toString());
        assertEquals(1, drawnPaths(home));
        // A redraw of each widget size is broadcast once, 4x1 before 4x2.
        assertEquals(List.of("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x1", "com.aurelhubert.niceweather.UPDATE_WIDGETS_4x2"),
                shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).collect(Collectors.toList()));
    }

    @Test
    public void formattedAddress() {
        Address street = new Address(Locale.UK);
        street.setAddressLine(0, "10 Downing Street");
        street.setAddressLine(1, "London");
        street.setCountryName("United Kingdom");
        street.setFeatureName("10");
        // In these two cases the address lines are joined with the country by ", " and the feature
        // name is ignored; with no lines, the feature name alone is returned.
        assertEquals("10 Downing Street, London, United Kingdom", NiceWeatherUtilities.createFormattedAddressFromAddress(street));
        Address found = new Address(Locale.UK);
        found.setFeatureName("Paris, France");
        assertEquals("Paris, France", NiceWeatherUtilities.createFormattedAddressFromAddress(found));
    }

    @Test
    public void geocodingServiceAnswersAndFailures() {
        List<Address> found = NiceWeatherUtilities.getLocationsFromAddress("par");
        // The forward lookup for "par" returns two matches in this order, each with its
        // coordinates.
        assertEquals(2, found.size());
        assertEquals("Paris, France", found.get(0).getFeatureName());
        assertEquals(48.8566, found.get(0).getLatitude(), 1e-6);
        assertEquals("Parma, Italy", found.get(1).getFeatureName());
        Address place = NiceWeatherUtilities.getLocationsFromCoords(45.76, 4.83).get(0);
        assertEquals("Lyon", place.getLocality());
        assertEquals("France", place.getCountryName());

        // A request too long for the service: it drops the connection.
        Locale locale = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally; both lookups must end in
        // an empty list rather than throw.
        Locale.setDefault(new Locale("x".repeat(500000)));
        try {
            assertTrue(NiceWeatherUtilities.getLocationsFromAddress("par").isEmpty());
            assertTrue(NiceWeatherUtilities.getLocationsFromCoords(45.76, 4.83).isEmpty());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void myLocationButtonFillsInTheDevicePlace() {
        // With the platform Geocoder reported absent, the device's fix still resolves to "Lyon,
        // France", the same place getLocationsFromCoords gives in the test above.
        ShadowGeocoder.setIsPresent(false);
        Device.locate(45.7640, 4.8357);
        Activity add = Robolectric.buildActivity(AddCityActivity.class, new Intent(app, AddCityActivity.class)).setup().get();
        AutoCompleteTextView field = add.findViewById(R.id.add_city_field);
        assertTrue(add.findViewById(R.id.my_location_button).isEnabled());
        // The screen fills the field by itself once the fix is resolved; clearing it shows that
        // the button refills it and enables add.
        Device.waitFor(() -> field.getText().length() > 0);
        field.setText("");
        add.findViewById(R.id.my_location_button).performClick();
        assertEquals("Lyon, France", field.getText().toString());
        assertTrue(add.findViewById(R.id.add_city_button).isEnabled());
    }
}
