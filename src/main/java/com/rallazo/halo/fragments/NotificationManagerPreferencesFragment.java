package com.rallazo.halo.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.rallazo.halo.R;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.RootCommandAsyncTask;

/**
 * Shows the notification manager options
 */
public class NotificationManagerPreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onViewCreated; onDestroyView relies on it being set there.
     */
    private SharedPreferences mPreferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The file name must be set before the preferences are added so they bind to the shared
        // file. The screen outlives a recreated view, so it is filled only once.
        getPreferenceManager().setSharedPreferencesName("shared_prefs_1");
        if (getPreferenceScreen() == null) addPreferencesFromResource(R.xml.notification_manager_preferences);

        mPreferences = getPreferenceManager().getSharedPreferences();
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        mPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys that are not listed leave action at -1, so no broadcast is sent.
        int action = -1;

        switch (key) {
            case "halo_hide_heads_up":
                action = 0;
                break;
            case "halo_show_on_going":
                action = 1;
                break;
            case "halo_grouped_notifications_strategy":
                action = 2;
                break;
            case "halo_notification_priority_min":
                action = 3;
                break;
            case "halo_notification_priority_max":
                action = 4;
                break;
            case "halo_show_only_messages":
                action = 5;
                break;
        }

        Intent intent = null;

        switch (action) {
            case 0:
                intent = new Intent("update_halo_state");
                // Heads-up notifications are turned off globally only while both the hide option
                // and Halo are enabled. Any other change to this key writes 1 and turns them back
                // on.
                if (PreferenceHelper.shouldHideHeadsUpNotifications(getActivity())
                        && PreferenceHelper.isHaloEnabled(getActivity())) {
                    new RootCommandAsyncTask(getActivity(), "settings put global heads_up_notifications_enabled 0")
                            .execute();
                } else {
                    new RootCommandAsyncTask(getActivity(), "settings put global heads_up_notifications_enabled 1")
                            .execute();
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // The remaining notification options all share a single broadcast action.
                intent = new Intent("update_notifications");
                break;
        }

        if (intent != null) {
            getActivity().sendBroadcast(intent);
        }

    }
}
