package com.galratec.rexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.quicksdk.QuickSDK;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;

import gameserver.GameServer;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * Path of the keep-screen-on endpoint that the client answers itself instead of letting the
     * WebView fetch it.
     */
    private static final String AFK = "/game/__afk_screen_on";

    /**
     * Base URL taken from the server start in setUp; cookie, page and AFK URLs are all built on
     * it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        base = GameServer.start().base();
    }

    private static String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_userInfo)).getText().toString();
    }

    private static Button button(MainActivity activity) {
        return activity.findViewById(R.id.btn_login);
    }

    /**
     * Only the URL, method, main-frame flag and the x-cq-afk-screen header vary. A null command
     * sends no headers at all, and the request is never a redirect or a gesture.
     */
    private static WebResourceRequest request(String url, String method, boolean mainFrame, String command) {
        Map<String, String> headers = command == null
                ? Collections.emptyMap() : Collections.singletonMap("x-cq-afk-screen", command);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Sends a sub-resource GET to the AFK path with the given command, then idles the main looper
     * so that anything the client posted has run before the test reads the keep-screen flag.
     */
    private WebResourceResponse afk(WebView view, String command) {
        WebResourceResponse response = shadowOf(view).getWebViewClient()
                .shouldInterceptRequest(view, request(base + AFK, "GET", false, command));
        shadowOf(Looper.getMainLooper()).idle();
        return response;
    }

    @Test
    public void verifiedLoginStoresTheSessionAndLoadsTheGamePage() throws Exception {
        MainActivity activity = Host.launchGame().get();
        WebView game = Host.game(activity);

        // The session cookie is set on the server root and starts with cq_session=.
        assertTrue(CookieManager.getInstance().getCookie(base + "/").startsWith("cq_session="));
        assertEquals(base + "/android.html", shadowOf(game).getLastLoadedUrl());

        // A second login is refused while the game is open.
        button(activity).performClick();
        // The very same WebView instance proves that the click neither rebuilt nor replaced the
        // game.
        assertSame(game, Host.game(activity));
    }

    @Test
    public void rejectedOrCancelledLoginOffersToLogInAgain() throws Exception {
        MainActivity activity = Host.launchGame().get();

        // A login with an empty token has to fail the server's check: the game closes and the
        // button invites a new login.
        QuickSDK.getInstance().getLoginNotifier().onSuccess(new UserInfo(User.STAND_IN_UID, ""));
        Host.await(() -> label(activity).equals("账号验证未通过，请重新登录"));
        assertNull(Host.game(activity));
        assertEquals("进入游戏", button(activity).getText().toString());

        // Cancelling changes only the label, and it does so at once; no looper run is needed.
        QuickSDK.getInstance().getLoginNotifier().onCancel();
        assertEquals("点击进入游戏，继续登录", label(activity));

        button(activity).performClick();
        Host.await(() -> Host.game(activity) != null);
    }

    @Test
    public void gameStaysOnBasePagesAndPaysOnlyFromThem() throws Exception {
        MainActivity activity = Host.launchGame().get();
        WebView game = Host.game(activity);

        // false means the WebView loads the URL itself, which happens only for pages under base; a
        // foreign host and a loopback URL on another port are both swallowed.
        assertFalse(Host.follow(game, base + "/game/index.html"));
        assertTrue(Host.follow(game, "https://example.com/"));
        assertTrue(Host.follow(game, "http://127.0.0.1:1/cq-test/"));

        // Once a foreign page is current, a cqpay link is still swallowed but shows no toast, so
        // no checkout began.
        game.loadUrl("https://example.com/");
        int toasts = ShadowToast.shownToastCount();
        assertTrue(Host.follow(game, "cqpay://checkout?data=" + Uri.encode(
                "{\"sku\":\"gift_6\",\"roleId\":\"42\",\"serverId\":\"1\"}")));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void afkEndpointKeepsTheScreenOnWhileInTheForeground() throws Exception {
        ActivityController<MainActivity> main = Host.launchGame();
        WebView game = Host.game(main.get());
        WebViewClient client = shadowOf(game).getWebViewClient();

        // "on" gets a 204 with X-CQ-AFK-Screen: ok and keeps the screen on; "off" is also answered
        // and clears the flag.
        WebResourceResponse on = afk(game, "on");
        assertEquals(204, on.getStatusCode());
        assertEquals("ok", on.getResponseHeaders().get("X-CQ-AFK-Screen"));
        assertTrue(game.getKeepScreenOn());
        assertNotNull(afk(game, "off"));
        assertFalse(game.getKeepScreenOn());

        // An unknown command, another path, a POST or a main-frame request all get null, so the
        // WebView handles them normally, and none of them sets the flag.
        assertNull(afk(game, "maybe"));
        assertNull(client.shouldInterceptRequest(game, request(base + "/game/other", "GET", false, "on")));
        assertNull(client.shouldInterceptRequest(game, request(base + AFK, "POST", false, "on")));
        assertNull(client.shouldInterceptRequest(game, request(base + AFK, "GET", true, "on")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(game.getKeepScreenOn());

        afk(game, "on");
        // While paused, an "on" request does not turn the flag on, and pausing turns off a flag
        // that was already on.
        main.pause();
        assertFalse(game.getKeepScreenOn());
        afk(game, "on");
        assertFalse(game.getKeepScreenOn());

        main.resume();
        afk(game, "on");
        assertTrue(game.getKeepScreenOn());
        // Starting a new page turns the flag off again, even in the foreground.
        client.onPageStarted(game, base + "/android.html", null);
        assertFalse(game.getKeepScreenOn());

        // Leaving the app while the game is open destroys its WebView with the activity.
        main.pause().stop().destroy();
        assertTrue(shadowOf(game).wasDestroyCalled());
    }

    @Test
    public void roleReportReachesQuickSdkWithDefaultsAndIncompleteOnesAreDropped() throws Exception {
        // A role report missing the server fields gets the defaults "1" and the test zone name. A
        // report without userRoleId is swallowed but keeps the stored GameRoleInfo object.
        WebView game = Host.game(Host.launchGame().get());

        assertTrue(Host.follow(game, "cqrole://report?data=" + Uri.encode(
                "{\"userRoleId\":\"42\",\"userRoleName\":\"张三\",\"userRoleLevel\":\"30\"}")));
        GameRoleInfo role = User.getInstance().getGameRoleInfo();
        assertEquals("42", role.getGameRoleID());
        assertEquals("张三", role.getGameRoleName());
        assertEquals("30", role.getGameUserLevel());
        assertEquals("1", role.getServerID());
        assertEquals("测试一区", role.getServerName());

        assertTrue(Host.follow(game, "cqrole://report?data=" + Uri.encode("{\"userRoleName\":\"李四\"}")));
        assertSame(role, User.getInstance().getGameRoleInfo());
    }

    @Test
    public void logoutTearsDownTheGameAndLogsInAgain() throws Exception {
        MainActivity activity = Host.launchGame().get();
        WebView game = Host.game(activity);

        // The logout link closes the game, drops the session cookie and shows the login button
        // again; the wait below then sees a new game open without any click.
        assertTrue(Host.follow(game, "cqrole://logout"));
        assertNull(Host.game(activity));
        assertNull(CookieManager.getInstance().getCookie(base + "/"));
        assertEquals("点击进入游戏", label(activity));
        assertEquals(View.VISIBLE, button(activity).getVisibility());

        Host.await(() -> Host.game(activity) != null);
        assertNotEquals(game, Host.game(activity));

        // A failed logout shows its error code in the label.
        QuickSDK.getInstance().getLogoutNotifier().onFailed("12", "denied");
        assertEquals("注销失败:12", label(activity));
    }

    @Test
    public void switchedAccountOpensItsOwnGame() throws Exception {
        MainActivity activity = Host.launchGame().get();
        WebView game = Host.game(activity);
        String session = CookieManager.getInstance().getCookie(base + "/");

        // A switched account opens a new game WebView under a different session cookie, and
        // cancelling the switch only updates the label.
        QuickSDK.getInstance().getSwitchAccountNotifier().onSuccess(new UserInfo("200002", "token-2"));
        Host.await(() -> Host.game(activity) != null && Host.game(activity) != game);
        assertNotEquals(session, CookieManager.getInstance().getCookie(base + "/"));

        QuickSDK.getInstance().getSwitchAccountNotifier().onCancel();
        assertEquals("取消切换账号", label(activity));
    }
}
