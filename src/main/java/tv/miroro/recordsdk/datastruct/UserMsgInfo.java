/*
 * Turns one message JSON object into public fields, with sender details from its user object and
 * gift details from its metaInfo object via the inner MetaInfo class. type holds one of the codes
 * declared here, and the FILTER strings are built from those codes.
 */
package tv.miroro.recordsdk.datastruct;

import org.json.JSONObject;

import tv.miroro.recordsdk.utils.DebugLogger;

public class UserMsgInfo {

	/** 一般聊天消息 */
	public static final int COMMON_MSG = 1;
	/** 广播消息 */
	public static final int BROADCAST_MSG = 2;
	/** 礼物消息 */
	public static final int GIFT_MSG = 3;
	/** 系统消息 */
	public static final int SYSTEM_MSG = 4;
	/** 其他人发的消息 */
	public static final int OTHER_COMMON_MSG = 5;
	/** 自己发的消息 */
	public static final int MY_COMMON_MSG = 6;

	public static final String TAG = UserMsgInfo.class.getSimpleName();

	/** 消息id */
	public long id;
	/** 房间id */
	public long roomId;
	/** 消息类型 */
	public int type;
	/** 信息等级 */
	public int recOnly;
	/** 创建时间 */
	public long createdTime;
	/** 用户id */
	public long userUid;
	/** 用户昵称 */
	public String userNickName;
	/** 用户头像 */
	public String userAvatarUrl;
	/** 用户性别 */
	public String gender = null;
	/** 消息内容 */
	public String msgContent;
	/** 礼物消息 */
	public MetaInfo metaInfo;

	/** 过滤 消息 */
	public static final String FILTER_CHAT = "6#5";
	/**
	 * Gift and system filters are the plain code, "3" and "4"; the chat filter joins codes 6 and 5
	 * with '#'.
	 */
	public static final String FILTER_GIFT = String.valueOf(GIFT_MSG);
	public static final String FILTER_SYSTEM = String.valueOf(SYSTEM_MSG);

	public UserMsgInfo(JSONObject obj) {

		// The getters throw on a missing or mistyped key, so parsing stops at the first such key,
		// logs it, and leaves later fields at their defaults; without metaInfo, the user fields
		// are still set and metaInfo stays null.
		try {
			id = obj.getLong("id");
			roomId = obj.getLong("roomId");
			msgContent = obj.getString("content");
			type = obj.getInt("type");
			recOnly = obj.getInt("recOnly");
			createdTime = obj.getLong("createdTime");
			JSONObject userObj = obj.getJSONObject("user");
			userUid = userObj.getLong("uid");
			userNickName = userObj.getString("nickname");
			userAvatarUrl = userObj.getString("avatar");
			gender = userObj.getString("gender");
			JSONObject metaObj = obj.getJSONObject("metaInfo");
			metaInfo = new MetaInfo(metaObj);
		} catch (Exception e) {
			DebugLogger.logError(TAG, "user info == " + e);
		}

	}

	/**
	 * Leaves numbers at 0 and strings and metaInfo null.
	 */
	public UserMsgInfo() {

	}

	public class MetaInfo {
		/** 礼物id */
		public int giftId;
		/** 礼物名字 */
		public String giftName;
		/** 礼物图标地址 */
		public String giftIconUrl;
		/** 礼物金额 */
		public int giftPoint;
		/** 礼物数量 */
		public int giftCount;

		public MetaInfo(JSONObject object) {
			// Reads only the gift object's id, name, icon and point; a failure is logged and
			// unread fields keep their defaults.
			try {
				DebugLogger.logDebug("", "meta info == " + object);
				JSONObject giftObj = object.getJSONObject("gift");
				giftId = giftObj.getInt("id");
				giftName = giftObj.getString("name");
				giftIconUrl = giftObj.getString("icon");
				giftPoint = giftObj.getInt("point");
				DebugLogger.logDebug("", "icon url == " + giftIconUrl);
			} catch (Exception e) {
				DebugLogger.logError(TAG, "meta info exception == " + e);
			}
		}
	}

}
