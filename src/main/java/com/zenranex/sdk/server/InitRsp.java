/*
 * Reads the init answer's code and its three verify levels; in a well-formed answer a missing
 * level leaves "" and a missing code gives 0.
 */
package com.zenranex.sdk.server;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRsp {
	public int code = 0;
	public String loginverifylevel = "";
	public String regverifylevel = "";
	public String quickloginverifylevel = "";

	/**
	 * An empty or malformed answer leaves code 0, a failed init.
	 */
	public void parse(String result) {
		try {
			JSONObject js = new JSONObject(result);
			code = js.optInt("code", 0);
			loginverifylevel = js.optString("loginverifylevel");
			regverifylevel = js.optString("regverifylevel");
			quickloginverifylevel = js.optString("quickloginverifylevel");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
