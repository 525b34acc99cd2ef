package tv.miroro.playsdklib.constants;

/**
 * Where CSConfigCallback.startPay reports its outcome.
 */
public interface CSPayCallback {
}
