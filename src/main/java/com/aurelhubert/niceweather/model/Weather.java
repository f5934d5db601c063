package com.aurelhubert.niceweather.model;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.utilities.NiceWeatherConstants;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One forecast slot of a city. Temperature is stored in Celsius, wind in km/h and rain in mm; the
 * display getters convert on every read.
 */
@Table(name = "Weather")
public class Weather extends Model {

    public static final int TEMPERATURE_MIN = 1;
    public static final int TEMPERATURE_MAX = 2;

	// ----------------------------------------------------------------------------------------------------------------
	// ATTRIBUTES
	// ----------------------------------------------------------------------------------------------------------------

    @Column(name = "City", onDelete = Column.ForeignKeyAction.CASCADE)
    public City city;
	/**
	 * Date is the slot start and Day the midnight of its date, both in epoch seconds from the
	 * device calendar.
	 */
	@Column(name = "Date")
	public long date;
	@Column(name = "Day")
	public long day;
	@Column(name = "Hour")
	public long hour;
    @Column(name = "DayName")
    public String dayName;
	@Column(name = "Icon")
	public String icon;
    @Column(name = "Color")
    public String color;
	@Column(name = "Description")
	public String description;
	@Column(name = "Temperature")
	public double temperature;
	@Column(name = "TemperatureMax")
	public int temperatureMax;
	@Column(name = "TemperatureMin")
	public int temperatureMin;
	@Column(name = "WindSpeed")
    public int windSpeed;
	@Column(name = "WindBearing")
	public String windBearing;
	@Column(name = "CloudCover")
	public int cloudCover;
	@Column(name = "Humidity")
	public int humidity;
	@Column(name = "Pressure")
	public int pressure;
	@Column(name = "Rain")
	public double rain;
    @Column(name = "SunriseTime")
    public long sunriseTime;
    @Column(name = "SunsetTime")
    public long sunsetTime;

	// ----------------------------------------------------------------------------------------------------------------
	// FUNCTIONS
	// ----------------------------------------------------------------------------------------------------------------
	
	public double getTemperature() {
		// Conversion follows the unit setting on each call. 20 gives 293 in Kelvin or 68 in
		// Fahrenheit; any other setting returns the stored value unchanged.
		double temperature = this.temperature;
		if (NiceWeatherConstants.TEMPERATURE_DEFAULT == 10) {
			// Kelvin
			temperature = this.temperature + 273.;
		} else if (NiceWeatherConstants.TEMPERATURE_DEFAULT == 12) {
			// Fahrenheit
			temperature = this.temperature * 1.8 + 32;
		}
        return temperature;
	}
	
	public String getStringTemperature() {
		// The fallback keeps the raw double, e.g. "20.0°". Kelvin is truncated while Fahrenheit is
		// rounded, so 20.6 gives 293° and 69°.
		String temperature = this.temperature + "°";
		if (NiceWeatherConstants.TEMPERATURE_DEFAULT == 10) {
            temperature = (int)(this.temperature + 273.) + "°";
        } else if (NiceWeatherConstants.TEMPERATURE_DEFAULT == 12) {
            temperature = Math.round(this.temperature * 1.8 + 32) + "°";
		} else if (NiceWeatherConstants.TEMPERATURE_DEFAULT == 11) {
            temperature = (int)this.temperature + "°";
		}
        return temperature;
	}

    public String getStringHours(Context context) {
        String hourString;
        if(NiceWeatherConstants.HOUR_FORMAT_IS_24) {
            hourString = hour + context.getResources().getString(R.string.hour_format);
        } else {
            // Twelve-hour clock: hour 0 shows "12 am", 12 shows "12 pm", 15 shows "3 pm".
            long hourInt = (hour % 12 == 0) ?  12 : hour % 12;
            hourString = (hour >= 12) ? hourInt + " pm" : hourInt + " am";
        }
        return hourString;
    }

	public String getStringWind() {
		String wind = "";
		// windSpeed is in km/h. 20 km/h gives 12 mph, 5.56 m/s or 11 knot; an unknown setting
		// yields an empty string.
		switch (NiceWeatherConstants.WIND_DEFAULT) {
		case 21:
            wind = windSpeed + " km/h";
			break;
		case 22:
            wind = Math.round(windSpeed / 1.609344) + " mph";
			break;
		case 23:
            wind = (double)Math.round(windSpeed / 3.6 * 100) / 100 + " m/s";
			break;
		case 24:
            wind = Math.round(windSpeed * 0.54) + " knot";
			break;
		default:
			break;
		}
		return wind;
	}
	
