/*
 * Shows a paged list picked by the "search" and "title" extras of the launching intent, and loads
 * each page through a background task with pull-to-refresh and load-more. onCreate reads the
 * intent, builds the adapter from listType and searchKeyword, wires up the list and then starts a
 * first-page refresh. Refresh paths reset pageIndex to 1 and call requestPage(0). Reaching the
 * list's end, or tapping past the loaded rows, increments pageIndex and calls requestPage(maxId).
 * showTaskError undoes that increment when a load-more fails.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.view.PullListView;
import com.branovo.jiecaone.view.PullListViewListener;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class SecondLevelListActivity extends BaseActivity implements
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PullListViewListener {
	com.ralnevio.v4.v.o adapter;
	PullListView listView;
	static int perPage = 20;
	private String title;
	int maxId;
	View footerView;
	/**
	 * readIntent replaces this with the "search" extra, which is null when the extra is absent;
	 * the value "right" selects a separate URL in requestPage.
	 */
	String searchKeyword = "";
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
			Locale.US);
	int listType = 1;
	View progressView;
	private View refreshView;
	private TextView statusText;
	private Animation loadAnimation;

	/**
	 * adapter.a(false) and the pageIndex rollback are applied only when adapter.l() is true; the
	 * message is shown in every case.
	 */
	final void showTaskError(com.ralnevio.v4.w.f result, String error) {
		if (adapter.l()) {
			adapter.a(false);
			// The failed page is asked for again next time.
			pageIndex--;
		}
		// A result.a of 200 shows the given error text, or a fixed string resource when that text
		// is null or empty; any other value shows a different fixed message.
		if (result.a == 200) {
			com.ralnevio.v4.ac.e.a(
					this,
					TextUtils.isEmpty(error) ? getString(2131427353) : error);
		} else {
			com.ralnevio.v4.ac.e.a(this, 2131427352);
		}
	}

	/**
	 * requestPage reads this when it builds the general URL, so callers must set it first:
	 * refreshes reset it to 1 and load-more paths increment it.
	 */
	private int pageIndex = 1;

	/**
	 * Builds the URL, starts a GET task that reports to SecondLevelTaskListener, then restarts the
	 * progress animation; requestId is 0 for refreshes and maxId for load-more.
	 */
	private void requestPage(int requestId) {
		String url = "";
		// Putting the literal first keeps a null searchKeyword from throwing.
		if ("right".equals(searchKeyword)) {
			url = String
					.format("http://zhaojiecao.sinaapp.com/api/chastity.php?r=right/list&imei=%s&network=%d&channel=%s&ver=%s&max_id=%d&perpage=%d",
							((JiecaoApplication) getApplication()).a(),
							((JiecaoApplication) getApplication()).e(),
							((JiecaoApplication) getApplication()).f(),
							((JiecaoApplication) getApplication()).d(),
							requestId, perPage);
		} else {
			url = com.ralnevio.v4.ac.c.a(listType, searchKeyword,
					((JiecaoApplication) getApplication()).a(),
					((JiecaoApplication) getApplication()).b(),
					((JiecaoApplication) getApplication()).c(),
					((JiecaoApplication) getApplication()).d(),
					((JiecaoApplication) getApplication()).e(),
					((JiecaoApplication) getApplication()).f(),
					((JiecaoApplication) getApplication()).g(), requestId,
					com.ralnevio.v4.ac.s.a(SecondLevelListActivity.this)
							.a(listType, searchKeyword), perPage,
					((JiecaoApplication) getApplication()).h(), pageIndex);
		}

		com.ralnevio.v4.w.c homeTimelineTask = new com.ralnevio.v4.w.c(
				this, new com.ralnevio.v4.aa.d(
						SecondLevelListActivity.this.getApplicationContext()));
		homeTimelineTask.a(new SecondLevelTaskListener(this));
		com.ralnevio.v4.w.e taskParams = new com.ralnevio.v4.w.e();
		taskParams.a("url", url);
		taskParams.a("httpmethod", "GET");
		homeTimelineTask
				.execute(new com.ralnevio.v4.w.e[] { taskParams });

		// Refreshes pass 0 and skip this call; only load-more requests call adapter.a(true).
		if (requestId != 0) {
			adapter.a(true);
		}

		// Clearing first makes the animation start over even when it is already running.
		SecondLevelListActivity.this.progressView.clearAnimation();
		SecondLevelListActivity.this.progressView
				.startAnimation(SecondLevelListActivity.this.loadAnimation);
	}

	private void initViews() {
		listView = (PullListView) findViewById(R.id.list_view);
		listView.setOnItemClickListener(this);
		listView.setPullListViewListener(this);
		listView.setOnScrollListener(this);
		listView.setRecyclerListener(new SecondLevelRecyclerListener(this));
		// The footer starts hidden and is added before onCreate calls setAdapter, which older
		// Android releases require for footer views.
		footerView = adapter.b();
		footerView.setVisibility(View.GONE);
		listView.addFooterView(footerView);

		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		com.ralnevio.v4.ac.z.a(getApplicationContext(),
				(TextView) findViewById(R.id.title), 2130771993);

		loadAnimation = AnimationUtils.loadAnimation(this, 2130968587);
		refreshView = findViewById(R.id.refresh_view);
		refreshView.setVisibility(View.VISIBLE);
		refreshView.setOnClickListener(new SecondLevelRefreshListener(this));
		progressView = findViewById(R.id.progress_container);
		progressView.setVisibility(View.VISIBLE);

		ImageView imageView = (ImageView) refreshView
				.findViewById(R.id.progress_container);
		imageView.setImageResource(2130837973);

		statusText = (TextView) findViewById(R.id.status_text);
	}

	private void readIntent() {
		Intent intent = getIntent();
		if (intent != null) {
			searchKeyword = intent.getStringExtra("search");
			title = intent.getStringExtra("title");
		}
	}

	@Override
	protected void onCustomAction(int action) {
		if (action == 1) {
			handlePrimaryAction();
		} else if (action == 2) {
			handleSecondaryAction();
		}
	}

	void autoRefresh() {
		// Does nothing while listView.refreshing or adapter.m() is true; otherwise it puts the
		// header into its refreshing state by hand, as a pull would, and requests page 1.
		if (!listView.refreshing && !adapter.m()) {
			listView.updateHeaderHeight(listView.headerHeight);
			listView.refreshing = true;
			// 2 is the header's refreshing state
			listView.headerView.setState(2);
			listView.refreshHeader();

			pageIndex = 1;
			requestPage(0);

			adapter.d(true);
		}
	}

	@Override
	public void onRefresh() {
		pageIndex = 1;
		requestPage(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2130903047);
		// readIntent must run before the adapter is built, because the adapter takes
		// searchKeyword; initViews in turn needs the adapter for its footer.
		readIntent();
		adapter = new com.ralnevio.v4.v.o(this, listType, searchKeyword);
		initViews();
		listView.setAdapter(adapter);
		autoRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (position < listView.getHeaderViewsCount()) {
			return;
		}

		// The next page loads only when the tapped position is past adapter.k(), adapter.l() and
		// adapter.n() are both false, and adapter.k() is below adapter.j().
		if (position > adapter.k() && !adapter.l()&& !adapter.n()) {
			if(adapter.k()<adapter.j()){
				pageIndex++;
				requestPage(maxId);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fires when the last row is visible (for example first 10 + visible 10 == total 20) and
		// the total exceeds the header and footer count, so an empty list with 1 header and 1
		// footer (total 2) never triggers it; i.b(this) must also return true.
		if (!adapter.l() && !adapter.n()
				&& firstVisibleItem + visibleItemCount == totalItemCount
				&& listView.getHeaderViewsCount() + listView.getFooterViewsCount() != totalItemCount
				&& com.ralnevio.v4.ac.i.b(this)) {
			pageIndex++;
			requestPage(maxId);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
