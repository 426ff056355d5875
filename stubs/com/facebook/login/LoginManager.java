// Stand-in for the Facebook SDK's LoginManager. Not the real SDK.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /** The stand-in keeps no Facebook session (each LoginButton click logs in afresh): nothing to clear. */
    public void logOut() {
    }
}
