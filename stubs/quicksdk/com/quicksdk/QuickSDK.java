// Stand-in for QuickSDK's QuickSDK: keeps the orientation flag and the app's notifiers. The real
// SDK is a sign-in and billing service that no registry serves.
package com.quicksdk;

import android.os.Handler;
import android.os.Looper;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

public class QuickSDK {
    private static final QuickSDK INSTANCE = new QuickSDK();

    private boolean landscape;
    private InitNotifier initNotifier;
    private LoginNotifier loginNotifier;
    private LogoutNotifier logoutNotifier;
    private SwitchAccountNotifier switchAccountNotifier;
    private PayNotifier payNotifier;
    private ExitNotifier exitNotifier;

    public static QuickSDK getInstance() { return INSTANCE; }

    /** Answers the app on the main thread, as the SDK does. */
    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * Only stored here; nothing in this stub reads it, while QuickSDK lays out its own screens by
     * it.
     */
    public QuickSDK setIsLandScape(boolean value) { landscape = value; return this; }

    /** The stand-in has no exit dialog of its own. */
    public boolean isShowExitDialog() { return false; }

    public QuickSDK setInitNotifier(InitNotifier value) { initNotifier = value; return this; }
    public QuickSDK setLoginNotifier(LoginNotifier value) { loginNotifier = value; return this; }
    public QuickSDK setLogoutNotifier(LogoutNotifier value) { logoutNotifier = value; return this; }
    public QuickSDK setSwitchAccountNotifier(SwitchAccountNotifier value) {
        switchAccountNotifier = value;
        return this;
    }
    public QuickSDK setPayNotifier(PayNotifier value) { payNotifier = value; return this; }
    public QuickSDK setExitNotifier(ExitNotifier value) { exitNotifier = value; return this; }

    public InitNotifier getInitNotifier() { return initNotifier; }
    public LoginNotifier getLoginNotifier() { return loginNotifier; }
    public LogoutNotifier getLogoutNotifier() { return logoutNotifier; }
    public SwitchAccountNotifier getSwitchAccountNotifier() { return switchAccountNotifier; }
    public PayNotifier getPayNotifier() { return payNotifier; }
    public ExitNotifier getExitNotifier() { return exitNotifier; }
}
