package com.zenranex.comm;

import android.app.Activity;

/**
 * The game's base activity. Loading the class loads the game's native half, which implements the
 * native methods of com.zenranex.sdk.GameSDK.
 */
public class MyActivity extends Activity {
	static {
		System.loadLibrary("game");
	}
}
