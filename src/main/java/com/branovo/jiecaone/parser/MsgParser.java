/*
 * Reduces a response to a RetMsg holding its "code" (0 when absent) as the status and its
 * "message" text.
 */
package com.branovo.jiecaone.parser;

import com.branovo.jiecaone.data.RetMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgParser extends BaseParser {

	public MsgParser() {
	}

	@Override
	protected Object parse(String json) throws JSONException {
		RetMsg msg = new RetMsg();
		JSONObject jobj = new JSONObject(json);
		msg.setStatus(jobj.optInt("code", 0));
		msg.setMsg(jobj.optString("message"));
		return msg;
	}
}
