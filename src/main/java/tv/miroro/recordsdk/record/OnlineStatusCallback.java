/*
 * Reports an online-status result: success, failure with a reason, or offline.
 */
package tv.miroro.recordsdk.record;

public interface OnlineStatusCallback {
	void onSuccess();

	void onFailure(String failReason);

	void offline();
	
}
