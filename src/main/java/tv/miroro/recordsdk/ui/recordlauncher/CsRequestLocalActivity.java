/*
 * Runs a session that records the screen to a file. On creation it reads the optional GameUserInfo
 * extra, sets the upload user folder from its uid and binds RecordToFileService. Once bound to a
 * service that is not recording, prepareRecording gets screen-capture consent on Lollipop and
 * later. It then sends the prepare action with a loading dialog shown. Later steps arrive through
 * onNewIntent as action strings: start, stop, stop finished, show home and back to recording.
 * These tell the service what to do, move the task to the back or open VideoEditActivity.
 */
package tv.miroro.recordsdk.ui.recordlauncher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.UploadService;
import tv.miroro.recordsdk.datastruct.GameUserInfo;
import tv.miroro.recordsdk.record.RecordToFileService;
import tv.miroro.recordsdk.record.ScreenRecorder;
import tv.miroro.recordsdk.ui.base.BaseDialogActivity;
import tv.miroro.recordsdk.utils.FloatDialog;
import tv.miroro.recordsdk.utils.ScreenCaptureManager;
import tv.miroro.recordsdk.utils.SystemUtils;

public class CsRequestLocalActivity extends BaseDialogActivity {

    private GameUserInfo gameInfo;
    private ServiceConnection serviceConnection;

    private RecordToFileService recordService;

    private final int captureRequestCode = 17;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameInfo = (GameUserInfo) getIntent().getSerializableExtra("gameInfo");
        if (gameInfo != null) {
            // The folder is "sdk_" plus the uid, so uid 1001 gives "sdk_1001". Because the field
            // is static, the value applies across the whole process.
            UploadService.defaultUserFolder = "sdk_" + gameInfo.mGameUid;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder is cast to the service's LocalBinder, so the service must be in this
                // process. Recording is prepared only when the service is idle, so reopening this
                // screen during a session does not restart it.
                recordService = ((RecordToFileService.LocalBinder) iBinder).getService();
                if (!recordService.isRecording()) {
                    prepareRecording();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                recordService = null;
            }
        };
        Intent intent = new Intent(this, RecordToFileService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String action = intent.getAction();
            // Start is checked separately from the else-if chain below. It clears the preparing
            // dialog, tells the service to start, and sends the whole task to the background.
            if ("com.kascend.miroro.lu.action.start_record".equals(action)) {
                dismissDialog();
                Intent service = new Intent(this, RecordToFileService.class);
                service.setAction("com.kascend.miroro.lu.action.start_record");
                startService(service);
                moveTaskToBack(true);
            }
            if ("com.kascend.miroro.lu.action.back_to_stop_recording".equals(action)) {
                // The dialog stays up until the stop-finished action arrives and dismisses it.
                showDialog(getString(R.string.csrec_str_creating_video));
                stopRecording();
            } else if ("com.kascend.miroro.lu.action.stop_recording_finished".equals(action)) {
                dismissDialog();
                // The intent's data Uri is handed to VideoEditActivity, and then this screen
                // finishes.
                openVideoEditor(intent.getData());
                finish();
            } else if ("com.kascend.miroro.lu.action.show_record_home".equals(action)) {
                dismissDialog();
                finish();
            } else if ("com.kascend.miroro.lu.action.back_to_recording".equals(action)) {
                // Goes back to the game, as the start action does, while recording goes on.
                dismissDialog();
                moveTaskToBack(true);
            }
        }
    }

    public static void start(Activity context, GameUserInfo gameInfo) {
        Intent intent = new Intent(context, CsRequestLocalActivity.class);
        // Passed as a Serializable extra and read back in onCreate.
        intent.putExtra("gameInfo", gameInfo);
        context.startActivity(intent);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean requestScreenCapture() {
        // If a projection is already held, it returns true so recording can start at once.
        // Otherwise it launches the system consent screen and returns false, and the flow
        // continues in onActivityResult with code 17.
        if (!ScreenCaptureManager.getInstance().hasProjection()) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent intent = mediaProjectionManager.createScreenCaptureIntent();
            try {
                startActivityForResult(intent, captureRequestCode);
            } catch (Exception e) {
                // If the consent screen cannot be launched, a message is shown and the activity
                // closes.
                FloatDialog.show(this, getString(R.string.csrec_rom_do_not_support));
                finish();
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == captureRequestCode) {
            // The consent data is handed to ScreenCaptureManager, and then prepareRecording runs
            // again. A refusal finishes the activity.
            if (resultCode == Activity.RESULT_OK) {
                ScreenCaptureManager.getInstance().setProjectionResult(getApplicationContext(), data);
                prepareRecording();
            } else {
                finish();
            }
        }
    }

    public void prepareRecording() {
        // Before Lollipop there is no consent step here, so recording starts directly.
        if (SystemUtils.isLollipopOrLater()) {
            if (requestScreenCapture()) {
                startRecording();
            }
        } else {
            startRecording();
        }
    }

    private void startRecording() {
        ScreenRecorder.saveToFile = true;
        // The preparing dialog stays until the start action's onNewIntent dismisses it.
        showDialog(getString(R.string.csrec_str_prepare_record));
        Intent service = new Intent(this, RecordToFileService.class);
        service.setAction("com.kascend.miroro.lu.action.prepare_record");
        startService(service);
    }

    public void stopRecording() {
        Intent service = new Intent(this, RecordToFileService.class);
        // This only sends the stop action. The caller's dialog is cleared when the finished action
        // comes back through onNewIntent.
        service.setAction("com.kascend.miroro.lu.action.stop_record");
        startService(service);
    }

    public void openVideoEditor(Uri fileUri) {
        Intent intent = new Intent(this, VideoEditActivity.class);
        intent.setAction("com.kascend.miroro.lu.action.record_to_video_edit");
        intent.setData(fileUri);
        startActivity(intent);
    }
}
