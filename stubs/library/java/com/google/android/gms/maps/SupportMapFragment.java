// Stand-in for the Google Maps Android API's SupportMapFragment (com.google.android.gms.maps):
// written from this app's calls (only a field of this type is declared); the maps library is not
// served.
package com.google.android.gms.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
