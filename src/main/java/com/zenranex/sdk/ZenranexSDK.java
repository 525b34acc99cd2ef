package com.zenranex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenranex.billing.Billing;
import com.zenranex.sdk.common.AppWebURL;
import com.zenranex.sdk.common.LJCallbackListener;
import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJState;
import com.zenranex.sdk.common.LJURL;
import com.zenranex.sdk.server.BaseRequestTask;
import com.zenranex.sdk.server.HttpRequestResultListener;
import com.zenranex.sdk.server.LJStartInit;
import com.zenranex.sdk.util.AF;
import com.zenranex.sdk.util.HttpUtils;
import com.zenranex.sdk.util.LJLog;
import com.zenranex.sdk.util.SPUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel SDK: init, the register-free login of this device, logout, orders paid through the
 * billing service, the platform's pages and its floating button, role reports. Its events reach
 * the SdkListener with the codes 0/1 init, 2/4 login, 5/6 logout, 7/8 switch account, 9/10 pay.
 */
public class ZenranexSDK {
	/** What this SDK does itself; it has no exit flow of its own. */
	private static final List<String> SUPPORTED = Arrays.asList("init", "login", "logout", "switchAccount",
			"pay", "enterPlatform", "showToolBar", "hideToolBar", "createRole", "enterGame", "recordRoleInf");

	private Activity mActivity = null;
	private String mOrder = "";
	private TextView mToolBar = null;
	private boolean mToolBarShown = false;

	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	public void setSdkListener(SdkListener listener) {
		LJCallbackListener.setSdkListener(listener);
	}

	public boolean isFunctionSupported(String cmd) {
		return SUPPORTED.contains(cmd);
	}

	/**
	 * Its result comes through LJCallbackListener.finishInitProcess.
	 */
	public void init() {
		new LJStartInit(mActivity).doSDKInit(mActivity);
	}

	public void login() {
		requestLogin(2, 4);
	}

	public void logout() {
		requestLogout(5, 6, false);
	}

	public void switchAccount() {
		requestLogout(7, 8, true);
	}

	/**
	 * The exit flow this SDK lacks (isFunctionSupported("exit") is false): it only reports the exit.
	 */
	public void exit() {
		LJCallbackListener.onCallBack(11, "");
	}

	/**
	 * Opens the account centre, the page of type "1" that init loaded.
	 */
	public void enterPlatform() {
		String url = AppWebURL.getAppWebURL(mActivity, "1");
		if (url.length() > 0) {
			mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} else {
			LJLog.log(LJConstant.TAG, "no platform page loaded", 5);
		}
	}

	/**
	 * The server makes an order of the request's fields; the billing service is asked to pay it.
	 * Event 9 when it is paid, else 10; getOrder() is the order id ("" when no order was made).
	 */
	public void pay(Map<String, String> req) {
		final Activity activity = mActivity;
		mOrder = "";
		Map<String, String> fields = new HashMap<String, String>(req);
		fields.put("token", getSession());
		send(LJURL.GetOrder, LJConstant.GetOrderMethod, fields, new HttpRequestResultListener() {
			@Override
			public void onHttpRequestResult(Object result) {
				JSONObject rsp = parse(result);
				if (rsp.optInt("code") != LJConstant.SUCCESS) {
					LJCallbackListener.onCallBack(10, rsp.optString("msg"));
					return;
				}
				mOrder = rsp.optString("order");
				boolean paid = Billing.pay(activity, mOrder);
				LJCallbackListener.onCallBack(paid ? 9 : 10, mOrder);
			}
		});
	}

