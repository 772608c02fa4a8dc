package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/**
 * Stand-in for Play Services' outcome of connecting a client. Connecting always succeeds here, so
 * a failure has no resolution to start.
 */
public class ConnectionResult {

    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    /**
     * Fixed at SUCCESS here; Play Services gives the actual failure code.
     */
    public int getErrorCode() {
        return SUCCESS;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("no resolution");
    }
}
