/*
 * Renders a 4x2 home-screen weather widget from stored City and Weather records and keeps it
 * refreshed. Each render builds a fresh RemoteViews and fills it in a fixed sequence:
 * refreshDetails for the large panel, refreshForecasts for the four hour slots,
 * createPendingIntents for the tap targets, then updateBackground, before handing it to
 * AppWidgetManager. onUpdate also arms an hourly repeating alarm to AlarmManagerBroadcastReceiver,
 * which onDisabled cancels using the same request code. Taps on a forecast slot come back through
 * onReceive, which redraws the details panel for the tapped weather while the forecast row stays
 * on the city's upcoming list. Per-widget settings are read from shared preferences keyed by the
 * widget id.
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
import com.aurelhubert.niceweather.activity.Widget4x2ConfigurationActivity;
import com.aurelhubert.niceweather.broadcast.AlarmManagerBroadcastReceiver;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;

import java.util.Calendar;
import java.util.List;

/**
 * updateAppWidget is public and static, so a widget can be redrawn without a provider instance;
 * the helpers it calls are static for the same reason.
 */
public class Widget4x2 extends AppWidgetProvider {

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		// Stop alarm
		Intent _alarmIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// The target class and request code 2102 must match the ones used in onUpdate, otherwise
		// cancel finds no matching PendingIntent and the hourly alarm keeps firing after the last
		// widget is removed.
		PendingIntent _pendingIntent = PendingIntent.getBroadcast(context, 2102, _alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager _alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		_alarmManager.cancel(_pendingIntent);

		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		// Schedule the repeating AlarmManagerBroadcastReceiver alarm, starting at the next full hour
		Calendar _calendar = Calendar.getInstance();
		// Rounds up to the next full hour: at 14:37:12.500, adding one hour gives 15:37:12.500,
		// and zeroing minute, second and millisecond gives 15:00:00.000. At 23:50 the add rolls
		// over into the next day, giving 00:00.
		_calendar.add(Calendar.HOUR_OF_DAY, 1);
		_calendar.set(Calendar.MINUTE, 0);
		_calendar.set(Calendar.SECOND, 0);
		_calendar.set(Calendar.MILLISECOND, 0);

		Intent _alarmIntent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		// The fixed code 2102 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every
		// call, so each onUpdate replaces the existing repeating alarm instead of adding another.
		PendingIntent _pendingIntent = PendingIntent.getBroadcast(context, 2102, _alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager _alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The first trigger is the next full hour. After that the alarm repeats every hour.
		_alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, _calendar.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, _pendingIntent);

		// Each id in the batch is rendered on its own; a widget whose city or weather list cannot
		// be found is left as it was.
		final int count = appWidgetIds.length;

		for (int i = 0; i < count; ++i) {
			int appWidgetId = appWidgetIds[i];
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		// Forecast slot taps arrive here: weather_id picks the weather the details panel shows,
		// and appWidgetId says which widget to redraw.
		if (intent.getAction().equals("com.aurelhubert.niceweather.UPDATE_WEATHER_DISPLAYED")) {
			if (intent.hasExtra("weather_id") && intent.hasExtra("appWidgetId")) {

				final Weather _weather = Weather.getById(intent.getLongExtra("weather_id", 0));

				// When no Weather matches the id, the broadcast is dropped and the widget keeps
				// its current view.
				if (_weather != null) {

					NiceWeatherUtilities.initConf(context);
					SharedPreferences _sharedPrefs = context.getSharedPreferences(
							"nice_weather_shared_preferences", Context.MODE_PRIVATE);

					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

					// Construct the RemoteViews object
					RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_4x2);

					// Refresh
					refreshDetails(context, _sharedPrefs, views, _weather, intent.getIntExtra("appWidgetId", 0));
					// The forecast row and its tap targets are rebuilt from the city's upcoming
					// list, not from the tapped weather, so the four slots stay the same while the
					// details panel changes.
					refreshForecasts(context, _sharedPrefs, views, _weather.city.getNextWeather(), intent.getIntExtra("appWidgetId", 0));
					createPendingIntents(context, views, _weather, _weather.city.getNextWeather(), intent.getIntExtra("appWidgetId", 0));
					// updateAppWidget replaces the whole view with this new RemoteViews, so every
					// part must be filled again here, not just the details.
					updateBackground(_sharedPrefs, views, _weather, intent.getIntExtra("appWidgetId", 0));

					// Request an update
					appWidgetManager.updateAppWidget(intent.getIntExtra("appWidgetId", 0), views);
				}
			}
		}
		else if (intent.getAction().equals("com.aurelhubert.niceweather.UPDATE_WIDGETS_4x2")) {

			// Redraws every 4x2 widget at once, looking the ids up from the manager because this
			// broadcast carries none.
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, Widget4x2.class));

