/*
 * Lets the signed-in user change their Firebase password. A tap on submit runs validateInputs,
 * then a confirmation dialog, then updatePassword, which shows a blocking spinner and
 * reauthenticates with the session email and the old password. The rest runs asynchronously
 * through ReauthCallback, UpdatePasswordCallback and ResultCallback. Each holds the previous one
 * and reaches back to this activity to call hideProgress, show a toast and, at the end, finish.
 * progressDialog is the state they share: showProgress creates it lazily, hideProgress dismisses
 * and clears it, and onDestroy calls hideProgress.
 */
package com.ixravel.humminggo.activity.settings;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.util.UserSession;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener {

    private Button submitButton;
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    /**
     * Null whenever no spinner is showing; hideProgress nulls it, so the next showProgress builds
     * a fresh one.
     */
    private ProgressDialog progressDialog;

    private void showProgress(String message) {
        if (progressDialog == null) {
            // Lollipop and up get the Material alert dialog theme, older versions the Holo light
            // one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressDialog = new ProgressDialog(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                progressDialog = new ProgressDialog(this, android.app.AlertDialog.THEME_HOLO_LIGHT);
            }

            // The user cannot dismiss it with back or an outside tap, so it stays until a callback
            // in the chain calls hideProgress.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
        }

        // Also reached when the dialog already exists, in which case only the message changes.
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * Reads the fields when the user confirms the dialog, not when validation ran. If Firebase has
     * no current user it returns before any spinner appears.
     */
    private void updatePassword() {
        // Get old password, new password, email, and current signed-in user.
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();

        FirebaseAuth auth = FirebaseAuth.getInstance();
        final FirebaseUser user = auth.getCurrentUser();

        if (user == null)
            return;

        showProgress(getString(R.string.notification_change_password_summary));

        // Get user's email to create a credential to reauthenticate.
        final String email = UserSession.getInstance().user.email;
        // The email comes from UserSession rather than from the FirebaseUser, and is paired with
        // the old password to prove the user knows it.
        AuthCredential credential = EmailAuthProvider.getCredential(email, oldPassword);

        // Prompt the user to reenter user existing credential for the reauthentication.
        user.reauthenticate(credential).addOnCompleteListener(new ReauthCallback(this, user, newPassword, email));
    }

    /**
     * Package-private so the callback classes in this package can call it; with no dialog showing
     * it does nothing.
     */
    final void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Checks run in order, and only the first failure is reported, as one toast. For example, old
     * "abc" with new and confirm "12345" fails the length rule; new "abcdef" with confirm "abcdeg"
     * fails the match rule. Nothing is trimmed, so spaces count toward the six characters.
     */
    private boolean validateInputs() {
        String oldPassword = oldPasswordField.getText().toString();
        String newPassword = newPasswordField.getText().toString();
        String confirmPassword = confirmPasswordField.getText().toString();

        String toastMessage = null;

        // Checks if there are no values scanned.
        if (TextUtils.isEmpty(oldPassword))
            toastMessage = getResources().getString(R.string.error_empty_enter_oldpwd);
        else if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword))
            toastMessage = getResources().getString(R.string.error_empty_enter_pwd);
        else if (newPassword.length() < 6)
            toastMessage = getResources().getString(R.string.error_invalid_enter_pwd);
        else if (!TextUtils.equals(newPassword, confirmPassword))
            toastMessage = getResources().getString(R.string.error_dismatch_pwd);

        // If there are one or more invalid values, show a toast with the message.
        if (toastMessage != null) {
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.changepassword_back: {
                onBackPressed();
                break;
            }

            case R.id.changepassword_button: {
                // Validate all inputs before updating the password
                if (!validateInputs())
                    return;

                // Display a confirmation dialog with "OK" and "Cancel"
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.save_password_title))
                        .setMessage(getString(R.string.save_password_summary))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // If user taps "OK" on the dialog, update the user's password
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Runs only after the user presses OK; cancel just closes the
                                // dialog.
                                updatePassword();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();

                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set content view resource
        setContentView(R.layout.activity_changepassword);

        // Get reference to submit button
        submitButton = findViewById(R.id.changepassword_button);
        submitButton.setOnClickListener(this);

        ImageView backBtn = findViewById(R.id.changepassword_back);
        backBtn.setOnClickListener(this);

        // Get references to the password fields
        oldPasswordField = findViewById(R.id.changepassword_edit_oldpassword);
        newPasswordField = findViewById(R.id.changepassword_edit_newpassword);
        confirmPasswordField = findViewById(R.id.changepassword_edit_confirmpassword);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a spinner still showing so it does not outlive the activity; a callback
        // arriving later finds progressDialog null, and its hideProgress does nothing.
        hideProgress();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }
}
