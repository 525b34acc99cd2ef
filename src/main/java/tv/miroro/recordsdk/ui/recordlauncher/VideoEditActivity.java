/*
 * Lets the user trim a recorded video: the file plays on a SurfaceView while a slider layout
 * reports start, end and play positions in milliseconds that define the clip range. onStart reads
 * the intent URI, taking its first path segment as the source file and passing the rest to the
 * slider; surfaceCreated later prepares the player on that source, so it relies on sourcePath
 * already being set. A handler polls playback every 100 ms to move the play thumb and pause at the
 * end thumb. The clip button either finishes with the untouched source or passes the range to
 * com.yixia.videoeditor.adapter.b.a().a with clipCallback, and confirming quit deletes the
 * segment, source and destination files.
 */
package tv.miroro.recordsdk.ui.recordlauncher;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yixia.videoeditor.adapter.a;

import java.io.File;
import java.util.ArrayList;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.customview.view.VideoEditSlidLayout;
import tv.miroro.recordsdk.record.LocalCallback;
import tv.miroro.recordsdk.ui.ConfirmDialogFragment;
import tv.miroro.recordsdk.ui.LoadingDialogFragment;
import tv.miroro.recordsdk.ui.UploadVideoInfoDialog;
import tv.miroro.recordsdk.ui.base.BaseDialogActivity;
import tv.miroro.recordsdk.utils.GlobalDef;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.SystemUtils;

