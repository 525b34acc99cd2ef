/*
 * Runs shell commands and root checks off the main thread. One-shot commands go through
 * execShellCommand, which returns only the first line of output. requestRoot starts su on a
 * ten-thread pool, confirms uid 0 by sending id to it, and hands the live process to a callback
 * before destroying it. runInBackground and runOnMainThread expose the same pool and a main-looper
 * Handler to callers.
 */
package tv.miroro.recordsdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 命令执行助手
 */
public class ShellExecutor {

    private static ShellExecutor instance = new ShellExecutor();

    private final int statusUnknown = -1;
    private final int statusDenied = 0;
    private final int statusGranted = 1;
    private int currentStatus = statusUnknown;

    public static ShellExecutor getInstance() {
        return instance;
    }

    private Handler mainHandler = null;
    private ExecutorService executor = null;

    private ShellExecutor() {
        this.executor = Executors.newFixedThreadPool(10);
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Writes the command to a running shell's stdin and reads one reply line, blocking until the
     * shell prints a line or closes its output; the streams stay open so the process can be
     * reused. With no process it falls back to a one-shot exec.
     */
    private String execWithProcess(Process process, String cmd) {
        if (process == null || cmd == null) {
            return execShellCommand(cmd);
        }
        String result = null;
        try {
            OutputStream os = process.getOutputStream();
            os.write(cmd.getBytes());
            os.flush();
            InputStream is = process.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            result = br.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    private String execShellCommand(String cmd) {
        String result = null;
        if (TextUtils.isEmpty(cmd)) return result;

        Process process = null;
        BufferedReader reader = null;
        try {
            // Runtime.exec splits on spaces without a shell, so piped commands go to sh -c for the
            // pipe to be interpreted.
            if(cmd.contains("|")){
                process = Runtime.getRuntime().exec(new String[] { "sh", "-c", cmd });
            }else{
                process = Runtime.getRuntime().exec(cmd);
            }
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            result = reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                // The process is destroyed after the first line is read, so any later output is
                // discarded.
                process.destroy();
            }
        }
        return result;
    }

    private boolean isRootProcess(Process process) {
        if (process != null) {
            String execResult = execWithProcess(process, "id \n");
            // The id command prints uid=0 in its first line only when the shell runs as root.
            if (execResult != null && execResult.contains("uid=0")) {
                return true;
            }
        }
        return false;
    }

    public synchronized Process startRootProcess() {
        Process process = null;
        try { // 每次都创建新的root进程
            process = Runtime.getRuntime().exec("su");
            if (!this.isRootProcess(process) && process != null) { // 没有root权限时销毁该进程
                process.destroy();
                process = null;
            }
            DebugLogger.logDebug("ROOT", "创建进程" + process);
        } catch (Exception e) {
            e.printStackTrace();
            process = null;
        }
        return process;
    }

    private void destroyProcess(Process process) {
        if (process != null) {
            process.destroy();
        }
    }

    public static interface RootCallback {
        public void onSuccess(Process process);

        public void onFailure();
    }

    /**
     * The callback runs on a pool thread, not the main thread, and the process is destroyed as
     * soon as the callback returns, so any use of it must finish inside onSuccess.
     */
    public void requestRoot(final RootCallback callback) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                Process process = startRootProcess();
                if (callback != null) {
                    if (process == null) {
                        callback.onFailure();
                    } else {
                        callback.onSuccess(process);
                    }
                }
                destroyProcess(process);
            }
        });
    }

    public void runInBackground(Runnable task) {
        this.executor.submit(task);
    }

    public void runOnMainThread(Runnable task) {
        this.mainHandler.post(task);
    }


    public boolean isRecorderRunning(){
        // A non-empty first line from ps piped through grep counts as the recorder process being
        // present.
        String result = execShellCommand(" ps | grep /data/data/com.kascend.miroro.lu/lib/libkasscreenrecord.so \n");
        return !TextUtils.isEmpty(result);
    }

}
