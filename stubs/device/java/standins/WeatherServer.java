/*
 * Stand-in for the World Weather Online web service (premium/v1/weather.ashx): written from this
 * app's calls (City.updateWeather asks, Weather.updateWWOWeathers reads). It computes a forecast
 * from the request, in the service's shape; nothing is fetched or canned.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;

/** Answers q=LAT,LON&num_of_days=N with N days of eight three-hour slots. */
public class WeatherServer implements HttpHandler {

    static final String HOST = "127.0.0.2";
    static final String PATH = "/premium/v1/weather.ashx";

    /** Condition codes the app maps to icons, with the service's descriptions. */
    private static final String[] DRY = {"113 Sunny", "113 Sunny", "116 Partly cloudy",
            "116 Partly cloudy", "119 Cloudy", "122 Overcast", "143 Mist", "248 Fog"};
    private static final String[] RAIN = {"176 Patchy rain possible", "200 Thundery outbreaks possible",
            "263 Patchy light drizzle", "266 Light drizzle", "281 Freezing drizzle",
            "293 Patchy light rain", "296 Light rain", "299 Moderate rain at times", "302 Moderate rain",
            "305 Heavy rain at times", "308 Heavy rain", "311 Light freezing rain",
            "353 Light rain shower", "356 Moderate or heavy rain shower", "359 Torrential rain shower",
            "386 Patchy light rain with thunder", "389 Moderate or heavy rain with thunder"};
    private static final String[] SNOW = {"227 Blowing snow", "323 Patchy light snow",
            "326 Light snow", "329 Patchy moderate snow", "332 Moderate snow", "335 Patchy heavy snow",
            "338 Heavy snow", "368 Light snow showers", "371 Moderate or heavy snow showers",
            "377 Moderate or heavy showers of ice pellets", "392 Patchy light snow with thunder",
            "395 Moderate or heavy snow with thunder"};

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandIns.query(exchange);
        double lat;
        double lon;
        int days;
        try {
            String[] q = params.get("q").split(",");
            lat = Double.parseDouble(q[0].trim());
            lon = Double.parseDouble(q[1].trim());
            days = Integer.parseInt(params.getOrDefault("num_of_days", "5"));
        } catch (RuntimeException e) {
            lat = Double.NaN;
            lon = Double.NaN;
            days = 0;
        }
        if (!(Math.abs(lat) <= 90 && Math.abs(lon) <= 180) || days < 1 || days > 14) {
            StandIns.send(exchange, "{\"data\": {\"error\": [{\"msg\": "
                    + JSONObject.quote("No usable q=LAT,LON or num_of_days in the request") + "}]}}");
            return;
        }
        StandIns.send(exchange, forecast(lat, lon, days));
    }

    private static String forecast(double lat, double lon, int days) {
        // The offset is whole hours taken from the longitude alone. The real service gives the
        // place's actual zone, which can be a fractional offset such as 5.5.
        int offset = (int) Math.round(lon / 15);
        long place = Math.round(lat * 10) * 4000 + Math.round(lon * 10);
        LocalDate today = LocalDate.now(ZoneOffset.ofHours(offset));
        StringBuilder json = new StringBuilder("{\"data\": {\"time_zone\": [{\"utcOffset\": \"")
                .append(offset).append(".0\"}], \"weather\": [");
        for (int d = 0; d < days; d++) {
            LocalDate date = today.plusDays(d);
            long day = date.toEpochDay();
            // Day length from the sun's declination; solar noon from the longitude.
            double declination = Math.toRadians(-23.44 * Math.cos(2 * Math.PI * (date.getDayOfYear() + 10) / 365));
            double cosH = -Math.tan(Math.toRadians(lat)) * Math.tan(declination);
            double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
            double noon = 12 + offset - lon / 15;
            json.append(d > 0 ? ", " : "").append("{\"date\": \"").append(date)
                    .append("\", \"astronomy\": [{\"sunrise\": \"").append(clock(Math.max(0, Math.min(11.9, noon - halfDay))))
                    .append("\", \"sunset\": \"").append(clock(Math.max(12, Math.min(23.9, noon + halfDay))))
                    .append("\"}], \"hourly\": [");
            // Share of wet slots and prevailing wind for the day.
            int wetChance = (int) Math.floorMod(mix(place, day, -1), 70L);
            int windDir = (int) Math.floorMod(mix(place, day, -2), 360L);
            double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365) * Math.signum(lat);
            for (int hour = 0; hour < 24; hour += 3) {
                // Every value is derived from a hash of the place, day and hour, so a repeated
                // request on the same date gets the same numbers. The real service returns an
                // actual forecast instead.
                long h = mix(place, day, hour);
                int temp = (int) Math.round(29 - 0.36 * Math.abs(lat) + 0.18 * Math.abs(lat) * season
                        + 4 * Math.cos(2 * Math.PI * (hour - 15) / 24) + Math.floorMod(h >>> 40, 4L) - 1.5);
                boolean wet = Math.floorMod(h, 100L) < wetChance;
                String[] pool = !wet ? DRY : temp <= 1 ? SNOW : RAIN;
                String condition = pool[(int) Math.floorMod(h >>> 8, (long) pool.length)];
                int code = Integer.parseInt(condition.substring(0, 3));
                int cloud = code == 113 ? (int) Math.floorMod(h >>> 16, 15L)
                        : code == 116 ? 25 + (int) Math.floorMod(h >>> 16, 35L) : 70 + (int) Math.floorMod(h >>> 16, 31L);
                double precip = wet ? 0.2 + Math.floorMod(h >>> 24, 60L) / 10.0 : 0;
                json.append(hour > 0 ? ", " : "").append("{\"time\": \"").append(hour * 100)
                        .append("\", \"weatherCode\": \"").append(code)
                        .append("\", \"weatherDesc\": [{\"value\": ").append(JSONObject.quote(condition.substring(4)))
                        .append("}], \"tempC\": \"").append(temp)
                        .append("\", \"windspeedKmph\": \"").append(3 + Math.floorMod(h >>> 32, 25L) + (wet ? 8 : 0))
                        .append("\", \"winddirDegree\": \"").append(Math.floorMod(windDir + Math.floorMod(h >>> 48, 61L) - 30, 360))
                        .append("\", \"cloudcover\": \"").append(cloud)
                        .append("\", \"humidity\": \"").append(wet ? 80 + Math.floorMod(h >>> 20, 21L) : 35 + Math.floorMod(h >>> 20, 46L))
                        .append("\", \"pressure\": \"").append(1000 + Math.floorMod(mix(place, day, -3), 31L) - (wet ? 8 : 0))
                        .append("\", \"precipMM\": \"").append(String.format(Locale.US, "%.1f", precip))
                        .append("\"}");
            }
            json.append("]}");
        }
        return json.append("]}}").toString();
    }

    /** Hours of the day as the service writes them: "07:05 AM", "08:40 PM". */
    private static String clock(double hours) {
        return LocalTime.ofSecondOfDay((long) (hours * 3600))
                .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
    }

    /** A well-mixed hash of the values, so each place, day and hour gets its own weather. */
    private static long mix(long... values) {
        long h = 0x9E3779B97F4A7C15L;
        for (long v : values) {
            h ^= v;
            h *= 0xBF58476D1CE4E5B9L;
            h ^= h >>> 31;
        }
        return h;
    }
}
