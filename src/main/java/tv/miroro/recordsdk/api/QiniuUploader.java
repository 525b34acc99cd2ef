/*
 * Uploads one file to Qiniu storage in three chained steps. startUpload stores the path and key
 * and asks RecordApi for the server time. onTimestamp uses that time to request an upload token,
 * and tokenCallback starts the put with the token it receives. Progress and the final result reach
 * the UploadCallback through uploadOptions and completeHandler. The path and key live in fields,
 * so a second startUpload before the token arrives changes what the pending put sends.
 */
package tv.miroro.recordsdk.api;

import com.cr_wd.android.network.b;
import com.cr_wd.android.network.e;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.GlobalDef;

public class QiniuUploader implements RecordApi.TimestampCallback {
    /**
     * FileRecorder keeps resume state for chunked uploads in this directory.
     */
    private static final String RECORD_PATH
            = new File(GlobalDef.MainFolder, "uploadRecord").getAbsolutePath();

    private String uploadKey = null;
    private UploadManager uploadManager = null;
    private UploadCallback callback = null;
    private int uploadFlag = 0;
    private String key = null;
    private String filePath = null;
    private String upToken = null;
    private int tokenType = 1;

    public interface UploadCallback {
        void onProgress(String key, double percent);
        void onComplete(String key, ResponseInfo info, JSONObject response);
    }

    private volatile AtomicBoolean cancelled = new AtomicBoolean(false);

    /**
     * tokenType is kept and passed unchanged to requestUploadToken.
     */
    public QiniuUploader(UploadCallback callback, int tokenType) {
        this.tokenType = tokenType;
        this.initUploadManager();
        this.callback = callback;
    }

    private void initUploadManager(){
        // If FileRecorder cannot be created, the recorder stays null and uploads run without
        // resume records.
        FileRecorder recorder = null;
        try {
            recorder = new FileRecorder(this.RECORD_PATH);
        } catch (Exception e1) {
            // nop
        }

        // create config
        Configuration.Builder builder = new Configuration.Builder()
                .chunkSize(256 * 1024)
                .putThreshhold(512 * 1024)
                .connectTimeout(10)
                .responseTimeout(60)
                .recorder(recorder);
        // A configured upload host replaces zone lookup with that single host over plain HTTP, and
        // the library's static Config.isUpload flag is turned off.
        if (ApiConfig.uploadHost != null) {
            builder.zone(new FixedZone(new String[]{ApiConfig.uploadHost})).useHttps(false);
            com.qiniu.android.collect.Config.isUpload = false;
        }

        // With these settings, files above 512 KiB go up in 256 KiB chunks, with connect and
        // response timeouts of 10 and 60 seconds.
        this.uploadManager = new UploadManager(builder.build());
    }

    /**
     * On code 0, the data string is the token and the put starts at once with the stored path and
     * key. Any other code, or a parse error, is only logged, and the UploadCallback hears nothing.
     */
    private b tokenCallback = new b() {
        @Override
        public void a(e result) {
            DebugLogger.logDebug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess");
            try {
                JSONObject jb = new JSONObject(result.a());
                int code = jb.getInt("code");
                if (code == 0) {
                    upToken = jb.getString("data");
                    DebugLogger.logDebug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess token received");
                    uploadManager.put(filePath, key, upToken, completeHandler, uploadOptions);
                } else {
                    String msg = jb.getString("message");
                    DebugLogger.logDebug("QiNiuUpLoad", "mUpTokenHttpHandler error msg = " + msg);
                }
            } catch (Exception ex){
                ex.printStackTrace();
                DebugLogger.logDebug("QiNiuUpLoad", "mUpTokenHttpHandler onSuccess exception = " + ex.toString());
            }
        }

        @Override
        public void b(e result) {
            DebugLogger.logDebug("QiNiuUpLoad", "mUpTokenHttpHandler onError = " + result.a());
        }
    };

    private final UpCompletionHandler completeHandler = new UpCompletionHandler() {
        @Override
        public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
            DebugLogger.logDebug("QiNiuUpLoad", "7niu uploads complete key = " + key + " response = " + jsonData);
            // Keeps the leading slash, so "logs/a.txt" gives "/a.txt". A failed upload keeps its log.
            if (respInfo.isOK()) {
                String filepath = key.substring(key.lastIndexOf("/"));
                DebugLogger.markAsUploaded(filepath);
                DebugLogger.deleteOldLogs();
            }
            // The callback runs after failed uploads as well as successful ones, with the
            // library's ResponseInfo.
            if (callback != null) {
                callback.onComplete(key, respInfo, jsonData);
            }
        }
    };

    /**
     * Progress is forwarded to the callback with its key, and the cancellation signal reads
     * cancelled under that object's lock.
     */
    private final UploadOptions uploadOptions = new UploadOptions(null, null, false,
            new UpProgressHandler(){
                public void progress(String key, double percent){
                    DebugLogger.logDebug("QiNiuUpLoad", "7niu uploads progress percent = " + percent + " key = " + key);
                    if (callback != null) {
                        callback.onProgress(key, percent);
                    }
                }
            }, new UpCancellationSignal(){
        @Override
        public boolean isCancelled() {
            synchronized(cancelled) {
                return cancelled.get();
            }
        }
    });

    public void startUpload(String filePath, String key) {
        this.key = key;
        this.filePath = filePath;
        RecordApi.getInstance().fetchServerTime(this);
    }

    @Override
    public void onTimestamp(String timestamp) {
        // A timestamp of "-1" ends the chain quietly, with no token request and no callback.
        if (!timestamp.equals("-1")) {
            RecordApi.getInstance().requestUploadToken(timestamp, tokenCallback, this.tokenType);
        }
    }
}
