// Stand-in for QuickSDK's SwitchAccountNotifier: the callback that the app hands the SDK.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface SwitchAccountNotifier {
    void onSuccess(UserInfo userInfo);

    void onFailed(String code, String error);

    void onCancel();
}
