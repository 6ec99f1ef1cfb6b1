/*
 * Static helpers for device identity, external storage state and dp-to-pixel conversion, which
 * DlgUtility uses for its padding.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.File;

/**
 * 环境相关的相关函数
 */
public final class EnvUtil {

    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        // A missing or empty device id is replaced by a fixed placeholder, so callers never
        // receive null or an empty string.
        if (imei == null || imei.length() == 0) {
            imei = "0000000";
        }
        return imei;
    }

    // Determine whether SD card is available
    public static boolean sdAvailible() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    // Get the SD card directory
    public static File getSDDir() {
        File dir = null;
        // Returns null when storage is not mounted, so callers must check before building paths.
        if (sdAvailible()) {
            dir = Environment.getExternalStorageDirectory();
        }
        return dir;
    }

    public static int px(Context context, int dp) {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        // The cast truncates toward zero: 10 dp at density 2.75 gives 27.5 and returns 27.
        return (int)(dp * density);
    }

    public EnvUtil() {
    }
}
