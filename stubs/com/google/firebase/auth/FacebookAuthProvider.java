// Stand-in for Firebase Auth's FacebookAuthProvider: turns a token issued by the Facebook stand-in
// into that Facebook account's credential. Not the real SDK.
package com.google.firebase.auth;

import com.facebook.AccessToken;

public class FacebookAuthProvider {
    private FacebookAuthProvider() {
    }

    /** A token the Facebook stand-in did not issue gives a credential that sign-in rejects. */
    public static AuthCredential getCredential(String accessToken) {
        AccessToken token = AccessToken.find(accessToken);
        return new AuthCredential(FirebaseAuth.FACEBOOK, token == null ? null : token.getUserEmail(), null,
                token == null ? null : token.getUserName());
    }
}
