/*
 * Creates a payment order on the game server from a JSON request sent by the page, checks the
 * server's reply against what was asked, and then opens the QuickSDK payment screen with it. begin
 * checks the input and reads the login cookie on the calling thread, then posts the order on a
 * background thread. It returns to the UI thread to build the role and order objects and call pay.
 * The SDK outcome comes back through result, cancelled or failed, which act only on the order
 * number and owner generation that begin recorded. result then polls the server for delivery, and
 * reset clears the shared busy flag and order record.
 */
package com.galratec.rexue;

import android.app.Activity;
import android.util.Log;
import android.webkit.CookieManager;

import com.quicksdk.Payment;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Validates a server-created order before handing it to QuickSDK.
 */
final class NativeCheckout {

    private static final String BASE = MainActivity.BASE;
    /**
     * The server reply must carry exactly this product code, or validate rejects the order.
     */
    private static final String PRODUCT = "72773832100470502940900496933440";

    /**
     * Carries a message that is shown to the user as it is; begin replaces any other exception
     * with a generic retry message.
     */
    private static class CheckoutUnavailable extends Exception {
        CheckoutUnavailable(String message) { super(message); }
    }

    /**
     * The host that receives user-facing messages; active and generation let valid decide whether
     * a late background result still belongs to the current page.
     */
    interface Owner {
        boolean active();
        int generation();
        void message(String text);
    }

    private final Activity activity;
    private final Owner owner;
    /**
     * Set once an order request is sent and cleared when creation fails or the SDK reports an
     * outcome; while it is set, begin only asks the user to wait.
     */
    private boolean busy;
    /**
     * The order number handed to the SDK and the generation it was made under; an empty number and
     * -1 mean no open order, so callbacks for any other order number are ignored.
     */
    private String currentOrder = "";
    private int orderGeneration = -1;

    NativeCheckout(Activity activity, Owner owner) {
        this.activity = activity;
        this.owner = owner;
    }

    /**
     * Drops any open order without a message, so later SDK callbacks for it fail the order-number
     * check.
     */
    void reset() { busy = false; currentOrder = ""; orderGeneration = -1; }

    void begin(final String requestJson) {
        if (busy) { owner.message("正在处理订单，请稍候。"); return; }
        // Null input, requests over 2048 characters or an inactive owner are dropped silently,
        // with no message.
        if (!owner.active() || requestJson == null || requestJson.length() > 2048) return;
        // Captured now so replies that arrive after the owner's generation changes are discarded.
        final int generation = owner.generation();

        final JSONObject request = new JSONObject();
        try {
            JSONObject input = new JSONObject(requestJson);
            String sku = input.getString("sku");
            String role = input.getString("roleId");
            String server = input.getString("serverId");
            // sku allows 1 to 64 letters, digits, underscores or hyphens; role id is 1 to 10
            // digits and server id 1 to 4 digits, neither with a leading zero, so "0123" fails.
            if (!sku.matches("[a-zA-Z0-9_-]{1,64}")
                    || !role.matches("[1-9][0-9]{0,9}")
                    || !server.matches("[1-9][0-9]{0,3}")) {
                throw new IllegalArgumentException();
            }
            // Only these three fields and a fresh random requestId are sent, so any other keys in
            // the page's JSON never reach the server.
            request.put("sku", sku);
            request.put("roleId", role);
            request.put("serverId", server);
            request.put("requestId", UUID.randomUUID().toString());
        } catch (Exception ignored) {
            owner.message("商品信息无效，请重新打开充值页面。");
            return;
        }

        // The session cookie for the server root goes with every request; without it no order is
        // attempted.
        final String cookie = CookieManager.getInstance().getCookie(BASE + "/");
        if (cookie == null || cookie.isEmpty()) {
            owner.message("登录已过期，请重新登录。");
            return;
        }

        // Set only after all checks pass, so each early return above leaves a new attempt
        // possible.
        busy = true;
        owner.message("正在创建订单…");
        new Thread(() -> {
            try {
                JSONObject order = request("/api/orders", request, cookie);
                // A reply that fails validate lands in the catch below and shows the generic retry
                // message.
                validate(order, request);

                activity.runOnUiThread(() -> {
                    if (!valid(generation)) return;
                    try {
                        GameRoleInfo role = new GameRoleInfo();
                        role.setServerID(order.getString("serverId"));
                        role.setServerName(order.getString("serverName"));
                        role.setGameRoleID(order.getString("userRoleId"));
                        role.setGameRoleName(order.getString("userRoleName"));
                        // Optional role fields fall back to fixed strings when the server omits
                        // them; the fields below are always fixed values.
                        role.setGameUserLevel(order.optString("userRoleLevel", "1"));
                        role.setGameBalance(order.optString("userRoleBalance", "0"));
                        role.setVipLevel(order.optString("vipLevel", "0"));
                        role.setRoleCreateTime(order.optString("roleCreateTime", "0"));
                        role.setPartyId("0");
                        role.setPartyName("");
                        role.setGameRoleGender("");
                        role.setGameRolePower("0");
                        role.setProfessionId("0");
                        role.setProfession("");
                        role.setPartyRoleId("0");
                        role.setPartyRoleName("");
                        role.setFriendlist("");

                        OrderInfo payment = new OrderInfo();
                        payment.setCpOrderID(order.getString("cpOrderNo"));
                        payment.setGoodsID(order.getString("goodsId"));
                        payment.setGoodsName(order.getString("goodsName"));
                        payment.setGoodsDesc(order.getString("goodsDesc"));
                        payment.setCount(order.getInt("count"));
                        // validate has already tied this amount to cents, for example "6.00" with
                        // cents 600.
                        payment.setAmount(new BigDecimal(order.getString("amount")).doubleValue());
                        payment.setExtrasParams(order.optString("extrasParams", ""));

                        // Recorded before pay so that the SDK callbacks can be matched to this
                        // order and generation.
                        currentOrder = order.getString("cpOrderNo");
                        orderGeneration = generation;
                        Payment.getInstance().pay(activity, payment, role);
                    } catch (Exception ignored) {
                        busy = false;
                        owner.message("暂时无法打开支付，请稍后重试。");
                    }
                });
            } catch (Exception error) {
                String message = error instanceof CheckoutUnavailable
                        ? error.getMessage()
                        : "订单未创建，请稍后重试。";
                activity.runOnUiThread(() -> {
                    if (valid(generation)) { busy = false; owner.message(message); }
                });
            }
        }, "cq-create-order").start();
    }

