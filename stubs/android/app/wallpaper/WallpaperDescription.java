/*
 * Stand-in for Android 16's android.app.wallpaper.WallpaperDescription, which the host's
 * (Robolectric 4.18.1's) WallpaperManager names and SDK 35 lacks; empty, as nothing here calls it.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
