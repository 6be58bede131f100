// Stand-in for QuickSDK's InitNotifier: the callback that the app hands the SDK.
package com.quicksdk.notifier;

public interface InitNotifier {
    void onSuccess();

    void onFailed(String code, String error);
}
