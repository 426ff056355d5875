/*
 * Last link of the password chain, run after reauthenticating with the new password. It reaches
 * the activity through UpdatePasswordCallback and ReauthCallback, hides the spinner, toasts
 * success or failure and finishes the activity in both cases.
 */
package com.ixravel.humminggo.activity.settings;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixravel.humminggo.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

class ResultCallback implements OnCompleteListener<Void> {
    final UpdatePasswordCallback updatePasswordCallback;

    ResultCallback(UpdatePasswordCallback cb) {
        this.updatePasswordCallback = cb;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // Inform the success or fail of the reauthentication.
        updatePasswordCallback.reauthCallback.changePasswordActivity.hideProgress();
        // The task here is the second reauthentication; the password was already updated when it
        // started, and this task's result alone picks the message.
        Toast.makeText(updatePasswordCallback.reauthCallback.changePasswordActivity,
                updatePasswordCallback.reauthCallback.changePasswordActivity.getString(task.isSuccessful() ? R.string.notification_new_password_success : R.string.notification_new_password_fail),
                Toast.LENGTH_SHORT)
                .show();

        updatePasswordCallback.reauthCallback.changePasswordActivity.finish();
    }
}
