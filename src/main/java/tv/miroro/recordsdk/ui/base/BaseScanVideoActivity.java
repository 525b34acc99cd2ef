/*
 * Base for screens where the user picks a local video. On creation it asks MediaScanner to scan
 * the app's main folder for video types. launchVideoChooser opens a picker with request code 1. If
 * the launch throws, it falls back from ACTION_OPEN_DOCUMENT to ACTION_GET_CONTENT.
 * onActivityResult hands the result to handleChooserResult, which turns the Uri into a
 * NoPubVideoInfo through getVideoInfo and queryVideoInfo. Each pick ends in exactly one subclass
 * callback: onVideoSelected for a name with a known video extension, or onChooserError with a
 * code.
 */
package tv.miroro.recordsdk.ui.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.utils.DebugLogger;
import tv.miroro.recordsdk.utils.GlobalDef;
import tv.miroro.recordsdk.utils.MediaScanner;

public abstract class BaseScanVideoActivity extends BaseAppCompatActivity {

    private final String TAG = "BaseScanVideoActivity";

    /**
     * 非视频文件错误
     */
    protected final int errorNoVideo = 2;
    /**
     * 未知错误
     */
    protected final int errorUnknown = 3;
    /**
     * 回调获取视频的方法，后台传回视频信息，回调至此
     *
     * @param info 视频信息
     */
    protected abstract void onVideoSelected(NoPubVideoInfo info);
    /**
     * 视频出错的方法，错误信息回调至此
     *
     * @param error 错误码：
     *              2,非视频文件错误
     *              4，不支持选取类型
     *              5, 不支持视频格式
     *              其余为选取界面返回的结果码
     */
    protected abstract void onChooserError(int error);

