/*
 * Binds a mobile number to the account behind a token in the background. It builds a JSON body
 * from a BindReq using method code 4, posts it through groupAccountUrl to the bind endpoint, and
 * returns the reply parsed into a BindRsp.
 */
package com.zenranex.sdk.server;

import android.util.Log;

import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJURL;
import com.zenranex.sdk.util.HttpUtils;

import tv.miroro.recordsdk.utils.Md5Hasher;

import org.json.JSONException;
import org.json.JSONObject;

public class BindRequestTask extends BaseRequestTask{

	public BindRequestTask(HttpRequestResultListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(Object... params) {
		BindRsp rsp = new BindRsp();
		// execute must receive a BindReq as its first argument; any other type throws a
		// ClassCastException here.
		BindReq req  =(BindReq) params[0];
		JSONObject js = new JSONObject();
		try {
			js.put("version", LJConstant.VersionCode);
			js.put("method", LJConstant.BindMethod);
			js.put("token", req.token);
			js.put("bind", req.MobileNo);
			js.put("randomnum", req.randomnum);
			js.put("resetpassword", "true");
	 
			// Only the MD5 hex digest of the password goes into the body, not the plain text.
			js.put("password", Md5Hasher.md5Hex(req.password));
			// posted, and only the endpoint is logged: the request carries the token and password hash
			String result = HttpUtils.doPost(groupAccountUrl(LJURL.BindMobile,js.toString()));
			Log.d("TAG", LJURL.BindMobile);
			rsp.parse(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// If building the JSON throws, this BindRsp is returned without any parsed reply.
		return rsp;
	}
}
