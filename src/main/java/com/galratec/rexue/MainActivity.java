/*
 * Runs a game's start-up in one activity: it sets up the QuickSDK channel SDK, opens its login,
 * checks the returned uid and token with the game server, stores the server's session cookie and
 * shows the game in a full-screen WebView. The flags sdkReady, loginPending and verifying decide
 * whether a new login may start. loginGeneration goes up on every clearGame, and each async step
 * compares it with the value it captured, so results from an older login are dropped. The page
 * reaches native code through custom URL schemes for checkout, role reports and logout, and
 * payment results come back through the SDK's PayNotifier to NativeCheckout.
 */
package com.galratec.rexue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.security.NetworkSecurityPolicy;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.quicksdk.Extend;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener {

    /** The game server; the system property cq.base points it elsewhere, as tests do. */
    static final String BASE = System.getProperty("cq.base", "https://203.0.113.10/cq-test");
    private Button btnLogin;
    private TextView infoTv;

    private Context mContext;

    private WebView gameWeb;
    /**
     * Exists only while a game WebView is shown; showGame creates it and clearGame disposes of it
     * and sets it to null.
     */
    private AfkScreenOn afkScreenOn;
    /**
     * Built once in onCreate and kept across logins; clearGame only resets it.
     */
    private NativeCheckout checkout;
    /**
     * Set only by the init notifier; true means the SDK may be asked for a login.
     */
    private boolean sdkReady = false;
    /**
     * True from the SDK login call until a login callback arrives; blocks a second login request.
     */
    private boolean loginPending = false;
    /**
     * True from openGame until showGame runs or the server check or cookie step fails.
     */
    private boolean verifying = false;
    boolean isLandscape = true;
    /**
     * Each async step in openGame and NativeCheckout (through Owner.generation) compares this with
     * the value it captured; a mismatch means a logout or new login happened, so the result is
     * dropped.
     */
    private int loginGeneration = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        immersive();
        // The layout is found by name at run time, so a renamed resource gives id 0 here.
        setContentView(getResId("activity_main", "layout"));

        initView();

        infoTv.setText("正在初始化，请稍候…");
        // Stays disabled until the init notifier reports success or failure.
        btnLogin.setEnabled(false);

        // NetworkSecurityPolicy.isCleartextTrafficPermitted(String host) needs API 24; the result
        // is only logged.
        if (Build.VERSION.SDK_INT >= 24) {
            NetworkSecurityPolicy policy = NetworkSecurityPolicy.getInstance();
            Log.i("CQStartup", "network-policy sdk-init="
                    + policy.isCleartextTrafficPermitted("serverip.sdkserver.com")
                    + " game-http="
                    + policy.isCleartextTrafficPermitted("203.0.113.10"));
        }
        // The Owner gives checkout the current login generation, whether a game view is shown and
        // a way to show toast messages.
        checkout = new NativeCheckout(this, new NativeCheckout.Owner() {
            @Override public int generation() { return loginGeneration; }
            @Override public boolean active() { return gameWeb != null; }
            @Override public void message(String text) {
                Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });

        // Set before the SDK init call below.
        QuickSDK.getInstance().setIsLandScape(isLandscape);

        // Notifiers are registered before initializeSdk so the init result has a listener.
        initQkNotifiers();
        initializeSdk();

        Sdk.getInstance().onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Sdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Sdk.getInstance().onRestart(this);
    }

    @Override
    protected void onPause() {
        // The screen-on helper is told it is in the background before super.onPause, and told it
        // is in the foreground again only after super.onResume.
        if (afkScreenOn != null) afkScreenOn.setForeground(false);
        super.onPause();
        Sdk.getInstance().onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Sdk.getInstance().onResume(this);
        if (afkScreenOn != null) afkScreenOn.setForeground(true);
        immersive();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Sdk.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        // Disposed before super.onDestroy, with the game WebView. clearGame also disposes both,
        // and sets them to null, on logout.
        if (afkScreenOn != null) afkScreenOn.dispose();
        if (gameWeb != null) {
            gameWeb.destroy();
            gameWeb = null;
        }
        super.onDestroy();
        Sdk.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Sdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // The same button retries SDK init after a failure and starts login once the SDK is ready.
        if (view == btnLogin) {
            if (sdkReady) {
                requestLogin();
            } else {
                initializeSdk();
            }
        }
    }
    /**
     * Reapplied on resume, on focus gain and after each content change, so full screen holds after
     * each of them.
     */
    private void immersive() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) immersive();
    }

    /**
     * busy hides and disables the button. The label follows sdkReady, so after an init failure
     * (sdkReady false, busy false) the button shows the reconnect text and its click runs
     * initializeSdk.
     */
    private void startupState(String message, boolean busy) {
        infoTv.setText(message);
        btnLogin.setText(sdkReady ? "进入游戏" : "重新连接");
        btnLogin.setEnabled(!busy);
        btnLogin.setVisibility(busy ? View.GONE : View.VISIBLE);
    }

    /**
     * The outcome comes back only through the InitNotifier set in initQkNotifiers.
     */
    private void initializeSdk() {
        startupState("正在连接，请稍候…", true);
        Sdk.getInstance().init(this,
                "YOUR_PRODUCT_CODE",
                "YOUR_PRODUCT_KEY");
    }

    private void requestLogin() {
        // Does nothing while the SDK is not ready, a login or server check is under way, a game is
        // shown or the activity is finishing; the init callback and the button can both call this,
        // and only the first one passes.
        if (!sdkReady || loginPending || verifying || gameWeb != null || isFinishing()) return;
        loginPending = true;
        startupState("正在登录…", true);
        try {
            User.getInstance().login(this);
        } catch (RuntimeException error) {
            loginPending = false;
            startupState("登录未能启动，请重试", false);
        }
    }

    private void exit() {
        // If the channel shows its own exit dialog the SDK handles it; otherwise a local confirm
        // dialog runs first. Both paths end in Sdk.exit, whose ExitNotifier success finishes the
        // activity.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(this);
        }else {
            new AlertDialog.Builder(this)
                    .setTitle("退出")
                    .setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Sdk.getInstance().exit(MainActivity.this);
                        }
                    })
                    .setNegativeButton("取消",null)
                    .show();
        }
    }

    public void setUserInfo() {
    }

    private void initView()
    {
        btnLogin = findViewById(getResId("btn_login", "id"));
        btnLogin.setOnClickListener(this);
        infoTv = findViewById(getResId("tv_userInfo", "id"));
    }

    /**
     * Returns 0 when no resource of that name and type exists in this package.
     */
    public int getResId(String name, String type) {
        return mContext.getResources().getIdentifier(name, type,
                mContext.getPackageName());
    }

    private void initQkNotifiers()
    {
        QuickSDK.getInstance()
                .setInitNotifier(new InitNotifier() {
                    @Override
                    public void onSuccess() {
                        // Moved onto the UI thread. requestLogin is posted to the decor view so it
                        // runs on a later turn of the main loop, not inside this callback.
                        runOnUiThread(() -> {
                            sdkReady = true;
                            Log.i("CQStartup", "SDK initialized; opening login");
                            getWindow().getDecorView().post(() -> requestLogin());
                        });
                    }

                    @Override
                    public void onFailed(String code, String error) {
                        runOnUiThread(() -> {
                            sdkReady = false;
                            startupState("连接失败，请检查网络后重试", false);
                        });
                    }
                })
                .setLoginNotifier(new LoginNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // A success with null userInfo is handled like a failed login.
                        runOnUiThread(() -> {
                            loginPending = false;
                            if (userInfo != null) openGame(userInfo);
                            else startupState("登录未完成，请重试", false);
                        });
                    }
                    @Override
                    public void onCancel() {
                        loginPending = false;
                        startupState("点击进入游戏，继续登录", false);
                    }

                    @Override
                    public void onFailed(String code, String error) {
                        loginPending = false;
                        startupState("登录未完成，请重试", false);
                    }
                })
                .setLogoutNotifier(new LogoutNotifier() {
                    @Override
                    public void onSuccess() {
                        // After an SDK logout the game state is dropped and the login is opened
                        // again at once.
                        clearGame();
                        requestLogin();
                    }

                    @Override
                    public void onFailed(String code, String error) {
                        infoTv.setText("注销失败:" + code);
                    }
                })
                .setSwitchAccountNotifier(new SwitchAccountNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        runOnUiThread(() -> {
                            loginPending = false;
                            if (userInfo != null) openGame(userInfo);
                            else startupState("登录未完成，请重试", false);
                        });
                    }

                    @Override
                    public void onFailed(String code, String error) {
                        infoTv.setText("切换账号失败:" + code);
                    }

                    @Override
                    public void onCancel() {
                        infoTv.setText("取消切换账号");
                    }
                })
                .setPayNotifier(new PayNotifier() {
                    // Payment outcomes are passed straight on; NativeCheckout matches them to its
                    // own pending order.
                    @Override public void onSuccess(String orderId, String extraInfo, String channelOrderId) {
                        checkout.result(extraInfo);
                    }
                    @Override public void onCancel(String orderId) { checkout.cancelled(orderId); }
                    @Override
                    public void onFailed(String orderId, String msg, String extraInfo) {
                        checkout.failed(orderId, msg, extraInfo);
                    }
                })
                .setExitNotifier(new ExitNotifier() {
                    @Override
                    public void onSuccess() {
                        finish();
                    }

                    @Override
                    public void onFailed(String code, String error) {
                        infoTv.setText("退出失败：" + code);
                    }
                });
    }

    /**
     * The generation goes up first, so any openGame thread, cookie callback or reveal poll from
     * the old login sees a mismatch and stops.
     */
    private void clearGame() {
        loginGeneration++;
        if (afkScreenOn != null) {
            afkScreenOn.dispose();
            afkScreenOn = null;
        }
        if (checkout != null) {
            checkout.reset();
        }
        if (gameWeb != null) {
            gameWeb.loadUrl("about:blank");
            gameWeb.destroy();
            gameWeb = null;
        }
        // Removes the old server session, so the next game load cannot reuse it.
        CookieManager.getInstance().removeAllCookies(null);
        // Setting the layout again replaces the WebView that showGame added with addContentView;
        // initView must follow because the old button and text views are gone.
        setContentView(getResId("activity_main", "layout"));
        initView();
        loginPending = false;
        verifying = false;
        startupState("点击进入游戏", false);
        immersive();
    }

    /**
     * Starts with clearGame, so each login begins with a new generation. Example: generation 3
     * becomes 4 and is captured; if a logout during the request raises it to 5, every later
     * callback returns at its generation check.
     */
    private void openGame(UserInfo info) {
        clearGame();
        final int generation = loginGeneration;
        verifying = true;
        startupState("正在进入游戏…", true);
        // The network request runs on its own thread, since Android does not allow network access
        // on the main thread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                JSONObject payload = new JSONObject();
                payload.put("uid", info.getUID());
                payload.put("token", info.getToken());
                payload.put("channel", String.valueOf(Extend.getInstance().getChannelType()));

                connection = (HttpURLConnection) new URL(BASE + "/api/android/login")
                        .openConnection();
                connection.setRequestMethod("POST");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Redirects are not followed, so a 3xx reply fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Origin", "https://203.0.113.10");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload.toString().getBytes("UTF-8"));
                }
                if (connection.getResponseCode() != 200) throw new Exception("LoginRejected");

                // HttpURLConnection.getHeaderField returns only the last Set-Cookie value when the
                // server sends several.
                String sessionCookie = connection.getHeaderField("Set-Cookie");
                if (sessionCookie == null) throw new Exception("NoSession");
                runOnUiThread(() -> {
                    if (generation != loginGeneration) return;
                    // The cookie is stored for the game base URL so the WebView sends it with the
                    // game page request; the callback reports whether it was accepted.
                    CookieManager.getInstance().setCookie(BASE + "/",
                            sessionCookie,
                            accepted -> {
                                if (generation != loginGeneration) return;
                                if (!accepted) {
                                    verifying = false;
                                    startupState("登录状态保存失败，请重试", false);
                                    return;
                                }
                                // Written to storage before the game view exists, so the first
                                // page load carries the session.
                                CookieManager.getInstance().flush();
                                showGame();
                            });
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (generation != loginGeneration) return;
                    verifying = false;
                    startupState("账号验证未通过，请重新登录", false);
                });
            } finally {
                // Disconnects on every path; the UI callbacks keep only the cookie string, not the
                // connection.
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /**
     * The WebView is built in code and laid over the start-up layout with addContentView, starting
     * fully transparent until revealGameWhenReady shows it.
     */
    private void showGame() {
        verifying = false;
        WebView.setWebContentsDebuggingEnabled(false);
        gameWeb = new WebView(this);
        gameWeb.getSettings().setJavaScriptEnabled(true);
        gameWeb.getSettings().setDomStorageEnabled(true);
        gameWeb.getSettings().setAllowFileAccess(false);
        gameWeb.getSettings().setAllowContentAccess(false);
        gameWeb.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The helper sees every resource request and is released on each page start. Both
        // callbacks use this local reference, so they do not depend on the afkScreenOn field,
        // which clearGame sets to null.
        final AfkScreenOn screenOn = new AfkScreenOn(gameWeb, BASE);
        afkScreenOn = screenOn;
        gameWeb.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // WebView calls this on a worker thread, not the UI thread.
                return screenOn.intercept(request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                screenOn.release();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A checkout request is acted on only while the current page is under BASE, but
                // the scheme is always consumed so the WebView never tries to load it.
                if (url.startsWith("cqpay://checkout?data=")) {
                    if (view.getUrl() != null && view.getUrl().startsWith(BASE + "/")) {
                        checkout.begin(Uri.parse(url).getQueryParameter("data"));
                    }
                    return true;
                }
                if (url.startsWith("cqrole://report?data=")) {
                    reportRole(Uri.parse(url).getQueryParameter("data"));
                    return true;
                }
                if (url.equals("cqrole://logout")) {
                    User.getInstance().logout(MainActivity.this);
                    clearGame();
                    return true;
                }
                // Returning true cancels the load, so only URLs under BASE open in the view.
                // Example: a link to another site returns true and nothing loads.
                return !url.startsWith(BASE + "/");
            }
        });
        // Hides the page while it is still loading.
        gameWeb.setAlpha(0f);
        addContentView(gameWeb, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        immersive();
        gameWeb.loadUrl(BASE + "/android.html");
        // The reveal deadline is 15 seconds after now, on the uptime clock.
        revealGameWhenReady(gameWeb, SystemClock.uptimeMillis() + 15000);
    }

    /**
     * Polls every 100 ms with a script that looks in the first iframe for an element with id
     * logDiv or a canvas. evaluateJavascript returns the result as JSON text, so a hit arrives as
     * the string true. The view becomes visible on a hit or once the deadline passes, which means
     * about 150 polls at most. Polling stops as soon as gameWeb is no longer this view.
     */
    private void revealGameWhenReady(WebView view, long deadline) {
        if (gameWeb != view) return;
        String test = "(function(){try{var f=document.querySelector('iframe'),d=f&&f.contentDocument;" +
                "return !!(d&&(d.getElementById('logDiv')||d.querySelector('canvas')))}catch(e){return false}})()";
        view.evaluateJavascript(test, value -> {
            if (gameWeb != view) return;
            if ("true".equals(value) || SystemClock.uptimeMillis() >= deadline) {
                view.setAlpha(1f);
            } else {
                view.postDelayed(() -> revealGameWhenReady(view, deadline), 100);
            }
        });
    }

    /**
     * userRoleId and userRoleName are required because getString throws when either is missing,
     * and the exception ends the report with nothing sent. The other listed keys have defaults,
     * and the party, gender, power, profession and friend fields are fixed values.
     */
    private void reportRole(String text) {
        try {
            JSONObject role = new JSONObject(text);
            GameRoleInfo info = new GameRoleInfo();
            info.setServerID(role.optString("serverId", "1"));
            info.setServerName(role.optString("serverName", "测试一区"));
            info.setGameRoleID(role.getString("userRoleId"));
            info.setGameRoleName(role.getString("userRoleName"));
            info.setGameUserLevel(role.optString("userRoleLevel", "1"));
            info.setGameBalance(role.optString("userRoleBalance", "0"));
            info.setVipLevel(role.optString("vipLevel", "0"));
            info.setRoleCreateTime(role.optString("roleCreateTime", "0"));
            info.setPartyId("0");
            info.setPartyName("");
            info.setGameRoleGender("");
            info.setGameRolePower("0");
            info.setProfessionId("0");
            info.setProfession("");
            info.setPartyRoleId("0");
            info.setPartyRoleName("");
            info.setFriendlist("");
            // The role is treated as an existing one unless the page sends isCreateRole true.
            User.getInstance().setGameRoleInfo(this, info, role.optBoolean("isCreateRole", false));
        } catch (Exception error) {
            // Malformed role data from the page is ignored.
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through the exit flow instead of closing the activity directly.
        exit();
    }

}
