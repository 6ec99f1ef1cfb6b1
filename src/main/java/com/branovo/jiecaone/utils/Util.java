/*
 * Collection of app helpers: toasts from any thread, relative time text, package and device
 * identity, network type, keyboard hiding, emoticon and mention styling, bitmap cropping, rounding
 * and downsampling, and the hourly alarm that starts PushService. The methods share no state
 * beyond the precompiled patterns and constants.
 */
package com.branovo.jiecaone.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.service.PushService;
import com.branovo.jiecaone.view.EmotionView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通用的辅助函数
 */
public final class Util {

	/** getNetworkType的返回值 */
	public static final int NETWORK_NONE = 0;
	/**
	 * Any connected network that is not Wi-Fi counts as NETWORK_MOBILE.
	 */
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	/** 每小时检查一次推送消息 */
	private static final long PUSH_INTERVAL = AlarmManager.INTERVAL_HOUR;

	/**
	 * Matches one bracketed run with no brackets inside. In [a[smile] only [smile] matches, with
	 * group 1 being smile.
	 */
	private static final Pattern EMOTION = Pattern.compile("\\[([^\\[\\]]+)\\]");
	private static final Pattern MENTION = Pattern.compile("@[\\w\\u4e00-\\u9fa5-]+");

	private Util() {
	}

	/** 任何线程都可以调用 */
	public static void showToast(final Context context, final String text) {
		// Posting to the main Looper lets worker threads call this method. The toast appears on a
		// later pass of the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 一分钟内显示秒，一小时内显示分钟，今天内显示小时，否则按DATE_FORMAT */
	public static String formatDate(Context context, Date date) {
		// Seconds elapsed. A date in the future gives a negative value, which skips every relative
		// branch and prints the full format.
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		boolean today = now.get(Calendar.YEAR) == then.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR);
		// Examples: 1 s uses the singular second label and 45 s the plural. 90 s becomes 1 minute,
		// and 7200 s becomes 2 hours only when both times fall on the same calendar day.
		if (diff >= 0 && diff < 60) {
			return diff + context.getString(diff == 1 ? R.string.second_label : R.string.second_label_plural);
		}
		if (diff >= 0 && diff < 3600) {
			long m = diff / 60;
			return m + context.getString(m == 1 ? R.string.minute_label : R.string.minute_label_plural);
		}
		// The same-day test applies only here. An event 20 minutes ago across midnight still reads
		// in minutes, while one 3 hours ago on the previous day falls through to the date.
		if (diff >= 0 && today) {
			long h = diff / 3600;
			return h + context.getString(h == 1 ? R.string.hour_label : R.string.hour_label_plural);
		}
		return new SimpleDateFormat(Constants.DATE_FORMAT).format(date);
	}

	public static String getVersionName(Context context, Class<?> cls) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public static String getChannel(Context context, Class<?> cls) {
		return getMetaData(context, "UMENG_CHANNEL");
	}

	public static String getWm(Context context, Class<?> cls) {
		return getMetaData(context, "WM");
	}

	private static String getMetaData(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Values become text through String.valueOf, so integer meta-data comes back as its
			// decimal digits.
			return info.metaData == null || info.metaData.get(key) == null ? "" : String.valueOf(info.metaData.get(key));
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 手机的设备号；没有时用ANDROID_ID，再没有则用"0000000" */
	public static String getDeviceId(Context context) {
		String id = null;
		try {
			id = EnvUtil.getIMEI(context);
		} catch (SecurityException e) {
			LogUtil.e("Util", "SecurityException", e);
		}
		// An id of 0000000 from EnvUtil is treated the same as no id at all.
		if (id == null || "0000000".equals(id)) {
			String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			id = androidId == null || androidId.length() == 0 ? "0000000" : androidId;
		}
		return id;
	}

	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}

	public static void hideSoftInput(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** 表情[key]换成图片，@昵称换成高亮色 */
	public static void highlightContent(Context context, Spannable sb) {
		int size = context.getResources().getDimensionPixelSize(R.dimen.timeline_mblog_emotion_height);
		Matcher m = EMOTION.matcher(sb);
		while (m.find()) {
			// Keys not found in EmotionView.emotionsKeyString keep their bracketed text.
			Integer resId = EmotionView.emotionsKeyString.get(m.group(1));
			if (resId != null) {
				Drawable d = context.getResources().getDrawable(resId);
				d.setBounds(0, 0, size, size);
				sb.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), m.start(), m.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		int color = context.getResources().getColor(R.color.search_highlight_text);
		m = MENTION.matcher(sb);
		while (m.find()) {
			sb.setSpan(new ForegroundColorSpan(color), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/** 缩放到width x height后切成圆角 */
	public static Bitmap roundedBitmap(Bitmap bitmap, int width, int height, int round) {
		Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, width, height);
		canvas.drawRoundRect(rect, round, round, paint);
		// SRC_IN keeps the bitmap only where the rounded rectangle was drawn, so the corners stay
		// transparent. The source is stretched to width by height without keeping its aspect
		// ratio.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), rect, paint);
		return out;
	}

	/** 解码后按width:height的比例从中间截取 */
	public static Bitmap getCropBitmap(byte[] data, int width, int height) {
		Bitmap src = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (src == null) {
			return null;
		}
		int w = src.getWidth();
		int h = src.getHeight();
		// Compares aspect ratios by cross-multiplying. A 400 by 300 source for 100 by 100 gives
		// 40000 > 30000, so w becomes 300 and a 300 by 300 square is taken at x 50, y 0. The
		// result keeps that size and is not scaled.
		if (w * height > h * width) {
			w = h * width / height;
		} else {
			h = w * height / width;
		}
		return Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h);
	}

	/** 解码图片文件，采样后不超过width x height的两倍 */
	public static Bitmap getResizeBitmap(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample while one more halving would still leave a side at or above its
		// target. For 2000 by 1500 with targets 480 by 320, it stops at 4 and decodes about 500 by
		// 375. Non-positive targets or an unreadable file keep sample 1.
		while (width > 0 && height > 0
				&& (opts.outWidth / (sample * 2) >= width || opts.outHeight / (sample * 2) >= height)) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** 定时启动PushService检查推送消息 */
	public static void startPushMessage(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and an identical intent each time, so getService returns the existing
		// PendingIntent and setRepeating replaces the earlier alarm instead of adding another.
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, PushService.class), 0);
		// ELAPSED_REALTIME does not wake a sleeping device. The first run comes one interval after
		// this call.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + PUSH_INTERVAL, PUSH_INTERVAL, pi);
	}

	public static float dp2px(float dp, Context context) {
		// The dp value is truncated to an int before conversion, and the int result is widened to
		// float, so no fraction survives.
		return EnvUtil.px(context, (int) dp);
	}
}
