/*
 * Builds and sends a repost of one content item to the selected microblog platforms, or shares it
 * straight to Weixin. onCreate finds the views, binds the listeners, fills the editor and preview
 * from the intent, and then pre-selects the platforms that are already authorized. Selection is
 * held only in each platform button's selected flag, which toggleSnsSelect changes and sendForward
 * reads. Each repost or Weixin share also sends a statistics request through reportRepost. finish
 * hides the soft keyboard on every exit path.
 */
package com.branovo.jiecaone.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevio.v4.image.ImageManager;
import com.ralnevio.v4.model.JiecaoItem;
import com.ralnevio.v4.model.Picture;
import com.ralnevio.v4.net.RequestParams;
import com.ralnevio.v4.net.RequestTask;
import com.ralnevio.v4.netstate.NetworkHelper;
import com.ralnevio.v4.netstate.NetworkState;
import com.ralnevio.v4.parser.RepostParser;
import com.ralnevio.v4.sns.SnsManager;
import com.ralnevio.v4.sns.SnsPlatform;
import com.ralnevio.v4.sns.WeiboAccount;
import com.ralnevio.v4.sns.WeixinHelper;
import com.ralnevio.v4.util.DensityUtils;
import com.ralnevio.v4.util.LogUtils;
import com.ralnevio.v4.util.ViewUtils;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.view.ResizeLayout;

import java.util.concurrent.RejectedExecutionException;

public class ForwardActivity1 extends BaseActivity implements View.OnClickListener {
	EditText contentEdit;
	View sendButton;
	TextView sourceView;
	private ImageView avatarView;
	private TextView titleView;
	private ImageView sinaButton;
	private ImageView tencentButton;
	private View weixinButton;
	private View weixinFriendsButton;
	/**
	 * Preview URL passed to ImageManager; it keeps its empty default only if readIntent does not
	 * run.
	 */
	private String imageUrl = "";
	private String sourceText;
	private ResizeLayout resizeLayout;
	View headerView;
	View friendsButton;
	View footerView;
	View footerBar;
	JiecaoItem jiecaoItem;
	InputMethodManager inputMethodManager;
	/**
	 * Source tag from the intent's "search" extra. It can be null, which reportRepost turns into
	 * an empty parameter.
	 */
	String searchSource = "";
	Handler handler = new Handler();
	TextWatcher textWatcher = new SearchTextWatcher(this);
	
	/**
	 * A selected button is simply deselected, and authorization is not changed. An unselected
	 * button becomes selected at once if the platform is authorized; otherwise authorization
	 * starts, and SnsShareCallback receives the button and platform to finish the job.
	 */
	final void toggleSnsSelect(View view, SnsPlatform snsTarget) {
		if(view.isSelected()){
			view.setSelected(false);
			return;
		}
		if (SnsManager.getInstance(this).isAuthorized(snsTarget)) {
			view.setSelected(true);
		} else {
			SnsManager.getInstance(this).authorize(snsTarget, null, "triggerSnsButton", 
					new SnsShareCallback(ForwardActivity1.this, view, snsTarget));
		}
	}
	
	/**
	 * Weixin must be installed, and timeline support is checked only for WEIXIN_PENGYOUQUAN. The
	 * share text is the item's share content, falling back to its content, and the image is the
	 * preview URL, falling back to the image URL. The screen reports and closes right after the
	 * share call, without waiting for a result.
	 */
	private void shareToWeixin(SnsPlatform platform) {
		if (!WeixinHelper.getInstance(this).isWeixinInstalled()) {// 检查是否安装微信
			Toast.makeText(this, "您未安装微信！", Toast.LENGTH_SHORT).show();
			return;
		}
		if (platform == SnsPlatform.WEIXIN_PENGYOUQUAN
				&& !WeixinHelper.getInstance(this).isTimelineSupported()) {// 检查微信版本是否支持分享到朋友圈
			Toast.makeText(this, "您的微信版本不支持分享到朋友圈！", Toast.LENGTH_SHORT).show();
			return;
		}
		String shared_content;
		shared_content = TextUtils.isEmpty(jiecaoItem.getShareContent()) ? jiecaoItem.getContent() : jiecaoItem.getShareContent();
		String blob = TextUtils.isEmpty(jiecaoItem.getPreviewUrl()) ? jiecaoItem.getImageUrl() : jiecaoItem.getPreviewUrl();
		SnsManager.getInstance(this).share(platform, shared_content, jiecaoItem.getShareUrl(), blob, null);
		reportRepost();
		finish();
	}
	
	/**
	 * Does nothing until onCreate has obtained inputMethodManager, which is its last step. Hiding
	 * is skipped when the editor is not the active input target.
	 */
	private void toggleSoftInput(final boolean show) {
		if (inputMethodManager == null || contentEdit == null) {
			return;
		}
		if (show) {
			// The keyboard state flag is combined with ADJUST_RESIZE so that the window resizes
			// rather than being covered.
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			inputMethodManager.showSoftInput(contentEdit, 0);
		} else {
			if (!inputMethodManager.isActive(contentEdit)) {
			    return;
			}
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			inputMethodManager.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
		}
	}
	
