/*
 * Adapter for a comment list. Each row comes from the inherited mDataList and shows the
 * commenter's avatar cut to rounded corners under a mask overlay, plus the nickname, the comment
 * text and a formatted time. The adapter also builds a footer whose text, colours and click
 * behaviour depend on whether the host BaseActivity is authorized. Signed-out users get a
 * clickable prompt that logs an analytics event and starts authorization; signed-in users get a
 * visible progress indicator. The constructor's context must be a BaseActivity.
 */
package com.branovo.jiecaone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.activity.BaseActivity;
import com.branovo.jiecaone.control.image.ILoadImgCallback;
import com.branovo.jiecaone.control.image.ImageLoader;
import com.branovo.jiecaone.data.CommentInfo;
import com.branovo.jiecaone.utils.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentListAdapter extends ListAdapter<CommentInfo> {
    private ViewHolder mHolder;
    private BaseActivity mContext;

    private View mFooterView; // footer view
    private View mFooterLayout;
    private TextView footerTv;
    // 进度条footer
    private View mFooterProgress;

    // 默认头像图片
    private Bitmap mDefaultPic;

    public CommentListAdapter(Context context) {
        super(context);
        // The cast throws ClassCastException when the context is not a BaseActivity.
        mContext = (BaseActivity) context;
        // The default avatar is decoded once per adapter and passed to every avatar load as the
        // placeholder.
        mDefaultPic = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.default_avatar);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
    	// Any non-null convertView is assumed to have come from createView and to carry a
    	// ViewHolder tag.
    	if (convertView == null) {
            convertView = createView();
        }

        mHolder = (ViewHolder) convertView.getTag();

        CommentInfo item = mDataList.get(position);

        ImageLoader.getInstance(mContext).load(item.getAvatar(), mHolder.icon,
                        ImageLoader.TYPE_BIG_PIC, mDefaultPic,
                        new ILoadImgCallback() {

                            public void imageLoaded(Bitmap bitmap,
                                    ImageView imageView,boolean isLoaded) {
                                // The loaded bitmap is cut to rounded corners using the portrait
                                // width, height and corner radius from dimension resources. It
                                // becomes the view's background, and the mask drawable is set as
                                // the image on top of it.
                                Bitmap portraitBmp = Util.roundedBitmap(
                                        bitmap,
										mContext.getResources().getDimensionPixelSize(R.dimen.user_info_portrait_width),
										mContext.getResources().getDimensionPixelSize(R.dimen.user_info_portrait_height),
										mContext.getResources().getDimensionPixelSize(R.dimen.user_info_portrait_round));
                                imageView.setBackgroundDrawable(new BitmapDrawable(
                                        portraitBmp));
                                imageView.setImageResource(R.drawable.head_portrait_mask);
                            }

                            public void onLoading(int per) {

                            }
                        }, null, null);
        mHolder.userName.setText(item.getNick());
        mHolder.content.setText(item.getContent());
        // The timestamp is in seconds and is multiplied into milliseconds for Date. The 1000L
        // keeps the product a long, so a value such as 2,000,000 seconds becomes 2,000,000,000 ms
        // without int overflow.
        mHolder.commentTime.setText(Util.formatDate(mContext, new Date(1000L * item.getTime())));
        return convertView;
    }

    @Override
    protected List<CommentInfo> createList() {
        return new ArrayList<CommentInfo>();
    }

    /**
     * Inflates a new footer on every call and overwrites the footer fields, so getmFooterProgress
     * returns the progress view of the latest footer. Authorization is checked only at call time,
     * so an existing footer does not change if the user signs in later.
     */
    public View getFooterView() {
        mFooterView = LayoutInflater.from(mContext).inflate(
                R.layout.comment_footer, null);
        mFooterProgress = mFooterView.findViewById(R.id.footer_progress);
        mFooterLayout = mFooterView.findViewById(R.id.rl_comment_footer);
        footerTv = (TextView) mFooterView.findViewById(R.id.footer_txt);
        if (!mContext.isAuthorized()) {
            // INVISIBLE hides the spinner but keeps its space in the footer layout.
            mFooterProgress.setVisibility(View.INVISIBLE);
            footerTv.setText("\u66f4\u591a\u8282\u64cd\u788e\u4e86\u6ee1\u5730\u7684\u8bc4\u8bba");
            footerTv.setTextColor(mContext.getResources().getColor(R.color.white_text));
            mFooterLayout.setBackgroundResource(R.drawable.selector_comment_send_button);
            mFooterLayout.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View view) {
                    // The analytics event is recorded before the login flow starts. The prompt
                    // passed to doAuthorize comes from string resources.
                    MobclickAgent.onEvent(mContext, "laucn_login_from_more_commets");
                    mContext.doAuthorize(mContext.getResources().getString(R.string.login_to_find_more_comment));
                }
            });
        } else {
            // The signed-in branch sets no click listener and shows the progress indicator
            // instead.
            footerTv.setText("\u66f4\u591a");
            footerTv.setTextColor(mContext.getResources().getColor(R.color.black_text));
            mFooterProgress.setVisibility(View.VISIBLE);
        }

        return mFooterView;
    }

    private class ViewHolder {
        TextView userName;
        ImageView icon;
        TextView content;
        TextView commentTime;
    }

    private View createView() {
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.comment_item, null);
        ViewHolder holder = new ViewHolder();
        holder.icon = (ImageView) v.findViewById(R.id.thume_img);
        holder.userName = (TextView) v.findViewById(R.id.user_name);
        holder.content = (TextView) v.findViewById(R.id.content);
        holder.commentTime = (TextView) v.findViewById(R.id.commendtime);

        v.setTag(holder);
        return v;
    }

    /**
     * Gives callers the current footer's progress view so they can show or hide it. The setter
     * only swaps the reference and does not change the inflated footer.
     */
    public View getmFooterProgress() {
        return mFooterProgress;
    }

    public void setmFooterProgress(View mFooterProgress) {
        this.mFooterProgress = mFooterProgress;
    }

}
