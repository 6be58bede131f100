// Stand-in for QuickSDK's LoginNotifier: the callback that the app hands the SDK.
package com.quicksdk.notifier;

import com.quicksdk.entity.UserInfo;

public interface LoginNotifier {
    void onSuccess(UserInfo userInfo);

    void onCancel();

    void onFailed(String code, String error);
}
