/*
 * Draws the live wallpaper into 360x640 WallpaperHost bitmaps and checks pixels and frame counts:
 * the background of the colour setting, where the price line sits for a scale setting, one redraw
 * per DataRetrievedEvent and per five-second tick, and no drawing once hidden and destroyed.
 */
package com.lorvirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private static final int WIDTH = 360;
    private static final int HEIGHT = 640;
    private final TestApp mApp = TestApp.get();

    @Test
    public void drawsTheSeriesRedrawsOnEachReplyAndStopsWhenHiddenOrDestroyed() {
        // Colour "5" paints a gold background, checked at the top centre.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("color", "5").commit();
        WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        List<Bitmap> frames = new WallpaperHost(engine, WIDTH, HEIGHT).frames;
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, frames.size());
        assertEquals(mApp.getResources().getColor(R.color.gold), frames.get(0).getPixel(WIDTH / 2, 2));
        // Scale "1" puts the chart in the middle third, max at its top and min at its bottom.
        double band = HEIGHT / 3;
        double last = band + band * (mApp.getMax() - mApp.getCurrentPrice()) / (mApp.getMax() - mApp.getMin());
        // The last price is drawn at the right edge, so the pixel two columns in on that row must
        // be the white line.
        assertEquals(Color.WHITE, frames.get(0).getPixel(WIDTH - 2, (int) last));

        EventBus.getDefault().post(new DataRetrievedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // The event causes one immediate redraw.
        assertEquals(2, frames.size());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Five seconds of looper time give one more frame, so the engine also redraws on a timer.
        assertEquals(3, frames.size());

        engine.onVisibilityChanged(false);
        // While hidden, ten seconds pass with no frame drawn.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        EventBus.getDefault().post(new DataRetrievedEvent());
        shadowOf(Looper.getMainLooper()).idle();
        // Once hidden and its surface destroyed, the engine draws nothing, even after a new reply.
        assertEquals(3, frames.size());
    }

    @Test
    public void scaleThreeStretchesTheChartOverTheWholeHeight() {
        // Scale "3" uses the whole height, unlike "1", which keeps the chart in the middle third.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("scale", "3").commit();
        // A flat series at the maximum: the line runs along the top of the chart band.
        Collections.fill(mApp.getPrices(), mApp.getMax());
        WallpaperService.Engine engine = Robolectric.setupService(MyWallpaperService.class).onCreateEngine();
        List<Bitmap> frames = new WallpaperHost(engine, WIDTH, HEIGHT).frames;
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.WHITE, frames.get(0).getPixel(WIDTH / 2, 1));
        // Row 213, where the chart would start with scale "1", must not be on the line.
        assertNotEquals(Color.WHITE, frames.get(0).getPixel(WIDTH / 2, HEIGHT / 3));
        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
    }
}
