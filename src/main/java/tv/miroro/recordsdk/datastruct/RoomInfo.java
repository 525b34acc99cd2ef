/*
 * Serializable room record with creator details, counts kept as strings, and a breakpoint; every
 * string starts empty rather than null.
 */
package tv.miroro.recordsdk.datastruct;

import java.io.Serializable;

public class RoomInfo implements Serializable {

	public String mRoomID = "";

	public String mName = "";

	public String mAnnouncement = "";

	public String mCreatorUID = "";

	public String mCreatorNickname = "";

	public String mCreatorAvatar = "";

	public String mCreatorGender = "";

	public String mSubscriberCount = "";

	public boolean misSubscribed = false;

	public String mShareUrl = "";

	public String mCover = "";

	public String mOnlineCount = "";

	public String mGameId = "";

	public String mGameName = "";

	public String mBreakpoint = "";


	/**
	 * Nulls every string field but keeps misSubscribed, so a released object has no text but still
	 * holds its last subscription flag.
	 */
	public void release(){
		mRoomID = null;
		mName = null;
		mAnnouncement = null;
		mCreatorUID = null;
		mCreatorNickname = null;
		mCreatorAvatar = null;
		mCreatorGender = null;
		mSubscriberCount = null;
		mShareUrl = null;
		mCover = null;
		mOnlineCount = null;
		mGameId = null;
		mGameName = null;
		mBreakpoint = null;
	}

}
