/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android;

/** An error answer of Weibo's API. */
public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
