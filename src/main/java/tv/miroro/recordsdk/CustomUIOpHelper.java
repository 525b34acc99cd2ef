/*
 * Forwards recording, camera, privacy and chat requests from a custom UI to the MiroRoRecord
 * singleton, and reads the room id from AppPrefs. The camera and privacy getters report only what
 * this object last passed on, and both start false, so changes made elsewhere are not seen here.
 */
package tv.miroro.recordsdk;

import android.app.Activity;

import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.LocalCallback;
import tv.miroro.recordsdk.record.OnlineStatusCallback;
import tv.miroro.recordsdk.utils.AppPrefs;

/**
 * Thin facade over MiroRoRecord for apps with their own UI; it also remembers the last camera and
 * privacy settings it passed on.
 */
public class CustomUIOpHelper {

	private boolean cameraOpened = false;
	private boolean privacy = false;

	/**
	 * Protected, so only this package or a subclass can create an instance.
	 */
	protected CustomUIOpHelper() {
	}

	public void stopRecord(Activity activity) {
		MiroRoRecord.instance().stopRecord(activity);
	}

	public void startLocalRecord(Activity activity, GameUserInfo game, String gameName, int orientation, int resolution, LocalCallback callback) {
		MiroRoRecord.instance().startLocalRecord(activity, game, gameName, orientation, resolution, callback);
	}

	public void startOnlineRecord(Activity activity, GameUserInfo game, String gameName,
								  String title, int orientation, int resolution, OnlineStatusCallback callback) {
		MiroRoRecord.instance().startOnlineRecord(activity, game, gameName, title, orientation, resolution, callback);
	}

	public boolean isRecorderRunning(Activity activity) {
		return MiroRoRecord.instance().isRecorderRunning(activity);
	}

	public void setPrivacy(boolean privacy) {
		MiroRoRecord.instance().setPrivacyMode(privacy);
		this.privacy = privacy;
	}

	public void toggleCamera(Activity activity, boolean open) {
		// Forwards only a real change against the remembered state, so a first call with false, or
		// a repeat of the same value, does nothing.
		if (this.cameraOpened != open) {
			MiroRoRecord.instance().setCameraEnabled(activity, open);
			cameraOpened = open;
		}
	}

	public void setChatCallback(OnlineChatCallback callback) {
		MiroRoRecord.instance().setChatCallback(callback);
	}

	public void sendChatMsg(String msg) {
		MiroRoRecord.instance().joinChatRoom(msg);
	}

	public boolean isCameraOpened() {
		return cameraOpened;
	}

	public boolean isPrivacy() {
		return privacy;
	}

	/**
	 * Returns the id AppPrefs has stored, not a value asked from the recorder.
	 */
	public long getRoomId() {
		return AppPrefs.getInstance().getRoomId();
	}
}
