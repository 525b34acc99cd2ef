/*
 * Sets up the SDK once per process from the host Application and forwards activity resume and
 * pause events to the recorder and its listeners. init stores the Application, then initialises
 * the image loader, server URLs and parser. It starts a background thread that calls
 * FuncSoManager.init and then loadSo, and builds an activity lifecycle listener. init only creates
 * that listener; registerCallbacks and unregisterCallbacks attach and detach it, so they must run
 * after init. Other SDK code reaches the stored Application through app or getContext.
 */
package tv.miroro.recordsdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.HashSet;

import tv.miroro.recordsdk.api.RecordApi;
import tv.miroro.recordsdk.image.ImageLoader;
import tv.miroro.recordsdk.c.FuncSoManager;
import tv.miroro.recordsdk.c.ParserManager;
import tv.miroro.recordsdk.record.RecordCallback;
import tv.miroro.recordsdk.utils.ProcessUtils;

public class SdkBootstrap {
    private static final String TAG = SdkBootstrap.class.getSimpleName();
    private static String packageName = null;
    /**
     * Set only by the first init call and null before it; getContext, the lifecycle listener and
     * other SDK classes such as ApiRepository read it directly.
     */
    public static Application app;
    private static Application.ActivityLifecycleCallbacks lifecycleCallbacks = null;

    public static void init(Application application) {
        // The null check makes init run its body once: later calls, even with a different
        // Application, do nothing and keep the first one.
        if (app == null) {
            app = application;
            ImageLoader.init(app);
            packageName = app.getPackageName();
            RecordApi.initServerUrls();
            ParserManager.prepare(app);
            // FuncSoManager setup runs off the calling thread, so init returns before it finishes;
            // on that thread init always runs before loadSo.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FuncSoManager.init(app);
                    FuncSoManager.loadSo();
                }
            }).start();

            // Built here but not registered; registerCallbacks attaches it. The skip set belongs
            // to this one listener instance and does not change after construction.
            lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                private HashSet<String> skippedActivities = new HashSet<String>();

                {
                    // 这里过滤掉不需要监听 onResume, onPause 方法的 activity.
                    skippedActivities.add("tv.miroro.recordsdk.ui.onlinelive.FullScreenChatActivity");
                    skippedActivities.add("tv.miroro.recordsdk.record.CsRequestOnlineActivity");
                    skippedActivities.add("tv.miroro.recordsdk.ui.recordlauncher.CsRequestLocalActivity");
                    skippedActivities.add("tv.miroro.recordsdk.ui.recordlauncher.RecordLauncherActivity");
                    skippedActivities.add("tv.miroro.recordsdk.ui.recordlauncher.VideoEditActivity");
                    skippedActivities.add("com.mob.tools.MobUIShell");
                }


                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Log.d(TAG, " onActivityCreated name == " + activity.getClass().getName());
                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Log.d(TAG, " onActivityResumed name == " + ProcessUtils.isTopActivity(activity, app.getPackageName()) + "," + activity.getClass().getName());
                    String activityName = activity.getClass().getName();
                    // Names are compared by exact fully qualified class name, so a subclass of a
                    // skipped activity is still handled; skipped activities neither touch the
                    // recorder nor notify listeners.
                    if (skippedActivities.contains(activityName)) {
                        return;
                    }
                    // The recorder's onResume runs first, then every listener in
                    // getAppBackListenerList receives onStop, in list order.
                    MiroRoRecord.instance().onResume();
                    for (RecordCallback callback : MiroRoRecord.instance().getAppBackListenerList()) {
                        callback.onStop();
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Log.d(TAG, " onActivityPaused name == " + activity.getClass().getName());
                    String activityName = activity.getClass().getName();
                    if (skippedActivities.contains(activityName)) {
                        return;
                    }
                    // Same order as on resume: the recorder's onPause first, then onStart on each
                    // listener in the list.
                    MiroRoRecord.instance().onPause();
                    for (RecordCallback callback : MiroRoRecord.instance().getAppBackListenerList()) {
                        callback.onStart();
                    }
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Log.d(TAG, " onActivityDestroyed name == " + activity.getClass().getName());
                }
            };
        }
    }

    public static Context getContext() {
        return app;
    }

    /**
     * init must run first; until then app is null and this line throws NullPointerException.
     */
    public static void registerCallbacks() {
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public static void unregisterCallbacks() {
        app.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }
}
