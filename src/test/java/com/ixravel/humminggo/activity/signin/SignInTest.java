/*
 * Drives the login, signup and forgot-password screens under Robolectric against the app's auth,
 * database and user session. It checks the alerts they show, the users/<uid> records they write
 * and when they hand over to MainActivity. Every helper that triggers work idles the main looper
 * afterwards, so callbacks posted by tasks and listeners have run before a test asserts. Alerts
 * are compared as "title: message" read from the latest dialog. Auth, database and session live in
 * static singletons, so the @Before step resets them before every test to keep one test's accounts
 * or session user out of the next.
 */
package com.ixravel.humminggo.activity.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.firebasedb.User;
import com.ixravel.humminggo.util.UserSession;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * One fixed account: tests register with these values and then log in with the same pair, so
     * only the deliberately wrong inputs differ.
     */
    static final String EMAIL = "ana@example.com", PASSWORD = "secret1";

    @Before
    public void clear() {
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        UserSession.getInstance().user = null;
        // The email the Facebook login reports; the existing-account test overrides it with EMAIL
        // after this runs.
        AccessToken.standInEmail = "fb.user@example.com";
    }

    /** An account in auth with its users/<uid> record, signed out again. */
    static String register(String email, String password) {
        // The task's result is read only after the looper has been idled, so whatever it posts has
        // run; its uid then keys the record.
        Task<AuthResult> task = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        ShadowLooper.idleMainLooper();
        User user = new User();
        user.userID = task.getResult().getUser().getUid();
        user.email = email;
        user.name = "Ana";
        user.phone = "5551234567";
        // A multi-path update keyed "/users/<uid>" writes the whole User under the new account's
        // uid, where the login screens look it up.
        FirebaseDatabase.getInstance().getReference().updateChildren(Collections.singletonMap("/users/" + user.userID, user));
        // Signing out keeps the account and its record, so a test starts with a registered user
        // who is signed out.
        FirebaseAuth.getInstance().signOut();
        ShadowLooper.idleMainLooper();
        return user.userID;
    }

    static User record(String uid) {
        // A one-slot array, because the anonymous listener can only capture effectively final
        // locals; it stays null if the listener is cancelled or never called, so a missing record
        // comes back as null.
        User[] out = new User[1];
        FirebaseDatabase.getInstance().getReference().child("users/" + uid).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) { out[0] = s.getValue(User.class); }
            public void onCancelled(DatabaseError e) { }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() runs create, start and resume; the extra idle lets work posted during startup
        // finish, such as forwarding an already signed-in user.
        T activity = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The latest alert as "title: message". */
    static String alert() {
        // The isShowing check fails the read if the newest dialog was already dismissed, so a
        // stale alert from an earlier step is never compared. The title id is AppCompat's, so only
        // AppCompat alert dialogs can be read this way.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return ((TextView) d.findViewById(androidx.appcompat.R.id.alertTitle)).getText() + ": "
                + ((TextView) d.findViewById(android.R.id.message)).getText();
    }

    static void assertOpensMain(Activity a) {
        // getNextStartedActivity takes the next recorded intent off the queue, so each start can
        // be asserted only once; if no activity was started, this throws instead of comparing.
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    static void fillSignup(Activity a, String name, String email, String password, String confirm) {
        type(a, R.id.signup_edit_name, name);
        type(a, R.id.signup_edit_email, email);
        // The phone is fixed because no test varies it.
        type(a, R.id.signup_edit_phone, "5551234567");
        type(a, R.id.signup_edit_new_password, password);
        type(a, R.id.signup_edit_confirm_password, confirm);
        click(a, R.id.signup_button);
    }

    @Test
    public void signupRejectsShortNameBadEmailAndMismatchedPasswords() {
        SignupActivity s = start(SignupActivity.class);
        // All three attempts reuse one activity and overwrite every field; "Al" has two
        // characters, one short of the 3~20 range in the message.
        fillSignup(s, "Al", EMAIL, PASSWORD, PASSWORD);
        assertEquals("Sign Up: Name length should be in 3~20 characters range.", alert());
        fillSignup(s, "Ana", "ana@", PASSWORD, PASSWORD);
        assertEquals("Sign Up: Please enter valid email address", alert());
        fillSignup(s, "Ana", EMAIL, PASSWORD, "secret2");
        assertEquals("Sign Up: New Password and Confirm Password should be matched", alert());
        // None of the rejected forms reached account creation.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void signupFromLoginCreatesAccountWritesRecordAndOpensMain() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_signup);
        // The login screen opens signup for a result, with request code 1001.
        IntentForResult opened = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1001, opened.requestCode);
        // Built from the intent login sent, so signup sees the same extras.
        SignupActivity s = Robolectric.buildActivity(SignupActivity.class, opened.intent).setup().get();
        fillSignup(s, "Ana Lopez", EMAIL, PASSWORD, PASSWORD);
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        User saved = record(uid);
        assertEquals(uid + " Ana Lopez " + EMAIL + " 5551234567", saved.userID + " " + saved.name + " " + saved.email + " " + saved.phone);
        // Handing RESULT_OK back to login is what makes it open MainActivity and finish.
        shadowOf(login).receiveResult(opened.intent, Activity.RESULT_OK, null);
        assertOpensMain(login);
    }

    @Test
    public void signupLeftBeforeTheAccountIsMadeStillWritesTheRecord() {
        org.robolectric.android.controller.ActivityController<SignupActivity> c = Robolectric.buildActivity(SignupActivity.class).setup();
        SignupActivity s = c.get();
        type(s, R.id.signup_edit_name, "Ana");
        type(s, R.id.signup_edit_email, EMAIL);
        type(s, R.id.signup_edit_phone, "5551234567");
        type(s, R.id.signup_edit_new_password, PASSWORD);
        type(s, R.id.signup_edit_confirm_password, PASSWORD);
        // No idle here: the activity is torn down while account creation is still pending, and the
        // looper runs only afterwards, yet the record is still written.
        s.findViewById(R.id.signup_button).performClick();
        c.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertEquals("Ana", record(FirebaseAuth.getInstance().getCurrentUser().getUid()).name);
    }

    void logIn(LoginActivity login, String email, String password) {
        type(login, R.id.login_edit_email, email);
        type(login, R.id.login_edit_password, password);
        click(login, R.id.login_button);
    }

    @Test
    public void emailLoginShowsEachError() {
        register(EMAIL, PASSWORD);
        LoginActivity login = start(LoginActivity.class);
        // Empty email, malformed email, wrong password and unknown email are tried in turn on one
        // screen; each check reads the dialog raised by that attempt.
        logIn(login, "", PASSWORD);
        assertEquals("Error: " + login.getString(R.string.error_empty_email), alert());
        logIn(login, "ana@", PASSWORD);
        assertEquals("Error: Please type valid email", alert());
        logIn(login, EMAIL, "wrong12");
        assertEquals("Error: " + login.getString(R.string.error_password), alert());
        logIn(login, "bob@example.com", PASSWORD);
        assertEquals("Error: " + login.getString(R.string.error_email), alert());
        // No failed attempt put a user in the session.
        assertNull(UserSession.getInstance().user);
    }

    @Test
    public void emailLoginOpensMainWithTheUserInSession() {
        String uid = register(EMAIL, PASSWORD);
        LoginActivity login = start(LoginActivity.class);
        logIn(login, EMAIL, PASSWORD);
        assertOpensMain(login);
        assertEquals(uid, UserSession.getInstance().user.userID);
        // The application object also keeps the signed-in email.
        assertEquals(EMAIL, HummingGoApplication.getUserEmail());
    }

    @Test
    public void signedInUserWithRecordIsForwardedOnNextStart() {
        String uid = register(EMAIL, PASSWORD);
        // Signs in without the UI, so starting login finds a current user whose record exists and
        // forwards straight to MainActivity.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD);
        ShadowLooper.idleMainLooper();
        LoginActivity login = start(LoginActivity.class);
        assertOpensMain(login);
        assertEquals(uid, UserSession.getInstance().user.userID);
    }

    @Test
    public void facebookLoginOfNewAccountWritesRecordAndOpensMain() {
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_facebook);
        assertOpensMain(login);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // A first Facebook login creates both the auth user and a record holding the email the
        // Facebook login reported.
        assertEquals(AccessToken.standInEmail, record(uid).email);
        assertEquals(uid, UserSession.getInstance().user.userID);
    }

    @Test
    public void facebookLoginWithPasswordEmailWarnsOfTheExistingAccount() {
        register(EMAIL, PASSWORD);
        // The Facebook email now matches the password account made above, so login warns and
        // starts nothing.
        AccessToken.standInEmail = EMAIL;
        LoginActivity login = start(LoginActivity.class);
        click(login, R.id.login_facebook);
        assertEquals("Warning: You have already registered account(s):\nEmail account", alert());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordRejectsEmptyMalformedAndUnknownEmails() {
        register(EMAIL, PASSWORD);
        ForgotpasswordActivity f = start(ForgotpasswordActivity.class);
        // Clicking with the field untouched covers the empty case before the malformed and unknown
        // ones.
        click(f, R.id.forgotpassword_button);
        assertEquals("Forgot Password: Please enter your email address", alert());
        type(f, R.id.forgotpassword_edit_email, "ana@");
        click(f, R.id.forgotpassword_button);
        assertEquals("Forgot Password: Please enter your valid email address", alert());
        type(f, R.id.forgotpassword_edit_email, "bob@example.com");
        click(f, R.id.forgotpassword_button);
        // An unknown email gets the same error_email string the login screen uses.
        assertEquals("Error: " + f.getString(R.string.error_email), alert());
    }

    @Test
    public void forgotPasswordForRegisteredEmailReportsTheResetSent() {
        register(EMAIL, PASSWORD);
        ForgotpasswordActivity f = start(ForgotpasswordActivity.class);
        type(f, R.id.forgotpassword_edit_email, EMAIL);
        click(f, R.id.forgotpassword_button);
        assertEquals(f.getString(R.string.success_title) + ": " + f.getString(R.string.reset_password_sucess), alert());
    }
}
