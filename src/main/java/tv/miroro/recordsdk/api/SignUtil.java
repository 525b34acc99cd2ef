package tv.miroro.recordsdk.api;

import tv.miroro.recordsdk.utils.Md5Hasher;

/**
 * Request signature: the MD5 hex of the sorted query that ApiConfig builds.
 */
public class SignUtil {

    public static String sign(String input) {
        return Md5Hasher.md5Hex(input);
    }
}
