/*
 * Shows the user's uploaded videos in one list: entries that failed or await review come first,
 * then approved videos, each group under a sticky header. Becoming visible or pulling to refresh
 * calls showEmpty, which requests both lists. The two response handlers refill their lists, notify
 * VideoListAdapter and report the content or empty state to the host callback. Approved videos
 * arrive in pages: when the list stops scrolling at its end while fewer than totalCount are
 * loaded, the next page is requested with the saved breakpoint, and a loading row sits at the end
 * until then. Adapter positions put the no-publish entries first, so every index into
 * publishedVideos subtracts noPublishVideos.size().
 */
package tv.miroro.recordsdk.ui.viedomanager;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.api.RecordApi;
import tv.miroro.recordsdk.image.ImageLoader;
import tv.miroro.recordsdk.customview.view.DividerItemDecoration;
import tv.miroro.recordsdk.customview.view.SectionDecoration;
import tv.miroro.recordsdk.customview.widget.RefreshHeaderView;
import tv.miroro.recordsdk.datastruct.AlrPubVideoInfo;
import tv.miroro.recordsdk.ui.ConfirmDialogFragment;
import tv.miroro.recordsdk.utils.CommonUtils;
import tv.miroro.recordsdk.utils.DebugLogger;

public class AlrPubVideoFragment extends Fragment {

    public final String LOG_TAG = "AlrPubVideoFragment";

    protected PtrClassicFrameLayout refreshLayout;

	private VideoManagerCallback callback;
	private ArrayList<AlrPubVideoInfo> pendingVideos = null;
	/**
	 * Entries from the NO_PASS request; they take adapter positions 0 to size-1 and are replaced
	 * wholesale on each successful response.
	 */
	private ArrayList<AlrPubVideoInfo> noPublishVideos = null;
	/**
	 * Approved entries, grown a page at a time through loadMore and cleared only when a response
	 * arrives while refreshing is set.
	 */
	private ArrayList<AlrPubVideoInfo> publishedVideos = null;

	private RecyclerView recyclerView = null;
	private VideoListAdapter adapter = null;
	//standby pull up load more data
	private boolean loadingMore = false;
	/**
	 * Server-reported number of approved videos; while publishedVideos holds fewer, the adapter
	 * adds a loading row and scrolling to the end fetches another page.
	 */
	private int totalCount = 0;
	/**
	 * Set by showEmpty and cleared by publishedListener; while true, the next approved response
	 * replaces the list instead of extending it and closes the refresh header.
	 */
	private boolean refreshing = false;
	/**
	 * Breakpoint from the last approved response, passed back by loadMore to continue from where
	 * that page ended.
	 */
	private String breakpoint = null;

