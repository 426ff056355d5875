/*
 * Builds a loading dialog through a static factory, since the constructor is private. The content
 * is laid out in code as a horizontal row: an indeterminate spinner, then the message text.
 * Callers must show the dialog themselves.
 */
package com.walnutlabs.android;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

/**
 * Small untitled dialog with a spinning progress bar and a message.
 */
public class LoadingDialog extends AppCompatDialog {

    private LoadingDialog(Context context) {
        super(context);
    }

    /**
     * Builds the dialog without showing it. cancelable lets Back close it; touches outside never
     * do.
     */
    public static LoadingDialog create(Context context, String message, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog(context);
        // A window feature must be requested before setContentView adds content, otherwise the
        // platform throws.
        dialog.supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // This converts 20 dp to pixels: a density of 2.0 gives 40 px on every side.
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);

        TextView text = new TextView(context);
        text.setText(message);
        // Only left padding is set, which spaces the text away from the spinner.
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);

        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
