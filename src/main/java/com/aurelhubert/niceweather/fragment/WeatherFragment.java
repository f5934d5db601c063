/*
 * Shows one day of a city's weather: a graph of that day's entries and text views for the entry
 * under the graph's cursor. newInstance packs city id, day and first/last-day flags into the
 * arguments, and onCreateView reads them, loads the day's entries and picks a starting index.
 * Touches on the graph move the cursor and swap the shown entry, asking HomeActivity to change the
 * background from the old entry's colour to the new one. setTime and updateCursor let the host
 * choose which entry is selected.
 */
package com.aurelhubert.niceweather.fragment;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aurelhubert.niceweather.R;
import com.aurelhubert.niceweather.activity.HomeActivity;
import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.model.Weather;
import com.aurelhubert.niceweather.ui.GraphView;

import java.util.List;
import java.util.TimeZone;

public class WeatherFragment extends Fragment {
    private TextView dayDate;
    private TextView weatherIcon;
    private TextView windBearing;
    private TextView windSpeed;
    private TextView temperature;
    private TextView rain;
    private GraphView graphView;

    /**
     * Set by setTime; if it is in the day's list, it overrides every other choice of starting
     * index.
     */
    private Weather weatherToDisplay;
    private List<Weather> weatherList;

    /**
     * Index into weatherList of the entry shown and marked by the graph cursor.
     */
    private int currentIndex = 0;
    private float currentX;
    /**
     * When true, onCreateView picks the entry by current time, as it does on the first day.
     */
    private boolean needToSetCursor = false;

    /**
     * currentWeather is the entry on screen and newWeather the one being switched to;
     * updateBackground reads both, so it must run before currentWeather is overwritten.
     */
    private Weather currentWeather;
    private Weather newWeather;

    private HomeActivity activity;

