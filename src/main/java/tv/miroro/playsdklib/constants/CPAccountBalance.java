package tv.miroro.playsdklib.constants;

/**
 * The app's account balance, as CSConfigCallback.queryAccountBalance answers it.
 */
public class CPAccountBalance {
}
