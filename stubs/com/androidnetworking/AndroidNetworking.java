/*
 * Stand-in for the com.androidnetworking networking library, which no reachable registry serves:
 * only the members the app calls, doing a real HTTP GET (see ANRequest).
 */
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;

public class AndroidNetworking {

    /**
     * The setting: when this system property is set, e.g. to http://127.0.0.1:8080, each request
     * goes to that base address in place of its URL's scheme and host, path and query kept.
     * Unset, the URL is used as written.
     */
    public static final String BASE_URL_PROPERTY = "androidnetworking.baseUrl";

    private static Handler mainHandler;

    public static void initialize(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }

    static void deliver(Runnable result) {
        mainHandler.post(result);
    }
}
