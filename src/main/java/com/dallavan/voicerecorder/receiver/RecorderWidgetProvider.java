/*
 * Builds the home-screen widget's RemoteViews and pushes them to each widget id on update.
 * buildRemoteViews reads a request-code counter from shared preferences and uses it to create
 * three PendingIntents: open MainActivity, start RecordService and stop RecordService. It then
 * shows either the start or the stop button according to RecordService.isRecording and saves the
 * advanced counter. The static requestCode field is shared between calls but is reloaded from
 * preferences at the start of each build.
 */
package com.dallavan.voicerecorder.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.service.RecordService;
import com.dallavan.voicerecorder.util.AppUtils;

import go.audio.voicerecorder.R;

public class RecorderWidgetProvider extends AppWidgetProvider {
    public static final String START_RECORD_ACTION = "startRecord";

    /**
     * Overwritten from the "pref_request_code" preference at the start of every buildRemoteViews
     * call, so preferences hold the lasting value.
     */
    static int requestCode = 0;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // buildRemoteViews runs once per id, so the stored counter advances by three for each
        // widget instance.
        for (int i = 0; i < appWidgetIds.length; i++) {
            // set remoteview of widget
            appWidgetManager.updateAppWidget(appWidgetIds[i],
                    buildRemoteViews(context));
        }
    }

    public static RemoteViews buildRemoteViews(Context context) {
        SharedPreferences pref = AppUtils.getPreferences(context);
        requestCode = pref.getInt("pref_request_code", 10);

        // intent for MainActivity
        Intent startIntent = new Intent(context, MainActivity.class);
        // Post-increment makes the three codes distinct. With a stored 10 they are 11 (10+1), 13
        // (11+2) and 15 (12+3), and requestCode ends at 13, which is saved. The next build gives
        // 14, 16 and 18.
        PendingIntent startActivityIntent = PendingIntent.getActivity(context, requestCode++ + 1,
                startIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent stopIntent = new Intent(context, RecordService.class);
        stopIntent.setAction(RecordService.ACTION_STOP_RECORD);

        PendingIntent pendingStopIntent = PendingIntent.getService(context, requestCode++ + 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // build start intent
        Intent startRecordIntent = new Intent(context, RecordService.class);
        startRecordIntent.setAction(RecordService.ACTION_START_RECORD);
        PendingIntent pendingStartIntent = PendingIntent.getService(context, requestCode++ + 3, startRecordIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews widgetviews = new RemoteViews(context.getPackageName(),
                R.layout.recorder_widget_provider_layout);

        widgetviews.setOnClickPendingIntent(R.id.ic_app, startActivityIntent);
        // The stop button's click is bound before the branch in both states, while the start
        // button's click is bound only in the idle branch.
        widgetviews.setOnClickPendingIntent(R.id.btn_stop_record, pendingStopIntent);
        // isRecording is read once here, so the widget keeps this state until the views are
        // rebuilt and pushed again.
        if (RecordService.isRecording) {
            widgetviews.setOnClickPendingIntent(R.id.btn_stop_record, pendingStopIntent);
            widgetviews.setViewVisibility(R.id.btn_start_record, View.GONE);
            widgetviews.setViewVisibility(R.id.btn_stop_record, View.VISIBLE);
            widgetviews.setTextViewText(R.id.text_message, context.getString(R.string.now_recording));
        } else {
            widgetviews.setOnClickPendingIntent(R.id.btn_start_record, pendingStartIntent);
            widgetviews.setViewVisibility(R.id.btn_start_record, View.VISIBLE);
            widgetviews.setViewVisibility(R.id.btn_stop_record, View.GONE);
            widgetviews.setTextViewText(R.id.text_message, context.getString(R.string.app_name));
        }

        // Saving the advanced counter makes the next build start past the codes just used.
        pref.edit().putInt("pref_request_code", requestCode).apply();
        // return remote views
        return widgetviews;
    }

    /**
     * Only delegates to AppWidgetProvider, which routes widget broadcasts such as updates to
     * onUpdate.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }
}