public class VideoEditActivity extends BaseDialogActivity implements
        SurfaceHolder.Callback, View.OnClickListener {
    /**
     * Tolerance in milliseconds: slider moves smaller than this are ignored, and playback within
     * this distance of the end thumb or the video end counts as having reached it.
     */
    private final int thumbThreshold = 100;
    private MediaPlayer mediaPlayer;
    private SurfaceView surfaceView;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView totalTimeText;

    private int retryCount = 0;
    /**
     * Whole-second label of the clip start; it is handed on as the clip start and compared with
     * the zero label to detect a change.
     */
    private String startTimeStr = CommonUtils.formatDuration(0);
    /**
     * Stays null until the end thumb moves, so hasChanges ignores the end until then.
     */
    private String endTimeStr;
    private String clipDurationStr;
    /**
     * Clip bounds in milliseconds; endPosition stays 0 until surfaceCreated sets it to the video
     * duration.
     */
    private int startPosition;
    private int endPosition;
    private int videoDuration;
    private int clipDurationMs;
    private VideoEditSlidLayout editProgressLayout;

    private ImageView playButton;
    private ImageButton backButton;
    private TextView titleText;
    private Button clipButton;
    private ArrayList<String> segmentPaths;

    private UploadVideoInfoDialog uploadInfoDialog;

    private LoadingDialogFragment dialogHelper;
    private boolean released;

    private String sourcePath;
    /**
     * True when the next play must jump to startPosition; pausePlayback clears it so a resume
     * continues in place.
     */
    private boolean shouldSeekToStart = true;
    /**
     * Makes surfaceCreated set up the player only once, even if the surface is created again.
     */
    private boolean isPrepared = false;


    /**
     * Message 17 is the playback poll: while playing it re-posts itself every 100 ms, moves the
     * play thumb and pauses at the end thumb.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17:
                    if (mediaPlayer.isPlaying()) {
                        int currentPosition = mediaPlayer.getCurrentPosition();
                        int leftTime = videoDuration - mediaPlayer.getCurrentPosition();
                        // Within 100 ms of the video's end the poll stops re-posting itself, and
                        // onCompletion resets the controls instead.
                        if (leftTime > thumbThreshold) {
                            DebugLogger.logDebug(" VideoEditActivity", " middle thumb test pos == "+currentPosition);
                            sendEmptyMessageDelayed(17, 100);

                            // Example: with endPosition 8000 and the player at 7950, leftTime is
                            // 50, so playback pauses and the next play seeks back to the start
                            // thumb.
                            leftTime = (endPosition - mediaPlayer.getCurrentPosition());
                            if (leftTime <= thumbThreshold) {
                                pausePlayback();
                                shouldSeekToStart = true;
                                editProgressLayout.stopPlay();
                            } else if (currentPosition > startPosition) {
                                editProgressLayout.setThumbPosition(VideoEditSlidLayout.ThumbType.PLAY, currentPosition);
                            }
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Passed with the clip request: the override a takes args[0] as the output path and finishes
     * with it, the override b shows a failure toast; both first call dismissDialog to close the
     * progress dialog opened by the clip button.
     */
    private a clipCallback = new a() {

        @Override
        protected void a(Object... args) {

            dismissDialog();
            String path = args[0].toString();

            finishWithVideo(path);
        }

        @Override
        protected void b(Object... args) {
            dismissDialog();
            CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_str_video_clip_failure));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csrec_activity_edit_video_layout);
        initViews();
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent origin = getIntent();
        if (origin != null) {
            String action = origin.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("com.kascend.miroro.lu.action.record_to_video_edit")) {
                    Uri videoData = origin.getData();

                    // The first path segment becomes sourcePath and the remaining ones are kept as
                    // segmentPaths, which the slider receives and the quit dialog deletes.
                    segmentPaths = new ArrayList<String>(videoData.getPathSegments());
                    sourcePath = segmentPaths.remove(0);

                    editProgressLayout.setVideoSegments(segmentPaths);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation through the same dialog as the close button instead of
        // closing at once.
        showQuitDialog();
    }

    private void initViews() {
        surfaceView = (SurfaceView) findViewById(R.id.csrec_video_suface_view);

        editProgressLayout = (VideoEditSlidLayout) findViewById(R.id.csrec_slid_edit_progress);

        playButton = (ImageView) findViewById(R.id.csrec_play_resume_btn);
        startTimeText = (TextView) findViewById(R.id.csrec_start_position);
        endTimeText = (TextView) findViewById(R.id.csrec_end_position);
        totalTimeText = (TextView) findViewById(R.id.csrec_edited_all_time);
        totalTimeText.setText(CommonUtils.formatDuration(0));
        startTimeText.setText(CommonUtils.formatDuration(0));

        backButton = (ImageButton) findViewById(R.id.csrec_back_btn);
        backButton.setBackgroundResource(R.drawable.csrec_close_edit_video_btn);
        backButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.csrec_title_content);
        titleText.setText(R.string.csrec_edit_video);
        clipButton = (Button) findViewById(R.id.csrec_clip_video_btn);
        clipButton.setOnClickListener(this);

        playButton.setOnClickListener(this);
        surfaceView.getHolder().addCallback(this);

        editProgressLayout.setSeekPositionListener(new VideoEditSlidLayout.OnSeekPositionListener() {
            @Override
            public void onStartPositionChanged(int startPositionMs) {
                // Start and end moves closer than thumbThreshold to the stored value are dropped,
                // so tiny drags neither re-seek nor relabel; before the player exists every move
                // is ignored.
                int diff = Math.abs(startPosition - startPositionMs);
                if (mediaPlayer != null && diff >= thumbThreshold) {
                    mediaPlayer.seekTo(startPositionMs);

                    startPosition = startPositionMs;
                    // The label drops milliseconds: 12750 ms is formatted as 12 seconds.
                    startTimeStr = CommonUtils.formatDuration(startPositionMs / 1000);
                    startTimeText.setText(startTimeStr);
                    updateClipDuration(startPosition, endPosition);
                    // A changed range makes the next play start from the new start thumb.
                    shouldSeekToStart = true;
                }
            }

            @Override
            public void onEndPositionChanged(int endPositionMs) {
                int diff = Math.abs(endPosition - endPositionMs);
                if (mediaPlayer != null && diff >= thumbThreshold) {
                    mediaPlayer.seekTo(endPositionMs);

                    endPosition = endPositionMs;
                    endTimeStr = CommonUtils.formatDuration(endPositionMs / 1000);
                    endTimeText.setText(endTimeStr);
                    updateClipDuration(startPosition, endPosition);
                    shouldSeekToStart = true;
                }
            }

            @Override
            public void onPlayPositionChanged(int playPositionMs) {
                if (mediaPlayer != null) {
                    mediaPlayer.seekTo(playPositionMs);
                }
            }
        });

        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pausePlayback();
                // Returning false leaves the touch unconsumed after pausing.
                return false;
            }
        });
    }

    private void updateClipDuration(int startPosition, int endPosition) {
        // An empty or inverted range keeps the previous duration. Example: start 1500 and end 9900
        // give 9 - 1 = 8, so the label reads 8 seconds although 8400 ms lie between the thumbs.
        if (endPosition > startPosition) {
            // Duration is counted in whole seconds
            clipDurationMs = ((endPosition / 1000) - (startPosition / 1000)) * 1000;
            clipDurationStr = CommonUtils.formatDuration((endPosition / 1000) - (startPosition / 1000));
            totalTimeText.setText(clipDurationStr);
        }
    }

    /**
     * 判断视频剪辑裁剪是否发生了变化
     */
    private boolean hasChanges() {
        // Compares formatted labels, so a move counts only if it changes the whole-second text.
        boolean changed = false;
        String defaultStartTime = CommonUtils.formatDuration(0);
        String defaultEndTime = CommonUtils.formatDuration(videoDuration / 1000);
        if (!TextUtils.isEmpty(startTimeStr)) {
            if (!startTimeStr.equals(defaultStartTime)) {
                changed = true;
            }
        }
        if (!TextUtils.isEmpty(endTimeStr)) {
            if (!endTimeStr.equals(defaultEndTime)) {
                changed = true;
            }
        }
        return changed;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.csrec_play_resume_btn) {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                // Ranges of 5 s or less are refused; start 2000 and end 7000 give exactly 5000 and
                // show the toast, and an unprepared player, whose endPosition is still 0, is
                // refused too.
                if ((endPosition - (startPosition)) <= 5000) {
                    CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_clip_video_time_more_than_5s));
                } else {
                    mediaPlayer.start();
                    playButton.setVisibility(View.GONE);
                    // Seeks after start() only when the range changed or playback reached the end
                    // thumb or the video's end. After a pause it resumes in place.
                    if (shouldSeekToStart) {
                        DebugLogger.logDebug(" VideoEditActivity", " middle thumb test = start position === "+startPosition);
                        mediaPlayer.seekTo(startPosition);
                        editProgressLayout.setThumbPosition(VideoEditSlidLayout.ThumbType.PLAY, startPosition);
                    }
                    editProgressLayout.startPlay();
                    // First poll after 200 ms; the handler then repeats every 100 ms.
                    progressHandler.sendEmptyMessageDelayed(17, 200);
                }
            }
        } else if (id == R.id.csrec_back_btn) {
            showQuitDialog();
        } else if (id == R.id.csrec_clip_video_btn) {
            if ((endPosition - (startPosition)) <= 5000) {
                CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_clip_video_time_more_than_5s));
            }else {
                // Free space is checked only when a new file will be written, using the source
                // file size as the amount needed in GlobalDef.MainFolder.
                boolean shouldClip = hasChanges();
                if (!TextUtils.isEmpty(sourcePath) && shouldClip) {
                    File externalSDDir = new File(GlobalDef.MainFolder);
                    long sourceLength = new File(sourcePath).length();
                    if (externalSDDir != null) {
                        if (externalSDDir.getUsableSpace() < sourceLength) {
                            CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_str_free_space_not_enough));
                            return;
                        }
                    }
                }
                // Playback stops before leaving the screen or starting the clip request.
                pausePlayback();
                // With a changed range a new path from SystemUtils.makeClipVideoPath goes along
                // with sourcePath, the start label, the duration label and clipCallback, and the
                // progress dialog stays up until clipCallback runs; with no change the source file
                // itself is returned.
                if (shouldClip) {
                    showDialog(getString(R.string.csrec_edit_video_progress));
                    String tempPath = SystemUtils.makeClipVideoPath(null);
                    com.yixia.videoeditor.adapter.b.a().a(sourcePath, tempPath, startTimeStr, clipDurationStr, clipCallback);
                } else {
                    finishWithVideo(sourcePath);
                }
            }
        }
    }

    /**
     * Only an existing file fires onRecordFinish, is stored as the destination path and closes the
     * activity; an empty path or missing file just shows a toast and the screen stays open.
     */
    private void finishWithVideo(String path) {
        Log.e(" VideoEditActivity", "current thread = " + Thread.currentThread());
        if (TextUtils.isEmpty(path)) {
            CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_str_video_not_found));
        } else {
            File videoFile = new File(path);
            if (videoFile.exists()) {
                LocalCallback localCallback = MiroRoRecord.instance().getLocalCallback();
                if (localCallback != null) {
                    localCallback.onRecordFinish();
                }
                MiroRoRecord.instance().setDstPath(path);
                CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_video_saved));
                finish();
            } else {
                CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_file_error));
            }
        }
    }

    private void showQuitDialog() {
        // Cancel only closes the dialog; confirm finishes the activity and then deletes every
        // segment file, the source and any destination path stored earlier, since finish() does
        // not stop the rest of the method.
        final ConfirmDialogFragment confirmDialog = ConfirmDialogFragment.newInstance(getString(R.string.csrec_cancel),
                getString(R.string.csrec_confirm),
                getString(R.string.csrec_quit_edit_video_tip));

        confirmDialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onNegative() {
                confirmDialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositive() {
                confirmDialog.dismissAllowingStateLoss();
                finish();
                if (segmentPaths != null) {
                    for (String segmentPath : segmentPaths) {
                        new File(segmentPath).delete();
                    }
                }

                if (!TextUtils.isEmpty(sourcePath)) {
                    File origin = new File(sourcePath);
                    if (origin.exists()) {
                        origin.delete();
                    }
                }

                String dstPath = MiroRoRecord.instance().getDstPath();
                if (!TextUtils.isEmpty(dstPath)) {
                    File dstFile = new File(dstPath);
                    if (dstFile.exists()) {
                        dstFile.delete();
                    }
                }
            }
        });

        confirmDialog.show(getSupportFragmentManager(), "");

    }

    private void pausePlayback() {
        // Does nothing unless playing; otherwise it pauses, shows the play button, stops the poll
        // and clears shouldSeekToStart, so callers that need a restart from the start thumb set
        // the flag again afterwards, as the handler does.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playButton.setVisibility(View.VISIBLE);
            shouldSeekToStart = false;
            progressHandler.removeMessages(17);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the stored start and end thumbs; before the player is prepared both are 0.
        if (editProgressLayout != null) {
            editProgressLayout.setThumbPosition(VideoEditSlidLayout.ThumbType.START, startPosition);
            editProgressLayout.setThumbPosition(VideoEditSlidLayout.ThumbType.END, endPosition);
        }
    }

    private void initMediaPlayer() {
        // Creates the player and registers its listeners without a data source; surfaceCreated
        // sets and prepares it right after.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Completion parks the play thumb at the full duration and brings back the play
                // button.
                editProgressLayout.setThumbPosition(VideoEditSlidLayout.ThumbType.PLAY, videoDuration);
                playButton.setVisibility(View.VISIBLE);
                editProgressLayout.stopPlay();
                // As at the end thumb, the next play begins at the start thumb again.
                shouldSeekToStart = true;
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(VideoEditActivity.this, "Media Player Error", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener for it.
                return true;
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // A zero width or height would divide by zero below, so it is skipped.
                if (width == 0 || height == 0) {
                    return;
                }

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
                // Fits the video inside the view keeping its aspect by cross-multiplying. Example:
                // a 1080x1920 view and a 1920x1080 video give 1920*1920 against 1080*1080, so the
                // else branch sets height to 1080*1080/1920 = 607.
                if (surfaceView.getHeight() * width < surfaceView.getWidth() * height) {
                    params.width = surfaceView.getHeight() * width / height;
                } else {
                    params.height = surfaceView.getWidth() * height / width;
                }
                surfaceView.setLayoutParams(params);
            }
        });
    }

    private void releaseMediaPlayer() {
        // Stops if playing, releases, and nulls the field so the null checks elsewhere skip the
        // player afterwards.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        try {
            // Prepares synchronously the first time only; later surfaces just reattach the
            // display. A failure shows the file-error toast and leaves isPrepared false, so the
            // next surfaceCreated repeats the setup.
            if (!isPrepared) {
                initMediaPlayer();
                mediaPlayer.setDataSource(sourcePath);
                mediaPlayer.prepare();
                videoDuration = mediaPlayer.getDuration();
                editProgressLayout.setPlayerDuration(videoDuration);
                // The range starts as the whole video; a 12400 ms file shows 12 seconds as both
                // the end and the total label.
                this.endPosition = videoDuration;
                endTimeText.setText(CommonUtils.formatDuration(videoDuration / 1000));
                mediaPlayer.seekTo(0);
                totalTimeText.setText(CommonUtils.formatDuration(this.endPosition / 1000));
                isPrepared = true;
            }
        } catch (Exception e) {
            CommonUtils.showToast(VideoEditActivity.this, getString(R.string.csrec_file_error));
        }
        mediaPlayer.setDisplay(surfaceHolder);

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // Keeps the screen on while the surface is shown and asks for fit scaling; any exception
        // here is ignored.
        try {
            surfaceView.setKeepScreenOn(true);
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
        } catch (Exception e) {
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    protected void onDestroy() {
        // Pending polls are removed before release, since a poll afterwards would use the nulled
        // player.
        progressHandler.removeCallbacksAndMessages(null);
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground pauses playback, so the next play resumes where it stopped.
        pausePlayback();
    }
}
