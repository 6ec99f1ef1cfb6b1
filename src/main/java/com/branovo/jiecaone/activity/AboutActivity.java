/*
 * Shows the about screen: sets the title, hides the right side of the title bar, and fills the
 * version line by passing the installed package's version name into the set_version format string.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.Util;

/**
 * 关于我们：标题和版本号，标题栏左按钮返回
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.title_center_txt)).setText(R.string.title_about);
		findViewById(R.id.right_layout).setVisibility(View.GONE);
		((TextView) findViewById(R.id.versionName)).setText(getString(R.string.set_version,
				Util.getVersionName(this, AboutActivity.class)));
	}
}
