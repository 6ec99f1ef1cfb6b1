/*
 * Shows a web page in a WebView, taking its address and title from the launching intent, with an
 * optional bottom bar for like, repost and comment actions on one content item. onCreate calls
 * readIntent, then initViews, then loadPage, and that order matters because initViews reads the
 * title, toolbar flag, item and splash flag that readIntent fills in. Taps on the bar go through
 * onClick to a like toggle, to ForwardActivity1 or to CommentDetailsActivity, and each of these
 * uses the "web2" source tag. When the page is opened from the splash screen without an item, the
 * bar buttons are disabled and a content list request is sent. The back key first steps back
 * through the WebView history before it leaves the screen.
 */
package com.branovo.jiecaone.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevio.v4.model.JiecaoItem;
import com.ralnevio.v4.net.RequestParams;
import com.ralnevio.v4.net.RequestTask;
import com.ralnevio.v4.parser.ContentListParser;
import com.ralnevio.v4.util.NetworkUtils;
import com.ralnevio.v4.util.ThemeSettings;
import com.ralnevio.v4.util.TransitionHelper;
import com.ralnevio.v4.util.UrlBuilder;
import com.ralnevio.v4.util.UserSettings;
import com.ralnevio.v4.util.ViewUtils;
import com.branovo.jiecaone.R;
import com.umeng.analytics.MobclickAgent;

public class CommenterWeiboActivity extends BaseActivity implements View.OnClickListener {
	WebView webView;
	String url;

