package com.ixravel.humminggo;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;

import com.ixravel.humminggo.firebasedb.User;
import com.ixravel.humminggo.util.PreferenceUtils;
import com.ixravel.humminggo.util.ScoreDatabase;
import com.ixravel.humminggo.util.UserSession;

import java.io.File;

import app.chart.ChartPainter;
import app.storage.ExternalStorage;

/**
 * The application object: holds the score database, loads the music font for the chart engine
 * and answers the signed-in user's name and email from UserSession.
 */
public class HummingGoApplication extends Application {

    private static final String TAG = "HummingGoApplication";
    // Set once the data assets have been copied to HummingGo/data.
    private static final String KEY_DATA_COPIED = "isDataCopied";

    private static HummingGoApplication instance = null;

    private ScoreDatabase scoreDatabase = null;

    public static HummingGoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // The chart draws its glyphs (U+F0xx) with this font.
        try {
            Typeface musicFont = Typeface.createFromAsset(getAssets(), "fonts/music.ttf");
            ChartPainter.setTypefaces(musicFont, musicFont, musicFont);
        } catch (RuntimeException e) {
            Log.e(TAG, "music font not loaded", e);
        }
    }

    public synchronized ScoreDatabase getScoreDatabase() {
        if (scoreDatabase == null) {
            scoreDatabase = new ScoreDatabase(this);
        }
        return scoreDatabase;
    }

    /**
     * True when an earlier launch already copied the data assets and their folder is still there.
     * The first call that answers false records the copy as done, since the caller copies then.
     */
    public static boolean dataAssetsCopied() {
        boolean copied = PreferenceUtils.getBoolean(instance, KEY_DATA_COPIED)
                && new File(ExternalStorage.getBaseDirectory() + "/HummingGo/data").isDirectory();
        if (!copied) {
            PreferenceUtils.setBoolean(instance, KEY_DATA_COPIED, true);
        }
        return copied;
    }

    public static String getRhythmsPath() {
        return ExternalStorage.getBaseDirectory() + "/HummingGo/rhythms";
    }

    public static String getUserEmail() {
        User user = UserSession.getInstance().user;
        return (user == null || user.email == null) ? "" : user.email;
    }

    public static String getUserName() {
        User user = UserSession.getInstance().user;
        return (user == null || user.name == null) ? "" : user.name;
    }
}
