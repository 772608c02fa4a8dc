/*
 * Serves Drive calls from local files; fetchDriveId checks whether the file exists when called,
 * not when the callback runs.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play Services' Drive API over the local Drive folder.
 */
public class DriveApi {

    public interface DriveIdResult {
        Status getStatus();

        DriveId getDriveId();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    /**
     * Succeeds only when the file or folder exists.
     */
    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        final DriveId driveId = new DriveId(resourceId);
        final Status status = new Status(driveId.getLocalFile().exists());
        return new PendingResult<DriveIdResult>(new DriveIdResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DriveId getDriveId() {
                return driveId;
            }
        });
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(""));
    }
}
