// Stand-in for the platform's statistics service: records each report it is told.
package com.zenranex.stat;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LJStatistics {

    private static LJStatistics instance;

    /**
     * Each call as "init|<game id>|<channel>|<app key>", "onResume|<context class>",
     * "onRegister|<platform id>|<role id>|<role name>|<server id>", "onLogin|..." alike.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static synchronized LJStatistics getInstance() {
        if (instance == null) {
            instance = new LJStatistics();
        }
        return instance;
    }

    public void init(Context context, String gameId, String channel, String appKey) {
        calls.add("init|" + gameId + "|" + channel + "|" + appKey);
    }

    public void onResume(Context context) {
        calls.add("onResume|" + context.getClass().getName());
    }

    public void onRegister(Context context, String platformId, String roleId, String roleName, String serverId) {
        calls.add("onRegister|" + platformId + "|" + roleId + "|" + roleName + "|" + serverId);
    }

    public void onLogin(Context context, String platformId, String roleId, String roleName, String serverId) {
        calls.add("onLogin|" + platformId + "|" + roleId + "|" + roleName + "|" + serverId);
    }
}