	private void initViews() {
		headerView = findViewById(R.id.header);
		resizeLayout = (ResizeLayout) findViewById(R.id.rootView);
		friendsButton = findViewById(R.id.add_friends);
		footerView = findViewById(R.id.footer_bar);
		footerBar = findViewById(R.id.footer);
		resizeLayout.setOnResizeListener(new ResizeListener(ForwardActivity1.this));
		
		findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.forward_weibo);
		
		contentEdit = (EditText) findViewById(R.id.forward_content);
		contentEdit.requestFocus();
        avatarView = (ImageView) findViewById(R.id.user_icon);
        sourceView = (TextView) findViewById(R.id.repost_weibo_content);
        sinaButton = (ImageView) findViewById(R.id.sina_select);
        tencentButton = (ImageView) findViewById(R.id.tencet_select);
        sendButton = findViewById(R.id.send_forward);
        weixinButton = findViewById(R.id.weixin_send);
        weixinFriendsButton = findViewById(R.id.weixin_friends_send);
	}
	
	private void bindListeners() {
		sendButton.setOnClickListener(this);
		contentEdit.addTextChangedListener(textWatcher);
		sinaButton.setOnClickListener(this);
		tencentButton.setOnClickListener(this);
		weixinButton.setOnClickListener(this);
		weixinFriendsButton.setOnClickListener(this);
	}
	
	/**
	 * Fills the editor and preview, so it needs the views from initViews to exist already.
	 */
	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
            jiecaoItem = (JiecaoItem) intent.getSerializableExtra("jiecao_item");
            searchSource = intent.getStringExtra("search");
            LogUtils.info("devlog1", searchSource);
            contentEdit.setText(TextUtils.isEmpty(jiecaoItem.getShareContent()) ? jiecaoItem.getContent() : jiecaoItem.getShareContent());

            // The preview image is hidden when the item has neither an image URL nor a media URL.
            if (TextUtils.isEmpty(jiecaoItem.getImageUrl()) && TextUtils.isEmpty(jiecaoItem.getMediaUrl())) {
                avatarView.setVisibility(View.INVISIBLE);
            }
            // When a picture list exists, its first entry supplies both the preview URL and the
            // source URL.
            if (jiecaoItem.getPictures() != null) {
                imageUrl = ((Picture) jiecaoItem.getPictures().get(0)).getPreviewUrl();
                sourceText = ((Picture) jiecaoItem.getPictures().get(0)).getUrl();

            } else {
                // For image type 1 the item's preview URL is shown instead of the full image, but
                // the source URL stays the image URL in both cases.
                if (1 == ViewUtils.getImageType(jiecaoItem.getImageUrl())) {
                    imageUrl = (jiecaoItem.getPreviewUrl());
                } else {
                    imageUrl = (jiecaoItem.getImageUrl());
                }
                sourceText = jiecaoItem.getImageUrl();
            }
            // A wider right padding is used when a source URL exists (74 dp against 10 dp).
            if (TextUtils.isEmpty(sourceText)) {
                sourceView.setPadding(0, 0, DensityUtils.dipToPx(this, 10.0F), 0);
            } else {
                sourceView.setPadding(0, 0, DensityUtils.dipToPx(this, 74.0F), 0);
            }
            ImageManager.getInstance(this).displayImage(imageUrl, avatarView, 1005, null, null, null, null);
        }
	}
	
	/**
	 * Only selects buttons and never deselects them, so earlier selections are kept.
	 */
	private void restoreSnsSelection() {
		if(SnsManager.getInstance(this).isAuthorized(SnsPlatform.SINA)){
			sinaButton.setSelected(true);
		}
		if(SnsManager.getInstance(this).isAuthorized(SnsPlatform.TENCENT)){
			tencentButton.setSelected(true);
		}
	}
	
	/**
	 * Checks run in this order: at least one platform selected, then a network present, then
	 * non-blank text. For example, with nothing selected the account toast appears even when
	 * offline. The send button is disabled before dispatch, and SendDelayedTask runs 1000 ms
	 * later.
	 */
	private void sendForward() {
		if(!sinaButton.isSelected()
				&& !tencentButton.isSelected()){
			Toast.makeText(getApplicationContext(), "账号未绑定，请先绑定账号", Toast.LENGTH_SHORT).show();
			return;
		}
		if (NetworkHelper.getNetworkState(getApplicationContext()) == NetworkState.NOTHING) {
			Toast.makeText(this, getResources().getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			return;
		}
		if (contentEdit.getText().toString().trim().length() == 0) {
			ViewUtils.showToast(this, "发送内容不能为空！");
			return;
		}
		sendButton.setEnabled(false);
		
		// Sina is sent before Tencent. When both are selected, two reposts and two statistics
		// reports are made.
		if(sinaButton.isSelected()){
			forwardToSina();
		}
		
		if(tencentButton.isSelected()){
			forwardToTencent();
		}

		handler.postDelayed(new SendDelayedTask(ForwardActivity1.this), 1000L);
	}
	
	private void forwardToTencent(){
		// The item's own picture URL is used, falling back to the source URL chosen in readIntent.
		String pic_url = TextUtils.isEmpty(jiecaoItem.getPicUrl()) ? sourceText : jiecaoItem.getPicUrl();
		SnsManager.getInstance(this).repost(SnsPlatform.TENCENT, (Bundle) null, contentEdit.getText().toString(), pic_url, (String) null);
		reportRepost();
	}
	
	private void forwardToSina() {
		// When Sina is not authorized, the authorization flow with SinaLoginCallback starts
		// instead of a repost, yet reportRepost still runs.
		if (!SnsManager.getInstance(this).isSinaAuthorized()) {
			SnsManager.getInstance(this).authorize(SnsPlatform.SINA, getResources().getString(R.string.open_sina_auth), 
					"launch_login_from_forward", new SinaLoginCallback(ForwardActivity1.this));
		} else {
			// The Sina repost passes the item id and source tag rather than a picture URL.
			SnsManager.getInstance(this).repost(SnsPlatform.SINA, (Bundle) null, contentEdit.getText().toString(), jiecaoItem.getId(), searchSource);
		}
		reportRepost();
	}
	
	/**
	 * Sends a GET statistics request with the device, channel, Weibo wuid, item id and version.
	 * Only the search tag is URL-encoded, and %d requires getNetworkType to return an integer
	 * type. The response goes to RepostParser with no callback set. If execute is refused with
	 * RejectedExecutionException, the report is logged and dropped.
	 */
	final void reportRepost() {
		// 转发统计,参数加入应用程序对应微博的wuid和微博id
		String reqUrl = String
				.format("http://humor-feed.example/api/chastity.php?r=statuses/repost&imei=%s&network=%d&channel=%s&wuid=%s&id=%s&ver=%s&search=%s",
						((JiecaoApplication) getApplication()).getImei(),
						((JiecaoApplication) getApplication()).getNetworkType(),
						((JiecaoApplication) getApplication()).getChannel(),
						WeiboAccount.getInstance(this).getWuid(),
						jiecaoItem.getId(),
						((JiecaoApplication) getApplication()).getVersion(),
						searchSource == null ? "" : Uri.encode(searchSource));
		LogUtils.debug("devlog", "ForwardActivity -- reqData -- reqUrl = " + reqUrl);
		try {
			RequestTask task = new RequestTask(
					 		this, 
							new RepostParser(getApplicationContext()));
			RequestParams param = new RequestParams();
			param.put("url", reqUrl);
			param.put("httpmethod", "GET");
			task.execute(param);
		} catch (RejectedExecutionException e) {
			LogUtils.debug("RequestTask", e.getMessage());
		}
	}
	
	@Override
	public void finish() {
		toggleSoftInput(false);
		super.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(100 == requestCode){
			if(data != null){
				int selectStart = contentEdit.getSelectionStart();
				int selectEnd = contentEdit.getSelectionEnd();
				
				String content = contentEdit.getText().toString();
				String newContent = data.getStringExtra("frinds_list");
				SpannableStringBuilder re = new SpannableStringBuilder();
				re.append(content, 0, selectStart);
				re.append(newContent);
				re.append(content, selectEnd , content.length());
				
				ViewUtils.formatSpans(this, re);
				
				contentEdit.setText(re, TextView.BufferType.SPANNABLE);
				contentEdit.setSelection(selectStart+newContent.length());
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
			case R.id.send_forward:
				sendForward();
				break;
			case R.id.sina_select:
				toggleSnsSelect(sinaButton, SnsPlatform.SINA);
				break;
			case R.id.tencet_select:
				toggleSnsSelect(tencentButton, SnsPlatform.TENCENT);
				break;
			case R.id.weixin_send:
				shareToWeixin(SnsPlatform.WEIXIN);
				break;
			case R.id.weixin_friends_send:
				shareToWeixin(SnsPlatform.WEIXIN_PENGYOUQUAN);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.forward_weibo);
		 initViews();
		 bindListeners();
		 readIntent();
		 restoreSnsSelection();
		 // The manager is obtained after readIntent, so keyboard calls made before this point have
		 // no effect.
		 inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// InputMethodWaiter runs on a separate thread, not on the UI thread.
		new Thread(new InputMethodWaiter(ForwardActivity1.this)).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Focus is given back to the editor each time the screen resumes.
		contentEdit.requestFocus();
	}
}
