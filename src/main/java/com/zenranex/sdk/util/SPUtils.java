/*
 * Keeps the SDK's strings in the app-private "ljsdk" preferences file; saveString uses apply,
 * which writes to disk in the background, yet getString sees the new value at once.
 */
package com.zenranex.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SPUtils {
	private static final String FILE_NAME = "ljsdk";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	public static void saveString(Context ctx, String key, String value) {
		prefs(ctx).edit().putString(key, value).apply();
	}

	/**
	 * Returns "" when nothing is saved under key.
	 */
	public static String getString(Context ctx, String key) {
		return prefs(ctx).getString(key, "");
	}
}
