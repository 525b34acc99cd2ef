/*
 * Runs the floating recording-control overlay: a draggable icon in its own WindowManager window,
 * plus a popup menu that the icon opens. onTouch moves the icon with the finger, snaps it to the
 * left or right screen edge on release, and turns a short touch into a click that calls
 * showControlMenu. That method builds the menu once and afterwards toggles it. Menu items
 * broadcast privacy and stop intents, request share data, and switch a chat overlay (spitHelper)
 * and a camera overlay (cameraHelper). While the menu is shown, run() rewrites the elapsed time
 * every second on the handler; release and restore detach and re-add the same views, while destroy
 * tears them down once.
 */
package tv.miroro.recordsdk.ui.chatroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import android4.com.kascend.screenrecorder.nativeapi.RecorderUtil;

import tv.miroro.recordsdk.MiroRoRecord;
import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.api.ApiCallback;
import tv.miroro.recordsdk.api.ApiRepository;
import tv.miroro.recordsdk.datastruct.ShareInfo;
import tv.miroro.recordsdk.record.BroadcastHelper;
import tv.miroro.recordsdk.record.ShareCallback;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.ClickGuard;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.SystemUtils;

/**
 * 录屏时，悬浮框的控制面板管理
 */
public class FloatingControlWindow implements View.OnTouchListener,Runnable {

    /**
     * Built on the first tap and reused afterwards. release sets it back to null only when it was
     * showing, so the next tap rebuilds it.
     */
    private PopupWindow controlPopup = null;
    private WindowManager windowManager = null;
    /**
     * Shared position of the icon window. After every drag ends, x is 0 or screenSize.x, and
     * showMenuAt tests exactly those two values to pick a side.
     */
    private WindowManager.LayoutParams layoutParams = null;
    private View floatingView = null;
    /**
     * Full display size from getRealSize, re-read on orientation change. All snapping and menu
     * placement measure against it.
     */
    private Point screenSize = new Point();
    private Context context = null;
    private long touchDownTime = 0;
    private int floatingWidth = 0;

