/*
 * Debug screen that sends ten fixed API requests and shows pass or fail next to each one. Every
 * request has its own spinner that picks the version put into its URL. buildUrls turns the current
 * selections into the urls list, and runRequests fires one GET per entry, tagged with its URL.
 * onTaskFinished maps each response back to its result view by finding that tag's position in
 * urls, and judges it only by its parsed result code against an expected value. The urls list and
 * resultViews share index order and must be changed together.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnevio.v4.model.ResultInfo;
import com.ralnevio.v4.parser.ResultParser;
import com.ralnevio.v4.task.RequestTask;
import com.ralnevio.v4.task.TaskListener;
import com.ralnevio.v4.task.TaskParams;
import com.ralnevio.v4.task.TaskResult;
import com.branovo.jiecaone.R;

import java.util.ArrayList;

public class TestUrlActivity extends BaseActivity implements TaskListener {

	/**
	 * All spinners share one adapter over this array, so a position means the same version
	 * everywhere. onCreate selects the last entry by default: 8 entries give position 7, which is
	 * "3.2".
	 */
	private final static String[] VERSIONS = new String[] { "1.0", "1.1",
			"2.0", "2.1", "2.2", "3.0", "3.1", "3.2" };

	Button runButton;

	Button clearButton;

	Button selectAllButton;
	
	/**
	 * Prefix for every URL. As declared it is empty, so each URL is only its query string.
	 */
	String baseUrl = ""; 

	private TextView result0View;

	private TextView result1View;

	private TextView result2View;

	private TextView result3View;

	private TextView result4View;

	private TextView result5View;

	private TextView result6View;

	private TextView result7View;

	private TextView result8View;

	private TextView result9View;

	private Spinner listKind1Spinner;

	private Spinner listKind2Spinner;

	private Spinner listKind3Spinner;

	private Spinner picturesSpinner;

	private Spinner listKind0Spinner;

	private Spinner subjectSpinner;

	private Spinner login1Spinner;

	private Spinner login2Spinner;

	private Spinner favoriteAddSpinner;

	private Spinner favoriteRemoveSpinner;

	private Spinner versionSpinner;

	private ArrayAdapter<String> versionAdapter;

	/**
	 * Rebuilt by buildUrls. Entry i is request i and also the tag of its task.
	 */
	private ArrayList<String> urls = new ArrayList<String>();

	private ArrayList<TextView> resultViews = new ArrayList<TextView>();

	@Override
	public void onTaskFinished(TaskResult result) {
		RequestTask request = (RequestTask) result.task;
		if (request.getTag().equalsIgnoreCase(urls.get(0))) {
			showResult(result, result0View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(1))) {
			showResult(result, result1View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(2))) {
			showResult(result, result2View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(3))) {
			showResult(result, result3View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(4))) {
			showResult(result, result4View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(5))) {
			showResult(result, result5View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(6))) {
			showResult(result, result6View, 2);
		} else if (request.getTag().equalsIgnoreCase(urls.get(7))) {
			showResult(result, result7View, 2);
		} else if (request.getTag().equalsIgnoreCase(urls.get(8))) {
			showResult(result, result8View, 0);
		} else if (request.getTag().equalsIgnoreCase(urls.get(9))) {
			showResult(result, result9View, 0);
		}
	}

	/**
	 * Null data, from a failed request or parse, prints "fail!". A code that differs from the
	 * expected one prints "fail!" followed by the server message.
	 */
	private void showResult(TaskResult result, TextView resultView,
			int expected) {
		if (result.data != null) {
			ResultInfo wrapper = (ResultInfo) result.data;
			if (wrapper.getCode() == expected) {
				resultView.setText("pass!");
			} else {
				resultView.setText("fail!" + wrapper.getMessage());
			}

		} else {
			resultView.setText("fail!");
		}
	}

	/**
	 * Moves the ten per-request spinners to one position; versionSpinner itself is left unchanged.
	 */
	final void setAllSelections(int pos) {
		listKind1Spinner.setSelection(pos);
		listKind2Spinner.setSelection(pos);
		listKind3Spinner.setSelection(pos);
		picturesSpinner.setSelection(pos);
		listKind0Spinner.setSelection(pos);
		subjectSpinner.setSelection(pos);
		login1Spinner.setSelection(pos);
		login2Spinner.setSelection(pos);
		favoriteAddSpinner.setSelection(pos);
		favoriteRemoveSpinner.setSelection(pos);
	}

	/**
	 * Works through resultViews, so it clears nothing until collectResultViews has run.
	 */
	final void clearResults() {
		for (TextView textView : resultViews) {
			textView.setText("");
		}
	}

	/**
	 * Clears the list, then adds entries in a fixed order that matches result0View to result9View
	 * and the indexes in onTaskFinished. Each version comes from its spinner's current selection
	 * via toString, so every spinner must have an adapter with a selected item. The login entries
	 * append their signature and empty vcode and vdun after formatting.
	 */
	final void buildUrls() {
		urls.clear();
		// r=statuses/list 1
		urls.add(baseUrl + String.format(
				"r=statuses/list&kind=1&search=new&imei=000000000000000&machine=sdk&osver=2.3.3&ver=%s&network=3&channel=p154&wuid=&max_id=0&perpage=20 ",
				listKind1Spinner.getSelectedItem().toString()));

		// r=statuses/list 2
		urls.add(baseUrl + String.format(
				"r=statuses/list&kind=2&search=new&imei=000000000000000&machine=sdk&osver=2.3.3&ver=%s&network=3&channel=p154&wuid=&max_id=0&perpage=20 ",
				listKind2Spinner.getSelectedItem().toString()));

		// r=statuses/list 3
		urls.add(baseUrl + String.format(
				"r=statuses/list&kind=3&search=new&imei=000000000000000&machine=sdk&osver=2.3.3&ver=%s&network=3&channel=p154&wuid=&max_id=0&perpage=20 ",
				listKind3Spinner.getSelectedItem().toString()));

		// r=pictures/list
		urls.add(baseUrl + String.format("r=pictures/list&imei=000000000000000&network=3&channel=p154&ver=%s&id=27989",
				picturesSpinner.getSelectedItem().toString()));

		// r=statuses/list 0
		urls.add(baseUrl +
				String.format("r=statuses/list&kind=0&search=new&imei=000000000000000&machine=sdk&osver=2.3.3&ver=%s&network=3&channel=p154&wuid=&max_id=0&perpage=20 ",
						listKind0Spinner.getSelectedItem().toString()));

		// r=subject/detail
		urls.add(baseUrl + String.format("r=subject/detail&imei=000000000000000&network=3&channel=p154&wuid=&title=&ver=%s&subject_id=21439 ",
				subjectSpinner.getSelectedItem().toString()));

		// r=login/get 1
		urls.add(baseUrl + String.format("r=login/get&imei=000000000000000&network=3&channel=p154&ver=%s",
				login1Spinner.getSelectedItem().toString())
				+ "&signature=SIGNATURE_1_PLACEHOLDER&vcode=&vdun= ");

		// r=login/get 2
		urls.add(baseUrl + String.format("r=login/get&imei=000000000000000&network=3&channel=p154&ver=%s" ,
				login2Spinner.getSelectedItem().toString())
				+ "&signature=SIGNATURE_2_PLACEHOLDER&vcode=&vdun= ");

		// r=favorites/create add
		urls.add(baseUrl + String.format("r=favorites/create&imei=000000000000000&network=3&channel=p154&wuid=&cancel=0&ver=%s&id=27989 ",
				favoriteAddSpinner.getSelectedItem().toString()));

		// r=favorites/create remove
		urls.add(baseUrl + String.format("r=favorites/create&imei=000000000000000&network=3&channel=p154&wuid=&cancel=1&ver=%s&id=27989 ",
				favoriteRemoveSpinner.getSelectedItem().toString()));
	}

	/**
	 * Starts one RequestTask per URL in a loop without waiting, so responses may arrive in any
	 * order; that is why they are matched by tag. buildUrls must run first, and an empty list
	 * starts nothing.
	 */
	final void runRequests() {
		for (int i = 0; i < urls.size(); i++) {
			RequestTask task = new RequestTask(
					this, new ResultParser(getApplicationContext()));
			task.setListener(this);
			task.setTag(urls.get(i));
			TaskParams params = new TaskParams();
			params.put("url", urls.get(i));
			params.put("httpmethod", "GET");
			task.execute(new TaskParams[] { params });
		}
	}

	/**
	 * The order must match the urls indexes, because clearResults and the pass/fail mapping both
	 * rely on it.
	 */
	private void collectResultViews() {
		resultViews.clear();
		resultViews.add(result0View);
		resultViews.add(result1View);
		resultViews.add(result2View);
		resultViews.add(result3View);
		resultViews.add(result4View);
		resultViews.add(result5View);
		resultViews.add(result6View);
		resultViews.add(result7View);
		resultViews.add(result8View);
		resultViews.add(result9View);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_user);
		runButton = (Button) findViewById(R.id.btn_test_run);
		clearButton = (Button) findViewById(R.id.btn_test_clear);
		selectAllButton = (Button) findViewById(R.id.btn_test_select_all);

		result0View = (TextView) findViewById(R.id.tv_result_0);
		result1View = (TextView) findViewById(R.id.tv_result_1);
		result2View = (TextView) findViewById(R.id.tv_result_2);
		result3View = (TextView) findViewById(R.id.tv_result_3);
		result4View = (TextView) findViewById(R.id.tv_result_4);
		result5View = (TextView) findViewById(R.id.tv_result_5);
		result6View = (TextView) findViewById(R.id.tv_result_6);
		result7View = (TextView) findViewById(R.id.tv_result_7);
		result8View = (TextView) findViewById(R.id.tv_result_8);
		result9View = (TextView) findViewById(R.id.tv_result_9);

		listKind1Spinner = (Spinner) findViewById(R.id.sp_list_kind_1_version);
		listKind2Spinner = (Spinner) findViewById(R.id.sp_list_kind_2_version);
		listKind3Spinner = (Spinner) findViewById(R.id.sp_list_kind_3_version);
		picturesSpinner = (Spinner) findViewById(R.id.sp_pics_version);
		listKind0Spinner = (Spinner) findViewById(R.id.sp_list_kind_0_version);
		subjectSpinner = (Spinner) findViewById(R.id.sp_subject_version);
		login1Spinner = (Spinner) findViewById(R.id.sp_login_1_version);
		login2Spinner = (Spinner) findViewById(R.id.sp_login_2_version);
		favoriteAddSpinner = (Spinner) findViewById(R.id.sp_favorite_add_version);
		favoriteRemoveSpinner = (Spinner) findViewById(R.id.sp_favorite_remove_version);

		versionSpinner = (Spinner) findViewById(R.id.sp_version);

		// One adapter backs versionSpinner and all ten request spinners.
		versionAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, VERSIONS);
		versionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		versionSpinner.setAdapter(versionAdapter);
		versionSpinner
				.setOnItemSelectedListener(new VersionSelectListener(this));

		listKind1Spinner.setAdapter(versionAdapter);
		listKind2Spinner.setAdapter(versionAdapter);
		listKind3Spinner.setAdapter(versionAdapter);
		picturesSpinner.setAdapter(versionAdapter);
		listKind0Spinner.setAdapter(versionAdapter);
		subjectSpinner.setAdapter(versionAdapter);
		login1Spinner.setAdapter(versionAdapter);
		login2Spinner.setAdapter(versionAdapter);
		favoriteAddSpinner.setAdapter(versionAdapter);
		favoriteRemoveSpinner.setAdapter(versionAdapter);

		runButton.setOnClickListener(new RunClickListener(this));
		clearButton.setOnClickListener(new ClearClickListener(this));
		selectAllButton.setOnClickListener(new SelectAllClickListener(this));

		// Runs after every result view is found, so the list holds no nulls.
		collectResultViews();
		// Defaults every request to the newest listed version.
		setAllSelections(VERSIONS.length - 1);
	}

}
