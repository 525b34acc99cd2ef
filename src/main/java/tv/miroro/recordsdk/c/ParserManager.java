/*
 * Loads a video address resolver from a patch APK with DexClassLoader and runs it on request.
 * prepare releases the old instance, promotes a completed download to patch.apk, copies the
 * bundled asset when no patch exists, then builds the singleton on a background thread. The
 * constructor loads the patch and starts an update check that may download a newer patch and
 * reload it. getVideoPlayUrl hands a JSON request to the patch's resolve(String) method on its own
 * thread and passes the parsed answer to a callback. The resolver object and its Method are
 * written under the instance lock and read together under it, because a reload can replace them
 * while requests run.
 */
package tv.miroro.recordsdk.c;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.kascend.miroro.jni.ParserJni;

import dalvik.system.DexClassLoader;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.api.HostConfigurator;
import tv.miroro.recordsdk.datastruct.ParserRet;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;

/**
 * One instance per process, reached through getInstance; prepare and release replace it.
 */
@SuppressLint("NewApi")
public class ParserManager {

    private static ParserManager instance = null;

    /**
     * A download is written to patchBakPath, renamed to patchTmpPath once complete, and only then
     * moved to patchApkPath, so each name marks a stage: writing, finished, in use.
     */
    private final static String patchApkPath = MiroRoRecord.PLAYER_INI_PATH + "patch.apk";
    private final static String patchDexPath = MiroRoRecord.PLAYER_INI_PATH + "patch.dex";
    /**
     * Derived names: from patch.apk these become patch.apktmp and patch.apktmp.bak.
     */
    private final static String patchTmpPath = patchApkPath + "tmp";
    private final static String patchBakPath = patchTmpPath + ".bak";
    /**
     * Set through setServer; when empty or null each request falls back to a fixed default host.
     */
    private static String serverHost;

    /**
     * Version code read from patch.apk; it stays 0 when the archive cannot be read and is sent
     * with the update request.
     */
    private int patchVersion = 0;

    /**
     * Instance of the patch's resolver class; null before loading, after a failed load and after
     * reset.
     */
    private Object parserObject = null;

    /**
     * Resolver method loaded from the patch
     */
    private Method resolveMethod = null;
    private boolean patchLoaded = false;

    /**
     * Created by checkForUpdate only when a network is available.
     */
    private Thread updateThread = null;

    public static void prepare(Context context) {
        // Releasing first interrupts the old update thread and drops the old resolver before files
        // are swapped.
        release();

        // A patch left complete by an earlier download is moved into place now, before anything
        // loads patch.apk.
        applyDownloadedPatch();

        File f = new File(ParserManager.patchApkPath);
        if (!f.exists()) {
            DebugLogger.logDebug("ParserMgr", ParserManager.patchApkPath + " not existed, start copy");
            copyAssetPatch(context);
        }
        // Construction loads classes from disk and may start network work, so it runs off the
        // caller's thread and prepare returns before it finishes.
        initInBackground();
    }

    /**
     * Lazily creates the instance under the class lock, so concurrent callers share one
     * constructor run and its patch load; the first caller pays for loading.
     */
    public static synchronized ParserManager getInstance() {
        if (instance == null)
            instance = new ParserManager();
        return instance;
    }

    public static synchronized void release() {
        // reset clears the resolver and interrupts the update thread before the reference is
        // dropped; a request already holding the old pair can still finish.
        if (instance != null) {
            instance.reset();
            instance = null;
        }
    }

    public static void setServer(String strServer) {
        ParserManager.serverHost = strServer;
    }

    ParserManager() {
        // Loading first fills patchVersion from the file on disk before checkForUpdate sends it.
        patchLoaded = loadPatch();
        checkForUpdate();
    }

    public static boolean copyAssetPatch(Context context) {
        // Returns true after the asset "patch" was written to patch.apk; a null context, a missing
        // asset manager or any exception gives false.
        boolean bRet = false;
        if (context == null)
            return bRet;
        AssetManager asset_manager = context.getAssets();
        if (asset_manager == null)
            return bRet;
        try {
            String strPatchPath = patchApkPath;

            InputStream is = asset_manager.open("patch");
            DebugLogger.logDebug("ParserMgr", "Copy path :src => patch\n dest =>" + strPatchPath);
            if (is == null) {
                DebugLogger.logDebug("ParserMgr", "CopyAssetPatch :can not found asset patch file");
                return bRet;
            }

            File patchFile = new File(strPatchPath);
            if (patchFile.exists()) {
                patchFile.delete();
            } else {
                boolean b = patchFile.getParentFile().mkdirs();
                DebugLogger.logDebug("ParserMgr", "CopyAssetPatch :mkdirs " + b);
            }
            // The old patch.dex lies in the same folder DexClassLoader uses for output, so it is
            // removed along with the old APK.
            patchFile = new File(patchDexPath);
            if (patchFile.exists()) {
                patchFile.delete();
            }

            FileOutputStream fos = new FileOutputStream(strPatchPath, false);

            // The copy buffer is sized from available(); a result of 0 leaves an empty patch.apk.
            int len = is.available();
            if (len > 0) {
                byte[] data = new byte[len];
                new DataInputStream(is).readFully(data);
                fos.write(data);
                fos.flush();
            }
            fos.close();
            is.close();

            bRet = true;
        } catch (Exception e) {
            DebugLogger.logException("ParserMgr", "CopyAssetPatch exception:" + e.getMessage(), e);
            bRet = false;
        }
        return bRet;
    }

