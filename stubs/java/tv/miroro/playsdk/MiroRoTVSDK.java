// Stand-in for the live-video player SDK: asks the app for its viewer and shows a plain room-list dialog naming the game user and that viewer.
package tv.miroro.playsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import tv.miroro.playsdklib.constants.CSAppUserInfo;
import tv.miroro.playsdklib.constants.CSGlobalConfig;

public class MiroRoTVSDK {

    private static MiroRoTVSDK instance;

    /** What initialize was given, null before it. */
    public volatile Context context;
    public volatile CSGlobalConfig config;
    /** The game user and the viewer of the last room list, and the dialog showing it. */
    public volatile String lastGameUid;
    public volatile CSAppUserInfo lastViewer;
    public volatile Dialog lastDialog;

    public static synchronized MiroRoTVSDK instance() {
        if (instance == null) {
            instance = new MiroRoTVSDK();
        }
        return instance;
    }

    public void initialize(Context context, CSGlobalConfig config) {
        this.context = context;
        this.config = config;
    }

    public void getOnlineRoomListWithUI(final Activity activity, final String gameUid) {
        if (config == null) {
            throw new IllegalStateException("initialize first");
        }
        final CSAppUserInfo viewer = config.mCallback.getUserInfo(activity);
        lastGameUid = gameUid;
        lastViewer = viewer;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView text = new TextView(activity);
                text.setPadding(32, 32, 32, 32);
                text.setText("Game user: " + gameUid + "\nViewer: " + (viewer == null ? null : viewer.mUserID));
                Dialog dialog = new Dialog(activity);
                dialog.setTitle("Online rooms");
                dialog.setContentView(text);
                dialog.show();
                lastDialog = dialog;
            }
        });
    }
}