	public String getStringRainfall() {
		String rainfall = "";
		// rain is in mm. Inches are rounded to two decimals, so 5 mm shows "0.2 in"; an unknown
		// setting yields an empty string.
		switch (NiceWeatherConstants.RAINFALL_DEFAULT) {
		case 31:
            rainfall = rain + " mm";
			break;
		case 32:
            rainfall = (double)Math.round(rain / 25.4 * 100) / 100 + " in";
			break;
		default:
			break;
		}
		return rainfall;
	}

    // ----------------------------------------------------------------------------------------------------------------
	// QUERIES
	// ----------------------------------------------------------------------------------------------------------------

    /**
     * Get all Weather
     * @return list of all Weather
     */
    public static List<Weather> all() {
        return new Select().from(Weather.class).execute();
    }

    /**
     * Delete all Weather
     */
    public static void deleteAll() {
        new Delete().from(Weather.class).execute();
    }

	/**
	 * Get a Weather from Weather Id
	 * @param weatherId Id of the Weather
	 * @return Weather
	 */
	public static Weather getById(long weatherId) {
		return new Select().from(Weather.class).where("Id = ?", weatherId).executeSingle();
	}

	/**
	 * Get a list of Weather for a specific date
	 * @param day start of the day in seconds
	 * @return list of Weather
	 */
	public static List<Weather> getWeatherByDate(long cityId, long day){
		List<Weather> result = new ArrayList<>();
		List<Weather> listResultDay = new Select().from(Weather.class).where("City = ? AND Day = ?", cityId, day).orderBy("Date ASC").execute();
        // The next local midnight is the next day's key, 86400 s later but on a daylight saving
        // change. At most its first slot is appended, so the day's list reaches past midnight.
        Calendar nextDay = Calendar.getInstance();
        nextDay.setTimeInMillis(day * 1000);
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        List<Weather> listResultNextDay = new Select().from(Weather.class).where("City = ? AND Day = ?", cityId, nextDay.getTimeInMillis() / 1000).orderBy("Date ASC").limit(1).execute();
        for (Weather weather : listResultDay) {
			result.add(weather);
		}

        for (Weather weather : listResultNextDay) {
            result.add(weather);
        }
		return result;
	}

    /**
     * Get the maximum temperature for a city
     * @return maximum temperature, 0 for a city with no rows
     */
    public static double getMaximumTemperature(long cityId) {
        // The column holds Celsius and every conversion is increasing, so ordering by the raw
        // column still finds the hottest slot; the result comes back in the display unit.
        Weather weather = new Select().from(Weather.class).where("City = " + cityId).orderBy("Temperature DESC").executeSingle();
        return weather == null ? 0 : weather.getTemperature();
    }

    /**
     * Get the minimum temperature for a city
     * @return minimum temperature, 0 for a city with no rows
     */
    public static double getMinimumTemperature(long cityId) {
        Weather weather = new Select().from(Weather.class).where("City = " + cityId).orderBy("Temperature ASC").executeSingle();
        return weather == null ? 0 : weather.getTemperature();
    }

    /**
     * Get the maximum rain for a city
     * @return maximum rain, 0 for a city with no rows
     */
    public static double getMaximumRain(long cityId) {
        // Returned raw in mm, unlike the temperature queries, which convert.
        Weather weather = new Select().from(Weather.class).where("City = " + cityId).orderBy("Rain DESC").executeSingle();
        return weather == null ? 0 : weather.rain;
    }

    /**
     * Get the maximum wind speed for a city
     * @return maximum wind speed, 0 for a city with no rows
     */
    public static double getMaximumWind(long cityId) {
        // Returned raw in km/h, with no unit conversion.
        Weather weather = new Select().from(Weather.class).where("City = " + cityId).orderBy("WindSpeed DESC").executeSingle();
        return weather == null ? 0 : weather.windSpeed;
    }

    // ----------------------------------------------------------------------------------------------------------------
    // HELPERS
    // ----------------------------------------------------------------------------------------------------------------

