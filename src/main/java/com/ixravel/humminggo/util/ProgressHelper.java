/*
 * Shows and hides a single app-wide progress dialog held in one static field. Both public calls
 * wrap their work in a Runnable and pass it through runOnMain, so every read and write of that
 * field happens on the main thread. Showing always dismisses whatever dialog is up before it
 * builds a new one.
 */
package com.ixravel.humminggo.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

/**
 * One shared, non-cancellable progress dialog. Any thread may call; the dialog itself is only
 * touched on the main thread, in call order.
 */
public class ProgressHelper {

    /**
     * Bound to the main looper, so a posted action runs on the UI thread whichever thread called.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * At most one dialog exists at a time; the field is null after a dismiss or a failed show.
     */
    private static ProgressDialog dialog = null;

    public static void showProgress(Context context) {
        showProgressMessage(context, null);
    }

    public static void showProgressMessage(final Context context, final String message) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                // Closing the old dialog first means a second show replaces the first instead of
                // leaving its window orphaned on screen.
                dismiss();
                dialog = new ProgressDialog(context);
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                if (message != null) {
                    dialog.setMessage(message);
                }
                try {
                    dialog.show();
                } catch (WindowManager.BadTokenException e) {
                    // The activity is finishing: nothing to show over.
                    dialog = null;
                }
            }
        });
    }

    public static void hideProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private static void dismiss() {
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (IllegalArgumentException e) {
                // The activity's window is already gone.
            }
            // The field is cleared even when dismiss throws, so the next show starts fresh.
            dialog = null;
        }
    }

    private static void runOnMain(Runnable action) {
        // A caller on the main thread runs the action at once, so the dialog is up before the call
        // returns; any other thread only queues it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }
}
