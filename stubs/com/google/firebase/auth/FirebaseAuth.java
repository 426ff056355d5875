// Stand-in for Firebase Auth's FirebaseAuth: an in-process account store keyed by email, with a
// current user and auth-state listeners. Not the real SDK.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.LocalTask;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Keeps email-keyed accounts and the signed-in user only in this process's memory, unlike
 * Firebase, which stores accounts on its servers and restores the signed-in user after an app
 * restart. Each successful sign-in or sign-up goes through signedIn, which queues the task's
 * completion on the main looper and then queues each auth-state listener's call, so completion
 * listeners run before auth-state listeners. Errors are decided here, synchronously under the
 * instance lock, not by a server.
 */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    static final String PASSWORD = "password";
    static final String FACEBOOK = "facebook.com";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    /** Accounts by lower-case email. */
    private final Map<String, FirebaseUser> accounts = new HashMap<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** For tests: forgets every account, the current user and the listeners. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.accounts.clear();
            INSTANCE.listeners.clear();
            INSTANCE.currentUser = null;
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Bad email format or a password under 6 characters: invalid credentials; a taken email: collision. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        Exception error = checkFormat(email);
        if (error == null && (password == null || password.length() < 6))
            error = new FirebaseAuthInvalidCredentialsException(
                    "The given password is invalid. Password should be at least 6 characters.");
        if (error == null && accounts.containsKey(key(email)))
            error = new FirebaseAuthUserCollisionException(
                    "The email address is already in use by another account.");
        if (error != null) return LocalTask.completeLater(null, error);
        FirebaseUser user = new FirebaseUser(newUid(), email, null, password, PASSWORD);
        accounts.put(key(email), user);
        return signedIn(user);
    }

    /** Unknown email: invalid user; wrong password (or none set): invalid credentials. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Exception error = checkFormat(email);
        FirebaseUser user = accounts.get(key(email));
        if (error == null && user == null)
            error = new FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier. The user may have been deleted.");
        if (error == null && (user.password == null || !user.password.equals(password)))
            error = wrongPassword();
        return error != null ? LocalTask.completeLater(null, error) : signedIn(user);
    }

    /**
     * An email credential signs in as above. A Facebook credential signs in to the account made with
     * it, makes one if the email is new, and collides if the email belongs to another provider.
     */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (PASSWORD.equals(credential.provider))
            return signInWithEmailAndPassword(credential.email, credential.password);
        if (credential.email == null)
            return LocalTask.completeLater(null, new FirebaseAuthInvalidCredentialsException(
                    "The supplied auth credential is malformed or has expired."));
        FirebaseUser user = accounts.get(key(credential.email));
        if (user == null) {
            user = new FirebaseUser(newUid(), credential.email, credential.displayName, null, credential.provider);
            accounts.put(key(credential.email), user);
        } else if (!user.providers.contains(credential.provider)) {
            return LocalTask.completeLater(null, new FirebaseAuthUserCollisionException(
                    "An account already exists with the same email address but different sign-in credentials."));
        }
        return signedIn(user);
    }

    /** The methods linked to the email; an empty list for an unknown one. */
    public synchronized Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        Exception error = checkFormat(email);
        FirebaseUser user = accounts.get(key(email));
        List<String> methods = user == null ? new ArrayList<>() : new ArrayList<>(user.providers);
        return LocalTask.completeLater(error == null ? () -> methods : null, error);
    }

    /** Nothing is sent; an unknown email fails with invalid user. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        Exception error = checkFormat(email);
        if (error == null && !accounts.containsKey(key(email)))
            error = new FirebaseAuthInvalidUserException(
                    "There is no user record corresponding to this identifier. The user may have been deleted.");
        return LocalTask.completeLater(null, error);
    }

    public synchronized void signOut() {
        setCurrentUser(null);
    }

    /** The listener is called once on registration, then whenever the current user changes. */
    public synchronized void addAuthStateListener(AuthStateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
        notifyLater(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    synchronized Exception checkReauthentication(FirebaseUser user, AuthCredential credential) {
        if (accounts.get(key(user.email)) != user)
            return new FirebaseAuthInvalidUserException("The user account no longer exists.");
        if (credential.email == null && FACEBOOK.equals(credential.provider))
            return new FirebaseAuthInvalidCredentialsException(
                    "The supplied auth credential is malformed or has expired.");
        if (credential.email == null || !key(credential.email).equals(key(user.email))
                || !user.providers.contains(credential.provider))
            return new FirebaseAuthInvalidUserException(
                    "The supplied credentials do not correspond to the previously signed in user.");
        if (PASSWORD.equals(credential.provider)
                && (user.password == null || !user.password.equals(credential.password)))
            return wrongPassword();
        return null;
    }

    synchronized Exception changePassword(FirebaseUser user, String newPassword) {
        if (accounts.get(key(user.email)) != user)
            return new FirebaseAuthInvalidUserException("The user account no longer exists.");
        if (newPassword == null || newPassword.length() < 6)
            return new FirebaseAuthInvalidCredentialsException(
                    "The given password is invalid. Password should be at least 6 characters.");
        user.password = newPassword;
        if (!user.providers.contains(PASSWORD)) user.providers.add(PASSWORD);
        return null;
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        // The task is posted before the listeners, so completion listeners run first.
        Task<AuthResult> task = LocalTask.completeLater(() -> user, null);
        setCurrentUser(user);
        return task;
    }

    private void setCurrentUser(FirebaseUser user) {
        if (currentUser == user) return;
        currentUser = user;
        for (AuthStateListener l : listeners) notifyLater(l);
    }

    /** Delivered on the main looper, unless the listener has been removed by then. */
    private void notifyLater(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                if (!listeners.contains(listener)) return;
            }
            listener.onAuthStateChanged(this);
        });
    }

    private static Exception checkFormat(String email) {
        return email != null && EMAIL.matcher(email).matches() ? null
                : new FirebaseAuthInvalidCredentialsException("The email address is badly formatted.");
    }

    private static Exception wrongPassword() {
        return new FirebaseAuthInvalidCredentialsException(
                "The password is invalid or the user does not have a password.");
    }

    private static String key(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
