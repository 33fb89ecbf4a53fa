// Backend replacement for the app's server, for tests and local runs; not the real service.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A JDK HttpServer on 127.0.0.1 that answers the app's API (base url()) and stands in for the
 * payment gateway pages (url() + "gateway/"). State lives in a {@link Store} seeded from
 * stubs/server/data.json. Unknown paths get a 404 JSON body.
 *
 * Endpoints (paths relative to url()):
 * GET hub, hubConfiguration?hubId=; GET dish?hub=&date=&periodOfDay= (+isFav=true&userId=),
 * menu?hub=&date=&periodOfDay=, dish/profile?dishId=, chefDetails/{id}, dish/demand?dishId=&periodOfDay=&hubId=;
 * POST dish/markUserFavourite, dish/unmarkUserFavourite {dishId, userId};
 * POST verificationCode, user, login, resetPassword, device, order, rating, largeOrder (JSON bodies);
 * GET user?email=&checkUser=yes, checkUserDetails?email=,
 * wallet?userId=&totalCredits=yes, wallet?referralCode=, appRating?userId=, order?userId=,
 * checkOrderStatus?objectId=, sendInvoice?email=&identifier=, rating?orderId=,
 * notifications?date=&hubId=(&userId=); GET images/... (a placeholder PNG);
 * gateway/_payment (PayU form), gateway/wallet (MobiKwik form): 302 to gateway/paymentFailure, or
 * gateway/paymentSuccess once a test sets it paid; POST gateway/merchant/postservice.php?form=2
 * (command get_user_cards / delete_user_card).
 */
public final class Backend {

    /** Something the backend "sent": an OTP, a recovery code, an invoice, an enquiry. */
    public static final class Message {
        /** otp, recovery-email, recovery-sms, invoice or large-order. */
        public final String kind;
        /** Phone number or e-mail address. */
        public final String to;
        public final String text;
        /** The code sent (OTP, recovery code), the order identifier of an invoice, or the enquiry id. */
        public final String code;

        Message(String kind, String to, String text, String code) {
            this.kind = kind;
            this.to = to;
            this.text = text;
            this.code = code;
        }
    }

    /** A 1x1 PNG for every image the app asks for. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private final HttpServer server;
    private final ExecutorService executor;
    final Store store;
    private final String url;

    private Backend(HttpServer server, ExecutorService executor, Store store) {
        this.server = server;
        this.executor = executor;
        this.store = store;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store.baseUrl = url;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default data file. */
    public static Backend start(int port) {
        return start(port, Paths.get("stubs/server/data.json"));
    }

    /** Starts on 127.0.0.1:port (0 = a free port) seeded from the given data file. */
    public static Backend start(int port, Path data) {
        try {
            Store store = new Store(new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "backend-http");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            Backend backend = new Backend(server, executor, store);
            server.createContext("/", backend::handle);
            server.start();
            return backend;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend could not start from " + data + ": " + e, e);
        }
    }

    /** Base URL, "http://127.0.0.1:<port>/". */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- for tests ----------------------------------------------------------------------------

    /** Everything "sent" so far, oldest first. */
    public List<Message> outbox() {
        synchronized (store) {
            return new ArrayList<>(store.outbox);
        }
    }

    /** Sets an order's (its id, e.g. "ord1001") status: PENDING, DELIVERED, CANCELLED or FAILED. */
    public void markOrder(String orderId, String status) {
        synchronized (store) {
            store.order(orderId).status = status;
        }
    }

    /** Sets the promoCode an order is listed with (null unless set), e.g. the text "null" some servers send. */
    public void setPromoCode(String orderId, String promoCode) {
        synchronized (store) {
            store.order(orderId).promoCode = promoCode;
        }
    }

    /** Adds a card to the gateway's saved cards of that e-mail (mode "CC" or "DC"). */
    public void addSavedCard(String email, String token, String cardNo, String brand, String mode) {
        synchronized (store) {
            store.addSavedCard(email, token, cardNo, brand, mode);
        }
    }

    /**
     * Sets the notice hubConfiguration hands out for a hub; a null text removes it. gotoLink is a
     * period's display name (e.g. "Dinner") to open that tab, or anything else for Notifications.
     */
    public void setInterstitialNotification(String hubId, String title, String text, String imageLink,
                                            String buttonText, String gotoLink) {
        synchronized (store) {
            store.setInterstitial(hubId, text == null ? null : Store.o("title", title, "text", text,
                    "imageLink", imageLink, "buttonText", buttonText, "gotoLink", gotoLink));
        }
    }

    /** How many "I want this" requests a dish got, over all periods and hubs. */
    public int demand(String dishId) {
        synchronized (store) {
            return store.demandCount(dishId);
        }
    }

    /** Every request received, as "METHOD path?query", oldest first. */
    public List<String> requestLog() {
        synchronized (store) {
            return new ArrayList<>(store.requestLog);
        }
    }

