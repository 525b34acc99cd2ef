package tv.miroro.recordsdk.datastruct;

import org.json.JSONObject;

public class UserProfile {

	private static UserProfile instance = null;

	/**
	 * Creates the shared instance on the first call only.
	 */
	public static UserProfile getInstance() {
		if (instance == null) {
			instance = new UserProfile();
		}
		return instance;
	}

	/** 房间id */
	long roomId = 0;
	/** 房间名字 */
	String roomName = "";
	/** 标题 */
	String announcement = "";
	/** Logo 地址 */
	String roomLogo = "";

	/***** 用户相关信息 ********/
	/** 房间创建者id */
	String creatorUid = "";
	/** 房间创建者昵称 */
	String creatorNickName = "";
	/** 房间创建者头像url */
	String creatorAvatarUrl = "";
	/** 房间创建者性别 */
	String creatorGender = "";
	/** 房间创建者 等级分数 */
	int creatorRankPoint = 0;
	/** 房间人数 */
	int subscriberCount = 0;
	/** 分享链接 */
	String shareUrl = "";

	String userUid = "";

	String userNickName = "";

	String userAvatarUrl = "";

	String userGender = "";

	int userRankPoint = 0;

	/**
	 * Stops at the first missing key and silently ignores the error. Fields before it hold the new
	 * values, and fields after it keep their previous values.
	 */
	public void initRoomInfo(JSONObject obj) {
		try {
			roomId = obj.getLong("id");
			roomName = obj.getString("name");
			announcement = obj.getString("announcement");
			roomLogo = obj.getString("logo");
			JSONObject creatorObj = obj.getJSONObject("creator");
			creatorUid = creatorObj.getString("uid");
			creatorNickName = creatorObj.getString("nickname");
			creatorAvatarUrl = creatorObj.getString("avatar");
			creatorGender = creatorObj.getString("gender");
			JSONObject creatorRankObj = creatorObj.getJSONObject("rank");
			creatorRankPoint = creatorRankObj.getInt("point");
			subscriberCount = obj.getInt("subscriberCount");
			shareUrl = obj.getString("shareUrl");
		} catch (Exception e) {
		}

	}

	/**
	 * optString returns "" for a missing key, so absent fields are overwritten with empty strings.
	 * Without "rank" the old userRankPoint is kept.
	 */
	public void initUserProfile(JSONObject obj) {
		try {
			userUid = obj.optString("uid");
			userNickName = obj.optString("nickname");
			userAvatarUrl = obj.optString("avatar");
			userGender = obj.optString("gender");
			JSONObject rankObj = obj.optJSONObject("rank");
			if (rankObj != null) {
				userRankPoint = rankObj.getInt("point");
			}

		} catch (Exception e) {
		}
	}

	public String getUserUid() {
		return userUid;
	}

	public String getRoomAnnouncement(){
		return announcement;
	}

	public void setAnnouncement(String str) {
		announcement = str;
	}
}
