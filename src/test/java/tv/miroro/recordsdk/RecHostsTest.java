/*
 * Checks the two hosts the SDK offers an app: CsRecApplication, which the Config annotation makes
 * the test's application, and RecUnityPlayerActivity. Because the application is loaded lazily,
 * its onCreate runs on first access, inside the test, and its setup goes into the singletons that
 * freshApp has just cleared.
 */
package tv.miroro.recordsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowActivity;

import testsupport.Harness;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.OnlineStatusCallback;
import tv.miroro.recordsdk.record.ScreenRecorderService;
import tv.miroro.recordsdk.utils.ScreenCaptureManager;

/** An app (here a Unity game) whose Application is CsRecApplication; made after the harness's resets. */
@Config(application = CsRecApplication.class)
@LazyApplication(LazyLoad.ON)
public class RecHostsTest extends Harness {

    @Test
    public void applicationInitializesTheRecorderFromItsMetaData() {
        // This first access creates the application, and its start-up initializes the recorder;
        // idle runs what it queued.
        Application app = RuntimeEnvironment.getApplication();
        idle();
        MiroRoRecConfig config = MiroRoRecord.instance().getRecConfig();
        // The values read are the placeholder key and secret, with sharing off and the default UI
        // on.
        assertEquals("YOUR_MIRORO_APP_KEY", config.getAppKey());
        assertEquals("YOUR_MIRORO_APP_SECRET", config.getAppSecret());
        assertFalse(config.isShareEnabled());
        assertTrue(config.isDefaultUI());
        assertSame(app, SdkBootstrap.app);
    }

    @Test
    public void unityActivityHandsTheCaptureGrantToTheRecorder() throws Exception {
        // The Unity activity is the one asking for the capture permission once startOnlineRecord
        // runs.
        RecUnityPlayerActivity unity = Robolectric.buildActivity(RecUnityPlayerActivity.class).setup().get();
        idle();
        GameUserInfo user = new GameUserInfo();
        user.mGameUid = "u1";
        MiroRoRecord.instance().startOnlineRecord(unity, user, "unity game", "Night run",
                MiroRoRecord.ORIENTATION_HORIZONTAL, MiroRoRecord.RESOLUTION_SD, new OnlineStatusCallback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(String msg) {
                    }

                    @Override
                    public void offline() {
                    }
                });
        // Peeking does not consume the request, so it can still be taken on the next line.
        waitFor(() -> shadowOf(unity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult capture = shadowOf(unity).getNextStartedActivityForResult();
        // The grant is returned against this request; the activity then has ScreenCaptureManager
        // hold the projection and starts ScreenRecorderService.
        assertEquals(64785, capture.requestCode);
        shadowOf(unity).receiveResult(capture.intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder()));
        assertTrue(ScreenCaptureManager.getInstance().hasProjection());
        assertEquals(ScreenRecorderService.class.getName(),
                shadowOf(unity.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
