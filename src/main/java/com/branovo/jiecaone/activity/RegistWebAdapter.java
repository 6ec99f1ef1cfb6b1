/*
 * List adapter that reads rows directly from the owning RegistWebActivity's imageUrls list. The
 * activity must call notifyDataSetChanged after it changes that list.
 */
package com.branovo.jiecaone.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.utils.DensityUtil;

/**
 * RegistWebActivity的行：每行一张由ImageLoader加载的图片
 */
public class RegistWebAdapter extends BaseAdapter {

	private final RegistWebActivity mActivity;

	public RegistWebAdapter(RegistWebActivity activity) {
		mActivity = activity;
	}

	@Override
	public int getCount() {
		return mActivity.imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		return mActivity.imageUrls.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is, and only new rows are created, each fixed at 80 dp
		// square. Every row, new or reused, reloads its image for the current position.
		ImageView iv = (ImageView) convertView;
		if (iv == null) {
			iv = new ImageView(mActivity);
			int size = DensityUtil.dip2px(mActivity, 80);
			iv.setLayoutParams(new android.widget.AbsListView.LayoutParams(size, size));
		}
		ImageLoader.getInstance(mActivity).load(mActivity.imageUrls.get(position), iv, null, this);
		return iv;
	}
}
