// Stand-in for the Facebook SDK's AccessToken. The stand-in knows one local Facebook account, whose
// email and name are the public static fields below (tests may set them). Not the real SDK.
package com.facebook;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class AccessToken {
    /** The email of the stand-in's Facebook account. */
    public static String standInEmail = "facebook.user@example.com";
    /** The display name of the stand-in's Facebook account. */
    public static String standInName = "Facebook User";

    private static final Map<String, AccessToken> issued = new HashMap<>();

    private final String token;
    private final String userEmail;
    private final String userName;
    final Set<String> permissions;

    private AccessToken(String token, String userEmail, String userName, Set<String> permissions) {
        this.token = token;
        this.userEmail = userEmail;
        this.userName = userName;
        this.permissions = permissions;
    }

    /** What the Facebook login screen hands back: a new token for the stand-in account. */
    public static synchronized AccessToken issue(Collection<String> permissions) {
        Set<String> granted = new HashSet<>(permissions);
        granted.add("public_profile");
        AccessToken t = new AccessToken("fb-" + UUID.randomUUID(), standInEmail, standInName, granted);
        issued.put(t.token, t);
        return t;
    }

    /** The token this string names if the stand-in issued it, else null (as Facebook's check would reject it). */
    public static synchronized AccessToken find(String token) {
        return issued.get(token);
    }

    public String getToken() {
        return token;
    }

    /** The email of the account the token was issued for. */
    public String getUserEmail() {
        return userEmail;
    }

    /** The name of the account the token was issued for. */
    public String getUserName() {
        return userName;
    }
}
