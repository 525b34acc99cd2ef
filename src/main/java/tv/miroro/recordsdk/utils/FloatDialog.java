/*
 * Shows one error message in a small overlay window added directly through the WindowManager, so
 * it can appear without an Activity. show inflates the layout, prefixes the text, hides the
 * negative button and adds the view; the positive button and the back key both call dismiss, which
 * removes it. The view, window manager, context and isShowing flag are static and shared, so only
 * one dialog exists at a time and a later show is ignored until dismiss runs. getStatusBarHeight
 * is a separate helper that reads the system status bar size.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.miroro.recordsdk.R;

public class FloatDialog {

    private static View floatView = null;
    private static WindowManager windowManager = null;
    private static Context appContext = null;
    
    /**
     * Guards show and dismiss; true from the moment show starts until dismiss removes the view.
     */
    public static Boolean isShowing = false;

    public static void show(Context context, String content) {
        if (!isShowing) {
            isShowing = true;
            // Must be assigned before createDialogView, which reads the text colour through
            // appContext.
            appContext = context.getApplicationContext();
            windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
            floatView = createDialogView(context, content);
            WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
            wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            wmParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
            wmParams.format = PixelFormat.TRANSLUCENT;
            wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            wmParams.gravity = Gravity.CENTER;

            windowManager.addView(floatView, wmParams);
        }
    }
    
    public static void dismiss() {
        // Calling dismiss with nothing shown, or a second time, does nothing.
        if (isShowing && floatView != null) {
            windowManager.removeView(floatView);
            isShowing = false;
        }
    }

    private static View createDialogView(Context context, String content) {
        View view = LayoutInflater.from(context).inflate(R.layout.csrec_miroro_dialog_layout, null);
        Button posBtn = view.findViewById(R.id.csrec_dialog_positive_btn);
        posBtn.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView textView = view.findViewById(R.id.csrec_dialog_content);
        String prefixText = context.getString(R.string.csrec_err_prefix);
        // The content is appended to a localized prefix string and drawn in a fixed colour.
        textView.setText(prefixText + content);
        textView.setTextColor(appContext.getResources().getColor(R.color.csrec_stop_live_btn_n));
        View negativeBtn = view.findViewById(R.id.csrec_dialog_negative_btn);
        // Only the positive button is offered, and it simply closes the dialog.
        negativeBtn.setVisibility(View.GONE);
        view.setOnKeyListener(new OnKeyListener() {
            
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                // Only the back key is consumed; other keys return false and pass on.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        dismiss();
                        result = true;
                        break;
                }
                return result;
            }
        });
        return view;
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        try {
            // Reads the internal status_bar_height resource id by reflection; any failure is
            // printed and the method returns 0, so callers must treat 0 as unknown.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(obj).toString());
            result = context.getResources().getDimensionPixelSize(resId);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
