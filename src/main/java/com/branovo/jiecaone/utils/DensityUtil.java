/*
 * Gives the screen size in pixels for the current orientation and converts dp to pixels through
 * EnvUtil.px.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;

/**
 * 屏幕尺寸和dp换算
 */
public final class DensityUtil {

	private DensityUtil() {
	}

	public static int getDisplayWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, float dp) {
		// The dp value is cut to an int first, so 1.5 becomes 1 before conversion.
		return EnvUtil.px(context, (int) dp);
	}
}
