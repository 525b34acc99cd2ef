/*
 * Drives a local screen recording from end to end under Robolectric. A game activity asks
 * MiroRoRecord for a file recording, and the tests then play the capture grant, the
 * RecordToFileService starts and the launcher's new intents in the order Android would deliver
 * them. The intents the SDK sends, some from its own threads, are read back through the shadow
 * application's queues. Later steps work on the recording file: stopping makes thumbnails,
 * VideoEditActivity trims a span chosen on its slider, and failures (no free space, a heartbeat
 * timeout, an unreadable duration) reach the LocalCallback and either keep or delete the file. The
 * per-test fields hold the controllers and the video of the current run and are filled by
 * startRecording or askForRecording.
 */
package tv.miroro.recordsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.zenranex.tcg.TCG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Harness;
import tv.miroro.recordsdk.customview.view.VideoEditSlidLayout;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.BroadcastHelper;
import tv.miroro.recordsdk.record.LocalCallback;
import tv.miroro.recordsdk.record.RecordToFileService;
import tv.miroro.recordsdk.record.ScreenRecorder;
import tv.miroro.recordsdk.ui.recordlauncher.CsRequestLocalActivity;
import tv.miroro.recordsdk.ui.recordlauncher.VideoEditActivity;
import tv.miroro.recordsdk.utils.ClickGuard;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.GlobalDef;

public class LocalRecordTest extends Harness {
    /**
     * Prefix of the intent actions exchanged between the game, the launcher activity and the
     * service; tests append the step, as in ACTION + "stop_record".
     */
    static final String ACTION = "com.kascend.miroro.lu.action.";
    /**
     * Length in ms given to the stub media player and retriever; 60000 ms is what the editor shows
     * as "01:00".
     */
    static final int DURATION = 60000;

    /**
     * Callback events in arrival order, a failure with its reason after a bar, so a whole run
     * compares against one list.
     */
    final List<String> events = new ArrayList<>();
    final LocalCallback callback = new LocalCallback() {
        public void onRecordStart() { events.add("start"); }
        public void onRecordFinish() { events.add("finish"); }
        public void onFailure(String reason) { events.add("failure|" + reason); }
    };
    /**
     * Set by askForRecording and startRecording; service stays null in tests that never start it,
     * which endService checks before destroying.
     */
    Application app;
    ActivityController<TCG> game;
    ActivityController<CsRequestLocalActivity> launcher;
    ServiceController<RecordToFileService> service;
    File video;

    @After
    public void endService() {
        if (service != null) {
            // Destroying the service here ends a recording that a test left running; the recording
            // test nulls the field after destroying it itself, so it is not destroyed twice.
            service.destroy();
        }
        FloatDialog.dismiss();
    }

