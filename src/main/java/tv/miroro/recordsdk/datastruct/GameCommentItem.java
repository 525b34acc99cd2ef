/*
 * Serializable record for one comment on a video, with author details and an optional reply
 * target.
 */
package tv.miroro.recordsdk.datastruct;

import java.io.Serializable;

public class GameCommentItem implements Serializable {

	public long mId = 0;

	public String mVideoId = "";

	public String mUid = "";

	public String mNickName = "";

	public String mAvatar = "";

	public String mGender = "";

	public String mComment = "";

	public long mCreatedTime = 0;

	public UserInfo mReplyUser = null;
	
	public String mBreakPoint = "";

	public int mReplyId = 0;

	/**
	 * Sets ids and times to 0 and strings to null; mReplyUser and mReplyId keep their values.
	 */
	public void release(){
		mId = 0;
		mVideoId = null;
		mUid = null;
		mNickName = null;
		mAvatar = null;
		mGender = null;
		mComment = null;
		mCreatedTime = 0;
		mBreakPoint = null;
	}
}
