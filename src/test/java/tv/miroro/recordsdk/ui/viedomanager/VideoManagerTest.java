/*
 * Integration tests for the video manager screen run against the stub server in miroro and the
 * storage stub in qiniu, with UploadService running in the same process. open() creates the
 * service and makes any bind to it return that instance's binder. It then lets the host game call
 * MiroRoRecord.openVideoManager and builds the manager from the intent the game starts. choose,
 * queue and send answer the document chooser and naming dialog, and send hands every recorded
 * service start to the same service controller so uploads actually run. row and texts flatten a
 * list row into "|"-joined visible text for comparison. The tests cover the published tab's order,
 * paging and deletion, ImageLoader caching, pull-to-refresh, and the unpublished tab's pause,
 * retry, failure and delete flows, also after recreation.
 */
package tv.miroro.recordsdk.ui.viedomanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;
import com.zenranex.tcg.TCG;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.MiroRoServer;
import testsupport.Harness;
import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.UploadService;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.image.ImageLoader;
import tv.miroro.recordsdk.image.SimpleImageLoadingListener;
import tv.miroro.recordsdk.utils.Md5Hasher;

public class VideoManagerTest extends Harness {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt by each open(); send() and the late-upload test start commands on this controller,
     * so all work runs in the instance the fragment is bound to.
     */
    private ServiceController<UploadService> service;
    /**
     * Kept so tests can destroy or recreate the same activity later.
     */
    private ActivityController<VideoManagerActivity> manager;
    /**
     * Tests that add server videos before open() create the player themselves, and open() then
     * reuses it instead of adding a second "p1".
     */
    private MiroRoServer.User user;

