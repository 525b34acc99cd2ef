package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenranex.nativehalf.GameNative;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.MiroRoServer;
import stubserver.QiniuServer;
import tv.miroro.recordsdk.record.ScreenRecorder;
import tv.miroro.recordsdk.utils.FloatDialog;

/**
 * What every run of the app needs under Robolectric: the record SDK's stand-in servers on
 * loopback (the account server's fixed port is left to the runs that use it), the settings file
 * that points the record SDK at them, fresh singletons for each test, and ways to let the main
 * looper and the background replies run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected static MiroRoServer miroro;
    protected static QiniuServer qiniu;

    @BeforeClass
    public static void startServers() throws Exception {
        miroro = new MiroRoServer().start();
        qiniu = new QiniuServer().start();
        miroro.qiniu = qiniu;
    }

    @AfterClass
    public static void stopServers() {
        miroro.stop();
        qiniu.stop();
    }

    private Set<Thread> threadsBefore;

    @Before
    public void freshApp() throws Exception {
        threadsBefore = Thread.getAllStackTraces().keySet();
        for (String[] s : new String[][]{
                {"tv.miroro.recordsdk.MiroRoRecord", "sInstance"},
                {"tv.miroro.recordsdk.SdkBootstrap", "app"},
                {"tv.miroro.recordsdk.utils.AppPrefs", "instance"},
                {"tv.miroro.recordsdk.record.ScreenRecorder", "instance"},
                {"tv.miroro.recordsdk.api.ChatMsgManager", "instance"},
                {"tv.miroro.recordsdk.api.ApiRepository", "instance"},
                {"tv.miroro.playsdk.MiroRoTVSDK", "instance"}}) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field capture = Class.forName("tv.miroro.recordsdk.utils.ScreenCaptureManager").getDeclaredField("instance");
        capture.setAccessible(true);
        java.lang.reflect.Constructor<?> c = capture.getType().getDeclaredConstructor();
        c.setAccessible(true);
        capture.set(null, c.newInstance());
        FloatDialog.isShowing = false;
        ScreenRecorder.overlayEnabled = false;
        GameNative.calls.clear();
        writeServerSettings();
    }

    /** The app's own worker threads of this test end before the next test resets the singletons. */
    @After
    public void letWorkersFinish() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(5000);
            }
        }
    }

    /** exampleapp.kas: the API and chat host, then the upload host, as RecordApi reads them. */
    public static void writeServerSettings() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "examplecorp");
        dir.mkdirs();
        String host = "127.0.0.1:" + miroro.port();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "exampleapp.kas"))) {
            out.write((host + "\r\n" + host + "\r\n127.0.0.1:" + qiniu.port()).getBytes("UTF-8"));
        }
    }

    /** A fresh UploadQueue once the app has read exampleapp.kas: it keeps the upload host it was built with. */
    public static void freshUploadQueue() throws Exception {
        Field f = Class.forName("tv.miroro.recordsdk.api.UploadQueue").getDeclaredField("instance");
        f.setAccessible(true);
        java.lang.reflect.Constructor<?> c = f.getType().getDeclaredConstructor();
        c.setAccessible(true);
        f.set(null, c.newInstance());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; replies arrive on other threads first. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    /** The activity's name and the texts it shows, with those of a dialog over it. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder(activity.getClass().getName());
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            sb.append("\n  [dialog]");
            texts(dialog.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