    void result(final String orderId) {
        // Acts only on the open order from the same generation; the order number is kept, so the
        // failure paths can still match it.
        if (!valid(orderGeneration) || !currentOrder.equals(orderId)) return;
        busy = false;
        final int generation = orderGeneration;
        final String cookie = CookieManager.getInstance().getCookie(BASE + "/");
        new Thread(() -> {
            try {
                // Up to 45 polls 2 seconds apart, roughly 90 seconds plus request time, stopping
                // early once the owner's generation changes.
                for (int attempt = 0; attempt < 45 && valid(generation); attempt++) {
                    JSONObject status = request("/api/orders/" + orderId, null, cookie);
                    if (status.optBoolean("delivered", false)
                            || status.optBoolean("testRecorded", false)) {
                        // When both flags are set, delivered decides the message.
                        String text = status.optBoolean("delivered", false)
                                ? "充值已到账。"
                                : "测试充值已记录，请核对元宝与充值福利。";
                        activity.runOnUiThread(() -> {
                            if (valid(generation)) owner.message(text);
                        });
                        return;
                    }
                    Thread.sleep(2000);
                }
                activity.runOnUiThread(() -> {
                    if (valid(generation)) {
                        owner.message("订单待核对，请联系客服查询，勿重复付款。");
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (valid(generation)) {
                        owner.message("暂时无法查询到账状态。若已扣款，请勿重复付款。");
                    }
                });
            }
        }, "cq-check-order").start();
    }

    void cancelled(String orderId) {
        finishWithoutConfirmation(orderId, "支付已取消。", null, null);
    }

    void failed(String orderId, String code, String detail) {
        finishWithoutConfirmation(
                orderId,
                "支付未完成，请稍后重试。若已扣款，请联系客服核对。",
                code,
                detail);
    }

    /**
     * Closes the open order without asking the server; code only decides whether the error branch
     * runs, and only detail is logged or shown.
     */
    private void finishWithoutConfirmation(
            String orderId,
            String message,
            String code,
            String detail) {
        if (!valid(orderGeneration) || !currentOrder.equals(orderId)) return;
        busy = false;
        currentOrder = "";
        orderGeneration = -1;
        String visibleMessage = message;
        if (code != null || detail != null) {
            // For example, a null or overlong detail becomes "unavailable" and no code is shown,
            // while "E_102" adds "（错误码：E_102）" to the message.
            if (detail == null || !detail.matches("[A-Za-z0-9_:-]{1,32}")) {
                detail = "unavailable";
            }
            Log.w("CQCheckout", "payment_failed code=" + detail);
            if (!detail.equals("unavailable")) {
                visibleMessage += "（错误码：" + detail + "）";
            }
        }
        owner.message(visibleMessage);
    }

    /**
     * False once the owner is inactive, its generation has moved on or the activity is finishing.
     */
    private boolean valid(int generation) {
        return owner.active() && owner.generation() == generation && !activity.isFinishing();
    }

    private static void validate(JSONObject order, JSONObject request) throws Exception {
        // The reply must enable payments, name this product, carry a 32-character lowercase hex
        // order number and echo the requested sku, role and server.
        if (!order.optBoolean("paymentsEnabled", false)
                || !PRODUCT.equals(order.getString("productCode"))
                || !order.getString("cpOrderNo").matches("[0-9a-f]{32}")
                || !request.getString("sku").equals(order.getString("goodsId"))
                || !request.getString("roleId").equals(order.getString("userRoleId"))
                || !request.getString("serverId").equals(order.getString("serverId"))) {
            throw new IllegalArgumentException();
        }

        long cents = order.getLong("cents");
        // cents must lie from 1 to 10,000,000 and count must be positive.
        if (cents <= 0 || cents > 10000000L || order.getInt("count") <= 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal amount = new BigDecimal(order.getString("amount"));
        // longValueExact throws when a nonzero fraction survives the shift: "6" and "6.00" both
        // give 600, while "6.005" throws.
        if (amount.movePointRight(2).longValueExact() != cents) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sends a GET when body is null and a JSON POST otherwise, and returns the parsed reply only
     * for status 200.
     */
    private static JSONObject request(String path, JSONObject body, String cookie) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx reply reaches the non-200 check below and
            // fails.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Origin", "https://203.0.113.65");
            connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes("UTF-8"));
                }
            }
            int code = connection.getResponseCode();
            // 503, 401 and 400 become CheckoutUnavailable so begin shows their specific messages.
            if (code == 503) {
                throw new CheckoutUnavailable("充值到账功能正在联调，暂未开放付款。");
            }
            if (code == 401) {
                throw new CheckoutUnavailable("登录已过期，请重新登录。");
            }
            if (code == 400) {
                JSONObject error;
                // Error bodies are capped at 16384 bytes; a null error stream leaves an empty
                // body, and parsing it throws an ordinary exception, which begin shows as the
                // generic message.
                try (InputStream errorStream = connection.getErrorStream();
                     ByteArrayOutputStream errorBody = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[1024];
                    while (true) {
                        if (errorStream == null) break;
                        int read = errorStream.read(chunk);
                        if (read == -1) break;
                        if (errorBody.size() + read > 16384) throw new IllegalStateException();
                        errorBody.write(chunk, 0, read);
                    }
                    error = new JSONObject(errorBody.toString("UTF-8"));
                }
                // Known reason codes map to specific messages; any other reason gets the generic
                // order-failed message.
                String reason = error.optString("error", "");
                if ("PreviousPaymentPending".equals(reason)) {
                    throw new CheckoutUnavailable(
                            "上一笔充值正在核对到账，请稍候。若已扣款，请勿重复付款。");
                }
                if ("ActivityClosed".equals(reason)) {
                    throw new CheckoutUnavailable("该活动暂不可购买；若页面显示开放，请联系客服核对活动状态。");
                }
                if ("ActivityStateNotSaved".equals(reason)) {
                    throw new CheckoutUnavailable("活动数据正在同步，请稍后重试，无需重新登录。");
                }
                if ("PurchaseLimitReached".equals(reason)) {
                    throw new CheckoutUnavailable("该礼包已达到购买上限，或已有待支付订单。");
                }
                if ("GiftUnavailable".equals(reason)) {
                    throw new CheckoutUnavailable("该礼包当前未解锁或已过期。");
                }
                throw new CheckoutUnavailable("订单创建失败，请重新打开礼包页面后重试。");
            }
            if (code != 200) throw new IllegalStateException();

            try (InputStream stream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                while (true) {
                    int read = stream.read(chunk);
                    if (read == -1) break;
                    // The success body is also capped at 16384 bytes before it is parsed as UTF-8
                    // JSON.
                    if (output.size() + read > 16384) throw new IllegalStateException();
                    output.write(chunk, 0, read);
                }
                return new JSONObject(output.toString("UTF-8"));
            }
        } finally {
            // Runs on every path, including the thrown status errors.
            connection.disconnect();
        }
    }
}
