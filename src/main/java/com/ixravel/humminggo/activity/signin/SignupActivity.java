/*
 * Collects a name, email, phone number and password, checks them locally, then asks Firebase Auth
 * to create an account from the email and password. When that succeeds, a User record is written
 * under /users/<uid> in the Realtime Database and kept in the UserSession singleton, and the
 * activity finishes with RESULT_OK. A text watcher on the phone field rewrites the typed digits
 * into a North American layout on every edit and puts the cursor back near the edit point.
 * onCreate must run before anything else, because the watcher, the validation and the save all
 * read the fields it binds.
 */
package com.ixravel.humminggo.activity.signin;

import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.util.AppUtils;
import com.ixravel.humminggo.util.UserSession;
import com.ixravel.humminggo.firebasedb.User;
import com.ixravel.humminggo.views.AlertDialogs;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.walnutlabs.android.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

public class SignupActivity extends BaseActivity implements View.OnClickListener {

    private EditText emailEdit, newPasswordEdit, confirmPasswordEdit;
    private EditText nameEdit, phoneEdit;

    private LoadingDialog progressDialog;

    /**
     * previousText and previousCursor are captured in beforeTextChanged and read in
     * afterTextChanged. isFormatting blocks re-entry, because formatPhoneNumber edits the same
     * Editable, and that edit fires this watcher again.
     */
    private PhoneNumberFormattingTextWatcher phoneTextWatcher = new PhoneNumberFormattingTextWatcher() {
        private String previousText;
        private int previousCursor;
        // Set when a deletion starts from exactly "1 ", so that the lone "1" left behind is wiped
        // instead of staying as a bare prefix.
        private boolean isPrefixCleared;
        private boolean isFormatting;
        private String formatPhoneNumber(Editable s) {
            /**
             * supported formats:
             * 1 (555) 555-5555
             * (555) 555-5555
             * */
            int length;
            StringBuilder builder = new StringBuilder();
            int start = 0;

            // Strips every non-digit in place. The index only advances when a digit is kept, so a
            // run of separators such as ") " is removed completely.
            for (length = 0; length < s.length(); ) {
                if (!Character.isDigit(s.charAt(length)))
                    s.delete(length, length + 1);
                else
                    length++;
            }
            String phone = s.toString();
            length = phone.length();
            // An empty field, or more than 10 digits without a leading 1, is left as raw digits
            // with no separators.
            if (length == 0 || (length > 10 && !phone.startsWith("1"))) {
                s.clear();
                s.append(phone);
                // A prefix deleted down to no digits is cleared, so a 1 typed next stays.
                isPrefixCleared = false;
                return phone;
            }

            // Only 12 or more digits reach this point, because more than 10 digits without a
            // leading 1 returned above; these are also left unformatted.
            if (length > 11) {
                s.clear();
                s.append(phone);
                return phone;
            }
            if (phone.equals("1") && isPrefixCleared) {
                // auto-clear extra prefix
                s.clear();
                isPrefixCleared = false;
                return "";
            }

            // Worked example: "15555555555" gives "1 ", then 10 remaining digits give "(555) ",
            // then 7 give "555-", and the rest gives "1 (555) 555-5555". A group is only closed
            // when more than 3 digits follow it, so "5555" becomes "(555) 5" but "555" stays
            // "555".
            if (phone.startsWith("1")) {
                builder.append("1 ");
                start = 1;
            }

            if (length - start > 3) {
                builder.append("(" + phone.substring(start, start + 3) + ") ");
                start += 3;
            }
            if (length - start > 3) {
                builder.append(phone.substring(start, start + 3) + "-");
                start += 3;
            }

            if (length > start) {
                builder.append(phone.substring(start));
            }

            s.clear();
            s.append(builder.toString());
            return builder.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (after == 0 && s.toString().equals("1 ")) {
                isPrefixCleared = true;
            }
            previousCursor = start;
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            if (!isFormatting) {
                isFormatting = true;

                int cursor = previousCursor;
                String newString = s.toString();
                String oldString = previousText;

                String phone = formatPhoneNumber(s);

                // When the text grew, the cursor is placed the old text's trailing length before
                // the end of the formatted text. Example: typing at the end of "(555) 5" (length
                // 7, start 7) yields "(555) 55", and the cursor goes to 8 - (7 - 7) = 8.
                if (newString.length() > oldString.length()) {
                    int cursorCount = (phone.length()) - (oldString.length() - cursor);
                    if (cursorCount < 0) cursorCount = 0;
                    phoneEdit.setSelection(cursorCount);
                } else {
                    // On deletion, the trailing length is taken from the unformatted new text
                    // instead. If the cursor would sit just after a separator, it steps back one
                    // place so the next backspace removes a digit.
                    int cursorCount = (phone.length()) - (newString.length() - cursor);
                    if (cursorCount > 0 && !Character.isDigit(phone.charAt(cursorCount - 1))) {
                        cursorCount--;
                    }
                    if (cursorCount < 0) cursorCount = 0;
                    phoneEdit.setSelection(cursorCount);
                }
                isFormatting = false;
            }
        }
    };

