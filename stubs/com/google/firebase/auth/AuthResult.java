// Stand-in for Firebase Auth's AuthResult: the outcome of a successful sign-in or sign-up. Not the real SDK.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
