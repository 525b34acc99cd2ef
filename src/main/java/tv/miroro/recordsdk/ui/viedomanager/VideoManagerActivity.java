/*
 * Shows the user's recorded videos on two swipeable pages, uploaded and not yet uploaded, and lets
 * them pick a new video to upload. The tab buttons and the pager each listen to the other so that
 * a tap or a swipe keeps both on the same page. Picking a video goes through the chooser in the
 * base class, then through a dialog for title, game and description, and ends in an insert request
 * to UploadService. The loading, empty and content states are switched through the
 * VideoManagerCallback methods.
 */
package tv.miroro.recordsdk.ui.viedomanager;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.UploadService;
import tv.miroro.recordsdk.datastruct.NoPubVideoInfo;
import tv.miroro.recordsdk.ui.UploadVideoInfoDialog;
import tv.miroro.recordsdk.ui.base.BaseScanVideoActivity;
import tv.miroro.recordsdk.utils.CommonUtils;

/**
 * 视频管理Activity
 */
public class VideoManagerActivity extends BaseScanVideoActivity implements VideoManagerCallback {
    /** 加载View */
    private View emptyLayout;
    /** 加载动画 */
    private ImageView loadingImage;
    /** 加载说明 */
    private TextView emptyText;
    /** 空显示图片 */
    private ImageView emptyImage;
    /** 页面切换 */
    private RadioButton alreadyUploadBtn;
    private RadioButton noUploadBtn;
    /**
     * Page positions must match the order the fragments are added in initViews: 0 is
     * AlrPubVideoFragment and 1 is NoPublishVideoFragment.
     */
    private final int alreadyUploadIndex = 0;
    private final int noUploadIndex = 1;
    /** 切换页面视图 */
    private ViewPager videoPager = null;
    /** 视频管理滑动页面集合 */
    private ArrayList<Fragment> fragments = null;
    private RadioGroup tabGroup = null;
    /** 视频信息展示对话框 */
    private UploadVideoInfoDialog uploadDialog = null;

