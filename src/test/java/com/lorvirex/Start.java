/*
 * Runs the app once from start to finish and saves pictures: MainActivity is set up and its title
 * and price fields printed, the intro is built from the very intent MainActivity started, if it
 * started one, and the wallpaper engine is given a WallpaperHost surface and its first frame
 * saved. Before each picture the main looper is run, so that posted drawing and pixel copies have
 * finished when the file is written.
 */
package com.lorvirex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example, not a test (mvn test -Dtest=Start): Robolectric, as the Android host,
 * creates the app from the manifest with its URL pointed at the price server stand-in, launches
 * MainActivity as the launcher would and then what MainActivity asks the host to start, runs the
 * live wallpaper on a surface, and writes a picture of each screen to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title:   " + main.getTitle());
        // Each field is printed after its resource entry name, padded to eight characters, as in
        // "current: $2300.00".
        for (int id : new int[] {R.id.current, R.id.change, R.id.min, R.id.max}) {
            System.out.printf("%-8s %s%n", main.getResources().getResourceEntryName(id) + ":",
                    ((TextView) main.findViewById(id)).getText());
        }
        save(main, "main");

        Intent started = shadowOf(main).getNextStartedActivity();
        // MainActivity starts no intro once "intro" is recorded, so then no intro picture is made.
        if (started != null) {
            save(Robolectric.buildActivity(IntroActivity.class, started).setup().get(), "intro");
        }

        MyWallpaperService service = Robolectric.setupService(MyWallpaperService.class);
        // The qualifiers give a 360x640 dp screen at xhdpi, 2 pixels per dp, so 720x1280 makes the
        // wallpaper frame the size of the screen.
        WallpaperHost host = new WallpaperHost(service.onCreateEngine(), 720, 1280);
        // Running the looper runs the engine's posted draw, whose lockCanvas call adds frames[0];
        // with no draw, get(0) below throws.
        shadowOf(Looper.getMainLooper()).idle();
        save(host.frames.get(0), "wallpaper");
    }

    private static void save(Activity activity, String name) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which setup has already measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The callback is empty because the copy lands in bitmap once the looper runs on the next
        // line.
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        save(bitmap, name);
    }

    private static void save(Bitmap bitmap, String name) throws IOException {
        // FileOutputStream throws FileNotFoundException if the target folder does not exist.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
