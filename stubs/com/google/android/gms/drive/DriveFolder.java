package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Stand-in for Play Services' Drive folder: a folder under the local Drive folder.
 */
public class DriveFolder {

    public interface DriveFolderResult {
        Status getStatus();

        DriveFolder getDriveFolder();
    }

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    /**
     * Creates a folder with the change set's title inside this one.
     */
    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        String parent = driveId.getResourceId();
        final DriveFolder folder = new DriveFolder(new DriveId(parent.isEmpty() ? changeSet.title : parent + "/" + changeSet.title));
        File directory = folder.getDriveId().getLocalFile();
        // An existing folder of that title counts as success and is reused, unlike Drive, which
        // allows same-named folders and makes a new one.
        final Status status = new Status(directory.mkdirs() || directory.isDirectory());
        return new PendingResult<DriveFolderResult>(new DriveFolderResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DriveFolder getDriveFolder() {
                return folder;
            }
        });
    }
}
