// Stand-in for Google Play services' LocationRequest (com.google.android.gms.location): written
// from this app's calls, the services app being absent from the host.
package com.google.android.gms.location;

/**
 * How often and how precisely updates are asked for. The interval becomes LocationManager's
 * minimum time between updates.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    int priority;
    long interval;
    long fastestInterval;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }
}
