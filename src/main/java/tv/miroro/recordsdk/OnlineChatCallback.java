/*
 * Listener passed to MiroRoRecord.setChatCallback: receives chat message strings and an integer
 * count.
 */
package tv.miroro.recordsdk;

public interface OnlineChatCallback {
	void onNewMsg(String msg);
	void onPerNum(int num);
}
