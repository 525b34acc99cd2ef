package com.zenranex.tcg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import testsupport.Harness;
import tv.miroro.playsdk.MiroRoTVSDK;
import tv.miroro.recordsdk.MiroRoRecConfig;
import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.utils.ScreenCaptureManager;

/**
 * Follows the launch path. The splash screen shows the channel logo, and after three seconds it
 * starts TCG in a new task and finishes. TCG then configures the recording and playback SDKs from
 * its keys and passes a screen-capture grant on to ScreenCaptureManager.
 */
public class LaunchTest extends Harness {

    @Test
    public void splashShowsTheChannelLogoThenOpensTheGame() {
        splash s = Robolectric.buildActivity(splash.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ImageView logo = s.findViewById(R.id.imageView_woyoskylinelogo);
        assertEquals(R.drawable.logo_tcg, shadowOf(logo.getDrawable()).getCreatedFromResId());
        // Stops just short of the delay: nothing has started at 2900 ms, and the next 100 ms,
        // reaching 3000 ms, must start the game.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(s).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(s).getNextStartedActivity();
        assertEquals(TCG.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(s.isFinishing());
    }

    @Test
    public void gameStartsBothVideoSdksAndPassesResultsOn() {
        TCG game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        MiroRoRecConfig config = MiroRoRecord.instance().getRecConfig();
        assertEquals("YOUR_MIRORO_APP_KEY", config.getAppKey());
        assertEquals("YOUR_MIRORO_APP_SECRET", config.getAppSecret());
        assertFalse(config.isShareEnabled());
        assertFalse(config.isAudioShare());
        assertTrue(config.isDefaultUI());
        // The recording SDK keeps the Application, while the playback SDK keeps the activity
        // itself.
        assertSame(game.getApplication(), SdkBootstrap.app);
        assertSame(game, MiroRoTVSDK.instance().context);
        assertEquals("YOUR_MIRORO_APP_KEY", MiroRoTVSDK.instance().config.mAppkey);

        GameUserInfo user = new GameUserInfo();
        user.mGameUid = "p1";
        MiroRoRecord.instance().openVideoManager(game, user, "tcg");
        // A result intent carrying a Binder under the media projection extra, in the shape a
        // granted capture request returns.
        Intent grant = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        // The result is delivered to the game activity, which must pass it on so that a projection
        // exists afterwards.
        shadowOf(game).callOnActivityResult(64785, Activity.RESULT_OK, grant);
        assertTrue(ScreenCaptureManager.getInstance().hasProjection());
    }
}
