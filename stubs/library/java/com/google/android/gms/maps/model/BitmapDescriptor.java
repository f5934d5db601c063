// Stand-in for the Google Maps Android API's BitmapDescriptor (com.google.android.gms.maps.model):
// written from this app's calls; the maps library is not served.
package com.google.android.gms.maps.model;

/**
 * A marker's icon; nothing is drawn, so it carries nothing.
 */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
