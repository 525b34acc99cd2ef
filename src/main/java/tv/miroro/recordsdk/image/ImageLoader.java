/*
 * Loads bitmaps for uris on a shared thread pool and hands results back through a Handler. Each
 * load tries an in-memory LRU cache, then a disk LRU cache, then the network or a local source
 * (file, content provider, asset or drawable id). init must run first: it stores the application
 * context and builds both caches, and the disk cache is skipped when its directory can't be made
 * or space is short. Network bytes are written to the disk cache and read back through
 * ImageResizer, so they are downsampled to the requested size. Bitmaps decoded from disk or local
 * sources are then kept in memory. viewUrls records the latest uri per request key, so the handler
 * applies only the newest result for a view and reports older ones as cancelled.
 */
package tv.miroro.recordsdk.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 支持的Uri格式
 * "http://"
 * "https://"
 * "content://"
 * "file:///" 例如 : "file:///mnt/sdcard/image.mp4" 表示文件虽是Mp4 但是显示缩略图
 * "assets://"
 * "drawable://"
 */
public class ImageLoader {

    /**
     * Created lazily by getInstance; it can load nothing until init has configured it.
     */
    private static ImageLoader sInstance = null;

    private ImageLoader() {
        viewUrls = Collections.synchronizedMap(new HashMap<Integer, String>());
        handler = new ResultHandler(this);
    }

    /**
     * Only creates the instance and does not set it up, so init must still be called before any
     * load.
     */
    public static ImageLoader getInstance() {
        if (sInstance == null) {
            synchronized (ImageLoader.class) {
                if (sInstance == null) {
                    sInstance = new ImageLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must be called before any load, because loadBitmap throws through checkInitialized while
     * context is unset. Calling it again rebuilds both caches from the new context's application
     * context.
     */
    public static void init(Context context){
        if(context == null) throw new RuntimeException("ImageLoader init context is null");

        final ImageLoader loader = getInstance();
        loader.setup(context);
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * For example, with 4 processors the pool keeps 5 core threads and allows up to 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = 2 * CPU_COUNT + 1;

    private Context context;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "ImageLoader#" + threadCounter.getAndIncrement());
        }
    };

    /**
     * Tasks that find every core thread busy wait in the unbounded LinkedBlockingQueue.
     * ThreadPoolExecutor starts threads past the core size only when its queue refuses a task.
     */
    private static final Executor EXECUTOR = new ThreadPoolExecutor(
            CORE_POOL_SIZE, MAX_POOL_SIZE, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            THREAD_FACTORY
    );

    private ImageResizer imageResizer;

    private void setup(Context context) {
        // Only the application context is stored, so the singleton keeps no reference to the
        // Activity or Service that was passed in.
        this.context = context.getApplicationContext();
        imageResizer = new ImageResizer();
        initMemoryCache();
        initDiskCache();
    }

    private enum UriScheme {
        HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content"), ASSETS("assets"), DRAWABLE("drawable"), UNKNOWN("");

        private String scheme;
        private String schemePrefix;

        UriScheme(String scheme) {
            this.scheme = scheme;
            this.schemePrefix = scheme + "://";
        }

        private boolean matchesScheme(String uri) {
            return uri.toLowerCase(Locale.US).startsWith(schemePrefix);
        }

        public String extractPath(String uri) {
            if (!matchesScheme(uri)) {
                throw new IllegalArgumentException(
                        String.format("URI [%1$s] doesn't have expected scheme [%2$s]", uri, scheme));
            }
            return uri.substring(schemePrefix.length());
        }

    }

    /**
     * Called at the start of loadBitmap; only setup assigns context.
     */
    private void checkInitialized(){
        if(context == null) throw new RuntimeException("ImageLoader must call static method [init]");
    }

    private LruCache<String, Bitmap> memoryCache;
    private float memoryCachePercent = 0.25F;

    private void initMemoryCache() {
        final int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The budget is in kilobytes. With a 256 MB heap limit, 268435456 / 1024 = 262144 KB, and
        // times 0.25 that gives a budget of 65536 KB.
        int cacheMemory = (int) (maxMemory / 1024 * memoryCachePercent);
        memoryCache = new LruCache<String, Bitmap>(cacheMemory) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return sizeOfBitmap(key, value);
            }

            protected int sizeOfBitmap(String key, Bitmap value) {
                // Reports kilobytes to match the budget. A 1080 x 1920 ARGB_8888 bitmap has 4320
                // row bytes, and 4320 * 1920 / 1024 = 8100. Null or recycled bitmaps count as 0.
                return value != null && !value.isRecycled() ? (value.getRowBytes() * value.getHeight()) / 1024 : 0;
            }

        };
    }

