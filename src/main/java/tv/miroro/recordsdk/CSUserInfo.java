/*
 * Mutable holder for a user's nickname, avatar, gender and room details.
 */
package tv.miroro.recordsdk;

public class CSUserInfo {
    public String mNickName = null;
    public String mAvatar = null;
    public String mGender = null;

    public long mRoomID = 0;
    public String mRoomURL = null;
}
