/*
 * Adapter that shows collected items as thumbnails with a selection marker. Each thumbnail is
 * sized to the width and height given to the constructor. The adapter keeps the caller's list
 * reference rather than copying it, so edits to that list or a setList call appear on the next
 * getView; the adapter never calls notifyDataSetChanged itself.
 */
package com.branovo.jiecaone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.data.JiecaoInfo;

import java.util.ArrayList;
import java.util.List;

public class CollectManageAdapter extends BaseAdapter {
	private List<JiecaoInfo> items;

	private LayoutInflater mInflater;
	private ViewHolder holder;
	private Context context;
	private int width;
	private int height;

	public CollectManageAdapter(Context context, List<JiecaoInfo> list, int w,
			int h) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
		items = list;
		width = w;
		height = h;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view without a tag is inflated again rather than cast, so getTag is never
		// read as a null ViewHolder.
		if ((convertView == null) || (convertView.getTag() == null)) {
			convertView = mInflater.inflate(R.layout.item_collect_manage, null);
			holder = new ViewHolder();
			holder.iv_collect = (ImageView) convertView
					.findViewById(R.id.iv_collect);
			// The size is applied only when a row is inflated. Recycled rows keep it, and width
			// and height are only set in the constructor.
			ViewGroup.LayoutParams lp = holder.iv_collect.getLayoutParams();
			lp.height = height;
			lp.width = width;
			holder.iv_collect.setLayoutParams(lp);
			holder.iv_selected = (ImageView) convertView
					.findViewById(R.id.iv_selected);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// When gif_flag is 1, the GIF cover is loaded, falling back to pic_url if the cover is
		// empty. Any other flag value loads pic_url.
		if (items.get(position).getGif_flag() == 1) {
			ImageLoader
					.getInstance(context)
					.load(TextUtils.isEmpty(items.get(position).getGif_cover()) ? items
							.get(position).getPic_url() : items.get(position)
							.getGif_cover(), holder.iv_collect, null, null,
							null);
		} else {
			ImageLoader.getInstance(context).load(
					items.get(position).getPic_url(), holder.iv_collect, null,
					null, null);
		}

		if (items.get(position).isSelected()) {
			holder.iv_selected.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the marker's space, so toggling selection does not
			// shift the row's layout.
			holder.iv_selected.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}

	public void setList(ArrayList<JiecaoInfo> list) {
		items = list;
	}

	private class ViewHolder {
		ImageView iv_collect;
		ImageView iv_selected;
	}
}
