// Stand-in for Firebase Auth's UserInfo: one provider entry of a user. Not the real SDK.
package com.google.firebase.auth;

public interface UserInfo {
    /** "firebase", "password" or "facebook.com". */
    String getProviderId();
}