    /** The devices registered through POST device, oldest first (identifier, user, hub, ...). */
    public List<JSONObject> devices() {
        synchronized (store) {
            return new ArrayList<>(store.devices.values());
        }
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        final String location;

        Reply(int status, String contentType, byte[] body, String location) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.location = location;
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply html(int status, String html, String location) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), location);
        }
    }

    private static final class Request {
        final String method, path, body;
        final Map<String, String> query;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        String q(String name) {
            String v = query.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        JSONObject json() {
            if (body.trim().isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new Store.ApiError(400, "The body is not a JSON object: " + e.getMessage());
            }
        }

        Map<String, String> form() {
            return parseForm(body);
        }
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath().replaceAll("^/+", "").replaceAll("/+$", "");
            String rawQuery = exchange.getRequestURI().getRawQuery();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Request request = new Request(exchange.getRequestMethod().toUpperCase(), path, parseForm(rawQuery), body);
            synchronized (store) {
                store.requestLog.add(request.method + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
                reply = route(request);
            }
        } catch (Store.ApiError e) {
            reply = Reply.json(e.status, e.body);
        } catch (RuntimeException e) {
            reply = Reply.json(500, Store.o("message", "Internal error: " + e, "status", 500));
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The one router: path and method to a Store call. */
    private Reply route(Request r) {
        String p = r.path;
        if (p.startsWith("chefDetails/")) {
            return ok(store.chefDetails(p.substring("chefDetails/".length())));
        }
        if (p.startsWith("images/")) {
            return new Reply(200, "image/png", PNG, null);
        }
        if (p.startsWith("gateway/")) {
            return gateway(r, p.substring("gateway/".length()));
        }
        switch (p) {
            case "hub":
                return ok(store.hubList());
            case "hubConfiguration":
                return ok(store.hubConfiguration(r.q("hubId")));
            case "dish":
                if ("true".equalsIgnoreCase(r.q("isFav"))) {
                    return ok(store.favouriteIds(r.q("userId"), r.q("hub"), r.q("date"), r.q("periodOfDay")));
                }
                return ok(store.dishList(r.q("hub"), r.q("date"), r.q("periodOfDay")));
            case "menu":
                return ok(store.menuList(r.q("hub"), r.q("date"), r.q("periodOfDay")));
            case "dish/profile":
                return ok(store.dishProfile(r.q("dishId")));
            case "dish/markUserFavourite":
                return ok(store.favourite(r.json(), true));
            case "dish/unmarkUserFavourite":
                return ok(store.favourite(r.json(), false));
            case "dish/demand":
                return ok(store.demand(r.q("dishId"), r.q("periodOfDay"), r.q("hubId")));
            case "verificationCode":
                return ok(store.verificationCode(r.json()));
            case "user":
                if (r.method.equals("POST")) {
                    return ok(store.postUser(r.json()));
                }
                return ok(store.checkUser(r.q("email")));
            case "login":
                return ok(store.login(r.json()));
            case "checkUserDetails":
                return ok(store.checkUserDetails(r.q("email")));
            case "resetPassword":
                return ok(store.resetPassword(r.json()));
            case "device":
                return ok(store.device(r.json()));
            case "wallet":
                if (r.q("referralCode") != null) {
                    return ok(store.referral(r.q("referralCode")));
                }
                if (r.q("userId") != null) {
                    return ok(store.wallet(r.q("userId")));
                }
                throw Store.ApiError.field(400, "userId or referralCode is required", "userId");
            case "appRating":
                return ok(store.appRating(r.q("userId")));
            case "order":
                if (r.method.equals("POST")) {
                    JSONObject body = r.json();
                    try {
                        return ok(store.orderJson(store.placeOrder(body, false)));
                    } catch (Store.ApiError e) {
                        throw store.refundRefused(body, e);
                    }
                }
                return ok(store.ordersOf(r.q("userId")));
            case "checkOrderStatus":
                return ok(store.orderStatus(r.q("objectId")));
            case "sendInvoice":
                return ok(store.sendInvoice(r.q("email"), r.q("identifier")));
            case "rating":
                if (r.method.equals("POST")) {
                    return ok(store.postRating(r.json()));
                }
                return ok(store.ratingsFor(r.q("orderId")));
            case "notifications":
                return ok(store.notifications(r.q("date"), r.q("hubId"), r.q("userId")));
            case "largeOrder":
                return ok(store.largeOrder(r.json()));
            default:
                throw new Store.ApiError(404, "No such endpoint: " + r.method + " /" + p);
        }
    }

    private static Reply ok(Object json) {
        return Reply.json(200, json);
    }

    /** The payment gateway's pages (PayU and MobiKwik) under gateway/. */
    private Reply gateway(Request r, String page) {
        switch (page) {
            case "_payment":
            case "wallet": {
                Map<String, String> form = r.form();
                form.putAll(r.query);
                String target = store.pay(page.equals("wallet") ? "mobikwik" : "payu", form);
                return Reply.html(302, "<html><head><meta http-equiv=\"refresh\" content=\"0;url=" + target
                        + "\"></head><body>Processing payment&hellip; <a href=\"" + target + "\">continue</a></body></html>",
                        target);
            }
            case "paymentSuccess":
            case "paymentFailure": {
                boolean success = page.equals("paymentSuccess");
                return Reply.html(200, "<html><body><h3>Payment " + (success ? "successful" : "failed")
                        + "</h3><p>Transaction " + escape(r.query.get("txnid")) + "</p></body></html>", null);
            }
            case "merchant/postservice.php":
                return ok(store.cardService(r.form()));
            default:
                throw new Store.ApiError(404, "No such gateway page: /gateway/" + page);
        }
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
