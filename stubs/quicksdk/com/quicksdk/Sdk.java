// Stand-in for QuickSDK's Sdk: initialisation, exit and the lifecycle hooks of the channel SDK.
package com.quicksdk;

import android.app.Activity;
import android.content.Intent;

public class Sdk {
    private static final Sdk INSTANCE = new Sdk();

    public static Sdk getInstance() { return INSTANCE; }

    /** Succeeds when the product code and key are given, as the SDK checks them before it starts. */
    public void init(Activity activity, String productCode, String productKey) {
        boolean configured = productCode != null && !productCode.isEmpty()
                && productKey != null && !productKey.isEmpty();
        QuickSDK.post(() -> {
            if (configured) QuickSDK.getInstance().getInitNotifier().onSuccess();
            else QuickSDK.getInstance().getInitNotifier().onFailed("-1", "missing product code or key");
        });
    }

    /**
     * Reports success at once, with no exit step of a channel.
     */
    public void exit(Activity activity) {
        QuickSDK.post(() -> QuickSDK.getInstance().getExitNotifier().onSuccess());
    }

    /**
     * Empty here; QuickSDK passes these lifecycle calls on to the channel SDK.
     */
    public void onCreate(Activity activity) {}
    public void onStart(Activity activity) {}
    public void onRestart(Activity activity) {}
    public void onPause(Activity activity) {}
    public void onResume(Activity activity) {}
    public void onStop(Activity activity) {}
    public void onDestroy(Activity activity) {}
    public void onNewIntent(Intent intent) {}
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {}
}
