/*
 * Keeps a persistent queue of recorded videos, uploads them one at a time and then registers each
 * uploaded video with the server. Videos arrive as an upload_insert start intent and are stored in
 * Upload_Table and in two ArrayMaps with the same keys: videoInfos holds state, uploadTasks the
 * UploadTask submitted to UploadQueue. scheduleNext starts a waiting video only while none has
 * status 4. Task callbacks update progress and status, and onKeysUpdated posts to the main-looper
 * handler, which runs uploadVideo. Clients bind through LocalBinder and watch changes through a
 * weakly held UploadListener.
 */
package tv.miroro.recordsdk;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.b;
import com.cr_wd.android.network.e;
import com.qiniu.android.http.ResponseInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

import tv.miroro.recordsdk.api.RecordApi;
import tv.miroro.recordsdk.api.UploadQueue;
import tv.miroro.recordsdk.api.UploadTask;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.datastruct.ParserRet;
import tv.miroro.recordsdk.db.UploadDbHelper;
import tv.miroro.recordsdk.c.ParserManager;
import tv.miroro.recordsdk.record.LocalCallback;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.SystemUtils;

public class UploadService extends Service implements UploadTask.TaskListener {

    private final String logTag = "UploadService";
    /**
     * Upload key to video state. Status values set here are 0 waiting, 1 paused, 2 failed, 3 file
     * uploaded and 4 running. Must hold exactly the keys of uploadTasks.
     */
    private ArrayMap<String, NoPubVideoInfo> videoInfos;
    /**
     * Upload key to its task; restoreTasks pairs entries with videoInfos by index, so both maps
     * must get the same puts in the same order.
     */
    private ArrayMap<String, UploadTask> uploadTasks;

    private UploadDbHelper dbHelper = null;
    private WeakReference<UploadListener> listenerRef = null;
	/**
	 * Second path segment of keys built by addVideo; it is static, so a change affects keys built
	 * afterwards by any instance.
	 */
	public static String defaultUserFolder = "default";
	/**
	 * Leading segment of every upload key: restoreTasks adds the uid after it, addVideo adds
	 * defaultUserFolder.
	 */
	private final String uploadKeyPrefix = "jellyfish/open/sdk/",
			videoPlayUrlPrefix = "http://video.example/video-play-demo.html?src=http://cdn.example/";
	/**
	 * Keys have one-second resolution, so two videos added within the same second need the _n
	 * suffix from addVideo.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd_HH_mm_ss");
	/**
	 * Set once in onCreate to the creation day plus a slash, so a service still running on a later
	 * day keeps the old folder.
	 */
	private String dateFolder;
	private LocalBinder binder = new LocalBinder();
    private UploadHandler handler = new UploadHandler(this);

    /**
     * Message 1 carries an upload key for uploadVideo and message 2 a ParserRet for
     * onParserResult. It runs on the main looper and holds the service weakly, so messages handled
     * after the service is collected are dropped.
     */
    private static class UploadHandler extends Handler {

        private WeakReference<UploadService> serviceRef;

        public UploadHandler(UploadService service) {
            super(Looper.getMainLooper());
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            UploadService service = serviceRef.get();
            if (service != null) {
                switch(msg.what) {
                    case 1:{
                        service.uploadVideo((String) msg.obj);
                        break;
                    }
                    case 2: {
                        service.onParserResult((ParserRet) msg.obj);
                        break;
                    }
                }
            }
        }
    }

