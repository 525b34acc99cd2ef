/*
 * Checks live streaming from start to stop under Robolectric. A game or host app starts an online
 * record and grants screen capture, then ScreenRecorderService pushes through RTMPDump to the push
 * url from the miroro stub. Tests check the room state, heartbeats and QoS reports, the floating
 * menu (privacy, camera, share, stop), the chat list and the custom-UI callbacks, microphone and
 * shared game audio, and the refusal of bad starts. device() sets up an AVC surface encoder, a
 * front camera and p2's room before each test. grant() stores the started service in a field that
 * endLive() destroys after each test.
 */
package tv.miroro.recordsdk.record;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Binder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.kascend.miroro.rtmpdump.RTMPDump;
import com.zenranex.nativehalf.GameNative;
import com.zenranex.sdk.GameSDK;
import com.zenranex.tcg.TCG;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import stubserver.MiroRoServer;
import testsupport.Harness;
import tv.miroro.recordsdk.AudioRecordHelper;
import tv.miroro.recordsdk.CustomUIOpHelper;
import tv.miroro.recordsdk.MiroRoRecConfig;
import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.OnlineChatCallback;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.api.ChatMsgManager;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.datastruct.ShareInfo;
import tv.miroro.recordsdk.utils.AppPrefs;

/**
 * Installs DeviceCodec as the MediaCodec shadow for every test in this class.
 */
@Config(shadows = LiveStreamTest.DeviceCodec.class)
public class LiveStreamTest extends Harness {
    /** AudioSpecificConfig of AAC-LC, 44.1 kHz, mono. */
    static final byte[] ASC = {0x12, 0x08};

    /** A device's AAC encoder: its first output is the codec config, as real encoders give it. */
    @Implements(MediaCodec.class)
    public static class DeviceCodec extends ShadowMediaCodec {
        /**
         * Set per shadow, and so per MediaCodec instance: each AAC encoder sends the config once
         * and then passes its outputs on unchanged.
         */
        private boolean configSent;

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Dequeues through Robolectric's shadow first. Only the first filled output of an AAC
            // codec is rewritten: its buffer holds ASC and its info is flagged
            // BUFFER_FLAG_CODEC_CONFIG. Video codecs are untouched, and the first RTMP packet
            // asserted in the tests is this config.
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && !configSent
                    && MediaFormat.MIMETYPE_AUDIO_AAC.equals(getOutputFormat().getString(MediaFormat.KEY_MIME))) {
                configSent = true;
                ByteBuffer out = getBuffer(false, index);
                // clear, put and flip leave position 0 and limit ASC.length, which matches the
                // offset and size set in info below; the presentation time is kept.
                out.clear();
                out.put(ASC).flip();
                info.set(0, ASC.length, info.presentationTimeUs, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            return index;
        }
    }

    /**
     * Synchronized because the status callbacks come from other threads while waitFor polls the
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Records each callback as one string; a failure records "onFailure:" followed by the reason,
     * and tests look for these exact strings.
     */
    private final OnlineStatusCallback status = new OnlineStatusCallback() {
        public void onSuccess() {
            events.add("onSuccess");
        }

        public void onFailure(String reason) {
            events.add("onFailure:" + reason);
        }

        public void offline() {
            events.add("offline");
        }
    };
    /**
     * Set by grant() to the service started by the capture grant; endLive() destroys it.
     */
    private ServiceController<ScreenRecorderService> service;
    private Activity host;
    private MiroRoServer.Room room;

    @Before
    public void device() {
        // An AVC encoder that takes surface input lets the video path find an encoder;
        // aStreamThatEndsByAnErrorEndsItsSenders resets the list to take it away.
        MediaFormat avc = new MediaFormat();
        avc.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces the front, and the face button test expects camera 0 to be the last one
        // opened.
        ShadowCamera.addCameraInfo(0, front);
        room = miroro.addUser("p2", "p2").room;
        // The online count of 7 shows in the chat count text and in onPerNum as "online 7".
        room.onlineCount = 7;
    }

