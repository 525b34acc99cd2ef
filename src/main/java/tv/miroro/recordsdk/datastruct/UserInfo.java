/*
 * User identity strings, each null until set, plus a point count.
 */
package tv.miroro.recordsdk.datastruct;

public class UserInfo {
	public String mUid = null;

	public String mNickName = null;

	public String mAvatar = null;

	public String mGender = null;

	public int mPoint = 0;
}
