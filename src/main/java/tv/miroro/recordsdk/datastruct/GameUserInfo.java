package tv.miroro.recordsdk.datastruct;

import java.io.Serializable;

/**
 * The game's user as handed to the SDK (uid, token, extra data), with what the profile request
 * adds: nickname, phone and the two force flags. Strings start null, flags 0.
 */
public class GameUserInfo implements Serializable {

	public String mGameUid = null;

	public String gameToken = null;

	public String gameExtraData = null;

	public String nickName = null;

	public String phone = null;

	public int forcePhoneNumVerified = 0;

	public int forceUpdateProfile = 0;
}
