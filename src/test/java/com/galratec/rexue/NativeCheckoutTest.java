package com.galratec.rexue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;

import gameserver.GameServer;

import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NativeCheckoutTest {
    private static final String GIFT = "{\"sku\":\"gift_6\",\"roleId\":\"42\",\"serverId\":\"1\"}";
    private static final String UNPAID = "支付未完成，请稍后重试。若已扣款，请联系客服核对。（错误码：UNPAID）";
    private static final String GENERIC = "订单未创建，请稍后重试。";

    private GameServer server;
    private String orders;
    private WebView game;

    @Before
    public void setUp() throws Exception {
        server = GameServer.start();
        orders = URI.create(server.base()).getPath() + "/api/orders";
        game = Host.game(Host.launchGame().get());
    }

    @After
    public void tearDown() {
        Payment.getInstance().setPaid(false);
        answer(0, null);
    }

    /** Answers the order request in the test with this status and body; a null body stops it. */
    private void answer(int status, String body) {
        try {
            // HttpServer.removeContext throws IllegalArgumentException when no handler is bound to
            // that path, which is why the catch stays empty.
            server.http().removeContext(orders);
        } catch (IllegalArgumentException none) {
            // Nothing answered it yet.
        }
        if (body == null) return;
        server.http().createContext(orders, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact UTF-8 byte count is sent as the fixed response length.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(bytes);
            }
        });
    }

    private void buy(String data) {
        assertTrue(Host.follow(game, "cqpay://checkout?data=" + Uri.encode(data)));
    }

    /** Buys the gift and waits for the message that ends the attempt. */
    private void buyExpecting(String data, String message) throws Exception {
        buy(data);
        // The first toast is always the order-creation notice; the wait then runs the looper until
        // some other toast replaces it.
        assertEquals("正在创建订单…", ShadowToast.getTextOfLatestToast());
        Host.await(() -> !"正在创建订单…".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    /** Waits, without running the main looper, until the stand-in created an order after previous. */
    private String newOrder(String previous) throws InterruptedException {
        // Polls for at most 1000 × 10 ms = 10 s without idling, so callbacks on the main thread
        // stay queued. It may return the previous order if none came.
        for (int i = 0; i < 1000 && Objects.equals(previous, server.lastOrder()); i++) Thread.sleep(10);
        return server.lastOrder();
    }

    private static JSONObject order() throws Exception {
        // A well-formed answer that matches GIFT: the same goods, role and server, a 32-character
        // lowercase hex cpOrderNo, and 600 cents agreeing with "6.00".
        return new JSONObject().put("paymentsEnabled", true).put("productCode", GameServer.PRODUCT_CODE)
                .put("cpOrderNo", "0123456789abcdef0123456789abcdef").put("goodsId", "gift_6")
                .put("userRoleId", "42").put("serverId", "1").put("serverName", "测试一区")
                .put("userRoleName", "角色42").put("goodsName", "6元礼包").put("goodsDesc", "充值6元")
                .put("count", 1).put("cents", 600).put("amount", "6.00");
    }

    @Test
    public void purchaseFromTheGamePageReachesQuickSdkAndReportsDelivery() throws Exception {
        buyExpecting(GIFT, UNPAID);

        // Once paid, the new order is found, the server is told it was delivered, and the app
        // reports the payment as arrived.
        Payment.getInstance().setPaid(true);
        String previous = server.lastOrder();
        buy(GIFT);
        server.deliver(newOrder(previous));
        Host.await(() -> "充值已到账。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void localChecksStopThePurchaseBeforeTheServer() throws Exception {
        // A space in the sku, a leading zero in roleId, a five-digit serverId and a missing
        // serverId are each rejected at once, since the toast is read without running the looper.
        for (String bad : new String[] {
                "{\"sku\":\"gift 6\",\"roleId\":\"42\",\"serverId\":\"1\"}",
                "{\"sku\":\"gift_6\",\"roleId\":\"042\",\"serverId\":\"1\"}",
                "{\"sku\":\"gift_6\",\"roleId\":\"42\",\"serverId\":\"12345\"}",
                "{\"sku\":\"gift_6\",\"roleId\":\"42\"}"}) {
            buy(bad);
            assertEquals(bad, "商品信息无效，请重新打开充值页面。", ShadowToast.getTextOfLatestToast());
        }

        buy(GIFT);
        // A second buy while the first order is still open gets the "processing" notice instead of
        // a new order.
        buy(GIFT);
        assertEquals("正在处理订单，请稍候。", ShadowToast.getTextOfLatestToast());
        Host.await(() -> UNPAID.equals(ShadowToast.getTextOfLatestToast()));

        // With no cookies left, the purchase ends at once with the session-expired message.
        CookieManager.getInstance().removeAllCookies(null);
        buy(GIFT);
        assertEquals("登录已过期，请重新登录。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ordersThatDoNotMatchTheRequestAreRejected() throws Exception {
        // The canned order passes every check and reaches Payment, which answers unpaid.
        answer(200, order().toString());
        buyExpecting(GIFT, UNPAID);

        // Each fault changes one field: payments off, a wrong product code, an uppercase or
        // 16-character cpOrderNo, other goods, role or server, zero cents, an amount that differs
        // from the cents, or an amount with three decimals. Every one of them ends with the
        // generic message.
        Object[][] faults = {
                {"paymentsEnabled", false}, {"productCode", "1"},
                {"cpOrderNo", "0123456789ABCDEF0123456789ABCDEF"}, {"cpOrderNo", "0123456789abcdef"},
                {"goodsId", "gift_30"}, {"userRoleId", "43"}, {"serverId", "2"},
                {"cents", 0}, {"amount", "6.01"}, {"amount", "6.005"}};
        for (Object[] fault : faults) {
            answer(200, order().put((String) fault[0], fault[1]).toString());
            buyExpecting(GIFT, GENERIC);
        }
        // Cents and amount agree here (10000001 cents is 100000.01), yet the order is refused, so
        // amounts this large are rejected.
        answer(200, order().put("cents", 10000001).put("amount", "100000.01").toString());
        buyExpecting(GIFT, GENERIC);
    }

    @Test
    public void serverAnswersMapToTheirMessages() throws Exception {
        // An unknown sku gets the locked-or-expired gift message.
        buyExpecting("{\"sku\":\"gift_404\",\"roleId\":\"42\",\"serverId\":\"1\"}", "该礼包当前未解锁或已过期。");

        String[][] reasons = {
                {"PreviousPaymentPending", "上一笔充值正在核对到账，请稍候。若已扣款，请勿重复付款。"},
                {"ActivityClosed", "该活动暂不可购买；若页面显示开放，请联系客服核对活动状态。"},
                {"ActivityStateNotSaved", "活动数据正在同步，请稍后重试，无需重新登录。"},
                {"PurchaseLimitReached", "该礼包已达到购买上限，或已有待支付订单。"},
                {"Unknown", "订单创建失败，请重新打开礼包页面后重试。"}};
        for (String[] reason : reasons) {
            // Each known 400 error code maps to its own message, and an unknown code gets the
            // reopen-and-retry message.
            answer(400, "{\"error\":\"" + reason[0] + "\"}");
            buyExpecting(GIFT, reason[1]);
        }
        // A 503 means payments are not open yet; a 500 falls to the generic message.
        answer(503, "{}");
        buyExpecting(GIFT, "充值到账功能正在联调，暂未开放付款。");
        answer(500, "{}");
        buyExpecting(GIFT, GENERIC);
        // The padding makes the body larger than 16384 bytes, and such a body gets the generic
        // message whatever its status or error code.
        String large = "{\"error\":\"ActivityClosed\",\"pad\":\"" + "x".repeat(16384) + "\"}";
        answer(400, large);
        buyExpecting(GIFT, GENERIC);
        answer(200, large);
        buyExpecting(GIFT, GENERIC);

        answer(0, null);
        // Without the canned reply, an unknown session cookie leads to the session-expired
        // message.
        CookieManager.getInstance().setCookie(server.base() + "/", "cq_session=unknown");
        buyExpecting(GIFT, "登录已过期，请重新登录。");
    }

    @Test
    public void cancelEndsTheOrderAndOtherCallbacksAreIgnored() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        String previous = server.lastOrder();
        buy(GIFT);
        String order = newOrder(previous);
        // Waits up to 10 s until the main looper has a task queued.
        for (int i = 0; i < 1000 && looper.isIdle(); i++) Thread.sleep(10);
        // Runs the order's hand-over to Payment.pay, but not yet the stand-in's unpaid answer.
        looper.runOneTask();

        // A cancel for another order number is ignored, so the creation notice stays.
        QuickSDK.getInstance().getPayNotifier().onCancel("ffffffffffffffffffffffffffffffff");
        assertEquals("正在创建订单…", ShadowToast.getTextOfLatestToast());
        QuickSDK.getInstance().getPayNotifier().onCancel(order);
        assertEquals("支付已取消。", ShadowToast.getTextOfLatestToast());
        looper.idle();
        assertEquals("支付已取消。", ShadowToast.getTextOfLatestToast());
    }
}
