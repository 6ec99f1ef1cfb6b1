/*
 * Settings screen with rows for linking or unlinking an account, about, clearing the image cache,
 * feedback, the version label, an update check and a test screen. Authorization comes from
 * BaseActivity through isAuthorized, doAuthorize and cancelAuthorize. The account label is set in
 * onResume and again when onAuthorizedListener hears that user info has arrived. Each update-check
 * click sets UmengUpdateAgent options and routes the result to updateListener, which turns status
 * codes into toasts or an update dialog.
 */
package com.branovo.jiecaone.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.sendsuggestion.SendSuggestionActivity;
import com.branovo.jiecaone.utils.AccessTokenKeeper;
import com.branovo.jiecaone.utils.DialogUtils;
import com.branovo.jiecaone.utils.FileUtil;
import com.branovo.jiecaone.utils.IAuthorizeListener;
import com.branovo.jiecaone.utils.LogUtil;
import com.branovo.jiecaone.utils.UserInfo;
import com.branovo.jiecaone.utils.Util;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

public class SetActivity extends BaseActivity {

    /**
     * Shows either the unbound text or the bound text followed by the stored user name.
     */
    private TextView tv_sina;
    private View layout_sina;
    /**
     * Created along with the activity on the main thread, so work posted from onGotUserInfo runs
     * on the UI thread whatever thread makes that call.
     */
    private Handler mHandler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set);

        // Registered with BaseActivity so its authorization flow reports back through
        // onGotUserInfo.
        authListener = new onAuthorizedListener();
        super.setOnAuthorizedListener(authListener);

        ((TextView) (findViewById(R.id.title_center_txt))).setText(R.string.title_more);
        findViewById(R.id.left_layout).setVisibility(View.GONE);
        findViewById(R.id.right_layout).setVisibility(View.GONE);

        tv_sina = (TextView) findViewById(R.id.tv_sina);
        layout_sina = findViewById(R.id.layout_sina);
        layout_sina.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The account row toggles. When linked it asks before unlinking through
                // showIfLogout; otherwise it starts authorization with a prompt message.
                if (isAuthorized()) {
                    MobclickAgent.onEvent(SetActivity.this, "unbind_weibo");
                    showIfLogout();
                } else {
                    MobclickAgent.onEvent(SetActivity.this, "launch_login_from_more_bind");
                    doAuthorize(getResources().getString(R.string.login_to_find_more_set));
                }
            }
        });
        findViewById(R.id.layout_about_us).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SetActivity.this, "about_us");
                startActivity(new Intent(SetActivity.this, AboutActivity.class));
            }
        });
        // The cache row shows only if the .imageCache folder under the app cache directory exists
        // when the screen is created. The check is not repeated after clearing, so the row stays
        // visible.
        final File cachePath = new File(getCacheDir().getPath() + "/.imageCache");
        View cacheLayout = findViewById(R.id.layout_cache);
        if (cachePath.exists()) {
            cacheLayout.setVisibility(View.VISIBLE);
            cacheLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FileUtil.deleteDirectory(cachePath);
                    DialogUtils.showToast(SetActivity.this, R.string.set_cache_tip);
                }
            });
        } else {
            cacheLayout.setVisibility(View.GONE);
        }

        findViewById(R.id.layout_feedback).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // 意见反馈
                MobclickAgent.onEvent(SetActivity.this, "feedback");
                // The feedback screen is styled through a static init call before it is launched.
                SendSuggestionActivity.init(R.color.default_bg,
                        R.drawable.toolbar_bg, R.drawable.btn_toolbar, "", true);

                Intent intent = new Intent(SetActivity.this, SendSuggestionActivity.class);
                startActivity(intent);
            }
        });

        ((TextView) findViewById(R.id.tv_version)).setText(getString(R.string.set_version,
                Util.getVersionName(this, SetActivity.class)));
        // Auto popup is off so the result comes only through updateListener.
        // setUpdateOnlyWifi(false) lets the check run on mobile data. These are static agent
        // settings and stay in effect after the click.
        findViewById(R.id.layout_update).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(SetActivity.this, "check_update");
                // 检查更新
                UmengUpdateAgent.setUpdateOnlyWifi(false);
                UmengUpdateAgent.setUpdateAutoPopup(false);
                UmengUpdateAgent.setUpdateListener(updateListener);

                UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {
                    @Override
                    public void OnDownloadEnd(int result) {

                    }

                });
                // The update request uses the parent activity as its context, as the update dialog
                // in updateListener does.
                UmengUpdateAgent.update(SetActivity.this.getParent());
                Toast.makeText(SetActivity.this, getResources().getString(R.string.check_update), Toast.LENGTH_SHORT).show();

            }
        });
        findViewById(R.id.layout_test).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(SetActivity.this, TestActivity.class);
                startActivity(i);
            }
        });
    }

    /**
     * Maps the agent's status codes as labelled: 0 opens the update dialog and 1, 2 and 3 show
     * toasts. Any other code does nothing.
     */
    UmengUpdateListener updateListener = new UmengUpdateListener() {
        @Override
        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
            switch (updateStatus) {
            case 0: // has update
                LogUtil.i("--->", "callback result");
                UmengUpdateAgent.showUpdateDialog(SetActivity.this.getParent(), updateInfo);
                break;
            case 1: // has no update
                Toast.makeText(SetActivity.this, getResources().getString(R.string.already_newest), Toast.LENGTH_SHORT).show();
                break;
            case 2: // none wifi
                Toast.makeText(SetActivity.this, getResources().getString(R.string.only_wifi), Toast.LENGTH_SHORT).show();
                break;
            case 3: // time out
                Toast.makeText(SetActivity.this, getResources().getString(R.string.out_of_time), Toast.LENGTH_SHORT).show();
                break;
            }
        }
    };

    private onAuthorizedListener authListener;

    /**
     * Only onGotUserInfo acts; onAuthorized is empty, so the label changes once user info is
     * available, not at authorization itself.
     */
    private class onAuthorizedListener implements IAuthorizeListener {

        public onAuthorizedListener() {

        }

        @Override
        public void onAuthorized() {

        }

        @Override
        public void onGotUserInfo() {
            // Re-checks authorization, then posts a job that reads the stored user info and sets
            // the label.
            if (isAuthorized()) {

                mHandler.post(new Runnable() {
                    public void run() {
                        UserInfo info = AccessTokenKeeper.readUserInfo(SetActivity.this);
                        tv_sina.setText(getResources().getString(R.string.set_sina_already_bind) + "  " + info.getUserName());
                    }
                });
            }

        }
    }

    /**
     * Refreshing on every resume picks up account changes made while this screen was in the
     * background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isAuthorized()) {
            UserInfo info = AccessTokenKeeper.readUserInfo(this);
            tv_sina.setText(getResources().getString(R.string.set_sina_already_bind) + "  " + info.getUserName());
        } else {
            tv_sina.setText(R.string.set_sina_unbind);
        }
    }

    /**
     * Only the positive button unlinks. It calls cancelAuthorize and resets the label directly,
     * because showing the dialog does not trigger onResume.
     */
    private void showIfLogout() {
        Dialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.system_prompt))
                .setMessage(getResources().getString(R.string.confirm_to_unbind)).setIcon(R.drawable.icon)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 确定
                        cancelAuthorize();
                        tv_sina.setText(R.string.set_sina_unbind);
                    }
                }).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

                    // Does nothing; the dialog closes itself.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        alertDialog.show();
    }
}
