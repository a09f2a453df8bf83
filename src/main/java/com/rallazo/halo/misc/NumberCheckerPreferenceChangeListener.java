/*
 * Checks that a preference's new value is an integer within optional bounds. When the check fails
 * it rejects the change and shows a toast giving the reason. Each bound left at NOT_CHANGED_VALUE
 * is skipped, so the no-argument constructor accepts any integer.
 */
package com.rallazo.halo.misc;

import android.preference.Preference;
import android.widget.Toast;

import com.rallazo.halo.R;

public class NumberCheckerPreferenceChangeListener implements Preference.OnPreferenceChangeListener {

    /**
     * Sentinel meaning "no bound"; a bound passed in with exactly this value is treated as absent
     * too.
     */
    public static final int NOT_CHANGED_VALUE = 1235555;

    private int mMaxValue = NOT_CHANGED_VALUE;
    private int mMinValue = NOT_CHANGED_VALUE;

    public NumberCheckerPreferenceChangeListener() {}

    /**
     * Takes the maximum first, then the minimum.
     */
    public NumberCheckerPreferenceChangeListener(int maxValue, int minValue) {
        mMaxValue = maxValue;
        mMinValue = minValue;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        try {
            final int value = Integer.parseInt((String) newValue);

            // Bounds are inclusive: with a max of 10, the value 10 is accepted and 11 is rejected,
            // with the limit appended to the message.
            if (mMaxValue != NOT_CHANGED_VALUE && value > mMaxValue) {
                Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.value_to_high) + " " + mMaxValue, Toast.LENGTH_SHORT).show();
                return false;
            }

            if (mMinValue != NOT_CHANGED_VALUE && value < mMinValue) {
                Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.value_to_small) + " " + mMinValue, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        } catch (IllegalArgumentException e) {
            Toast.makeText(preference.getContext(), preference.getContext().getString(R.string.only_numbers), Toast.LENGTH_SHORT).show();
            return false;
        }
    }
}
