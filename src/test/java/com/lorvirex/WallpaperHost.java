/*
 * Sets the engine's private mSurfaceHolder by reflection to a holder whose lockCanvas returns a
 * Canvas over a new bitmap, so every frame the engine draws is kept in frames in drawing order. It
 * must be built before the main looper runs the engine's first posted draw, or that draw finds no
 * surface.
 */
package com.lorvirex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;

import com.android.internal.view.BaseSurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;

/**
 * The wallpaper host's part, which Robolectric does not play: gives an engine a surface before
 * its posted draw runs, as a phone's host attaches the engine. Each frame the engine posts is
 * kept as a Bitmap.
 */
class WallpaperHost {
    final List<Bitmap> frames = new ArrayList<>();

    WallpaperHost(WallpaperService.Engine engine, final int width, final int height) {
        // The field is declared in WallpaperService.Engine, so it is set through that class and
        // not the engine's subclass.
        ReflectionHelpers.setField(WallpaperService.Engine.class, engine, "mSurfaceHolder", new BaseSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // A new bitmap for each lock keeps earlier frames as they were drawn; every frame
                // is width by height.
                frames.add(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                return new Canvas(frames.get(frames.size() - 1));
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }

            @Override
            public void onUpdateSurface() {
            }

            @Override
            public void onRelayoutContainer() {
            }

            @Override
            public boolean onAllowLockCanvas() {
                return true;
            }

            @Override
            public boolean isCreating() {
                return false;
            }

            @Override
            public void setKeepScreenOn(boolean screenOn) {
            }
        });
    }
}