    public static WeatherFragment newInstance(long cityId, long date, boolean isFirstDate, boolean isLastDate) {
        WeatherFragment f = new WeatherFragment();

        // Supply city and day as arguments.
        Bundle args = new Bundle();
        args.putLong("city_id", cityId);
        args.putLong("day", date);
        args.putBoolean("first_day", isFirstDate);
        args.putBoolean("last_day", isLastDate);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a HomeActivity, or this cast throws ClassCastException.
        activity = (HomeActivity) getActivity();
        long cityId = getArguments().getLong("city_id");
        long date = getArguments().getLong("day");
        boolean isFirstDate = getArguments().getBoolean("first_day");
        boolean isLastDate = getArguments().getBoolean("last_day");

        weatherList = Weather.getWeatherByDate(cityId, date);
        City city = City.getById(cityId);

        // These bounds take only the city id, not the day, so every day of one city gets the same
        // values for the graph.
        double temperatureMax = Weather.getMaximumTemperature(cityId);
        double temperatureMin = Weather.getMinimumTemperature(cityId);
        double rainMax = Weather.getMaximumRain(cityId);
        double windMax = Weather.getMaximumWind(cityId);

        // Default start is the fourth entry when there are more than three, e.g. 8 entries start
        // at index 3; otherwise index 0.
        if (weatherList.size() > 3) {
            currentIndex = 3;
        }

        if (weatherToDisplay != null) {
            if (weatherList.indexOf(weatherToDisplay) != -1) {
                currentIndex = weatherList.indexOf(weatherToDisplay);
            }
        } else if ((isFirstDate || needToSetCursor) && weatherList.size() > 0) {
            currentIndex = 0;
            // getOffset returns milliseconds, so this is the device's UTC offset in seconds.
            int deviceTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            // Skips entries older than now + city timezone − one hour − device offset, in seconds.
            // E.g. now 36000, city timezone 7200, device offset 3600: the threshold is 36000, so
            // entries at 32400 and 36000 stop at index 1.
            while (currentIndex < weatherList.size() && weatherList.get(currentIndex).date < (System.currentTimeMillis() / 1000 + city.timezone - 3600 - deviceTimezone)) {
                currentIndex++;
            }
            // Every entry is older than the threshold, so fall back to the first entry.
            if (currentIndex == weatherList.size()) {
                currentIndex = 0;
            }
        }

        View view = inflater.inflate(R.layout.fragment_weather, null);

        // With no entries the view is returned unbound and the text views and graph stay null;
        // updateData must not run then.
        if (weatherList.size() != 0) {
            currentWeather = weatherList.get(currentIndex);
            newWeather = weatherList.get(currentIndex);

            dayDate = (TextView) view.findViewById(R.id.home_weather_date);
            weatherIcon = (TextView) view.findViewById(R.id.home_weather_icon);
            windBearing = (TextView) view.findViewById(R.id.home_wind_bearing);
            windSpeed = (TextView) view.findViewById(R.id.home_wind_speed);
            temperature = (TextView) view.findViewById(R.id.home_temperature);
            rain = (TextView) view.findViewById(R.id.home_rain);

            graphView = (GraphView) view.findViewById(R.id.home_graph);
            graphView.updatePoints(weatherList, temperatureMax, temperatureMin, rainMax, windMax, isFirstDate, isLastDate); // initialisation of min and max values plus position of points
            graphView.updateCursorPosition(0);
            graphView.setCursorPosition(currentIndex);
            graphView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // getIndex may give an index outside the list; the check below guards it.
                    int newIndex = graphView.getIndex(event.getX());
                    currentX = event.getX();

                    graphView.updateCursorPosition(currentX);

                    // Moving within the same entry only moves the cursor; data and background
                    // change only when the index changes and is in range.
                    if (newIndex < weatherList.size() && currentIndex != newIndex && newIndex >= 0) {
                        currentIndex = newIndex;
                        newWeather = weatherList.get(newIndex);
                        updateBackground();
                        currentWeather = newWeather;
                        updateData();
                    }

                    // Returning true consumes the down event, which Android requires for the
                    // following move events to reach this listener.
                    return true;
                }
            });

            // Here currentWeather and newWeather are the same entry, so the activity gets that
            // entry's colour as both old and new.
            if (weatherToDisplay != null) {
                updateBackground();
            }
            updateData();
        }

        return view;
    }

    /**
     * Requires the views bound in onCreateView, so it may run only after a view was created with a
     * non-empty list.
     */
    public void updateData() {
        dayDate.setText(currentWeather.dayName + " " + currentWeather.getStringHours(activity));
        weatherIcon.setText(currentWeather.icon);
        windBearing.setText(currentWeather.windBearing);
        windSpeed.setText(currentWeather.getStringWind());
        temperature.setText(currentWeather.getStringTemperature());
        rain.setText(currentWeather.getStringRainfall());
    }

    /**
     * The two drawables carry the old and new entries' colours; HomeActivity decides how to show
     * the change.
     */
    public void updateBackground() {
        ShapeDrawable oldDrawable = new ShapeDrawable(new RectShape());
        ShapeDrawable newDrawable = new ShapeDrawable(new RectShape());
        oldDrawable.getPaint().setColor(Color.parseColor(currentWeather.color));
        newDrawable.getPaint().setColor(Color.parseColor(newWeather.color));

        activity.updateBackground(oldDrawable, newDrawable);
    }

    /**
     * Fallback colour used when no entry is shown, such as before the view exists or on a day with
     * no entries.
     */
    public String getCurrentColor() {
        return (currentWeather == null) ? "#f1c40f" : currentWeather.color;
    }

    /**
     * Only read in onCreateView, so it takes effect only if called before the view is created.
     */
    public void setTime(Weather weather) {
        weatherToDisplay = weather;
    }

    /**
     * Moves the cursor to the entry for the current time using the same threshold as onCreateView,
     * with the given city's timezone. Unlike a touch, it does not call updateBackground.
     */
    public void updateCursor(City city) {
        // Views are only set up when the day has weather entries
        if (weatherList != null && weatherList.size() > 0) {

            currentIndex = 0;
            int deviceTimezone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            while (currentIndex < weatherList.size() && weatherList.get(currentIndex).date < (System.currentTimeMillis() / 1000 + city.timezone - 3600 - deviceTimezone)) {
                currentIndex++;
            }
            if (currentIndex == weatherList.size()) {
                currentIndex = 0;
            }

            currentWeather = weatherList.get(currentIndex);
            newWeather = weatherList.get(currentIndex);
            // Keeps the graph cursor on the same entry the text views now show.
            graphView.setCursorPosition(currentIndex);
            updateData();
        }
    }
}
