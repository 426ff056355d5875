package com.ixravel.humminggo.util;

import android.content.SharedPreferences;

import com.ixravel.humminggo.HummingGoApplication;

/**
 * The app's settings (for example "pref_admob_on") without a Context at hand: the same file as
 * PreferenceUtils, opened through the application.
 */
public class AppPreferences {

    private static AppPreferences instance = null;

    private final SharedPreferences preferences;

    private AppPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static synchronized AppPreferences getInstance() {
        if (instance == null) {
            instance = new AppPreferences(PreferenceUtils.getPreferences(HummingGoApplication.getInstance()));
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }
}
