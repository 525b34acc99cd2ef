/*
 * Builds a JSON query naming the app's package and installed version code, sends it by GET in the
 * background through BaseRequestTask, and on the main thread shows a dialog when the server
 * answers with the success code and a non-empty url. The singleton keeps no state between calls,
 * so each startCheck makes its own request and may open its own dialog.
 */
package com.zenranex.sdk.server;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJURL;
import com.zenranex.sdk.util.HttpUtils;
import com.zenranex.sdk.util.LJLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the account server for a newer version of the app; when there is one, a dialog offers its
 * download URL.
 */
public class CheckAppUpdate {
	private static final CheckAppUpdate instance = new CheckAppUpdate();

	public static CheckAppUpdate getInstance() {
		return instance;
	}

	public void startCheck(final Context ctx) {
		// Stays 0 when the package manager does not find the app's own package name, so the server
		// is then told version 0.
		int versionCode = 0;
		try {
			versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		final JSONObject js = new JSONObject();
		try {
			js.put("version", LJConstant.VersionCode);
			js.put("method", LJConstant.UpdateMethod);
			js.put("package", ctx.getPackageName());
			js.put("appversion", versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new BaseRequestTask(new HttpRequestResultListener() {
			@Override
			public void onHttpRequestResult(Object result) {
				try {
					JSONObject rsp = new JSONObject(result.toString());
					String url = rsp.optString("url");
					// A failed request yields "", which JSONObject rejects, so that case lands in
					// the catch and is only logged; a success code with an empty url shows
					// nothing.
					if (rsp.optInt("code") == LJConstant.SUCCESS && url.length() > 0) {
						showUpdateDialog(ctx, url);
					}
				} catch (JSONException e) {
					LJLog.log(LJConstant.TAG, "update check failed: " + result, 5);
				}
			}
		}) {
			@Override
			protected Object doInBackground(Object... params) {
				return HttpUtils.doGet(groupAccountUrl(LJURL.CheckUpdate, js.toString()));
			}
		}.execute();
	}

	private void showUpdateDialog(final Context ctx, final String url) {
		new AlertDialog.Builder(ctx)
			.setTitle("发现新版本")
			.setMessage(url)
			.setPositiveButton("下载", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			})
			.setNegativeButton("取消", null)
			.show();
	}
}
