/*
 * Runs a home-screen widget that fetches a short page of text-and-picture items from a web feed
 * and lets the user step through them one at a time. The provider callbacks only start or stop
 * JcWidgetService, and the service does the work for each intent action it receives. A loading
 * action shows a progress view and starts a RequestTask. onTaskFinished stores the parsed list
 * and, for a fresh load, starts one PicDownloadTask per item. Each finished download redraws the
 * current item from the shared bitmap map, keyed by picture URL, while next and prev move a
 * wrapping index into the list.
 */
package com.branovo.jiecaone.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.HomeActivity;
import com.branovo.jiecaone.activity.JiecaoApplication;
import com.branovo.jiecaone.control.ITaskFinishListener;
import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.control.image.MyHttpClient;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.parser.JiecaoInfoParser;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.Util;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class JCWidget extends AppWidgetProvider {
	/**
	 * 更新Widget时调用，启动服务并加载数据
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Every widget update starts the service with the loading action, so each periodic update
		// or new placement fetches the first page again.
		context.startService(new Intent(context, JcWidgetService.class)
				.setAction(JcWidgetService.ACTION_INIT_LOADING));
	}
	
	/**
	 * 添加第一个Widget时调用，启动服务
	 */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		// This intent has no action, so onStart only sets up manager and thisWidget and draws
		// nothing.
		context.startService(new Intent(context, JcWidgetService.class));
	}
	
	/**
	 * 当删除最后一个Widget 调用此方法 结束服务的链接
	 */
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		// Stopping the service leads to onDestroy, which empties the picture map.
		context.stopService(new Intent(context, JcWidgetService.class));
	}
	
	
	/**
	 * 后台服务类，用于初始化Widget和Widget设置监听器
	 */
	public static class JcWidgetService extends Service implements ITaskFinishListener {
		/**
		 * These action strings are matched only in onStart and are set only on the intents this
		 * service builds for its own buttons.
		 */
		private static final String ACTION_NEXT = "com.goodnews.jiecaone.action.next";
		private static final String ACTION_PREV = "com.goodnews.jiecaone.action.prev";
		private static final String ACTION_INIT_LOADING = "com.goodnews.jiecaone.action.initloading";
		/**
		 * Sent as the page size in the request URL, and also the number of preset entries
		 * showPreSavedJC reads, so the PRE_ arrays in Constants need at least five elements.
		 */
		private static final int PAGE_NUM = 5;
		private static final String TAG = "JcWidgetService";
		/**
		 * Static and reassigned on every start, it names the provider rather than a single widget
		 * id, so each update goes to every placed instance of this widget.
		 */
		public static ComponentName thisWidget;
		
		private AppWidgetManager manager;
		/**
		 * Index of the shown item in jcInfoList; showNextJC and showPrevJC wrap it to stay between
		 * 0 and size-1.
		 */
		private int mCurrentJC = 0;
		/**
		 * Pixel sizes computed once in onCreate, used to crop and round every picture.
		 */
		private int mWidth;
		private int mHeight;
		/** Written by the picture downloads' threads, read and cleared on the main thread. */
		private Map<String, Bitmap> bitmaps = Collections
				.synchronizedMap(new LinkedHashMap<String, Bitmap>());
		private List<JiecaoInfo> jcInfoList;
		/**
		 * The latest feed request, kept so that a new request can cancel it first.
		 */
		private RequestTask mReqDataTask;
		
		@Override
		public IBinder onBind(Intent intent) {
			// Returns no binder, so the service is only ever started, never bound.
			return null;
		}
		
		/**
		 * 初始化的时候调用
		 */
		@Override
		public void onCreate() {
			super.onCreate();
			mWidth = (int) Util.dp2px(Constants.IMGVIEW_WIDTH, getApplicationContext());
			mHeight =(int) Util.dp2px(Constants.IMGVIEW_HEIGHT, getApplicationContext());
		}
		
		@Override
		public void onStart(Intent intent, int startId) {
			super.onStart(intent, startId);
			// Set before any action handler runs, because every handler ends in
			// manager.updateAppWidget(thisWidget, ...).
			manager = AppWidgetManager.getInstance(this);
			thisWidget = new ComponentName(JcWidgetService.this,
					JCWidget.class);
			
			// 判断是什么类型的action；系统重启服务时intent为null
			String action = intent == null ? null : intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_INIT_LOADING)) {
					MobclickAgent.onEvent(getApplicationContext(),
							"button_widget_refresh");
					// An id of 0 becomes max_id=0 in the URL and marks the result as a fresh load
					// in onTaskFinished.
					reqData(0);
				} else if (action.equals(ACTION_NEXT)) {
					showNextJC();
				} else if (action.equals(ACTION_PREV)) {
					showPrevJC();
				} else if (action.equals(Constants.ACTION_SET_FRESH)) {
					// These two actions come from elsewhere in the app and switch the refresh
					// button between reloading the feed and opening HomeActivity with the login
					// action.
					setEnableRefreshButton();
				}
				else if (action.equals(Constants.ACTION_SET_DISABLE_FRESH)) {
					setDisableRefreshButton();
				}
			}
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (bitmaps != null) {
				bitmaps.clear();
			}
		}
		
		private void setEnableRefreshButton() {
			// updateAppWidget takes this RemoteViews as the widget's full content, so only the
			// layout defaults plus this click handler are shown.
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jcwidget);
			Intent intentRefresh = new Intent().setClass(
					getApplicationContext(), JcWidgetService.class).setAction(
					JcWidgetService.ACTION_INIT_LOADING);
			// The PendingIntents here all use request code 0, but they stay distinct because their
			// actions differ, and Intent matching compares actions.
			PendingIntent pendingIntentRefresh = PendingIntent.getService(
					getApplicationContext(), 0, intentRefresh, 0);
			views.setOnClickPendingIntent(R.id.bt_fresh, pendingIntentRefresh);
			manager.updateAppWidget(thisWidget, views);
		}
		
		private void setDisableRefreshButton() {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jcwidget);
			Intent intent = new Intent().setClass(getApplicationContext(),
					HomeActivity.class).setAction(Constants.ACTION_LOGIN);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent, 0);
			views.setOnClickPendingIntent(R.id.bt_fresh, pendingIntent);
			manager.updateAppWidget(thisWidget, views);

		}
		
		/**
		 * Fills the list with five bundled items, rounds each bundled drawable and stores it under
		 * its preset URL, so showCurrentJc finds it through getPic_url because the gif flag is 0.
		 */
		private void showPreSavedJC() {
			if (jcInfoList == null) {
				jcInfoList = new ArrayList<JiecaoInfo>();
			}
			if (jcInfoList.size() > 0) {
				jcInfoList.clear();
			}
			if (bitmaps != null) {
				bitmaps.clear();
			}
			for (int i = 0; i < PAGE_NUM; i++) {
				JiecaoInfo jcinfo = new JiecaoInfo();
				jcinfo.setPic_url(Constants.PRE_URLS[i]);
				jcinfo.setContent(Constants.PRE_CONTENTS[i]);
				jcinfo.setGif_flag(0);
				jcInfoList.add(jcinfo);
				Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(
						Constants.PRE_DRAWABLE[i])).getBitmap();
				bitmap = Util.roundedBitmap(bitmap, mWidth, mHeight, getResources()
						.getDimensionPixelSize(R.dimen.user_info_portrait_round));
				bitmaps.put(Constants.PRE_URLS[i], bitmap);
			}
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jcwidget);
			mCurrentJC = 0;
			// The first item's text is drawn with the placeholder picture, and showCurrentJc then
			// draws it again with its bitmap and all button handlers.
			views.setTextViewText(R.id.tv_text, jcInfoList.get(0)
					.getContent());
			views.setImageViewResource(R.id.iv_pic,
					R.drawable.head_portrait_mask);
			Intent intent = new Intent().setClass(getApplicationContext(),
					HomeActivity.class).setAction(Constants.ACTION_LOGIN);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent, 0);
			views.setOnClickPendingIntent(R.id.bt_fresh, pendingIntent);
			manager.updateAppWidget(thisWidget, views);
			showCurrentJc();
		}
		
		/**
		 * True only when the stored access token's session is valid.
		 */
		private boolean isAuthorized() {
			Oauth2AccessToken accessToken = AccessTokenKeeper
					.readAccessToken(getApplicationContext());
			if (accessToken.isSessionValid()) {
				return true;
			}
			return false;
		}
		
		private void showNextJC() {
			MobclickAgent
					.onEvent(getApplicationContext(), "button_widget_next");
			// The index moves before the empty check; if a reload follows, refreshWidget sets it
			// back to 0.
			mCurrentJC++;
			if (jcInfoList == null || jcInfoList.isEmpty()) {
				reqData(0);
			} else {
				// Wraps forward: with 5 items, index 4 becomes 5 and then 0.
				if (mCurrentJC == jcInfoList.size()) {
					mCurrentJC = 0;
				}
				showCurrentJc();
			}
		}
		
		private void showPrevJC() {
			MobclickAgent
					.onEvent(getApplicationContext(), "button_widget_prev");
			mCurrentJC--;
			if (jcInfoList == null || jcInfoList.isEmpty()) {
				reqData(0);
			} else {
				// Wraps backward: with 5 items, index 0 becomes -1 and then 4.
				if (mCurrentJC == -1) {
					mCurrentJC = jcInfoList.size() - 1;
				}
				showCurrentJc();
			}
		}
		
		private void showCurrentJc() {
			if (jcInfoList != null) {
				Bitmap bitmap;
				// The lookup key has to be the same URL that downloadJCPic passes to
				// PicDownloadTask, which stores the bitmap under that URL.
				if (1 == jcInfoList.get(mCurrentJC).getGif_flag()) {
					bitmap = bitmaps.get(jcInfoList.get(mCurrentJC)
							.getGif_cover());
				} else {
					bitmap = bitmaps.get(jcInfoList.get(mCurrentJC)
							.getPic_url());
				}
				String content = jcInfoList.get(mCurrentJC).getContent();
				RemoteViews views = new RemoteViews(getPackageName(),
						R.layout.jcwidget);
				views.setTextViewText(R.id.tv_text, content);
				// The bitmap stays null until the download for that URL finishes; until then the
				// mask drawable is shown.
				if (bitmap != null) {
					views.setImageViewBitmap(R.id.iv_pic, bitmap);
				} else {
					views.setImageViewResource(R.id.iv_pic,
							R.drawable.head_portrait_mask);
				}
				Intent intent = new Intent().setClass(getApplicationContext(),
						HomeActivity.class).setAction(Constants.ACTION_LOGIN);
				PendingIntent pendingIntent = PendingIntent.getActivity(
						getApplicationContext(), 0, intent, 0);
				// Tapping anywhere on the widget body opens HomeActivity with the login action.
				views.setOnClickPendingIntent(R.id.rl_widget_layout,
						pendingIntent);
				Intent intentRefresh = new Intent().setClass(
						getApplicationContext(), JcWidgetService.class)
						.setAction(JcWidgetService.ACTION_INIT_LOADING);
				PendingIntent pendingIntentRefresh = PendingIntent.getService(
						getApplicationContext(), 0, intentRefresh, 0);
				views.setOnClickPendingIntent(R.id.bt_fresh,
						pendingIntentRefresh);
				Intent intentNext = new Intent().setClass(
						getApplicationContext(), JcWidgetService.class)
						.setAction(JcWidgetService.ACTION_NEXT);
				PendingIntent pendingIntentNext = PendingIntent.getService(
						getApplicationContext(), 0, intentNext, 0);
				views.setOnClickPendingIntent(R.id.bt_down, pendingIntentNext);
				Intent intentPrev = new Intent().setClass(
						getApplicationContext(), JcWidgetService.class)
						.setAction(JcWidgetService.ACTION_PREV);
				PendingIntent pendingIntentPrev = PendingIntent.getService(
						getApplicationContext(), 0, intentPrev, 0);
				views.setOnClickPendingIntent(R.id.bt_up, pendingIntentPrev);
				// All four click handlers are attached again on every redraw, because each update
				// replaces the whole content.
				manager.updateAppWidget(thisWidget, views);
			}
		}
		
		/**
		 * Shows the progress view, builds the feed URL from the device and user fields, and starts
		 * a RequestTask. id is sent as max_id and also stored as the task extra, so onTaskFinished
		 * can tell a fresh load from another page.
		 */
		private void reqData(int id) {
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jcwidget);
			views.setViewVisibility(R.id.iv_pic, View.INVISIBLE);
			views.setViewVisibility(R.id.tv_text, View.INVISIBLE);
			views.setViewVisibility(R.id.rl_progress, View.VISIBLE);
			views.setViewVisibility(R.id.reload, View.GONE);
			// The progress view is pushed before the network call, so the widget shows loading
			// while the request runs.
			manager.updateAppWidget(thisWidget, views);
			try {
				// 获取url
				String reqUrl = String
						.format("http://widget-feed.example/api/chastity.php?r=statuses/list&imei=%s&machine=%s&osver=%s&ver=%s&network=%d&channel=%s&wuid=%s&max_id=%d&perpage=%d",
								((JiecaoApplication) getApplication())
										.getImei(),
								((JiecaoApplication) getApplication())
										.getMachine(),
								((JiecaoApplication) getApplication())
										.getOsver(),
								((JiecaoApplication) getApplication()).getVer(),
								((JiecaoApplication) getApplication())
										.getNetwork(),
								((JiecaoApplication) getApplication())
										.getChannel(), AccessTokenKeeper
										.readUserInfo(getApplicationContext())
										.getUid(), id, PAGE_NUM);
				// An earlier request still held in the field is cancelled before a new one
				// replaces it.
				if (mReqDataTask != null) {
					LogUtil.d("mReqDataTask.cancel(true)");
					mReqDataTask.cancel(true);
				}
				try {
					mReqDataTask = new RequestTask(this,
							new JiecaoInfoParser(getApplicationContext()));
					mReqDataTask.setTaskFinishListener(this);
					mReqDataTask.setExtra(id);
					// 封装参数
					TaskParams params = new TaskParams();
					params.put("url", reqUrl);
					params.put("httpmethod", "GET");
					mReqDataTask.execute(params);
				} catch (RejectedExecutionException e1) {
					LogUtil.e("RequestTask", e1.getMessage());
				}
			} catch (Exception e) {
				// Catches failures while building the URL, such as the application cast or the
				// user info lookup, and logs them.
				LogUtil.e(TAG, e.toString());
			}
		}
		

		@Override
		public void onTaskFinished(TaskResult taskResult) {
			// The extra is the id that reqData stored; the cast unboxes it to int.
			RequestTask task = (RequestTask) taskResult.task;
			int id = (Integer) task.getExtra();
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jcwidget);
			// A non-null retObj means the parser returned a list template.
			if (taskResult.retObj != null) {
				views.setViewVisibility(R.id.iv_pic, View.VISIBLE);
				views.setViewVisibility(R.id.tv_text, View.VISIBLE);
				views.setViewVisibility(R.id.rl_progress, View.GONE);
				JsonDataListTemplate<JiecaoInfo> jiecaoData = (JsonDataListTemplate<JiecaoInfo>) taskResult.retObj;
				// Replaces the list for next and prev even when id is not 0.
				jcInfoList = jiecaoData.getDataList();
				// 如果是重新刷新，则显示第一条
				if (id == 0) {
					// Only a fresh load resets the index and starts the picture downloads.
					refreshWidget(jcInfoList);
				}
			} else {
				views.setViewVisibility(R.id.rl_progress, View.GONE);
				views.setViewVisibility(R.id.reload, View.VISIBLE);
				Intent intent = new Intent().setClass(getApplicationContext(),
						JcWidgetService.class).setAction(
						JcWidgetService.ACTION_INIT_LOADING);
				PendingIntent pendingIntent = PendingIntent.getService(
						getApplicationContext(), 0, intent, 0);
				views.setOnClickPendingIntent(R.id.reload, pendingIntent);
				// A null result with HTTP 200 means the response arrived but could not be parsed,
				// so the data error toast is shown; any other status shows the network error
				// toast.
				if (taskResult.stateCode == HttpStatus.SC_OK) {
					DialogUtils.showToast(this, R.string.data_error);
				} else {
					DialogUtils.showToast(this, R.string.network_error);
				}
			}
			// A single update applies whichever visibility set the branch above chose.
			manager.updateAppWidget(thisWidget, views);
		}
		
		/**
		 * Downloads one picture, crops it to mWidth by mHeight, rounds its corners and stores the
		 * rounded bitmap in the map. On completion it redraws the current item, so a page of 5
		 * items causes 5 redraws as the pictures arrive.
		 */
		private class PicDownloadTask extends
				AsyncTask<String, Object, Bitmap> {
			private Context mContext;

			public PicDownloadTask(Context context) {
				mContext = context;
			}

			@Override
			protected Bitmap doInBackground(String... params) {
				String url = params[0];
				Bitmap bitmap = null;
				DefaultHttpClient client = MyHttpClient
						.getHttpClient(mContext);
				HttpGet httpGet = new HttpGet(url);
				try {
					HttpResponse response = client.execute(httpGet);
					final int state = response.getStatusLine()
							.getStatusCode();
					if (HttpStatus.SC_OK == state) {
						HttpEntity entity = response.getEntity();
						InputStream inputStream = entity.getContent();
						ByteArrayOutputStream out = null;
						try {
							out = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int len = 0;
							// Copies the body in chunks of up to 1024 bytes until read returns -1
							// at end of stream.
							while ((len = inputStream.read(buffer, 0, 1024)) != -1) {
								out.write(buffer, 0, len);
								out.flush();
							}
							byte[] data = out.toByteArray();
							Bitmap cropped = Util.getCropBitmap(data, mWidth,
									mHeight);
							Bitmap portraitBmp = Util
									.roundedBitmap(
											cropped,
											mWidth,
											mHeight,
											mContext.getResources()
													.getDimensionPixelSize(
															R.dimen.user_info_portrait_round));
							// Stored under the request URL, the key showCurrentJc looks up for the
							// item's picture.
							bitmaps.put(url, portraitBmp);
							// The task returns the cropped bitmap, but onPostExecute ignores it
							// and draws from the map.
							bitmap = cropped;
						} finally {
							// The finally block closes both streams whether or not decoding
							// succeeds.
							if (out != null)
								out.close();
							inputStream.close();
						}
					} else {
						// The answer is released, so its connection is not held.
						EntityUtils.consume(response.getEntity());
					}
				} catch (Exception e) {
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				// Runs on the main thread, so this redraw reads jcInfoList and mCurrentJC on the
				// same thread that changes them.
				showCurrentJc();
			}
		}
		
		/**
		 * The guard checks the field, while the body reads jcList; onTaskFinished passes the field
		 * itself, so both refer to the same list.
		 */
		private void refreshWidget(List<JiecaoInfo> jcList) {
			if (jcInfoList == null || jcInfoList.size() == 0) {
				return;
			}
			RemoteViews views = new RemoteViews(getPackageName(),
					R.layout.jcwidget);
			mCurrentJC = 0;
			// Shows the first item's text with the placeholder until its picture arrives.
			views.setTextViewText(R.id.tv_text, jcList
					.get(mCurrentJC).getContent());
			views.setImageViewResource(R.id.iv_pic,
					R.drawable.head_portrait_mask);
			manager.updateAppWidget(thisWidget, views);
			if (bitmaps != null) {
				// The map is cleared before the downloads start, so pictures from the old page are
				// not shown for new items.
				bitmaps.clear();
			}
			downloadJCPic();
		}
		
		private void downloadJCPic() {
			if (jcInfoList == null || jcInfoList.size() == 0) {
				return;
			}
			for (int i = 0; i < jcInfoList.size(); i++) {
				String url = null;
				// For gif items the cover image is used, and pic_url is used instead when the
				// cover is empty.
				if (1 == jcInfoList.get(i).getGif_flag()) {
					url = jcInfoList.get(i).getGif_cover();
					if (TextUtils.isEmpty(url)) {
						url = jcInfoList.get(i).getPic_url();
					}
				} else {
					url = jcInfoList.get(i).getPic_url();
				}
				// One task is started per item, in list order, each with the application context.
				PicDownloadTask downloadTask = new PicDownloadTask(
						getApplicationContext());
				downloadTask.execute(url);
			}
		}
	}
}
