/*
 * Unity player activity that hands every activity result to MiroRoRecord after the Unity
 * superclass has handled it.
 */
package tv.miroro.recordsdk;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class RecUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MiroRoRecord.instance().onActivityForResult(requestCode, resultCode, data);
	}
}
