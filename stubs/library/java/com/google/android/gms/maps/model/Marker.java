// Stand-in for the Google Maps Android API's Marker (com.google.android.gms.maps.model): written
// from this app's calls; the maps library is not served.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a GoogleMap.
 */
public final class Marker {

    private final GoogleMap map;
    private final LatLng position;

    public Marker(GoogleMap map, LatLng position) {
        this.map = map;
        this.position = position;
    }

    /** Takes the marker off its map. */
    public void remove() {
        map.getMarkers().remove(this);
    }

    public LatLng getPosition() {
        return position;
    }
}
