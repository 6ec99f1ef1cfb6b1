/*
 * Stand-in for the Umeng SDK, which no registry serves: only the members this app calls, written
 * from its callers.
 */
package com.umeng.update;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Asks the update server for the newest version and compares it with the app's versionName; the
 * answer reaches the listener on the main thread.
 */
public class UmengUpdateAgent {
    /**
     * Fixed address queried with only the package name, unlike the Umeng agent, which asks Umeng's
     * own service.
     */
    static final String UPDATE_URL = "http://update.example/update";
    private static boolean onlyWifi;
    private static boolean autoPopup = true;
    private static UmengUpdateListener listener;

    public static void setUpdateOnlyWifi(boolean wifi) {
        onlyWifi = wifi;
    }

    public static void setUpdateAutoPopup(boolean popup) {
        autoPopup = popup;
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    /**
     * Ignores the listener, so OnDownloadEnd is never called here; the Umeng agent calls it when
     * its download ends.
     */
    public static void setOnDownloadListener(UmengDownloadListener downloadListener) {
    }

    public static void update(final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (onlyWifi && (info == null || info.getType() != ConnectivityManager.TYPE_WIFI)) {
            report(main, context, 2, null);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(UPDATE_URL + "?package="
                            + context.getPackageName()).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    InputStream is = conn.getInputStream();
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = is.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                    }
                    is.close();
                    JSONObject json = new JSONObject(bos.toString("UTF-8"));
                    String current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    UpdateResponse response = new UpdateResponse();
                    response.version = json.optString("version");
                    response.updateLog = json.optString("update_log");
                    response.path = json.optString("path");
                    boolean newer = compare(response.version, current) > 0;
                    report(main, context, newer ? 0 : 1, newer ? response : null);
                } catch (Exception e) {
                    report(main, context, 3, null);
                }
            }
        }.start();
    }

    private static void report(Handler main, final Context context, final int status, final UpdateResponse response) {
        final UmengUpdateListener target = listener;
        final boolean popup = autoPopup;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onUpdateReturned(status, response);
                }
                if (popup && status == 0) {
                    showUpdateDialog(context, response);
                }
            }
        });
    }

    /**
     * Shows only the version, the log and a dismiss button, whereas the Umeng dialog also offers
     * to download the update.
     */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
        new AlertDialog.Builder(context).setTitle("发现新版本 " + response.version)
                .setMessage(response.updateLog).setPositiveButton("以后再说", null).show();
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }
}