    /** As the game does it: TCG, then GameSDK's call, the capture grant and the service it asked for. */
    private ActivityController<TCG> gameGoesLive() throws Exception {
        ActivityController<TCG> game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        // Starts for p1 with the title "Evening duel", which gameStreams... later reads back as
        // the room's liveTitle.
        GameSDK.cstvStartOnlineRecord("p1", "Ann", "tcg", "Evening duel", 1);
        grant(game.get());
        return game;
    }

    /** An app with its own configuration drives MiroRoRecord itself. */
    private void init(MiroRoRecConfig.Builder config) {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Every builder passed in gets the same app key and secret added.
        MiroRoRecord.instance().initialize(host.getApplication(),
                config.configAppKey("key").configAppSecret("secret").build());
        idle();
    }

    private void appGoesLive() throws Exception {
        // Streams for p2, who has the room made in device(), in portrait HD with the status
        // callback. The method returns only after onSuccess.
        MiroRoRecord.instance().startOnlineRecord(host, player(), "tcg", "Solo", MiroRoRecord.ORIENTATION_PORTRAIT,
                MiroRoRecord.RESOLUTION_HD, status);
        grant(host);
        waitFor(() -> events.contains("onSuccess"));
    }

    private static GameUserInfo player() {
        GameUserInfo user = new GameUserInfo();
        user.mGameUid = "p2";
        return user;
    }

    private void grant(Activity activity) throws Exception {
        // Waits for the capture request, then consumes it so that later starts can be checked the
        // same way.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(64785, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A Binder under the media projection extra acts as the granted capture token.
        Intent grant = new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        // A TCG gets the result through its own onActivityResult; any other host hands it straight
        // to MiroRoRecord, as an app would.
        if (activity instanceof TCG) {
            shadowOf(activity).callOnActivityResult(64785, Activity.RESULT_OK, grant);
        } else {
            MiroRoRecord.instance().onActivityForResult(64785, Activity.RESULT_OK, grant);
        }
        // Robolectric records started services without running them, so the service is built from
        // the recorded intent and started by hand.
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(ScreenRecorderService.class.getName(), start.getComponent().getClassName());
        service = Robolectric.buildService(ScreenRecorderService.class, start).create().startCommand(0, 1);
    }

    private static RTMPDump lastDump() {
        // The newest connection; at least one must exist, or index -1 throws.
        return RTMPDump.connections.get(RTMPDump.connections.size() - 1);
    }

