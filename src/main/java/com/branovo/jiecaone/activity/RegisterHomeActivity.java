/*
 * Hosts a web registration page in a WebView and moves on to SetActivity once a loaded or
 * redirected URL contains URL_RESIGER_DONE. onCreate picks one of two start addresses from what
 * the telephony service reports and appends language, wm, from and the generateUA string. It then
 * posts the first load through loadUrlWithHeaders. The WebViewClient records currentUrl, passes
 * non-web schemes to other apps as intents, cancels the loading toast when a page finishes, and
 * retries the start address once on a load error using loadAttempt. Back walks the WebView history
 * before closing the screen.
 */
package com.branovo.jiecaone.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.CustomToast;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.view.Reflection;
import com.umeng.analytics.MobclickAgent;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class RegisterHomeActivity extends BaseActivity {

	/** 用户注册页面参数:用户名 **/
	public static final String USRNAME = "com.sina.weibo.RegisterActivity1.USRNAME";

	/** 用户注册参数:密码 **/
	public static final String PASSWORD = "com.sina.weibo.RegisterActivity1.PASSWORD";

	/** 用户注册参数:昵称 **/
	public static final String NICKNAME = "com.sina.weibo.RegisterActivity1.NICKNAME";

	/** 用户注册参数:是否已填社交信息 **/
	public static final String FILLINFO = "com.sina.weibo.RegisterActivity1.FILLINFO";

	// 短信注册的页面地址
	private String URL_RESIGER_HOME_PAGE;
	/**
	 * Start address used when both a subscriber ID and a device ID are present; the appended
	 * parameters begin with '&' right after the '?'.
	 */
	private final String URL_RESIGER_HOME_PAGE1 = "http://m.weibo.cn/reg/index?";
	/**
	 * Start address used when either ID is missing; it already carries one query parameter, so the
	 * appended '&lang=' continues the same query.
	 */
	private final String URL_RESIGER_HOME_PAGE2 = "http://m.weibo.cn/reg/index?nosms=1";
	/**
	 * Any URL containing this string counts as a finished registration; both
	 * shouldOverrideUrlLoading and onPageStarted test for it.
	 */
	private final String URL_RESIGER_DONE = "http://weibo.cn/dpool/ttt/h5/home.php";
	// 短信app
	private static final String PATTERN_SMS = "^sms:([\\d]*).*$";

	/**
	 * Assigned in onCreate before any load is posted; the key handlers and the client callbacks
	 * all use it.
	 */
	private WebView webview;
	/**
	 * Shown just before the first load; onPageFinished and onDestroy cancel it.
	 */
	private CustomToast progressToast;

	/**
	 * Handles Back on key-down before the view tree sees it. It steps back in WebView history when
	 * it can and otherwise finishes the screen. Both paths return true, so that Back press never
	 * reaches super.dispatchKeyEvent.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (webview.canGoBack()) {
					webview.goBack();
					return true;
				} else {
					finish();
					return true;
				}
			}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Starts as the chosen start address and is then overwritten by every URL seen in
	 * shouldOverrideUrlLoading and onPageStarted.
	 */
	private String currentUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registerhome);
		((TextView) (findViewById(R.id.title_center_txt))).setText(R.string.title_register);
		findViewById(R.id.right_layout).setVisibility(View.GONE);

		// isNetworkAvailable returns false when no network is CONNECTED; the user then sees the
		// network error toast and finish() is called.
		if (!isNetworkAvailable()) {

			DialogUtils.showToast(RegisterHomeActivity.this, R.string.network_error, 1);

			this.finish();

		}
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String imei = tel.getSubscriberId(); // 取出IMSI
		String meid = tel.getDeviceId();
		// A non-empty subscriber ID and a non-null device ID select URL_RESIGER_HOME_PAGE1; any
		// other combination, for example a null subscriber ID, selects the nosms page.
		boolean isPhoneAvailable = false;
		if (imei != null && imei.length() != 0) {
			isPhoneAvailable = true;
		}
		if (isPhoneAvailable && meid != null) {
			// Parameters: lang comes from a string resource, wm from the application object, from
			// is a fixed value, and ua is the generateUA string appended as is.
			URL_RESIGER_HOME_PAGE = URL_RESIGER_HOME_PAGE1 + "&lang=" + getString(R.string.language_param) + "&wm="
					+ ((JiecaoApplication) getApplication()).getWm() + "&from=" + "1033093010" + "&ua=" + generateUA(this);
		} else {
			URL_RESIGER_HOME_PAGE = URL_RESIGER_HOME_PAGE2 + "&lang=" + getString(R.string.language_param) + "&wm="
					+ ((JiecaoApplication) getApplication()).getWm() + "&from=" + "1033093010" + "&ua=" + generateUA(this);
		}
		currentUrl = URL_RESIGER_HOME_PAGE;
		webview = (WebView) findViewById(R.id.wvPage);
		webview.requestFocus();
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

		WebView.enablePlatformNotifications();
		WebSettings settings = webview.getSettings();
		settings.setAllowFileAccess(true);
		// JavaScript is enabled because the registration page is an interactive web form; wide
		// viewport and both zoom options are off.
		settings.setJavaScriptEnabled(true);
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String overrideUrl) {
				currentUrl = overrideUrl;
				LogUtil.w("czy", "--url--" + overrideUrl);
				if (TextUtils.isEmpty(overrideUrl)) {
					return false;
				}

				// Completion: show a toast, open SetActivity and close this screen. Returning true
				// keeps the WebView from loading the completion page.
				if (overrideUrl.contains(URL_RESIGER_DONE)) {
					DialogUtils.showToast(RegisterHomeActivity.this, R.string.set_sina_register);
					Intent intent = new Intent(RegisterHomeActivity.this, SetActivity.class);
					startActivity(intent);
					finish();

					return true;
				} else {

					// If this is a url the browser can already handle, use it.
					String url = overrideUrl.toLowerCase();
					if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("rtsp://")) {
						return false;
					}
					Intent intent;

					try {
						// Only the scheme checks above ignore case; the intent keeps the link as given.
						intent = Intent.parseUri(overrideUrl, Intent.URI_INTENT_SCHEME);
					} catch (URISyntaxException ex) {
						LogUtil.w("Browser", "Bad URI " + url + ": " + ex.getMessage());
						return false;
					}

					// resolveActivity returns null when no installed activity matches the parsed
					// intent.
					if (getPackageManager().resolveActivity(intent, 0) == null) {
						// 无应用可处理时，转到应用市场搜索对应包名
						String packagename = intent.getPackage();

						if (packagename != null) {
							Intent inter = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:"
									+ packagename));
							inter.addCategory(Intent.CATEGORY_BROWSABLE);

							startActivity(inter);
							return true;
						} else {

							return false;

						}

					} else {
						// 短信注册，走统计
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						// Clearing component and selector drops any explicit target named in the
						// URI. The intent is then resolved only by its action, data and the
						// BROWSABLE category.
						intent.setComponent(null);
						intent.setSelector(null);
						try {
							MobclickAgent.onEvent(RegisterHomeActivity.this, "sms_regist");

							// A request code of -1 asks for no result. The call returns false
							// without launching when this activity is the only match.
							startActivityIfNeeded(intent, -1);

						} catch (ActivityNotFoundException ex) {
							// ignore the error. If no application can handle
							// the URL, assume the browser can handle it.
						}
						// True is returned whether or not the launch succeeded, so the WebView
						// never tries to load the scheme itself.
						return true;
					}

				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (progressToast != null) {
					progressToast.cancel();
				}
			}

			// Repeats the completion check for loads that shouldOverrideUrlLoading never sees,
			// such as loadUrl calls. Here the load cannot be stopped; the callback only leaves for
			// SetActivity.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentUrl = url;
				if (!TextUtils.isEmpty(url) && url.contains(URL_RESIGER_DONE)) {
					DialogUtils.showToast(RegisterHomeActivity.this, R.string.set_sina_register);
					Intent intent = new Intent(RegisterHomeActivity.this, SetActivity.class);
					startActivity(intent);
					finish();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

				// Only the first error retries: loadAttempt goes from 1 to 2 and the start address
				// is reloaded on a later pass of the UI loop. The retry uses plain loadUrl,
				// without the X-User-Agent header. Every error shows its description as a toast.
				if (loadAttempt == 1) {

					webview.post(new Runnable() {

						@Override
						public void run() {

							webview.loadUrl(URL_RESIGER_HOME_PAGE);

						}
					});
					loadAttempt = 2;
				}

				DialogUtils.showToast(RegisterHomeActivity.this, description, 1);

			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load, so such a page never shows.
				handler.cancel();
			}
		});
		if (progressToast == null) {
			progressToast = new CustomToast(this, R.string.loading, true);
		}
		progressToast.show();

		// Posting defers the first load until onCreate has finished.
		webview.post(new Runnable() {

			@Override
			public void run() {
				LogUtil.w("czy", "--url--" + URL_RESIGER_HOME_PAGE);
				loadUrlWithHeaders(RegisterHomeActivity.this, URL_RESIGER_HOME_PAGE, webview);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (progressToast != null && progressToast.isShown()) {
			progressToast.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		WebView webview = (WebView) findViewById(R.id.wvPage);
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 1 until the first load error; set to 2 once the single retry has been queued.
	 */
	private int loadAttempt = 1;

	private void sendSmsIntent(String number) {
		Intent senIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + number));
		startActivity(senIntent);
	}

	/**
	 * Returns true as soon as any network from getAllNetworkInfo is CONNECTED. A null manager or a
	 * null array gives false.
	 */
	public boolean isNetworkAvailable() {

		boolean result = false;

		ConnectivityManager connect = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connect != null) {

			NetworkInfo[] info = connect.getAllNetworkInfo();

			if (info != null) {

				for (int i = 0; i < info.length; i++) {

					if (info[i].getState() == NetworkInfo.State.CONNECTED) {

						result = true;

						break;

					}

				}

			}

		}

		return result;

	}

	/**
	 * 加载指定URL，并添加 "X-User-Agent" = generateUA(context) 作为HTTP header。
	 * 通过反射调用 loadUrl(String, Map)，失败时退回 <code>webView.loadUrl(url)</code>。
	 * 
	 * @param context
	 * @param url
	 * @param webView
	 */
	private void loadUrlWithHeaders(Context context, String url, WebView webView) {
		final Map<String, String> headers = new HashMap<String, String>();
		// The same string also goes out as the ua query parameter of the start address.
		headers.put("X-User-Agent", generateUA(context));
		try {
			final Reflection reflection = new Reflection();
			reflection.invokeParamsMethod(webView, "loadUrl", new Class<?>[] { String.class, Map.class },
					new Object[] { url, headers });
		} catch (Exception e) {
			e.printStackTrace();
			webView.loadUrl(url);
		}
	}

	/**
	 * Joins parts with double underscores. Maker M, model X1, version "1.2 beta" and release 4.4
	 * give M-X1__zhaojiecao__1.2_beta__android__android4.4. Each run of whitespace in the version
	 * becomes one underscore, and if getVer throws, "unknown" takes its place.
	 */
	public String generateUA(Context ctx) {
		StringBuilder buffer = new StringBuilder();
		// model
		buffer.append(android.os.Build.MANUFACTURER).append("-").append(android.os.Build.MODEL);
		buffer.append("__").append("zhaojiecao");
		// version
		buffer.append("__");
		try {
			// version name.
			buffer.append(((JiecaoApplication) getApplication()).getVer().replaceAll("\\s+", "_"));
		} catch (Exception e) {
			LogUtil.e(e);
			buffer.append("unknown");
		}
		// appfrom
		buffer.append("__").append("android");
		// os version
		buffer.append("__android").append(android.os.Build.VERSION.RELEASE);

		return buffer.toString();
	}
}
