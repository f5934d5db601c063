// Stand-in for Google Play services' FusedLocationProviderApi (com.google.android.gms.location):
// written from this app's calls, the services app being absent from the host. It works on
// Android's own LocationManager, which the host lets a run set.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused location provider over the GPS and network providers of LocationManager.
 */
public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    /** The LocationManager listener registered for each listener of the app. */
    private final Map<LocationListener, android.location.LocationListener> registered =
            new HashMap<>();

    FusedLocationProviderApi() {
    }

    /**
     * The newest last known location of the GPS and network providers, or null.
     */
    public Location getLastLocation(GoogleApiClient client) {
        connected(client);
        LocationManager manager = locationManager(client);
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Registers with the enabled GPS and network providers on the main looper and hands each
     * fix to the listener.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        connected(client);
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        LocationManager manager = locationManager(client);
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                manager.requestLocationUpdates(provider, request.interval, 0, forwarder,
                        Looper.getMainLooper());
            }
        }
        registered.put(listener, forwarder);
    }

    /**
     * Unregisters the listener; nothing happens if it has no updates requested.
     */
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        connected(client);
        android.location.LocationListener forwarder = registered.remove(listener);
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    /**
     * Each call needs a connected client, as the real API's do.
     */
    private static void connected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
