// Stand-in for the WeChat SDK's factory: its API sees WeChat as installed when the package com.tencent.mm is, and keeps each request.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context, appId);
    }

    public static class StandInApi implements IWXAPI {
        private final Context context;
        public final String appId;
        /** The app id last registered, null until registerApp. */
        public volatile String registeredAppId;
        /** Every request sent while WeChat was installed, in order. */
        public final List<SendMessageToWX.Req> requests =
                Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

        StandInApi(Context context, String appId) {
            this.context = context.getApplicationContext();
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            registeredAppId = appId;
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(SendMessageToWX.Req req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            requests.add(req);
            return true;
        }
    }
}
