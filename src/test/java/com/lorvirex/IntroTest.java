/*
 * Robolectric tests of the first-run intro: IntroActivity's three-page pager, driven by its Next
 * and Skip buttons, and MainActivity starting the intro until the "intro" preference is true. Both
 * ways of leaving the intro must finish the activity and write that preference, and the second
 * test relies on Skip having written it before a new MainActivity looks at it.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(TestApp.get());

    @Test
    public void nextWalksTheThreePagesAndStartClosesTheIntro() {
        // Turned once: the pages the framework brings back keep their title and screenshot.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().recreate().get();
        TextView title = intro.findViewById(R.id.title);
        assertTrue(title.getText().toString().startsWith("Track BTC/ETH/LTC prices"));
        assertNotNull(((ImageView) intro.findViewById(R.id.image)).getDrawable());
        ViewPager pager = intro.findViewById(R.id.pager);
        Button next = intro.findViewById(R.id.next);

        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        // Skip shows on the middle page and is gone on the last, where Next reads "Start".
        assertEquals(View.VISIBLE, intro.findViewById(R.id.skip).getVisibility());
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, intro.findViewById(R.id.skip).getVisibility());
        assertEquals("Start", next.getText().toString());

        // A click on the last page finishes the intro instead of turning the page, and records it
        // as seen.
        next.performClick();
        assertTrue(intro.isFinishing());
        assertTrue(mPreferences.getBoolean("intro", false));
    }

    @Test
    public void mainActivityOpensTheIntroUntilSkipRecordsIt() {
        // While "intro" is not yet true, setting up MainActivity starts IntroActivity.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(IntroActivity.class.getName(),
                shadowOf(first.get()).getNextStartedActivity().getComponent().getClassName());
        first.pause();

        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.skip).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(mPreferences.getBoolean("intro", false));

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // With "intro" recorded, the new MainActivity starts nothing, so the next started activity
        // is null.
        assertNull(shadowOf(second.get()).getNextStartedActivity());
        second.pause();
    }
}
