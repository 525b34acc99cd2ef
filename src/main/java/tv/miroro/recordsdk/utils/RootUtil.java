package tv.miroro.recordsdk.utils;

import java.io.File;

/**
 * Root check, and the counters of one live stream that feed its QoS reports: frames queued for
 * sending since reset, and video frames still waiting.
 */
public class RootUtil {

    private static RootUtil instance = null;

    public int videoFrameCount = 0;
    public int audioFrameCount = 0;
    public int pendingVideoFrames = 0;

    public static synchronized RootUtil getInstance() {
        if (instance == null) {
            instance = new RootUtil();
        }
        return instance;
    }

    public void reset() {
        videoFrameCount = 0;
        audioFrameCount = 0;
        pendingVideoFrames = 0;
    }

    /**
     * The send queue grew past its limit and was cut back to its latest key frame: noted in the
     * debug log.
     */
    public void onFramesDropped() {
        DebugLogger.logDebug("RootUtil", "frames dropped, pending video = " + pendingVideoFrames);
    }

    /**
     * True when an su binary lies in one of the usual places.
     */
    public boolean checkRoot() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                DebugLogger.logDebug("RootUtil", "su found at " + path);
                return true;
            }
        }
        return false;
    }
}
