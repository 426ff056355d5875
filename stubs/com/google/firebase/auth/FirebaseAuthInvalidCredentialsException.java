// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a malformed email, a weak
// password or a wrong password/credential.
// Not the real SDK.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
