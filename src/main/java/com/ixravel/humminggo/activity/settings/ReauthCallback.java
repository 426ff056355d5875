/*
 * Receives the result of reauthenticating with the old password, the first of three chained
 * callbacks. On success it asks Firebase to set the new password and passes itself to
 * UpdatePasswordCallback, which reads its fields. On failure it hides the activity's spinner and
 * shows the old-password error, leaving the screen open for another try.
 */
package com.ixravel.humminggo.activity.settings;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.ixravel.humminggo.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;

class ReauthCallback implements OnCompleteListener<Void> {
    /**
     * Package-visible and final so UpdatePasswordCallback and ResultCallback can reach the
     * activity, user and passwords through this object.
     */
    final ChangePasswordActivity changePasswordActivity;
    final FirebaseUser user;
    final String newPassword;
    final String email;

    ReauthCallback(ChangePasswordActivity activity, FirebaseUser user, String newPassword, String email) {
        this.changePasswordActivity = activity;
        this.user = user;
        this.newPassword = newPassword;
        this.email = email;
    }

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            // User re-authenticated. Update the password
            user.updatePassword(newPassword)
                    .addOnCompleteListener(new UpdatePasswordCallback(this));
        } else {
            // Reauthentication failed. Tell the user.
            changePasswordActivity.hideProgress();
            Toast.makeText(changePasswordActivity, changePasswordActivity.getString(R.string.error_oldpassword), Toast.LENGTH_SHORT).show();
        }
    }
}
