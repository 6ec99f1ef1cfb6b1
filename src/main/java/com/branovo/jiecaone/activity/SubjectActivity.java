/*
 * Shows one subject's detail screen, loaded from the server each time the activity is created.
 * readIntent fills the subject id, title, kind and origin flags. initViews then picks one of two
 * modes: a ListView fed by SubjectListAdapter when kind is 0, or a WebView for any other kind.
 * loadDetail starts a RequestTask tagged "1", and its result arrives in onTaskFinished. That
 * callback fills the list or renders the content into an HTML asset template, then stores the
 * returned item. The like, forward and comment buttons depend on that item and stay disabled until
 * a successful load enables them.
 */
package com.branovo.jiecaone.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevio.v4.image.ImageLoader;
import com.ralnevio.v4.model.JiecaoItem;
import com.ralnevio.v4.model.ResultInfo;
import com.ralnevio.v4.model.SubjectDetail;
import com.ralnevio.v4.model.SubjectItem;
import com.ralnevio.v4.parser.SubjectDetailParser;
import com.ralnevio.v4.task.RequestTask;
import com.ralnevio.v4.task.TaskListener;
import com.ralnevio.v4.task.TaskParams;
import com.ralnevio.v4.task.TaskResult;
import com.ralnevio.v4.user.UserManager;
import com.ralnevio.v4.util.AnimUtil;
import com.ralnevio.v4.util.AppUtils;
import com.ralnevio.v4.util.LogUtil;
import com.ralnevio.v4.util.ThemeManager;
import com.ralnevio.v4.util.ToastUtil;
import com.branovo.jiecaone.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * Acts as the click listener for the bottom bar buttons and as the listener for every RequestTask
 * it starts; the tasks are told apart by their tag.
 */
