// Stand-in for Firebase Auth's FirebaseAuthException: base of the auth stand-in's failures. Not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    public FirebaseAuthException(String message) {
        super(message);
    }
}
