/*
 * Shows the uploads the upload service holds but has not finished as a list, and lets the user
 * pause, resume or delete each one. On attach the fragment binds to UploadService. When it
 * connects, the fragment registers itself as listener and copies the service's key-to-info map
 * into two parallel lists whose index is also the adapter position. Each service callback finds a
 * key's index, changes, inserts or removes at that index and notifies the adapter. The registered
 * data observer then tells the host activity whether to show the list or its empty state, and a
 * row click opens a dialog chosen by upload status whose buttons call back into the service.
 */
package tv.miroro.recordsdk.ui.viedomanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.UploadService;
import tv.miroro.recordsdk.customview.view.DividerItemDecoration;
import tv.miroro.recordsdk.customview.view.SectionDecoration;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.image.ImageLoader;
import tv.miroro.recordsdk.ui.ConfirmDialogFragment;
import tv.miroro.recordsdk.ui.ItemsDialogFragment;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;

/**
 * Implements UploadService.UploadListener so the bound service can push changes. Every callback
 * below starts the same way: indexOf turns the key into a row position, and a key not in the list
 * (index -1) is ignored.
 */
public class NoPublishVideoFragment extends Fragment implements UploadService.UploadListener {

    private final String logTag = "NoPubVideoFragment";

    private RecyclerView recyclerView = null;
    /**
     * Host activity, cast only when it implements VideoManagerCallback; it receives the
     * showContent and showEmpty calls.
     */
    private VideoManagerCallback listener;

    private VideoAdapter adapter = null;
    /**
     * Parallel to uploadKeys: index i in both lists describes the same upload and is adapter
     * position i. Every insert, remove and reorder must touch both lists at the same index, or
     * rows would show another video's data.
     */
    private List<NoPubVideoInfo> videoInfos = null;
    /**
     * Keys as the service names them, searched with indexOf to map a callback's key to a row;
     * getItemCount counts this list.
     */
    private List<String> uploadKeys = null;
    /**
     * Null until onServiceConnected, and null again after onServiceDisconnected.
     */
    private UploadService uploadService = null;
    /**
     * Created in onAttach and needed again in onDetach to unbind the same connection.
     */
    private ServiceConnection serviceConnection = null;
    private LinearLayoutManager layoutManager = null;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NoPublishVideoFragment() {

    }

