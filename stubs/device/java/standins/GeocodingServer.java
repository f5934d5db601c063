/*
 * Stand-in for Google's geocoding web service (maps/api/geocode/json): written from this app's
 * calls (NiceWeatherUtilities.getLocationsFromAddress and getLocationsFromCoords,
 * HomeActivity.getLocationDetails). It looks places up in places.csv, a small list of cities on
 * the test class path, and answers in the service's shape.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Answers address=TEXT (places whose name starts with it) and latlng=LAT,LON (the nearest place). */
public class GeocodingServer implements HttpHandler {

    static final String HOST = "127.0.0.3";
    static final String PATH = "/maps/api/geocode/json";

    private record Place(String name, String country, String code, double lat, double lng) {

        String formatted() {
            return name + ", " + country;
        }
    }

    private final List<Place> places = new ArrayList<>();

    GeocodingServer() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                GeocodingServer.class.getResourceAsStream("/places.csv"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith("#") || line.startsWith("name,")) {
                    continue; // what the file is, and its header
                }
                String[] f = line.split(",");
                if (f.length == 5) {
                    places.add(new Place(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4])));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StandIns.query(exchange);
        List<Place> found = new ArrayList<>();
        String address = plain(params.getOrDefault("address", ""));
        if (!address.isEmpty()) {
            // The name, or "City, Country" as a picked suggestion gives it back.
            for (Place place : places) {
                if (plain(place.formatted()).startsWith(address) && found.size() < 5) {
                    found.add(place);
                }
            }
        } else if (params.containsKey("latlng")) {
            try {
                String[] latlng = params.get("latlng").split(",");
                double lat = Double.parseDouble(latlng[0].trim());
                double lng = Double.parseDouble(latlng[1].trim());
                places.stream().min(Comparator.comparingDouble(p -> distance(p, lat, lng))).ifPresent(found::add);
            } catch (RuntimeException e) {
                // not a position: no result
            }
        }
        StringBuilder json = new StringBuilder("{\"status\": \"")
                .append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\", \"results\": [");
        for (int i = 0; i < found.size(); i++) {
            Place p = found.get(i);
            json.append(i > 0 ? ", " : "").append("{\"formatted_address\": ").append(JSONObject.quote(p.formatted()))
                    .append(", \"geometry\": {\"location\": {\"lat\": ").append(p.lat).append(", \"lng\": ").append(p.lng)
                    .append("}}, \"address_components\": [{\"long_name\": ").append(JSONObject.quote(p.name))
                    .append(", \"short_name\": ").append(JSONObject.quote(p.name))
                    .append(", \"types\": [\"locality\", \"political\"]}, {\"long_name\": ").append(JSONObject.quote(p.country))
                    .append(", \"short_name\": ").append(JSONObject.quote(p.code))
                    .append(", \"types\": [\"country\", \"political\"]}]}");
        }
        StandIns.send(exchange, json.append("]}").toString());
    }

    /** Lower case without accents, for matching. */
    private static String plain(String text) {
        return Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Great-circle angle between the place and the position. */
    private static double distance(Place p, double lat, double lng) {
        double a = Math.pow(Math.sin(Math.toRadians(p.lat - lat) / 2), 2) + Math.cos(Math.toRadians(p.lat))
                * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(Math.toRadians(p.lng - lng) / 2), 2);
        return Math.asin(Math.sqrt(a));
    }
}
