/*
 * Runs a screen recording to a local file as a started service, driven by intent actions that
 * prepare, start and stop a recording or show the floating window. On Lollipop and later, a
 * MediaProjection feeds a ScreenRecorder pipeline. On KitKat, the native RecorderUtil records
 * instead, after launchRemote starts a helper from a root shell and a deamon_ready broadcast
 * reports it. While recording, an executor thread watches free space; stopRecording waits for the
 * file to settle, writes thumbnails and hands the video and thumb paths to CsRequestLocalActivity
 * as a file Uri. Worker threads report failures through sendErrorMessage to errorHandler, and
 * returnHome opens the home screen and stops the service.
 */
package tv.miroro.recordsdk.record;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;

import android4.com.kascend.screenrecorder.nativeapi.RecorderUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.customview.view.VideoEditSlidLayout;
import tv.miroro.recordsdk.ui.chatroom.FloatingRecordWindow;
import tv.miroro.recordsdk.ui.recordlauncher.CsRequestLocalActivity;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.RootUtil;
import tv.miroro.recordsdk.utils.ScreenCaptureManager;
import tv.miroro.recordsdk.utils.ShellExecutor;
import tv.miroro.recordsdk.utils.SystemUtils;

/**
 * 用户录制到本地文件
 */
public class RecordToFileService extends Service implements ScreenCapture.SurfaceListener {
    private final String TAG = "RecordToFileService";

    /**
     * Returned from onBind; a client bound in the same process calls getService on it to reach
     * this instance directly.
     */
    private LocalBinder binder = new LocalBinder();


    public class LocalBinder extends Binder{
        public RecordToFileService getService(){
            return RecordToFileService.this;
        }
    }

    /**
     * Set by startRecording and nulled by stopPipeline; startRecording only calls start on it
     * while its getState is Thread.State.NEW.
     */
    private ScreenRecorder pipeline = null;

    /**
     * Created in onCreate and acquired in startRecording; stopRecording and onDestroy release it
     * through releaseWakeLock.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Opened on the finished video by createThumbs to read its duration and grab frames; released
     * in onDestroy.
     */
    private MediaMetadataRetriever metadataRetriever = null;
    /**
     * Three threads, running the free-space watcher from startRecording and the stop-time file
     * check from stopRecording.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Set by prepareRecord and cleared by stopPipeline or a root failure. The free-space loop runs
     * while it holds, and deamon_ready only opens the start screen while it holds. isRecording
     * also requires it.
     */
    private volatile AtomicBoolean recording = new AtomicBoolean(false);
    private ActionReceiver actionReceiver = null;
    /**
     * Copied from MiroRoRecord on prepare_record, filled by startRecorder when still null, and
     * nulled only after the stop-time thumbnail step. While it is set, cleanup deletes the file it
     * names.
     */
    private String dstPath = null;
    /**
     * Wall-clock millis of the start_record intent, passed to the floating window; 0 before any
     * start and -1 after onDestroy.
     */
    private long startTime = 0;

    /**
     * Set lazily by createThumbs to a thumbs folder beside the video; deleteThumbs empties it
     * while it is set.
     */
    private File thumbsDir = null;

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes of usable space in the recording's folder, the floor for
     * the free-space watcher.
     */
    private final long minFreeSpace = 10 * 1024 * 1024;//MiB
    /**
     * A no-argument Handler binds to the Looper of the thread that builds the service. That lets
     * executor and shell threads show the dialog and fire onFailure on that thread through
     * sendErrorMessage. It deletes the file at MiroRoRecord's path, not at the dstPath field,
     * unless the message's arg1 is 1.
     */
    private Handler errorHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // obj carries the text given to sendErrorMessage or the free-space watcher.
            String errMsg = (String)msg.obj;
            FloatDialog.show(RecordToFileService.this, errMsg);

            //删除文件
            String path = MiroRoRecord.instance().getDstPath();
            // arg1 is 1 only from the free-space watcher. sendErrorMessage leaves it at 0, so
            // those errors delete the file.
            if(!TextUtils.isEmpty(path) && msg.arg1 != 1){
                File file = new File(path);
                if(file.exists()){
                    file.delete();
                }
            }

