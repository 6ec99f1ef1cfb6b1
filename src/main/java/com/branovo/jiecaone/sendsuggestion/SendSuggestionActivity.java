/*
 * Shows a feedback screen, checks the input and connectivity, and posts the suggestion with device
 * details on a background thread. Static fields set through init, setGetCfg and setGetAddition
 * configure every later instance. init supplies backgrounds, tip text and whether to close after
 * success, and the two callbacks supply extra config and addition strings that are read at send
 * time. onCreate builds ContentView, wires both buttons to onClick and refills the contact box
 * from shared preferences. onClick saves the contact and, when the suggestion is non-empty and a
 * network is available, calls sendSuggestion, which reports the result with a Toast on the UI
 * thread.
 */
package com.branovo.jiecaone.sendsuggestion;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.branovo.jiecaone.activity.JiecaoApplication;
import com.branovo.jiecaone.utils.DlgUtility;
import com.branovo.jiecaone.utils.EnvUtil;
import com.branovo.jiecaone.utils.NetworkUtil;
import com.branovo.jiecaone.utils.Util;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class SendSuggestionActivity extends Activity implements View.OnClickListener {
    public static final String PD = "jc";
    /**
     * Resource ids that ContentView reads at construction; they stay -1 until init is called.
     */
    static int gBgResId = -1;
    static int gTopBgResId = -1;
    static int gBackBtnResId = -1;
    static String gTip = "论坛地址和\n官方微博";

    // 指示发送意见成功后的行为
    static boolean gFinishWhenDone = true;

    private ContentView mCv;
    /**
     * Optional callbacks: when gGetCfg is unset the config sent is an empty string, and when
     * mGetAddition is unset no addition field is sent.
     */
    private static GetCfg gGetCfg = null;
    private static GetAddition mGetAddition;

    public interface GetCfg {
        public String getCfgStr();
    }

    public interface GetAddition {
        public String getAddition();
    }

    /**
     * Unlike the initial value of gFinishWhenDone, this form passes false, so the screen stays
     * open after a successful send.
     */
    @Deprecated
    public static void init(int bgResId, int topBgResId, int backBtnResId,
                            String tip) {
        init(bgResId, topBgResId, backBtnResId, tip, false);
    }

    public static void init(int bgResId, int topBgResId, int backBtnResId,
                            String tip, boolean finishWhenDone) {
        gBgResId = bgResId;
        gTopBgResId = topBgResId;
        gBackBtnResId = backBtnResId;
        gTip = tip;

        gFinishWhenDone = finishWhenDone;
    }

    public static void setGetCfg(GetCfg getCfg) {
        SendSuggestionActivity.gGetCfg = getCfg;
    }

    public static void setGetAddition(GetAddition getAddition) {
        mGetAddition = getAddition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 初始化组件view和参数
        mCv = new ContentView(this);
        setContentView(mCv);

        // 注册listener
        mCv.mIvBack.setOnClickListener(this);
        mCv.mBtnCommit.setOnClickListener(this);

        // 刷新界面
        refresh();
    }

    public void onClick(View view) {
        if (view == mCv.mIvBack) {
            this.finish();
        } else if (view == mCv.mBtnCommit) {
            SharedPreferences sp = getSharedPreferences(Constants.SPNAME,
                    MODE_PRIVATE);

            String suggestion;
            String contact;

            suggestion = mCv.mEtSuggestion.getText().toString();
            contact = mCv.mEtContact.getText().toString();

            // The contact and the save flag are stored before the suggestion is checked, so even a
            // rejected empty submission remembers the contact, and refresh restores it next time.
            sp.edit().putString(Constants.SPKEY_STR_CONTACT, contact)
                    .commit();
            sp.edit().putBoolean(Constants.SPKEY_BOOLEAN_SAVE_CONTACT, true)
                    .commit();

            // Checks run in this order: empty text, airplane mode, then no network; the request
            // starts only when all of them pass.
            if (suggestion.length() == 0) {
                Toast.makeText(this, "请输入文字", Toast.LENGTH_SHORT).show();
            } else {
                if (NetworkUtil.isAirplaneModeOn(this)) {
                    DlgUtility.showMsgDlg(this, "提示", "飞行模式，无法联网。");
                } else if (!NetworkUtil.networkAvailible(this)) {
                    DlgUtility.showMsgDlg(this, "提示", "无可用网络，请检查系统设置。");
                } else {
                    Toast.makeText(this, "正在发送", Toast.LENGTH_SHORT).show();
                    sendSuggestion(contact, suggestion);
                }
            }

        }
    }

    /**
     * 发请求并展示发送结果
     *
     * @param contact    联系方式，没有可传null，其他情况不能为null
     * @param suggestion 处理方法：外面判空。长度的表现是按照当前界面的输入框里的长度
     */
    private void sendSuggestion(String contact, String suggestion) {
        HashMap<String, String> getArgs = new HashMap<String, String>();

        getArgs.put("pd", PD);
        // Only "pd" goes into getArgs, which is passed to NetworkUtil.sendHttp alongside the URL;
        // every other field travels in the form-encoded body.
        String config_file = gGetCfg == null ? "" : gGetCfg.getCfgStr();
        String ver = Util.getVersionName(this, SendSuggestionActivity.class);
        String device = Build.MODEL;
        String sysVersion = Build.VERSION.RELEASE;
        String uid = EnvUtil.getIMEI(this);

        // These throws happen on the UI thread inside onClick and are not caught; they fire for an
        // empty suggestion, a null config string from gGetCfg, or an empty IMEI.
        if (suggestion == null || suggestion.length() == 0) {
            throw new IllegalArgumentException();
        }
        if (contact == null || contact.length() == 0) {
            contact = "";
        }
        if (config_file == null) {
            throw new IllegalArgumentException();
        }
        if (uid == null || uid.length() == 0) {
            throw new IllegalArgumentException();
        }

        byte[] bodyBytes = new byte[0];
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("pd", PD));
        qparams.add(new BasicNameValuePair("pt", "5010"));
        qparams.add(new BasicNameValuePair("pid", ((JiecaoApplication)getApplication()).getChannel()));
        qparams.add(new BasicNameValuePair("pv", ver));
        qparams.add(new BasicNameValuePair("sv", sysVersion));
        qparams.add(new BasicNameValuePair("device", device));
        qparams.add(new BasicNameValuePair("uid", uid));
        qparams.add(new BasicNameValuePair("content", suggestion));
        if(null != mGetAddition) {
            qparams.add(new BasicNameValuePair("addition", mGetAddition.getAddition()));
        }
        qparams.add(new BasicNameValuePair("contact", contact));
        qparams.add(new BasicNameValuePair("config", config_file));
        // Encodes the pairs as a form body in insertion order, for example pd=jc&pt=5010&..., with
        // the values percent-encoded as UTF-8.
        String s = URLEncodedUtils.format(qparams, "UTF-8");
        // If the byte conversion fails, the body stays the empty array set above.
        try {
            bodyBytes = s.getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] postData = bodyBytes;

        // The application context is used for the Toasts, so they can still show after finish. The
        // request runs on a new thread, and the result is posted back with runOnUiThread.
        final Context app = getApplicationContext();
        new Thread() {
            public void run() {
                final NetworkUtil.HttpResponse hr = NetworkUtil.sendHttp(app, Constants.URL, getArgs, postData);

                // 因为在Thread中运行，不能直接调用Toast，所以交给UI线程去执行
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only HTTP 200 counts as success; any other code shows the failure
                        // message and leaves the screen open.
                        if (hr.code == HttpURLConnection.HTTP_OK) {
                            Toast.makeText(app, "意见发送成功", Toast.LENGTH_SHORT).show();
                            if (gFinishWhenDone) {
                                finish();
                            }
                        } else {
                            Toast.makeText(app, "意见发送失败，请检查网络设置", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Fills the contact box from the saved value when the save flag is set, and otherwise clears
     * it; onClick sets the flag to true on every press of send.
     */
    private void refresh() {
        SharedPreferences sp = getSharedPreferences(Constants.SPNAME,
                MODE_PRIVATE);
        String contact = sp.getString(Constants.SPKEY_STR_CONTACT, "");
        boolean save = sp.getBoolean(Constants.SPKEY_BOOLEAN_SAVE_CONTACT,
                false);
        if (save) {
            mCv.mEtContact.setText(contact);
        } else {
            mCv.mEtContact.setText("");
        }
    }
}
