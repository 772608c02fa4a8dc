/*
 * doInBackground copies the files, in array order, into the folder's local directory, and
 * onPostExecute passes the outcome to the callback if one is set. DriveDownloadTask also uses the
 * static copy.
 */
package com.dallavan.voicerecorder.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.drive.DriveFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies each of filePaths, under its own name, into a Drive folder, then reports whether every
 * file went up.
 */
public class DriveUploadTask extends AsyncTask<Void, Void, Boolean> {

    public interface UploadCallback {
        void onUploadFinished(boolean success);
    }

    private final DriveFolder folder;
    private final String[] filePaths;
    private UploadCallback callback;

    public DriveUploadTask(Context context, DriveFolder folder, String[] filePaths) {
        this.folder = folder;
        this.filePaths = filePaths;
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        File directory = folder.getDriveId().getLocalFile();
        try {
            // The first failure ends the loop and reports false; files copied before it stay in
            // the folder.
            for (String path : filePaths) {
                File source = new File(path);
                // A file of the same name already in the folder is overwritten, since
                // FileOutputStream truncates it.
                copy(source, new File(directory, source.getName()));
            }
            return true;
        } catch (IOException e) {
            Logger.error("Upload failed", e.toString());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onUploadFinished(success);
        }
    }

    /**
     * Streams in 8192-byte chunks until read returns -1. The nested finally blocks close the
     * output and then the input, even when a read or write throws.
     */
    static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
