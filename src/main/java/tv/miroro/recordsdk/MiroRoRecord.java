/*
 * Public singleton entry point for a screen-recording SDK. The host app calls initialize once,
 * then starts live or local recording, opens the video manager, and drives chat, privacy, camera
 * overlay and user-info requests. Each public call first stores the activity and game user info in
 * shared fields, then posts a numbered message to a main-looper handler; the handler dispatches to
 * a private method, so that work runs on the main thread. A live start goes through validation, a
 * profile request, an optional phone-binding page, a screen-capture permission request and then
 * the recorder service, and LiveActionReceiver broadcasts close the loading dialog. The host must
 * forward onActivityResult to onActivityForResult, and its lifecycle to onResume and onPause, for
 * permission results and overlays to work.
 */
package tv.miroro.recordsdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import tv.miroro.recordsdk.api.ApiCallback;
import tv.miroro.recordsdk.api.ApiRepository;
import tv.miroro.recordsdk.api.ChatMsgManager;
import tv.miroro.recordsdk.api.RecordApi;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.BroadcastHelper;
import tv.miroro.recordsdk.record.LocalCallback;
import tv.miroro.recordsdk.record.OnlineStatusCallback;
import tv.miroro.recordsdk.record.RecordCallback;
import tv.miroro.recordsdk.record.RecordToFileService;
import tv.miroro.recordsdk.record.ScreenRecorder;
import tv.miroro.recordsdk.record.ScreenRecorderService;
import tv.miroro.recordsdk.record.ShareCallback;
import tv.miroro.recordsdk.ui.LoadingDialog;
import tv.miroro.recordsdk.ui.PermissionDialog;
import tv.miroro.recordsdk.ui.WebViewActivity;
import tv.miroro.recordsdk.ui.chatroom.FloatingCameraView;
import tv.miroro.recordsdk.ui.recordlauncher.CsRequestLocalActivity;
import tv.miroro.recordsdk.ui.viedomanager.VideoManagerActivity;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.GlobalDef;
import tv.miroro.recordsdk.utils.PermissionChecker;
import tv.miroro.recordsdk.utils.ProcessUtils;
import tv.miroro.recordsdk.utils.ScreenCaptureManager;
import tv.miroro.recordsdk.utils.ShellExecutor;
import tv.miroro.recordsdk.utils.SystemUtils;

public final class MiroRoRecord {

    /**
     * Set by initialize to the app-private "ini" directory path with a trailing slash, and null
     * before initialize runs.
     */
    public static String PLAYER_INI_PATH;

    /**
     * Resolution codes accepted by both start methods; any other value throws, and each maps to a
     * bitrate of 500000, 1000000 or 2000000.
     */
    public static int RESOLUTION_SD = 0;
    public static int RESOLUTION_HD = 1;
    public static int RESOLUTION_UHD = 2;
    /**
     * Orientation codes accepted by both start methods; portrait is passed to ScreenRecorder as 1
     * and horizontal as 0.
     */
    public static int ORIENTATION_PORTRAIT = 0;
    public static int ORIENTATION_HORIZONTAL = 1;

    private final String logTag = "MiroRoRecord";

    /**
     * Null until initialize succeeds, and only initialize assigns it, so a non-null value also
     * blocks a second initialize.
     */
    private MiroRoRecConfig recConfig;

    private static boolean setupDone = false;

    private boolean enabled = true;

    /**
     * Each helper is created in initialize only when the config asks for it; its getter returns
     * null or throws otherwise.
     */
    private AudioRecordHelper audioRecordHelper = null;
    private CustomUIOpHelper customUIOpHelper = null;

    /**
     * Created lazily by instance(); LiveActionReceiver also reads callbacks through it rather than
     * through its outer instance.
     */
    public static MiroRoRecord sInstance = null;

    private String lastTag = null;

    private OnlineStatusCallback onlineCallback = null;
    private ShareCallback shareCallback;
    /**
     * Listeners are appended without a duplicate check, so registering the same listener twice
     * stores it twice, and the list itself is handed out by getAppBackListenerList.
     */
    private ArrayList<RecordCallback> backgroundListeners = null;
    private LocalCallback localCallback = null;

    /**
     * Request codes for the phone-binding page; onActivityForResult uses them to continue with the
     * capture permission (online) or to open the video manager (local, also used by
     * openVideoManager).
     */
    private final int requestCodeOnline = 64786;
    private final int requestCodeLocal = 64787;

