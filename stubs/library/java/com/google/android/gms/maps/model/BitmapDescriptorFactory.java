// Stand-in for the Google Maps Android API's BitmapDescriptorFactory
// (com.google.android.gms.maps.model): written from this app's calls; the maps library is not
// served.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_GREEN = 120f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