    /**
     * 不支持选取类型
     */
    protected final int errorFallbackChooser = 4;
    /**
     *不支持的视频格式
     */
    protected final int errorUnsupportedFormat = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(GlobalDef.MainFolder);
        MediaScanner.ScanItem item = new MediaScanner.ScanItem(dir.getAbsolutePath(), "video/*");
        MediaScanner.getInstance().scanItem(getApplicationContext(), item);
    }

    /**
     * 调用视频选取的方法
     *
     * @param args 视频的action
     */
    public void launchVideoChooser(String... args) {
        // Only the first argument is used. With no arguments or an empty string, the document
        // picker action is chosen.
        String action = null;
        if (args.length > 0) {
            action = args[0];
        }
        try {
            Intent intent = new Intent(TextUtils.isEmpty(action) ? Intent.ACTION_OPEN_DOCUMENT : action);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // EXTRA_LOCAL_ONLY asks the picker to offer only items already on the device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setType("video/*");
            // Request code 1 is the only code handleChooserResult accepts.
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLogger.logException(TAG, "launchToVideoChooser", e);
            // The fallback runs only once. The retry passes ACTION_GET_CONTENT as its action, so
            // if that launch throws too, the action is not empty and errorFallbackChooser is
            // reported instead of recursing again.
            if (TextUtils.isEmpty(action)) {
                launchVideoChooser(Intent.ACTION_GET_CONTENT);
            } else {
               onChooserError(errorFallbackChooser);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleChooserResult(this, requestCode, resultCode, data);
    }

    /**
     * 视频选取的结果处理的回调
     *
     * @param context 上下文
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 数据
     */
    public void handleChooserResult(Context context, int requestCode, int resultCode, Intent data) {
        // Results for any other request code, such as a subclass's own requests, are left alone.
        if (requestCode != 1) {
            return;
        }
        // The raw result code is passed through, so a cancelled picker (RESULT_CANCELED, 0)
        // arrives as onChooserError(0).
        if (resultCode != Activity.RESULT_OK) {
            onChooserError(resultCode);
        } else {
            if (data == null || data.getData() == null) {
                onChooserError(errorNoVideo);
                return;
            } else {
                // The checks run in this order. A missing Uri, an unresolvable Uri or an empty
                // name gives errorNoVideo. A name such as "clip.avi" gives errorUnsupportedFormat.
                // Only a name like "clip.mp4" reaches onVideoSelected.
                NoPubVideoInfo video = getVideoInfo(context, data.getData());
                if (video != null) {
                    String videoName = video.mVideoName;
                    if (TextUtils.isEmpty(videoName)) {
                        onChooserError(errorNoVideo);
                    } else {
                        if (!isVideoFileName(videoName)) {
                            onChooserError(errorUnsupportedFormat);
                        } else {
                            onVideoSelected(video);
                        }
                    }
                    return;
                }
                onChooserError(errorNoVideo);
            }
        }
    }

    /**
     * The match is case-sensitive, so "MOVIE.MP4" fails. Only the five lowercase extensions pass.
     */
    private boolean isVideoFileName(String fileName) {
        return !TextUtils.isEmpty(fileName)
                && (fileName.endsWith(".mp4") || fileName.endsWith(".mov") || fileName.endsWith(".rmvb") || fileName.endsWith(".flv") || fileName.endsWith(".wmv"));
    }

    /**
     * 根据选取的视频文件获取视频信息
     *
     * @param context 上下文
     * @param uri 视频uri
     *
     * @return 视频信息
     */
    @TargetApi(19)
    public NoPubVideoInfo getVideoInfo(Context context, Uri uri) {
        String selection = null;
        String[] selectionArgs = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to deal with different Uris.
        NoPubVideoInfo video = null;
        // Document Uris are resolved by their provider authority. Other content Uris are queried
        // directly, and file Uris are read from disk. Any branch that finds nothing leaves video
        // null.
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageUri(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // The document id is split at ':'. The first part is taken as the volume and the
                // second as a path under external storage, so "primary:Movies/a.mp4" becomes the
                // external directory plus "/Movies/a.mp4". Other volumes leave video null.
                String[] split = docId.split(":");
                String type = split[0];
                if ("primary".equalsIgnoreCase(type)) {
                    String fullPath = Environment.getExternalStorageDirectory() + "/" + split[1];
                    File file = new File(fullPath);
                    if (file.exists()) {
                        video = new NoPubVideoInfo();
                        video.mVideoFilePath = fullPath;
                        video.mVideoSize = file.length();
                        video.mVideoName = file.getName();
                        // Duration is read only for recognised video names; for other files it is
                        // left unset.
                        if (isVideoFileName(video.mVideoName))
                        video.mVideoDuration = getVideoDuration(fullPath);
                    }
                }
            } else if (isDownloadsUri(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                // The document id is used as the numeric row id under the public downloads content
                // URI. Newer versions also give ids such as "raw:/path" or "msf:12", which leave
                // video null.
                if (TextUtils.isDigitsOnly(id)) {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                    video = queryVideoInfo(context, contentUri, null, null);
                }
            } else if (isMediaUri(uri)) {
                Uri contentUri = null;
                String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids are split the same way. For "video:42", the type chooses the
                // MediaStore video table and "42" is matched against _ID.
                String[] split = docId.split(":");
                String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // _ID is the same column in the image, video and audio tables, so the Images
                // constant serves all three.
                selection = MediaStore.Images.Media._ID + "=?";
                selectionArgs = new String[] {split[1]};
                video = queryVideoInfo(context, contentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A plain content Uri is queried with no selection, so the first row the provider
            // returns is used.
            video = queryVideoInfo(context, uri, selection, selectionArgs);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            File file = new File(uri.getPath());
            if (file.exists() && file.isFile()) {
                video = new NoPubVideoInfo();
                String fileName = file.getName();
                long fileSize = file.length();
                long duration = 0;
                if (isVideoFileName(fileName)) {
                    MediaMetadataRetriever retr = new MediaMetadataRetriever();
                    // The duration key is in milliseconds. If setDataSource or extraction throws,
                    // or the file has no duration, the duration is 0.
                    String time = "0";
                    try {
                        retr.setDataSource(this, uri);
                        time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    } catch (Exception e) {

                    }
                    // The millisecond string is parsed as an int: "93500" becomes 93500, and null
                    // metadata becomes 0.
                    duration = time == null ? 0 : Integer.valueOf(time);
                    video.mVideoDuration = duration;
                }
                video.mVideoFilePath = uri.getPath();
                video.mVideoSize = fileSize;
                video.mVideoName = fileName;
            }
        }
        return video;
    }

    /**
     * 通过视频相关信息获取视频的相关信息
     *
     * @param context 上下文
     * @param uri 视频uri
     * @param selection uri选取
     * @param selectionArgs uri id
     *
     * @return 视频的相关信息
     */
    public NoPubVideoInfo queryVideoInfo(Context context, Uri uri, String selection, String[] selectionArgs) {
        // Reads only the first row of the query. The DATA column must exist, because
        // getColumnIndexOrThrow throws otherwise, while size and duration are looked up by
        // getColumnIndex.
        final String dataColumn = MediaStore.Images.Media.DATA;
        final String durationColumn = MediaStore.Video.Media.DURATION;
        final String thumbColumn = MediaStore.Images.Media.MINI_THUMB_MAGIC;
        final String sizeColumn = MediaStore.Images.Media.SIZE;
        final String[] projection = {dataColumn, durationColumn, thumbColumn, sizeColumn};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                return null;
            }
            int dataIndex = cursor.getColumnIndexOrThrow(dataColumn);
            int sizeIndex = cursor.getColumnIndex(sizeColumn);
            int durationIndex = cursor.getColumnIndex(durationColumn);
            String value = cursor.getString(dataIndex);
            // A row is used only if it has a DATA path that exists on disk. Otherwise the method
            // returns null.
            if (value != null && new File(value).exists()) {
                NoPubVideoInfo video = new NoPubVideoInfo();
                video.mVideoFilePath = value;
                video.mVideoSize = cursor.getLong(sizeIndex);
                video.mVideoDuration = cursor.getLong(durationIndex);
                if (value != null) {
                    // The name is the last path segment, so "/storage/x/v.mp4" gives "v.mp4".
                    String[] split = value.split("/");
                    video.mVideoName = split[split.length - 1];
                }
                return video;
            }
        } finally {
            // The finally block closes the cursor on every exit, including both early null
            // returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Each authority check compares against the fixed name of a platform documents provider. A Uri
     * with no authority matches none of them.
     */
    public boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public boolean isDownloadsUri(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public boolean isMediaUri(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the duration in milliseconds, or 0 if the source cannot be opened, the key is
     * missing (parseLong throws on null) or the value does not parse.
     */
    private long getVideoDuration(String videoPath) {
        long duration = 0;
        try {
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        retr.setDataSource(videoPath);
        String time = retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        duration = Long.parseLong(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }
}
