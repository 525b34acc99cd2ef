/*
 * Process-wide holder for the screen-capture projection. Callers launch the intent from
 * createCaptureIntent for a result, pass the returned data to setProjectionResult, then read
 * getMediaProjection; release stops the projection and drops the manager so the next capture
 * starts fresh.
 */
package tv.miroro.recordsdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

/**
 * 录屏
 */
public class ScreenCaptureManager {

	private static ScreenCaptureManager instance = new ScreenCaptureManager();
	public static ScreenCaptureManager getInstance() { return instance; }

	private MediaProjection mediaProjection = null;
	private MediaProjectionManager projectionManager = null;

	private ScreenCaptureManager() {
	}

	public boolean hasProjection() {
		return mediaProjection != null;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void setProjectionResult(Context ctx, Intent data) {
		projectionManager = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		// RESULT_OK is passed whatever the real result code was, so call this only after the user
		// has granted capture.
		mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
	}

	public MediaProjection getMediaProjection() {
		return mediaProjection;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public Intent createCaptureIntent(Context ctx) {
		// Reuses the manager from an earlier call until release clears it.
		if (projectionManager == null) {
			projectionManager = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
		}
        return projectionManager != null ? projectionManager.createScreenCaptureIntent() : null;
	}

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void release() {
		if (mediaProjection != null) {
			mediaProjection.stop();
			mediaProjection = null;
		}
		projectionManager = null;
	}

	
}