    private static boolean sent(String action) {
        // Looks at every broadcast sent since the test began, so a match may come from any earlier
        // step.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The shown view with this id in any window the SDK put on the screen. */
    private static View find(int id) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View found = v.findViewById(id);
            // Views that are attached but hidden are skipped; when nothing is shown the result is
            // null and text() would throw.
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    private static String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private static void later(long ms) {
        // Moves the main looper's clock forward and runs the delayed posts that fall due, with no
        // real waiting; 30000 brings on the next heartbeat and QoS report.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static ScreenRecorder pipeline() throws Exception {
        // Reads ScreenRecorder's static instance field, which may be null when no recording runs.
        Field f = ScreenRecorder.class.getDeclaredField("instance");
        f.setAccessible(true);
        return (ScreenRecorder) f.get(null);
    }

    private void openMenu() {
        ((View) find(R.id.csrec_floating_icon).getParent()).performClick();
    }

    private void reportServiceRunning() {
        // Makes ActivityManager list ScreenRecorderService as running; with it listed, a new start
        // is refused and ui.stopRecord proceeds.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(host, ScreenRecorderService.class);
        shadowOf((ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    /** Every row of the chat list, as its adapter binds it. */
    private static List<String> rows() {
        RecyclerView list = (RecyclerView) find(R.id.csrec_chat_msg_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder that is bound from the adapter's data, so the text
            // does not depend on what is laid out on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.csrec_msg_owner_msg_content)).getText().toString());
        }
        return rows;
    }

    /** Ends what a test left live and lets replies still on their way arrive before the next test. */
    @After
    public void endLive() throws Exception {
        if (service != null) {
            service.destroy();
        }
        // About 200 ms of sleeps and idles lets replies still in flight be handled. Calling
        // stopPolling after each idle stops again any poll those replies restarted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            idle();
            ChatMsgManager.getInstance().stopPolling();
        }
    }

    @Test
    public void gameStreamsLiveReportsAndStopsFromTheFloatingMenu() throws Exception {
        ActivityController<TCG> game = gameGoesLive();
        // GameNative records each callback to the game as a string; code 0 carries onSuccess.
        waitFor(() -> GameNative.calls.contains("cstvStartOnlineRecordCallBack|0|onSuccess"));
        assertTrue(sent("online_live_start"));
        // The connecting dialog has left the window manager, not merely hidden.
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            assertNull(v.findViewById(R.id.csrec_loading_tip));
        }
        MiroRoServer.Room live = miroro.users.get("p1").room;
        // The stub gives p1 an access token equal to its uid.
        assertEquals("p1", miroro.users.get("p1").accessToken);
        assertTrue(live.online);
        assertEquals("Evening duel", live.liveTitle);
        assertEquals(AppPrefs.getInstance().getLiveGameName(), live.gameName);
        assertEquals(0, live.style);
        RTMPDump dump = lastDump();
        assertEquals(live.pushUrl, dump.url);
        // Waits for more than two audio packets and the first heartbeat before checking the packet
        // order.
        waitFor(() -> dump.audioCount > 2 && live.heartbeats == 1);
        assertTrue(dump.packets.get(0).header);
        assertArrayEquals(ASC, dump.packets.get(0).data);
        // So far exactly one header has been sent and no video packets.
        assertEquals(1, dump.headerCount);
        assertEquals(0, dump.videoCount);
        assertTrue(Long.parseLong(live.lastHeartbeat) > 0);

        // Thirty seconds on the looper clock bring the first QoS report with the room id, the live
        // source id, the push IP and a bitrate of 1000000.
        later(30000);
        waitFor(() -> miroro.qosReports.size() == 1);
        assertEquals(String.valueOf(live.id), miroro.qosReports.get(0).get("roomId"));
        assertEquals(String.valueOf(live.liveSourceId), miroro.qosReports.get(0).get("liveSourceId"));
        assertEquals("127.0.0.1", miroro.qosReports.get(0).get("pushIP"));
        assertEquals("1000000", miroro.qosReports.get(0).get("bitrate"));
        later(30000);
        waitFor(() -> live.heartbeats == 2);

        // Pausing the game sets a foreground bitmap on the pipeline and removes the floating icon;
        // resuming restores the icon, clears the bitmap and leaves the privacy overlay off.
        game.pause();
        waitFor(() -> pipeline().hasForegroundBitmap());
        assertNull(find(R.id.csrec_floating_icon));
        game.resume();
        waitFor(() -> find(R.id.csrec_floating_icon) != null);
        assertFalse(ScreenRecorder.overlayEnabled);
        assertFalse(pipeline().hasForegroundBitmap());

        openMenu();
        // The default config has share off, so the menu shows no share button.
        assertNull(find(R.id.csrec_share_btn));
        TextView duration = (TextView) find(R.id.csrec_tv_recording_duration);
        find(R.id.csrec_btn_stop_recording).performClick();
        waitFor(() -> GameNative.calls.contains("cstvStartOnlineRecordCallBack|2|offline"));
        // The text is cleared and two seconds pass, so any duration timer still running after the
        // stop would have rewritten it.
        duration.setText("");
        later(2000);
        assertEquals("", duration.getText().toString());
        // Stopping removes every chat message listener.
        assertTrue(ChatMsgManager.getInstance().msgListeners.isEmpty());
        assertFalse(live.online);
        assertTrue(sent("offline_action"));
        assertTrue(dump.closed);
        assertNull(find(R.id.csrec_floating_icon));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedPushUrlOrOnlineStepFailsTheStart() throws Exception {
        // The refusal of the push url with code 701 carries the reason "room is banned".
        miroro.refuse("api/live-room/get-rookie-push-url.htm", 701, "room is banned");
        // The connection count before the start shows that a refused push url opens no RTMP
        // connection.
        int connections = RTMPDump.connections.size();
        TCG game = gameGoesLive().get();
        waitFor(() -> GameNative.calls.contains("cstvStartOnlineRecordCallBack|1|room is banned"));
        assertTrue(sent("request_error"));
        assertTrue(text(R.id.csrec_dialog_content).endsWith("room is banned"));
        find(R.id.csrec_dialog_positive_btn).performClick();
        assertEquals(connections, RTMPDump.connections.size());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        // A reply without the push url fails the start too.
        miroro.refuse("api/live-room/get-rookie-push-url.htm", 0, "no url");
        GameSDK.cstvStartOnlineRecord("p1", "Ann", "tcg", "Evening duel", 1);
        grant(game);
        // A refusal with code 0 sends the generic connect-error string to the game, not the stub's
        // "no url" reason.
        String connectError = game.getString(R.string.csrec_connect_error_try);
        waitFor(() -> GameNative.calls.contains("cstvStartOnlineRecordCallBack|1|" + connectError));
        find(R.id.csrec_dialog_positive_btn).performClick();
        service.destroy();

        miroro.allow("api/live-room/get-rookie-push-url.htm");
        // Here the push url succeeds and only the online step fails. The connection already opened
        // is closed, the room stays offline, and onSuccess never reaches the game.
        miroro.refuse("api/live-room/online.htm", 500, "server busy");
        GameSDK.cstvStartOnlineRecord("p1", "Ann", "tcg", "Evening duel", 1);
        grant(game);
        waitFor(() -> GameNative.calls.contains("cstvStartOnlineRecordCallBack|1|server busy"));
        miroro.allow("api/live-room/online.htm");
        assertTrue(text(R.id.csrec_dialog_content).endsWith("server busy"));
        find(R.id.csrec_dialog_positive_btn).performClick();
        assertFalse(miroro.users.get("p1").room.online);
        assertTrue(lastDump().closed);
        assertNull(find(R.id.csrec_floating_icon));
        assertFalse(GameNative.calls.contains("cstvStartOnlineRecordCallBack|0|onSuccess"));
    }

    @Test
    public void floatingMenuTogglesPrivacyShowsTheFaceAndShares() throws Exception {
        List<ShareInfo> shares = new ArrayList<>();
        // Share is on, so the menu shows the share button.
        init(new MiroRoRecConfig.Builder().configEnableShare(true));
        MiroRoRecord.instance().setShareCallback(shares::add);
        room.announcement = "come watch";
        appGoesLive();
        openMenu();
        find(R.id.csrec_cb_privacy_toggle).performClick();
        // Privacy on puts a foreground bitmap on the pipeline and sets overlayEnabled; a second
        // click clears both.
        waitFor(() -> pipeline().hasForegroundBitmap());
        assertTrue(ScreenRecorder.overlayEnabled);
        Thread.sleep(1000);
        find(R.id.csrec_cb_privacy_toggle).performClick();
        waitFor(() -> !ScreenRecorder.overlayEnabled);
        assertFalse(pipeline().hasForegroundBitmap());

        find(R.id.csrec_show_face_btn).performClick();
        // The face button opens camera 0, the front camera from device(), and shows a texture view
        // that the next click removes.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(find(R.id.csrec_cameraOnTexture_surfaceView) != null);
        later(200);
        find(R.id.csrec_show_face_btn).performClick();
        assertNull(find(R.id.csrec_cameraOnTexture_surfaceView));

        Thread.sleep(1000);
        find(R.id.csrec_share_btn).performClick();
        waitFor(() -> shares.size() == 1);
        // With share/info answering, the title is p2's name, the content is the room announcement
        // and the url is the room url ending in "room/<id>".
        assertEquals("p2", shares.get(0).mTitle);
        assertEquals("come watch", shares.get(0).mContent);
        assertEquals(AppPrefs.getInstance().getRoomUrl(), shares.get(0).mShareUrl);
        assertTrue(shares.get(0).mShareUrl.endsWith("room/" + room.id));
        // With share/info failing, the share falls back to the title and content strings, and the
        // content is the content string followed by the room url.
        miroro.refuse("api/share/info.htm", 500, "down");
        Thread.sleep(1000);
        openMenu();
        find(R.id.csrec_share_btn).performClick();
        waitFor(() -> shares.size() == 2);
        miroro.allow("api/share/info.htm");
        assertEquals(host.getString(R.string.csrec_str_ssdk_share_title), shares.get(1).mTitle);
        assertEquals(host.getString(R.string.csrec_str_ssdk_share_content) + shares.get(0).mShareUrl, shares.get(1).mContent);
        // A refusal with code 0 also gives the fallback, so the content matches the previous
        // share.
        miroro.refuse("api/share/info.htm", 0, "no share info");
        Thread.sleep(1000);
        openMenu();
        find(R.id.csrec_share_btn).performClick();
        waitFor(() -> shares.size() == 3);
        miroro.allow("api/share/info.htm");
        assertEquals(shares.get(1).mContent, shares.get(2).mContent);
    }

    @Test
    public void floatingChatRoomShowsMessagesByTypeSendsCountsAndKeepsTheLatestHundred() throws Exception {
        MiroRoServer.User fan = miroro.addUser("fan", "Bob");
        // Three messages of types 1, 2 and 4 and one gift. Types 1 and the gift show the sender's
        // name, type 2 is bound with two leading spaces, and type 4 shows the bare text.
        miroro.addMessage(room.id, 1, "nice play", fan);
        miroro.addGift(room.id, fan, 9, "rose", "", 5);
        miroro.addMessage(room.id, 2, "welcome all", null);
        miroro.addMessage(room.id, 4, "be kind", null);
        init(new MiroRoRecConfig.Builder());
        appGoesLive();
        // The count label is the string resource formatted with the online count "7".
        String count = host.getString(R.string.csrec_current_person_num, "7");
        // The recent-message line shows the newest message, "be kind".
        waitFor(() -> "be kind".equals(text(R.id.csrec_recent_msg_tv)) && count.equals(text(R.id.csrec_close_open_msg_list_btn)));
        find(R.id.csrec_close_open_msg_list_btn).performClick();
        assertEquals(java.util.Arrays.asList("Bob nice play", "Bob rose", "  welcome all", "be kind"), rows());

        ((TextView) find(R.id.csrec_edit_msg)).setText("gg");
        find(R.id.csrec_send_msg_btn).performClick();
        // The sent message reaches the stub as the fifth message, under p2's openUid.
        waitFor(() -> miroro.messages(room.id).size() == 5);
        assertEquals("gg", miroro.messages(room.id).get(4).content);
        assertEquals("p2", miroro.messages(room.id).get(4).user.openUid);
        ((TextView) find(R.id.csrec_edit_msg)).setText("gg");
        find(R.id.csrec_send_msg_btn).performClick();
        // Sending the same text again only shows a toast; the stub still holds five messages,
        // which is why the count below is 101 and not 102.
        assertEquals(host.getString(R.string.csrec_forbid_send_same_msg), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 96; i++) {
            miroro.addMessage(room.id, 1, "m" + i, fan);
        }
        later(1000);
        // There are now 101 messages, but the list keeps the latest 100: "Bob nice play" drops
        // off, row 0 is "Bob rose", row 3 is "gg" and row 99 is "Bob m95".
        waitFor(() -> rows().size() == 100 && "Bob m95".equals(rows().get(99)));
        assertEquals(101, miroro.messages(room.id).size());
        assertEquals("Bob rose", rows().get(0));
        assertEquals("gg", rows().get(3));
        for (int i = 0; i < 3; i++) {
            miroro.addMessage(room.id, 1, "n" + i, fan);
        }
        later(1000);
        waitFor(() -> rows().get(99).equals("Bob n2"));
        // Three more messages push out rose, welcome and be kind, so the list starts with "gg" and
        // then "Bob m0", and it ends with "Bob n2".
        assertEquals(java.util.Arrays.asList("gg", "Bob m0"), rows().subList(0, 2));
    }

    @Test
    public void aGiftIconLoadedLateGoesOnlyToTheRowStillShowingThatGift() throws Exception {
        MiroRoServer.User fan = miroro.addUser("fan", "Bob");
        String rose = "drawable://" + R.drawable.csrec_confirm_hook;
        String lily = "drawable://" + R.drawable.csrec_float_default_broadcast_icon;
        miroro.addGift(room.id, fan, 9, "rose", rose, 5);
        miroro.addGift(room.id, fan, 10, "lily", lily, 5);
        init(new MiroRoRecConfig.Builder());
        appGoesLive();
        // The lily's icon is cached first, so only the rose's load can arrive late.
        waitFor(() -> ChatMsgManager.getInstance().getBitmap(lily) != null);
        // The list scrolls: the row that began loading the rose's icon is rebound to the lily.
        RecyclerView list = (RecyclerView) find(R.id.csrec_recent_msg_tv).getRootView().findViewById(R.id.csrec_chat_msg_list);
        // Gift rows are created here with view type 3.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 3);
        list.getAdapter().bindViewHolder(holder, 0);
        list.getAdapter().bindViewHolder(holder, 1);
        waitFor(() -> ChatMsgManager.getInstance().getBitmap(rose) != null);
        // After the rose's icon arrives, the reused holder still shows the lily row it was last
        // bound to.
        assertEquals("Bob lily ", ((TextView) holder.itemView.findViewById(R.id.csrec_msg_owner_msg_content)).getText().toString());
    }

    @Test
    public void aGiftSentAgainCountsOnceAndAStopDuringAReplyHolds() throws Exception {
        MiroRoServer.User fan = miroro.addUser("fan", "Bob");
        MiroRoServer.ChatMessage rose = miroro.addGift(room.id, fan, 9, "rose", "", 5);
        // Last in the first batch but older than the gift: the next batch starts before the gift
        // and sends it again.
        miroro.addMessage(room.id, 1, "hi", fan).id = rose.id - 1;
        // With the default UI off, chat reaches the test only through the callbacks set below.
        init(new MiroRoRecConfig.Builder().configDefaultUI(false));
        appGoesLive();
        List<Integer> totals = new ArrayList<>();
        // Records the total of each gift reported to the listeners.
        ChatMsgManager.getInstance().giftListeners.add((total, info) -> totals.add(total));
        List<String> batches = new ArrayList<>();
        MiroRoRecord.instance().getCustomUIOpHelper().setChatCallback(new OnlineChatCallback() {
            public void onNewMsg(String msg) {
                batches.add(msg);
                // The chat is stopped while the second batch's reply is being handled.
                if (batches.size() == 2) {
                    ChatMsgManager.getInstance().stopPolling();
                }
            }

            public void onPerNum(int num) {
            }
        });
        waitFor(() -> batches.size() == 1);
        later(1000);
        waitFor(() -> batches.size() == 2);
        // The second batch holds the rose gift again, but its total of 5 is reported only once.
        assertTrue(batches.get(1).contains("\"id\":" + rose.id));
        assertEquals(List.of(5), totals);
        // Five seconds on the looper clock and a real pause give any further poll time to run;
        // only two chat/get requests for this room show that stopping during the reply ended
        // polling.
        later(5000);
        Thread.sleep(200);
        idle();
        assertEquals(2, miroro.requests("chat/get.htm").stream()
                .filter(r -> String.valueOf(room.id).equals(r.params.get("roomId"))).count());
    }

    @Test
    public void ownUiDrivesChatPrivacyCameraAndStopThroughCustomUIOpHelper() throws Exception {
        miroro.addMessage(room.id, 2, "welcome all", null);
        init(new MiroRoRecConfig.Builder().configDefaultUI(false));
        appGoesLive();
        // With the default UI off, no floating icon is shown.
        assertNull(find(R.id.csrec_floating_icon));
        CustomUIOpHelper ui = MiroRoRecord.instance().getCustomUIOpHelper();
        assertEquals(room.id, ui.getRoomId());
        List<String> chat = Collections.synchronizedList(new ArrayList<String>());
        ui.setChatCallback(new OnlineChatCallback() {
            public void onNewMsg(String msg) {
                chat.add(msg);
            }

            public void onPerNum(int num) {
                chat.add("online " + num);
            }
        });
        // The online count and the first message batch come in no fixed order, so the count is
        // removed by value.
        waitFor(() -> chat.size() == 2);
        assertTrue(chat.remove("online 7"));
        assertTrue(chat.get(0).contains("\"content\":\"welcome all\""));
        ui.sendChatMsg("hi all");
        waitFor(() -> miroro.messages(room.id).size() == 2);
        assertEquals("hi all", miroro.messages(room.id).get(1).content);

        ui.setPrivacy(true);
        waitFor(() -> pipeline().hasForegroundBitmap());
        ui.setPrivacy(false);
        waitFor(() -> !pipeline().hasForegroundBitmap());
        // Each toggleCamera call posts its work, so idle() runs it before the texture view is
        // checked.
        ui.toggleCamera(host, true);
        idle();
        assertTrue(find(R.id.csrec_cameraOnTexture_surfaceView) != null);
        ui.toggleCamera(host, false);
        idle();
        assertNull(find(R.id.csrec_cameraOnTexture_surfaceView));

        // stopRecord acts only while the service is listed as running.
        reportServiceRunning();
        ui.stopRecord(host);
        waitFor(() -> events.contains("offline"));
        assertFalse(room.online);
        assertTrue(sent("offline_action"));
    }

    @Test
    public void microphoneReadErrorsLeaveTheStreamItsSound() throws Exception {
        // As many failed reads as the encoder has input buffers (ten here), then one from a lost microphone.
        int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Reads 0 to 9 return ERROR_INVALID_OPERATION, read 10 returns ERROR_DEAD_OBJECT,
                // and every later read fills the requested size. The test passes once more than
                // two audio packets are sent after those errors.
                int n = reads[0]++;
                return n < 10 ? AudioRecord.ERROR_INVALID_OPERATION : n == 10 ? AudioRecord.ERROR_DEAD_OBJECT : size;
            }
        });
        try {
            init(new MiroRoRecConfig.Builder().configDefaultUI(false));
            appGoesLive();
            RTMPDump dump = lastDump();
            waitFor(() -> dump.audioCount > 2);
        } finally {
            // Clearing the source keeps the failing reads out of the tests that follow.
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void aStreamThatEndsByAnErrorEndsItsSenders() throws Exception {
        // No video encoder on the device: the recording run fails as it starts.
        ShadowMediaCodecList.reset();
        init(new MiroRoRecConfig.Builder().configDefaultUI(false));
        appGoesLive();
        // The service's "pipeline" field holds the ScreenRecorder thread; each join waits at most
        // five seconds.
        ScreenRecorder recorder = ReflectionHelpers.getField(service.get(), "pipeline");
        recorder.join(5000);
        assertTrue(lastDump().closed);
        // Both sender threads must have ended once the recording run has failed.
        for (String sender : new String[]{"audioThread", "videoThread"}) {
            Thread thread = ReflectionHelpers.getField(recorder, sender);
            thread.join(5000);
            assertFalse(sender, thread.isAlive());
        }
    }

    @Test
    public void sharedGameAudioBecomesTheStreamsAudio() throws Exception {
        init(new MiroRoRecConfig.Builder().configAudioShare(true).configDefaultUI(false));
        AudioRecordHelper audio = MiroRoRecord.instance().getAudioRecordHelper();
        // The shared audio is set to 44100 Hz, mono, 16-bit.
        audio.setAudioParam(44100, AudioRecordHelper.CHANNEL_IN_MONO, AudioRecordHelper.ENCODING_PCM_16BIT);
        appGoesLive();
        RTMPDump dump = lastDump();
        waitFor(() -> dump.headerCount == 1);
        // Values cycle from 1 to 100: i = 0 gives 1, i = 99 gives 100 and i = 100 gives 1 again,
        // so no byte is zero.
        byte[] pcm = new byte[1024];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i % 100 + 1);
        }
        audio.onRecording(pcm, 0, pcm.length);
        // With the 2-byte config first, the wait ends at 1026 bytes sent.
        waitFor(() -> dump.bytesSent == ASC.length + pcm.length);
        java.io.ByteArrayOutputStream streamed = new java.io.ByteArrayOutputStream();
        // The packets after the config header, joined in order, equal the PCM bytes that were
        // given.
        for (RTMPDump.Packet p : dump.packets.subList(1, dump.packets.size())) {
            streamed.write(p.data);
        }
        assertArrayEquals(pcm, streamed.toByteArray());
    }

