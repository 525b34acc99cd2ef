package com.zenranex.sdk;

/**
 * Receives the channel SDK's events: 0/1 init, 2/4 login, 5/6 logout, 7/8 switch account,
 * 9/10 pay, 11 exit.
 */
public interface SdkListener {
	void onCallBack(int cmdType, String cmdData);
}
