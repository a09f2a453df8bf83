package com.rallazo.halo.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.rallazo.halo.fragments.NotificationManagerPreferencesFragment;

/**
 * Hosts the notification manager settings.
 */
public class NotificationManagerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new NotificationManagerPreferencesFragment())
                .commit();
    }
}
