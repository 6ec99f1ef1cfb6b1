/*
 * Binds each JiecaoInfo record to a reusable list_item row and handles clicks on that row. Type 1
 * records are shown as ads with the operation bar hidden. Rows with a picture show either a GIF
 * cover, whose play button is revealed by LoadImgCallback once the cover loads, or a still image
 * scaled to screen width. Each bind creates a DoClickListener for that row's position; it toggles
 * the saved collection in JiecaoInfoDBManager, sends a collect request to the server, or opens the
 * forward, comment, big-picture or ad screens. When collectFlag is set, the adapter acts as the
 * collection list: every row reads as collected, and uncollecting removes the row.
 */
package com.branovo.jiecaone.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.BaseActivity;
import com.branovo.jiecaone.activity.BrowserBigPicActivity;
import com.branovo.jiecaone.activity.CommentDetailsActivity;
import com.branovo.jiecaone.activity.ForwardActivity;
import com.branovo.jiecaone.activity.JiecaoApplication;
import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.image.ILoadImgCallback;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.DensityUtil;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class JiecaoListAdapter extends ListAdapter<JiecaoInfo> {
	private BaseActivity mActivity;
	private Bitmap mDefaultPic;
	private JiecaoInfoDBManager mDbMgr;
	
	/**
	 * In collection-list mode every row is drawn as collected without a database lookup, and a
	 * successful uncollect also removes the row from mDataList.
	 */
	private boolean collectFlag;
	
	/**
	 * Holder of the row being bound right now; each getItemView call reassigns it.
	 */
	private ViewHolder mHolder;   
	
	public JiecaoListAdapter(BaseActivity activity) {
		super(activity);
		mActivity = activity;
		//默认的图片
		mDefaultPic = BitmapFactory.decodeResource(activity.getResources(), R.drawable.icon);
		mDbMgr = JiecaoInfoDBManager.getInstance(activity);
	}
	
	public void setCollectFlag(boolean selected) {
		collectFlag = selected;
	}
	
	/**
	 * Call only once rows no longer need the default bitmap, because a recycled bitmap cannot be
	 * drawn again.
	 */
	public void release() {
		if(mDefaultPic != null)
			mDefaultPic.recycle();
	}

	/**
	 * Child views are looked up once per inflated row and cached in the row's tag. Every branch
	 * below resets the visibility of the image views because a recycled row may still show the
	 * previous item's picture or play button.
	 */
	@Override
	public View getItemView(int position, View convertView, ViewGroup parent) {
		int type = mDataList.get(position).getType();
		
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
			mHolder = new ViewHolder();
			mHolder.layout_operate = convertView.findViewById(R.id.layout_operate);
			mHolder.nick = (TextView) convertView.findViewById(R.id.nick);
			mHolder.time = (TextView) convertView.findViewById(R.id.time);
			mHolder.content = (TextView) convertView.findViewById(R.id.content);
			mHolder.layout_img = convertView.findViewById(R.id.layout_img);
			mHolder.img = (ImageView) convertView.findViewById(R.id.img);
			mHolder.gif = (ImageView) convertView.findViewById(R.id.gif);
			mHolder.play_gif = (Button) convertView.findViewById(R.id.play_gif);
			mHolder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			mHolder.layout_collect = convertView.findViewById(R.id.layout_collect);
			mHolder.img_collect = (ImageView) convertView.findViewById(R.id.img_collect);
			mHolder.tv_collect = (TextView) convertView.findViewById(R.id.tv_collect);
			mHolder.layout_forward = convertView.findViewById(R.id.layout_forward);
			mHolder.layout_comment = convertView.findViewById(R.id.layout_comment);
			mHolder.forwardCount = (TextView) convertView.findViewById(R.id.forwardCount);
			mHolder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
			convertView.setTag(mHolder);
		} else {
			mHolder=(ViewHolder)convertView.getTag();
		}
		
		JiecaoInfo item = mDataList.get(position);	
		LogUtil.d("getItemView", "position:" + position);
		// A fresh listener per bind captures this position, so a recycled row's clicks act on the
		// item it now shows.
		DoClickListener listener = new DoClickListener(position);
		
		// Type 1 marks an ad: the operation bar is hidden and the ad title replaces the nick.
		if(type == 1) {
			mHolder.layout_operate.setVisibility(View.GONE);
			mHolder.nick.setText(item.getAd_title());
		} else {
			mHolder.layout_operate.setVisibility(View.VISIBLE);
			mHolder.nick.setText(item.getNick());
		}
		
		// The item time is in seconds and Date wants milliseconds. The long literal keeps the
		// product from overflowing int, e.g. 1500000000 becomes 1500000000000.
		mHolder.time.setText(Util.formatDate(mContext,new Date(item.getTime()*1000L)));
		
		mHolder.content.setText(item.getContent());
		
		// A null or empty pic_url hides all image views and the progress bar.
		if(item.getPic_url() != null && !"".equals(item.getPic_url())) {
			if(item.getGif_flag() == 1) {
				mHolder.progress.setVisibility(View.GONE);
				mHolder.layout_img.setVisibility(View.GONE);
				mHolder.gif.setVisibility(View.VISIBLE);
				// The play button rides in the GIF view's tag and starts hidden; LoadImgCallback
				// makes it visible once the cover has loaded.
				mHolder.gif.setTag(mHolder.play_gif);
				mHolder.play_gif.setVisibility(View.GONE);
				mHolder.play_gif.setOnClickListener(listener);
				// Loads the cover image, falling back to the full pic_url when no GIF cover is
				// given.
				ImageLoader.getInstance(mActivity).load(TextUtils.isEmpty(item.getGif_cover())?item.getPic_url():item.getGif_cover(), mHolder.gif, 
						null, new LoadImgCallback(), mHolder.progress);
				
			} else {
				// Zero sizes become 100 so the height division below cannot divide by zero, and a
				// picture with no known size is laid out as a square.
				if(item.getPic_height() == 0)
					item.setPic_height(100);
				if(item.getPic_width() == 0)
					item.setPic_width(100);
				
				// Width is the screen minus 30dp; height keeps the picture's ratio. For a
				// 990px-wide slot, a picture 400 wide and 300 high gets 300*990/400 = 742px of
				// height.
				int imgW = DensityUtil.getDisplayWidth(mContext) - DensityUtil.dip2px(mContext, 30);
				int imgH = item.getPic_height() * imgW / item.getPic_width();
												
				ViewGroup.LayoutParams params = mHolder.img.getLayoutParams();
				params.height = imgH;
				params.width = imgW;
				mHolder.img.setLayoutParams(params);
																
				RelativeLayout.LayoutParams progressParam = (RelativeLayout.LayoutParams) mHolder.progress.getLayoutParams();	
							
				// For images shorter than 140dp the progress bar sits at half of (12dp + image
				// height); taller images get a fixed 70dp margin. For example, with 12dp = 36px
				// and imgH = 200, topMargin = 118.
				if(imgH < DensityUtil.dip2px(mContext, 140))
					progressParam.topMargin = (DensityUtil.dip2px(mContext, 12) + imgH) / 2;
				else
					progressParam.topMargin = DensityUtil.dip2px(mContext, 70);
				
				mHolder.progress.setLayoutParams(progressParam);
				
				mHolder.progress.setVisibility(View.GONE);	
				mHolder.layout_img.setVisibility(View.VISIBLE);
				mHolder.gif.setVisibility(View.GONE);
				// Clears the play-button tag left by a GIF item that this recycled row may have
				// shown before.
				mHolder.gif.setTag(null);
				mHolder.play_gif.setVisibility(View.GONE);
				mHolder.img.setOnClickListener(listener);
				mHolder.progress.setProgress(0);
				ImageLoader.getInstance(mActivity).load(item.getPic_url(), mHolder.img,  null, null, mHolder.progress);
			}
		}else {
			mHolder.progress.setVisibility(View.GONE);
			mHolder.layout_img.setVisibility(View.GONE);
			mHolder.gif.setVisibility(View.GONE);
			mHolder.gif.setTag(null);
			mHolder.play_gif.setVisibility(View.GONE);
		}
		
		//转发数
		mHolder.forwardCount.setText(item.getReposts_count()>999?999+"":item.getReposts_count()+"");
		//评论数
		mHolder.commentCount.setText(item.getComments_count()>999?999+"":item.getComments_count()+"");
		//收藏
		if(collectFlag || mDbMgr.isCollectExist(item.getJcid())) {
			// The collected state is forced in collection-list mode; otherwise it is checked in
			// the database by jcid on every bind.
			mHolder.img_collect.setImageResource(R.drawable.find_button_fav_p);
			mHolder.tv_collect.setText(R.string.collected);
		} else {
			mHolder.img_collect.setImageResource(R.drawable.find_button_fav);
			mHolder.tv_collect.setText(R.string.collect);
		}
		// Listeners are set again on every bind, replacing those of the item the recycled row
		// showed before.
		mHolder.layout_collect.setOnClickListener(listener);
		mHolder.layout_forward.setOnClickListener(listener);
		mHolder.layout_comment.setOnClickListener(listener);
		
		return convertView;
	}
	
	/**
	 * Handles taps on one row's collect, forward, comment and image views, keyed by the adapter
	 * position it was built with.
	 */
	private class DoClickListener implements View.OnClickListener {
		private static final String TAG = "DoClickListener";
		private int mPos;
		
		public DoClickListener(int pos) {
			mPos = pos;
		}

		/**
		 * The tapped view is disabled while the click is handled. The finally block enables it
		 * again even after an early return or an exception, and exceptions are only logged.
		 */
		public void onClick(View v) {
			LogUtil.d("onClick");
			v.setEnabled(false);
			
			try {
				// getItem yields null for a position past the end, e.g. after rows were removed,
				// so the tap is ignored.
				JiecaoInfo item = (JiecaoInfo) getItem(mPos);
				if (item == null) {
					return;
				}
				if (v.getId() == R.id.layout_collect) {
					ImageView img_collect = (ImageView) v.findViewById(R.id.img_collect);
					TextView tv_collect = (TextView) v.findViewById(R.id.tv_collect);
					
					// The current state is read from the label: any text other than the "collect"
					// string counts as collected. The toggle therefore depends on the label that
					// getItemView set.
					if(!tv_collect.getText().equals(mContext.getString(R.string.collect))) {
						//取消收藏
						if(mDbMgr.deleteCollectByJcId(item.getJcid())) {
							tv_collect.setText(R.string.collect);
							img_collect.setImageResource(R.drawable.find_button_fav);
							DialogUtils.showToast(mContext, R.string.collected_tip);
							if(collectFlag) { // 在收藏列表中
								// In the collection list the row is dropped; when none remain, the
								// activity's empty_tips view is shown.
								mDataList.remove(mPos);
								if(mDataList.isEmpty()) 
									mActivity.findViewById(R.id.empty_tips).setVisibility(View.VISIBLE);
								notifyDataSetChanged();
							}
						}
						MobclickAgent.onEvent(mActivity, "cancel_collect");
						// The cancel argument is 1 to uncollect and 0 to collect.
						requestCollect(item.getJcid(), 1);
						
					} else {
						// At most 100 items can be collected locally; at the limit only a toast is
						// shown and no request is sent.
						if(mDbMgr.getCollectCount() < 100) {
							if(mDbMgr.addCollect(item)) {
								tv_collect.setText(R.string.collected);
								img_collect.setImageResource(R.drawable.find_button_fav_p);
								DialogUtils.showToast(mContext, R.string.collect_tip);
							}
							MobclickAgent.onEvent(mActivity, "collect");
							
							requestCollect(item.getJcid(), 0);
						} else {
							DialogUtils.showToast(mActivity, R.string.collect_max_count_tip);
						}
					}
					
				} else if (v.getId() == R.id.layout_forward) {
					MobclickAgent.onEvent(mActivity, "forward");

					/* tmpl maybe null*/
					String content = TextUtils.isEmpty(item.getTmpl())?item.getContent():item.getTmpl();
					// The shared text prefers tmpl and falls back to content when tmpl is null or
					// empty.
					Intent i = new Intent();
					i.putExtra(Constants.SHARE_CONTENT, content);
					i.putExtra(Constants.SHARE_IMG_URL, item.getPic_url());
					i.putExtra(Constants.CONTENT_ID, item.getJcid());
					i.putExtra(Constants.INTENT_MEDIA_TYPE, item.getGif_flag());
					i.setClass(mActivity, ForwardActivity.class);
					mActivity.startActivity(i);
									
				} else if (v.getId() == R.id.layout_comment) {
					MobclickAgent.onEvent(mActivity, "comment");
										
					String content = TextUtils.isEmpty(item.getTmpl())?item.getContent():item.getTmpl();
					Intent i = new Intent();
					i.putExtra(Constants.SHARE_IMG_URL, item.getPic_url());
					i.putExtra(Constants.CONTENT_ID, item.getJcid());
					i.putExtra(Constants.SHARE_CONTENT, content);
					i.putExtra(Constants.INTENT_MEDIA_TYPE, item.getGif_flag());
					i.setClass(mActivity, CommentDetailsActivity.class);
					mActivity.startActivity(i);

					
				} else if (v.getId() == R.id.play_gif || v.getId() == R.id.img) {
					MobclickAgent.onEvent(mActivity, "go_bigPic");
					// Ad rows open ad_url through an ACTION_VIEW intent instead of the big-picture
					// screen.
					if(item.getType() == 1) { // 广告
						mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getAd_url())));
						return;						
					}
					
					// The width and height passed on may be the 100 defaults filled in during
					// binding.
					Intent i = new Intent();
					i.setData(Uri.parse(item.getPic_url()));
					i.putExtra(Constants.INTENT_MEDIA_TYPE, item.getGif_flag());
					i.putExtra(Constants.PIC_WIDTH, item.getPic_width());
					i.putExtra(Constants.PIC_HEIGHT, item.getPic_height());
					i.setClass(mContext, BrowserBigPicActivity.class);
					mContext.startActivity(i);
				}
			} catch(Exception e){
				LogUtil.w(e);
			} finally{
				v.setEnabled(true);
			}
		}		
		
		/**
		 * Builds a GET URL from the application's imei, network, channel and wuid plus the content
		 * id, with each string URL-encoded. It then starts a RequestTask with no callback. A task
		 * that cannot be queued is logged, as is any failure while building the URL.
		 */
		private void requestCollect(String jcid, int cancel) {
			try {
				String reqUrl = String.format("http://collect-server.example/api/chastity.php?r=favorites/create&imei=%s&network=%d&channel=%s&wuid=%s&id=%s&cancel=%d", 
						Uri.encode(((JiecaoApplication)mContext.getApplicationContext()).getImei()),
						((JiecaoApplication)mContext.getApplicationContext()).getNetwork(),
						Uri.encode(((JiecaoApplication)mContext.getApplicationContext()).getChannel()),
						Uri.encode(((JiecaoApplication)mContext.getApplicationContext()).getWuid()),
						Uri.encode(jcid), cancel
						);
				
				try {
					RequestTask collectTask=new RequestTask(mContext, null);
					TaskParams params=new TaskParams();
					params.put("url", reqUrl);
					params.put("httpmethod", "GET");
					collectTask.execute(new TaskParams[] {params});
				} catch(RejectedExecutionException e) {
					LogUtil.e("RequestTask", e.getMessage());
				}
				
			} catch(Exception e) {
				LogUtil.e(TAG, e.toString());
			}
		}
	}
	
	/**
	 * 加载图片回调
	 *
	 */
	class LoadImgCallback implements ILoadImgCallback {
		/**
		 * The view's tag holds the play button set during binding; the button is shown once the
		 * image is delivered, whatever isLoaded says.
		 */
		public void imageLoaded(Bitmap bitmap, ImageView imageView, boolean isLoaded) {
			LogUtil.d("imageView.getTag()=" +imageView.getTag());
			if(imageView.getTag() != null)
				((View)imageView.getTag()).setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoading(int per) {}
	}
	
	/**
	 * Returns the adapter's own list, so changes made through it change what the adapter shows.
	 */
	public List<JiecaoInfo> getDataList() {
		return mDataList;
	}
		
	// ViewHolder
	private class ViewHolder {
		View layout_operate;
		TextView nick;		// 昵称
		TextView time;	// 发表时间
		TextView content;	// 文字内容
		View layout_img;
		ImageView img;		// 普通图片
		ImageView gif;		// gif封面图
		Button play_gif;	// 播放按钮
		ProgressBar progress;
		
		View layout_collect;
		ImageView img_collect;
		TextView tv_collect;
		View layout_forward;
		View layout_comment;
		TextView forwardCount;
		TextView commentCount;
	}

	/**
	 * Inflates a row and fills a ViewHolder in the same way as getItemView's new-row path.
	 */
	private View createView(int type) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.layout_operate = v.findViewById(R.id.layout_operate);
		holder.nick = (TextView) v.findViewById(R.id.nick);
		holder.time = (TextView) v.findViewById(R.id.time);
		holder.content = (TextView) v.findViewById(R.id.content);
		holder.layout_img = v.findViewById(R.id.layout_img);
		holder.img = (ImageView) v.findViewById(R.id.img);
		holder.gif = (ImageView) v.findViewById(R.id.gif);
		holder.play_gif = (Button) v.findViewById(R.id.play_gif);
		holder.progress = (ProgressBar) v.findViewById(R.id.progress);
		
		holder.layout_collect = v.findViewById(R.id.layout_collect);
		holder.img_collect = (ImageView) v.findViewById(R.id.img_collect);
		holder.tv_collect = (TextView) v.findViewById(R.id.tv_collect);
		holder.layout_forward = v.findViewById(R.id.layout_forward);
		holder.layout_comment = v.findViewById(R.id.layout_comment);
		holder.forwardCount = (TextView) v.findViewById(R.id.forwardCount);
		holder.commentCount = (TextView) v.findViewById(R.id.commentCount);
		v.setTag(holder);
		return v;
	}
	
	/**
	 * Supplies the backing list that setList and addList create lazily.
	 */
	@Override
	protected List<JiecaoInfo> createList() {
		return new ArrayList<JiecaoInfo>();
	}
}
