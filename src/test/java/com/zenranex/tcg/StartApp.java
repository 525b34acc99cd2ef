/*
 * Walks the app's screens: it resolves this package's launcher activity and builds it with
 * Robolectric. After printing each screen, it advances the main looper in 100 ms steps, up to 50
 * times, until an activity start appears, then repeats with that intent. It ends after about five
 * seconds of looper time pass with no new start, then stops the account server.
 */
package com.zenranex.tcg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.AccountServer;
import testsupport.Harness;

/**
 * The start command of the README: launches the app's launcher activity as the system does,
 * under Robolectric, with the stand-in servers on loopback, and prints each screen it reaches.
 */
public class StartApp extends Harness {

    @Test
    public void start() throws Exception {
        AccountServer account = new AccountServer().start();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0).get(0);
        intent.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println("== screen: " + screen(activity));
            // Cleared so that the inner loop stops as soon as a start is seen, and the outer loop
            // ends if none is.
            intent = null;
            for (int i = 0; i < 50 && intent == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        }
        System.out.println("== no further screen");
        account.stop();
    }
}
