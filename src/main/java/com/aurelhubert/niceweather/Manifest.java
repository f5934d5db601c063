/*
 * Exposes the app's custom permission name as a string constant for code.
 */
package com.aurelhubert.niceweather;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.aurelhubert.niceweather.permission.MAPS_RECEIVE";
    }


}
