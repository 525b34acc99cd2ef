/*
 * Flattens a nested JSON reply into mostly string fields: top-level values come from "data", video
 * details from "data.video", author details from "data.video.creator", and rank points from that
 * creator's "rank" object. The default constructor fills the strings with empty values and a fresh
 * GiftInfo, while the JSON constructor leaves every field it does not find null. release nulls
 * most fields afterwards.
 */
package tv.miroro.recordsdk.datastruct;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GamePlayerInfo implements Serializable {
	
	public boolean mIsSubscribe;
	public String mVideoId;
	/**
	 * Like mLineType and mRoomId, left null by the default constructor and kept unchanged by
	 * release.
	 */
	public String mLineId;
	public String mLineType;
	public String mGameId;
	public String mName;
	public String mUid;
	public String mGiftCount;
	public String mNickName;
	public String mAvatar;
	public String mGender;
	public String mRankPoint;
	public String mDesc;
	public String mPlayCount;	
	public String mCommentCount;
	public String mScreenshot;	
	public String mFansCount;
	public GiftInfo mGiftInfo;
	public String mRoomId;
	public String mPlayUrl = null;

	public GamePlayerInfo(){
		mIsSubscribe = false;
		mVideoId = "";
		mGameId = "";
		mName = "";
		mUid = "";
		mGiftCount = "";
		mNickName = "";
		mAvatar = "";
		mGender = "";
		mRankPoint = "";
		mDesc = "";
		mPlayCount = "";
		mCommentCount = "";
		mScreenshot = "";
		mFansCount = "";
		// Each default instance gets its own GiftInfo; the JSON constructor never creates one, so
		// mGiftInfo is null there.
		mGiftInfo = new GiftInfo();
		mPlayUrl = "";
	}
	
	public GamePlayerInfo(JSONObject result){
       // A JSONException at any level ends parsing silently and keeps what was read so far; a
       // "creator" that is not an object, for example, leaves mUid, mNickName, mAvatar, mGender
       // and mRankPoint null.
       try {
   		JSONObject data = null;
   		JSONObject video = null;
   		// Without a "data" key nothing is read, so every reference field stays null and
   		// mIsSubscribe stays false.
   		if (result.has("data")) {
   			data = result.getJSONObject("data");
   			
   			if (data.has("isSubscribe")) {
   				mIsSubscribe = data.getBoolean("isSubscribe");
   			}
   			if (data.has("fansNum")) {
   				// On Android, getString coerces a numeric JSON value to its text, so numeric
   				// counters such as fansNum still fill these string fields.
   				mFansCount = data.getString("fansNum");
   			}
   			if (data.has("roomId")) {
   				mRoomId = data.getString("roomId");
   			}
   			if (data.has("playUrl")) {
   				mPlayUrl = data.getString("playUrl");
   			}
   			if (data.has("video")) {
   				video = data.getJSONObject("video");		
   			if (video != null) {

   					if (video.has("giftCount")) {
   						mGiftCount = video.getString("giftCount");
   					}
   					if (video.has("videoId")) {
                           mVideoId = video.getString("videoId");
   					}
   					if (video.has("desc")) {
                           mDesc = video.getString("desc");
   					}
					if (video.has("lineId")) {
						mLineId = video.getString("lineId");
					}
					if (video.has("lineType")) {
						mLineType = video.getString("lineType");
					}

   					if (video.has("playCount")) {
                           mPlayCount = video.getString("playCount");
   					}
   					if (video.has("commentCount")) {
                           mCommentCount = video.getString("commentCount");
   					}
   					if (video.has("screenshot")) {
                           mScreenshot = video.getString("screenshot");
   					}
   					if (video.has("gameId")) {
                           mGameId = video.getString("gameId");
   					}
   					if (video.has("name")) {
                           mName = video.getString("name");
   					}
   					
                       if (video.has("creator")) {
      						JSONObject user = video.getJSONObject("creator");
                   		    if (user != null) {
                   				if (user.has("uid")) {
                   					mUid = user.getString("uid");
                   				}
                   				if (user.has("nickname")) {
                   					mNickName = user.getString("nickname");
                   				}
                   				if (user.has("avatar")) {
                   					mAvatar = user.getString("avatar");
                   				}
                   				if (user.has("gender")) {
                                       mGender = user.getString("gender");
                   				}
                 				if (user.has("rank")) {
                					JSONObject rank = user.getJSONObject("rank");
                					
                		            if (rank != null) {
                						if (rank.has("point")) {
                							mRankPoint = rank.getString("point");
                						}
                					}
                		  	   		
                				}		
                			}	
                  		}			   					
				}
   			}				
       } 		
       } catch (JSONException err) {

       }
	}

	/**
	 * Keeps mLineId, mLineType, mRoomId and mPlayUrl as they are; after release mGiftInfo is null,
	 * unlike in a default instance.
	 */
	public void release(){
		mIsSubscribe = false;
		mVideoId = null;
		mGameId = null;
		mName = null;
		mUid = null;
		mNickName = null;
		mAvatar = null;
		mGender = null;
		mRankPoint = null;
		mDesc = null;
		mPlayCount = null;
		mCommentCount = null;
		mScreenshot = null;
		mFansCount = null;
		mGiftCount = null;
		mGiftInfo = null;
	}
}
