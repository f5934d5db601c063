package com.aurelhubert.niceweather;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: starts the database (ActiveAndroid) and holds the analytics tracker.
 */
public class NiceWeatherApplication extends Application {

    /**
     * Analytics property id. The tracker records hits and sends nothing.
     */
    private static final String TRACKER_ID = "UA-00000000-0";

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }

    /**
     * The tracker is made on the first call and the same one is returned afterwards.
     *
     * @return Tracker
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKER_ID);
        }
        return tracker;
    }
}
