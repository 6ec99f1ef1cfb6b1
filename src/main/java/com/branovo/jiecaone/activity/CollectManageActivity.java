/*
 * Lets the user mark collected items in a grid and delete them from the database. onResume reloads
 * list on a new thread. Taps on cells toggle an item's selection, and the select-all button marks
 * or clears every item. The title's right button is shown only while some item is selected.
 * Pressing it deletes the selected items on a worker thread and reports the removed ones back to
 * handler, which updates list on the main thread.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.adapter.CollectManageAdapter;
import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JiecaoInfoDBManager;
import com.branovo.jiecaone.utils.DensityUtil;
import com.branovo.jiecaone.utils.DialogUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class CollectManageActivity extends BaseActivity {
	private GridView gridView;
	private CollectManageAdapter mAdapter;
	private JiecaoInfoDBManager jiecaoInfoDBManager;
	private ArrayList<JiecaoInfo> list;
	private View empty_tips;
	private Button btn_right ; 
	private Button btn_select_all;

	/**
	 * what 0 follows onResume, which replaced list, so the new list is handed to the adapter. what
	 * 1 follows a delete: the deleted items in obj leave the same list here, on the main thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			DialogUtils.dismissProgressDialog();
			switch (msg.what) {
			case 0:
				if (list == null || list.isEmpty()) {
					empty_tips.setVisibility(View.VISIBLE);
				} else {
					empty_tips.setVisibility(View.GONE);
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// The thread's copy holds the same JiecaoInfo objects as list, so removeAll
				// matches each deleted one.
				list.removeAll((ArrayList<JiecaoInfo>) msg.obj);
				if (list == null || list.isEmpty()) {
					empty_tips.setVisibility(View.VISIBLE);
				} else {
					empty_tips.setVisibility(View.GONE);
				}
				mAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collect_manage);
		((TextView) findViewById(R.id.title_center_txt)).setText(R.string.title_collect_manage); 
		
		btn_right = (Button) findViewById(R.id.title_right_btn);
		// Hidden until a selection exists; the grid clicks and select-all change this.
		btn_right.setVisibility(View.GONE);
		btn_right.setText(R.string.btn_collect_manage_delete);
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(CollectManageActivity.this, "delete");
				boolean isSelected = false; 
				// Checks again on press; with nothing selected only a toast is shown and no thread
				// starts.
				for(int i = 0; i < list.size(); i++) {
					if(list.get(i).isSelected()) {
						isSelected = true; 
						break; 
					}
				}
				if(!isSelected) {
					DialogUtils.showToast(CollectManageActivity.this, R.string.tip_no_select); 
					return ;
				}
				DialogUtils.showProgressDialog(CollectManageActivity.this,getString(R.string.tip_deleting)); 
				new Thread() {
					// Copied when the thread object is built, on the main thread and before start,
					// so the worker never reads list itself.
					private final ArrayList<JiecaoInfo> items = new ArrayList<JiecaoInfo>(list);

					@Override
					public void run() {
						// Works on a copy: the grid's own list changes only on the main thread. An
						// item stays in it, still selected, when its database delete returns false.
						ArrayList<JiecaoInfo> deleted = new ArrayList<JiecaoInfo>();
						for(int i = 0; i < items.size(); i++) {
							if(items.get(i).isSelected()){
								if(jiecaoInfoDBManager.deleteCollectByJcId(items.get(i).getJcid())) {
									deleted.add(items.get(i));
								}
							}
						}
						// deleted travels as msg.obj, which case 1 in handler casts back to a
						// list.
						handler.obtainMessage(1, deleted).sendToTarget();
					}
				}.start();
			}
		});

		jiecaoInfoDBManager = JiecaoInfoDBManager.getInstance(this);
		gridView = (GridView) findViewById(R.id.gv_collect);
		list = new ArrayList<JiecaoInfo>();
		// Two cells share the display width minus a 6 dp gap, each then less 24 dp, and height
		// equals width. For example, on a 1080 px display where 6 dp and 24 dp convert to 18 px
		// and 72 px, each cell is (1080 - 18) / 2 - 72 = 459 px square.
		int width = (DensityUtil.getDisplayWidth(this) - DensityUtil.dip2px(this, 6)) / 2 - DensityUtil.dip2px(this, 24); 
		int height = width; 
		mAdapter = new CollectManageAdapter(this,list, width,height);
		gridView.setAdapter(mAdapter);
		empty_tips = findViewById(R.id.empty_tips);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// After toggling, the whole list is rescanned so the delete button reflects
				// whether any item is still selected.
				list.get(position).setSelected(!list.get(position).isSelected());
				mAdapter.notifyDataSetChanged();
				boolean isSelected = false; 
				for(int i = 0; i < list.size(); i++) {
					if(list.get(i).isSelected()){
						isSelected = true; 
						break; 
					}
				}
				if(!isSelected) {
					btn_right.setVisibility(View.GONE); 
				} else {
					btn_right.setVisibility(View.VISIBLE); 
				}
			}
		});
		
		btn_select_all = (Button) findViewById(R.id.btn_select_all); 
		btn_select_all.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's own label holds the mode: when it reads the select-all text, a
				// press selects everything and switches the label to the cancel text, and the next
				// press reverses both.
				if(getString(R.string.btn_select_all).equals(btn_select_all.getText())) {
					MobclickAgent.onEvent(CollectManageActivity.this, "collect_select_all"); 
					btn_select_all.setText(R.string.btn_cancel_all); 
					
					for(int i = 0; i < list.size(); i++) {
						list.get(i).setSelected(true); 
					}
					mAdapter.notifyDataSetChanged(); 
					
					// On an empty list the delete button stays hidden, since there is nothing to
					// delete.
					if(list.size() != 0)
						btn_right.setVisibility(View.VISIBLE); 
				} else {
					MobclickAgent.onEvent(CollectManageActivity.this, "collect_cancel_all"); 
					btn_select_all.setText(R.string.btn_select_all); 
					
					for(int i = 0; i < list.size(); i++) {
						list.get(i).setSelected(false); 
					}
					mAdapter.notifyDataSetChanged(); 
					
					if(list.size() != 0)
						btn_right.setVisibility(View.GONE); 
				}
			}
		}); 
	}

	@Override
	public void onResume() {
		super.onResume();
		new Thread() {
			@Override
			public void run() {
				// Also runs on first start, so the grid's first contents come from here rather
				// than from the empty list made in onCreate.
				list = jiecaoInfoDBManager.getAllCollect();
				handler.sendEmptyMessage(0);
			}
		}.start();
	}
}
