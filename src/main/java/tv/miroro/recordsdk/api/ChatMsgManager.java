/*
 * Polls a chat room through RecordApi and passes the results to registered listeners and to one
 * OnlineChatCallback. A single Handler runs three timed request loops keyed by message what: 3
 * fetches chat messages, 4 fetches a count that perNumCallback reads, and 5 fetches a message
 * count. Replies to 3 and 4 schedule their next request only while msgPolling or perNumPolling is
 * set, while replies to 5 always schedule the next one. Each message reply refills allMsgs with
 * the latest batch, and dispatchMsgs merges that batch into recentMsgs and hands filtered views to
 * each MsgListListener. roomId is read from AppPrefs only in startMsgPolling, so sendMsg needs
 * polling to have started first.
 */
package tv.miroro.recordsdk.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.cr_wd.android.network.b;
import com.cr_wd.android.network.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.miroro.recordsdk.OnlineChatCallback;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.datastruct.ApiResponseInfo;
import tv.miroro.recordsdk.datastruct.ChatRoomMsg;
import tv.miroro.recordsdk.datastruct.MsgCountInfo;
import tv.miroro.recordsdk.datastruct.UserMsgInfo;
import tv.miroro.recordsdk.utils.AgentUtils;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.DebugLogger;

public final class ChatMsgManager {
    private static final String TAG = ChatMsgManager.class.getSimpleName();
    private static ChatMsgManager instance = null;

    /**
     * Holds only the latest batch after per-batch id deduplication, and is cleared at the start of
     * each reply with code 0.
     */
    public ArrayList<UserMsgInfo> allMsgs = null;
    /**
     * A rolling window of merged batches, unique by id, cut to the newest 100 whenever a merge
     * brings a non-empty batch.
     */
    public ArrayList<UserMsgInfo> recentMsgs = null;
    public UserMsgInfo pinnedMsg = null;
    public UserMsgInfo lastMsg = null;
    public ArrayList<MsgListListener> msgListeners = null;
    public ArrayList<GiftPointListener> giftListeners = null;
    public ArrayList<PerNumListener> perNumListeners = null;
    private ArrayList<MsgCountListener> countListeners = null;
    private boolean enabled = true;
    /**
     * Cursor taken from the last reply with code 0; it is null on the first request and is then
     * passed to each getChatMessages call.
     */
    private String breakPoint = null;
    /**
     * Stays 0 until startMsgPolling copies it from AppPrefs; sendMsg uses it as well.
     */
    private long roomId = 0;
    /**
     * Compared with each common message's sender nickname to retype the message as MY_COMMON_MSG
     * or OTHER_COMMON_MSG.
     */
    private String userNickName = null;
    private OnlineChatCallback callback;
    /**
     * Keyed by url; putBitmap keeps the first bitmap per url, and nothing in this class removes
     * entries.
     */
    public HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    /**
     * One message per sender nickname, whose metaInfo.giftCount accumulates that sender's gift
     * points.
     */
    private HashMap<String, UserMsgInfo> giftUserMap = new HashMap<String, UserMsgInfo>();
    /**
     * Ids of gifts already counted, so a gift repeated in a later batch adds nothing to
     * totalGiftPoint.
     */
    private Set<Long> giftIds = new HashSet<>();
    /**
     * Read by the reply callbacks before they reschedule what 4 and what 3; stopPolling clears
     * both flags to end the loops.
     */
    private boolean perNumPolling = false;
    private boolean msgPolling = false;
    private int totalGiftPoint = 0;

    public int perNum = 0;
    /**
     * The last type set read from AppPrefs.getLiveMsgTypes, compared on each dispatch to detect a
     * change of filter.
     */
    private Set<Integer> blockedTypes = new HashSet<>();

    public ChatMsgManager() {
        this.allMsgs = new ArrayList<UserMsgInfo>();
        this.recentMsgs = new ArrayList<UserMsgInfo>();
        this.msgListeners = new ArrayList<MsgListListener>();
        this.perNumListeners = new ArrayList<PerNumListener>();
        this.giftListeners = new ArrayList<GiftPointListener>();
        this.countListeners = new ArrayList<>();
    }

    public static ChatMsgManager getInstance() {
        if (instance == null) {
            instance = new ChatMsgManager();
        }

        return instance;
    }

    public void startPerNumPolling() {
        // Sends what 4 at once; the flag turns repeat calls into no-ops until stopPolling.
        if (!this.perNumPolling) {
            this.handler.sendEmptyMessage(4);
            this.perNumPolling = true;
        }
    }

    public void startMsgPolling() {
        if (!this.msgPolling) {
            // Room and nickname are read only here, so later changes in AppPrefs take effect only
            // after stopPolling and a restart.
            this.roomId = AppPrefs.getInstance().getRoomId();
            this.userNickName = AppPrefs.getInstance().getNickname();
            // clean last stranded message
            handler.removeMessages(3);
            this.handler.sendEmptyMessage(3);
            this.msgPolling = true;
        }
    }

