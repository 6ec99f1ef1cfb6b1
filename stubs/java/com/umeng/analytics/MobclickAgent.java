/*
 * Stand-in for the Umeng SDK, which no registry serves: only the members this app calls, written
 * from its callers.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

/** Plain stand-in for the analytics agent: it records events, pauses, resumes and errors in the log. */
public class MobclickAgent {
    private static final String TAG = "MobclickAgent";

    /**
     * Only logs here; the Umeng agent also records the event for its analytics reports.
     */
    public static void onEvent(Context context, String event) {
        Log.i(TAG, "event " + event);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    public static void reportError(Context context, Throwable e) {
        Log.e(TAG, "error", e);
    }
}
