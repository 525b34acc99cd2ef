/*
 * Launch screen that reads the SDK config JSON and shows a special logo for one channel value
 * before opening the TCG activity. For that channel it waits 3000 ms, or 3 seconds, first; for any
 * other channel, or if reading or parsing the config throws, it opens TCG at once.
 */
package com.zenranex.tcg;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;

import com.zenranex.sdk.GameSDK;

import org.json.JSONObject;

public class splash extends Activity{
	
	private boolean isShowChannelLogo = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);//去除title
		setContentView(R.layout.splash_logo);//加载layout
		try {
			String configJson = GameSDK.readLJSdkConfig(this);
			JSONObject obj = new JSONObject(configJson);
			String currentChannel = obj.getString("channel");
			ImageView logoView = (ImageView) this
					.findViewById(R.id.imageView_woyoskylinelogo);
			Log.d("tcglog", "channel == " + currentChannel);
			if (currentChannel.equals("215000000")) {
				logoView.setImageResource(R.drawable.logo_tcg);
				isShowChannelLogo = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		showLogo();
	}
	
	private void showLogo() {
		// Both branches start TCG in a new task with no animation and then finish this activity,
		// so Back does not return to the splash screen.
		if (!isShowChannelLogo) {
			Intent mintent = new Intent(android.content.Intent.ACTION_MAIN);
			mintent.setClass(getApplication(), TCG.class);
			mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(mintent);
			this.finish();
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Intent mintent = new Intent(android.content.Intent.ACTION_MAIN);
					mintent.setClass(getApplication(), TCG.class);
					mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mintent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(mintent);
					splash.this.finish();
				}
			}, 3000L);
		}
	}
	
}