    public static NoPublishVideoFragment newInstance() {
        return new NoPublishVideoFragment();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        DebugLogger.logDebug(logTag,"onCreate");
        // Both lists start empty and are filled when the service connects.
        videoInfos = new LinkedList<NoPubVideoInfo>();
        uploadKeys = new LinkedList<String>();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof VideoManagerCallback)
        {
            listener = (VideoManagerCallback) activity;
        }
        // BIND_AUTO_CREATE creates the service if needed; the binding is held until onDetach
        // unbinds it.
        Intent intent = new Intent(activity, UploadService.class);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to UploadService.LocalBinder, the in-process binder pattern
                // that hands back the service object itself.
                uploadService = ((UploadService.LocalBinder) iBinder).getService();
                uploadService.setListener(NoPublishVideoFragment.this);
                ArrayMap<String, NoPubVideoInfo> infoMap =
                        uploadService.getVideoInfos();
                int n = infoMap.size();
                // Both lists are cleared before the refill, so a second connection replaces the
                // rows instead of duplicating them.
                uploadKeys.clear();
                videoInfos.clear();
                for (int i = 0; i < n; ++i) {
                    uploadKeys.add(infoMap.keyAt(i));
                    videoInfos.add(infoMap.valueAt(i));
                }
                // Both lists are reversed together, which keeps key i paired with info i; rows
                // show in the reverse of the map's index order, so entries a, b, c become rows c,
                // b, a.
                Collections.reverse(uploadKeys);
                Collections.reverse(videoInfos);
                // The adapter exists only after onViewCreated; if the view is not built yet, the
                // lists are still filled and the new adapter reads them when it is created.
                if (null != adapter)
                {
                    adapter.notifyDataSetChanged();
                }
                DebugLogger.logDebug(logTag, "onServiceConnected");
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Only the reference is dropped; the lists keep their last contents, so the rows
                // stay on screen.
                uploadService = null;
                DebugLogger.logDebug(logTag, "onServiceDisconnected");
            }
        };
        activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is cleared before unbinding so the service stops calling back into a
        // fragment that is leaving. Before the connection, or after a disconnect, there is no
        // service to clear it on, but the binding is still released.
        if (uploadService != null) {
            uploadService.setListener(null);
        }
        getActivity().unbindService(serviceConnection);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return LayoutInflater.from(getActivity()).inflate(R.layout.csrec_no_publish_video_layout,
                container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.csrec_video_info_list);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new VideoAdapter();
        recyclerView.setAdapter(adapter);
        //取消动画
        recyclerView.setItemAnimator(null);
        // The same pixel margin from the csrec_w_2 dimension is used on both ends of each divider;
        // the adapter, as divider filter, supplies the paint.
        int dividerMargin = getResources().getDimensionPixelOffset(R.dimen.csrec_w_2);
        RecyclerView.ItemDecoration divider=new DividerItemDecoration.DividerItemDecorationBuilder(getActivity())
                .setDividerFilter(adapter)
                .setMargin(dividerMargin, dividerMargin)
                .showLastDivider()
                .build();
        recyclerView.addItemDecoration(divider);
        // Registered after the adapter is set, so every later notify call refreshes the host's
        // empty state; onDestroyView removes this observer.
        adapter.registerAdapterDataObserver(dataObserver);
    }

    /**
     * The state is refreshed when the page becomes visible, because updateEmptyState skips its
     * work while getUserVisibleHint is false.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            updateEmptyState();
        }
    }

    /**
     * A missing adapter counts as empty. Nothing happens unless the activity implements
     * VideoManagerCallback, nor while another tab is shown, whose state the host shows.
     */
    public void updateEmptyState() {
        if (listener != null && getUserVisibleHint()) {
            if (adapter != null && adapter.getItemCount() > 0) {
                listener.showContent();
            } else {
                listener.showEmpty();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated; a rebuilt view creates a new adapter and
        // registers the observer on it again.
        adapter.unregisterAdapterDataObserver(dataObserver);
    }

    @Override
    public void onVideoAdded(String key, NoPubVideoInfo videoInfo) {
        DebugLogger.logDebug(logTag, "onInsertVideo = " + videoInfo);
        uploadKeys.add(key);
        videoInfos.add(videoInfo);
        int n = uploadKeys.size();
        if (adapter != null) {
            adapter.notifyItemInserted(n - 1);
        }
    }

    @Override
    public void onVideoRemoved(String key) {
        DebugLogger.logDebug(logTag, "onDeleteVideo = " + key);
        int n = uploadKeys.indexOf(key);
        if (n >= 0) {
            uploadKeys.remove(n);
            videoInfos.remove(n);
            if (adapter != null) {
                adapter.notifyItemRemoved(n);
            }
        }
    }

    @Override
    public void onVideoPaused(String key) {
        DebugLogger.logDebug(logTag, "onPauseVideo = " + key);
        int n = uploadKeys.indexOf(key);
        if (n >= 0) {
            videoInfos.get(n).mStatus = NoPubVideoInfo.UPLOAD_STATUS_PAUSE;
            if (adapter != null) {
                adapter.notifyItemChanged(n);
            }
        }
    }

    @Override
    public void onVideoStarted(String key) {
        DebugLogger.logDebug(logTag, "onContinueUploadVideo = " + key);
        int n = uploadKeys.indexOf(key);
        if (n >= 0) {
            videoInfos.get(n).mStatus = NoPubVideoInfo.UPLOAD_STATUS_UPLOADING;
            if (adapter != null) {
                adapter.notifyItemChanged(n);
            }
        }

    }

    @Override
    public void onProgressChanged(String key, double percent) {
        DebugLogger.logDebug(logTag, "onUploadProgress = " + key + ", percent=" + percent);
        int n = uploadKeys.indexOf(key);
        if (n >= 0) {
            NoPubVideoInfo videoInfo = videoInfos.get(n);
            videoInfo.mUploadProgress = (int) (100 * percent);
            videoInfo.mStatus = NoPubVideoInfo.UPLOAD_STATUS_UPLOADING;
            if (adapter != null) {
                adapter.notifyItemChanged(n);
            }
        }
    }

    @Override
    public void onVideoUploaded(String key) {
        DebugLogger.logDebug(logTag, "onUploadFinished = " + key);
        int n = uploadKeys.indexOf(key);
        if (n >= 0) {
            uploadKeys.remove(n);
            videoInfos.remove(n);

            if (adapter != null) {
                adapter.notifyItemRemoved(n);
            }
        }
    }

    @Override
    public void onVideoFailed(String key) {
        DebugLogger.logDebug(logTag, "onUploadFailure = " + key);
        int n = uploadKeys.indexOf(key);
        if (n >= 0) {
            NoPubVideoInfo videoInfo = videoInfos.get(n);
            videoInfo.mStatus = NoPubVideoInfo.UPLOAD_STATUS_FAILED;
            if (adapter != null) {
                adapter.notifyItemChanged(n);
            }
        }
    }

    /**
     * Looks up its child views once per row. The click listener reads the bound NoPubVideoInfo
     * from the item view's tag, set in bindVideoInfo, rather than from an adapter position.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail = null;
        TextView titleView = null;
        TextView statusView = null;
        TextView sizeView = null;
        ProgressBar progressView = null;

        public VideoViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.csrec_video_title);
            statusView = (TextView) itemView.findViewById(R.id.csrec_video_status_info);
            sizeView = (TextView) itemView.findViewById(R.id.csrec_video_size);
            progressView = (ProgressBar) itemView.findViewById(R.id.csrec_upload_progress);
            thumbnail = (ImageView) itemView.findViewById(R.id.csrec_video_thumbnail);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final NoPubVideoInfo videoInfo = (NoPubVideoInfo) view.getTag();
                    // With no network no dialog opens, only a toast.
                    if (!CommonUtils.isNetworkAvailable(getActivity())) {
                        CommonUtils.showToast(getActivity(), getString(R.string.csrec_check_network_status));
                    } else {
                        // status: 0 waiting, 1 paused, 2 failed, 4 uploading
                        if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_PAUSE || videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_FAILED) {
                            showRetryDialog(videoInfo);
                        } else if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_UPLOADING) {
                            showPauseDialog(videoInfo);
                        } else if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_WAITING) {
                            //等待上传的可以选择删除或者删除文件，删除时用户需要选择
                            showDeleteDialog(videoInfo);
                        }

                    }
                }
            });
        }
    }

    /**
     * Reads the fragment's lists directly. It also acts as the divider filter, handing back the
     * same Paint for every position.
     */
    private class VideoAdapter extends RecyclerView.Adapter implements SectionDecoration.ItemDividerFilter {
        Paint paint =new Paint();

        public VideoAdapter(){
            paint.setAntiAlias(true);
            paint.setColor(getResources().getColor(R.color.csrec_division_bg_title));
            // The stroke is 0.5 dp converted to pixels, so on a screen with density 3 it is 1.5 px
            // wide.
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f,getResources().getDisplayMetrics()));//0.5dp to px
        }
        @Override
        public Paint getDividerPaint(int position, RecyclerView parent) {
            return paint;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createVideoViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindVideoInfo((VideoViewHolder) viewHolder, position);
        }

        public VideoViewHolder createVideoViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.csrec_no_publish_video_item,
                    parent, false);

            return new VideoViewHolder(view);
        }

        /**
         * Views are recycled, so each status branch sets the visibility of the size and progress
         * views explicitly rather than relying on what an earlier binding left.
         */
        public void bindVideoInfo(VideoViewHolder holder, final int position) {
            NoPubVideoInfo videoInfo = videoInfos.get(position);
            if (null != videoInfo) {
                holder.titleView.setText(videoInfo.mVideoTitle);
                holder.sizeView.setText(CommonUtils.formatFileSize(videoInfo.mVideoSize));
                // The default icon is set first, so the row shows it until the image loader
                // replaces it with the thumbnail from the recording's file URI.
                holder.thumbnail.setImageResource(R.drawable.csrec_record_video_info_defaul_icon);
                Uri uri = Uri.fromFile(new File(videoInfo.mVideoFilePath));
                ImageLoader.getInstance().displayImage(uri.toString(), holder.thumbnail);
            }

            // The uploading branch is the only one that shows the size; waiting, failed and paused
            // rows hide it.
            if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_UPLOADING) {
                if (holder.progressView.getVisibility() == View.GONE) {
                    holder.progressView.setVisibility(View.VISIBLE);
                }
                if (holder.sizeView.getVisibility() == View.GONE) {
                    holder.sizeView.setVisibility(View.VISIBLE);
                }
                holder.sizeView.setText(CommonUtils.formatFileSize(videoInfo.mVideoSize));
                updateStatusView(holder, R.drawable.csrec_uploading_icon, R.string.csrec_uploading, false);
            } else if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_WAITING) {
                holder.sizeView.setVisibility(View.GONE);
                updateStatusView(holder, R.drawable.csrec_waiting_upload_icon, R.string.csrec_waiting_upload, false);
            } else if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_FAILED) {
                updateStatusView(holder, R.drawable.csrec_upload_failed_icon, R.string.csrec_upload_failed, true);
                holder.sizeView.setVisibility(View.GONE);
            } else if (videoInfo.mStatus == NoPubVideoInfo.UPLOAD_STATUS_PAUSE) {
                updateStatusView(holder, R.drawable.csrec_pasue_upload_icon, R.string.csrec_upload_paused, false);
                holder.sizeView.setVisibility(View.GONE);
            }
            // Progress is applied for every status, even when the bar is hidden, so a row that
            // resumes shows its last value.
            holder.progressView.setProgress(videoInfo.mUploadProgress);
            // The tag links the row view back to its info for the click listener and for
            // deleteVideo's search.
            holder.itemView.setTag(videoInfo);
        }

        @Override
        public int getItemCount() {

            // Before onCreate has created the list, the count is zero.
            return uploadKeys == null ? 0 : uploadKeys.size();
        }
    }

    /**
     * setCompoundDrawables draws with the bounds already on the drawable, so they are set first to
     * a square whose side is csrec_upload_status_icon_w_h. hideProgress true hides the progress
     * bar, while false always makes it visible, including for waiting and paused rows.
     */
    private void updateStatusView(VideoViewHolder holder, int icon, int text, boolean hideProgress) {
        Resources resources = getResources();
        Drawable drawable = resources.getDrawable(icon);
        drawable.setBounds(0, 0, resources.getDimensionPixelSize(R.dimen.csrec_upload_status_icon_w_h),
                resources.getDimensionPixelSize(R.dimen.csrec_upload_status_icon_w_h));
        holder.statusView.setCompoundDrawables(drawable, null, null, null);
        holder.statusView.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.csrec_upload_status_icon_padding));
        holder.statusView.setText(getString(text));
        if (hideProgress) {
            if (holder.progressView.getVisibility() == View.VISIBLE) {
                holder.progressView.setVisibility(View.GONE);
            }
        } else {
            holder.progressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Confirming pauses by the info's upload key. The row itself changes only when the service
     * reports back through onVideoPaused, not here.
     */
    private void showPauseDialog(final NoPubVideoInfo videoInfo) {
        final ConfirmDialogFragment dialog =
                ConfirmDialogFragment.newInstance(getString(R.string.csrec_click_incorrect_str),
                        getString(R.string.csrec_pause), getString(R.string.csrec_confirm_pause_current_upload));
        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onNegative() {
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositive() {
                uploadService.pauseUpload(videoInfo.mUploadKey);
                dialog.dismissAllowingStateLoss();
            }
        });

        dialog.show(getFragmentManager(), "");
    }

    /**
     * Confirming queues the upload again by its key. Declining opens the delete choices: item 0
     * deletes the upload and the local file, item 1 deletes only the upload, and position 2 or
     * higher does nothing.
     */
    private void showRetryDialog(final NoPubVideoInfo videoInfo) {
        final ConfirmDialogFragment dialog =
                ConfirmDialogFragment.newInstance(getString(R.string.csrec_delete_str),
                        getString(R.string.csrec_goon), getString(R.string.csrec_upload_again_tip));
        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onNegative() {
                ItemsDialogFragment itemsDialog = new ItemsDialogFragment();
                itemsDialog.setItems(getResources().getTextArray(R.array.csrec_arr_delete_video), new ItemsDialogFragment.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The retry dialog is dismissed after the choice list is shown, so the
                        // choice list does not depend on the retry dialog staying open.
                        if (position < 2) {
                            deleteVideo(videoInfo, position == 0);
                        }
                    }
                });
                itemsDialog.show(getFragmentManager(), "delete");
                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositive() {
                uploadService.enqueueUpload(videoInfo.mUploadKey);

                dialog.dismissAllowingStateLoss();
            }
        });

        dialog.show(getFragmentManager(), "");
    }

    /**
     * Declining only closes the dialog. Confirming opens the same delete choice list as the retry
     * dialog, with the same meaning for positions 0 and 1.
     */
    private void showDeleteDialog(final NoPubVideoInfo videoInfo) {
        final ConfirmDialogFragment dialog =
                ConfirmDialogFragment.newInstance(getString(R.string.csrec_click_incorrect_str),
                        getString(R.string.csrec_confirm), getString(R.string.csrec_delete_upload_tip));
        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onNegative() {

                dialog.dismissAllowingStateLoss();
            }

            @Override
            public void onPositive() {

                ItemsDialogFragment itemsDialog = new ItemsDialogFragment();
                itemsDialog.setItems(getResources().getTextArray(R.array.csrec_arr_delete_video), new ItemsDialogFragment.ItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (position < 2) {
                            deleteVideo(videoInfo, position == 0);
                        }
                    }
                });
                itemsDialog.show(getFragmentManager(), "delete");
                dialog.dismissAllowingStateLoss();
            }
        });

        dialog.show(getFragmentManager(), "");
    }

    /**
     * Searches only the row views currently attached to the RecyclerView, matching by id against
     * each view's tag; the first match asks the service to delete that row's upload key and ends
     * the loop. The lists are not changed here; the row leaves only when the service calls
     * onVideoRemoved.
     */
    private void deleteVideo(final NoPubVideoInfo videoInfo, boolean deleteFile) {
        int n = recyclerView.getChildCount();
        NoPubVideoInfo rowInfo;
        for (int i = 0; i < n; ++i) {
            rowInfo = (NoPubVideoInfo) recyclerView.getChildAt(i).getTag();
            if (videoInfo.id != rowInfo.id) {
                continue;
            }
            uploadService.deleteVideo(rowInfo.mUploadKey);

            // The file path comes from the passed-in info, not from the matched row, though both
            // share the same id.
            File file = new File(videoInfo.mVideoFilePath);
            // The local file is removed only when deleteFile is true; otherwise the recording stays on
            // disk.
            if (deleteFile) {
                if (file.exists()) {
                    file.delete();
                }
            }
            break;
        }
    }

    /**
     * Item changes keep the count the same, so only inserts, removes and the refill when the
     * service connects need to refresh the empty state.
     */
    RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // notifyDataSetChanged from onServiceConnected arrives here, covering the case where
            // the refill empties or fills the list at once.
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateEmptyState();
        }
    };
}