    private View controlView = null;
    private ColorDrawable transparentBackground = null;
    private ImageView floatingIcon = null;
    private FloatingChatRoom spitHelper = null;
    /**
     * True while floatingView is added to the window manager. Guards removeView and addView in
     * release, restore and destroy.
     */
    private boolean floatingAttached = false;
    /**
     * Last value given to setPrivacy. It seeds the privacy box when the menu is built.
     */
    private boolean privacyEnabled = false;
    private CheckBox spitCheckBox = null;
    private View chatLayout = null;
    private View privacyLayout = null;
    private TextView durationText;
    /**
     * Set in the constructor, so the shown duration counts from when this object was made.
     */
    private long startTime = 0l;
    /**
     * Mirrors the chat box: true means the chat overlay is hidden, false means it is shown.
     */
    private boolean spitChecked = false;


    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, and
     * throws if that thread has none. It drives the duration ticks and the delayed re-enables.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 closes the menu if open and stops the duration ticks.
                case 0:
                    if (controlPopup.isShowing()) {
                        controlPopup.dismiss();
                    }
                    removeCallbacks(FloatingControlWindow.this);
                    break;

            }

        }
    };

    public FloatingControlWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
        // screenSize must be filled before createLayoutParams, which reads its height for the
        // starting y.
        windowManager.getDefaultDisplay().getRealSize(screenSize);
        layoutParams = createLayoutParams();
        floatingWidth = (int)context.getResources().getDimension(R.dimen.csrec_floating_window_w);
        transparentBackground = new ColorDrawable(this.context.getResources().getColor(android.R.color.transparent));
        DebugLogger.logDebug(""," floating control window create");
        startTime = System.currentTimeMillis();
    }

    /**
     * A fresh icon view is inflated on every call. faceEnabled only seeds the face checkbox,
     * which reads it when the menu is first built.
     */
    public void show(boolean faceEnabled) {
        floatingView = LayoutInflater.from(context).inflate(R.layout.csrec_floating_window_layout, null);
        floatingIcon = (ImageView)floatingView.findViewById(R.id.csrec_floating_icon);
        floatingView.setOnTouchListener(FloatingControlWindow.this);
        floatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showControlMenu(v);
            }
        });
        this.faceEnabled = faceEnabled;
        // layoutParams is kept across calls, so a re-shown icon returns to its last position.
        windowManager.addView(floatingView, layoutParams);
        if(spitHelper == null) {
            spitHelper = new FloatingChatRoom(context);
        }


        // Once the menu exists, the chat overlay is driven by the box; setChecked only calls the
        // listener when the state actually changes. Before the menu is built, the chat overlay is
        // shown by default.
        if(spitCheckBox != null) {
            spitCheckBox.setChecked(spitChecked);
        } else {
            spitHelper.show();

        }
        floatingAttached = true;
    }

    /**
     * The first call builds the popup, wires every item and shows it. Later calls close it if it
     * is showing and reopen it if it is not.
     */
    private void showControlMenu(View anchor) {
        Log.d("","touch onclick");
        if (controlPopup == null) {
            controlView = LayoutInflater.from(context).inflate(R.layout.csrec_screen_recorder_control, null);
            controlPopup = new PopupWindow(controlView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The method exists only from API 22. It keeps the popup's layout from being
            // constrained to a decor view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                controlPopup.setAttachedInDecor(false);
            }
            // A background drawable lets setOutsideTouchable close the popup on an outside tap on
            // older platform versions.
            controlPopup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
            controlPopup.setOutsideTouchable(true);
            chatLayout = controlView.findViewById(R.id.csrec_ll_chat);
            privacyLayout = controlView.findViewById(R.id.csrec_ll_privacy);
            // The privacy item appears only on Lollipop or later, or on KitKat when the recorder
            // reports local encoding support. When it is absent, the chat item takes the left-side
            // background.
            if (!SystemUtils.isLollipopOrLater() && !(SystemUtils.isKitKat() && RecorderUtil.getInstance().supportLocalEncoding())) {
                privacyLayout.setVisibility(View.GONE);
                chatLayout.setBackgroundResource(R.drawable.csrec_screen_control_bkg_left_side_n);
            } else {
                privacyLayout.setVisibility(View.VISIBLE);
                privacyCheckBox = (CheckBox)controlView.findViewById(R.id.csrec_cb_privacy_toggle);
                privacyCheckBox.setChecked(privacyEnabled);
                privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (!ClickGuard.getInstance().isRapidClick()) {
                            // Privacy changes leave this class only as broadcasts. A rapid repeat
                            // toggle still flips the box but sends nothing.
                            BroadcastHelper.sendBroadcast(new Intent(isChecked ? "start_privacy" : "stop_privacy"));
                        }
                    }
                });
            }
            // The menu is shown before the remaining listeners are wired. showMenuAt needs
            // controlView, chatLayout and privacyLayout, which are all set above.
            showMenuAt(anchor);

            controlPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // For 300 ms after the menu closes, taps on the icon do nothing. This keeps
                    // the touch that closed the menu from opening it again at once. The duration
                    // ticks stop with the menu.
                    handler.removeCallbacks(FloatingControlWindow.this);
                    floatingView.setClickable(false);
                    floatingIcon.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            floatingView.setClickable(true);
                        }
                    }, 300);
                }
            });

            spitCheckBox = (CheckBox)controlView.findViewById(R.id.csrec_spit_btn);
            spitCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box hides the chat overlay; unchecking shows it, creating one
                    // first if needed.
                    if (isChecked) {
                        spitHelper.hide();
                    } else {
                        if (spitHelper == null) {
                            spitHelper = new FloatingChatRoom(context);
                        }
                        spitHelper.show();
                    }
                    spitChecked = isChecked;
                }
            });
            // The listener is attached before this call, so a saved true value hides the chat
            // overlay as soon as the menu is built.
            spitCheckBox.setChecked(spitChecked);

            controlView.findViewById(R.id.csrec_btn_stop_recording).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The overlays are removed before the stop intent is sent.
                    release();
                    BroadcastHelper.sendBroadcast(new Intent("stop_record_action"));
                }
            });
            durationText = (TextView) controlView.findViewById(R.id.csrec_tv_recording_duration);
            controlView.findViewById(R.id.csrec_share_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!ClickGuard.getInstance().isRapidClick()) {
                        if(controlPopup != null) {
                            controlPopup.dismiss();
                        }
                        // Requests share data with the fixed first argument and the stored room
                        // id. Both outcomes end in the host's ShareCallback when one is
                        // registered; otherwise the result is dropped.
                        ApiRepository.getInstance().requestShareInfo("1", String.valueOf(AppPrefs.getInstance().getRoomId()), new ApiCallback<ShareInfo>() {
                            @Override
                            public void onSuccess(ShareInfo info) {
                                ShareCallback shareCallback = MiroRoRecord.instance().getShareCallback();
                                if (shareCallback != null) {
                                    shareCallback.onShare(info);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode, String msg) {
                                // Fallback built from local strings and prefs. The room URL is
                                // appended only when non-empty, so content C with URL U gives CU,
                                // and with an empty URL gives C.
                                ShareInfo info = new ShareInfo();
                                info.mTitle = context.getString(R.string.csrec_str_ssdk_share_title);
                                info.mShareUrl = AppPrefs.getInstance().getRoomUrl();
                                info.mContent = context.getString(R.string.csrec_str_ssdk_share_content);
                                if (!TextUtils.isEmpty(info.mShareUrl)) {
                                    info.mContent += info.mShareUrl;
                                }
                                info.mThumbnail = AppPrefs.getInstance().getAvatar();

                                ShareCallback shareCallback = MiroRoRecord.instance().getShareCallback();
                                if (shareCallback != null) {
                                    shareCallback.onShare(info);
                                }
                            }
                        });
                    }
                }
            });

            controlView.findViewById(R.id.csrec_hide_floating_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(controlPopup != null) {
                        // Only closes the menu; the dismiss listener then brings the icon back.
                        controlPopup.dismiss();
                    }
                }
            });
            showFaceCheckBox = (CheckBox)controlView.findViewById(R.id.csrec_show_face_btn);
            // The box is seeded before its listener is attached, so building the menu does not
            // open the camera.
            showFaceCheckBox.setChecked(faceEnabled);
            showFaceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked) {
                        openCamera();
                    } else {
                        closeCamera();
                    }
                    // After each toggle the box is disabled for 200 ms, so the camera cannot be
                    // opened and closed in rapid succession.
                    showFaceCheckBox.setEnabled(false);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFaceCheckBox.setEnabled(true);
                        }
                    }, 200);
                }
            });
        } else if (controlPopup!= null && controlPopup.isShowing()) {
            // A tap while the menu is open closes it and drops any pending close message 0.
            controlPopup.dismiss();
            floatingView.setVisibility(View.VISIBLE);
            handler.removeMessages(0);
        } else if (controlPopup != null && !controlPopup.isShowing()) {
            showMenuAt(anchor);
        }

    }

    /**
     * Re-reads the rotated display size, recentres the icon vertically and snaps it against the
     * new width. For example, x 1080 on a 1080-wide portrait screen becomes 1920 on a 1920-wide
     * landscape one, since 1080 is at least half of 1920.
     */
    public void onOrientationChanged(int orientation) {

        if(cameraHelper != null) {
            cameraHelper.changeOrientation(orientation);
        }

        windowManager.getDefaultDisplay().getRealSize(screenSize);
        if(floatingView != null && floatingView.isAttachedToWindow()) {
            layoutParams.y = screenSize.y/2;
            snapToEdge(floatingView);
        }
    }

    /**
     * Places the menu next to the icon and starts the duration ticks. The icon is hidden while the
     * menu is up and restored by the dismiss listener.
     */
    private void showMenuAt(View anchor) {
        int w = anchor.getMeasuredWidth();
        int h = anchor.getMeasuredHeight();
        if(floatingIcon.getVisibility() == View.VISIBLE) {
            floatingIcon.setVisibility(View.INVISIBLE);
        }
        View shareButton = controlView.findViewById(R.id.csrec_share_btn);
        if(MiroRoRecord.instance().getRecConfig().isShareEnabled()) {
            shareButton.setVisibility(View.VISIBLE);
        } else {
            shareButton.setVisibility(View.GONE);
        }
        // The view has no size before its first show, so it is measured with unbounded specs to
        // get its natural height.
        int menuHeight = controlView.getMeasuredHeight();
        if(menuHeight <= 0) {
            controlView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            menuHeight = controlView.getMeasuredHeight();
        }
        int modifyY = 0;

        // Chooses how far to lift the menu from the icon's bottom. With screen height 1920, menu
        // 400 and icon 100: at y 1500, 1500-100+400=1800 exceeds 1520, so the menu is lifted by
        // its own height. At y 800, 1100 does not exceed 1520, so it is lifted by the icon height
        // and its top lines up with the icon's top.
        if (layoutParams.y - h + menuHeight > screenSize.y - menuHeight) {
            modifyY = -menuHeight;
        } else {
            modifyY = -h;

        }
        // Only the two snapped positions open the menu. x is 0 before any drag, and snapToEdge
        // sets one of the two values after each drag.
        if (layoutParams.x == 0) {
            if(privacyLayout.getVisibility() == View.VISIBLE) {
                chatLayout.setBackgroundResource(R.drawable.csrec_screen_control_bkg_center_n);
                privacyCheckBox.setBackgroundResource(R.drawable.csrec_float_control_window_privacy_cb_left_side_bg);
            } else {
                chatLayout.setBackgroundResource(R.drawable.csrec_screen_control_bkg_left_side_n);
            }
            controlPopup.showAsDropDown(anchor, 0, modifyY);
            // The style is set after showing, and update() applies it to the popup already on
            // screen.
            controlPopup.setAnimationStyle(R.style.csrec_PopupLeftOutInAnimation);
            controlPopup.update();

        } else if (layoutParams.x == screenSize.x) {
            chatLayout.setBackgroundResource(R.drawable.csrec_screen_control_bkg_right_side_n);
            if(privacyLayout.getVisibility() == View.VISIBLE) {
                privacyCheckBox.setBackgroundResource(R.drawable.csrec_float_control_window_privacy_cb_right_side_bg);
            }
            controlPopup.showAsDropDown(anchor, 0, modifyY);
            controlPopup.setAnimationStyle(R.style.csrec_PopupRightOutInAnimation);
            controlPopup.update();
        }

        // Ticks start at once. The dismiss listener or message 0 stops them.
        handler.post(this);

    }

    /**
     * A TYPE_TOAST window that never takes focus, so key input stays with the app behind it.
     * Top-left gravity makes x and y plain offsets from the screen corner.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_TOAST,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        layoutParams.gravity = (Gravity.TOP | Gravity.LEFT);
        layoutParams.y = screenSize.y / 2;
        return layoutParams;
    }

    /**
     * Window position and raw finger position captured at ACTION_DOWN; each move is measured from
     * these.
     */
    Point windowOrigin = new Point();
    PointF touchStart = new PointF();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                windowOrigin.set(layoutParams.x, layoutParams.y);
                touchStart.set(event.getRawX(), event.getRawY());
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: origin (0, 960), touch start (20, 980), finger now at (300, 1100). That
                // gives dx 280 and dy 120, so the icon moves to (280, 1080).
                int dx = (int)(event.getRawX() - touchStart.x);
                int dy = (int)(event.getRawY() - touchStart.y);
                int finalX = windowOrigin.x + dx;
                int finalY = windowOrigin.y + dy;
                moveTo(finalX, finalY);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Touches shorter than 180 ms count as taps. The clickable check enforces the 300
                // ms lockout after a menu close.
                if(System.currentTimeMillis() - touchDownTime < 180 && view.isClickable()) {
                    snapToEdge(view);
                    view.performClick();
                } else {
                    snapToEdge(view);
                }
              break;
        }
        // Every event is consumed, so the performClick above is the only way the click listener
        // runs.
        return true;
    }


    /**
     * Snaps to the nearer side. On a 1080-wide screen, x 600 becomes 1080 and x 539 becomes 0.
     */
    private void snapToEdge(View view) {
        if(layoutParams.x >= screenSize.x /2) {
            layoutParams.x = screenSize.x;
        } else {
            layoutParams.x = 0;
        }
        windowManager.updateViewLayout(view, layoutParams);

    }

    /**
     * No bounds are applied while dragging; snapToEdge only corrects x when the touch ends.
     */
    private void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        windowManager.updateViewLayout(floatingView, layoutParams);
    }

    private boolean released = false;

    /**
     * Final teardown that runs once; later calls do nothing. Unlike release, it frees the chat
     * overlay instead of hiding it, and it keeps the popup object.
     */
    public void destroy() {
        if(!released) {
            if(controlPopup != null && controlPopup.isShowing()) {
                controlPopup.dismiss();
            }
            if(windowManager != null && floatingView != null && floatingAttached) {
                windowManager.removeView(floatingView);
            }

            if(spitHelper != null) {
                spitHelper.release();
            }



            if(cameraHelper != null) {
                cameraHelper.hide();
                cameraHelper = null;
            }
            released = true;
        }
    }

    /**
     * Reversible teardown. It removes the icon at once with removeViewImmediate, hides the chat
     * overlay and closes the camera, so restore can bring back the same views. faceEnabled is
     * reset only when a camera was open.
     */
    public void release() {
        if(controlPopup != null && controlPopup.isShowing()) {
            controlPopup.dismiss();
            controlPopup = null;
        }
        if(windowManager != null && floatingView != null && floatingAttached) {
            windowManager.removeViewImmediate(floatingView);
        }

        if(spitHelper != null) {
            spitHelper.hide();
        }

        if(cameraHelper != null) {
            cameraHelper.hide();
            cameraHelper = null;
            faceEnabled = false;
        }
        floatingAttached = false;
    }


    /**
     * Re-adds the kept icon only when detached, and unchecks the face box because release closed
     * the camera. The chat overlay is then shown or hidden according to spitChecked.
     */
    public void restore() {
        if(windowManager != null && floatingView != null && !floatingAttached) {
            windowManager.addView(floatingView, layoutParams);
            if(showFaceCheckBox != null) {
                showFaceCheckBox.setChecked(false);
            }
        }

        if(spitHelper != null && !floatingAttached) {
            if(!spitChecked) {
                spitHelper.show();
            } else {
                spitHelper.hide();
            }
        }

        floatingAttached = true;
    }

    private CheckBox showFaceCheckBox = null;
    private boolean faceEnabled = false;
    private FloatingCameraView cameraHelper = null;
    /**
     * Creates the camera overlay on demand. If show() fails, it tells the user to check the camera
     * permission and leaves no helper behind.
     */
    private void openCamera() {
        if(cameraHelper == null) {
            cameraHelper = new FloatingCameraView(context);
        }
        if(!cameraHelper.show()) {
            FloatDialog.show(context, context.getString(R.string.csrec_check_camera_privilege));
            // Unchecking re-enters the box listener, which runs closeCamera on this helper before
            // the field is cleared here.
            showFaceCheckBox.setChecked(false);
            cameraHelper = null;
        }
    }

    private void closeCamera() {
        if(cameraHelper != null) {
            cameraHelper.hide();
            cameraHelper = null;
        }
    }

    private CheckBox privacyCheckBox;
    /**
     * Safe to call before the menu exists; the value is kept and applied when the privacy box is
     * built. When the state changes, setChecked fires the box listener, which broadcasts it unless
     * the click guard rejects it.
     */
    public void setPrivacy(boolean enabled) {
        this.privacyEnabled = enabled;
        if(privacyCheckBox != null) {
            privacyCheckBox.setChecked(enabled);
        }

    }



    /**
     * Shows elapsed time since startTime as minutes : seconds. For example, 125000 ms is 125 s and
     * shows "02 : 05". Minutes do not wrap at 60, so 3725 s shows "62 : 05". The method reposts
     * itself every second until its callbacks are removed.
     */
    @Override
    public void run() {
        long duration = System.currentTimeMillis() - startTime;
        long seconds = duration/1000;
        long minutes = seconds/60;
        long second = seconds %60;
        String str = String.format("%02d : %02d", minutes, second);
        durationText.setText(str);
        handler.postDelayed(this, 1000);
    }


}
