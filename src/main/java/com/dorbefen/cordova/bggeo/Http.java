/*
 * Sends a JSON string as a POST body to a URL without blocking: post builds the request and queues
 * it on a client that every Http shares, and the outcome reaches the caller only through the
 * callback.
 */
package com.dorbefen.cordova.bggeo;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts JSON bodies; the callback runs on OkHttp's own thread.
 */
final class Http {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    void post(String url, String json, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, json))
                .build();
        client.newCall(request).enqueue(callback);
    }
}
