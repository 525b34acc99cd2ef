/*
 * Process-wide singleton that rejects a click arriving within 1000 ms of the last accepted one.
 */
package tv.miroro.recordsdk.utils;

public class ClickGuard {

    private static ClickGuard instance = new ClickGuard();

    public static ClickGuard getInstance() {
        return instance;
    }

    private long lastClickTime = 0;

    private ClickGuard() {
    }
    
    public boolean isRapidClick() {
        long thisClickTime = System.currentTimeMillis();
        long diff = thisClickTime - lastClickTime;
        // Rejected clicks leave lastClickTime alone: accepted at t, a click at t+600 is rapid and
        // t+1100 passes; a diff of exactly zero also passes.
        if (0 < diff && diff < 1000) {
            return true;
        }
        else {
            lastClickTime = thisClickTime;
        }
        return false;
    }

}
