/*
 * Home-screen widget provider that shows each instance's city with its first upcoming weather
 * entry. While instances exist, a one-minute repeating alarm aimed at
 * AlarmManagerBroadcastReceiver is kept; it is set in onUpdate and cancelled in onDisabled through
 * an identical PendingIntent. onUpdate and the custom UPDATE_WIDGETS_4x1 broadcast both go through
 * updateAppWidget. That method loads settings, picks the city, fills a RemoteViews with text,
 * icons, colours, click intents and background, and pushes it. Per-instance settings are
 * shared-preference keys suffixed with the widget id.
 */
package com.aurelhubert.niceweather.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.activity.CheckActivity;
import com.aurelhubert.niceweather.activity.Widget4x1ConfigurationActivity;
import com.aurelhubert.niceweather.broadcast.AlarmManagerBroadcastReceiver;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;

import java.util.Calendar;
import java.util.List;

public class Widget4x1 extends AppWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    /**
     * Runs when the last instance is removed. The PendingIntent is rebuilt with the same request
     * code and target as in onUpdate so that it matches, and cancel then stops the repeating
     * alarm.
     */
    @Override
    public void onDisabled(Context context) {

        // stop widget alarm !
        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // set repeating alarm, every minute from minute 1 of the current hour
        Calendar myCal = Calendar.getInstance();
        // Truncating to the hour and adding one minute gives hh:01:00 of this hour. At 14:37 the
        // first trigger, 14:01, is already past, so AlarmManager fires it at once and then repeats
        // every 60000 ms; at 14:00:30 it is 30 seconds ahead.
        myCal.set(Calendar.MINUTE, 0);
        myCal.set(Calendar.SECOND, 0);
        myCal.set(Calendar.MILLISECOND, 0);
        myCal.add(Calendar.MINUTE, 1);

        Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 2101, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm with an equal PendingIntent cancels the previous one, so repeated
        // onUpdate calls keep a single repeating alarm.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, myCal.getTimeInMillis(), 60000, pendingIntent);

        // update widgets
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDisabled and the others.
        // The custom action redraws every instance of this provider, with ids looked up from
        // AppWidgetManager.
        super.onReceive(context, intent);

        if(intent.getAction().equals("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x1")) {

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int [] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget4x1.class));

            for (int i = 0; i < appWidgetIds.length; i++) {
                int appWidgetId = appWidgetIds[i];
                updateAppWidget(context, appWidgetManager, appWidgetId);
            }

        }
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Reloads the static settings from preferences before anything below is built.
        NiceWeatherUtilities.initConf(context);

        SharedPreferences prefs = context.getSharedPreferences("nice_weather_shared_preferences", 0);

        City city;
        // The city id stored for this instance under widget_city_<id> wins. Without it, the
        // default is the id of City.getMyCity(), or 0 when that is null.
        if (City.getMyCity() != null) {
            city = City.getById(prefs.getLong("widget_city_" + appWidgetId, City.getMyCity().getId()));
        } else {
            city = City.getById(prefs.getLong("widget_city_" + appWidgetId, 0));
        }

        // When no city is found or it has no upcoming weather, nothing is pushed and the instance
        // keeps its last views.
        if (city != null) {

            // get weather data
            List<Weather> weatherList = city.getNextWeather();
            if (weatherList.size() > 0) {
                // Construct the RemoteViews object
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_4x1);

                // refresh details (city name, wind, temperature, rainfall)
                refreshDetails(context, prefs, views, weatherList.get(0), appWidgetId);

                createPendingIntents(context, views, weatherList, appWidgetId);

                // background
                updateBackground(prefs, views, weatherList.get(0), appWidgetId);

                // Instruct the widget manager to update the widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }

    /**
     * Fills the four detail texts from the first weather entry. The city label keeps the name up
     * to its first comma, so "Lyon, France" with hours string H becomes "Lyon, H".
     */
    private static void refreshDetails(Context context, SharedPreferences prefs, RemoteViews views, Weather weather, int appWidgetId) {

        // city
        views.setTextViewText(R.id.widget_weather_4x1_details_city, weather.city.name.split(",")[0] + ", " + weather.getStringHours(context));

        // wind
        views.setTextViewText(R.id.widget_weather_4x1_details_wind, weather.getStringWind());

        // temperature
        views.setTextViewText(R.id.widget_weather_4x1_details_temperature, weather.getStringTemperature());

        // rainfall
        views.setTextViewText(R.id.widget_weather_4x1_details_rain, weather.getStringRainfall());

        // style
        String customBackground = prefs.getString("widget_background_" + appWidgetId, "#00000000");
        // Only whether the stored string is empty matters. The default "#00000000" is non-empty
        // and gives white icons and text; only an explicitly stored empty string selects grey text
        // and the other icon set. updateBackground applies the same test, so white text pairs with
        // a transparent background and grey text with the widget_background drawable.
        if (customBackground.length() > 0) {

            // icons
            views.setImageViewResource(R.id.widget_weather_4x1_details_wind_icon, weather.getWindIconDrawable(context, true));
            views.setImageViewResource(R.id.widget_weather_4x1_details_icon, weather.getIconDrawable(context, true));
            views.setImageViewResource(R.id.widget_weather_4x1_details_temperature_icon, R.drawable.ic_x_min_w);
            views.setImageViewResource(R.id.widget_weather_4x1_details_rain_icon, R.drawable.ic_u_w);

            views.setInt(R.id.widget_weather_4x1_details_city, "setTextColor", Color.parseColor("#FFFFFF"));
            views.setInt(R.id.widget_weather_4x1_details_wind, "setTextColor", Color.parseColor("#FFFFFF"));
            views.setInt(R.id.widget_weather_4x1_details_temperature, "setTextColor", Color.parseColor("#FFFFFF"));
            views.setInt(R.id.widget_weather_4x1_details_rain, "setTextColor", Color.parseColor("#FFFFFF"));

        } else {

            // icons
            views.setImageViewResource(R.id.widget_weather_4x1_details_wind_icon, weather.getWindIconDrawable(context, false));
            views.setImageViewResource(R.id.widget_weather_4x1_details_icon, weather.getIconDrawable(context, false));
            views.setImageViewResource(R.id.widget_weather_4x1_details_temperature_icon, R.drawable.ic_x_min);
            views.setImageViewResource(R.id.widget_weather_4x1_details_rain_icon, R.drawable.ic_u);

            views.setInt(R.id.widget_weather_4x1_details_city, "setTextColor", Color.parseColor("#717171"));
            views.setInt(R.id.widget_weather_4x1_details_wind, "setTextColor", Color.parseColor("#717171"));
            views.setInt(R.id.widget_weather_4x1_details_temperature, "setTextColor", Color.parseColor("#717171"));
            views.setInt(R.id.widget_weather_4x1_details_rain, "setTextColor", Color.parseColor("#717171"));
        }
    }

    /**
     * Gives each instance two PendingIntents with request codes 1000*id and 1000*id+1, e.g. 7000
     * and 7001 for id 7. PendingIntent equality ignores extras, so with FLAG_UPDATE_CURRENT,
     * instances sharing a request code would share one intent and the last city_id written would
     * win.
     */
    private static void createPendingIntents(Context context, RemoteViews views, List<Weather> weatherList, int appWidgetId) {

        // set up the check start activity intent
        Intent startAppIntent = new Intent(context, CheckActivity.class);
        startAppIntent.putExtra("city_id", weatherList.get(0).city.getId());
        startAppIntent.putExtra("appWidgetId", appWidgetId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1000 * appWidgetId, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // A tap on the widget body opens CheckActivity. The details area has its own handler,
        // which opens the configuration activity with the same city and widget id.
        views.setOnClickPendingIntent(R.id.widget_weather_4x1, pendingIntent);

        // set up the config start activity intent for widget configuration
        startAppIntent = new Intent(context, Widget4x1ConfigurationActivity.class);
        startAppIntent.putExtra("city_id", weatherList.get(0).city.getId());
        startAppIntent.putExtra("appWidgetId", appWidgetId);
        pendingIntent = PendingIntent.getActivity(context, 1000 * appWidgetId + 1, startAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_weather_4x1_details, pendingIntent);
    }

    /**
     * Uses the same empty-string test as refreshDetails. A non-empty value, including the default,
     * makes the root transparent; an empty one sets the widget_background drawable.
     */
    private static void updateBackground(SharedPreferences prefs, RemoteViews views, Weather weather, int appWidgetId) {
        String customBackground = prefs.getString("widget_background_" + appWidgetId, "#00000000");
        if (customBackground.length() > 0) {
            views.setInt(R.id.widget_weather_4x1, "setBackgroundColor", Color.TRANSPARENT);
        } else {
            views.setInt(R.id.widget_weather_4x1, "setBackgroundResource", R.drawable.widget_background);
        }
    }
}
