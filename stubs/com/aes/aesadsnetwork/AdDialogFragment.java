package com.aes.aesadsnetwork;

import android.support.v4.app.DialogFragment;

/**
 * Stand-in for the ad network's launch dialog. No ad is ever available, so it closes as soon as it
 * starts and shows nothing.
 */
public class AdDialogFragment extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        dismiss();
    }
}
