package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

/**
 * Stand-in for Play Services' Drive folder: a folder under the local Drive folder.
 */
public class f {

    /**
     * The result of creating a folder: its status and the new folder.
     */
    public interface b {
        Status a();

        f b();
    }

    private final DriveId driveId;

    f(DriveId driveId) {
        this.driveId = driveId;
    }

    /**
     * The folder's DriveId.
     */
    public DriveId a() {
        return driveId;
    }

    /**
     * Creates a folder with the change set's title inside this one.
     */
    public PendingResult<f.b> a(GoogleApiClient client, MetadataChangeSet changeSet) {
        String parent = driveId.a();
        final f folder = new f(new DriveId(parent.isEmpty() ? changeSet.title : parent + "/" + changeSet.title));
        File directory = folder.a().c();
        final Status status = new Status(directory.mkdirs() || directory.isDirectory());
        return new PendingResult<f.b>(new f.b() {
            @Override
            public Status a() {
                return status;
            }

            @Override
            public f b() {
                return folder;
            }
        });
    }
}
