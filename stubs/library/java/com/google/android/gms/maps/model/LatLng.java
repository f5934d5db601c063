// Stand-in for the Google Maps Android API's LatLng (com.google.android.gms.maps.model): written
// from this app's calls; the maps library is not served.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
