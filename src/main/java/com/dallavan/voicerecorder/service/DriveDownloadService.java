/*
 * Downloads queued Drive files one at a time from a foreground service. Callers fill the static
 * pendingFiles queue with resource ids and start the service. onStartCommand raises the running
 * flag and shows a progress notification, while onCreate connects a GoogleApiClient whose
 * onConnected takes the first id. Each id goes through fetchDriveId, then downloadCallback, then a
 * DriveDownloadTask on the thread pool. Each outcome (done, failed or not audio) pulls the next id
 * from the queue, so only one download is under way at a time. When the queue is empty the service
 * reports the last result, clears running and stops itself.
 */
package com.dallavan.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.model.RecordItem;
import com.dallavan.voicerecorder.util.DriveDownloadTask;
import com.dallavan.voicerecorder.util.Logger;
import com.dallavan.voicerecorder.util.ToastHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;

import go.audio.voicerecorder.R;

import java.util.ArrayList;
import java.util.List;

public class DriveDownloadService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveDownloadService.class.getSimpleName();

    /**
     * Set in onStartCommand. Cleared when a file finishes or is rejected while the queue is empty,
     * or when the client cannot connect.
     */
    public static boolean running = false;
    /**
     * Resource ids waiting to be fetched. Entries are taken from index 0, so ids download in the
     * order they were added. Duplicates are not filtered, so an id added twice downloads twice.
     */
    public static List<String> pendingFiles = new ArrayList<>();

    private GoogleApiClient client;

    @Override
    public void onCreate() {
        super.onCreate();

        // The client is built once per instance and starts connecting at once. Downloading begins
        // only in the connected callback onConnected.
        if (client == null) {
            client = new GoogleApiClient.Builder(this)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addScope(Drive.SCOPE_APPFOLDER)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        client.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before the notification is built, so callers checking running see the service as
        // busy from its first start command.
        running = true;
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(MainActivity.ACTION_OPEN_RECORD_LIST);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_progress_download))
                .setContentIntent(pendingIntent)
                .setProgress(0, 0, true).build();
        // The result notifications in onDownloadFinished reuse id 222, so they take the place of
        // this progress entry.
        startForeground(222, notification);
        // START_NOT_STICKY means a service killed by the system is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only one id is taken here; the rest are pulled one by one as each download ends. With an
        // empty queue nothing is fetched, and the progress notification stays up.
        if (pendingFiles.size() > 0) {
            downloadFile(pendingFiles.remove(0));
        }
    }

    private void downloadFile(String resourceId) {
        // A null id starts nothing, and since no callback follows, no further id is taken from the
        // queue.
        if (resourceId != null) {
            Drive.DriveApi.fetchDriveId(getClient(), resourceId)
                    .setResultCallback(downloadCallback);
        }
    }

    private void startDownloadTask(DriveId driveId) {
        // The task runs on AsyncTask's shared thread pool, and both of its callbacks lead back
        // into this service's queue handling.
        DriveDownloadTask task = new DriveDownloadTask(getApplicationContext());
        task.setCallback(new DriveDownloadTask.DownloadCallback() {
            @Override
            public void onComplete(boolean success, RecordItem item) {
                onDownloadFinished(success, item);
            }

            @Override
            public void onNotAudioFile() {
                // This check runs before the dequeue below, so with one id still queued the
                // service stays in the foreground while that id is fetched.
                if (pendingFiles.size() <= 0) {
                    stopForeground(true);
                }
                // MSG_NOT_AUDIO_ERROR goes to the activity when its handler exists; otherwise the
                // user gets a toast instead.
                if (MainActivity.messageHandler != null) {
                    MainActivity.messageHandler.sendMessage(MainActivity.messageHandler.obtainMessage(MainActivity.MSG_NOT_AUDIO_ERROR));
                } else {
                    ToastHelper.show(getApplicationContext(),
                            R.string.msg_error_not_audio_file, Toast.LENGTH_LONG);
                }
                if (pendingFiles.size() > 0) {
                    downloadFile(pendingFiles.remove(0));
                } else {
                    running = false;
                    stopSelf();
                }
            }
        });

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, driveId);
    }

    /**
     * messageId stays the failure text unless success. The toast is shown only after the last file,
     * so it reports only that file's outcome.
     */
    private void onDownloadFinished(boolean success, RecordItem item) {
        int messageId = R.string.msg_download_file_failed;
        // With files still queued the service stays in the foreground, and a notify on id 222
        // below replaces the progress entry's content.
        if (pendingFiles.size() <= 0) {
            stopForeground(true);
        }

        // Tapping the result opens MainActivity on its record list in a fresh task.
        // FLAG_UPDATE_CURRENT refreshes any earlier PendingIntent that has request code 0 and an
        // equal intent.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(MainActivity.ACTION_OPEN_RECORD_LIST);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (success) {
            messageId = R.string.msg_download_file_success;
            if (MainActivity.messageHandler != null) {
                // item is the RecordItem handed over by DriveDownloadTask; the activity adds it on
                // MSG_ADD_RECORD.
                MainActivity.messageHandler.sendMessage(MainActivity.messageHandler.obtainMessage(MainActivity.MSG_ADD_RECORD, item));
            }
            // A result notification is posted only while MainActivity is not resumed. Otherwise
            // the toast and MSG_ADD_RECORD are the feedback.
            if (!MainActivity.isResumed) {
                builder.setContentText(getString(R.string.msg_download_complete));
                notificationManager.notify(222, builder.build());
            }
        } else {
            if (!MainActivity.isResumed) {
                builder.setContentText(getString(R.string.msg_download_file_failed));
                notificationManager.notify(222, builder.build());
            }
        }

        // Example: with ids A and B queued, onConnected takes A. A's outcome takes B, and B's
        // outcome finds the queue empty, shows B's result toast and stops the service.
        if (pendingFiles.size() > 0) {
            downloadFile(pendingFiles.remove(0));
        } else {
            ToastHelper.show(getApplicationContext(), messageId, Toast.LENGTH_LONG);
            running = false;
            stopSelf();
        }
    }

    /**
     * Built with the instance as a final field, so it exists before onCreate can trigger any
     * connection callback.
     */
    private final ResultCallback<DriveApi.DriveIdResult> downloadCallback = new ResultCallback<DriveApi.DriveIdResult>() {
        @Override
        public void onResult(DriveApi.DriveIdResult result) {
            // Only a result whose status check passes starts a download task; a failed one counts
            // as a failed download, so the queue goes on.
            if (result.getStatus().isSuccess()) {
                Logger.log("result callback success");
                startDownloadTask(result.getDriveId());
            } else {
                onDownloadFinished(false, null);
            }
        }
    };

    @Override
    public void onConnectionSuspended(int i) {
        // A suspension is only logged; the queue and any fetch or task under way are left as they
        // are.
        Logger.log(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.log(TAG, "GoogleApiClient connection onConnectionFailed");
        // Nothing can be fetched now: the queue waits for the next download, and the service ends.
        ToastHelper.show(getApplicationContext(), R.string.msg_download_file_failed, Toast.LENGTH_LONG);
        running = false;
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Reached after stopSelf in the end paths above; the client connected in onCreate is
        // disconnected here.
        client.disconnect();
        super.onDestroy();
    }

    /**
     * Used by downloadFile for fetchDriveId. It returns the client set up in onCreate.
     */
    public GoogleApiClient getClient() {
        return client;
    }
}
