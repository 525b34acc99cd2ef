package tv.miroro.playsdklib.constants;

/**
 * The goods CSConfigCallback.startPay is asked to pay for.
 */
public class CSGoodsInfo {
}
