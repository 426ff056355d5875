package com.ixravel.humminggo.views;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * One-button message boxes.
 */
public class AlertDialogs {

    /**
     * Shows title and message with an OK button that only closes the box. Nothing is shown when
     * the context is an Activity that is finishing, since its window can no longer host a dialog.
     */
    public static void show(Context context, String title, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
