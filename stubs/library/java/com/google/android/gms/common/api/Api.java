// Stand-in for Google Play services' Api (com.google.android.gms.common.api): written from this
// app's calls, the services app being absent from the host.
package com.google.android.gms.common.api;

/**
 * An API a GoogleApiClient is built with (LocationServices.API). It carries nothing.
 */
public final class Api {
}
