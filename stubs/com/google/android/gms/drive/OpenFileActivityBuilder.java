package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Play Services' builder of the Drive file picker. The picker itself is the host's
 * part: it answers with a DriveId under "response_drive_id".
 */
public class OpenFileActivityBuilder {

    private String[] mimeTypes;

    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        this.mimeTypes = mimeTypes;
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        Intent intent = new Intent("com.google.android.gms.drive.action.PICK")
                .putExtra("mime_types", mimeTypes);
        return PendingIntent.getActivity(client.getContext(), 0, intent, 0).getIntentSender();
    }
}