    /** The game opens the manager for a player whose phone is verified; UploadService answers the fragment's binding. */
    private VideoManagerActivity open() throws Exception {
        if (user == null) {
            user = miroro.addUser("p1", "Player");
        }
        service = Robolectric.buildService(UploadService.class).create();
        // Any bindService for this intent is answered with this controller's binder, so the
        // manager's fragment and send() reach the same UploadService object.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, UploadService.class),
                new ComponentName(app, UploadService.class), service.get().onBind(null));
        TCG game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        freshUploadQueue();
        GameUserInfo info = new GameUserInfo();
        info.mGameUid = "p1";
        MiroRoRecord.instance().openVideoManager(game, info, "tcg");
        Intent[] next = new Intent[1];
        // The manager activity may be started only after background work, so waitFor polls; the
        // one-element array lets the lambda store the intent it found.
        waitFor(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null);
        assertEquals(VideoManagerActivity.class.getName(), next[0].getComponent().getClassName());
        // The activity is built from the game's exact intent so that whatever the SDK put into it
        // reaches the manager.
        manager = Robolectric.buildActivity(VideoManagerActivity.class, next[0]).setup();
        return manager.get();
    }

    private RecyclerView list(VideoManagerActivity a, Class<? extends Fragment> page) {
        // Throws AssertionError when no attached fragment is an instance of the given page class.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(f)) {
                return f.getView().findViewById(R.id.csrec_video_info_list);
            }
        }
        throw new AssertionError(page + " not shown");
    }

    /** The visible texts of a row, each followed by "|". */
    private static String row(RecyclerView list, int position) {
        // Null when that position is not laid out, so tests scroll to a row before reading it.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : texts(holder.itemView);
    }

    /**
     * Depth-first walk: a visible non-empty TextView adds its text and "|", a visible group adds
     * its children's results in order, and anything hidden drops its whole subtree. For example, a
     * 65 s clip row starts "01:05|clip 24|".
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() == View.VISIBLE && v instanceof TextView && ((TextView) v).length() > 0) {
            sb.append(((TextView) v).getText()).append('|');
        } else if (v.getVisibility() == View.VISIBLE && v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** Runs the main looper a frame at a time: the pull-down header's scroller needs the clock to move. */
    private static void frames(Callable<Boolean> done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each of at most 1000 rounds advances the clock 16 ms, runs at most 50 queued tasks and
        // tests done only once the looper is idle. The 5 ms real sleep gives network threads time
        // to post their results.
        for (int i = 0; i < 1000; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            for (int k = 0; k < 50 && !looper.isIdle(); k++) {
                looper.runOneTask();
            }
            if (looper.isIdle() && done.call()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Every byte equals the name's length (8 for "trip.mp4"), and every file reports 65000 ms,
     * which the dialog shows as 01:05.
     */
    private File video(String name, int size) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) name.length());
        Files.write(f.toPath(), b);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(f)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        return f;
    }

    /** The upload button, then the system chooser answering with the file. */
    private static void choose(Activity a, File f) {
        a.findViewById(R.id.csrec_upload_video_btn).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        // The chooser must be restricted to video MIME types.
        assertEquals("video/*", chooser.getType());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        idle();
    }

    /** Chooses the file and names it in UploadVideoInfoDialog. */
    private void queue(Activity a, File f, String title) throws Exception {
        choose(a, f);
        send(ShadowDialog.getLatestDialog(), title);
    }

    /** Starts the upload from the dialog and hands the started service its intents. */
    private void send(Dialog d, String title) {
        ((EditText) d.findViewById(R.id.csrec_live_title_edit)).setText(title);
        d.findViewById(R.id.csrec_start_upload_video_btn).performClick();
        idle();
        // Drains every service start the dialog triggered and delivers each to the controller,
        // since Robolectric only records them.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(i).startCommand(0, 1);
        }
        idle();
    }

    /** The text of the latest of UploadService's tips. */
    private String tip() {
        // Goes through all shown toasts and keeps the last one that uses the tip layout, so plain
        // text toasts are skipped; returns null when none did.
        String text = null;
        for (Toast t : shadowOf(app).getShownToasts()) {
            if (t.getView() != null && t.getView().findViewById(R.id.csrec_tip_content) != null) {
                text = ((TextView) t.getView().findViewById(R.id.csrec_tip_content)).getText().toString();
            }
        }
        return text;
    }

    /** Taps the row (or nothing), then the button of the dialog that is then shown. */
    private void tap(RecyclerView list, int position, int button) {
        // With a null list no row is tapped and position is ignored; only the latest dialog's
        // button is clicked.
        if (list != null) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
            idle();
        }
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private MiroRoServer.Video serverVideo(String name) {
        // Matches on the stored name, which the upload tests compare with the title typed in the
        // dialog; the first match wins, and null means the upload has not arrived yet.
        for (MiroRoServer.Video v : miroro.videos.values()) {
            if (v.name.equals(name)) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void publishedTabListsNotPassedFirstThenPages() throws Exception {
        // The server holds one not-passed video and 25 published ones; the not-passed one is
        // listed first, then published ones from newest (clip 24) down.
        user = miroro.addUser("p1", "Player");
        miroro.addVideo(user, "rejected", MiroRoServer.NOT_PASSED);
        MiroRoServer.Video[] clips = new MiroRoServer.Video[25];
        for (int i = 0; i < clips.length; i++) {
            clips[i] = miroro.addVideo(user, "clip " + i, MiroRoServer.PUBLISHED);
            clips[i].playCount = 100 + i;
            clips[i].giftCount = 3;
            clips[i].commentCount = 7;
            clips[i].duration = 65;
        }
        VideoManagerActivity a = open();
        RecyclerView list = list(a, AlrPubVideoFragment.class);
        // 22 rows on the first load; after the next page the count reaches 26, which is all 1 + 25
        // videos.
        waitFor(() -> list.getAdapter().getItemCount() == 22);
        assertEquals("00:00|rejected|审核未通过|视频未通过审核，点击可删除|", row(list, 0));
        assertEquals("01:05|clip 24|礼物 |3|播放 |124|评论 |7|", row(list, 1));
        // The sticky header over position 0 names the review/not-passed section and counts its one
        // video.
        View header = ((StickyRecyclerHeadersDecoration) list.getItemDecorationAt(0)).getHeaderView(list, 0);
        assertEquals("审核中/未通过|1|", texts(header));

        // Scrolling to the end of the first page triggers the next page request, whose breakpoint
        // parameter is clips[5]'s id.
        list.smoothScrollToPosition(21);
        waitFor(() -> list.getAdapter().getItemCount() == 26);
        List<MiroRoServer.Request> pages = miroro.requests("api/gamezone/upload/get-list.htm");
        assertEquals(String.valueOf(clips[5].videoId), pages.get(pages.size() - 1).params.get("breakpoint"));
        // The last row must be laid out before row() can read it.
        list.scrollToPosition(25);
        idle();
        assertEquals("01:05|clip 0|礼物 |3|播放 |100|评论 |7|", row(list, 25));
    }

    @Test
    public void screenshotsAreCachedWholeAndAPathWithoutSchemeFails() throws Exception {
        user = miroro.addUser("p1", "Player");
        miroro.putPackage("shot", 1, new byte[3000]);
        String shot = "http://127.0.0.1:" + miroro.port() + "/jellyfish-server/api/update/file/shot";
        miroro.addVideo(user, "clip", MiroRoServer.PUBLISHED).screenshot = shot;
        open();
        File journal = new File(app.getCacheDir(), "bitmap/journal");
        // The disk cache journal keys an entry by the MD5 hex of the URL; a CLEAN line followed by
        // 3000 shows the whole 3000-byte download was stored.
        String clean = "CLEAN " + Md5Hasher.md5Hex(shot) + " ";
        waitFor(() -> new String(Files.readAllBytes(journal.toPath()), "UTF-8").contains(clean));
        assertTrue(new String(Files.readAllBytes(journal.toPath()), "UTF-8").contains(clean + "3000\n"));

        String[] failed = new String[1];
        // A path with no scheme cannot be loaded, so the listener's failure callback must fire.
        ImageLoader.getInstance().loadImage("shots/a.png", new SimpleImageLoadingListener() {
            @Override
            public void onLoadingFailed(String uri, View view) {
                failed[0] = uri;
            }
        });
        waitFor(() -> failed[0] != null);
    }

    /** A row's thumbnail reused for a cached image while its older image still loads keeps the newer one. */
    @Test
    public void aReusedThumbnailKeepsItsNewestImage() throws Exception {
        ImageLoader.init(app);
        String[] uris = new String[2];
        for (int i = 0; i < 2; i++) {
            File f = new File(Environment.getExternalStorageDirectory(), "shot" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            uris[i] = Uri.fromFile(f).toString();
        }
        Bitmap[] newer = new Bitmap[1];
        // Loading uris[1] first puts it in the cache, so the later displayImage for it can finish
        // at once while uris[0] is still loading.
        ImageLoader.getInstance().loadImage(uris[1], new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                newer[0] = bitmap;
            }
        });
        waitFor(() -> newer[0] != null);
        ImageView thumbnail = new ImageView(app);
        ImageLoader.getInstance().displayImage(uris[0], thumbnail);
        ImageLoader.getInstance().displayImage(uris[1], thumbnail);
        // The loader's private static executor is read by reflection so the test waits until no
        // load task is running or queued before it checks the view.
        java.lang.reflect.Field f = ImageLoader.class.getDeclaredField("EXECUTOR");
        f.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) f.get(null);
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        idle();
        assertSame(newer[0], ((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void pullingDownReloadsTheList() throws Exception {
        int lists = miroro.requests("api/gamezone/upload/get-list.htm").size();
        VideoManagerActivity a = open();
        RecyclerView list = list(a, AlrPubVideoFragment.class);
        // Opening sends two get-list requests; the list is empty afterwards because the player has
        // no videos yet.
        waitFor(() -> miroro.requests("api/gamezone/upload/get-list.htm").size() == lists + 2);
        assertEquals(0, list.getAdapter().getItemCount());
        miroro.addVideo(user, "fresh", MiroRoServer.PUBLISHED);
        View ptr = a.findViewById(R.id.csrec_refresh_layout);
        // The drag goes from y=50 to 600 in 20-pixel steps, all with one timestamp; the header
        // then needs frames() to move the clock for its scroller.
        long t = SystemClock.uptimeMillis();
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 600; y += 20) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 600, 0));
        frames(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("00:00|fresh|礼物 |0|播放 |0|评论 |0|", row(list, 0));
    }

    @Test
    public void tappingANotPassedVideoDeletesItOnTheServer() throws Exception {
        user = miroro.addUser("p1", "Player");
        MiroRoServer.Video older = miroro.addVideo(user, "older", MiroRoServer.NOT_PASSED);
        MiroRoServer.Video bad = miroro.addVideo(user, "rejected", MiroRoServer.NOT_PASSED);
        miroro.addVideo(user, "kept", MiroRoServer.PUBLISHED);
        VideoManagerActivity a = open();
        RecyclerView list = list(a, AlrPubVideoFragment.class);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // Row 1's view is held before the first delete so it can still be tapped while that delete
        // is in flight.
        View next = list.findViewHolderForAdapterPosition(1).itemView;
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The second row is tapped right after the first delete is confirmed; that delete ends first.
        ShadowDialog.getLatestDialog().findViewById(R.id.csrec_dialog_positive_btn).performClick();
        next.performClick();
        idle();
        Dialog second = ShadowDialog.getLatestDialog();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        second.findViewById(R.id.csrec_dialog_positive_btn).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // Both not-passed videos are gone from the server; "rejected" was added later and is row
        // 0, so the first delete request names it.
        assertFalse(miroro.videos.containsKey(bad.videoId) || miroro.videos.containsKey(older.videoId));
        assertEquals(String.valueOf(bad.videoId), miroro.requests("api/gamezone/upload/delete.htm").get(0).params.get("videoId"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("00:00|kept|礼物 |0|播放 |0|评论 |0|", row(list, 0));
    }

    @Test
    public void uploadButtonSendsTheChosenVideoToTheServer() throws Exception {
        VideoManagerActivity a = open();
        File clip = video("trip.mp4", 1000);
        choose(a, clip);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("tcg", ((TextView) d.findViewById(R.id.csrec_live_tag_tv)).getText().toString());
        // 1000 bytes show as 0.0M and 65000 ms as 01:05.
        assertEquals("0.0M  01:05", ((TextView) d.findViewById(R.id.csrec_video_duration_size)).getText().toString());
        // Without a title, the click only shows the validation toast and leaves the dialog open.
        d.findViewById(R.id.csrec_start_upload_video_btn).performClick();
        assertEquals(a.getString(R.string.csrec_valid_info_for_video), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        send(d, "My trip");
        assertFalse(d.isShowing());
        waitFor(() -> serverVideo("My trip") != null);
        MiroRoServer.Video v = serverVideo("My trip");
        assertEquals("tcg", v.gameName);
        // The file's exact bytes land in the storage stub, in the video bucket, under a key with
        // this prefix and the .mp4 ending; the upload token request uses type 1.
        assertTrue(v.uri, v.uri.startsWith("jellyfish/open/sdk/default/") && v.uri.endsWith(".mp4"));
        assertArrayEquals(Files.readAllBytes(clip.toPath()), qiniu.files.get(v.uri));
        assertEquals("video", qiniu.buckets.get(v.uri));
        assertEquals("1", miroro.requests("api/upload/up-token.htm").get(0).params.get("type"));
        waitFor(() -> "上传成功".equals(tip()));
        // After the success tip, the unpublished tab no longer lists the video.
        assertEquals(0, list(a, NoPublishVideoFragment.class).getAdapter().getItemCount());
    }

    @Test
    public void videosAddedAfterTheManagerClosesStillUpload() throws Exception {
        open();
        // The manager is destroyed before the video is queued, so the service must upload on its
        // own, empty its queue and stop itself.
        manager.pause().stop().destroy();
        NoPubVideoInfo info = new NoPubVideoInfo();
        info.mVideoFilePath = video("late.mp4", 2000).getPath();
        info.mVideoName = "late.mp4";
        info.mVideoTitle = "Late";
        info.mVideoCategory = "tcg";
        service.withIntent(new Intent(app, UploadService.class).setAction("com.kascend.miroro.lu.action.upload_insert")
                .putExtra("com.kascend.miroro.lu.params.upload_video", info)).startCommand(0, 1);
        waitFor(() -> serverVideo("Late") != null && service.get().getVideoInfos().isEmpty()
                && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void chooserTipsForUnsupportedAndMissingFiles() throws Exception {
        VideoManagerActivity a = open();
        // A .txt file is refused as unsupported; a file that was never written is reported as not
        // found, and neither opens a dialog.
        choose(a, video("notes.txt", 10));
        assertEquals(a.getString(R.string.csrec_str_choose_video_not_support), ShadowToast.getTextOfLatestToast());
        choose(a, new File(Environment.getExternalStorageDirectory(), "gone.mp4"));
        assertEquals(a.getString(R.string.csrec_str_video_not_found), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpublishedTabPausesContinuesFailsAndDeletes() throws Exception {
        VideoManagerActivity a = open();
        // 40 << 20 is 41,943,040 bytes, shown in the row as 40M; waiting for progress above 0
        // ensures the upload has begun before it is paused.
        File big = video("big.mp4", 40 << 20);
        File small = video("small.mp4", 2000);
        queue(a, big, "Big");
        RecyclerView list = list(a, NoPublishVideoFragment.class);
        waitFor(() -> list.getChildCount() == 1
                && ((ProgressBar) list.getChildAt(0).findViewById(R.id.csrec_upload_progress)).getProgress() > 0);
        assertEquals("Big|上传中|40M|", row(list, 0));
        tap(list, 0, R.id.csrec_dialog_positive_btn);
        assertEquals("Big|已暂停|", row(list, 0));
        // No stored object of the full size exists yet, so the pause stopped the transfer before
        // it finished.
        assertFalse(qiniu.files.values().stream().anyMatch(b -> b.length == 40 << 20));

        // Queueing the same file again only shows a tip and adds no second row.
        queue(a, big, "Again");
        assertEquals("该视频已添加", tip());
        assertEquals(1, list.getAdapter().getItemCount());

        // With the server call refused, Big's resumed bytes still reach the storage stub in full,
        // but the row ends as failed and the server's message becomes the tip.
        miroro.refuse("api/gamezone/upload/upload.htm", 500, "server busy");
        tap(list, 0, R.id.csrec_dialog_positive_btn);
        queue(a, small, "Small");
        assertEquals("Small|等待上传|", row(list, 1));
        waitFor(() -> "Big|上传失败|".equals(row(list, 0)));
        assertTrue(qiniu.files.values().stream().anyMatch(b -> b.length == 40 << 20));
        assertEquals("server busy", tip());
        miroro.allow("api/gamezone/upload/upload.htm");

        tap(list, 1, R.id.csrec_dialog_positive_btn);
        tap(null, 0, 1);
        assertEquals("Big|上传失败|", row(list, 0));
        // The small file is still on disk after its dialog choices, while deleting Big's row
        // removes its file as well as emptying the service queue.
        assertTrue(small.exists());
        tap(list, 0, R.id.csrec_dialog_negative_btn);
        tap(null, 0, 0);
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(big.exists());
        assertTrue(service.get().getVideoInfos().isEmpty());
    }

    @Test
    public void aRotatedManagerShowsItsQueueAndDropsTheDeleteChoices() throws Exception {
        VideoManagerActivity a = open();
        miroro.refuse("api/gamezone/upload/upload.htm", 500, "server busy");
        queue(a, video("small.mp4", 2000), "Small");
        waitFor(() -> "Small|上传失败|".equals(row(list(a, NoPublishVideoFragment.class), 0)));
        miroro.allow("api/gamezone/upload/upload.htm");
        // The delete choices are shown as a fragment tagged "delete".
        tap(list(a, NoPublishVideoFragment.class), 0, R.id.csrec_dialog_negative_btn);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("delete"));

        // After recreation the queued row is still listed and the empty view is hidden, but the
        // "delete" fragment is no longer attached.
        VideoManagerActivity turned = manager.recreate().get();
        idle();
        assertEquals(1, list(turned, NoPublishVideoFragment.class).getAdapter().getItemCount());
        assertEquals(View.GONE, turned.findViewById(R.id.csrec_rl_empty).getVisibility());
        assertNull(turned.getSupportFragmentManager().findFragmentByTag("delete"));
    }
}
