/*
 * A ListView whose first header row grows as the user drags down while the list is at its top,
 * with the drag scaled down by OFFSET_RADIO. The header's height is kept only in the LayoutParams
 * of its inflated content. Releasing past mHeaderViewHeight sets mPullDowning, shows the loading
 * state and calls the listener. The header then rests at that height until stopRefresh clears the
 * flag and collapses it; any other release collapses it at once.
 */
package com.branovo.jiecaone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branovo.jiecaone.R;

/**
 * 可以下拉刷新的ListView：在顶部下拉超过头部高度后松开，通知PullListViewListener.onPullDown
 */
public class PullListView extends ListView {

	/**
	 * Invoked once per successful pull; no further pull can fire it until stopRefresh clears
	 * mPullDowning.
	 */
	public interface PullListViewListener {
		void onPullDown();
	}

	/** 下拉时手指移动距离与头部增高的比例 */
	private static final float OFFSET_RADIO = 1.8f;

	public PullListViewHeader mHeaderView;
	/**
	 * Pull threshold and resting height while refreshing, in pixels: 60 dp, e.g. 120 px at density
	 * 2.0.
	 */
	public int mHeaderViewHeight;
	/** 正在刷新 */
	public boolean mPullDowning;
	private PullListViewListener mListener;
	/**
	 * -1 means no reference point; onTouchEvent seeds it from whatever event comes first and
	 * resets it on release.
	 */
	private float mLastY = -1;

	public PullListView(Context context) {
		super(context);
		init(context);
	}

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = new PullListViewHeader(context);
		addHeaderView(mHeaderView);
		mHeaderViewHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
	}

	public void setPullListViewListener(PullListViewListener listener) {
		mListener = listener;
	}

	public void setPullDownName(String name) {
		mHeaderView.mName.setText(name);
	}

	/** 头部增高delta */
	public void updateHeaderHeight(float delta) {
		// The int cast drops the fraction (a delta of 2.7 adds 2) and setVisiableHeight clamps
		// below 0, so an upward drag never makes the height negative.
		mHeaderView.setVisiableHeight((int) delta + mHeaderView.getVisiableHeight());
		if (!mPullDowning) {
			mHeaderView.setState(mHeaderView.getVisiableHeight() > mHeaderViewHeight ? PullListViewHeader.STATE_READY
					: PullListViewHeader.STATE_NORMAL);
		}
		setSelection(0);
	}

	/** 刷新时头部停在自身高度，否则收起 */
	public void resetHeaderHeight() {
		int height = mHeaderView.getVisiableHeight();
		// Refreshing and at or below the threshold leaves the height as it is.
		if (mPullDowning && height > mHeaderViewHeight) {
			mHeaderView.setVisiableHeight(mHeaderViewHeight);
		} else if (!mPullDowning) {
			mHeaderView.setVisiableHeight(0);
		}
	}

	public void stopRefresh() {
		if (mPullDowning) {
			// Cleared before resetHeaderHeight so that call collapses to 0 instead of holding the
			// threshold.
			mPullDowning = false;
			mHeaderView.setState(PullListViewHeader.STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates, so the list moving as the header grows does not feed back
			// into the delta.
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Once the header is open, upward moves shrink it before the list may scroll; a 90 px
			// downward move grows it by 50 px.
			if (getFirstVisiblePosition() == 0 && (mHeaderView.getVisiableHeight() > 0 || deltaY > 0)) {
				updateHeaderHeight(deltaY / OFFSET_RADIO);
				return true;
			}
			break;
		// Every action other than down and move, ACTION_UP and ACTION_CANCEL included, is treated
		// as a release.
		default:
			mLastY = -1;
			if (getFirstVisiblePosition() == 0) {
				if (!mPullDowning && mHeaderView.getVisiableHeight() > mHeaderViewHeight) {
					mPullDowning = true;
					mHeaderView.setState(PullListViewHeader.STATE_REFRESHING);
					if (mListener != null) {
						mListener.onPullDown();
					}
				}
				resetHeaderHeight();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉头部：箭头、提示、上次更新时间和刷新时的进度圈
	 */
	public static class PullListViewHeader extends LinearLayout {
		public static final int STATE_NORMAL = 0;
		public static final int STATE_READY = 1;
		public static final int STATE_REFRESHING = 2;

		private final View mContent;
		private final View mArrow;
		private final ProgressBar mProgressBar;
		private final TextView mHint;
		private final TextView mName;

		public PullListViewHeader(Context context) {
			super(context);
			// Inflated without a parent, then given height 0 by addView, so the header starts
			// collapsed and mContent has the LayoutParams the height methods depend on.
			mContent = LayoutInflater.from(context).inflate(R.layout.pull_listview_header_footer, null);
			addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
			mArrow = findViewById(R.id.pull_listview_arrow);
			mProgressBar = (ProgressBar) findViewById(R.id.pull_listview_progressbar);
			mHint = (TextView) findViewById(R.id.pull_listview_hint_textview);
			mName = (TextView) findViewById(R.id.pull_listview_name);
			setState(STATE_NORMAL);
		}

		public void setState(int state) {
			mArrow.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
			mProgressBar.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
			mHint.setText(state == STATE_READY ? R.string.pull_listview_header_hint_ready
					: state == STATE_REFRESHING ? R.string.pull_listview_header_hint_loading
							: R.string.pull_listview_header_hint_normal);
		}

		public void setVisiableHeight(int height) {
			ViewGroup.LayoutParams lp = mContent.getLayoutParams();
			lp.height = Math.max(0, height);
			mContent.setLayoutParams(lp);
		}

		public int getVisiableHeight() {
			return mContent.getLayoutParams().height;
		}
	}
}