	public static AlrPubVideoFragment newInstance() {
		return new AlrPubVideoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lists are created here and nulled in onDetach, so they exist only between those two
		// callbacks.
		pendingVideos = new ArrayList<AlrPubVideoInfo>();
		publishedVideos = new ArrayList<AlrPubVideoInfo>();
		noPublishVideos = new ArrayList<AlrPubVideoInfo>();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return LayoutInflater.from(getActivity()).inflate(R.layout.csrec_alr_no_publish_video_layout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (RecyclerView) view.findViewById(R.id.csrec_video_info_list);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		// The same adapter also serves as the sticky-header adapter and as the divider filter and
		// paint, so all three read the same two lists.
		adapter = new VideoListAdapter();
		recyclerView.setAdapter(adapter);
		// Kept in a field so updateEmptyState and a successful delete can invalidate its cached
		// headers after the lists change.
		headersDecoration = new StickyRecyclerHeadersDecoration(adapter);
		recyclerView.addItemDecoration(headersDecoration);

		// Add decoration for dividers between list items
		int dividerMargin = getResources().getDimensionPixelOffset(R.dimen.csrec_w_2);
		recyclerView.addItemDecoration(new DividerItemDecoration.DividerItemDecorationBuilder(getActivity())
				.filter(adapter).paint(adapter).margin(dividerMargin, dividerMargin).build());
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				switch (newState){
					case RecyclerView.SCROLL_STATE_IDLE:
						LinearLayoutManager layoutManager = (LinearLayoutManager) AlrPubVideoFragment.this.recyclerView.getLayoutManager();
						int totalItemCount = layoutManager.getItemCount();
						int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
						DebugLogger.logInfo(LOG_TAG, " last visible item coming " + lastVisibleItem + " totale count == " + totalItemCount);
						// Example: with 2 no-publish entries, 20 approved and totalCount 45,
						// getItemCount is 23, so once position 22 (the loading row) is visible at
						// rest and no request is pending, the next page is fetched.
						if (!loadingMore && lastVisibleItem >= (totalItemCount - 1) && publishedVideos.size() < totalCount) {
							DebugLogger.logInfo(LOG_TAG, " last visible item coming ");
							// With nothing loaded yet there is no breakpoint to continue from, so
							// the first page is left to showEmpty.
							if (publishedVideos.size() > 0) {
								loadMore(breakpoint);
								// publishedListener clears this on success or failure; until then
								// further idle events at the end send no duplicate request.
								loadingMore = true;
							}
						}
						break;
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			}
		});
		// showContent finds the refresh layout through getView(), which returns the inflated view
		// only after onCreateView has returned, so it runs here.
		showContent();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// After detaching, getActivity() returns null, so the response handlers return before
		// touching these nulled lists and views.
		pendingVideos = null;
		noPublishVideos = null;
		publishedVideos = null;
		recyclerView = null;
		adapter = null;
		breakpoint = null;
		refreshLayout = null;
        noPublishListener.a();
        noPublishListener = null;
        publishedListener.a();
        publishedListener = null;
	}

	/**
	 * Wires pull-to-refresh: a completed pull reloads both lists, and a RefreshHeaderView is
	 * installed as the visible header.
	 */
	protected void showContent() {
		refreshLayout = (PtrClassicFrameLayout) getView().findViewById(R.id.csrec_refresh_layout);
		refreshLayout.setPtrHandler(new PtrHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Fallback that closes the header after 5 seconds even if no approved response
				// arrives; publishedListener normally closes it sooner through refreshing.
				frame.postDelayed(new Runnable() {
					@Override
					public void run() {
						stopRefresh();
					}
				}, 5000);
				// showEmpty sets refreshing and requests both lists again.
				showEmpty();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull may start only when the content cannot scroll further up, so dragging
				// down in mid-list still scrolls the list.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});

		refreshLayout.setLastUpdateTimeRelateObject(this);
		refreshLayout.setResistance(1);
		// The header must be pulled to 1.2 times its height; with pull-to-refresh off, the refresh
		// starts on release rather than on reaching that distance, and the header stays shown
		// while refreshing.
		refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
		refreshLayout.setDurationToClose(200);
		refreshLayout.setDurationToCloseHeader(1000);
		refreshLayout.setPullToRefresh(false);
		refreshLayout.setKeepHeaderWhenRefresh(true);
        RefreshHeaderView header = new RefreshHeaderView(getActivity());
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Registered as a UI handler so it follows pull and refresh state changes, and set as the
        // header view so it is drawn.
        refreshLayout.addPtrUIHandler(header);
        refreshLayout.setHeaderView(header);
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
			}
		}, 150);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// An activity that does not implement VideoManagerCallback leaves callback null, and every
		// host notification is then skipped.
		if (activity instanceof VideoManagerCallback) {
			callback = (VideoManagerCallback) activity;
		}
	}

	public AlrPubVideoFragment() {
	}

	/**
	 * Starts a full reload: both lists are requested with no breakpoint, whereas loadMore passes
	 * the saved one. The two requests are independent, and each handler refreshes the adapter and
	 * the host state on its own.
	 */
	public void showEmpty() {
		refreshing = true;
		RecordApi.getInstance().getUploadList(AlrPubVideoInfo.NO_PASS, 90, null, noPublishListener);
		RecordApi.getInstance().getUploadList(AlrPubVideoInfo.ALREADY_PASS, 20, null, publishedListener);
	}

	/**
	 * The 5-second timeout from showContent can fire after onDetach has cleared refreshLayout.
	 */
	protected void stopRefresh() {
    	if (null != refreshLayout) {
            refreshLayout.refreshComplete();
        }
	}

    /**
     * Requests the next approved page from the breakpoint of the last response; refreshing stays
     * false, so the handler appends instead of clearing.
     */
    private void loadMore(String breakpoint){
        RecordApi.getInstance().getUploadList(AlrPubVideoInfo.ALREADY_PASS, 20, breakpoint, publishedListener);
    }

	/**
	 * Every time the fragment becomes visible to the user both lists are fetched again and the
	 * host is told, so returning to this page always shows current data.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			showEmpty();
			if (callback != null) {
				callback.onVisible();
			}
		}
	}

	/**
	 * Runs after each list response: headers are invalidated so their titles and counts match the
	 * new sizes, and the host shows content whenever any row exists, the loading row included.
	 */
	private void updateEmptyState() {
        //update tag and header
		if(headersDecoration != null){
			headersDecoration.invalidateHeaders();
		}
		if(callback != null){
			if(adapter != null && adapter.getItemCount() > 0){
				callback.showContent();
			}else {
				callback.showEmpty();
			}
		}
	}

    /**
     * Created in onViewCreated and null before it, hence the null checks where it is used.
     */
    private StickyRecyclerHeadersDecoration headersDecoration;

	/**
	 * Views of an approved-video row; it uses the same layout ids as NoPublishViewHolder but is a
	 * separate type, so the adapter can tell which list a bound row belongs to.
	 */
	private class PublishedViewHolder extends RecyclerView.ViewHolder {
		TextView statusText = null; // verify status Content
		ImageView thumbnail = null; // Video  background image view
		TextView titleText = null;  // title text view
		TextView descText = null;   // video describe
		TextView giftCountText = null; // video gift count;
        TextView playCountText = null; // video play count;
        TextView commentCountText = null; // video comment count;
        TextView tipsText = null;
        View giftCommentLayout = null;
        TextView delayTimeText;

		public PublishedViewHolder(View itemView) {
			super(itemView);
			thumbnail = (ImageView) itemView.findViewById(R.id.csrec_video_thumbnail);
			statusText = (TextView) itemView.findViewById(R.id.csrec_verify_status);
			titleText = (TextView) itemView.findViewById(R.id.csrec_video_title);
			descText = (TextView) itemView.findViewById(R.id.csrec_video_desc);
            giftCountText = (TextView) itemView.findViewById(R.id.csrec_video_gift_count);
            playCountText = (TextView) itemView.findViewById(R.id.csrec_video_play_count);
            commentCountText = (TextView) itemView.findViewById(R.id.csrec_video_comment_count);
            tipsText = (TextView) itemView.findViewById(R.id.csrec_video_tips);
            giftCommentLayout = itemView.findViewById(R.id.csrec_video_gift_comment_layout);
            delayTimeText = (TextView) itemView.findViewById(R.id.csrec_tv_delay_time);
		}
	}

    private class NoPublishViewHolder extends RecyclerView.ViewHolder {
        TextView statusText = null; // verify status Content
        ImageView thumbnail = null; // Video  background image view
        TextView titleText = null;  // title text view
        TextView descText = null;   // video describe
        TextView giftCountText = null; // video gift count;
        TextView playCountText = null; // video play count;
        TextView commentCountText = null; // video comment count;
        TextView tipsText = null;
        View giftCommentLayout = null;
        TextView delayTimeText;

        public NoPublishViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.csrec_video_thumbnail);
            statusText = (TextView) itemView.findViewById(R.id.csrec_verify_status);
            titleText = (TextView) itemView.findViewById(R.id.csrec_video_title);
            descText = (TextView) itemView.findViewById(R.id.csrec_video_desc);
            giftCountText = (TextView) itemView.findViewById(R.id.csrec_video_gift_count);
            playCountText = (TextView) itemView.findViewById(R.id.csrec_video_play_count);
            commentCountText = (TextView) itemView.findViewById(R.id.csrec_video_comment_count);
            tipsText = (TextView) itemView.findViewById(R.id.csrec_video_tips);
            giftCommentLayout = itemView.findViewById(R.id.csrec_video_gift_comment_layout);
            delayTimeText = (TextView) itemView.findViewById(R.id.csrec_tv_delay_time);
        }
    }

    /**
     * Holder for the trailing row shown while more approved pages exist; nothing is bound to it.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

	/**
	 * Static because it needs no fragment state; the adapter supplies its text, icon and count.
	 */
	private static class HeaderViewHolder extends RecyclerView.ViewHolder {

	    ImageView headImage;
		TextView headerText;
        TextView countText;

		public HeaderViewHolder(View itemView) {
			super(itemView);
			headerText = (TextView) itemView.findViewById(R.id.csrec_header_tv);
            countText = (TextView) itemView.findViewById(R.id.csrec_count_tv);
            headImage = (ImageView)itemView.findViewById(R.id.csrec_head_img);
		}
	}

    /**
     * View types returned by getItemViewType and dispatched on in onCreateViewHolder.
     */
    public final int typePublished = 0;
    public final int typeNoPublish = 1;
    public final int typeLoading = 2;

	/**
	 * Maps one position space over both lists: no-publish rows, then approved rows, then an
	 * optional loading row. It also tells the sticky header decoration which group each row is in,
	 * and the divider decoration where and how to draw dividers.
	 */
	private class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
			implements StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder>, SectionDecoration.ItemDividerFilter,
			SectionDecoration.ItemDividerPaint {
		@Override
		public long getHeaderId(int position) {
			// Header id 1 groups the no-publish rows and 2 the approved and loading rows; with 3
			// no-publish entries, positions 0 to 2 get 1 and position 3 onward gets 2.
			return position < noPublishVideos.size() ? 1 : 2;
		}

		@Override
		public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.csrec_publish_video_header_layout, parent, false);
			return new HeaderViewHolder(view);
		}

		@Override
		public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
			if (holder instanceof HeaderViewHolder) {
				HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
                ImageView headImage = headerViewHolder.headImage;
				TextView header = headerViewHolder.headerText;
                TextView countTv = headerViewHolder.countText;
                // At position 0 the header names whichever group comes first: no-publish with its
                // list size or, when that list is empty, the approved group with the server total.
                if(position == 0 && noPublishVideos.size() > 0){
                    header.setText(getString(R.string.csrec_no_publish));
                    headImage.setImageResource(R.drawable.csrec_nopublish_tag);
                    countTv.setText(String.valueOf(noPublishVideos.size()));
                }else if(position == 0 && noPublishVideos.size() == 0){
                    header.setText(getString(R.string.csrec_published));
                    headImage.setImageResource(R.drawable.csrec_publish_tag);
                    countTv.setText(String.valueOf(totalCount));
                }
				else {
                    // So only a header bound at position 0 is displayed; a header bound for any
                    // later position is set to GONE.
                    holder.itemView.setVisibility(View.GONE);
                    header.setText(getString(R.string.csrec_published));
                    headImage.setImageResource(R.drawable.csrec_publish_tag);
					countTv.setText(String.valueOf(totalCount));
				}
			}
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			RecyclerView.ViewHolder viewHolder = null;
            // Both list types inflate the same item layout; separate view types keep their
            // recycled views apart, since no-publish binding hides the counts block and changes
            // the tip.
            if(viewType == typePublished){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.csrec_already_publish_video_item, parent, false);
                viewHolder = new PublishedViewHolder(view);
            }else if(viewType == typeNoPublish){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.csrec_already_publish_video_item, parent, false);
                viewHolder = new NoPublishViewHolder(view);
            }else {
                // Any other type is the loading row.
                viewHolder = new LoadingViewHolder(LayoutInflater.from(getActivity()).inflate(R.layout.csrec_loading_more_layout, parent, false));
            }
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			if (holder instanceof PublishedViewHolder) {
                // Approved rows follow the no-publish rows, so the index is shifted: with 2
                // no-publish entries, position 5 binds publishedVideos[3].
                final AlrPubVideoInfo item = publishedVideos.get(position - noPublishVideos.size());
                final PublishedViewHolder pHolder = ((PublishedViewHolder) holder);
                if(pHolder.giftCommentLayout.getVisibility() == View.GONE){
                    pHolder.giftCommentLayout.setVisibility(View.VISIBLE);
                    pHolder.tipsText.setVisibility(View.GONE);
                }
                pHolder.delayTimeText.setText(CommonUtils.formatDuration(item.mVideoDuration));
				pHolder.statusText.setVisibility(View.GONE);
				pHolder.titleText.setText(item.mName);
				pHolder.descText.setText(item.mVideoDesc);
                pHolder.giftCountText.setText(CommonUtils.formatCountShort(String.valueOf(item.mGiftCount)));
                pHolder.playCountText.setText(CommonUtils.formatCountShort(String.valueOf(item.mPlayCount)));
                pHolder.commentCountText.setText(CommonUtils.formatCountShort(String.valueOf(item.mCommentCount)));
				ImageLoader.getInstance().displayImage(item.mScreenshotUrl, pHolder.thumbnail);
				pHolder.itemView.setTag(item);
			}else if(holder instanceof NoPublishViewHolder){
                final NoPublishViewHolder nHolder = ((NoPublishViewHolder) holder);
                // No-publish rows occupy positions 0 to noPublishVideos.size()-1, so the position
                // indexes that list directly.
                final AlrPubVideoInfo item = noPublishVideos.get(position);
                nHolder.titleText.setText(item.mName);
                ImageLoader.getInstance().displayImage(item.mScreenshotUrl, nHolder.thumbnail);
                nHolder.giftCommentLayout.setVisibility(View.GONE);
                nHolder.delayTimeText.setText(CommonUtils.formatDuration(item.mVideoDuration));
                // NO_PASS entries show the failed status with a red tip and icon; any other status
                // shows the under-review style with the tip hidden.
                if(item.mStatus == AlrPubVideoInfo.NO_PASS) {
                    nHolder.titleText.setText(item.mName);
                    nHolder.giftCommentLayout.setVisibility(View.GONE);
                    nHolder.tipsText.setVisibility(View.VISIBLE);
                    Resources res = getResources();
                    Drawable drawable = res.getDrawable(R.drawable.csrec_upload_failed_icon);
                    int width = res.getDimensionPixelSize(R.dimen.csrec_upload_status_icon_w_h);
                    // setCompoundDrawables draws with the drawable's own bounds, so a square of
                    // the configured size is set first.
                    drawable.setBounds(0, 0, width, width);
                    nHolder.tipsText.setCompoundDrawables(drawable, null, null, null);
                    nHolder.tipsText.setCompoundDrawablePadding(res.getDimensionPixelSize(R.dimen.csrec_upload_status_icon_padding));
                    nHolder.tipsText.setText(getString(R.string.csrec_record_verify_failed_tip));
                    nHolder.statusText.setBackgroundResource(R.drawable.csrec_record_verify_failed);
                    nHolder.statusText.setText(getString(R.string.csrec_record_verify_failed));
                    nHolder.descText.setText(item.mVideoDesc);
                    nHolder.tipsText.setTextColor(Color.parseColor("#ff5959"));
                    ImageLoader.getInstance().displayImage(item.mScreenshotUrl, nHolder.thumbnail);
	            }else{
                    nHolder.giftCommentLayout.setVisibility(View.GONE);
                    nHolder.statusText.setBackgroundResource(R.drawable.csrec_record_verify_ing);
                    nHolder.descText.setText(item.mVideoDesc);
                    nHolder.statusText.setText(getString(R.string.csrec_record_verify_ing));
                    nHolder.tipsText.setVisibility(View.GONE);
                }
                // Only the id is captured for the delete request. On success the entry bound to
                // this row is removed, wherever earlier deletes or a refresh have moved it.
                final long videoId = item.mVideoId;
                // Tapping a no-publish row offers to delete that video after confirmation.
                nHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(getString(R.string.csrec_cancel),
                                getString(R.string.csrec_confirm),
                                getString(R.string.csrec_delete_video_dlg_tip));
                        dialog.setListener(new ConfirmDialogFragment.ConfirmListener() {
                            @Override
                            public void onNegative() {
                                dialog.dismissAllowingStateLoss();
                            }

                            @Override
                            public void onPositive() {
                                // With a network, the server time is fetched first and passed to
                                // deleteVideo; without one, only a toast is shown.
                                if(CommonUtils.isNetworkAvailable(getActivity())){
                                    RecordApi.getInstance().fetchServerTime(new RecordApi.TimestampCallback() {
                                        @Override
                                        public void onTimestamp(String time) {
                                            RecordApi.getInstance().deleteVideo(String.valueOf(videoId), time, new com.cr_wd.android.network.b() {
                                                @Override
                                                public void a(com.cr_wd.android.network.e response) {
                                                    //handle fragment lifecycle accidents while network request
                                                    if ( getActivity() == null || getActivity().isFinishing() ) {
                                                        DebugLogger.logDebug(LOG_TAG, "deleteVideo isFinishing");
                                                        return;
                                                    }
                                                    try {
                                                        JSONObject rs = new JSONObject(response.a());
                                                        int code = rs.getInt("code");
                                                        // Only code 0 counts as success; any other code, a
                                                        // failed request or an unparsable reply leaves the
                                                        // list as it is.
                                                        if(code == 0){
                                                            noPublishVideos.remove(item);
                                                            CommonUtils.showToast(getActivity(), getString(R.string.csrec_delete_video_success));
                                                            // Rows are rebound, and headers are invalidated so
                                                            // the no-publish count shown matches the smaller
                                                            // list.
                                                            adapter.notifyDataSetChanged();
                                                            if(headersDecoration != null){
                                                                headersDecoration.invalidateHeaders();
                                                            }
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                }

                                                @Override
                                                public void b(com.cr_wd.android.network.e response) {
                                                }
                                            });
                                        }
                                    });
                                }else{
                                    CommonUtils.showToast(getActivity(), getString(R.string.csrec_s_no_available_network));
                                }
                                // The dialog closes as soon as the request is sent, without
                                // waiting for its result; the outcome appears only as a toast and
                                // the list update.
                                dialog.dismissAllowingStateLoss();
                            }
                        });
                        dialog.show(getFragmentManager(), "");
                    }
                });
			}else if(holder instanceof LoadingViewHolder){
			}
		}

		@Override
		public int getItemCount() {
            // A trailing loading row is added only while some but not all approved videos are
            // loaded: 2 no-publish, 20 loaded and totalCount 45 give 23; with 45 loaded, or none,
            // no row is added.
            if(publishedVideos.size() > 0 && publishedVideos.size() < totalCount){
                return publishedVideos.size() + noPublishVideos.size() + 1;
            }else {
                return publishedVideos.size() + noPublishVideos.size();
            }
		}

        @Override
        public int getItemViewType(int position) {
            // Example with 2 no-publish and 20 approved: positions 0-1 are no-publish, 2-21
            // approved and 22 the loading row, which exists only when getItemCount added it.
            return position < noPublishVideos.size() ? typeNoPublish : (position == noPublishVideos.size()+publishedVideos.size() ? typeLoading : typePublished);
        }

        @Override
        public Paint getDividerPaint(int position, RecyclerView recyclerView) {
            // A new Paint on each call, built from the divider colour and height resources.
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.FILL);
            p.setColor(getResources().getColor(R.color.csrec_division_bg_title));
            p.setStrokeWidth(getResources().getDimension(R.dimen.csrec_divider_height));
            return p;
        }

        @Override
        public boolean isLastItem(int position, RecyclerView recyclerView) {
            // Marks the last no-publish row, position size-1, as the last item for the divider
            // decoration; with an empty no-publish list this is -1 and matches no position.
            return position == noPublishVideos.size() - 1;
        }
    }

    // 审核未通过
    private NoPublishResponseHandler noPublishListener = new NoPublishResponseHandler();

    /**
     * Handles the NO_PASS list response. Each success clears and rebuilds the list, so entries
     * from an earlier response are never kept, and the response's count and breakpoint are copied
     * into every item.
     */
    private class NoPublishResponseHandler extends com.cr_wd.android.network.b {
        @Override
        public void a(com.cr_wd.android.network.e response) {
            Activity activity = getActivity();
            // Returning here also keeps the handler away from the lists that onDetach has nulled.
            if ( activity == null || activity.isFinishing() ) {
                DebugLogger.logDebug(LOG_TAG, "getNoPubVideoListHandler isFinishing");
                return;
            }

            try {
                JSONObject rs = new JSONObject(response.a());
                int code = rs.getInt("code");
                if(code == 0){
                    // Cleared before parsing, so a reply that fails partway leaves only the items
                    // read before the error.
                    noPublishVideos.clear();
                    JSONObject data = rs.getJSONObject("data");
                    JSONArray videoArray = data.getJSONArray("items");
                    int len = videoArray.length();
                    for (int i = 0 ; i < len; i++) {
                        AlrPubVideoInfo item = new AlrPubVideoInfo(videoArray.getJSONObject(i));
                        item.mVideoCount = data.getInt("count");
                        item.mBreakpoint = data.getString("breakpoint");
                        noPublishVideos.add(item);
                        DebugLogger.logInfo(LOG_TAG, " upload success !" + item.toString());
                    }
                    adapter.notifyDataSetChanged();
                }
            }catch (Exception e){
            }

            // Runs even when parsing threw, so the host state always follows the current adapter
            // count.
            updateEmptyState();
        }

        @Override
        public void b(com.cr_wd.android.network.e response) {

        }
    }

    // 审核通过
    private com.cr_wd.android.network.b publishedListener = new com.cr_wd.android.network.b() {
        // Handles every approved-list response, first pages and loadMore pages alike; refreshing
        // decides whether the page replaces or extends the list.
        @Override
        public void a(com.cr_wd.android.network.e response) {
            //handle fragment lifecycle accidents while network request
            Activity activity = getActivity();
            if ( activity == null || activity.isFinishing() ) {
                DebugLogger.logDebug(LOG_TAG, "getVideoListHandler isFinishing");
                return;
            }
            try {
                JSONObject rs = new JSONObject(response.a());
                int code = rs.getInt("code");
                if(code == 0){
                    if(refreshing){
                        publishedVideos.clear();
                    }
                    // Taken after any clear, so it is 0 for a refresh and the earlier item count
                    // for a further page.
                    int oldSize = publishedVideos.size();
                    JSONObject data = rs.getJSONObject("data");
                    JSONArray videoArray = data.getJSONArray("items");
                    // Each response replaces totalCount and breakpoint; they drive the loading row
                    // and the next loadMore.
                    totalCount = data.getInt("count");
                    breakpoint = data.getString("breakpoint");
                    int len = videoArray.length();
                    for (int i = 0 ; i < len; i++) {
                        AlrPubVideoInfo item = new AlrPubVideoInfo(videoArray.getJSONObject(i));
                        item.mVideoCount = totalCount;
                        item.mBreakpoint = breakpoint;
                        // Status is set to ALREADY_PASS whatever value the item JSON held.
                        item.mStatus = AlrPubVideoInfo.ALREADY_PASS;
                        publishedVideos.add(item);
                        DebugLogger.logInfo(LOG_TAG, " upload success !" + item.toString());
                    }
                    // An appended page replaces the loading row after the published rows already
                    // shown. For example, 2 no-publish and 20 old entries with 20 new ones remove
                    // the loading row at 22, then insert 20 rows at 22, and a new loading row when
                    // more pages remain.
                    if (oldSize > 0 && oldSize < publishedVideos.size()) {
                        adapter.notifyItemRemoved(oldSize + noPublishVideos.size());
                        adapter.notifyItemRangeInserted(oldSize + noPublishVideos.size(), adapter.getItemCount() - oldSize - noPublishVideos.size());
                    }else {
                        // A first page, a refresh or a page with no new items falls back to
                        // rebinding every row.
                        adapter.notifyDataSetChanged();
                    }
                }else {
                    // A non-zero code shows the server's message text as a toast.
                    String message = rs.getString("message");
                    CommonUtils.showToast(getActivity(), message);
                }
            }catch (Exception e){
            }

            // Reset whether or not parsing succeeded, so a bad page does not block later load-more
            // attempts.
            loadingMore = false;

            // The header closes as soon as the approved page of a refresh arrives, whether or not
            // the no-publish response has come yet.
            if(refreshing){
                stopRefresh();
                refreshing = false;
            }
            updateEmptyState();
        }

        @Override
        public void b(com.cr_wd.android.network.e response) {
            // Same resets as a success, so the list can be pulled or scrolled again, followed by
            // an error toast.
            loadingMore = false;

            if(refreshing){
                stopRefresh();
                refreshing = false;
            }

            updateEmptyState();
            CommonUtils.showToast(getActivity(), getString(R.string.csrec_get_data_failed));
        }
    };

}
