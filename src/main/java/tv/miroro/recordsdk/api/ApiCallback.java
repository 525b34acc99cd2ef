/*
 * Callback contract: subclasses receive either a typed result or an error code and message.
 */
package tv.miroro.recordsdk.api;

public abstract class ApiCallback<T>{
    private com.cr_wd.android.network.b listener = null;

    public abstract void onSuccess(T data);
    public abstract void onFailure(int errorCode, String message);
}