    /**
     * Does nothing unless patch.apktmp exists; the APK and its dex output are deleted before the
     * rename so the next load starts from the new file only.
     */
    private static void applyDownloadedPatch() {
        File f = new File(patchTmpPath);
        if (f.exists()) {
            File file = new File(patchApkPath);
            if (file.exists()) {
                file.delete();
            }
            File dexFile = new File(patchDexPath);
            if (dexFile.exists()) {
                dexFile.delete();
            }
            f.renameTo(file);
        }
    }

    private static void initInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DebugLogger.logDebug("ParserMgr", "start init ParserMgr");
                getInstance();
                DebugLogger.logDebug("ParserMgr", "end init ParserMgr");
            }
        }).start();
    }

    public interface ParserCallback {
        void onParsed(ParserRet ret);
    }

    /**
     * Returns at once; the work runs on a new thread and the callback is invoked there once, with
     * mRc -1 on any failure. A null callback ends the thread without any call.
     */
    public void getVideoPlayUrl(final String videoId, final ParserCallback callback) {
        DebugLogger.logDebug("ParserMgr", "videoid=" + videoId + "  sever=" + serverHost);
        new Thread(new Runnable() {

            @Override
            public void run() {
                DebugLogger.logDebug("ParserMgr", "getVideoPlayUrl()<----");
                if (callback == null) {
                    DebugLogger.logError("ParserMgr", "callback is null");
                    return;
                }
                // The key comes from the native library; an empty key or video id is rejected
                // before the resolver is called.
                String key = ParserJni.getKey("");
                boolean valid = !CommonUtils.isEmptyOrNull(videoId) && !CommonUtils.isEmptyOrNull(key);
                if (!valid) {
                    DebugLogger.logError("ParserMgr", "getVideoPlayUrl invalid param");
                    ParserRet ret = new ParserRet();
                    ret.mRc = -1;
                    callback.onParsed(ret);
                    return;
                }
                String server = serverHost;
                if (CommonUtils.isEmptyOrNull(server))
                    server = "open.videoservice.example/";
                // The request carries the video id, the native key and the API host under the
                // names videoId, secretKey and miroroApiHost.
                JSONObject json = new JSONObject();
                try {
                    json.put("videoId", videoId);
                    json.put("secretKey", key);
                    json.put("miroroApiHost", server);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ParserRet ret = new ParserRet();
                    ret.mRc = -1;
                    callback.onParsed(ret);
                    return;
                }

                String strRet = "";
                Object parser;
                Method resolve;
                // The update thread may reload the patch meanwhile: take the pair it set together
                synchronized (ParserManager.this) {
                    parser = parserObject;
                    resolve = resolveMethod;
                }
                // With no patch loaded the snapshot holds nulls and invoke throws, which the catch
                // below turns into mRc -1.
                try {
                    // The patch's resolver takes the request as a JSON string
                    strRet = (String) resolve.invoke(parser, json.toString());
                } catch (Exception e) {
                    DebugLogger.logError("ParserMgr", e.toString());
                    ParserRet ret = new ParserRet();
                    ret.mRc = -1;
                    callback.onParsed(ret);
                    return;
                }
                DebugLogger.logDebug("ParserMgr", "getPlayUrl ret = " + strRet);
                // An empty answer or one that is not a JSON object also ends with mRc -1;
                // otherwise PlayListParser takes the result code from the answer.
                if (CommonUtils.isEmptyOrNull(strRet)) {
                    DebugLogger.logError("ParserMgr", "tv.miroro.recordsdk.parser return is empty!");
                    ParserRet ret = new ParserRet();
                    ret.mRc = -1;
                    callback.onParsed(ret);
                    return;
                }
                JSONObject jsonRet = null;
                try {
                    jsonRet = new JSONObject(strRet);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ParserRet ret = new ParserRet();
                    ret.mRc = -1;
                    callback.onParsed(ret);
                    return;
                }
                ParserRet ret = PlayListParser.parsePlayList(jsonRet);
                callback.onParsed(ret);
                DebugLogger.logDebug("ParserMgr", "getVideoPlayUrl()---->");
            }
        }).start();
    }

    /**
     * Clears the resolver pair under the same lock readers use; patchLoaded and patchVersion keep
     * their values.
     */
    public synchronized void reset() {
        parserObject = null;
        resolveMethod = null;
        if (updateThread != null && (updateThread.isAlive()))
            updateThread.interrupt();
        updateThread = null;
    }

    /**
     * Returns true only when the class was loaded and both the object and resolve(String) were
     * found; a missing file gives false without touching the fields.
     */
    private synchronized boolean loadPatch() {
        boolean ret = true;
        String strPath = patchApkPath;
        DebugLogger.logDebug("ParserMgr", "file's path = " + strPath);
        File file = new File(strPath);
        if (!file.exists()) {
            return false;
        }
        DebugLogger.logDebug("ParserMgr", "file is existed!");
        readPatchVersion();
        // Optimized output goes into the patch's own folder; the parent is the system loader's
        // parent, so classes the patch names are looked up in boot classes and the APK itself, not
        // in the app.
        DexClassLoader dcl = new DexClassLoader(file.toString(), file.getParent(),
                null, ClassLoader.getSystemClassLoader().getParent());

        try {
            Class<?> mLiveClass = dcl.loadClass("com.kascend.newbee.external.LiveInfoResolver");
            parserObject = mLiveClass.newInstance();

            Class<?>[] parameterTypes = new Class<?>[]{String.class};
            DebugLogger.logDebug("ParserMgr", "ing----0");
            resolveMethod = mLiveClass.getMethod("resolve", /*Method Name*/parameterTypes);
            DebugLogger.logDebug("ParserMgr", "ing----1");
        } catch (Exception e) {
            // A patch that fails to load is deleted, so the next prepare copies the bundled asset
            // again.
            parserObject = null;
            resolveMethod = null;
            DebugLogger.logError("ParserMgr", "invoke error, remove the patch file " + e.toString());
            file.delete();
            return false;
        }
        if (parserObject == null || resolveMethod == null) {
            return false;
        }
        return ret;
    }

    private void readPatchVersion() {
        PackageManager pm = SdkBootstrap.app.getPackageManager();
        // getPackageArchiveInfo reads the version code from the APK file without installing it; a
        // null result leaves patchVersion unchanged.
        PackageInfo patchInfo = pm.getPackageArchiveInfo(patchApkPath,
                PackageManager.GET_ACTIVITIES);
        if (patchInfo != null) {
            patchVersion = patchInfo.versionCode;
            DebugLogger.logDebug("", " patch apk version == " + patchVersion);
        }

    }

    /**
     * Returns false when the stream is null, the size differs or any exception occurs; the current
     * patch then stays in use.
     */
    private boolean downloadPatch(String strPath) {
        DebugLogger.logDebug("ParserMgr", "downloadNewVersion start url:" + strPath);
        InputStream inputStream = null;
        FileOutputStream outStream = null;
        try {
            URL url = new URL(strPath);
            URLConnection urlconn = url.openConnection();
            long fileSize = urlconn.getContentLength();
            DebugLogger.logDebug("ParserMgr", "downloadNewVersion get file size:" + fileSize);
            inputStream = urlconn.getInputStream();
            DebugLogger.logDebug("ParserMgr", "downloadNewVersion get file stream:" + inputStream);
            if (inputStream == null) {
                return false;
            }
            DebugLogger.logDebug("ParserMgr", "stream is not null");
            File file = new File(patchBakPath);
            if (file.exists()) {
                file.delete();
            }
            outStream = new FileOutputStream(file);
            byte[] buf = new byte[1024];
            long currentSize = 0;
            long num = 0;

            // Reads to the end: without a Content-Length the reported size is -1
            while ((num = inputStream.read(buf, 0, 1024)) != -1) {
                currentSize += num;
                outStream.write(buf, 0, (int) num);
            }
            // Example: 20000 bytes announced and 19456 received deletes the .bak file and returns
            // false; a length of -1 accepts whatever arrived.
            if (fileSize >= 0 && currentSize != fileSize) {
                file.delete();
                outStream.close();
                return false;
            }
            outStream.close();
            // Renaming .bak to tmp marks the download complete; if the process stops before the
            // steps below, the next prepare applies it.
            file = new File(patchTmpPath);
            if (file.exists()) {
                file.delete();
            }
            file = new File(patchBakPath);
            file.renameTo(new File(patchTmpPath));

            DebugLogger.logDebug("ParserMgr", "downloadNewVersion success:" + inputStream);
        } catch (Exception e) {
            DebugLogger.logError("ParserMgr", "downloadApkParser exception:" + e.toString());
            return false;
        } finally {
            try {
                if (outStream != null) outStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException e) {
            }
        }
        // After the streams close, the new file becomes patch.apk and is loaded under the lock,
        // replacing the pair requests read; true is returned even if that load fails.
        applyDownloadedPatch();
        patchLoaded = loadPatch();
        return true;
    }

    // Looks up a newer patch version in the background and downloads it
    private void checkForUpdate() {
        // No network means no thread and no update check.
        if (!CommonUtils.isNetworkAvailable(SdkBootstrap.app))
            return;
        if (updateThread == null) {
            updateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    DebugLogger.logDebug("ParserMgr", "get UpdateVersion start name=" + "com.kascend.newbee" + "ver=" + patchVersion);
                    // The update URL is looked up by the patch package name and the current
                    // version; null or empty means nothing newer.
                    String url = HostConfigurator.getUpdateUrl("com.kascend.newbee", Integer.toString(patchVersion));
                    DebugLogger.logDebug("ParserMgr", "get UpdateVersion url = " + url);
                    if ((url != null) && !url.equals("")) {
                        downloadPatch(url);
                    }
                }
            });
        }
        updateThread.start();
    }
}