    /**
     * Update the Weather of a city with the World Weather Online API
     * @param context Context
     * @param city City
     * @param response Json Object result
     */
    public static void updateWWOWeathers(Context context, City city, JSONObject response) {
        // The earlier rows' delete, all slot inserts and the city save commit together, so this
        // call replaces the forecast rather than merging into it. endTransaction in finally rolls
        // back when setTransactionSuccessful was not reached, which keeps the earlier rows.
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(Weather.class).where("City = ?", city.getId()).execute();
            // A response without data.weather stores no slots but still stamps lastUpdate and
            // saves the city.
            if (response.has("data") && response.getJSONObject("data").has("weather")) {

                // récupération du timezone
                if(response.getJSONObject("data").has("time_zone")) {
                    JSONObject timezone = response.getJSONObject("data").getJSONArray("time_zone").getJSONObject(0);
                    // The offset is in hours and may be fractional: 5.5 becomes 19800 seconds.
                    city.timezone = (int)(timezone.getDouble("utcOffset") * 60 * 60);
                }

                // enregistrement des informations
                // on créé un calendar dont on supprime les minutes et secondes, il permet de calculer la date en milli de chaque créneaux avec les moments
                Calendar calendar = Calendar.getInstance();
                // Minutes, seconds and milliseconds are cleared once. The loops only set the date
                // and hour afterwards, so every Date lands on a whole hour.
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                JSONArray weathersData = response.getJSONObject("data").getJSONArray("weather");
                for (int i = 0; i < weathersData.length(); i++) {
                    JSONObject dayWeatherData = weathersData.getJSONObject(i);

                    String date = dayWeatherData.getString("date");
                    // The date is read as "yyyy-MM-dd". Calendar months are zero-based, hence the
                    // minus one.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Integer.valueOf(date.substring(0, 4)), Integer.valueOf(date.substring(5, 7)) - 1, Integer.valueOf(date.substring(8, 10)));

                    JSONArray hourlyData = dayWeatherData.getJSONArray("hourly");

                    String sunrise_string = dayWeatherData.getJSONArray("astronomy").getJSONObject(0).getString("sunrise");
                    String sunset_string = dayWeatherData.getJSONArray("astronomy").getJSONObject(0).getString("sunset");
                    // Astronomy times are read as "hh:mm AM/PM". The first two digits give the
                    // hour and PM adds 12, so "07:30 PM" becomes 19.
                    int sunrise = Integer.valueOf(sunrise_string.substring(0, 2));
                    int sunset = Integer.valueOf(sunset_string.substring(0, 2));

                    if(sunrise_string.contains("PM")) {
                        sunrise += 12;
                    }
                    if(sunset_string.contains("PM")) {
                        sunset += 12;
                    }

                    for(int j = 0; j < hourlyData.length(); j++) {
                        // Reset to midnight before each slot, because the previous slot left its
                        // hour in the calendar and Day must be taken at midnight.
                        calendar.set(Calendar.HOUR_OF_DAY, 0);

                        JSONObject weatherData = hourlyData.getJSONObject(j);
                        boolean isDay = false;
                        // time comes in hundreds ("0", "300", "2100"), so dividing by 100 gives
                        // the hour. A slot counts as day when that hour lies between the sunrise
                        // and sunset hours, inclusive.
                        if(Integer.valueOf(weatherData.getString("time")) / 100 >= sunrise && Integer.valueOf(weatherData.getString("time")) / 100 <= sunset) {
                            isDay = true;
                        }
                        // on prépare l'enregistrement en BDD
                        Weather weather = new Weather();
                        weather.city = city;
                        weather.icon = getWWOStringIcon(Integer.valueOf(weatherData.getString("weatherCode")), isDay);
                        weather.color = getWWOColor(Integer.valueOf(weatherData.getString("weatherCode")), isDay);
                        weather.description = weatherData.getJSONArray("weatherDesc").getJSONObject(0).getString("value");
                        weather.temperature = weatherData.getDouble("tempC");
                        weather.windSpeed = weatherData.getInt("windspeedKmph");
                        weather.windBearing = getWindDirectionString(weatherData.getInt("winddirDegree"));
                        weather.cloudCover = weatherData.getInt("cloudcover");
                        weather.humidity = weatherData.getInt("humidity");
                        weather.pressure = weatherData.getInt("pressure");
                        // Precipitation of 0.1 mm or less is stored as 0.
                        weather.rain = (weatherData.getDouble("precipMM") > 0.1) ? weatherData.getDouble("precipMM") : 0.;
                        weather.day = calendar.getTimeInMillis() / 1000;
                        // The day name is taken while the calendar is still at midnight of the
                        // slot's date.
                        weather.dayName = getDayName(context, calendar);
                        weather.hour = Integer.valueOf(weatherData.getString("time")) / 100;
                        // The hour is set only after Day and dayName are read, so Date is the slot
                        // start on the same date.
                        calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(weatherData.getString("time")) / 100);
                        weather.date = calendar.getTimeInMillis() / 1000;
                        weather.save();
                    }
                }
            }
            // Reached only when parsing did not throw. On an exception, lastUpdate is not saved
            // and nothing is committed.
            city.lastUpdate = System.currentTimeMillis();
            city.save();
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    // ======================================
    // ASSETS OR ICONS
    // ======================================

