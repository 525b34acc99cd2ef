/*
 * Runs one live broadcast from a started service. The first start command asks the server for a
 * push URL, opens an RTMP connection on a single background thread, starts the screen capture
 * pipeline on that connection, then announces the room as online and begins heartbeats and QoS
 * reports on the main-thread handler. Every reply and the connect result come back to the main
 * thread, where the finished flag gates each step, so a stop or a failure ends the chain. Local
 * broadcasts drive stop, privacy and the floating window. stopLive and notifyFailure both release,
 * tell the app through a broadcast and the online callback, then stop the service.
 */
package tv.miroro.recordsdk.record;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.cr_wd.android.network.b;
import com.cr_wd.android.network.e;
import com.kascend.miroro.rtmpdump.RTMPDump;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.api.ApiCallback;
import tv.miroro.recordsdk.api.ApiRepository;
import tv.miroro.recordsdk.api.ChatMsgManager;
import tv.miroro.recordsdk.api.RecordApi;
import tv.miroro.recordsdk.api.WifiLocker;
import tv.miroro.recordsdk.datastruct.ApiResponseInfo;
import tv.miroro.recordsdk.datastruct.RecUploadQos;
import tv.miroro.recordsdk.ui.chatroom.FloatingControlWindow;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.GlobalDef;
import tv.miroro.recordsdk.utils.RootUtil;
import tv.miroro.recordsdk.utils.ScreenCaptureManager;

/**
 * 直播推流
 */
public class ScreenRecorderService extends Service {
    private final String TAG = "ScreenRecorderService";

    /**
     * Handler message codes. Each handler case posts its own code again, so one first send keeps
     * the cycle going until release removes it.
     */
    private static final int MSG_HEARTBEAT = 1;
    private static final int MSG_QOS = 2;
    /**
     * Intervals in milliseconds: a heartbeat every minute, a QoS report every 30 seconds.
     */
    private static final long HEARTBEAT_INTERVAL = 60 * 1000;
    private static final long QOS_INTERVAL = 30 * 1000;
    /**
     * Two seconds of video at 24 fps still waiting to be sent marks the network as not stable.
     */
    private static final int MAX_VIDEO_BACKLOG = 48;

    /**
     * The capture and encode thread, built in startPipeline and dropped by release after
     * requestStop.
     */
    private ScreenRecorder pipeline = null;
    /**
     * Kept in a field so release can close the connection even when the pipeline never started.
     */
    private RTMPDump rtmpDump = null;
    private WifiLocker wifiLocker = null;
    private FloatingControlWindow controlWindow = null;
    private ActionReceiver actionReceiver = null;
    /**
     * One thread, so the blocking connect stays off the main thread; onDestroy shuts it down.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private long roomId = 0;
    private int liveSourceId = 0;
    private String pushUrl = null;
    /**
     * started turns later start commands into no-ops. online is true only from a successful
     * goOnline until stopLive, and it decides whether an offline request is sent and whether
     * heartbeats broadcast the elapsed time.
     */
    private boolean started = false;
    private boolean online = false;
    /**
     * Set by a stop or a failure; replies that arrive later are dropped.
     */
    private boolean finished = false;
    /**
     * Wall-clock milliseconds when the room went online; heartbeats report the time elapsed since
     * then.
     */
    private long onlineTime = 0;
    /**
     * Frame counter value at the previous QoS report, used to turn the running total into a rate.
     */
    private int lastVideoFrameCount = 0;

