/*
 * Counters and level points decoded from a chat-room JSON message; ChatRoomMsg keeps a field of
 * this type. Each field stays at Java's default 0 when its key is absent.
 */
package tv.miroro.recordsdk.datastruct;

import org.json.JSONException;
import org.json.JSONObject;

public class BgItemInfo {
	public int subscriberCount; // 关注人数

	public int currentPoint; // 观众人气digit

	public int level; // 关注牌子digit

	public int endPoint; // 下一个关注牌子digit

	public int onlineCount; // 在线人数digit

	public int type;

	public int startPoint; // 关注牌子开始分数digit

	public BgItemInfo(JSONObject msg){
		// A null message gives an all-zero object instead of an exception, and a JSONException on
		// one key skips every key after it.
		if (msg != null) {
			try {
				if (msg.has("subscriberCount")) {
					subscriberCount = msg.getInt("subscriberCount");
				}
				if (msg.has("currentPoint")) {
					currentPoint = msg.getInt("currentPoint");
				}
				if (msg.has("level")) {
					level = msg.getInt("level");
				}
				if (msg.has("endPoint")) {
					endPoint = msg.getInt("endPoint");
				}
				if (msg.has("onlineCount")) {
					onlineCount = msg.getInt("onlineCount");
				}
				if (msg.has("type")) {
					type = msg.getInt("type");
				}
				if (msg.has("startPoint")) {
					startPoint = msg.getInt("startPoint");
				}
			}catch (JSONException err) {
			}
		}
	}
}
