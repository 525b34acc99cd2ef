/*
 * Describes one batch of byte arrays and files to upload under given keys, and tracks which keys
 * are pending and which are done. upload puts every entry through a Qiniu UploadManager, with the
 * task itself as completion handler and, unless custom options were set, as progress and
 * cancellation handler too. Each successful completion moves its key from pending to done, and
 * when pending becomes empty the listener gets onKeysUpdated; failures go to onFailure. With
 * clearOnFinish, each done key leaves the maps and any failure empties them.
 */
package tv.miroro.recordsdk.api;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.LinkedList;
import java.util.Set;

import org.json.JSONObject;

import tv.miroro.recordsdk.utils.DebugLogger;

public final class UploadTask implements UpCancellationSignal, UpCompletionHandler, UpProgressHandler {
    private volatile boolean cancelled = false;
    /**
     * Keys handed to the manager that have not completed yet; cancel clears this list.
     */
    private LinkedList<String> pendingKeys;
    private LinkedList<String> doneKeys;
    private int type;
    /**
     * Builder sets this to true by default.
     */
    private boolean clearOnFinish;
    private ArrayMap<String, byte[]> dataMap;
    private ArrayMap<String, File> fileMap;
    private UploadOptions options;
    private TaskListener listener;

    private UploadTask(Builder builder) {
        this.type = builder.type;
        this.dataMap = builder.dataMap;
        this.fileMap = builder.fileMap;
        this.options = builder.options;
        // Without custom options, the task receives progress calls and cancellation checks itself.
        if (this.options == null) {
            this.options = new UploadOptions(null, null, false, this, this);
        }
        this.clearOnFinish = builder.clearOnFinish;
        this.listener = builder.listener;
        this.pendingKeys = new LinkedList<>();
        this.doneKeys = new LinkedList<>();
    }

    public void upload(UploadManager manager, String uploadToken) {
        // Resets cancelled, so a cancelled task can be uploaded again.
        this.cancelled = false;
        if (manager == null) {
            this.fail(1, "");
        } else if (this.hasNoData()) {
            if (this.listener != null) {
                this.listener.onKeysUpdated(this, this.pendingKeys, this.doneKeys);
            }
        } else {
            if (this.dataMap != null) {
                Set<String> keys = this.dataMap.keySet();
                for (String key : keys) {
                    byte[] data = this.dataMap.get(key);
                    // Empty arrays and missing files are skipped and never tracked as pending.
                    if (data == null || data.length == 0) {
                        continue;
                    }
                    // A key still pending, from this call or from an unfinished earlier one,
                    // throws. A key present in both maps also throws, after its first put has
                    // already started.
                    if (this.pendingKeys.contains(key)) {
                        throw new IllegalArgumentException(
                                "repeated key!! please check your key is unique"
                        );
                    }
                    this.pendingKeys.add(key);
                    manager.put(data, key, uploadToken, this, this.options);
                }
            }

            if (this.fileMap != null) {
                Set<String> keys = this.fileMap.keySet();
                for (String key : keys) {
                    File file = this.fileMap.get(key);
                    if (file == null || !file.exists()) {
                        continue;
                    }
                    if (this.pendingKeys.contains(key)) {
                        throw new IllegalArgumentException(
                                "repeated key!! please check your key is unique"
                        );
                    }
                    this.pendingKeys.add(key);
                    manager.put(file, key, uploadToken, this, this.options);
                }
            }
        }
    }

    /**
     * Can run once for each failing key, so onFailure may fire several times for one upload. With
     * clearOnFinish, both maps are dropped, so a later upload finds no data.
     */
    public void fail(int code, String message) {
        if (this.clearOnFinish) {
            this.dataMap = null;
            this.fileMap = null;
        }
        if (this.listener != null) {
            this.listener.onFailure(this, code, message, this.pendingKeys, this.doneKeys);
        }
    }

    public void markDone(String key) {
        if (!TextUtils.isEmpty(key)) {
            // Only a key that was pending moves to done and, with clearOnFinish, leaves the maps.
            if (this.pendingKeys.remove(key)) {
                this.doneKeys.add(key);
                if (this.clearOnFinish) {
                    if (this.dataMap != null) {
                        this.dataMap.remove(key);
                    }
                    if (this.fileMap != null) {
                        this.fileMap.remove(key);
                    }
                }
            }

            // Checked even for keys that were not pending. Example: with pending [a, b], a
            // completes and leaves pending [b] with no call; b then completes, pending is empty,
            // done is [a, b], and onKeysUpdated fires.
            if (this.pendingKeys.isEmpty()) {
                if (this.listener != null) {
                    this.listener.onKeysUpdated(this, this.pendingKeys, this.doneKeys);
                }
            }
        }
    }

    public boolean hasNoData() {
        boolean noData = this.dataMap == null || this.dataMap.size() == 0;
        boolean noFile = this.fileMap == null || this.fileMap.size() == 0;
        return noData && noFile;
    }

    public int getType() {
        return this.type;
    }

    public void cancel() {
        // The library sees this flag through isCancelled, and puts it reports as cancelled skip
        // fail in complete.
        this.cancelled = true;
        this.pendingKeys.clear();
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    @Override
    public void progress(String key, double percent) {
        DebugLogger.logDebug("QiNiuUploadTask", "percent = " + percent);
        if (this.listener != null) {
            this.listener.onProgress(this, key, percent);
        }
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        DebugLogger.logDebug("QiNiuUploadTask", "complete key = " + key + "info = " + info
                + ", response = " + response);
        // onComplete runs before markDone, so during that call the key is still in pending.
        if (info.isOK()) {
            if (this.listener != null) {
                this.listener.onComplete(this, key, info, response);
            }
            this.markDone(key);
        } else {
            // A cancelled put neither fails nor counts as done.
            if (!info.isCancelled()) {
                this.fail(info.statusCode, info.error);
            }
        }
    }

    public static class Builder {
        private int type;
        private ArrayMap<String, byte[]> dataMap;
        private ArrayMap<String, File> fileMap;
        private UploadOptions options;
        private TaskListener listener;
        private boolean clearOnFinish = true;

        public Builder(int type) {
            this.type = type;
        }

        public Builder() {
            // Defaults the type to 2, which UploadQueue passes on as the token type.
            this(2);
        }

        public Builder addFile(String key, File file) {
            // Null or missing files are ignored, and a repeated key replaces the earlier file.
            if (file != null && file.exists()) {
                if (this.fileMap == null) {
                    this.fileMap = new ArrayMap<>();
                }
                this.fileMap.put(key, file);
            }
            return this;
        }

        public Builder addFilePath(String key, String filePath) {
            // An empty path adds nothing.
            if (!TextUtils.isEmpty(filePath)) {
                File file = new File(filePath);
                return this.addFile(key, file);
            }
            return this;
        }

        public Builder setListener(TaskListener listener) {
            this.listener = listener;
            return this;
        }

        public UploadTask build() {
            return new UploadTask(this);
        }
    }

    public interface TaskListener {
        void onKeysUpdated(UploadTask who, LinkedList<String> pending, LinkedList<String> done);
        void onProgress(UploadTask who, String key, double percent);
        void onFailure(UploadTask who, int code, String message, LinkedList<String> pending, LinkedList<String> done);
        void onComplete(UploadTask who, String key, ResponseInfo info, JSONObject response);
    }
}
