/*
 * Stand-in for Fabric, the crash-reporting service's entry point, which no registry here serves:
 * the service is not rebuilt, so starting it does nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * Ignores its arguments and returns nothing, whereas the library's with starts the kits and
     * returns the Fabric instance.
     */
    public static void with(Context context, Crashlytics... kits) {
    }
}