    /**
     * Return the string used as an icon for this weather.
     * @param weatherCode weather condition code
     * @return icon character
     */
    private static String getWWOStringIcon(int weatherCode, boolean isDay) {
        // Maps a condition code to an icon character, with some codes giving different characters
        // by day and by night. Lowercase characters other than "0" select the "_min" drawables in
        // getIconDrawable. Unknown codes give "".
        if (weatherCode == 113) {
            return isDay ? "o" : "0";
        } else if (weatherCode == 116) {
            return isDay ? "l" : "C";
        } else if (weatherCode == 119 || weatherCode == 122) {
            return "B";
        } else if (weatherCode == 143 || weatherCode == 248 || weatherCode == 260) {
            return "b";
        } else if (weatherCode == 176 || weatherCode == 263 || weatherCode == 293) {
            return isDay ? "H" : "I";
        } else if (weatherCode == 266 || weatherCode == 296 || weatherCode == 353) {
            return "G";
        } else if (weatherCode == 299 || weatherCode == 305) {
            return isDay ? "E" : "F";
        } else if (weatherCode == 302 || weatherCode == 308) {
            return "D";
        } else if (weatherCode == 179 || weatherCode == 323 || weatherCode == 326 || weatherCode == 368) {
            return isDay ? "Z" : "a";
        } else if (weatherCode == 227 || weatherCode == 230 || weatherCode == 329 || weatherCode == 332 || weatherCode == 335 || weatherCode == 338 || weatherCode == 371) {
            return "Y";
        } else if (weatherCode == 182 || weatherCode == 185) {
            return isDay ? "W" : "X";
        } else if (weatherCode == 200 || weatherCode == 386 || weatherCode == 392) {
            return isDay ? "m" : "n";
        } else if (weatherCode == 281 || weatherCode == 311 || weatherCode == 314 || weatherCode == 317 || weatherCode == 350 || weatherCode == 362) {
            return "V";
        } else if (weatherCode == 284 || weatherCode == 320 || weatherCode == 365) {
            return "P";
        } else if (weatherCode == 389 || weatherCode == 395) {
            return "A";
        } else if (weatherCode == 356 || weatherCode == 359) {
            return "J";
        } else if (weatherCode == 377) {
            return "S";
        }
        return "";
    }

