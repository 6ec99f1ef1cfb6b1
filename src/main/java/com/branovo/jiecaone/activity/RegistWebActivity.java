/*
 * Shows a ListView built in code with its own adapter, while imageUrls is filled with twenty
 * copies of one thumbnail URL.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.widget.ListView;

import java.util.ArrayList;

public class RegistWebActivity extends BaseActivity {

	private String imageUrl = "http://ww1.sinaimg.cn/thumbnail/7f6cc8e0jw1e7jsrft55cj203c028t8k.jpg";
	ArrayList<String> imageUrls = new ArrayList<String>();
	ListView listView;
	private RegistWebAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The list is the whole content view; no layout resource is used.
		listView = new ListView(this);
		setContentView(listView);
		
		for (int i = 0; i < 20; i++) {
			imageUrls.add(imageUrl);
		}
		adapter = new RegistWebAdapter(this);
		listView.setAdapter(adapter);
		
	}

}
