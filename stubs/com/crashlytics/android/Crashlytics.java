/*
 * Stand-in for the Crashlytics crash-reporting kit, which no registry here serves: a crash
 * reporting service is not rebuilt, so this kit reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
