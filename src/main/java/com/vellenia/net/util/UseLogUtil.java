/*
 * Keeps a usage log in the net library's preferences as a JSON array string under use_log.
 * addUserLogLocalStore registers lifecycle callbacks that append a {time, page} entry each time an
 * activity resumes. addUseLog posts the stored array with the product id and clears it. Both sides
 * read through load, which turns a missing value into an empty array.
 */
package com.vellenia.net.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.vellenia.net.AbsRequestBack;
import com.vellenia.net.NetClient;
import com.vellenia.net.NetInterface;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Usage log: once started (only after consent) every screen shown is stored locally as
 * {time, page}; addUseLog sends what is stored and clears it.
 */
public class UseLogUtil {
    private static final String TAG = "UseLogUtil";
    private static final String KEY = "use_log";
    /**
     * Holds the application whose callbacks are registered. A repeated call for the same
     * application returns early, so each resume is logged once.
     */
    private static Application sStore;

    public static void addUserLogLocalStore() {
        Application app = NetInterface.getApplication();
        if (app == null || sStore == app) {
            return;
        }
        sStore = app;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                JsonObject entry = new JsonObject();
                entry.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                entry.addProperty("page", activity.getClass().getSimpleName());
                // The whole array is read, extended and written back on each resume, so a log of n
                // entries costs a parse and a rewrite of n+1.
                JsonArray log = load();
                log.add(entry);
                SharedPreferencesUtil.putString(KEY, log.toString());
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /** Sends the stored log; on failure the entries are put back to go with the next one. */
    public static void addUseLog() {
        final JsonArray content = load();
        if (content.size() == 0) {
            return;
        }
        // The log is cleared before the request goes out, so entries recorded while it is in
        // flight start a fresh array instead of being sent twice.
        SharedPreferencesUtil.remove(KEY);
        JsonObject body = new JsonObject();
        body.addProperty("productId", NetInterface.getProductId());
        body.add("content", content);
        RequestBody json = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString());
        NetClient.send(NetClient.request("/sjtyApi/app/useLog/add", true).post(json).build(),
                new AbsRequestBack<JsonElement>(false) {
                    @Override
                    public void requestFailAlway(String errMsg) {
                        Log.w(TAG, "use log not sent: " + errMsg);
                        // The unsent entries come first, then any logged since the send: 3 failed
                        // plus 2 new gives 5 in that order.
                        content.addAll(load());
                        SharedPreferencesUtil.putString(KEY, content.toString());
                    }
                }, NetClient.DATA);
    }

    private static JsonArray load() {
        String stored = SharedPreferencesUtil.getString(KEY);
        // A stored value is parsed as the JSON array written above; a null value becomes an empty
        // array.
        return stored == null ? new JsonArray() : JsonParser.parseString(stored).getAsJsonArray();
    }
}
