// Stand-in for the KitKat root screen recorder's native API: no local encoding and no recorder daemon, so every call is inert.
package android4.com.kascend.screenrecorder.nativeapi;

import android.view.Surface;

public class RecorderUtil {

    private static RecorderUtil instance;

    public static synchronized RecorderUtil getInstance() {
        if (instance == null) {
            instance = new RecorderUtil();
        }
        return instance;
    }

    public boolean supportLocalEncoding() {
        return false;
    }

    /** 0: no recorder daemon type, so no running one is looked for. */
    public int getServerType() {
        return 0;
    }

    /** The pid of a running recorder daemon: there is none. */
    public int getService() {
        return 0;
    }

    public boolean isServiceAvailable() {
        return false;
    }

    public boolean checkServiceVersion() {
        return false;
    }

    public void InstallDeamon(long seed) {
    }

    public void UninstallDeamon() {
    }

    public void RecorderStart(String path, String url, boolean saveToFile, int hwEncoding, int fps,
            int width, int height, int bitrate, boolean withAudio, Surface surface) {
    }

    public void RecorderStop() {
    }

    public void notifyRotated(int rotation) {
    }
}
