// Stand-in for QuickSDK's Payment, the billing service: every payment stays unpaid unless a test
// itself calls setPaid.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.util.UUID;

public class Payment {
    private static final Payment INSTANCE = new Payment();

    private boolean paid;

    public static Payment getInstance() { return INSTANCE; }

    /** For a test's own call only. */
    public void setPaid(boolean value) { paid = value; }

    /**
     * Answers at once by a main-thread post with no payment screen, unlike QuickSDK's checkout.
     */
    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        boolean answerPaid = paid;
        QuickSDK.post(() -> {
            if (answerPaid) {
                QuickSDK.getInstance().getPayNotifier().onSuccess(order.getCpOrderID(),
                        order.getExtrasParams(), "standin-" + UUID.randomUUID());
            } else {
                QuickSDK.getInstance().getPayNotifier().onFailed(order.getCpOrderID(), "-1", "UNPAID");
            }
        });
    }
}
