/*
 * Shows a paged list of items from a web API, with pull-down refresh, automatic loading at the end
 * of the list, and a local database plus preferences acting as a cache. reqData builds the request
 * URL and starts a single RequestTask tagged with an id, and onTaskFinished reads that id back to
 * choose a path. It can update the unread badge on the parent HomeActivity, replace and persist
 * the list, or append a page. The maxId field carries the paging cursor from each response into
 * the next reqData call. The adapter's adding flag marks an append in flight so scrolling and
 * footer taps don't start duplicates.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.JiecaoListAdapter;
import com.branovo.jiecaone.control.GenericTask;
import com.branovo.jiecaone.control.ITaskFinishListener;
import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.parser.BaseParser;
import com.branovo.jiecaone.parser.JiecaoInfoParser;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.HttpUtil;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.PreferencesManagerUtil;
import com.branovo.jiecaone.view.PullListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.HttpStatus;

/**
 * Also serves as its own click, scroll, pull and task-finish listener, so every request result
 * comes back through onTaskFinished on this instance.
 */
public class JiecaoListActivity extends BaseActivity implements AdapterView.OnItemClickListener, ITaskFinishListener,
        AbsListView.OnScrollListener, PullListView.PullListViewListener {

    private static final String TAG = "ApplicationsListActivity";
    /**
     * The what of the delayed login-prompt message; onDestroy removes any pending one so it cannot
     * fire after the activity is gone.
     */
    private static final int MESSAGE_AUTHORIZE = 1;

    /**
     * Page size sent as perpage; with 10 per page, the 40-item login threshold is reached after
     * the fourth page is shown.
     */
    private static final int PAGE_NUM = 10;

    private PullListView mListView;
    private JiecaoListAdapter mAdapter;
    /**
     * Set by doError and cleared by a good response; while set, onScroll stops auto-loading, so a
     * failing page isn't re-requested on every scroll callback, but a footer tap still retries.
     */
    private boolean errorFlag;
    /**
     * Guards the login prompt: each of the three prompt paths clears it, so after one prompt the
     * others stay quiet.
     */
    private boolean needLoginTip;
    private View footerView;
    private View btn_refresh;
    private ProgressBar progress_loading;
    /**
     * Refresh time is formatted once, then both shown in the pull header and saved as a string for
     * the next cached load.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private JiecaoInfoDBManager jiecaoInfoDBManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiecaolist);

        TextView center_txt = (TextView) findViewById(R.id.title_center_txt);
        center_txt.setText(R.string.title_jiecao);

        findViewById(R.id.left_layout).setVisibility(View.GONE);
        findViewById(R.id.title_refresh_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.right_layout).setVisibility(View.GONE);

        btn_refresh = findViewById(R.id.btn_refresh);
        progress_loading = (ProgressBar) findViewById(R.id.progress_loading);
        btn_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(JiecaoListActivity.this, "button_refresh");
                refresh();
            }

        });

        jiecaoInfoDBManager = JiecaoInfoDBManager.getInstance(this);
        mListView = (PullListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        mListView.setPullListViewListener(this);
        mAdapter = new JiecaoListAdapter(this);
        footerView = mAdapter.getFooterView();
        footerView.setVisibility(View.GONE);
        mListView.addFooterView(footerView);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        if (!isAuthorized()) {
            needLoginTip = true;
            // prompt for login after five minutes
            handler.sendEmptyMessageDelayed(MESSAGE_AUTHORIZE, 300000);
        } else {
            needLoginTip = false;
        }
        // A launch from the widget prompts at once and clears the flag, so the pending five-minute
        // message and the 40-item check do nothing.
        Intent i = getIntent();
        if (i != null && Constants.ACTION_LOGIN.equals(i.getAction())) {
            needLoginTip = false;
            MobclickAgent.onEvent(this, "launch_login_from_widget_offline");
            doAuthorize(getResources().getString(R.string.login_to_find_more_jclist_or_widget));
        }
    }

    @Override
    protected void onPause() {
        // Stops image loads tied to this activity while it is not visible.
        ImageLoader.getInstance(this).cancelContext(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // A saved total of zero means no refresh was ever persisted, so a full refresh runs.
        // Otherwise an empty adapter (first resume) loads the cache through reqData(-1).
        if (PreferencesManagerUtil.getInstance(this).getTotleCount() == 0) {
            refresh();
        } else {
            if (mAdapter.isEmpty()) {
                reqData(-1);
            }
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Cancels the request in flight so its result does not reach views of a destroyed
        // activity.
        if (mReqDataTask != null) {
            mReqDataTask.cancel(true);
        }
        if (mAdapter != null) {
            mAdapter.release();
        }
        handler.removeMessages(MESSAGE_AUTHORIZE);
        ImageLoader.getInstance(this).releaseContext(this);
        super.onDestroy();
    }

    private RequestTask mReqDataTask;

    @Override
    public void onTaskFinished(TaskResult taskResult) {
        RequestTask task = (RequestTask) taskResult.task;
        // The extra is the id given to reqData: -1 loads the cache and checks quietly for new
        // items, 0 is a refresh, and any other value fetches the next page.
        int id = (Integer) task.getExtra();
        LogUtil.d("id:" + id + "   , IsAdding:" + mAdapter.IsAdding());
        // Ends the pull-header animation for every kind of result, success or failure.
        mListView.stopRefresh();

        // A quiet check never swapped the button for the spinner in reqData, so only the other ids
        // restore it.
        if (id != -1) {
            btn_refresh.setVisibility(View.VISIBLE);
            progress_loading.setVisibility(View.GONE);
        }
        if (taskResult.retObj != null) {

            final JsonDataListTemplate<JiecaoInfo> jiecaoData = (JsonDataListTemplate<JiecaoInfo>) taskResult.retObj;
            if (jiecaoData.getCode() == BaseParser.CODE_FAIL) {
                doError(taskResult, jiecaoData.getMsg());
                return;
            }

            // min_cid of this page becomes the max_id of the next page request; the quiet check
            // keeps the cached list's max_id. Integer.MAX_VALUE is treated as a bad response.
            if (jiecaoData.getMin_cid() == Integer.MAX_VALUE) {
                doError(taskResult, null);
                return;
            }
            if (id != -1)
                maxId = jiecaoData.getMin_cid();
            errorFlag = false;
            final List<JiecaoInfo> arList = jiecaoData.getDataList();
            final int total = jiecaoData.getTotleCount();
            // Example: saved total 120 and server total 125 give newCount 5. A negative or zero
            // value counts as nothing new.
            int newCount = total - PreferencesManagerUtil.getInstance(this).getTotleCount();
            // The quiet check only sets the badge and returns early. The cached list set in
            // reqData stays on screen, and the footer logic below is skipped.
            if (id == -1) {
                if (newCount > 0)
                    ((HomeActivity) getParent()).setNewcount(newCount);
                return;
            } else if (id == 0) {
                if (newCount > 0) {
                    DialogUtils.showToast(this, getString(R.string.refresh_tip, "" + newCount));
                } else {
                    DialogUtils.showToast(this, R.string.refresh_tip_no);
                }
                String refresh_time = timeFormat.format(new Date());
                mListView.setPullDownName(getString(R.string.pull_listview_header_time, refresh_time));
                PreferencesManagerUtil.getInstance(this).saveRefreshTime(refresh_time);
                // maxId, total and the whole list are written off the main thread. The database
                // then holds only this first page, which the next cached load shows.
                try {
                    new GenericTask() {
                        @Override
                        protected TaskResult doInBackground(TaskParams... params) {
                            PreferencesManagerUtil.getInstance(JiecaoListActivity.this).saveMaxId(maxId);
                            PreferencesManagerUtil.getInstance(JiecaoListActivity.this).saveTotleCount(total);
                            jiecaoInfoDBManager.setAllJiecao(jiecaoData);
                            return null;
                        }
                    }.execute();
                } catch (RejectedExecutionException e) {
                    LogUtil.e("GenericTask", e.getMessage());
                }
                ((HomeActivity) getParent()).setNewcount(0);
            }
            // An append adds the page and keeps the earlier total; a replace takes the new list
            // and its total.
            if (mAdapter.IsAdding()) {
                mAdapter.setAdding(false);
                mAdapter.addList(arList);
                // The threshold is a count of loaded items, so it can only be reached through
                // appended pages, never through a refresh alone.
                if (needLoginTip && mAdapter.getDataSize() >= 40 && !isAuthorized()) {
                    MobclickAgent.onEvent(this, "launch_login_from_30");
                    needLoginTip = false;
                    this.doAuthorize(getResources().getString(R.string.login_to_find_more_jclist_or_widget));
                }
            } else {
                mAdapter.setList(arList);
                mAdapter.setTotal(total);
            }
            mAdapter.notifyDataSetChanged();

        } else {
            doError(taskResult, null);
        }
        // Also runs after errors. Once every item is loaded, the footer is removed from the list,
        // and refresh() adds it back.
        if (mAdapter.getDataSize() < mAdapter.getTotal()) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            mListView.removeFooterView(footerView);
            LogUtil.d("removeFooterView");
        }

    }

    /**
     * Any adding flag is cleared so that scrolling or a footer tap can request the page again.
     */
    private void doError(TaskResult taskResult, String errorMsg) {
        errorFlag = true;
        if (mAdapter.IsAdding()) {
            mAdapter.setAdding(false);
        }
        // A 200 status means the server answered but the data was bad, so its message (or a
        // generic data error) is shown. Any other status is reported as a network error.
        if (taskResult.stateCode == HttpStatus.SC_OK) {
            DialogUtils.showToast(this, TextUtils.isEmpty(errorMsg) ? getString(R.string.data_error) : errorMsg);
        } else {
            DialogUtils.showToast(this, R.string.network_error);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows are skipped. A position past the header and data rows is the footer, and
        // tapping it loads the next page.
        if (position >= mListView.getHeaderViewsCount()) {
            if (position - mListView.getHeaderViewsCount() >= mAdapter.getDataSize()
                    && !mAdapter.IsAdding() && mAdapter.getDataSize() < mAdapter.getTotal()) {
                reqData(maxId);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // firstVisibleItem + visibleItemCount == totalItemCount means the last row, footer
        // included, is on screen. Example: 3 + 8 == 11 starts the next page using the cursor from
        // the last response.
        if (!mAdapter.IsAdding() && mAdapter.getDataSize() < mAdapter.getTotal()
                && firstVisibleItem + visibleItemCount == totalItemCount && HttpUtil.isConnected(this) && !errorFlag) {
            reqData(maxId);
        }
    }

    /**
     * Paging cursor: set from the saved preference on a cached load and from min_cid after each
     * page or refresh, then sent as max_id.
     */
    private int maxId;

    /**
     * For -1 the cached list is shown immediately with the saved refresh time, and then the same
     * network request is still sent.
     */
    private void reqData(int id) {
        String reqUrl;
        if (id != -1) {
            btn_refresh.setVisibility(View.GONE);
            progress_loading.setVisibility(View.VISIBLE);
        } else {
            ArrayList<JiecaoInfo> list = jiecaoInfoDBManager.getAllJiecaoInfo();
            int total = PreferencesManagerUtil.getInstance(this).getTotleCount();
            maxId = PreferencesManagerUtil.getInstance(this).getMaxId();
            if (list != null && list.size() > 0) {
                // Marks the header as pulling so that stopRefresh below settles it the same way as
                // after a real refresh.
                mListView.mPullDowning = true;
                mListView.setPullDownName(getString(R.string.pull_listview_header_time, PreferencesManagerUtil
                        .getInstance(this).getRefreshTime()));
                mAdapter.setList(list);
                mAdapter.setTotal(total);
                if (mAdapter.getDataSize() < mAdapter.getTotal()) {
                    footerView.setVisibility(View.VISIBLE);
                } else {
                    mListView.removeFooterView(footerView);
                }
                mAdapter.notifyDataSetChanged();
                LogUtil.d("mListView.stopRefresh()");
                mListView.stopRefresh();
            }
        }
        LogUtil.d("reqData(" + id + ")");
        try {
            // Negative ids are sent as max_id 0, so both the quiet check and a refresh ask for the
            // newest page. Example: reqData(-1) sends max_id=0&perpage=10.
            reqUrl = String
                    .format("http://news-api.example/api/chastity.php?r=statuses/list&imei=%s&machine=%s&osver=%s&ver=%s&network=%d&channel=%s&wuid=%s&max_id=%d&perpage=%d",
                            ((JiecaoApplication) getApplication()).getImei(), ((JiecaoApplication) getApplication())
                                    .getMachine(), ((JiecaoApplication) getApplication()).getOsver(),
                            ((JiecaoApplication) getApplication()).getVer(), ((JiecaoApplication) getApplication())
                                    .getNetwork(), ((JiecaoApplication) getApplication()).getChannel(),
                            ((JiecaoApplication) getApplication()).getWuid(), id < 0 ? 0 : id, PAGE_NUM);
            // Only one request runs at a time, and a new request cancels the one in flight. A
            // cancelled page request no longer appends, so a refresh replaces the list.
            if (mReqDataTask != null) {
                LogUtil.d("mReqDataTask.cancel(true)");
                mReqDataTask.cancel(true);
                mAdapter.setAdding(false);
            }
            try {
                // The id is stored as the task's extra and is the only thing onTaskFinished uses
                // to tell the three request kinds apart.
                mReqDataTask = new RequestTask(this, new JiecaoInfoParser(getApplicationContext()));
                mReqDataTask.setTaskFinishListener(this);
                mReqDataTask.setExtra(id);
                TaskParams params = new TaskParams();
                params.put("url", reqUrl);
                params.put("httpmethod", "GET");
                mReqDataTask.execute(params);
            } catch (RejectedExecutionException e) {
                LogUtil.e("RequestTask", e.getMessage());
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
        }
        // Only page requests mark an append. The flag is set after the task starts and cleared in
        // onTaskFinished or doError.
        if (id != 0 && id != -1) {
            mAdapter.setAdding(true);
        }
    }

    /**
     * Handles the five-minute login prompt, re-checking both the flag and the login state, since
     * either may have changed during the delay.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case MESSAGE_AUTHORIZE:
                if (needLoginTip && !isAuthorized()) {
                    MobclickAgent.onEvent(JiecaoListActivity.this, "lauch_login_from_5min");
                    needLoginTip = false;
                    doAuthorize(getResources().getString(R.string.login_to_find_more_jclist_or_widget));
                }
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onPullDown() {
        reqData(0);

    }

    /**
     * Runs only when the spinner is hidden, meaning no visible request is running. It forces the
     * header into its refreshing state and re-adds the footer if an earlier full load removed it.
     * The adapter is set again so the re-added footer is shown.
     */
    void refresh() {
        if (progress_loading.getVisibility() == View.GONE) {
            mListView.updateHeaderHeight(mListView.mHeaderViewHeight);
            mListView.mPullDowning = true;
            mListView.mHeaderView.setState(PullListView.PullListViewHeader.STATE_REFRESHING);
            mListView.resetHeaderHeight();
            if (mListView.getFooterViewsCount() == 0) {
                mListView.addFooterView(mAdapter.getFooterView());
                mListView.setAdapter(mAdapter);
            }
            reqData(0);
        }
    }

}
