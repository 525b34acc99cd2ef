/*
 * Holds the server base URLs and app credentials, and signs requests. The request's parameters are
 * sorted by key into a query string, the app secret and "&" are put in front, and SignUtil.sign
 * gets the result.
 */
package tv.miroro.recordsdk.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import tv.miroro.recordsdk.MiroRoRecord;

public class ApiConfig {

    public static String apiBaseUrl = "http://open.livesdk.example/";
    public static String chatBaseUrl = "http://chat.livesdk.example/";
    public static String videoBaseUrl = "http://video.mediahost.example:8300";
    // Qiniu upload host:port from the settings file's third line; null means Qiniu's own hosts.
    public static String uploadHost = null;

    /**
     * Both credentials are read once, when this class is first initialised, so the record config
     * must exist by then; later config changes are not seen.
     */
    public static final String appKey = MiroRoRecord.instance().getRecConfig().getAppKey();
    public static final String appSecret = MiroRoRecord.instance().getRecConfig().getAppSecret();

    public static String signRequest(com.cr_wd.android.network.d request) {
        ConcurrentMap<String, String> params = request.a();
        String sortResult = appSecret + "&" + buildQueryString(params);
        return SignUtil.sign(sortResult);
    }

    /**
     * The keys are sorted and joined without URL encoding, e.g. {b=2, a=1} gives a=1&b=2; an empty
     * map gives an empty buffer, and substring(1) then throws.
     */
    public static String buildQueryString(Map<String, String> paramMap) {
        ArrayList<String> keys = new ArrayList<>(paramMap.keySet());
        Collections.sort(keys);
        StringBuffer sb = new StringBuffer();
        for (String key : keys) {
            sb.append("&" + key + "=" + paramMap.get(key));
        }
        return sb.toString().substring(1);
    }
}
