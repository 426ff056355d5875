/*
 * Edits the signed-in user's name and phone. onCreate fills the fields from UserSession and
 * attaches phoneWatcher, which rewrites the phone text as the user types into groups like "1 (234)
 * 567-8901" and repositions the cursor. Save runs validateInputs, then a network check, then
 * saveProfile. saveProfile updates the UserSession user and writes both values to Firebase
 * Realtime Database in one multi-path update before closing the screen.
 */
package com.ixravel.humminggo.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.signin.BaseActivity;
import com.ixravel.humminggo.util.AppUtils;
import com.ixravel.humminggo.util.UserSession;
import com.ixravel.humminggo.views.AlertDialogs;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

public class EditProfileActivity extends BaseActivity implements View.OnClickListener {

    private EditText nameField;
    private TextView emailView;
    private EditText phoneField;

    /**
     * Trims leading and trailing whitespace but keeps inner spaces, so "  Ann  Lee " is stored as
     * "Ann  Lee". The phone is stored exactly as displayed, formatting included. The database
     * write is not awaited: the session is updated and the screen finishes whether or not the
     * write later succeeds.
     */
    private void saveProfile()
    {
        // Update name
        String nameValue = nameField.getText().toString();
        nameValue = nameValue.replaceFirst("^\\s*", "");
        nameValue = nameValue.replaceAll("\\s++$", ""); // replace trailing whitespaces

        UserSession.getInstance().user.name = nameValue;

        // Update phone
        String phoneValue = phoneField.getText().toString();

        UserSession.getInstance().user.phone = phoneValue;

        // Both keys sit under users/<userId>, so updateChildren sets name and phone in one call
        // and leaves the user's other children untouched.
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("users/" + UserSession.getInstance().getUserId() + "/" + "name", UserSession.getInstance().user.name);
        childUpdates.put("users/" + UserSession.getInstance().getUserId() + "/" + "phone", UserSession.getInstance().user.phone);

        FirebaseDatabase.getInstance().getReference().updateChildren(childUpdates);

        finish();
    }

    /**
     * Name length is measured with all whitespace removed, so "A B" counts as 2 and is rejected,
     * while "Jo Ann" counts as 5. The name is checked first and only one dialog is shown; the
     * phone only has to be non-empty.
     */
    private boolean validateInputs()
    {
        String invalidation = null;

        String nameValue = nameField.getText().toString();
        nameValue = nameValue.replaceAll("\\s+","");
        if (TextUtils.isEmpty(nameValue) || nameValue.length() < 3 || nameValue.length() > 20) {
            invalidation = "Name length should be in 3 ~ 20 characters range.";
            AlertDialogs.show(this, "Sign Up", invalidation);

            return false;
        }

        String phoneValue = phoneField.getText().toString();
        if (TextUtils.isEmpty(phoneValue)) {
            invalidation = "Please enter phone number";
            AlertDialogs.show(this, "Sign Up", invalidation);

            return false;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.editprofile_back:
            {
                onBackPressed();
                break;
            }

            case R.id.editprofile_save:
            {
                if (!validateInputs())
                    return;

                // Check connectivity
                if (!AppUtils.isNetworkAvailable(this))
                    return;

                saveProfile();
                break;
            }
        }
    }

