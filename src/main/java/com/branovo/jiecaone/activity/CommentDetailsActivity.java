/*
 * Shows the comment list for one content item and lets a signed-in user post a comment. The item
 * id and share data come from the launching intent, then reqData(0) loads the first page through a
 * RequestTask, and onScroll loads older pages using mMaxId. Both the list request and the post
 * request report to onTaskFinished, which tells them apart by the type string set on each task.
 * The adapter's adding flag, the footer's progress view and mEmptyComments together stop onScroll
 * from starting a second page load while one runs or when nothing is left. A successful post
 * clears the list and reloads it from the first page.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.CommentListAdapter;
import com.branovo.jiecaone.control.ITaskFinishListener;
import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.data.CommentInfo;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.data.RetMsg;
import com.branovo.jiecaone.parser.CommentInfoParser;
import com.branovo.jiecaone.parser.MsgParser;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.HttpUtil;
import com.branovo.jiecaone.utils.IAuthorizeListener;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** 
 * CLassName:CommentDetailsActivity
 * 评论列表功能
 */
public class CommentDetailsActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ITaskFinishListener,
		AbsListView.OnScrollListener {
	private static final String TAG = "CommentDetailsActivity";
	/**
	 * Type tags set on each RequestTask; onTaskFinished compares them case-insensitively to decide
	 * whether a result is a list page or a send result.
	 */
	private static final String TYPE_QUEST_COMMENTS = "1";// Comments/List
	private static final String TYPE_SEND_COMMENTS = "2";// Comments/Create
	private ListView mCommentListView;
	private CommentListAdapter mAdapter;
	private View mFooterView;
	private View mProgress;
	private TextView centerButton;
	private Button rightButtonWriteComment;
	private Button mShareTogetherCheckBox;
	private Button sendCommentButton;
	private EditText mEditText;
	private LinearLayout mShareLayout;
	private int mCurPage; // 当前请求的页码
	/**
	 * Taken from min_cid of each list response and sent as max_cid for the next page; a value of
	 * -1 makes onTaskFinished set mEmptyComments.
	 */
	private int mMaxId; // 请求的ID
	/**
	 * When true, onScroll never starts another page load; it is recomputed after every successful
	 * list response.
	 */
	private boolean mEmptyComments;
	private String mJcId;
	private String mContent;
	private String mImgUrl;
	/**
	 * True when the intent's media type equals Constants.TYPE_GIF, and also when the extra is
	 * absent, since TYPE_GIF is the default.
	 */
	private boolean isGif;

	/**
	 * Toggled by the share button; when true, sendComment also calls forward with the intent's
	 * content and image.
	 */
	private boolean mSendWeibo = false;
	/**
	 * While set, onTaskFinished skips notifyDataSetChanged and onResume performs it instead.
	 */
	private boolean mIsPaused; // Activity是否已经onPause(防止图片更新导致完全刷新)
	private View mFailReload;
	/**
	 * Each field holds the latest task of its kind; starting a new request cancels the task held
	 * here before replacing it.
	 */
	private RequestTask mReqDataTask;
	private RequestTask mSendCommentTask;
	/**
	 * Created on the UI thread, so runnables posted from the authorization callback touch views on
	 * that thread.
	 */
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commentdetail);
		mAdapter = new CommentListAdapter(this);
		initView();
		initListener();
		// Must run before reqData(0), because the request URL and the post parameters use mJcId.
		initIntent();
		mFooterView = mAdapter.getFooterView();
		// The footer is added before setAdapter, which older ListView versions require, and starts
		// hidden until a later page is requested.
		mCommentListView.addFooterView(mFooterView);
		mCommentListView.setAdapter(mAdapter);
		mFooterView.setVisibility(View.GONE);
		reqData(0);
	}

	@Override
	protected void onPause() {
		// Drops pending image loads for this activity so they do not finish into views that are no
		// longer shown.
		ImageLoader.getInstance(this).cancelContext(this);
		mIsPaused = true;
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		mIsPaused = false;
		super.onResume();
	}

	private void initView() {
		mCommentListView = (ListView) findViewById(R.id.listview);

		rightButtonWriteComment = (Button) findViewById(R.id.title_right_btn);
		rightButtonWriteComment.setVisibility(View.GONE);
		centerButton = (TextView) findViewById(R.id.title_center_txt);
		centerButton.setText(R.string.view_comments);

		mEditText = (EditText) findViewById(R.id.commend);
		mEditText.setFocusable(true);
		mEditText.requestFocus();
		mShareTogetherCheckBox = (Button) findViewById(R.id.btn_tongshi);
		mShareTogetherCheckBox.setSelected(false);
		sendCommentButton = (Button) findViewById(R.id.bt_send);
		// The send button starts disabled and dimmed; the text watcher enables it once the text
		// changes.
		sendCommentButton.setTextColor(getResources().getColor(R.color.white_text_50));
		sendCommentButton.setEnabled(false);
		mShareLayout = (LinearLayout) findViewById(R.id.layout_share);
		mProgress = findViewById(R.id.rl_progress);
		mFailReload = findViewById(R.id.reload);
		// The reload view appears only when the first page fails with no data loaded; a tap
		// restarts from the first page.
		mFailReload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reqData(0);
			}
		});
	}

	private void initListener() {
		mCommentListView.setOnItemClickListener(this);
		mCommentListView.setOnScrollListener(this);
		rightButtonWriteComment.setOnClickListener(this);
		sendCommentButton.setOnClickListener(this);
		mShareTogetherCheckBox.setOnClickListener(this);
		mEditText.setOnClickListener(this);
		mEditText.addTextChangedListener(mWatcher);

		// The listener is registered only when the user is not signed in at creation time.
		if (!isAuthorized()) {
			setOnAuthorizedListener(new IAuthorizeListener() {

				@Override
				public void onAuthorized() {
					// 授权成功后，重新刷新界面
					mHandler.post(new Runnable() {
						public void run() {
							// Rebuilds only when a footer is attached and its progress is not
							// showing, so a page load already running is not disturbed; a fresh
							// footer replaces the old one and the data is reloaded from page one.
							if (mCommentListView.getFooterViewsCount() > 0
									&& mAdapter.getmFooterProgress()
											.getVisibility() != View.VISIBLE) {
								mCommentListView.removeFooterView(mFooterView);
								mFooterView = mAdapter.getFooterView();
								mFooterView.setVisibility(View.INVISIBLE);
								mCommentListView.addFooterView(mFooterView);
								mCommentListView.setAdapter(mAdapter);
								mAdapter.clear();
								reqData(0);
							}
						}
					});
				}

				@Override
				public void onGotUserInfo() {

				}

			});
		}
	}

	private void initIntent() {
		// 获得Comment的ID
		Intent intent = getIntent();
		mImgUrl = intent.getStringExtra(Constants.SHARE_IMG_URL);
		mContent = intent.getStringExtra(Constants.SHARE_CONTENT);
		mJcId = intent.getStringExtra(Constants.CONTENT_ID);
		isGif = Constants.TYPE_GIF == intent.getIntExtra(Constants.INTENT_MEDIA_TYPE, Constants.TYPE_GIF);
	}

	// 发送请求以获得评论列表。
	private void reqData(int maxCommentId) {
		try {
			// The page size is fixed at 10 and maxCommentId is passed as max_cid, with 0 asking
			// for the newest page.
			String url_comment = String
					.format("http://comments-api.example/api/chastity.php?r=comments/list&imei=%s&network=%d&channel=%s&id=%s&max_cid=%s&perpage=%s",
							((JiecaoApplication) getApplication()).getImei(),
							((JiecaoApplication) getApplication()).getNetwork(),
							((JiecaoApplication) getApplication()).getChannel(),
							mJcId, maxCommentId, 10);

			if (mReqDataTask != null) {
				mReqDataTask.cancel(true);
			}
			try {
				// 解决多个异步任务同时调用时抛RejectedExecutionException的问题
				mReqDataTask = new RequestTask(this, new CommentInfoParser(
						getApplicationContext()));
				mReqDataTask.setTaskFinishListener(this);
				mReqDataTask.setType(TYPE_QUEST_COMMENTS);
				TaskParams params = new TaskParams();
				params.put("url", url_comment);
				params.put("httpmethod", "GET");
				mReqDataTask.execute(params);
			} catch (RejectedExecutionException e) {
				LogUtil.e("RequestTask", e.getMessage());
			}

		} catch (Exception e) {
			LogUtil.e(TAG, e.toString());
		}
		// 0 means a fresh load, shown with the full-screen progress; any other id marks the
		// adapter as adding and shows the footer, which onScroll checks before requesting again.
		if (maxCommentId == 0) {
			mFailReload.setVisibility(View.GONE);
			mProgress.setVisibility(View.VISIBLE);
		} else {
			mAdapter.setAdding(true);
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int location, long id) {
	}

	@Override
	public void onClick(final View v) {
		int resId = v.getId();
		switch (resId) {
		// Tapping the input asks a signed-out user to log in; a signed-in user gets the share
		// option shown.
		case R.id.commend:
			if (!isAuthorized()) {
				MobclickAgent.onEvent(this, "launch_login_from_comment_input");
				doAuthorize(getResources().getString(R.string.login_to_comment));
			} else {
				mShareLayout.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.bt_send:
			if (!isAuthorized()) {
				doAuthorize(getResources().getString(R.string.login_to_comment));
			} else {
				// sendComment reads the text from mEditText, so it must run before the box is
				// cleared below.
				Util.hideSoftInput(this, mEditText);
				sendCommentButton.setEnabled(false);
				sendCommentButton.setTextColor(getResources().getColor(
						R.color.white_text_50));
				mShareLayout.setVisibility(View.GONE);
				sendComment();
				mEditText.setText("");
			}
			break;
		// The share layout and the share button both toggle mSendWeibo together with the button's
		// selected state.
		case R.id.layout_share:
		case R.id.btn_tongshi:
			if (!mSendWeibo) {
				mShareTogetherCheckBox.setSelected(true);
				mSendWeibo = true;
			} else {
				mShareTogetherCheckBox.setSelected(false);
				mSendWeibo = false;
			}
			break;
		case R.id.title_left_btn:
			finish();
			break;
		default:
			break;
		}

	}

	private void sendComment() {
		MobclickAgent.onEvent(this, "send_comment");
		// Forwarding happens before the post is made and does not depend on whether the post
		// succeeds.
		if (mSendWeibo) {
			MobclickAgent.onEvent(this, "sent_comment_and_forward");
			forward(mContent, mImgUrl, isGif);
		}
		String url_sent_comment = String
				.format("http://comments-api.example/api/chastity.php?r=comments/create&imei=%s&network=%d&channel=%s",
						((JiecaoApplication) getApplication()).getImei(),
						((JiecaoApplication) getApplication()).getNetwork(),
						((JiecaoApplication) getApplication()).getChannel());

		if (mSendCommentTask != null) {
			mSendCommentTask.cancel(true);
		}
		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		// The uid, name and avatar of the stored user are posted with the comment text and the
		// item id.
		postParams.add(new BasicNameValuePair("wuid", AccessTokenKeeper
				.readUserInfo(getApplicationContext()).getUid()));
		postParams.add(new BasicNameValuePair("nick", AccessTokenKeeper
				.readUserInfo(getApplicationContext()).getUserName()));
		postParams.add(new BasicNameValuePair("avatar", AccessTokenKeeper
				.readUserInfo(getApplicationContext()).getUserIconUrl()));
		postParams.add(new BasicNameValuePair("id", mJcId));
		postParams.add(new BasicNameValuePair("content", mEditText.getText()
				.toString()));

		try {
			// 解决多个异步任务同时调用时抛RejectedExecutionException的问题
			mSendCommentTask = new RequestTask(this, new MsgParser());
			mSendCommentTask.setTaskFinishListener(this);
			mSendCommentTask.setType(TYPE_SEND_COMMENTS);
			TaskParams params = new TaskParams();
			params.put("url", url_sent_comment);
			params.put("httpmethod", "POST");
			mSendCommentTask.setPostParams(postParams);
			// The typed text goes with the task, so a failed send can give it back.
			mSendCommentTask.setExtra(mEditText.getText().toString());
			mSendCommentTask.execute(params);
		} catch (RejectedExecutionException e) {
			LogUtil.e("RequestTask", e.getMessage());
		}

	}

	TextWatcher mWatcher = new TextWatcher() {

		int editStart;
		int editEnd;

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Any edit enables sending; afterTextChanged disables it again if the text ends up
			// empty.
			sendCommentButton.setEnabled(true);
			sendCommentButton.setTextColor(getResources().getColor(
					R.color.white_text));
			mShareLayout.setVisibility(View.VISIBLE);
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = mEditText.getSelectionStart();
			editEnd = mEditText.getSelectionEnd();

			// The watcher is detached while trimming so its own deletions do not call it again.
			mEditText.removeTextChangedListener(mWatcher);
			boolean showOnce = true;
			// Removes one character before the cursor per pass until 140 remain. Example: pasting
			// 3 characters at the end of 139 gives length 142 with the cursor at 142;
			// delete(141,142) leaves 141, delete(140,141) leaves 140, and the cursor is set to
			// 140, with a single toast.
			while (s.toString().length() > 140) {
				if (showOnce) {
					Util.showToast(CommentDetailsActivity.this, "最多只能输入140字！");
					showOnce = false;
				}
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mEditText.setSelection(editStart);

			mEditText.addTextChangedListener(mWatcher);
			if (s.length() == 0) {
				sendCommentButton.setEnabled(false);
				sendCommentButton.setTextColor(getResources().getColor(
						R.color.white_text_50));
			}
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// No request while a page is loading or once the list is known to be exhausted.
		if (mAdapter.IsAdding() || mEmptyComments) {
			return;
		}
		if (mAdapter.getDataSize() < mAdapter.getTotal()) {
			// Only reacts when the last item, the footer included, is on screen.
			if (firstVisibleItem + visibleItemCount != totalItemCount) {
				return;
			}
			// A signed-out user only gets the footer shown; no request is made.
			if (!isAuthorized()) {
				mFooterView.setVisibility(View.VISIBLE);
			} else {
				// When the footer's progress is not visible, a fresh footer from the adapter
				// replaces the current one before loading.
				if (mAdapter.getmFooterProgress().getVisibility() != View.VISIBLE) {
					mCommentListView.removeFooterView(mFooterView);
					mFooterView = mAdapter.getFooterView();
					mCommentListView.addFooterView(mFooterView);
					mCommentListView.setAdapter(mAdapter);
				}
				// Without a connection nothing is requested, and the next scroll tries again.
				if (HttpUtil.isConnected(CommentDetailsActivity.this)) {
					reqData(mMaxId);
				}
			}
		}

	}

	@Override
	public void onTaskFinished(TaskResult taskResult) {
		RequestTask task = (RequestTask) taskResult.task;
		String taskType = task.getType();
		if (taskType.equalsIgnoreCase(TYPE_QUEST_COMMENTS)) {
			// refresh the comment list.
			mProgress.setVisibility(View.GONE);
			if (taskResult.retObj != null) {
				JsonDataListTemplate<CommentInfo> ret = (JsonDataListTemplate<CommentInfo>) taskResult.retObj;
				List<CommentInfo> infos = ret.getDataList();
				int total = ret.getTotleCount();
				// Saved before the data is added so the next onScroll asks for comments older than
				// this page.
				mMaxId = ret.getMin_cid();
				if (mAdapter.IsAdding()) {
					mAdapter.setAdding(false);
				}
				mAdapter.setTotal(total);
				mAdapter.addList(infos);
				if (!mIsPaused) {
					mAdapter.notifyDataSetChanged();
				}

				// 没有跟多的数据，隐藏底部view
				if (mAdapter.getDataSize() < mAdapter.getTotal()) {
					// While more comments remain, the footer is hidden until the next scroll; once
					// all are loaded it is removed, so it no longer counts in totalItemCount.
					mFooterView.setVisibility(View.GONE);
				} else {
					mCommentListView.removeFooterView(mFooterView);
				}

				// An empty list or a min_cid of -1 stops any further page loads from onScroll.
				if (mAdapter.getDataSize() == 0 || mMaxId == -1) {
					mEmptyComments = true;
				} else {
					mEmptyComments = false;
				}
			} else {

				// retObj is null
				if (mAdapter.IsAdding()) {
					mAdapter.setAdding(false);
				}
				// A first-page failure shows the reload view; a later-page failure keeps the
				// loaded comments and shows a toast, a data error if HTTP status was 200 but
				// nothing was parsed, otherwise a network error.
				if (mAdapter.getDataSize() == 0) {
					mFailReload.setVisibility(View.VISIBLE);
				} else {
					mFooterView.setVisibility(View.INVISIBLE);
					if (taskResult.stateCode == HttpStatus.SC_OK) {
						DialogUtils.showToast(this, R.string.data_error);
					} else {
						DialogUtils.showToast(this, R.string.network_error);
					}
				}
			}
		}
		if (taskType.equalsIgnoreCase(TYPE_SEND_COMMENTS)) {
			// On success the server's message is shown and the list is reloaded from page one so
			// the new comment appears.
			if (taskResult.retObj != null) {
				RetMsg ret = (RetMsg) taskResult.retObj;
				Util.showToast(CommentDetailsActivity.this, ret.getMsg());
				mAdapter.clear();
				reqData(0);
			} else {
				// Not sent: the user is told and the comment is back in the box.
				mEditText.setText((String) task.getExtra());
				if (taskResult.stateCode == HttpStatus.SC_OK) {
					DialogUtils.showToast(this, R.string.data_error);
				} else {
					DialogUtils.showToast(this, R.string.network_error);
				}
			}
		}
	}
}
