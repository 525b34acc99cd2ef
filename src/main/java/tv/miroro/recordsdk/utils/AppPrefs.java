/*
 * Persists the signed-in user's login data, live-stream settings and a resource version number in
 * three private SharedPreferences files, reached through one lazily created shared instance.
 * saveLoginInfo, the setters and logout write the user file; the getters read it back, and
 * getUserInfo gathers several of them into a CSUserInfo. The live file holds a title, a game name,
 * a set of game names, a '#'-separated message type list and a tip flag. The resource version is
 * also cached in a field, so getFuncsVersion does not touch storage. Every write uses commit, so
 * the value is on disk when the method returns.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.miroro.recordsdk.CSUserInfo;
import tv.miroro.recordsdk.SdkBootstrap;

/**
 * 应用设置存储
 */
public final class AppPrefs {

    /**
     * Created on the first getInstance call and then reused, so the preferences it opens are fixed
     * at that moment.
     */
    private static AppPrefs instance = null;
    private SharedPreferences userPrefs = null;
    private SharedPreferences livePrefs = null;
    private SharedPreferences resourcePrefs = null;
    /**
     * In-memory copy of the stored version, loaded once in the constructor and kept in step by
     * setFuncsVersion.
     */
    private int funcsVersion = 0;

    public AppPrefs(){
        // SdkBootstrap.app must already be set; otherwise all three preference fields stay null,
        // and because getInstance caches this object, later reads and writes through it throw
        // NullPointerException.
        if (SdkBootstrap.app != null){
            userPrefs = SdkBootstrap.app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
            livePrefs = SdkBootstrap.app.getSharedPreferences("live_setting_info", Context.MODE_PRIVATE);
            resourcePrefs = SdkBootstrap.app.getSharedPreferences("resource_info", Context.MODE_PRIVATE);
            funcsVersion = resourcePrefs.getInt("funcsoversion", 0);
        }
    }

    public static AppPrefs getInstance(){
        if (instance == null){
            instance = new AppPrefs();
        }
        return instance;
    }

    /**
     * 存储登录返回的房间、用户信息和token
     */
    public void saveLoginInfo(JSONObject data){

        if (data != null) {
            // One editor gathers every key, so the single commit at the end writes them together.
            Editor editor = userPrefs.edit();
            JSONArray roomList = data.optJSONArray("roomList");
            JSONObject firstRoom = null;
            if (roomList != null) {
                // Only the first room is kept; when roomList is missing or empty, room_id and
                // room_url keep their earlier values.
                firstRoom = roomList.optJSONObject(0);
            }
            if (firstRoom != null) {
                long roomId = firstRoom.optLong("id");
                String roomUrl = firstRoom.optString("shareUrl");
                editor.putLong("room_id", roomId);
                editor.putString("room_url", roomUrl);
            }

            JSONObject user = data.optJSONObject("user");
            if (user != null) {
                // optString yields "" for an absent field, so a user object lacking, for example,
                // gender stores an empty gender rather than keeping the old one.
                String nickName = user.optString("nickname");
                String uid = user.optString("uid");
                String avatar = user.optString("avatar");
                String gender = user.optString("gender");
                editor.putString("nickname", nickName);
                editor.putString("uid", uid);
                editor.putString("avatar", avatar);
                editor.putString("gender", gender);
            }

            // Written even when the response has no token, in which case "" is stored and getToken
            // returns "" instead of its null default.
            editor.putString("token", data.optString("token"));
            editor.commit();
        }
    }

    /**
     * 存储开放平台uid
     */
    public void saveOpenUid(String openUid) {
        // Null or empty ids are ignored, so an existing open_uid is never overwritten with
        // nothing.
        if (!TextUtils.isEmpty(openUid)) {
            Editor editor = userPrefs.edit();
            editor.putString("open_uid", openUid);
            editor.commit();
        }
    }

    /**
     * 用户退出
     */
    public void logout(){
        Editor editor = userPrefs.edit();
        // The account is read before clear and written back after the commit, so it is the only
        // user key that survives; uid, token, room and profile values are removed, while the live
        // and resource files are left untouched.
        String userAccount = getUserAccount();
        editor.clear();
        editor.commit();
        saveUserAccount(userAccount);
    }

    /**
     * 直播前设置的直播title保存
     */
    public void saveLiveTitle(String liveTitle){
        Editor editor = livePrefs.edit();
        editor.putString("live_title", liveTitle);
        editor.commit();
    }

