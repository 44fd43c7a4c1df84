/*
 * Robolectric tests of how the app gets its price series: restoring the saved series at start,
 * refetching on a DataRefreshEvent and on a one-minute timer, and turning each server reply into
 * getPrices, getMin, getMax and the saved "data" and "timestamp" preferences. The tests share the
 * app that TestApp.get() returns and wait on its Replies counter, which also runs the main looper
 * so that work posted by each reply has finished before the asserts read it.
 */
package com.lorvirex;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final TestApp mApp = TestApp.get();
    private final SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(mApp);

    @Test
    public void startRestoresTheSavedSeriesAndFetchesAtOnce() {
        // The price server knows no "NONE", so the fetch at start keeps what was restored.
        mPreferences.edit().putString("data", "{\"Data\":[{\"open\":10},{\"open\":30},{\"open\":20}]}")
                .putString("cryptocurrency", "NONE").putLong("timestamp", 0).commit();

        // A second app is built by hand so that its onCreate runs after the preferences above are
        // written, since the shared app had already started before this test.
        TestApp app = new TestApp();
        // attachBaseContext is protected, so it is called by reflection to give the new app the
        // Context the framework would give it before onCreate.
        ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        // TestApp.onCreate ends the shared app first and returns only after the first reply, so
        // the asserts see what the start fetch left behind.
        app.onCreate();

        assertEquals(asList(10.0, 30.0, 20.0), app.getPrices());
        // The min and max come from the restored opens 10, 30 and 20, whose order getPrices keeps.
        assertEquals(10, app.getMin(), 0);
        assertEquals(30, app.getMax(), 0);
        // The timestamp was saved as 0, so a nonzero value shows that the start fetch ran even
        // though it kept the restored series.
        assertNotEquals(0, mPreferences.getLong("timestamp", 0));
    }

    @Test
    public void refetchesOnRefreshEventAndEveryMinute() {
        long first = mPreferences.getLong("timestamp", 0);
        EventBus.getDefault().post(new DataRefreshEvent());
        mApp.replies.await(1);
        long second = mPreferences.getLong("timestamp", 0);
        assertTrue(second > first);

        // Moving the main looper's clock on by a minute runs the app's timed refetch, and the next
        // await waits for its reply.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        mApp.replies.await(1);
        assertTrue(mPreferences.getLong("timestamp", 0) > second);
    }

    @Test
    public void fetchParsesTheServersSeriesAndKeepsItWhenAReplyDoesNotParse() throws Exception {
        mPreferences.edit().putString("timeline", "0").putString("cryptocurrency", "BTC").commit();
        final List<Boolean> heard = new ArrayList<>();
        long before = System.currentTimeMillis();
        mApp.refreshToday(heard::add);
        mApp.replies.await(1);

        // Timeline "0" with BTC must ask for 60 one-minute points on the default exchange.
        assertTrue(logged("fsym=BTC&tsym=USD&limit=60&aggregate=1&e=CCCAGG"));
        JSONArray ticks = new JSONObject(mPreferences.getString("data", "")).getJSONArray("Data");
        // The server sends limit + 1 points, so limit 60 gives 61, and with aggregate 1
        // consecutive times are 60 seconds apart.
        assertEquals(61, ticks.length());
        assertEquals(60, ticks.getJSONObject(1).getLong("time") - ticks.getJSONObject(0).getLong("time"));
        List<Double> opens = new ArrayList<>();
        for (int i = 0; i < ticks.length(); i++) {
            opens.add(ticks.getJSONObject(i).getDouble("open"));
        }
        assertEquals(opens, mApp.getPrices());
        assertEquals(Collections.min(opens), mApp.getMin(), 0);
        assertEquals(Collections.max(opens), mApp.getMax(), 0);
        assertTrue(mPreferences.getLong("timestamp", 0) >= before);

        // A screen still drawing the series it got keeps it whole while the next reply comes in.
        List<Double> shown = mApp.getPrices();
        // Timeline "1" gives 145 points, that is a limit of 144, and the list handed out earlier
        // must not change while this reply replaces it.
        mPreferences.edit().putString("timeline", "1").commit();
        mApp.refreshToday(heard::add);
        mApp.replies.await(1);
        assertEquals(opens, shown);
        List<Double> kept = new ArrayList<>(mApp.getPrices());
        assertEquals(145, kept.size());

        // The server has no "NONE" quote currency, so this reply is an error with no Data array.
        mPreferences.edit().putString("currency", "NONE").commit();
        mApp.refreshToday(heard::add);
        mApp.replies.await(1);
        // The callback gets true for each reply that parsed and false for the error, while the
        // prices stay those of the last good reply.
        assertEquals(asList(true, true, false), heard);
        assertEquals(kept, mApp.getPrices());
        assertFalse(mPreferences.getString("data", "").contains("Data"));
    }

    /**
     * Searches the log lines Robolectric captured under the app's tag for one that contains text,
     * for example the query of a fetch.
     */
    static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logger.APP_NAME)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
