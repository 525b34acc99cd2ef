package tv.miroro.recordsdk.image;

import tv.miroro.recordsdk.utils.Md5Hasher;

/**
 * Cache key of a uri: its MD5 in 32 lowercase hex digits, which the disk cache accepts as a file
 * name.
 */
public class CacheKeyGenerator {

    private static final CacheKeyGenerator sInstance = new CacheKeyGenerator();

    public static CacheKeyGenerator getInstance() {
        return sInstance;
    }

    public String generateKey(String uri) {
        return Md5Hasher.md5Hex(uri);
    }
}
