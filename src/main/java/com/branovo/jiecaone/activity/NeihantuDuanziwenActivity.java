/*
 * Hosts three tabbed lists in a ViewPager, with a tab indicator and a refresh button. Fragments
 * are stored through addFragment under an integer key, and every lookup here uses the page index 0
 * to 2 as that key. A page with no stored fragment is skipped. onCreate builds the titles and
 * pager adapter before initViews, because initViews attaches the adapter to the pager. onResume
 * picks the visible tab from the intent extras.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.view.TabIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class NeihantuDuanziwenActivity extends BaseActivity {
	private ImageView refreshButton;

	private ViewPager viewPager;
	private TabIndicator tabIndicator;

	private TabPagerAdapter pagerAdapter;
	private ArrayList<String> tabTitles = new ArrayList<String>();

	/**
	 * Looked up by page index; a missing key means that page's fragment is not stored yet.
	 */
	HashMap<Integer, Fragment> fragments = new HashMap<Integer, Fragment>();

	/**
	 * Read from the kind extra, defaulting to 1 when the extra is absent.
	 */
	int kind = 1;

	/**
	 * Page used by the load and refresh calls; initViews sets it to 0.
	 */
	int currentPage;

	public void addFragment(int kind, Fragment fragment) {
		fragments.put(kind, fragment);
	}

	private void initViews() {
		setContentView(R.layout.neihantu_duanziwen_activity);

		tabIndicator = (TabIndicator) findViewById(R.id.tab_indictor);
		viewPager = (ViewPager) findViewById(R.id.vpg_ndzw);
		refreshButton = (ImageView) findViewById(R.id.refresh_button);

		refreshButton.setOnClickListener(new RefreshClickListener(this));

		viewPager.setAdapter(pagerAdapter);

		currentPage = 0;
		tabIndicator.setupWithViewPager(viewPager, currentPage);
		tabIndicator.setIndictorListener(new IndicatorListener(this));

	}

	@Override
	protected void onPageSelected(int position) {
	}

	private void initTabTitles() {
		tabTitles.add("hot");
		tabTitles.add("new");
		tabTitles.add("random");
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			kind = intent.getIntExtra("kind", 1);
		}
	}

	final void loadCurrentFragment() {
		TabFragment fragment = (TabFragment) fragments.get(currentPage);
		if (fragment != null) {
			fragment.load();
		}
	}

	final void loadFirstFragment() {
		TabFragment fragment = (TabFragment) fragments.get(0);
		if (fragment != null) {
			fragment.loadData();
		}
	}
	
	/**
	 * Touches only fragments that report isLoaded, so pages that never loaded are not flagged. The
	 * bound of 3 matches the three tab titles.
	 */
	private void setFragmentsRefreshing(boolean refreshing) {
		for (int i = 0; i < 3; i++) {
			TabFragment fragment = (TabFragment) fragments.get(i);
			if(fragment != null && fragment.isLoaded()) {
				fragment.setRefreshing(refreshing);
			}
		}
	}

	/**
	 * Unlike setFragmentsRefreshing, this reaches every stored fragment, loaded or not.
	 */
	private void refreshAllFragments() {
		for (int i = 0; i < 3; i++) {
			TabFragment fragment = (TabFragment) fragments.get(i);
			if (fragment != null) {
				fragment.refreshData();
			}
		}
	}

	@Override
	protected void onThemeChanged() {
	}

	/**
	 * Re-reads themed resources for the refresh icon, indicator, pager and top bar, then asks all
	 * stored fragments to refresh their data.
	 */
	public void applyTheme() {
		refreshButton.setImageResource(com.ralnevio.v4.util.UiUtils.getAttrResource(
				getApplicationContext(), R.attr.refresh_icon));
		tabIndicator.applyTheme();

		viewPager.setBackgroundResource(com.ralnevio.v4.util.UiUtils.getAttrResource(
				getApplicationContext(), R.attr.meizitu_activity));
		findViewById(R.id.top_bar).setBackgroundResource(
				com.ralnevio.v4.util.UiUtils.getAttrResource(getApplicationContext(), R.attr.top_bar));
		refreshAllFragments();
	}

	/**
	 * Counts the tap in analytics only when a fragment is stored for the current page.
	 */
	public void refreshFragment() {
		TabFragment fragment = (TabFragment) fragments.get(currentPage);
		if (fragment != null) {
			MobclickAgent.onEvent(this, "button_refresh", "button");
			fragment.refresh();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Titles and the adapter must exist before initViews, which sets the adapter on the pager.
		initTabTitles();
		readIntent();
		pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager(),
				tabTitles);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A max_id extra jumps to the first tab. The extra is not removed, so each resume with
		// this intent jumps again.
		if(getIntent() != null && getIntent().hasExtra("max_id")) {
			com.ralnevio.v4.util.LogUtils.debug("appdev1", "from - widget");
            viewPager.setCurrentItem(0);
            tabIndicator.setCurrentIndicator(0);
        } else if(getIntent() != null && getIntent().hasExtra("download_kind")) {
             com.ralnevio.v4.util.LogUtils.debug("appdev1", "from - offline download");
             // The extra is removed first, so this path runs once per intent. It then shows the
             // first tab, clears refreshing on loaded pages and loads the current one.
             getIntent().removeExtra("download_kind");
             viewPager.setCurrentItem(0);
             tabIndicator.setCurrentIndicator(0);
             setFragmentsRefreshing(false);
             loadCurrentFragment();
         } else {
             // Otherwise only the indicator is realigned with currentPage.
             com.ralnevio.v4.util.LogUtils.debug("appdev1", "from - lancher");
             tabIndicator.setCurrentIndicator(currentPage);
         }
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
}
