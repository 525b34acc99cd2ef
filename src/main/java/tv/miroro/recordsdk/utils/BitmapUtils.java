/*
 * Decodes resources downsampled by a power-of-two factor, and fits bitmaps to the display by
 * center-cropping an upscaled copy. decodeSampledBitmap reads the bounds first, asks
 * calculateInSampleSize for the factor, then decodes. fitBitmapToScreen reads the display size and
 * rotation through the SdkBootstrap context.
 */
package tv.miroro.recordsdk.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.WindowManager;

import tv.miroro.recordsdk.SdkBootstrap;

/**
 * util class to handle bitmap.
 */
public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();
    public static Bitmap decodeSampledBitmap(Resources resources, int resourceId, int reqWidth,
            int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, the first decode only fills outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(resources, resourceId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        DebugLogger.logDebug(TAG, " decode sampled bitmap inSampleSize = " + options.inSampleSize
                + " request width = " + reqWidth + " request height = " + reqHeight);
        // Must be cleared, or the second decode also returns no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    /**
     * Example: 4000x3000 against a 1000x750 request gives halves of 2000x1500. Both exceed the
     * request at factor 1, so the factor doubles to 2; then 1500/2 is not above 750, and 2 is
     * returned. Doubling stops as soon as either half would reach the request.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns either the input untouched or a new bitmap of destination size. On the new path the
     * input is recycled, so callers must use only the returned bitmap.
     */
    public static Bitmap fitBitmapToScreen(Bitmap preOutput) {
        float calScale = 0, calTop = 0, calLeft = 0;
        Context context = SdkBootstrap.getContext();
        int windowWidth = context.getResources().getDisplayMetrics().widthPixels;
        int windowHeight = context.getResources().getDisplayMetrics().heightPixels;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int destHeight = 0;
        int destWidth = 0;
        int width = preOutput.getWidth();
        int height = preOutput.getHeight();
        // Swaps the screen size when the bitmap's orientation opposes the display's. For example,
        // a 1920x1080 bitmap on a 1080x2340 screen at ROTATION_0 gets a 2340x1080 target.
        if ((width>height && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
                || (width<height && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {
            destWidth = windowHeight;
            destHeight = windowWidth;
        }else{
            destWidth = windowWidth;
            destHeight = windowHeight;
        }
        // Cross-multiplying compares the aspect ratios without division. An equal or inverted
        // ratio needs no crop, so the original is returned.
        if (width*destHeight == height * destWidth || width*destWidth == height * destHeight) {
            return preOutput;
        }

        Bitmap finalBitmap = Bitmap.createBitmap(destWidth, destHeight,
                preOutput.getConfig());

        // A relatively wider bitmap is scaled to fill the height and cropped left and right; any
        // other is scaled to fill the width and cropped top and bottom. In the example, 1920*1080
        // < 1080*2340, so the scale is 2340/1920 = 1.21875 and calTop is about 118.
        if (width*destHeight > height * destWidth) {
            calScale = destHeight * 1f / height;
            calLeft = Math.abs((destWidth - width * calScale) * 0.5f);
        } else {
            calScale = destWidth * 1f / width;
            calTop = Math.abs((destHeight - height * calScale) * 0.5f);
        }

        // Only upscaling is done; otherwise the input comes back unchanged.
        if (calScale <= 1) {
            return preOutput;
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(preOutput, (int)(width * calScale),
                (int) (height * calScale), false);
        Canvas canvas = new Canvas(finalBitmap);

        Rect dstRect = new Rect(0, 0, destWidth, destHeight);

        // 从缩放后的图片中居中裁剪出目标大小
        Rect srcRect = new Rect((int) calLeft, (int) calTop,
                (int) (calLeft + destWidth), (int) (calTop + destHeight));
        canvas.drawBitmap(scaledBitmap, srcRect, dstRect, null);

        preOutput.recycle();
        return finalBitmap;
    }
}
