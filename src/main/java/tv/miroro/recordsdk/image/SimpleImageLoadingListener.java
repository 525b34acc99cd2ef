/*
 * Implements every ImageLoadingListener callback as a no-op, so a subclass can override only the
 * events it needs.
 */
package tv.miroro.recordsdk.image;

import android.graphics.Bitmap;
import android.view.View;

public class SimpleImageLoadingListener implements ImageLoadingListener {
    @Override
    public void onLoadingStarted(String uri, View view) {

    }

    @Override
    public void onLoadingFailed(String uri, View view) {

    }

    @Override
    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {

    }

    @Override
    public void onLoadingCancelled(String uri, View view) {

    }
}
