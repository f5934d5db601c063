// Stand-in for the Google Maps Android API's GoogleMap (com.google.android.gms.maps): written from
// this app's calls; the maps library is not served.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that draws nothing: it keeps its markers and where its camera points, so a run can read
 * them.
 */
public final class GoogleMap {

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final List<Marker> markers = new ArrayList<>();
    private LatLng cameraTarget;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options.getPosition());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    /**
     * Moves at once; the callback, if any, hears that the move finished.
     */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** The markers on the map; Marker.remove takes a marker out of this list. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** Where the camera points, or null before it was moved. */
    public LatLng getCameraTarget() {
        return cameraTarget;
    }
}
