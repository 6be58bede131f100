// Stand-in for QuickSDK's User: signs in one stand-in account and keeps the role that the app
// reports.
package com.quicksdk;

import android.app.Activity;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import java.util.UUID;

public class User {
    public static final String STAND_IN_UID = "100001";
    private static final User INSTANCE = new User();

    private GameRoleInfo gameRoleInfo;

    public static User getInstance() { return INSTANCE; }

    /** Each login hands out a fresh token for the stand-in account. */
    public void login(Activity activity) {
        // Unlike QuickSDK's login, which can be cancelled or fail, this always succeeds with the
        // fixed uid.
        UserInfo account = new UserInfo(STAND_IN_UID, UUID.randomUUID().toString());
        QuickSDK.post(() -> QuickSDK.getInstance().getLoginNotifier().onSuccess(account));
    }

    public void logout(Activity activity) {
        QuickSDK.post(() -> QuickSDK.getInstance().getLogoutNotifier().onSuccess());
    }

    public void setGameRoleInfo(Activity activity, GameRoleInfo info, boolean isCreateRole) {
        gameRoleInfo = info;
    }

    /** The role last reported, so a test can see what the app reported. */
    public GameRoleInfo getGameRoleInfo() { return gameRoleInfo; }
}
