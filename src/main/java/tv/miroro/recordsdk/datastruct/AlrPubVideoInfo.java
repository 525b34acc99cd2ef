/*
 * Holds one published video's metadata decoded from a server JSON object, plus paging and status
 * constants used with it. The JSON constructor copies only the keys that are present and keeps
 * field defaults for the rest, and toString formats duration and size through CommonUtils for
 * logging.
 */
package tv.miroro.recordsdk.datastruct;

import org.json.JSONException;
import org.json.JSONObject;

import tv.miroro.recordsdk.utils.CommonUtils;

public class AlrPubVideoInfo {
	public static final int DEFAULT_REQUEST_ITEM_COUNT = 20;
	public static final int NO_PASS_ITEM_COUNT = 90;

	/**
	 * Status values for mStatus, which the JSON constructor fills from the "state" key; these are
	 * not final, so any code can reassign them.
	 */
	public static int ALREADY_PASS = 0;

	public static int NO_PASS =-1;

	public static int VERIFYING = -3;

	public int mVideoCount = 0;

	public String mBreakpoint = "";

	public String mName = "";

	public String mGameName = "";

	public String mVideoDesc = "";

	public int mPlayCount = 0;

	public int mCommentCount = 0;

	public int mGiftCount = 0;

	public long mVideoId = 0;

	public String mScreenshotUrl = "";

	public int mVideoDuration = 0;

	public int mVideoSize = 0;

	public int mStatus = 0;

	public long mGameId = 0;

	public long mCreateTime;

	public AlrPubVideoInfo(){

	}

	public AlrPubVideoInfo(JSONObject jsonObject){
		// A JSONException from any getter silently stops parsing, so later fields keep their
		// defaults; a non-numeric "playCount", for example, keeps name, gameName and desc but
		// leaves every later field at its default.
		try {
			if(jsonObject.has("name")){
				mName = jsonObject.getString("name");
			}
			if(jsonObject.has("gameName")){
				mGameName = jsonObject.getString("gameName");
			}
			if(jsonObject.has("desc")){
				mVideoDesc = jsonObject.getString("desc");
			}
			if(jsonObject.has("playCount")){
				mPlayCount = jsonObject.getInt("playCount");
			}
			if(jsonObject.has("commentCount")){
				mCommentCount = jsonObject.getInt("commentCount");
			}
			if(jsonObject.has("giftCount")){
				mGiftCount = jsonObject.getInt("giftCount");
			}
			if(jsonObject.has("screenshot")){
				mScreenshotUrl = jsonObject.getString("screenshot");
			}
			if(jsonObject.has("videoId")){
				mVideoId = jsonObject.getLong("videoId");
			}
			if(jsonObject.has("duration")){
				mVideoDuration = jsonObject.getInt("duration");
			}
			if(jsonObject.has("size")){
				mVideoSize = jsonObject.getInt("size");
			}
			if(jsonObject.has("state")){
				mStatus = jsonObject.getInt("state");
			}
			// optLong gives 0 when "createdTime" is missing or not a number, so no has() check is
			// needed.
			mCreateTime = jsonObject.optLong("createdTime");

		}catch (JSONException error){
		}
	}

	public String toString() {
		// No spacing is added before the "gameName = " and "desc = " labels, so they run straight
		// on from the previous value.
		return  "name = " + mName + "gameName = " + mGameName +"desc = " + mVideoDesc + " playCount = " + mPlayCount + " commentCount = " + mCommentCount +
				" giftCount = " + mGiftCount + " shot url = " + mScreenshotUrl + " video id = " + mVideoId +" duration " + CommonUtils.formatDuration(mVideoDuration) + " video size = " +
				CommonUtils.formatFileSize(mVideoSize);
	}
}
