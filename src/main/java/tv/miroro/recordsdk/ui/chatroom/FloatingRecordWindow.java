/*
 * Keeps a single floating icon and popup menu used while recording to a local file. init stores
 * the context and start time and adds the icon window. A short tap opens the menu through
 * showMenu, which hides the icon and updates the elapsed time each second via run(); closing the
 * menu brings the icon back. The start and stop buttons close everything and send an action to
 * CsRequestLocalActivity, and the privacy box broadcasts its state. The icon and menu are built on
 * demand and kept until release, after which init must run again.
 */
package tv.miroro.recordsdk.ui.chatroom;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.record.BroadcastHelper;
import tv.miroro.recordsdk.ui.recordlauncher.CsRequestLocalActivity;
import tv.miroro.recordsdk.utils.ClickGuard;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.FloatDialog;

/**
 * 保存在本地功能悬浮框
 */
public class FloatingRecordWindow implements View.OnClickListener, View.OnTouchListener, Runnable{
	/**
	 * Created when the class loads. The constructor only makes the handler and point, so no
	 * context is used until init.
	 */
	private static FloatingRecordWindow instance = null;
	private final String tag = "FloatingRecordWindow";
	static {
		instance = new FloatingRecordWindow();
	}

	private View floatingView = null;
	private ImageView floatingIcon = null;
	private View menuView = null;
	private PopupWindow menuPopup = null;
	private TextView durationText = null;
	private Context context = null;
	private WindowManager windowManager = null;
	private WindowManager.LayoutParams layoutParams = null;
	/**
	 * Starts as the status bar height from init and gains half the margin in ensureFloatingView.
	 * It is subtracted from raw touch Y while dragging and from the centred start Y.
	 */
	private int statusBarHeight = 0;
	/**
	 * Half the margin, subtracted from raw touch X so the finger sits slightly inside the icon
	 * while dragging.
	 */
	private int halfIconSize = 0;
	/**
	 * Natural height and fixed width of the menu, read once in ensureMenu; showMenu uses them to
	 * place the menu.
	 */
	private int menuHeight = 0;
	private int menuWidth = 0;
	private Point screenSize = null;
	private long touchDownTime = 0;
	/**
	 * Touches shorter than this many milliseconds count as taps.
	 */
	private final long CLICK_TIMEOUT = 180;


	private View menuBackground = null;
	private boolean privacyEnabled = false;
	private long startTime = 0l;

	private Handler handler = null;
	
	private FloatingRecordWindow() {
		// The handler binds to the looper of the thread running this constructor, which is the
		// thread that first loads the class.
		handler = new Handler();
		screenSize = new Point();
	}			
	
	public static FloatingRecordWindow getInstance(){
		return instance;
	}

	/**
	 * Builds and adds the icon window only when none exists, so repeated calls reuse one window.
	 */
	private void ensureFloatingView() {
		if(floatingView == null) {
			floatingView = LayoutInflater.from(context).inflate(R.layout.csrec_floating_window_layout, null);
			floatingIcon = (ImageView)floatingView.findViewById(R.id.csrec_floating_icon);
			floatingView.setOnTouchListener(this);
			floatingView.setOnClickListener(this);
			layoutParams = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_TOAST,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			layoutParams.gravity = (Gravity.TOP | Gravity.START);
			int margin = context.getResources().getDimensionPixelSize(R.dimen.csrec_w_5);
			// Example: status bar 60 and margin 10 give statusBarHeight 65 and halfIconSize 5. On
			// a 1920-high screen the icon then starts at y 960-65=895.
			statusBarHeight += margin/2;
			halfIconSize = margin/2;
			layoutParams.y = screenSize.y / 2 - statusBarHeight;
			windowManager.addView(floatingView, layoutParams);
		}
	}
	
