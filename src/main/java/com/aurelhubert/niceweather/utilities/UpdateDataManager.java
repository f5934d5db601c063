/*
 * Schedules one wake-up alarm that broadcasts to UpdateWeatherBroadcastReceiver and saves its due
 * time in the shared file. While that time is still ahead, further calls change nothing.
 */
package com.aurelhubert.niceweather.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.aurelhubert.niceweather.broadcast.UpdateWeatherBroadcastReceiver;

import java.util.Calendar;

public class UpdateDataManager {

    /**
     * A fixed request code with the same Intent yields the same PendingIntent each time, so
     * setting it again replaces the earlier alarm instead of adding one.
     */
    private static final int REQUEST_CODE = 21345;

    /**
     * @param context
     * Set or update alarm to download weather information
     */
    public static void setOrUpdateAlarm(Context context) {

        SharedPreferences prefs = context.getSharedPreferences("nice_weather_shared_preferences", 0);
        long nextUpdate = prefs.getLong("next_update", 0);
        // A stored time of 0 on first run, or any time already past, leads to a new alarm. It is
        // set 6 hours ahead with IS_PRO and 24 hours ahead otherwise.
        if (nextUpdate < System.currentTimeMillis()) {

            Calendar myCal = Calendar.getInstance();
            myCal.add(Calendar.HOUR_OF_DAY, NiceWeatherConstants.IS_PRO ? 6 : 24);

            Intent intent = new Intent(context, UpdateWeatherBroadcastReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC_WAKEUP, myCal.getTimeInMillis(), pendingIntent);

            // commit writes the new due time synchronously before returning.
            prefs.edit().putLong("next_update", myCal.getTimeInMillis()).commit();

        }
    }


}
