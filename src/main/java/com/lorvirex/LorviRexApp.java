/*
 * Application singleton that holds the price series for the chosen coin, currency and exchange,
 * and keeps it up to date. refreshToday builds a histominute query from preferences, and get sends
 * it with OkHttp. The reply is saved to preferences and parsed into mPrices, mMin and mMax, then a
 * DataRetrievedEvent is posted. A main-thread Handler reruns the fetch every mRefreshInterval, and
 * a DataRefreshEvent triggers one at once. Screens read the values through the getters and the
 * background color through getBackgroundColor.
 */
package com.lorvirex;

import android.app.Application;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;

import de.greenrobot.event.EventBus;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LorviRexApp extends Application {

    /**
     * 60,000 ms, so mHandlerTask fetches once a minute.
     */
    private long mRefreshInterval = 1 * 60 * 1000;
    public static final boolean IS_LOGGING_ENABLED = true;

    private static LorviRexApp sInstance;
    private double mMin;
    private double mMax;
    private long mLastRefresh;
    /**
     * Volatile because parseData swaps in a new list on an OkHttp thread while the main thread
     * reads the field.
     */
    private volatile ArrayList<Double> mPrices;
    private SharedPreferences mPreferences;
    private OkHttpClient mClient;

    public static LorviRexApp getInstance() {
        return sInstance;
    }

    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // Must come before parseData below: its Logger.d call loads Logger, and Logger's APP_NAME
        // reads this instance.
        sInstance = this;
        // Created on the main thread, so the periodic task runs on the main looper. It must exist
        // before mHandlerTask.run at the end of this method.
        mHandler = new Handler();
        mPrices = new ArrayList<>();
        mClient = new OkHttpClient();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Restores the last saved series and bounds, so values show before the first network
        // reply. Stored JSON that doesn't parse leaves mPrices empty.
        mLastRefresh = mPreferences.getLong("timestamp", 0);
        // The bounds come back at float precision, because parseData stores them as floats.
        mMin = mPreferences.getFloat("min", 0);
        mMax = mPreferences.getFloat("max", 0);
        parseData(mPreferences.getString("data", ""));
        // Registering lets onEvent(DataRefreshEvent) receive posted refresh requests.
        EventBus.getDefault().register(this);
        mHandlerTask.run();
    }

    public void onTerminate() {
        super.onTerminate();
        EventBus.getDefault().unregister(this);
    }

    public void onEvent(DataRefreshEvent e) {
        Logger.enter();
        this.refreshToday(null);
    }

    public void refreshToday(final OnRefreshListener listener) {
        // Stamped when the request is sent, not when the reply arrives. The same value is saved as
        // "timestamp" once a reply comes in.
        mLastRefresh = System.currentTimeMillis();
        String crypto = getSelectedCrypto();
        String currency = mPreferences.getString("currency", "USD");
        String exchange = mPreferences.getString("source", "CCCAGG");
        // The "timeline" preference must hold an integer string, or parseInt throws.
        int selected = Integer.parseInt(mPreferences.getString("timeline", "1"));
        int limit = 144;
        int timeStep = 10;

        // limit points of aggregate minutes each: 60 x 1 = 60 min, 144 x 10 = 1440 min (one day),
        // 280 x 20 = 5600 min (about four days). Any other value keeps the 144 x 10 defaults.
        switch (selected) {
            case 0:
                limit = 60;
                timeStep = 1;
                break;
            case 1:
                limit = 144;
                timeStep = 10;
                break;
            case 2:
                limit = 280;
                timeStep = 20;
                break;
        }

        // A "url" preference replaces the default endpoint. With default preferences the query has
        // fsym=ETH, tsym=USD, limit=144, aggregate=10 and e=CCCAGG.
        Uri u = Uri.parse(mPreferences.getString("url", URL)).buildUpon()
                .appendQueryParameter("fsym", crypto)
                .appendQueryParameter("tsym", currency)
                .appendQueryParameter("limit", limit + "")
                .appendQueryParameter("aggregate", timeStep + "")
                .appendQueryParameter("e", exchange)
                .build();
        Logger.d("URL = " + u.toString());
        get(u.toString(), new Callback() {
            // On failure nothing is saved or posted, and the listener is not called.
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The raw JSON is stored even if it later fails to parse.
                String json = response.body().string();
                mPreferences.edit().putString("data", json).commit();
                mPreferences.edit().putLong("timestamp", mLastRefresh).commit();
                // Runs on the OkHttp worker thread, so mPrices is replaced off the main thread.
                boolean res = parseData(json);
                // The listener and the event both fire on the OkHttp thread, so receivers that
                // touch views must move to the main thread, as MainActivity does.
                if (listener != null) listener.onRefresh(res);
                EventBus.getDefault().post(new DataRetrievedEvent());
            }
        });

    }

    public double getMin() {
        return mMin;
    }

    public double getMax() {
        return mMax;
    }

    /**
     * Returns the current series. parseData puts a new list in its place rather than changing
     * this one, so a caller can go on reading what it got.
     */
    public ArrayList<Double> getPrices() {
        return mPrices;
    }

    public double getChangePrice() {
        // Reads the volatile field once, so the size check and both get calls use the same list
        // even if parseData replaces it meanwhile. Example: [100, 105, 98] gives 98 − 100 = −2.
        ArrayList<Double> prices = mPrices;
        if (prices.size() >= 2) {
            return prices.get(prices.size() - 1) - prices.get(0);
        } else {
            return 0;
        }
    }

    public double getCurrentPrice() {
        ArrayList<Double> prices = mPrices;
        if (prices.isEmpty()) {
            return 0;
        }
        return prices.get(prices.size() - 1);
    }

    /**
     * Replaces the series with each tick's "open" and saves the bounds. If the JSON or any tick
     * fails to parse, it returns false and leaves mPrices, mMin and mMax unchanged.
     */
    private boolean parseData(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONArray ticks = obj.getJSONArray("Data");
            // min starts at Double.MAX_VALUE and max at 0. An empty Data array therefore still
            // succeeds, giving an empty list with those two starting values as bounds.
            double min = Double.MAX_VALUE;
            double max = 0;
            double price = 0;
            ArrayList<Double> rawData = new ArrayList<Double>();

            for (int i = 0; i < ticks.length(); i++) {
                JSONObject tick = ticks.getJSONObject(i);
                price = tick.getDouble("open");
                min = Math.min(min, price);
                max = Math.max(max, price);
                rawData.add(price);
                Logger.d("Price at minute " + i + ": " + price);
            }

            mPrices = rawData;

            mMin = min;
            mMax = max;
            mPreferences.edit().putFloat("min", (float) min).commit();
            mPreferences.edit().putFloat("max", (float) max).commit();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.e("Fail to parse data");
            return false;
        }

        return true;
    }

    public String getSelectedCrypto() {
        return mPreferences.getString("cryptocurrency", "ETH");
    }

    public String getSelectedDuration() {
        // Maps timeline 0, 1 and 2 to "1H", "1D" and "4D", matching the spans in refreshToday. Any
        // other value keeps the default text.
        String res = "Unknwon duration";

        int selected = Integer.parseInt(mPreferences.getString("timeline", "1"));
        switch (selected) {
            case 0:
                res = "1H";
                break;
            case 1:
                res = "1D";
                break;
            case 2:
                res = "4D";
                break;
        }

        return res;
    }


    private void get(String url, Callback callback) {
        Logger.d("getting " + url);
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        // enqueue returns at once, and the callback runs later on an OkHttp worker thread.
        mClient.newCall(request).enqueue(callback);
    }

    Handler mHandler;

    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            // The first run happens synchronously from onCreate. Each run then schedules the next
            // one an interval later, so fetching goes on for as long as the process lives.
            refreshToday(null);
            mHandler.postDelayed(mHandlerTask, mRefreshInterval);
        }
    };

    public int getBackgroundColor() {
        int background = R.color.red;
        // The "color" preference defaults to "3", which is blue. A value of 6 gives green when the
        // change over the series is zero or positive and red when it is negative. Any value
        // outside 1 to 6 gives green.
        int selected = Integer.parseInt(mPreferences.getString("color", "3"));
        switch (selected) {
            case 1:
                background = R.color.red;
                break;
            case 2:
                background = R.color.orange;
                break;
            case 3:
                background = R.color.blue;
                break;
            case 4:
                background = R.color.black;
                break;
            case 5:
                background = R.color.gold;
                break;
            case 6:
                if (getChangePrice() >= 0) {
                    background = R.color.green;
                } else {
                    background = R.color.red;
                }
                break;
            default:
                background = R.color.green;
                break;
        }

        return getResources().getColor(background);
    }

    /**
     * Default endpoint, used when no "url" preference is set.
     */
    private String URL = "https://min-api.cryptocompare.com/data/histominute";
}
