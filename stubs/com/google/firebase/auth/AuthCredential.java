// Stand-in for Firebase Auth's AuthCredential: an opaque credential for the auth stand-in. Not the real SDK.
package com.google.firebase.auth;

public class AuthCredential {
    /** "password" or "facebook.com". */
    final String provider;
    /** The account email; for Facebook, null when the token is unknown. */
    final String email;
    /** The password (email credential only). */
    final String password;
    /** The display name the provider reports (Facebook only). */
    final String displayName;

    AuthCredential(String provider, String email, String password, String displayName) {
        this.provider = provider;
        this.email = email;
        this.password = password;
        this.displayName = displayName;
    }
}
