/*
 * Turns a comment-list response into a JsonDataListTemplate of CommentInfo, copying the top-level
 * total, code, message and min_cid, then adding one CommentInfo for each entry of the "list"
 * array.
 */
package com.branovo.jiecaone.parser;

import android.content.Context;

import com.branovo.jiecaone.data.CommentInfo;
import com.branovo.jiecaone.data.JsonDataListTemplate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentInfoParser extends BaseParser {

	private Context mContext;

	/**
	 * Sets only this class's own mContext; the inherited BaseParser field stays null because the
	 * no-argument super constructor runs.
	 */
	public CommentInfoParser(Context context) {
		this.mContext = context;
	}

	@Override
	protected Object parse(String json) throws JSONException {
		JsonDataListTemplate<CommentInfo> jdList = new JsonDataListTemplate<CommentInfo>();
		JSONObject jobj = new JSONObject(json);
		jdList.setTotleCount(jobj.optInt("total"));
		jdList.setCode(jobj.optInt("code"));
		jdList.setMsg(jobj.optString("message"));
		jdList.setMin_cid(jobj.optInt("min_cid", -1));

		JSONArray jsonArr = jobj.optJSONArray("list");
		if (jsonArr != null) {
			for (int i = 0; i < jsonArr.length(); i++) {
				// An entry that is not a JSON object makes this cast throw ClassCastException,
				// which parse(InputStream) does not catch.
				JSONObject jsonObject = (JSONObject) jsonArr.opt(i);

				CommentInfo commentInfo = new CommentInfo();

				commentInfo.setCid(jsonObject.optInt("cid"));
				commentInfo.setWuid(jsonObject.optString("wuid"));
				commentInfo.setNick(jsonObject.optString("nick"));
				commentInfo.setAvatar(jsonObject.optString("avatar"));
				commentInfo.setTime(jsonObject.optLong("time"));
				commentInfo.setContent(jsonObject.optString("content"));

				jdList.addDataList(commentInfo);
			}
		}
		return jdList;
	}
}
