package com.ixravel.humminggo.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.humminggo.R;

/**
 * Yes/no question on a custom layout holding dlg_title, dlg_message, dlg_negative and
 * dlg_positive (dlg_msg). Either button closes it; only the positive one reaches the listener.
 */
public class MessageDialog implements View.OnClickListener {

    public interface OnConfirmListener {
        public void onConfirm();
    }

    AlertDialog dialog;

    OnConfirmListener listener;

    /**
     * index is the caller's list position; the dialog does not use it.
     */
    public MessageDialog(Context context, int index, String title, String message, String negative, String positive, int layout) {
        View view = LayoutInflater.from(context).inflate(layout, null);
        ((TextView) view.findViewById(R.id.dlg_title)).setText(title);
        ((TextView) view.findViewById(R.id.dlg_message)).setText(message);

        Button negativeButton = view.findViewById(R.id.dlg_negative);
        negativeButton.setText(negative);
        negativeButton.setOnClickListener(this);

        Button positiveButton = view.findViewById(R.id.dlg_positive);
        positiveButton.setText(positive);
        positiveButton.setOnClickListener(this);

        dialog = new AlertDialog.Builder(context).setView(view).create();
    }

    public void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (v.getId() == R.id.dlg_positive && listener != null) {
            listener.onConfirm();
        }
    }
}
