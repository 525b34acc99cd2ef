/*
 * Shows a draggable chat overlay through WindowManager that lists room messages and previews the
 * latest one. The constructor builds the window parameters and inflates the view, and initView
 * subscribes to ChatMsgManager for message lists and person counts and starts both kinds of
 * polling. Each incoming list is merged into the messages field, which MsgAdapter reads directly,
 * and showRecentMsg renders the newest entry into a one-line preview. The toggle checkbox switches
 * the window between a collapsed bar and an expanded list by changing its height and focus flags.
 * Touches drag the window or, on a short tap over the bar, flip that checkbox.
 */
package tv.miroro.recordsdk.ui.chatroom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.api.ChatMsgManager;
import tv.miroro.recordsdk.image.ImageLoader;
import tv.miroro.recordsdk.image.SimpleImageLoadingListener;
import tv.miroro.recordsdk.customview.view.BitmapDrawableView;
import tv.miroro.recordsdk.datastruct.UserMsgInfo;
import tv.miroro.recordsdk.utils.AgentUtils;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.CommonUtils;

/**
 * 悬浮的聊天室对象
 */

public class FloatingChatRoom implements View.OnTouchListener {
    private static final String TAG = FloatingChatRoom.class.getSimpleName();
    private Context context = null;
    private View rootView = null;
    private WindowManager windowManager = null;
    /**
     * Built once and shared by show, moveTo and the toggle listener; each mutates it in place and
     * pushes it back with updateViewLayout.
     */
    private WindowManager.LayoutParams layoutParams = null;
    private Point screenSize = new Point();
    private RecyclerView msgListView = null;
    // 用户历史消息
    private ArrayList<String> msgHistory = null;
    /**
     * Reads the messages field directly, so every change to messages below is followed by a
     * matching notify call to keep the RecyclerView in step.
     */
    private MsgAdapter adapter = null;
    private EditText inputEdit = null;
    private Button sendButton = null;
    // 聊天室是否显示
    private boolean isShowing = false;
    private Button toggleButton = null;
    // 已经发送的消息列表
    private ArrayList<String> sentMsgs = new ArrayList<>();
    // 用户未完成的草稿
    private String draft = "";
    // 消息列表
    private ArrayList<UserMsgInfo> messages = new ArrayList<>();
    // 上一次发送的消息
    private String lastSentMsg = null;
    // 当前登陆的用户
    private String nickname = null;
    //按下时窗口的实时位置
    Point downWindowPos = new Point();
    //按下时Touch位置
    PointF downTouchPos = new PointF();
    //关闭打开的消息列表
    private CheckBox toggleListBox = null;
    // 消息面板父容器
    private View msgListContainer = null;
    // 显示最近一条消息
    private TextView recentMsgView = null;
    private TextView roomIdView = null;
    /**
     * Both listeners are kept as fields so release can unregister the exact instances registered
     * in initView.
     */
    private ChatMsgManager.MsgListListener msgListener = null;
    private ChatMsgManager.PerNumListener personNumListener = null;


    /**
     * Building an instance has side effects: initView registers listeners on the ChatMsgManager
     * singleton and starts its polling, so release has to be called to unregister them.
     * layoutParams and msgHistory are set before initView runs, because initView reads msgHistory
     * and its callbacks use layoutParams.
     */
    public FloatingChatRoom(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        layoutParams = createLayoutParams();
        msgHistory = new ArrayList<>();
        initView();
        nickname = AppPrefs.getInstance().getNickname();
    }

