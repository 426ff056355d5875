/*
 * Shows the splash layout, makes sure storage and audio permissions are granted, and after a
 * two-second delay opens LoginActivity. Before opening it, it copies bundled assets into a
 * HummingGo folder under ExternalStorage.getBaseDirectory(). onCreate either starts the timer
 * directly or leaves that to onRequestPermissionsResult once the user answers the permission
 * prompt. The timer task fires on the Timer's own thread and posts proceedToLogin to the UI
 * thread, which runs copyDataAssets, then copyRhythmAssets, then starts login and finishes. The
 * timer field is the only state shared between those paths and onDestroy, which cancels it.
 */
package com.ixravel.humminggo.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.humminggo.HummingGoApplication;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.signin.LoginActivity;
import app.storage.ExternalStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {

    /**
     * Set by startSplashTimer and left null while permissions are still pending, which is why
     * onDestroy checks it before cancelling.
     */
    public Timer timer;

    // Initializing list of permissions required for this app
    private static final String[] requiredPermissions = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,

            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS,

            Manifest.permission.READ_PHONE_STATE
    };

    /**
     * Checks for specific permission
     */
    private boolean hasPermission(String permission) {

        // Context.checkSelfPermission exists from API 23 on. This class reaches it only after the
        // SDK check in requestPermissionsIfNeeded, or from a permission result, which only follows
        // a request on API 23 and up.
        return this.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Both storage permissions must be granted; one of them alone counts as missing.
     */
    private boolean hasStoragePermissions() {
        return hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private boolean hasPhonePermission() {
        return hasPermission(Manifest.permission.READ_PHONE_STATE);
    }

    private boolean hasAudioPermissions() {
        return hasPermission(Manifest.permission.RECORD_AUDIO) &&
                hasPermission(Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    /**
     * Reads up to 1024 bytes at a time until read returns -1; a 2500-byte asset is written as
     * 1024, 1024 and 452 bytes. Neither stream is closed here, so the caller closes both.
     */
    public void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = is.read(buffer)) != -1)
            os.write(buffer, 0, len);
    }

    /**
     * Schedules a single run of proceedToLogin 2000 ms from now. The TimerTask runs on the Timer's
     * background thread, so it hops to the UI thread with runOnUiThread, because proceedToLogin
     * starts an activity and finishes this one.
     */
    public void startSplashTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        proceedToLogin();
                    }
                });
            }
        };
        timer = new Timer();
        timer.schedule(task, 2000);
    }

    /**
     * Both copies run synchronously on the UI thread before the intent is sent, so the files are
     * in place by the time LoginActivity starts. finish takes the splash off the back stack, so
     * pressing back from login does not return here.
     */
    public void proceedToLogin() {
        copyDataAssets();
        copyRhythmAssets();

        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Copies each entry of the flat "data" asset folder into HummingGo/data, overwriting files of
     * the same name. An error listing the folder skips the loop entirely, and an error on one file
     * skips only that file.
     */
    public void copyDataAssets() {
        AssetManager assetManager = getAssets();
        String[] files = null;

        InputStream in = null;
        OutputStream out = null;

        // Data assets are copied only when dataAssetsCopied() returns false; rhythm assets are
        // copied on every launch.
        if (HummingGoApplication.dataAssetsCopied() == false) {

            File outFile = null;

            // File.mkdir makes one level only and just returns false if the folder exists, so the
            // HummingGo parent has to be made before data, score and Midi; the result is not
            // checked.
            File dir = new File(ExternalStorage.getBaseDirectory(), "HummingGo");
            dir.mkdir();

            File dataDir = new File(dir.getPath(), "data");
            dataDir.mkdir();

            File scoreDir = new File(dir.getPath(), "score");
            scoreDir.mkdir();

            File midiDir = new File(dir.getPath(), "Midi");
            midiDir.mkdir();

            try {
                // On failure files stays null, and the null check below skips copying.
                files = assetManager.list("data");
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (files != null)
                for (String file : files) {
                    in = null;
                    out = null;
                    try {
                        in = assetManager.open("data/"+file);
                        // This resolves to the same folder as dataDir above, built from the path
                        // string instead.
                        outFile = new File(ExternalStorage.getBaseDirectory() + "/HummingGo/data/" + file);
                        out = new FileOutputStream(outFile);
                        copyStream(in, out);
                    } catch(IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Each stream is closed in its own try, so a failure closing the input
                        // still lets the output close.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
        }
    }

    /**
     * Copies a two-level asset tree: each entry under "rhythms" is treated as a folder and
     * recreated as HummingGo/rhythms/<entry>, and every file listed inside it is copied there,
     * overwriting. AssetManager.list on an entry with no children returns an empty array, so such
     * an entry yields only an empty folder.
     */
    public void copyRhythmAssets() {
        AssetManager assetManager = getAssets();
        InputStream in = null;
        OutputStream out = null;

        String[] elements = null;
        String[] files = null;

        // appDir itself is not created here, so the rhythms mkdir relies on the HummingGo folder
        // already existing, as copyDataAssets makes it when it copies.
        File appDir = new File(ExternalStorage.getBaseDirectory(), "HummingGo");

        File dir = new File(appDir.getPath(), "rhythms");
        dir.mkdir();

        try {
            elements = assetManager.list("rhythms");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (elements != null)
            for (String elem : elements) {
                File rhythmDir = new File(ExternalStorage.getBaseDirectory() + "/HummingGo/rhythms", elem);
                rhythmDir.mkdir();

                try {
                    files = assetManager.list("rhythms/" + elem);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Cleared so a failed listing does not reuse the file names of the previous
                    // element.
                    files = null;
                }

                if (files != null)
                    for (String file : files) {
                        in = null;
                        out = null;
                        File outFile = null;
                        try {
                            in = assetManager.open("rhythms/" + elem + "/" + file);
                            // Built from the same parts as rhythmDir plus the file name, so it
                            // lands inside the folder just made.
                            outFile = new File(ExternalStorage.getBaseDirectory() + "/HummingGo/rhythms/" + elem + "/" + file);
                            out = new FileOutputStream(outFile);
                            copyStream(in, out);
                        } catch(IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (out != null) {
                                try {
                                    out.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
            }
    }

    /**
     * Request a list of permissions that are needed
     */
    public boolean requestPermissionsIfNeeded() {

        // If we are not on Marshmallow or up, permissions are granted when installing
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            // Returning true lets onCreate start the timer at once.
            return true;
        }

        // Otherwise request the permissions
        if (!hasStoragePermissions() || !hasAudioPermissions()) {
            // All five permissions are asked for, including phone state, though only storage and
            // audio gate the timer. Returning false tells onCreate not to start the timer;
            // onRequestPermissionsResult starts it after the user answers.
            this.requestPermissions(requiredPermissions, 1337);
            return false;
        }

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        // Attempt to request required permissions
        if (requestPermissionsIfNeeded()) {
            // When permissions are missing nothing further happens here, and progress waits on
            // onRequestPermissionsResult.
            startSplashTimer();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The request code is ignored; as in requestPermissionsIfNeeded, storage and audio are
        // required and phone state is not, so if either of those is denied the timer never starts.
        if (hasStoragePermissions() && hasAudioPermissions())
            startSplashTimer();
    }

    @Override
    protected void onDestroy() {
        // A splash left or rotated before the timer fires opens nothing; a new one starts its own.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
