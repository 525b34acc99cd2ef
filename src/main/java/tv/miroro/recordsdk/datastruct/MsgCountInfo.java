/*
 * Three message counters, each starting at zero.
 */
package tv.miroro.recordsdk.datastruct;

public class MsgCountInfo {
	public int mSysMsgCount = 0;

	public int mLeaveCommentCount = 0;

	public int mCommentCount = 0;
}
