/*
 * Middle link of the password chain, run when updatePassword completes. On failure it hides the
 * spinner and shows the failure toast, leaving the screen open. On success it reauthenticates with
 * the session email and the new password and passes itself to ResultCallback, which finishes the
 * activity.
 */
package com.ixravel.humminggo.activity.settings;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixravel.humminggo.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;

class UpdatePasswordCallback implements OnCompleteListener<Void> {
    final ReauthCallback reauthCallback;

    UpdatePasswordCallback(ReauthCallback cb) {
        this.reauthCallback = cb;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (!task.isSuccessful()) {
            // An error occurred new password has not been saved.
            // Tell the user.
            reauthCallback.changePasswordActivity.hideProgress();
            Toast.makeText(reauthCallback.changePasswordActivity, reauthCallback.changePasswordActivity.getString(R.string.notification_new_password_fail), Toast.LENGTH_SHORT).show();
        } else {
            // Password saved.
            // Reauthenticate the user with the email and the new password.
            AuthCredential credential = EmailAuthProvider.getCredential(reauthCallback.email, reauthCallback.newPassword);
            reauthCallback.user.reauthenticate(credential)
                    .addOnCompleteListener(new ResultCallback(this));
        }
    }
}