	/**
	 * Builds the menu once and wires all of its controls to this object.
	 */
	private void ensureMenu() {
		if(menuPopup == null) {
			menuView = LayoutInflater.from(context).inflate(R.layout.csrec_record_screen_tofile_popu, null);
			menuPopup = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			menuPopup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
			menuPopup.setOutsideTouchable(true);	
			// Closing the menu by any means brings the icon back and stops the duration ticks.
			menuPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					handler.removeCallbacks(FloatingRecordWindow.this);
					showFloatingIcon();
				}
			});        	
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				menuPopup.setAttachedInDecor(false);
	        }
			menuWidth = context.getResources().getDimensionPixelSize(R.dimen.csrec_w_28);

			// Zero for both specs means unspecified with no size limit, so the menu reports its
			// natural height.
			menuView.measure(0, 0);
			menuHeight = menuView.getMeasuredHeight();

			ImageButton floatIconButton = (ImageButton) menuView.findViewById(R.id.csrec_btn_float_icon);
			ImageButton startButton = (ImageButton) menuView.findViewById(R.id.csrec_btn_recording);		

			ImageButton stopButton = (ImageButton) menuView.findViewById(R.id.csrec_btn_stop_recording);
			privacyCheckBox = (CheckBox)menuView.findViewById(R.id.csrec_cb_privacy_toggle);
			durationText = (TextView) menuView.findViewById(R.id.csrec_tv_recording_duration);
			menuBackground = menuView.findViewById(R.id.csrec_base_menu);
			privacyCheckBox.setChecked(privacyEnabled);
			privacyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(!ClickGuard.getInstance().isRapidClick()) {
						BroadcastHelper.sendBroadcast(new Intent(isChecked ? "start_privacy" : "stop_privacy"));
					}
				}
			});
			floatIconButton.setOnClickListener(this);
			startButton.setOnClickListener(this);
			stopButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Must run before anything is shown. statusBarHeight is reset here, before showFloatingIcon
	 * adds the margin, so the margin is counted once per init.
	 */
	public void init(Context context, long startTime) {
		this.context = context;
		this.startTime = startTime;
		windowManager = (WindowManager)this.context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getRealSize(screenSize);
		statusBarHeight = FloatDialog.getStatusBarHeight(context);
		showFloatingIcon();
	}

	public void setPrivacy(boolean enabled) {
		privacyEnabled = enabled;
		if(privacyCheckBox != null) {
			privacyCheckBox.setChecked(enabled);
		}
	}
	
	/**
	 * Order matters: dismissing the menu makes its listener show the icon, so the icon is hidden
	 * afterwards.
	 */
	public void dismissAll() {
		dismissMenu();
		hideFloatingIcon();
	}
	
	/**
	 * Undoes init. An open menu is closed first, while its dismiss listener still finds the icon;
	 * then the window, listeners and ticks are dropped, and init must run again before reuse.
	 */
	public void release() {
		dismissMenu();
		if(floatingView != null) {
			windowManager.removeView(floatingView);
			floatingView.setOnClickListener(null);
			floatingView.setOnTouchListener(null);
			floatingView = null;
			floatingIcon = null;
			layoutParams = null;
			halfIconSize = 0;
			statusBarHeight = 0;
			menuWidth = 0;
			windowManager = null;		
		}
		
		if(menuPopup != null) {
			ImageButton floatIconButton = (ImageButton) menuView.findViewById(R.id.csrec_btn_float_icon);
			ImageButton startButton = (ImageButton) menuView.findViewById(R.id.csrec_btn_recording);		
			ImageButton stopButton = (ImageButton) menuView.findViewById(R.id.csrec_btn_stop_recording);		

			floatIconButton.setOnClickListener(null);
			startButton.setOnClickListener(null);
			stopButton.setOnClickListener(null);
			menuView = null;
			durationText = null;
			menuPopup = null;
			
		}

		if(handler != null) {
			handler.removeCallbacks(this);
		}
		context = null;
		touchDownTime = 0l;

		startTime = 0;
	}

	/**
	 * Does nothing before init or after release. Otherwise it recentres the icon vertically and
	 * snaps x to the nearer edge of the new width.
	 */
	public void onOrientationChanged(int orientation) {
		if(context != null) {
			windowManager.getDefaultDisplay().getRealSize(screenSize);
			moveTo(screenSize.y/2 - statusBarHeight);
		}
	}
	
	private void showFloatingIcon() {
		ensureFloatingView();
		floatingIcon.setVisibility(View.VISIBLE);
		floatingView.setEnabled(true);

	}
	
	/**
	 * Hides the icon, places the menu beside it and starts the duration ticks.
	 */
	private void showMenu(View anchor) {
		DebugLogger.logDebug(tag, "showMenu initMenuConfig");
		ensureMenu();
		hideFloatingIcon();
		int w = anchor.getMeasuredWidth();
		int h = anchor.getMeasuredHeight();

		int modifyY;
		// Example: screen 1920, statusBarHeight 65, menu 300, icon 100, y 1700. Since
		// 1700-100+300=1900 exceeds 1855, the menu is lifted by its own height; otherwise it is
		// lifted by the icon height.
		if((layoutParams.y - h + menuHeight) > (screenSize.y - statusBarHeight)) {
			modifyY = -menuHeight;
		} else {
			modifyY = -h;
		}


		if (layoutParams.x == 0) {			
			menuBackground.setBackgroundResource(R.drawable.csrec_screen_control_bkg_center_n);
			privacyCheckBox.setBackgroundResource(R.drawable.csrec_float_control_window_privacy_cb_left_side_bg);
			menuPopup.showAsDropDown(anchor, 0, modifyY);
			menuPopup.setAnimationStyle(R.style.csrec_PopupLeftOutInAnimation);
			menuPopup.update();
        } else if (layoutParams.x == screenSize.x) {
			menuBackground.setBackgroundResource(R.drawable.csrec_screen_control_bkg_right_side_n);
			privacyCheckBox.setBackgroundResource(R.drawable.csrec_float_control_window_privacy_cb_right_side_bg);
			// On the right edge the menu is pulled left so its right side lines up with the
			// icon's. A 280-wide menu and a 50-wide icon give an x offset of -230.
			menuPopup.showAsDropDown(anchor, -menuWidth + w, modifyY);
			menuPopup.setAnimationStyle(R.style.csrec_PopupRightOutInAnimation);			
			menuPopup.update();
		}
		
		handler.post(this);
	}

	/**
	 * A disabled view does not pass touches to its touch listener, so the hidden icon can be
	 * neither dragged nor tapped while the menu is up.
	 */
	private void hideFloatingIcon() {
		if(floatingIcon != null) {
			floatingIcon.setVisibility(View.INVISIBLE);
			floatingView.setEnabled(false);
		}

	}

	private void dismissMenu() {
		if(menuPopup != null) {
			menuPopup.dismiss();
		}
		if (handler != null) {
			handler.removeCallbacks(this);
		}
	}

	/**
	 * Snaps x to the nearer edge. A negative y keeps the current y, which is how a touch release
	 * snaps without moving vertically.
	 */
	private void moveTo(int y) {
		if(layoutParams.x >= screenSize.x /2) {
			layoutParams.x = screenSize.x;
		} else {
			layoutParams.x = 0;
		}
		if(y >= 0) {
			layoutParams.y = y;
		}
		if(floatingView != null && floatingView.isAttachedToWindow()) {
			windowManager.updateViewLayout(floatingView, layoutParams);
		}

	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(!ClickGuard.getInstance().isRapidClick()) {
			if(view == floatingView) {
				showMenu(view);
			} else if(id == R.id.csrec_btn_float_icon) {
				dismissMenu();
				showFloatingIcon();
			} else if(id == R.id.csrec_btn_recording) {
				dismissAll();
				Intent intent = new Intent(context, CsRequestLocalActivity.class);
				intent.setAction("com.kascend.miroro.lu.action.back_to_recording");
				// NEW_TASK lets the activity start from a context that is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if(id == R.id.csrec_btn_stop_recording) {
				dismissAll();
				Intent intent = new Intent(context, CsRequestLocalActivity.class);
				intent.setAction("com.kascend.miroro.lu.action.back_to_stop_recording");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}		
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDownTime = System.currentTimeMillis();
			break;
			
		case MotionEvent.ACTION_MOVE:
			// The finger position minus the two offsets becomes the window position. Raw (300,
			// 900) with offsets 5 and 65 gives (295, 835).
			layoutParams.x = (int) event.getRawX() - halfIconSize;
			layoutParams.y = (int) event.getRawY() - statusBarHeight;
			windowManager.updateViewLayout(floatingView, layoutParams);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:			
			moveTo(-1);
			// The icon snaps to an edge before the tap is handled, so showMenu sees x at 0 or the
			// screen width.
			if((System.currentTimeMillis() - touchDownTime < CLICK_TIMEOUT) && view.isClickable()) {
				view.performClick();
			} 
			break;
		}
		return true;
	}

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

	
	/**
	 * Created in ensureMenu. It stays null before the menu exists, so setPrivacy only stores the
	 * value until then.
	 */
	private CheckBox privacyCheckBox;
}
