/*
 * Password-reset screen. A submit click checks the typed email, then looks it up among the users
 * records in Firebase Realtime Database. Only when a match exists does it ask Firebase Auth to
 * send a reset email. Each outcome ends in an alert dialog, and a loading dialog covers only the
 * send request. The back button just calls onBackPressed.
 */
package com.ixravel.humminggo.activity.signin;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.util.AppUtils;
import com.ixravel.humminggo.views.AlertDialogs;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.walnutlabs.android.LoadingDialog;

public class ForgotpasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the current loading dialog, or null when none is shown; showProgress and hideProgress
     * keep at most one open.
     */
    private LoadingDialog progressDialog;
    private EditText emailField;
    private View submitButton;

    /**
     * Reads once every child of users whose email field equals the given text. One or more matches
     * lead to the reset send, and no match leads to the email error. A cancelled read shows a
     * connection failure alert and does not retry.
     */
    private void checkEmailExists(String email) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.child("users").orderByChild("email").equalTo(email).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                AlertDialogs.show(ForgotpasswordActivity.this, "Forgot Password", "Failed to connect server");
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    sendResetEmail();
                } else {
                    showEmailError();
                }
            }
        });
    }

    private void showProgress(String msg) {
        // Dismisses any earlier dialog first so repeated calls never stack two.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = LoadingDialog.create(this, msg, true);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field turns a second hide call into a no-op.
            progressDialog = null;
        }
    }

    private void showEmailError() {
        AlertDialogs.show(this, getString(R.string.error_title), getString(R.string.error_email));
    }

    private void showResetError() {
        AlertDialogs.show(this, getString(R.string.error_title), getString(R.string.reset_password_fail));
    }

    /**
     * Reads the address from the input field at call time rather than taking it as a parameter,
     * shows the loading dialog, and reports the Firebase result in a dialog.
     */
    public void sendResetEmail() {
        String email = emailField.getText().toString();
        showProgress("Sending...");
        Task<Void> task = FirebaseAuth.getInstance().sendPasswordResetEmail(email);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                hideProgress();
                AlertDialogs.show(ForgotpasswordActivity.this, getString(R.string.success_title), getString(R.string.reset_password_sucess));
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                hideProgress();

                // An invalid-user exception, or any message containing "email", shows the email
                // error. An empty message, or one without "email", shows the generic reset
                // failure.
                if (e instanceof FirebaseAuthInvalidUserException) {
                    showEmailError();
                } else {
                    String msg = e.getMessage();
                    if (TextUtils.isEmpty(msg) || !msg.contains("email")) showResetError();
                    else {
                        showEmailError();
                    }
                }
            }
        });
    }



    @Override
    public void onClick(View v) {
        // Empty input and a bad format each get their own alert and stop here, so the database
        // lookup runs only for a well-formed address.
        switch (v.getId()) {
            case R.id.forgotpassword_button:
                String email = emailField.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    AlertDialogs.show(this, "Forgot Password", "Please enter your email address");
                } else if (!AppUtils.isValidEmail(email)) {
                    AlertDialogs.show(this, "Forgot Password", "Please enter your valid email address");
                } else {
                    checkEmailExists(email);
                }
                break;
            case R.id.forgotpassword_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgotpassword);

        ImageView backButton = findViewById(R.id.forgotpassword_back);
        backButton.setOnClickListener(this);

        emailField = findViewById(R.id.forgotpassword_edit_email);
        submitButton = findViewById(R.id.forgotpassword_button);
        submitButton.setOnClickListener(this);
    }
}
