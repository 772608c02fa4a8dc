/*
 * doInBackground does the copy and the registration off the main thread and records the outcome in
 * its result and in notAudio. onPostExecute then reports on the main thread; nothing is reported
 * when no callback is set.
 */
package com.dallavan.voicerecorder.util;

import android.content.Context;
import android.os.AsyncTask;

import com.dallavan.voicerecorder.model.RecordItem;
import com.google.android.gms.drive.DriveId;

import java.io.File;
import java.io.IOException;

/**
 * Copies a Drive file into the store folder, under a free name, and registers it as a recording.
 * A file whose duration cannot be read is not audio: its copy is deleted and onNotAudioFile is
 * called instead.
 */
public class DriveDownloadTask extends AsyncTask<DriveId, Void, RecordItem> {

    public interface DownloadCallback {
        void onComplete(boolean success, RecordItem item);

        void onNotAudioFile();
    }

    private final Context context;
    private DownloadCallback callback;
    /**
     * Set in the background step and read in onPostExecute, which AsyncTask runs after it. It
     * tells a rejected file apart from a failed copy, since both return null.
     */
    private boolean notAudio = false;

    public DriveDownloadTask(Context context) {
        // The application context is kept, so the task holds no activity.
        this.context = context.getApplicationContext();
    }

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected RecordItem doInBackground(DriveId... driveIds) {
        File source = driveIds[0].getLocalFile();
        String name = source.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            // With no extension the suffix is empty, so "notes" is followed by "notes (1)".
            dot = name.length();
        }
        File target = new File(AppUtils.getStorePath(context), name);
        // An existing recording is left alone: the copy takes the first free "name (n).ext".
        for (int n = 1; target.exists(); n++) {
            // Each candidate is built from the original name, so "song.mp3" is tried as "song
            // (1).mp3", then "song (2).mp3", never "song (1) (2).mp3".
            target = new File(target.getParent(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        try {
            DriveUploadTask.copy(source, target);
        } catch (IOException e) {
            Logger.error("Download failed", e.toString());
            // notAudio stays false here, so the callback gets onComplete(false, null).
            return null;
        }
        RecordItem item = AppUtils.registerRecording(context, target.getPath());
        if (item == null) {
            notAudio = true;
            target.delete();
        }
        return item;
    }

    @Override
    protected void onPostExecute(RecordItem item) {
        if (callback == null) {
            return;
        }
        if (notAudio) {
            callback.onNotAudioFile();
        } else {
            callback.onComplete(item != null, item);
        }
    }
}
