/*
 * Hands UploadTasks to one shared UploadManager, getting an upload token for each task's type
 * first. A task whose type has a fresh cached token uploads at once. Otherwise it waits in a FIFO
 * queue, and one server-time request is made for it. Each onTimestamp takes the head of the queue,
 * so replies pair with tasks by arrival order rather than by identity. Fetched tokens are cached
 * per type together with the time they arrived.
 */
package tv.miroro.recordsdk.api;

import android.util.LongSparseArray;

import com.cr_wd.android.network.b;
import com.cr_wd.android.network.e;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.SdkBootstrap;
import tv.miroro.recordsdk.utils.GlobalDef;

public class UploadQueue implements RecordApi.TimestampCallback {
    private static UploadQueue instance = new UploadQueue();
    /**
     * 3,500,000 ms, about 58 minutes; cached tokens older than this are discarded on lookup.
     */
    private final long CACHE_TIMEOUT = 3500 * 1000;

    private UploadManager uploadManager;
    private LinkedBlockingQueue<UploadTask> taskQueue;
    /**
     * For each task type, tokens are keyed by the millisecond they were stored; LongSparseArray
     * keeps keys sorted, so index 0 is the oldest.
     */
    private HashMap<Integer, LongSparseArray<String>> tokenCache;

    private UploadQueue() {
        String recordPath = new File(GlobalDef.MainFolder, "uploadRecord").getAbsolutePath();
        Configuration.Builder builder = new Configuration.Builder();
        try {
            builder.recorder(new FileRecorder(recordPath));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (ApiConfig.uploadHost != null) {
            builder.zone(new FixedZone(new String[]{ApiConfig.uploadHost})).useHttps(false);
            com.qiniu.android.collect.Config.isUpload = false;
        }
        this.uploadManager = new UploadManager(builder.build());
        this.taskQueue = new LinkedBlockingQueue<>();
        this.tokenCache = new HashMap<>();
    }

    public static UploadQueue getInstance() {
        return instance;
    }

    public boolean submitTask(UploadTask task) {
        if (task == null) {
            return false;
        } else {
            boolean result = false;
            // A cache hit skips both the server-time request and the token request.
            String token = this.getCachedToken(task.getType());
            if (token != null) {
                task.upload(this.uploadManager, token);
                result = true;
            } else {
                result = this.taskQueue.offer(task);
                if (result) {
                    RecordApi.getInstance().fetchServerTime(this);
                }
            }
            return result;
        }
    }

    /**
     * Drops expired tokens from the oldest end and returns the oldest one still fresh. Example:
     * with tokens stored at 0 and 3,000,000 ms and a lookup at 3,600,000, the first is 3,600,000
     * ms old and is removed, and the second is 600,000 ms old and is returned.
     */
    private String getCachedToken(int type) {
        LongSparseArray<String> cache = this.tokenCache.get(type);
        if (cache == null || cache.size() == 0) {
            return null;
        }
        long time = cache.keyAt(0);
        final long delta = System.currentTimeMillis() - time;
        if (delta > CACHE_TIMEOUT) {
            cache.remove(time);
            return this.getCachedToken(type);
        } else {
            return cache.get(time);
        }
    }

    @Override
    public void onTimestamp(final String timestamp) {
        // Takes one task per reply, matching the single fetchServerTime call made when that task
        // was queued.
        final UploadTask task = this.taskQueue.poll();
        if ("-1".equals(timestamp)) {
            // error!!!!!
            task.fail(GlobalDef.NETWORK_ERROR, SdkBootstrap.app.getString(
                    R.string.csrec_network_error_str
            ));
        } else {
            b callback = new b() {
                @Override
                public void a(e result) {
                    JSONObject jb = null;
                    try {
                        jb = new JSONObject(result.a());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    if (jb == null) {
                        // An unparsable reply fails the task with QINIU_ERROR_UNKNOW_RESULT and an
                        // empty message.
                        task.fail(GlobalDef.QINIU_ERROR_UNKNOW_RESULT, "");
                    } else {
                        int code = jb.optInt("code");
                        if (code == 0) {
                            String token = jb.optString("data");
                            LongSparseArray<String> cache = tokenCache.get(task.getType());
                            if (cache == null) {
                                cache = new LongSparseArray<>();
                                tokenCache.put(task.getType(), cache);
                            }
                            // Stored under its arrival time, so later submits of this type reuse
                            // the token until CACHE_TIMEOUT passes.
                            cache.append(System.currentTimeMillis(), token);
                            task.upload(uploadManager, token);
                        } else {
                            String error = jb.optString("message");
                            // The server's code and message go to the task unchanged.
                            task.fail(code, error);
                        }
                    }
                }

                @Override
                public void b(e result) {
                    task.fail(result.n, result.j);
                }
            };
            RecordApi.getInstance().requestUploadToken(timestamp, callback, task.getType());
        }
    }
}
