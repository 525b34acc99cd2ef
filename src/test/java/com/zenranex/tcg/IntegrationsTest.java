package com.zenranex.tcg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mobile.appmon.ActiveManager;
import com.baidu.mobstat.StatService;
import com.inmobi.commons.InMobi;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tendcloud.appcpa.TalkingDataAppCpa;
import com.tendcloud.tenddata.TalkingDataGA;
import com.zenranex.nativehalf.GameNative;
import com.zenranex.sdk.GameSDK;
import com.zenranex.stat.LJStatistics;
import com.zenranex.tcg.wxapi.WXEntryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import testsupport.Harness;
import tv.miroro.playsdk.MiroRoTVSDK;

public class IntegrationsTest extends Harness {

    @Before
    public void clearStandIns() {
        for (List<String> calls : Arrays.asList(LJStatistics.calls, TalkingDataGA.calls, TalkingDataAppCpa.calls,
                InMobi.calls, ActiveManager.calls, StatService.calls)) {
            calls.clear();
        }
        // Left over from an earlier game: only a config with an appid sets it.
        GameSDK.weixinAPI = null;
    }

    private static TCG startGame() {
        // Builds the game activity and sets it up fully, which is what triggers the integrations'
        // init calls.
        return Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    private static void installWechat(TCG game) {
        PackageInfo wechat = new PackageInfo();
        // Only the package name is registered, and that is enough for the share path to treat the
        // app as installed.
        wechat.packageName = WXAPIFactory.WECHAT_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(wechat);
    }

    @Test
    public void gameStartAndLifecycleReachStatisticsAndAds() {
        ActivityController<TCG> controller = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup();
        // Pausing after setup records onPause in TalkingDataGA.calls, while LJStatistics.calls
        // stops at onResume.
        controller.pause();
        String game = TCG.class.getName();
        assertEquals(Arrays.asList("init|10001|215000000|YOUR_LJSTATISTICS_APP_KEY", "onResume|" + game),
                LJStatistics.calls);
        // This init line takes its id from a string resource rather than from the config, unlike
        // the other keys.
        assertEquals(Arrays.asList("init|" + controller.get().getString(R.string.tdga_id) + "|215000000|1",
                "onResume|" + game, "onPause|" + game), TalkingDataGA.calls);
        assertEquals(Arrays.asList("init|TDAD0000000000000000000000000001|215000000"), TalkingDataAppCpa.calls);
        assertEquals(Arrays.asList("initialize|YOUR_INMOBI_APP_ID"), InMobi.calls);
        assertEquals(Arrays.asList("sendActive|" + controller.get().getPackageName()), ActiveManager.calls);
    }

    @Test
    public void gameReportsReachStatistics() {
        startGame();
        LJStatistics.calls.clear();
        GameSDK.statisticRegister("p1", "r1", "Mage", "s1");
        GameSDK.statisticLogin("p1", "r1", "Mage", "s2");
        GameSDK.baiduUserEvent("e7", "firstWin");
        // baiduUserEvent reaches StatService only and adds nothing to LJStatistics.calls.
        assertEquals(Arrays.asList("onRegister|p1|r1|Mage|s1", "onLogin|p1|r1|Mage|s2"), LJStatistics.calls);
        assertEquals(Arrays.asList("onEvent|e7|firstWin"), StatService.calls);
    }

    @Test
    public void shareSendsTheIconToTheTimelineWhenWechatIsInstalled() throws Exception {
        TCG game = startGame();
        installWechat(game);
        GameSDK.shareWithWechat();
        // After sharing, the API object holds the appid it was registered with and every request
        // it sent.
        WXAPIFactory.StandInApi api = (WXAPIFactory.StandInApi) GameSDK.weixinAPI;
        assertEquals("wx0000000000000001", api.registeredAppId);
        assertEquals(1, api.requests.size());
        SendMessageToWX.Req req = api.requests.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        Bitmap icon = BitmapFactory.decodeResource(game.getResources(), R.drawable.logo_tcg);
        Bitmap image = BitmapFactory.decodeByteArray(req.message.mediaObject.imageData, 0,
                req.message.mediaObject.imageData.length);
        // The full image must decode back to exactly the logo's pixels.
        assertTrue(image.sameAs(icon));
        byte[] thumb = req.message.thumbData;
        // The thumbnail must begin with the JPEG start-of-image marker and be scaled to 50 by 50.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(thumb, 2));
        Bitmap small = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(50, small.getWidth());
        assertEquals(50, small.getHeight());
    }

    @Test
    public void wechatAnswersTheShareThroughTheEntryActivityToTheGame() {
        TCG game = startGame();
        installWechat(game);
        GameSDK.shareWithWechat();
        idle();
        // The answer comes back as an activity start on the application context, aimed at
        // WXEntryActivity.
        Intent answer = shadowOf(game.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), answer.getComponent().getClassName());
        // Creating the entry activity handles the answer: it finishes itself and passes result 0
        // to the native shareResultHandler.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, answer).create().get();
        assertTrue(entry.isFinishing());
        assertTrue(GameNative.calls.contains("shareResultHandler|0"));
    }

    @Test
    public void shareAsksToInstallWechatWhenItIsMissing() {
        startGame();
        GameSDK.shareWithWechat();
        idle();
        // When the app is not installed, the expected toast appears, no request is sent and no
        // activity starts.
        assertEquals("请先安装微信客户端，再次尝试分享~", ShadowToast.getTextOfLatestToast());
        assertTrue(((WXAPIFactory.StandInApi) GameSDK.weixinAPI).requests.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The game shipped with a config that names no WeChat appid. */
    public static class GameWithoutWechat extends TCG {
        /**
         * Static because Robolectric builds the activity itself, so the test can hand it assets
         * only through a class field.
         */
        static AssetManager assets;

        @Override
        public AssetManager getAssets() {
            return assets;
        }
    }

    @Test
    public void shareDoesNothingWithoutAnAppid() throws Exception {
        // A temporary zip holding only assets/ljsdk.cfg, with a channel and a game id but no
        // appid.
        File apk = File.createTempFile("nowechat", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ljsdk.cfg"));
            zip.write("{\"channel\":\"215000009\",\"ld_game_id\":\"10001\"}".getBytes("UTF-8"));
        }
        GameWithoutWechat.assets = new AssetManager();
        GameWithoutWechat.assets.addAssetPath(apk.getPath());
        TCG game = Robolectric.buildActivity(GameWithoutWechat.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        installWechat(game);
        GameSDK.shareWithWechat();
        idle();
        // Reading back this channel confirms that the game really loaded this config.
        assertEquals("215000009", GameSDK.getChannelID());
        // With no appid, no API object is made and no toast appears, even though the app is
        // installed.
        assertNull(GameSDK.weixinAPI);
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void onlineRoomListNamesTheUserAndTheViewerFromTheNativeHalf() {
        // The viewer id the native half reports, set before the game starts.
        GameNative.playerId = "viewer9";
        TCG game = startGame();
        GameSDK.cstvShowOnlineRoomList("u42");
        idle();
        // Opening the list first asks the native half for user info, and that is its only native
        // call.
        assertEquals(Arrays.asList("cstvGetUserInfoStrCallBack"), GameNative.calls);
        assertEquals("u42", MiroRoTVSDK.instance().lastGameUid);
        assertEquals("viewer9", MiroRoTVSDK.instance().lastViewer.mUserID);
        String shown = screen(game);
        // The dialog must be showing, and its text must name both the game user and the viewer.
        assertTrue(shown, MiroRoTVSDK.instance().lastDialog.isShowing() && shown.contains("Game user: u42\nViewer: viewer9"));
    }
}
