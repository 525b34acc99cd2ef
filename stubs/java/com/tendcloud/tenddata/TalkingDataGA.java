// Stand-in for TalkingData's game analytics: records what it is told and the platform type set.
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TalkingDataGA {

    public static int sPlatformType;

    /** Each call as "init|<app id>|<channel>|<platform type>", "onResume|<activity class>", "onPause|<activity class>". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String appId, String channel) {
        calls.add("init|" + appId + "|" + channel + "|" + sPlatformType);
    }

    public static void onResume(Activity activity) {
        calls.add("onResume|" + activity.getClass().getName());
    }

    public static void onPause(Activity activity) {
        calls.add("onPause|" + activity.getClass().getName());
    }
}
