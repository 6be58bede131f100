// Stand-in for QuickSDK's LogoutNotifier: the callback that the app hands the SDK.
package com.quicksdk.notifier;

public interface LogoutNotifier {
    void onSuccess();

    void onFailed(String code, String error);
}
