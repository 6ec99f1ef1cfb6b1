/*
 * Base activity for the app's screens: it closes itself on an "ExitApp" broadcast, reports resume
 * and pause to the analytics agent, and gives each screen Weibo login and forwarding. Login runs
 * from a prompt dialog to SSO authorization; once SSO completes, the token and user are saved, the
 * official account is followed, the profile is fetched, and the followed accounts are paged into
 * the friends database. The SSO result only arrives if the subclass lets onActivityResult reach
 * this class. onCreate must run before login, because it sets up the Weibo instance that SSO uses.
 */
package com.branovo.jiecaone.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.GenericTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.data.FriendsInfo;
import com.branovo.jiecaone.data.FriendsListDBManager;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.IAuthorizeListener;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.StorageUtil;
import com.branovo.jiecaone.utils.UserInfo;
import com.branovo.jiecaone.utils.Util;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.api.StatusesAPI;
import com.weibo.sdk.android.api.UsersAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses that call setContentView get a title back button that finishes the screen, and can
 * call doAuthorize or forward.
 */
public class BaseActivity extends Activity {

	private static final String CONSUMER_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String REDIRECT_URL = "http://www.sina.com";

	/**
	 * Set only when SSO completes; the other methods here read the token from AccessTokenKeeper
	 * instead of this field.
	 */
	public static Oauth2AccessToken accessToken;
	protected Button leftButton;
	private Dialog dialogOfAuthorize;// 认证对话框
	private SsoHandler mSsoHandler;
	/**
	 * Static and replaced in every onCreate, so all activities share the most recent instance.
	 */
	private static Weibo mWeibo;
	private IAuthorizeListener listener;// 认证接口
	/**
	 * Friends from every page of getAtList accumulate here. It is emptied once they are stored.
	 */
	final JsonDataListTemplate<FriendsInfo> jdList = new JsonDataListTemplate<FriendsInfo>();

	/**
	 * Holds the next_cursor of the last page that was read; a non-zero value is passed to the next
	 * getAtList call.
	 */
	private int mCursor = 0;

	// 定义广播
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		// Every activity built on this class registers this receiver, so one "ExitApp" broadcast
		// finishes all of them that are still registered.
		public void onReceive(Context context, Intent intent) {
			((Activity) context).finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWeibo = Weibo.getInstance(CONSUMER_KEY, REDIRECT_URL);
		// 注册广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("ExitApp");
		// The receiver is unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(broadcastReceiver, filter);
	};

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// In layouts without title_left_btn the lookup gives null, so leftButton stays null and no
		// handler is set.
		leftButton = (Button) findViewById(R.id.title_left_btn);
		if (leftButton != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
	}

	/**
	 * The listener gets onAuthorized when SSO completes and onGotUserInfo once the profile has
	 * been stored.
	 */
	public void setOnAuthorizedListener(IAuthorizeListener iAuthorizeListener) {
		this.listener = iAuthorizeListener;
	}

	protected void onResume() {
		super.onResume();
		// The agent needs each onResume matched by an onPause to measure a session.
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 关闭登陆对话框
		if (dialogOfAuthorize != null && dialogOfAuthorize.isShowing()) {
			dialogOfAuthorize.dismiss();
		}
	}

	/**
	 * Reads the stored token on every call, so the result also changes when the token expires or
	 * cancelAuthorize clears it.
	 */
	public boolean isAuthorized() {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		return accessToken.isSessionValid();
	}

