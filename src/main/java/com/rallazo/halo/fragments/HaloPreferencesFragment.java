/*
 * Shows the main Halo preference screen, stored in the file named by
 * PreferenceHelper.SHARED_PREFS, and keeps its on/off switch in line with the stored state.
 * Turning Halo on is refused while UniqueControlsService.INSTANCE is null or overlay permission is
 * missing, and the matching dialog opens instead. The stored state is forced off when access is
 * missing at view creation and on every resume. The listener registered in onViewCreated and
 * removed in onDestroyView re-reads the stored state whenever that key changes.
 */
package com.rallazo.halo.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.rallazo.commons.AccessUtil;
import com.rallazo.halo.R;
import com.rallazo.halo.UniqueControlsService;
import com.rallazo.halo.activities.MainActivity;
import com.rallazo.halo.dialogs.NotificationListenerDialog;
import com.rallazo.halo.dialogs.SystemOverlayDialog;
import com.rallazo.halo.helper.BillingHelper;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.NumberCheckerPreferenceChangeListener;
import com.rallazo.halo.util.Utils;

/**
 * The main preference fragment
 * Where the user can start Halo and configure it
 */
public class HaloPreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name must be set before the XML is added, or the preferences bind to the
        // default preference file.
        getPreferenceManager().setSharedPreferencesName(PreferenceHelper.SHARED_PREFS);
        addPreferencesFromResource(R.xml.halo_preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        initPreferences();

        boolean notificationAccess = AccessUtil.hasNotificationAccess();
        boolean overlayPermission = AccessUtil.hasOverlayPermission();

        // Either missing access alone is enough to store Halo as off.
        if (!notificationAccess || !overlayPermission) {
            PreferenceHelper.setHaloEnabled(getActivity(), false);
        }
    }

    /**
     * Hooks the variable preferences
     */
    protected void initPreferences() {

        findPreference(PreferenceHelper.HALO_STATE)
                .setOnPreferenceChangeListener(((preference, newValue) -> {

                    boolean isEnabled = (Boolean) newValue;

                    if (isEnabled) {
                        // Returning false rejects the change, so the switch stays off while the
                        // dialog asks for what is missing.
                        if (UniqueControlsService.INSTANCE == null) {
                            new NotificationListenerDialog((AppCompatActivity) getActivity());
                            return false;
                        }

                        if (!AccessUtil.hasOverlayPermission()) {
                            new SystemOverlayDialog((AppCompatActivity) getActivity());
                            return false;
                        }

                        ((MainActivity) getActivity()).showInterstitial();
                    }

                    // Reached when switching off, or when switching on with both checks passed.
                    return true;
                }));

        // The inactive alpha value is checked by NumberCheckerPreferenceChangeListener with the
        // bounds 100 and 0.
        findPreference(PreferenceHelper.HALO_INACTIVE_ALPHA).setOnPreferenceChangeListener(
                new NumberCheckerPreferenceChangeListener(100, 0));

        // Without the full-version purchase these four entries stay visible but cannot be opened.
        if (!BillingHelper.isPurchased(getActivity(), "com.rallazo.halo.full_version")) {
            findPreference("notification_manager").setEnabled(false);
            findPreference("pinned_apps").setEnabled(false);
            findPreference("halo_colors").setEnabled(false);
            findPreference("halo_ninja_mode").setEnabled(false);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The switch is read back from storage, so a value written outside the switch, such as by
        // setHaloEnabled in onResume, shows on screen.
        if (key.equals(PreferenceHelper.HALO_STATE)) {
            ((SwitchPreference) findPreference(PreferenceHelper.HALO_STATE))
                    .setChecked(PreferenceHelper.isHaloEnabled(getActivity()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!Utils.hasHaloPermissions()) {
            PreferenceHelper.setHaloEnabled(getActivity(), false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onViewCreated, so a destroyed view gets no further
        // callbacks.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
