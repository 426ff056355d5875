// Stand-in for Firebase Auth's FirebaseUser: one account of the auth stand-in's in-process store.
// Not the real SDK.
package com.google.firebase.auth;

import com.google.android.gms.tasks.LocalTask;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUser {
    final String uid;
    final String email;
    final String displayName;
    /** Null when the account has no password (Facebook only). */
    String password;
    /** Linked providers in the order they were added: "password", "facebook.com". */
    final List<String> providers = new ArrayList<>();

    FirebaseUser(String uid, String email, String displayName, String password, String provider) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.password = password;
        providers.add(provider);
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Null for accounts made with email and password. */
    public String getDisplayName() {
        return displayName;
    }

    /** A "firebase" entry first, then one entry per linked provider. */
    public List<? extends UserInfo> getProviderData() {
        List<UserInfo> data = new ArrayList<>();
        data.add(() -> "firebase");
        synchronized (FirebaseAuth.getInstance()) {
            for (String p : providers) data.add(() -> p);
        }
        return data;
    }

    /** Fails unless the credential is this account's: same email and password, or its Facebook account. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        return LocalTask.completeLater(null, FirebaseAuth.getInstance().checkReauthentication(this, credential));
    }

    /** Fails for a password shorter than 6 characters or an account no longer in the store. */
    public Task<Void> updatePassword(String newPassword) {
        return LocalTask.completeLater(null, FirebaseAuth.getInstance().changePassword(this, newPassword));
    }
}
