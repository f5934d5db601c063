// Stand-in for Google Play services' location LocationListener (com.google.android.gms.location):
// written from this app's calls, the services app being absent from the host.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
