/*
 * Runs downloads as an Android started service, driven by the action of each start intent.
 * ACTION_DOWNLOAD_ALL queues one DownloadTask per given URL in DownloadManager, while
 * ACTION_OFFLINE_DOWNLOAD_ALL, only on Wi-Fi, requests a page list for one chosen content kind
 * through an HttpRequestTask with a PageListParser and PageResultListener. Progress is shown in
 * one notification with id 111, which also keeps the service in the foreground, and is broadcast
 * as text under ACTION_DOWNLOAD_PROGRESS. Source, status and meizi id are kept in static fields
 * for the static getters, and each change is also handed to a matching Set...Task.
 * onDownloadFailed, onAllDownloadDone and checkWifiAndStop end a run by broadcasting the outcome
 * and stopping the service.
 */
package com.branovo.jiecaone.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.ralnevio.v4.config.AppConfig;
import com.ralnevio.v4.http.HttpRequestTask;
import com.ralnevio.v4.http.RequestParams;
import com.ralnevio.v4.network.ConnectivityType;
import com.ralnevio.v4.network.NetworkUtils;
import com.ralnevio.v4.parser.PageListParser;
import com.ralnevio.v4.parser.PictureListParser;
import com.ralnevio.v4.util.LogUtil;
import com.ralnevio.v4.util.PrefsManager;
import com.ralnevio.v4.util.ReportException;
import com.ralnevio.v4.util.UrlBuilder;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.HomeActivity;
import com.branovo.jiecaone.activity.JiecaoApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class DownloadService extends Service {

	/**
	 * Source of the current run, one of the FROM_ constants, or -1 when an ACTION_DOWNLOAD_ALL
	 * intent lacks it; static so getDownloadFrom can read it without an instance.
	 */
	static int downloadFrom;

	/**
	 * Page index sent with the list request; each offline run resets it to 0, and a negative value
	 * is sent as 0.
	 */
	int pageNum;
	int pageType;
	/**
	 * Set by startPageRequest from the download mode and fromType.
	 */
	int pageSize;
	// content kind of the offline download: 1 = tu, 2 = wen, 3 = meizi
	int fromType;

	ArrayList<String> pendingUrls = new ArrayList<String>();
	ArrayList<String> failedUrls = new ArrayList<String>();

	/**
	 * Every list request started here is kept so stopAllDownloads can cancel it.
	 */
	private ArrayList<HttpRequestTask> requestTasks = new ArrayList<HttpRequestTask>();

	/**
	 * Progress of a URL-list run: downloadedCount out of totalCount, which comes from the start
	 * intent; stopAllDownloads resets both to 0.
	 */
	int downloadedCount = 0;
	int totalCount = 0;

	public static final String KEY_DOWNLOAD_STATUS = "com.branovo.jiecaone.key_checkbox_meizi";
	public static final int DOWNLOAD_STATUS_ERROR = -1;
	public static final int DOWNLOAD_STATUS_DOWNLOADING = 1;
	public static final int DOWNLOAD_STATUS_DOWNLOADED = 2;
	public static final int DOWNLOAD_STATUS_INIT = 3;

	/**
	 * These downloadFrom values number the kinds differently from fromType: meizi is 2 here but 3
	 * there, wen is 3 here but 2 there.
	 */
	public static final int FROM_OFFLINE_DOWNLOAD_NEIHANTU = 1;
	public static final int FROM_OFFLINE_DOWNLOAD_MEIZITU = 2;
	public static final int FROM_OFFLINE_DOWNLOAD_DUANZIWEN = 3;

	/**
	 * Marks a URL-list run rather than an offline one; its notifications carry the BACK_TO_MEIZITU
	 * extra.
	 */
	public static final int FROM_ZHAOMEIZI = 4;

	public static final String KEY_CHECKBOX_TU = "key_checkbox_tu";
	public static final String KEY_CHECKBOX_MEIZ = "key_checkbox_meizi";
	public static final String KEY_CHECKBOX_WEN = "key_checkbox_wen";
	/**
	 * Its string value "DOWNLOAD_MODE_50" selects the smaller page sizes in startPageRequest.
	 */
	public static final String KEY_DOWNLOAD_MODE = "key_download_mode";

	public static final String KEY_DOWNLOAD_PROGRESS = "com.branovo.jiecaone.key_download_progress";

	public static final String ACTION_DOWNLOAD_PROGRESS = "com.branovo.jiecaone.download.action.download.progress";

	public static final String ACTION_OFFLINE_DOWNLOAD_ALL = "com.branovo.jiecaone.download.action.offline.download.all";
	public static final String ACTION_DOWNLOAD_ALL = "com.branovo.jiecaone.download.action.download.all";
	public static final String ACTION_DOWNLOAD_ONE = "com.branovo.jiecaone.download.action.download.one";
	public static final String ACTION_DOWNLOAD_FAIL = "com.branovo.jiecaone.download.action.download.fail";
	public static final String ACTION_DOWNLOAD_STOP_ALL = "com.branovo.jiecaone.download.action.download.stop.all";
	public static final String ACTION_DOWNLOAD_STOP_ONE = "com.branovo.jiecaone.download.action.download.stop.one";
	public static final String ACTION_ON_ALL_DOWNLOAD_DONE = "com.branovo.jiecaone.download.action.on.all.download.done";
	public static final String ACTION_SEND_NOTIFICATION = "com.branovo.jiecaone.download.action.send.notification";
	public static final String ACTION_REMOVE_NOTIFICATION = "com.branovo.jiecaone.download.action.remove.notification";

	public static final String KEY_DOWNLOAD_URL = "key_download_url";
	public static final String KEY_DOWNLOAD_MEIZI_JCID = "key_meizi_jcid";
	public static final String KEY_DOWNLOAD_FROM = "key_from";
	public static final String KEY_DOWNLOAD_TOTAL = "key_total";
	public static final String KEY_CURRENT_NUM = "key_current_num";
	public static final String KEY_MAX_NUM = "key_max_num";

	/**
	 * Progress of the kind whose downloadFrom is 3, counted against progressMax, which
	 * startPageRequest sets.
	 */
	int currentProgress = 0;
	int progressMax;
	private NotificationManager notificationManager;
	private String downloadMode;

	private NetworkStateReceiver networkReceiver;

	private static String zhaomeiziJcId;

	/**
	 * Starts at INIT; every later change goes through setDownloadStatus as well.
	 */
	static int downloadStatus = DOWNLOAD_STATUS_INIT;

	/**
	 * Checkbox choices of the last offline start, read again by onAllDownloadDone and
	 * getDownloadKind.
	 */
	boolean meiziChecked;
	private boolean tuChecked;
	boolean wenChecked;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		appConfig = AppConfig.getInstance(this);

		networkReceiver = new NetworkStateReceiver(this);
		// Registered once per service, as onDestroy unregisters it once.
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
		filter.addAction("android.net.wifi.STATE_CHANGE");

		registerReceiver(networkReceiver, filter);
	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		unregisterReceiver(networkReceiver);
		LogUtil.warn("devuser", "service destroyed!");
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// The system can deliver a null intent when it restarts the service; nothing is started
		// then.
		if (intent == null)
			return;

		String intentAction = intent.getAction();
		// Every start intent must carry an action, since equals is called on it directly.
		if (intentAction.equals(ACTION_DOWNLOAD_ALL)) {
			ArrayList<String> url = intent
					.getStringArrayListExtra(KEY_DOWNLOAD_URL);
			downloadFrom = intent.getIntExtra(KEY_DOWNLOAD_FROM, -1);
			setDownloadFrom(downloadFrom);

			// A missing total leaves 0 here, which makes startDownloads throw.
			totalCount = intent.getIntExtra(KEY_DOWNLOAD_TOTAL, 0);

			zhaomeiziJcId = intent.getStringExtra(DownloadService.KEY_DOWNLOAD_MEIZI_JCID);
			setMeiziJcId(zhaomeiziJcId);

			showNotification("妹子图","开始下载");
			// Earlier queued tasks are cleared first so they do not run on beside the new batch.
			DownloadManager.getInstance(this).clear();
			downloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
			setDownloadStatus(downloadStatus);
			startDownloads(url);

		} else if (intentAction.equals(ACTION_OFFLINE_DOWNLOAD_ALL)) {
			startOfflineDownload(intent);
		} else if (intentAction.equals(ACTION_DOWNLOAD_ONE)) {

		} else if (intentAction.equals(ACTION_DOWNLOAD_STOP_ALL)) {
			stopAllDownloads();
		} else if (intentAction.equals(ACTION_DOWNLOAD_STOP_ONE)) {

		} else if (intentAction.equals(ACTION_SEND_NOTIFICATION)) {

		} else if (intentAction.equals(ACTION_REMOVE_NOTIFICATION)) {
			cancelNotifications();
		}
	}

	int maxNum = 0;
	/**
	 * Only on Wi-Fi: otherwise it shows a toast and starts nothing, and the status stays as it
	 * was.
	 */
	private void startOfflineDownload(Intent intent) {
		
		ConnectivityType connectivityType = NetworkUtils.getConnectivityType(getApplicationContext());
		if (connectivityType != ConnectivityType.WIFI) {
			Toast.makeText(getApplicationContext(), "当前Wi-Fi网络异常，下载停止",
					Toast.LENGTH_SHORT).show();
		} else if (intent != null) {
			downloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
			setDownloadStatus(downloadStatus);
			
			DownloadManager.getInstance(this).clear();
			
			meiziChecked = intent.getBooleanExtra(KEY_CHECKBOX_MEIZ, false);
			tuChecked = intent.getBooleanExtra(KEY_CHECKBOX_TU, false);
			wenChecked = intent.getBooleanExtra(KEY_CHECKBOX_WEN, false);
			downloadMode = intent.getStringExtra(KEY_DOWNLOAD_MODE);
			
			// The chosen mode is stored so it is available beyond this service run.
			PrefsManager.getInstance(this).setDownloadMode(downloadMode);
			
			currentProgress = 0;
			// Only one kind is downloaded per run, picked in the order tu, wen, meizi; if none is
			// checked, fromType and downloadFrom keep their earlier values.
			if (tuChecked) {
				fromType = FROM_OFFLINE_DOWNLOAD_NEIHANTU;
				downloadFrom = FROM_OFFLINE_DOWNLOAD_NEIHANTU;
				setDownloadFrom(downloadFrom);
			} else if (wenChecked) {
				fromType = 2;
				downloadFrom = FROM_OFFLINE_DOWNLOAD_DUANZIWEN;
				setDownloadFrom(downloadFrom);
			} else if (meiziChecked) {
				fromType = 3;
				downloadFrom = FROM_OFFLINE_DOWNLOAD_MEIZITU;
				setDownloadFrom(downloadFrom);
			}
			
			showNotification("离线下载","开始离线下载");
			
			// Each run starts at page 0 of the "new" list with page type 1.
			pageNum = 0;
			pageType = 1;
			startPageRequest("new");
		}
	}

	/**
	 * Wraps each URL in a DownloadItem and DownloadTask sharing this service's offline flag and
	 * hands all of them to DownloadManager at once; for example 8 URLs give 8 tasks.
	 */
	private void startDownloads(ArrayList<String> urls) {

		// totalCount is the divisor of the percentage in sendNotification, so it must be nonzero.
		if (totalCount == 0) {
			throw new IllegalStateException("mTotal must not be 0");
		}

		downloadedCount = 0;
		DownloadItem item;

		int size = urls.size();
		// An empty list returns after the counter reset and posts no progress notification.
		if (size == 0)
			return;

		sendNotification(downloadFrom);

		DownloadTask[] downloadTasks = new DownloadTask[size];

		for (int i = 0; i < size; i++) {

			String url = urls.get(i);

			item = new DownloadItem();
			item.setUrl(url);
			downloadTasks[i] = new DownloadTask(item,
					new ProgressListener(this), isOfflineDownload());
		}

		DownloadManager.getInstance(this).addTasks(downloadTasks);
	}

	/**
	 * Builds the progress notification, posts it as the foreground notification and broadcasts the
	 * same progress as text.
	 */
	public void sendNotification(int from) {

		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.a(true);
		builder.a(R.drawable.small_icon);
		builder.a().icon = R.drawable.small_icon;

		String title = "";
		LogUtil.debug("devuser", "sendNotification1 -- from = " + from);
		// from must be one of the four handled values, since the progress text takes the first
		// three characters of the title.
		if (from == FROM_ZHAOMEIZI || from == FROM_OFFLINE_DOWNLOAD_MEIZITU) {
			title = "妹子图下载";
		} else if (from == FROM_OFFLINE_DOWNLOAD_NEIHANTU) {
			title = "内涵图下载";
		} else if (from == FROM_OFFLINE_DOWNLOAD_DUANZIWEN) {
			title = "段子文下载";
		}

		builder.a(title);
		// 3 is FROM_OFFLINE_DOWNLOAD_DUANZIWEN, whose progress is currentProgress over
		// progressMax; for example 37 of 100 gives 0.37 × 100 = 37%, and the float casts keep
		// integer division from yielding 0.
		if (from == 3) {
			if (currentProgress < progressMax) {
				builder.setProgress(progressMax, currentProgress, false);
				builder.b("下载进度"
						+ (int) (((float) currentProgress / (float) progressMax) * 100)
						+ "%");

				sendProgressBroadcast(title.substring(0, 3)
						+ " : "
						+ (int) (((float) currentProgress / (float) progressMax) * 100)
						+ "%");
			} else {
				builder.setProgress(0, 0, false);
				builder.b(title + "完成");
				sendProgressBroadcast(title + "完成");
			}
		} else {
			// Other sources use downloadedCount over totalCount; for example 3 of 8 gives 37.5,
			// cut to 37% by the int cast.
			if (downloadedCount < totalCount) {
				builder.setProgress(totalCount, downloadedCount, false);
				builder.b("下载进度"
						+ (int) (((float) downloadedCount / (float) totalCount) * 100)
						+ "%");

				sendProgressBroadcast(title.substring(0, 3)
						+ " : "
						+ (int) (((float) downloadedCount / (float) totalCount) * 100)
						+ "%");
			} else {
				// Once the count reaches the total, the bar is removed and the completion text is
				// shown instead.
				builder.setProgress(0, 0, false);
				builder.b(title + "完成");
				sendProgressBroadcast(title + "完成");
			}
		}
		

		Intent notificationIntent = new Intent(this,
				HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (from == FROM_ZHAOMEIZI) {
			notificationIntent.putExtra("BACK_TO_MEIZITU", true);
		}

		// With request code 0 and FLAG_CANCEL_CURRENT, each new PendingIntent replaces the
		// previous one, so the extras set above are the ones delivered.
		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		builder.a(contentIntent);
		// The same id 111 is used by showNotification, so all messages of this service replace one
		// another in one slot.
		startForeground(111, builder.a());// 尝试让该service不被进程杀死
		notificationManager.notify(111, builder.a());
	}

	/**
	 * Receivers read the progress text from KEY_DOWNLOAD_PROGRESS.
	 */
	private void sendProgressBroadcast(String title) {
		Intent intent = new Intent();
		intent.setAction(ACTION_DOWNLOAD_PROGRESS);
		intent.putExtra(KEY_DOWNLOAD_PROGRESS, title);
		sendBroadcast(intent);
	}

	/**
	 * Cancels every list request made so far, resets the counters and status to INIT, and clears
	 * DownloadManager.
	 */
	private void stopAllDownloads() {

		for (HttpRequestTask task : requestTasks) {
			if (task != null)
				task.cancel(true);
		}
		
		downloadedCount = 0;
		totalCount= 0;
		downloadStatus = DOWNLOAD_STATUS_INIT;
		setDownloadStatus(downloadStatus);
		DownloadManager.getInstance(this).clear();

		// The stop message is posted and then removed right away with the foreground notification
		// by cancelNotifications.
		showNotification("离线下载","停止下载");
		cancelNotifications();
	}

	private void sendActionBroadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		sendBroadcast(intent);
	}

	AppConfig appConfig;

	public void downloadOne(DownloadTask downloadTask) {

	}

	/**
	 * True for the three offline kinds; false for FROM_ZHAOMEIZI and for -1.
	 */
	public boolean isOfflineDownload() {
		return downloadFrom == DownloadService.FROM_OFFLINE_DOWNLOAD_DUANZIWEN
				|| downloadFrom == DownloadService.FROM_OFFLINE_DOWNLOAD_MEIZITU
				|| downloadFrom == DownloadService.FROM_OFFLINE_DOWNLOAD_NEIHANTU;
	}

	/**
	 * Sets ERROR status and a failure message before checking Wi-Fi, then broadcasts the failure
	 * and stops the service.
	 */
	final void onDownloadFailed() {
		downloadStatus = DOWNLOAD_STATUS_ERROR;
		setDownloadStatus(downloadStatus);
		
		showNotification("离线下载", "下载失败");
		
		LogUtil.info("devuser", "sendBroadcast(ACTION_DOWNLOAD_FAIL);");
		
		// When not on Wi-Fi this runs stopAllDownloads, which resets the status to INIT and
		// removes the notifications, and sends ACTION_DOWNLOAD_FAIL once itself before the
		// broadcast below.
		checkWifiAndStop();
		
		sendActionBroadcast(ACTION_DOWNLOAD_FAIL);
		// The failure notification outlives the service.
		stopForeground(false);
		stopSelf();
		
	}

	/**
	 * Broadcasts completion first; the completion message then carries the download_kind extra
	 * through showNotification.
	 */
	final void onAllDownloadDone() {
		sendActionBroadcast(ACTION_ON_ALL_DOWNLOAD_DONE);
		
		showNotification("离线下载", "下载完成");
		
		// The kind this run downloaded, the first checked in the order tu, wen, meizi as
		// startOfflineDownload chose it, marks both its "hot" and "new" lists as available offline
		// and resets their cursors; 1, 2 and 3 follow the fromType numbering.
		if (tuChecked) {
			PrefsManager.getInstance(this).setOfflineFlag(
					1,
					"hot", true);
			PrefsManager.getInstance(this).setOfflineFlag(
					1,
					"new", true);
			PrefsManager.getInstance(this).setPageCursor(1, "hot", "", 0);
			PrefsManager.getInstance(this).setPageCursor(1, "new", "", 0);
		}

		else if (wenChecked) {
			PrefsManager.getInstance(
					this).setOfflineFlag(2, "hot",
					true);
			PrefsManager.getInstance(
					this).setOfflineFlag(2, "new",
					true);
			PrefsManager.getInstance(this).setPageCursor(2, "hot", "", 0);
			PrefsManager.getInstance(this).setPageCursor(2, "new", "", 0);
		}

		else if (meiziChecked) {
			PrefsManager.getInstance(this).setOfflineFlag(
					3, "hot", true);
			PrefsManager.getInstance(this).setOfflineFlag(
					3, "new", true);
			PrefsManager.getInstance(this).setPageCursor(3, "hot", "", 0);
			PrefsManager.getInstance(this).setPageCursor(3, "new", "", 0);
		}
		
		stopForeground(false);
		stopSelf();
	}

	private void cancelNotifications() {
		
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		// cancelAll leaves the foreground notification; stopForeground removes it.
		stopForeground(true);
		notificationManager.cancelAll();
	}

	/**
	 * Posts a plain message without a progress bar under id 111, replacing any progress
	 * notification; unlike sendNotification it does not call startForeground.
	 */
	private void showNotification(String title, String message) {
		
		LogUtil.warn("devuser", "sendNotification2 -- title = " + message);
		if (notificationManager == null) {
			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this);
		builder.a(true);
		builder.a(R.drawable.small_icon);
		builder.a().icon = R.drawable.small_icon;
		builder.c(message);
		builder.a(title);
		builder.b(message);
		builder.setProgress(0, 0, false);

		Intent notificationIntent = new Intent(this,
				HomeActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);

		if (downloadFrom == FROM_ZHAOMEIZI) {
			notificationIntent.putExtra("BACK_TO_MEIZITU", true);
		}

		// The extra is added only when the message exactly matches the text onAllDownloadDone
		// passes.
		if ("下载完成".equals(message)) {// 根据下载类型跳转到对应页面
			notificationIntent.putExtra("download_kind", getDownloadKind());
		}

		PendingIntent contentIntent = PendingIntent.getActivity(
				this, 0, notificationIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		builder.a(contentIntent);
		notificationManager.notify(111, builder.a());
	}

	/**
	 * Uses the same tu, wen, meizi order as startOfflineDownload and returns 1 when nothing is
	 * checked.
	 */
	private int getDownloadKind() {
		int downloadKind = 1;// 内涵图

		if (tuChecked) {
			downloadKind = 1;
		} else if (wenChecked) {
			downloadKind = 2;
		} else if (meiziChecked) {
			downloadKind = 3;
		}
		return downloadKind;
	}

	/**
	 * Hands the id to a SetMeiziJcIdTask; any Throwable from creating or executing it is reported
	 * via MobclickAgent and logged, not thrown to the caller.
	 */
	private void setMeiziJcId(String id) {

		LogUtil.debug("devuser", "setMeiziJcId id = " + id);

		try {
			new SetMeiziJcIdTask(this, id)
					.execute(new RequestParams[0]);
		} catch (Throwable e) {
			MobclickAgent.reportError(this,
					new ReportException(e));
			LogUtil.debug("DownlaodService", "Throwable", e);
		}

	}

	/**
	 * Same reporting pattern as setMeiziJcId, for the download source.
	 */
	private void setDownloadFrom(int from) {

		LogUtil.debug("devuser", "setDownloadFrom from = " + from);

		try {
			new SetDownloadFromTask(this, from).execute(new RequestParams[0]);
		} catch (Throwable e) {
			MobclickAgent.reportError(this,
					new ReportException(e));
			LogUtil.debug("DownlaodService", "Throwable", e);
		}
	}

	/**
	 * Same reporting pattern as setMeiziJcId, for the download status.
	 */
	private void setDownloadStatus(int status) {

		LogUtil.debug("devuser", "setDownloadStatus status = " + status);

		try {
			new SetDownloadStatusTask(this, status)
					.execute(new RequestParams[0]);
		} catch (Throwable e) {
			MobclickAgent.reportError(this,
					new ReportException(e));
			LogUtil.debug("DownlaodService", "Throwable", e);
		}
	}

	/**
	 * Needs downloadMode set by startOfflineDownload. In mode "DOWNLOAD_MODE_50", fromType 1 gives
	 * pageSize 50 and progressMax 100 and fromType 3 gives 5 and 5; otherwise the values are 100
	 * and 200, or 10 and 10 for fromType 3.
	 */
	private void startPageRequest(String tag) {

		if (downloadMode.equals("DOWNLOAD_MODE_50")) {
			pageSize = fromType == 3 ? 5 : 50;
			progressMax = fromType == 3 ? 5 : 100;
		} else {
			pageSize = fromType == 3 ? 10 : 100;
			progressMax = fromType == 3 ? 10 : 200;
		}

		try {
			// The request also carries the stored page cursor for this kind and tag, which
			// onAllDownloadDone resets.
			String url = UrlBuilder.buildListUrl(fromType, tag,
					((JiecaoApplication) getApplication()).getImei(),
					((JiecaoApplication) getApplication()).getDeviceModel(),
					((JiecaoApplication) getApplication()).getOsVersion(),
					((JiecaoApplication) getApplication()).getVersion(),
					((JiecaoApplication) getApplication()).getNetworkType(),
					((JiecaoApplication) getApplication()).getChannel(),
					((JiecaoApplication) getApplication()).getScreenSize(),
					pageNum >= 0 ? pageNum : 0,
					PrefsManager.getInstance(this).getPageCursor(fromType, tag),
					pageSize, 
					((JiecaoApplication) getApplication()).getUid(),
					pageType);

			

			HttpRequestTask requestTask = new HttpRequestTask(
					this, new PageListParser(getApplicationContext()));
			
			
			// The task is recorded before it runs so stopAllDownloads can cancel it while it is in
			// flight.
			requestTasks.add(requestTask);
			
			requestTask.setListener(new PageResultListener(this,
					tag));
			// The page index is the tag, so the listener can tell which page a result belongs to.
			requestTask.setTag(pageNum);
			
			RequestParams requestObject = new RequestParams();
			requestObject.put("url",
					url);
			requestObject.put("httpmethod", "GET");
			requestTask.execute(requestObject);
			
			
		} catch (Exception e) {
			LogUtil.warn("DownlaodService", e.toString());
		}
	}

	/**
	 * Requests the picture list for one id, parsed by PictureListParser and handled by
	 * PictureListResultListener; the task is recorded like the page requests so it can be
	 * cancelled.
	 */
	private void loadPictureList(String jcId) {
		try {
			String pictureUrl = String
					.format("http://api.picture-app.example/api/list.php?r=pictures/list&imei=%s&network=%d&channel=%s&id=%s&from=%s&ver=%s",
							((JiecaoApplication) getApplication()).getImei(),
							((JiecaoApplication) getApplication()).getNetworkType(),
							((JiecaoApplication) getApplication()).getChannel(), jcId,
							"",
							((JiecaoApplication) getApplication()).getVersion());

			HttpRequestTask requestTask = new HttpRequestTask(
					this, new PictureListParser(getApplicationContext(),
					jcId));
			
			requestTasks.add(requestTask);
			
			requestTask.setListener(new PictureListResultListener(this));

			RequestParams requestObject = new RequestParams();
			requestObject.put(
					"url",
					pictureUrl);
			requestObject.put("httpmethod", "GET");
			requestTask.execute(requestObject);

		} catch (Exception e) {
			LogUtil.warn("DownlaodService", e.toString());
		}
	}

	public static int getDownloadFrom() {
		return downloadFrom;
	}

	public static int getDownloadStatus() {
		return downloadStatus;
	}

	public static String getZhaomeiziJcId() {
		return zhaomeiziJcId;
	}

	/**
	 * Does nothing on Wi-Fi; otherwise it stops all downloads, shows a toast, broadcasts the
	 * failure and stops the service.
	 */
	final void checkWifiAndStop() {
		ConnectivityType connectivityType = NetworkUtils.getConnectivityType(getApplicationContext());
		if (connectivityType != ConnectivityType.WIFI) {
			stopAllDownloads();
			Toast.makeText(getApplicationContext(), "当前Wi-Fi网络异常，下载停止",
					Toast.LENGTH_SHORT).show();
			sendActionBroadcast(ACTION_DOWNLOAD_FAIL);
			
			stopSelf();
		}
	}

}
