// Stand-in for QuickSDK's PayNotifier: the callback that the app hands the SDK.
package com.quicksdk.notifier;

public interface PayNotifier {
    void onSuccess(String cpOrderId, String extrasParams, String channelOrderId);

    void onCancel(String cpOrderId);

    void onFailed(String cpOrderId, String code, String detail);
}