    /**
     * Set by startLocalRecordInternal to a fresh path from SystemUtils each time a local recording
     * is prepared.
     */
    private String dstPath;
    /**
     * At most one receiver is registered; each online start unregisters the previous one before
     * registering a new one.
     */
    private LiveActionReceiver liveReceiver = null;

    /**
     * True from startRecordService until dismissLoading; while true, checkPermissionAndStart
     * returns at once, so repeated start requests do not stack permission dialogs or service
     * starts.
     */
    private boolean isLoading = false;
    /**
     * Set when a capture permission dialog is launched, so onActivityForResult starts the service
     * only for a permission request that came from a start flow.
     */
    private boolean pendingPermission = false;
    LoadingDialog loadingDialog = null;

    /**
     * The most recent activity passed to any public entry point; every internal step, toast and
     * callback below uses this field as it stands when it runs, not the activity of the original
     * call.
     */
    private Activity activity;
    private GameUserInfo gameUserInfo;

    /**
     * Non-null only while the floating camera view is shown; applyCameraState clears it on hide or
     * on a failed show.
     */
    private FloatingCameraView cameraChecker = null;


    private MessageHandler handler;

    /**
     * The handler is bound to the main looper, so messages from any thread are processed on the
     * main thread.
     */
    private MiroRoRecord() {
        handler = new MessageHandler(this);
        backgroundListeners = new ArrayList<>();
    }

    /**
     * Lazy creation with no locking: the first caller builds the instance and later calls return
     * the same object.
     */
    public static MiroRoRecord instance() {
        if (sInstance == null)
            sInstance = new MiroRoRecord();
        return sInstance;
    }

    /**
     * 初始化Record SDK
     */
    public void initialize(Context context, MiroRoRecConfig config) {
        // Rejects a null context or config and an empty app key or secret with
        // IllegalStateException before any state changes.
        if (context == null || config == null || TextUtils.isEmpty(config.getAppKey()) || TextUtils.isEmpty(config.getAppSecret())) {
            throw new IllegalStateException("MiroRoRecord.java, please config valid parameters for MiroRoRec SDK");
        }
        // A second call throws even with an identical config, because recConfig is never reset.
        if (this.recConfig != null) {
            throw new IllegalStateException("MiroRoRec SDK has been initialized");
        }
        this.recConfig = config;
        if (recConfig.isAudioShare()) {
            audioRecordHelper = new AudioRecordHelper();
        }

        if (!recConfig.isDefaultUI()) {
            customUIOpHelper = new CustomUIOpHelper();
        }

        // Context.getDir creates the directory if it is missing, so the path exists once this line
        // returns.
        PLAYER_INI_PATH = context.getDir("ini", Context.MODE_PRIVATE).getAbsolutePath() + "/";
        // Library setup is deferred to handler case 1 on the main thread; the message carries the
        // application context, which that case casts to Application.
        handler.obtainMessage(1, context.getApplicationContext()).sendToTarget();
    }

    /**
     * 初始化一些库
     */
    private void initLibrary(Application context) {
        // Runs only from handler message 1, after initialize has stored the config.
        SdkBootstrap.init(context);
    }

    /**
     * Returns null when audio sharing is off. With no config yet, the first check is skipped, the
     * helper is null, and the call throws instead.
     */
    public AudioRecordHelper getAudioRecordHelper() {
        if (recConfig != null && !recConfig.isAudioShare()) {
            return null;
        }
        if (audioRecordHelper != null) {
            return audioRecordHelper;
        }
        throw new IllegalStateException("you can't get audioRecordHelper with shareAuido false!");
    }

    public OnlineStatusCallback getOnlineCallback() {
        return onlineCallback;
    }

    public void setShareCallback(ShareCallback shareCallback) {
        this.shareCallback = shareCallback;
    }

    public ShareCallback getShareCallback() {
        return shareCallback;
    }

    /**
     * Both branches return the field unchanged; null until startLocalRecordInternal stores a
     * callback.
     */
    public LocalCallback getLocalCallback() {
        if (localCallback != null) {
            return localCallback;
        } else {
            return null;
        }
    }

    public MiroRoRecConfig getRecConfig() {
        return recConfig;
    }

    public String getDstPath() {
        return dstPath;
    }

    public void setDstPath(String dstPath) {
        this.dstPath = dstPath;
    }

    /**
     * The fields are overwritten even when activity is null; only the message post depends on a
     * non-null activity.
     */
    public void openVideoManager(Activity activity, GameUserInfo gameUserInfo, String gameName) {
        this.gameUserInfo = gameUserInfo;
        this.activity = activity;
        if (activity != null) {
            handler.obtainMessage(2, gameName).sendToTarget();
        }
    }

