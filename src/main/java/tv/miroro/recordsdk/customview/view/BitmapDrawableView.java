/*
 * Computes a matrix that maps the bitmap into the drawable's bounds whenever the bounds or the
 * scale type change, and draw applies that matrix clipped to the bounds. Because updateMatrix does
 * the layout work ahead of time, draw only clips and paints; alpha and colour filter go through
 * the shared paint.
 */
package tv.miroro.recordsdk.customview.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * A drawable showing a bitmap inside its bounds the way an ImageView places it for a scale type.
 * Without a scale type the bitmap fills the bounds (FIT_XY).
 */
public class BitmapDrawableView extends Drawable {
    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix drawMatrix = new Matrix();
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    public BitmapDrawableView(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        // A null scale type falls back to FIT_XY. The matrix is rebuilt against the current bounds
        // right away, because onBoundsChange only fires when the bounds themselves change.
        this.scaleType = scaleType == null ? ImageView.ScaleType.FIT_XY : scaleType;
        updateMatrix(getBounds());
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateMatrix(bounds);
    }

    private void updateMatrix(Rect bounds) {
        drawMatrix.reset();
        // With no bitmap or a zero-sized one the matrix stays identity, which also keeps the
        // ratios below from dividing by zero.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return;
        }
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float vw = bounds.width();
        float vh = bounds.height();
        RectF src = new RectF(0, 0, bw, bh);
        RectF dst = new RectF(bounds);
        switch (scaleType) {
            case CENTER:
                // Keeps the bitmap at its own size, centred: a 200x100 bitmap in 100x100 bounds at
                // 0,0 is moved by -50,0, so after clipping only its middle half shows.
                drawMatrix.setTranslate(bounds.left + Math.round((vw - bw) * 0.5f), bounds.top + Math.round((vh - bh) * 0.5f));
                break;
            case CENTER_CROP: {
                // The larger ratio makes the bitmap cover both sides: 200x100 in 100x100 gives
                // max(0.5, 1) = 1 and a translation of -50,0, so the left and right edges are
                // cropped.
                float scale = Math.max(vw / bw, vh / bh);
                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(bounds.left + Math.round((vw - bw * scale) * 0.5f), bounds.top + Math.round((vh - bh * scale) * 0.5f));
                break;
            }
            case CENTER_INSIDE: {
                // Like FIT_CENTER, but never enlarges a bitmap that already fits.
                float scale = Math.min(1.0f, Math.min(vw / bw, vh / bh));
                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(bounds.left + Math.round((vw - bw * scale) * 0.5f), bounds.top + Math.round((vh - bh * scale) * 0.5f));
                break;
            }
            case FIT_CENTER:
                // setRectToRect keeps the aspect ratio for CENTER, START and END, placing the
                // scaled bitmap in the middle, the top-left or the bottom-right of the bounds.
                drawMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                break;
            case FIT_START:
                drawMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                break;
            case FIT_END:
                drawMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                break;
            default:
                // FIT_XY and MATRIX both land here and stretch the bitmap to fill the bounds.
                drawMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                break;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        Rect bounds = getBounds();
        // save and restoreToCount keep the clip from leaking into later drawing on the same
        // canvas.
        int saveCount = canvas.save();
        // CENTER and CENTER_CROP may reach past the bounds, so drawing is cut to them.
        canvas.clipRect(bounds);
        canvas.drawBitmap(bitmap, drawMatrix, paint);
        canvas.restoreToCount(saveCount);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells callers there is no intrinsic size.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
