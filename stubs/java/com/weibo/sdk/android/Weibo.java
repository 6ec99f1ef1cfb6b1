/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android;

/** Keeps the app key and redirect URL the app registers with. */
public class Weibo {
    private static Weibo instance;
    public final String appKey;
    public final String redirectUrl;

    private Weibo(String appKey, String redirectUrl) {
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
    }

    public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
        instance = new Weibo(appKey, redirectUrl);
        return instance;
    }
}
