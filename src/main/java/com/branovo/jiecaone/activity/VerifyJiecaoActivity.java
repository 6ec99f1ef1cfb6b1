/*
 * Runs a review screen that shows fetched posts one at a time and lets the user vote on each one.
 * loadData starts an HttpTask for a page of items, and its result comes back to onTaskFinished,
 * which stores the list, records the last item's id as maxId and calls showNextItem. A click on a
 * vote button disables the buttons, sends the verdict through a second HttpTask, and marks the id
 * in VerifyHistory. One second later the handler shows the next item, or fetches a new page once
 * every item in the current one has been shown. Both tasks report to this activity as listener,
 * and their type strings tell them apart.
 */
package com.branovo.jiecaone.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnevio.v4.adapter.JiecaoListAdapter;
import com.ralnevio.v4.model.Jiecao;
import com.ralnevio.v4.model.JiecaoListResponse;
import com.ralnevio.v4.model.VerifyResponse;
import com.ralnevio.v4.network.NetworkType;
import com.ralnevio.v4.network.NetworkUtil;
import com.ralnevio.v4.parser.JiecaoListParser;
import com.ralnevio.v4.parser.VerifyParser;
import com.ralnevio.v4.task.HttpTask;
import com.ralnevio.v4.task.TaskCallback;
import com.ralnevio.v4.task.TaskParams;
import com.ralnevio.v4.task.TaskResult;
import com.ralnevio.v4.util.LogUtil;
import com.ralnevio.v4.util.ToastUtil;
import com.ralnevio.v4.util.UiUtil;
import com.ralnevio.v4.util.UrlBuilder;
import com.ralnevio.v4.util.VerifyHistory;
import com.branovo.jiecaone.R;
import com.branovo.jiecaone.view.MoveWithPressTextView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the three vote buttons and as the callback for both HTTP tasks.
 */
