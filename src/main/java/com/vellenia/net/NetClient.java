/*
 * Sends each request asynchronously on the shared OkHttp client and turns the reply into one of
 * two outcomes. A body that parses as the ReBean envelope with status 200 goes through the
 * Converter to requestSuccessBack. Everything else goes to AbsRequestBack.fail, with status -1 for
 * network or converter errors. Both outcomes are posted to the main thread, and a 401 also clears
 * the stored session when it is the one this request sent.
 */
package com.vellenia.net;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonElement;
import com.vellenia.net.bean.ReBean;
import com.vellenia.net.util.SessionUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The one HTTP client of the library: sends a request, reads the {status, message, data}
 * envelope and hands the result to an AbsRequestBack on the main thread.
 */
public final class NetClient {
    private static final String TAG = "NetClient";
    /**
     * Shared by every call so connections are pooled; a connect or read that waits more than 10 s
     * fails with status -1.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build();

    /** Turns the success payload into what the callback takes; runs off the main thread. */
    public interface Converter<T> {
        T convert(JsonElement data, Response response);
    }

    public static final Converter<JsonElement> DATA = new Converter<JsonElement>() {
        @Override
        public JsonElement convert(JsonElement data, Response response) {
            return data;
        }
    };

    private NetClient() {
    }

    /** A request to host + path, carrying the stored session cookie when withCookie is set. */
    public static Request.Builder request(String path, boolean withCookie) {
        return request(url(path).build(), withCookie);
    }

    public static HttpUrl.Builder url(String path) {
        // HttpUrl.get throws IllegalArgumentException when host plus path is not a valid http or
        // https URL.
        return HttpUrl.get(NetInterface.getHost() + path).newBuilder();
    }

    public static Request.Builder request(HttpUrl url, boolean withCookie) {
        Request.Builder builder = new Request.Builder().url(url);
        // The cookie is read here, when the request is built, so a request built before a logout
        // still carries the old session.
        if (withCookie && SessionUtil.hasCookie()) {
            builder.header("Cookie", SessionUtil.getCookie());
        }
        return builder;
    }

    public static <T> void send(final Request request, final AbsRequestBack<T> back, final Converter<T> converter) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, request.url() + " failed", e);
                Application app = NetInterface.getApplication();
                fail(back, -1, app != null ? app.getString(R.string.network_unavailable) : e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is kept as a string for both logging and
                // parsing.
                String body = response.body() != null ? response.body().string() : "";
                Log.d(TAG, request.url() + " -> " + response.code() + " " + body);
                ReBean reBean = null;
                try {
                    // Gson returns null for an empty body and throws on text that is not JSON;
                    // both leave reBean null.
                    reBean = ReBean.getDateGson().fromJson(body, ReBean.class);
                } catch (RuntimeException e) {
                    Log.w(TAG, "not an envelope: " + e);
                }
                // Without an envelope the HTTP code and reason are used: a 502 page gives status
                // 502, while an HTTP 200 with a non-JSON body still fails with status 200.
                int status = reBean != null ? reBean.getStatus() : response.code();
                String message = reBean != null ? reBean.getMessage() : response.message();
                if (status == 200 && reBean != null) {
                    final T t;
                    try {
                        // Runs on OkHttp's thread; a converter exception becomes a failure with
                        // status -1 instead of reaching the caller.
                        t = converter.convert(reBean.getData(), response);
                    } catch (RuntimeException e) {
                        fail(back, -1, e.toString());
                        return;
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (back != null) {
                                back.requestSuccessBack(t);
                            }
                        }
                    });
                    return;
                }
                // The session this request carried is gone: forget it, so login shows again.
                String sent = request.header("Cookie");
                // Compared with the current cookie so that a newer session, saved after this
                // request started, is not erased.
                if (status == 401 && sent != null && sent.equals(SessionUtil.getCookie())) {
                    SessionUtil.remove();
                }
                fail(back, status, message);
            }
        });
    }

    private static void fail(final AbsRequestBack<?> back, final int status, final String message) {
        if (back == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                back.fail(status, message);
            }
        });
    }

    private static void post(Runnable r) {
        // A Handler on the main looper moves the callback off OkHttp's background thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
