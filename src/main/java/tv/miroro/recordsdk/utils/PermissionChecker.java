/*
 * Two device checks that report false on any failure. One reads the system build properties to
 * detect a specific vendor UI version, and the other asks the app-ops service, through reflection,
 * whether an operation is allowed for this app.
 */
package tv.miroro.recordsdk.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * 权限检查工具
 */
public class PermissionChecker {

    /**
     * 检查是否为MIUIV8系统
     * @return 小米设备且ro.miui.ui.version.name为V8时返回true
     */
    public static boolean isMiuiV8() {
        String mUiVName = "ro.miui.ui.version.name";

        boolean isMiuiV8 = false;

        String manufacturer = Build.MANUFACTURER;

        if (manufacturer.equalsIgnoreCase("Xiaomi")) {
            Properties prop = new Properties();
            try {
                // A failed load leaves the Properties empty, so the version lookup finds nothing
                // and the result stays false.
                prop.load(new FileInputStream(new File(Environment.getRootDirectory(), "build.prop")));
            } catch (IOException e) {
                e.printStackTrace();
            }

            Object v_name = prop.get(mUiVName);
            if (v_name != null && v_name.toString().equalsIgnoreCase("V8")) {
                isMiuiV8 = true;
            }
        }

        return isMiuiV8;
    }

    /**
     * 检查应用是否获得了悬浮窗权限
     *
     * @param context
     * @return
     */
    public static boolean canDrawOverlays(Context context) {
        boolean canDrawOverlays = false;
        try {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsService != null) {
                // Looked up reflectively by name and signature; a missing method or any invocation
                // error lands in the catch and yields false.
                Method method = appOpsService.getClass().getMethod("checkOp", int.class, int.class, String.class);
                if (method != null) {
                    // Checks op code 24 for the calling uid and this package; only MODE_ALLOWED
                    // counts, so any other mode reads as not granted.
                    Object result = method.invoke(appOpsService, 24, Binder.getCallingUid(), context.getPackageName());
                    if (result != null && ((Integer) result).intValue() == AppOpsManager.MODE_ALLOWED) {
                        canDrawOverlays = true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return canDrawOverlays;
    }

}