    /**
     * Bound to the main looper: heartbeats and QoS reports reschedule themselves while online.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    sendHeartbeat();
                    // The next heartbeat is scheduled right away, without waiting for the
                    // asynchronous reply.
                    sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_INTERVAL);
                    break;
                case MSG_QOS:
                    reportQos();
                    sendEmptyMessageDelayed(MSG_QOS, QOS_INTERVAL);
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLogger.logDebug(TAG, "ScreenRecorderService onCreate");
        // Created here because release always uses it, even from onDestroy when startLive never
        // ran.
        wifiLocker = new WifiLocker(this);

        actionReceiver = new ActionReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(GlobalDef.STOP_RECORD_ACTION);

        //privacy action
        filter.addAction(GlobalDef.START_PRIVACY);
        filter.addAction(GlobalDef.STOP_PRIVACY);

        // float view
        filter.addAction(GlobalDef.SHOW_FLOAT_VIEW_ACTION);
        filter.addAction(GlobalDef.HIDE_FLOAT_VIEW_ACTION);

        // The receiver stays registered for the whole life of the service and is unregistered in
        // onDestroy.
        BroadcastHelper.register(actionReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which a sticky restart delivers, only logs and never starts a broadcast.
        int result = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            DebugLogger.logDebug(TAG, "ScreenRecorderService onStartCommand started = " + started);
            // MiroRoRecord.startRecordService sends a plain intent; a second one while live is
            // ignored.
            if (!started) {
                started = true;
                startLive();
            }
        } else {
            DebugLogger.logDebug(TAG, "ScreenRecorderService onStartCommand null intent");
        }
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLogger.logDebug(TAG, "ScreenRecorderService onDestroy");

        //反注册callback
        SdkBootstrap.unregisterCallbacks();

        // finished is set before release so replies still in flight are dropped. release may
        // already have run from stopLive or notifyFailure, and running it again does no harm.
        finished = true;
        release();
        ScreenCaptureManager.getInstance().release();
        // Drops every queued heartbeat, QoS message and posted connect result at once.
        handler.removeCallbacksAndMessages(null);
        BroadcastHelper.unregister(actionReceiver);
        // A connect already running may finish, but no new task is accepted.
        executor.shutdown();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The window exists only after going online with the default UI.
        if (controlWindow != null) {
            controlWindow.onOrientationChanged(newConfig.orientation);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Push URL, then the RTMP connection, then the pipeline, then the room goes online.
     */
    private void startLive() {
        // Foreground state and the Wi-Fi lock are taken before any request, so release, which
        // always drops both, balances them on every exit path.
        Notification notification = new Notification();
        notification.contentView = null;
        // A foreground notification keeps the service running while live.
        startForeground(1, notification);
        wifiLocker.acquireLock();

        ApiRepository.getInstance().requestPushUrl(AppPrefs.getInstance().getRoomId(), 0, false, new ApiCallback<ApiResponseInfo<String>>() {
            @Override
            public void onSuccess(ApiResponseInfo<String> data) {
                if (finished) {
                    return;
                }
                // 701 and 703 come back through onSuccess with the server's message.
                if (data.mResCode == 701 || data.mResCode == 703) {
                    notifyFailure(data.mResMsg);
                    return;
                }
                // The reply carries the URL in mString and a live source id in mInt; later
                // requests need both.
                pushUrl = data.mString;
                liveSourceId = data.mInt;
                roomId = AppPrefs.getInstance().getRoomId();
                DebugLogger.logDebug(TAG, "push url = " + pushUrl + ", roomId = " + roomId);
                connect();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (!finished) {
                    notifyFailure(message);
                }
            }
        });
    }

