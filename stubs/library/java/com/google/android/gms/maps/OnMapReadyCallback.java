// Stand-in for the Google Maps Android API's OnMapReadyCallback (com.google.android.gms.maps):
// written from this app's calls; the maps library is not served.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
