/*
 * Robolectric tests of background refresh and the home-screen widgets: the connectivity broadcast
 * downloading saved cities and scheduling the next refresh, what the 4x1 and 4x2 widgets show and
 * where their taps go, the repeating tick that redraws them, their configuration screens, and
 * CheckActivity. Widgets are placed through ShadowAppWidgetManager and read by view id. Alarms are
 * told apart by the receiver class their PendingIntent targets. prefs is the app's own file,
 * holding the unit ints, next_update and the widget_city_ and widget_background_ keys for each
 * widget id.
 */
package com.aurelhubert.niceweather;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.aurelhubert.niceweather.activity.*;
import com.aurelhubert.niceweather.broadcast.AlarmManagerBroadcastReceiver;
import com.aurelhubert.niceweather.broadcast.UpdateWeatherBroadcastReceiver;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;
import com.aurelhubert.niceweather.widget.Widget4x1;
import com.aurelhubert.niceweather.widget.Widget4x2;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import standins.BillingStore;

/** J13 to J17 and J19: background refresh, the two widgets, their tick, configuration and entry. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built when the test instance is created; every widget id below comes from this host.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private final SharedPreferences prefs = app.getSharedPreferences("nice_weather_shared_preferences", 0);

    @Before
    public void setUp() {
        Device.fresh();
    }

    @Test
    public void connectivityChangeRefreshesEveryCityOnlineAndSetsTheAlarmNotPushedBackWhilePending() {
        Device.up();
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // Offline first: the broadcast downloads nothing, so lastUpdate stays 0, and no refresh
        // alarm is set.
        shadowOf(network).setActiveNetworkInfo(null);
        City paris = Device.saved("Paris", 48.85, 2.35);
        City tokyo = Device.saved("Tokyo", 35.68, 139.69);
        connectivityChange();
        assertEquals(0, paris.lastUpdate);
        assertTrue(alarms(UpdateWeatherBroadcastReceiver.class).isEmpty());

        // Restoring the saved NetworkInfo puts the device back online, so the same broadcast now
        // refreshes both cities.
        shadowOf(network).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor(() -> paris.lastUpdate != 0 && tokyo.lastUpdate != 0);
        assertFalse(paris.getNextWeather().isEmpty());
        assertFalse(tokyo.getNextWeather().isEmpty());
        // After the first refresh the next one is scheduled 24 hours ahead.
        assertEquals(24, hoursAhead(alarms(UpdateWeatherBroadcastReceiver.class).get(0)));
        NiceWeatherConstants.IS_PRO = true;
        // As pro, another broadcast keeps the pending 24-hour alarm instead of moving it.
        connectivityChange();
        assertEquals(24, hoursAhead(alarms(UpdateWeatherBroadcastReceiver.class).get(0)));
        // Once next_update lies in the past, the alarm is set again, now 6 hours ahead for a pro
        // user.
        prefs.edit().putLong("next_update", System.currentTimeMillis() - 1).commit();
        connectivityChange();
        assertEquals(6, hoursAhead(alarms(UpdateWeatherBroadcastReceiver.class).get(0)));
    }

    @Test
    public void widget4x1ShowsTheFirstSlotInTheSetUnitsAndOpensTheApp() {
        Device.up();
        // 12, 22 and 32 select Fahrenheit, mph and inches, as the conversions below show.
        prefs.edit().putInt("default_temperature", 12).putInt("default_wind", 22).putInt("default_rainfall", 32).commit();
        City paris = Device.city("Paris, France", 48.85, 2.35);
        Weather first = paris.getNextWeather().get(0);
        int id = host.createWidget(Widget4x1.class, R.layout.widget_weather_4x1);
        View widget = host.getViewFor(id);
        // The city label keeps the part before the comma, then the slot's hour with "h": "Paris,
        // France" at 9 gives "Paris, 9h".
        assertEquals("Paris, " + first.hour + "h", text(widget, R.id.widget_weather_4x1_details_city));
        assertEquals(Math.round(first.windSpeed / 1.609344) + " mph", text(widget, R.id.widget_weather_4x1_details_wind));
        assertEquals(Math.round(first.temperature * 1.8 + 32) + "°", text(widget, R.id.widget_weather_4x1_details_temperature));
        // Rain rounded to hundredths of an inch: 5 mm gives "0.2 in".
        assertEquals(Math.round(first.rain / 25.4 * 100) / 100.0 + " in", text(widget, R.id.widget_weather_4x1_details_rain));
        // getIconDrawable(app, true) here and getIconDrawable(app, false) in the configured test
        // below give the two icon variants the widget uses.
        assertEquals(first.getIconDrawable(app, true), icon(widget, R.id.widget_weather_4x1_details_icon));
        // The default background is transparent (colour 0) with white text.
        assertEquals(0, ((ColorDrawable) widget.getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) widget.findViewById(R.id.widget_weather_4x1_details_city)).getCurrentTextColor());

        // A tap on the whole widget opens CheckActivity with the city id; a tap on the details
        // area opens the 4x1 configuration screen.
        widget.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) paris.getId(), opened.getLongExtra("city_id", 0));
        widget.findViewById(R.id.widget_weather_4x1_details).performClick();
        assertEquals(Widget4x1ConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tickAlarmRedrawsEveryPlacedWidgetAndDisablingCancelsIt() {
        Device.up();
        City paris = Device.city("Paris", 48.85, 2.35);
        int[] ids = {host.createWidget(Widget4x1.class, R.layout.widget_weather_4x1),
                host.createWidget(Widget4x1.class, R.layout.widget_weather_4x1),
                host.createWidget(Widget4x2.class, R.layout.widget_weather_4x2)};
        // Three placed widgets give two tick alarms, repeating every minute (60000 ms) and every
        // hour.
        List<ScheduledAlarm> ticks = alarms(AlarmManagerBroadcastReceiver.class);
        assertEquals(2, ticks.size());
        assertEquals(List.of(60000L, AlarmManager.INTERVAL_HOUR), List.of(ticks.get(0).interval, ticks.get(1).interval));

        // 10 as the temperature unit gives Kelvin, the int of temperature + 273: 14.6° shows
        // "287°".
        prefs.edit().putInt("default_temperature", 10).commit();
        String kelvin = (int) (paris.getNextWeather().get(0).temperature + 273) + "°";
        // Firing the minute tick must redraw all three widgets in the new unit.
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(ticks.get(0));
        Device.waitFor(() -> true);
        assertEquals(kelvin, text(host.getViewFor(ids[0]), R.id.widget_weather_4x1_details_temperature));
        assertEquals(kelvin, text(host.getViewFor(ids[1]), R.id.widget_weather_4x1_details_temperature));
        assertEquals(kelvin, text(host.getViewFor(ids[2]), R.id.widget_weather_4x2_details_temperature));

        // Disabling both providers cancels every tick alarm.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, Widget4x1.class)));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, Widget4x2.class)));
        Device.waitFor(() -> true);
        assertTrue(alarms(AlarmManagerBroadcastReceiver.class).isEmpty());
    }

    @Test
    public void widget4x2ShowsFourSlotsAndATappedSlotInTheDetails() {
        Device.up();
        List<Weather> next = Device.city("Paris", 48.85, 2.35).getNextWeather();
        int id = host.createWidget(Widget4x2.class, R.layout.widget_weather_4x2);
        View widget = host.getViewFor(id);
        for (int i = 0; i < 4; i++) {
            // Strip cells widget_weather_4x2_hour_1 to _4, named through slot(), hold the first
            // four upcoming slots.
            assertEquals(next.get(i).hour + "h", text(widget, slot("hour", i)));
            assertEquals(next.get(i).getIconDrawable(app, true), icon(widget, slot("icon", i)));
        }
        // Tapping strip cell 3 (index 2) puts that slot into the details.
        widget.findViewById(R.id.widget_weather_4x2_forecast_3).performClick();
        Device.waitFor(() -> true);
        assertEquals("Paris, " + next.get(2).hour + "h", text(widget, R.id.widget_weather_4x2_details_city));

        // The details icon opens CheckActivity with the id of the slot shown in the details.
        widget.findViewById(R.id.widget_weather_4x2_details_icon).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CheckActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) next.get(2).getId(), opened.getLongExtra("weather_id", 0));
        widget.findViewById(R.id.widget_weather_4x2_details).performClick();
        assertEquals(Widget4x2ConfigurationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetFallsBackToMyCityKeepsItsStripWithFewerThanFourSlotsAndFindsEveryIcon() {
        Device.up();
        City paris = Device.city("Paris", 48.85, 2.35);
        Device.city("Tokyo", 35.68, 139.69);
        // Deletes Paris rows dated after its third upcoming slot, so fewer than four remain for
        // the strip.
        new Delete().from(Weather.class).where("City = ? AND Date > ?", paris.getId(), paris.getNextWeather().get(2).date).execute();
        View mine = host.getViewFor(host.createWidget(Widget4x2.class, R.layout.widget_weather_4x2));
        // The unconfigured widget is expected to show Paris even with Tokyo saved.
        assertTrue(text(mine, R.id.widget_weather_4x2_details_city).startsWith("Paris, "));
        // The strip is kept, but its first cell has empty text and no image.
        assertEquals("", text(mine, R.id.widget_weather_4x2_hour_1));
        assertNull(((ImageView) mine.findViewById(R.id.widget_weather_4x2_icon_1)).getDrawable());
        for (Weather weather : Weather.all()) {
            // The product is zero if either variant is zero, so every stored weather needs an icon
            // and a wind icon for both flags.
            assertNotEquals(0, weather.getIconDrawable(app, true) * weather.getIconDrawable(app, false));
            assertNotEquals(0, weather.getWindIconDrawable(app, true) * weather.getWindIconDrawable(app, false));
        }
    }

    @Test
    public void paidConfigurationStoresThePickedCityAndBackgroundAndDrawsTheWidget() {
        Device.up();
        // Paid, so the configuration screen opens no purchase, as checked next.
        BillingStore.setPaid(true);
        Device.city("Paris", 48.85, 2.35);
        City tokyo = Device.city("Tokyo", 35.68, 139.69);
        int id = host.createWidget(Widget4x2.class, R.layout.widget_weather_4x2);
        Activity screen = configure(Widget4x2ConfigurationActivity.class, id);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        ((ListView) screen.findViewById(R.id.widget_configuration_list_cities)).getChildAt(1).performClick();
        screen.findViewById(R.id.configuration_background_automatic).performClick();
        createButton(screen).performClick();

        // The picked city, the second row of the list, is stored under widget_city_<id>.
        assertEquals((long) tokyo.getId(), prefs.getLong("widget_city_" + id, 0));
        // The automatic background is stored as an empty string under widget_background_<id>.
        assertEquals("", prefs.getString("widget_background_" + id, null));
        View widget = host.getViewFor(id);
        assertTrue(text(widget, R.id.widget_weather_4x2_details_city).startsWith("Tokyo, "));
        // The automatic background gives grey text 0xFF717171, the false icon variant and the
        // widget_background drawable.
        assertEquals(0xFF717171, ((TextView) widget.findViewById(R.id.widget_weather_4x2_details_city)).getCurrentTextColor());
        assertEquals(tokyo.getNextWeather().get(0).getIconDrawable(app, false), icon(widget, R.id.widget_weather_4x2_details_icon));
        assertEquals(R.drawable.widget_background, shadowOf(widget.getBackground()).getCreatedFromResId());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void unpaidConfigurationOpensThePurchaseAndClosesStillUnpaidAndNoCityCancels() {
        Device.up();
        // Unpaid: the configuration screen opens InAppActivity for a result and stays open until
        // it answers.
        Activity screen = configure(Widget4x1ConfigurationActivity.class, 7);
        Intent purchase = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(InAppActivity.class.getName(), purchase.getComponent().getClassName());
        assertFalse(screen.isFinishing());
        // A cancelled purchase closes the configuration screen as well.
        shadowOf(screen).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        assertTrue(screen.isFinishing());

        screen = configure(Widget4x1ConfigurationActivity.class, 8);
        // Create with no city picked ends with RESULT_CANCELED.
        createButton(screen).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void widgetTapOpensHomeOnThatCityPageAndTime() {
        Device.up();
        // The app has run before (it saved the city), so it has stored its version.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("actual_version", "1.0").commit();
        City paris = Device.city("Paris", 48.85, 2.35);
        // The sixth slot of the third day; home must open on page 2 with this slot's label.
        Weather weather = Weather.getWeatherByDate(paris.getId(), paris.getWeatherByGroupDate().get(2).day).get(5);
        Intent tap = new Intent(app, CheckActivity.class).putExtra("city_id", paris.getId())
                .putExtra("weather_id", weather.getId()).putExtra("appWidgetId", 1);
        Activity check = Robolectric.buildActivity(CheckActivity.class, tap).setup().get();
        // CheckActivity forwards both ids to HomeActivity and finishes; waiting on isFinishing
        // lets it end any asynchronous step first.
        Device.waitFor(check::isFinishing);
        Intent home = shadowOf(check).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals((long) paris.getId(), home.getLongExtra("city_id", 0));
        assertEquals((long) weather.getId(), home.getLongExtra("weather_id", 0));

        Activity shown = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        Device.waitFor(() -> true);
        assertEquals("Paris", ((TextView) shown.findViewById(R.id.home_weather_city)).getText().toString());
        assertEquals(2, ((ViewPager) shown.findViewById(R.id.home_pager)).getCurrentItem());
        // The slot's "dayName hourh" label is on screen, so home opened at that time rather than
        // at the day's first slot.
        assertNotNull(find(shown, weather.dayName + " " + weather.hour + "h"));
    }

    @Test
    public void withoutTheBillingServiceCheckShowsItsToastAndFinishes() {
        // Device.up is not called here, so CheckActivity finds no billing service, shows its toast
        // and finishes without starting home.
        Activity check = Robolectric.buildActivity(CheckActivity.class, new Intent(app, CheckActivity.class)).setup().get();
        assertEquals("Sorry, your Android is not up to date… :(", ShadowToast.getTextOfLatestToast());
        assertTrue(check.isFinishing());
        assertNull(shadowOf(check).getNextStartedActivity());
    }

    private void connectivityChange() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Device.waitFor(() -> true);
    }

    private List<ScheduledAlarm> alarms(Class<?> receiver) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Every alarm's saved intent must name an explicit component, or this lookup throws.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    private static long hoursAhead(ScheduledAlarm alarm) {
        // Rounded hours from now to the trigger time: 86,300,000 ms ahead gives 24.
        return Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 3600000.0);
    }

    private int slot(String kind, int index) {
        // Looks the id up by name, so index 0 gives widget_weather_4x2_hour_1; getIdentifier
        // returns 0 for an unknown name.
        return app.getResources().getIdentifier("widget_weather_4x2_" + kind + "_" + (index + 1), "id", app.getPackageName());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View view, int id) {
        // The resource id the drawable was created from, comparable with the int that
        // getIconDrawable returns.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Activity configure(Class<? extends Activity> screen, int widgetId) {
        // The intent a launcher sends to configure a widget, carrying the widget id extra.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, screen)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Device.waitFor(() -> true);
        return activity;
    }

    private static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the string, ignoring case; the
        // helper returns the first match or null.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private static View createButton(Activity screen) {
        // The create button is found by its label, so a change to the create_widget string changes
        // what this finds.
        return find(screen, screen.getString(R.string.create_widget));
    }
}
