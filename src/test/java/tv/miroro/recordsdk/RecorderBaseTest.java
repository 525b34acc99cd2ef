/*
 * Exercises MiroRoRecord's initialization, and what is built on it, against the harness's stub
 * servers. The bootstrap reads the server hosts and opens caches, and the parser and .so update
 * queries run, with a newer .so downloaded when offered. Further tests cover the argument checks
 * on initialize, login and profile failures, the phone-binding web page that leads to the video
 * manager, and the background listeners. Most checks read the requests the stub server logged, so
 * initialize clears that log, and the helpers wait for a matching request, because the SDK sends
 * its requests from other threads.
 */
package tv.miroro.recordsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.kascend.miroro.jni.ParserJni;
import com.zenranex.tcg.TCG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.MiroRoServer;
import testsupport.Harness;
import tv.miroro.recordsdk.api.ApiCallback;
import tv.miroro.recordsdk.api.ApiConfig;
import tv.miroro.recordsdk.api.ApiRepository;
import tv.miroro.recordsdk.api.RecordApi;
import tv.miroro.recordsdk.c.FuncSoManager;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.RecordCallback;
import tv.miroro.recordsdk.ui.WebViewActivity;
import tv.miroro.recordsdk.ui.recordlauncher.VideoEditActivity;
import tv.miroro.recordsdk.ui.viedomanager.VideoManagerActivity;
import tv.miroro.recordsdk.utils.AppPrefs;

public class RecorderBaseTest extends Harness {
    private final Application app = RuntimeEnvironment.getApplication();

    private void initialize() {
        // Clearing the log lets query and logins see only what this initialization and the test
        // send.
        miroro.requests.clear();
        MiroRoRecord.instance().initialize(app,
                new MiroRoRecConfig.Builder().configAppKey("key").configAppSecret("secret").build());
        idle();
    }

    private static GameUserInfo user(String uid) {
        GameUserInfo info = new GameUserInfo();
        info.mGameUid = uid;
        return info;
    }