    /**
     * Any dialog already showing is dismissed first, so at most one dialog is held in
     * progressDialog.
     */
    private void showProgress(String message) {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = LoadingDialog.create(this, message, true);
        progressDialog.show();
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Checks run in order and only the first failure is shown in a dialog. The name length is
     * counted after all whitespace is removed, so "a b c" counts as 3. Passwords of 6 to 20
     * characters pass the length checks.
     */
    private boolean validateInput() {
        String message = null;
        String name = nameEdit.getText().toString().replaceAll("\\s+","");

        if (TextUtils.isEmpty(name) || name.length() < 3 || name.length() > 20)
            message = "Name length should be in 3~20 characters range.";
        else if (TextUtils.isEmpty(emailEdit.getText().toString().replaceAll("\\s+","")))
            message = "Please enter email address";
        else if (!AppUtils.isValidEmail(emailEdit.getText().toString()))
            message = "Please enter valid email address";
        else if (TextUtils.isEmpty(phoneEdit.getText().toString()))
            message = "Please enter phone number";
        else {
            String newPasswd = newPasswordEdit.getText().toString();
            if (newPasswd.length() < 6)
                message = "Password should be greater than 6 characters";
            else if (newPasswd.length() > 20)
                message = "Password should be less than 20 characters";
            else if (!TextUtils.equals(newPasswd, confirmPasswordEdit.getText().toString()))
                message = "New Password and Confirm Password should be matched";
        }

        if (message != null) {
            AlertDialogs.show(this, "Sign Up", message);
            return false;
        }
        return true;
    }

    /**
     * The phone is saved with everything except digits and dots removed. Name and email are stored
     * exactly as typed. updateChildren is called without a completion listener, so the activity
     * finishes without waiting for the write.
     */
    public void saveUserToDatabase(String userID) {
        String phone = phoneEdit.getText().toString();
        phone = phone.replaceAll("[^\\d.]", "");

        UserSession.getInstance().user = new User();
        UserSession.getInstance().user.email = emailEdit.getText().toString();
        UserSession.getInstance().user.name = nameEdit.getText().toString();

        UserSession.getInstance().user.userID = userID;
        UserSession.getInstance().user.phone = phone;

        Map<String, Object> childUpdates = new HashMap<>();
        // The User object is written at path /users/<uid>, replacing anything already stored
        // there.
        childUpdates.put("/users/" + userID, UserSession.getInstance().user);
        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

        setResult(RESULT_OK);
        finish();
    }

    public void signUp() {
        if (!validateInput()) return;

        String email = emailEdit.getText().toString();
        String password = newPasswordEdit.getText().toString();

        showProgress("");

        // signup 요구
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // The dialog is dismissed before the outcome is checked, so it closes on
                        // both success and failure.
                        dismissProgress();

                        if (!task.isSuccessful()) {
                            // Any exception thrown while reading the failure message falls back to
                            // the generic text. An empty message falls back the same way.
                            try {
                                String msg = task.getException().getMessage();
                                if (TextUtils.isEmpty(msg)) msg = "Registration failed";
                                Toast.makeText(SignupActivity.this, msg, Toast.LENGTH_LONG).show();
                            } catch (Exception exception) {
                                Toast.makeText(SignupActivity.this, "Registration failed", Toast.LENGTH_LONG).show();
                            }
                            return;
                        }

                        // With no user in the result, a toast is shown and the activity stays
                        // open, so the user can retry.
                        FirebaseUser user = task.getResult().getUser();
                        if (user != null) {
                            String userID = user.getUid();
                            saveUserToDatabase(userID);
                        } else {
                            Toast.makeText(SignupActivity.this, "Registration failed", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.signup_button:
                signUp();
                break;
            case R.id.signup_back:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        findViewById(R.id.signup_button).setOnClickListener(this);
        findViewById(R.id.signup_back).setOnClickListener(this);

        emailEdit = findViewById(R.id.signup_edit_email);
        newPasswordEdit = findViewById(R.id.signup_edit_new_password);
        confirmPasswordEdit = findViewById(R.id.signup_edit_confirm_password);
        nameEdit = findViewById(R.id.signup_edit_name);
        phoneEdit = findViewById(R.id.signup_edit_phone);

        phoneEdit.addTextChangedListener(phoneTextWatcher);
        // PhoneNumberUtils.formatNumber with format type 1 (NANP) reformats any initial text in
        // place. The watcher is already attached, so that edit also passes through it.
        PhoneNumberUtils.formatNumber(phoneEdit.getText(), 1);

        emailEdit.requestFocus();
    }
}
