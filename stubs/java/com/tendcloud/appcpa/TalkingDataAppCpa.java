// Stand-in for TalkingData's ad tracking: records each initialization it is told.
package com.tendcloud.appcpa;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TalkingDataAppCpa {

    /** Each call as "init|<app id>|<channel>". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void init(Context context, String appId, String channel) {
        calls.add("init|" + appId + "|" + channel);
    }
}
