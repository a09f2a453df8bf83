package com.rallazo.halo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rallazo.halo.fragments.PiePreferencesFragment;

/**
 * Hosts the pie settings.
 */
public class PieSettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PiePreferencesFragment())
                    .commit();
        }
    }
}