    /** The game asks for a local recording; the grant, the service's starts and the game's return are played as Android would. */
    void startRecording() throws Exception {
        // Registers one AVC encoder that takes Surface input, so the recorder's search of the
        // shadow codec list has a video encoder to find.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // askForRecording must run first: it builds the game and app used by every step below.
        askForRecording();
        // The service is created by hand and its binder is registered for its intent, so a
        // bindService from the SDK reaches this very instance.
        service = Robolectric.buildService(RecordToFileService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RecordToFileService.class),
                new ComponentName(app, RecordToFileService.class), service.get().onBind(null));
        // The SDK's launcher intent has no action; activity("") waits for it because it can be
        // sent after startLocalRecord returns.
        Intent open = activity("");
        // The game pauses before the launcher is set up, as when a new activity covers it.
        game.pause();
        launcher = Robolectric.buildActivity(CsRequestLocalActivity.class, open).setup();
        idle();
        // The result carries the projection extra that the platform sets, here holding a plain
        // Binder.
        Intent grant = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        ShadowActivity.IntentForResult ask = shadowOf(launcher.get()).getNextStartedActivityForResult();
        // The launcher must ask with this request code; receiveResult answers that same request.
        assertEquals(17, ask.requestCode);
        shadowOf(launcher.get()).receiveResult(ask.intent, Activity.RESULT_OK, grant);
        idle();
        // The order mirrors Android: the prepare_record service start (id 1), the launcher's
        // start_record new intent, then the start_record service start (id 2); service() drops any
        // other starts queued before each.
        service.withIntent(service(ACTION + "prepare_record")).startCommand(0, 1);
        launcher.newIntent(activity(ACTION + "start_record"));
        service.withIntent(service(ACTION + "start_record")).startCommand(0, 2);
        // The game comes back to the front, and idle runs whatever the main looper has queued.
        game.resume();
        idle();
        // startLocalRecord has fixed the destination path by now; later assertions and waits use
        // this file.
        video = new File(MiroRoRecord.instance().getDstPath());
    }

    /**
     * Stops after startLocalRecord with no grant or service, which is all that the editor tests
     * need to get a destination path.
     */
    void askForRecording() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        GameUserInfo user = new GameUserInfo();
        user.mGameUid = "p1";
        MiroRoRecord.instance().startLocalRecord(game.get(), user, "tcg", MiroRoRecord.ORIENTATION_HORIZONTAL, MiroRoRecord.RESOLUTION_SD, callback);
        idle();
    }

    /** The next service start with this action; others before it are passed over. */
    Intent service(String action) {
        // getNextStartedService consumes each intent, so the starts that are skipped are gone for
        // later calls; an empty queue ends in AssertionError.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) {
                return i;
            }
        }
        throw new AssertionError("no service start " + action);
    }

    /** The next activity start with this action ("" for none), waiting for those sent from other threads. */
    Intent activity(String action) throws Exception {
        // A one-element array lets the lambda keep the match, since locals captured by a lambda
        // must be effectively final.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // The found check comes first, so draining stops at the match and later intents stay
            // queued for the next call; a null action counts as "".
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction() == null ? "" : i.getAction())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A view in the windows the SDK added itself (the floating icon and its menu). */
    static View windowView(int id) {
        // Looks through every root view the shadow window manager holds and returns the first that
        // has this id.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("not shown: " + id);
    }

    /** Taps the floating icon, then an item of its menu, each as a separate (not rapid) click. */
    static void menu(int id) {
        // Zeroing ClickGuard's last click time before each tap means neither click is seen as
        // following too soon after another.
        ReflectionHelpers.setField(ClickGuard.getInstance(), "lastClickTime", 0L);
        // The click goes to the root view of the icon's window.
        windowView(R.id.csrec_floating_icon).getRootView().performClick();
        ReflectionHelpers.setField(ClickGuard.getInstance(), "lastClickTime", 0L);
        windowView(id).performClick();
        idle();
    }

    VideoEditActivity openEditor(Intent edit) {
        // The editor's data has the video path as its first path segment; registering DURATION for
        // that source gives the shadow player its length.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(edit.getData().getPathSegments().get(0)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class, edit).setup().get();
        SurfaceView surface = editor.findViewById(R.id.csrec_video_suface_view);
        // Robolectric does not create the surface by itself, so each registered callback is told
        // surfaceCreated by hand, and whatever the editor does at that point runs now.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : holder.getCallbacks()) {
            c.surfaceCreated(holder);
        }
        return editor;
    }

    /** Drags a thumb of the slider by its middle to x. */
    static void drag(View slider, View thumb, float x) {
        // The down lands on the thumb's horizontal middle, and y is the slider's vertical middle.
        float from = (thumb.getLeft() + thumb.getRight()) / 2f;
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one timestamp; each pair holds the action, cast back to int, and
        // the x to use.
        for (float[] e : new float[][]{{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, x}, {MotionEvent.ACTION_UP, x}}) {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) e[0], e[1], y, 0));
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsTheGameToAFileWithSoundAndTheFloatingMenuDrivesIt() throws Exception {
        startRecording();
        assertEquals(Arrays.asList("start"), events);
        assertTrue(service.get().isRecording());
        // The file is written straight into GlobalDef.MainFolder with an .mp4 name.
        assertTrue(video.getParentFile().getPath().equals(GlobalDef.MainFolder) && video.getName().endsWith(".mp4"));
        // No video frames flow here, so what the muxer writes is the sound: it started once both tracks were in.
        waitFor(() -> video.length() > 0);
        assertEquals(View.VISIBLE, windowView(R.id.csrec_floating_icon).getVisibility());

        // Each press of the privacy item flips ScreenRecorder.overlayEnabled, which freshApp
        // resets to false.
        menu(R.id.csrec_cb_privacy_toggle);
        assertTrue(ScreenRecorder.overlayEnabled);
        menu(R.id.csrec_cb_privacy_toggle);
        assertFalse(ScreenRecorder.overlayEnabled);

        // Record brings the launcher up over the game; it steps back at once, still recording.
        menu(R.id.csrec_btn_recording);
        // The record item sends back_to_recording; the game is paused to match, and the shadow's
        // moved-to-back flag is cleared so the assertion sees only what newIntent did.
        game.pause();
        ReflectionHelpers.setField(shadowOf(launcher.get()), "isTaskMovedToBack", false);
        launcher.newIntent(activity(ACTION + "back_to_recording"));
        assertTrue(shadowOf(launcher.get()).isTaskMovedToBack());
        assertFalse(launcher.get().isFinishing());
        game.resume();
        idle();
        assertTrue(service.get().isRecording());
        assertEquals(View.VISIBLE, windowView(R.id.csrec_floating_icon).getVisibility());

        // The service ends while the menu is open: the menu goes with the icon.
        ReflectionHelpers.setField(ClickGuard.getInstance(), "lastClickTime", 0L);
        windowView(R.id.csrec_floating_icon).getRootView().performClick();
        View menu = windowView(R.id.csrec_btn_recording).getRootView();
        idle();
        assertTrue(menu.isAttachedToWindow());
        // Ending the service must detach the open menu window too; nulling the field keeps
        // endService from destroying it again.
        service.destroy();
        service = null;
        assertFalse(menu.isAttachedToWindow());
    }

    /** The recording's duration as the retriever reads it, a frame at each thumbnail's time, and the thumbnails due. */
    List<String> frames(int duration) {
        // Registers with the shadow retriever a duration for the file and a bitmap at every
        // multiple of the thumbnail interval, in microseconds as the retriever takes them, and
        // returns the thumbnail paths expected in a thumbs folder beside the video. For example,
        // an interval of 10000 over 60000 ms gives six frames and paths ending in _10000.png
        // through _60000.png.
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(duration));
        int interval = VideoEditSlidLayout.getThumbInterval(app, duration);
        List<String> thumbs = new ArrayList<>();
        // The bound is inclusive: a frame at exactly the duration is due as well.
        for (int ms = interval; ms <= duration; ms += interval) {
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000L, Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888));
            thumbs.add(new File(video.getParent(), "thumbs/" + video.getName().replace(".mp4", "_" + ms + ".png")).getPath());
        }
        return thumbs;
    }

    @Test
    public void stopMakesThumbnailsAndTheEditorClipsTheChosenSpan() throws Exception {
        startRecording();
        waitFor(() -> video.length() > 0);
        String path = video.getPath();
        // Frames are registered before the stop, so the retriever has the duration when the
        // thumbnails are made.
        List<String> thumbs = frames(DURATION);

        // Stop in the menu sends back_to_stop_recording to the launcher, the stop_record service
        // start ends the recording, stop_recording_finished finishes the launcher, and
        // record_to_video_edit carries the video path followed by each thumbnail path as URI
        // segments.
        menu(R.id.csrec_btn_stop_recording);
        launcher.newIntent(activity(ACTION + "back_to_stop_recording"));
        service.withIntent(service(ACTION + "stop_record")).startCommand(0, 3);
        assertFalse(service.get().isRecording());
        launcher.newIntent(activity(ACTION + "stop_recording_finished"));
        assertTrue(launcher.get().isFinishing());
        Intent edit = activity(ACTION + "record_to_video_edit");
        List<String> segments = edit.getData().getPathSegments();
        assertEquals(path, segments.get(0));
        assertEquals(thumbs, segments.subList(1, segments.size()));
        for (String thumb : thumbs) {
            assertTrue(thumb, new File(thumb).length() > 0);
        }

        // Each expected thumbnail must have reached the slider's thumbnails list.
        VideoEditActivity editor = openEditor(edit);
        VideoEditSlidLayout slider = editor.findViewById(R.id.csrec_slid_edit_progress);
        assertEquals(thumbs.size(), ((List<?>) ReflectionHelpers.getField(slider, "thumbnails")).size());
        assertEquals("01:00", text(editor, R.id.csrec_end_position));
        // The start thumb at a third of the width maps 60000 / 3 = 20000 ms, shown as 00:20; the
        // end thumb just 10 px past it leaves a span shown as 00:00.
        drag(slider, slider.getChildAt(0), slider.getWidth() / 3f);
        drag(slider, slider.getChildAt(1), slider.getChildAt(0).getRight() + 10);
        assertEquals("00:20", text(editor, R.id.csrec_start_position));
        assertEquals("00:00", text(editor, R.id.csrec_edited_all_time));
        // Play and clip refuse a span this short with the same toast; ShadowToast is reset before
        // each click, so the text read comes from that click.
        for (int button : new int[]{R.id.csrec_play_resume_btn, R.id.csrec_clip_video_btn}) {
            ShadowToast.reset();
            editor.findViewById(button).performClick();
            assertEquals(editor.getString(R.string.csrec_clip_video_time_more_than_5s), ShadowToast.getTextOfLatestToast());
        }

        // The end thumb at two thirds reads 00:39, not 00:40, from the slider's pixel-to-time
        // mapping, leaving a span of 00:19.
        drag(slider, slider.getChildAt(1), slider.getWidth() * 2 / 3f);
        assertEquals("00:39", text(editor, R.id.csrec_end_position));
        assertEquals("00:19", text(editor, R.id.csrec_edited_all_time));
        editor.findViewById(R.id.csrec_play_resume_btn).performClick();
        // Playing hides the play button.
        assertEquals(View.GONE, editor.findViewById(R.id.csrec_play_resume_btn).getVisibility());
        // What the extractor finds in the recording: its sound track.
        byte[] sound = Files.readAllBytes(video.toPath());
        // The extractor is given one AAC track at 44100 Hz mono whose samples are the recording's
        // bytes; the clip must end up with exactly these bytes.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), sound);
        // GlobalDef makes this folder when it loads, in the storage of the test that loaded it first.
        new File(GlobalDef.ClipVideoCacheFolder).mkdirs();
        editor.findViewById(R.id.csrec_clip_video_btn).performClick();
        // Clipping does not finish within the click, so waitFor runs the looper until the editor
        // is finishing.
        waitFor(editor::isFinishing);
        assertEquals(Arrays.asList("start", "finish"), events);
        // The clip becomes the new destination path, inside the clip cache folder.
        File clip = new File(MiroRoRecord.instance().getDstPath());
        assertEquals(GlobalDef.ClipVideoCacheFolder, clip.getParent());
        assertArrayEquals(sound, Files.readAllBytes(clip.toPath()));
    }

    @Test
    public void anUnchangedSpanKeepsTheRecordingAndQuittingDeletesTheFiles() throws Exception {
        // No recording is made: one-byte video and thumbnail files are written, and the editor is
        // opened on them.
        askForRecording();
        video = new File(MiroRoRecord.instance().getDstPath());
        File thumb = new File(video.getParent(), "thumbs/t_10000.png");
        thumb.getParentFile().mkdirs();
        for (File f : new File[]{video, thumb}) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(1);
            }
        }
        // The video path and then the thumbnail path become the URI's path segments, the layout
        // that openEditor and the editor read.
        Intent edit = new Intent(app, VideoEditActivity.class).setAction(ACTION + "record_to_video_edit")
                .setData(new Uri.Builder().appendPath(video.getPath()).scheme("file").appendPath(thumb.getPath()).build());

        VideoEditActivity editor = openEditor(edit);
        // Clipping with the slider untouched keeps the original: only finish is reported, since
        // nothing was started, and the destination path and both files stay.
        editor.findViewById(R.id.csrec_clip_video_btn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("finish"), events);
        assertEquals(video.getPath(), MiroRoRecord.instance().getDstPath());
        assertTrue(video.exists() && thumb.exists());

        // A second editor on the same files: back opens a dialog, and its positive button deletes
        // the video and its thumbnail.
        editor = openEditor(edit);
        editor.findViewById(R.id.csrec_back_btn).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.csrec_dialog_positive_btn).performClick();
        assertTrue(editor.isFinishing());
        assertFalse(video.exists() || thumb.exists());
    }

    @Test
    public void aRecordingOverHalfAnHourGetsAllItsThumbnails() throws Exception {
        startRecording();
        waitFor(() -> video.length() > 0);
        // 40 * 60 * 1000 = 2400000 ms; a thumbnail is due at every interval up to that end.
        List<String> thumbs = frames(40 * 60 * 1000);
        // The stop goes straight to the service without the menu, and its result is read from the
        // stop_recording_finished intent.
        service.withIntent(new Intent(app, RecordToFileService.class).setAction(ACTION + "stop_record")).startCommand(0, 3);
        List<String> segments = activity(ACTION + "stop_recording_finished").getData().getPathSegments();
        assertEquals(thumbs, segments.subList(1, segments.size()));
    }

    @Test
    public void runningOutOfSpaceIsReportedAndTheStopKeepsTheRecording() throws Exception {
        startRecording();
        waitFor(() -> video.length() > 0);
        // The storage goes away for a while (as a card taken out): no usable space is left where the file is written.
        File folder = video.getParentFile();
        // Renaming the folder away removes the path that is being written, and clearing the queue
        // leaves the loop below only the activity that the stop sends.
        File gone = new File(folder.getPath() + "-gone");
        shadowOf(app).clearNextStartedActivities();
        assertTrue(folder.renameTo(gone));
        // The stop screen opens at once; the report waits for the main thread, which comes back with the storage.
        Intent stopScreen = null;
        // Polls the shadow queue without idling the main looper, for up to 1000 × 10 ms, so the
        // report queued for the main thread has not run yet.
        for (int i = 0; i < 1000 && stopScreen == null; i++) {
            Thread.sleep(10);
            stopScreen = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(ACTION + "back_to_stop_recording", stopScreen.getAction());
        // The folder comes back before the launcher takes the stop screen and the main looper
        // runs.
        assertTrue(gone.renameTo(folder));
        launcher.newIntent(stopScreen);
        idle();
        assertEquals(Arrays.asList("start", "failure|" + app.getString(R.string.csrec_str_free_space_not_enough)), events);
        // What was recorded is kept, and the stop the user is sent to hands it on to the editor.
        assertTrue(video.exists());
        // With frames registered, the stop the user is sent to still makes thumbnails and passes
        // the kept video to the editor.
        frames(DURATION);
        service.withIntent(service(ACTION + "stop_record")).startCommand(0, 3);
        assertFalse(service.get().isRecording());
        assertEquals(video.getPath(), activity(ACTION + "stop_recording_finished").getData().getPathSegments().get(0));
    }

    @Test
    public void aStartThatTimesOutFailsAndDeletesTheFile() throws Exception {
        startRecording();
        waitFor(() -> video.length() > 0);
        // The heartbeat-timeout broadcast fails the started recording with the timeout message,
        // deletes the file and sends the launcher home, which finishes it.
        BroadcastHelper.sendBroadcast(new Intent(GlobalDef.CS_HEARTBEAT_TIMEOUT));
        idle();
        assertEquals(Arrays.asList("start", "failure|" + app.getString(R.string.csrec_start_record_timeout)), events);
        assertFalse(video.exists());
        launcher.newIntent(activity(ACTION + "show_record_home"));
        assertTrue(launcher.get().isFinishing());
    }

    @Test
    public void thumbnailsThatCannotBeMadeFailAndDeleteTheFile() throws Exception {
        startRecording();
        waitFor(() -> video.length() > 0);
        // No duration can be read from the file.
        service.withIntent(new Intent(app, RecordToFileService.class).setAction(ACTION + "stop_record")).startCommand(0, 3);
        // frames() was never called, so no duration is registered: the launcher is sent home, the
        // failure carries the thumbnail message and the video is deleted.
        launcher.newIntent(activity(ACTION + "show_record_home"));
        assertEquals(Arrays.asList("start", "failure|" + app.getString(R.string.csrec_capature_thumbs_failed)), events);
        assertFalse(video.exists());
        assertTrue(launcher.get().isFinishing());
    }

    /** The editor of a recording with one thumbnail, made before. */
    Intent recordedEdit() throws Exception {
        askForRecording();
        video = new File(MiroRoRecord.instance().getDstPath());
        File thumb = new File(video.getParent(), "thumbs/t_10000.png");
        thumb.getParentFile().mkdirs();
        // One byte is enough, because the editor's length comes from the media info that
        // openEditor registers.
        Files.write(video.toPath(), new byte[]{1});
        Files.write(thumb.toPath(), new byte[]{1});
        return new Intent(app, VideoEditActivity.class).setAction(ACTION + "record_to_video_edit")
                .setData(new Uri.Builder().appendPath(video.getPath()).scheme("file").appendPath(thumb.getPath()).build());
    }

    @Test
    public void playAfterTheVideoEndedStartsAtTheStartThumbAgain() throws Exception {
        VideoEditActivity editor = openEditor(recordedEdit());
        VideoEditSlidLayout slider = editor.findViewById(R.id.csrec_slid_edit_progress);
        drag(slider, slider.getChildAt(0), slider.getWidth() / 3f);
        // The start thumb dragged to a third sets startPosition, read by reflection, above zero.
        int start = ReflectionHelpers.getField(editor, "startPosition");
        assertTrue(start > 0);
        MediaPlayer player = ReflectionHelpers.getField(editor, "mediaPlayer");
        View play = editor.findViewById(R.id.csrec_play_resume_btn);
        play.performClick();
        // A touch on the video pauses it, play resumes it there, and it plays on to the video's end.
        editor.findViewById(R.id.csrec_video_suface_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        play.performClick();
        // Moving the main looper's clock on by DURATION lets playback run to the video's end,
        // which shows the play button again.
        ShadowLooper.idleMainLooper(DURATION, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        idle();
        // Play after the end seeks back to startPosition, not to zero or to where it was paused.
        assertEquals(start, player.getCurrentPosition());
    }

    @Test
    public void anEditorWhoseVideoCannotBeReadSaysSo() throws Exception {
        Intent edit = recordedEdit();
        // An IOException registered for the source makes the shadow player fail on it, and the
        // editor answers with the file-error toast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(video.getPath()), new IOException("unreadable"));
        VideoEditActivity editor = openEditor(edit);
        assertEquals(editor.getString(R.string.csrec_file_error), ShadowToast.getTextOfLatestToast());
    }
}
