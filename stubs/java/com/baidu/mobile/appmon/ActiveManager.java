// Stand-in for Baidu's app activation reporter: records each activation it is told.
package com.baidu.mobile.appmon;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActiveManager {

    /** Each activation as "sendActive|<package name>". */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void sendActive(Context context) {
        calls.add("sendActive|" + context.getPackageName());
    }
}
