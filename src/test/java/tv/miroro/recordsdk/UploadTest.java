/*
 * Runs UploadService under Robolectric against the miroro and qiniu stubs and checks the upload
 * queue from the app's side. The tests cover a queued entry kept in the Upload_Table database
 * across a service restart, two entries added in the same second, a queue that moves on after its
 * listener is dropped, and log files uploaded on going offline or kept after a refused upload.
 * Each test first calls game(), so player p1 is logged in with a known upload queue. Tests switch
 * stub endpoints with refuse and allow to hold uploads in a failed state, then poll with waitFor
 * for the asynchronous replies.
 */
package tv.miroro.recordsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.zenranex.tcg.TCG;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubserver.MiroRoServer;
import testsupport.Harness;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.db.UploadDbHelper;
import tv.miroro.recordsdk.record.BroadcastHelper;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.DebugLogger;

public class UploadTest extends Harness {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The game, its player logged in to the record SDK. */
    private TCG game() throws Exception {
        // The stub's lists are emptied so that uploaded() and the request counts see only this
        // test's work.
        miroro.videos.clear();
        miroro.requests.clear();
        // The login below names "p1", so the stub needs that user before the game opens the video
        // manager.
        miroro.addUser("p1", "Player");
        TCG game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Runs the game's startup posts before the queue is reset and the manager is opened.
        idle();
        freshUploadQueue();
        GameUserInfo info = new GameUserInfo();
        info.mGameUid = "p1";
        MiroRoRecord.instance().openVideoManager(game, info, "tcg");
        // openVideoManager works asynchronously; the test goes on only once it has started its
        // next activity.
        waitFor(() -> shadowOf(game).getNextStartedActivity() != null);
        return game;
    }

