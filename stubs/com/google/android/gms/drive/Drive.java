package com.google.android.gms.drive;

/**
 * Stand-in for Play Services' Drive entry point: its API, its scopes and the Drive API object. The
 * user's Drive is a folder on this machine (see DriveId).
 */
public final class Drive {

    public static final String API = "drive";

    /**
     * The scope of files the app made or opened.
     */
    public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";

    /**
     * The scope of the app's own folder.
     */
    public static final String SCOPE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";

    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
