/*
 * Two overloads, one for a string resource id and one for ready text, each make the toast and show
 * it at once.
 */
package com.dallavan.voicerecorder.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a toast; duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1).
 */
public class ToastHelper {
    public static void show(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    public static void show(Context context, String message, int duration) {
        Toast.makeText(context, message, duration).show();
    }
}