	private TextView titleView;
	private String title;
	private View backButton;
	JiecaoItem jiecaoItem;
	private boolean haveToolbar;
	/**
	 * Set only when the toolbar is requested and no "info" item came with the intent.
	 */
	boolean fromSplashScreen;
	View loadingView;
	Animation loadingAnimation;
	View toolbar;
	View closeButton;
	View forwardButton;
	View commentButton;
	View likeButton;
	private ImageView likeIcon;
	private TextView likeCountView;
	private TextView repostCountView;
	private TextView commentCountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commenter_weibo_activity);
		readIntent();
		initViews();
		
		loadPage();
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			// For an intent that carries a data URI, only the URL and the "nick" title are read,
			// so haveToolbar stays false and the bottom bar is not shown.
			if(intent.getData() != null){
				url = intent.getData().toString();
				title = intent.getStringExtra("nick");
			}else {
				url = intent.getStringExtra("jcId");
				title = intent.getStringExtra("title");
				// Gesture back stays enabled unless the intent explicitly passes "offGestureBack"
				// as true.
				boolean enable = !intent.getBooleanExtra("offGestureBack", false);
				setGestureBackEnabled(enable);
				haveToolbar = intent.getBooleanExtra("haveToolbar", false);
				if (haveToolbar) {
					// A passed item takes precedence, and the splash flag is read only when the
					// item is absent.
					if (intent.hasExtra("info")) {
						jiecaoItem = (JiecaoItem) intent.getSerializableExtra("info");
					} else {
						fromSplashScreen = intent.getBooleanExtra("from_splash_screen", false);
					}
				}
			}
		}
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		// Loaded here but started only in loadPage, and only on the network path.
		loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.process_dialog_animation);
		backButton = findViewById(R.id.back);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new BackClickListener(CommenterWeiboActivity.this));
		loadingView = findViewById(R.id.progress);
		loadingView.setVisibility(View.VISIBLE);
		
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new CommenterWebViewClient(CommenterWeiboActivity.this));
		webView.requestFocus();
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebView.enablePlatformNotifications();
		webView.setBackgroundColor(ViewUtils.getThemeColor(getApplicationContext(), R.attr.theme_dialog_bg));
		ViewUtils.setupWebView(this, webView);
		
		toolbar = findViewById(R.id.toolbar);
		closeButton = findViewById(R.id.close);
		closeButton.setOnClickListener(new ToolbarClickListener(CommenterWeiboActivity.this));
		closeButton.setVisibility(View.GONE);
		toolbar.setVisibility(View.VISIBLE);
        
        // shareButton is not declared in this class, so it can be null here and is guarded.
        if(shareButton != null){
        	shareButton.setOnClickListener(new ShareClickListener(CommenterWeiboActivity.this));
        }
        
        if (haveToolbar) {
			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			repostCountView = (TextView) findViewById(R.id.forward_count_value);
			commentCountView = (TextView) findViewById(R.id.comment_count_value);
	        forwardButton = findViewById(R.id.forward_count);
	        likeButton = findViewById(R.id.like_bar);
	        likeIcon = (ImageView) findViewById(R.id.like_icon); 
	        likeCountView = (TextView) findViewById(R.id.like_count_value);
	        commentButton = findViewById(R.id.comment_bar);
	        
	        forwardButton.setOnClickListener(this);
	        likeButton.setOnClickListener(this);
	        commentButton.setOnClickListener(this);
	        
	        // updateLikeState writes to the bar views found just above, so it must run after them.
	        if (jiecaoItem != null) {
				updateLikeState();
			}
	        
	        // A launch from the splash screen has no item, so one is fetched from the list API
	        // instead.
	        if (fromSplashScreen) {
	        	loadComments();
			}
        }
	}
	
	/**
	 * The 2048 game address is replaced by a bundled asset page, using the night version when the
	 * theme mode is 1, and is loaded without any network check. Any other address loads only if it
	 * is http(s) and a network is available. For example, a null URL or a "file:" URL returns
	 * silently, and a lost connection shows a toast.
	 */
	final void loadPage() {
		// 2048游戏使用本地页面，按夜间模式选择
		if ("http://humor-feed.example/game/2048/".equals(url)) {
			if (ThemeSettings.getInstance(this).getThemeMode() == 1) {
				url = "file:///android_asset/2048/2048_night.html";
			} else {
				url = "file:///android_asset/2048/2048.html";
			}
			webView.loadUrl(url);
		} else {
			if (!isWebUrl(url)) {
				return;
			}
			if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
				return;
			}
			webView.loadUrl(url);
			loadingView.startAnimation(loadingAnimation);
		}
	}

	private static boolean isWebUrl(String value) {
		if (value == null) {
			return false;
		}
		String scheme = Uri.parse(value).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}
	
	/**
	 * The liked state comes from UserSettings under the "web2" key and the item id, and it
	 * overwrites the item's own liked flag. If formatCount returns just the label "赞", the liked
	 * branch shows "1" instead, which counts the user's own like.
	 */
	final void updateLikeState() {
		String likeValue = ViewUtils.formatCount(jiecaoItem.getLikeCount(), "赞");
		if (UserSettings.getInstance(this).isLiked("web2", String.valueOf(jiecaoItem.getId()))) {
			jiecaoItem.setLiked(true);
			likeIcon.setImageResource(ViewUtils.getThemeResource(getApplicationContext(), R.attr.alt_like));
			likeCountView.setText(likeValue.equals("赞") ? "1" : likeValue);
			ViewUtils.setThemeTextColor(getApplicationContext(), likeCountView, R.attr.alt_number_liked_color);
		} else {
			jiecaoItem.setLiked(false);
			likeIcon.setImageResource(ViewUtils.getThemeResource(getApplicationContext(), R.attr.ic_alt_like));
			likeCountView.setText(likeValue);
			ViewUtils.setThemeTextColor(getApplicationContext(), likeCountView, R.attr.alt_number_color);
		}
		// Zero repost or comment counts leave the layout's default text in place.
		if (jiecaoItem.getRepostCount() != 0) {
			repostCountView.setText(jiecaoItem.getRepostCount() + "");
		}
		if (jiecaoItem.getCommentCount() != 0) {
			commentCountView.setText(jiecaoItem.getCommentCount() + "");
		}
	}
	
	/**
	 * The search argument is sent only with the analytics event, and the intent itself always
	 * carries "web2". Without an item, only the source and search extras are sent.
	 */
	private void openCommentDetails(Activity activity, String search) {
		MobclickAgent.onEvent(activity, "comment", search);
		Intent intent = new Intent();
		intent.putExtra("content_src", "CommenterWeiboActivity");
		intent.putExtra("search", "web2");
		
		if (jiecaoItem != null) {
			intent.putExtra("content_id", jiecaoItem.getId());
			intent.putExtra("shared_content", TextUtils.isEmpty(jiecaoItem.getShareContent()) ? jiecaoItem.getContent() : jiecaoItem.getShareContent());
		}
		intent.setClass(activity, CommentDetailsActivity.class);
		activity.startActivity(intent);
		TransitionHelper.playEnterAnimation(this);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.forward_count:
				forward();
				break;
			case R.id.like_bar:
				// The unliked and liked theme icons are passed in that order, and the trailing
				// null and zero arguments fill slots this screen does not use.
				ViewUtils.toggleLike(this, 
						jiecaoItem, 
						likeIcon, 
						likeCountView, 
						ViewUtils.getThemeResource(getApplicationContext(), R.attr.ic_alt_like), 
						ViewUtils.getThemeResource(getApplicationContext(), R.attr.alt_like), 
						null, null, 0, 0, "web2", "web2");
				break;
			case R.id.comment_bar:
				openCommentDetails(this, "web2_button");
				break;
			default:
				break;
		}
	}
	
	/**
	 * The item extras are attached only when an item exists, so ForwardActivity1 can be started
	 * without them.
	 */
	private void forward() {
		MobclickAgent.onEvent(this, "forward", "web2");
		Intent intent = new Intent(this, ForwardActivity1.class);
		if (jiecaoItem != null) {
			intent.putExtra("jiecao_item", jiecaoItem);
			intent.putExtra("search", "web2");
		}
		startActivity(intent);
	}
	
	/**
	 * The bar buttons are disabled before the request, and CommentLoadCallback receives the parsed
	 * list. The cursor is read for the same pair, 5 and "new", that the list URL is built with.
	 */
	private void loadComments() {
		likeButton.setEnabled(false);
		commentButton.setEnabled(false);
		forwardButton.setEnabled(false);
		// This local variable hides the url field, so the page address is left unchanged.
		String url = UrlBuilder.buildListUrl(5, "new", ((JiecaoApplication) getApplication()).getImei(), 
				((JiecaoApplication) getApplication()).getDeviceModel(), 
				((JiecaoApplication) getApplication()).getOsVersion(), 
				((JiecaoApplication) getApplication()).getVersion(), 
				((JiecaoApplication) getApplication()).getNetworkType(), 
				((JiecaoApplication) getApplication()).getChannel(), 
				((JiecaoApplication) getApplication()).getScreenSize(), 
				10, 
				UserSettings.getInstance(this).getCursor(5, "new"),
				1,
				((JiecaoApplication) getApplication()).getUserId(),
				0);
        RequestTask task = new RequestTask(this, new ContentListParser(getApplicationContext()));
        task.setCallback(new CommentLoadCallback(CommenterWeiboActivity.this));
		RequestParams param = new RequestParams();
		param.put("url", url);
        param.put("httpmethod", "GET");
        task.execute(param);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press first consumes web history. With no history left and a splash-screen
		// launch, it opens HomeActivity and finishes, and the event is then still passed on to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		} else if ((keyCode == KeyEvent.KEYCODE_BACK) && fromSplashScreen){
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			TransitionHelper.playEnterAnimation(CommenterWeiboActivity.this);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	};

}
