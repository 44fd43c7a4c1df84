/*
 * Draws the app's price series onto the live-wallpaper surface as a stroked line, a gradient fill
 * or both, with optional grid lines, a price label and a dark tint, all chosen from shared
 * preferences at each redraw. The engine redraws through one handler runnable, which is queued on
 * creation, on becoming visible and on each DataRetrievedEvent. After each draw the runnable is
 * requeued five seconds later while the engine is visible. The engine registers with EventBus in
 * its constructor and unregisters when its surface is destroyed.
 */
package com.lorvirex;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Live wallpaper that draws the price history from LorviRexApp as a line or filled chart, with
 * optional grid lines, a price label and a dark tint.
 */
public class MyWallpaperService extends WallpaperService {

    @Override
    public Engine onCreateEngine() {
        return new MyWallpaperEngine();
    }

    public class MyWallpaperEngine extends Engine {

        /**
         * Created in the engine constructor, so it is bound to that thread's looper and every draw
         * runs there.
         */
        private final Handler handler = new Handler();
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                draw();
            }
        };
        /**
         * Set by visibility and surface callbacks and read at the end of draw to decide whether to
         * schedule the next redraw.
         */
        private boolean visible = true;
        /**
         * Both colors are reloaded by refreshSettings at the start of every draw, so a changed
         * background shows on the next frame.
         */
        private int mBackground;
        private int mForeground;
        private SharedPreferences mPreferences;
        private Typeface mTypeface;

        public MyWallpaperEngine() {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
            mTypeface = Typeface.createFromAsset(getAssets(), "fonts/mont_sbold.ttf");
            refreshSettings();
            // Queues the first frame before registering for data events, so the wallpaper draws
            // whatever series the app already holds.
            handler.post(drawRunner);
            EventBus.getDefault().register(this);
        }

        private void refreshSettings() {
            mBackground = LorviRexApp.getInstance().getBackgroundColor();
            mForeground = getResources().getColor(R.color.lightTint);
        }

        /**
         * Showing queues a redraw at once, while hiding drops the pending one, which also stops
         * the five-second cycle because draw reschedules only while visible.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            Logger.enter();
            this.visible = visible;
            if (visible) {
                handler.post(drawRunner);
            } else {
                handler.removeCallbacks(drawRunner);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing the flag here keeps a draw already running from queuing another frame for a
            // surface that no longer exists.
            this.visible = false;
            EventBus.getDefault().unregister(this);
            handler.removeCallbacks(drawRunner);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
        }

        // EventBus Listener
        public void onEvent(DataRetrievedEvent event) {
            // Queues the redraw on the handler rather than drawing directly, so the surface is
            // only touched from the engine's thread.
            Logger.enter();
            handler.post(drawRunner);
        }

        private void draw() {
            Logger.enter();
            refreshSettings();

            SurfaceHolder holder = getSurfaceHolder();
            Canvas c = null;

            Paint strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(6f);
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setPathEffect(new CornerPathEffect(3));
            strokePaint.setStyle(Paint.Style.STROKE);

            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(true);
            fillPaint.setAlpha(100);

            Paint textPaint = new Paint();
            // With the stroke turned off the label takes the background color instead of white.
            textPaint.setColor(mPreferences.getBoolean("stroke", true) ? Color.WHITE : mBackground);
            textPaint.setTextSize(dpToPx(18));
            textPaint.setTypeface(mTypeface);

            Paint rectPaint = new Paint();
            rectPaint.setColor(mBackground);

            Paint tintPaint = new Paint();
            tintPaint.setColor(Color.argb(50, 0, 0, 0));

            try {
                c = holder.lockCanvas();

                float width = c.getWidth();
                float height = c.getHeight() / 2;
                float middle = height / 2f;

                // Chooses the vertical band the chart spans: on a 1920 px canvas, 0 gives 720 to
                // 1200, 1 gives 640 to 1280, 2 gives 480 to 1440 and 3 the full 0 to 1920. Any
                // other number keeps the initial half-height band, the same as 2, and a
                // non-numeric string throws, though the finally block still unlocks the canvas.
                switch (Integer.parseInt(mPreferences.getString("scale", "1"))) {
                    case 0:
                        height = c.getHeight() / 4;
                        middle = height * 1.5f;
                        break;
                    case 1:
                        height = c.getHeight() / 3;
                        middle = height;
                        break;
                    case 2:
                        height = c.getHeight() / 2;
                        middle = height / 2f;
                        break;
                    case 3:
                        height = c.getHeight();
                        middle = 0f;
                        break;
                }

                // Tenth of the canvas height, used here as grid spacing and reused below as the
                // label padding.
                float pad = c.getHeight() / 10;

                // The gradient runs over the whole canvas height, so grid lines and the label box
                // drawn with fillPaint take the gradient color at their position.
                fillPaint.setShader(new LinearGradient(0, 0, 0, c.getHeight(), mForeground, mBackground, Shader.TileMode.CLAMP));

                double current = LorviRexApp.getInstance().getCurrentPrice();

                c.drawColor(mBackground);

                if (mPreferences.getBoolean("lines", false)) {
                    // Nine lines at one to nine tenths of the height.
                    for (int x = 1; x < 10; x++) {
                        c.drawLine(0, pad * x, width, pad * x, fillPaint);
                    }
                }

                Path strokePath = new Path();
                Path fillPath = new Path();

                double min = LorviRexApp.getInstance().getMin();
                double max = LorviRexApp.getInstance().getMax();

                ArrayList<Double> prices = LorviRexApp.getInstance().getPrices();

                float startY = 0;
                float y = 0;

                for (double i = 0; i < prices.size(); i++) {
                    // Points are spread over the width by index, so the last one sits one step
                    // short of the right edge: four points on 1080 px land at 0, 270, 540 and 810,
                    // and the stroke is then extended to 1080.
                    double x = (i / prices.size()) * width;
                    // A flat series (max equal to min) lies along the band bottom.
                    double scale = max == min ? 0 : height / (max - min);
                    double offset = -scale * min;
                    double value = prices.get((int) i);

                    // Maps min to the band bottom (height + middle) and max to its top (middle).
                    double pointY = (height - (scale * value + offset)) + middle;

                    if (i == 0) {
                        startY = (float) pointY;
                        strokePath.moveTo((float) x, startY);
                        fillPath.moveTo((float) x, startY);
                    } else {
                        strokePath.lineTo((float) x, (float) pointY);
                        fillPath.lineTo((float) x, (float) pointY);
                    }
                    y = (float) pointY;
                }

                // When the avg option is on, both paths are rebuilt as a single straight segment
                // from the first point at the left edge to the last point at the right edge. With
                // an empty series startY and y stay 0 and the paths lie along the top edge.
                if (!mPreferences.getBoolean("avg", false)) {
                    strokePath.lineTo(width, y);
                } else {
                    strokePath = new Path();
                    strokePath.moveTo(0, startY);
                    strokePath.lineTo(0, startY);
                    strokePath.lineTo(width, y);

                    fillPath = new Path();
                    fillPath.moveTo(0, startY);
                    fillPath.lineTo(0, startY);
                    fillPath.lineTo(width, y);
                }

                // Closes the fill shape down to the bottom corners, reaching one pixel past the
                // bottom and side edges of the canvas.
                fillPath.lineTo(width, y);
                fillPath.lineTo(width + 1, c.getHeight() + 1);
                fillPath.lineTo(-1, c.getHeight() + 1);
                fillPath.lineTo(0, startY);

                if (mPreferences.getBoolean("fill", true)) {
                    c.drawPath(fillPath, fillPaint);
                }

                if (mPreferences.getBoolean("stroke", true)) {
                    c.drawPath(strokePath, strokePaint);
                }

                String priceText = "$" + current;
                Rect textBounds = new Rect();
                textPaint.getTextBounds(priceText, 0, priceText.length(), textBounds);

                // The text baseline sits one text height above the last point. The box padding is
                // a tenth of the text width: for 200x40 bounds, pad is 20, the box is 240x80, its
                // top is y-95, and its right side runs pad past the canvas edge.
                float yPad = y - textBounds.height();
                pad = textBounds.width() * 0.1f;

                float rectWidth = textBounds.width() + pad + pad;
                float rectHeight = textBounds.height() + pad + pad;

                float rectTop = yPad - textBounds.height() - pad;
                rectTop += textBounds.height() * 0.125f;

                if (mPreferences.getBoolean("price", false)) {
                    // The box is drawn only on API 21 and later, first in solid background and
                    // then overlaid with the translucent gradient. The text is drawn on any
                    // version.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        c.drawRoundRect(width - rectWidth, rectTop, width + pad, rectTop +
                                rectHeight, pad / 2, pad / 2, rectPaint);
                        c.drawRoundRect(width - rectWidth, rectTop, width + pad, rectTop +
                                rectHeight, pad / 2, pad / 2, fillPaint);
                    }

                    c.drawText(priceText, width - textBounds.width() - pad, yPad, textPaint);
                }

                if (mPreferences.getBoolean("tint", false)) {
                    // Drawn last, so the 50-alpha black layer darkens the chart and label too.
                    c.drawRect(0f, 0f, c.getWidth(), c.getHeight(), tintPaint);
                }
            } finally {
                Logger.e("FAIL");
                // Posts the canvas only when the lock succeeded.
                if (c != null) holder.unlockCanvasAndPost(c);
            }

            // Clearing first leaves at most one pending frame even when events and visibility
            // changes queued extra runs.
            handler.removeCallbacks(drawRunner);
            if (visible) {
                handler.postDelayed(drawRunner, 5000);
            }
        }

        public int dpToPx(int dp) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Scales by the horizontal physical density relative to 160 dpi, so 18 dp at 320 xdpi
            // gives 36 px.
            return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }
    }
}