    @Test
    public void sharedGameAudioOverflowDropsOnlyTheOldestBytes() {
        init(new MiroRoRecConfig.Builder().configAudioShare(true).configDefaultUI(false));
        AudioRecordHelper audio = MiroRoRecord.instance().getAudioRecordHelper();
        // 50 Hz mono 16-bit: a pool of ten seconds is 1000 bytes.
        audio.setAudioParam(50, AudioRecordHelper.CHANNEL_IN_MONO, AudioRecordHelper.ENCODING_PCM_16BIT);
        byte[] first = new byte[800];
        byte[] second = new byte[300];
        for (int i = 0; i < first.length; i++) {
            first[i] = (byte) (i % 100 + 1);
        }
        Arrays.fill(second, (byte) -1);
        // 800 plus 300 is 1100 bytes in a pool of 1000, so 100 bytes must go.
        audio.onRecording(first, 0, first.length);
        audio.onRecording(second, 0, second.length);
        ByteBuffer out = ByteBuffer.allocate(1000);
        // A read returns the full pool: first[100..799], which is 700 bytes, and then all 300
        // bytes of second. Only the oldest 100 bytes were dropped.
        assertEquals(1000, audio.read(out, 1000));
        byte[] expected = new byte[1000];
        System.arraycopy(first, 100, expected, 0, 700);
        System.arraycopy(second, 0, expected, 700, 300);
        assertArrayEquals(expected, out.array());
    }