    /**
     * The connection blocks, so it is made on the executor and the result comes back here.
     */
    private void connect() {
        // The dump and URL are copied to locals, so the background task uses this attempt's
        // values.
        final RTMPDump dump = new RTMPDump();
        rtmpDump = dump;
        final String url = pushUrl;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                final boolean connected = dump.connect(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // After a stop or failure nothing will use this connection, so it is
                        // closed instead of starting the pipeline.
                        if (finished) {
                            dump.closeConnection();
                        } else if (!connected) {
                            notifyFailure(getString(R.string.csrec_start_record_failed));
                        } else {
                            startPipeline();
                        }
                    }
                });
            }
        });
    }

    private void startPipeline() {
        // Without a projection no pipeline is built, and the check below reports the failure.
        MediaProjection projection = ScreenCaptureManager.getInstance().getMediaProjection();
        if (projection != null) {
            pipeline = ScreenRecorder.createInstance(projection, null, rtmpDump);
        }
        // The pipeline is a thread and can be started only once.
        if (pipeline == null || pipeline.getState() != Thread.State.NEW) {
            pipeline = null;
            notifyFailure(getString(R.string.csrec_start_record_failed));
            return;
        }
        pipeline.start();
        // The room is announced to the server only after the pipeline is running.
        goOnline();
    }

    private void goOnline() {
        String gameName = AppPrefs.getInstance().getLiveGameName();
        String title = AppPrefs.getInstance().getLiveTitle();
        ApiRepository.getInstance().requestLiveRoom(ScreenRecorder.orientation, roomId, liveSourceId, gameName, title, new ApiCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                if (finished) {
                    return;
                }
                // online is set first, so the heartbeat sent a few lines below sees it.
                online = true;
                onlineTime = System.currentTimeMillis();
                //注册回调
                SdkBootstrap.registerCallbacks();
                if (MiroRoRecord.instance().getRecConfig().isDefaultUI()) {
                    controlWindow = new FloatingControlWindow(ScreenRecorderService.this);
                    controlWindow.show(false);
                }
                // The first heartbeat goes at once. The first QoS report waits one interval, so
                // its frame difference covers a full 30 seconds.
                handler.sendEmptyMessage(MSG_HEARTBEAT);
                handler.sendEmptyMessageDelayed(MSG_QOS, QOS_INTERVAL);
                BroadcastHelper.sendBroadcast(new Intent(GlobalDef.ONLINE_LIVE_START_ACTION));
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (!finished) {
                    notifyFailure(message);
                }
            }
        });
    }

    /**
     * _t is the server's time, as for the other requests that carry one.
     */
    private void sendHeartbeat() {
        // A heartbeat is two requests: the server time, then the room status with it. The online
        // check in between drops a heartbeat whose time arrives after a stop.
        RecordApi.getInstance().fetchServerTime(new RecordApi.TimestampCallback() {
            @Override
            public void onTimestamp(String timestamp) {
                if (!online) {
                    return;
                }
                ApiRepository.getInstance().requestRoomStatus(roomId, null, timestamp, new ApiCallback<Object>() {
                    @Override
                    public void onSuccess(Object data) {
                        if (online) {
                            Intent intent = new Intent(GlobalDef.ONLINE_TIME_ACTION);
                            // The extra's key is the action string itself; the value is elapsed
                            // milliseconds, e.g. 90000 after a minute and a half online.
                            intent.putExtra(GlobalDef.ONLINE_TIME_ACTION, System.currentTimeMillis() - onlineTime);
                            BroadcastHelper.sendBroadcast(intent);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        DebugLogger.logDebug(TAG, "heartbeat failed " + errorCode + " " + message);
                    }
                });
            }
        });
    }

    /**
     * speed is video frames per second since the last report; backlogVideo the frames still
     * waiting to be sent.
     */
    private void reportQos() {
        RootUtil rootUtil = RootUtil.getInstance();
        RecUploadQos qos = new RecUploadQos();
        int videoFrameCount = rootUtil.videoFrameCount;
        // 1000L makes the product a long. Example: the counter moves from 1000 to 1720, so 720 *
        // 1000 / 30000 = 24 frames per second. Integer division truncates, so 725 frames also
        // gives 24.
        qos.speed = (videoFrameCount - lastVideoFrameCount) * 1000L / QOS_INTERVAL;
        lastVideoFrameCount = videoFrameCount;
        qos.backlogVideo = rootUtil.pendingVideoFrames;
        qos.bitrate = ScreenRecorder.videoBitrate;
        // No network takes precedence over a backlog. With neither condition, type keeps the value
        // RecUploadQos starts with.
        if (!CommonUtils.isNetworkAvailable(this)) {
            qos.type = RecUploadQos.WIFI_BROKEN;
        } else if (qos.backlogVideo > MAX_VIDEO_BACKLOG) {
            qos.type = RecUploadQos.NETWORK_NOT_STABLE;
        }
        qos._appVersion = CommonUtils.getAppVersionName(this);
        qos._osVersion = Build.VERSION.RELEASE;
        // Only the host part of the push URL is reported.
        qos.pushIP = Uri.parse(pushUrl).getHost();
        // The report's outcome is ignored; both callbacks are empty.
        RecordApi.getInstance().reportQos(roomId, liveSourceId, qos, new b() {
            @Override
            public void a(e httpResponse) {
            }

            @Override
            public void b(e httpResponse) {
            }
        });
    }

    private void setPrivacy(boolean on) {
        if (pipeline != null) {
            // Privacy turns the pipeline's overlay on or off.
            pipeline.setOverlayEnabled(on);
        }
    }

    private void showFloatView() {
        if (controlWindow != null) {
            if (pipeline != null) {
                // Before the window is restored, its privacy state is synced from whether the
                // pipeline holds a foreground bitmap.
                controlWindow.setPrivacy(pipeline.hasForegroundBitmap());
            }
            controlWindow.restore();
        }
    }

    /**
     * Removes the floating windows, stops capture and sending and gives back the locks; safe to
     * call more than once.
     */
    private void release() {
        // Only the two periodic message kinds are removed; a posted connect result still runs and
        // is stopped by the finished check.
        handler.removeMessages(MSG_HEARTBEAT);
        handler.removeMessages(MSG_QOS);
        if (controlWindow != null) {
            controlWindow.destroy();
            controlWindow = null;
        }
        if (pipeline != null) {
            pipeline.requestStop();
            pipeline = null;
        }
        if (rtmpDump != null) {
            // Closing holds the connection object's monitor, so it waits for any other code
            // synchronized on the same object.
            synchronized (rtmpDump) {
                rtmpDump.closeConnection();
            }
        }
        ChatMsgManager.getInstance().stopPolling();
        wifiLocker.releaseLock();
        // true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    /**
     * 停止直播: the room goes offline on the server first when it was online.
     */
    private void stopLive() {
        // A second stop is ignored. A failure also sets finished, so a stop after a failure does
        // nothing.
        if (finished) {
            return;
        }
        finished = true;
        release();
        if (online) {
            // Cleared before the request, so heartbeat replies in flight stop broadcasting the
            // online time.
            online = false;
            // Both outcomes end the same way, so the app hears that the broadcast ended even when
            // the offline request fails.
            RecordApi.getInstance().goOffline(roomId, new b() {
                @Override
                public void a(e httpResponse) {
                    notifyOffline();
                }

                @Override
                public void b(e httpResponse) {
                    notifyOffline();
                }
            });
        } else {
            notifyOffline();
        }
    }

    private void notifyOffline() {
        BroadcastHelper.sendBroadcast(new Intent(GlobalDef.OFFLINE_LIVE_ACTION));
        OnlineStatusCallback callback = MiroRoRecord.instance().getOnlineCallback();
        if (callback != null) {
            callback.offline();
        }
        // stopSelf leads to onDestroy, which runs release once more without harm.
        stopSelf();
    }

    private void notifyFailure(String msg) {
        DebugLogger.logDebug(TAG, "start live failed: " + msg);
        // notifyFailure does not check finished itself; its callers do that before calling it.
        finished = true;
        release();
        FloatDialog.show(this, msg);
        BroadcastHelper.sendBroadcast(new Intent(GlobalDef.NETWORK_REQUEST_ERROR));
        OnlineStatusCallback callback = MiroRoRecord.instance().getOnlineCallback();
        if (callback != null) {
            callback.onFailure(msg);
        }
        stopSelf();
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (GlobalDef.STOP_RECORD_ACTION.equals(action)) {
                stopLive();
            } else if (GlobalDef.START_PRIVACY.equals(action)) {
                setPrivacy(true);
            } else if (GlobalDef.STOP_PRIVACY.equals(action)) {
                setPrivacy(false);
            } else if (GlobalDef.SHOW_FLOAT_VIEW_ACTION.equals(action)) {
                showFloatView();
            } else if (GlobalDef.HIDE_FLOAT_VIEW_ACTION.equals(action)) {
                // Hiding calls the window's release but keeps the reference, so a later show can
                // restore it.
                if (controlWindow != null) {
                    controlWindow.release();
                }
            }
        }
    }
}
