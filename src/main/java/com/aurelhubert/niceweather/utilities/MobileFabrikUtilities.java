/*
 * Static helpers with no shared state. One turns an Android Address into a display string. Three
 * render text into bitmaps: two use the drawing cache of an off-screen TextView, and one draws
 * straight onto a Canvas. One checks connectivity. One sends a geocoding query over HTTP and turns
 * the JSON results into Address objects; it blocks on network I/O, so on Android it must not be
 * called from the main thread.
 */
package com.aurelhubert.niceweather.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.aurelhubert.niceweather.model.Weather;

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

public class MobileFabrikUtilities {

    /**
     * Joins every address line plus the country name with ", ". Because the country is always
     * appended, the list has one entry only when getMaxAddressLineIndex() is -1. In that case a
     * non-null feature name replaces the lone country. Example: lines "10 Main St" and "Paris"
     * with country "France" give "10 Main St, Paris, France".
     */
    public static String createFormattedAddressFromAddress(Address address) {
        ArrayList<String> addressText = new ArrayList<String>();

        // Create the list of the address lines we got from the Geocoder
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
            addressText.add(address.getAddressLine(i));
        addressText.add(address.getCountryName());

        // If we only have one it's unclear so just show this one.
        if (addressText.size() == 1 && address.getFeatureName() != null)
            return address.getFeatureName();
        else
            return StringUtils.join(addressText, ", ");
    }

    /**
     * Draws weather.icon as a 100sp glyph in the Climacons font, centred in a view iconSize wide
     * and 100dp tall, and returns the view's drawing cache. The TextView is sized by hand with
     * layout() and never attached to a window, so these bounds set the bitmap size. At density 2
     * the height is 200 px.
     */
    public static Bitmap createClimacons(Context context, int iconSize, Weather weather) {
        // create the view
        TextView textView = new TextView(context);

        // lay it out
        textView.layout(0, 0, iconSize, (int) (100 * context.getResources().getDisplayMetrics().density));

        // set their positions in the view
        textView.setGravity(Gravity.CENTER);

        // set their textSize
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 100);

        // set their fonts
        Typeface weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.otf");
        textView.setTypeface(weatherFont);

        // and their text
        textView.setText(weather.icon);

        textView.setDrawingCacheEnabled(true);

        // return the bitmap object
        return textView.getDrawingCache();
    }

    /**
     * Works like createClimacons with any text and font file under the assets "fonts" folder. The
     * height is textSize × 1.2 in dp, leaving room above the text size. Example: textSize 20 at
     * density 3 gives (int) 72.0 = 72 px.
     */
    public static Bitmap createTextViewBitmap(Context context, int textViewSize, String text, String typeface, int textSize) {
        // create the view
        TextView textView = new TextView(context);

        // lay it out
        textView.layout(0, 0, textViewSize, (int) (textSize * 1.2 * context.getResources().getDisplayMetrics().density));

        // set their positions in the view
        textView.setGravity(Gravity.CENTER);

        // set their textSize
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        // set their fonts
        Typeface weatherFont = Typeface.createFromAsset(context.getAssets(), "fonts/" + typeface);
        textView.setTypeface(weatherFont);

        // and their text
        textView.setText(text);

        textView.setDrawingCacheEnabled(true);

        // return the bitmap object
        return textView.getDrawingCache();
    }


    /**
     * Draws time onto a new square ARGB_8888 bitmap 110dp on a side, using a 120dp text size in a
     * fixed colour. Both sizes are converted to pixels by density, so density 2 gives a 220 × 220
     * bitmap with 240 px text.
     */
    public static Bitmap buildUpdate(Context context, String time) {
        int size = (int) (110 * context.getResources().getDisplayMetrics().density);
        int textSize = (int) (120 * context.getResources().getDisplayMetrics().density);

        Bitmap myBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        Typeface clock = Typeface.createFromAsset(context.getAssets(), "fonts/Climacons.ttf");
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(clock);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#F65857"));
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Centred in the bitmap: with center alignment x is the text's centre, and the baseline
        // sits half the text's height below the middle.
        myCanvas.drawText(time, size / 2, size / 2 - (paint.descent() + paint.ascent()) / 2, paint);

        return myBitmap;
    }


    /**
     * Returns false when there is no active network, and true both when connected and while a
     * connection is still being set up.
     */
    public static boolean isNetworkOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Sends a GET with the URL-encoded query and the default locale's language, falling back to
     * "en" when the language is empty. Each "results" entry becomes an Address with
     * formatted_address as its feature name and lat/lng from geometry.location. Any exception
     * (network, JSON or missing key) is printed, and the entries added so far are returned. An
     * empty list can therefore mean either no matches or a failure.
     */
    public static List<Address> getLocationsFromAddress(String inputLoc) {
        List<Address> retList = new ArrayList<Address>();

        try {
            String lang = Locale.getDefault().getLanguage();
            String uri = String.format("http://maps.googleapis.com/maps/api/geocode/json?address=%s&sensor=true&language=%s", URLEncoder.encode(inputLoc, "utf-8"), (lang.length() > 0 ? lang : "en"));
            HttpGet httpGet = new HttpGet(uri);
            HttpClient client = new DefaultHttpClient();
            client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
            HttpResponse response = client.execute(httpGet);
            HttpEntity entity = response.getEntity();
            JSONObject jsonObject = new JSONObject(EntityUtils.toString(entity, "UTF-8"));

            JSONArray resultsArray = jsonObject.getJSONArray("results");

            for (int i = 0; i < resultsArray.length(); i++) {
                JSONObject curJSONObject = resultsArray.getJSONObject(i);

                JSONObject locJSONObject = curJSONObject
                        .getJSONObject("geometry").getJSONObject("location");

                Address tmpAddress = new Address(Locale.getDefault());
                tmpAddress.setFeatureName(curJSONObject
                        .getString("formatted_address"));
                tmpAddress.setLatitude(locJSONObject.getDouble("lat"));
                tmpAddress.setLongitude(locJSONObject.getDouble("lng"));
                retList.add(tmpAddress);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return retList;
    }
}
