package tv.miroro.recordsdk.api;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.HttpUtils;

/**
 * Update queries for the SDK's downloadable parts (the parser patch, the function so) to the host
 * that initServerUrls sets. Without a host, or on any failure, there is no update.
 */
public class HostConfigurator {

    private static final String TAG = "HostConfigurator";
    private static String host = null;

    public static class UpdateInfo {
        public String url;
        public int versionCode;
    }

    /**
     * @param hostPort "host:port", with no scheme and no path
     */
    public static void setHost(String hostPort) {
        host = hostPort;
    }

    /**
     * The download URL of a newer version of pkg, or null when there is none.
     */
    public static String getUpdateUrl(String pkg, String version) {
        UpdateInfo info = queryUpdate(pkg, version);
        return info == null ? null : info.url;
    }

    public static UpdateInfo getFuncSoUpdateInfo(String version) {
        return queryUpdate("funcso", version);
    }

    private static UpdateInfo queryUpdate(String pkg, String version) {
        if (host == null) {
            return null;
        }
        String query = "pkg=" + pkg + "&version=" + version;
        String url = "http://" + host + "/jellyfish-server/api/update/query.htm?" + query
                + "&sign=" + HttpUtils.buildSignedQuery(query);
        try {
            HttpResponse response = HttpUtils.executeGet(url);
            if (response == null || response.getStatusLine().getStatusCode() != 200) {
                return null;
            }
            JSONObject object = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
            JSONObject data = object.optJSONObject("data");
            if (object.optInt("code", -1) != 0 || data == null) {
                return null;
            }
            UpdateInfo info = new UpdateInfo();
            info.url = data.optString("url");
            info.versionCode = data.optInt("versionCode");
            return info;
        } catch (Exception e) {
            DebugLogger.logError(TAG, "update query of " + pkg + " failed: " + e);
            return null;
        }
    }
}