    private static MiroRoServer.Request query(String pkg, String version) throws Exception {
        MiroRoServer.Request[] found = new MiroRoServer.Request[1];
        waitFor(() -> {
            // Both pkg and version must match; the last matching request is the one kept.
            for (MiroRoServer.Request r : miroro.requests("api/update/query.htm")) {
                if (pkg.equals(r.params.get("pkg")) && version.equals(r.params.get("version"))) {
                    found[0] = r;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static int logins(String uid) {
        int n = 0;
        for (MiroRoServer.Request r : miroro.requests("xapi/open-login.htm")) {
            // Counts only logins carrying this open uid.
            n += uid.equals(r.params.get("openUid")) ? 1 : 0;
        }
        return n;
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = app.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void initializeRunsTheWholeBootstrap() throws Exception {
        initialize();
        assertEquals(app, SdkBootstrap.app);
        String host = "127.0.0.1:" + miroro.port();
        // The API and chat paths use the first two hosts of exampleapp.kas and the upload host the
        // third, as the harness writes them.
        assertEquals("http://" + host + "/jellyfish-server/", ApiConfig.apiBaseUrl);
        assertEquals("http://" + host + "/jellyfish-chatroom/", ApiConfig.chatBaseUrl);
        assertEquals("127.0.0.1:" + qiniu.port(), ApiConfig.uploadHost);
        // A journal file under cache/bitmap shows that the bitmap disk cache was opened.
        assertTrue(new File(app.getCacheDir(), "bitmap/journal").exists());
        // ParserManager asks for a newer parser patch (it has none), FuncSoManager for a newer .so
        // with the version of the library it copied from the assets and loaded.
        assertTrue(query("com.kascend.newbee", "0").params.containsKey("sign"));
        // Version 1 is the .so copied from the assets: the file matches the asset byte for byte,
        // and both the loaded library and the prefs report 1.
        query("funcso", "1");
        assertArrayEquals(asset("libcsfun.so"), Files.readAllBytes(new File(FuncSoManager.soPath).toPath()));
        assertEquals(1, ParserJni.getVersion());
        assertEquals(1, new AppPrefs().getFuncsVersion());
    }

    @Test
    public void aNewerSoOnTheServerIsDownloaded() throws Exception {
        newerSoIsDownloaded(false);
    }

    @Test
    public void aNewerSoSentWithNoLengthIsDownloaded() throws Exception {
        newerSoIsDownloaded(true);
    }

    private void newerSoIsDownloaded(boolean chunked) throws Exception {
        byte[] newer = "csfun version 2".getBytes("UTF-8");
        // The stub offers version 2; with chunked it is sent without a length, the case of the
        // second test.
        miroro.putPackage("funcso", 2, newer);
        miroro.packages.get("funcso").chunked = chunked;
        try {
            initialize();
            query("funcso", "1");
            // Once the file is in place the stored version is cleared: the next start reads the new one.
            waitFor(() -> miroro.requests("api/update/file/funcso").size() > 0 && new AppPrefs().getFuncsVersion() == 0);
            File so = new File(FuncSoManager.soPath);
            assertArrayEquals(newer, Files.readAllBytes(so.toPath()));
            // The downloaded file is removed, and the finally block withdraws the package, so
            // neither is left for later tests.
            so.delete();
        } finally {
            miroro.packages.remove("funcso");
        }
    }

    @Test
    public void initializeRefusesMissingKeysAndASecondCall() {
        // An empty key, an empty secret and a null key must each throw IllegalStateException, and
        // so must a second successful initialize.
        for (String[] keys : new String[][]{{"", "secret"}, {"key", ""}, {null, "secret"}}) {
            try {
                MiroRoRecord.instance().initialize(app, new MiroRoRecConfig.Builder()
                        .configAppKey(keys[0]).configAppSecret(keys[1]).build());
                fail("initialized with " + keys[0] + "/" + keys[1]);
            } catch (IllegalStateException expected) {
            }
        }
        initialize();
        try {
            initialize();
            fail("initialized twice");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void initializeTakesTheApplicationOfAnActivity() {
        // Given an activity, SdkBootstrap still keeps the application.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MiroRoRecord.instance().initialize(activity,
                new MiroRoRecConfig.Builder().configAppKey("key").configAppSecret("secret").build());
        idle();
        assertEquals(app, SdkBootstrap.app);
    }

    @Test
    public void getUserInfoLogsInOnceThenAnswersFromPrefs() throws Exception {
        MiroRoServer.User bob = miroro.addUser("u-bob", "Bob");
        bob.avatar = "http://img.example/bob.png";
        bob.gender = "1";
        initialize();
        List<CSUserInfo> got = new ArrayList<>();
        MiroRoRecord.instance().getUserInfo(user("u-bob"), got::add);
        waitFor(() -> got.size() == 1);
        CSUserInfo info = got.get(0);
        assertEquals("Bob", info.mNickName);
        assertEquals("http://img.example/bob.png", info.mAvatar);
        assertEquals("1", info.mGender);
        // The room URL is the API base on the stub host followed by room/ and the room id.
        assertEquals(bob.room.id, info.mRoomID);
        assertEquals("http://127.0.0.1:" + miroro.port() + "/jellyfish-server/room/" + bob.room.id, info.mRoomURL);
        // The last login for this uid is checked, and its _t parameter must not be "-1".
        MiroRoServer.Request login = miroro.requests("xapi/open-login.htm").get(logins("u-bob") - 1);
        assertNotEquals("-1", login.params.get("_t"));

        // After idle alone, with no wait, got holds two entries, the second the stored profile,
        // and no further login was sent for this uid.
        MiroRoRecord.instance().getUserInfo(user("u-bob"), got::add);
        MiroRoRecord.instance().getUserInfo(user(""), got::add);
        idle();
        assertEquals(2, got.size());
        assertEquals("Bob", got.get(1).mNickName);
        assertEquals(1, logins("u-bob"));
    }

    @Test
    public void profileFailuresReachTheCallback() throws Exception {
        initialize();
        List<String> failures = new ArrayList<>();
        ApiCallback<GameUserInfo> callback = new ApiCallback<GameUserInfo>() {
            @Override
            public void onSuccess(GameUserInfo data) {
                failures.add("success");
            }

            @Override
            public void onFailure(int errorCode, String message) {
                failures.add(errorCode + " " + message);
            }
        };
        // A login refused with status 500 passes the server's message to onFailure after the error
        // code.
        miroro.refuse("xapi/open-login.htm", 500, "service closed");
        try {
            ApiRepository.getInstance().requestUserProfile("u-err", "t", "", callback);
            waitFor(() -> failures.size() == 1);
        } finally {
            miroro.allow("xapi/open-login.htm");
        }
        assertTrue(failures.get(0), failures.get(0).endsWith(" service closed"));
        String connectError = "-1 " + app.getString(R.string.csrec_connect_error_try);

        // A login reply without its user, and a login that could not get the server time.
        miroro.refuse("xapi/open-login.htm", 0, "no user");
        try {
            ApiRepository.getInstance().requestUserProfile("u-err", "t", "", callback);
            waitFor(() -> failures.size() == 2);
        } finally {
            miroro.allow("xapi/open-login.htm");
        }
        miroro.refuse("api/timestamp/get.htm", 503, "down");
        try {
            ApiRepository.getInstance().requestUserProfile("u-err", "t", "", callback);
            waitFor(() -> failures.size() == 3);
        } finally {
            miroro.allow("api/timestamp/get.htm");
        }
        assertEquals(List.of(connectError, connectError), failures.subList(1, 3));

        // Binding port 0 and closing the socket gives a port with nothing listening;
        // exampleapp.kas is pointed there and reread, so the request cannot connect and reports
        // the same connect error.
        int dead;
        try (ServerSocket s = new ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        File kas = new File(Environment.getExternalStorageDirectory(), "examplecorp/exampleapp.kas");
        try (FileOutputStream out = new FileOutputStream(kas)) {
            out.write(("127.0.0.1:" + dead + "\r\n127.0.0.1:" + dead).getBytes("UTF-8"));
        }
        RecordApi.initServerUrls();
        ApiRepository.getInstance().requestUserProfile("u-err", "t", "", callback);
        waitFor(() -> failures.size() == 4);
        assertEquals(connectError, failures.get(3));
    }

    @Test
    public void phoneBindingOpensTheVerifyPageThenTheVideoManager() throws Exception {
        MiroRoServer.User ann = miroro.addUser("u-ann", "Ann");
        // A user who must verify a phone number makes openVideoManager open WebViewActivity for a
        // result, on the verify URL built from that user's token.
        ann.forcePhoneNumVerified = 1;
        TCG game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        idle();
        GameUserInfo player = user("u-ann");
        MiroRoRecord.instance().openVideoManager(game, player, "tcg");
        ShadowActivity.IntentForResult[] page = new ShadowActivity.IntentForResult[1];
        waitFor(() -> (page[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
        assertEquals(64787, page[0].requestCode);
        assertEquals(WebViewActivity.class.getName(), page[0].intent.getComponent().getClassName());
        String verifyUrl = RecordApi.getInstance().buildVerifyUrl(ann.token, "u-ann", 0);
        assertEquals(verifyUrl, page[0].intent.getDataString());

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page[0].intent).setup().get();
        WebView view = web.findViewById(R.id.csrec_webview);
        assertEquals(verifyUrl, shadowOf(view).getLastLoadedUrl());
        // Links of the page stay in it; those to other sites, and inner pages of them, open outside, away from MiroRoJS.
        WebViewClient client = shadowOf(view).getWebViewClient();
        // A link on the same page stays in the WebView, another host goes out through ACTION_VIEW,
        // and an innerH5 switch to a foreign URL does the same.
        assertFalse(client.shouldOverrideUrlLoading(view, verifyUrl + "&step=2"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://elsewhere.example/login.html"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        web.switchView("innerH5", "{\"url\":\"http://elsewhere.example/terms.html\"}");
        assertEquals(Intent.ACTION_VIEW, shadowOf(web).getNextStartedActivity().getAction());
        // The page, once the phone number is sent, hands the bound login to MiroRoJS.
        String html;
        try (InputStream in = new URL(verifyUrl + "&phoneNum=13800000000&nickname=Annie").openStream()) {
            html = new String(in.readAllBytes(), "UTF-8");
        }
        // The page embeds the bound login after "var info = " (11 characters), followed by a call
        // to MiroRoJS.updateUserInfo; the JSON between is handed to the registered interface.
        String json = html.substring(html.indexOf("var info = ") + 11, html.indexOf(";\nMiroRoJS.updateUserInfo"));
        ((WebViewActivity) shadowOf(view).getJavascriptInterface("MiroRoJS")).updateUserInfo(json);
        // updateUserInfo finishes the page with RESULT_OK and the phone and nickname as extras,
        // and stores the nickname, token and room in AppPrefs.
        assertTrue(web.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(web).getResultCode());
        Intent result = shadowOf(web).getResultIntent();
        assertEquals("13800000000", result.getStringExtra("phoneNum"));
        assertEquals("Annie", result.getStringExtra("nickname"));
        assertEquals("Annie", AppPrefs.getInstance().getNickname());
        assertEquals(ann.token, AppPrefs.getInstance().getToken());
        assertEquals(ann.room.id, AppPrefs.getInstance().getRoomId());

        // Returning that result to the game opens VideoManagerActivity and copies the phone and
        // nickname into the GameUserInfo that was passed in.
        shadowOf(game).receiveResult(page[0].intent, Activity.RESULT_OK, result);
        assertEquals(VideoManagerActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertEquals("13800000000", player.phone);
        assertEquals("Annie", player.nickName);
    }

    @Test
    public void backgroundListenersHearTheAppLeaveAndReturn() throws Exception {
        ActivityController<TCG> game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        List<String> heard = new ArrayList<>();
        MiroRoRecord.instance().registerBackgroundListener(new RecordCallback() {
            @Override
            public void onStart() {
                heard.add("start");
            }

            @Override
            public void onStop() {
                heard.add("stop");
            }
        });
        // With no lifecycle callbacks registered, pausing and resuming the game notifies no one.
        game.pause().resume();
        assertTrue(heard.isEmpty());

        // Once SdkBootstrap registers its callbacks, the game's pause reports start and its resume
        // reports stop.
        SdkBootstrap.registerCallbacks();
        game.pause();
        assertEquals(List.of("start"), heard);
        game.resume();
        assertEquals(List.of("start", "stop"), heard);
        // Pausing the SDK's own VideoEditActivity adds nothing.
        Robolectric.buildActivity(VideoEditActivity.class).setup().pause();
        assertEquals(2, heard.size());

        // After unregistering, a pause no longer reaches the listener.
        SdkBootstrap.unregisterCallbacks();
        game.pause();
        assertEquals(2, heard.size());
    }
}
