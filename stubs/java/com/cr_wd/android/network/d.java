// Stand-in for the HTTP library's request parameters: string values by name, null values skipped.
package com.cr_wd.android.network;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class d {

    private final ConcurrentMap<String, String> params = new ConcurrentHashMap<String, String>();

    public void a(String key, String value) {
        if (key != null && value != null) {
            params.put(key, value);
        }
    }

    public void a(String key, int value) {
        a(key, String.valueOf(value));
    }

    public void a(String key, long value) {
        a(key, String.valueOf(value));
    }

    public void a(String key, boolean value) {
        a(key, String.valueOf(value));
    }

    public ConcurrentMap<String, String> a() {
        return params;
    }
}
