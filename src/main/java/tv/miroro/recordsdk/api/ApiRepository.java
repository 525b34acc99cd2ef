/*
 * Wraps RecordApi calls and turns each raw HTTP reply into ApiCallback results. Each public method
 * starts a request with an anonymous b listener. Its a(...) parses the string from the reply as
 * JSON that has a top-level code. Its b(...) mostly reports a connection error through
 * notifyConnectError with code -1. Replies with code 0 are unpacked into data objects or saved to
 * AppPrefs and UserProfile; other codes usually go through dispatchResponse. Results arrive only
 * through the callback, and every int return is 0.
 */
package tv.miroro.recordsdk.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.cr_wd.android.network.b;
import com.cr_wd.android.network.e;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.datastruct.ApiResponseInfo;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.datastruct.MsgCountInfo;
import tv.miroro.recordsdk.datastruct.ShareInfo;
import tv.miroro.recordsdk.datastruct.UserProfile;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.DebugLogger;

public class ApiRepository {
    private static final String TAG = ApiRepository.class.getSimpleName();

    private static ApiRepository instance = null;
    /**
     * Taken once when the repository is constructed, so all requests go through the same RecordApi
     * instance.
     */
    private RecordApi client = RecordApi.getInstance();

    /**
     * The instance is created on the first call and then reused; the null check has no
     * synchronisation.
     */
    public static ApiRepository getInstance() {
        if(instance == null) {
            instance = new ApiRepository();
        }
        return instance;
    }

    /**
     * callback可分别在成功与失败的地方回调，省去每个请求接口再判断
     */
    private void dispatchResponse(e response, ApiCallback callback) {
        // A null callback skips all parsing. If "code" parses but "message" is missing, getString
        // throws after mResCode is set, so the code survives with no message. On any parse failure
        // the fields keep whatever ApiResponseInfo starts with, and the switch runs on that.
        if (callback != null) {
            ApiResponseInfo responseInfo = new ApiResponseInfo<>();
            try {
                JSONObject jsonObject = new JSONObject(response.a());
                responseInfo.mResCode = jsonObject.getInt("code");
                responseInfo.mResMsg = jsonObject.getString("message");
            } catch (JSONException e) {

            }
            // Only code 0 calls onSuccess, and it passes the ApiResponseInfo itself, not any data
            // payload. Every other code, 401 and 403 included, calls onFailure with the server's
            // code and message; e.g. {"code":403,"message":"x"} gives onFailure(403, "x").
            switch (responseInfo.mResCode) {
                case 0:
                    callback.onSuccess(responseInfo);
                    break;
                case 401:
                    callback.onFailure(responseInfo.mResCode, responseInfo.mResMsg);
                    break;
                case 403:
                    callback.onFailure(responseInfo.mResCode, responseInfo.mResMsg);
                    break;
                default :
                    callback.onFailure(responseInfo.mResCode, responseInfo.mResMsg);
                    break;
            }

        }
    }

    private void notifyConnectError(e response, ApiCallback callback) {
        if (callback != null) {
            // The reply is not read; callers always get code -1 and the localized "connect error"
            // string from the Application stored by SdkBootstrap.
            callback.onFailure(-1, SdkBootstrap.app.getString(R.string.csrec_connect_error_try));
        }
    }

    /**
     * The result reaches the caller only through dispatchResponse in the callback; the returned 0
     * carries no status.
     */
    public int requestLiveRoom(int type, long roomId, int liveSourceId, String gameName, String roomName, final ApiCallback callback) {
        final ApiResponseInfo<String> responseInfo = new ApiResponseInfo<>();
        client.goOnline(type, roomId, liveSourceId, gameName, roomName, new b() {
            @Override
            public void a(e httpResponse) {
                dispatchResponse(httpResponse,callback);
            }

            @Override
            public void b(e httpResponse) {
                notifyConnectError(httpResponse,callback);
            }
        });
        return 0;
    }

