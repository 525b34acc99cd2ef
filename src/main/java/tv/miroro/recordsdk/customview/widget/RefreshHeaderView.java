/*
 * Header for the cube pull-to-refresh frame, which calls the PtrUIHandler methods as a pull goes
 * through its states: reset, prepare, begin refresh, complete. Each callback sets the spinner's
 * visibility and picks one of the library's strings for the label. During a pull,
 * onUIPositionChange rewrites the label only while the header crosses the frame's refresh offset.
 */
package tv.miroro.recordsdk.customview.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.R;
import in.srain.cube.views.ptr.indicator.PtrIndicator;
import tv.miroro.recordsdk.utils.CommonUtils;

/**
 * Pull-to-refresh header: a spinner while refreshing and a line telling the state of the pull.
 */
public class RefreshHeaderView extends LinearLayout implements PtrUIHandler {
    private ProgressBar progressBar;
    private TextView titleText;

    public RefreshHeaderView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(CommonUtils.dpToPx(60, getResources()));

        // A small spinner, hidden until a refresh begins.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(GONE);
        LayoutParams progressParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParams.rightMargin = CommonUtils.dpToPx(10, getResources());
        addView(progressBar, progressParams);

        titleText = new TextView(context);
        titleText.setTextColor(Color.parseColor("#666666"));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(titleText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void showPullDown(PtrFrameLayout frame) {
        // In pull-to-refresh mode the refresh starts as soon as the offset is passed, so the label
        // says to pull down to refresh; otherwise it only says to pull down.
        titleText.setText(frame.isPullToRefresh() ? R.string.cube_ptr_pull_down_to_refresh : R.string.cube_ptr_pull_down);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        // Clearing the text leaves an empty header until the next pull prepares it.
        titleText.setText(null);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        showPullDown(frame);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
        titleText.setText(R.string.cube_ptr_refreshing);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        titleText.setText(R.string.cube_ptr_refresh_complete);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator indicator) {
        // Only the crossing of the refresh line while still pulling changes the text.
        if (!isUnderTouch || status != PtrFrameLayout.PTR_STATUS_PREPARE) {
            return;
        }
        int offsetToRefresh = frame.getOffsetToRefresh();
        int current = indicator.getCurrentPosY();
        int last = indicator.getLastPosY();
        // Example: with a refresh offset of 120, going from 125 to 115 is moving back above the
        // line, so the pull-down text returns; a position exactly at 120 matches neither branch.
        if (current < offsetToRefresh && last >= offsetToRefresh) {
            showPullDown(frame);
        } else if (current > offsetToRefresh && last <= offsetToRefresh) {
            // In pull-to-refresh mode no release is needed, so the text is left as it is.
            if (!frame.isPullToRefresh()) {
                titleText.setText(R.string.cube_ptr_release_to_refresh);
            }
        }
    }
}
