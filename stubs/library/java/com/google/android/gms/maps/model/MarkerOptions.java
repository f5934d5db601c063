// Stand-in for the Google Maps Android API's MarkerOptions (com.google.android.gms.maps.model):
// written from this app's calls; the maps library is not served.
package com.google.android.gms.maps.model;

/**
 * A marker to add. Only the position is kept: nothing is drawn or dragged.
 */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