    private VideoPagerAdapter pagerAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.csrec_activity_video_manager_layout);
        initViews();
        // Starts UploadService with a plain intent, with no action or extras, as soon as the
        // screen is created.
        startService(new Intent(this, UploadService.class));
    }

    /**
     * 初始化界面.
     */
    private void initViews() {
        emptyLayout = findViewById(R.id.csrec_rl_empty);
        loadingImage = (ImageView) findViewById(R.id.csrec_iv_loading);
        emptyImage = (ImageView) findViewById(R.id.csrec_iv_empty);
        emptyText = (TextView) findViewById(R.id.csrec_tv_empty);
        videoPager = (ViewPager) findViewById(R.id.csrec_video_info_page);
        findViewById(R.id.csrec_upload_video_btn).setOnClickListener(clickListener);
        findViewById(R.id.csrec_back_btn).setOnClickListener(clickListener);
        tabGroup = (RadioGroup) findViewById(R.id.csrec_upload_status_tab);
        alreadyUploadBtn = (RadioButton) findViewById(R.id.csrec_already_upload_btn);
        noUploadBtn = (RadioButton) findViewById(R.id.csrec_no_upload_btn);
        // Checking a tab moves the pager, and the page listener checks the matching tab in turn;
        // the two stop feeding each other once tab and page already agree.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.csrec_already_upload_btn) {
                    videoPager.setCurrentItem(alreadyUploadIndex, true);
                } else if (checkedId == R.id.csrec_no_upload_btn) {
                    videoPager.setCurrentItem(noUploadIndex, true);
                }
            }
        });
        fragments = new ArrayList<Fragment>();
        fragments.add(AlrPubVideoFragment.newInstance());
        fragments.add(NoPublishVideoFragment.newInstance());
        // The adapter holds the same list, so the positions in this list are the page positions.
        pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager(), fragments);
        videoPager.setAdapter(pagerAdapter);
        videoPager.setOnPageChangeListener(pageChangeListener);
        // Checking the first tab goes through the listener above and calls setCurrentItem(0), so
        // the screen opens on the uploaded page.
        alreadyUploadBtn.setChecked(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onVideoSelected(final NoPubVideoInfo info) {
        // The listener is set after show(), which is still before the user can submit anything in
        // the dialog.
        uploadDialog = UploadVideoInfoDialog.newInstance(info);
        uploadDialog.show(getSupportFragmentManager(), "");
        uploadDialog.setListener(new UploadVideoInfoDialog.OnUploadInfoListener() {
            @Override
            public void onUploadInfo(String title, String game, String desc) {
                // The user's input is written into the chosen video's info object before it is put
                // in the intent, so the service receives the edited values.
                info.mVideoCategory = game;
                info.mVideoDesc = desc;
                info.mVideoTitle = title;
                Intent intent = new Intent(VideoManagerActivity.this, UploadService.class);
                intent.putExtra("com.kascend.miroro.lu.params.upload_video", info);
                // The action tells UploadService to insert a new upload; the info object travels
                // as the extra on this intent.
                intent.setAction("com.kascend.miroro.lu.action.upload_insert");
                startService(intent);
                // Switches to the not-uploaded page so the user sees the video they have just
                // queued.
                noUploadBtn.setChecked(true);
            }
        });
    }

    @Override
    protected void onChooserError(int errorCode) {
        // Each chooser error code maps to its own toast; a cancelled chooser shows nothing.
        if (errorCode == errorNoVideo) {
            CommonUtils.showToast(VideoManagerActivity.this, getString(R.string.
                    csrec_str_video_not_found));
        } else if (errorCode == 3) {
            CommonUtils.showToast(VideoManagerActivity.this, getString(R.string.
                    csrec_already_added));
        } else if (errorCode == RESULT_CANCELED) {

        } else if (errorCode == errorUnsupportedFormat) {
            CommonUtils.showToast(VideoManagerActivity.this, getString(R.string.
                    csrec_str_choose_video_not_support));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.csrec_back_btn) {
                finish();
            } else if (id == R.id.csrec_upload_video_btn) {
                launchVideoChooser();
            }
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            if (position == alreadyUploadIndex) {
                alreadyUploadBtn.setChecked(true);
            } else if (position == noUploadIndex) {
                noUploadBtn.setChecked(true);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    public void onVisible() {
        // Loading state: the empty layout is shown with the spinner and a loading text, and the
        // empty image is hidden.
        setViewVisibility(emptyLayout, View.VISIBLE);
        setViewVisibility(loadingImage, View.VISIBLE);
        setViewVisibility(emptyText, View.VISIBLE);
        setViewVisibility(emptyImage, View.GONE);
        // The image's drawable must be an AnimationDrawable, or this cast throws.
        if (loadingImage != null) {
            ((AnimationDrawable) loadingImage.getDrawable()).start();
        }
        if (emptyText != null) {
            emptyText.setText(getString(R.string.csrec_loading));
        }
    }

    @Override
    public void showContent() {
        // Hides the whole overlay and stops the spinner so the pages underneath can be seen.
        setViewVisibility(emptyLayout, View.GONE);
        setViewVisibility(loadingImage, View.GONE);
        setViewVisibility(emptyText, View.GONE);
        setViewVisibility(emptyImage, View.GONE);
        if (loadingImage != null) {
            ((AnimationDrawable) loadingImage.getDrawable()).stop();
        }
    }

    @Override
    public void showEmpty() {
        // Empty state: the overlay stays up with only the empty image; the spinner is stopped and
        // the text is hidden.
        setViewVisibility(emptyLayout, View.VISIBLE);
        setViewVisibility(loadingImage, View.GONE);
        setViewVisibility(emptyText, View.GONE);
        setViewVisibility(emptyImage, View.VISIBLE);
        if (loadingImage != null) {
            ((AnimationDrawable) loadingImage.getDrawable()).stop();
        }
    }

    /**
     * Skips null views, so the state methods do not fail when a view is missing from the layout.
     */
    private void setViewVisibility(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }

    private class VideoPagerAdapter extends FragmentStatePagerAdapter {

        private final ArrayList<Fragment> fragments;

        public VideoPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        /**
         * Because nothing is removed here, the fragments created for the two pages are kept.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // 页面不销毁，保留已创建的Fragment
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance already built in initViews, not a new fragment, so each page
            // keeps its own fragment.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }
    }
}