    /**
     * Created as a field initializer, before onCreate runs; it touches phoneField only from its
     * callbacks, which start after onCreate registers it.
     */
    private PhoneNumberFormattingTextWatcher phoneWatcher = new PhoneNumberFormattingTextWatcher() {
        // Set when the user deletes from the text "1 ", so the remaining lone 1 is cleared instead
        // of being formatted back into "1 ".
        private boolean clearingPrefix;
        // The edit start and the full text captured before each change, used by afterTextChanged
        // to place the cursor.
        private int cursorPosition;
        private String previousText;
        // formatPhoneNumber edits the Editable, which fires this watcher again; while this is true
        // those nested calls return at once.
        private boolean isFormatting;

        // Strips every non-digit from s in place, then regroups the digits and writes the result
        // back into s. A leading 1 becomes "1 ". Three digits become "(234) " only if more than
        // three remain, then three more become "567-" only if more than three remain after that,
        // and the rest is appended. So "12345678901" gives "1 (234) 567-8901", "2345" gives "(234)
        // 5" and "234" stays "234".
        private String formatPhoneNumber(Editable s) {

            StringBuilder str = new StringBuilder();

            int index = 0;
            // After a delete the next character shifts into index, so index only advances past a
            // kept digit.
            while (index < s.length())
            {
                if (!Character.isDigit(s.charAt(index)))
                    s.delete(index, index + 1);
                else
                    index++;
            }

            String numSet = s.toString();
            int digitCount = numSet.length();

            // && binds tighter than ||, so the digits are left ungrouped when there are none, more
            // than 10 without a leading 1, or more than 11; "23456789012" stays as plain digits.
            if (digitCount == 0 || digitCount > 10 && !numSet.startsWith("1") || digitCount > 11)
            {
                s.clear();
                s.append(numSet);
                // A prefix deleted down to no digits is cleared, so a 1 typed next stays.
                clearingPrefix = false;

                return numSet;
            }

            if (numSet.equals("1") && clearingPrefix)
            {
                s.clear();
                clearingPrefix = false;

                return "";
            }

            index = 0;

            // A leading 1 is always taken as a prefix, even in short input: "12" becomes "1 2".
            if (numSet.startsWith("1"))
            {
                index = 1;
                str.append("1 ");
            }

            if ((digitCount - index) > 3)
            {
                String areaDigits = numSet.substring(index, index + 3);
                str.append("(" + areaDigits +") ");
                index += 3;
            }

            if ((digitCount - index) > 3)
            {
                String prefixDigits = numSet.substring(index, index + 3);
                str.append(prefixDigits + "-");
                index += 3;
            }

            if (digitCount > index)
                str.append(numSet.substring(index));

            s.clear();
            s.append(str.toString());

            return str.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // after == 0 means the change inserts nothing, that is a deletion, and s still holds
            // the text from before it.
            if (after == 0 && s.toString().equals("1 "))
                clearingPrefix = true;

            this.cursorPosition = start;
            this.previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Places the cursor so that the same number of characters follow it as before the edit.
        // When adding, that count comes from the old text: with old "(234) 5" and the cursor at 7,
        // typing 6 gives count 0, so the cursor lands at the end of "(234) 56". When deleting, the
        // count comes from the new text.
        @Override
        public void afterTextChanged(Editable s) {
            if (isFormatting)
                return;

            int actualCursorPos = this.cursorPosition;
            String prevText = this.previousText;

            // Raised before formatPhoneNumber changes s, so the nested watcher call it triggers is
            // skipped.
            isFormatting = true;

            String newText = s.toString();
            String formattedNumber = formatPhoneNumber(s);

            // Any out-of-range position makes setSelection or charAt throw, and the cursor then
            // goes to the start.
            try {
                if (newText.length() > prevText.length())
                {
                    // Adding text

                    // Number of characters after the edit position in the previous text
                    int numberOfChars = prevText.length() - actualCursorPos;

                    int cursorPos = formattedNumber.length() - numberOfChars;
                    if (cursorPos < 0)
                        cursorPos = 0;
                    phoneField.setSelection(cursorPos);
                }
                else
                {
                    // Deleting text

                    // Number of characters after the edit position in the new text
                    int numberOfChars = newText.length() - actualCursorPos;

                    int cursorPos = formattedNumber.length() - numberOfChars;
                    // Steps back over a space, bracket or dash so the cursor sits right after a
                    // digit.
                    if (cursorPos > 0 && !Character.isDigit(formattedNumber.charAt(cursorPos - 1)))
                        cursorPos--;

                    if (cursorPos < 0)
                        cursorPos = 0;

                    phoneField.setSelection(cursorPos);
                }
            } catch (Exception e) {
               phoneField.setSelection(0);
            }

            // Cleared only after the text and cursor are final, so the next user edit is formatted
            // again.
            isFormatting = false;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_editprofile);

        // Register button listeners
        ImageView backBtn = findViewById(R.id.editprofile_back);
        backBtn.setOnClickListener(this);

        TextView saveBtn = findViewById(R.id.editprofile_save);
        saveBtn.setOnClickListener(this);

        // Get reference to edit controls
        emailView = findViewById(R.id.editprofile_edit_email);

        nameField = findViewById(R.id.editprofile_edit_name);
        phoneField = findViewById(R.id.editprofile_edit_phone);

        // Set up initial values
        nameField.setText(UserSession.getInstance().user.name);
        // The email is shown read-only and is not part of what saveProfile writes.
        emailView.setText(UserSession.getInstance().user.email);

        // Auto-formatting phone text box
        phoneField.addTextChangedListener(phoneWatcher);
        PhoneNumberUtils.formatNumber(phoneField.getText(), 1);

        // Set after the watcher is attached, so the stored phone passes through formatPhoneNumber:
        // "2345678901" shows as "(234) 567-8901".
        phoneField.setText(UserSession.getInstance().user.phone);
    }
}