    /**
     * The view is inflated with no parent because it is attached later as a top-level window by
     * show, not placed inside a view group.
     */
    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        rootView = inflater.inflate(R.layout.csrec_chat_room_layout, null);
        roomIdView = (TextView) rootView.findViewById(R.id.csrec_tv_roomid);
        msgListView = (RecyclerView) rootView.findViewById(R.id.csrec_chat_msg_list);
        msgListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
                false));
        msgListView.setAdapter(adapter = new MsgAdapter());
        // onTouch always returns true, so the root consumes the whole gesture for dragging and tap
        // detection.
        rootView.setOnTouchListener(this);
        // 聊天布局
        msgListContainer = rootView.findViewById(R.id.csrec_opened_msg_list_view);
        // 消息输入框
        inputEdit = (EditText) rootView.findViewById(R.id.csrec_edit_msg);
        // 消息发送按钮
        sendButton = (Button) rootView.findViewById(R.id.csrec_send_msg_btn);
        toggleListBox = (CheckBox) rootView.findViewById(R.id.csrec_close_open_msg_list_btn);
        // 最近消息
        recentMsgView = (TextView) rootView.findViewById(R.id.csrec_recent_msg_tv);
        roomIdView.setText(context.getString(R.string.csrec_room_id_str,
                AppPrefs.getInstance().getRoomId()));
        // 切换是否显示消息布局
        toggleListBox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Expanding drops FLAG_NOT_FOCUSABLE so the input field can take focus and
                // keyboard input, and raises the window to the full room height. The scroll target
                // is clamped with max so an empty list scrolls to 0 rather than -1.
                if (isChecked) {
                    msgListContainer.setVisibility(View.VISIBLE);
                    int pos = Math.max(0, adapter.getItemCount() - 1);
                    msgListView.smoothScrollToPosition(pos);
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                    layoutParams.height = context.getResources().getDimensionPixelSize(R.dimen
                            .csrec_chat_room_height);
                    windowManager.updateViewLayout(rootView, layoutParams);
                    rootView.findViewById(R.id.csrec_default_msg_tv).setVisibility(View.VISIBLE);
                    recentMsgView.setVisibility(View.GONE);
                } else {
                    // Collapsing restores FLAG_NOT_FOCUSABLE and the bar height, which matches the
                    // state createLayoutParams starts in.
                    layoutParams.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    layoutParams.height = context.getResources()
                            .getDimensionPixelSize(R.dimen.csrec_min_chat_msg_bar_height);
                    windowManager.updateViewLayout(rootView, layoutParams);
                    msgListContainer.setVisibility(View.GONE);
                    rootView.findViewById(R.id.csrec_default_msg_tv).setVisibility(View.GONE);
                    recentMsgView.setVisibility(View.VISIBLE);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sendMsg decides whether anything is sent; empty or repeated text is filtered
                // there.
                String text  = inputEdit.getText().toString();
                sendMsg(text);

            }
        });
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the send action is consumed; any other action returns false so the editor's
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    String text  = inputEdit.getText().toString();
                    sendMsg(text);
                    CommonUtils.hideKeyboard(inputEdit);
                    return true;
                }
                return false;
            }
        });
        ChatMsgManager.getInstance().startMsgPolling();
        msgListener = new ChatMsgManager.MsgListListener() {
            @Override
            public void onMsgList(boolean isHistory, ArrayList<UserMsgInfo> info, ArrayList<
                    UserMsgInfo> allInfos) {
                // allInfos is read as the full list and info as the batch appended after what
                // messages already holds. Whenever allInfos has entries, the preview shows its
                // last one, whatever the branch below.
                if (allInfos != null && allInfos.size() > 0) {
                    UserMsgInfo latest = allInfos.get(allInfos.size()  - 1);
                    showRecentMsg(latest);
                    int oldSize = messages.size();
                    int newSize = allInfos.size();
                    int appendSize = info.size();
                    Log.i(TAG, " msg info == list size " + info.size());
                    // A history delivery replaces the whole list and redraws every row.
                    if (isHistory) {
                        messages.clear();
                        messages.addAll(allInfos);
                        adapter.notifyDataSetChanged();
                    } else if (appendSize > 0) {
                        // Once the full list has reached 100 entries, the merge depends on whether
                        // it grew. Example: oldSize 98 and newSize 100 refresh rows 0 to 97 in
                        // place and insert rows 98 and 99. A newSize no larger than oldSize takes
                        // the rolling branch below.
                        if (newSize >= 100) {
                            if (newSize > oldSize) {
                                messages.clear();
                                messages.addAll(allInfos.subList(0, oldSize));
                                adapter.notifyItemRangeChanged(0, oldSize);
                                messages.addAll(allInfos.subList(oldSize, newSize));
                                adapter.notifyItemRangeInserted(oldSize, newSize - oldSize);
                            } else {
                                // Same size as before: each new message costs the removal of the
                                // oldest row and one append, so the row count stays at newSize.
                                for (int i = 0; i < appendSize; i++) {
                                    messages.remove(0);
                                    adapter.notifyItemRemoved(0);
                                    messages.add(info.get(i));
                                    adapter.notifyItemInserted(messages.size() - 1);
                                }
                            }
                        } else {
                            // Below 100 entries the batch is simply appended. Example: oldSize 10
                            // with 3 new entries inserts rows 10, 11 and 12.
                            messages.addAll(info);
                            adapter.notifyItemRangeInserted(oldSize, info.size());
                        }
                    }
                    // For the target agent, any message whose content contains either of the two
                    // resource strings is removed from the list. The i-- keeps the index on the
                    // element that shifted into slot i, so two matches in a row are both removed.
                    if(AgentUtils.isTargetAgent()){
                        for (int i = 0; i <messages.size() ; i++) {
                            String content =messages.get(i).msgContent;
                            if(content.indexOf(SdkBootstrap.getContext().getResources().getString(R.string.csrec_beautyfish))>=0||
                                    content.indexOf(SdkBootstrap.getContext().getResources().getString(R.string.csrec_send_gift))>=0){
                                messages.remove(i);
                                adapter.notifyItemRemoved(i);
                                i--;
                            }

                        }
                    }
                    // Keeps the newest message in view after every delivery.
                    msgListView.scrollToPosition(adapter.getItemCount() - 1);
                } else {
                    // A null or empty list only clears the preview; the rows already shown stay.
                    recentMsgView.setText("");
                }
            }
        };
        ChatMsgManager.getInstance().addMsgListener(msgListener);
        // 缓存数据
        if(ChatMsgManager.getInstance().recentMsgs.size()!=0){
            messages.clear();
            messages.addAll(ChatMsgManager.getInstance().recentMsgs);
            adapter.notifyDataSetChanged();
            // msgHistory is non-null here because the constructor sets it before calling initView.
            if(msgHistory!=null&&messages.get(messages.size()-1)!=null) showRecentMsg(messages.get(messages.size()-1));
        }
        personNumListener = new ChatMsgManager.PerNumListener() {
            @Override
            public void onPerNum(int personNum) {
                // The room's person count is shown as the toggle checkbox's label.
                toggleListBox.setText(context.getString(R.string.csrec_current_person_num, String
                        .valueOf(personNum)));
            }
        };
        ChatMsgManager.getInstance().addPerNumListener(personNumListener);
        ChatMsgManager.getInstance().startPerNumPolling();
    }

    private void showRecentMsg(final UserMsgInfo info) {
        // Types 3, 4, 2, 6 and 5 each get their own rendering. Any other type leaves the previous
        // text in place. The tag marks the latest message, so a gift icon that arrives late
        // does not bring back an older gift.
        recentMsgView.setTag(info);
        // A cached icon is used at once, and the method returns early so no load is started.
        if (info.type == UserMsgInfo.GIFT_MSG) {
            if(ChatMsgManager.getInstance().getBitmap(info.metaInfo.giftIconUrl)!=null){
                recentMsgView.setText(appendGiftIcon(buildNickSpan(info), ChatMsgManager.getInstance
                        ().getBitmap(info.metaInfo.giftIconUrl)));
                return;
            }

            // Without a cached icon, the preview keeps its previous text until the load finishes.
            ImageLoader.getInstance().loadImageWithListener(info.metaInfo.giftIconUrl,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String
                                              imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage != null) {
                                if (recentMsgView.getTag() == info) {
                                    recentMsgView.setText(appendGiftIcon(buildNickSpan(info),
                                            loadedImage));
                                }
                                // The bitmap is cached even when the preview has moved on to a
                                // newer message, so later renders of the same URL take the
                                // synchronous path.
                                ChatMsgManager.getInstance().putBitmap(info.metaInfo.giftIconUrl,loadedImage);
                            }
                        }
                    });
        }else if(info.type==UserMsgInfo.SYSTEM_MSG){
            recentMsgView.setText(getMsgContent(info));
        }else if (info.type == UserMsgInfo.BROADCAST_MSG) {
            recentMsgView.setText(buildBroadcastSpan(info));
        }else if (info.type == UserMsgInfo.MY_COMMON_MSG || info.type == UserMsgInfo.OTHER_COMMON_MSG) {
            // Own messages appear without a nickname, with the whole text in the own-message
            // colour.
            if (info.type == UserMsgInfo.MY_COMMON_MSG) {
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(info
                        .msgContent);
                spannableStringBuilder.setSpan(new ForegroundColorSpan(context.getResources()
                        .getColor(R.color.csrec_float_chat_room_my_msg_color)), 0,
                        spannableStringBuilder
                                .length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                recentMsgView.setText(spannableStringBuilder);
            } else {
                recentMsgView.setText(buildNickSpan(info));
            }
        }
    }

    /**
     * Builds "nickname content" and colours only the nickname characters. Example: nickname "ann"
     * and content "hi" give "ann hi" with the colour over indexes 0 to 3.
     */
    private SpannableStringBuilder buildNickSpan(UserMsgInfo info) {
        String targetMsg = info.userNickName + " " + info.msgContent;
        SpannableStringBuilder string = new SpannableStringBuilder(targetMsg);
        string.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color
                .csrec_float_chat_room_user_color)), 0, info.userNickName.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return string;
    }

    private String getMsgContent(UserMsgInfo info) {
        return info.msgContent;
    }

    /**
     * The two leading spaces give the icon one character to replace and leave one as a gap before
     * the text. Example: content "hello" makes a builder of length 7 with the broadcast colour on
     * indexes 2 to 7.
     */
    private SpannableStringBuilder buildBroadcastSpan(UserMsgInfo info) {
        Drawable broadcastDra = context.getResources().getDrawable(R.drawable
                .csrec_float_default_broadcast_icon);
        broadcastDra.setBounds(0, 0, broadcastDra.getIntrinsicWidth(), broadcastDra
                .getIntrinsicHeight());
        ImageSpan imgSpan = new ImageSpan(broadcastDra, ImageSpan.ALIGN_BASELINE);
        SpannableStringBuilder builder = new SpannableStringBuilder("  ");
        builder.setSpan(imgSpan, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        int start = builder.length();
        builder.append(info.msgContent);
        int end = builder.length();
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color
                .csrec_float_broadcast_color)), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * Appends one space and covers it with the gift bitmap as a square image of the csrec_gift_w_h
     * size. It modifies and returns the builder it was given.
     */
    private SpannableStringBuilder
    appendGiftIcon(SpannableStringBuilder builder, Bitmap bitmap) {
        builder.append(" ");
        BitmapDrawableView drawableView = new BitmapDrawableView(bitmap);
        drawableView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int wh = context.getResources().getDimensionPixelSize(R.dimen.csrec_gift_w_h);
        drawableView.setBounds(0, 0, wh, wh);
        ImageSpan imgSpan = new ImageSpan(drawableView);
        builder.setSpan(imgSpan, (builder.length() - 1), builder.length(), Spannable
                .SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    /**
     * 消息发送
     */
    private  void sendMsg(String text){
        // Empty text is ignored. Text equal to the last sent message is refused with a toast and
        // left in the box. Otherwise the text is sent, remembered and cleared. Only the
        // immediately previous text is compared, so "a", "b", "a" all go through while "a", "a" is
        // blocked.
        if (!"".equals(text)) {
            if (lastSentMsg != null && lastSentMsg.equals(text)) {
                CommonUtils.showToast(context,context.getString(R.string.csrec_forbid_send_same_msg));
            } else {
                ChatMsgManager.getInstance().sendMsg(text);
                lastSentMsg = text;
                inputEdit.setText("");
                CommonUtils.hideKeyboard(inputEdit);
            }
        }
    }

    /**
     * isShowing prevents adding the same view to the window manager twice.
     */
    public void show() {
        if (!isShowing) {
            windowManager.addView(rootView, layoutParams);
            isShowing = true;
        }
    }

    public void hide() {
        if (isShowing) {
            windowManager.removeView(rootView);
            isShowing = false;
        }
    }

    /**
     * Removes the window while shown, and unregisters both listeners whether shown or hidden.
     */
    public void release() {
        if (isShowing) {
            windowManager.removeView(rootView);
        }
        ChatMsgManager.getInstance().removeMsgListener(msgListener);
        ChatMsgManager.getInstance().removePerNumListener(personNumListener);
    }

    /**
     * The window starts collapsed and unfocusable, matching the unchecked toggle. Top-left gravity
     * makes x and y plain offsets from the screen's top-left corner, which moveTo relies on.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParam = new WindowManager.LayoutParams();
        layoutParam.width = context.getResources().getDimensionPixelSize(R.dimen.csrec_chat_room_width);
        layoutParam.height = context.getResources().getDimensionPixelSize(R.dimen
                .csrec_min_chat_msg_bar_height);
        layoutParam.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParam.flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParam.format = PixelFormat.TRANSLUCENT;
        layoutParam.gravity = Gravity.LEFT | Gravity.TOP;
        return layoutParam;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Raw screen coordinates are used because the window moves under the finger, so
        // coordinates relative to the view would shift during the drag. Example: a press at raw
        // (100, 200) with the window at (10, 20), then a move to (130, 260), places the window at
        // (40, 80).
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //记录按下时窗口位置
                downWindowPos.set(layoutParams.x, layoutParams.y);
                //记录按下时触摸位置
                downTouchPos.set(event.getRawX(), event.getRawY());
                downTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG, " current y == " + event.getY());
                // 短按消息栏区域时切换消息列表的显示
                if (System.currentTimeMillis() - downTime < 180 && event.getY() < context
                        .getResources().getDimensionPixelSize(R.dimen.csrec_min_chat_msg_bar_height)) {
                    // Changing the checked state fires the checkbox listener, which does the
                    // actual expand or collapse.
                    if (toggleListBox.isChecked()) {
                        toggleListBox.setChecked(false);
                    } else {
                        toggleListBox.setChecked(true);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (event.getRawX() - downTouchPos.x);
                int dy = (int) (event.getRawY() - downTouchPos.y);
                moveTo(downWindowPos.x + dx, downWindowPos.y + dy);
                break;
        }
        return true;
    }

    /**
     * Set on ACTION_DOWN and read on ACTION_UP to measure how long the press lasted.
     */
    long downTime = 0;

    /**
     * Positions are not clamped, so the window can be dragged partly off screen.
     */
    private void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        //刷新显示
        windowManager.updateViewLayout(rootView, layoutParams);
    }

    /**
     * Used for other users' messages and for every type other than the user's own, including gift,
     * system and broadcast rows.
     */
    private class MsgViewHolder extends RecyclerView.ViewHolder {

        TextView textView = null;

        public MsgViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.csrec_msg_owner_msg_content);
        }
    }

    /**
     * The colour is applied once when the holder is created. This works because RecyclerView
     * reuses a holder only for rows with the same view type.
     */
    private class MyMsgViewHolder extends RecyclerView.ViewHolder {
        TextView textView = null;

        public MyMsgViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.csrec_msg_owner_msg_content);
            textView.setTextColor(context.getResources().getColor(R.color
                    .csrec_float_chat_room_my_msg_color));
        }
    }

    private class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return messages.size();
        }

        /**
         * All three branches inflate the same layout; only the own-message type gets
         * MyMsgViewHolder and its colour.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == UserMsgInfo.OTHER_COMMON_MSG) {
                return new MsgViewHolder(LayoutInflater.from(context).inflate(R.layout
                        .csrec_float_chat_room_msg_item, parent, false));
            } else if (viewType == UserMsgInfo.MY_COMMON_MSG) {
                return new MyMsgViewHolder(LayoutInflater.from(context).inflate(R.layout
                        .csrec_float_chat_room_msg_item, parent, false));
            } else {
                return new MsgViewHolder(LayoutInflater.from(context).inflate(R.layout
                        .csrec_float_chat_room_msg_item, parent, false));
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final UserMsgInfo info = messages.get(position);
            if (holder instanceof MsgViewHolder) {
                final MsgViewHolder viewHolder = (MsgViewHolder) holder;
                // The tag marks the message the row shows now; a recycled row drops the icon of
                // the gift it showed before.
                viewHolder.textView.setTag(info);
                if (info.type == UserMsgInfo.GIFT_MSG) {
                    // The nickname text is shown right away so the row is not blank while the icon
                    // loads.
                    viewHolder.textView.setText(buildNickSpan(info));
                    if(ChatMsgManager.getInstance().getBitmap(info.metaInfo.giftIconUrl)!=null){
                        viewHolder.textView.setText(appendGiftIcon(buildNickSpan(info),
                                ChatMsgManager.getInstance().getBitmap(info.metaInfo.giftIconUrl)));
                        return;
                    }
                    ImageLoader.getInstance().loadImageWithListener(info.metaInfo.giftIconUrl,
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String
                                                      imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null) {
                                        if (viewHolder.textView.getTag() == info) {
                                            // The loaded icon is appended through
                                            // CommonUtils.appendImageText to the plain string of
                                            // the nickname span, so this path does not carry that
                                            // span's colour.
                                            viewHolder.textView.setText(CommonUtils.appendImageText(buildNickSpan(info).toString(),
                                                    loadedImage));
                                        }
                                        ChatMsgManager.getInstance().putBitmap(info.metaInfo.giftIconUrl,loadedImage);
                                    }
                                }
                            });
                } else if(info.type==UserMsgInfo.SYSTEM_MSG){
                    viewHolder.textView.setText(getMsgContent(info));
                }else if (info.type == UserMsgInfo.BROADCAST_MSG) {
                    viewHolder.textView.setText(buildBroadcastSpan(info));
                } else {
                    viewHolder.textView.setText(buildNickSpan(info));
                }
            } else if (holder instanceof MyMsgViewHolder) {
                final MyMsgViewHolder myMsgViewHolder = (MyMsgViewHolder) holder;
                // Own messages show only their content, with no nickname.
                myMsgViewHolder.textView.setText(info.msgContent);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return messages.get(position).type;
        }
    }


}
