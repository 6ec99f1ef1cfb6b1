/*
 * Stand-in for the Weibo Android SDK, which no registry serves: only the members this app calls,
 * written from its callers.
 */
package com.weibo.sdk.android;

public class WeiboDialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public WeiboDialogError(String message) {
        super(message);
    }
}
