/*
 * Robolectric tests pin down how Weather and City format, store and select forecast rows. Several
 * tests set shared global settings from NiceWeatherConstants, such as the unit codes,
 * HOUR_FORMAT_IS_24 and IS_PRO, before reading a result, and Device.fresh() runs before each test.
 * One test feeds a World Weather Online style JSON answer through Weather.updateWWOWeathers and
 * checks the saved rows. The others save rows directly through the two-argument slot helper and
 * then query them through City and Weather.
 */
package com.aurelhubert.niceweather.model;

import static com.aurelhubert.niceweather.utilities.NiceWeatherConstants.*;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.aurelhubert.niceweather.Device;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Weather and City that showing a forecast rests on. */
@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {

    /**
     * The Robolectric application context, handed to the methods that take a Context:
     * getStringHours and updateWWOWeathers.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() {
        Device.fresh();
    }

    @Test
    public void unitStrings() {
        Weather w = new Weather();
        w.temperature = 20.9;
        w.windSpeed = 20;
        w.rain = 5;
        // Each unit code from 10 to 13 picks, by index, one expected form of 20.9: the second form
        // truncates it to 20 and the fourth keeps one decimal.
        String[] temperatures = {"293°", "20°", "70°", "20.9°"};
        for (int unit = 10; unit <= 13; unit++) {
            TEMPERATURE_DEFAULT = unit;
            assertEquals(temperatures[unit - 10], w.getStringTemperature());
        }
        // 20 km/h converts to 12 mph (20 / 1.609 ≈ 12.4), 5.56 m/s (20 / 3.6) and 11 knot (20 /
        // 1.852 ≈ 10.8), and code 25 gives an empty string.
        String[] winds = {"20 km/h", "12 mph", "5.56 m/s", "11 knot", ""};
        for (int unit = 21; unit <= 25; unit++) {
            WIND_DEFAULT = unit;
            assertEquals(winds[unit - 21], w.getStringWind());
        }
        // 5 mm is 0.2 in (5 / 25.4 ≈ 0.197, shown with one decimal), and code 33 gives an empty
        // string.
        String[] rains = {"5.0 mm", "0.2 in", ""};
        for (int unit = 31; unit <= 33; unit++) {
            RAINFALL_DEFAULT = unit;
            assertEquals(rains[unit - 31], w.getStringRainfall());
        }
        HOUR_FORMAT_IS_24 = true;
        w.hour = 15;
        assertEquals("15h", w.getStringHours(app));
        HOUR_FORMAT_IS_24 = false;
        // With the 12-hour clock, hour 0 reads "12 am" and hour 12 reads "12 pm".
        String[] hours = {"12 am", "12 pm", "3 pm"};
        for (int i = 0; i < 3; i++) {
            w.hour = new int[] {0, 12, 15}[i];
            assertEquals(hours[i], w.getStringHours(app));
        }
    }

    /**
     * Builds one hourly entry with single-quoted JSON, which org.json accepts. Only the time, wind
     * direction and rain differ between entries.
     */
    private static String slot(int time, int degrees, String rain) {
        return "{'time':'" + time + "','weatherCode':'113','weatherDesc':[{'value':'Sunny'}],'tempC':'10',"
                + "'windspeedKmph':'5','winddirDegree':'" + degrees + "','cloudcover':'0','humidity':'50',"
                + "'pressure':'1000','precipMM':'" + rain + "'}";
    }

    @Test
    public void aKnownAnswerIsStored() throws Exception {
        City city = new City();
        city.save();
        // The answer has a utcOffset of 5.5 and two days: six slots on the first day and one on
        // the second, seven rows in all.
        Weather.updateWWOWeathers(app, city, new JSONObject("{'data':{'time_zone':[{'utcOffset':'5.5'}],'weather':["
                + "{'date':'2024-01-01','astronomy':[{'sunrise':'07:30 AM','sunset':'05:15 PM'}],'hourly':["
                + slot(600, 44, "0.1") + "," + slot(700, 45, "0.2") + "," + slot(1700, 135, "0") + ","
                + slot(1800, 225, "0") + "," + slot(2100, 315, "0") + "," + slot(2200, 316, "0") + "]},"
                + "{'date':'2024-01-02','astronomy':[{'sunrise':'07:30 AM','sunset':'05:15 PM'}],'hourly':["
                + slot(0, 0, "0") + "]}]}}"));
        // The offset of 5.5 hours is stored in seconds: 5.5 × 3600 = 19800.
        assertEquals(19800, city.timezone);
        List<Weather> rows = Weather.all();
        String stored = "";
        for (Weather w : rows) {
            stored += w.icon + w.color + w.windBearing + w.rain + " ";
        }
        // Each row contributes its icon, colour, wind bearing and rain. The first slot's 0.1 mm is
        // stored as 0.0, and only the second slot keeps 0.2.
        assertEquals("0#34495eà0.0 o#e74c3câ0.2 o#e74c3cä0.0 0#34495eã0.0 0#34495eã0.0 0#34495eà0.0 0#34495eà0.0 ",
                stored);
        // The day field holds midnight of the date in the JVM's default zone. The date field adds
        // the slot's hour, so slot 600 adds 6 × 3600 s.
        long monday = LocalDate.of(2024, 1, 1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        assertEquals("Monday", rows.get(0).dayName);
        assertEquals(monday, rows.get(0).day);
        assertEquals(monday + 6 * 3600, rows.get(0).date);
        assertEquals("Tuesday", rows.get(6).dayName);
        assertEquals(monday + 86400, rows.get(6).date);
    }

    @Test
    public void aBrokenAnswerKeepsTheForecast() throws Exception {
        City city = new City();
        city.save();
        slot(city, 1704067200, 0);
        // This answer has neither time_zone nor hourly data. The row saved beforehand must survive
        // it, and the city's lastUpdate must stay 0.
        Weather.updateWWOWeathers(app, city, new JSONObject("{'data':{'weather':[{'date':'2024-01-01'}]}}"));
        assertEquals(1, Weather.all().size());
        assertEquals(0, City.getById(city.getId()).lastUpdate);
    }

    @Test
    public void aCityWithoutRowsHasNoExtremes() {
        City city = new City();
        city.save();
        // The four extremes must add up to exactly 0, with a delta of 0.
        assertEquals(0, Weather.getMaximumTemperature(city.getId()) + Weather.getMinimumTemperature(city.getId())
                + Weather.getMaximumRain(city.getId()) + Weather.getMaximumWind(city.getId()), 0);
    }

    @Test
    public void needAnUpdateOnceTheIntervalHasPassed() {
        City city = new City();
        for (boolean pro : new boolean[] {false, true}) {
            IS_PRO = pro;
            // The update interval is 6 hours for pro and 24 otherwise, in milliseconds (6 × 3600 ×
            // 1000 = 21,600,000). The two checks sit one second inside and one second outside it.
            long interval = (pro ? 6 : 24) * 3600 * 1000L;
            city.lastUpdate = System.currentTimeMillis() - interval + 1000;
            assertEquals(false, city.needAnUpdate());
            city.lastUpdate = System.currentTimeMillis() - interval - 1000;
            assertEquals(true, city.needAnUpdate());
        }
    }

    /**
     * Saves one row; date is day plus the hour in seconds, so hour 3 adds 10800.
     */
    private static void slot(City city, long day, int hour) {
        Weather w = new Weather();
        w.city = city;
        w.day = day;
        w.hour = hour;
        w.date = day + hour * 3600;
        w.save();
    }

    @Test
    public void daysPagesAndTheFirstSlot() {
        City city = new City();
        city.timezone = 7200;
        city.save();
        long day = 1704067200;
        slot(city, day, 0);
        slot(city, day, 3);
        slot(city, day + 86400, 0);
        slot(city, day + 86400, 3);
        slot(city, day + 2 * 86400, 0);
        // A third day holding only its 0h slot is not counted; once that day's 3h slot is added,
        // the count becomes three.
        assertEquals(2, city.getWeatherByGroupDate().size());
        slot(city, day + 2 * 86400, 3);
        assertEquals(3, city.getWeatherByGroupDate().size());
        // The list for the first day holds three rows, and the third is the next day's 0h slot.
        List<Weather> first = Weather.getWeatherByDate(city.getId(), day);
        assertEquals(3, first.size());
        assertEquals(day + 86400, first.get(2).date);

        // The cutoff is the current time in seconds, shifted by the city's 7200 s and the device
        // zone's offset, less one hour. The slot 60 s before the cutoff is skipped, and the one 60
        // s after it comes first.
        long cutoff = System.currentTimeMillis() / 1000 + 7200 - 3600
                - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        slot(city, cutoff - 60, 0);
        slot(city, cutoff + 60, 0);
        assertEquals(cutoff + 60, city.getFirstWeather().date);
    }
}
