/*
 * GraphView fills the surface holder and plots LorviRexApp's series scaled between its min and
 * max. displayData fills the four price labels and tints the root, action bar and status bar with
 * the chosen background. The activity subscribes to EventBus only between onResume and onPause, so
 * those two calls must stay paired. While the "intro" flag is unset it opens IntroActivity on top.
 * The Set button offers this app's wallpaper service unless that service is already the live
 * wallpaper.
 */
package com.lorvirex;

import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Shows the chart and stats inside the app. Data comes from LorviRexApp and is redrawn on each
 * DataRetrievedEvent while the activity is resumed.
 */
public class MainActivity extends AppCompatActivity {
    private GraphView mGraphView;
    private SharedPreferences mPreferences;
    private int mForeground;
    private int mBackground;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mGraphView = new GraphView(this);

        ((FrameLayout) findViewById(R.id.surface_holder)).addView(mGraphView);

        // IntroActivity writes this flag when the user skips or finishes.
        if (!mPreferences.getBoolean("intro", false)) {
            startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        }

    }


    /**
     * Declared as an inner, non-static class so that onDraw can read the activity's preferences
     * and colors.
     */
    public class GraphView extends View {

        public GraphView(Context context) {
            super(context);
        }

        public GraphView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            Paint strokePaint = new Paint();
            strokePaint.setColor(Color.WHITE);
            strokePaint.setStrokeWidth(6);
            strokePaint.setAntiAlias(true);
            strokePaint.setDither(true);
            strokePaint.setPathEffect(new CornerPathEffect(3));
            strokePaint.setStyle(Paint.Style.STROKE);

            Paint fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setDither(true);
            fillPaint.setAlpha(100);

            float w = canvas.getWidth();
            // The series is drawn in a band h tall, starting offset below the top, which is the
            // middle half of the view. For a height of 800, h is 400 and offset is 200, so the
            // lowest price lands at y 600 and the highest at y 200.
            float h = canvas.getHeight() / 2;
            float offset = h / 2;
            float lineSpacing = canvas.getHeight() / 10;

            // The gradient runs from the light tint at the top to the background color at the
            // bottom. The grid lines and the area fill share this paint.
            fillPaint.setShader(new LinearGradient(0, 0, 0, canvas.getHeight(), mForeground, mBackground, Shader.TileMode.CLAMP));

            canvas.drawColor(mBackground);

            if (mPreferences.getBoolean("lines", false)) {
                // Draws nine horizontal lines at tenths of the height, leaving out the top and
                // bottom edges.
                for (int i = 1; i < 10; i++) {
                    float lineHeight = i * lineSpacing;
                    canvas.drawLine(0, lineHeight, w, lineHeight, fillPaint);
                }
            }

            Path strokePath = new Path();
            Path fillPath = new Path();
            float firstY = 0;
            float lastY = 0;

            double min, max, offsetPrice, pxForDelta, totalDelta;

            min = LorviRexApp.getInstance().getMin();
            max = LorviRexApp.getInstance().getMax();

            totalDelta = max - min;

            final ArrayList<Double> prices = LorviRexApp.getInstance().getPrices();

            for (double i = 0; i < prices.size(); i++) {

                // Point i of n sits at i/n of the width, so the last point stops short of the
                // right edge. With n = 4 and w = 400, the x values are 0, 100, 200 and 300.
                double x = (i / prices.size()) * w;
                // A flat series (totalDelta 0) lies along the bottom of the chart.
                pxForDelta = totalDelta == 0 ? 0 : h / totalDelta;
                offsetPrice = -min * pxForDelta;
                double price = prices.get((int) i);
                price *= pxForDelta;
                price += offsetPrice;
                // Subtracting from h flips the scaled value, because canvas y grows downward.
                double y = offset + (h - price);

                if (i == 0) {
                    firstY = (float) y;
                    strokePath.moveTo((float) x, (float) y);
                    fillPath.moveTo((float) x, (float) y);
                } else {
                    strokePath.lineTo((float) x, (float) y);
                    fillPath.lineTo((float) x, (float) y);
                }
                // With no prices the loop never runs, firstY and lastY stay 0, and the later
                // segments start from the path origin at the top-left.
                lastY = (float) y;
            }

            // The "avg" option replaces both paths with one straight segment, from the first price
            // at the left edge to the last price at the right edge.
            if (mPreferences.getBoolean("avg", false)) {
                strokePath = new Path();
                strokePath.moveTo(0, firstY);
                strokePath.lineTo(0, firstY);
                strokePath.lineTo(w, lastY);

                fillPath = new Path();
                fillPath.moveTo(0, firstY);
                fillPath.lineTo(0, firstY);
                fillPath.lineTo(w, lastY);
            } else {
                // Extends the stroke from the last point, at (n−1)/n of the width, to the right
                // edge at the same height.
                strokePath.lineTo(w, lastY);
            }

            // Closes the area under the line: across to the right edge, down past the bottom
            // corner, back along the bottom and up to the start. The closing edges lie one pixel
            // outside the canvas.
            fillPath.lineTo(w, lastY);
            fillPath.lineTo(w + 1, canvas.getHeight() + 1);
            fillPath.lineTo(-1, canvas.getHeight() + 1);
            fillPath.lineTo(0, firstY);

            if (mPreferences.getBoolean("fill", true)) {
                canvas.drawPath(fillPath, fillPaint);
            }

            if (mPreferences.getBoolean("stroke", true)) {
                canvas.drawPath(strokePath, strokePaint);
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister in onPause, so events arrive only while this screen is in
        // front.
        EventBus.getDefault().register(this);

        // With no cached series it fetches at once. The listener runs on an OkHttp thread, so the
        // redraw is posted to the main thread.
        if (LorviRexApp.getInstance().getPrices().isEmpty()) {
            final ProgressDialog d = new ProgressDialog(this);
            d.setIndeterminate(true);
            d.setMessage("Refreshing data...");
            LorviRexApp.getInstance().refreshToday(new OnRefreshListener() {
                @Override
                public void onRefresh(boolean success) {
                    d.dismiss();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            displayData();
                        }
                    });
                }
            });
        }

        // Shows whatever is cached now, before any reply arrives.
        displayData();

        WallpaperManager wpm = WallpaperManager.getInstance(this);
        WallpaperInfo wi = wpm.getWallpaperInfo();

        // getWallpaperInfo returns null when the current wallpaper is not a live one. The Set
        // button is hidden only when the live wallpaper comes from this package.
        if (wi != null) {
            String packageName = wi.getPackageName();
            if (packageName.equals(getPackageName())) {
                findViewById(R.id.set_button).setVisibility(View.GONE);
            } else {
                findViewById(R.id.set_button).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.set_button).setVisibility(View.VISIBLE);
        }
    }

    public void onEvent(DataRetrievedEvent e) {
        Logger.enter();
        // EventBus calls onEvent on the posting thread, here the OkHttp thread in refreshToday, so
        // the UI work is moved to the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                displayData();
                mGraphView.invalidate();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads colors and values from LorviRexApp and repaints; must run on the main thread.
     */
    private void displayData() {
        // Reads the color preference each time, so a change in settings shows on the next resume
        // or data event.
        mBackground = LorviRexApp.getInstance().getBackgroundColor();
        mForeground = getResources().getColor(R.color.lightTint);

        ((TextView) findViewById(R.id.min)).setText("$" + String.format("%.2f", LorviRexApp.getInstance().getMin()));
        ((TextView) findViewById(R.id.max)).setText("$" + String.format("%.2f", LorviRexApp.getInstance().getMax()));
        ((TextView) findViewById(R.id.change)).setText("$" + String.format("%.2f", LorviRexApp.getInstance().getChangePrice()));
        ((TextView) findViewById(R.id.current)).setText("$" + String.format("%.2f", LorviRexApp.getInstance().getCurrentPrice()));

        // With default preferences the title ends in "(ETH/1D)".
        setTitle(getString(R.string.app_name)
                + " (" + LorviRexApp.getInstance().getSelectedCrypto()
                + "/" + LorviRexApp.getInstance().getSelectedDuration() + ")");

        findViewById(R.id.root).setBackgroundColor(mBackground);
        getSupportActionBar()
                .setBackgroundDrawable(new ColorDrawable(mBackground));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(mBackground);
        }

        mGraphView.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item opens the settings screen.
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    public void setAsWallpaper(View view) {
        Intent intent = new Intent();

        // From API 16 the intent opens a preview of this app's wallpaper service directly. Older
        // versions get the general live wallpaper chooser.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
            String pkg = MyWallpaperService.class.getPackage().getName();
            String cls = MyWallpaperService.class.getCanonicalName();
            intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(pkg, cls));
        } else {
            intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        }
        startActivityForResult(intent, 0);
    }
}
