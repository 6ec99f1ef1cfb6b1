/*
 * Adapter for the friend list that shows each friend's nickname and highlights part of it when
 * search match results are present. Match results are kept in a separate list that callers fill
 * with addMatchList and empty with clearMatchList or clear. getItemView pairs each match with the
 * friend at the same position, so the two lists must stay in the same order and length while
 * matches are present.
 */
package com.branovo.jiecaone.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovo.jiecaone.R;
import com.branovo.jiecaone.data.FriendsInfo;
import com.branovo.jiecaone.utils.PinyinUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends ListAdapter<FriendsInfo> {
    private List<PinyinUtils.MatchedResult> matchResultList;
    private ViewHolder mHolder;
    private Context mContext;

    public FriendListAdapter(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public int getCount() {
        // Returns 0 while the data list is null, instead of throwing.
        return mDataList == null ? 0 : mDataList.size();
    }

    public void clearMatchList() {
        if (matchResultList != null) {
            matchResultList.clear();
        }
    }

    /**
     * The match list is created on first use, and later calls append to it, so callers clear it
     * before adding a new set of results.
     */
    public void addMatchList(List<PinyinUtils.MatchedResult> match) {
        if (matchResultList == null) {
            matchResultList = new ArrayList<PinyinUtils.MatchedResult>();
        }
        matchResultList.addAll(match);
    }

    @Override
    public void clear() {
        // Clears both lists, so highlights from a previous search are not applied to new data.
        super.clear();
        if (matchResultList != null) {
            matchResultList.clear();
        }
    }

    /**
     * Returns a new empty list and leaves matchResultList unchanged.
     */
    public List<PinyinUtils.MatchedResult> createMatchList() {
        return new ArrayList<PinyinUtils.MatchedResult>();
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = createView();
        }
        mHolder = (ViewHolder) convertView.getTag();

        // With no match results, the plain nickname is shown. Otherwise the range from start to
        // end, inclusive, is coloured. The +1 is needed because the span end is exclusive: start 0
        // and end 2 colour the first three characters.
        if (matchResultList == null || matchResultList.size() == 0) {
            mHolder.name.setText(mDataList.get(position).getNick());
        } else {
            // 高亮显示匹配到的部分
            int highLightColor = mContext.getResources().getColor(R.color.search_highlight_text);
            SpannableString builder = new SpannableString(mDataList.get(position).getNick());
            builder.setSpan(new ForegroundColorSpan(highLightColor),
                    matchResultList.get(position).start,
                    matchResultList.get(position).end + 1,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The SPANNABLE buffer type keeps the colour span on the text the view stores.
            mHolder.name.setText(builder, TextView.BufferType.SPANNABLE);
        }

        return convertView;
    }

    @Override
    protected List<FriendsInfo> createList() {
        return new ArrayList<FriendsInfo>();
    }

    private class ViewHolder {
        TextView name;

    }

    private View createView() {
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.friendslist_item, null);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) v.findViewById(R.id.user_name);
        v.setTag(holder);
        return v;
    }
}