    public UploadService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uploadTasks = new ArrayMap<>();
        videoInfos = new ArrayMap<>();
        dbHelper = new UploadDbHelper(getApplicationContext());
        Calendar    calendar = Calendar.getInstance();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        dateFolder = dateFormat.format(calendar.getTime()) + "/";
        // The maps and dbHelper must exist before this call, because restoreTasks fills them from
        // the database and may submit uploads.
        restoreTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uploadTasks.clear();
        videoInfos.clear();
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int  ret = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            // Only this action adds a video; addVideo throws IllegalArgumentException out of here
            // when the extras or the serialized NoPubVideoInfo are missing.
            if (!TextUtils.isEmpty(action) && action.equals("com.kascend.miroro.lu.action.upload_insert")) {
                Bundle extras = intent.getExtras();
                addVideo(extras);
            }
        }
        // With no task, for example after a duplicate or a failed insert, the service asks to
        // stop; Android keeps it alive while clients are still bound.
        if (uploadTasks == null || uploadTasks.size() == 0) {
            stopSelf();
        }
        return ret;
    }

    /**
     * Copies each entry with clone() into a new map, so changes to the returned map do not alter
     * videoInfos.
     */
    public ArrayMap<String, NoPubVideoInfo> getVideoInfos() {
        int size = videoInfos.size();
        ArrayMap<String, NoPubVideoInfo> ret = new ArrayMap<>(size);
        for (int i = 0; i < size; i++) {
            ret.put(videoInfos.keyAt(i), videoInfos.valueAt(i).clone());
        }
        return ret;
    }

    /**
     * Cancels the task and sets status 1 in memory only; the row gets it on the next
     * updateVideoInfos. If this was the running video, scheduleNext can then start the first
     * waiting one. Empty or unknown keys are ignored.
     */
    public void pauseUpload(String videoKey) {
        if (!TextUtils.isEmpty(videoKey) && videoInfos.containsKey(videoKey)) {
            NoPubVideoInfo videoInfo = videoInfos.get(videoKey);
            UploadTask uploadTask = uploadTasks.get(videoKey);
            uploadTask.cancel();
            videoInfo.mStatus = 1;
            if (listenerRef != null) {
                UploadListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onVideoPaused(videoKey);
                }
            }
            scheduleNext();
        }
    }

    /**
     * Drops the video from both maps and its row by _id, cancels its task, reports onVideoRemoved
     * and lets scheduleNext start another. uploadVideo also calls this after a successful
     * registration.
     */
    public void deleteVideo(String videoKey) {
        if (!TextUtils.isEmpty(videoKey) && videoInfos.containsKey(videoKey)) {
            NoPubVideoInfo videoInfo = videoInfos.remove(videoKey);
            UploadTask uploadTask = uploadTasks.remove(videoKey);
            uploadTask.cancel();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String where = "_id=" + videoInfo.id;
            db.delete("Upload_Table", where, null);
            db.close();
            if (listenerRef != null) {
                UploadListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onVideoRemoved(videoKey);
                }
            }
            scheduleNext();
        }
    }

    /**
     * Sets status 4 and submits the task directly; unlike scheduleNext, this does not check
     * whether another video already has status 4.
     */
    public void enqueueUpload(String videoKey) {
        if (!TextUtils.isEmpty(videoKey) && videoInfos.containsKey(videoKey)) {
            NoPubVideoInfo videoInfo = videoInfos.get(videoKey);
            videoInfo.mStatus = 4;
            UploadTask uploadTask = uploadTasks.get(videoKey);
            UploadQueue.getInstance().submitTask(uploadTask);
            if (listenerRef != null) {
                UploadListener listener = listenerRef.get();
                if (listener == null) {
                } else {
                    listener.onVideoStarted(videoKey);
                }
            }
        }
    }

    /**
     * Held weakly; the caller must keep its own reference or callbacks stop. Null leaves no
     * listener.
     */
    public void setListener(UploadListener listener) {
        listenerRef = listener == null ? null : new WeakReference<>(listener);
    }

    /**
     * Rebuilds both maps from every Upload_Table row and writes back a generated key for each row
     * that had none. It then resubmits the videos saved with status 3 or 4; if there are none,
     * scheduleNext starts the first waiting video.
     */
    private void restoreTasks() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(true, "Upload_Table", null, null, null, null, null, null, null);
        if (cursor == null) {
        } else {
            HashSet<String> nullKeys = new HashSet<>();
            if (cursor.moveToFirst()) {
                // Missing keys use this time in milliseconds plus a per-row offset: at 1000 ms,
                // two such .mp4 rows get prefix + uid + "/1000.mp4" and "/1001.mp4".
                long timeStamp = System.currentTimeMillis();
                String prefix = uploadKeyPrefix + AppPrefs.getInstance().getUid() + "/";
                int idIndex = cursor.getColumnIndex("_id");
                int pathIndex = cursor.getColumnIndex("VideoFilePath");
                int sizeIndex = cursor.getColumnIndex("VideoSize");
                int statusIndex = cursor.getColumnIndex("UploadStatus");
                int durationIndex = cursor.getColumnIndex("VideoDuration");
                int titleIndex = cursor.getColumnIndex("VideoTitle");
                int categoryIndex = cursor.getColumnIndex("VideoCategory");
                int descIndex = cursor.getColumnIndex("VideoDesc");
                int progressIndex = cursor.getColumnIndex("UploadProcess");
                int videoKeyIndex = cursor.getColumnIndex("VideoKey");
                int videoNameIndex = cursor.getColumnIndex("VideoName");
                String videoPath, videoKey;
                int status;
                long id, size, duration, timeDelta = 0;
                int progress;
                String title, category, desc, videoName;
                do {
                    videoPath = cursor.getString(pathIndex);
                    videoKey = cursor.getString(videoKeyIndex);
                    status = cursor.getInt(statusIndex);
                    // continue in a do-while jumps to the moveToNext test, so a row without a path
                    // is skipped and the loop goes on.
                    if (TextUtils.isEmpty(videoPath)) {
                        continue;
                    }
                    if (TextUtils.isEmpty(videoKey)) {
                        String suffix = SystemUtils.getFileExtension(videoPath);
                        videoKey = prefix + (timeStamp + timeDelta) + "." + suffix;
                        ++timeDelta;
                        // Kept so that only the generated keys are written back to their rows
                        // below.
                        nullKeys.add(videoKey);
                    }
                    UploadTask.Builder builder = new UploadTask.Builder(1);
                    builder.setListener(this);
                    // finished uploads (status 3) get no file to upload
                    if (status != 3) {
                        builder.addFilePath(videoKey, videoPath);
                    }
                    UploadTask uploadTask = builder.build();
                    uploadTasks.put(videoKey, uploadTask);
                    id = cursor.getInt(idIndex);
                    size = cursor.getLong(sizeIndex);
                    progress = cursor.getInt(progressIndex);
                    duration = cursor.getLong(durationIndex);
                    title = cursor.getString(titleIndex);
                    category = cursor.getString(categoryIndex);
                    desc = cursor.getString(descIndex);
                    videoName = cursor.getString(videoNameIndex);
                    NoPubVideoInfo videoInfo = new NoPubVideoInfo();
                    videoInfo.id = id;
                    videoInfo.mVideoSize = size;
                    videoInfo.mStatus = status;
                    videoInfo.mUploadProgress = progress;
                    videoInfo.mVideoDuration = duration;
                    videoInfo.mVideoTitle = title;
                    videoInfo.mVideoCategory = category;
                    videoInfo.mVideoDesc = desc;
                    videoInfo.mVideoName = videoName;
                    videoInfo.mUploadKey = videoKey;
                    videoInfo.mVideoFilePath = videoPath;
                    videoInfos.put(videoKey, videoInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            // All generated keys are written in one transaction, each matched to its row by _id.
            if (!nullKeys.isEmpty()) {
                Iterator<String> itr = nullKeys.iterator();
                String key;
                NoPubVideoInfo info;
                SQLiteDatabase newDb = dbHelper.getWritableDatabase();
                try {
                    newDb.beginTransaction();
                    while (itr.hasNext()) {
                        key = itr.next();
                        info = videoInfos.get(key);
                        ContentValues cv = new ContentValues();
                        cv.put("VideoKey", key);
                        String where = "_id=" + info.id;
                        newDb.update("Upload_Table", cv, where, null);
                    }
                    newDb.setTransactionSuccessful();
                } finally {
                    newDb.endTransaction();
                    newDb.close();
                }
            }
            int size = videoInfos.size();
            boolean update = true;
            NoPubVideoInfo info;
			UploadTask task;
            // Index i gives the same key in both maps, because both got identical puts in the same
            // order.
            for (int i = 0; i < size; i++) {
                info = videoInfos.valueAt(i);
                if (info.mStatus == 3
                        || info.mStatus == 4) {
                    task = uploadTasks.valueAt(i);
                    UploadQueue.getInstance().submitTask(task);
                    // Any resubmitted video counts as running, so scheduleNext is skipped.
                    update = false;
                }
            }
            if (update) {
                scheduleNext();
            }
        }
    }

    private void addVideo(Bundle params) {
        if (params == null) {
            throw new IllegalArgumentException("no video info");
        }
        NoPubVideoInfo videoInfo = (NoPubVideoInfo) params.getSerializable("com.kascend.miroro.lu.params.upload_video");
        if (videoInfo == null) {
            throw new IllegalArgumentException("no video info");
        }
        // A file path that is already queued is refused with an error tip, and nothing is stored.
        int size = videoInfos.size();
        String filePath = videoInfo.mVideoFilePath;
        for (int i = 0; i < size; i++) {
            NoPubVideoInfo video = videoInfos.valueAt(i);
            if (video.mVideoFilePath.equals(filePath)) {
                showErrorTip(getString(R.string.csrec_already_added));
                return;
            }
        }
        // Key shape: prefix + "default/" + "yyyyMMdd/" + "yyyyMMdd_HH_mm_ss" + "." + extension, with
        // "_1", "_2"... before the extension for another video queued in the same second. The file
        // path only supplies the extension.
        String videoKey = filePath;
        StringBuilder sb = new StringBuilder(uploadKeyPrefix);
        sb.append(defaultUserFolder).append("/");
        if (!TextUtils.isEmpty(dateFolder)) {
            sb.append(dateFolder);
        }
        sb.append(timeFormat.format(new Date())).append(".");
        String suffix = SystemUtils.getFileExtension(videoKey);
        sb.append(suffix);
        videoKey = sb.toString();
        // Each try rebuilds from the base key, so suffixes never stack: if K.mp4 and K_1.mp4 are
        // taken, the key becomes K_2.mp4, not K_1_2.mp4.
        int dot = sb.lastIndexOf(".");
        for (int n = 1; videoInfos.containsKey(videoKey); n++) {
            videoKey = sb.substring(0, dot) + "_" + n + sb.substring(dot);
        }
        videoInfo.mUploadKey = videoKey;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long id = db.insert("Upload_Table", null, videoInfo.getContentValues());
        db.close();
        // A row id above 0 means the insert worked; only then does the video enter the maps,
        // keeping its id for later updates by _id.
        if (id > 0) {
            String path = videoInfo.mVideoFilePath;
            String key = videoInfo.mUploadKey;
            UploadTask.Builder builder = new UploadTask.Builder(1);
            builder.setListener(this);
            builder.addFilePath(key, path);
            videoInfo.id = id;
            UploadTask uploadTask = builder.build();
            videoInfos.put(videoKey, videoInfo);
            uploadTasks.put(videoKey, uploadTask);
            if (listenerRef != null) {
                UploadListener listener = listenerRef.get();
                if (listener != null) {
                    // The listener gets a clone, so its changes do not reach the stored info.
                    listener.onVideoAdded(videoKey, videoInfo.clone());
                }
            }
            // Naming the key makes this video the one to start, unless another video is already
            // running.
            scheduleNext(videoKey);
        } else {
			showErrorTip(getString(R.string.csrec_str_insert_upload_failure));
        }
    }

    /**
     * Writes only the progress and status of each non-null entry to its row, all in one
     * transaction; the other columns keep their inserted values.
     */
    private void updateVideoInfos(NoPubVideoInfo... videoInfos) {
        int length = videoInfos.length;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.beginTransaction();
            ContentValues cv;
            NoPubVideoInfo item;
            String where;
            for (int i = 0; i < length; i++) {
                cv = new ContentValues();
                item = videoInfos[i];
                if (item != null) {
                    cv.put("UploadProcess", item.mUploadProgress);
                    cv.put("UploadStatus", item.mStatus);
                    where = "_id=" + item.id;
                    db.update("Upload_Table", cv, where, null);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Starts the given upload, or else the first waiting one (status 0),
     * unless an upload is already running (status 4).
     */
    private void scheduleNext(String... videoKeys) {
        if (videoInfos == null) {
            return;
        }
        int size = videoInfos.size(), i;
        NoPubVideoInfo info;
        // Any video with status 4 ends the call, so nothing new starts while one is running.
        for (i = 0; i < size; i++) {
            info = videoInfos.valueAt(i);
            if (info.mStatus == 4) {
                return;
            }
        }
        String target = null;
        if (videoKeys.length > 0) {
            target = videoKeys[0];
        }
        UploadTask task;
        if (!TextUtils.isEmpty(target)) {
            info = videoInfos.get(target);
            // A named target starts whatever its current status, for example a failed video with
            // status 2.
            if (info.mStatus != 4) {
                info.mStatus = 4;
                task = uploadTasks.get(target);
                UploadQueue.getInstance().submitTask(task);
            }
        } else {
            String key;
            NoPubVideoInfo video;
            // Without a target, the first status-0 video in map order is started; ArrayMap orders
            // entries by key hash, not by insertion time.
            for (i = 0; i < size; i++) {
                video = videoInfos.valueAt(i);
                key = videoInfos.keyAt(i);
                if (video.mStatus == 0) {
                    video.mStatus = 4;
                    task = uploadTasks.get(key);
                    UploadQueue.getInstance().submitTask(task);
                    break;
                }
            }
        }
    }

	/**
	 * Builds a long toast from csrec_upload_tip_layout, stretched across the top of the screen,
	 * with the given message, background color and icon.
	 */
	private void showTip(final String msg, int color, Drawable icon) {
		final Toast toast = new Toast(UploadService.this);
		View view = LayoutInflater.from(UploadService.this).inflate(R.layout.csrec_upload_tip_layout, null);
		view.findViewById(R.id.csrec_space_tip_layout)
				.setBackgroundColor(color);
		TextView textView = (TextView) view.findViewById(R.id.csrec_tip_content);
		textView.setText(msg);
		((ImageView) view.findViewById(R.id.csrec_tip_icon)).setImageDrawable(icon);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setMargin(0, 0);
		toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
		toast.show();
	}

	private void showSuccessTip(final String msg) {
		showTip(msg, getResources().getColor(R.color.csrec_upload_success_tip_bkg),
				getResources().getDrawable(R.drawable.csrec_confirm_hook));
	}

	private void showErrorTip(final String msg) {
		showTip(msg, getResources().getColor(R.color.csrec_upload_net_error_tip_bkg),
				getResources().getDrawable(R.drawable.csrec_network_error_tip_icon));
	}

    /**
     * Sets status 2 in memory only and reports onVideoFailed; the row gets the status on the next
     * updateVideoInfos.
     */
    private void markFailed(String videoKey) {
        if (!TextUtils.isEmpty(videoKey) && videoInfos.containsKey(videoKey)) {
            NoPubVideoInfo info = videoInfos.get(videoKey);
            if (info != null) {
                info.mStatus = 2;
            }
            if (listenerRef != null) {
                UploadListener listener = listenerRef.get();
                if (listener == null) {
                } else {
                    listener.onVideoFailed(videoKey);
                }
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (videoInfos != null) {
            // Persists status and progress of every video when the system asks to trim memory;
            // onUnbind does the same.
            updateVideoInfos(videoInfos.values().toArray(new NoPubVideoInfo[videoInfos.size()]));
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boolean ret = super.onUnbind(intent);
        if (videoInfos != null) {
            updateVideoInfos(videoInfos.values().toArray(new NoPubVideoInfo[videoInfos.size()]));
        }
        return ret;
    }

	/**
	 * The error tip always shows. The key is found by scanning uploadTasks for this task; if none
	 * matches, the failure is only logged. Otherwise the video is marked failed and errorMsg goes
	 * to the LocalCallback of MiroRoRecord, if one is set.
	 */
	@Override
	public void onFailure(UploadTask task, int error, String errorMsg, LinkedList<String> pendingKeys, LinkedList<String> successKeys) {
		DebugLogger.logError(logTag, "onUploadTaskFailure " + pendingKeys + ",\n" + successKeys +
				",\nerrorMsg : " + errorMsg);
		showErrorTip(getString(R.string.csrec_upload_failure_tip));
		int size = uploadTasks.size();
		String key = null;
		for (int i = 0; i < size; i++) {
			if (uploadTasks.valueAt(i).equals(task)) {
				key = uploadTasks.keyAt(i);
				break;
			}
		}
		if (TextUtils.isEmpty(key)) {
			DebugLogger.logError(logTag, "onUploadTaskFinish don't find current task key" + task);
		} else {
			markFailed(key);
			LocalCallback callback = MiroRoRecord.instance().getLocalCallback();
			if (callback != null)
				callback.onFailure(errorMsg);
		}
	}

	@Override
    public void onKeysUpdated(UploadTask task, LinkedList<String> uploadingKeys, LinkedList<String> doneKeys) {
        // Null or unknown tasks are only logged; a known task is turned into its key by a linear
        // scan.
        if (task == null || !uploadTasks.containsValue(task)) {
            DebugLogger.logError(logTag, "mUploadTaskQueue don't contain current task" + task);
        } else {
            int size = uploadTasks.size();
            String key = null;
            for (int i = 0; i < size; i++) {
                if (uploadTasks.valueAt(i).equals(task)) {
                    key = uploadTasks.keyAt(i);
                    break;
                }
            }
            if (TextUtils.isEmpty(key)) {
                DebugLogger.logError(logTag, "onUploadTaskFinish don't find current task key" + task);
            } else {
                // Runs uploadVideo for this key through the main-looper handler.
                handler.obtainMessage(1, key).sendToTarget();
            }
        }
    }

    @Override
    public void onComplete(UploadTask task, String key, ResponseInfo info, JSONObject response){
        final NoPubVideoInfo videoInfo = videoInfos.get(key);
        if (videoInfo != null && info.isOK()) {
            videoInfo.mStatus = 3;
            videoInfo.mUploadProgress = 100;
            updateVideoInfos(videoInfo);
        }
    }

    @Override
    public void onProgress(UploadTask task, String key, double percentage) {
        final NoPubVideoInfo videoInfo = videoInfos.get(key);
        if (videoInfo == null) {
            DebugLogger.logDebug(logTag, "onUploadItemProgress videoInfo is null");
        } else {
            int lastProgress = videoInfo.mUploadProgress;
            // percentage is a fraction, truncated to whole percent: 0.456 is stored as 45.
            videoInfo.mUploadProgress = (int) (percentage * 100);
            // Progress is stored even for a cancelled task, but the listener hears only when the
            // whole percent rises, so 45.1% and then 45.9% give one call. It receives the raw
            // fraction.
            if (task.isCancelled() || listenerRef == null) {
            } else if (lastProgress < videoInfo.mUploadProgress){
                UploadListener listener = listenerRef.get();
                if (listener == null) {
                    return;
                }
                listener.onProgressChanged(key, percentage);
            }
        }
    }

    /**
     * Registers an uploaded video with the server: it fetches the server time, then sends the key,
     * category, title and description. A JSON reply with code 0 is success. An unparsable reply,
     * any other code or a request error marks the video failed.
     */
    public void uploadVideo(final String videoKey) {
        RecordApi.getInstance().fetchServerTime(new RecordApi.TimestampCallback() {
        	@Override
        	public void onTimestamp(String timestamp) {
            // The callback reads the video again by key, so it sees state as it is when the time
            // arrives.
            NoPubVideoInfo video = videoInfos.get(videoKey);
                // Deleted by the user while the time was fetched: nothing is left to report.
                if (video == null) {
                    return;
                }
                String videoCategory = video.mVideoCategory;
                long videoDuration = video.mVideoDuration;
				String videoPath = video.mVideoFilePath;
				// isUpLocal is "1" when the path contains a fixed marker string, and "0"
				// otherwise, including for an empty path.
				String isUpLocal = "";
				if (!TextUtils.isEmpty(videoPath) && videoPath.contains("kascend")) {
					isUpLocal = "1";
				} else {
					isUpLocal = "0";
				}
				DebugLogger.logDebug(logTag, " get timestamp current success video =" + video);
				RecordApi.getInstance().uploadVideo(timestamp, videoKey, video.mVideoCategory, video.mVideoTitle, video.mVideoDesc, null, isUpLocal, new b() {
					@Override
					public void a(e response) {
						String str = response.a();
						DebugLogger.logDebug(logTag, " uploadVideo response == " + str);
                        JSONObject object = null;
                        try {
                            object = new JSONObject(str);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            DebugLogger.logException(logTag, "parse uploadVideo response error!", e);
                        }
						if (object == null) {
                            markFailed(videoKey);
							return;
						}
						int code = object.optInt("code");
						String message = object.optString("message");
						if (code == 0) {
							showSuccessTip(getString(R.string.csrec_upload_success_tip));
							// Deleting removes the row, so the video is not restored or retried
							// after a restart.
							deleteVideo(videoKey);
							if (listenerRef != null) {
								UploadListener listener = listenerRef.get();
								if (listener != null) {
									listener.onVideoUploaded(videoKey);
								}
							}
							// Without a data object, videoId stays empty and the message goes to
							// LocalCallback instead of a play-URL request.
							String videoId = "";
							JSONObject body = object.optJSONObject("data");
							if (body != null) {
								videoId = String.valueOf(body.opt("videoId"));
							}
							if (TextUtils.isEmpty(videoId)) {
								LocalCallback callback = MiroRoRecord.instance().getLocalCallback();
								if (callback != null)
									callback.onFailure(object.optString("message"));
							} else {
								ParserManager.getInstance().getVideoPlayUrl(videoId, new ParserManager.ParserCallback() {
									@Override
									public void onParsed(ParserRet ret) {
                                        // Hands the parsed result to onParserResult through
                                        // message 2 on the main looper.
                                        handler.obtainMessage(2, ret).sendToTarget();
									}
								});
							}
							scheduleNext();
                            // The service stops only when no task is left; bound clients still
                            // keep it alive.
                            if (uploadTasks.isEmpty()) {
                                stopSelf();
                            }
						} else {
							showErrorTip(message);
                            markFailed(videoKey);
						}
					}

					@Override
					public void b(e response) {
						DebugLogger.logError(logTag, "onError " + response);
						showErrorTip(getString(R.string.csrec_upload_failure_tip));
                        markFailed(videoKey);
					}
				});
        	}
        });
    }

    public void onParserResult(ParserRet data) {

    }

    /**
     * Returned by onBind; clients in the same process call getService to use this instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public UploadService getService() {
            return UploadService.this;
        }
    }

    /**
     * Every callback carries the upload key. onVideoAdded gets a clone of the info, and
     * onProgressChanged gets a fraction, not whole percent.
     */
    public interface UploadListener {
        void onVideoAdded(String key, NoPubVideoInfo info);
        void onVideoStarted(String key);
        void onVideoPaused(String key);
		void onProgressChanged(String key, double percentage);
        void onVideoFailed(String key);
        void onVideoUploaded(String key);
        void onVideoRemoved(String key);
    }
}
