/*
 * A TextView whose touch handling catches any exception thrown by the standard handling and then
 * reports that event as not consumed.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

// 类说明：自定义textview
public class TouchTextView extends TextView {

	public TouchTextView(Context context) {
		super(context);
	}

	public TouchTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TouchTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Stays false when the call throws, so the event counts as unhandled.
		boolean flag = false;
		try {
			flag = super.onTouchEvent(event);
		} catch (Exception e) {
			// 忽略系统处理触摸事件时抛出的异常
		}
		return flag;
	}

}