    /**
     * Messages still in the queue are removed, and a reply already in flight schedules no next
     * request.
     */
    public void stopPolling() {
        this.handler.removeMessages(3);
        this.handler.removeMessages(4);
        this.msgPolling = false;
        this.perNumPolling = false;
    }

    public Bitmap getBitmap(String url) {
        if (this.bitmapCache.containsKey(url)) {
            return this.bitmapCache.get(url);
        } else {
            return null;
        }
    }

    /**
     * The first bitmap stored for a url wins; later puts for the same url are ignored.
     */
    public void putBitmap(String url, Bitmap bitmap) {
        if (!this.bitmapCache.containsKey(url)) {
            this.bitmapCache.put(url, bitmap);
        }
    }

    public void sendMsg(String msg) {
        // The reply goes to sendCallback, which only logs it, so no listener or callback hears
        // about the send.
        RecordApi.getInstance().sendChatMessage(this.roomId, msg, this.sendCallback);
    }

    public void setCallback(OnlineChatCallback callback) {
        this.callback = callback;
    }

    public void addMsgListener(MsgListListener listener) {
        // A listener that is already registered (by equals) is not added again, so it is called
        // once per dispatch.
        if (!this.msgListeners.contains(listener)) {
            this.msgListeners.add(listener);
        }
    }

    public void removeMsgListener(MsgListListener listener) {
        if (this.msgListeners.contains(listener)) {
            this.msgListeners.remove(listener);
        }
    }

    public void addPerNumListener(PerNumListener listener) {
        if (!this.perNumListeners.contains(listener)) {
            this.perNumListeners.add(listener);
        }
    }

    public void removePerNumListener(PerNumListener listener) {
        if (this.perNumListeners.contains(listener)) {
            this.perNumListeners.remove(listener);
        }
    }

