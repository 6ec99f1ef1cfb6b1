/*
 * Splash screen that starts push messaging once, and on every resume refreshes user details when
 * authorized and starts a thread that waits 2 s before opening HomeActivity. onPause interrupts
 * that thread, which ends the wait with no navigation. After a Back press isShow is false, so a
 * wait that still completes finishes the splash without opening the home screen.
 */
package com.branovo.jiecaone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.Util;

public class SplashScreen extends BaseActivity {

    private static final String tag = "SplashScreen";

    private boolean isShow=true;
    /** The 2 s wait of the current resume; a pause stops it and the next resume starts anew. */
    private Thread thread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.splashscreen);   
        // Runs once per creation, not on each resume.
        Util.startPushMessage(SplashScreen.this);
        
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAuthorized()) {
            LogUtil.i("tanqian", "每次启动，如果已经注册需要获取一下用户信息");
            getUserInfoDetails(AccessTokenKeeper.readUserInfo(this).getUid(),
                    AccessTokenKeeper.readAccessToken(this));
        
        }
        thread = new Thread() {

            @Override
            public void run() {
                try {
                    // An interrupt during this sleep lands in the empty catch, so the thread exits
                    // without opening or finishing anything.
                    sleep(2000);
                    // 启动页上按过返回键则不再进入首页
                    if (isShow) {
                        Intent intent = new Intent(SplashScreen.this, HomeActivity.class);
                        startActivity(intent);
                        SplashScreen.this.finish();
                    } else {
                        SplashScreen.this.finish();
                    }
                } catch (InterruptedException e) {

                }
            }

        };
        thread.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        thread.interrupt();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                isShow=false;
                SplashScreen.this.finish();
                
                return true;
            }
           
        }
        // Every key event is consumed here, so none reaches the default handling.
        return true;
    }

}
