package com.zenranex.sdk.common;

import android.content.Context;

import com.zenranex.sdk.server.BaseRequestTask;
import com.zenranex.sdk.server.HttpRequestResultListener;
import com.zenranex.sdk.util.HttpUtils;
import com.zenranex.sdk.util.SPUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The platform's web pages: the account server names the URL of each page type, which is saved for
 * later (type "1" is the account centre that ZenranexSDK.enterPlatform opens).
 */
public class AppWebURL {
	private static final String KEY_PREFIX = "lj_app_web_url_";

	public void loadAppWebURL(final Context ctx, final String type) {
		final JSONObject js = new JSONObject();
		try {
			js.put("version", LJConstant.VersionCode);
			js.put("method", LJConstant.AppWebSite);
			js.put("type", type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new BaseRequestTask(new HttpRequestResultListener() {
			@Override
			public void onHttpRequestResult(Object result) {
				try {
					JSONObject rsp = new JSONObject(result.toString());
					if (rsp.optInt("code") == LJConstant.SUCCESS) {
						SPUtils.saveString(ctx, KEY_PREFIX + type, rsp.optString("url"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}) {
			@Override
			protected Object doInBackground(Object... params) {
				return HttpUtils.doGet(groupAccountUrl(LJURL.AppWebSite, js.toString()));
			}
		}.execute();
	}

	/**
	 * The saved URL of the page type, or "" when none was loaded.
	 */
	public static String getAppWebURL(Context ctx, String type) {
		return SPUtils.getString(ctx, KEY_PREFIX + type);
	}
}
