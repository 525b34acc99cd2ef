/*
 * Shows a full-screen, non-cancelable dialog for entering a title, tag and description for a local
 * video before upload. newInstance stores the video info in the fragment arguments, and onCreate
 * reads it back. onViewCreated then fills in the video's name, thumbnail, size and duration, and
 * prefills the tag from saved preferences. The start button checks that the title and tag are
 * non-empty, passes the three strings to the listener given to setListener, and dismisses; the
 * back button dismisses without calling the listener.
 */
package tv.miroro.recordsdk.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.photoselector.controller.GFImageView;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.image.ImageLoader;
import tv.miroro.recordsdk.utils.AppPrefs;
import tv.miroro.recordsdk.utils.CommonUtils;

/**
 * 增加本地视频
 */

public class UploadVideoInfoDialog extends DialogFragment implements View.OnClickListener {

    private final String TAG = "SetUploadVideoInfoDlg";
    private NoPubVideoInfo mVideoInfo = null;
    /**
     * Bundle key shared by newInstance and onCreate; if they differed, mVideoInfo would be null
     * when initViews reads it.
     */
    private static String ARG_VIDEO_INFO = "video_info";

    private ImageButton backButton = null;
    private TextView titleView = null;
    private OnUploadInfoListener listener = null;

    private EditText titleEdit = null;
    private TextView tagView = null;
    private EditText descEdit = null;

    /**
     * Build the dialog through this factory, because onCreate reads the arguments bundle without
     * checking whether it was set.
     */
    public static UploadVideoInfoDialog newInstance(NoPubVideoInfo videoInfo) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_VIDEO_INFO, videoInfo);
        UploadVideoInfoDialog upload = new UploadVideoInfoDialog();
        upload.setArguments(args);
        return upload;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set before the dialog is created, which is why it is done in
        // onCreate rather than in onCreateView.
        setStyle(STYLE_NORMAL, R.style.csrec_SelectVideoInfo);
        Bundle bundle = getArguments();
        mVideoInfo = (NoPubVideoInfo) bundle.getSerializable(ARG_VIDEO_INFO);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window feature must be requested before the dialog's content is set, so it is done
        // here, before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Touches outside and the back key are both ignored, so only the two buttons in the layout
        // close the dialog.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        return LayoutInflater.from(getActivity()).inflate(R.layout.csrec_set_upload_video_info_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews runs before the three input fields are looked up; onClick reads those fields,
        // which are assigned only from here on.
        initViews(view);

        titleEdit = (EditText) view.findViewById(R.id.csrec_live_title_edit);
        tagView = (TextView) view.findViewById(R.id.csrec_live_tag_tv);
        descEdit = (EditText) view.findViewById(R.id.csrec_edt_desc);

        // The tag comes from the stored live game name and is never edited here, so an empty
        // stored name makes every upload attempt fail validation.
        String game = AppPrefs.getInstance().getLiveGameName();
        tagView.setText(game);
    }

    private void initViews(View view) {
        backButton = (ImageButton) view.findViewById(R.id.csrec_back_btn);
        backButton.setBackgroundResource(R.drawable.csrec_title_btn_back_selector);
        titleView = (TextView) view.findViewById(R.id.csrec_title_content);
        titleView.setText(R.string.csrec_upload_video);

        View startBtn = view.findViewById(R.id.csrec_start_upload_video_btn);
        startBtn.setOnClickListener(this);
        backButton.setOnClickListener(this);

        TextView name = (TextView) view.findViewById(R.id.csrec_video_name);
        String videoName = mVideoInfo.mVideoName;
        // With no name, the last path segment is used: "/sdcard/rec/clip.mp4" splits into "",
        // "sdcard", "rec", "clip.mp4", giving "clip.mp4".
        if (TextUtils.isEmpty(mVideoInfo.mVideoName)) {
            String[] pathParts = mVideoInfo.mVideoFilePath.split("/");
            videoName = pathParts[pathParts.length - 1];
        }
        name.setText(videoName);

        GFImageView thumbnailView = (GFImageView) view.findViewById(R.id.csrec_video_thumbnail);
        // Thumbnail sources are tried in order: the bitmap already in memory, then the thumbnail
        // file path, then the video file itself.
        if (mVideoInfo.mThumbnail != null) {
            thumbnailView.setImageBitmap(mVideoInfo.mThumbnail);
        } else {
            if (mVideoInfo.mThumbnailPath != null) {
                loadThumbnail(mVideoInfo.mThumbnailPath, thumbnailView);
            } else {
                loadThumbnail(mVideoInfo.mVideoFilePath, thumbnailView);
            }
        }
        TextView durationSize = (TextView) view.findViewById(R.id.csrec_video_duration_size);
        String duration = getString(R.string.csrec_str_video_duration_unknow);
        // The duration is treated as milliseconds and cut to whole seconds, so 90500 becomes 90.
        // Zero or a negative value keeps the "unknown" text.
        if (mVideoInfo.mVideoDuration > 0) {
            long videoDuration =  mVideoInfo.mVideoDuration/ 1000;
            duration = CommonUtils.formatDuration(videoDuration);
        }
        // Displays the formatted size and the duration joined by two spaces.
        durationSize.setText(CommonUtils.formatFileSize(mVideoInfo.mVideoSize) + "  " + duration);
    }

    private void loadThumbnail(String thumbnailPath, GFImageView imageView) {
        String url = "file://" + thumbnailPath;
        ImageLoader.getInstance().displayImageWithSize(url, imageView, 100, 100);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.csrec_back_btn) {

            // Runs the keyboard helper before dismissing. dismissAllowingStateLoss avoids the
            // exception a plain dismiss throws after the state has been saved.
            CommonUtils.toggleKeyboard(getActivity());
            dismissAllowingStateLoss();

        } else if (id == R.id.csrec_start_upload_video_btn) {

            // With no listener set, the start button does nothing: no validation, no toast and no
            // dismissal.
            if (listener != null) {
                String title = titleEdit.getText().toString();
                String tag = tagView.getText().toString();
                // An empty title or tag shows a warning and keeps the dialog open; the description
                // may be empty.
                if (TextUtils.isEmpty(title) || TextUtils.isEmpty(tag)) {
                    CommonUtils.showToast(getActivity(), getString(R.string.csrec_valid_info_for_video));
                    return;
                }
                String videoDesc = descEdit.getText().toString();
                listener.onUploadInfo(title, tag, videoDesc);
                CommonUtils.showToast(getActivity(), getString(R.string.csrec_add_video_success));
                dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The activity that hosts the dialog learns of its dismissal when it listens for it.
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }

    /**
     * The listener is kept only in a field, not in the arguments, so a dialog recreated by the
     * framework has none until this is called again.
     */
    public void setListener(OnUploadInfoListener listener) {
        this.listener = listener;
    }

    /**
     * 上传视频信息回调接口：标题、游戏标签和描述
     */
    public interface OnUploadInfoListener {
        /**
         * The game argument receives the text of the tag view.
         */
        void onUploadInfo(String title, String game, String desc);
    }
}
