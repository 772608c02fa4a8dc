package exit.dialog.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the exit-prompt library: a plain dialog that asks whether to leave and tells the
 * listener set through a(Context)...b() when the user does. The library's other settings (its
 * ads) have nothing to act on here.
 */
public class ExitDialog {

    private static ExitListener exitListener;

    private ExitListener listener;

    public static ExitDialog a(Context context) {
        return new ExitDialog();
    }

    public ExitDialog a(int value) {
        return this;
    }

    public ExitDialog b(int value) {
        return this;
    }

    public ExitDialog c(int value) {
        return this;
    }

    public ExitDialog a(boolean value) {
        return this;
    }

    public ExitDialog c(boolean value) {
        return this;
    }

    public ExitDialog a(ExitListener listener) {
        this.listener = listener;
        return this;
    }

    public void b() {
        exitListener = listener;
    }

    /**
     * Returns false, showing nothing, when no listener was set.
     */
    public static boolean show(Activity activity) {
        final ExitListener listener = exitListener;
        if (listener == null) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage("Exit?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onExit(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        return true;
    }
}
