/*
 * Exercises MainActivity's tabs and each Settings row against the Firebase auth and database
 * classes, which are reset before every test along with the session user and the paid-ads flag.
 * signIn creates an account and writes the same user both to the database and to UserSession, so
 * screens that read either one see it. click builds the activity on first use and reuses it for
 * the rest of the test; row goes through the Settings tab, opened checks and launches the next
 * started screen, and dialog, message and press act on the latest dialog. After each test the
 * activity is torn down and the microphone source is cleared.
 */
package com.ixravel.humminggo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioRecord;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.settings.AboutActivity;
import com.ixravel.humminggo.activity.settings.ChangePasswordActivity;
import com.ixravel.humminggo.activity.settings.EditProfileActivity;
import com.ixravel.humminggo.activity.settings.PrivacyActivity;
import com.ixravel.humminggo.activity.signin.LoginActivity;
import com.ixravel.humminggo.firebasedb.User;
import com.ixravel.humminggo.fragments.FavoritesFragment;
import com.ixravel.humminggo.fragments.HummingFragment;
import com.ixravel.humminggo.fragments.ScoresFragment;
import com.ixravel.humminggo.fragments.SettingsFragment;
import com.ixravel.humminggo.util.UserSession;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ads.AdService;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * PASSWORD is the login that the change-password test later shows no longer works.
     */
    static final String EMAIL = "ann@example.com", PASSWORD = "secret1";
    /**
     * Null until the first click in a test; close tears it down only when it was built.
     */
    ActivityController<MainActivity> main;

    @Before
    public void reset() {
        // Clears shared singletons so an account, a stored record or a purchase from one test does
        // not leak into the next.
        FirebaseAuth.reset();
        FirebaseDatabase.reset();
        UserSession.getInstance().user = null;
        AdService.paid = false;
    }

    @After
    public void close() {
        // pause, stop, destroy in lifecycle order so the screens release their timers and audio;
        // clearSource drops the provider the tab test installs.
        if (main != null) main.pause().stop().destroy();
        ShadowAudioRecord.clearSource();
    }

    User signIn() {
        // Idling lets the task complete before getResult, which throws on a task that has not
        // finished.
        Task<AuthResult> created = FirebaseAuth.getInstance().createUserWithEmailAndPassword(EMAIL, PASSWORD);
        ShadowLooper.idleMainLooper();
        User user = new User();
        user.userID = created.getResult().getUser().getUid();
        user.email = EMAIL;
        user.name = "Ann Lee";
        // Stored as ten bare digits; the edit-profile test expects it shown as "(555) 123-4567".
        user.phone = "5551234567";
        FirebaseDatabase.getInstance().getReference().updateChildren(Map.<String, Object>of("/users/" + user.userID, user));
        UserSession.getInstance().user = user;
        return user;
    }

    User stored(String uid) {
        User[] out = new User[1];
        // The one-element array carries the result out of the anonymous listener, and idling runs
        // the callback before returning; null when the record is missing or the read is cancelled.
        FirebaseDatabase.getInstance().getReference().child("users/" + uid).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) { out[0] = snapshot.getValue(User.class); }
            public void onCancelled(DatabaseError error) { }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    MainActivity click(int tab) {
        // setup runs create, start and resume; later clicks in the same test switch tabs on this
        // one instance.
        if (main == null) main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    /** Clicks a row of the Settings tab. */
    MainActivity row(int id) {
        // Switching to Settings first makes sure the row's view is in the container before it is
        // clicked.
        click(R.id.tab_settings).findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return main.get();
    }

    <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Fails unless the next started intent names the expected screen, then builds that screen
        // with the same intent so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static AlertDialog dialog() {
        // The cast throws if the latest dialog is not an androidx AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(int button) {
        // Idling after the click runs the work the button's listener posts, such as a toast or a
        // new activity.
        dialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // Threads of java.util.Timer are named "Timer-" plus a number by default, so a
        // before/after difference isolates timers a screen started.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("Timer-") && t.isAlive()) timers.add(t);
        return timers;
    }

    @Test
    public void eachTabShowsItsScreenAndLeavingHummingStopsItsTimersAndMicrophone() throws Exception {
        // A concurrent set because the source provider can be called from the recording thread.
        Set<AudioRecord> mics = ConcurrentHashMap.newKeySet();
        ShadowAudioRecord.setSourceProvider(record -> {
            mics.add(record);
            return new ShadowAudioRecord.AudioRecordSource() { };
        });
        Set<Thread> before = timers();
        // Humming comes last again so its microphone and timers are running when the later steps
        // look for them.
        Class<?>[] screens = {HummingFragment.class, ScoresFragment.class, FavoritesFragment.class, SettingsFragment.class, HummingFragment.class};
        int[] tabs = {R.id.tab_humming, R.id.tab_scores, R.id.tab_favorites, R.id.tab_settings, R.id.tab_humming};
        for (int i = 0; i < tabs.length; i++)
            assertEquals(screens[i], click(tabs[i]).getSupportFragmentManager().findFragmentById(R.id.main_container).getClass());
        // Waits up to two seconds for the recording to create its AudioRecord.
        for (int wait = 0; mics.isEmpty() && wait < 40; wait++) Thread.sleep(50);
        assertFalse("the microphone is read", mics.isEmpty());
        Set<Thread> started = timers();
        // Keeps only timer threads that appeared after the Humming screen was shown.
        started.removeAll(before);
        assertFalse("the metronome and the level graph tick", started.isEmpty());

        // Leaving Humming must end each timer thread within two seconds and release every
        // AudioRecord, which reports STATE_UNINITIALIZED once released.
        click(R.id.tab_scores);
        for (Thread t : started) {
            t.join(2000);
            assertFalse("still running: " + t.getName(), t.isAlive());
        }
        for (AudioRecord mic : mics) assertEquals("microphone released", AudioRecord.STATE_UNINITIALIZED, mic.getState());
    }

    @Test
    public void editProfileShowsTheUserRejectsAShortNameAndSavesNameAndPhone() {
        User user = signIn();
        EditProfileActivity edit = opened(row(R.id.settings_profile), EditProfileActivity.class);
        TextView name = edit.findViewById(R.id.editprofile_edit_name), phone = edit.findViewById(R.id.editprofile_edit_phone);
        assertEquals("Ann Lee", name.getText().toString());
        assertEquals(EMAIL, ((TextView) edit.findViewById(R.id.editprofile_edit_email)).getText().toString());
        assertEquals("(555) 123-4567", phone.getText().toString());

        // Two characters is below the three-character minimum: the save shows an error dialog, the
        // session keeps the old name and the screen stays open.
        name.setText("Al");
        edit.findViewById(R.id.editprofile_save).performClick();
        assertEquals("Name length should be in 3 ~ 20 characters range.", message(dialog()));
        assertEquals("Ann Lee", UserSession.getInstance().user.name);
        assertFalse(edit.isFinishing());

        // Surrounding spaces are trimmed to "Bob Stone", nine characters, and the bare digits are
        // saved in the formatted form.
        name.setText("  Bob Stone ");
        phone.setText("5559876543");
        edit.findViewById(R.id.editprofile_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
        assertEquals("Bob Stone", UserSession.getInstance().user.name);
        assertEquals("(555) 987-6543", UserSession.getInstance().user.phone);
        // Reads the database record as well, so both the session and the stored user are checked,
        // with the email left as it was.
        User saved = stored(user.userID);
        assertEquals("Bob Stone", saved.name);
        assertEquals("(555) 987-6543", saved.phone);
        assertEquals(EMAIL, saved.email);
    }

    @Test
    public void changePasswordRefusesAWrongOldPasswordAndTheNewOneSignsIn() {
        signIn();
        ChangePasswordActivity change = opened(row(R.id.settings_changepassword), ChangePasswordActivity.class);
        TextView old = change.findViewById(R.id.changepassword_edit_oldpassword);
        ((TextView) change.findViewById(R.id.changepassword_edit_newpassword)).setText("better2");
        ((TextView) change.findViewById(R.id.changepassword_edit_confirmpassword)).setText("better2");

        // A wrong old password still reaches the confirmation dialog; after confirming, the error
        // toast shows and the screen stays open.
        old.setText("wrong99");
        change.findViewById(R.id.changepassword_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(change.getString(R.string.error_oldpassword), ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        old.setText(PASSWORD);
        change.findViewById(R.id.changepassword_button).performClick();
        assertEquals(change.getString(R.string.save_password_summary), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(change.getString(R.string.notification_new_password_success), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isFinishing());

        // Both sign-ins are queued before one idle; only the new password may succeed.
        FirebaseAuth.getInstance().signOut();
        Task<AuthResult> oldLogin = FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, PASSWORD);
        Task<AuthResult> newLogin = FirebaseAuth.getInstance().signInWithEmailAndPassword(EMAIL, "better2");
        ShadowLooper.idleMainLooper();
        assertFalse(oldLogin.isSuccessful());
        assertTrue(newLogin.isSuccessful());
    }

    @Test
    public void languageDialogIsASingleChoiceOverTheLanguagesAndKeepsTheConfirmedOne() {
        signIn();
        MainActivity activity = row(R.id.settings_language);
        // The list must offer R.array.languages in the same order as a single choice, with the
        // first one checked at start.
        ListView list = dialog().getListView();
        String[] languages = activity.getResources().getStringArray(R.array.languages);
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        assertEquals(languages.length, list.getAdapter().getCount());
        for (int i = 0; i < languages.length; i++) assertEquals(languages[i], list.getAdapter().getItem(i).toString());
        assertEquals(0, list.getCheckedItemPosition());

        // Picking position 2 and confirming must make the reopened dialog show position 2 checked.
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        press(DialogInterface.BUTTON_POSITIVE);
        activity.findViewById(R.id.settings_language).performClick();
        assertEquals(2, dialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void aboutAndPrivacyOpenTheirScreens() {
        signIn();
        AboutActivity about = opened(row(R.id.settings_about), AboutActivity.class);
        about.findViewById(R.id.about_btn_back).performClick();
        assertTrue(about.isFinishing());

        PrivacyActivity privacy = opened(row(R.id.settings_privacy), PrivacyActivity.class);
        // The privacy text must be rendered, with no literal paragraph tags left in what is shown.
        String text = ((TextView) privacy.findViewById(R.id.privacy_content)).getText().toString();
        assertTrue(text, text.contains("This app records your voice only while you press the record button."));
        assertFalse(text, text.contains("<p>"));
    }

    @Test
    public void rateAppAsksThenOpensTheStorePage() {
        signIn();
        MainActivity activity = row(R.id.settings_rateapp);
        // Nothing is opened before the user confirms the rating dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.ixravel.humminggo", store.getDataString());
    }

    @Test
    public void adsRowStaysAndTellsTheUserWhenThePurchaseDoesNotGoThrough() {
        signIn();
        // With the paid flag cleared, the purchase fails; the dialog says so and the ads row stays
        // visible.
        MainActivity activity = row(R.id.settings_ads);
        assertEquals("The purchase to remove ads did not go through.", message(dialog()));
        assertTrue(activity.findViewById(R.id.settings_ads).isShown());
    }

    @Test
    public void logOutAfterConfirmingOpensLoginWithNobodySignedIn() {
        signIn();
        MainActivity activity = row(R.id.settings_logout);
        // After confirming, login is opened, nobody is signed in to auth or to the session, and
        // the main screen finishes.
        assertEquals("Are you sure you want to log out?", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(UserSession.getInstance().user);
        assertTrue(activity.isFinishing());
    }
}
