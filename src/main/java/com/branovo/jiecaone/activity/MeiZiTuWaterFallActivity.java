/*
 * Shows one picture set in a multi-column list and lets the user like, comment on, forward or
 * bulk-download it. The pictures come either from those already held by the shared data manager or
 * from a server request. onCreate reads the intent extras and wires the views with most buttons
 * disabled. It then either fills the adapter from the cache or calls requestPictures, whose
 * RequestTask reports back through onTaskFinished. Both paths fill imageUrls, which toggleDownload
 * hands to DownloadUtils, and both call updateCounts, which enables the actions once jiecaoInfo is
 * known.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevio.v4.util.LogUtils;
import com.ralnevio.v4.util.NetworkType;
import com.ralnevio.v4.util.NetworkUtils;
import com.ralnevio.v4.util.ReportedException;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.download.DownloadUtils;
import com.branovo.jiecaone.view.MultiColumnListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Serves as the click listener for the like, comment, forward and home buttons, and as the
 * listener that receives the picture-list result.
 */
public class MeiZiTuWaterFallActivity extends BaseActivity implements
		View.OnClickListener, com.ralnevio.v4.task.TaskListener {
	private WaterFallAdapter adapter;
	private MultiColumnListView listView;
	/**
	 * Obtained through DataManager.getInstance in initViews; onCreate obtains dataManager the same
	 * way, and dataManager is the one used for the picture cache.
	 */
	com.ralnevio.v4.model.DataManager jiecaoManager;

	private View bottomBar, likeButton, commentButton, forwardButton;
	private TextView likeText, commentText, forwardText;
	private ImageView shareIcon;
	private ImageView likeIcon;
	private TextView shareText;

	private com.ralnevio.v4.model.DataManager dataManager;
	/**
	 * Picture entries shown by the adapter, taken from the cache in onCreate or from the response
	 * in onTaskFinished.
	 */
	private ArrayList<com.ralnevio.v4.model.PictureItem> items;

	private View loadingView;
	private View errorView;

	Button downloadButton;
	private View downloadStateOff, homeButton;

	/**
	 * Id of the picture set read from the intent. It keys the cache lookup, the request URL and
	 * the match against a running download. initViews calls equals on it, so the jcId extra must
	 * be present.
	 */
	private String jcId;
	private String title;
	private ImageView downloadIcon;
	/**
	 * Set from the from_ad extra. It swaps the download area for the home button and sends from=ad
	 * in the request instead of an empty value.
	 */
	private boolean fromAd;

	/**
	 * Counts and like state for the set, taken from the intent when passed. Otherwise it is filled
	 * from the first successful response, and it is null until then.
	 */
	private com.ralnevio.v4.model.JiecaoInfo jiecaoInfo;
	private com.ralnevio.v4.image.ImageLoader imageLoader = null;

	private com.ralnevio.v4.task.RequestTask requestTask;

	/**
	 * URLs of the pictures in list order, passed whole to the bulk download.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();

	/**
	 * A status code of 200 means the server answered but reported a failure, so its message is
	 * shown, or server_error when the message is empty. Any other code is shown as a network
	 * error. For example, a null message with code 200 shows server_error.
	 */
	private void showError(com.ralnevio.v4.task.TaskResult result, String errorInfo) {
		if (result.statusCode == 200) {
			com.ralnevio.v4.util.ToastUtils
					.show(this,
							TextUtils.isEmpty(errorInfo) ? getString(R.string.server_error)
									: errorInfo);
		} else {
			com.ralnevio.v4.util.ToastUtils.show(this, R.string.network_error);
		}
	}

	/**
	 * Needs readIntent to have run first, since it reads title, fromAd and jcId. Every action
	 * button ends up disabled here; updateCounts and the load paths enable them later.
	 */
	private void initViews() {
		listView = (MultiColumnListView) findViewById(R.id.list);

		bottomBar = findViewById(R.id.bottom_bar);

		likeButton = findViewById(R.id.like_button);
		commentButton = findViewById(R.id.comment_button);
		forwardButton = findViewById(R.id.forward_button);

		likeText = (TextView) findViewById(R.id.like_text);
		likeIcon = (ImageView) findViewById(R.id.like_icon);

		jiecaoManager = com.ralnevio.v4.model.DataManager.getInstance(this);

		// Starts in the unliked look; updateCounts switches it when the set is already liked.
		likeIcon.setImageResource(com.ralnevio.v4.util.UiUtils.getAttrResource(
				getApplicationContext(), R.attr.like_unselect_icon));
		com.ralnevio.v4.util.UiUtils.applyTextColor(getApplicationContext(), likeText,
				R.attr.jiecao_text_color_select);
		likeText.setText("\u8d5e");

		commentText = (TextView) findViewById(R.id.comment_text);
		commentText.setText("\u8bc4\u8bba");
		forwardText = (TextView) findViewById(R.id.forward_text);
		forwardText.setText("\u8f6c\u53d1");

		imageLoader = new com.ralnevio.v4.image.ImageLoader(this, 240);
		imageLoader.setLoadListener(null);

		TextView titleText = (TextView) findViewById(R.id.title_text);
		titleText.setText(title);

		downloadButton = (Button) findViewById(R.id.download_button);

		downloadStateOff = findViewById(R.id.download_state_off);
		homeButton = findViewById(R.id.home_button);
		downloadIcon = (ImageView) findViewById(R.id.download_icon);

		downloadIcon.setImageResource(R.drawable.icon_download);

		// Exactly one of the download state area and the home button is visible, chosen by the
		// source of the entry.
		if (fromAd) {
			downloadStateOff.setVisibility(View.INVISIBLE);
			homeButton.setVisibility(View.VISIBLE);
		} else {
			downloadStateOff.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.INVISIBLE);
		}
		com.ralnevio.v4.util.LogUtils.info("appdev", "MeiZiTuWaterFallActivity--getDownloadStatus() = " + DownloadUtils.getDownloadStatus(this) + 
				"getDownloadMeiziJcId = " + DownloadUtils.getDownloadMeiziJcId(this) + " this id = "+ jcId);
		// status 1: a download is currently running
		if (DownloadUtils.getDownloadStatus(this) == 1 &&
				jcId.equals(DownloadUtils.getDownloadMeiziJcId(this))) {
			com.ralnevio.v4.util.LogUtils.debug("appdev", "btn_right.setText(R.string.cancel)");
			// The button's label doubles as the download state. Only a running download of this
			// same set shows cancel; a running download of another set still shows the download
			// label.
			downloadButton.setText(R.string.cancel);
		} else {
			downloadButton.setText(R.string.all_download);
		}

		likeButton.setEnabled(false);
		commentButton.setEnabled(false);
		forwardButton.setEnabled(false);
		homeButton.setEnabled(false);
		downloadButton.setEnabled(false);

		downloadButton.setOnClickListener(new DownloadClickListener(this));

		loadingView = findViewById(R.id.loading_view);
		errorView = findViewById(R.id.error_view);
		// Tapping the error view goes to a retry listener built with this activity.
		errorView.setOnClickListener(new RetryClickListener(this));

		likeButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

	}

	/**
	 * Like, comment and forward need jiecaoInfo, so they stay disabled while it is null. The like
	 * icon only switches to the selected look here, never back. A count of zero shows the label
	 * instead of "0".
	 */
	private void updateCounts() {
		likeButton.setEnabled(jiecaoInfo != null);
		commentButton.setEnabled(jiecaoInfo != null);
		forwardButton.setEnabled(jiecaoInfo != null);
		homeButton.setEnabled(true);
		if (jiecaoInfo != null) {
			if (jiecaoInfo.isLiked()) {
				likeIcon.setImageResource(com.ralnevio.v4.util.UiUtils.getAttrResource(
						getApplicationContext(), R.attr.like_select_icon));
				com.ralnevio.v4.util.UiUtils.applyTextColor(getApplicationContext(), likeText,
						R.attr.jiecao_text_color_unselect);
			}

			commentText.setText(jiecaoInfo.getCommentCount() == 0 ? "\u8bc4\u8bba" : ""
					+ jiecaoInfo.getCommentCount());
			forwardText.setText(jiecaoInfo.getForwardCount() == 0 ? "\u8f6c\u53d1" : ""
					+ jiecaoInfo.getForwardCount());
			likeText.setText(com.ralnevio.v4.util.UiUtils.formatCount(jiecaoInfo.getLikeCount(), "\u8d5e"));
		}
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			jcId = intent.getStringExtra("jcId");
			title = intent.getStringExtra("title");
			jiecaoInfo = (com.ralnevio.v4.model.JiecaoInfo) intent
					.getSerializableExtra("MEIZITU_JIECAOINFO");
			fromAd = intent.getBooleanExtra("from_ad", false);
		}
	}

	/**
	 * Reads the state from the button label: the download label means idle, anything else means
	 * running. Starting needs some network connection, switches the label to cancel first, then
	 * passes all imageUrls with type 4 and their count. For example, a set of 12 URLs is started
	 * with 4 and 12.
	 */
	final void toggleDownload() {
		if (downloadButton.getText().equals(getText(R.string.all_download))) {
			if (NetworkType.NOTHING == NetworkUtils.getNetworkType(this)) {
				Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT)
						.show();
			} else {
				downloadButton.setText(R.string.cancel);
				DownloadUtils.startMeiziDownload(this, imageUrls, 4,
						imageUrls.size(), jcId);
			}

		} else {
			downloadButton.setText(R.string.all_download);
			// Cancel comes before reset so the running download is stopped before its stored state
			// is cleared.
			DownloadUtils.cancelDownload(this);
			DownloadUtils.resetDownload(this);
		}
	}

	/**
	 * Hides the error view and shows loading, then builds a GET request carrying device, network,
	 * channel, set id, source and version values. Any earlier task is cancelled before the new one
	 * replaces it, so a retry does not keep the old request as the current one.
	 */
	final void requestPictures() {
		errorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);

		try {
			String url = String
					.format("http://picture-service.example/api/chastity.php?r=pictures/list&imei=%s&network=%d&channel=%s&id=%s&from=%s&ver=%s",
							((JiecaoApplication) getApplication()).getImei(),
							((JiecaoApplication) getApplication()).getNetworkType(),
							((JiecaoApplication) getApplication()).getChannel(),
							jcId, fromAd ? "ad" : "",
							((JiecaoApplication) getApplication()).getVersionName());
			if (requestTask != null) {
				LogUtils.infoDefaultTag("mReqDataTask.cancel(true)");
				requestTask.cancel(true);
			}
			requestTask = new com.ralnevio.v4.task.RequestTask(this, new com.ralnevio.v4.parser.PictureListParser(
					getApplicationContext(), jcId));
			requestTask.setListener(this);
			com.ralnevio.v4.task.TaskParams param = new com.ralnevio.v4.task.TaskParams();
			param.put("url", url);
			param.put("httpmethod", "GET");
			requestTask.execute(param);
		} catch (Throwable e) {
			MobclickAgent.reportError(this, new ReportedException(e));
		}
	}

	/**
	 * Opens the home screen with BACK_TO_MEIZITU set and finishes this one, so this screen is not
	 * left on the back stack.
	 */
	private void goHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("BACK_TO_MEIZITU", true);
		startActivity(intent);
		com.ralnevio.v4.util.AnimUtils.playEnterAnimation(this);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.home_button:
			goHome();
			break;
		// Reachable only once jiecaoInfo is set, since updateCounts enables this button only then.
		// toggleLike updates the like views, and the id, like count and like state are then read
		// back from jiecaoInfo into the activity result.
		case R.id.like_button:
			com.ralnevio.v4.util.UiUtils.toggleLike(this, jiecaoInfo, likeIcon, likeText,
					com.ralnevio.v4.util.UiUtils.getAttrResource(getApplicationContext(),
							R.attr.like_unselect_icon),
					com.ralnevio.v4.util.UiUtils.getAttrResource(getApplicationContext(),
							R.attr.like_select_icon), shareIcon, shareText, 0, 0, "meizituwatefall", "new");
			Intent intent1 = new Intent();
			intent1.putExtra("id", jiecaoInfo.getId());
			intent1.putExtra("likeCount", jiecaoInfo.getLikeCount());
			intent1.putExtra("isLike", jiecaoInfo.isLiked());
			setResult(0, intent1);
			break;

		case R.id.comment_button:
			MobclickAgent.onEvent(this, "comment", "meizituwatefall");
			// Uses the summary as the shared text, falling back to the full content when the
			// summary is empty.
			String content = TextUtils.isEmpty(jiecaoInfo.getSummary()) ? jiecaoInfo
					.getContent() : jiecaoInfo.getSummary();
			Intent intent = new Intent();
			intent.putExtra("shared_img_url",
					jiecaoInfo.getImageUrl());
			intent.putExtra("content_id", jiecaoInfo.getId());
			intent.putExtra("shared_content", content);
			intent.putExtra("MEDIA_TYPE", jiecaoInfo.getMediaType());
			intent.setClass(this, CommentDetailsActivity.class);
			startActivity(intent);
			com.ralnevio.v4.util.AnimUtils.playEnterAnimation(this);
			break;

		case R.id.forward_button:
			MobclickAgent.onEvent(this, "forward", "meizituwatefall");
			Intent forwardIntent = new Intent(this, ForwardActivity1.class);
			// Passes the whole jiecaoInfo as a serializable extra.
			forwardIntent.putExtra("jiecao_item", jiecaoInfo);
			startActivity(forwardIntent);
			com.ralnevio.v4.util.AnimUtils.playEnterAnimation(this);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.meizitu_waterfall_activity);

		readIntent();
		initViews();

		dataManager = com.ralnevio.v4.model.DataManager.getInstance(this);
		adapter = new WaterFallAdapter(this, this);
		listView.setAdapter(adapter);

		// Cached pictures skip the request entirely. jiecaoInfo then comes only from the intent,
		// so if none was passed, like, comment and forward stay disabled.
		if (dataManager.hasPictures(jcId)) {
			items = dataManager.getPictures(jcId);

			for (int i = 0; i < items.size(); i++) {
				imageUrls.add(((com.ralnevio.v4.model.PictureItem) items.get(i)).getUrl());
			}

			adapter.setItems(items);
			adapter.notifyDataSetChanged();

			loadingView.setVisibility(View.GONE);
			// Download is enabled only here and in onTaskFinished, after the URL list can be
			// filled.
			downloadButton.setEnabled(true);
			updateCounts();
		} else {
			requestPictures();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the list each time the screen returns to the foreground.
		adapter.notifyDataSetChanged();
	}

	private WaterFallReceiver receiver;

	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start for the all-done and failure download broadcasts;
		// onStop unregisters it.
		receiver = new WaterFallReceiver(this, this);
		receiver.addAction("com.branovo.jiecaone.download.action.on.all.download.done");
		receiver.addAction("com.branovo.jiecaone.download.action.download.fail");
	}

	@Override
	protected void onStop() {
		super.onStop();
		LogUtils.warn("appdev", "unregisterReceiver(mReceiverHelper);");
		unregisterReceiver(receiver);
	}

	@Override
	public void onTaskFinished(com.ralnevio.v4.task.TaskResult result) {
		com.ralnevio.v4.task.RequestTask task = (com.ralnevio.v4.task.RequestTask) result.task;

		if (result.data != null) {
			downloadButton.setEnabled(true);
			com.ralnevio.v4.model.PictureListResponse data = (com.ralnevio.v4.model.PictureListResponse) result.data;
			if (data.getStatus() == 1) {
				errorView.setVisibility(View.VISIBLE);
				loadingView.setVisibility(View.GONE);
				showError(result, data.getMessage());
			} else {

				// An info object passed in the intent takes precedence over the one in the
				// response.
				if (jiecaoInfo == null) {
					jiecaoInfo = data.getJiecaoInfo();
				}

				updateCounts();

				items = (ArrayList) data.getPictures();

				// URL order matches the adapter's item order.
				for (int i = 0; i < items.size(); i++) {
					imageUrls.add(items.get(i).getUrl());
				}

				adapter.setItems(items);
				adapter.notifyDataSetChanged();

				loadingView.setVisibility(View.GONE);
			}

		} else {
			errorView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			showError(result, null);
		}

	}

}
