/*
 * Builds and sends the SDK's HTTP requests to its servers through one shared singleton and its
 * httpClient. Most endpoint methods fill a fresh parameter set, add the common device, app and
 * game fields with addCommonParams, then sign with addSignParams, and hand the result to request.
 * request prefixes ApiConfig.apiBaseUrl and sends GET through httpClient.a or POST through
 * httpClient.b. Chat calls use ApiConfig.chatBaseUrl and call httpClient directly. initServerUrls
 * rewrites the static ApiConfig base URLs, so it has to run before the requests it should affect.
 */
package tv.miroro.recordsdk.api;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.cr_wd.android.network.a;
import com.cr_wd.android.network.b;
import com.cr_wd.android.network.d;
import com.cr_wd.android.network.e;

import java.io.File;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.c.ParserManager;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.datastruct.RecUploadQos;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;

public class RecordApi {

    /**
     * Gets the server timestamp from fetchServerTime; openLogin uses it as the _t value before
     * signing.
     */
    public interface TimestampCallback {
        void onTimestamp(String timestamp);
    }

    private static final String TAG = RecordApi.class.getSimpleName();
    /**
     * Built on the first getInstance call together with the httpClient, which every request then
     * shares.
     */
    private static RecordApi instance = null;
    private a httpClient = null;

    private String cachedValue = null;

    public static RecordApi getInstance() {
        if (instance == null) {
            instance = new RecordApi();
            instance.httpClient = new a();
        }
        return instance;
    }

    /**
     * Takes server hosts from a CRLF-separated config file on external storage. If the file is
     * missing, fixed hosts are used only when the record config is in debug mode; otherwise the
     * ApiConfig values stay unchanged.
     */
    public static void initServerUrls() {
        //from config file
        String szPath = Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/examplecorp/exampleapp.kas";
        File file = new File(szPath);
        String szCfg = null;
        if (file != null && file.exists()) {
            szCfg = CommonUtils.readFileToString(szPath);
            Log.d("", " exampleapp content == " + szCfg);
        }
        if (szCfg != null) {
            String[] szServers = szCfg.split("\r\n");
            // A file with fewer than two lines changes nothing, and because szCfg is non-null the
            // debug fallback below is skipped as well.
            if (szServers != null && szServers.length >= 2) {
                ApiConfig.apiBaseUrl = "http://"
                        + szServers[0]+"/jellyfish-server/";
                ApiConfig.videoBaseUrl = "http://"+ szServers[0];
                ApiConfig.chatBaseUrl = "http://"
                        + szServers[1]+"/jellyfish-chatroom/";
                ParserManager.setServer(szServers[0]+"/jellyfish-server/");
                HostConfigurator.setHost(szServers[0]);
                // The third line, the upload host, is optional.
                if (szServers.length >= 3) {
                    ApiConfig.uploadHost = szServers[2];
                }
            }
        } else {
            boolean isDebug = MiroRoRecord.instance().getRecConfig().isDebug();
            if(isDebug){
                ApiConfig.apiBaseUrl = "http://203.0.113.10:8833/jellyfish-server/";
                ApiConfig.videoBaseUrl = "http://203.0.113.10:8833";
                ApiConfig.chatBaseUrl = "http://203.0.113.10:8899/jellyfish-chatroom/";
                ParserManager.setServer("203.0.113.10:8833/jellyfish-server/");
                HostConfigurator.setHost("203.0.113.10:8833");
            }
        }
    }

    /**
     * Only builds the URL string, from apiBaseUrl and the record config's app key; no request is
     * sent here.
     */
    public String buildVerifyUrl(String token, String openUid,int osType){
        String url =ApiConfig.apiBaseUrl + "xapp/rec/profile/phone/verify.htm?";
        url+="token="+token;
        url+="&_appkey="+"YOUR_APP_KEY";
        url+="&_xappkey="+ MiroRoRecord.instance().getRecConfig().getAppKey();
        url+="&openUid="+openUid;

        return url;
    }

    /**
     * Accepts null and starts an empty set. The stored token, when non-empty, goes in before
     * signing so the signature covers it. _sign is added after it is computed, so it is not part
     * of its own input.
     */
    public d addSignParams(d params) {
        if (params == null) {
            params = new d();
        }
        String token = AppPrefs.getInstance().getToken();
        if (token != null && token.length() > 0) {
            params.a("token", token);
        }
        String sign = ApiConfig.signRequest(params);
        params.a("_sign", sign);
        return params;
    }

