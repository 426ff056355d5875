/*
 * Builds the settings screen, routing each row's click through one switch in onClick that opens
 * another activity, shows a dialog or hands off to a listener. The ads and logout actions depend
 * on listeners the host sets through setAdsListener and setLogoutListener; if none is set, the ads
 * click or the logout confirmation does nothing. The language picker and the change-password row
 * rely on state prepared in onCreateView: the languages array loaded from resources, and a
 * visibility decided from the signed-in account's provider.
 */
package com.ixravel.humminggo.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.ixravel.humminggo.R;
import com.ixravel.humminggo.activity.MainActivity;
import com.ixravel.humminggo.activity.settings.AboutActivity;
import com.ixravel.humminggo.activity.settings.ChangePasswordActivity;
import com.ixravel.humminggo.activity.settings.EditProfileActivity;
import com.ixravel.humminggo.activity.settings.PrivacyActivity;
import com.ixravel.humminggo.util.AppPreferences;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;

import lib.rate.dialog.RateApp;

public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    MainActivity activity;

    private AdsListener adsListener;
    private View adsView;

    /**
     * Index into languages of the choice checked when the dialog opens. It changes only when the
     * dialog's Ok button is pressed, and it lives only as long as this fragment instance.
     */
    private int selectedLanguage = 0;
    private String[] languages;

    private LogoutListener logoutListener;

    /**
     * Optional; while null, tapping the ads row does nothing.
     */
    public void setAdsListener(AdsListener listener) {
        adsListener = listener;
    }

    public interface AdsListener {
        void onAdsRequest(SettingsFragment frag);
    }

    public void setLogoutListener(LogoutListener listener) {
        logoutListener = listener;
    }

    public interface LogoutListener {
        void onLogout();
    }

    /**
     * Hides the ads row when the "pref_admob_on" preference is true, and shows it when the
     * preference is false or unset. It returns early until onCreateView has found the row, so a
     * call before the view exists has no effect. onCreateView calls it once for the initial state,
     * and being public it can be called again after the preference changes.
     */
    public void updateAdsVisibility() {
        if (adsView == null) {
            return;
        }
        AppPreferences preferences = AppPreferences.getInstance();
        if (preferences.getBoolean("pref_admob_on", false)) {
            adsView.setVisibility(View.GONE);
        } else {
            adsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.settings_profile:
                intent = new Intent(getActivity(), EditProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_changepassword:
                intent = new Intent(getActivity(), ChangePasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_language:
                if(getActivity() == null) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // No item listener is set, so tapping a language only moves the check mark; the
                // choice is read from the list view when Ok is pressed.
                builder.setSingleChoiceItems(languages, selectedLanguage, null);
                builder.setTitle("Please select languages...");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        AlertDialog alert = (AlertDialog)dialog;
                        ListView listView = alert.getListView();
                        // Cancel, or any other way of dismissing the dialog, leaves
                        // selectedLanguage as it was.
                        selectedLanguage = listView.getCheckedItemPosition();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    }
                });
                AlertDialog alert= builder.create();
                alert.show();
                break;
            case R.id.settings_ads:
                // The fragment passes itself, so the listener's handler receives this instance.
                if (adsListener != null) {
                    adsListener.onAdsRequest(this);
                }
                break;
            case R.id.settings_about:
                intent = new Intent(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_rateapp:
                // Uses the field set in onCreateView rather than calling getActivity() again.
                RateApp.rateNow(activity);
                break;
            case R.id.settings_privacy:
                intent = new Intent(getActivity(), PrivacyActivity.class);
                startActivity(intent);
                break;
            case R.id.settings_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Returns without a dialog when the fragment is not attached. Confirming dismisses the dialog
     * before calling the logout listener; cancel only dismisses.
     */
    private void showLogoutDialog() {
        if(getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Log Out")
                .setMessage("Are you sure you want to log out?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (logoutListener != null) {
                            logoutListener.onLogout();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, null);

        activity = (MainActivity) getActivity();

        // Sets up the rate helper on every view creation, before the rate row can be clicked.
        RateApp.init(new RateApp.Config(0, 1));
        
        view.findViewById(R.id.settings_profile).setOnClickListener(this);
        View changepassword = view.findViewById(R.id.settings_changepassword);
        changepassword.setOnClickListener(this);
        view.findViewById(R.id.settings_language).setOnClickListener(this);
        view.findViewById(R.id.settings_rhythms).setOnClickListener(this);
        adsView = view.findViewById(R.id.settings_ads);
        adsView.setOnClickListener(this);
        view.findViewById(R.id.settings_about).setOnClickListener(this);
        view.findViewById(R.id.settings_rateapp).setOnClickListener(this);
        view.findViewById(R.id.settings_privacy).setOnClickListener(this);
        view.findViewById(R.id.settings_logout).setOnClickListener(this);

        // Loaded here because the language dialog in onClick shows this array as its choices and
        // selectedLanguage indexes into it.
        this.languages = getActivity().getResources().getStringArray(R.array.languages);

        updateAdsVisibility();

        // Accounts signed in through Facebook or Google have no password to change
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // With no signed-in user, the change-password row keeps the visibility given by the
        // layout.
        if (user != null) {
            String providerId = "";
            // Only the last entry of the provider list survives this loop, so it alone decides.
            // For example, a list ending in an id containing "google" hides the row even if an
            // earlier entry is a password provider.
            for (UserInfo profile : user.getProviderData()) {
                providerId = profile.getProviderId();
            }
            if (providerId.length() > 0 && (providerId.contains("facebook") || providerId.contains("google"))) {
                changepassword.setVisibility(View.GONE);
            } else {
                changepassword.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }
}
