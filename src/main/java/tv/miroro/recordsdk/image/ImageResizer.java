/*
 * Decodes resources and file descriptors in two passes. The first pass reads only the bounds; the
 * second decodes with a power-of-two sample size, so the bitmap is no larger than the requested
 * size needs.
 */
package tv.miroro.recordsdk.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileDescriptor;

public class ImageResizer {

    public Bitmap decodeResource(Resources res, int resId, int reqWidth, int reqHeight) throws OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        // The sample size is computed from the outWidth and outHeight that the bounds pass filled
        // in.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeResource(res, resId, options);
    }

    public Bitmap decodeFileDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) throws OutOfMemoryError {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFileDescriptor(fd, null, options);

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFileDescriptor(fd, null, options);
    }

    /**
     * Returns 1 when either requested size is 0 or less, or when the image already fits. Otherwise
     * it doubles while both halves divided by it stay at least the requested size. For 4000 x 3000
     * requested at 500 x 500, the halves 2000 and 1500 allow 2 and 4; 1500 / 4 = 375 stops the
     * loop, giving 4 and a 1000 x 750 decode.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqHeight <= 0 || reqWidth <= 0) {
            return inSampleSize;
        }
        final int outHeight = options.outHeight;
        final int outWidth = options.outWidth;
        if (outHeight > reqHeight || outWidth > reqWidth) {
            final int halfHeight = outHeight / 2;
            final int halfWidth = outWidth / 2;
            Log.e("ImageResizer", "request :" + reqHeight + "," + reqWidth + "\nout : +" + outHeight + "," + outWidth + "\nhalf : " + halfHeight + "," + halfWidth);
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

}
