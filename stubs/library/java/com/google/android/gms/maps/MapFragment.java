// Stand-in for the Google Maps Android API's MapFragment (com.google.android.gms.maps): written
// from this app's calls; the maps library is not served and no map renderer is rebuilt.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment holding one GoogleMap. Its view is a plain placeholder.
 */
public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private OnMapReadyCallback pendingCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (pendingCallback != null) {
            OnMapReadyCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onMapReady(map);
        }
    }

    /**
     * Hands the map to the callback at once if the fragment's view exists, else once the
     * fragment's activity is created.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
        } else {
            pendingCallback = callback;
        }
    }

    /** The fragment's map, for a run to read. */
    public GoogleMap getMap() {
        return map;
    }
}
