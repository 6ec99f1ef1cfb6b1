/*
 * A BaseAdapter base that keeps items in a list built lazily by the subclass's createList, filled
 * by setList (replace) or addList (append). Rows come from the subclass's getItemView. A footer
 * view, inflated on the first getFooterView call, shows its progress indicator while the adding or
 * refreshing flag is set. updateView rebinds one visible row in place.
 */
package com.branovo.jiecaone.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.branovo.jiecaone.R;

import java.util.List;

public abstract class ListAdapter<T> extends BaseAdapter {

	protected List<T> mDataList; //Record list
	protected int mTotal; //total count
	protected boolean mIsAdding = false;//loading more for listview
	protected boolean mIsRefreshing = false;//refreshing all data
	protected Context mContext;
	private View mFooterView;//footer layout
	private View mFooterProgress; //progress view in footer
	
	public ListAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public int getCount() {
		int count = 0;
		if(mDataList != null) {
			count = mDataList.size();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		return position<mDataList.size() ? mDataList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// A position equal to the size gets id 0.
		return position==mDataList.size() ? 0 : position;
	}

	/**
	 * A null argument leaves the current data as it is; otherwise the contents are replaced in the
	 * same list object.
	 */
	public void setList(List<T> datalist) {
		if (mDataList == null) {
			mDataList = createList();
		}
		if(datalist != null) {
			if(mDataList.size()>0) {
				mDataList.clear();
			}
			mDataList.addAll(datalist);
		}
	}
	
	/**
	 * Appending ends a load-more by clearing mIsAdding directly; the footer progress is not
	 * refreshed here.
	 */
	public void addList(List<T> datalist) {
		if (mDataList == null) {
			mDataList = createList();
		}
		mDataList.addAll(datalist);
		mIsAdding = false;
	}	
	
	public void setTotal(int total) {
		mTotal = total;
	}	
	
	public int getTotal() {
		return mTotal;
	}		
	
	
	public int getDataSize() {
		int size = 0;
		if(mDataList != null) {
			size = mDataList.size();
		}
		return size;
	}	
	
	public void clear() {
		mTotal = 0;
		if(mDataList != null) {
			mDataList.clear();
		}
		mIsAdding = false;
		mIsRefreshing = false;
	}	
	
	/**
	 * 是否正在加载更多数据
	 * @return
	 */
	public boolean IsAdding() {
		return mIsAdding;
	}	
	
	/**
	 * 设置加载更多标识状态
	 * @param isAdding
	 */
	public void setAdding(boolean isAdding) {
		mIsAdding = isAdding;
		setProgressStatus();
	}
	
	/**
	 * 是否正在恢复刷新数据
	 * @return
	 */
	public boolean IsRefreshing() {
		return mIsRefreshing;
	}	
	
	/**
	 * 设置是否正在恢复刷新数据
	 * @param isRefreshing
	 */
	public void setRefreshing(boolean isRefreshing) {
		mIsRefreshing = isRefreshing;
		setProgressStatus();
	}	
	
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getItemView(position, convertView, parent);
	}
	
	protected abstract View getItemView(int position, View convertView, ViewGroup parent);

	protected abstract List<T> createList();
	
	/**
	 * 得到脚部View，包括加载更多进度
	 * @return
	 */
	public View getFooterView() {
		if(mFooterView == null) {
			mFooterView = LayoutInflater.from(mContext).inflate(R.layout.listview_footer, null);
		}


		setProgressStatus();

		return mFooterView;
	}	
	
	/**
	 * 设置进度条的状态
	 */
	private void setProgressStatus() {
		// Until getFooterView has inflated the footer there is nothing to update.
		if(mFooterView != null) {
			if(mFooterProgress == null) {
				mFooterProgress = mFooterView.findViewById(R.id.footer_progress);
			}
			if(IsAdding() || IsRefreshing()) {
				mFooterProgress.setVisibility(View.VISIBLE);
			} else {
				mFooterProgress.setVisibility(View.INVISIBLE);
			}
		}
	}		

	/**
	 * 更新ListView中的Item
	 * @param listView
	 * @param itemIndex
	 */
	public void updateView(ListView listView, int itemIndex) {
		int visiblePosition = listView.getFirstVisiblePosition();
		// itemIndex is an adapter position and child views count headers. With the first visible
		// position 5, one header and item 7, the child index is 7 - 5 + 1 = 3.
		if (itemIndex >= visiblePosition-listView.getHeaderViewsCount() && itemIndex <= listView.getLastVisiblePosition()-listView.getHeaderViewsCount()) {
			View view = listView.getChildAt(itemIndex - visiblePosition+listView.getHeaderViewsCount());
			// Passing the existing child as convertView rebinds it in place.
			getItemView(itemIndex, view, null);
		}
	}
}
