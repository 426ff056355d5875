// Stand-in for Firebase Auth's SignInMethodQueryResult. Not the real SDK.
package com.google.firebase.auth;

import java.util.List;

public interface SignInMethodQueryResult {
    /** The sign-in methods linked to the email ("password", "facebook.com"); empty if none. */
    List<String> getSignInMethods();
}
