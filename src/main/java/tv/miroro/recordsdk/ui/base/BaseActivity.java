/*
 * Base for plain Activity screens: its create, destroy, resume and pause callbacks each call the
 * framework first and then the matching ActivityLifecycle.INSTANCE method, so every subclass is
 * added to the activity tracking.
 */
package tv.miroro.recordsdk.ui.base;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityLifecycle.INSTANCE.onActivityCreate(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        ActivityLifecycle.INSTANCE.onActivityDestroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityLifecycle.INSTANCE.onActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ActivityLifecycle.INSTANCE.onActivityPause(this);
    }
}
