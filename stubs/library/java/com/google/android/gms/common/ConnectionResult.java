// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common): written from
// this app's calls, the services app being absent from the host.
package com.google.android.gms.common;

/**
 * The outcome of a connection to Google Play services. Only SUCCESS is used; it is also the type
 * of OnConnectionFailedListener's argument, which this stand-in never reports.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
