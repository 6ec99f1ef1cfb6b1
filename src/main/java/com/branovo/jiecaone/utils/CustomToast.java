/*
 * Progress toast centred on screen. With keepShowing set, show starts a handler loop that re-shows
 * the long toast every 3 seconds until cancel stops it, so the toast stays up indefinitely.
 */
package com.branovo.jiecaone.utils;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.branovo.jiecaone.R;

/**
 * 带进度圈的提示；keepShowing为true时一直显示到cancel
 */
public class CustomToast {

	private static final long REPEAT_DELAY = 3000;

	private final Toast mToast;
	private final boolean mKeepShowing;
	/**
	 * The handler binds to the Looper of the thread that builds this object, so construct it on a
	 * thread that has one, usually the main thread.
	 */
	private final Handler mHandler = new Handler();
	private boolean mShown;

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			// Calling show again while the toast is shown posts another copy of this loop. The
			// removeCallbacks call in cancel drops every pending copy.
			if (mShown) {
				mToast.show();
				mHandler.postDelayed(this, REPEAT_DELAY);
			}
		}
	};

	public CustomToast(Context context, int textResId, boolean keepShowing) {
		View view = LayoutInflater.from(context).inflate(R.layout.market_vw_generic_progress, null);
		((TextView) view.findViewById(R.id.tv_progress)).setText(textResId);
		mToast = new Toast(context);
		mToast.setView(view);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setDuration(Toast.LENGTH_LONG);
		mKeepShowing = keepShowing;
	}

	public void show() {
		mShown = true;
		mToast.show();
		if (mKeepShowing) {
			mHandler.postDelayed(mRepeat, REPEAT_DELAY);
		}
	}

	public void cancel() {
		mShown = false;
		mHandler.removeCallbacks(mRepeat);
		mToast.cancel();
	}

	public boolean isShown() {
		return mShown;
	}
}
