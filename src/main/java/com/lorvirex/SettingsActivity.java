/*
 * Shows the settings screen by putting a SettingsFragment into the window's content area through
 * the framework fragment manager, which SettingsTest looks it up from.
 */
package com.lorvirex;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts SettingsFragment, opened from MainActivity's options menu.
 */
public class SettingsActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreate the framework restores the fragment it already holds, so replacing it
        // again would only build a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