public class VerifyJiecaoActivity extends BaseActivity implements View.OnClickListener, TaskCallback {
	private ImageView disagreeIcon;
	private Animation listAnimation;
	private ListView listView;
	private JiecaoListAdapter adapter;
	private TextView titleText;
	private HttpTask requestTask;
	private HttpTask verifyTask;
	private int praiseCount;
	private int disagreeCount;
	private TextView praiseText;
	private TextView reportText;
	private TextView disagreeText;
	private View praiseButton;
	private View reportButton;
	private View disagreeButton;
	private View loadingView;
	private View emptyView;
	private View contentView;
	private ImageView praiseIcon;
	private ImageView reportIcon;
	/**
	 * Starts from VerifyHistory in onCreate, then becomes the id of the last item of each loaded
	 * page, and is sent as the offset of the next list request.
	 */
	int maxId=0;
	/**
	 * Position in items of the next item to show; showNextItem reads it and then advances it, so
	 * after items[0] is shown it holds 1.
	 */
	int currentIndex;
	/**
	 * Id of the item on screen, sent with each verdict; it stays empty until the first item is
	 * shown.
	 */
	private String currentId="";
	List<Jiecao> items = null;
	// holds the single item currently shown in the list
	List<Jiecao> currentItems = new ArrayList<Jiecao>(1);
	/**
	 * Passed both to the list URL and to the adapter's constructor.
	 */
	String requestStatus = "wait";
	/**
	 * Runs the delayed step that follows each vote; onDestroy clears its queue.
	 */
	private Handler handler = new Handler();
	/**
	 * Starts at 1 and is increased just before each follow-up page request.
	 */
	int pageNumber = 1;
	/**
	 * Uses the server's message, or the default success text when that message is empty, but only
	 * for status 200; any other status gets the retry-later text and the message is ignored.
	 */
	private void showResultToast(TaskResult result, String message) {
        if(result.statusCode == 200) {
            ToastUtil.show(this,TextUtils.isEmpty(message)?getString(R.string.alert_post_success):message);
        }
        else {
            ToastUtil.show(this,R.string.alert_pls_try_again_laterr);
        }
    }
	/**
	 * Shows the loading view, hides the list and disables the vote buttons until onTaskFinished
	 * handles the answer; offsetId goes into the URL with device details read from the
	 * application.
	 */
	final void loadData(int offsetId) {
		loadingView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.INVISIBLE);
		disagreeButton.setEnabled(false);
        praiseButton.setEnabled(false);
        reportButton.setEnabled(false);
		try {
			String url=UrlBuilder.buildListUrl(1,requestStatus,
					((JiecaoApplication)getApplication()).getImei(),((JiecaoApplication)getApplication()).getDeviceModel(),
					((JiecaoApplication)getApplication()).getSystemVersion(),((JiecaoApplication)getApplication()).getVersion(),
					((JiecaoApplication)getApplication()).getNetworkType(),((JiecaoApplication)getApplication()).getChannel(),
					((JiecaoApplication)getApplication()).getWuid(),offsetId,"",10,
					((JiecaoApplication)getApplication()).getUserId(),pageNumber);
			// Any earlier list task is cancelled before a new one replaces it in requestTask.
			if(requestTask!=null){
				LogUtil.debug("mReqDataTask.cancel(true)");
				requestTask.cancel(true);
			}
			requestTask=new HttpTask(this, new JiecaoListParser(
	        		VerifyJiecaoActivity.this.getApplicationContext()));
			requestTask.setListener(this);
			// onTaskFinished compares this string without regard to case to route the result, so
			// both places must agree.
			requestTask.setType("TYPE_REQUEST_DATA");
			TaskParams params = new TaskParams();
			params.put("url", url);
			params.put("httpmethod", "GET");
			requestTask.execute(new TaskParams[] { params });
		} catch (Exception e) {
			LogUtil.error("VerifyJiecaoActivity", e.toString());
		}
	}

	// result: 0 = disagree, 1 = praise, 3 = report
	private void sendVerify(int result){
		// The URL carries currentId, so the shown item must be set before a verdict is sent.
		try {
			String url=String.format("http://api.app.example/api/chastity.php?r=love/create&imei=%s&network=%d&channel=%s&wuid=%s&id=%s&result=%d&ver=%s",
					((JiecaoApplication)getApplication()).getImei(),
					((JiecaoApplication)getApplication()).getNetworkType(),((JiecaoApplication)getApplication()).getChannel(),
					((JiecaoApplication)getApplication()).getWuid(),currentId,result,((JiecaoApplication)getApplication()).getVersion());
			
			// Cancels a previous verdict task still held in verifyTask before starting the new
			// one.
			if(verifyTask!=null){
				LogUtil.debug("mVerifyJiecaoTask.cancel(true)");
				verifyTask.cancel(true);
			}
			verifyTask=new HttpTask(this, new VerifyParser(
	        		VerifyJiecaoActivity.this.getApplicationContext()));
			verifyTask.setListener(this);
			verifyTask.setType("TYPE_VERIFY_JIECAO");
			TaskParams params = new TaskParams();
			params.put("url", url);
			params.put("httpmethod", "GET");
			verifyTask.execute(new TaskParams[] { params });
		} catch (Exception e) {
			LogUtil.error("VerifyJiecaoActivity", e.toString());
		}
	}
	/**
	 * The three vote buttons start disabled here and are only enabled by showNextItem.
	 */
	private void initViews(){
		findViewById(R.id.ivWriteJiecao).setVisibility(View.GONE);
		contentView=findViewById(R.id.content_scroll);
		loadingView=findViewById(R.id.loading_layout);
		emptyView=findViewById(R.id.empty_layout);
		// Tapping the empty view retries with an offset 10 above maxId, so a maxId of 40 requests
		// from 50.
		emptyView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadData(maxId+10);
			}
		});
		listView=(ListView)findViewById(R.id.lvAllJiecao);
		listAnimation=AnimationUtils.loadAnimation(this, R.anim.item_appear1);
		praiseIcon=(ImageView)findViewById(R.id.ivPraise);
		disagreeIcon=(ImageView)findViewById(R.id.ivDisagree);
		reportIcon=(ImageView)findViewById(R.id.ivReport);
		titleText=(TextView)findViewById(R.id.tvTitle);
		// The fixed resource number is passed to UiUtil as given.
		UiUtil.setThemeBackground(getApplicationContext(), titleText, 2130771993);
		titleText.setText(R.string.audit_jiecao);
		praiseText=(TextView)findViewById(R.id.tvPraiseNum);
		reportText=(TextView)findViewById(R.id.tvReportNum);
		praiseButton=(View)findViewById(R.id.llPraise);
		praiseButton.setEnabled(false);
		praiseButton.setOnClickListener(this);
		disagreeText=(TextView)findViewById(R.id.tvDisagreeNum);
		disagreeButton=(View)findViewById(R.id.llDisagree);
		disagreeButton.setEnabled(false);
		disagreeButton.setOnClickListener(this);
		reportButton=(View)findViewById(R.id.llReport);
		reportButton.setOnClickListener(this);
		reportButton.setEnabled(false);
	}
	/**
	 * Needs items to hold an element at currentIndex. Puts that item into slot 0 of currentItems,
	 * restores the unvoted labels, colour and icons, and copies the item's counts so a vote can
	 * show the count plus one: an up count of 7 becomes 8.
	 */
	final void showNextItem() {
		praiseButton.setEnabled(true);
        disagreeButton.setEnabled(true);
        reportButton.setEnabled(true);
		Jiecao jiecao=items.get(currentIndex++);
		// set(0) only works because onCreate added a null placeholder.
		currentItems.set(0, jiecao);
		currentId=jiecao.getId();
		LogUtil.info("devtag", currentId);
		praiseCount=jiecao.getUpCount();
		disagreeCount=jiecao.getDownCount();
		praiseText.setText("顶");
		disagreeText.setText("踩");
		reportText.setText("举报");
		praiseText.setTextColor(getResources().getColor(R.color.main_theme_textcolor));
		disagreeIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item3Bg));
		praiseIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item1Bg));
		reportIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item5Bg));
        // Animates the list each time a new item replaces the old one.
        listView.startAnimation(listAnimation);
		adapter.setItems(currentItems);
		listView.setAdapter(adapter);
	}
	@Override
	public void onClick(View v) {
		int id=v.getId();
		// With no network, only a toast appears; the buttons and the current item stay as they
		// are.
		if(NetworkUtil.getNetworkType(getApplicationContext()) == NetworkType.NOTHING) {
            Toast.makeText(this,getResources().getString(R.string.alert_pls_try_again_laterr),Toast.LENGTH_SHORT).show();
        }
        else {
        	// Disabling all three first prevents a second verdict on the same item before the next
        	// item appears.
        	praiseButton.setEnabled(false);
            disagreeButton.setEnabled(false);
            reportButton.setEnabled(false);
            MoveWithPressTextView animation = new MoveWithPressTextView();
            // Each branch sends its code, switches that button's icon to the voted look, animates
            // it and logs an analytics event.
            if(id==R.id.llDisagree){
    			sendVerify(0);
            	disagreeIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item4Bg));
            	disagreeIcon.clearAnimation();
                disagreeIcon.startAnimation(animation);
                // Only the on-screen count changes; the new value is not written back to the item.
                disagreeCount ++;
                disagreeText.setText(""+disagreeCount);
                MobclickAgent.onEvent(this, "button_shenhe", "cai"); 
            }
            else if(id==R.id.llPraise){
            	sendVerify(1);
            	praiseIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item2Bg));
            	praiseIcon.clearAnimation();
                praiseIcon.startAnimation(animation);
                praiseCount ++;
                praiseText.setText(""+praiseCount);
                praiseText.setTextColor(getResources().getColor(R.color.main_theme_textcolor1));
                MobclickAgent.onEvent(this, "button_shenhe", "zan"); 
            }
            else if(id==R.id.llReport){
            	sendVerify(3);
            	reportIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item6Bg));
            	reportIcon.clearAnimation();
                reportIcon.startAnimation(animation);
                // Reporting only changes the label; there is no report count to increase.
                reportText.setText("已举报");
                MobclickAgent.onEvent(this, "button_shenhe", "jubao"); 
            }
            // currentId is parsed as an integer for the history, so a non-empty id must be
            // numeric.
            if(!TextUtils.isEmpty(currentId)){
            	VerifyHistory.getInstance(getApplicationContext()).markVerified(Integer.valueOf(currentId));
            }
            // The one-second delay leaves the vote animation and the new count on screen before
            // the item changes.
            handler.postDelayed(new Runnable(){
       	         public void run() {
       	        	// The next page is fetched once every item of this one has been shown, since
       	        	// it replaces the list.
       	        	if(currentIndex>=items.size()){
       	        		pageNumber++;
       	        		loadData(maxId);
       	        	} else {
       	        		showNextItem();
       	        	}
       	         }
       	    }, 1000);
        }

        
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab_item);
		initViews();
		adapter=new JiecaoListAdapter(this, 1, requestStatus);
		adapter.setVerifyMode(true);
		// The null entry is the slot that showNextItem overwrites.
		currentItems.add(null);
		// Resumes from the highest id the history has recorded, so items already reviewed are not
		// requested again.
		maxId=VerifyHistory.getInstance(getApplicationContext()).getMaxId();
		LogUtil.info("devtag", "oncreate maxid = "+maxId);
		loadData(maxId);
		// The adapter is bound here while the first request is still running, and showNextItem
		// binds it again when data arrives.
		listView.setAdapter(adapter);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A verdict's pending next item must not touch this closed screen.
		handler.removeCallbacksAndMessages(null);
	}
	@Override
	public void onTaskFinished(TaskResult result) {
		HttpTask task = (HttpTask) result.task;
		if (task.getType().equalsIgnoreCase("TYPE_REQUEST_DATA")) {
			// The counts are cleared before any branch, and showNextItem loads the new item's
			// counts if there is one.
			praiseCount = 0;
			disagreeCount = 0;
			loadingView.setVisibility(View.GONE);
			if (result.data != null) {
				JiecaoListResponse response = (JiecaoListResponse) result.data;
				// Code 1 means the server refused the list; its message is shown and the list
				// stays hidden from loadData.
				if (response.getCode() == 1) {
					showResultToast(result, response.getMessage());
					return;
				} else {
					items = response.getList();
					// With nothing left to review, the screen returns to the unvoted look and the
					// buttons stay disabled, so only a new request can continue.
					if(items.size()==0){
						UiUtil.showToast(this, "已无待审核节操！");
						praiseText.setText("顶");
						disagreeText.setText("踩");
						reportText.setText("举报");
						praiseText.setTextColor(getResources().getColor(R.color.main_theme_textcolor));
						disagreeIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item3Bg));
						praiseIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item1Bg));
						reportIcon.setImageResource(UiUtil.getAttrResourceId(getApplicationContext(), R.attr.item5Bg));
						disagreeButton.setEnabled(false);
						praiseButton.setEnabled(false);
						reportButton.setEnabled(false);
						return;
					}
					// The last item's id becomes the next offset: ids 31 to 40 give 40, which the
					// next loadData(maxId) sends; the id must be numeric.
					maxId=Integer.valueOf(items.get(items.size()-1).getId());
					LogUtil.debug("devtag", "maxid = "+maxId);
					currentIndex = 0;
					showNextItem();
					listView.setVisibility(View.VISIBLE);
				}
			} else {
				// With no parsed data, the empty view offers a retry tap and the toast text
				// depends on the status code.
				emptyView.setVisibility(View.VISIBLE);
				showResultToast(result, null);
			}
			// Reached after a good page or missing data, and restores the plain labels in both
			// cases.
			praiseText.setText("顶");
			disagreeText.setText("踩");
			reportText.setText("举报");
		}
		else if(task.getType().equalsIgnoreCase("TYPE_VERIFY_JIECAO")){
			if(result.data != null) {
                VerifyResponse response = (VerifyResponse) result.data;
            }
            else {
                showResultToast(result, null);
            }
		}

	}
}
