/*
 * Hosts three tabs inside one screen, each an embedded activity started through the
 * LocalActivityManager and shown by putting its window's decor view into the container frame. Each
 * tab layout's click goes to onClick, which clears every tab's selected state with initStatus,
 * selects the tapped one and swaps the container's content. The selected state also decides what a
 * tap on the first tab does: if it is already selected, its list activity is refreshed instead of
 * being shown again. The back key asks for confirmation before closing, and destroying the screen
 * clears the image file cache.
 */
package com.branovo.jiecaone.activity;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.StorageUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.weibo.sdk.android.Oauth2AccessToken;

public class HomeActivity extends ActivityGroup implements View.OnClickListener{

	private FrameLayout new_layout;
	private FrameLayout collect_layout;
	private FrameLayout set_layout;

	private FrameLayout container;
	private Button btn_newCount;
	
	Intent newIntent;
	Intent collectIntent;
	Intent moreIntent;
	LocalActivityManager localManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		localManager = getLocalActivityManager();
		// The list tab gets the same action as the intent that launched this screen, so the
		// embedded list sees how the app was opened.
		newIntent = new Intent(this, JiecaoListActivity.class).setAction(getIntent().getAction());
		collectIntent = new Intent(this, CollectActivity.class);
		moreIntent = new Intent(this, SetActivity.class);
		container = (FrameLayout)findViewById(R.id.container);
		btn_newCount = (Button)findViewById(R.id.btn_newCount);
		new_layout = (FrameLayout)this.findViewById(R.id.new_layout);
		collect_layout = (FrameLayout)this.findViewById(R.id.collect_layout);
		set_layout = (FrameLayout)this.findViewById(R.id.set_layout);
		new_layout.setOnClickListener(this);
		collect_layout.setOnClickListener(this);
		set_layout.setOnClickListener(this);
		
		// Marking the first tab selected at start means a later tap on it goes to the refresh
		// branch in onClick rather than re-adding the view.
		new_layout.setSelected(true);
		container.removeAllViews();
		// The id "new" is what onClick later passes to getActivity to reach this embedded list
		// activity.
		Window window = localManager.startActivity("new", newIntent);
		View v = window.getDecorView();
		container.addView(v);
		 // Asks the update library to check for a newer client version on each creation of this
		 // screen.
		 UmengUpdateAgent.update(this);
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cached image files are removed only when this home screen is destroyed, not when it
		// is paused.
		StorageUtil.clearImgFileCache(this);
	}
	

	private boolean isAuthorized() {
		Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
		if (accessToken.isSessionValid()) {
			return true;
		}
		return false;
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == new_layout) {
			MobclickAgent.onEvent(HomeActivity.this, "tab_zhaojiecao");
			// A second tap on the already active list tab refreshes its content instead of
			// rebuilding the tab.
			if(new_layout.isSelected()){
				// getActivity can return null when no activity has been started under "new", hence
				// the null check before refresh.
				JiecaoListActivity act = (JiecaoListActivity) localManager.getActivity("new");
				if(act != null){
					act.refresh();
				}
			}
			else{
				// Deselecting all three first keeps exactly one tab in the selected state after
				// the switch.
				initStatus();
				new_layout.setSelected(true);
				container.removeAllViews();
				Window window = localManager.startActivity("new", newIntent);
				View v1 = window.getDecorView();
				container.addView(v1);
			}
		} else if (v == collect_layout) {
			initStatus();
			collect_layout.setSelected(true);
			container.removeAllViews();
			MobclickAgent.onEvent(HomeActivity.this, "tab_shoucang");
			Window window = localManager.startActivity("collect", collectIntent);
			View v1 = window.getDecorView();
			container.addView(v1);
		}

		else if (v == set_layout) {
			initStatus();
			set_layout.setSelected(true);
			container.removeAllViews();
			MobclickAgent.onEvent(HomeActivity.this, "tab_gengduo");
			Window window = localManager.startActivity("more", moreIntent);
			View v1 = window.getDecorView();
			container.addView(v1);
		}
	}

	public void initStatus() {
		new_layout.setSelected(false);
		collect_layout.setSelected(false);
		set_layout.setSelected(false);

	}

	boolean isRefresh;

	
	int newinfocounts;
	
	/**
	 * Shows or hides the new-item badge: 5 shows "5", 99 shows "99", 100 or more shows "99+", and
	 * 0 or a negative count hides the badge entirely.
	 */
	void setNewcount(int counts){
		if(counts > 0){
			btn_newCount.setVisibility(View.VISIBLE);
			if(counts < 100){
				btn_newCount.setText(""+counts);
			}
			else{
				btn_newCount.setText("99+");
			}
		}
		else{
			btn_newCount.setVisibility(View.GONE);
		}
	}
	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of the back key opens the dialog, and returning true consumes it so
		// the default back handling does not close the screen at once.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				DialogUtils.showPromptDialog(HomeActivity.this, R.string.dialog_title, R.string.dialog_msg,
						new DialogUtils.DefaultDialogListener() {
							@Override
							public void onPositiveClick(DialogInterface dialog) {
								Intent intent = new Intent();
								// Confirming sends a broadcast with the action "ExitApp" before
								// this activity finishes.
								intent.setAction("ExitApp");
								sendBroadcast(intent);
								dialog.dismiss();
								finish();
							}
						}, new int[]{R.string.btn_ok, R.string.btn_cancel});
				return true;
			}
		}
	
		return super.dispatchKeyEvent(event);
	}

}
