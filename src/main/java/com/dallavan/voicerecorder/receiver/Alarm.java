/*
 * Schedules one wake-up alarm that, when it fires, asks RecordService to start recording and then
 * clears the stored timer preference. setAlarm and cancelAlarm each build the same broadcast
 * PendingIntent aimed at this receiver, with request code 0 and no extras. Because the two intents
 * are equal, cancelAlarm removes whatever setAlarm last scheduled.
 */
package com.dallavan.voicerecorder.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.Logger;

public class Alarm extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("Alarm !!!");
        // Start service here
        Intent i = new Intent(context, RecordService.class);
        i.setAction(RecordService.ACTION_START_RECORD);
        context.startService(i);

        // Blanks the timer key once the alarm has fired. apply writes it asynchronously, so
        // onReceive returns without waiting for disk.
        AppUtils.getPreferences(context).edit().putString("com.dallavan.keys.TIMER", "").apply();
    }

    public static void setAlarm(Context context, long triggerAtMillis) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
        // triggerAtMillis is wall-clock ms. A later call replaces any pending alarm because the
        // PendingIntent is equal. From API 19 set is inexact, so setExact keeps the chosen time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
        }
    }

    /**
     * Rebuilds a PendingIntent equal to setAlarm's so AlarmManager can match and drop it. If
     * nothing is scheduled, the cancel changes nothing.
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
