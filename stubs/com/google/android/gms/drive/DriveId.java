package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * Stand-in for Play Services' DriveId. The user's Drive is the folder named by the system property
 * drive.root (by default ~/Drive), and a resource id is the path of a file or folder inside it.
 */
public class DriveId implements Parcelable {

    private static final String PREFIX = "DriveId:";

    private final String resourceId;

    public DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * Decodes an id that encodeToString() encoded.
     */
    public static DriveId decodeFromString(String encoded) {
        // The prefix is not checked: any string of at least eight characters just loses its first
        // eight, unlike Play Services, which rejects a string it did not encode.
        return new DriveId(encoded.substring(PREFIX.length()));
    }

    /**
     * The file or folder this id names in the local Drive folder.
     */
    public File getLocalFile() {
        File root = new File(System.getProperty("drive.root", System.getProperty("user.home") + "/Drive"));
        return resourceId.isEmpty() ? root : new File(root, resourceId);
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public String encodeToString() {
        return PREFIX + resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
