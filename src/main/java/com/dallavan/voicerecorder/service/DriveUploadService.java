/*
 * Uploads a set of local files into one app-named Drive folder from a foreground service.
 * onStartCommand stores the paths from the intent extra and shows an ongoing notification, while
 * onCreate connects a GoogleApiClient. Once connected, the folder resource id stored in
 * preferences is resolved. If it cannot be resolved, a folder titled with the app name is created
 * under the root and both of its ids are saved. uploadFiles then hands the decoded folder and the
 * paths to a DriveUploadTask, and showUploadResult reports the outcome and stops the service. A
 * failed connection or folder creation goes straight to that same failure report.
 */
package com.dallavan.voicerecorder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.dallavan.voicerecorder.MainActivity;
import com.dallavan.voicerecorder.util.AppUtils;
import com.dallavan.voicerecorder.util.DriveUploadTask;
import com.dallavan.voicerecorder.util.Logger;
import com.dallavan.voicerecorder.util.ToastHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;

import go.audio.voicerecorder.R;

public class DriveUploadService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = DriveUploadService.class.getSimpleName();

    private GoogleApiClient client;
    /**
     * Holds two folder keys: the resource id that onConnected looks up, and the encoded DriveId
     * that uploadFiles decodes.
     */
    private SharedPreferences prefs;
    /**
     * Set from the start intent. The folder callbacks skip the upload while it is still null.
     */
    private String[] filePaths = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // Loaded before connect, since onConnected reads from prefs.
        prefs = AppUtils.getPreferences(this);
        // Built once per instance; connecting starts immediately, and the folder step runs in
        // onConnected.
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
        // The intent is read directly. START_NOT_STICKY below means the system does not restart
        // the service with a null intent.
        filePaths = intent.getStringArrayExtra("com.dallavan.keys.LIST_FILE_PATH");
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msg_uploading))
                .setContentIntent(pendingIntent)
                .build();
        // Id 112 keeps this ongoing entry separate from the result entry that showUploadResult
        // posts with id 222.
        startForeground(112, notification);
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Only the resource id is checked here; uploadFiles later reads the encoded id. With no
        // resource id stored, no folder lookup runs from this callback.
        String resId = prefs.getString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", null);
        if (resId != null) {
            Drive.DriveApi.fetchDriveId(getClient(), resId)
                    .setResultCallback(folderQueryCallback);
        }
    }

    private void uploadFiles() {
        // Decoding the stored string gives the folder DriveId without another lookup. When the
        // string is missing, no task starts.
        String driveId = prefs.getString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", null);
        if (driveId != null) {
            DriveId id = DriveId.decodeFromString(driveId);
            ToastHelper.show(getApplicationContext(),
                    R.string.msg_start_upload_file, Toast.LENGTH_SHORT);
            // The task gets this service as context, the folder and the paths. Its callback leads
            // into showUploadResult.
            DriveUploadTask task = new DriveUploadTask(this, id.asDriveFolder(), filePaths);
            task.setCallback(new DriveUploadTask.UploadCallback() {
                @Override
                public void onUploadFinished(boolean success) {
                    showUploadResult(success);
                }
            });

            // No execute parameters are passed, because the paths were given to the constructor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void showUploadResult(boolean success) {
        // Builds a dismissable, auto-cancelling notification that opens the record list. It is
        // used for success and failure alike.
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(MainActivity.ACTION_OPEN_RECORD_LIST);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Both branches set messageId. The toast is always shown, while the notification appears
        // only when MainActivity is not resumed.
        int messageId;

        if (success) {
            messageId = R.string.upload_drive_success;
            if (!MainActivity.isResumed) {
                builder.setContentText(getString(R.string.upload_drive_success));
                notificationManager.notify(222, builder.build());
            }
        } else {
            messageId = R.string.upload_drive_failed;
            if (!MainActivity.isResumed) {
                builder.setContentText(getString(R.string.upload_drive_failed));
                notificationManager.notify(222, builder.build());
            }
        }

        ToastHelper.show(this, messageId, Toast.LENGTH_LONG);
        // Each path into this method ends foreground and the service, whatever the result.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Reached only from folderQueryCallback, when the stored folder could not be resolved.
     */
    final ResultCallback<DriveFolder.DriveFolderResult> folderCreateCallback = new ResultCallback<DriveFolder.DriveFolderResult>() {
        @Override
        public void onResult(DriveFolder.DriveFolderResult result) {
            if (result.getStatus().isSuccess()) {
                DriveId id = result.getDriveFolder().getDriveId();
                // Both ids are saved, so the next run finds the folder through onConnected and
                // uploadFiles can decode it. Each of the two separate edits applies
                // asynchronously.
                prefs.edit().putString("com.dallavan.keys.DRIVE_FOLDER_ENCODE_ID", id.encodeToString()).apply();
                prefs.edit().putString("com.dallavan.keys.DRIVE_FOLDER_RES_ID", id.getResourceId()).apply();
                if (filePaths != null) {
                    uploadFiles();
                }
            } else {
                showUploadResult(false);
            }
        }
    };

    private final ResultCallback<DriveApi.DriveIdResult> folderQueryCallback = new ResultCallback<DriveApi.DriveIdResult>() {
        @Override
        public void onResult(DriveApi.DriveIdResult result) {
            // Any failed status, including a stored id that no longer resolves, leads to creating
            // a new folder.
            if (!result.getStatus().isSuccess()) {
                // The app folder is not there yet: create it, then upload.
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(getString(R.string.app_name))
                        .build();
                // The new folder goes at the Drive root with the app_name title, and
                // folderCreateCallback continues from there.
                Drive.DriveApi.getRootFolder(getClient()).createFolder(getClient(), changeSet).setResultCallback(folderCreateCallback);
            } else {
                if (filePaths != null) {
                    uploadFiles();
                }
            }
        }
    };

    @Override
    public void onConnectionSuspended(int i) {
        // Only logged; no result is reported for a suspension.
        Logger.log(TAG, "GoogleApiClient connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.log(TAG, "GoogleApiClient connection onConnectionFailed");
        // A failed connection counts as a failed upload: the user sees it, and showUploadResult
        // stops the service.
        showUploadResult(false);
    }

    @Override
    public void onDestroy() {
        // Reached after stopSelf in showUploadResult.
        client.disconnect();
        super.onDestroy();
    }

    public GoogleApiClient getClient() {
        return client;
    }
}
