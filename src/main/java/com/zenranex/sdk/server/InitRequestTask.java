/*
 * Sends the init request: execute must be given an InitReq as its first parameter, and its
 * phoneInfo goes into the JSON query sent by GET to the init path.
 */
package com.zenranex.sdk.server;

import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJURL;
import com.zenranex.sdk.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class InitRequestTask extends BaseRequestTask{

	public InitRequestTask(HttpRequestResultListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		InitReq req = (InitReq) params[0];
		// Stays "" when building the JSON fails, the same answer HttpUtils gives for a failed
		// request.
		String result = "";
		try {
			JSONObject js = new JSONObject();
			js.put("version", LJConstant.VersionCode);
			js.put("method", LJConstant.InitMethod);
			js.put("phoneInfo", req.phoneInfo);
			result = HttpUtils.doGet(groupAccountUrl(LJURL.Init, js.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
