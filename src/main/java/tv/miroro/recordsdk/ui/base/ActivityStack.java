/*
 * Keeps one process-wide stack of activities: getInstance hands out the single shared instance,
 * addActivity pushes onto the top, and removeActivity drops the given activity wherever it sits.
 */
package tv.miroro.recordsdk.ui.base;

import android.app.Activity;

import java.util.Stack;

/**
 * The SDK's live activities, oldest first, as ActivityLifecycle reports them.
 */
public class ActivityStack {

    private static final ActivityStack INSTANCE = new ActivityStack();

    private final Stack<Activity> activities = new Stack<Activity>();

    private ActivityStack() {
    }

    public static ActivityStack getInstance() {
        return INSTANCE;
    }

    public void addActivity(Activity activity) {
        activities.push(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
