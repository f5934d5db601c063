// Stand-in for Google Play services' LocationServices (com.google.android.gms.location): written
// from this app's calls, the services app being absent from the host.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
