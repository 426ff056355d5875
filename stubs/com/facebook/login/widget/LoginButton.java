// Stand-in for the Facebook SDK's LoginButton: a click logs in the stand-in's one Facebook account
// (see AccessToken.standInEmail) and answers the registered callback. Not the real SDK.
package com.facebook.login.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginButton extends Button {
    private final List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        super(context);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setReadPermissions(String... permissions) {
        readPermissions.clear();
        readPermissions.addAll(Arrays.asList(permissions));
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Runs any click listener, then answers the callback on the main looper with onSuccess. */
    @Override
    public boolean performClick() {
        super.performClick();
        FacebookCallback<LoginResult> cb = callback;
        if (cb != null) {
            AccessToken token = AccessToken.issue(readPermissions);
            new Handler(Looper.getMainLooper()).post(() -> cb.onSuccess(new LoginResult(token)));
        }
        return true;
    }
}