    public void saveLiveGameName(String game){
        Editor editor = livePrefs.edit();
        editor.putString("live_game_name", game);
        editor.commit();
    }

    public void addLiveGameName(String game){
        // The set returned by getStringSet must not be modified, so a copy is changed and stored;
        // a game already present causes no write.
        Set<String> origin = livePrefs.getStringSet("live_game_name_set", new HashSet<String>());
        if (!origin.contains(game)){
            Set<String> modified = new HashSet<String>(origin);
            modified.add(game);
            Editor editor = livePrefs.edit();
            editor.putStringSet("live_game_name_set", modified);
            editor.commit();
        }
    }

    public void saveUserAccount(String account){
        Editor editor = userPrefs.edit();
        editor.putString("user_account", account);
        editor.commit();
    }

    /**
     * 获取用户账号
     */
    public String getUserAccount(){
        return userPrefs.getString("user_account", "");
    }

    public long getRoomId(){
        // 0 means no room has been stored.
        return userPrefs.getLong("room_id", 0);
    }

    public String getUid(){
        // uid, open_uid and token default to null when absent, while the other string getters
        // default to "", so callers can tell a missing uid from an empty one.
        return userPrefs.getString("uid", null);
    }

    public String getOpenUid(){
        return userPrefs.getString("open_uid", null);
    }

    public String getNickname(){
        return userPrefs.getString("nickname", "");
    }

    public boolean setNickname(String nickname) {
        Editor editor = userPrefs.edit();
        editor.putString("nickname", nickname);
        // Returns the commit result, false when the value could not be written to storage.
        return editor.commit();
    }

    public String getAvatar(){
        return userPrefs.getString("avatar", "");
    }

    public String getToken(){
        return userPrefs.getString("token", null);
    }

    public String getGender(){
        return userPrefs.getString("gender", "");
    }

    public boolean setToken(String token) {
        Editor editor = userPrefs.edit();
        editor.putString("token", token);
        return editor.commit();
    }

    /**
     * 获取主播房间的Url
     */
    public String getRoomUrl(){
        return userPrefs.getString("room_url", "");
    }

    public void setRoomId(long roomId) {
        Editor editor = userPrefs.edit();
        editor.putLong("room_id", roomId);
        editor.commit();
    }

    public String getLiveTitle(){
        return livePrefs.getString("live_title", "");
    }

    public String getLiveGameName(){
        return livePrefs.getString("live_game_name", "");
    }

    public CSUserInfo getUserInfo(){
        // Built from stored values with their defaults, so after logout it holds empty strings and
        // room id 0; uid and token are not included.
        CSUserInfo userInfo = new CSUserInfo();
        userInfo.mAvatar = getAvatar();
        userInfo.mGender = getGender();
        userInfo.mNickName = getNickname();
        userInfo.mRoomID = getRoomId();
        userInfo.mRoomURL = getRoomUrl();
        return userInfo;
    }

    /**
     * 获取资源管理版本号
     */
    public int getFuncsVersion(){
        return funcsVersion;
    }

    public void setFuncsVersion(int version){
        // The field is updated first, so getFuncsVersion reflects the new value even if the commit
        // fails.
        this.funcsVersion = version;
        Editor editor = resourcePrefs.edit();
        editor.putInt("funcsoversion", version);
        editor.commit();
    }

    /**
     * 获取过滤的消息类型
     * @return 返回筛选类型列表
     */
    public Set<Integer> getLiveMsgTypes() {
        // Stored as '#'-separated integers: "1#3##5" splits to 1, 3, empty, 5 and gives {1, 3, 5},
        // and the empty default yields an empty set. Only the emptiness check trims, so a token
        // that is not a plain integer makes parseInt throw NumberFormatException to the caller.
        String types = livePrefs.getString("live_msg_type", "");
        Set<Integer> set = new HashSet<Integer>();
        for(String type : types.split("#")){
            if(!TextUtils.isEmpty(type.trim())){
                set.add(Integer.parseInt(type));
            }
        }
        return set;
    }

    /**
     * 是否打开提示
     */
    public void setLiveFloatPermissionTip(boolean flag){
        Editor editor = livePrefs.edit();
        editor.putBoolean("live_float_permission_tip", flag);
        editor.commit();
    }

    /**
     * 是否打开提示
     */
    public boolean isLiveFloatPermissionTip() {
        // Defaults to true, so the tip counts as on until false is stored.
        return livePrefs.getBoolean("live_float_permission_tip", true);
    }
}
