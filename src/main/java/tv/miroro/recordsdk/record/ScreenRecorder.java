/*
 * Captures the screen through a MediaProjection, encodes it to H.264 and the audio to AAC, and
 * either writes both to an MP4 file through MediaMuxer or streams them over RTMP. The thread's
 * run() builds the encoders and a ScreenCapture that draws into the video encoder's input surface.
 * It then loops, feeding audio into its encoder and draining both encoders until stopped is set.
 * In streaming mode, encoded samples go into two queues that two sender threads empty into
 * rtmpDump. Static settings (orientation, videoBitrate) must be set before createInstance, because
 * they only apply while no instance exists.
 */
package tv.miroro.recordsdk.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.kascend.miroro.rtmpdump.RTMPDump;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import tv.miroro.recordsdk.AudioRecordHelper;
import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.utils.BitmapUtils;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.RootUtil;
import tv.miroro.recordsdk.utils.SystemUtils;

/**
 * 屏幕录制
 */
public class ScreenRecorder extends Thread {
    /**
     * 视频比特率
     */
    public static int videoBitrate = 500 * 1000;
    private static final String TAG = "ScreenRecorder";
    /**
     * Message codes for eventHandler; the main loop and initAudioRecord post them so the dialogs
     * and the stop broadcast happen on the handler's thread rather than the recording thread.
     */
    private static final int ACTION_AUDIO_RECORD_INITIAL_ERROR = 34;
    private static final int ACTION_AUDIO_RECORD_SERVER_ERROR = 51;
    private static final int ACTION_AUDIO_RECORD_START_ERROR = 68;
    /**
     * Media type flags passed to rtmpDump's header and data packet calls to tell audio from video.
     */
    private static final int RTMP_SEND_FLAG_MEDIA_VIDEO = 0;
    private static final int RTMP_SEND_FLAG_MEDIA_AUDIO = 1;
    /**
     * Used both as the encoder's KEY_FRAME_RATE and as the rate given to ScreenCapture.start, so
     * the two agree.
     */
    private static final int FRAME_RATE = 24;
    final int audioChannels = 2;
    /**
     * Dequeue timeout in microseconds for both codecs (5 ms), which bounds how long one loop pass
     * can block on each encoder.
     */
    private int timeoutUs = 5000;
    /**
     * encoding element
     */
    private MediaCodec videoEncoder, audioEncoder;
    private MediaProjection mediaProjection = null;
    private boolean audioRecordFailed = false, videoEncodeFailed = false;
    private Surface inputSurface = null;
    private MediaCodec.BufferInfo videoBufferInfo = new MediaCodec.BufferInfo();
    private ScreenCapture.SurfaceListener listener = null;
    private AudioRecord audioRecord = null;
    private MediaCodec.BufferInfo audioBufferInfo = new MediaCodec.BufferInfo();
    private Thread audioThread = null;
    private Thread videoThread = null;
    private String outputPath;

