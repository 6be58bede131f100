// Stand-in for QuickSDK's ExitNotifier: the callback that the app hands the SDK.
package com.quicksdk.notifier;

public interface ExitNotifier {
    void onSuccess();

    void onFailed(String code, String error);
}
