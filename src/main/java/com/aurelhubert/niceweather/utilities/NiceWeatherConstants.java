package com.aurelhubert.niceweather.utilities;

/**
 * App-wide settings. They are not final: the settings screens, the preferences (through
 * NiceWeatherUtilities.initConf) and the subscription check assign them at run time.
 */
public class NiceWeatherConstants {

    /**
     * True only once the store says the subscription is owned or a purchase succeeds.
     */
    public static boolean IS_PRO = false;

    /**
     * Temperature unit: 10 Kelvin, 11 Celsius, 12 Fahrenheit.
     */
    public static int TEMPERATURE_DEFAULT = 11;

    /**
     * Wind speed unit: 21 km/h, 22 mph, 23 m/s, 24 knot.
     */
    public static int WIND_DEFAULT = 21;

    /**
     * Rainfall unit: 31 millimeters, 32 inches.
     */
    public static int RAINFALL_DEFAULT = 31;

    public static boolean HOUR_FORMAT_IS_24 = true;
    public static boolean DISPLAY_RAINFALL = true;
    public static boolean DISPLAY_WIND = false;
}