    /**
     * Apply a color corresponding to the icon
     * @param weatherCode weather condition code
     * @return hex color
     */
    @SuppressWarnings("ResourceType")
    private static String getWWOColor(int weatherCode, boolean isDay) {
        // Uses the same code groups as getWWOStringIcon, each with one color for day and one for
        // night. Unknown codes fall back to "#333333".
        if (weatherCode == 113) {
            return isDay ? "#e74c3c" : "#34495e";
        } else if (weatherCode == 116) {
            return isDay ? "#f1c40f" : "#34495e";
        } else if (weatherCode == 119 || weatherCode == 122) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 143 || weatherCode == 248 || weatherCode == 260) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 176 || weatherCode == 263 || weatherCode == 293) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 266 || weatherCode == 296 || weatherCode == 353) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 299 || weatherCode == 305) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 302 || weatherCode == 308) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 179 || weatherCode == 323 || weatherCode == 326 || weatherCode == 368) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 227 || weatherCode == 230 || weatherCode == 329 || weatherCode == 332 || weatherCode == 335 || weatherCode == 338 || weatherCode == 371) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 182 || weatherCode == 185) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 200 || weatherCode == 386 || weatherCode == 392) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 281 || weatherCode == 311 || weatherCode == 314 || weatherCode == 317 || weatherCode == 350 || weatherCode == 362) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 284 || weatherCode == 320 || weatherCode == 365) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 389 || weatherCode == 395) {
            return isDay ? "#95a5a6" : "#7f8c8d";
        } else if (weatherCode == 356 || weatherCode == 359) {
            return isDay ? "#3498db" : "#2C3E50";
        } else if (weatherCode == 377) {
            return isDay ? "#3498db" : "#2C3E50";
        }
        return "#333333";
    }

    /**
     * Return the drawable resource id for the weather icon
     *
     * @param context Context
     * @param white True for a white icon, false for the default icon
     * @return The drawable resource id
     */
    @SuppressWarnings("ResourceType")
    public int getIconDrawable(Context context, boolean white) {
        String white_string = "";
        if (white) {
            white_string = "_w";
        }
        // Lowercase characters other than "0" map to "ic_<c>_min" and all others to the lowercased
        // name: "l" gives ic_l_min and "C" gives ic_c. The white variant appends "_w".
        // getIdentifier returns 0 when no drawable matches.
        if(!icon.equals("0") && icon.toLowerCase().equals(icon)) {
            return context.getResources().getIdentifier("ic_" + icon + "_min" + white_string, "drawable", context.getPackageName());
        } else {
            return context.getResources().getIdentifier("ic_" + icon.toLowerCase() + white_string, "drawable", context.getPackageName());
        }

    }

    /**
     * Return the drawable resource id for the wind direction icon
     *
     * @param context Context
     * @param white True for a white icon, false for the default icon
     * @return The drawable resource id
     */
    @SuppressWarnings("ResourceType")
    public int getWindIconDrawable(Context context, boolean white) {
        String icon = "";
        // Three bearing characters select a_1 to a_3; the remaining sector's character, and any
        // other value, falls to a_4.
        if(windBearing.equals("â")) {
            icon += "a_1";
        } else if(windBearing.equals("ä")) {
            icon += "a_2";
        } else if(windBearing.equals("ã")) {
            icon += "a_3";
        } else {
            icon += "a_4";
        }
        if (white) {
            icon += "_w";
        }
        return context.getResources().getIdentifier("ic_" + icon, "drawable", context.getPackageName());
    }

    /**
     * Return the string description of the direction bearing
     * @param bearing Bearing
     * @return String direction
     */
    private static String getWindDirectionString(int bearing) {
        String directionName;
        // Splits bearings into four 90-degree sectors. 315 itself lands in the last branch, while
        // 45, 135 and 225 each open the next sector.
        if (bearing < 45 || bearing > 315) {
            directionName = "à";
        } else if (bearing >= 45 && bearing < 135) {
            directionName = "â";
        } else if (bearing >= 135 && bearing < 225) {
            directionName = "ä";
        } else {
            directionName = "ã";
        }
        return directionName;
    }

    /**
     * Return the name of the day
     * @param calendar Calendar
     * @return String Day name
     */
    private static String getDayName(Context context, Calendar calendar) {
        String dayName = "";
        // Any DAY_OF_WEEK other than Calendar.SUNDAY to Calendar.SATURDAY leaves the name empty.
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                dayName = context.getString(R.string.sunday);
                break;
            case Calendar.MONDAY:
                dayName = context.getString(R.string.monday);
                break;
            case Calendar.TUESDAY:
                dayName = context.getString(R.string.tuesday);
                break;
            case Calendar.WEDNESDAY:
                dayName = context.getString(R.string.wednesday);
                break;
            case Calendar.THURSDAY:
                dayName = context.getString(R.string.thursday);
                break;
            case Calendar.FRIDAY:
                dayName = context.getString(R.string.friday);
                break;
            case Calendar.SATURDAY:
                dayName = context.getString(R.string.saturday);
                break;
        }
        return dayName;
    }
}