    private DiskLruCache diskCache;
    /**
     * 50 MB. The cache opens only if its directory has at least this much usable space.
     */
    private final long diskCacheSize = 50 * 1024 * 1024;
    private String diskCacheDir = "bitmap";
    /**
     * Stays false until DiskLruCache.open succeeds. While it is false, every disk read and
     * network-to-disk write returns null.
     */
    private boolean diskCacheReady = false;

    private void initDiskCache() {
        File diskCacheDirFile;
        // Prefers the external cache directory when external storage is mounted, otherwise uses
        // the internal cache directory; either way the subdirectory is "bitmap".
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            diskCacheDirFile = new File(context.getExternalCacheDir(), diskCacheDir);
        } else {
            diskCacheDirFile = new File(context.getCacheDir(), diskCacheDir);
        }
        // If the directory is missing and can't be created, the method returns with diskCacheReady
        // still false.
        if (!diskCacheDirFile.exists() && !diskCacheDirFile.mkdirs())
            return;

        long usableSpace;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            usableSpace = diskCacheDirFile.getUsableSpace();
        } else {
            StatFs stats = new StatFs(diskCacheDirFile.getPath());
            usableSpace = stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
        }
        if (usableSpace < diskCacheSize) {
            return;
        }
        try {
            // Version 1 with one value per entry; index 0 is the only value written and read
            // below.
            diskCache = DiskLruCache.open(diskCacheDirFile, 1, 1, diskCacheSize);
            diskCacheReady = true;
        } catch (Exception e) {
            // A failed open leaves diskCacheReady false, so disk lookups are skipped.
            e.printStackTrace();
        }
    }

    private Bitmap getFromMemoryCache(String url) {
        // All four cache methods derive keys from the uri through the same generator, so memory
        // and disk entries for one uri line up.
        final String key = CacheKeyGenerator.getInstance().generateKey(url);
        return memoryCache.get(key);
    }

    private void putToMemoryCache(String url, Bitmap value) {
        final String key = CacheKeyGenerator.getInstance().generateKey(url);
        // An existing entry is kept: a second bitmap for the same key is dropped rather than
        // replacing the first. The get also marks that entry as most recently used.
        Bitmap old = memoryCache.get(key);
        if (old == null) {
            memoryCache.put(key, value);
        }
    }

    private Bitmap getFromDiskCache(String uri, int reqWidth, int reqHeight) {
        // Only warns; the read still happens on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.w("ImageLoader", "get Disk cache is io action, don't recommended load from UI Thread");
        }
        if (!diskCacheReady) {
            Log.d("ImageLoader", "disk cache is not created");
            return null;
        }
        final String key = CacheKeyGenerator.getInstance().generateKey(uri);
        Bitmap bitmap;
        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            if (snapshot != null) {
                // The cast gives a descriptor, and ImageResizer decodes from that descriptor
                // twice. Closing the entry's only stream releases the snapshot.
                FileInputStream fis = (FileInputStream) snapshot.getInputStream(0);
                FileDescriptor fd = fis.getFD();
                // Decodes at the requested size, then caches the result in memory under the uri.
                // Later memory hits return this size whatever size they ask for.
                bitmap = imageResizer.decodeFileDescriptor(fd, reqWidth, reqHeight);
                fis.close();
                if (bitmap != null) {
                    putToMemoryCache(uri, bitmap);
                }
                return bitmap;
            }
        } catch (IOException e) {
            // A read or decode error gives null, and loadBitmap then moves on to the source.
            Log.e("ImageLoader", "disk cache get snapshot error");
        }
        return null;
    }

    private Bitmap downloadBitmapToDiskCache(String uri, int reqWidth, int reqHeight) throws IOException {
        // Unchecked, so it would pass through loadBitmap's IOException catch; loadBitmap runs only
        // on pool threads.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("can not visit network from UI Thread");
        }
        if (!diskCacheReady) {
            Log.w("ImageLoader", "disk cache is not created");
            return null;
        }
        final String key = CacheKeyGenerator.getInstance().generateKey(uri);
        DiskLruCache.Editor editor = null;
        OutputStream os;
        boolean downloadSuccess = false;
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        HttpURLConnection conn = null;
        try {
            // edit returns null when the entry can't be edited right now, for example while
            // another edit of the same key is open. No download happens then.
            editor = diskCache.edit(key);
            if (editor == null) {
                Log.w("ImageLoader", "disk cache edit failed.");
                return null;
            }
            os = editor.newOutputStream(0);
            URL url = new URL(uri);
            conn = (HttpURLConnection) url.openConnection();
            bis = new BufferedInputStream(conn.getInputStream(), bufferSize);
            bos = new BufferedOutputStream(os, bufferSize);
            // Copies in 1 KB chunks through streams buffered at 8 KB.
            byte[] bytes = new byte[1024];
            int len;
            while ((len = bis.read(bytes)) != -1) {
                bos.write(bytes, 0, len);
            }
            bos.flush();
            // The entry is committed only after the whole body is written. Any exception before
            // this leaves downloadSuccess false.
            editor.commit();
            downloadSuccess = true;
        } catch (Exception e) {
            Log.e("ImageLoader", "downloadBitmap failed. \n" + e);
        } finally {
            if (conn != null)
                conn.disconnect();
            // These closes can throw IOException out of this method. loadBitmap catches it and
            // falls back to downloadBitmap.
            if (bis != null)
                bis.close();
            if (bos != null)
                bos.close();
        }
        // Aborting discards the partly written entry.
        if (editor != null && !downloadSuccess) {
            editor.abort();
        }
        diskCache.flush();
        // The bytes are read back from disk rather than decoded from the stream, so ImageResizer
        // can downsample to reqWidth x reqHeight and the result also lands in the memory cache.
        return getFromDiskCache(uri, reqWidth, reqHeight);
    }

    private final int bufferSize = 8 * 1024;

    private boolean isVideoUrl(String urlStr){
        // Works on the extension only: "a.mp4" gives "mp4", then "video/mp4", then true. With no
        // extension the mime type is null and the result is false.
        String extension = MimeTypeMap.getFileExtensionFromUrl(urlStr);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType != null && mimeType.startsWith("video/");
    }

    private boolean isVideoUri(Uri uri){
        final ContentResolver resolver = context.getContentResolver();
        // Asks the provider for the type; an unknown type returns null, which counts as not a
        // video.
        final String mimeType = resolver.getType(uri);
        return mimeType != null && mimeType.startsWith("video/");
    }

    public Bitmap loadLocalBitmap(String uri, int reqWidth, int reqHeight) throws Exception {
        Bitmap bitmap = null;
        final Uri realUri = Uri.parse(uri);
        if (UriScheme.FILE.matchesScheme(uri)) {
            final String path = UriScheme.FILE.extractPath(uri);
            if(isVideoUrl(path)){
                // A video file yields a MINI_KIND thumbnail, which the step below resizes like any
                // other bitmap.
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }else{
                FileInputStream fis = new FileInputStream(path);
                bitmap = imageResizer.decodeFileDescriptor(fis.getFD(), reqWidth, reqHeight);
                fis.close();
            }
        } else if (UriScheme.CONTENT.matchesScheme(uri)) {
            final ContentResolver resolver = context.getContentResolver();
            if(isVideoUri(realUri)){
                // Uses the last path segment as the video id, e.g. ".../video/media/42" gives 42.
                // A non-numeric segment throws NumberFormatException.
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, Long.valueOf(realUri.getLastPathSegment()),
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            }else{
                if(uri.startsWith("content://com.android.contacts/")) {
                    // Contact uris go through the contact photo stream with the high-resolution
                    // preference set. This branch and the two below decode at full size and rely
                    // on the step below to shrink.
                    bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(resolver, realUri, true));
                } else {
                    bitmap = BitmapFactory.decodeStream(resolver.openInputStream(realUri));
                }
            }
        } else if (UriScheme.ASSETS.matchesScheme(uri)) {
            final String path = UriScheme.ASSETS.extractPath(uri);
            bitmap = BitmapFactory.decodeStream(context.getAssets().open(path));
        } else if (UriScheme.DRAWABLE.matchesScheme(uri)) {
            final int resId = Integer.parseInt(UriScheme.DRAWABLE.extractPath(uri));
            bitmap = imageResizer.decodeResource(context.getResources(), resId, reqWidth, reqHeight);
        }
        // Runs only when both sizes are positive and the bitmap exceeds either one. The bitmap is
        // then scaled to exactly reqWidth x reqHeight: a 1000 x 500 image requested at 200 x 200
        // becomes 200 x 200.
        if(bitmap != null && reqWidth > 0 && reqHeight > 0){
            if(reqWidth < bitmap.getWidth() || reqHeight < bitmap.getHeight()){
                Bitmap resize = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, false);
                // createScaledBitmap can return the same object. The source is recycled only when
                // a new bitmap was made, so the returned bitmap is never a recycled one.
                if(resize != bitmap){
                    bitmap.recycle();
                }
                bitmap = resize;
            }
        }
        if (bitmap != null) {
            // Local results go into the memory cache only, not the disk cache.
            putToMemoryCache(uri, bitmap);
        }
        return bitmap;
    }

    /**
     * Fallback for http(s) when the disk path yields nothing, including when the disk cache isn't
     * ready. It decodes the stream at full size and stores the result in neither cache, so each
     * such load fetches the bytes again.
     */
    private Bitmap downloadBitmap(String urlStr) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("can not visit network from UI Thread");
        }
        BufferedInputStream bis = null;
        Bitmap bitmap = null;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            bis = new BufferedInputStream(conn.getInputStream(), bufferSize);
            // Any failure is logged and gives null.
            bitmap = BitmapFactory.decodeStream(bis);
        } catch (Exception e) {
            Log.e("ImageLoader", "downloadBitmap failed.\n" + e);
        } finally {
            if (conn != null)
                conn.disconnect();
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    Log.e("ImageLoader", "bis close failed.\n" + e);
                }
            }
        }
        return bitmap;
    }


    /**
     * Order: memory, then disk, then network or local source. A memory hit ignores the requested
     * size. Returns null for an empty uri, a uri without a scheme, or on failure.
     */
    private Bitmap loadBitmap(String uri, int reqWidth, int reqHeight) {
        checkInitialized();
        Bitmap bitmap;
        if (TextUtils.isEmpty(uri)) {
            Log.e("ImageLoader", "load bitmap empty uri [" + uri + "]");
            return null;
        }
        Log.d("ImageLoader", "Start Load Bitmap\n\t uri : " + uri +"\n\t requestSize : "+reqWidth+" x "+reqHeight);

        bitmap = getFromMemoryCache(uri);
        if (bitmap != null && !bitmap.isRecycled()) {
            Log.d("ImageLoader", "load bitmap from cache [" + uri + "]");
            return bitmap;
        }

        bitmap = getFromDiskCache(uri, reqWidth, reqHeight);
        if (bitmap != null && !bitmap.isRecycled()) {
            Log.d("ImageLoader", "load bitmap from disk [" + uri + "]");
            return bitmap;
        }

        // Reached only after both caches miss. For example, "image.jpg" has no scheme and returns
        // null.
        if(Uri.parse(uri).getScheme() == null){
            Log.e("ImageLoader", "unknown scheme, check uri please : " + uri);
            return null;
        }

        if (UriScheme.HTTP.matchesScheme(uri) || UriScheme.HTTPS.matchesScheme(uri)) {
            try {
                // An IOException here, raised while closing streams, is ignored, and the direct
                // download below is tried.
                bitmap = downloadBitmapToDiskCache(uri, reqWidth, reqHeight);
            } catch (IOException e) {

            }
            if (bitmap != null && !bitmap.isRecycled()) {
                Log.d("ImageLoader", "download bitmap and cache from net [" + uri + "]");
                return bitmap;
            }
            bitmap = downloadBitmap(uri);
        } else {
            try {
                // Any exception from local decoding is ignored and no new bitmap is produced.
                bitmap = loadLocalBitmap(uri, reqWidth, reqHeight);
                if(bitmap != null && !bitmap.isRecycled()){
                    Log.d("ImageLoader", "download bitmap from raw file [" + uri + "]");
                }
            }catch (Exception e){}
        }
        return bitmap;
    }

    // 请求key -> view最新请求的url(无view时为加载完成的url), 记录与结果的url不同视为已取消
    private Map<Integer, String> viewUrls;
    private ResultHandler handler;

    /**
     * Loads at full size, since 0 x 0 skips downsampling, and reports only through the listener.
     * The request has no view, so its key is its own hash. Recording that key with its url just
     * before posting completion makes the handler treat the result as current.
     */
    public void loadImage(final String uri, final ImageLoadingListener listener){
        final LoadRequest request = new LoadRequest(null, uri, 0, 0);
        request.setListener(listener);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Posted from the worker once the task begins, so onLoadingStarted may arrive long
                // after the call if tasks are queued.
                ImageLoader.this.handler.obtainMessage(MSG_LOADING_STARTED, request).sendToTarget();
                Bitmap bitmap = ImageLoader.this.loadBitmap(uri, 0, 0);
                if (bitmap == null) {
                    ImageLoader.this.handler.obtainMessage(MSG_ERROR, request).sendToTarget();
                } else {
                    request.bitmap = bitmap;
                    ImageLoader.this.viewUrls.put(request.getKey(), request.url);
                    ImageLoader.this.handler.obtainMessage(MSG_LOADING_COMPLETED, request).sendToTarget();
                }
            }
        });
    }


    public void loadImageWithListener(final String uri, final ImageLoadingListener listener) {
        loadImage(uri,listener);
    }

    public void displayImage(String uri, ImageView imageView) {
        displayImageWithViewSize(uri, imageView);
    }

    /**
     * Uses the view's current measured size. Before layout both are 0, which loads at full size.
     */
    public void displayImageWithViewSize(String uri, ImageView imageView) {
        if (imageView != null) {
            displayImageWithSize(uri, imageView, imageView.getWidth(), imageView.getHeight());
        }
    }


    public void displayImageWithSize(final String uri, final ImageView imageView, final int reqWidth, final int reqHeight) {
        if (imageView == null)
            return;

        // A completion of an older uri for this view, posted or still loading, is then reported
        // as cancelled.
        viewUrls.put(imageView.hashCode(), uri);
        // A memory hit is set at once on the calling thread with no callbacks; the cached bitmap
        // may differ from the requested size.
        Bitmap bitmap = getFromMemoryCache(uri);
        if(bitmap != null){
            imageView.setImageBitmap(bitmap);
        }else{
            // No listener is set on this request, so the handler only updates the view.
            final LoadRequest request = new LoadRequest(imageView, uri, reqWidth, reqHeight);
            EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    ImageLoader.this.handler.obtainMessage(MSG_LOADING_STARTED, request).sendToTarget();
                    Bitmap bitmap = ImageLoader.this.loadBitmap(request.url, request.width, request.height);
                    request.bitmap = bitmap;
                    if (bitmap == null) {
                        ImageLoader.this.handler.obtainMessage(MSG_ERROR, request).sendToTarget();
                    } else {
                        ImageLoader.this.handler.obtainMessage(MSG_LOADING_COMPLETED, request).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * Distinct what codes that select the branch in ResultHandler.
     */
    private static final int MSG_LOADING_COMPLETED = 0X0001;
    private static final int MSG_LOADING_STARTED = 0X0002;
    private static final int MSG_ERROR = 0X0003;

    private static class ResultHandler extends Handler {

        private WeakReference<ImageLoader> imageLoaderRef;

        public ResultHandler(ImageLoader imageLoader) {
            // The no-argument Handler constructor binds to the calling thread's Looper. The
            // constructor of the first getInstance call builds this handler, so that call must
            // happen on a thread with a Looper, normally the main thread. All callbacks and
            // setImageBitmap calls then run there.
            super();
            imageLoaderRef = new WeakReference<>(imageLoader);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            ImageLoader imageLoader = imageLoaderRef.get();
            if (imageLoader == null)
                return;

            LoadRequest request = (LoadRequest) msg.obj;
            ImageLoadingListener listener = request.listener;

            switch (msg.what) {
                case MSG_LOADING_COMPLETED: {
                    ImageView imageView = request.imageViewRef.get();
                    // Compares with the latest url recorded under this request's key. If the view
                    // has been collected, getKey falls back to the request's own hash, which
                    // displayImageWithSize does not record, so that result counts as cancelled.
                    String currentUrl = imageLoader.viewUrls.get(request.getKey());
                    if (request.url.equals(currentUrl)) {
                        if (imageView != null) {
                            imageView.setImageBitmap(request.bitmap);
                        }
                        if (listener != null) {
                            listener.onLoadingComplete(request.url, imageView, request.bitmap);
                        }
                    } else {
                        if (listener != null) {
                            listener.onLoadingCancelled(request.url, imageView);
                        }
                    }
                }
                break;
                case MSG_ERROR: {
                    if (listener != null) {
                        // Reached for every null bitmap, including empty or schemeless uris.
                        listener.onLoadingFailed(request.url, request.imageViewRef.get());
                    }
                }
                break;
                case MSG_LOADING_STARTED: {
                    if (listener != null) {
                        listener.onLoadingStarted(request.url, request.imageViewRef.get());
                    }
                }
                break;
            }
        }
    }
}
