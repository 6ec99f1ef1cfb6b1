/*
 * Returns only the "pushmessage" string of a JSON response, or an empty string when that key is
 * absent.
 */
package com.branovo.jiecaone.parser;

import org.json.JSONException;
import org.json.JSONObject;

public class PushmessageParser extends BaseParser {


	public PushmessageParser() {
	}

	@Override
	protected Object parse(String json) throws JSONException {
		JSONObject jobj = new JSONObject(json);
		String msg = jobj.optString("pushmessage"); 
		return msg;
	}
}
