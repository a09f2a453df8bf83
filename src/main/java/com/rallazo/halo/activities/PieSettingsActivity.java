package com.rallazo.halo.activities;

import android.support.v7.app.AppCompatActivity;

// PLACEHOLDER: compile-only until the screens issue lands.
public class PieSettingsActivity extends AppCompatActivity {

}
