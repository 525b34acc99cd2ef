package com.zenranex.sdk.server;

import org.json.JSONException;
import org.json.JSONObject;

public class BindRsp {
	public int code = 0;
	public String msg = "";

	/**
	 * An empty or malformed answer leaves code 0, a failed bind.
	 */
	public void parse(String result) {
		try {
			JSONObject js = new JSONObject(result);
			code = js.optInt("code", 0);
			msg = js.optString("msg");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
