/*
 * Compile-time constants describing this build: application id, release build type, empty flavor,
 * version code 2, version name, debug off.
 */
package com.dallavan.voicerecorder;

public final class BuildInfo {

    public static final String APPLICATION_ID = "go.audio.voicerecorder";

    public static final String BUILD_TYPE = "release";

    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 2;

    public static final String VERSION_NAME = "1.1";

    public static final boolean DEBUG = false;

}
