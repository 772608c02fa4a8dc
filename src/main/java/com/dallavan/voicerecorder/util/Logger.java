/*
 * Both methods use the one tag VoiceRecorder; log writes at debug level and error at error level,
 * so the two can be filtered apart.
 */
package com.dallavan.voicerecorder.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Writes the given parts, joined by spaces, to the log.
 */
public class Logger {
    private static final String TAG = "VoiceRecorder";

    public static void log(String... messages) {
        Log.d(TAG, TextUtils.join(" ", messages));
    }

    public static void error(String... messages) {
        Log.e(TAG, TextUtils.join(" ", messages));
    }
}
