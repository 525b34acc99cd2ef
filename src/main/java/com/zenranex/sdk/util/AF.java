package com.zenranex.sdk.util;

import android.app.Activity;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

public class AF {
	/**
	 * This device's info as a JSON string; the account server knows a device by it.
	 */
	public static String phoneInfo(Activity activity) {
		JSONObject js = new JSONObject();
		try {
			js.put("deviceid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			js.put("brand", Build.MANUFACTURER);
			js.put("model", Build.MODEL);
			js.put("package", activity.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return js.toString();
	}
}
