/*
 * Main game activity that connects outside SDKs to its lifecycle. onCreate registers the activity
 * with GameSDK and starts statistics, the two TalkingData trackers, InMobi and the Baidu active
 * report. It then sets up the MiroRo recorder and, last, the MiroRo TV player, whose callback
 * takes the user id from GameSDK. Each lifecycle override calls super first and then forwards the
 * event to GameSDK; pause, resume and activity results also go to the SDKs that need them.
 */
package com.zenranex.tcg;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.baidu.mobile.appmon.ActiveManager;
import com.inmobi.commons.InMobi;
import com.zenranex.comm.MyActivity;
import com.zenranex.sdk.GameSDK;
import com.zenranex.stat.LJStatistics;
import com.tendcloud.appcpa.TalkingDataAppCpa;
import com.tendcloud.tenddata.TalkingDataGA;

import tv.miroro.playsdk.MiroRoTVSDK;
import tv.miroro.playsdklib.constants.CPAccountBalance;
import tv.miroro.playsdklib.constants.CSAppUserInfo;
import tv.miroro.playsdklib.constants.CSConfigCallback;
import tv.miroro.playsdklib.constants.CSGlobalConfig;
import tv.miroro.playsdklib.constants.CSGoodsInfo;
import tv.miroro.playsdklib.constants.CSPayCallback;
import tv.miroro.playsdklib.constants.CSShareInfo;
import tv.miroro.recordsdk.MiroRoRecConfig;
import tv.miroro.recordsdk.MiroRoRecord;

public class TCG extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GameSDK.setCurrentActivity(this);

        // Game and channel ids both come from GameSDK, and the same channel id is passed again to
        // both TalkingData inits below.
        LJStatistics.getInstance().init(this, GameSDK.getGameID(), GameSDK.getChannelID(),
                "YOUR_LJSTATISTICS_APP_KEY");

        TalkingDataGA.sPlatformType = 1;
        TalkingDataGA.init(getApplicationContext(), getString(R.string.tdga_id), GameSDK.getChannelID());

        TalkingDataAppCpa.init(getApplicationContext(), getString(R.string.tdad_id), GameSDK.getChannelID());

        InMobi.initialize(this, "YOUR_INMOBI_APP_ID");

        ActiveManager.sendActive(getApplicationContext());

        // CSTV init
        Log.d("CSTV", "CSTV init Begin");
        // Recorder settings turn sharing, audio share and debug off and the default UI on; the
        // config is built once and given to MiroRoRecord with the Application rather than the
        // activity.
        MiroRoRecConfig cConfig = new MiroRoRecConfig.Builder().configAppKey("YOUR_MIRORO_APP_KEY")
                .configAppSecret("YOUR_MIRORO_APP_SECRET").configEnableShare(false).configAudioShare(false)
                .configDefaultUI(true).configDebug(false).build();

        MiroRoRecord.instance().initialize(this.getApplication(), cConfig);
        Log.d("CSTV", "CSTV init End");

        // The player SDK asks this callback for the current user each time it calls getUserInfo.
        CSGlobalConfig configPlay =
                new CSGlobalConfig(new CSConfigCallback() {
                    @Override
                    public CSAppUserInfo getUserInfo(Context context) {
                        String strUid = GameSDK.cstvGetUserInfoStrCallBack();
                        Log.d("CSTV", "CSTV strUid " + strUid);
                        CSAppUserInfo mUserInfo = new CSAppUserInfo();
                        // The GameSDK string fills both the user ID and the token, and the extra
                        // data is an empty string.
                        mUserInfo.mUserID = strUid;
                        mUserInfo.mUserToken = strUid;
                        mUserInfo.mExtraData = "";
                        return mUserInfo;
                    }

                    @Override
                    public void startPay(CSGoodsInfo goods, CSPayCallback cb) {

                    }

                    @Override
                    public CPAccountBalance queryAccountBalance() {
                        return null;
                    }

                    @Override
                    public void notifyGiftResult(int resultCode, String goodsID, int num) {
                    }

                    @Override
                    public void onShare(CSShareInfo shareInfo) {
                    }
                });
        // The player config repeats the recorder's key, secret and debug setting, and holds this
        // activity as its context.
        configPlay.mContext = this;
        configPlay.mAppkey = "YOUR_MIRORO_APP_KEY";
        configPlay.mAppSecret = "YOUR_MIRORO_APP_SECRET";
        configPlay.mDebug = false;

        // Gift, in-game currency, search and share are switched off for the player; only screen
        // rotation is on.
        configPlay.setOption("gift", false);
        configPlay.setOption("cp_currency", false);
        configPlay.setOption("search", false);
        configPlay.setOption("player_screen_rotation", true);
        configPlay.setOption("share", false);

        // The player starts after the recorder and gets the activity, while the recorder got the
        // Application.
        MiroRoTVSDK.instance().initialize(this, configPlay);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data
    ) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result goes to GameSDK first and then to the recorder, so both see the same request
        // code.
        GameSDK.onActivityResult(requestCode, resultCode, data);
        MiroRoRecord.instance().onActivityForResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        GameSDK.onNewIntent(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        GameSDK.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GameSDK.onPause();
        // TalkingDataGA is paused here and resumed in onResume with the same activity, so its
        // sessions follow this screen.
        TalkingDataGA.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GameSDK.onResume();
        LJStatistics.getInstance().onResume(this);

        TalkingDataGA.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GameSDK.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        GameSDK.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        GameSDK.onRestart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        GameSDK.onDestroy();
    }

}
