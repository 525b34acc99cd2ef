/*
 * Mirrors log messages to logcat and appends them to a timestamped file under
 * GlobalDef.MainFolder/DebugLogs, then uploads those files through QiniuUploader and prunes old
 * ones. Class loading turns both outputs on and picks the file name through setDebugEnabled; each
 * later enable after a disable starts a new file. writeLogFile, setDebugEnabled and
 * isOlderThanYesterday synchronize on the class because they share one SimpleDateFormat, which is
 * not thread-safe. A successful upload renames the file to .uploadlog and then prunes the
 * directory.
 */
package tv.miroro.recordsdk.utils;

import android.os.Environment;
import android.util.Log;

import com.qiniu.android.http.ResponseInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

import tv.miroro.recordsdk.api.QiniuUploader;

/**
 * 调试日志记录控制模块
 */
public class DebugLogger {

    private static final int prefixLength = "iosched_".length();

    private static boolean debugEnabled = false;

    public static final String logDir = new File(GlobalDef.MainFolder, "DebugLogs").getAbsolutePath();
    /**
     * Replaced during class initialization by setDebugEnabled with log_ plus the current timestamp
     * plus .log; it is declared above the static block so it exists when that call runs.
     */
    public static String logFilePath = logDir + "/log_" + ".log";

    /**
     * Used for file names, log lines and age parsing, and touched only from synchronized static
     * methods.
     */
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss");

    private static boolean logcatEnabled = false;

    static {
        String switcher = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kascend/miroro.kas";
        File _switcher = new File(switcher);
        // Both outputs start enabled, so logging works without any setup call.
        logcatEnabled = true;
        setDebugEnabled(true);
    }

    /**
     * Uploads every log_*.log in logDir, the file in use included, under a key with the room id.
     * Each successful upload renames that file and then prunes old logs; a failed one leaves the
     * file to be sent next time.
     */
    public static void uploadLogs() {
        QiniuUploader.UploadCallback callback = new QiniuUploader.UploadCallback() {
            @Override
            public void onProgress(String key, double progress) {
            }

            @Override
            public void onComplete(String key, ResponseInfo responseInfo, JSONObject response) {
                if (!responseInfo.isOK()) {
                    return;
                }
                String fileName = key.substring(key.lastIndexOf("/"));
                markAsUploaded(fileName);
                deleteOldLogs();
            }
        };

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".log") && filename.startsWith("log_");
            }
        };

        String[] files = new File(logDir).list(filter);
        if (files == null) return;
        for (String logFileName : files) {
            // One uploader per file, all sharing the callback above; the remote key groups the
            // files under the room id taken from AppPrefs.
            new QiniuUploader(callback, 2).startUpload(logDir + "/" + logFileName, "jellyfish/rec/log/" + AppPrefs.getInstance().getRoomId() + "/" + logFileName);
        }
    }

    /**
     * Renaming to .uploadlog takes the file out of the log_*.log filter, so it is not sent again;
     * a file that no longer exists is ignored.
     */
    public static void markAsUploaded(String fileName) {
        File originFile = new File(logDir + "/" + fileName);
        if (!originFile.exists()) return;
        String newName = fileName.substring(0, fileName.lastIndexOf(".log"));
        newName += ".uploadlog";
        originFile.renameTo(new File(logDir + "/" + newName));
    }

    /**
     * 控制调试日志文件的写入，关闭时不会删除之前的调试日志
     */
    public static synchronized void setDebugEnabled(boolean enabled) {
        // Only an off-to-on transition creates the directory and a fresh file name; repeated
        // enables keep writing the same file.
        if (enabled && !debugEnabled) {
            File dir = new File(logDir);
            dir.mkdirs();
            logFilePath = logDir + "/log_" + timestampFormat.format(new Date()) + ".log";
        }
        debugEnabled = enabled;
    }

    public static void deleteOldLogs() {
        File dir = new File(logDir);
        if (!dir.isDirectory()) {
            return;
        }
        File[] list = dir.listFiles();
        // The count covers every entry in the directory, .uploadlog files included.
        if (list.length <= 20) { // 文件数超过20个时才清理
            return;
        }
        for (File f : list) {
            String name = f.getName();
            // 跳过当前正在记录的日志
            if (new File(logFilePath).getName().equals(name)) {
                continue;
            }
            int index = name.indexOf("log_");
            if (index < 0) {
                continue;
            }
            // Both log_<timestamp>.log and log_<timestamp>.uploadlog reduce to the timestamp
            // between log_ and the last dot, so uploaded and pending logs age out alike.
            name = name.substring(index + "log_".length(), name.lastIndexOf("."));
            if (isOlderThanYesterday(name)) {
                f.delete();
            }
        }
    }

    /**
     * Compares against this moment minus one day, not the start of yesterday; names that fail to
     * parse count as recent and are kept.
     */
    private static synchronized boolean isOlderThanYesterday(String timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date dayBeforeToday = cal.getTime();
        try {
            Date timestampDate = timestampFormat.parse(timestamp);
            if (timestampDate.before(dayBeforeToday)) {
                return true;
            }
        } catch (ParseException e) {
            // 有可能因为文件名不含有时间戳而抛出异常
        }
        return false;
    }

    private static synchronized void writeLogFile(String level, String TAG, String msg) {
        // One line per call: timestamp, level, tag and message separated by four spaces.
        String logStr = timestampFormat.format(new Date()) + "    " + level + "    " + TAG + "    " + msg;
        File logFile = new File(logFilePath);
        try {
            if (!logFile.exists()) {
                if (!logFile.createNewFile()) return;
            }
            // Opens in append mode on every call and closes right after, so no line stays buffered
            // between calls.
            FileWriter out = new FileWriter(logFile, true);
            BufferedWriter bw = new BufferedWriter(out);
            try {
                bw.write(logStr);
                bw.newLine();
            } finally {
                bw.close();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logDebug(String TAG, String msg) {
        if (logcatEnabled) Log.d(TAG, msg);
        if (DebugLogger.debugEnabled) writeLogFile("D", TAG, msg);
    }

    public static void logInfo(String TAG, String msg) {
        if (logcatEnabled) Log.i(TAG, msg);
        if (!debugEnabled) return;
        writeLogFile("I", TAG, msg);
    }

    public static void logError(String TAG, String msg) {
        if (logcatEnabled) Log.e(TAG, msg);
        if (!debugEnabled) return;
        writeLogFile("E", TAG, msg);
    }

    /**
     * Always logs to logcat with the stack trace, whatever logcatEnabled says; the file line holds
     * only the message.
     */
    public static void logException(String TAG, String msg, Throwable e) {
        Log.e(TAG, msg, e);
        if (!debugEnabled) return;
        writeLogFile("E", TAG, msg);
    }

}
