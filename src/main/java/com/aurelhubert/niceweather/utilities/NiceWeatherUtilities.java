/*
 * Static helpers used across the app. initConf copies saved preferences into the mutable static
 * fields of NiceWeatherConstants, so code that reads those fields sees current settings only after
 * it has run; the widget calls it before every redraw. Two geocoding methods send a blocking HTTP
 * request to the Google geocoding JSON service and turn each result into an Address. Three methods
 * render text or weather glyphs from asset fonts into Bitmaps, and isNetworkOnline reports whether
 * a connection is up.
 */
package com.aurelhubert.niceweather.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NiceWeatherUtilities {

    /**
     * Reads two stores: the default preferences and the app's named file
     * "nice_weather_shared_preferences", which the widget and alarm code also use.
     */
    public static void initConf(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences settings = c.getSharedPreferences("nice_weather_shared_preferences", 0);
        // A string from the preferences screen wins and must parse as an integer, or
        // Integer.valueOf throws NumberFormatException. Without it, the int stored by the settings
        // screens is used, and without that the value the constant already holds.
        NiceWeatherConstants.TEMPERATURE_DEFAULT = Integer.valueOf(prefs.getString("default_temperature", String.valueOf(settings.getInt("default_temperature", NiceWeatherConstants.TEMPERATURE_DEFAULT))));
        NiceWeatherConstants.WIND_DEFAULT = Integer.valueOf(prefs.getString("default_wind", String.valueOf(settings.getInt("default_wind", NiceWeatherConstants.WIND_DEFAULT))));
        NiceWeatherConstants.RAINFALL_DEFAULT = Integer.valueOf(prefs.getString("default_rainfall", String.valueOf(settings.getInt("default_rainfall", NiceWeatherConstants.RAINFALL_DEFAULT))));
        // The three flags come only from the default preferences; unset keys give a 24-hour clock,
        // rainfall shown and wind hidden.
        NiceWeatherConstants.HOUR_FORMAT_IS_24 = prefs.getBoolean("default_hour_format", true);
        NiceWeatherConstants.DISPLAY_RAINFALL = prefs.getBoolean("default_display_rainfall", true);
        NiceWeatherConstants.DISPLAY_WIND = prefs.getBoolean("default_display_wind", false);
    }

    /**
     * Joins every address line, then the country name, with ", ". For example, lines "12 Main
     * Street" and "Lyon" with country "France" give "12 Main Street, Lyon, France".
     */
    public static String createFormattedAddressFromAddress(Address address) {
        ArrayList<String> addressFragments = new ArrayList<String>();
        for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            addressFragments.add(address.getAddressLine(i));
        }
        addressFragments.add(address.getCountryName());
        // Size 1 means there were no address lines (the max index is -1) and only the country slot
        // was added. Addresses built by the geocoding methods here fit this case, so their
        // formatted_address feature name is returned instead.
        if (addressFragments.size() == 1 && address.getFeatureName() != null) {
            return address.getFeatureName();
        }
        return StringUtils.join(addressFragments, ", ");
    }

    /**
     * Renders the icon string in the Climacons asset font, white and centred, and returns the
     * view's drawing cache as the Bitmap.
     */
    public static Bitmap createClimacons(Context c, int textSize, int iconSize, String icon) {

        // Converts dp to pixels. The TextView is never attached to a window, so layout() must set
        // its bounds for the drawing cache to have a size. For iconSize 50 at density 2 the bitmap
        // is 100 × 80 pixels, its height being 80 % of its width.
        iconSize = (int) (iconSize * c.getResources().getDisplayMetrics().density);
        TextView tv = new TextView(c);
        tv.layout(0, 0, iconSize, (int) (iconSize*0.8));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/Climacons.otf"));
        tv.setText(icon);
        tv.setDrawingCacheEnabled(true);
        return tv.getDrawingCache();
    }

    /**
     * Renders like createClimacons, but width is used as pixels unscaled while height is 1.2 ×
     * textSize scaled by density. For example, textSize 20 at density 1.5 gives a row 36 pixels
     * high. fontFile names a file under the assets fonts folder.
     */
    public static Bitmap createTextViewBitmap(Context c, int textSize, int width, String text, String fontFile) {

        TextView tv = new TextView(c);
        tv.layout(0, 0, width, (int)(textSize*1.2* c.getResources().getDisplayMetrics().density));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTextColor(Color.WHITE);
        tv.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/" + fontFile));
        tv.setText(text);
        tv.setDrawingCacheEnabled(true);
        return tv.getDrawingCache();
    }

    /**
     * Returns false when there is no active network (null NetworkInfo), and true for one that is
     * connected or still connecting.
     */
    public static boolean isNetworkOnline(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Forward geocoding: each JSON result becomes an Address holding only formatted_address as its
     * feature name, plus latitude and longitude.
     */
    public static List<Address> getLocationsFromAddress(String locationName) {

        List<Address> addressList = new ArrayList<Address>();

        try {

            // The name is URL-encoded as UTF-8. The language is the default locale's language
            // code, or "en" when that code is empty.
            String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=%s",
                    URLEncoder.encode(locationName, "utf-8"), Locale.getDefault().getLanguage().length() > 0 ? Locale.getDefault().getLanguage() : "en");

            HttpGet httpGet = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");

            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();

            String myResponse = EntityUtils.toString(entity, "UTF-8");
            JSONObject myJSONobj = new JSONObject(myResponse);

            JSONArray resultsArray = myJSONobj.getJSONArray("results");
            for (int i=0; i<resultsArray.length(); i++) {
                JSONObject result = resultsArray.getJSONObject(i);
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");

                Address address = new Address(Locale.getDefault());
                address.setFeatureName(result.getString("formatted_address"));
                address.setLatitude(location.getDouble("lat"));
                address.setLongitude(location.getDouble("lng"));

                addressList.add(address);
            }

        } catch (Exception e) {
            // Any failure, from the network, the JSON parse or a missing key, is only logged. The
            // list is returned with whatever results were added before the failure, so it is empty
            // when the request itself failed.
            e.printStackTrace();
        }

        return addressList;
    }

    /**
     * Reverse geocoding. Each Address gets the same fields as in getLocationsFromAddress, plus a
     * locality and country name taken from the result's address_components.
     */
    public static List<Address> getLocationsFromCoords(double latitude, double longitude) {

        List<Address> addressList = new ArrayList<Address>();

        try {

            // %s formats each double with Double.toString, so the separator is a dot whatever the
            // locale; 48.85 and 2.35 give latlng=48.85,2.35.
            String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?latlng=%s,%s&sensor=true&language=%s", latitude, longitude,
                    Locale.getDefault().getLanguage().length() > 0 ? Locale.getDefault().getLanguage() : "en");
            HttpGet httpGet = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");

            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();

            String myResponse = EntityUtils.toString(entity, "UTF-8");
            JSONObject myJSONobj = new JSONObject(myResponse);

            JSONArray resultsArray = myJSONobj.getJSONArray("results");
            for (int i=0; i<resultsArray.length(); i++) {
                JSONObject result = resultsArray.getJSONObject(i);
                JSONObject location = result.getJSONObject("geometry").getJSONObject("location");

                Address address = new Address(Locale.getDefault());
                address.setFeatureName(result.getString("formatted_address"));
                JSONArray addressComponents = result.getJSONArray("address_components");
                for (int j=0; j<addressComponents.length(); j++) {
                    JSONObject addressComponent = addressComponents.getJSONObject(j);

                    // getString on the types array yields its JSON text, so this is a substring
                    // test on that text. When several components match, the last one wins;
                    // locality takes short_name and country takes long_name.
                    if (addressComponent.getString("types").contains("locality")) {
                        address.setLocality(addressComponent.getString("short_name"));
                    }

                    if (addressComponent.getString("types").contains("country")) {
                        address.setCountryName(addressComponent.getString("long_name"));
                    }
                }
                address.setLatitude(location.getDouble("lat"));
                address.setLongitude(location.getDouble("lng"));

                addressList.add(address);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return addressList;
    }

    /**
     * Draws message in the Climacons.ttf asset font, filled and antialiased in one fixed colour,
     * onto a new transparent square ARGB bitmap.
     */
    public static Bitmap buildUpdate(Context c, String message) {

        // Both values are dp turned into pixels: at density 2 the bitmap is 220 pixels square and
        // the text size is 240 pixels.
        int size = (int) (110 * c.getResources().getDisplayMetrics().density);
        int fontSize = (int) (120 * c.getResources().getDisplayMetrics().density);
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(bmp);
        Paint myPaint = new Paint();

        Typeface clock = Typeface.createFromAsset(c.getAssets(), "fonts/Climacons.ttf");
        myPaint.setAntiAlias(true);
        myPaint.setSubpixelText(true);
        myPaint.setTypeface(clock);
        myPaint.setStyle(Paint.Style.FILL);
        myPaint.setColor(Color.parseColor("#F65857"));
        myPaint.setTextSize(fontSize);
        myPaint.setTextAlign(Paint.Align.CENTER);
        // Centred in the bitmap: x is the text's centre, and the baseline sits half the text's
        // height below the middle.
        myCanvas.drawText(message, size / 2, size / 2 - (myPaint.descent() + myPaint.ascent()) / 2, myPaint);

        return bmp;
    }

}
