/*
 * Starts the crash-report service when the application process is created, as long as the
 * compile-time CRASH_REPORTING flag is true.
 */
package com.dallavan.voicerecorder;

import android.app.Application;
import android.content.Intent;

import com.aes.aesadsnetwork.services.CrashReportService;

public class MyApplication extends Application {

    public static final boolean CRASH_REPORTING = true;

    @Override
    public void onCreate() {
        super.onCreate();
        if (CRASH_REPORTING) {
            startService(new Intent(this, CrashReportService.class));
        }
    }

}
