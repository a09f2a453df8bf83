/*
 * Shows the notification manager screen from the shared Halo preference file and turns preference
 * changes into broadcasts to UniqueControlsService. A change to the heads-up option also runs a
 * root command setting the global heads_up_notifications_enabled value, which is 0 only when
 * hiding is on and Halo is enabled, and 1 otherwise. The notification filter keys send a different
 * update action. The change listener lives from onViewCreated to onDestroyView.
 */
package com.rallazo.halo.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.view.View;

import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.RootCommandAsyncTask;

/**
 * Shows the notification manager options
 */
public class NotificationManagerPreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept so onDestroyView unregisters from the same SharedPreferences object it registered on.
     */
    private SharedPreferences mPreferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The file name must be set before the preferences are added so they bind to the shared
        // file. The screen outlives a recreated view, so it is filled only once.
        getPreferenceManager().setSharedPreferencesName(PreferenceHelper.SHARED_PREFS);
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
        // Keys that are not listed leave the intent null, so no broadcast is sent.
        Intent intent = null;

        switch (key) {
            case PreferenceHelper.HALO_HIDE_HEADS_UP:
                intent = new Intent(UniqueControlsService.ACTION_UPDATE_HALO_STATE);
                // Both conditions are read fresh from storage: with hiding on but Halo off, the
                // command still writes 1, so heads-up notifications come back.
                if (PreferenceHelper.shouldHideHeadsUpNotifications(getActivity())
                        && PreferenceHelper.isHaloEnabled(getActivity())) {
                    new RootCommandAsyncTask(getActivity(), "settings put global heads_up_notifications_enabled 0")
                            .execute();
                } else {
                    new RootCommandAsyncTask(getActivity(), "settings put global heads_up_notifications_enabled 1")
                            .execute();
                }
                break;
            // Each of these keys changes which notifications are shown, and all of them send the
            // same notification update action.
            case PreferenceHelper.HALO_SHOW_ON_GOING_NOTIFICATIONS:
            case PreferenceHelper.HALO_GROUPED_NOTIFICATIONS_STRATEGY:
            case PreferenceHelper.HALO_NOTIFICATION_PRIORITY_MIN:
            case PreferenceHelper.HALO_NOTIFICATION_PRIORITY_MAX:
            case PreferenceHelper.HALO_SHOW_ONLY_MESSAGES:
                intent = new Intent(UniqueControlsService.ACTION_UPDATE_NOTIFICATIONS);
                break;
        }

        if (intent != null) {
            // getActivity() is used here, so a broadcast is only sent while the fragment is
            // attached to its activity.
            getActivity().sendBroadcast(intent);
        }

    }
}
