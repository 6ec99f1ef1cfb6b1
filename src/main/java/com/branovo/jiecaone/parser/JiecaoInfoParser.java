/*
 * Turns a post-list response into a JsonDataListTemplate of JiecaoInfo. It copies the top-level
 * code, message, total and paging id, then adds one JiecaoInfo for each object in the "list"
 * array, carrying its text, author, picture, GIF, counts and ad fields.
 */
package com.branovo.jiecaone.parser;

import android.content.Context;

import com.branovo.jiecaone.data.JiecaoInfo;
import com.branovo.jiecaone.data.JsonDataListTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JiecaoInfoParser extends BaseParser {

	private Context mContext;

	public JiecaoInfoParser(Context context) {
		this.mContext = context;
	}

	@Override
	protected Object parse(String json) throws JSONException {
		JsonDataListTemplate<JiecaoInfo> jdList = new JsonDataListTemplate<JiecaoInfo>();
		JSONObject jobj = new JSONObject(json);
		jdList.setCode(jobj.optInt("code"));
		jdList.setMsg(jobj.optString("message"));
		jdList.setTotleCount(jobj.optInt("total"));
		// Reads the key "min_id", not "min_cid", and defaults to Integer.MAX_VALUE when it is
		// absent, unlike CommentInfoParser's default of -1.
		jdList.setMin_cid(jobj.optInt("min_id" , Integer.MAX_VALUE));

		JSONArray jsonArr = jobj.optJSONArray("list");
		// A missing or non-array "list" leaves the data list empty, but the header fields are
		// still returned.
		if (jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArr.opt(i);

				JiecaoInfo jiecaoInfo = new JiecaoInfo();

				// The id is kept as a string; through optString and optInt, absent string fields
				// become empty strings and absent numbers become 0.
				jiecaoInfo.setJcid(jsonObject.optString("id"));
				jiecaoInfo.setWuid(jsonObject.optString("wuid"));
				jiecaoInfo.setNick(jsonObject.optString("nick"));
				jiecaoInfo.setTime(jsonObject.optLong("time"));
				jiecaoInfo.setContent(jsonObject.optString("content"));
				jiecaoInfo.setPic_url(jsonObject.optString("pic_url"));
				jiecaoInfo.setGif_flag(jsonObject.optInt("gif_flag"));
				jiecaoInfo.setGif_cover(jsonObject.optString("gif_cover"));
				jiecaoInfo.setTmpl(jsonObject.optString("tmpl"));
				jiecaoInfo.setPic_width(jsonObject.optInt("pic_width"));
				jiecaoInfo.setPic_height(jsonObject.optInt("pic_height"));
				jiecaoInfo.setReposts_count(jsonObject.optInt("reposts_count"));
				jiecaoInfo.setComments_count(jsonObject.optInt("comments_count"));
				jiecaoInfo.setType(jsonObject.optInt("type"));
				jiecaoInfo.setAd_title(jsonObject.optString("ad_title"));
				jiecaoInfo.setAd_url(jsonObject.optString("ad_url"));
				jiecaoInfo.setAd_btn(jsonObject.optString("ad_btn"));

				jdList.addDataList(jiecaoInfo);
			}
		}
		return jdList;
	}
}
