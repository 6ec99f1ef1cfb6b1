/*
 * Lists the collected items stored by JiecaoInfoDBManager. Each onResume reads them all on a new
 * thread into list and then sends what 0 to handler. On the main thread, handler either clears the
 * adapter and shows the empty tips or hands list to the adapter. The title's right button opens
 * CollectManageActivity, and deletions made there appear here when this screen resumes and
 * reloads.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.JiecaoListAdapter;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;
import com.branovo.jiecaone.utils.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CollectActivity extends BaseActivity {
	private ListView mListView;
	private JiecaoListAdapter mAdapter;
	private JiecaoInfoDBManager jiecaoInfoDBManager;
	private ArrayList<JiecaoInfo> list;
	private View empty_tips;
	private Button btn_refresh;

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogUtils.dismissProgressDialog();
			switch (msg.what) {
			case 0:
				if (list == null || list.isEmpty()) {
					// Clearing the adapter keeps rows from an earlier load from staying on screen
					// when the collection is now empty.
					mAdapter.clear();
					empty_tips.setVisibility(View.VISIBLE);
				} else {
					empty_tips.setVisibility(View.GONE);
					mAdapter.setList(list);
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect);
		((TextView) findViewById(R.id.title_center_txt)).setText(R.string.title_collect); 
		findViewById(R.id.left_layout).setVisibility(View.GONE);
		
		btn_refresh = (Button) findViewById(R.id.title_right_btn);
		btn_refresh.setText(R.string.btn_collect_manage);
		btn_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CollectActivity.this, "manage");
				startActivity(new Intent(CollectActivity.this, CollectManageActivity.class)); 
			}
		});

		jiecaoInfoDBManager = JiecaoInfoDBManager.getInstance(this);
		mListView = (ListView) findViewById(R.id.listview);
		mAdapter = new JiecaoListAdapter(this);
		mAdapter.setCollectFlag(true);
		mListView.setAdapter(mAdapter);
		empty_tips = findViewById(R.id.empty_tips);
	}

	@Override
	public void onResume() {
		super.onResume();
		new Thread() {
			@Override
			public void run() {
				// list is assigned before the message is sent, so the handler reads the freshly
				// loaded list.
				list = jiecaoInfoDBManager.getAllCollect();
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
}
