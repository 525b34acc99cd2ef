/*
 * Tests drive VideoUploadActivity under Robolectric by answering the document chooser it launches
 * and then using the naming dialog that follows. The start helper first sets up the host activity
 * and stores a game name in AppPrefs, then builds the upload screen. answerChooser feeds a chooser
 * result back to that screen. A picked file with a stubbed duration, once named, starts a service
 * whose NoPubVideoInfo extra is checked field by field. Other tests cover a cancelled chooser, a
 * closed dialog, a missing duration and content URIs that yield no file path. idle() runs the main
 * looper after each step so that dialogs, toasts and finish() have happened before the asserts.
 */
package tv.miroro.recordsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.EditText;
import android.widget.TextView;

import com.zenranex.tcg.TCG;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import testsupport.Harness;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.utils.AppPrefs;

public class VideoUploadActivityTest extends Harness {

    /** A host app whose game opened the record SDK before, then starts the upload screen. */
    private VideoUploadActivity start() {
        // The host activity is set up and idled before the game name is saved, and only then is
        // the upload screen built; the first test later expects "tcg" as the queued video's
        // category.
        Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        AppPrefs.getInstance().saveLiveGameName("tcg");
        return Robolectric.buildActivity(VideoUploadActivity.class).setup().get();
    }

    /**
     * Pulls the intent the activity last started for a result, checks that it is an
     * ACTION_OPEN_DOCUMENT chooser, and returns result and data as if the user had picked; idle()
     * lets the resulting dialog or finish run before the caller inspects it.
     */
    private static void answerChooser(Activity a, int result, Intent data) {
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.getAction());
        shadowOf(a).receiveResult(chooser, result, data);
        idle();
    }

    @Test
    public void choosingAndNamingAVideoQueuesItsUploadThenFinishes() throws Exception {
        VideoUploadActivity a = start();
        File clip = new File(Environment.getExternalStorageDirectory(), "boss.mp4");
        Files.write(clip.toPath(), new byte[]{7, 7, 7});
        // The duration is registered for the data source built from the file's URI, so a retriever
        // opened on that URI reports 5000 ms; the test later expects mVideoDuration to be 5000.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        answerChooser(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // The dialog appears only after a successful pick; the title and description typed here
        // reappear as mVideoTitle and mVideoDesc.
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.csrec_live_title_edit)).setText("Boss fight");
        ((EditText) d.findViewById(R.id.csrec_edt_desc)).setText("first try");
        d.findViewById(R.id.csrec_start_upload_video_btn).performClick();
        idle();

        // Robolectric records startService calls without running them, so the upload intent can be
        // read back here; its action and extra key are the same ones the manager tests send to
        // UploadService.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.kascend.miroro.lu.action.upload_insert", upload.getAction());
        NoPubVideoInfo info = (NoPubVideoInfo) upload.getSerializableExtra("com.kascend.miroro.lu.params.upload_video");
        assertEquals(clip.getPath(), info.mVideoFilePath);
        assertEquals("Boss fight", info.mVideoTitle);
        assertEquals("tcg", info.mVideoCategory);
        assertEquals("first try", info.mVideoDesc);
        assertEquals(5000, info.mVideoDuration);
        assertTrue(a.isFinishing());
    }

    @Test
    public void finishesWhenTheChooserIsCancelledOrTheDialogIsClosed() throws Exception {
        VideoUploadActivity cancelled = start();
        answerChooser(cancelled, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());

        // The game name saved by start() is still in prefs, so the second activity can be built
        // directly.
        VideoUploadActivity closed = Robolectric.buildActivity(VideoUploadActivity.class).setup().get();
        File clip = new File(Environment.getExternalStorageDirectory(), "b.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(closed, Uri.fromFile(clip)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        answerChooser(closed, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        ShadowDialog.getLatestDialog().findViewById(R.id.csrec_back_btn).performClick();
        idle();
        assertTrue(closed.isFinishing());
        // No service start was recorded, so closing the dialog queued nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aVideoWithNoDurationIsOfferedAsOfUnknownLength() throws Exception {
        VideoUploadActivity a = start();
        // No duration metadata is registered for this file, so the size-and-length text must end
        // with the unknown-duration string.
        File clip = new File(Environment.getExternalStorageDirectory(), "raw.mp4");
        Files.write(clip.toPath(), new byte[]{1});
        answerChooser(a, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        String sizeAndLength = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.csrec_video_duration_size)).getText().toString();
        assertTrue(sizeAndLength, sizeAndLength.endsWith(a.getString(R.string.csrec_str_video_duration_unknow)));
    }

    @Test
    public void videosWithNoFilePathAreNotFound() throws Exception {
        // Both picks must end in the not-found toast and a finished activity: one from a provider
        // row with no path, the other a Downloads raw: document whose file was never written.
        Application app = RuntimeEnvironment.getApplication();
        // A files app whose row has no path (DATA), and Downloads, whose documents newer versions name by path.
        ShadowContentResolver.registerProviderInternal("files.example", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                MatrixCursor row = new MatrixCursor(columns);
                // The row has four values, so the query must ask for exactly four columns, because
                // MatrixCursor.addRow throws on a length mismatch; no value in it is a string
                // path.
                row.addRow(new Object[]{null, 5000, null, 3});
                return row;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        ProviderInfo downloads = new ProviderInfo();
        downloads.authority = "com.android.providers.downloads.documents";
        downloads.packageName = app.getPackageName();
        downloads.name = "DownloadsDocuments";
        // Registering the Downloads authority with a PROVIDER_INTERFACE filter makes the system
        // treat URIs built from it as documents of a documents provider.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(downloads);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(new ComponentName(downloads.packageName, downloads.name),
                new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // This file is never created, so the raw: path inside the document ID points at nothing.
        File clip = new File(Environment.getExternalStorageDirectory(), "Download/c.mp4");

        // start() runs once to set up the host and prefs; each URI then gets its own fresh
        // activity.
        start();
        for (Uri picked : new Uri[]{Uri.parse("content://files.example/videos/7"),
                DocumentsContract.buildDocumentUri(downloads.authority, "raw:" + clip.getPath())}) {
            VideoUploadActivity a = Robolectric.buildActivity(VideoUploadActivity.class).setup().get();
            answerChooser(a, Activity.RESULT_OK, new Intent().setData(picked));
            assertEquals(a.getString(R.string.csrec_str_video_not_found), ShadowToast.getTextOfLatestToast());
            assertTrue(a.isFinishing());
        }
    }
}