    /**
     * Appends each message of allMsgs whose id is not yet in recentMsgs, trims recentMsgs to its
     * newest 100, and then gives every listener both lists with blocked types removed. msgCallback
     * calls it after each non-empty batch.
     */
    public void dispatchMsgs() {
        int recentSize = this.recentMsgs.size();
        ArrayList<UserMsgInfo> newMsgList = new ArrayList<>();
        // Ids are compared in a nested scan, so a batch message already merged from an earlier
        // batch is logged and skipped.
        for (UserMsgInfo allInfo : this.allMsgs) {
            boolean exist = false;
            for (UserMsgInfo recentInfo : recentMsgs) {
                if (recentInfo.id == allInfo.id) {
                    DebugLogger.logError(TAG, "all msg list contains recent msg id(" + allInfo.id + "):"
                            + allInfo.msgContent + ",all msg id(" + recentInfo.id + "):" + recentInfo.msgContent);
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                newMsgList.add(allInfo);
            }
        }

        this.recentMsgs.addAll(newMsgList);
        // Example: 95 recent messages plus 10 new ones make 105, so the 5 oldest are dropped and
        // 100 remain. If allMsgs is empty, no trimming happens.
        if (this.allMsgs.size() > 0 && this.recentMsgs.size() > 100) {
            ArrayList<UserMsgInfo> copy = new ArrayList<>();
            copy.addAll(this.recentMsgs);
            // The sublist comes from the copy. Clearing recentMsgs therefore cannot invalidate
            // it before addAll.
            List<UserMsgInfo> newest = copy.subList(copy.size() - 100, copy.size());
            this.recentMsgs.clear();
            this.recentMsgs.addAll(newest);
        }

        if (this.msgListeners.size() > 0) {
            // A non-empty set lists the message types to hide from listeners.
            Set<Integer> blockedTypes = AppPrefs.getInstance().getLiveMsgTypes();
            boolean typeChanged = !blockedTypes.equals(this.blockedTypes);
            if (typeChanged) {
                this.blockedTypes = blockedTypes;
            }
            ArrayList<UserMsgInfo> filteredAllMsgs;
            ArrayList<UserMsgInfo> filteredRecentMsgs;
            // With nothing blocked, listeners receive the manager's own lists rather than copies,
            // and the next batch clears and refills allMsgs.
            if (blockedTypes.isEmpty()) {
                filteredAllMsgs = this.allMsgs;
                filteredRecentMsgs = this.recentMsgs;
            } else {
                filteredAllMsgs = new ArrayList<>(this.allMsgs.size());
                for (UserMsgInfo info : this.allMsgs) {
                    if (!blockedTypes.contains(info.type)) {
                        filteredAllMsgs.add(info);
                    }
                }

                filteredRecentMsgs = new ArrayList<>(this.recentMsgs.size());
                for (UserMsgInfo info : this.recentMsgs) {
                    if (!blockedTypes.contains(info.type)) {
                        filteredRecentMsgs.add(info);
                    }
                }
            }

            // A filter change is reported only when it alters the visible recent list; List.equals
            // compares the lists element by element.
            if (typeChanged && (lastFilteredList != null && filteredRecentMsgs != null
                    && lastFilteredList.equals(filteredRecentMsgs))) {
                typeChanged = false;
            }
            lastFilteredList = filteredRecentMsgs;

            // All listeners get the same two list objects and the same typeChanged value.
            for (int i = 0; i < this.msgListeners.size(); ++i) {
                this.msgListeners.get(i).onMsgList(typeChanged, filteredAllMsgs, filteredRecentMsgs);
            }
        }
    }


    public interface MsgListListener {
        void onMsgList(boolean changed, ArrayList<UserMsgInfo> allList, ArrayList<UserMsgInfo> recentList);
    }

    public interface GiftPointListener {
        void onGiftPoint(int totalGiftPoint, UserMsgInfo info);
    }

    public interface PerNumListener {
        void onPerNum(int num);
    }

    public interface MsgCountListener {
        void onMsgCount(MsgCountInfo info);
    }

    private List<UserMsgInfo> lastFilteredList;
    /**
     * Built with the no-argument Handler constructor, so it uses the looper of the thread that
     * first calls getInstance, and every request below starts on that thread. what 3 sends the
     * current breakPoint with the message request.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 4:
                    RecordApi.getInstance().getOnlineCount(roomId, perNumCallback);
                    break;
                case 3:
                    RecordApi.getInstance().getChatMessages(roomId, breakPoint, msgCallback);
                    break;
                case 5:
                    ApiRepository.getInstance().fetchMsgCount(countCallback);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles replies to what 3. Of its methods, only a, b and c act, and each of them reschedules
     * the next poll, so the loop goes on whichever one is called.
     */
    private b msgCallback = new b() {

        @Override
        public void d(e result) {

        }

        @Override
        public void e(e result) {

        }

        @Override
        public void a(e result) {
            try {
                JSONObject jsonObject = new JSONObject(result.a());
                // A non-zero code leaves allMsgs, breakPoint and the callback untouched, but the
                // poll is still rescheduled below.
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    String data = jsonObject.optString("data");
                    ChatRoomMsg chatMsgs = new ChatRoomMsg(data);
                    // Cleared before the batch is read, so an empty batch leaves allMsgs empty and
                    // triggers no dispatch.
                    allMsgs.clear();
                    if (chatMsgs.mMsgInfoList.size() != 0) {
                        // Drops ids repeated inside this batch only; repeats of earlier batches
                        // are handled in dispatchMsgs.
                        Set<Long> existSet = new HashSet<>();
                        for (UserMsgInfo msgInfo : chatMsgs.mMsgInfoList) {
                            long id = msgInfo.id;
                            if (existSet.contains(id)) {
                                DebugLogger.logError(TAG, "exist info id (" + id + "):" + msgInfo.msgContent);
                                continue;
                            }
                            // The type is rewritten in place, so listeners and recentMsgs see the
                            // MY_ or OTHER_ variant and never COMMON_MSG.
                            if (msgInfo.type == UserMsgInfo.COMMON_MSG) {
                                if (msgInfo.userNickName.equals(userNickName)) {
                                    msgInfo.type = UserMsgInfo.MY_COMMON_MSG;
                                } else {
                                    msgInfo.type = UserMsgInfo.OTHER_COMMON_MSG;
                                }
                            } else if (msgInfo.type == UserMsgInfo.GIFT_MSG && msgInfo.metaInfo != null && giftIds.add(id)) {
                                // Gift points add up across every batch this instance receives;
                                // a gift sent again in a later batch is counted once.
                                totalGiftPoint += msgInfo.metaInfo.giftPoint;
                                if (giftListeners != null && giftListeners.size() > 0) {
                                    for (GiftPointListener listener : giftListeners) {
                                        listener.onGiftPoint(totalGiftPoint, msgInfo);
                                    }
                                }
                                // A sender's first gift message becomes that sender's record, and
                                // its giftCount is overwritten with its own giftPoint; later gifts
                                // add to it. Example: gifts of 5 and then 3 points leave giftCount
                                // 8. The record is the same object that goes into allMsgs, so that
                                // message carries the running total.
                                if (!giftUserMap.containsKey(msgInfo.userNickName)) {
                                    giftUserMap.put(msgInfo.userNickName, msgInfo);
                                    giftUserMap.get(msgInfo.userNickName).metaInfo.giftCount = msgInfo.metaInfo.giftPoint;
                                } else {
                                    giftUserMap.get(msgInfo.userNickName).metaInfo.giftCount += msgInfo.metaInfo.giftPoint;
                                }
                            }
                            allMsgs.add(msgInfo);
                            existSet.add(id);
                        }
                        if (allMsgs.size() > 0) {
                            dispatchMsgs();
                        }
                    }
                    // Advanced even when the batch was empty, so the next request continues from
                    // this point.
                    breakPoint = chatMsgs.mBreakPoint;
                    if (callback != null) {
                        // The callback receives the raw items array, not the deduplicated or
                        // retyped list.
                        JSONObject obj = jsonObject.optJSONObject("data");
                        if (obj != null) {
                            JSONArray array = obj.optJSONArray("items");
                            for (int i = 0; i < array.length(); i++) {
                                String text = array.getJSONObject(i).toString();
                                // For the target agent, items whose JSON text contains either
                                // resource string are removed; i-- keeps the item shifted into
                                // slot i from being skipped.
                                if (AgentUtils.isTargetAgent()) {
                                    Resources resources = SdkBootstrap.getContext().getResources();
                                    if (text.indexOf(resources.getString(R.string.csrec_beautyfish)) >= 0
                                            || text.indexOf(resources.getString(R.string.csrec_send_gift)) >= 0) {
                                        array.remove(i);
                                        i--;
                                    }
                                }
                            }
                            // Nothing is sent when every item was filtered out.
                            if (array != null && array.length() > 0) {
                                String text = array.toString();
                                callback.onNewMsg(text);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                DebugLogger.logError(TAG, "chat msg error == " + ex);
            }
            // While polling, the next poll comes 1 s later whatever happened above, even after a
            // parse exception.
            if (msgPolling && !handler.hasMessages(3)) {
                handler.sendEmptyMessageDelayed(3, 1000);
            }
        }

        // Keeps the loop going without reading result.
        @Override
        public void b(e result) {
            if (msgPolling && !handler.hasMessages(3)) {
                handler.sendEmptyMessageDelayed(3, 1000);
            }
        }

        @Override
        public void c(e result) {
            if (msgPolling && !handler.hasMessages(3)) {
                handler.sendEmptyMessageDelayed(3, 1000);
            }
        }
    };

    /**
     * Logs the reply and reads its code, but reports nothing to listeners or to the callback.
     */
    private b sendCallback = new b() {
        @Override
        public void a(e result) {
            DebugLogger.logDebug(TAG, " send msg back == " + result.a());
            try {
                JSONObject jsonObject = new JSONObject(result.a());
                int code = jsonObject.getInt("code");
            } catch (Exception ex) {

            }
        }

        @Override
        public void b(e result) {
        }
    };

    /**
     * Handles replies to what 4. On code 0, the int under data goes first to every PerNumListener,
     * then to the perNum field, then to the callback.
     */
    private b perNumCallback = new b() {

        @Override
        public void a(e result) {
            try {
                JSONObject jsonObject = new JSONObject(result.a());
                int code = jsonObject.getInt("code");
                if (code == 0) {
                    int onlineCount = jsonObject.getInt("data");
                    if (perNumListeners.size() > 0) {
                        for (int i = 0; i < perNumListeners.size(); ++i) {
                            perNumListeners.get(i).onPerNum(onlineCount);
                        }
                    }
                    perNum = onlineCount;
                    if (callback != null) {
                        callback.onPerNum(onlineCount);
                    }
                }
            } catch (Exception ex) {
            }
            // While polling, polls again after 60 s whatever the result.
            if (perNumPolling && !handler.hasMessages(4)) {
                handler.sendEmptyMessageDelayed(4, 60 * 1000);
            }
        }

        @Override
        public void b(e result) {
            if (perNumPolling && !handler.hasMessages(4)) {
                handler.sendEmptyMessageDelayed(4, 60 * 1000);
            }
        }

        @Override
        public void c(e result) {
            if (perNumPolling && !handler.hasMessages(4)) {
                handler.sendEmptyMessageDelayed(4, 60 * 1000);
            }
        }
    };

    /**
     * Handles replies to what 5. On success or failure, the next request is queued 1,200,000 ms
     * (20 minutes) later with no flag check, and stopPolling does not remove what 5.
     */
    private ApiCallback<ApiResponseInfo<MsgCountInfo>> countCallback = new ApiCallback<ApiResponseInfo<MsgCountInfo>>() {
        @Override
        public void onSuccess(ApiResponseInfo<MsgCountInfo> result) {
            if (countListeners != null) {
                for (MsgCountListener listener : countListeners) {
                    // Each listener gets result.mData unchanged.
                    listener.onMsgCount(result.mData);
                }
            }

            handler.sendEmptyMessageDelayed(5, 1200000L);
        }

        @Override
        public void onFailure(int code, String message) {
            handler.sendEmptyMessageDelayed(5, 1200000L);
        }
    };
}
