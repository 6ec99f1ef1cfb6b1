/*
 * Toast, progress and two-button dialog helpers. Only one progress dialog is tracked, in a static
 * field. showProgressDialog closes any earlier one before opening a new one, and the new one stays
 * up until dismissProgressDialog is called.
 */
package com.branovo.jiecaone.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 提示、进度和确认对话框
 */
public final class DialogUtils {

	/**
	 * Holds the dialog, and through it the Context it was opened with, until it is dismissed.
	 */
	private static ProgressDialog sProgressDialog;

	private DialogUtils() {
	}

	/**
	 * 确认对话框的回调：第一个按钮调用onPositiveClick，第二个按钮关闭对话框
	 */
	public static abstract class DefaultDialogListener {
		public abstract void onPositiveClick(DialogInterface dialog);

		public void onNegativeClick(DialogInterface dialog) {
			dialog.dismiss();
		}
	}

	public static void showToast(Context context, int resId) {
		showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	public static void showToast(Context context, String text) {
		showToast(context, text, Toast.LENGTH_SHORT);
	}

	public static void showToast(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}

	public static void showProgressDialog(Context context, String message) {
		dismissProgressDialog();
		// Indeterminate and not cancelable, so the back key does not close it.
		sProgressDialog = ProgressDialog.show(context, null, message, true, false);
	}

	public static void dismissProgressDialog() {
		if (sProgressDialog != null) {
			if (sProgressDialog.isShowing()) {
				sProgressDialog.dismiss();
			}
			// Cleared even when the dialog had already stopped showing, so a second call does
			// nothing.
			sProgressDialog = null;
		}
	}

	/**
	 * @param buttons 两个按钮的文字：buttons[0]确定，buttons[1]取消
	 */
	public static void showPromptDialog(Context context, int title, int message,
			final DefaultDialogListener listener, int[] buttons) {
		// buttons needs at least two entries, and listener must be non-null before either button
		// is pressed. title and message are string resource ids. Each button forwards the clicked
		// dialog to the listener.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(buttons[0], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onPositiveClick(dialog);
					}
				}).setNegativeButton(buttons[1], new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegativeClick(dialog);
					}
				}).show();
	}
}
