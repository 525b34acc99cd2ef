/*
 * FragmentActivity base with the same lifecycle forwarding as the app-compat base: after each
 * super call, create, destroy, resume and pause are reported to ActivityLifecycle.INSTANCE, and
 * that adds subclasses to the shared activity tracking.
 */
package tv.miroro.recordsdk.ui.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState){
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
