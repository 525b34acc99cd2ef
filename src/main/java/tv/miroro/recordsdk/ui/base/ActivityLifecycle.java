/*
 * Singleton that the base activities call from their lifecycle callbacks. Creation adds the
 * activity to the shared ActivityStack and destruction removes it.
 */
package tv.miroro.recordsdk.ui.base;

import android.app.Activity;

public class ActivityLifecycle {

    /**
     * Only instance; the private constructor blocks any other.
     */
    public static final ActivityLifecycle INSTANCE = new ActivityLifecycle();

    private boolean active = true;

    private ActivityLifecycle() {
    }

    public void onActivityCreate(Activity activity) {
        ActivityStack.getInstance().addActivity(activity);
    }

    public void onActivityDestroy(Activity activity) {
        ActivityStack.getInstance().removeActivity(activity);
    }

    public void onActivityResume(Activity activity) {
        if (active) {

        }
    }

    public void onActivityPause(Activity activity) {
        if (active) {

        }
    }
}
