/*
 * A City is a stored place with its coordinates, the UTC offset of the place and the time of its
 * last refresh. Its queries read the Weather rows tied to it through the City column.
 * updateWeather compares lastUpdate with an interval that depends on NiceWeatherConstants.IS_PRO.
 * If the stored rows are recent enough it broadcasts WEATHER_UPDATED with the city id straight
 * away. Otherwise it fetches a forecast asynchronously and hands the response to
 * Weather.updateWWOWeathers before broadcasting.
 */
package com.aurelhubert.niceweather.model;

import android.content.Context;
import android.content.Intent;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

@Table(name = "City")
public class City extends Model {

	// ----------------------------------------------------------------------------------------------------------------
	// ATTRIBUTES
	// ----------------------------------------------------------------------------------------------------------------

	private final int MINIMUM_REFRESH_INTERVAL_LITE = 24*3600*1000; // 24h
	/**
	 * Both intervals are milliseconds held in an int: 86,400,000 and 21,600,000 both fit, and each
	 * is widened when added to the long lastUpdate.
	 */
	private final int MINIMUM_REFRESH_INTERVAL_PRO = 6*3600*1000; // 6h

	@Column(name = "Name")
	public String name;
	@Column(name = "Country")
	public String country;
	@Column(name = "Latitude")
	public double latitude;
	@Column(name = "Longitude")
	public double longitude;
    @Column(name = "Altitude")
    public double altitude;
    /**
     * The place's offset from UTC, in seconds, taken from the forecast's utcOffset in hours; it
     * stays 0 until the first fetch.
     */
    @Column(name = "Timezone")
    public int timezone = 0;
    @Column(name = "LocationForced")
    public boolean locationForced = false;
	/**
	 * Epoch milliseconds of the last stored fetch; 0 means the interval has always passed, so the
	 * first call always fetches.
	 */
	@Column(name = "LastUpdate")
	public long lastUpdate = 0;

	// ----------------------------------------------------------------------------------------------------------------
	// LIFE CYCLE
	// ----------------------------------------------------------------------------------------------------------------

	public City() {
		// empty constructor needed.
	}

	@Override
	protected void onSave() {
		super.onSave();
	}

	// ----------------------------------------------------------------------------------------------------------------
	// QUERIES
	// ----------------------------------------------------------------------------------------------------------------

	public static List<City> all() {
		return new Select().from(City.class).execute();
	}

	/**
	 * Get a City from its id
	 * @param id id of the City
	 * @return City
	 */
	public static City getById(long id) {
		return Model.load(City.class, id);
	}

    public static City getMyCity() {
        // Ordering by Id makes this the row with the lowest Id, that is, the first city saved.
        return new Select().from(City.class).orderBy("Id ASC").executeSingle();
    }

	// ----------------------------------------------------------------------------------------------------------------
	// JOIN
	// ----------------------------------------------------------------------------------------------------------------

	/**
	 * Get the first Weather of the City
	 * @return Weather
	 */
	public Weather getFirstWeather() {
        // The device's offset from UTC in seconds at this moment, daylight saving included.
        int deviceTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		// Stored dates are device-clock times set to the place's wall-clock hours, so now is
		// shifted by the place offset minus the device offset, then moved back one hour. Example:
		// place at UTC+2, device at UTC, 10:30 UTC gives a cutoff of 11:30, and the first row is
		// the 12:00 slot.
		return new Select().from(Weather.class).where("City = ? AND Date > ?", getId(), String.valueOf(System.currentTimeMillis() / 1000 + timezone - 3600 - deviceTimezone)).orderBy("Date ASC").executeSingle();
	}

	/**
	 * Get the 8 next Weather of the City
	 * @return list of Weather
	 */
	public List<Weather> getNextWeather() {
        int deviceTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
		// This uses the same cutoff as getFirstWeather but returns up to eight rows instead of
		// one.
		return new Select().from(Weather.class).where("City = ? AND Date > ?", getId(), String.valueOf(System.currentTimeMillis() / 1000 + timezone - 3600 - deviceTimezone)).orderBy("Date ASC").limit(8).execute();
	}

