package com.zenranex.sdk.common;

import com.zenranex.sdk.SdkListener;

/**
 * Holds the game's SdkListener and hands the SDK's events to it.
 */
public class LJCallbackListener {
	private static SdkListener sListener = null;

	public static void setSdkListener(SdkListener listener) {
		sListener = listener;
	}

	public static void onCallBack(int cmdType, String cmdData) {
		if (sListener != null) {
			sListener.onCallBack(cmdType, cmdData);
		}
	}

	/**
	 * code 1 (LJConstant.SUCCESS) is event 0, init succeeded; any other code is event 1.
	 */
	public static void finishInitProcess(int code) {
		if (code == LJConstant.SUCCESS) {
			onCallBack(0, "init success");
		} else {
			onCallBack(1, "init failed");
		}
	}
}