    /**
     * Adds model, app keys and, when game info exists, the game uid and access token, each only if
     * non-null. Callers run this before addSignParams so the signature covers these fields.
     */
    public d addCommonParams(d params) {
        if (params == null) {
            params = new d();
        }
        params.a("_modelName", android.os.Build.MODEL);
        params.a("_appkey", "YOUR_APP_KEY");
        params.a("_xappkey", ApiConfig.appKey);
        GameUserInfo gameInfo = MiroRoRecord.instance().getGameInfo();
        if (gameInfo != null && gameInfo.mGameUid != null) {
            params.a("_openUid", gameInfo.mGameUid);
        }
        if (gameInfo != null && gameInfo.gameToken != null) {
            params.a("_accessToken", gameInfo.gameToken);
        }
        return params;
    }

    public int reportQos(long roomId, int liveSourceId, RecUploadQos rqos,
            b handler) {

        d params = new d();
        params.a("roomId", roomId);
        params.a("liveSourceId", liveSourceId);
        params.a("type", rqos.type);
        // Speed and backlog values are turned into strings by concatenating them with "".
        params.a("speed", "" + rqos.speed);
        params.a("backlogVideo", "" + rqos.backlogVideo);
        params.a("backlogAudio", "" + rqos.backlogAudio);
        params.a("_appVersion", rqos._appVersion);
        params.a("_osVersion", rqos._osVersion);
        params.a("bitrate", rqos.bitrate);
        params.a("pushIP", rqos.pushIP);

        // The same order appears in each signed endpoint: endpoint fields, then common fields,
        // then the signature.
        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.GET, "api/qos/rec.htm", params,
                handler);
    }

    public int requestRookiePushUrl(long roomId, int liveSourceId, boolean focusGame,
                 b handler) {
        d params = new d();
        params.a("roomId", roomId);
        params.a("liveSourceId", liveSourceId);
        params.a("focus", focusGame);
        params.a("_appVersion", CommonUtils.getAppVersionName(SdkBootstrap.app));

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.GET,
                "api/live-room/get-rookie-push-url.htm", params,
                handler);
    }

    public int goOnline(int type, long roomId, int liveSourceId, String gameName,
            String roomName, b handler) {
        d params = new d();
        params.a("roomId", roomId);
        params.a("liveSourceId", liveSourceId);
        params.a("gameName", gameName);
        params.a("roomName", roomName);
        params.a("style", type);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.POST,
                "api/live-room/online.htm", params,
                handler);
    }

    /**
     * The pid argument is sent as roomId.
     */
    public int goOffline(long pid, b handler) {
        d params = new d();
        params.a("roomId", pid);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.POST,
                "api/live-room/offline.htm", params,
                handler);
    }

    /**
     * The destination argument is sent as the "type" field.
     */
    public int requestUploadToken(String timeStamp, b handler, int destination) {
        d params = new d();
        params.a("type", destination);
        params.a("_t", timeStamp);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.GET, "api/upload/up-token.htm",
                params, handler);
    }

    public int uploadVideo(String timeStamp, String fileName, String gameName,
            String name, String desc, String thumb, String isCc, b handler) {
        d params = new d();
        params.a("uri", fileName);
        params.a("gameName", gameName);
        params.a("_t", timeStamp);
        params.a("name", name);
        // desc and screenshot are left out when null; isCc is sent as watermarkState.
        if (desc != null) {
            params.a("desc", desc);
        }
        if (thumb != null) {
            params.a("screenshot", thumb);
        }

        params.a("watermarkState", isCc);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.POST,
                "api/gamezone/upload/upload.htm", params,
                handler);
    }

    public int getUploadList(int status, int pageSize, String breakpoint,
            b handler) {
        d params = new d();
        // The status argument is sent as the "type" field.
        params.a("type", status);
        params.a("pageSize", pageSize);
        params.a("breakpoint", breakpoint);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.GET,
                "api/gamezone/upload/get-list.htm", params,
                handler);
    }

    public int deleteVideo(String videoId, String timeStamp, b handler) {
        d params = new d();
        params.a("videoId", videoId);
        params.a("_t", timeStamp);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.POST,
                "api/gamezone/upload/delete.htm", params,
                handler);
    }

    /**
     * Skips request and the common and sign parameters and calls httpClient.a on a fixed absolute
     * URL.
     */
    public int pingPushServer(b handler) {
        return httpClient.a("http://dnlive.fastcdn.com/dnionpush",
                handler);
    }

    public int sendHeartbeat(long roomId, String clientIp, String timestamp,
            b handler) {
        d params = new d();
        params.a("roomId", roomId);
        params.a("_t", timestamp);

        params = addCommonParams(params);
        params = addSignParams(params);

        return request(a.b.POST,
                "api/rec-duration/heartbeat.htm", params,
                handler);

    }

    public int getOnlineCount(long roomId, b handler) {
        d params = new d();
        params.a("roomId", roomId);

        // Only the common fields are added; this call is not signed.
        params = addCommonParams(params);

        return request(a.b.GET,
                "api/room/get-online-count.htm", params, handler);
    }

    // The timestamp is delivered through the callback; "-1" signals a failed request.
    public int fetchServerTime(final TimestampCallback callback) {
        // Passes no params, so request creates an empty set. The method returns -1 right away, and
        // the timestamp arrives later through the callback.
        request(a.b.GET,
                "api/timestamp/get.htm", null, new b() {

                    @Override
                    public void a(e response) {
                        String timestamp = response.a();
                        callback.onTimestamp(timestamp);
                    }

                    @Override
                    public void b(e response) {
                        callback.onTimestamp("-1");
                    }
                });
        return -1;
    }

    /**
     * A null params becomes an empty set. The uri is appended directly to apiBaseUrl, so it must
     * not start with a slash when the base ends in one.
     */
    public int request(a.b type, String uri, d params,
            b handler) {
        if (params == null) {
            params = new d();
        }

        String url = ApiConfig.apiBaseUrl + uri;

        DebugLogger.logDebug(TAG, "request url == " + url);

        // A null handler is replaced by a no-op one, so httpClient never receives null from this
        // path.
        if (handler == null) {
            handler = new b() {
                @Override
                public void a(e response) { }

                @Override
                public void b(e response) { }
            };
        }

        if (type == a.b.GET) {
            return httpClient.a(url, params, handler);
        } else if (type == a.b.POST) {
            return httpClient.b(url, params, handler);
        }
        // A type that is neither GET nor POST sends nothing and returns 0.
        return 0;
    }

    public int sendChatMessage(long roomId, String content, b handler) {
        d params = new d();
        params.a("roomId", roomId);
        params.a("content", content);
        params = addCommonParams(params);
        params = addSignParams(params);
        String url = ApiConfig.chatBaseUrl + "chat/send.htm";
        DebugLogger.logDebug(TAG, "request url == " + url);
        // Bypasses request, so a null handler is passed through unchanged here.
        return httpClient.b(url, params, handler);
    }

    public int getChatMessages(long roomId, String breakpoint, b handler) {
        d params = new d();
        params.a("roomId", roomId);
        // breakpoint is sent only when non-null.
        if (breakpoint != null) {
            params.a("breakpoint", breakpoint);
        }
        params = addCommonParams(params);
        params = addSignParams(params);
        String url = ApiConfig.chatBaseUrl + "chat/get.htm";
        DebugLogger.logDebug(TAG, "request url == " + url);
        return httpClient.a(url, params, handler);
    }

    public void getUnreadMessageCount(b handler) {
        d params = new d();
        // Adds the token itself because this call skips addSignParams and is sent unsigned.
        String token = AppPrefs.getInstance().getToken();
        if (token != null && token.length() > 0) {
            params.a("token", token);
        }
        params = addCommonParams(params);
        request(a.b.GET,
                "api/system-message/rec/get-unread-count-v2.htm", params,
                handler);
    }

    /**
     * Runs in two steps: fetch the server time, then sign and post. params is final so the
     * callback can fill it. When the time request fails, handler.b is called with null and the
     * login is not sent.
     */
    public void openLogin(final String openUid, final String accessToken,
            final String extraInfo, final b handler) {
        final d params = new d();
        params.a("openUid", openUid);
        params.a("accessToken", accessToken);
        params.a("extraInfo", extraInfo);
        // The server timestamp is needed before the params can be signed.
        fetchServerTime(new TimestampCallback() {

            @Override
            public void onTimestamp(String timestamp) {
                if (timestamp.equals("-1")) {
                    handler.b(null);
                    return;
                }
                // _t goes in before the common and sign steps so the signature covers it.
                params.a("_t", timestamp);
                addCommonParams(params);
                addSignParams(params);
                request(a.b.POST, "xapi/open-login.htm", params,
                        handler);
            }

        });
    }

    public void getShareInfo(String type, String targetKey, b handler) {
        d params = new d();
        params.a("type", type);
        params.a("targetKey", targetKey);
        params = addCommonParams(params);
        params = addSignParams(params);
        // Nothing is returned; the result reaches the caller only through the handler.
        request(a.b.GET,
                "api/share/info.htm", params, handler);
    }

}
