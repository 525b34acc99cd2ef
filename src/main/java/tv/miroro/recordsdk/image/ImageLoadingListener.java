/*
 * Callbacks for one load, run on ImageLoader's handler thread; the view is null for listener-only
 * loads.
 */
package tv.miroro.recordsdk.image;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {

    void onLoadingStarted(String uri, View view);

    void onLoadingComplete(String uri, View view, Bitmap bitmap);

    void onLoadingFailed(String uri, View view);

    void onLoadingCancelled(String uri, View view);
}