	/**
	 * Reuses one dialog per activity and dismisses it before showing it again, so repeated calls
	 * don't stack dialogs; nothing is shown while the activity is finishing.
	 */
	public void doAuthorize(String content) {
		if (!isFinishing()) {
			if (dialogOfAuthorize == null) {
				dialogOfAuthorize = new AlertDialog.Builder(this).create();
			}
			if (dialogOfAuthorize.isShowing()) {
				dialogOfAuthorize.dismiss();
			}
			MobclickAgent.onEvent(this, "lauch_login_from_all");
			dialogOfAuthorize.show();
			dialogOfAuthorize.setCanceledOnTouchOutside(false);
			Window window = dialogOfAuthorize.getWindow();
			// The window content is replaced after show() because AlertDialog installs its own
			// layout when it is first shown.
			window.setContentView(R.layout.regist_login_layout);
			TextView text = (TextView) window.findViewById(R.id.tv_content);
			text.setText(content);
			Button registBtn = (Button) window.findViewById(R.id.bt_regist);
			registBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MobclickAgent.onEvent(BaseActivity.this, "button_regist");
					dialogOfAuthorize.dismiss();
					startActivity(new Intent(BaseActivity.this, RegisterHomeActivity.class));
				}
			});
			Button loginBtn = (Button) window.findViewById(R.id.bt_login);
			loginBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MobclickAgent.onEvent(BaseActivity.this, "button_log_in");
					AuthorizeWithSSO();
					dialogOfAuthorize.dismiss();
				}
			});
		}
	}

	/**
	 * A new handler is made for each login; its result comes back through onActivityResult, which
	 * forwards it to authorizeCallBack.
	 */
	private void AuthorizeWithSSO() {
		mSsoHandler = new SsoHandler(BaseActivity.this, mWeibo);
		mSsoHandler.authorize(new WeiboAuthListener() {
			@Override
			public void onCancel() {
				Util.showToast(BaseActivity.this, "认证取消");
			}

			@Override
			public void onComplete(Bundle values) {
				MobclickAgent.onEvent(BaseActivity.this, "login_success");

				String token = values.getString("access_token");
				String expires_in = values.getString("expires_in");
				String uid = values.getString("uid");
				String userName = values.getString("userName");
				UserInfo user = new UserInfo();
				user.setUid(uid);
				user.setUserName(userName);

				// The token and user are stored only when the session is valid, but the toast, the
				// follow request and the listener below run either way.
				accessToken = new Oauth2AccessToken(token, expires_in);
				if (accessToken.isSessionValid()) {
					AccessTokenKeeper.keepAccessToken(BaseActivity.this, accessToken);
					AccessTokenKeeper.keepUserInfo(BaseActivity.this, user);
				}
				if (!TextUtils.isEmpty(user.getUserName())) {
					Util.showToast(BaseActivity.this, "认证成功, 用户名为" + user.getUserName());
				} else {
					Util.showToast(BaseActivity.this, "认证成功");
				}

				// 登录成功后自动关注账号
				FriendshipsAPI fapi = new FriendshipsAPI(accessToken);
				// The follow request has no visible result; failures are ignored and a success is
				// only logged.
				fapi.create(Constants.OFFICIAL_UID, "demo_account", new RequestListener() {
					@Override
					public void onIOException(IOException e) {
					}

					@Override
					public void onError(WeiboException e) {
					}

					@Override
					public void onComplete(String response) {
						LogUtil.d(response);
					}
				});

				if (listener != null) {
					listener.onAuthorized();
				}

				// getAtList reads the uid and token back from AccessTokenKeeper, so it relies on
				// the values saved above; cursor 0 asks for the first page.
				getUserInfoDetails(uid, accessToken);// 获取用户信息

				getAtList(0);// 获取用户关注列表
			}

			@Override
			public void onError(WeiboDialogError e) {
				Util.showToast(BaseActivity.this, "认证失败");
			}

			@Override
			public void onWeiboException(WeiboException e) {
				Util.showToast(BaseActivity.this, "认证异常");
			}
		});
	}

	/**
	 * Long.valueOf throws NumberFormatException when uid is null or not numeric; on success the
	 * stored user is replaced by one holding the uid, icon URL and screen name, and optString
	 * gives "" for a missing field.
	 */
	public void getUserInfoDetails(String uid, Oauth2AccessToken accessToken) {
		UsersAPI api = new UsersAPI(accessToken);
		api.show(Long.valueOf(uid).longValue(), new RequestListener() {
			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					UserInfo user = new UserInfo();
					user.setUid(uid);
					user.setUserIconUrl(jsonObject.optString("profile_image_url"));
					user.setUserName(jsonObject.optString("screen_name"));
					AccessTokenKeeper.keepUserInfo(getApplicationContext(), user);
					if (listener != null) {
						listener.onGotUserInfo();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void getAtList(int cursor) {
		// The stored friends table is cleared and refilled only after the last page arrives, so a
		// failed page keeps the friends stored before.
		UserInfo user = AccessTokenKeeper.readUserInfo(this);
		FriendshipsAPI api = new FriendshipsAPI(AccessTokenKeeper.readAccessToken(this));
		// Each request asks for up to 200 accounts; if the server returns 200, 200 and then 50
		// users with a zero cursor on the last page, 450 entries collect in jdList before one
		// database write.
		api.friends(Long.valueOf(user.getUid()).longValue(), 200, cursor, false, new RequestListener() {
			@Override
			public void onIOException(IOException e) {
			}

			@Override
			public void onError(WeiboException e) {
			}

			@Override
			public void onComplete(String response) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Overwritten by every page, so the last page's total_number is kept.
					jdList.setTotleCount(jsonObject.optInt("total_number"));
					mCursor = jsonObject.optInt("next_cursor");
					// getJSONArray throws JSONException when "users" is missing, which leads to
					// the catch below.
					JSONArray jsonArray = jsonObject.getJSONArray("users");
					if (jsonArray != null) {
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject userJson = (JSONObject) jsonArray.opt(i);
							FriendsInfo friendsInfo = new FriendsInfo();
							// optLong gives 0 when an entry has no "id".
							friendsInfo.setUid(userJson.optLong("id"));
							friendsInfo.setNick(userJson.optString("screen_name"));
							jdList.addDataList(friendsInfo);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A page that cannot be read ends paging, as the error callbacks do.
					return;
				}
				// A non-zero cursor requests the next page. Zero means the last page has arrived,
				// so jdList is written to the database and then emptied.
				if (mCursor != 0) {
					getAtList(mCursor);
				} else {
					// 保存数据库
					try {
						// The database work runs off the main thread: the old rows are deleted
						// first, then all collected friends are written, then the list is emptied.
						// If the executor refuses the task, only a log line is written and jdList
						// keeps its entries.
						new GenericTask() {
							@Override
							protected TaskResult doInBackground(TaskParams... params) {
								FriendsListDBManager.getInstance(BaseActivity.this).detleAllFriendsInfo();
								FriendsListDBManager.getInstance(BaseActivity.this).setAllFriendsInfo(jdList);
								jdList.getDataList().clear();
								return null;
							}
						}.execute();
					} catch (RejectedExecutionException e) {
						LogUtil.e("GenericTask", e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Removing the WebView cookies keeps the next login from reusing the old web session;
	 * createInstance is called first because older Android versions need CookieSyncManager before
	 * CookieManager is used.
	 */
	public void cancelAuthorize() {
		CookieSyncManager.createInstance(this);
		CookieManager cm = CookieManager.getInstance();
		cm.removeAllCookie();
		AccessTokenKeeper.clear(this);
	}

	/**
	 * When not logged in this only shows the login prompt and sends nothing. Otherwise it posts
	 * text alone when imgUrl is empty, posts the image by URL when isGif is true, and in all other
	 * cases uploads a cached file from Constants.PATH_CACHE.
	 */
	public void forward(final String shareContent, final String imgUrl, final boolean isGif) {
		if (!isAuthorized()) {
			doAuthorize(getResources().getString(R.string.login_to_find_more_forward));
		} else {
			final StatusesAPI api = new StatusesAPI(AccessTokenKeeper.readAccessToken(this));
			if (TextUtils.isEmpty(imgUrl)) {
				api.update(shareContent, null, null, new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						Util.showToast(BaseActivity.this, "发送失败");
					}

					@Override
					public void onError(WeiboException e) {
						Util.showToast(BaseActivity.this, "发送失败");
					}

					@Override
					public void onComplete(String response) {
						Util.showToast(BaseActivity.this, "发送成功");
					}
				});
			} else if (isGif) {
				api.uploadUrlText(shareContent, imgUrl, null, null, new RequestListener() {
					@Override
					public void onIOException(IOException e) {
						Util.showToast(BaseActivity.this, "发送失败");
					}

					@Override
					public void onError(WeiboException e) {
						Util.showToast(BaseActivity.this, "发送失败");
					}

					@Override
					public void onComplete(String response) {
						Util.showToast(BaseActivity.this, "发送成功");
					}
				});
			} else {
				// The cache name is derived from the image URL by StorageUtil.
				String srcFileName = StorageUtil.getTempFileName(imgUrl);
				File srcFilePath = new File(Constants.PATH_CACHE);
				final File srcFile = new File(srcFilePath, srcFileName);
				if (srcFile.exists()) {
					api.upload(shareContent, srcFile.getAbsolutePath(), null, null, new RequestListener() {
						@Override
						public void onIOException(IOException e) {
							Util.showToast(BaseActivity.this, "发送失败");
						}

						@Override
						public void onError(WeiboException e) {
							Util.showToast(BaseActivity.this, "发送失败");
						}

						@Override
						public void onComplete(String response) {
							Util.showToast(BaseActivity.this, "发送成功");
						}
					});
				} else {
					// When the cached file is missing, the image is written under the same name
					// plus ".tmp" in the background, and that file is uploaded in onPostExecute on
					// the main thread.
					String srcFileNameTmp = StorageUtil.getTempFileName(imgUrl) + ".tmp";
					final File srcFileTmp = new File(srcFilePath, srcFileNameTmp);
					// 先下载图片到缓存，再上传
					new GenericTask() {
						protected TaskResult doInBackground(TaskParams... params) {
							StorageUtil.writeToSDCardOrCache(getApplicationContext(), imgUrl, srcFileTmp);
							return null;
						}

						protected void onPostExecute(TaskResult result) {
							super.onPostExecute(result);
							api.upload(shareContent, srcFileTmp.getAbsolutePath(), null, null, new RequestListener() {
								@Override
								public void onIOException(IOException e) {
									Util.showToast(BaseActivity.this, "发送失败");
								}

								@Override
								public void onError(WeiboException e) {
									Util.showToast(BaseActivity.this, "发送失败");
								}

								@Override
								public void onComplete(String response) {
									Util.showToast(BaseActivity.this, "发送成功");
								}
							});
						};
					}.execute();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// SSO 授权回调
		if (mSsoHandler != null) {
			// Only runs after a login has started; the handler matches the request code itself.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(broadcastReceiver);
		// Releases this activity from the shared image loader so the loader stops holding it after
		// destruction.
		ImageLoader.getInstance(this).releaseContext(this);
	}
}
