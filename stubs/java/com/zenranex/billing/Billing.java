// Stand-in for the channel's billing (payment) service that ZenranexSDK pays its orders through.
package com.zenranex.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Billing {
    /** Each order id it was asked to pay, in order. */
    public static final List<String> orders = Collections.synchronizedList(new ArrayList<String>());

    private static volatile boolean paid = false;

    /**
     * Asks the payment of order; answers whether it is paid (never, unless a test set it so).
     */
    public static boolean pay(Context ctx, String order) {
        orders.add(order);
        return paid;
    }

    /** For tests alone: nothing in the app calls it. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
    }
}
