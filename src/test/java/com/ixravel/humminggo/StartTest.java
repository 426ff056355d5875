/*
 * Drives SplashActivity under Robolectric through three permission outcomes: all five granted
 * before it starts, only phone state denied in the result callback, and nothing granted. The first
 * two tests poll the main looper until the splash finishes and then check that it started
 * LoginActivity; the first also checks the folders and the rhythm file it leaves in external
 * storage. The third checks that, without grants, the splash only asks and does not move on.
 */
package com.ixravel.humminggo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.storage.ExternalStorage;

import com.ixravel.humminggo.activity.SplashActivity;
import com.ixravel.humminggo.activity.signin.LoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Order matters: the second test grants the first four and marks the fifth, READ_PHONE_STATE,
     * as denied, and the third compares the requested array element by element.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.READ_PHONE_STATE};

    @Test
    public void splashWithGrantsMakesTheFoldersCopiesTheRhythmsAndOpensLogin() throws Exception {
        // Granted before setup, so the splash already holds every permission when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Up to 100 rounds of 50 ms, about five seconds; idling the main looper each round runs
        // whatever the splash has posted to it by then.
        for (int t = 0; t < 100 && !splash.isFinishing(); t++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        File root = new File(ExternalStorage.getBaseDirectory(), "HummingGo");
        // One directory per rhythm meter under the app root, plus data, score and Midi; the 4/4
        // meter is checked through the file copied into it.
        for (String folder : new String[]{"data", "score", "Midi", "rhythms/2_4", "rhythms/3_4", "rhythms/6_8", "rhythms/9_8"})
            assertTrue(folder, new File(root, folder).isDirectory());
        assertTrue(new File(root, "rhythms/4_4/pop_4_4.msf").isFile());
    }

    @Test
    public void splashGoesOnToLoginWhenOnlyPhoneStateIsDenied() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Only the first four are granted to the application, and the result array matches: 0 is
        // PERMISSION_GRANTED and -1 PERMISSION_DENIED for phone state.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(java.util.Arrays.copyOf(PERMISSIONS, 4));
        splash.onRequestPermissionsResult(1337, PERMISSIONS, new int[]{0, 0, 0, 0, -1});
        for (int t = 0; t < 100 && !splash.isFinishing(); t++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashWithoutGrantsAsksForThemAndWaits() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertArrayEquals(PERMISSIONS, shadowOf(splash).getLastRequestedPermission().requestedPermissions);
        // Waits 2300 ms before running posted work once, long enough that a splash timer would
        // already have fired and started the next screen.
        Thread.sleep(2300);
        ShadowLooper.idleMainLooper();
        // only the system's permission screen was opened, not LoginActivity
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash).getNextStartedActivity().getAction());
        // The permission request was the only activity started; a second read of the queue returns
        // null.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