    /** Queues the file, as VideoUploadActivity's intent does. */
    private File add(ServiceController<UploadService> service, String name, String title, byte[] bytes) throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(clip.toPath(), bytes);
        NoPubVideoInfo info = new NoPubVideoInfo();
        info.mVideoFilePath = clip.getPath();
        info.mVideoName = name;
        info.mVideoTitle = title;
        info.mVideoCategory = "tcg";
        service.withIntent(new Intent(app, UploadService.class).setAction("com.kascend.miroro.lu.action.upload_insert")
                .putExtra("com.kascend.miroro.lu.params.upload_video", info)).startCommand(0, 1);
        return clip;
    }

    /**
     * Finds the entry by a linear search on mVideoName and returns null when no entry matches.
     * Callers read mStatus straight away, so the entry must still be queued.
     */
    private static NoPubVideoInfo entry(ServiceController<UploadService> service, String name) {
        for (NoPubVideoInfo v : service.get().getVideoInfos().values()) {
            if (v.mVideoName.equals(name)) {
                return v;
            }
        }
        return null;
    }

    /**
     * The stub keeps the title passed to add() as the video's name, so callers pass titles such as
     * "One", not file names.
     */
    private static boolean uploaded(String title) {
        return miroro.videos.values().stream().anyMatch(v -> v.name.equals(title));
    }

    @Test
    public void theQueueOutlivesARestartOfTheService() throws Exception {
        game();
        // With the token endpoint refusing, the first service's upload fails and the entry stays
        // in the queue and in the database.
        miroro.refuse("api/upload/up-token.htm", 503, "busy");
        ServiceController<UploadService> first = Robolectric.buildService(UploadService.class).create();
        File clip = add(first, "kept.mp4", "Kept", new byte[]{1, 2, 3, 4});
        // Only one entry is queued, so index 0 is it.
        waitFor(() -> first.get().getVideoInfos().valueAt(0).mStatus == NoPubVideoInfo.UPLOAD_STATUS_FAILED);
        // Reads the table directly to show the row is written while the first service is still
        // alive, and that its VideoKey is the key of the in-memory entry.
        try (Cursor c = new UploadDbHelper(app).getReadableDatabase().query("Upload_Table",
                new String[]{"VideoTitle", "VideoFilePath", "VideoKey"}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Kept", c.getString(0));
            assertEquals(clip.getPath(), c.getString(1));
            assertEquals(first.get().getVideoInfos().keyAt(0), c.getString(2));
        }
        // The first service ends before uploads are allowed again, so only the second service can
        // complete the entry.
        first.destroy();
        miroro.allow("api/upload/up-token.htm");

        ServiceController<UploadService> second = Robolectric.buildService(UploadService.class).create();
        waitFor(() -> second.get().getVideoInfos().isEmpty());
        // The stub's stored video and the bytes at its uri show that the second service read back
        // the row written by the first and uploaded the file.
        MiroRoServer.Video video = miroro.videos.values().iterator().next();
        assertEquals("Kept", video.name);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, qiniu.files.get(video.uri));
    }

    @Test
    public void twoVideosQueuedInOneSecondBothUpload() throws Exception {
        game();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        // Spins until the wall-clock second changes, so both adds land early in one fresh second
        // and no change of second falls between them.
        for (long now = System.currentTimeMillis() / 1000; now == System.currentTimeMillis() / 1000; ) {
            Thread.sleep(10);
        }
        add(service, "one.mp4", "One", new byte[]{1});
        add(service, "two.mp4", "Two", new byte[]{2});
        // Two separate entries remain even though both were added in the same second.
        assertEquals(2, service.get().getVideoInfos().size());
        // The app's side of both replies: both entries gone and the service stopped by itself.
        waitFor(() -> uploaded("One") && uploaded("Two") && service.get().getVideoInfos().isEmpty()
                && shadowOf(service.get()).isStoppedBySelf());
    }

    /** The video manager's listener is held weakly; once it is collected the queue still moves on. */
    @Test
    public void aCollectedListenerHoldsUpNoUpload() throws Exception {
        game();
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class).create();
        // Swapping listenerRef for a WeakReference to null has the same effect as a listener that
        // was already collected.
        Field ref = UploadService.class.getDeclaredField("listenerRef");
        ref.setAccessible(true);
        ref.set(service.get(), new WeakReference<UploadService.UploadListener>(null));
        // Every upload fails while this refusal holds, so the statuses below come only from pause,
        // delete and queue order.
        miroro.refuse("api/upload/up-token.htm", 503, "busy");
        add(service, "a.mp4", "A", new byte[]{1});
        // The first entry starts uploading at once; b and c wait behind it.
        assertEquals(NoPubVideoInfo.UPLOAD_STATUS_UPLOADING, entry(service, "a.mp4").mStatus);
        add(service, "b.mp4", "B", new byte[]{2});
        add(service, "c.mp4", "C", new byte[]{3});
        // Pausing a hands the upload slot to b.
        service.get().pauseUpload(entry(service, "a.mp4").mUploadKey);
        assertEquals(NoPubVideoInfo.UPLOAD_STATUS_UPLOADING, entry(service, "b.mp4").mStatus);
        waitFor(() -> entry(service, "b.mp4").mStatus == NoPubVideoInfo.UPLOAD_STATUS_FAILED);
        // Deleting the failed b moves the queue on to c.
        service.get().deleteVideo(entry(service, "b.mp4").mUploadKey);
        assertEquals(NoPubVideoInfo.UPLOAD_STATUS_UPLOADING, entry(service, "c.mp4").mStatus);
        // Only c is left once the paused a is deleted, and allowing the token endpoint lets c
        // finish.
        service.get().deleteVideo(entry(service, "a.mp4").mUploadKey);
        miroro.allow("api/upload/up-token.htm");
        // C's success leaves nothing queued, so the service stops itself.
        waitFor(() -> uploaded("C") && shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void goingOfflineUploadsEveryLogWithALogToken() throws Exception {
        TCG game = game();
        // A live start gives the prefs a room id, which the log keys below contain.
        MiroRoRecord.instance().startOnlineRecord(game, MiroRoRecord.instance().getGameInfo(), "tcg", "live",
                MiroRoRecord.ORIENTATION_PORTRAIT, MiroRoRecord.RESOLUTION_SD, null);
        waitFor(() -> AppPrefs.getInstance().getRoomId() != 0);
        File dir = new File(DebugLogger.logDir);
        dir.mkdirs();
        // Two log files, so the test can check that every log is uploaded and not just the newest.
        File first = new File(dir, "log_2020-01-01_10:00:00.log");
        Files.write(first.toPath(), "first".getBytes());
        File second = new File(dir, "log_2020-01-02_10:00:00.log");
        Files.write(second.toPath(), "second".getBytes());

        // The offline_action broadcast is what sets off the log upload.
        BroadcastHelper.sendBroadcast(new Intent("offline_action"));
        // Keys are this prefix plus the file name; with room id 42 the first becomes
        // "jellyfish/rec/log/42/log_2020-01-01_10:00:00.log".
        String prefix = "jellyfish/rec/log/" + AppPrefs.getInstance().getRoomId() + "/";
        waitFor(() -> qiniu.files.containsKey(prefix + first.getName()) && qiniu.files.containsKey(prefix + second.getName()));
        assertArrayEquals("first".getBytes(), qiniu.files.get(prefix + first.getName()));
        assertArrayEquals("second".getBytes(), qiniu.files.get(prefix + second.getName()));
        assertEquals("log", qiniu.buckets.get(prefix + first.getName()));
        // The first token request carries type "2".
        assertEquals("2", miroro.requests("api/upload/up-token.htm").get(0).params.get("type"));
        // Each uploaded log leaves a file with the same base name and the .uploadlog extension,
        // and the original .log file is removed.
        waitFor(() -> new File(dir, "log_2020-01-01_10:00:00.uploadlog").exists()
                && new File(dir, "log_2020-01-02_10:00:00.uploadlog").exists());
        assertFalse(first.exists());
    }

    @Test
    public void aRefusedLogUploadKeepsTheLog() throws Exception {
        game();
        File log = new File(DebugLogger.logDir, "log_2020-01-03_10:00:00.log");
        Files.write(log.toPath(), "kept".getBytes());
        // No live start here, so the key uses whatever room id the prefs hold, built the same way
        // as the uploader builds it.
        String key = "jellyfish/rec/log/" + AppPrefs.getInstance().getRoomId() + "/" + log.getName();
        // The token's scope names another key, so the upload server refuses the file.
        miroro.logBucket = "log:elsewhere";
        // The finally block restores the "log" scope even if waitFor times out, so later tests get
        // working log tokens.
        try {
            DebugLogger.uploadLogs();
            // A refused upload stores nothing the test could poll, so it waits for the uploader's
            // completion log line for this exact key.
            waitFor(() -> ShadowLog.getLogsForTag("QiNiuUpLoad").stream()
                    .anyMatch(l -> l.msg.startsWith("7niu uploads complete key = " + key)));
        } finally {
            miroro.logBucket = "log";
        }
        // The stub stored nothing under the key, and the log file is still on disk.
        assertFalse(qiniu.files.containsKey(key));
        assertTrue(log.exists());
    }
}
