/*
 * Runs the base class's video chooser as soon as it is created and has no layout of its own. A
 * chosen video opens UploadVideoInfoDialog; when the user submits title, game and description,
 * they are written into the NoPubVideoInfo and UploadService is started with it. The activity
 * finishes on any chooser error and in onDismiss.
 */
package tv.miroro.recordsdk.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.UploadService;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.ui.base.BaseScanVideoActivity;
import tv.miroro.recordsdk.utils.CommonUtils;

public class VideoUploadActivity extends BaseScanVideoActivity implements DialogInterface.OnDismissListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        launchVideoChooser();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		finish(); // finish activity after dialog dismiss
	}

	@Override
    protected void onVideoSelected(final NoPubVideoInfo info)
    {
        UploadVideoInfoDialog videoInfoDialog = UploadVideoInfoDialog.newInstance(info);
        videoInfoDialog.show(getSupportFragmentManager(), "");
		videoInfoDialog.setListener(new UploadVideoInfoDialog.OnUploadInfoListener(){
			@Override
			public void onUploadInfo(String title, String game, String desc)
			{
				// The game string is stored as the video's category.
				info.mVideoCategory = game;
				info.mVideoDesc = desc;
				info.mVideoTitle = title;
				Intent service = new Intent(VideoUploadActivity.this, UploadService.class);
				// The info object travels as an intent extra, which is how the service receives
				// the video to upload.
				service.putExtra("com.kascend.miroro.lu.params.upload_video", info);
				service.setAction("com.kascend.miroro.lu.action.upload_insert");
				startService(service);
			}
		});
    }

	/**
	 * errorType 3 shows the already-added message, a cancel shows nothing, and of the other types
	 * only errorUnsupportedFormat shows a message; every case then finishes the activity.
	 */
	@Override
	protected void onChooserError(int errorType)
	{
		// 判断失败类型
		if(errorType == errorNoVideo)
		{
			CommonUtils.showToast(this, getString(R.string.csrec_str_video_not_found));
		}
		else if(errorType == 3)
		{
			CommonUtils.showToast(this, getString(R.string.csrec_already_added));
		}
        else if (RESULT_CANCELED != errorType)
        {
            if (errorUnsupportedFormat == errorType)
                CommonUtils.showToast(this, getString(R.string.csrec_str_choose_video_not_support));
        }

		finish();
	}
}
