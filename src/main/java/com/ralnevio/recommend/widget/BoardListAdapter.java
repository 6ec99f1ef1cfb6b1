/*
 * Adapts a list of recommended apps into rows of DoubleBoardItemView. Tapping a row opens
 * RecommendDetailActivity with that app. Tapping a row's download button opens the app if it is
 * installed, pauses a download that is running, or starts a new one. The button's state and label
 * are set in initDownloadView, and a chain of view tags links the button image to its text view
 * and the text view to the app item, so the shared click listener can find both.
 */
package com.ralnevio.recommend.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.recommend.RecommendDetailActivity;
import com.ralnevio.recommend.download.DownloadManager;
import com.ralnevio.recommend.gsonobjects.RecommendAppItem;
import com.ralnevio.recommend.util.RecommendUtils;
import com.ralnevio.recommend.util.VolleyRequestQueue;
import com.ralnevio.recommend.view.DoubleBoardItemView;
import com.ralnevio.v4.volley.ImageLoader;

import java.util.List;

public class BoardListAdapter extends BaseAdapter {
	Context mContext;
	List<RecommendAppItem> mList;
	private Drawable mDefaultDrawable;
	private Drawable mThird;
	private Drawable mSecond;
	private ImageLoader mImageLoader;

	/**
	 * Loads a default icon and the rank-two and rank-three badges. Each badge's bounds are its
	 * intrinsic size times the screen density, passed through RecommendUtils.getDensitySize.
	 */
	public BoardListAdapter(Context context, List<RecommendAppItem> mlist) {
		mContext = context;
		mList = mlist;
		mImageLoader = VolleyRequestQueue.getImageLoader(mContext);
		mDefaultDrawable = RecommendUtils.getDrawable(mContext,
				"punchbox_rec_icon_default.png");

		mThird = RecommendUtils.getDrawable(mContext,
				"punchbox_rec_board_no3.png");
		float density = context.getResources().getDisplayMetrics().density;
		mThird.setBounds(
				0,
				0,
				RecommendUtils.getDensitySize(
						(int) (mThird.getIntrinsicWidth() * density), density),
				RecommendUtils.getDensitySize(
						(int) (mThird.getIntrinsicHeight() * density), density));

		mSecond = RecommendUtils.getDrawable(mContext,
				"punchbox_rec_board_no2.png");
		mSecond.setBounds(
				0,
				0,
				RecommendUtils.getDensitySize(
						(int) (mSecond.getIntrinsicWidth() * density), density),
				RecommendUtils.getDensitySize(
						(int) (mSecond.getIntrinsicHeight() * density), density));
	}


	/**
	 * getView stores the item under the view's own id as the tag key, so this lookup must use that
	 * same key.
	 */
	private View.OnClickListener mDetailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object obj = view.getTag(view.getId());
			if (obj instanceof RecommendAppItem) {
				RecommendAppItem item = (RecommendAppItem) obj;
				Intent intent = new Intent(mContext,
						RecommendDetailActivity.class);
				intent.putExtra("bundle", item);
				mContext.startActivity(intent);
			}
		}
	};
	
	/**
	 * Follows the image view's tag to the text view, then that view's tag to the item. A progress
	 * value other than -1 means a download is under way, so it is paused; -1 starts a download and
	 * shows a toast. In both cases the label is blanked and disabled first.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Object obj = ((View) view).getTag();
			if (obj instanceof TextView) {
				TextView itemView = (TextView) obj;
				RecommendAppItem item = (RecommendAppItem) itemView.getTag();
				// An installed app is opened, not downloaded again.
				Intent start = RecommendUtils.getStartIntent(mContext, item.getPackname());
				if (start != null) {
					mContext.startActivity(start);
					return;
				}
				itemView.setText("  ");
				itemView.setEnabled(false);
				if (item.getProgress() != -1)
					DownloadManager.getLocationInstante(mContext).pauseThread(
							item.getDownurl());
				else {
					DownloadManager.getLocationInstante(mContext).downloadFile(
							item.getDownurl(), item.getPackname());
					RecommendUtils.showToast(mContext, "开始下载："+item.getAppname());
				}
			}
		}
	};

	private void initDownloadView(int position, TextView perView,
			ImageView iView) {
		// A label ending in "%" means progress is being shown, so the state is left as it is,
		// though the tags and listener are still refreshed below. Otherwise the order is open if
		// installed, then install if already downloaded, then download.
		if (!perView.getText().toString().endsWith("%")) {
			if (RecommendUtils.getStartIntent(mContext,
					mList.get(position).getPackname()) != null) {
				perView.setText("打开");
				iView.setImageDrawable(RecommendUtils.getSelectorDrawable(
						mContext, "punchbox_rec_board_open.png",
						"punchbox_rec_board_open_click.png"));
				perView.setTextColor(0xff00b7ee);
			} else if (RecommendUtils.isDownloaded(mContext, mList.get(position)
					.getDownurl())) {
				perView.setText("安装");
				iView.setImageDrawable(RecommendUtils.getSelectorDrawable(
						mContext, "punchbox_rec_board_install.png",
						"punchbox_rec_board_install_click.png"));
				perView.setTextColor(0xffffce54);
			} else {
				perView.setText("  ");
				iView.setImageDrawable(RecommendUtils.getSelectorDrawable(
						mContext, "punchbox_rec_board_download.png",
						"punchbox_rec_board_download_click.png"));
				perView.setTextColor(0xff3baa24);
				// Resetting to -1 makes the next button click start a download rather than pause
				// one.
				mList.get(position).setProgress(-1);
			}
		}
		iView.setTag(perView);
		perView.setTag(mList.get(position));
		iView.setOnClickListener(mClickListener);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null list or a position at or past the end.
		return mList == null || position >= getCount() ? null : mList
				.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			DoubleBoardItemView itemView = new DoubleBoardItemView(mContext);
			convertView = itemView;
			holder = new ViewHolder();
			holder.viewArray = new DoubleBoardItemView[2];
			holder.viewArray[0] = itemView;
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecommendAppItem appItem = mList.get(position);
		DoubleBoardItemView itemView = holder.viewArray[0];
		itemView.initItemView(appItem);
		itemView.setTag(itemView.getId(), appItem);
		itemView.setOnClickListener(mDetailClickListener);
		if (itemView.getDownloadView() != null) {
			// The download container's child 1 is the text label and child 0 is the button image,
			// and initDownloadView expects them in that order.
			itemView.getDownloadView().setTag(appItem.getPackname());
			TextView perView = (TextView) holder.viewArray[0].getDownloadView()
					.getChildAt(1);
			ImageView iView = (ImageView) holder.viewArray[0]
					.getDownloadView().getChildAt(0);
			initDownloadView(position, perView, iView);
		}
		return convertView;
	}

	public static class ViewHolder {
		public DoubleBoardItemView[] viewArray;
	}

}
