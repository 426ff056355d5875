// Stand-in for Firebase Auth's FirebaseAuthInvalidUserException: no account for the email, or a
// credential for a different user.
// Not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {
    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
