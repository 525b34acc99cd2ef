/*
 * Parses a chat message string into a breakpoint and a list of UserMsgInfo, one entry per element
 * of "items".
 */
package tv.miroro.recordsdk.datastruct;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.miroro.recordsdk.utils.DebugLogger;

public class ChatRoomMsg {
	public String mBreakPoint = null;

	public ArrayList<UserMsgInfo> mMsgInfoList = null;

	public BgItemInfo mBgItemInfo = null;
	public ChatRoomMsg(String message) {
		
		// Created before parsing, so the list is empty rather than null even when parsing fails.
		mMsgInfoList = new ArrayList<UserMsgInfo>();
		
		JSONObject msg;
		try {
			msg = new JSONObject(message);
			// getString throws if "breakpoint" is absent, which skips the items; the exception is
			// logged, not rethrown.
			mBreakPoint = msg.getString("breakpoint");
			if (msg.has("items")) {	
				JSONArray items = msg.getJSONArray("items");
				if (items != null) {
					for (int i = 0; i < items.length(); i++) {
						JSONObject obj = items.getJSONObject(i);	
						mMsgInfoList.add(new UserMsgInfo(obj));
					}
				}
			}	
		} catch (Exception e) {
			DebugLogger.logError("ChatRoomMsg","msg == " + e);
		}		
	}
}
