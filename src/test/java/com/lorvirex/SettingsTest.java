/*
 * Robolectric tests of the settings screen's change listeners, called straight as a preference
 * calls them on a user's pick: a data setting is saved and refetched at once, stroke and fill
 * can't both be off, and drawing-only settings show a toast saying where they take effect.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final TestApp mApp = TestApp.get();
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);

    @Test
    public void aDataSettingIsSavedAndRefetchedAtOnce() {
        PreferenceFragment settings = open();

        // Preference's own saving does not run when the listener is called straight, so finding
        // "BTC" saved shows that the listener stores the value itself.
        assertTrue(change(settings, "cryptocurrency", "BTC"));
        assertEquals("BTC", mPreferences.getString("cryptocurrency", ""));
        mApp.replies.await(1);
        // The refetch's query names the new cryptocurrency.
        assertTrue(AppTest.logged("fsym=BTC&"));
    }

    @Test
    public void strokeAndFillCannotBothBeOffAndDrawingSettingsSayWhereTheyShow() {
        PreferenceFragment settings = open();
        CheckBoxPreference fill = (CheckBoxPreference) settings.findPreference("fill");
        // Fill is turned off first, so turning stroke off as well would leave neither on.
        fill.setChecked(false);

        assertTrue(change(settings, "stroke", false));
        // The listener still accepts stroke off, but it turns fill back on.
        assertTrue(fill.isChecked());

        assertTrue(change(settings, "tint", true));
        assertEquals("Changes only visible in wallpaper, not app", ShadowToast.getTextOfLatestToast());
    }

    /**
     * What a preference does when the user picks a value: asks its change listener.
     */
    private static boolean change(PreferenceFragment settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        // If the preference has no change listener, the getter returns null and this call throws
        // NullPointerException.
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static PreferenceFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // SettingsActivity puts its fragment into android.R.id.content, so that is where it is
        // looked up.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }
}
