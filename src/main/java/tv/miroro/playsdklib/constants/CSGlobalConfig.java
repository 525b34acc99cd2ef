package tv.miroro.playsdklib.constants;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The play SDK's settings, handed to its initialize: the app's callback, the app key and secret,
 * and on/off options by name.
 */
public class CSGlobalConfig {

    public final CSConfigCallback mCallback;
    public final Map<String, Boolean> mOptions = new HashMap<String, Boolean>();
    public Context mContext;
    public String mAppkey;
    public String mAppSecret;
    public boolean mDebug;

    public CSGlobalConfig(CSConfigCallback callback) {
        mCallback = callback;
    }

    public void setOption(String name, boolean enabled) {
        mOptions.put(name, enabled);
    }
}
