/*
 * Keeps one shared copy of a room's details and a user's profile, filled from JSON objects.
 * Callers get it through getInstance, then initRoomInfo and initUserProfile overwrite the fields
 * that the getters read; setAnnouncement changes the announcement until initRoomInfo runs again.
 */
package tv.miroro.recordsdk.datastruct;

import org.json.JSONObject;

public class UserProfile {

	private static UserProfile instance = null;

	/**
	 * Builds the instance on the first call and returns that same object afterwards.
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

	/**
	 * User fields stay "" or 0 until initUserProfile runs.
	 */
	String userUid = "";

	String userNickName = "";

	String userAvatarUrl = "";

	String userGender = "";

	int userRankPoint = 0;

	/**
	 * Like initUserProfile, a missing key gives "" or 0, so no field keeps a previous room's value.
	 */
	public void initRoomInfo(JSONObject obj) {
		try {
			roomId = obj.optLong("id");
			roomName = obj.optString("name");
			announcement = obj.optString("announcement");
			roomLogo = obj.optString("logo");
			JSONObject creatorObj = obj.optJSONObject("creator");
			if (creatorObj == null) {
				// A missing or non-object creator becomes an empty object, so each creator field
				// gets "" instead of an old value.
				creatorObj = new JSONObject();
			}
			creatorUid = creatorObj.optString("uid");
			creatorNickName = creatorObj.optString("nickname");
			creatorAvatarUrl = creatorObj.optString("avatar");
			creatorGender = creatorObj.optString("gender");
			JSONObject creatorRankObj = creatorObj.optJSONObject("rank");
			creatorRankPoint = creatorRankObj == null ? 0 : creatorRankObj.optInt("point");
			subscriberCount = obj.optInt("subscriberCount");
			shareUrl = obj.optString("shareUrl");
		} catch (Exception e) {
		}

	}

	public void initUserProfile(JSONObject obj) {
		try {
			userUid = obj.optString("uid");
			userNickName = obj.optString("nickname");
			userAvatarUrl = obj.optString("avatar");
			userGender = obj.optString("gender");
			// userRankPoint changes only when a rank object exists; getInt throws if point is
			// missing or not a number, and the empty catch keeps the previous value.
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
