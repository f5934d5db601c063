// Stand-in for the Google Maps Android API's CameraUpdate (com.google.android.gms.maps): written
// from this app's calls; the maps library is not served.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where to point the camera. The zoom is not kept: nothing is drawn.
 */
public final class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
