/*
 * Declares the hooks a host app implements for user info, sharing, starting a payment, reporting
 * gift results and querying account balance.
 */
package tv.miroro.playsdklib.constants;

import android.content.Context;

public interface CSConfigCallback {

    CSAppUserInfo getUserInfo(Context context);

    void onShare(CSShareInfo shareInfo);

    void startPay(CSGoodsInfo goodsInfo, CSPayCallback payCallback);

    void notifyGiftResult(int code, String message, int giftCount);

    CPAccountBalance queryAccountBalance();
}