    /**
     * runtime state
     */
    final int retryCount = 10;
    final int retryIntervalMs = 500;
    /**
     * Written by the sender threads with the relative millisecond timestamp of the last packet
     * each one sent.
     */
    long lastVideoTs = -1, lastAudioTs = -1;
    /**
     * Millisecond origin shared by both queues; -1 means unset, and the first enqueued sample of
     * either kind fixes it so audio and video share one timeline.
     */
    volatile long timeBase = -1;
    /**
     * Presentation time of the last drained video buffer in nanoseconds, handed back to
     * renderFrame on the next pass; run() resets it to 0.
     */
    private long lastVideoTimeNs = 0L;
    /**
     * Read once at construction: true means audio comes from the shared AudioRecordHelper, false
     * means this class opens its own microphone AudioRecord.
     */
    private boolean audioShare = MiroRoRecord.instance().getRecConfig().isAudioShare();
    private AudioRecordHelper audioRecordHelper = MiroRoRecord.instance().getAudioRecordHelper();//需要采集的音频
    private int audioBufferSize;
    private volatile WeakReference<Bitmap> cachedBitmapRef = null;
    /**
     * Handler built with the no-arg constructor, so it binds to the looper of the thread that
     * constructs the recorder, and that thread must have one.
     */
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ACTION_AUDIO_RECORD_INITIAL_ERROR:
                    FloatDialog.show(SdkBootstrap.app, SdkBootstrap.app.getString(R.string.csrec_audio_record_initial_error));
                    break;
                case ACTION_AUDIO_RECORD_START_ERROR:
                    FloatDialog.show(SdkBootstrap.app, SdkBootstrap.app.getString(R.string.csrec_audio_record_start_error));
                    break;
                case ACTION_AUDIO_RECORD_SERVER_ERROR:
                    SdkBootstrap.app.sendBroadcast(new Intent("stop_record_action"));
                    FloatDialog.show(SdkBootstrap.app, SdkBootstrap.app.getString(R.string.csrec_audio_record_server_error));
                    break;
            }
        }
    };
    /**
     * Single stop flag read by the main loop and by both RTMP sender threads; once set, all three
     * loops finish their current pass and exit.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    private boolean muxerStarted;
    private int width, height, bitrate, orientationMode, videoTrackIndex = -1, audioTrackIndex = -1;
    private MediaMuxer muxer = null;

    private int sampleRate = 44100;
    /**
     * Counts tracks added to the muxer; the muxer can only be started after its tracks are added,
     * so samples are written only once muxerStarted is true.
     */
    private int tracksAdded = 0;
    private Object audioLock = new Object();
    private RTMPDump rtmpDump = null;

    /**
     * Overlay handed in by showForegroundBitmap; only a weak reference is kept, so the caller must
     * hold the bitmap until the main loop applies it.
     */
    private volatile WeakReference<Bitmap> foregroundBitmapRef = null;
    private final Object bitmapLock = new Object();
    /**
     * Set under bitmapLock when a new overlay arrives and cleared by the main loop after passing
     * it to ScreenCapture, so each bitmap is applied once.
     */
    private boolean bitmapPending = false;
    private Bitmap backgroundBitmap = null;
    /**
     * Last audio pts sent downstream, used to keep audio timestamps from going backwards.
     */
    private long lastAudioPtsUs = 0L;
    /**
     * Synthetic running pts in shared-audio mode; 0 means no sample has been timed yet.
     */
    private long lastAudioFeedUs = 0L;
    /**
     * Wall-clock millisecond time of the last key frame, used only to log gaps over three seconds.
     */
    long lastKeyFrameTime = -1L;
    int frameCounter = 0;
    /**
     * Encoded samples waiting for the sender threads; each list is also the monitor its producer
     * notifies and its consumer waits on.
     */
    CopyOnWriteArrayList<EncodedSample> videoQueue = new CopyOnWriteArrayList<>();
    CopyOnWriteArrayList<EncodedSample> audioQueue = new CopyOnWriteArrayList<>();
    private ScreenCapture mScreenCapture = null;
    private boolean started = false;
    /**
     * Privacy-mode images shown in turn; the horizontal and vertical arrays must stay the same
     * length, because the index wraps using the horizontal length for both.
     */
    private int[] horizontalPrivacyResIds = new int[]{
            R.drawable.csrec_privacy_hor_1,
            R.drawable.csrec_privacy_hor_2,
            R.drawable.csrec_privacy_hor_3,
            R.drawable.csrec_privacy_hor_4,
            R.drawable.csrec_privacy_hor_5
    };

    private int[] verticalPrivacyResIds = new int[]{
            R.drawable.csrec_privacy_ver_1,
            R.drawable.csrec_privacy_ver_2,
            R.drawable.csrec_privacy_ver_3,
            R.drawable.csrec_privacy_ver_4,
            R.drawable.csrec_privacy_ver_5
    };
    /**
     * Position in the privacy image cycle; -1 means privacy mode is off or has stopped.
     */
    private int index = -1;
    /**
     * 0 keeps the given width and height (landscape), 1 swaps them (portrait); it also picks the
     * horizontal or vertical privacy images.
     */
    public static int orientation = 0;
    private Runnable privacyRunnable = null;
    /**
     * 是否保存到本地文件
     */
    public static boolean saveToFile = false;
    /**
     * Static, so the file name is fixed once when the class loads and every instance created in
     * that process gets the same default path.
     */
    private static final File outputFile = new File(Environment.getExternalStorageDirectory(), "record_" + System.currentTimeMillis() + ".mp4");
    /**
     * Singleton created by createInstance and cleared in release(), so the next createInstance
     * builds a fresh recorder with the current static settings.
     */
    private static ScreenRecorder instance = null;
    public static boolean overlayEnabled = false;
    private Handler mainHandler = new Handler();
    private static int height480 = 480;
    private static int height360 = 360;
    /**
     * Byte ceiling (10 MiB) on the queued video data, above which the video sender thread drops
     * frames.
     */
    private static int maxBufferBytes = 10 * 1024 * 1024;

    /**
     * Stores the sizes and the capture objects only; the encoders, muxer and capture are built
     * later in run(). With orientation 1, the given 784x368 becomes width 368 and height 784.
     */
    public ScreenRecorder(int width, int height, int bitrate, int orientationMode,
                          MediaProjection mediaProjection,
                          ScreenCapture.SurfaceListener listener, String path) {
        muxerStarted = false;
        if (this.orientation == 0) {
            this.width = width;
            this.height = height;
        } else if (this.orientation == 1) {
            this.width = height;
            this.height = width;
        }
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
        this.mediaProjection = mediaProjection;
        this.listener = listener;
        this.outputPath = path;
    }

    /**
     * Builds the singleton on first call from the real display size and videoBitrate, and on every
     * call swaps in the given rtmpDump. The three known bitrates 1 Mbps, 2 Mbps and 500 kbps pick
     * the short side 480, 720 and 360. The long side follows the screen's aspect ratio, and both
     * sides are rounded up to a multiple of 16.
     */
    public static ScreenRecorder createInstance(MediaProjection mediaProjection,
                                                ScreenCapture.SurfaceListener listener,
                                                RTMPDump rtmpDump) {
        DebugLogger.logDebug(TAG, " android 5.0 screen recorder get instance == " + instance);
        if (instance == null) {
            WindowManager windowManager = (WindowManager) (SdkBootstrap.app.getSystemService(Context.WINDOW_SERVICE));
            DisplayMetrics metric = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(metric);
            int bigSide = metric.heightPixels;
            int smallSide = metric.widthPixels;
            if (metric.widthPixels > metric.heightPixels) {
                bigSide = metric.widthPixels;
                smallSide = metric.heightPixels;
            }
            // Aspect ratio of the long side to the short side; for a 1080x2340 screen it is
            // 2340/1080 ≈ 2.1667.
            float x = (float) bigSide / smallSide;
            Log.e("ScreenRecorder", "rotation = " + metric.toString() + "," + x);

            int smallType = 0;
            if (videoBitrate == 1 * 1000 * 1000) {
                smallType = ScreenRecorder.height480;
            } else if (videoBitrate == 2 * 1000 * 1000) {
                smallType = 720;
            } else if (videoBitrate == 500 * 1000) {
                smallType = ScreenRecorder.height360;
            }
            // Example at 500 kbps on that screen: the long side is (int)(360*2.1667)=780, rounded
            // up to 784, and the short side 360 is rounded up to 368, so the recorder gets 784x368
            // before any orientation swap.
            int displayWidth = (int) (smallType * x);
            int width = (displayWidth + 16 - 1) / 16 * 16;
            displayWidth = smallType;
            int height = (displayWidth + 16 - 1) / 16 * 16;
            Log.d(TAG, " display width = " + width + " height = " + height);
            instance = new ScreenRecorder(width, height, videoBitrate, 1, mediaProjection, listener, outputFile.getAbsolutePath());
        }
        // Runs even when an instance already exists, so a later call replaces the connection the
        // sender threads use.
        instance.rtmpDump = rtmpDump;
        return instance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Both values are ignored once an instance exists, so they must be set before createInstance,
     * or after release() clears the instance.
     */
    public static void setOrientationAndBitrate(int orientation, int bitrate) {
        if (instance == null) {
            ScreenRecorder.orientation = orientation;
            videoBitrate = bitrate;
        }
    }

    public static void setOrientation(int orientation) {
        if (instance == null) {
            ScreenRecorder.orientation = orientation;
        }
    }

    /**
     * 设置本地文件输出路径
     */
    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * Only sets the stop flag; run()'s finally block does the teardown on the recording thread.
     * Clearing the listener keeps no further listener from being handed to ScreenCapture.
     */
    public final void requestStop() {
        stopped.set(true);
        listener = null;
    }

    /**
     * Recycles the previous overlay bitmap, then queues the new one for the main loop, which
     * applies it on the recording thread between encoder passes.
     */
    public void showForegroundBitmap(Bitmap bitmap) {
        if (bitmapLock == null) {
            return;
        }
        synchronized (bitmapLock) {
            recycleForegroundBitmap();
            foregroundBitmapRef = new WeakReference<>(bitmap);
            bitmapPending = true;
        }
    }

    /**
     * Drops the current overlay and resets ScreenCapture's overlay. If the capture does not exist
     * yet, it waits on bitmapLock up to 3 s for run() to signal that setup is done, and gives up
     * after that.
     */
    public void hideForegroundBitmap() {
        if (bitmapLock == null) {
            return;
        }
        synchronized (bitmapLock) {
            recycleForegroundBitmap();
            if (mScreenCapture == null) {
                try {
                    // Woken by the notify in run() after capture and audio setup; wait releases
                    // bitmapLock, so run() can take it meanwhile.
                    bitmapLock.wait(3000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (mScreenCapture == null) {
                DebugLogger.logError(TAG, "hideForegroundBm -> mScreenCapture is null");
                return;
            }
            mScreenCapture.resetOverlay();
        }
    }

    /**
     * Recycles the overlay only if it is still reachable and not already recycled, then always
     * clears the reference.
     */
    private void recycleForegroundBitmap() {
        if (foregroundBitmapRef != null) {
            final Bitmap bm = foregroundBitmapRef.get();
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
            }
        }
        foregroundBitmapRef = null;
    }

    /**
     * Background image used only when ScreenCapture starts; run() recycles it right after passing
     * it to start, so it must be set before the thread starts.
     */
    public void setBackgroundBitmap(Bitmap bitmap) {
        recycleBackgroundBitmap();
        backgroundBitmap = bitmap;
    }

    private void recycleBackgroundBitmap() {
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    /**
     * Reports true as soon as an overlay was handed in, even before the main loop applies it.
     */
    public boolean hasForegroundBitmap() {
        synchronized (bitmapLock) {
            return foregroundBitmapRef != null;
        }
    }

    /**
     * Runs the whole recording session on this thread. Setup goes sender threads, encoders, muxer,
     * capture, audio source; then the pump loop; then teardown in finally. Any exception from
     * setup or the loop ends the session through the catch, and finally still closes the RTMP
     * connection and releases everything.
     */
    @Override
    public void run() {
        super.run();
        int audioState = AudioRecord.RECORDSTATE_STOPPED;
        try {
            Log.d(TAG, "ScreenRecord_Main thread in");
            setName("ScreenRecord_Main");
            // In streaming mode, timing and counters are reset and the sender threads start before
            // the encoders, so the queues are being drained as soon as samples arrive.
            if (!saveToFile) {
                timeBase = -1;
                lastVideoTs = -1;
                lastAudioTs = -1;
                RootUtil.getInstance().reset();
                audioQueue.clear();
                videoQueue.clear();
                audioThread = new RtmpAudioThread();
                videoThread = new RtmpVideoThread();
                audioThread.start();
                videoThread.start();
            }
            // Must come before initAudioEncoder, because the AAC encoder is configured with
            // sampleRate.
            if (audioShare) {
                sampleRate = audioRecordHelper.getSampleRate();
                audioRecordHelper.clear();
            }
            lastVideoTimeNs = 0;
            initVideoEncoder();
            Log.d(TAG, "prepare v_encoder done");
            initAudioEncoder();
            Log.d(TAG, "prepare a_encoder done");
            if (saveToFile) {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
            Log.d(TAG, "prepare muxer done");
            // The background bitmap is read into a local so that the bitmap passed to start is the
            // one recycled afterwards.
            Bitmap bm = backgroundBitmap;
            mScreenCapture = new ScreenCapture(2, mediaProjection, false);
            mScreenCapture.start(width, height, orientationMode, FRAME_RATE, inputSurface, bm, listener);
            if (bm != null) {
                recycleBackgroundBitmap();
            }
            Log.d(TAG, "prepare capture done");
            // Mic mode opens its own AudioRecord and checks that it actually entered the recording
            // state. A failure shows a dialog and turns audio off, while video continues.
            if (!audioShare) {
                initAudioRecord();
                if (!audioRecordFailed) {
                    audioRecord.startRecording();
                    audioState = audioRecord.getRecordingState();
                    if (audioState == AudioRecord.RECORDSTATE_STOPPED) {
                        eventHandler.sendEmptyMessage(ACTION_AUDIO_RECORD_START_ERROR);
                        audioRecordFailed = true;
                    }
                }
            } else {
                // In shared mode the helper supplies the audio, so the loop is told audio is
                // recording without any AudioRecord.
                audioState = AudioRecord.RECORDSTATE_RECORDING;
            }
            Log.d(TAG, "prepare a_recorder done");
            // Wakes a hideForegroundBitmap call that may be waiting for mScreenCapture to exist.
            synchronized (bitmapLock) {
                try {
                    bitmapLock.notify();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "start working...");
            // Each pass feeds one audio input buffer, drains one audio output buffer, applies any
            // pending overlay, then renders and drains video. The dequeue timeouts and the 10 ms
            // sleep keep the loop from spinning.
            while (!stopped.get()) {
                if (!audioRecordFailed && audioState == AudioRecord.RECORDSTATE_RECORDING) {
                    feedAudioInput();
                    drainAudioOutput();
                }
                synchronized (bitmapLock) {
                    // The overlay is applied here, on the thread that owns ScreenCapture, and only
                    // while the weak reference still yields a bitmap.
                    if ((bitmapPending) && foregroundBitmapRef != null && foregroundBitmapRef.get() != null) {
                        mScreenCapture.setOverlay(foregroundBitmapRef.get());
                        bitmapPending = false;
                    }
                }
                drainVideoOutput();
            }
            Log.d(TAG, "exit working...");
        } catch (Exception e) {
            DebugLogger.logError(TAG, " pe e=" + e);
            // The server-error dialog and stop broadcast are posted only when both audio and video
            // have failed, 500 ms after the failure.
            if (audioRecordFailed && videoEncodeFailed) {
                DebugLogger.logDebug(TAG, " audio service error");
                eventHandler.sendEmptyMessageDelayed(ACTION_AUDIO_RECORD_SERVER_ERROR, 500);
            }
        } finally {
            Log.d(TAG, "exit network");
            // However the run ends, both RTMP sender threads end with it.
            stopped.set(true);
            if (!saveToFile && rtmpDump != null) {
                synchronized (rtmpDump) {
                    rtmpDump.closeConnection();
                }
            }
            release();
        }
        Log.e(TAG, "ScreenRecord_Main thread out");
    }

    /**
     * Rounds the platform minimum buffer up to a multiple of 2048 bytes; a minimum of 3584 gives
     * ceil(1.75)*2048 = 4096. The source is mono 16-bit PCM to match the mono AAC encoder.
     */
    private void initAudioRecord() {
        audioBufferSize = (int) Math.ceil(AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT) / 2048.0f) * 2048;
        DebugLogger.logDebug(TAG, "mAudioBufferSize = " + audioBufferSize);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audioBufferSize);
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            eventHandler.sendEmptyMessage(ACTION_AUDIO_RECORD_INITIAL_ERROR);
            audioRecordFailed = true;
        }
    }

    /**
     * Fills at most one encoder input buffer per call from the mic or from the shared helper and
     * queues it with a timestamp in microseconds. A codec state error marks audio as failed, which
     * stops further audio passes in the main loop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void feedAudioInput() {
        try {
            int index = audioEncoder.dequeueInputBuffer(timeoutUs);
            if (index >= 0) {
                ByteBuffer buffer = null;
                if (SystemUtils.isLollipopOrLater()) {
                    buffer = audioEncoder.getInputBuffer(index);
                } else {
                    buffer = audioEncoder.getInputBuffers()[index];
                }
                buffer.clear();
                int readCount;
                if (!audioShare) {
                    readCount = audioRecord.read(buffer, buffer.remaining());
                } else {
                    readCount = audioRecordHelper.read(buffer, buffer.remaining());
                }
                // Resets position and limit after the read, before the buffer goes back to the
                // encoder.
                buffer.clear();
                if (readCount >= 0) {
                    if (!audioShare) {
                        audioEncoder.queueInputBuffer(index, 0, readCount, System.nanoTime() / 1000, 0);
                    } else {
                        // In shared mode the pts is built from the amount of data rather than the
                        // clock, so consecutive reads get contiguous times. The clock is taken
                        // only for the first read or after an empty read.
                        if ((0 == lastAudioFeedUs) || (0 == readCount)) {
                            lastAudioFeedUs = System.nanoTime() / 1000;
                        } else {
                            // Advances by the duration of the bytes read: if the helper reports
                            // 88200 bytes per second, 4096 bytes add 1,000,000*4096/88200 = 46439
                            // µs.
                            lastAudioFeedUs += (1000L * 1000L * readCount) / audioRecordHelper.getDataSizePerSecond();
                        }
                        audioEncoder.queueInputBuffer(index, 0, readCount, lastAudioFeedUs, 0);
                    }
                } else {
                    // A failed read (a negative error code) hands the buffer back empty, so the
                    // encoder keeps all its input buffers.
                    audioEncoder.queueInputBuffer(index, 0, 0, System.nanoTime() / 1000, 0);
                }
            }
        } catch (IllegalStateException e) {
            audioRecordFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Takes at most one encoded AAC buffer per call. Codec config data is sent as the RTMP audio
     * header and not queued. Other data gets a non-negative, non-decreasing pts, then goes to the
     * muxer or into audioQueue. The output buffer is released in every case where one was
     * dequeued.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drainAudioOutput() {
        try {
            int index = audioEncoder.dequeueOutputBuffer(audioBufferInfo, timeoutUs);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onAudioFormatChanged();
            } else if (index >= 0) {
                ByteBuffer buffer = null;
                if (SystemUtils.isLollipopOrLater()) {
                    buffer = audioEncoder.getOutputBuffer(index);
                } else {
                    buffer = audioEncoder.getOutputBuffers()[index];
                }
                // Zeroing the size after sending the header makes the code below skip this buffer,
                // so config data never reaches the muxer or the queue.
                if ((audioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (!saveToFile && rtmpDump != null) {
                        byte[] data = new byte[buffer.limit()];
                        buffer.get(data);
                        for (int i = 0; i < data.length; i++) {
                            Log.d(TAG, " audio config byte = " + Integer.toHexString(data[i]));
                        }
                        synchronized (rtmpDump) {
                            rtmpDump.sendHeaderPacket(data, RTMP_SEND_FLAG_MEDIA_AUDIO, data.length);
                        }
                    }
                    audioBufferInfo.size = 0;
                }
                if (audioBufferInfo.size == 0) {
                    buffer = null;
                }
                if (buffer != null) {
                    buffer.position(audioBufferInfo.offset);
                    buffer.limit(audioBufferInfo.offset + audioBufferInfo.size);
                    if (audioBufferInfo.presentationTimeUs < 0) {
                        audioBufferInfo.presentationTimeUs = 0;
                        Log.d("", "audio presentationTimeUs small 0");
                    }
                    // A pts that goes backwards is replaced by the previous one plus 1024 samples
                    // at 44100 Hz: 1,024,000,000/44100 = 23219 µs.
                    if (audioBufferInfo.presentationTimeUs < lastAudioPtsUs) {
                        audioBufferInfo.presentationTimeUs = lastAudioPtsUs + (1000 * 1000 * 1024 / 44100);
                    }
                    lastAudioPtsUs = audioBufferInfo.presentationTimeUs;
                    byte[] data = new byte[buffer.limit()];
                    buffer.get(data);
                    // In file mode, samples that arrive before the muxer has started are dropped.
                    if (saveToFile) {
                        if (muxerStarted) {
                            muxer.writeSampleData(audioTrackIndex, buffer, audioBufferInfo);
                        }
                    } else if (data.length > 0) {
                        enqueueAudioFrame(data, data.length, audioBufferInfo.presentationTimeUs);
                    }
                }
                audioEncoder.releaseOutputBuffer(index, false);
            }
        } catch (IllegalStateException e) {
            audioRecordFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Asks ScreenCapture to render the next frame into the encoder surface, then takes at most one
     * encoded H.264 buffer. Config data becomes the RTMP video header; other data goes to the
     * muxer or into videoQueue with a key frame flag. Every exception sets videoEncodeFailed and
     * is rethrown as IllegalStateException, which ends run()'s loop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void drainVideoOutput() {
        try {
            // Passes the pts of the last drained frame in nanoseconds; it is 0 until the first
            // frame has come out.
            mScreenCapture.renderFrame(lastVideoTimeNs);
            int index = videoEncoder.dequeueOutputBuffer(videoBufferInfo, timeoutUs);
            if (index >= 0) {
                ByteBuffer buffer = null;
                if (SystemUtils.isLollipopOrLater()) {
                    buffer = videoEncoder.getOutputBuffer(index);
                } else {
                    buffer = videoEncoder.getOutputBuffers()[index];
                }
                if ((videoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    if (!saveToFile && rtmpDump != null) {
                        byte[] data = new byte[videoBufferInfo.size];
                        buffer.position(videoBufferInfo.offset);
                        buffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                        buffer.get(data);
                        synchronized (rtmpDump) {
                            rtmpDump.sendHeaderPacket(data, RTMP_SEND_FLAG_MEDIA_VIDEO, data.length);
                        }
                    }
                    videoBufferInfo.size = 0;
                }
                if (videoBufferInfo.size == 0) {
                    buffer = null;
                }
                if (buffer != null) {
                    buffer.position(videoBufferInfo.offset);
                    buffer.limit(videoBufferInfo.offset + videoBufferInfo.size);
                    // A zero pts is replaced with the current monotonic clock in microseconds, the
                    // same clock the mic audio uses.
                    if (videoBufferInfo.presentationTimeUs == 0) {
                        Log.d("", " video presentationTimeUs is zero");
                        videoBufferInfo.presentationTimeUs = System.nanoTime() / 1000;
                    }
                    byte[] data = new byte[videoBufferInfo.size];
                    buffer.get(data);
                    final boolean keyFrame;
                    // Only a buffer whose flags equal exactly the key frame flag is counted as a
                    // key frame. The sender thread needs that mark to choose where to cut when it
                    // drops frames.
                    if (videoBufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        keyFrame = true;
                        if (lastKeyFrameTime < 0) {
                            lastKeyFrameTime = System.currentTimeMillis();
                            Log.e("", "==========keyframe time = " + lastKeyFrameTime);
                        } else {
                            long previousKeyFrameTime = lastKeyFrameTime;
                            lastKeyFrameTime = System.currentTimeMillis();
                            long delta = lastKeyFrameTime - previousKeyFrameTime;
                            if (delta > 3000) {
                                Log.e("", "===================keyframe time = " + lastKeyFrameTime + " delta = " + delta);
                            }
                        }
                    } else {
                        keyFrame = false;
                    }
                    if (saveToFile) {
                        if (muxerStarted) {
                            muxer.writeSampleData(videoTrackIndex, buffer, videoBufferInfo);
                        }
                    } else if (data.length > 0) {
                        enqueueVideoFrame(data, data.length, videoBufferInfo.presentationTimeUs, keyFrame);
                    }
                }
                // Set after every dequeued buffer, including config buffers, and reused by the
                // next renderFrame call.
                lastVideoTimeNs = videoBufferInfo.presentationTimeUs * 1000;
                videoEncoder.releaseOutputBuffer(index, false);
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                onVideoFormatChanged();
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            videoEncodeFailed = true;
            e.printStackTrace();
            if (e instanceof IllegalStateException) {
                throw new IllegalStateException(" video MediaCodec error");
            } else {
                throw new IllegalStateException(" openGL error " + e.toString());
            }
        }
    }

    private void onVideoFormatChanged() {
        if (saveToFile) {
            // The muxer starts once both the video and the audio track are added, whichever comes
            // first, or on the video track alone when the audio has failed; a second format change
            // is an error.
            if (muxerStarted) {
                throw new IllegalStateException("output format already changed!");
            }
            MediaFormat format = videoEncoder.getOutputFormat();
            videoTrackIndex = muxer.addTrack(format);
            tracksAdded++;
            if (tracksAdded >= 2 || audioRecordFailed) {
                muxer.start();
                muxerStarted = true;
            }
            Log.i(TAG, "added video track, videoIndex=" + videoTrackIndex);
        }
    }

    /**
     * Adds the audio track to the muxer when the audio encoder reports its output format; in
     * streaming mode nothing happens.
     */
    private void onAudioFormatChanged() {
        if (saveToFile) {
            MediaFormat format = audioEncoder.getOutputFormat();
            audioTrackIndex = muxer.addTrack(format);
            // Counts both tracks; the muxer starts from here when the video track came first.
            tracksAdded++;
            if (tracksAdded >= 2) {
                muxer.start();
                muxerStarted = true;
            }
        }
    }

    /**
     * Picks the encoder from the codec list: first the first encoder that lists video/avc, then,
     * if any encoder offers AVC High profile, the last such one in the list. It configures surface
     * input at the current size, videoBitrate, 24 fps and a key frame every 2 s.
     */
    private void initVideoEncoder() throws IOException {
        int numCodecs = MediaCodecList.getCodecCount();
        MediaCodecInfo codecInfo = null;
        for (int i = 0; i < numCodecs && codecInfo == null; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            boolean isCompatible = false;

            for (String type : info.getSupportedTypes()) {
                if (type.equals("video/avc")) {
                    isCompatible = true;
                    break;
                }
            }

            if (!isCompatible) {
                continue;
            }

            codecInfo = info;
        }
        // prefer an AVC encoder that supports the High profile
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(types[j]);
                    for (int k = 0; k < capabilities.profileLevels.length; k++) {
                        if (capabilities.profileLevels[k].profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
                            codecInfo = info;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "Found " + codecInfo.getName() + " supporting " + MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder = MediaCodec.createByCodecName(codecInfo.getName());
        MediaFormat videoFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                // OMX_COLOR_FormatAndroidOpaque: a private color format for Android that encodes the various YUV420 formats.
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        videoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface has to be created after configure and before start; run() passes it to
        // ScreenCapture as the render target.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();
    }

    /**
     * Mono AAC at 64 kbps using sampleRate, which run() may have taken from the shared helper.
     */
    private void initAudioEncoder() throws IOException {
        MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        audioEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        audioEncoder.start();
    }


    /**
     * Frees everything run() created, in order: the capture first, so nothing renders into the
     * encoder surface, then the encoders, the mic, the muxer and the privacy handler. Clearing the
     * singleton lets createInstance build a new recorder.
     */
    public void release() {
        DebugLogger.logDebug(TAG, " screen record release ");
        if (mScreenCapture != null) {
            mScreenCapture.stop();
            mScreenCapture = null;
        }
        // The video encoder is stopped and released only if encoding did not fail.
        if (videoEncoder != null && !videoEncodeFailed) {
            videoEncoder.stop();
            videoEncoder.release();
            videoEncoder = null;
        }
        if (audioEncoder != null) {
            // After an audio failure the encoder is not stopped, but it is released all the same.
            if (!audioRecordFailed) {
                audioEncoder.stop();
            }
            audioEncoder.release();
            audioEncoder = null;
        }
        // The mic is stopped and released only while it is initialized and recording; otherwise it
        // is left as it is.
        if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED && audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        if (saveToFile && muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            muxer = null;
        }
        // After this, mainHandler is null and setOverlayEnabled returns at once for this object.
        releaseMainHandler();
        if (instance != null) {
            instance = null;
        }
    }


    /**
     * Wraps one encoded frame for the video sender thread. The timestamp is converted from µs to
     * ms relative to timeBase, and waiters are woken. The counters in RootUtil track frames
     * produced and frames still waiting.
     */
    void enqueueVideoFrame(final byte[] data, final int size, final long ts, boolean isKeyFrame) {
        synchronized (videoQueue) {
            EncodedSample sample = new EncodedSample();
            sample.data = data;
            sample.size = size;
            sample.keyFrame = isKeyFrame;
            RootUtil.getInstance().videoFrameCount++;
            // The first sample of either kind puts timeBase 1000 ms before itself: ts 123456789 µs
            // gives timeBase 122456, that sample 1000 ms, and a later ts 123500000 µs gives 1044
            // ms.
            if (timeBase < 0) {
                timeBase = ts / 1000 - 1000;
            }
            sample.timestamp = ts / 1000 - timeBase;
            videoQueue.add(sample);
            RootUtil.getInstance().pendingVideoFrames = videoQueue.size();
            videoQueue.notifyAll();
        }
    }

    /**
     * Same as enqueueVideoFrame for audio, sharing the same timeBase so both streams start on one
     * clock.
     */
    void enqueueAudioFrame(final byte[] data, final int size, final long ts) {
        synchronized (audioQueue) {
            EncodedSample sample = new EncodedSample();
            sample.data = data;
            sample.size = size;
            RootUtil.getInstance().audioFrameCount++;
            if (timeBase < 0) {
                timeBase = ts / 1000 - 1000;
            }
            sample.timestamp = ts / 1000 - timeBase;
            audioQueue.add(sample);
            audioQueue.notifyAll();
        }
    }

    /**
     * Takes audio samples from the head of audioQueue and sends them in arrival order. It waits at
     * most 30 ms per pass, so it sees stopped promptly even without new samples.
     */
    class RtmpAudioThread extends Thread {

        @Override
        public void run() {
            super.run();
            setName("RTMPAudio_Thread");
            while (!stopped.get()) {
                EncodedSample sample = null;
                synchronized (audioQueue) {
                    try {
                        if (audioQueue.size() > 0) {
                            sample = audioQueue.remove(0);
                        } else {
                            audioQueue.wait(30);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (sample != null) {
                    lastAudioTs = sample.timestamp;
                    // Locking rtmpDump serializes this send with the video thread, the header
                    // sends from the recording thread and the close in run()'s finally.
                    synchronized (rtmpDump) {
                        rtmpDump.sendDataPacket(sample.data, RTMP_SEND_FLAG_MEDIA_AUDIO, sample.size, sample.timestamp);
                    }
                }
            }
            Log.e(TAG, "RTMPAudioThread out");
        }
    }

    /**
     * Sends video samples in order, with back-pressure. After taking the head, it sums the bytes
     * still queued. Over 10 MiB, it drops everything before the newest queued key frame, so
     * sending resumes at a point the decoder can start from. The taken sample is replaced by that
     * key frame, and queued audio is cleared as well.
     */
    class RtmpVideoThread extends Thread {
        @Override
        public void run() {
            setName("RTMPVideo_Thread");
            super.run();
            while (!stopped.get()) {
                EncodedSample sample = null;
                synchronized (videoQueue) {
                    try {
                        if (videoQueue.size() > 0) {
                            sample = videoQueue.remove(0);
                            // The size check covers only the samples still queued, not the one
                            // just taken.
                            int count = videoQueue.size();
                            long size = 0;
                            for (int i = 0; i < count; i++) {
                                size += videoQueue.get(i).size;
                            }
                            // queue too large: drop everything before the latest key frame
                            if (size > maxBufferBytes) {
                                // Searches from the tail, so the newest key frame wins. Example:
                                // with key frames at positions 2 and 7, pos is 7, and samples 0 to
                                // 6 are removed.
                                int pos = -1;
                                for (int i = videoQueue.size() - 1; i >= 0; i--) {
                                    EncodedSample item = videoQueue.get(i);
                                    if (item.keyFrame) {
                                        pos = i;
                                        break;
                                    }
                                }
                                // With no queued key frame nothing is removed; the taken sample is
                                // still replaced by the next head below.
                                if (pos >= 0) {
                                    if (RootUtil.getInstance().pendingVideoFrames > 0)
                                        RootUtil.getInstance().pendingVideoFrames--;
                                    for (int i = 0; i < pos; i++) {
                                        videoQueue.remove(0);
                                        if (RootUtil.getInstance().pendingVideoFrames > 0)
                                            RootUtil.getInstance().pendingVideoFrames--;
                                    }
                                }
                                RootUtil.getInstance().onFramesDropped();
                                // The sample taken at the top of the pass is discarded here, and
                                // the new head, the key frame when one was found, is sent in its
                                // place.
                                if (videoQueue.size() > 0)
                                    sample = videoQueue.remove(0);
                                if (audioQueue.size() > 0)
                                    audioQueue.clear();
                            }

                        } else {
                            videoQueue.wait(30);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if (sample != null) {
                    lastVideoTs = sample.timestamp;
                    synchronized (rtmpDump) {
                        // The pending counter goes down only when the send reports success, and
                        // the counters here never go below zero.
                        boolean result = rtmpDump.sendDataPacket(sample.data, RTMP_SEND_FLAG_MEDIA_VIDEO, sample.size, sample.timestamp);
                        if (result && RootUtil.getInstance().pendingVideoFrames > 0) {
                            RootUtil.getInstance().pendingVideoFrames--;
                        }
                    }
                }
            }
            Log.e(TAG, "RTMPVideoThread out");
        }
    }

    /**
     * One encoded frame as queued for the RTMP sender threads; the timestamp is in milliseconds
     * relative to timeBase.
     */
    class EncodedSample {
        byte[] data;
        int size;
        long timestamp;
        boolean keyFrame = false;
    }

    /**
     * 是否开启隐私模式
     */
    public void setOverlayEnabled(boolean enabled) {
        // Turns privacy mode on or off. Enabling posts a runnable to mainHandler that shows the
        // next privacy image as the overlay every 3 s. Disabling marks the cycle off and removes
        // the overlay.
        if (mainHandler == null) {
            return;
        }
        overlayEnabled = enabled;
        // Removing any pending post first means repeated enable calls never leave two cycles
        // running.
        mainHandler.removeCallbacks(privacyRunnable);
        if (enabled) {
            index = 0;
            if (privacyRunnable == null) {
                privacyRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The check on index lets a pass already posted before disabling do
                        // nothing.
                        if (index >= 0) {
                            int id = 0;
                            boolean horizontal = orientation == 0;
                            if (horizontal) {
                                id = horizontalPrivacyResIds[index];
                            } else {
                                id = verticalPrivacyResIds[index];
                            }
                            if (instance != null && !stopped.get()) {
                                Bitmap bitmap = null, newBm = null;
                                // Decodes the image sampled to the recorder's size, then fits it
                                // to the screen before handing it to showForegroundBitmap.
                                bitmap = BitmapUtils.decodeSampledBitmap(SdkBootstrap.app.getResources(), id, getWidth(), getHeight());
                                newBm = BitmapUtils.fitBitmapToScreen(bitmap);
                                DebugLogger.logDebug(TAG, " decode bitmap width = " + newBm.getWidth() + " height == " + newBm.getHeight() + ", size = " + newBm.getByteCount());
                                showForegroundBitmap(newBm);
                                // With five images the index goes 0 to 4 and back to 0, so each
                                // image shows for 3 s in turn.
                                index = (index + 1) % horizontalPrivacyResIds.length;
                                mainHandler.postDelayed(this, 3 * 1000);
                            } else {
                                // Once the recorder is gone or stopped, the cycle ends without
                                // reposting.
                                index = -1;
                            }
                        }
                    }
                };
            }
            DebugLogger.logDebug(TAG, " main handler is comming ");
            mainHandler.post(privacyRunnable);
        } else {
            // Setting -1 stops any pass still queued from showing another image.
            index = -1;
            if (instance != null) {
                hideForegroundBitmap();
            }
        }
    }

    /**
     * Cancels every pending privacy post and drops the handler and image arrays, so no later
     * privacy pass can run for this object.
     */
    public void releaseMainHandler() {
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler = null;
        privacyRunnable = null;
        horizontalPrivacyResIds = null;
        verticalPrivacyResIds = null;
        index = -1;
    }

}