			for (int i = 0; i < appWidgetIds.length; i++) {
				int appWidgetId = appWidgetIds[i];
				updateAppWidget(context, appWidgetManager, appWidgetId);
			}
		}
	}

	// ---------------------------------------------
	// Widget

	public static void updateAppWidget(
			Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		NiceWeatherUtilities.initConf(context);
		SharedPreferences _sharedPrefs = context.getSharedPreferences(
				"nice_weather_shared_preferences", Context.MODE_PRIVATE);

		final City _city;

		// The per-widget key widget_city_<id> is read first. When it is absent, the default is the
		// user's own city if one exists, else 0. Example: widget 12 with no saved city and own
		// city id 5 resolves City.getById(5).
		if (City.getMyCity() != null) {
			_city = City.getById(_sharedPrefs.getLong("widget_city_" + appWidgetId, City.getMyCity().getId()));
		}
		else {
			_city = City.getById(_sharedPrefs.getLong("widget_city_" + appWidgetId, 0));
		}

		// Get weathers
		if (_city != null) {

			List<Weather> _weatherList = _city.getNextWeather();

			// An empty forecast list leaves the widget untouched. The first entry is used as the
			// current weather for the details panel.
			if (_weatherList.size() > 0) {

				// Construct the RemoteViews object
				RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_weather_4x2);

				// Refresh
				refreshDetails(context, _sharedPrefs, views, _weatherList.get(0), appWidgetId);
				refreshForecasts(context, _sharedPrefs, views, _weatherList, appWidgetId);
				createPendingIntents(context, views, _weatherList.get(0), _weatherList, appWidgetId);
				updateBackground(_sharedPrefs, views, _weatherList.get(0), appWidgetId);

				// Request an update
				appWidgetManager.updateAppWidget(appWidgetId, views);
			}
		}
	}

	private static void refreshDetails(
			Context context, SharedPreferences _sharedPrefs, RemoteViews views, Weather _weather, int appWidgetId) {

		// Only the part of the city name before the first comma is shown, so "Lyon, FR" becomes
		// "Lyon", followed by the weather's hour text.
		views.setTextViewText(R.id.widget_weather_4x2_details_city, _weather.city.name.split(",")[0] + ", " + _weather.getStringHours(context));
		views.setTextViewText(R.id.widget_weather_4x2_details_wind, _weather.getStringWind());
		views.setTextViewText(R.id.widget_weather_4x2_details_temperature, _weather.getStringTemperature());
		views.setTextViewText(R.id.widget_weather_4x2_details_rain, _weather.getStringRainfall());

		// The default "#00000000" is non-empty, so the white style applies unless the stored value
		// for this widget is an empty string. An empty string selects grey text and the drawn
		// background.
		String _backgroundColor = _sharedPrefs.getString("widget_background_" + appWidgetId, "#00000000");

		// The true flag passed to the icon getters and the _w drawables go with white text; the
		// else branch uses the plain variants with grey text.
		if (_backgroundColor.length() > 0) {
			views.setImageViewResource(R.id.widget_weather_4x2_details_wind_icon, _weather.getWindIconDrawable(context, true));
			views.setImageViewResource(R.id.widget_weather_4x2_details_icon, _weather.getIconDrawable(context, true));
			views.setImageViewResource(R.id.widget_weather_4x2_details_temperature_icon, R.drawable.ic_x_min_w);
			views.setImageViewResource(R.id.widget_weather_4x2_details_rain_icon, R.drawable.ic_u_w);

			views.setInt(R.id.widget_weather_4x2_details_city, "setTextColor", Color.parseColor("#FFFFFF"));
			views.setInt(R.id.widget_weather_4x2_details_wind, "setTextColor", Color.parseColor("#FFFFFF"));
			views.setInt(R.id.widget_weather_4x2_details_temperature, "setTextColor", Color.parseColor("#FFFFFF"));
			views.setInt(R.id.widget_weather_4x2_details_rain, "setTextColor", Color.parseColor("#FFFFFF"));
		}
		else {
			views.setImageViewResource(R.id.widget_weather_4x2_details_wind_icon, _weather.getWindIconDrawable(context, false));
			views.setImageViewResource(R.id.widget_weather_4x2_details_icon, _weather.getIconDrawable(context, false));
			views.setImageViewResource(R.id.widget_weather_4x2_details_temperature_icon, R.drawable.ic_x_min);
			views.setImageViewResource(R.id.widget_weather_4x2_details_rain_icon, R.drawable.ic_u);

			views.setInt(R.id.widget_weather_4x2_details_city, "setTextColor", Color.parseColor("#717171"));
			views.setInt(R.id.widget_weather_4x2_details_wind, "setTextColor", Color.parseColor("#717171"));
			views.setInt(R.id.widget_weather_4x2_details_temperature, "setTextColor", Color.parseColor("#717171"));
			views.setInt(R.id.widget_weather_4x2_details_rain, "setTextColor", Color.parseColor("#717171"));
		}
	}

	private static void refreshForecasts(
			Context context, SharedPreferences _sharedPrefs, RemoteViews views, List<Weather> _weatherList, int appWidgetId) {

		// Each slot reads a fixed index from 0 to 3. With fewer than four upcoming weathers, the
		// hour slots, icons and colours stay as the layout defines them.
		if (_weatherList.size() >= 4) {

			// Hours
			views.setTextViewText(R.id.widget_weather_4x2_hour_1, _weatherList.get(0).getStringHours(context));
			views.setTextViewText(R.id.widget_weather_4x2_hour_2, _weatherList.get(1).getStringHours(context));
			views.setTextViewText(R.id.widget_weather_4x2_hour_3, _weatherList.get(2).getStringHours(context));
			views.setTextViewText(R.id.widget_weather_4x2_hour_4, _weatherList.get(3).getStringHours(context));

			// Icon
			String _backgroundColor = _sharedPrefs.getString("widget_background_" + appWidgetId, "#00000000");
			// This is the same empty-string test as in refreshDetails and updateBackground. The
			// three must agree so that icons, text colour and background match.
			if (_backgroundColor.length() > 0) {
				views.setImageViewResource(R.id.widget_weather_4x2_icon_1, _weatherList.get(0).getIconDrawable(context, true));
				views.setImageViewResource(R.id.widget_weather_4x2_icon_2, _weatherList.get(1).getIconDrawable(context, true));
				views.setImageViewResource(R.id.widget_weather_4x2_icon_3, _weatherList.get(2).getIconDrawable(context, true));
				views.setImageViewResource(R.id.widget_weather_4x2_icon_4, _weatherList.get(3).getIconDrawable(context, true));

				views.setInt(R.id.widget_weather_4x2_hour_1, "setTextColor", Color.parseColor("#FFFFFF"));
				views.setInt(R.id.widget_weather_4x2_hour_2, "setTextColor", Color.parseColor("#FFFFFF"));
				views.setInt(R.id.widget_weather_4x2_hour_3, "setTextColor", Color.parseColor("#FFFFFF"));
				views.setInt(R.id.widget_weather_4x2_hour_4, "setTextColor", Color.parseColor("#FFFFFF"));
			}
			else {
				views.setImageViewResource(R.id.widget_weather_4x2_icon_1, _weatherList.get(0).getIconDrawable(context, false));
				views.setImageViewResource(R.id.widget_weather_4x2_icon_2, _weatherList.get(1).getIconDrawable(context, false));
				views.setImageViewResource(R.id.widget_weather_4x2_icon_3, _weatherList.get(2).getIconDrawable(context, false));
				views.setImageViewResource(R.id.widget_weather_4x2_icon_4, _weatherList.get(3).getIconDrawable(context, false));

				views.setInt(R.id.widget_weather_4x2_hour_1, "setTextColor", Color.parseColor("#717171"));
				views.setInt(R.id.widget_weather_4x2_hour_2, "setTextColor", Color.parseColor("#717171"));
				views.setInt(R.id.widget_weather_4x2_hour_3, "setTextColor", Color.parseColor("#717171"));
				views.setInt(R.id.widget_weather_4x2_hour_4, "setTextColor", Color.parseColor("#717171"));
			}
		}
	}

	private static void createPendingIntents(
			Context context, RemoteViews views, Weather _weather, List<Weather> _weatherList, int appWidgetId) {

		// This uses the same four-entry requirement as refreshForecasts, so slots without content
		// also get no click handler.
		if (_weatherList.size() >= 4) {

			// Forecasts
			Intent _forecastIntent1 = new Intent();
			_forecastIntent1.setAction("com.aurelhubert.niceweather.UPDATE_WEATHER_DISPLAYED");
			_forecastIntent1.putExtra("weather_id", _weatherList.get(0).getId());
			_forecastIntent1.putExtra("appWidgetId", appWidgetId);
			// Request codes are 1000 * appWidgetId plus a slot number from 1 to 6. For widget 7
			// that gives 7001 to 7006. The intents differ only in extras, so with a shared code
			// FLAG_UPDATE_CURRENT would overwrite them and every slot would send the same
			// weather_id.
			PendingIntent _forecastPendingIntent1 = PendingIntent.getBroadcast(context, 1000 * appWidgetId + 1, _forecastIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_weather_4x2_forecast_1, _forecastPendingIntent1);

			Intent _forecastIntent2 = new Intent();
			_forecastIntent2.setAction("com.aurelhubert.niceweather.UPDATE_WEATHER_DISPLAYED");
			_forecastIntent2.putExtra("weather_id", _weatherList.get(1).getId());
			_forecastIntent2.putExtra("appWidgetId", appWidgetId);
			PendingIntent _forecastPendingIntent2 = PendingIntent.getBroadcast(context, 1000 * appWidgetId + 2, _forecastIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_weather_4x2_forecast_2, _forecastPendingIntent2);

			Intent _forecastIntent3 = new Intent();
			_forecastIntent3.setAction("com.aurelhubert.niceweather.UPDATE_WEATHER_DISPLAYED");
			_forecastIntent3.putExtra("weather_id", _weatherList.get(2).getId());
			_forecastIntent3.putExtra("appWidgetId", appWidgetId);
			PendingIntent _forecastPendingIntent3 = PendingIntent.getBroadcast(context, 1000 * appWidgetId + 3, _forecastIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_weather_4x2_forecast_3, _forecastPendingIntent3);

			Intent _forecastIntent4 = new Intent();
			_forecastIntent4.setAction("com.aurelhubert.niceweather.UPDATE_WEATHER_DISPLAYED");
			_forecastIntent4.putExtra("weather_id", _weatherList.get(3).getId());
			_forecastIntent4.putExtra("appWidgetId", appWidgetId);
			PendingIntent _forecastPendingIntent4 = PendingIntent.getBroadcast(context, 1000 * appWidgetId + 4, _forecastIntent4, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_weather_4x2_forecast_4, _forecastPendingIntent4);

			// Home
			Intent _homeIntent = new Intent(context, CheckActivity.class);
			// The city comes from the first list entry, while weather_id is the weather now shown
			// in the details panel. After a forecast tap, that can be a later slot.
			_homeIntent.putExtra("city_id", _weatherList.get(0).city.getId());			// 1st in the list
			_homeIntent.putExtra("weather_id", _weather.getId());				// Current displayed
			_homeIntent.putExtra("appWidgetId", appWidgetId);
			PendingIntent _homePendingIntent = PendingIntent.getActivity(context, 1000 * appWidgetId + 5, _homeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_weather_4x2_details_icon, _homePendingIntent);

			// The configuration screen gets the widget id and its current city, and is bound to
			// the whole details container.
			Intent _configurationIntent = new Intent(context, Widget4x2ConfigurationActivity.class);
			_configurationIntent.putExtra("city_id", _weatherList.get(0).city.getId());			// 1st in the list
			_configurationIntent.putExtra("appWidgetId", appWidgetId);
			PendingIntent _configurationPendingIntent = PendingIntent.getActivity(context, 1000 * appWidgetId + 6, _configurationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widget_weather_4x2_details, _configurationPendingIntent);
		}
	}

	private static void updateBackground(SharedPreferences _sharedPrefs, RemoteViews views, Weather _weather, int appWidgetId) {

		String _backgroundColor = _sharedPrefs.getString("widget_background_" + appWidgetId, "#00000000");
		// For a non-empty value, the root is made fully transparent; the stored colour string
		// itself is never parsed. For an empty value, the widget_background drawable is used.
		if (_backgroundColor.length() > 0) {
			views.setInt(R.id.widget_weather_4x2, "setBackgroundColor", Color.TRANSPARENT);
		}
		else {
			views.setInt(R.id.widget_weather_4x2, "setBackgroundResource", R.drawable.widget_background);
		}
	}
}