public class SubjectActivity extends BaseActivity implements View.OnClickListener,
		TaskListener {

	private TextView titleView;

	private TextView shareCountView;

	private TextView commentCountView;

	private View likeButton;

	private ImageView likeIcon;

	private TextView likeText;

	private View homeButton;

	private View forwardButton;

	private View commentButton;

	private SubjectListAdapter adapter;

	/**
	 * Replaced by the parsed list in onTaskFinished when kind is 0, so the initial empty list only
	 * covers the time before the first response.
	 */
	ArrayList<SubjectItem> items = new ArrayList<SubjectItem>();

	private View headerView;

	private View footerView;

	private String extraTitle;

	private String extraDesc;

	private ListView listView;

	private View tipView;

	String tipText;

	private View loadingView;

	private View errorView;

	String itemId;

	String subjectId;

	/**
	 * Read from the "kind" extra, defaulting to 0. A value of 0 selects list mode and any other
	 * value selects WebView mode, and initViews, onCreate and onTaskFinished all branch on it the
	 * same way.
	 */
	private int kind;

	private String content;

	WebView contentWebView;

	private JiecaoItem item;

	Bitmap placeholder;

	/**
	 * Set from the "from_push" extra; when true, the Back key goes to HomeActivity through
	 * returnHomeClearTop instead of the default handling.
	 */
	boolean fromPush;

	InputMethodManager inputMethodManager;

	boolean fromSubjectList;

	private boolean fromAd;

	/**
	 * Overwritten by readIntent with the "title" extra, which may be null; loadDetail sends an
	 * empty title in that case.
	 */
	String title = "";

	String search = "";

	/**
	 * Used by the back button: it starts HomeActivity with BACK_TO_SUBJECT set, then finishes this
	 * screen so it leaves the back stack.
	 */
	final void returnToHome() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.putExtra("BACK_TO_SUBJECT", true);
		startActivity(intent);
		AnimUtil.playOpenAnimation(this);
		finish();
	}

	/**
	 * Unlike returnToHome, this sets no extra and does not call finish. CLEAR_TOP combined with
	 * NEW_TASK brings HomeActivity forward and removes the activities above it in its task.
	 */
	final void returnHomeClearTop() {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		AnimUtil.playOpenAnimation(this);
	}

	/**
	 * Any state other than 1 or 2 is ignored.
	 */
	@Override
	protected void onStateChanged(int state) {
		if (state == 1) {
			showPrimaryState();
		} else if (state == 2) {
			showSecondaryState();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int code = event.getKeyCode();
			// Only the key press is intercepted, not the release. Returning true consumes it, so
			// the default Back handling does not also run.
			if (code == KeyEvent.KEYCODE_BACK && fromPush == true) {
				// this back is from push
				returnHomeClearTop();
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Fills the related-items block from the first one or two entries. A count of 0 hides the
	 * whole block, 1 shows only the first entry, and 2 or more shows the first two. The title,
	 * description and image URL arrays must hold at least as many entries as are shown.
	 */
	private void bindItems(SubjectDetail<SubjectItem> items) {
		if (items.getRelatedCount() == 0) {
			adapter.firstItem.setVisibility(View.GONE);
			adapter.secondItem.setVisibility(View.GONE);
			adapter.itemContainer.setVisibility(View.GONE);
		} else {
			adapter.itemContainer.setVisibility(View.VISIBLE);
			adapter.firstItem.setVisibility(View.VISIBLE);
			adapter.firstItem.setOnClickListener(new FirstItemClickListener(
					this, items));
			adapter.firstTitle.setText(items.getRelatedTitles()[0]);
			adapter.firstDesc.setText(items.getRelatedDescriptions()[0]);
			ImageLoader.getInstance(getApplicationContext()).displayImage(items.getRelatedImageUrls()[0],
					adapter.firstImage, null);

			if (items.getRelatedCount() == 1) {
				adapter.secondItem.setVisibility(View.GONE);
			} else {
				adapter.secondItem.setVisibility(View.VISIBLE);
				adapter.secondTitle.setText(items.getRelatedTitles()[1]);
				adapter.secondDesc.setText(items.getRelatedDescriptions()[1]);
				adapter.secondItem.setOnClickListener(new SecondItemClickListener(
						this, items));
				ImageLoader.getInstance(getApplicationContext()).displayImage(items.getRelatedImageUrls()[1],
						adapter.secondImage, null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.jiecao_item_forward_btn:
			openForward();
			break;

		case R.id.jiecao_item_like_btn:
			// The current item and both themed icon ids are handed to AppUtils, which swaps the
			// icon and the count. This button is only enabled once item has been loaded.
			AppUtils.toggleLike(this, item, likeIcon, likeText,
					AppUtils.getAttrResourceId(getApplicationContext(),
							R.attr.jiecao_item_like_icon_new),
					AppUtils.getAttrResourceId(getApplicationContext(),
							R.attr.jiecao_item_like_icon_new_checked), null, null,
							0, 0, "subjectdetail", "new");
			break;

		case R.id.jiecao_item_comment_btn:
			openComments(this, "subjectdetail_button");
			break;

		// This button finishes the screen, while the hardware Back key follows dispatchKeyEvent
		// instead.
		case R.id.back_btn:
			returnToHome();

			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_subject);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// readIntent must run before initViews, because initViews reads kind and fromAd.
		readIntent();
		initViews();
		if (kind == 0) {
			// The header and footer are added before setAdapter, since older ListView versions
			// reject addHeaderView once an adapter is set.
			listView.addHeaderView(headerView);
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
		}

		loadDetail(subjectId, title);

	}

	/**
	 * Builds a GET URL from device and app fields plus the version name and kind. The subject id
	 * and title are URL-encoded, and a null title becomes empty. The "from" field is "ad" only
	 * when the screen was opened from an ad. If the executor rejects the task, only a warning is
	 * logged.
	 */
	private void loadDetail(String subjectId, String title) {
		String url = String
				.format("http://app-server.example/api/chastity.php?r=subject/detail"
						+ "&imei=%s&network=%d&channel=%s&wuid=%s&subject_id=%s"
						+ "&title=%s&from=%s&ver=%s&kind=%d",
						((JiecaoApplication) getApplication()).getImei(),
						((JiecaoApplication) getApplication()).getNetworkType(),
						((JiecaoApplication) getApplication()).getChannel(),
						UserManager.getInstance(this).getWuid(),
						Uri.encode(subjectId),
						title == null ? "" : Uri.encode(title),
						fromAd ? "ad" : "",
						((JiecaoApplication) getApplication()).getVersionName(), kind);
		try {
			RequestTask task = new RequestTask(this, new SubjectDetailParser(
					getApplicationContext()));
			task.setListener(this);
			// The tag "1" is what onTaskFinished checks to recognise this response.
			task.setTag("1");
			TaskParams params = new TaskParams();
			params.put("url", url);
			params.put("httpmethod", "GET");
			task.execute(new TaskParams[] { params });
		} catch (RejectedExecutionException e) {
			LogUtil.warn("RequestTask", e.getMessage());
		}
		// The loading view stays up until onTaskFinished hides it when the response arrives.
		errorView.setVisibility(View.GONE);
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onTaskFinished(TaskResult result) {
		// Tag "1" is the detail load; a tag "2" result only has its message shown.
		RequestTask request = (RequestTask) result.task;
		if (request.getTag().equalsIgnoreCase("1")) {
			loadingView.setVisibility(View.GONE);
			// Null data means the request or the parsing failed. A toast is shown and the error
			// view appears; clicking that view retries.
			if (result.data != null) {
				SubjectDetail data = (SubjectDetail) result.data;
				if (kind == 0) {
					items = (ArrayList<SubjectItem>) data.getItems();
					int code = data.getCode();
					String message = data.getMessage();
					// A non-zero code still lets the list bind below; the toast only reports the
					// server's message.
					if (code != 0) {
						showResultToast(result, message);
					}
					tipText = data.getTipText();
					if (!TextUtils.isEmpty(tipText)) {
						tipView.setVisibility(View.VISIBLE);
					}
					extraDesc = data.getDescription();
					extraTitle = data.getTitle();
					bindItems(data);
					adapter.setTitle(extraTitle);
					adapter.setSubtitle(extraDesc);
					headerView.setVisibility(View.VISIBLE);
					footerView.setVisibility(View.VISIBLE);
					adapter.notifyDataSetChanged();
				} else {
					content = data.getContent();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					String html = "";
					try {
						// Theme mode 0 picks the day template and any other mode the night one.
						// The asset is read whole into memory, decoded as UTF-8, and its %content%
						// marker is replaced by the server HTML. If reading fails, html stays
						// empty and the WebView gets no template text.
						String file = ThemeManager.getInstance(this).getMode() == 0 ? "article.html"
								: "article_night.html";
						InputStream is = new BufferedInputStream(getAssets()
								.open(file));
						baos.reset();
						OutputStream os = new BufferedOutputStream(baos);
						AppUtils.copyStream(is, os);
						html = new String(baos.toByteArray(), "UTF-8");
						os.close();
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					html = html.replace("%content%", content);
					contentWebView.loadDataWithBaseURL(null, html, null, "UTF-8",
							null);
				}
				// The buttons are enabled only here, on success, so they cannot fire before item
				// is set.
				homeButton.setEnabled(true);
				forwardButton.setEnabled(true);
				likeButton.setEnabled(true);
				commentButton.setEnabled(true);

				this.item = data.getItem();
				adapter.setExtra(this.item.getExtra());
				itemId = this.item.getId();
				// When the item is liked and formatCount yields only the bare label, the text
				// shows "1" instead, counting the viewer's own like.
				String like = AppUtils.formatCount(this.item.getLikeCount(), "赞");
				if (this.item.isLiked()) {
					likeIcon.setImageResource(AppUtils.getAttrResourceId(
							getApplicationContext(),
							R.attr.jiecao_item_like_icon_new_checked));
					likeText.setText(like.equals("赞") ? "1" : like);
					AppUtils.setTextColorAttr(getApplicationContext(), likeText,
							R.attr.jiecao_item_like_text_color_new_checked);
				} else {
					likeIcon.setImageResource(AppUtils.getAttrResourceId(
							getApplicationContext(),
							R.attr.jiecao_item_like_icon_new));
					likeText.setText(like);
					AppUtils.setTextColorAttr(getApplicationContext(), likeText,
							R.attr.jiecao_item_like_text_color_new);
				}
				// A zero count leaves whatever text the layout already holds.
				if (item.getForwardCount() != 0) {
					shareCountView.setText("" + item.getForwardCount());
				}
				if (item.getCommentCount() != 0) {
					commentCountView.setText("" + item.getCommentCount());
				}

			} else {
				showResultToast(result, null);
				errorView.setVisibility(View.VISIBLE);
			}
		} else if (request.getTag().equalsIgnoreCase("2")) {
			if (result.data != null) {
				ResultInfo wrapper = (ResultInfo) result.data;
				AppUtils.showResultMessage(this, wrapper.getMessage());
			} else {
				showResultToast(result, null);
			}
		}
	}

	/**
	 * The item and search extras are attached only after a load; before that, ForwardActivity1
	 * opens without them.
	 */
	private void openForward() {
		MobclickAgent.onEvent(this, "forward", "subjectdetail");
		Intent intent = new Intent(this, ForwardActivity1.class);
		if (this.item != null) {
			intent.putExtra("jiecao_item", this.item);
			intent.putExtra("search", search);
		}
		startActivity(intent);
	}

	/**
	 * content_id carries subjectId, not the item id. shared_content uses the item text when the
	 * summary is empty.
	 */
	private void openComments(Activity activity, String trace) {
		MobclickAgent.onEvent(activity, "comment", trace);
		Intent intent = new Intent();
		intent.putExtra("content_id", subjectId);
		intent.putExtra("content_src", "SubjectActivity");
		intent.putExtra("search", this.search);
		if (this.item != null) {
			intent.putExtra("shared_content",
					TextUtils.isEmpty(this.item.getSummary()) ? this.item.getText()
							: this.item.getSummary());
		}
		intent.setClass(activity, CommentDetailsActivity.class);
		activity.startActivity(intent);
		AnimUtil.playOpenAnimation(this);

	}

	/**
	 * The server message appears only for a 200 response with a non-empty message; every other
	 * case shows the generic server_error string.
	 */
	private void showResultToast(TaskResult result, String message) {
		if (result.statusCode == 200) {
			ToastUtil.show(
					this,
					TextUtils.isEmpty(message) ? getString(R.string.server_error)
							: message);
		} else {
			ToastUtil.showRes(this, R.string.server_error);
		}
	}

	private void initViews() {
		// A decoding failure is swallowed, leaving placeholder null.
		try {
			placeholder = BitmapFactory.decodeResource(getResources(),
					R.drawable.jiecao_image_placeholder);
		} catch (Exception e) {
		}
		listView = (ListView) findViewById(R.id.lv_list);
		adapter = new SubjectListAdapter(this, this);
		headerView = adapter.getHeaderView();
		footerView = adapter.getFooterView();
		headerView.setVisibility(View.GONE);
		footerView.setVisibility(View.GONE);
		// The reload tip sits in the footer and becomes visible only when the response carries a
		// non-empty tip text.
		tipView = footerView.findViewById(R.id.more_progress);
		tipView.setOnClickListener(new ReloadClickListener(this));

		homeButton = findViewById(R.id.back_btn);
		View logoView = findViewById(R.id.logo);
		logoView.setVisibility(View.INVISIBLE);
		// The home button is shown here only for launches from an ad; otherwise its layout
		// visibility applies.
		if (fromAd) {
			homeButton.setVisibility(View.VISIBLE);
		}
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("专题正文");
		shareCountView = (TextView) findViewById(R.id.jiecao_item_forward_count);
		commentCountView = (TextView) findViewById(R.id.jiecao_item_comment_count);
		forwardButton = findViewById(R.id.jiecao_item_forward_btn);
		likeButton = findViewById(R.id.jiecao_item_like_btn);
		likeIcon = (ImageView) findViewById(R.id.jiecao_item_like_icon);
		likeText = (TextView) findViewById(R.id.jiecao_item_like_text);
		commentButton = findViewById(R.id.jiecao_item_comment_btn);

		homeButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		commentButton.setOnClickListener(this);

		// These stay disabled until onTaskFinished gets a successful detail response.
		homeButton.setEnabled(false);
		forwardButton.setEnabled(false);
		likeButton.setEnabled(false);
		commentButton.setEnabled(false);

		loadingView = findViewById(R.id.loading);
		errorView = findViewById(R.id.error);
		errorView.setOnClickListener(new RetryClickListener(this));
		// titleBar comes from the base class and may be null.
		if (titleBar != null) {
			titleBar.setOnClickListener(new HeaderClickListener(this));
		}
		contentWebView = (WebView) findViewById(R.id.webView);

		// The WebView clients and setup are installed only for the non-zero kinds, which use the
		// WebView.
		if (kind == 0) {
			contentWebView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			contentWebView.setVisibility(View.VISIBLE);
			contentWebView.setBackgroundColor(AppUtils.getAttrColor(
					getApplicationContext(), 2130771973));
			listView.setVisibility(View.GONE);
			AppUtils.setupWebView(this, contentWebView);
			contentWebView.setWebChromeClient(new ContentChromeClient(this));
			contentWebView.setWebViewClient(new ContentWebViewClient(this));
		}
	}

	private void readIntent() {
		// read intent extras
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getBooleanExtra("from_push", false)) {
				// this activity is from push
				MobclickAgent.onEvent(this, "push_click", "subjectdetail");
			}
			// A missing jcId becomes an empty string, so building the URL never encodes null.
			subjectId = intent.getStringExtra("jcId");
			subjectId = subjectId == null ? "" : subjectId;
			fromPush = intent.getBooleanExtra("from_push", false);
			fromSubjectList = intent.getBooleanExtra("from_subject_list", false);
			fromAd = intent.getBooleanExtra("from_ad", false);
			title = intent.getStringExtra("title");
			search = intent.getStringExtra("search");
			kind = intent.getIntExtra("kind", 0);
			LogUtil.debug("dev", "mSubjectId = " + subjectId);
		}
	}

}
