/*
 * Describes a local recording waiting for upload or being uploaded, moving between a database row,
 * ContentValues and in-memory copies. The Cursor constructor reads a row and getContentValues
 * writes one back using the same column names. The copy constructor and syncNoPubVideoInfo copy
 * fields between instances, and clone makes a shallow copy.
 */
package tv.miroro.recordsdk.datastruct;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.io.Serializable;

import tv.miroro.recordsdk.utils.DebugLogger;

public class NoPubVideoInfo implements Serializable, Cloneable {
    private final String mTag = "NoPubVideoInfo";
	/**
	 * Upload state constants; mStatus is read from and written to the UploadStatus column.
	 */
	public static final int UPLOAD_STATUS_WAITING = 0;

	public static final int UPLOAD_STATUS_PAUSE = 1;

	public static final int UPLOAD_STATUS_FAILED = 2;

	public static final int UPLOAD_STATUS_SUCCESS = 3;

	public static final int UPLOAD_STATUS_UPLOADING = 4;

	public long id = 0;

	public int mStatus = 0;

	public String mVideoFilePath = null;

	public String mVideoName = null;

	/**
	 * Transient, so a serialized copy comes back with a null bitmap; getContentValues does not
	 * store it either.
	 */
	public transient Bitmap mThumbnail = null;

	public String mVideoTitle = null;

	public String mVideoCategory = null;

	public String mVideoDesc = null;

	public long mVideoSize = 0;

	public long mVideoDuration = 0;

	public int mUploadProgress = 0;

	public String mThumbnailPath = null;

	public String mUploadKey = null;

	public NoPubVideoInfo(){

	}

	/**
	 * Copies field by field and shares the bitmap reference; mThumbnailPath and mUploadKey are not
	 * copied and stay null.
	 */
	public NoPubVideoInfo(NoPubVideoInfo info){
		this.id = info.id;
		this.mVideoTitle = info.mVideoTitle;
		this.mStatus = info.mStatus;
		this.mThumbnail = info.mThumbnail;
		this.mUploadProgress = info.mUploadProgress;
		this.mVideoDuration = info.mVideoDuration;
		this.mVideoName = info.mVideoName;
		this.mVideoSize = info.mVideoSize;
		this.mVideoFilePath = info.mVideoFilePath;
		this.mVideoCategory = info.mVideoCategory;
		this.mVideoDesc = info.mVideoDesc;
	}
    /**
     * The cursor must already be on a row. getColumnIndexOrThrow throws IllegalArgumentException
     * for a missing _id, VideoName, VideoDuration, UploadStatus or UploadProcess column, while the
     * other columns use getColumnIndex, which returns -1 instead.
     */
    public NoPubVideoInfo(Cursor filmInfoCursor){
        int id = filmInfoCursor.getInt(filmInfoCursor.getColumnIndexOrThrow("_id"));
        String videoFilePath = filmInfoCursor.getString(filmInfoCursor.getColumnIndex("VideoFilePath"));
        String videoTitle = filmInfoCursor.getString(filmInfoCursor.getColumnIndex("VideoTitle"));
        String videoCategory = filmInfoCursor.getString(filmInfoCursor.getColumnIndex("VideoCategory"));
        String videoDesc = filmInfoCursor.getString(filmInfoCursor.getColumnIndex("VideoDesc"));
		String videoName = filmInfoCursor.getString(filmInfoCursor.getColumnIndexOrThrow("VideoName"));
        long videoSize = filmInfoCursor.getLong(filmInfoCursor.getColumnIndex("VideoSize"));
        int videoDuration = filmInfoCursor.getInt(filmInfoCursor.getColumnIndexOrThrow("VideoDuration"));
        int status = filmInfoCursor.getInt(filmInfoCursor.getColumnIndexOrThrow("UploadStatus"));
        int progress = filmInfoCursor.getInt(filmInfoCursor.getColumnIndexOrThrow("UploadProcess"));
        DebugLogger.logInfo(mTag," file path == " + videoFilePath + " title = " + videoTitle + " category == " + videoCategory);
        this.mVideoFilePath = videoFilePath;
        this.mVideoCategory = videoCategory;
        this.mVideoTitle = videoTitle;
        this.mVideoDesc = videoDesc;
        this.mVideoSize = videoSize;
        this.id = id;
        this.mVideoDuration = videoDuration;
        this.mStatus = status;
        this.mUploadProgress = progress;
		this.mUploadKey = filmInfoCursor.getString(filmInfoCursor.getColumnIndex("VideoKey"));
		this.mVideoName = videoName;
    }

	/**
	 * Overwrites this instance in place with the other's fields and leaves mThumbnailPath and
	 * mUploadKey unchanged.
	 */
	public void syncNoPubVideoInfo(NoPubVideoInfo info){
		this.id = info.id;
		this.mStatus = info.mStatus;
		this.mVideoFilePath = info.mVideoFilePath;
		this.mThumbnail = info.mThumbnail;
		this.mVideoTitle = info.mVideoTitle;
		this.mVideoCategory = info.mVideoCategory;
		this.mVideoDesc = info.mVideoDesc;
		this.mVideoSize = info.mVideoSize;
		this.mVideoDuration = info.mVideoDuration;
		this.mUploadProgress = info.mUploadProgress;
		this.mVideoName = info.mVideoName;
	}


	/**
	 * Writes the same columns the Cursor constructor reads, except _id; neither the bitmap nor
	 * mThumbnailPath is stored.
	 */
	public ContentValues getContentValues(){
        ContentValues newVideInfoValue = new ContentValues();
        newVideInfoValue.put("UploadStatus",mStatus);
        newVideInfoValue.put("VideoCategory",mVideoCategory);
        newVideInfoValue.put("VideoDesc",mVideoDesc);
        newVideInfoValue.put("VideoSize",mVideoSize);
        newVideInfoValue.put("VideoTitle",mVideoTitle);
        newVideInfoValue.put("VideoFilePath",mVideoFilePath);
        newVideInfoValue.put("VideoDuration",mVideoDuration);
		newVideInfoValue.put("VideoName",mVideoName);
		newVideInfoValue.put("UploadProcess",mUploadProgress);
		newVideInfoValue.put("VideoKey",mUploadKey);
        return newVideInfoValue;
    }

	@Override
	public String toString() {
		return "id = " + id + " path = " + mVideoFilePath + " title = " + mVideoTitle +
			" category = " + mVideoCategory + " size = " + mVideoSize +
			" duration = " + mVideoDuration + " upload progress = " + mUploadProgress + " status == " + mStatus + " video name = " + mVideoName +" videoDesc = " + mVideoDesc;
	}

    @Override
    public NoPubVideoInfo clone() {
        NoPubVideoInfo o = null;
        try {
            o = (NoPubVideoInfo) super.clone();
        }catch (Exception e){
            e.printStackTrace();
        }
        return o;
    }
}
