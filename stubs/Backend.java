// A plain stand-in for the app's web backend (sign-in and billing), which can't be had here.
// JDK only, everything in memory; it answers unpaid: no order is ever paid and no plan is active.
// Run: java stubs/Backend.java [port]   (listens on 127.0.0.1, port 8080 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    record Account(String password, String device) {}

    static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>();
    static final Map<String, String> otps = new ConcurrentHashMap<>();
    static final Map<String, String> orders = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, port);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange ex, int port) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parseForm(ex.getRequestMethod().equals("POST") ? body : ex.getRequestURI().getRawQuery());
        String user = sessions.get(cookie(ex, "sid"));
        String id = form.getOrDefault("identifier", "").trim();
        String password = form.getOrDefault("password", "");
        String orderId = form.getOrDefault("order_id", "");
        switch (path) {
            case "/register" -> {
                String err = id.isEmpty() || password.isEmpty() ? "Please fill in all fields."
                        : accounts.containsKey(id) ? "This email/phone is already registered."
                        : !password.equals(form.get("confirm_password")) ? "Passwords do not match." : null;
                if (err != null) {
                    send(ex, 200, "text/html", page("panel-register", "Register", "<div class=\"err\">" + err + "</div>"));
                } else {
                    accounts.put(id, new Account(password, form.get("device_fp")));
                    startSession(ex, id);
                }
            }
            case "/login" -> {
                Account account = accounts.get(id);
                if (account == null || !account.password().equals(password)) {
                    send(ex, 200, "text/html", page("panel-login", "Member Login", "<div class=\"err\">Invalid email/phone or password.</div>"));
                } else if (!account.device().equals(form.get("device_fp"))) {
                    send(ex, 200, "text/html", page("panel-login", "Member Login", "<p>This account is locked on another device.</p>"));
                } else {
                    startSession(ex, id);
                }
            }
            case "/api/heartbeat" -> send(ex, 200, "application/json", user != null
                    ? "{\"ok\":true,\"planState\":\"inactive\",\"secondsLeft\":0}"
                    : "{\"ok\":false,\"reason\":\"not_logged_in\"}");
            case "/forgot/send-otp" -> {
                if (!accounts.containsKey(id)) {
                    send(ex, 200, "text/html", page("panel-forgot", "Forgot Password", "<div class=\"err\">No account with this email/phone.</div>"));
                } else {
                    // No mail or SMS here: the code is shown on the page
                    String otp = String.format("%04d", random.nextInt(10000));
                    otps.put(id, otp);
                    send(ex, 200, "text/html", page("panel-forgot", "Forgot Password", "<p>Your OTP: <b data-testid=\"otp-code\">" + otp + "</b></p>"));
                }
            }
            case "/forgot/reset" -> {
                String otp = otps.get(id);
                String err = otp == null || !otp.equals(form.get("otp")) ? "Invalid or expired OTP."
                        : password.isEmpty() || !password.equals(form.get("confirm_password")) ? "Passwords do not match." : null;
                if (err != null) {
                    send(ex, 200, "text/html", page("panel-forgot", "Reset Password", "<div class=\"err\">" + err + "</div>"));
                } else {
                    otps.remove(id);
                    accounts.computeIfPresent(id, (k, a) -> new Account(password, a.device()));
                    send(ex, 200, "text/html", page("panel-forgot", "Reset Password", "<div class=\"ok\">Password has been reset! Please login.</div>"));
                }
            }
            case "/api/create-order" -> {
                if (user == null) {
                    send(ex, 200, "application/json", "{\"success\":false,\"error\":\"login_required\"}");
                } else {
                    String newId = "order_" + UUID.randomUUID().toString().substring(0, 8);
                    orders.put(newId, user);
                    send(ex, 200, "application/json", "{\"success\":true,\"orderId\":\"" + newId + "\"}");
                }
            }
            case "/api/verify-order" -> {
                if (orders.containsKey(orderId)) {
                    send(ex, 200, "application/json", "{\"orderId\":\"" + orderId + "\",\"status\":\"unpaid\"}");
                } else {
                    send(ex, 404, "application/json", "{\"error\":\"unknown_order\"}");
                }
            }
            // The stand-in takes no payment, so the page never holds credentials
            case "/payment-success" -> send(ex, 200, "text/html", page("panel-payment", "Payment",
                    "<p>Order " + orderId + " is not paid.</p>"));
            // The latest version is this build's own (BuildConfig: VERSION_CODE 3, VERSION_NAME 1.0.2)
            case "/api/check-update" -> send(ex, 200, "application/json",
                    "{\"versionCode\":3,\"versionName\":\"1.0.2\",\"downloadUrl\":\"http://127.0.0.1:" + port + "/app.apk\"}");
            default -> send(ex, 404, "text/plain", "Not found");
        }
    }

    static void startSession(HttpExchange ex, String id) throws IOException {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, id);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
        send(ex, 200, "text/html", "<html><body><div class=\"dashboard\" data-hasplan=\"0\">"
                + "<span class=\"user-chip\">" + id + "</span><a class=\"logout-btn\">Logout</a></div></body></html>");
    }

    static String page(String panel, String title, String content) {
        return "<html><body><div class=\"" + panel + "\"><h2>" + title + "</h2>" + content + "</div></body></html>";
    }

    static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        }
        return "";
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
