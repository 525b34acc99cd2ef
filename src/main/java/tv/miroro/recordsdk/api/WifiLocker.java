/*
 * Holds one named Wi-Fi lock, made in the constructor from the context's WifiManager, for callers
 * to acquire and release.
 */
package tv.miroro.recordsdk.api;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLocker {
    Context context;
    WifiManager wifiManager;
    WifiManager.WifiLock wifiLock;

    public WifiLocker(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock("com.examplecorp.exampleapp.lu.network");
    }

    public void releaseLock() {
        // Checks isHeld first so a lock that is not held is never released.
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    public void acquireLock() {
        wifiLock.acquire();
    }
}
