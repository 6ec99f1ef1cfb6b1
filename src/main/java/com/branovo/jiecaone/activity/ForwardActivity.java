/*
 * Lets the user edit and send a repost of shared content, capped at 140 characters. onCreate reads
 * the text, image URL, content id and media type from the launching Intent, then wires the title
 * button, the text box, an emotion panel and a mention button. Emotion picks, and mentions
 * returned from FriendListActivity, are spliced into the text at the selection, and mWatcher trims
 * anything past 140 while updating the remaining-count label. Sending and mentioning need sign-in
 * first; if the user is signed out, the action re-runs from a listener posted to the main-thread
 * handler. A send calls forward, reports the repost with upload, and closes the screen.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.control.RequestTask;
import com.branovo.jiecaone.control.TaskParams;
import com.branovo.jiecaone.parser.MsgParser;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.Constants;
import com.branovo.jiecaone.utils.IAuthorizeListener;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.PinyinUtils;
import com.branovo.jiecaone.utils.Util;
import com.branovo.jiecaone.view.EmotionView;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.RejectedExecutionException;

public class ForwardActivity extends BaseActivity implements View.OnClickListener{
    
    private Button rightButtonForward; 
    private TextView leftTxt,centerButton;
    
    /**
     * The single text box; the emotion adapter, mWatcher, onActivityResult and the send path all
     * read or rewrite it.
     */
    private EditText mEditText;
    
    private EmotionView mEmotionView;    
    
    private ImageButton faceButton,atButton;
    
    /**
     * True means the next tap on the face button opens the emotion panel and hides the keyboard;
     * toFaceList flips it after each tap.
     */
    private boolean isFaceDiaplay = true;
    
    /**
     * Created with the activity on the main thread, so runnables posted here from sign-in
     * callbacks may touch views.
     */
    private Handler mHandler = new Handler();
        
    /**
     * Set once in initIntent: imgUrl and isGif go to forward, and mJCid goes into the upload
     * request.
     */
    private String shareContent, imgUrl, mJCid;
    
    private boolean isGif;
    
    /**
     * Replaces the current selection with "[str]". With "abc", the cursor at 2 and str "smile",
     * the result is "ab[smile]c" with the cursor at 9. If the result would pass 140 characters
     * nothing is inserted and only a toast is shown.
     */
    private EmotionView.EmotionAdapter mEmotionAdapter = new EmotionView.EmotionAdapter() {
        
        @Override
        public void doAction(int resid, String str) {
            
            int start = mEditText.getSelectionStart();
            int end = mEditText.getSelectionEnd();
            String preText = mEditText.getText().toString();
            String addText = "[" + str + "]";
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(preText, 0, start);
            sb.append(addText);
            sb.append(preText, end, preText.length());     
            if (sb.length() > 140) {
                Util.showToast(ForwardActivity.this, "最多只能输入140字！");
            }
            else {
                // Util.highlightContent styles the builder before setText; the SPANNABLE buffer
                // type keeps its spans in the box.
                Util.highlightContent(ForwardActivity.this, sb);
                mEditText.setText(sb, TextView.BufferType.SPANNABLE);
                // setText also fires mWatcher, which refreshes the remaining-count label for the
                // new text.
                mEditText.setSelection(start + addText.length());
            }
        }
    };
    
    /**
     * Only afterTextChanged acts. It runs for typing, pasting and every setText call in this
     * class, including the prefill in initIntent.
     */
    TextWatcher mWatcher = new TextWatcher() {
        
        int editStart; 
        int editEnd; 
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

            
        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = mEditText.getSelectionStart();
            editEnd = mEditText.getSelectionEnd();
            // Detached while deleting, so its own edits to s do not call it again; it is attached
            // again once trimming ends.
            mEditText.removeTextChangedListener(mWatcher);
            // Shows the limit toast once per change, however many characters have to go.
            boolean showOnce = true;
            // Trim the text back to 140 characters around the cursor
            while (s.toString().length() > 140) {
                if(showOnce) {
                    Util.showToast(ForwardActivity.this, "最多只能输入140字！");
                    showOnce = false;
                }
                // With the cursor at 0 the first character is removed. Otherwise each pass cuts
                // from one before the cursor and steps back. For example, 142 characters with the
                // cursor at 142 lose positions 141 and then 140, leaving 140 characters and the
                // cursor at 140.
                if (editStart == 0) {
                    s.delete(editStart, editStart + 1);
                }
                else {
                    s.delete(editStart - 1, editEnd);
                    editStart--;
                    editEnd--;
                }
            } 
            // Puts the cursor back where the deletions left it.
            mEditText.setSelection(editStart);
            mEditText.addTextChangedListener(mWatcher);
            // The label shows what is left: 100 characters give "40", and empty text gives "140".
            if (!TextUtils.isEmpty(s.toString())) {
                int i = s.toString().length();
                leftTxt.setText(String.valueOf(140 - i));
            }
            else {
                leftTxt.setText("140");
            }
        }
    };
    
    /**
     * initView must run before initListener and initIntent, which use its views. The watcher is
     * attached before initIntent sets the shared text, so the label and trimming cover the prefill
     * too. Keyboard calls do nothing until mInputMethodManager is set here. PinyinUtils is built
     * on a background thread and cleared in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forward);
        initView();
        initListener();
        initIntent();
        mInputMethodManager = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        mEmotionView = (EmotionView)findViewById(R.id.emotion_view);
        mEmotionView.initSkin();
        mEmotionView.setEmotionAdapter(mEmotionAdapter);
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                PinyinUtils.getInstance(ForwardActivity.this);
            }
        }).start();   
    }
    
    
    /**
     * Rebuilds the text from a plain string and highlights it again each time the screen returns,
     * such as after the friend list. This setText also runs mWatcher.
     */
    @Override
    protected void onResume() {
        
        super.onResume();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(mEditText.getText().toString());
        Util.highlightContent(this, sb);
        mEditText.setText(sb, TextView.BufferType.SPANNABLE);
    }


    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        // Clears the PinyinUtils data that onCreate's background thread loaded.
        PinyinUtils.getInstance(this).clear();
    }

    private void initView () {
        rightButtonForward = (Button) findViewById(R.id.title_right_btn);
        rightButtonForward.setText(R.string.send_weibo);
        centerButton = (TextView) findViewById(R.id.title_center_txt);
        centerButton.setText(R.string.share);
        mEditText = (EditText) findViewById(R.id.comment);
        leftTxt = (TextView) findViewById(R.id.textview);
        faceButton = (ImageButton) findViewById(R.id.button_face);
        atButton = (ImageButton) findViewById(R.id.button_at);
    }
    
    /**
     * The title button, text box, mention and face buttons all go through onClick. The touch
     * listener handles a finger-down on the text box directly.
     */
    private void initListener() {
        rightButtonForward.setOnClickListener(this);
        mEditText.addTextChangedListener(mWatcher);
        mEditText.setOnClickListener(this);
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger-down the emotion panel closes, the keyboard opens and the face icon is
                // restored. Returning false lets the EditText still take focus and place the
                // cursor.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    setEmotionViewVisibility(false);
                    setInputMethodVisibility(true);
                    faceButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_insert_face));
                }
                return false;
            }
        });
        atButton.setOnClickListener(this);
        faceButton.setOnClickListener(this);
    }
    
    /**
     * Calls setText on the shared text, so it must run after initListener for the limit to apply
     * to it.
     */
    private void initIntent(){
        Intent i = getIntent();
        shareContent = i.getStringExtra(Constants.SHARE_CONTENT);
        imgUrl = i.getStringExtra(Constants.SHARE_IMG_URL);
        mEditText.setText(shareContent);
        mJCid = i.getStringExtra(Constants.CONTENT_ID);
        // A missing MEDIA_TYPE extra defaults to TYPE_GIF, so the content counts as a GIF.
        isGif = Constants.TYPE_GIF == (i.getIntExtra(Constants.INTENT_MEDIA_TYPE, Constants.TYPE_GIF));
        
    }
    
    /**
     * GONE rather than INVISIBLE, so a closed panel takes no space. The null check covers calls
     * made before onCreate finds the view.
     */
    private void setEmotionViewVisibility(boolean visibility) {
        if (mEmotionView != null){
            mEmotionView.setVisibility(visibility ? View.VISIBLE : View.GONE);            
        }        
    }
    
    /**
     * Each case acts by view id. For the mention and send buttons when signed out, doAuthorize
     * starts sign-in with a prompt, and the registered listener's onAuthorized posts the same
     * action to mHandler so it runs on the main thread.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
        case R.id.button_face: 
            MobclickAgent.onEvent(this, "button_motion");
            toFaceList();       
            break;
        case R.id.button_at:
            MobclickAgent.onEvent(this, "button_@");    
            if (!isAuthorized()) {
                MobclickAgent.onEvent(this, "launch_login_from_at");
                doAuthorize(getResources().getString(R.string.login_to_find_more_forward));
                setOnAuthorizedListener(new IAuthorizeListener() {
                    
                    @Override
                    public void onAuthorized() {
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                toFriendList();
                            }
                        });
                    }
                    
                    @Override
                    public void onGotUserInfo() {
                    }
                });
            }
            else {
                toFriendList();
            }
            break;
        case R.id.title_right_btn:
            MobclickAgent.onEvent(this, "send_weibo");
            if (!isAuthorized()) {
                MobclickAgent.onEvent(this, "launch_login_from_forward");
                doAuthorize(getResources().getString(R.string.login_to_find_more_forward));
                setOnAuthorizedListener(new IAuthorizeListener() {
                    
                    @Override
                    public void onAuthorized() {
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                // The same check as when signed in: nothing is sent empty.
                                if (mEditText.getText().length() == 0) {
                                    Util.showToast(ForwardActivity.this, "发送内容不能为空！");
                                    return;
                                }
                                forward(mEditText.getText().toString(), imgUrl, isGif);
                                upload();
                                finish();
                            }
                        });
                    }
                    
                    @Override
                    public void onGotUserInfo() {
                    }
                });
            }
            else {
                // Sends only non-empty text. forward gets the text with the image URL and GIF
                // flag, upload then reports it, and finish closes the screen.
                if (mEditText.getText().length() == 0) {
                    Util.showToast(this, "发送内容不能为空！");
                }
                else {
                    forward(mEditText.getText().toString(), imgUrl, isGif);                   
                    upload();
                    finish();
                }
            }
            break;
        // Closes without sending.
        case R.id.title_left_btn:
            finish();
            break;
        // Same switch as the touch listener: panel closed, keyboard open, face icon restored.
        case R.id.comment: 
            setEmotionViewVisibility(false);
            setInputMethodVisibility(true);
            faceButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_insert_face));
            break;
        default:
            break;
        }
      
    }
    
    // Reports the repost to the app server
    private void upload(){
        // The query carries the device and channel values from the application object, the stored
        // user's uid and mJCid as id. The %d slot needs getNetwork to give an integer.
        String reqUrl = String.format("http://app.example/api/chastity.php?r=statuses/repost&imei=%s&network=%d&channel=%s&wuid=%s&id=%s", ((JiecaoApplication) getApplication()).getImei(), 
                ((JiecaoApplication) getApplication()).getNetwork(), ((JiecaoApplication) getApplication()).getChannel(), AccessTokenKeeper.readUserInfo(this).getUid(), mJCid);
        // RequestTask runs the GET with MsgParser. If the executor refuses it, the
        // RejectedExecutionException is only logged, and the caller still closes the screen.
        try {
            RequestTask task = new RequestTask(this, new MsgParser());
            TaskParams params = new TaskParams();
            params.put("url", reqUrl);
            params.put("httpmethod", "GET");
            task.execute(params);
        } catch (RejectedExecutionException e) {
            LogUtil.e("RequestTask", e.getMessage());
        }
    }
    
    /**
     * The AT_LIST request code lets onActivityResult know a mention came back.
     */
    private void toFriendList() {
        Intent i = new Intent(ForwardActivity.this, FriendListActivity.class);
        startActivityForResult(i, Constants.AT_LIST);
    }
    
    /**
     * When isFaceDiaplay is true, the panel opens, the icon turns to a keyboard and the keyboard
     * hides. When it is false, the reverse happens. The flag then flips, so taps alternate.
     */
    private void toFaceList() {
        setEmotionViewVisibility(isFaceDiaplay);            
        if (isFaceDiaplay) {
            faceButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_insert_keyboard));
        }
        else {
            faceButton.setImageDrawable(getResources().getDrawable(
                    R.drawable.btn_insert_face));
        }
        setInputMethodVisibility(!isFaceDiaplay);
        changeDiaplayFlag();
    }
    
    private void changeDiaplayFlag() {
        isFaceDiaplay = !isFaceDiaplay;
    }
    
    
    InputMethodManager mInputMethodManager;
    
    /**
     * Showing sets ALWAYS_VISIBLE with ADJUST_RESIZE so the layout shrinks above the keyboard.
     * Hiding acts only when the input method is active for mEditText.
     */
    void setInputMethodVisibility(boolean visibility) {
        if (mInputMethodManager != null && mEditText != null) {
            if (visibility) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);                
                mInputMethodManager.showSoftInput(mEditText, 0);
            }
            else {                
                if (mInputMethodManager.isActive(mEditText)) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    mInputMethodManager.hideSoftInputFromWindow(
                            mEditText.getWindowToken(), 0);
                }               
            }
        }        
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        // Request code AT_LIST matches toFriendList. Backing out of the friend list without a choice
        // gives null data, so nothing is inserted.
        if (requestCode == Constants.AT_LIST && data != null) {
            // Splices the returned "@name " over the selection, as the emotion adapter does. For
            // example, "hi" with the cursor at 2 becomes "hi@Ann ", with the cursor at 7.
            int start = mEditText.getSelectionStart();
            int end = mEditText.getSelectionEnd();
            String preTxt = mEditText.getText().toString();
            String addTxt = data.getStringExtra(Constants.FRIENDS_LIST);
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(preTxt, 0, start);
            sb.append(addTxt);
            sb.append(preTxt, end, preTxt.length());
            // No length check is made here. mWatcher trims anything past 140 characters when this
            // setText fires it, so the cursor is kept within the trimmed text.
            mEditText.setText(sb, TextView.BufferType.SPANNABLE);
            mEditText.setSelection(Math.min(start + addTxt.length(), mEditText.length()));
        }
    }

}
