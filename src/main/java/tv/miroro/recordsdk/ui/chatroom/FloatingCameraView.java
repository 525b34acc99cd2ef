/*
 * Shows the camera preview in a small floating window, added directly to the WindowManager, that
 * the user can drag. show inflates a fresh view, opens the camera through the shared CameraManager
 * and adds the window. When the surface is created, the preview is attached and started, and the
 * camera-ready callback passes the supported preview sizes to the surface view. hide removes the
 * window and releases the camera, and changeOrientation swaps the window's width and height. Touch
 * handling, moveTo and changeOrientation all need show to have succeeded first, because
 * layoutParams is set only there.
 */
package tv.miroro.recordsdk.ui.chatroom;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.customview.view.MiroRoSurfaceView;
import tv.miroro.recordsdk.utils.CameraManager;

public class FloatingCameraView implements SurfaceHolder.Callback, View.OnTouchListener {
    private static final String TAG = FloatingCameraView.class.getSimpleName();

    private static int openCount = 0;

    private MiroRoSurfaceView surfaceView = null;
    private View floatView = null;

    private Context context = null;
    private WindowManager windowManager = null;
    private WindowManager.LayoutParams layoutParams = null;
    private int viewWidth = 0;
    private int viewHeight = 0;

    private ScaleGestureDetector scaleDetector = null;

    private CameraManager mCameraManager = null;
    private boolean showing = false;
    public FloatingCameraView(){
    }
    public FloatingCameraView(Context context){
        this.context = context;
        // These dimensions are the portrait size; createLayoutParams swaps them when the display
        // is rotated.
        viewWidth = context.getResources().getDimensionPixelSize(R.dimen.csrec_floating_camera_width);
        viewHeight = context.getResources().getDimensionPixelSize(R.dimen.csrec_floating_camera_height);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        mCameraManager = CameraManager.getInstance();

        // This callback reads surfaceView, which exists only after createView; show calls
        // createView before it opens the camera.
        mCameraManager.setCameraCallback(new CameraManager.CameraPreviewCallback() {
            @Override
            public void onCameraReady(Camera camera) {
                surfaceView.setSupportPreviewSizes(camera.getParameters().getSupportedPreviewSizes());
            }
        });
    }

    private WindowManager.LayoutParams createLayoutParams(int width, int height){
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // FLAG_NOT_FOCUSABLE keeps key input going to the windows behind the floating view.
        layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        layoutParams.flags =
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.x = 0;
        layoutParams.y = 0;
        // Top-left gravity makes x and y plain offsets from the screen's top-left corner, which
        // the drag arithmetic in onTouch depends on.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        int rotation = windowManager.getDefaultDisplay().getRotation();
        // In a sideways rotation the sizes swap, so a 160 by 120 window becomes 120 by 160.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270){
            int temp = layoutParams.height;
            layoutParams.height = layoutParams.width;
            layoutParams.width = temp;
        }

        return layoutParams;
    }
    public boolean show(){
        createView();
        boolean ret = false;
        // openCamera is evaluated first, even when the window is already showing. The window is
        // added, and true returned, only if the camera opened and nothing is showing yet.
        if (mCameraManager.openCamera() && !showing){
            layoutParams = createLayoutParams(viewWidth, viewHeight);
            windowManager.addView(floatView, layoutParams);
            showing = true;
            ret = true;
        }
        return ret;
    }
    public void hide(){
        // The showing flag stops hide from removing a view that was never added or releasing the
        // camera twice.
        if(showing){
            windowManager.removeView(floatView);
            mCameraManager.releaseCamera();
            showing = false;
        }
    }
    public void createView(){
        floatView = LayoutInflater.from(context).inflate(R.layout.csrec_activity_texture_from_camera, null);
        surfaceView = (MiroRoSurfaceView) floatView.findViewById(R.id.csrec_cameraOnTexture_surfaceView);
        // The preview is started from surfaceCreated, which fires once the window is added and its
        // surface exists, not from show itself.
        surfaceView.getHolder().addCallback(this);
        floatView.setOnTouchListener(this);
    }
    Point startPosition = new Point();
    PointF touchStart = new PointF();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.d("", " touch down");
                // Drags use raw screen coordinates, because view-relative ones shift as the window
                // moves. With the window at (50,100) and a press at (200,300), moving to (230,280)
                // places the window at (80,80).
                startPosition.set(layoutParams.x, layoutParams.y);
                touchStart.set(event.getRawX(), event.getRawY());
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("", " touch move");
                moveTo(startPosition.x + (int)(event.getRawX() - touchStart.x), startPosition.y + (int)(event.getRawY() - touchStart.y));
                break;
        }
        // Returning true consumes every event, so move events keep arriving after the press.
        return true;
    }

    private void moveTo(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;

        windowManager.updateViewLayout(floatView, layoutParams);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated holder="+holder);
        // The display target is handed to the manager before the preview is started.
        mCameraManager.setPreviewDisplay(holder, surfaceView);
        mCameraManager.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Both branches swap the current width and height in the same way, so each landscape or
     * portrait call flips the window once. Any other value only refreshes the layout.
     */
    public void changeOrientation(int orientation){
        mCameraManager.updateOrientation();
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            int temp = layoutParams.width;
            layoutParams.width = layoutParams.height;
            layoutParams.height = temp;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            int temp = layoutParams.height;
            layoutParams.height = layoutParams.width;
            layoutParams.width = temp;
        }
        windowManager.updateViewLayout(floatView, layoutParams);
    }
}
