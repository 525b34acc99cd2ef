/*
 * Runs one front-facing camera for a preview surface through a shared instance that is made on
 * first use. openCamera must come first. setPreviewDisplay then records the view, turns the
 * preview to match the screen, applies the view's preview size and binds the holder, after which
 * startPreview shows frames. updateOrientation can be called again after a rotation. releaseCamera
 * stops and frees the camera and forgets the view, so the next openCamera starts over. The camera,
 * its id and the view are shared by every method, and no lock guards them outside getInstance.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import tv.miroro.recordsdk.customview.view.MiroRoSurfaceView;

/**
 * The front camera behind the floating camera view: open, preview on the view's surface turned
 * with the screen, release.
 */
public class CameraManager {

    private static final String TAG = "CameraManager";
    private static CameraManager instance = null;

    private Camera camera = null;
    /**
     * Index of the opened camera, which updateOrientation uses to read the mounting angle; it is
     * -1 until openCamera succeeds, and releaseCamera does not reset it.
     */
    private int cameraId = -1;
    private MiroRoSurfaceView previewView = null;
    /**
     * Told only when openCamera really opens a camera, not when it returns one that is already
     * open.
     */
    private CameraPreviewCallback cameraCallback = null;

    public interface CameraPreviewCallback {
        void onCameraReady(Camera camera);
    }

    public static synchronized CameraManager getInstance() {
        if (instance == null) {
            instance = new CameraManager();
        }
        return instance;
    }

    public void setCameraCallback(CameraPreviewCallback callback) {
        this.cameraCallback = callback;
    }

    /**
     * Opens the front camera, or keeps the one already open. False when there is none or it can't
     * be opened.
     */
    public boolean openCamera() {
        if (camera != null) {
            return true;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Stops at the first front camera found, whether or not it opens; if there is none, camera
        // stays null and the callback is skipped.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);
                    cameraId = i;
                } catch (Exception e) {
                    DebugLogger.logException(TAG, "open front camera failed", e);
                    camera = null;
                }
                break;
            }
        }
        if (camera != null && cameraCallback != null) {
            cameraCallback.onCameraReady(camera);
        }
        return camera != null;
    }

    /**
     * Shows the preview on holder, at the preview size the view picked for its shape.
     */
    public void setPreviewDisplay(SurfaceHolder holder, MiroRoSurfaceView view) {
        // Stored even when there is no camera, so that updateOrientation has a view to read the
        // screen's context from after a later open.
        previewView = view;
        if (camera == null) {
            return;
        }
        try {
            updateOrientation();
            Camera.Size size = view.getPreviewSize();
            if (size != null) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            DebugLogger.logException(TAG, "setPreviewDisplay failed", e);
        }
    }

    public void startPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    /**
     * Turns the preview with the screen's rotation; the front camera's image is mirrored.
     */
    public void updateOrientation() {
        if (camera == null || previewView == null) {
            return;
        }
        WindowManager windowManager = (WindowManager) previewView.getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        // Adds the mounting angle to the screen rotation, then takes the sum from 360 for the
        // mirrored image: a sensor at 270 with rotation 90 gives (270+90)%360 = 0 and an
        // orientation of 0, while rotation 0 gives 270 and then 90.
        int result = (info.orientation + degrees) % 360;
        camera.setDisplayOrientation((360 - result) % 360);
    }

    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewView = null;
    }
}
