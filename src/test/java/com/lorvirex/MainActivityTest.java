/*
 * Robolectric tests of MainActivity's screen: the price fields and title drawn from the shared
 * app's series, the background colour picked by the "color" setting and by the trend, the settings
 * menu item, and the button that asks the system to make MyWallpaperService the live wallpaper.
 * Each test builds its own activity and pauses it at the end.
 */
package com.lorvirex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final TestApp mApp = TestApp.get();

    @Test
    public void showsWhatItFetchesWhenNothingIsCachedAndItsMenuOpensTheSettings() {
        // With the shared series emptied there is nothing to show, so the activity must fetch, and
        // await waits for that reply before the fields are read.
        mApp.getPrices().clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mApp.replies.await(1);
        MainActivity activity = controller.get();

        // Each field is the app's value as dollars with two decimals, so 2300.5 reads "$2300.50".
        assertEquals(String.format("$%.2f", mApp.getCurrentPrice()), text(activity, R.id.current));
        assertEquals(String.format("$%.2f", mApp.getMin()), text(activity, R.id.min));
        assertEquals(String.format("$%.2f", mApp.getMax()), text(activity, R.id.max));
        assertEquals(String.format("$%.2f", mApp.getChangePrice()), text(activity, R.id.change));
        // With the default settings the title holds the app name, the pair ETH and the period 1D.
        assertEquals("LorviRex (ETH/1D)", activity.getTitle().toString());
        // The default "color" setting gives a blue background whatever the trend.
        assertEquals(activity.getResources().getColor(R.color.blue), background(activity));

        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause();
    }

    @Test
    public void trendColourIsGreenWhenTheChangeIsUpOrZeroAndRedWhenDown() {
        // Colour "6" makes the background follow the trend of the series.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("color", "6").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        mApp.getPrices().clear();
        // The series 20.0 then 10.0 ends 10 lower, so the change is down and the background red.
        mApp.getPrices().addAll(asList(20.0, 10.0));
        // Posting DataRetrievedEvent makes the activity redraw from the list as it now stands,
        // with no fetch.
        EventBus.getDefault().post(new DataRetrievedEvent());
        assertEquals(activity.getResources().getColor(R.color.red), background(activity));

        // 20.0 then 20.0 gives a change of zero, which counts as up and turns the background
        // green.
        mApp.getPrices().set(1, 20.0);
        EventBus.getDefault().post(new DataRetrievedEvent());
        assertEquals(activity.getResources().getColor(R.color.green), background(activity));
        controller.pause();
    }

    @Test
    public void setButtonAsksForThisLiveWallpaperAndHidesOnceItIsSet() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ComponentName wallpaper = new ComponentName(mApp, MyWallpaperService.class);

        activity.findViewById(R.id.set_button).performClick();
        // The button starts the system picker for a result, with MyWallpaperService named as the
        // live wallpaper to preview.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(wallpaper, intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // setWallpaperComponent is a hidden API, so it is called by reflection, after granting the
        // permission Robolectric checks for it.
        shadowOf(mApp).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        ReflectionHelpers.callInstanceMethod(WallpaperManager.getInstance(mApp), "setWallpaperComponent",
                ClassParameter.from(ComponentName.class, wallpaper));
        // The button's visibility is expected to be decided on resume, so the activity is paused
        // and resumed after the wallpaper changes.
        controller.pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.set_button).getVisibility());
        controller.pause();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int background(MainActivity activity) {
        // The root view's background must be a ColorDrawable, or this cast throws
        // ClassCastException.
        return ((ColorDrawable) activity.findViewById(R.id.root).getBackground()).getColor();
    }
}
