package com.aurelhubert.niceweather.ui;

import android.app.Activity;

/**
 * Base class of the app's plain screens.
 */
public class NiceWeatherActivity extends Activity {
}
