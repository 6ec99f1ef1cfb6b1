/*
 * Builds and shows AlertDialogs on demand. One kind is a message dialog with up to three buttons
 * that share one click listener. The other is a scrollable message dialog with a checkbox whose
 * state is passed to every button and cancel callback. The shorter showMsgDlg overloads delegate
 * to the varargs one, filling in a null listener and a single confirm label. Both builders map the
 * label array to buttons the same way, through a switch whose cases fall through.
 */
package com.branovo.jiecaone.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 显示对话框的支持函数
 */

public final class DlgUtility {

    /**
     * 显示一个只有一个按钮的提示框（例如警告）
     *
     * @param ctx   调用Activity
     * @param title 窗口标题
     * @param msg   警告内容
     */
    public static void showMsgDlg(Context ctx, String title, String msg) {
        showMsgDlg(ctx, title, msg, null);
    }

    /**
     * 显示一个带有一个按钮和回调的提示框（例如警告）
     *
     * @param ctx      调用Activity
     * @param title    窗口标题
     * @param msg      警告内容
     * @param listener 点击OK后回调
     */
    public static void showMsgDlg(Context ctx, String title, String msg,
                                  DialogInterface.OnClickListener listener) {
        // The two-argument form arrives here with a null listener, so its single button only
        // closes the dialog.
        showMsgDlg(ctx, title, msg, listener, "确定");
    }

    /**
     * 显示一个带有任意按钮和回调的提示框（例如警告）
     *
     * @param ctx      调用Activity
     * @param title    窗口标题
     * @param msg      警告内容
     * @param listener 点击OK后回调
     * @param btnStrs  按钮的内容（最多三个）， btnStr[0] == POSITIVE(right button)
     *                 btnStr[1] == NEGATIVE(left button) btnStr[2] ==
     *                 NEUTRAL(center button)
     */
    public static void showMsgDlg(Context ctx, String title, String msg,
                                  DialogInterface.OnClickListener listener, String... btnStrs) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        // 显示信息：
        builder.setMessage(msg);
        // Back press or an outside touch dismisses without calling the listener, since no cancel
        // listener is set here.
        builder.setCancelable(true);

        // Cases fall through. Three labels set neutral, negative and positive buttons, two set
        // negative and positive, and one sets only positive. With no labels a platform OK button
        // is used, and more than three labels reach default, which leaves the dialog without
        // buttons.
        switch (btnStrs.length) {
            case 3:
                builder.setNeutralButton(btnStrs[2], listener);
            case 2:
                builder.setNegativeButton(btnStrs[1], listener);
            case 1:
                builder.setPositiveButton(btnStrs[0], listener);
                break;
            case 0:
                builder.setPositiveButton(android.R.string.ok, listener);
                break;
            default:
                break;
        }

        builder.show();
    }

    /**
     * Callbacks for showCheckBoxMessageDialog; both receive the checkbox state at the moment of
     * the click or cancel, and which is the dialog's constant for the clicked button.
     */
    public static interface CheckBoxMessageListener {
        public void onClicked(DialogInterface dlgIf, int which, boolean checked);

        public void onCancel(DialogInterface dlgIf, boolean checked);
    }

    public static void showCheckBoxMessageDialog(Context ctx,
                                                 String title, String msg,
                                                 String checkBoxText, boolean checkBoxIsOn,
                                                 boolean cancelable,
                                                 CheckBoxMessageListener listener,
                                                 String... buttonStrs) {
        ScrollView sv = new ScrollView(ctx);
        FrameLayout.LayoutParams fllp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        sv.setLayoutParams(fllp);

        LinearLayout ll =
                new LinearLayout(ctx);
        FrameLayout.LayoutParams fllp1 =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        ll.setLayoutParams(fllp1);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Padding is given in dp and converted to pixels for the current screen, so the 14 dp left
        // padding becomes 21 px at density 1.5.
        ll.setPadding(EnvUtil.px(ctx, 14), EnvUtil.px(ctx, 2), EnvUtil.px(ctx, 10), EnvUtil.px(ctx, 2));

        sv.addView(ll);

        TextView tv = new TextView(ctx);
        LinearLayout.LayoutParams lllp =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(lllp);
        tv.setTextSize(16f);
        tv.setPadding(EnvUtil.px(ctx, 5), EnvUtil.px(ctx, 5), EnvUtil.px(ctx, 5), EnvUtil.px(ctx, 5));
        tv.setText(msg);
        ll.addView(tv);

        // Final so the anonymous listeners can read it; they query isChecked when they fire, which
        // gives the user's latest choice rather than checkBoxIsOn.
        final CheckBox cb = new CheckBox(ctx);
        LinearLayout.LayoutParams lllp1 =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cb.setLayoutParams(lllp1);
        cb.setTextSize(14f);
        cb.setText(checkBoxText);
        cb.setChecked(checkBoxIsOn);
        ll.addView(cb);

        AlertDialog.OnClickListener onClickListener = new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A null listener is allowed; the buttons then only dismiss the dialog.
                if (listener != null)
                    listener.onClicked(dialog, which, cb.isChecked());
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(title);
        builder.setView(sv);
        builder.setCancelable(cancelable);

        switch (buttonStrs.length) {
            case 3:
                builder.setNeutralButton(buttonStrs[2], onClickListener);
            case 2:
                builder.setNegativeButton(buttonStrs[1], onClickListener);
            case 1:
                builder.setPositiveButton(buttonStrs[0], onClickListener);
                break;
            case 0:
                builder.setPositiveButton(
                        android.R.string.ok,
                        onClickListener
                );
                break;
            default:
                break;
        }

        // Fires only when the dialog is cancelled, which requires cancelable to be true; a button
        // click dismisses without reaching this callback.
        builder.setOnCancelListener(new AlertDialog.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlgIf) {
                if (listener != null)
                    listener.onCancel(dlgIf, cb.isChecked());
            }
        });

        builder.show();
    }
}
