package com.google.android.gms.drive;

/**
 * Stand-in for Play Services' Drive entry point: its API, its scopes and the Drive API object. The
 * user's Drive is a folder on this machine (see DriveId).
 */
public final class b {

    /**
     * The Drive API.
     */
    public static final String f = "drive";

    /**
     * The scope of files the app made or opened.
     */
    public static final String b = "https://www.googleapis.com/auth/drive.file";

    /**
     * The scope of the app's own folder.
     */
    public static final String c = "https://www.googleapis.com/auth/drive.appdata";

    /**
     * The Drive API object.
     */
    public static final c h = new c();

    private b() {
    }
}
