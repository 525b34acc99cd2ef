package com.zenranex.sdk.util;

import android.util.Log;

public class LJLog {
	/**
	 * level is android.util.Log's priority, e.g. 3 = Log.DEBUG.
	 */
	public static void log(String tag, String msg, int level) {
		Log.println(level, tag, msg);
	}
}
