package com.ixravel.humminggo.views;

import android.app.Activity;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixravel.humminggo.R;

/**
 * One-line text prompt on a custom layout holding dlg_edit, dlg_negative and dlg_positive
 * (dlg_titlescore). The positive button hands the edited text to the listener; both buttons close
 * it.
 */
public class InputDialog implements View.OnClickListener {

    public interface ResultListener {
        public void onResult(Editable result);
    }

    AlertDialog dialog;

    EditText edit;

    ResultListener listener;

    /**
     * id is the caller's tag for the prompt; the dialog does not use it.
     */
    public InputDialog(Activity activity, int id, String negative, String positive, String initialText, int layout) {
        View view = activity.getLayoutInflater().inflate(layout, null);

        edit = view.findViewById(R.id.dlg_edit);
        edit.setText(initialText);

        Button negativeButton = view.findViewById(R.id.dlg_negative);
        negativeButton.setText(negative);
        negativeButton.setOnClickListener(this);

        Button positiveButton = view.findViewById(R.id.dlg_positive);
        positiveButton.setText(positive);
        positiveButton.setOnClickListener(this);

        dialog = new AlertDialog.Builder(activity).setView(view).create();
    }

    public void setResultListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Opens with the keyboard up and the text selected (selectAllOnFocus in the layout).
     */
    public void show() {
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
        edit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
        if (v.getId() == R.id.dlg_positive && listener != null) {
            listener.onResult(edit.getText());
        }
    }
}
