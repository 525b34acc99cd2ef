// Stand-in for Baidu's statistics service: records each event it is told.
package com.baidu.mobstat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatService {

    /** Each event as "onEvent|<eventId>|<label>". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void onEvent(Context context, String eventId, String label) {
        calls.add("onEvent|" + eventId + "|" + label);
    }
}
