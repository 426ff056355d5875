/*
 * Hosts the signed-in screens in one container: each tab tap builds a new fragment and swaps it
 * in, while the score screen is pushed over the current tab so Back returns to it. Settings gets
 * this activity as its logout and ads listener, so sign-out and the ad-removal purchase are
 * handled here. Logging out ends the session and restarts at the login screen in a fresh task.
 */
package com.ixravel.humminggo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.signin.LoginActivity;
import com.ixravel.humminggo.fragments.FavoritesFragment;
import com.ixravel.humminggo.fragments.HummingFragment;
import com.ixravel.humminggo.fragments.ScoresFragment;
import com.ixravel.humminggo.fragments.SettingsFragment;
import com.ixravel.humminggo.fragments.WorkScoreFragment;
import com.ixravel.humminggo.model.Song;
import com.ixravel.humminggo.util.PreferenceUtils;
import com.ixravel.humminggo.util.UserSession;
import com.ixravel.humminggo.views.AlertDialogs;

import ads.AdService;

/**
 * The signed-in home: Humming, Scores, Favorites and Settings tabs over one container, and the
 * score screen opened from a recording or a saved score.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        SettingsFragment.LogoutListener, SettingsFragment.AdsListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.tab_humming).setOnClickListener(this);
        findViewById(R.id.tab_scores).setOnClickListener(this);
        findViewById(R.id.tab_favorites).setOnClickListener(this);
        findViewById(R.id.tab_settings).setOnClickListener(this);
        // Only a fresh start adds the first tab; after recreation the fragment manager restores
        // the container's fragment itself.
        if (savedInstanceState == null)
            showFragment(new HummingFragment(), false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_humming:
                showFragment(new HummingFragment(), false);
                break;
            case R.id.tab_scores:
                showFragment(new ScoresFragment(), false);
                break;
            case R.id.tab_favorites:
                showFragment(new FavoritesFragment(), false);
                break;
            case R.id.tab_settings:
                // A new SettingsFragment is made on each tap, so both listeners are set again
                // before it is shown.
                SettingsFragment settings = new SettingsFragment();
                settings.setLogoutListener(this);
                settings.setAdsListener(this);
                showFragment(settings, false);
                break;
            default:
                break;
        }
    }

    // The score screen goes on the back stack, so Back leaves it for the tab it was opened from.
    private void showFragment(Fragment fragment, boolean stacked) {
        // Undoes a score screen left on the back stack before the replace, so score screens never
        // pile up and a tab switch leaves nothing stale for Back.
        getSupportFragmentManager().popBackStackImmediate();
        if (stacked)
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).addToBackStack(null).commit();
        else
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
    }

    public void clearMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Opens the score screen on a new recording (song) or on a saved score file (path).
     */
    public void openScoreFragment(Song song, String path) {
        WorkScoreFragment fragment = new WorkScoreFragment();
        fragment.setRecordedInfo(song);
        // A null path becomes an empty string, so the fragment always receives a non-null value.
        fragment.setPendingFilePath(path == null ? "" : path);
        showFragment(fragment, true);
    }

    @Override
    public void onLogout() {
        // Signs out of both Firebase and Facebook and drops the cached user before leaving, so the
        // login screen starts with no session.
        FirebaseAuth.getInstance().signOut();
        LoginManager.getInstance().logOut();
        UserSession.getInstance().user = null;
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes this activity, so Back from the login screen cannot return to
        // the signed-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onAdsRequest(SettingsFragment frag) {
        // Only a successful purchase stores pref_admob_on and refreshes the settings screen; a
        // failed one shows a dialog and changes nothing.
        if (AdService.purchaseAdRemoval(this)) {
            PreferenceUtils.setBoolean(this, "pref_admob_on", true);
            frag.updateAdsVisibility();
        } else {
            AlertDialogs.show(this, "Ads", "The purchase to remove ads did not go through.");
        }
    }
}