            // Fires after the dialog and any file removal, on the handler's thread.
            LocalCallback localCallback = MiroRoRecord.instance().getLocalCallback();
            if(localCallback != null){
                localCallback.onFailure(errMsg);
            }
        }
    };


    @Override
    public void onCreate(){
        super.onCreate();
        DebugLogger.logDebug(TAG, "RecordToFileService onCreate");
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // SCREEN_BRIGHT keeps the screen on and bright while held, and ON_AFTER_RELEASE keeps it
        // on briefly after release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "");

        metadataRetriever = new MediaMetadataRetriever();

        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();

        //kitkat
        filter.addAction("deamon_ready");
        // These come from the KitKat native path; ActionReceiver turns the install, open-file and
        // heartbeat failures into stopWithError followed by returnHome.
        filter.addAction("deamon_dead");
        filter.addAction("install_deamon_failed");
        filter.addAction("record_openfile_failed");
        filter.addAction("record_pipeline_failed");
        filter.addAction("cs_heartbeat_timeout");


        //privacy action
        filter.addAction("start_privacy");
        // Toggle the pipeline overlay through setPrivacy.
        filter.addAction("stop_privacy");

        // float view
        filter.addAction("show_float_view_action");
        // Show or dismiss the floating record window.
        filter.addAction("hide_float_view_action");

        // Unregistered through the same helper in onDestroy.
        BroadcastHelper.register(actionReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);

        if(intent != null) {
            String action = intent.getAction();

            DebugLogger.logDebug(TAG, "RecordToFileService onStartCommand " + action);

            if ("com.kascend.miroro.lu.action.prepare_record".equals(action)) {
                // Read once here, so later changes to MiroRoRecord's path are not seen by this
                // recording.
                dstPath = MiroRoRecord.instance().getDstPath();
                prepareRecord();
            }else if("com.kascend.miroro.lu.action.start_record".equals(action)){
                //设置初始时间
                startTime = System.currentTimeMillis();
                startRecording();
            }else if("com.kascend.miroro.lu.action.stop_record".equals(action)){
                stopRecording();
            }else if("com.kascend.miroro.lu.action.show_record_float".equals(action)){
                showFloatView();
            }
        }else{
            DebugLogger.logDebug(TAG, "RecordToFileService onStartCommand null intent");
        }
        return result;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        //反注册callback
        SdkBootstrap.unregisterCallbacks();

        DebugLogger.logDebug(TAG, "RecordToFileService onDestroy");
        stopForeground(true);
        releaseWakeLock();
        stopPipeline();
        FloatingRecordWindow.getInstance().release();
        ScreenCaptureManager.getInstance().release();
        cleanup();
        wakeLock = null;

        // release can throw; the catch lets the rest of the teardown run.
        try {
            metadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        metadataRetriever = null;

        // Drops queued error messages and posts, so none reach a destroyed service.
        errorHandler.removeCallbacksAndMessages(null);

        BroadcastHelper.unregister(actionReceiver);

        startTime = -1;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        FloatingRecordWindow.getInstance().onOrientationChanged(newConfig.orientation);
        if (SystemUtils.isKitKat()) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                RecorderUtil.getInstance().notifyRotated(1);
            } else {
                RecorderUtil.getInstance().notifyRotated(0);
            }
        }
    }

    /**
     * Does nothing without a pipeline, such as before startRecording or after stopPipeline.
     */
    private void setPrivacy(boolean on){
        if(pipeline != null){
            pipeline.setOverlayEnabled(on);
        }
    }

    /**
     * isHeld is checked because releasing an unheld reference-counted lock throws, and both
     * stopRecording and onDestroy call this.
     */
    private void releaseWakeLock(){
        if(wakeLock != null && wakeLock.isHeld()){
            wakeLock.release();
        }
    }

    /**
     * Clears recording first, which ends the free-space loop. On KitKat, killRemote shuts the
     * native side down before the pipeline stops. On other releases older than Lollipop, only the
     * flag changes.
     */
    private void stopPipeline(){
        recording.set(false);
        if(SystemUtils.isLollipopOrLater()) {
            if (pipeline != null) {
                pipeline.requestStop();
                pipeline = null;
            }
        }else if(SystemUtils.isKitKat()){
            killRemote();
            if(pipeline != null){
                pipeline.requestStop();
                pipeline = null;
            }
        }
    }

    /**
     * Saves a PNG frame every interval milliseconds into thumbsDir and returns a file-scheme
     * Uri.Builder. Its first path segment is the video path, followed by one segment per thumb.
     * Returns null for an empty path; other failures throw to the caller.
     */
    private Uri.Builder createThumbs(String videoFilePath){
        int interval = 0;
        Uri.Builder builder = null;

        if(!TextUtils.isEmpty(videoFilePath)){
            //builder of uri
            builder = new Uri.Builder().appendPath(videoFilePath).scheme("file");
            //meta data for thumbs
            metadataRetriever.setDataSource(videoFilePath);
            // The duration is a string in milliseconds; Integer.valueOf throws if it is missing.
            int duration = Integer.valueOf(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            //get thumbs dir
            File file = new File(videoFilePath);
            String name = file.getName();
            // Strips the extension, so rec.mp4 gives rec. Without a dot, lastIndexOf is -1 and
            // substring throws.
            String prefix = name.substring(0, name.lastIndexOf("."));
            if(thumbsDir == null){
                thumbsDir = new File(file.getParent(), "thumbs");
            }
            if(!thumbsDir.exists()){
                // mkdir makes only the last level; its parent is the video's own folder.
                thumbsDir.mkdir();
            }

            // Example: a 10,000 ms video with interval 2,000 gives thumbCount 5, frames at 2, 4,
            // 6, 8 and 10 s, and files rec_2000.png to rec_10000.png. An interval of 0 gives no
            // thumbs but still returns the builder.
            interval = VideoEditSlidLayout.getThumbInterval(RecordToFileService.this, duration);
            int thumbCount = 0;
            if(interval != 0) {
                thumbCount = duration / interval;
            }
            DebugLogger.logDebug(TAG, "Start create thumbs ==> path : " + videoFilePath + "\n duration = " + duration);
            for(int i = 1; i <= thumbCount; i++){
                // getFrameAtTime takes microseconds, hence * 1000L; a null frame is skipped and
                // adds no segment.
                Bitmap bitmap = metadataRetriever.getFrameAtTime(interval * i * 1000L);
                if(bitmap != null) {
                    String thumb = thumbsDir.getPath() + File.separator + prefix + "_" + interval * i + ".png";
                    OutputStream fileOutputStream = null;
                    try {
                        fileOutputStream = new BufferedOutputStream(new FileOutputStream(thumb));
                        bitmap.compress(Bitmap.CompressFormat.PNG, 10, fileOutputStream);
                        if(fileOutputStream!= null){
                            fileOutputStream.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    builder.appendPath(thumb);
                }
            }
        }
        return builder;
    }

    /**
     * Only cleanup calls this, from onDestroy. dstPath is still set only if stopRecording's
     * thumbnail step never ran.
     */
    private void deletePartialFile(){
        if(!TextUtils.isEmpty(dstPath)){
            File file = new File(dstPath);
            if(file.exists()){
                file.delete();
            }
            CommonUtils.showToast(SdkBootstrap.app, SdkBootstrap.app.getString(R.string.csrec_video_record_stop_interrupt));
            returnHome();
        }
    }

    /**
     * Deletes the files but keeps the folder; listFiles gives null when the path is not a readable
     * directory.
     */
    private void deleteThumbs(){
        if(thumbsDir != null && thumbsDir.exists()){
            File[] thumbs = thumbsDir.listFiles();
            if(thumbs != null) {
                for (File thumb : thumbs) {
                    thumb.delete();
                }
            }
        }
    }

    private void cleanup(){
        deletePartialFile();
        deleteThumbs();
    }

    /**
     * Maps each registered action to one step; actions without a branch do nothing.
     */
    private class ActionReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("deamon_ready".equals(action)){
                // The ready broadcast is acted on only while a recording is being prepared.
                if(recording.get()){
                    launchStartActivity();
                }
            }else if("deamon_dead".equals(action)){
                //不做处理
            }else if("install_deamon_failed".equals(action)){
                // stopWithError sends with arg1 0, so the handler also deletes the target file.
                stopWithError(getResources().getString(R.string.csrec_start_record_failed));
                returnHome();
            }else if("record_openfile_failed".equals(action)){
                stopWithError(getString(R.string.csrec_create_record_file_failed));
                returnHome();
            }else if("cs_heartbeat_timeout".equals(action)){
                //心跳超时,不重连,返回首页
                stopWithError(getString(R.string.csrec_start_record_timeout));
                returnHome();
            }else if("start_privacy".equals(action)){
                setPrivacy(true);
            }else if("stop_privacy".equals(action)){
                setPrivacy(false);
            }else if("show_float_view_action".equals(action)){ //存储视频的float view 显示与隐藏
                showFloatView();
            }else if("hide_float_view_action".equals(action)){
                FloatingRecordWindow.getInstance().dismissAll();
            }
        }
    }

    /**
     * On Lollipop and later the start screen opens at once. On KitKat the daemon must come up
     * first, and its deamon_ready broadcast opens that screen through ActionReceiver. Earlier
     * releases get an error and go home.
     */
    private void prepareRecord(){
        if(SystemUtils.isLollipopOrLater()){
            recording.set(true);
            launchStartActivity();
        }else if(SystemUtils.isKitKat()){
            recording.set(true);
            launchRemote();
        }else{
            sendErrorMessage(getString(R.string.csrec_err_record_sys_not_support));
            returnHome();
        }
    }

    private void launchStartActivity(){
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        Intent intent = new Intent(this, CsRequestLocalActivity.class);
        intent.setAction("com.kascend.miroro.lu.action.start_record");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Enters the foreground and takes the wake lock, then picks a capture path. That is a
     * ScreenRecorder pipeline on Lollipop and later or on KitKat with local encoding, otherwise
     * startRecorder(null) on KitKat. Every failure branch returns before the watcher, callback
     * registration and onRecordStart.
     */
    private void startRecording(){
        Notification notification = new Notification();
        notification.contentView = null;
        // Id 1 is removed by stopForeground(true) in stopRecording and onDestroy.
        startForeground(1, notification);
        wakeLock.acquire();
        if(SystemUtils.isLollipopOrLater() || (SystemUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding())){
            MediaProjection projection = null;
            if(SystemUtils.isLollipopOrLater()) {
                // A null projection is treated as a pipeline failure below.
                projection = ScreenCaptureManager.getInstance().getMediaProjection();
            }
            // On KitKat the projection stays null. This service is passed in as a
            // ScreenCapture.SurfaceListener, and onSurfaceReady starts the native recorder there.
            pipeline = ScreenRecorder.createInstance(projection, this, null);
            if( (SystemUtils.isLollipopOrLater() && projection == null) || pipeline == null){
                sendErrorMessage(getString(R.string.csrec_err_recordtofile_pipeline_failed));
                returnHome();
                return ;
            }
            // A thread leaves NEW once started and cannot be started again, so an old pipeline is
            // stopped instead.
            if(pipeline.getState() != Thread.State.NEW){
                sendErrorMessage(getString(R.string.csrec_err_recordtofile_last_action_not_stop));
                stopRecording();
                return ;
            }
            pipeline.setOutputPath(dstPath);
            Bitmap wmBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.csrec_watermark);
            DebugLogger.logDebug(TAG, " decode bitmap width = " + wmBitmap.getWidth() + " height == " + wmBitmap.getHeight() +", size = " + wmBitmap.getByteCount());
            pipeline.setBackgroundBitmap(wmBitmap);

            pipeline.start();
        }else if(!SystemUtils.isKitKat()){
            sendErrorMessage(getString(R.string.csrec_err_record_sys_not_support));
            returnHome();
            return ;
        }else{
            // KitKat without local encoding: the native recorder starts with no surface.
            startRecorder(null);
        }

        // Checks free space in dstPath's directory every 3 s until recording is cleared. On low
        // space it reports the error and opens the stop screen without stopping here, keeping the
        // file for that stop.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Everything before the last slash, so /sdcard/rec/a.mp4 gives /sdcard/rec;
                // dstPath must contain a slash.
                String recordFileDir = dstPath.substring(0, dstPath.lastIndexOf("/"));
                File file = new File(recordFileDir);
                while(recording.get()){
                    if(file.getUsableSpace() > minFreeSpace){
                        try {
                            Thread.sleep(3 * 1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        errorHandler.sendMessage(errorHandler.obtainMessage(0, 1, 0, getString(R.string.csrec_str_free_space_not_enough)));
                        backToStopRecording();
                        // Ends only the watcher; recording itself is left true.
                        break;
                    }
                }
            }
        });

        //注册回调
        SdkBootstrap.registerCallbacks();

        // Reached only after a capture path started.
        LocalCallback localCallback = MiroRoRecord.instance().getLocalCallback();
        if(localCallback != null){
            localCallback.onRecordStart();
        }
    }

    /**
     * Stops capture and leaves the foreground. If the file exists, an executor thread does the
     * waiting and frame grabbing off the calling thread. A missing path or file shows the
     * interrupt toast and goes home.
     */
    private void stopRecording(){
        FloatingRecordWindow.getInstance().release();
        releaseWakeLock();
        stopPipeline();
        stopForeground(true);

        if(!TextUtils.isEmpty(dstPath)) {
            final File file = new File(dstPath);
            if(file.exists()){
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        //检查视频是否生成完毕
                        long time = 0;
                        DebugLogger.logDebug(TAG, "handleActionStopRecord start file check ");
                        // Polls every 500 ms until lastModified matches on two polls in a row.
                        // Since time starts at 0, a file still present takes at least two polls;
                        // stamps 1000, 1500, 1500 end on the third.
                        while (true) {
                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            long lastModified = file.lastModified();
                            if (lastModified == time) {
                                break;
                            }
                            time = lastModified;
                        }
                        DebugLogger.logDebug(TAG, "handleActionStopRecord finish file check ");

                        DebugLogger.logDebug(TAG, "handleActionStopRecord start capture ");
                        //创建video thumbs
                        Uri.Builder builder = null;
                        try {
                            // Any exception leaves builder null and takes the error branch below.
                            builder = createThumbs(dstPath);
                        } catch (Exception e) {
                            e.printStackTrace();
                            DebugLogger.logException(TAG, "handleActionStopRecord capture error", e);
                        }
                        DebugLogger.logDebug(TAG, "handleActionStopRecord finish capture " + builder);
                        //重置path等变量到初始化状态
                        dstPath = null;
                        thumbsDir = null;

                        // sendErrorMessage leaves arg1 0, so the handler deletes the file at
                        // MiroRoRecord's path.
                        if (builder == null) {
                            sendErrorMessage(getString(R.string.csrec_capature_thumbs_failed));
                            returnHome();
                        }else{
                            Intent finished = new Intent(RecordToFileService.this, CsRequestLocalActivity.class);
                            finished.setAction("com.kascend.miroro.lu.action.stop_recording_finished");
                            // The video path and each thumb path travel as path segments of this
                            // Uri.
                            finished.setData(builder.build());
                            finished.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(finished);

                            //结束此service
                            RecordToFileService.this.stopSelf();
                        }
                    }
                });
            }else{
                CommonUtils.showToast(SdkBootstrap.app, SdkBootstrap.app.getString(R.string.csrec_video_record_stop_interrupt));
                returnHome();
            }
        }else{
            CommonUtils.showToast(SdkBootstrap.app, SdkBootstrap.app.getString(R.string.csrec_video_record_stop_interrupt));
            returnHome();
        }
    }

    /**
     * On KitKat without local encoding pipeline stays null, so this returns false there.
     */
    public boolean isRecording(){
        return (pipeline != null && pipeline.isAlive() && recording.get());
    }

    /**
     * Takes the privacy state from the pipeline's foreground bitmap when one exists, then
     * initialises the window with startTime.
     */
    public void showFloatView(){
        if(pipeline != null){
            FloatingRecordWindow.getInstance().setPrivacy(pipeline.hasForegroundBitmap());
        }
        FloatingRecordWindow.getInstance().init(this, startTime);
    }


    /**
     * stopSelf lets onDestroy run once no client is bound; that runs cleanup on whatever dstPath
     * still names.
     */
    private void returnHome() {
        Intent returnHome = new Intent(this, CsRequestLocalActivity.class);
        returnHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        returnHome.setAction("com.kascend.miroro.lu.action.show_record_home");
        startActivity(returnHome);

        stopSelf();
    }

    /**
     * Unlike returnHome, this does not stop the service, so the recording and its file remain.
     */
    private void backToStopRecording(){
        Intent intent = new Intent(this, CsRequestLocalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("com.kascend.miroro.lu.action.back_to_stop_recording");
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent){
        return binder;
    }

    /**
     * Set by generateDeamonSeed and passed both to InstallDeamon and on the native command line,
     * so both get the same value.
     */
    private long deamonSeed;

    final long remoteTimeout = 1000 * 20;
    private Thread remoteThread = null;
    private DataOutputStream shellStream = null;
    private Thread workerThread = null;

    /**
     * Stops the native recorder and uninstalls the daemon, then interrupts remoteThread if one is
     * held.
     */
    private void killRemote(){
        RecorderUtil.getInstance().RecorderStop();
        RecorderUtil.getInstance().UninstallDeamon();
        DebugLogger.logInfo(TAG, " kill remote ");
        if(remoteThread != null){
            remoteThread.interrupt();
            remoteThread = null;
        }
    }

    /**
     * nextLong() % 20000 lies in -19999..19999, so the seed is 1..39999; a remainder of -5000
     * gives 15000.
     */
    private void generateDeamonSeed(){
        Random ran = new Random(System.currentTimeMillis());
        long num = ran.nextLong() % 20000;
        deamonSeed = 20000 + num;
    }

    /**
     * Asks ShellExecutor for root. On success it vets any running native service and starts a
     * background installer that waits for the recorder. Unless a usable service already exists, it
     * then runs the native library from the root shell and logs its output until it ends. On
     * failure it shows a no-root toast and goes home.
     */
    private void launchRemote(){
        DebugLogger.logInfo("", "launchRemote-------------------------1---");
        generateDeamonSeed();
        DebugLogger.logInfo("", "launchRemote------------------------2----");
        ShellExecutor.getInstance().requestRoot(new ShellExecutor.RootCallback() {
            @Override
            public void onSuccess(Process process) {
                // do/while(false) runs once, and break skips the shell launch when a service is
                // already usable.
                do{
                    RootUtil.getInstance().checkRoot();
                    boolean isServerRunning = false;
                    boolean isServiceAvailable = false;

                    //只有在serverType为2的时候才检测已有的service
                    if(2 ==
                            RecorderUtil.getInstance().getServerType()){
                        int servicePid = 0;
                        DebugLogger.logDebug(TAG, "query service start");
                        if(ShellExecutor.getInstance().isRecorderRunning()) {
                            servicePid = RecorderUtil.getInstance().getService();
                            if(servicePid != 0) {
                                isServerRunning = true;
                            }
                        }

                        // A running service counts as usable only if it answers and passes
                        // checkServiceVersion; otherwise it is killed below.
                        if(isServerRunning && RecorderUtil.getInstance().isServiceAvailable()
                                 && RecorderUtil.getInstance().checkServiceVersion()) {
                            isServiceAvailable = true;
                        }
                        DebugLogger.logDebug(TAG, "query service end, " +
                                "isServerRunning = " + isServerRunning + ", isServiceAvailable = " + isServiceAvailable);

                        if(isServerRunning && !isServiceAvailable){
                            DebugLogger.logDebug(TAG, "query service end, kill dead service, pid = " + servicePid);
                            // getService gives 0 when none is found, so only positive pids are
                            // killed.
                            if(servicePid > 0) SystemUtils.killProcess(servicePid);
                        }
                    }

                    final boolean alreadyAvailable = isServiceAvailable;

                    //异步install daemon
                    ShellExecutor.getInstance().runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            boolean installSuc = false;
                            // Up to three tries 1.5 s apart; the daemon is installed with the seed
                            // as soon as the recorder process is seen. After about 4.5 s without
                            // it, an error goes out and the service goes home.
                            for(int i = 0; i < 3; i++){
                                try {
                                    Thread.sleep(1500);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                DebugLogger.logDebug(TAG, "InstallDeamon time " + i);
                                if(ShellExecutor.getInstance().isRecorderRunning()){
                                    installSuc = true;
                                    RecorderUtil.getInstance().InstallDeamon(deamonSeed);
                                    DebugLogger.logDebug(TAG, "InstallDeamon success " + i + "," + deamonSeed);
                                    break;
                                }
                            }

                            if(!installSuc) {
                                sendErrorMessage(getString(R.string.csrec_start_record_failed));
                                returnHome();
                            }
                        }
                    });

                    if(alreadyAvailable){
                        //本次启动service已可用直接return
                        break;
                    }

                    InputStream processIs = null;
                    try {
                        DebugLogger.logDebug("", "launchRemote---------------------------3-");
                        shellStream = new DataOutputStream(process.getOutputStream());
                        processIs = new DataInputStream(process.getInputStream());

                        BufferedReader inputMeg = null;
                        BufferedReader errorMeg = null;

                        // Makes the bundled native library executable before it runs.
                        shellStream.writeBytes("chmod 755 /data/data/com.kascend.miroro.lu/lib/libkasscreenrecord.so \n");
                        shellStream.flush();

                        DebugLogger.logDebug("", "launchRemote------------------------4----");

                        // Passes the server type and the same seed the installer thread gives
                        // InstallDeamon.
                        shellStream.writeBytes("/data/data/com.kascend.miroro.lu/lib/libkasscreenrecord.so "
                                + RecorderUtil.getInstance().getServerType() + " " + deamonSeed + "\n");
                        shellStream.flush();

                        DebugLogger.logDebug("", "launchRemote--------------------5--------");

                        InputStream error = process.getErrorStream();

                        DebugLogger.logDebug("", "launchRemote---------------------6-------");

                        if (processIs != null) {
                            inputMeg = new BufferedReader(new InputStreamReader(processIs));
                        }

                        if (error != null) {
                            errorMeg = new BufferedReader(new InputStreamReader(error));
                        }

                        String lineIs = null;
                        String lineErr = null;
                        // Reads until both streams end; readLine blocks, so this thread waits
                        // while the shell keeps them open.
                        while (true) {
                            // 标准输出有内容时本轮不读取错误输出
                            if ((inputMeg == null || (lineIs = inputMeg.readLine()) == null)
                                    && (errorMeg == null || (lineErr = errorMeg.readLine()) == null)) {
                                break;
                            }
                            if (lineIs != null) {
                                DebugLogger.logInfo("", "launch linIs" + lineIs);
                            }
                            if (lineErr != null) {
                                DebugLogger.logInfo("", "launch lineErr" + lineErr);
                            }
                        }
                        // waitFor blocks until the shell exits and returns its exit code for the
                        // log.
                        DebugLogger.logInfo("", "---------------Process exitvalue :" + process.waitFor());
                    } catch (Exception e) {
                        DebugLogger.logError("", "Unexpected error - Here is what I know:" + e.getMessage());
                    } finally {
                        try {
                            if (shellStream != null) {
                                shellStream.close();
                            }
                            if (processIs != null) {
                                processIs.close();
                            }
                            // Runs after an exception too, so the root shell is always destroyed.
                            process.destroy();
                        } catch (Exception e) {
                        }
                    }
                }while (false);
            }

            @Override
            public void onFailure() {
                // Posted so the toast shows on errorHandler's thread.
                errorHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        CommonUtils.showToast(RecordToFileService.this, getString(R.string.csrec_str_record_not_root));
                    }
                });
                returnHome();
                // With the flag cleared, a later deamon_ready no longer opens the start screen.
                recording.set(false);
            }
        });
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        if(!SystemUtils.isLollipopOrLater()){
            startRecorder(surface);
        }
    }

    /**
     * Same native teardown as killRemote, then an error message with arg1 0.
     */
    private void stopWithError(String err){
        RecorderUtil.getInstance().RecorderStop();
        RecorderUtil.getInstance().UninstallDeamon();
        if(remoteThread != null){
            remoteThread.interrupt();
            remoteThread = null;
        }
        sendErrorMessage(err);
    }

    /**
     * Callable from any thread; the message is handled on errorHandler's thread.
     */
    private void sendErrorMessage(String msg){
        Message message = errorHandler.obtainMessage();
        message.obj = msg;
        errorHandler.sendMessage(message);
    }

    /**
     * Derives native encoder dimensions from the bitrate and screen aspect and rounds them up to
     * multiples of 16. It orders them by ScreenRecorder.orientation, then starts RecorderUtil on
     * dstPath, or on a new path that it stores in dstPath.
     */
    private void startRecorder(Surface surface){
        int recordWidth = 0;
        int recordHeight = 0;
        WindowManager wm = (WindowManager) SdkBootstrap.app.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getRealSize(point);
        // Height over width of the real display, such as 1920 / 1080 = 1.778 on a portrait
        // 1080x1920 screen.
        float rateY = (float) point.y / point.x;

        // The bitrate picks the short side: 500000 gives 360, 1000000 gives 480 and 2000000 gives
        // 720. Any other value leaves 0, making both sides 0.
        if (ScreenRecorder.videoBitrate == 1000000) {
            recordHeight = 480;

        } else if (ScreenRecorder.videoBitrate == 2000000) {
            recordHeight = 720;

        } else if (ScreenRecorder.videoBitrate == 500000) {
            recordHeight = 360;
        }
        // With 720 this gives 1280; with 480 it gives 853.
        recordWidth = (int) (rateY * recordHeight);

        // (853 + 15) / 16 * 16 = 864, while 1280 and 720 stay as they are.
        recordWidth = ((recordWidth + 15) / 16) * 16;
        recordHeight = ((recordHeight + 15) / 16) * 16;

        DebugLogger.logDebug("", " display width = " + recordWidth + " height = " + recordHeight + " x " + point.x);
        
        int videoWidth = 0;
        int videoHeight = 0;
        
        // Orientation 0 puts the longer side first (1280x720); otherwise the shorter side comes
        // first (720x1280).
        if (ScreenRecorder.orientation == 0) {
            videoWidth = recordWidth > recordHeight ? recordWidth : recordHeight;
            videoHeight = recordWidth < recordHeight ? recordWidth : recordHeight;
        } else {
            videoWidth = recordWidth < recordHeight ? recordWidth : recordHeight;
            videoHeight = recordWidth > recordHeight ? recordWidth : recordHeight;
        }

        int hwEncodingSupported = 0;
        // The native flag is 1 for orientation 0 and 0 otherwise.
        if (ScreenRecorder.orientation == 0) {
            hwEncodingSupported = 1;
        } else {
            hwEncodingSupported = 0;
        }

        String myPath = null;
        if(dstPath != null){
            myPath = dstPath;
        }else{
            myPath = SystemUtils.createRecordFilePath();
        }
        // Stored so the free-space watcher, stopRecording and cleanup all use the same file.
        dstPath = myPath;
        RecorderUtil.getInstance().RecorderStart(myPath,  "rtmp//:", true, hwEncodingSupported, 24, videoWidth, videoHeight , ScreenRecorder.videoBitrate, true, surface);
    }
}
