// Stand-in for Firebase Auth's FirebaseAuthUserCollisionException: the email already belongs to an account.
// Not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {
    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
