/*
 * Sign-in screen offering email/password and Facebook login through Firebase Auth, plus links to
 * the signup and reset screens. A successful sign-in reads users/<uid> from Realtime Database into
 * UserSession.user and opens MainActivity. A missing or unreadable record signs out of both
 * Firebase and Facebook, except after Facebook sign-in, where a missing record is created. An
 * AuthStateListener registered from onStart to onStop also picks up an already signed-in user, and
 * loginState limits it to one record load. Facebook results reach the SDK only through
 * callbackManager, which onActivityResult feeds.
 */
package com.ixravel.humminggo.activity.signin;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.util.AppUtils;
import com.ixravel.humminggo.util.UserSession;
import com.ixravel.humminggo.firebasedb.User;
import com.ixravel.humminggo.views.AlertDialogs;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.SignInMethodQueryResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.walnutlabs.android.LoadingDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Guards the auth-state listener. Success is set only in onCreate and lets the listener load
     * the user record. The completion and cancel paths set Ready, which stops it.
     */
    private enum LoginState {
        Connecting,
        Ready,
        Success
    }

    /**
     * Starts as Success in onCreate; read only by the auth listener.
     */
    private LoginState loginState;
    private LoadingDialog progressDialog;
    private EditText emailField;
    private EditText passwordField;
    /**
     * The Facebook view the user taps; it is re-enabled after a failed or cancelled Facebook
     * attempt.
     */
    private View facebookSignInView;
    /**
     * The SDK LoginButton, which loginWithFacebook clicks from code to start the Facebook flow.
     */
    private LoginButton facebookButton;
    /**
     * Routes activity results to the FacebookCallback registered in onCreate.
     */
    private CallbackManager callbackManager;
    private FirebaseAuth auth;
    /**
     * Added in onStart and removed in onStop, so it only receives auth changes while the screen is
     * started.
     */
    private FirebaseAuth.AuthStateListener authListener;

    /**
     * Puts the user in the session and writes it at /users/<uid> through one updateChildren call
     * keyed by that path. It then opens MainActivity without waiting for the write to finish;
     * finish() drops the login screen from the back stack.
     */
    private void saveNewUser(final User user) {
        UserSession.getInstance().user = user;
        Map<String, Object> update = new HashMap<String, Object>();
        update.put("/users/" + user.userID, UserSession.getInstance().user);
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.updateChildren(update);

        Intent i = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Exchanges the Facebook token for a Firebase credential. On success, the display name is
     * split into first and last name and handed to verifyUserRecord. On an account collision, the
     * Facebook email is fetched so the existing sign-in methods can be listed. Other failures hide
     * the dialog and log out of Facebook.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        showProgress("");
        final AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // Set on every completion, success or failure, so the auth listener does
                        // not start a second record load for this sign-in.
                        loginState = LoginState.Ready;
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            facebookSignInView.setEnabled(true);
                            if (task.getException() instanceof FirebaseAuthInvalidUserException ||
                                    task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                            } else if (task.getException() instanceof FirebaseAuthUserCollisionException) {
                                // The email is already registered with another provider: fetch it to list the existing accounts
                                GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                                    // Hides the dialog before showExistingAccountMethods opens its
                                    // own. The Facebook logout below runs whether or not an email
                                    // came back.
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        hideProgress();
                                        if (object.has("email")) {
                                            try {
                                                String email = object.getString("email");
                                                showExistingAccountMethods(email);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        LoginManager.getInstance().logOut();
                                    }
                                });
                                // Requests only the email field, the one value the callback reads.
                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "email");
                                request.setParameters(parameters);
                                request.executeAsync();
                                // Returns so the shared hideProgress and logout below do not run
                                // while the Graph request is pending; its callback does both.
                                return;
                            }
                            hideProgress();
                            LoginManager.getInstance().logOut();
                        } else {
                            String displayName = task.getResult().getUser().getDisplayName();
                            String[] names;
                            String firstname = "";
                            String lastname = "";
                            // Example: "Ann Lee" gives firstname "Ann", and replace leaves
                            // lastname " Lee" with its leading space, so name becomes "Ann  Lee"
                            // with two spaces. An empty display name leaves both parts empty and
                            // name a single space.
                            if (!TextUtils.isEmpty(displayName) && (names = displayName.split(" ")).length > 0) {
                                firstname = names[0];
                                lastname = displayName.replace(firstname, "");
                            }

                            final User user = new User();
                            user.userID = task.getResult().getUser().getUid();
                            user.email =  task.getResult().getUser().getEmail();
                            user.name = firstname + " " + lastname;
                            verifyUserRecord(user);
                        }
                    }
                });
    }

    /**
     * Reads users/<uid> once. No record means a first Facebook sign-in, so the built user is
     * saved. A record that deserializes to a User goes into the session and MainActivity opens. A
     * null value or a cancelled read signs out of both services.
     */
    private void verifyUserRecord(final User user) {
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        ref.child("users/" + user.userID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                hideProgress();
                signOutAll();
            }

            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                hideProgress();
                if (!dataSnapshot.exists()) {
                    // store new user info in firebase
                    saveNewUser(user);
                } else {
                    UserSession.getInstance().user = dataSnapshot.getValue(User.class);
                    if (UserSession.getInstance().user != null) {
                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        signOutAll();
                    }
                }
            }
        });
    }

    /**
     * Asks Firebase which sign-in methods the email already has and lists them in a warning
     * dialog. Each method string is matched by substring: one containing "google" reads Google,
     * one containing "facebook" reads Facebook, and anything else reads Email. For example, a
     * Google method plus a password method gives two lines, Google then Email. A failed query or a
     * null result ends without a dialog.
     */
    private void showExistingAccountMethods(String email) {
        showProgress("");
        auth.fetchSignInMethodsForEmail(email).addOnCompleteListener(
                this, new OnCompleteListener<SignInMethodQueryResult>() {
                    @Override
                    public void onComplete(@NonNull Task<SignInMethodQueryResult> task) {
                        hideProgress();
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            loginState = LoginState.Ready;
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                // invalid username password
                            }
                            return;
                        }
                        SignInMethodQueryResult result = task.getResult();
                        if (result == null) return;
                        List<String> list = result.getSignInMethods();
                        if (list == null) return;
                        String accounts = "";
                        for(int i = 0; i < list.size(); i++) {
                            if (list.get(i).contains("google")) accounts += "\nGoogle account";
                            else if (list.get(i).contains("facebook")) accounts += "\nFacebook account";
                            else accounts += "\nEmail account";
                        }
                        AlertDialogs.show(LoginActivity.this, "Warning", "You have already registered account(s):" + accounts);
                    }
                });

    }

    /**
     * Dismisses any earlier dialog before creating a new one so only one is ever open.
     */
    private void showProgress(String msg) {
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = LoadingDialog.create(this, msg, true);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Clears both fields and focuses email so the user retypes both.
     */
    private void showInvalidEmailError() {
        AlertDialogs.show(this, getString(R.string.error_title), "Please type valid email");
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();
    }

    /**
     * Logs out of Facebook and Firebase. The record checks call it when no usable users record can
     * be read.
     */
    private boolean signOutAll() {
        LoginManager.getInstance().logOut();
        FirebaseAuth.getInstance().signOut();
        return true;
    }

    private void loginWithFacebook() {
        // Logging out first makes the LoginButton click start a new login instead of acting on a
        // cached Facebook session.
        LoginManager.getInstance().logOut();
        facebookButton.performClick();
    }

    /**
     * Checks in order: empty email, email format, then empty password. Each failure shows one
     * alert and focuses the field to correct. The Firebase sign-in runs behind a loading dialog
     * only after all three checks pass. Returns at once if the fields or auth are still null.
     */
    private void loginWithEmail() {
        if (emailField == null || passwordField == null || auth == null) return;
        String email = emailField.getText().toString();
        String passwd = passwordField.getText().toString();
        if (TextUtils.isEmpty(email)) {
            AlertDialogs.show(this, getString(R.string.error_title), getString(R.string.error_empty_email));
                emailField.requestFocus();
        } else {
            if (!AppUtils.isValidEmail(email)) {
                showInvalidEmailError();
            } else {
                if (TextUtils.isEmpty(passwd)) {
                    AlertDialogs.show(this, getString(R.string.error_title), getString(R.string.error_empty_enter_pwd));
                    passwordField.requestFocus();
                } else {
                    showProgress("");
                    auth.signInWithEmailAndPassword(email, passwd).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            loginState = LoginState.Ready;
                            if (!task.isSuccessful()) {
                                hideProgress();
                                // A null exception, or any error while mapping, falls back to a
                                // "Login failed" toast. Invalid credentials, or a message
                                // containing "password is invalid", show the password error. An
                                // invalid user, or any other non-empty message, shows the email
                                // error, and an empty message shows the toast.
                                try {
                                    String error = task.getException().getMessage();
                                    if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) showPasswordError();
                                    else if (task.getException() instanceof FirebaseAuthInvalidUserException) showEmailError();
                                    else {
                                        if (TextUtils.isEmpty(error))
                                            Toast.makeText(LoginActivity.this, "Login failed",
                                                    Toast.LENGTH_LONG).show();
                                        else if (error.contains("password is invalid")) {
                                            showPasswordError();
                                        } else showEmailError();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(LoginActivity.this, "Login failed",
                                            Toast.LENGTH_LONG).show();
                                }
                                Log.w(TAG, "signInWithEmail:failed", task.getException());
                            } else {
                                // Unlike the Facebook path, a missing users record here is not
                                // created; the user is signed out.
                                DatabaseReference ref = FirebaseDatabase.getInstance().getReference();

                                ref.child("users/" + task.getResult().getUser().getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError error) {
                                        hideProgress();
                                        signOutAll();
                                    }

                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        hideProgress();
                                        if (!dataSnapshot.exists()) {
                                            signOutAll();
                                        } else {
                                            // A record whose value does not deserialize to a User
                                            // counts as missing and also signs out.
                                            UserSession.getInstance().user = dataSnapshot.getValue(User.class);
                                            if (UserSession.getInstance().user != null) {
                                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                                startActivity(i);
                                                finish();
                                            } else {
                                                signOutAll();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears both inputs; showPasswordError below keeps the email and clears only the password.
     */
    private void showEmailError() {
        AlertDialogs.show(this, getString(R.string.error_title), getString(R.string.error_email));
        emailField.setText("");
        passwordField.setText("");
        emailField.requestFocus();
    }

    private void showPasswordError() {
        AlertDialogs.show(this, getString(R.string.error_title), getString(R.string.error_password));
        passwordField.setText("");
        passwordField.requestFocus();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the Facebook login result to the callback
        // registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code used when starting SignupActivity, so a RESULT_OK from signup
        // goes straight to MainActivity.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            Intent i = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks are dispatched by view id. Signup is started for a result so onActivityResult can
        // act on it.
        switch (v.getId()) {
            case R.id.login_forgotpassword:
                Intent forgotpassword = new Intent(LoginActivity.this, ForgotpasswordActivity.class);
                startActivity(forgotpassword);
                break;
            case R.id.login_button:
                loginWithEmail();
                break;
            case R.id.login_facebook:
                loginWithFacebook();
                break;
            case R.id.login_signup:
                Intent signup = new Intent(LoginActivity.this, SignupActivity.class);
                startActivityForResult(signup, 1001);
                break;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Starting in Success lets the first signed-in auth callback load the stored record and
        // skip this screen.
        loginState = LoginState.Success;

        TextView forgotPasswordButton = findViewById(R.id.login_forgotpassword);
        forgotPasswordButton.setOnClickListener(this);

        TextView signupButton = findViewById(R.id.login_signup);
        signupButton.setOnClickListener(this);

        View loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);

        facebookSignInView = findViewById(R.id.login_facebook);
        facebookSignInView.setOnClickListener(this);

        emailField = findViewById(R.id.login_edit_email);
        emailField.requestFocus();
        passwordField = findViewById(R.id.login_edit_password);
        // Firebase Auth for facebook
        callbackManager = CallbackManager.Factory.create();
        facebookButton = findViewById(R.id.login_fb_button);
        // Asks Facebook for the email and public_profile permissions; the collision path's Graph
        // lookup reads the email field.
        facebookButton.setReadPermissions("email", "public_profile");
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                //Success Login
                Log.e(TAG, "Facebook is allow to login");
                handleFacebookAccessToken(loginResult.getAccessToken());
            }

            // Cancel and error both log out of Facebook, reset the state to Ready and re-enable
            // the Facebook view so the user can retry.
            @Override
            public void onCancel() {
                LoginManager.getInstance().logOut();
                loginState = LoginState.Ready;
                facebookSignInView.setEnabled(true);
            }

            @Override
            public void onError(FacebookException error) {
                //Error handling
                LoginManager.getInstance().logOut();
                loginState = LoginState.Ready;
                facebookSignInView.setEnabled(true);
            }
        });

        auth = FirebaseAuth.getInstance();
        // Runs on each auth change while registered. After hiding the dialog, it returns early
        // when there is no connection. A signed-in user fills UserSession's auth, Firebase user
        // and database reference. Only while loginState is Success is the users record read, and
        // the state switches to Ready first so later changes do not read it again. A signed-out
        // state resets to Ready.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                hideProgress();
                if (!AppUtils.isConnected(LoginActivity.this)) return;
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    UserSession.getInstance().setAuth(firebaseAuth);
                    UserSession.getInstance().setFirebaseUser(user);
                    UserSession.getInstance().setDatabaseReference(FirebaseDatabase.getInstance().getReference());
                    if (loginState == LoginState.Success) {
                        loginState = LoginState.Ready;
                        showProgress("");
                        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
                        ref.child("users/" + user.getUid()).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                hideProgress();
                                signOutAll();
                            }

                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                hideProgress();
                                if (!dataSnapshot.exists()) {
                                    signOutAll();
                                } else {
                                    UserSession.getInstance().user = dataSnapshot.getValue(User.class);
                                    if (UserSession.getInstance().user != null) {
                                        Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        signOutAll();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    hideProgress();
                    loginState = LoginState.Ready;
                }
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with the removal in onStop, so auth callbacks reach this screen only while it is
        // started.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }
}
