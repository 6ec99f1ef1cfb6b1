/*
 * Shows the signed-in user's friends for choosing a mention and returns the chosen one as "@name "
 * to the caller. onCreate fills the list from the local friends database and loads from the
 * friendships API only when that is missing or empty. reqFriendList asks for pages of up to 200
 * and calls itself with each next_cursor. Results collect in jdList; the first page shows at once,
 * and after the last page the whole list is saved to the database and shown. The search box
 * filters friendsList by pinyin match on each nickname. The refresh button reloads from cursor 0.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.FriendListAdapter;
import com.branovo.jiecaone.control.GenericTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.control.TaskResult;
import com.branovo.jiecaone.data.FriendsInfo;
import com.branovo.jiecaone.data.FriendsListDBManager;
import com.branovo.jiecaone.data.JsonDataListTemplate;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.PinyinUtils;
import com.branovo.jiecaone.utils.UserInfo;
import com.branovo.jiecaone.utils.Util;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.FriendshipsAPI;
import com.weibo.sdk.android.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity 
        implements AdapterView.OnItemClickListener, View.OnClickListener {
    
    /**
     * mProgress shows during a fresh load, and mFailReload replaces it when loading fails.
     */
    private View mProgress, mFailReload;
    private ListView mListView;
    private EditText mSearch;
    private Button mRefresh;
    private RelativeLayout mSearchAndListView;
    
    private FriendListAdapter mAdapter;
    
    private Handler mHandler = new Handler();    
    
    private FriendsListDBManager mDBManager;
       
    /**
     * Holds one match per friend in searchList, in the same order, and is handed to the adapter
     * with it.
     */
    private List<PinyinUtils.MatchedResult> matchResultList;
    
    /**
     * The next_cursor of the last response. 0 means there are no more pages.
     */
    private int mCursor = 0;
    
    /**
     * The list as stored in the database. Search filters this list rather than the adapter's rows,
     * and it is read again after each full load.
     */
    private ArrayList<FriendsInfo> friendsList;
    private ArrayList<FriendsInfo> searchList = new ArrayList<FriendsInfo>();
    
    /**
     * Collects friends across all pages of one load. It is emptied at the start of a fresh load
     * and after the last page is saved.
     */
    final JsonDataListTemplate<FriendsInfo> jdList = new JsonDataListTemplate<FriendsInfo>();
    
    /**
     * True until the first page of a load has been shown. It is reset after the final save, so the
     * next refresh shows its first page at once.
     */
    private boolean mIsFirstLoading = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friendlist);        
        initView();
        initListener();
        // The adapter must exist before reqFriendList, since its callbacks fill it.
        mAdapter = new FriendListAdapter(this);
        mDBManager = FriendsListDBManager.getInstance(this);
        friendsList = mDBManager.getAllFriendsInfo();
        if (friendsList == null || friendsList.size() == 0) {
            reqFriendList(mCursor);
        }
        else {
            mAdapter.addList(friendsList);
            mAdapter.setTotal(friendsList.size());
        } 
        
        mListView.setAdapter(mAdapter);
    }

    
    private void initView() {
        mSearchAndListView = (RelativeLayout) findViewById(R.id.rl_at_view);
        mListView = (ListView) findViewById(R.id.at_list);
        mSearch = (EditText) findViewById(R.id.et_search);
        mRefresh = (Button) findViewById(R.id.title_right_btn);
        mRefresh.setText(R.string.refresh);
        mProgress = findViewById(R.id.rl_progress);
        mFailReload = findViewById(R.id.reload);
        mFailReload.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Retries from the beginning after a failed load.
                reqFriendList(0);
            }
        });
    }
    
    private void initListener() {
        mListView.setOnItemClickListener(this);
        mRefresh.setOnClickListener(this);
        mSearch.addTextChangedListener(mWatcher);
    }
    
    // Loads the friend list page by page; a cursor of 0 starts a fresh load
    private void reqFriendList(int cursor) {
        UserInfo user = AccessTokenKeeper.readUserInfo(this);        
        FriendshipsAPI api = new FriendshipsAPI(
                AccessTokenKeeper.readAccessToken(this));
        // Only a fresh load, cursor 0, hides the list and shows the spinner. Later pages load
        // without touching the UI. A fresh load starts from nothing, also after a failed one.
        if (cursor == 0) {
            mIsFirstLoading = true;
            jdList.getDataList().clear();
            mSearchAndListView.setVisibility(View.GONE);
            mFailReload.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
        // Requests up to 200 friends per page for the stored uid, parsed as a long.
        api.friends(Long.valueOf(user.getUid()), 200, cursor, false, new RequestListener() {
            
            @Override
            public void onIOException(IOException e) {
                // The listener may run off the main thread, so view changes are posted to
                // mHandler.
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        mFailReload.setVisibility(View.VISIBLE);                        
                    }
                });
                Util.showToast(FriendListActivity.this, 
                        FriendListActivity.this.getResources().getString(R.string.failed_load_list)
                        + e.getMessage());
            }
            
            @Override
            public void onError(WeiboException e) {
                mHandler.post(new Runnable() {
                    
                    @Override
                    public void run() {
                        mProgress.setVisibility(View.GONE);
                        mFailReload.setVisibility(View.VISIBLE);                        
                    }
                });      
                Util.showToast(FriendListActivity.this, 
                        FriendListActivity.this.getResources().getString(R.string.failed_load_list) 
                        + e.getMessage());
            }
            
            @Override
            public void onComplete(String response) {               
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optInt gives 0 when next_cursor is absent, so such a response ends paging
                    // like an explicit 0. A missing "users" array throws and goes to the catch.
                    jdList.setTotleCount(jsonObject.optInt("total_number"));   
                    mCursor = jsonObject.optInt("next_cursor");              
                    JSONArray jsonArray = jsonObject.getJSONArray("users");
                    if (jsonArray != null) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonUser = (JSONObject) jsonArray.opt(i);                      
                            FriendsInfo friendsInfo = new FriendsInfo();
                            friendsInfo.setUid(jsonUser.optLong("id"));
                            friendsInfo.setNick(jsonUser.optString("screen_name"));
                            jdList.addDataList(friendsInfo);
                        }      
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A page that cannot be read fails the load, as an error answer does.
                    onError(new WeiboException(e.getMessage()));
                    return;
                }
                // Only the first page is shown at once. Later pages only collect in jdList until
                // the last one. The adapter changes on the main thread.
                if (mIsFirstLoading) {
                    mIsFirstLoading = false;
                    // Copied so the adapter gets a fixed list while later pages keep adding to
                    // jdList.
                    final List<FriendsInfo> firstPage = new ArrayList<FriendsInfo>(jdList.getDataList());
                    mHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            mAdapter.addList(firstPage);
                            mSearchAndListView.setVisibility(View.VISIBLE);
                            mProgress.setVisibility(View.GONE); 
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }     
                // A nonzero cursor asks for the next page. Loading ends only when a response gives
                // 0 or no cursor.
                if (mCursor != 0) {
                    reqFriendList(mCursor);                
                }
                else {
                    // On the last page the whole list is saved to the database in the background,
                    // then put into the adapter on the main thread. jdList is then emptied so the
                    // next load starts from nothing.
                    try {
                        new GenericTask() {
                            
                            @Override
                            protected TaskResult doInBackground(TaskParams... params) {
                                // Writes the full list to the database off the main thread.
                                // onPostExecute then runs on the main thread to update the list.
                                mDBManager.setAllFriendsInfo(jdList);
                                return null;
                            }
                            
                            @Override
                            protected void onPostExecute(TaskResult result) {
                                super.onPostExecute(result);
                                // The adapter's first page is replaced by the complete list, and
                                // friendsList is read again so search uses the new data.
                                mAdapter.clear();
                                mAdapter.addList(jdList.getDataList());    
                                jdList.getDataList().clear();
                                mAdapter.notifyDataSetChanged();
                                friendsList = mDBManager.getAllFriendsInfo();
                                mIsFirstLoading = true;
                            }
                        }.execute();
                    } catch (RejectedExecutionException e) {
                        LogUtil.e("GenericTask", e.getMessage());
                    }
                }                
            }
        });
    }

    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Takes the nickname from the tapped row's user_name view rather than from the adapter's
        // data.
        TextView tv = (TextView) view.findViewById(R.id.user_name);
        Intent i = new Intent();
        // The key FRIENDS_LIST must match what ForwardActivity reads. The trailing space
        // separates the mention from the text that follows.
        i.putExtra(Constants.FRIENDS_LIST, "@" + tv.getText() + " ");
        setResult(RESULT_OK, i);        
        finish();
    }
    
    private TextWatcher mWatcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        // Each change rebuilds searchList and matchResultList from friendsList. A friend stays
        // only when getMatchedResult finds both a start and an end, neither -1. An empty key
        // restores the full friendsList.
        @Override
        public void afterTextChanged(Editable s) {
            if (searchList != null && searchList.size() != 0) {
                searchList.clear();
            }
            String key = s.toString();
            if (!TextUtils.isEmpty(key)) {
                // The match list comes from the adapter and is cleared, so it holds only this
                // key's matches.
                matchResultList = mAdapter.createMatchList();
                matchResultList.clear();
                if (friendsList != null) {
                    for (int i = 0; i < friendsList.size(); i++) {
                        PinyinUtils.MatchedResult matchedResult = PinyinUtils.getInstance(FriendListActivity.this)
                                .getMatchedResult(friendsList.get(i).getNick(), key);
                        if (matchedResult.start == -1 || matchedResult.end == -1) {
                            continue;
                        }
                        matchResultList.add(matchedResult);
                        searchList.add(friendsList.get(i)); 
                    }
                    mAdapter.clear();
                    mAdapter.addList(searchList);
                    mAdapter.addMatchList(matchResultList);
                    mAdapter.setTotal(searchList.size());                    
                }
            }
            else {
                mAdapter.clear();
                if (friendsList != null) {
                    mAdapter.addList(friendsList);
                    mAdapter.setTotal(friendsList.size());
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };
    
    
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.title_left_btn:
            finish();
            break;
        case R.id.title_right_btn:
            // Refresh empties the shown list and starts a fresh load from cursor 0, which hides
            // the list behind the spinner.
            mAdapter.clear();
            reqFriendList(0);
        default:
            break;
        }
    }

}