	/**
	 * Get the weather by day
	 * @return list of weathers
	 */
	public List<Weather> getWeatherByGroupDate() {
		// Grouping by Day yields one row per stored day key.
		List<Weather> listWeather = new Select().from(Weather.class).where("City = ? ", getId()).orderBy("Id ASC").groupBy("Day").execute();
		if(listWeather.size() != 0) {
			List<Weather> lastDays = new Select().from(Weather.class).where("City = ? AND Day = ?", getId(), listWeather.get(listWeather.size() -1).day).execute();
			// This holds only when the last day has exactly one row, and such a day is dropped
			// from the list.
			if(lastDays.size() > 0 && lastDays.size() < 2) {
				listWeather.remove(listWeather.size() -1);
			}
		}
		return listWeather;
	}

    // ----------------------------------------------------------------------------------------------------------------
    // FUNCTIONS
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Check if the weather is deprecated for the city
     * @return boolean
     */
    public boolean needAnUpdate() {
        boolean need = true;
        int REFRESH_INTERVAL = 0;
        if(NiceWeatherConstants.IS_PRO) {
            REFRESH_INTERVAL = MINIMUM_REFRESH_INTERVAL_PRO;
        } else {
            REFRESH_INTERVAL = MINIMUM_REFRESH_INTERVAL_LITE;
        }
        // At exactly lastUpdate plus the interval this returns false, whereas updateWeather's
        // strict comparison already fetches at that moment.
        if(System.currentTimeMillis() <= (lastUpdate + REFRESH_INTERVAL)) {
            need = false;
        }
        return need;
    }

    /**
     * Update the Weather from a web service if the local Weather is deprecated
     * @param context Context
     */
    public void updateWeather(final Context context, boolean force) {
        int REFRESH_INTERVAL = 0;
        if(NiceWeatherConstants.IS_PRO) {
            REFRESH_INTERVAL = MINIMUM_REFRESH_INTERVAL_PRO;
        } else {
            REFRESH_INTERVAL = MINIMUM_REFRESH_INTERVAL_LITE;
        }
        // Example, lite build: lastUpdate at 08:00 and now 20:00 is 12 hours, under 24 hours, so
        // nothing is fetched; force skips this test.
        if(!force && System.currentTimeMillis() < (lastUpdate + REFRESH_INTERVAL)) {
            // information locale encore valable --> broadcast
            Intent intent = new Intent();
            intent.setAction("com.aurelhubert.niceweather.WEATHER_UPDATED");
            intent.putExtra("city_id", getId());
            context.sendBroadcast(intent);
        } else {
            // information locale pas à jour --> update
            // request in async
            AsyncHttpClient client = new AsyncHttpClient();
            JsonHttpResponseHandler responseHandler = new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    // updateWWOWeathers catches its own exceptions, so the broadcast below follows
                    // whether or not the rows were replaced.
                    Weather.updateWWOWeathers(context, City.this, response);
                    // Creation d'un Intent Broadcast pour lancer une intentFilter "com.aurelhubert.niceweather.WEATHER_UPDATED"
                    // permettant d'informer les activites que la mise à jour des données a été realisée.
                    Intent intent = new Intent();
                    intent.setAction("com.aurelhubert.niceweather.WEATHER_UPDATED");
                    intent.putExtra("city_id", City.this.getId());
                    context.sendBroadcast(intent);
                }
            };

            // The coordinates fill the two %s fields; the request asks for five days of slots
            // three hours apart.
            String requestUrl = String.format("http://api2.worldweatheronline.com/premium/v1/weather.ashx?key=YOUR_WWO_API_KEY&q=%s,%s&format=json&num_of_days=5&tp=3",
                    latitude, longitude);

            // execution
            client.get(requestUrl, new RequestParams(), responseHandler);
        }
    }
}
