/*
 * Listener with one method that receives a CSUserInfo when user info is delivered.
 */
package tv.miroro.recordsdk;

public interface UserInfoCallback {
	void onUser(CSUserInfo info);
}
