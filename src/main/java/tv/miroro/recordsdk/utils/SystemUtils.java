/*
 * Static helpers for the app version, Android version checks, record and clip file paths, file
 * extensions, and two root-shell operations. isScreenRecordRunning and killProcess each start an
 * su shell, write a command followed by exit into its input and read the outcome, closing the
 * streams and destroying the process in finally. The path helpers build names from the current
 * time and folders in GlobalDef.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 系统相关的操作
 */
public class SystemUtils {

	private static String cachedName = null;

	/**
	 * 获取应用的version name
	 */
	public static String getAppVersionName(Context context) {
		// Returns "" when the package cannot be found.
		String versionName = "";
		PackageManager pm = context.getPackageManager();
		PackageInfo pi;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
			if (pi != null) {
				versionName = pi.versionName;
			}
		} catch (PackageManager.NameNotFoundException ex) {
		}
		return versionName;
	}

	public static boolean isScreenRecordRunning() {
		boolean result = false;
		Process process = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		try {
			// The grep runs inside the su shell; the following exit ends that shell so its output
			// streams reach end-of-file and the read loop can finish.
			String cmd = " ps | grep \"/data/data/com.kascend.miroro.lu/lib/libkasscreenrecord.so\" \n";
			process = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(process.getOutputStream());
			dis = new DataInputStream(process.getInputStream());
			dos.writeBytes(cmd);
			dos.writeBytes(" exit \n");
			dos.flush();
			InputStream err = process.getErrorStream();
			BufferedReader reader = null;
			BufferedReader err_reader = null;
			if (dis != null) {
				reader = new BufferedReader(new InputStreamReader(dis));
			}
			String line = null;
			String err_line = null;
			if (err != null) {
				err_reader = new BufferedReader(new InputStreamReader(err));
			}

			// Through short-circuit evaluation, standard output is drained fully before standard
			// error is read. A standard output line containing the library path sets the result
			// true, but any standard error line afterwards resets it to false, so true needs a
			// match and an empty error stream.
			while ((reader != null && ((line = reader.readLine()) != null))
					|| ((err_reader != null) && (err_line = err_reader
					.readLine()) != null)) {
				if (line != null) {
					System.out
							.println("O---isA44RomteDeamonStarted------------------------");
					System.out.println(line);
					if (line.contains("/data/data/com.kascend.miroro.lu/lib/libkasscreenrecord.so")) {
						DebugLogger.logInfo("", " screen record start success");
						result = true;
					}
				}
				if (err_line != null) {
					System.out
							.println("X---isA44RomteDeamonStarted------------------------");
					result = false;
					DebugLogger.logInfo("", " screen record start failed"
							+ err_line);
					if (err_line.contains("Operation not permitted")) {
					}
					System.out.println(err_line);
				}
			}
			// Waits for the shell to exit before the finally block closes the streams.
			process.waitFor();
		} catch (Exception e) {
			System.out
					.println("XXX----isA44RomteDeamonStarted-----------------------");
			// Any exception, including su failing to start, reports false.
			result = false;
			DebugLogger.logError("", "Unexpected error - Here is what I know:"
					+ e.getMessage());
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		return result;
	}

	/**
	 * 杀掉进程
	 */
	public static boolean killProcess(int pid) {
		Process process = null;
		DataOutputStream dos = null;
		try {
			String cmd = " kill " + pid + "\n";
			process = Runtime.getRuntime().exec("su");
			dos = new DataOutputStream(process.getOutputStream());
			dos.writeBytes(cmd);
			dos.writeBytes(" exit \n");
			dos.flush();
			// A bare exit passes on the status of the last command, so true means kill itself
			// succeeded; failures to start su or write to it land in the catch and give false.
			return process.waitFor() == 0;
		} catch (Exception e) {
			System.out.println("XXX----killProcess-----------------------");
			DebugLogger.logError("", "Unexpected error - Here is what I know:"
					+ e.getMessage());
		} finally {
			try {
				if (dos != null) {
					dos.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
			}
		}
		return false;
	}

	/**
	 * 创建录制文件路径
	 */
	public static String createRecordFilePath() {
		// Ensures GlobalDef.MainFolder exists before the path inside it is built.
		File dir = new File(GlobalDef.MainFolder);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		// Names follow csrec_yyyy_MM_dd_HH_mm_ss.mp4 with one-second resolution, so two calls
		// within the same second return the same path.
		String path = "csrec_" + df.format(Calendar.getInstance().getTime())
				+ ".mp4";
		File destFile = new File(dir, path);
		return destFile.getAbsolutePath();
	}

	public static boolean isLollipopOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}

	public static boolean isKitKat() {
		// True only for API levels 19 and 20, from KITKAT up to but not including LOLLIPOP.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
	}

	public static String makeClipVideoPath(String fileName) {
		// A given name is used as is, so "a.mp4" gives ClipVideoCacheFolder + "/clip_a.mp4"; with
		// null a timestamped .mp4 name is made instead. Unlike createRecordFilePath, the folder is
		// not created here.
		if (fileName != null) {
			return GlobalDef.ClipVideoCacheFolder + "/clip_" + fileName;
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		String path = df.format(Calendar.getInstance().getTime())
				+ ".mp4";
		return GlobalDef.ClipVideoCacheFolder + "/clip_" + path;
	}

	/**
	 * 获取文件扩展名
	 * @param path 路径或者url
	 * @return 路径为空时返回null, 文件名不含"."时返回""
	 */
	public static String getFileExtension(String path) {
		String ext = null;
		if (TextUtils.isEmpty(path)) {
			return ext;
		}
		File f = new File(path);
		String name = f.getName();
		// Only the last path segment is examined, so a dot in a folder name is ignored:
		// "x.d/video" gives "" and "a/b.tar.gz" gives "gz".
		int index = name.lastIndexOf(".");
		ext = index < 0 ? "" : name.substring(index + 1);
		return ext;
	}

}
