package tv.miroro.playsdklib.constants;

/**
 * What CSConfigCallback.onShare is asked to share.
 */
public class CSShareInfo {
}
