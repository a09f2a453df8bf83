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
import com.rallazo.halo.accessibility.GlobalActions;
import com.rallazo.halo.dialogs.AccessibilityServiceDialog;
import com.rallazo.halo.dialogs.NotificationListenerDialog;
import com.rallazo.halo.dialogs.SystemOverlayDialog;
import com.rallazo.halo.helper.PreferenceHelper;
import com.rallazo.halo.misc.NumberCheckerPreferenceChangeListener;

/**
 * The pie settings: the pie switch, its trigger and its look
 */
public class PiePreferencesFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String[] NUMBER_KEYS = {PreferenceHelper.PIE_TRIGGER_HEIGHT,
            PreferenceHelper.PIE_TRIGGER_WIDTH, PreferenceHelper.PIE_GAP, PreferenceHelper.PIE_ANGLE,
            PreferenceHelper.PIE_SPEED, PreferenceHelper.PIE_LONG_PRESS_TIME};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same file PreferenceHelper reads.
        getPreferenceManager().setSharedPreferencesName(PreferenceHelper.SHARED_PREFS);
        addPreferencesFromResource(R.xml.pie_preferences);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        // The listener service attaches the trigger, an overlay, and the pie performs its global
        // actions through the accessibility service, so it cannot be turned on while one is off.
        findPreference(PreferenceHelper.PIE_STATE).setOnPreferenceChangeListener((preference, newValue) -> {
            if ((Boolean) newValue && UniqueControlsService.INSTANCE == null) {
                new NotificationListenerDialog((AppCompatActivity) getActivity());
                return false;
            }
            if ((Boolean) newValue && !AccessUtil.hasOverlayPermission()) {
                new SystemOverlayDialog((AppCompatActivity) getActivity());
                return false;
            }
            if ((Boolean) newValue && !GlobalActions.isConnected()) {
                new AccessibilityServiceDialog((AppCompatActivity) getActivity());
                return false;
            }
            return true;
        });

        // PreferenceHelper parses these as numbers, so other text is refused.
        for (String key : NUMBER_KEYS) {
            findPreference(key).setOnPreferenceChangeListener(new NumberCheckerPreferenceChangeListener());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keeps the switch in step when the pie is switched by a broadcast.
        if (key.equals(PreferenceHelper.PIE_STATE)) {
            ((SwitchPreference) findPreference(PreferenceHelper.PIE_STATE))
                    .setChecked(PreferenceHelper.isPieEnabled(getActivity()));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
