/*
 * Receives a BaseRequestTask's result on the main thread, after doInBackground returns.
 */
package com.zenranex.sdk.server;

public interface HttpRequestResultListener {
	void onHttpRequestResult(Object result);
}
