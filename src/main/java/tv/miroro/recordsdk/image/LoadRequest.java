/*
 * Carries one load's uri, requested size, optional listener and, once loaded, its bitmap from the
 * worker thread to the result handler. The view is held only weakly.
 */
package tv.miroro.recordsdk.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LoadRequest {
    protected String url;
    protected WeakReference<ImageView> imageViewRef;
    protected Bitmap bitmap;
    protected int width;
    protected int height;
    protected ImageLoadingListener listener;

    public LoadRequest(ImageView imageView, String url, int width, int height) {
        super();
        imageViewRef = new WeakReference<>(imageView);
        this.url = url;
        this.width = width;
        this.height = height;
    }

    /**
     * Falls back to Object's identity hash once the view is collected or when none was given.
     */
    public int getKey() {
        final ImageView imageView = imageViewRef.get();
        return imageView == null ? super.hashCode() : imageView.hashCode();
    }

    public void setListener(ImageLoadingListener listener) {
        this.listener = listener;
    }
}