	/**
	 * A small floating button on the game's window, at align (LJConstant.FLAG_POSITION_*: V1-V4 for
	 * portrait and H1-H4 for landscape games name the same corners, top left, top right, bottom
	 * left, bottom right). Tapping it opens the account centre.
	 */
	public void showToolBar(int align) {
		if (mToolBar == null) {
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(Color.rgb(0x1E, 0x5A, 0xA8));
			mToolBar = new TextView(mActivity);
			mToolBar.setText("平台");
			mToolBar.setTextColor(Color.WHITE);
			mToolBar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			mToolBar.setGravity(Gravity.CENTER);
			mToolBar.setBackground(circle);
			mToolBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enterPlatform();
				}
			});
		}
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				mActivity.getResources().getDisplayMetrics());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(size, size,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		switch (align) {
		case LJConstant.FLAG_POSITION_V2:
		case LJConstant.FLAG_POSITION_H2:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			break;
		case LJConstant.FLAG_POSITION_V3:
		case LJConstant.FLAG_POSITION_H3:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			break;
		case LJConstant.FLAG_POSITION_V4:
		case LJConstant.FLAG_POSITION_H4:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			break;
		default:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			break;
		}
		WindowManager wm = mActivity.getWindowManager();
		if (mToolBarShown) {
			wm.updateViewLayout(mToolBar, lp);
		} else {
			wm.addView(mToolBar, lp);
			mToolBarShown = true;
		}
	}

	public void hideToolBar() {
		if (mToolBarShown) {
			mActivity.getWindowManager().removeView(mToolBar);
			mToolBarShown = false;
		}
	}

	public void createRole(Map<String, String> inf) {
		updateRole(inf);
	}

	public void enterGame(Map<String, String> inf) {
		updateRole(inf);
	}

	public void recordRoleInf(Map<String, String> inf) {
		updateRole(inf);
	}

	// Nothing of this SDK depends on the activity's lifecycle; the game forwards the calls all the
	// same.
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onRestart() {
	}

	public void destroy() {
		hideToolBar();
		LJCallbackListener.setSdkListener(null);
		mActivity = null;
	}

	/**
	 * The "channel" of assets/ljsdk.cfg, "" when there is none.
	 */
	public String getChannel() {
		return GameSDK.getChannelID();
	}

	public String getUserID() {
		return SPUtils.getString(mActivity, LJConstant.LJ_UID);
	}

	public String getSession() {
		return SPUtils.getString(mActivity, LJConstant.LJ_TOKEN);
	}

	public String getOrder() {
		return mOrder;
	}

	/**
	 * The register-free login of this device; refused before a successful init.
	 */
	private void requestLogin(final int success, final int failure) {
		if (LJState.getInstance().getState() != 1) {
			LJCallbackListener.onCallBack(failure, "not initialized");
			return;
		}
		final Activity activity = mActivity;
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("phoneInfo", AF.phoneInfo(activity));
		send(LJURL.NoRegisterLogin, LJConstant.NORegisterMethod, fields, new HttpRequestResultListener() {
			@Override
			public void onHttpRequestResult(Object result) {
				JSONObject rsp = parse(result);
				if (rsp.optInt("code") == LJConstant.SUCCESS) {
					SPUtils.saveString(activity, LJConstant.LJ_UID, rsp.optString("uid"));
					SPUtils.saveString(activity, LJConstant.LJ_TOKEN, rsp.optString("token"));
					LJCallbackListener.onCallBack(success, rsp.optString("uid"));
				} else {
					LJCallbackListener.onCallBack(failure, rsp.optString("msg"));
				}
			}
		});
	}

	/**
	 * Ends the session; with thenLogin a new login follows and reports success or failure.
	 */
	private void requestLogout(final int success, final int failure, final boolean thenLogin) {
		final Activity activity = mActivity;
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("token", getSession());
		send(LJURL.Logout, LJConstant.LogoutMethod, fields, new HttpRequestResultListener() {
			@Override
			public void onHttpRequestResult(Object result) {
				JSONObject rsp = parse(result);
				if (rsp.optInt("code") != LJConstant.SUCCESS) {
					LJCallbackListener.onCallBack(failure, rsp.optString("msg"));
					return;
				}
				SPUtils.saveString(activity, LJConstant.LJ_UID, "");
				SPUtils.saveString(activity, LJConstant.LJ_TOKEN, "");
				if (thenLogin) {
					requestLogin(success, failure);
				} else {
					LJCallbackListener.onCallBack(success, "");
				}
			}
		});
	}

	private void updateRole(Map<String, String> inf) {
		Map<String, String> fields = new HashMap<String, String>(inf);
		fields.put("token", getSession());
		send(LJURL.UpdateUserInfo, LJConstant.UpdateUserInfoMethod, fields, new HttpRequestResultListener() {
			@Override
			public void onHttpRequestResult(Object result) {
				LJLog.log(LJConstant.TAG, "role update: " + result, 3);
			}
		});
	}

	/**
	 * Posts method with fields to the account server's path, so the token shows in no address; the
	 * answer reaches listener on the main thread ("" when the request failed).
	 */
	private void send(final String path, String method, Map<String, String> fields,
			HttpRequestResultListener listener) {
		final JSONObject js = new JSONObject();
		try {
			js.put("version", LJConstant.VersionCode);
			js.put("method", method);
			for (Map.Entry<String, String> field : fields.entrySet()) {
				js.put(field.getKey(), field.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new BaseRequestTask(listener) {
			@Override
			protected Object doInBackground(Object... params) {
				return HttpUtils.doPost(groupAccountUrl(path, js.toString()));
			}
		}.execute();
	}

	private static JSONObject parse(Object result) {
		try {
			return new JSONObject(result.toString());
		} catch (JSONException e) {
			return new JSONObject();
		}
	}
}
