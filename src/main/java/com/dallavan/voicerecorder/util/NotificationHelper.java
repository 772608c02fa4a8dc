/*
 * Callers pass a context and get back a ready Notification. Besides resources, the only input it
 * reads is one boolean preference, so a change to that setting shows at the next call.
 */
package com.dallavan.voicerecorder.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dallavan.voicerecorder.MainActivity;

import go.audio.voicerecorder.R;

/**
 * Builds the notification RecordService shows while recording. It opens the app, and with the
 * hide-notify-icon setting on it takes the minimum priority, which keeps its icon out of the
 * status bar.
 */
public class NotificationHelper {
    public static Notification createNotification(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another. NEW_TASK
        // lets the intent start from a non-activity context such as the service.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        boolean hideIcon = AppUtils.getPreferences(context)
                .getBoolean("com.dallavan.keys.PREF_HIDE_NOTIFY_ICON", false);
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.now_recording))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(hideIcon ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_DEFAULT)
                .build();
    }
}
