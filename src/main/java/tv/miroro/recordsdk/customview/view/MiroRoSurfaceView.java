package tv.miroro.recordsdk.customview.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview surface. From the sizes the camera supports it picks the one whose aspect ratio
 * is closest to the view's own (the largest of those), and measures itself to that aspect ratio
 * inside the space it is given, so the preview is not stretched.
 */
public class MiroRoSurfaceView extends SurfaceView {
    private Camera.Size previewSize = null;

    public MiroRoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSupportPreviewSizes(List<Camera.Size> sizes) {
        previewSize = pickPreviewSize(sizes, getWidth(), getHeight());
        requestLayout();
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    private Camera.Size pickPreviewSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Camera sizes are given landscape, so the view's sides are compared long to long.
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        if (longSide <= 0 || shortSide <= 0) {
            longSide = getResources().getDisplayMetrics().widthPixels;
            shortSide = getResources().getDisplayMetrics().heightPixels;
            if (longSide < shortSide) {
                int temp = longSide;
                longSide = shortSide;
                shortSide = temp;
            }
        }
        double targetRatio = (double) longSide / shortSide;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            if (size.width <= 0 || size.height <= 0) {
                continue;
            }
            double ratio = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
            double diff = Math.abs(ratio - targetRatio);
            if (best == null || diff < bestDiff - 0.01
                    || (Math.abs(diff - bestDiff) <= 0.01 && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (previewSize != null && width > 0 && height > 0) {
            int longSide = Math.max(previewSize.width, previewSize.height);
            int shortSide = Math.min(previewSize.width, previewSize.height);
            // The preview is turned to the view's orientation, then fitted inside it.
            int previewWidth = width >= height ? longSide : shortSide;
            int previewHeight = width >= height ? shortSide : longSide;
            if (width * previewHeight > height * previewWidth) {
                width = height * previewWidth / previewHeight;
            } else {
                height = width * previewHeight / previewWidth;
            }
        }
        setMeasuredDimension(width, height);
    }
}
