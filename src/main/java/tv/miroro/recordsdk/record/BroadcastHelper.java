package tv.miroro.recordsdk.record;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import tv.miroro.recordsdk.SdkBootstrap;

/**
 * App-wide broadcasts between the SDK's parts. They stay inside this app: sent to its own package,
 * received without being exported, so the app's own sendBroadcast reaches the same receivers.
 */
public final class BroadcastHelper {

    public static void sendBroadcast(Intent intent) {
        intent.setPackage(SdkBootstrap.app.getPackageName());
        SdkBootstrap.app.sendBroadcast(intent);
    }

    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            SdkBootstrap.app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            SdkBootstrap.app.registerReceiver(receiver, filter);
        }
    }

    public static void register(BroadcastReceiver receiver, IntentFilter filter) {
        registerReceiver(receiver, filter);
    }

    public static void unregisterReceiver(BroadcastReceiver receiver) {
        SdkBootstrap.app.unregisterReceiver(receiver);
    }

    public static void unregister(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }
}
