// Stand-in for Firebase Auth's EmailAuthProvider. Not the real SDK.
package com.google.firebase.auth;

public class EmailAuthProvider {
    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(FirebaseAuth.PASSWORD, email, password, null);
    }
}
