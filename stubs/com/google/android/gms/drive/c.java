package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play Services' Drive API over the local Drive folder.
 */
public class c {

    /**
     * The result of fetching a DriveId: its status and the id.
     */
    public interface b {
        Status a();

        DriveId b();
    }

    /**
     * Starts building the Drive file picker.
     */
    public OpenFileActivityBuilder a() {
        return new OpenFileActivityBuilder();
    }

    /**
     * Fetches the DriveId of a resource id; it succeeds only when the file or folder exists.
     */
    public PendingResult<c.b> a(GoogleApiClient client, String resourceId) {
        final DriveId driveId = new DriveId(resourceId);
        final Status status = new Status(driveId.c().exists());
        return new PendingResult<c.b>(new c.b() {
            @Override
            public Status a() {
                return status;
            }

            @Override
            public DriveId b() {
                return driveId;
            }
        });
    }

    /**
     * The root folder of the Drive.
     */
    public f b(GoogleApiClient client) {
        return new f(new DriveId(""));
    }
}
