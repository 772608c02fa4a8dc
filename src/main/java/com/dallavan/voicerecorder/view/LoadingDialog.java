/*
 * create only builds and configures the dialog; showing and dismissing it stay with the caller,
 * which owns it from then on.
 */
package com.dallavan.voicerecorder.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * A spinning progress dialog with the given message. Callers show it.
 */
public class LoadingDialog {
    public static ProgressDialog create(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        return dialog;
    }
}
