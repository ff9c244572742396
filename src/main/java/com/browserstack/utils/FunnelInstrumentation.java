/*
 * Builds a new OkHttp client on every call, setting an explicit proxy only when one is given.
 */
package com.browserstack.utils;

import okhttp3.OkHttpClient;

import java.net.Proxy;

public class FunnelInstrumentation {

    /** A client through the given proxy; with none, OkHttp's default, which follows the JVM's proxy properties. */
    public static OkHttpClient getHttpClient(Proxy proxy) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (proxy != null) { builder.proxy(proxy); }
        return builder.build();
    }
}
