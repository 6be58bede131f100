// Stand-in for the game server, which no registry serves: the login check, the game page and the
// order endpoints that the app calls, on 127.0.0.1 under the base path /cq-test. Started by the
// tests and the README's start, which point the app's cq.base setting at it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves one loopback HttpServer on a free port and routes each request under the base path by
 * method and path. A login with a nonempty uid and token gets a random session cookie kept in
 * memory, and both order creation and order status need that cookie. Orders are priced only from
 * the fixed two-sku list, stored as undelivered, and report delivered only after a test calls
 * deliver, while testRecorded is always false. Malformed or incomplete JSON bodies get 400.
 */
public final class GameServer {
    /** The product code the server was set up with for the app's QuickSDK channel. */
    public static final String PRODUCT_CODE = "72773832100470502940900496933440";
    private static final String PATH = "/cq-test";
    private static final String COOKIE = "cq_session";
    /** Its small price list: sku to cents. */
    private static final Map<String, Long> PRICES = Map.of("gift_6", 600L, "gift_30", 3000L);
    private static GameServer running;

    private final HttpServer server;
    /** Session to uid. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Order number to whether it was delivered. */
    private final Map<String, Boolean> orders = new ConcurrentHashMap<>();
    private volatile String lastOrder;

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH + "/", this::handle);
        server.start();
    }

    /** Starts the stand-in once and points the cq.base setting at it. */
    public static synchronized GameServer start() throws IOException {
        if (running == null) {
            running = new GameServer();
            System.setProperty("cq.base", running.base());
        }
        return running;
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Lets a test answer a path itself, for the statuses and orders that the stand-in never gives. */
    public HttpServer http() { return server; }

    /** The number of the order created last, or null. */
    public String lastOrder() { return lastOrder; }

    /** Only a test's own call marks an order delivered. */
    public void deliver(String cpOrderNo) { orders.replace(cpOrderNo, true); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        boolean post = "POST".equals(exchange.getRequestMethod());
        try {
            if (post && path.equals("/api/android/login")) {
                login(exchange, body(exchange));
            } else if (!post && path.equals("/android.html")) {
                send(exchange, 200, "text/html", "<!DOCTYPE html><html><body><iframe></iframe></body></html>");
            } else if (post && path.equals("/api/orders")) {
                createOrder(exchange, body(exchange));
            } else if (!post && path.startsWith("/api/orders/")) {
                orderStatus(exchange, path.substring("/api/orders/".length()));
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (JSONException malformed) {
            send(exchange, 400, "application/json", "{\"error\":\"BadRequest\"}");
        }
    }

    private void login(HttpExchange exchange, JSONObject request) throws IOException {
        String uid = request.optString("uid");
        if (uid.isEmpty() || request.optString("token").isEmpty()) {
            send(exchange, 401, "application/json", "{\"error\":\"LoginRejected\"}");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, uid);
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=" + PATH + "; HttpOnly");
        send(exchange, 200, "application/json", "{\"ok\":true}");
    }

    private void createOrder(HttpExchange exchange, JSONObject request) throws IOException, JSONException {
        if (session(exchange) == null) {
            send(exchange, 401, "application/json", "{\"error\":\"Unauthorized\"}");
            return;
        }
        String sku = request.getString("sku");
        Long cents = PRICES.get(sku);
        if (cents == null) {
            send(exchange, 400, "application/json", "{\"error\":\"GiftUnavailable\"}");
            return;
        }
        String orderNo = UUID.randomUUID().toString().replace("-", "");
        // The cents become a two-decimal string, so gift_6's 600 gives 6.00, which also names the
        // goods 6.00元礼包.
        String amount = BigDecimal.valueOf(cents, 2).toPlainString();
        String roleId = request.getString("roleId");
        JSONObject order = new JSONObject()
                .put("paymentsEnabled", true)
                .put("productCode", PRODUCT_CODE)
                .put("cpOrderNo", orderNo)
                .put("goodsId", sku)
                .put("userRoleId", roleId)
                .put("serverId", request.getString("serverId"))
                .put("serverName", "测试一区")
                .put("userRoleName", "角色" + roleId)
                .put("goodsName", amount + "元礼包")
                .put("goodsDesc", "充值" + amount + "元")
                .put("count", 1)
                .put("cents", cents)
                .put("amount", amount)
                .put("extrasParams", orderNo);
        orders.put(orderNo, false);
        lastOrder = orderNo;
        send(exchange, 200, "application/json", order.toString());
    }

    private void orderStatus(HttpExchange exchange, String orderNo) throws IOException, JSONException {
        Boolean delivered = orders.get(orderNo);
        if (session(exchange) == null) {
            send(exchange, 401, "application/json", "{\"error\":\"Unauthorized\"}");
        } else if (delivered == null) {
            send(exchange, 404, "application/json", "{\"error\":\"NoSuchOrder\"}");
        } else {
            send(exchange, 200, "application/json",
                    new JSONObject().put("delivered", delivered).put("testRecorded", false).toString());
        }
    }

    /** The uid of the request's session cookie, or null. */
    private String session(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String cookie : header.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(COOKIE)) return sessions.get(pair[1]);
        }
        return null;
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
