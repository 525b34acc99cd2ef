// Stand-in for the InMobi ad SDK's entry: records each initialization it is told.
package com.inmobi.commons;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InMobi {

    /** Each call as "initialize|<app id>". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void initialize(Context context, String appId) {
        calls.add("initialize|" + appId);
    }
}
