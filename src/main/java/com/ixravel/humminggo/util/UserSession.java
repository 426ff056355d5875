/*
 * Keeps one process-wide session object. Callers assign the public user field directly and hand in
 * the auth objects through setters. getUserId reads the id from that user.
 */
package com.ixravel.humminggo.util;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.ixravel.humminggo.firebasedb.User;

/**
 * The signed-in user for this process. Login and sign-up set user; null means nobody is signed
 * in.
 */
public class UserSession {

    /**
     * The instance is created when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final UserSession instance = new UserSession();

    public User user = null;

    private FirebaseAuth auth = null;
    private FirebaseUser firebaseUser = null;
    private DatabaseReference databaseReference = null;

    private UserSession() {
    }

    public static UserSession getInstance() {
        return instance;
    }

    public void setAuth(FirebaseAuth auth) {
        this.auth = auth;
    }

    public void setFirebaseUser(FirebaseUser firebaseUser) {
        this.firebaseUser = firebaseUser;
    }

    public void setDatabaseReference(DatabaseReference databaseReference) {
        this.databaseReference = databaseReference;
    }

    public String getUserId() {
        // This returns null while nobody is signed in, rather than throwing.
        return user != null ? user.userID : null;
    }
}
