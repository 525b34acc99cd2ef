package tv.miroro.recordsdk.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * <p><b>类描述 </b><br>this is a process utils about system or application process, which can
 * detect whether service is running or application is foreground.</p>
 * <br><b>类名称 </b>: ProcessUtils<br>
 */
public class ProcessUtils {

    /**
     * Judge service whether is running background.
     *
     * @param context Context
     * @param className The string of full classname
     * @return The state whether service is running
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean result = false;
        if (className != null) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for every running service, so a match is not missed because
            // of a result limit.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (className != null && className.equals(service.service.getClassName())) {
                    result = true;
                }
            }
        } else {
            return false;
        }

        // On API 21 and above the service check alone decides. On API 19 and 20 a screen recording
        // must also be running. Below 19 the result is always false, even when the service runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return result;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 此版本还需要屏幕录制正在运行
            if (!result || !SystemUtils.isScreenRecordRunning()) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * 是否在前台
     *
     * @param activity 上下文
     * @param pkgName      包名 若传null则返回true,否则 如果第一个是前台界面则返回true
     * @return true为前台
     */
    public static boolean isTopActivity(Activity activity, String pkgName) {
        // Asks for one task only, which is the task in front.
        List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) activity
                .getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningTasks(1);
        // If the task list is empty, or pkgName is null, the method falls through and returns
        // true.
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            Log.d("", " get package name is front name == " + topActivity.getPackageName());
            if (topActivity != null && pkgName != null) {
                // Foreground only when the top activity's package matches pkgName exactly.
                if (!topActivity.getPackageName().equals(pkgName)) {
                    return false;
                }
                return true;
            }
        }
        return true;
    }
}
