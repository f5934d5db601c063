/*
 * When the device is online, asks every stored city to update its weather and then sets or updates
 * the alarm through UpdateDataManager; when offline it does nothing, not even rescheduling.
 */
package com.aurelhubert.niceweather.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.aurelhubert.niceweather.model.City;
import com.aurelhubert.niceweather.utilities.NiceWeatherUtilities;
import com.aurelhubert.niceweather.utilities.UpdateDataManager;

public class UpdateWeatherBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NiceWeatherUtilities.isNetworkOnline(context)) {
            for (City city : City.all()) {
                city.updateWeather(context, false);
            }

            UpdateDataManager.setOrUpdateAlarm(context);
        }
    }
}
