/*
 * Makes every app instance fetch from one local PriceServer, started on first need and shared for
 * the whole JVM, and gives tests a Replies counter that turns the app's asynchronous
 * DataRetrievedEvent posts into a blocking wait. onCreate has to store the url before
 * LorviRexApp.onCreate fetches, and it returns only once that first reply has been counted and the
 * main looper run.
 */
package com.lorvirex;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Semaphore;

import pricestub.PriceServer;

/**
 * LorviRexApp as the tests and the start example run it: its "url" setting points at the price
 * server stand-in in stubs/, set before LorviRexApp.onCreate makes its first fetch, and each test
 * starts once that first reply is in.
 */
public class TestApp extends LorviRexApp {
    /**
     * Static so that all apps of a run, one per test, share one server and one port.
     */
    private static String sPriceServerUrl;

    /**
     * Field initialisers run in the constructor, so the counter is registered before onCreate's
     * first fetch and can't miss that reply.
     */
    final Replies replies = new Replies();

    @Override
    public void onCreate() {
        // Robolectric keeps one EventBus for all the tests of a run and ends no app, so the last
        // test's app is ended here, as a new process would end it.
        if (getInstance() != null) {
            getInstance().onTerminate();
        }
        // commit writes before it returns, so the url is in place when super.onCreate starts the
        // first fetch.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("url", priceServerUrl()).commit();
        super.onCreate();
        replies.await(1);
    }

    /**
     * Synchronised so that two first callers can't start two servers.
     */
    private static synchronized String priceServerUrl() {
        if (sPriceServerUrl == null) {
            try {
                sPriceServerUrl = PriceServer.start();
            } catch (IOException e) {
                // onCreate can't throw a checked exception, so a server that fails to start
                // surfaces unchecked.
                throw new UncheckedIOException(e);
            }
        }
        return sPriceServerUrl;
    }

    static TestApp get() {
        // Throws ClassCastException if the running app is not a TestApp.
        return (TestApp) getInstance();
    }

    /**
     * Counts the replies that refreshToday posts as DataRetrievedEvent. Registered below every
     * other subscriber, so a count means that the app's own subscribers have had the event.
     */
    public static class Replies {
        /**
         * Each permit is a reply that has arrived and not yet been awaited.
         */
        private final Semaphore mCount = new Semaphore(0);

        Replies() {
            // Priority -1 is below EventBus's default of 0, so this subscriber gets each event
            // after the app's own.
            EventBus.getDefault().register(this, -1);
        }

        public void onEvent(DataRetrievedEvent e) {
            mCount.release();
        }

        /**
         * Waits for count more replies, then runs what they posted to the main thread.
         */
        void await(int count) {
            try {
                // If fewer than count replies arrive within 10 seconds, the test fails with this
                // message.
                assertTrue("no reply from the price server", mCount.tryAcquire(count, 10, SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs what the app's subscribers posted to the main thread, so views and preferences
            // are up to date when await returns.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