    public int requestPushUrl(final long roomId, int pushType, boolean isCallOnline, final ApiCallback callback) {
        final ApiResponseInfo<String> responseInfo = new ApiResponseInfo<String>();
        // Unlike dispatchResponse, this path calls the callback without a null check, so callback
        // must be non-null.
        client.requestRookiePushUrl(roomId, pushType, isCallOnline, new b() {
            @Override
            public void a(e httpResponse) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(httpResponse.a());
                    DebugLogger.logDebug(TAG, " push url == " + httpResponse.a());
                    int resCode = jsonObject.getInt("code");
                    // On code 0, pushUrl goes to mString and liveSourceId to mInt. If the server
                    // also sends roomId, it is saved to AppPrefs, and this inner roomId hides the
                    // method parameter.
                    if (resCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String url = data.getString("pushUrl");
                        int sourceId = data.getInt("liveSourceId");
                        responseInfo.mString = url;
                        responseInfo.mInt = sourceId;
                        if (data.has("roomId")) {
                            long roomId = data.getLong("roomId");
                            AppPrefs.getInstance().setRoomId(roomId);
                        }
                        callback.onSuccess(responseInfo);
                    } else if (resCode == 701 || resCode == 703) {
                        responseInfo.mResCode = resCode;
                        responseInfo.mString = jsonObject.getString("data");
                        responseInfo.mResMsg = jsonObject.getString("message");
                        callback.onSuccess(responseInfo);
                    } else {
                        // Any other code is parsed again by dispatchResponse, which calls
                        // onFailure with the server's code and message.
                        dispatchResponse(httpResponse,callback);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyConnectError(httpResponse,callback);
                }
            }

            @Override
            public void b(e httpResponse) {
                notifyConnectError(httpResponse,callback);
            }
        });
        return 0;
    }

    public int requestRoomStatus(long roomId, String clientIp, String timestamp, final ApiCallback callback) {
        client.sendHeartbeat(roomId, clientIp, timestamp, new b() {
            @Override
            public void a(e httpResponse) {
                dispatchResponse(httpResponse,callback);
            }

            // Transport failures are dropped here, so a failed heartbeat never reaches the
            // callback.
            @Override
            public void b(e httpResponse) {
            }
        });
        return 0;
    }

    public int getSearchSuggestion(final ApiCallback callback) {
        final ApiResponseInfo<ArrayList<String>> responseInfo = new ApiResponseInfo<>();
        client.pingPushServer(new b() {
            @Override
            public void a(e httpResponse) {
                responseInfo.mData = new ArrayList<>();
                try {
                    JSONObject jsonObject = new JSONObject(httpResponse.a());
                    // getJSONArray throws when "sug" is absent, which jumps to the catch and skips
                    // "bak"; onSuccess still runs with an empty list. Example:
                    // {"sug":[],"bak":["x","y"]} yields ["x"], so at most one suggestion is
                    // returned.
                    JSONArray jSugArray = jsonObject.getJSONArray("sug");
                    if(jSugArray != null && jSugArray.length() > 0) {
                        responseInfo.mData.add(jSugArray.getString(0));
                    } else {
                        JSONArray sugBak = jsonObject.getJSONArray("bak");
                        if(sugBak != null && sugBak.length() > 0) {
                            responseInfo.mData.add(sugBak.getString(0));
                        }
                    }
                } catch (JSONException e) {

                }
                callback.onSuccess(responseInfo);
            }

            @Override
            public void b(e httpResponse) {
                notifyConnectError(httpResponse,callback);
            }
        });
        return 0;
    }

    /**
     * 获取未读消息数量
     */
    public void fetchMsgCount(final ApiCallback callback) {
        // The callback fires only for code 0 with all three counts present; other codes, parse
        // errors and transport failures are logged or ignored, with no callback.
        final ApiResponseInfo<MsgCountInfo> responseInfo = new ApiResponseInfo<>();
        client.getUnreadMessageCount(new b() {
            @Override
            public void a(e httpResponse) {
                try {
                    JSONObject jsonObject = new JSONObject(httpResponse.a());
                    responseInfo.mResCode = jsonObject.getInt("code");
                    if (jsonObject.has("message")) {
                        responseInfo.mResMsg = jsonObject.getString("message");
                    }
                    if (responseInfo.mResCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        MsgCountInfo msgCountInfo = new MsgCountInfo();
                        // timelineCommentCount maps to mCommentCount, messageBoardCount to
                        // mLeaveCommentCount, and count to mSysMsgCount.
                        msgCountInfo.mCommentCount = data.getInt("timelineCommentCount");
                        msgCountInfo.mLeaveCommentCount = data.getInt("messageBoardCount");
                        msgCountInfo.mSysMsgCount = data.getInt("count");
                        responseInfo.mData = msgCountInfo;
                        if (callback != null) {
                            callback.onSuccess(responseInfo);
                        }
                    }
                } catch (Exception e) {
                    DebugLogger.logDebug(TAG, " e == " + e);
                }
            }

            @Override
            public void b(e httpResponse) {

            }
        });
    }

    /**
     * 通过 openid 及 token 视频APP自动登录
     */
    public void requestUserProfile(final String openUid, String token, String extraInfo, final ApiCallback callback) {
        client.openLogin(openUid, token, extraInfo, new b() {
            @Override
            public void a(e httpResponse) {
                // With a null callback nothing is parsed or saved, so login data is stored only
                // when a callback is given.
                if (callback != null) {
                    DebugLogger.logDebug("", " response is " + httpResponse.a());
                    try {
                        JSONObject jsonObject = new JSONObject(httpResponse.a());
                        int resCode = jsonObject.getInt("code");
                        if (resCode == 0) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            // Only the first entry of an optional roomList is used; an empty or
                            // absent list leaves room info untouched.
                            JSONArray jArray = data.optJSONArray("roomList");
                            if(jArray != null && jArray.length() > 0) {
                                JSONObject json = jArray.getJSONObject(0);
                                UserProfile.getInstance().initRoomInfo(json);
                            }
                            // getJSONObject throws when "user" is missing, which ends in
                            // notifyConnectError and skips saving login info.
                            JSONObject jsonUser = data.getJSONObject("user");
                            if (jsonUser != null) {
                                UserProfile.getInstance().initUserProfile(jsonUser);
                            }
                            // The nickname is read from AppPrefs after saveLoginInfo and
                            // saveOpenUid run, so whatever those calls store is what the callback
                            // sees. Missing force flags default to 0 through optInt.
                            AppPrefs.getInstance().saveLoginInfo(data);
                            AppPrefs.getInstance().saveOpenUid(openUid);
                            GameUserInfo gameUserInfo = new GameUserInfo();
                            gameUserInfo.forcePhoneNumVerified = data.optInt("forcePhoneNumVerified");
                            gameUserInfo.forceUpdateProfile = data.optInt("forceUpdateProfile");
                            gameUserInfo.nickName = AppPrefs.getInstance().getNickname();
                            callback.onSuccess(gameUserInfo);
                        } else {
                            String errMsg = jsonObject.getString("message");
                            // A non-zero server code is reported as error code 1, not the server's
                            // code, with the server's message.
                            callback.onFailure(1, errMsg);
                        }
                    } catch (JSONException e) {
                        notifyConnectError(httpResponse, callback);
                    }
                }
            }

            @Override
            public void b(e httpResponse) {
                notifyConnectError(httpResponse, callback);
            }
        });
    }

    /**
     * Missing thumbnail, title, url or content become empty strings through optString. A missing
     * data or shareInfo object throws, and the catch reports a connection error.
     */
    public void requestShareInfo(String type, String targetKey, final ApiCallback callback) {
        client.getShareInfo(type, targetKey, new b() {
            @Override
            public void a(e httpResponse) {
                try {
                    JSONObject jsonObject = new JSONObject(httpResponse.a());
                    int resCode = jsonObject.getInt("code");
                    if (resCode == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        JSONObject share = data.getJSONObject("shareInfo");
                        ShareInfo shareInfo = new ShareInfo();
                        shareInfo.mThumbnail = share.optString("thumbnail");
                        shareInfo.mTitle = share.optString("title");
                        shareInfo.mShareUrl = share.optString("url");
                        shareInfo.mContent = share.optString("content");
                        callback.onSuccess(shareInfo);
                    } else {
                        dispatchResponse(httpResponse,callback);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    notifyConnectError(httpResponse,callback);
                }
            }

            @Override
            public void b(e httpResponse) {
                notifyConnectError(httpResponse,callback);
            }
        });
    }
}
