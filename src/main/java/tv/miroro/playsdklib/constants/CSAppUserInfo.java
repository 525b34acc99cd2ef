package tv.miroro.playsdklib.constants;

/**
 * The app's user, as CSConfigCallback.getUserInfo answers it.
 */
public class CSAppUserInfo {

    public String mUserID;
    public String mUserToken;
    public String mExtraData;
}
