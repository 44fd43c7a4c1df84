/*
 * Builds the settings screen from the prefs resource and attaches change listeners to its
 * preferences. Changing the cryptocurrency, currency, timeline or source choice commits the new
 * value at once and posts a DataRefreshEvent. Changing price, scale or tint shows a toast saying
 * the change appears only in the wallpaper. The stroke and fill checkboxes re-check each other, so
 * unchecking one leaves the other on.
 */
package com.lorvirex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

public class SettingsFragment extends PreferenceFragment {

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);

        // Same default preferences the wallpaper reads, so values committed here reach it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        setRefreshTrigger("cryptocurrency");
        setRefreshTrigger("currency");
        setRefreshTrigger("timeline");
        setRefreshTrigger("source");

        Preference.OnPreferenceChangeListener wallpaperOnlyListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Toast.makeText(getActivity(), "Changes only visible in wallpaper, not app",
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        };

        findPreference("price").setOnPreferenceChangeListener(wallpaperOnlyListener);
        findPreference("scale").setOnPreferenceChangeListener(wallpaperOnlyListener);
        findPreference("tint").setOnPreferenceChangeListener(wallpaperOnlyListener);

        final CheckBoxPreference stroke = (CheckBoxPreference) findPreference("stroke");
        final CheckBoxPreference fill = (CheckBoxPreference) findPreference("fill");

        stroke.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unchecking stroke forces fill on, so the chart never has both its line and its
                // fill turned off.
                if (!(Boolean) newValue) {
                    fill.setChecked(true);
                }
                return true;
            }
        });

        fill.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!(Boolean) newValue) {
                    stroke.setChecked(true);
                }
                return true;
            }
        });
    }

    /**
     * Every preference key passed here must exist in the resource, because the result of
     * findPreference is used without a check.
     */
    private void setRefreshTrigger(final String name) {
        Preference pref = findPreference(name);
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Committed before the event is posted because the framework stores the value only
                // after this listener returns true, so a subscriber that reads the preference
                // while handling the event would otherwise see the old value.
                prefs.edit().putString(name, newValue.toString()).commit();
                EventBus.getDefault().post(new DataRefreshEvent());
                return true;
            }
        });
    }
}