    /**
     * Runs on the main thread from handler case 2; stops silently if isGameInfoValid fails, which
     * has already shown any needed toast.
     */
    private void checkPhoneAndOpenManager(final String gameName) {
        if (!isGameInfoValid()) {
            return;
        }
        // Stores the game name as the current one and also adds it to the saved list.
        AppPrefs.getInstance().saveLiveGameName(gameName);
        AppPrefs.getInstance().addLiveGameName(gameName);
        // The profile request uses the token that isGameInfoValid may have replaced with the uid;
        // both callbacks use the activity field as it is when the response arrives.
        ApiRepository.getInstance().requestUserProfile(gameUserInfo.mGameUid, gameUserInfo.gameToken, gameUserInfo.gameExtraData, new ApiCallback<GameUserInfo>() {
            @Override
            public void onSuccess(GameUserInfo data) {
                //需要绑定手机号
                if (data.forcePhoneNumVerified > 0) {
                    // Binding uses requestCodeLocal, so after a successful binding
                    // onActivityForResult opens VideoManagerActivity instead of starting a
                    // recording.
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("title", activity.getString(R.string.csrec_bind_phone_title));
                    intent.setData(Uri.parse(RecordApi.getInstance().buildVerifyUrl(AppPrefs.getInstance().getToken(), gameUserInfo.mGameUid, data.forceUpdateProfile)));
                    activity.startActivityForResult(intent, requestCodeLocal);
                } else {
                    Intent intent = new Intent(activity, VideoManagerActivity.class);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * True if either the live recorder service or the record-to-file service is running, so the
     * two modes block each other.
     */
    public boolean isRecorderRunning(Activity activity) {
        if (ProcessUtils.isServiceRunning(activity, ScreenRecorderService.class.getName()) || ProcessUtils.isServiceRunning(activity, RecordToFileService.class.getName())) {
            return true;
        }
        return false;
    }

    /**
     * 开始直播录制
     */
    public void startOnlineRecord(Activity activity, GameUserInfo gameUserInfo, String gameName, String title, int orientation, int resolution, OnlineStatusCallback onlineCallback) {
        // A Message holds one object, so the arguments are packed into a map; the int values are
        // boxed here and unboxed in handler case 3.
        if (activity != null) {
            this.gameUserInfo = gameUserInfo;
            this.activity = activity;
            HashMap<String, Object> map = new HashMap<>();
            map.put("gameName", gameName);
            map.put("title", title);
            map.put("orientation", orientation);
            map.put("resolution", resolution);
            map.put("onlineCallback", onlineCallback);
            handler.obtainMessage(3, map).sendToTarget();
        }
    }

    /**
     * Called first from handler case 3 with needCheckPermission true; the permission dialog calls
     * it again with false so the dialog cannot show twice in one attempt.
     */
    private void startOnlineRecordInternal(final String gameName, final String title, final int orientation, final int resolution, final OnlineStatusCallback onlineCallback, boolean needCheckPermission) {

        // Screen capture through MediaProjection needs API 21, so older systems only get a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(activity, activity.getString(R.string.csrec_os_version_prompt), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isGameInfoValid()) {
            return;
        }
        // A running recorder of either kind stops the new start with a toast instead of starting a
        // second one.
        if (isRecorderRunning(activity)) {
            Toast.makeText(activity, activity.getString(R.string.csrec_recorder_is_running), Toast.LENGTH_LONG).show();
            return;
        }
        // The overlay prompt appears only when all four checks hold. Choosing settings restarts
        // this method with the check off, and denying ends the attempt without starting.
        if (needCheckPermission && PermissionChecker.isMiuiV8() && !PermissionChecker.canDrawOverlays(activity.getApplicationContext()) && AppPrefs.getInstance().isLiveFloatPermissionTip()) {
            PermissionDialog dialog = new PermissionDialog.PermissionDialogBuilder(activity).setListener(new PermissionDialog.PermissionListener() {
                @Override
                public void onOpenSettings() {
                    startOnlineRecordInternal(gameName, title, orientation, resolution, onlineCallback, false);
                }

                @Override
                public void onDeny() {
                }
            }).build();
            dialog.show();
            return;
        }
        // The arguments are validated only after the dialog branch, so invalid values throw on the
        // first call only when no dialog is shown, and otherwise after the user chooses settings.
        if (orientation != ORIENTATION_HORIZONTAL && orientation != ORIENTATION_PORTRAIT) {
            throw new IllegalStateException("you must use correct orientation");
        }
        if (resolution != RESOLUTION_SD && resolution != RESOLUTION_HD && resolution != RESOLUTION_UHD) {
            throw new IllegalStateException("you must use correct bitrate, please refer " + MiroRoRecord.class.getName());
        }

        // Unregistering the previous receiver first keeps one live receiver, so each broadcast
        // triggers one callback.
        if (liveReceiver != null) {
            BroadcastHelper.unregisterReceiver(liveReceiver);
            liveReceiver = null;
        }
        liveReceiver = new LiveActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("online_live_start");
        filter.addAction("offline_action");
        filter.addAction("request_error");
        filter.addAction("online_action_time");
        BroadcastHelper.registerReceiver(liveReceiver, filter);

        AppPrefs.getInstance().logout();

        // Stored before the profile request so LiveActionReceiver can report success once the live
        // start broadcast arrives.
        this.onlineCallback = onlineCallback;

        // startRecordService reads the title and game name back from AppPrefs, so these saves must
        // happen before it; an empty value there shows a toast and stops the start.
        AppPrefs.getInstance().saveLiveGameName(gameName);
        AppPrefs.getInstance().saveLiveTitle(title);
        AppPrefs.getInstance().addLiveGameName(gameName);

        // Resolution maps to bitrate in bits per second; for example RESOLUTION_HD (1) skips the
        // UHD branch, matches the HD branch and gives 1 * 1000 * 1000 = 1000000.
        int bitrate = 500000;
        if (resolution == RESOLUTION_UHD) {
            bitrate = 2 * 1000 * 1000;
        } else if (resolution == RESOLUTION_HD) {
            bitrate = 1 * 1000 * 1000;
        } else if (resolution == RESOLUTION_SD) {
            bitrate = 500000;
        }

        // ScreenRecorder takes 1 for portrait and 0 for horizontal, the reverse of the public
        // ORIENTATION constants.
        ScreenRecorder.setOrientationAndBitrate(orientation == ORIENTATION_PORTRAIT ? 1 : 0, bitrate);

        ApiRepository.getInstance().requestUserProfile(gameUserInfo.mGameUid, gameUserInfo.gameToken, gameUserInfo.gameExtraData, new ApiCallback<GameUserInfo>() {
            @Override
            public void onSuccess(GameUserInfo data) {
                //需要绑定手机号
                if (data.forcePhoneNumVerified > 0) {
                    // After a successful binding, onActivityForResult matches requestCodeOnline,
                    // copies the phone and nickname into gameUserInfo, and resumes at
                    // checkPermissionAndStart.
                    Intent intent = new Intent(activity, WebViewActivity.class);
                    intent.putExtra("title", activity.getString(R.string.csrec_bind_phone_title));
                    intent.setData(Uri.parse(RecordApi.getInstance().buildVerifyUrl(AppPrefs.getInstance().getToken(), gameUserInfo.mGameUid, data.forceUpdateProfile)));
                    activity.startActivityForResult(intent, requestCodeOnline);
                } else {
                    //申请录屏权限
                    checkPermissionAndStart();
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 开始本地录制
     */
    public void startLocalRecord(Activity activity, GameUserInfo gameUserInfo, String gameName, int orientation, int resolution, LocalCallback localCallback) {
        // Same packing as startOnlineRecord, minus the title; handler case 4 unpacks it.
        if (activity != null) {
            this.gameUserInfo = gameUserInfo;
            this.activity = activity;
            HashMap<String, Object> map = new HashMap<>();
            map.put("gameName", gameName);
            map.put("orientation", orientation);
            map.put("resolution", resolution);
            map.put("localCallback", localCallback);
            handler.obtainMessage(4, map).sendToTarget();
        }
    }

    /**
     * Unlike the online path, this skips the game-info check, registers no receiver and makes no
     * profile request; capture is delegated to CsRequestLocalActivity.
     */
    private void startLocalRecordInternal(final String gameName, final int orientation, final int resolution, final LocalCallback localCallback, boolean shouldCheck) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            Toast.makeText(activity, activity.getString(R.string.csrec_os_version_prompt), Toast.LENGTH_LONG).show();
            return;
        }
        if (isRecorderRunning(activity)) {
            Toast.makeText(activity, activity.getString(R.string.csrec_recorder_is_running), Toast.LENGTH_LONG).show();
            return;
        }
        if (shouldCheck && PermissionChecker.isMiuiV8() && !PermissionChecker.canDrawOverlays(activity.getApplicationContext()) && AppPrefs.getInstance().isLiveFloatPermissionTip()) {
            PermissionDialog dialog = new PermissionDialog.PermissionDialogBuilder(activity).setListener(new PermissionDialog.PermissionListener() {
                @Override
                public void onOpenSettings() {
                    startLocalRecordInternal(gameName, orientation, resolution, localCallback, false);
                }

                @Override
                public void onDeny() {
                }
            }).build();
            dialog.show();
            return;
        }
        if (orientation != ORIENTATION_HORIZONTAL && orientation != ORIENTATION_PORTRAIT) {
            throw new IllegalStateException("you must use correct orientation");
        }
        if (resolution != RESOLUTION_SD && resolution != RESOLUTION_HD && resolution != RESOLUTION_UHD) {
            throw new IllegalStateException("you must use correct bitrate, please refer " + MiroRoRecord.class.getName());
        }

        // The main folder is created before a record file path is generated.
        File file = new File(GlobalDef.MainFolder);
        if (!file.exists()) {
            file.mkdirs();
        }
        dstPath = SystemUtils.createRecordFilePath();
        this.localCallback = localCallback;
        int orientationTag;
        // The first tag follows the activity's current screen configuration: landscape gives 0,
        // anything else gives 1.
        if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationTag = 0;
        } else {
            orientationTag = 1;
        }

        ScreenRecorder.setOrientation(orientationTag);

        // Same resolution-to-bitrate mapping as the online path; SD stays at 500000.
        int bitRate = 500000;
        if (resolution == RESOLUTION_UHD) {
            bitRate = 2 * 1000 * 1000;
        } else if (resolution == RESOLUTION_HD) {
            bitRate = 1 * 1000 * 1000;
        } else if (resolution == RESOLUTION_SD) {
            bitRate = 500000;
        }

        // The tag is reused for the caller's requested orientation, so the two ScreenRecorder
        // calls can differ; for example a landscape screen with ORIENTATION_PORTRAIT gives
        // setOrientation(0) and then setOrientationAndBitrate(1, bitRate).
        orientationTag = orientation == ORIENTATION_PORTRAIT ? 1 : 0;
        AppPrefs.getInstance().saveLiveGameName(gameName);
        ScreenRecorder.setOrientationAndBitrate(orientationTag, bitRate);
        CsRequestLocalActivity.start(activity, gameUserInfo);
    }

    /**
     * Returns false with no toast when activity is null, and false with a toast when the info or
     * its uid is missing. An empty token is replaced by the uid on the caller's object itself.
     */
    private boolean isGameInfoValid() {
        boolean isValid = false;
        if (activity != null) {
            if (gameUserInfo == null) {
                Toast.makeText(activity, activity.getString(R.string.csrec_tip_not_set_gameid), Toast.LENGTH_SHORT).show();
            } else if (TextUtils.isEmpty(gameUserInfo.mGameUid)) {
                Toast.makeText(activity, activity.getString(R.string.csrec_tip_not_set_gameid), Toast.LENGTH_SHORT).show();
            } else {
                if (TextUtils.isEmpty(gameUserInfo.gameToken)) {
                    gameUserInfo.gameToken = gameUserInfo.mGameUid;
                }
                isValid = true;
            }
        }
        return isValid;
    }

    public GameUserInfo getGameInfo(){
        return gameUserInfo;
    }

    /**
     * 权限检查
     */
    private void checkPermissionAndStart() {
        // Guards against re-entry while a start is in progress, and against a missing activity,
        // which every branch below needs.
        if (isLoading || activity == null) {
            return;
        }
        if (CommonUtils.isNetworkAvailable(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // A projection already held by ScreenCaptureManager is reused, so the system
                // dialog appears only once per stored grant.
                if (!ScreenCaptureManager.getInstance().hasProjection()) {
                    Log.d(logTag, "try to retrieve record permission");
                    // The flag is set right after the dialog is launched; the result arrives later
                    // through onActivityForResult, which checks it.
                    requestCapturePermission();
                    pendingPermission = true;
                } else {
                    Log.d(logTag, "already have record permission");
                    startRecordService();
                }
            } else {
                // Pre-Lollipop branch: needs an external cache directory, then asks for root, and
                // posts both root outcomes to the main thread before touching the UI.
                File ext = SdkBootstrap.app.getExternalCacheDir();
                if (ext != null && ext.exists()) {
                    ShellExecutor.getInstance().requestRoot(new ShellExecutor.RootCallback() {
                        @Override
                        public void onSuccess(Process process) {
                            ShellExecutor.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    startRecordService();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            ShellExecutor.getInstance().runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    CommonUtils.showToast(activity, activity.getString(R.string.csrec_notrooted));
                                }
                            });
                        }
                    });
                } else {
                    CommonUtils.showToast(activity, activity.getString(R.string.csrec_no_external_storage));
                }

            }
        } else {
            CommonUtils.showToast(activity, activity.getString(R.string.csrec_unalbe_user_network));
        }
    }

    /**
     * 处理录屏授权和手机绑定页面的返回结果
     */
    public boolean onActivityForResult(int requestCode, int resultCode, Intent data) {
        // Returns true only for a result it handled. A null data intent, as from a cancelled page,
        // returns false for every request code.
        boolean result = false;
        if (data == null) {
            return result;
        }
        // 64785 is the request code requestCapturePermission uses; the grant is stored before the
        // service starts, because the service needs the projection.
        if (resultCode == Activity.RESULT_OK && requestCode == 64785) {
            Log.d(logTag, "retrieve record permission done");
            ScreenCaptureManager.getInstance().setProjectionResult(this.activity.getApplicationContext(), data);
            if (pendingPermission) {
                Log.d(logTag, "try to start live");
                startRecordService();
            }
            result = true;
        } else if (resultCode == Activity.RESULT_OK && requestCode == requestCodeOnline) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                final String phoneNum = bundle.getString("phoneNum");
                final String nickname = bundle.getString("nickname");
                if (!TextUtils.isEmpty(phoneNum)) {
                    gameUserInfo.phone = phoneNum;
                    gameUserInfo.nickName = nickname;
                    checkPermissionAndStart();
                    result = true;
                }
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == requestCodeLocal) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                final String phoneNum = bundle.getString("phoneNum");
                final String nickname = bundle.getString("nickname");
                if (!TextUtils.isEmpty(phoneNum)) {
                    gameUserInfo.phone = phoneNum;
                    gameUserInfo.nickName = nickname;
                    if (activity != null) {
                        Intent intent = new Intent(activity, VideoManagerActivity.class);
                        activity.startActivity(intent);
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void requestCapturePermission() {
        if (activity == null) {
            Log.e(logTag, "Activity = " + activity + "\n\tplease make sure override onActivityResult and call ");
        } else {
            if (!ScreenCaptureManager.getInstance().hasProjection()) {
                Intent captureIntent = ScreenCaptureManager.getInstance().createCaptureIntent(activity);
                try {
                    // The capture activity can fail to start on some systems; that exception is
                    // shown as a dialog instead of crashing the host.
                    activity.startActivityForResult(captureIntent, 64785);
                } catch (Exception e) {
                    FloatDialog.show(activity, activity.getString(R.string.csrec_rom_do_not_support));
                }
            }
        }
    }

    /**
     * Called by LiveActionReceiver on live start, offline and request-error broadcasts, and clears
     * isLoading so a later start can proceed.
     */
    public void dismissLoading() {
        isLoading = false;

        if (loadingDialog != null && loadingDialog.isShowing()) {
            // Dismissed, and the reference cleared, so the next start builds a new dialog.
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    /**
     * Reads the title and game name from AppPrefs, not from arguments, so it depends on
     * startOnlineRecordInternal having saved them.
     */
    private void startRecordService() {
        String title = AppPrefs.getInstance().getLiveTitle();
        String gameName = AppPrefs.getInstance().getLiveGameName();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(gameName)) {
            CommonUtils.showToast(activity, activity.getString(R.string.csrec_input_invalid_tag_title));
            return;
        }

        // isLoading is set before the dialog and service so that checkPermissionAndStart ignores
        // starts until a receiver broadcast calls dismissLoading.
        isLoading = true;
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog.LoadingDialogBuilder(activity).setMessage(activity.getString(R.string.csrec_connecting_server)).build();
        }
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
        // The static file-save flag is cleared before ScreenRecorderService starts, since this
        // path is the live one.
        ScreenRecorder.saveToFile = false;
        Log.d(logTag, "send start command");
        Intent intent = new Intent(activity, ScreenRecorderService.class);
        activity.startService(intent);
    }

    public void registerBackgroundListener(RecordCallback listener) {
        backgroundListeners.add(listener);
    }

    public ArrayList<RecordCallback> getAppBackListenerList() {
        return backgroundListeners;
    }

    /**
     * Sends stop_privacy only when onPause sent start_privacy. The float view broadcast is sent
     * only with the default UI and an initialized config.
     */
    public void onResume() {
        if (!sPrivacyStopped) {
            BroadcastHelper.sendBroadcast(new Intent("stop_privacy"));
        }
        if (recConfig != null && recConfig.isDefaultUI()) {
            BroadcastHelper.sendBroadcast(new Intent("show_float_view_action"));
        }
    }

    /**
     * Written by onPause and read by onResume: false when onPause sent start_privacy, true when
     * the overlay was enabled and nothing was sent.
     */
    static boolean sPrivacyStopped = false;

    /**
     * 应用进入后台
     */
    public void onPause() {
        // When the overlay is off, privacy mode starts on pause and the flag tells onResume to
        // stop it; when the overlay is on, nothing is sent on pause.
        if (!ScreenRecorder.overlayEnabled) {
            BroadcastHelper.sendBroadcast(new Intent("start_privacy"));
            sPrivacyStopped = false;
        } else {
            sPrivacyStopped = true;
        }

        if (recConfig != null && recConfig.isDefaultUI()) {
            BroadcastHelper.sendBroadcast(new Intent("hide_float_view_action"));
        }
    }

    /**
     * Returns null with the default UI. With no config yet, the helper is null and the call
     * throws.
     */
    public CustomUIOpHelper getCustomUIOpHelper() {
        if (recConfig != null && recConfig.isDefaultUI()) {
            return null;
        }
        if (customUIOpHelper != null) {
            return customUIOpHelper;
        }
        throw new IllegalStateException("You can't get customUIOHelper with defautUI true!");
    }

    /**
     * Turns the numbered messages posted by the public methods into private calls on the main
     * thread; the weak reference lets a message outlive the instance without keeping it alive.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MiroRoRecord> recordRef;

        public MessageHandler(MiroRoRecord record) {
            super(Looper.getMainLooper());
            this.recordRef = new WeakReference<>(record);
        }

        @Override
        public void handleMessage(Message msg) {
            MiroRoRecord record = recordRef.get();
            if (record == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    record.initLibrary((Application) msg.obj);
                    break;
                case 2:
                    record.checkPhoneAndOpenManager((String) msg.obj);
                    break;
                case 3: {
                    // The map built by startOnlineRecord is read back by the same keys; the
                    // Integer values unbox to int, so a missing key would fail here.
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    record.startOnlineRecordInternal((String) map.get("gameName"),
                            (String) map.get("title"),
                            (Integer) map.get("orientation"),
                            (Integer) map.get("resolution"),
                            (OnlineStatusCallback) map.get("onlineCallback"), true);
                }
                break;
                case 4: {
                    HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                    record.startLocalRecordInternal((String) map.get("gameName"),
                            (Integer) map.get("orientation"),
                            (Integer) map.get("resolution"),
                            (LocalCallback) map.get("localCallback"), true);
                }
                break;
                // Codes 5 to 10 map in order to stop, chat callback binding, chat message sending,
                // privacy broadcast, camera state and user info.
                case 5:
                    record.stopRecordInternal();
                    break;
                case 6:
                    record.bindChatCallback((OnlineChatCallback) msg.obj);
                    break;
                case 7:
                    record.joinChatRoomInternal((String) msg.obj);
                    break;
                case 8:
                    record.sendPrivacyBroadcast((Boolean) msg.obj);
                    break;
                case 9:
                    record.applyCameraState((Boolean) msg.obj);
                    break;
                case 10:
                    record.fetchUserInfo((UserInfoCallback) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Non-static so that it can call dismissLoading and use logTag on the outer instance.
     */
    private class LiveActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A live start closes the loading dialog and then notifies the stored online callback,
            // if one is set.
            if ("online_live_start".equals(action)) {
                Log.d(logTag, "ONLINE_LIVE_START_ACTION received");
                dismissLoading();
                if (MiroRoRecord.instance().getOnlineCallback() != null) {
                    MiroRoRecord.instance().getOnlineCallback().onSuccess();
                }
            } else if ("offline_action".equals(action)) {
                // Going offline also closes the dialog and uploads debug logs.
                Log.d(logTag, "OFFLINE_LIVE_ACTION received");
                dismissLoading();
                DebugLogger.uploadLogs();
            } else if ("request_error".equals(action)) {
                dismissLoading();
            } else if ("online_action_time".equals(action)) {
                long onlineDuration = intent.getLongExtra("online_action_time", 0L);
            }
        }
    }

    /**
     * Posts code 5 only when an activity is given; stopRecordInternal then checks which recorder
     * service is running.
     */
    protected void stopRecord(Activity activity) {
        if (activity != null) {
            Log.d(logTag, "stopRecord in");
            this.activity = activity;
            handler.obtainMessage(5).sendToTarget();
        }
    }

    private void stopRecordInternal() {
        Log.d(logTag, "__stopRecord in");
        // The live service is stopped by broadcast. The file service is stopped through
        // CsRequestLocalActivity, started with a dedicated action and the new-task flag; if
        // neither service runs, nothing happens.
        if (ProcessUtils.isServiceRunning(activity, ScreenRecorderService.class.getName())) {
            Log.d(logTag, "send stop command");
            BroadcastHelper.sendBroadcast(new Intent("stop_record_action"));
        } else {
            if (ProcessUtils.isServiceRunning(activity, RecordToFileService.class.getName())) {
                Intent intent = new Intent(activity, CsRequestLocalActivity.class);
                intent.setAction("com.kascend.miroro.lu.action.back_to_stop_recording");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Posted as code 6 so that binding and polling start on the main thread.
     */
    protected void setChatCallback(OnlineChatCallback callback) {
        handler.obtainMessage(6, callback).sendToTarget();
    }

    /**
     * The callback is set before both pollers start, so their first results have a receiver.
     */
    private void bindChatCallback(OnlineChatCallback callback) {
        ChatMsgManager.getInstance().setCallback(callback);
        ChatMsgManager.getInstance().startMsgPolling();
        ChatMsgManager.getInstance().startPerNumPolling();
    }

    /**
     * Empty text is dropped before posting; anything else is passed to ChatMsgManager.sendMsg on
     * the main thread.
     */
    protected void joinChatRoom(String msg) {
        if (!TextUtils.isEmpty(msg)) {
            handler.obtainMessage(7, msg).sendToTarget();
        }

    }

    private void joinChatRoomInternal(String msg) {
        ChatMsgManager.getInstance().sendMsg(msg);
    }

    /**
     * Code 8 broadcasts start_privacy for true and stop_privacy for false, without changing
     * sPrivacyStopped.
     */
    protected void setPrivacyMode(boolean enabled) {
        handler.obtainMessage(8, enabled).sendToTarget();
    }

    private void sendPrivacyBroadcast(boolean enabled) {
        BroadcastHelper.sendBroadcast(new Intent(enabled ? "start_privacy" : "stop_privacy"));
    }

    /**
     * Enabling without an activity is ignored, because the camera view needs one. Disabling works
     * with null and keeps the previous activity.
     */
    protected void setCameraEnabled(Activity activity, boolean enabled) {
        if (activity == null && enabled) {
            return;
        }
        if (activity != null) {
            this.activity = activity;
        }
        handler.obtainMessage(9, enabled).sendToTarget();
    }

    /**
     * A failed show shows a camera-permission dialog and drops the view, so the next enable builds
     * a new one; disabling hides the view and clears the reference.
     */
    protected void applyCameraState(boolean enabled) {
        if (enabled) {
            if (cameraChecker == null) {
                cameraChecker = new FloatingCameraView(activity);
            }
            if (!cameraChecker.show()) {
                FloatDialog.show(activity, activity.getString(R.string.csrec_check_camera_privilege));
                cameraChecker = null;
            }
        } else {
            if (cameraChecker != null) {
                cameraChecker.hide();
                cameraChecker = null;
            }
        }
    }


    /**
     * Ignored when the info is null or its uid is empty; otherwise the info is stored for
     * fetchUserInfo.
     */
    public void getUserInfo(GameUserInfo gameUserInfo, UserInfoCallback callback) {
        if (gameUserInfo != null && !TextUtils.isEmpty(gameUserInfo.mGameUid)) {
            this.gameUserInfo = gameUserInfo;
            handler.obtainMessage(10, callback).sendToTarget();
        }
    }

    /**
     * Uses the stored user info when the saved open uid equals the new uid. Otherwise it requests
     * the profile and then reads AppPrefs; on failure the callback is not called.
     */
    protected void fetchUserInfo(final UserInfoCallback callback) {
        String prevUid = AppPrefs.getInstance().getOpenUid();
        Log.d(logTag, "prevUid = " + prevUid + ", newUid = " + gameUserInfo.mGameUid);
        if (!TextUtils.isEmpty(prevUid) && prevUid.equals(gameUserInfo.mGameUid)) {
            callback.onUser(AppPrefs.getInstance().getUserInfo());
        } else {
            ApiRepository.getInstance().requestUserProfile(gameUserInfo.mGameUid, gameUserInfo.gameToken, gameUserInfo.gameExtraData, new ApiCallback<GameUserInfo>() {
                @Override
                public void onSuccess(GameUserInfo data) {
                    callback.onUser(AppPrefs.getInstance().getUserInfo());
                }

                @Override
                public void onFailure(int code, String message) {
                }
            });
        }
    }
}
