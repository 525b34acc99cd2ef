package com.zenranex.sdk.server;

import android.os.AsyncTask;

import com.zenranex.sdk.common.GlobalData;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A request to the account server: doInBackground sends it, and its result reaches the listener on
 * the main thread.
 */
public abstract class BaseRequestTask extends AsyncTask<Object, Void, Object> {
	private HttpRequestResultListener listener;

	public BaseRequestTask(HttpRequestResultListener listener) {
		this.listener = listener;
	}

	/**
	 * The account server's URL of path, with the request's JSON as the "data" query parameter.
	 */
	protected String groupAccountUrl(String path, String json) {
		try {
			return GlobalData.getInstance().getURL() + path + "?data=" + URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (listener != null) {
			listener.onHttpRequestResult(result);
		}
	}
}
