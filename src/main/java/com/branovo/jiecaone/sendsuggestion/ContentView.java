/*
 * Builds the feedback screen entirely in code. It has a title bar with back and send buttons and a
 * centered heading, a vertical block below it holding the suggestion box and a single-line contact
 * box, and a tip pinned to the bottom. Backgrounds and the tip text are read from
 * SendSuggestionActivity's static fields at construction, so SendSuggestionActivity.init must run
 * before the view is built for its values to apply. The buttons and edit boxes are package-visible
 * fields so the activity can attach listeners and read or fill the text.
 */
package com.branovo.jiecaone.sendsuggestion;

import android.content.Context;
import android.text.InputFilter;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.utils.EnvUtil;

class ContentView extends RelativeLayout {
    /**
     * Fixed view id given to the title bar, so the edit block can be placed below it with the
     * BELOW rule.
     */
    private static int TITLE_RL_ID = 332457;
    /**
     * Back and send buttons; SendSuggestionActivity.onClick tells them apart by comparing the
     * clicked view with these fields.
     */
    Button mIvBack;
    Button mBtnCommit;
    EditText mEtSuggestion;
    EditText mEtContact;

    public ContentView(Context c) {
        super(c);

        // 父布局
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.setLayoutParams(fllp);

        // The value is read here at construction, so a later init call does not restyle a view
        // that already exists.
        this.setBackgroundResource(SendSuggestionActivity.gBgResId);

        // 顶部title
        RelativeLayout rlTitle = new RelativeLayout(c);
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rlTitle.setLayoutParams(rllp);
        rlTitle.setBackgroundResource(SendSuggestionActivity.gTopBgResId);
        rlTitle.setId(TITLE_RL_ID);
        this.addView(rlTitle);

        // 返回按钮
        mIvBack = new Button(c);
        RelativeLayout.LayoutParams rllp1 = new RelativeLayout.LayoutParams(
                EnvUtil.px(c, 60), LayoutParams.WRAP_CONTENT);
        // Vertically centered and left-aligned by default, so the button sits at the left edge of
        // the title bar.
        rllp1.addRule(RelativeLayout.CENTER_VERTICAL);
        rllp1.setMargins(EnvUtil.px(c, 10), 0, 0, 0);
        mIvBack.setLayoutParams(rllp1);
        mIvBack.setClickable(true);
        mIvBack.setText(R.string.back);
        mIvBack.setTextSize(15);
        mIvBack.setTextColor(getResources().getColor(R.color.white_text));
        mIvBack.setBackgroundResource(SendSuggestionActivity.gBackBtnResId);
        rlTitle.addView(mIvBack);

        // 提交按钮
        mBtnCommit = new Button(c);
        RelativeLayout.LayoutParams rllp2 = new RelativeLayout.LayoutParams(
                EnvUtil.px(c, 60), LayoutParams.WRAP_CONTENT);
        rllp2.addRule(RelativeLayout.CENTER_VERTICAL);
        // ALIGN_PARENT_RIGHT puts the send button at the opposite end from back; both buttons use
        // the same background resource.
        rllp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rllp2.setMargins(0, 0, EnvUtil.px(c, 10), 0);

        mBtnCommit.setLayoutParams(rllp2);
        mBtnCommit.setClickable(true);
        mBtnCommit.setText("发送");
        mBtnCommit.setTextSize(15);
        mBtnCommit
                .setTextColor(getResources().getColor(R.color.white_text));
        mBtnCommit.setBackgroundResource(SendSuggestionActivity.gBackBtnResId);
        rlTitle.addView(mBtnCommit);

        // 标题
        TextView tv = new TextView(c);
        RelativeLayout.LayoutParams rllp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Centered in the whole title bar, so the heading sits between the two buttons.
        rllp3.addRule(RelativeLayout.CENTER_IN_PARENT);
        tv.setLayoutParams(rllp3);
        tv.setText("意见反馈");
        tv.setTextColor(getResources().getColor(R.color.white_text));

        tv.setTextSize(20);
        rlTitle.addView(tv);

        // 内容区域框
        LinearLayout lLEdit = new LinearLayout(c);
        RelativeLayout.LayoutParams rllp4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Depends on TITLE_RL_ID; without that id on rlTitle, the block would overlap the title
        // bar at the top.
        rllp4.addRule(RelativeLayout.BELOW, TITLE_RL_ID);
        lLEdit.setLayoutParams(rllp4);
        lLEdit.setOrientation(LinearLayout.VERTICAL);
        lLEdit.setPadding(EnvUtil.px(c, 10), EnvUtil.px(c, 10),
                EnvUtil.px(c, 10), EnvUtil.px(c, 10));
        this.addView(lLEdit);

        // 输入内容
        mEtSuggestion = new EditText(c);
        LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                EnvUtil.px(c, 200));
        lllp.weight = 0.76f;

        mEtSuggestion.setLayoutParams(lllp);
        mEtSuggestion.setGravity(Gravity.TOP);
        mEtSuggestion.setHint("字数限制200个字");
        InputFilter[] ifs = new InputFilter[1];
        // Caps the suggestion at 200 characters, matching the hint text; the activity itself only
        // rejects an empty suggestion.
        ifs[0] = new InputFilter.LengthFilter(200);
        mEtSuggestion.setFilters(ifs);
        mEtSuggestion.setTextSize(16f);
        lLEdit.addView(mEtSuggestion);

        // 联系方式
        mEtContact = new EditText(c);
        LinearLayout.LayoutParams lllp1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        mEtContact.setLayoutParams(lllp1);
        mEtContact.setHint("联系方式：填写手机或者邮箱接收反馈信息");
        InputFilter[] ifs1 = new InputFilter[1];
        // Caps the contact at 50 characters on one line; SendSuggestionActivity.refresh restores
        // its saved value.
        ifs1[0] = new InputFilter.LengthFilter(50);
        mEtContact.setFilters(ifs1);
        mEtContact.setMaxLines(1);
        mEtContact.setSingleLine();
        mEtContact.setTextSize(14);
        lLEdit.addView(mEtContact);

        // 底部信息
        TextView tvTip = new TextView(c);
        RelativeLayout.LayoutParams rllp5 = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Pinned to the bottom of the screen independently of the edit block, and shows the gTip
        // text.
        rllp5.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tvTip.setLayoutParams(rllp5);
        tvTip.setPadding(EnvUtil.px(c, 5), EnvUtil.px(c, 5),
                EnvUtil.px(c, 5), EnvUtil.px(c, 5));
        tvTip.setText(SendSuggestionActivity.gTip);

        this.addView(tvTip);
    }
}