    @Test
    public void startRefusesBadSettingsARunningRecorderAndNoPlayer() throws Exception {
        init(new MiroRoRecConfig.Builder());
        MiroRoRecord record = MiroRoRecord.instance();
        // Orientation 5 and resolution 7 are each rejected. The exception is raised while idle()
        // runs the posted start, not by the call itself.
        for (int[] bad : new int[][]{{5, MiroRoRecord.RESOLUTION_SD}, {MiroRoRecord.ORIENTATION_PORTRAIT, 7}}) {
            record.startOnlineRecord(host, player(), "tcg", "Solo", bad[0], bad[1], status);
            try {
                idle();
                org.junit.Assert.fail();
            } catch (IllegalStateException expected) {
                assertTrue(expected.getMessage().startsWith("you must use correct"));
            }
        }
        // A GameUserInfo without mGameUid gets the not_set_gameid toast, even though 0 and 0 are
        // accepted settings.
        record.startOnlineRecord(host, new GameUserInfo(), "tcg", "Solo", 0, 0, status);
        idle();
        assertEquals(host.getString(R.string.csrec_tip_not_set_gameid), ShadowToast.getTextOfLatestToast());
        reportServiceRunning();
        // With the service listed as running, the start is refused with a toast, no capture
        // request is made and the status callback is never called.
        record.startOnlineRecord(host, player(), "tcg", "Solo", 0, 0, status);
        idle();
        assertEquals(host.getString(R.string.csrec_recorder_is_running), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(events.isEmpty());
    }
}
