// Stand-in for the app's web backend: a small local server answering the app's POSTed actions.
package com.dorbevia.manager.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Serves /actions.php (appURL) and /international_buy/actions.php (international_buy_url) on
 * 127.0.0.1:8765. Values come from backend-data.properties beside this class. Purchase,
 * activation and payment verification are always refused: nothing here grants premium.
 */
public final class BackendServer {
    public static final int PORT = 8765;

    private static HttpServer server;
    private static final Properties data = new Properties();
    /** authority -> {name, email}, so the verify answer can show who started the payment. */
    private static final Map<String, String[]> authorities = new ConcurrentHashMap<>();

    private BackendServer() {
    }

    public static synchronized void start() throws IOException {
        if (server != null) return;
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.properties")) {
            data.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/actions.php", BackendServer::handle);
        server.createContext("/international_buy/actions.php", BackendServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] answer = answer(form).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static String answer(Map<String, String> form) {
        String action = form.getOrDefault("action", "");
        switch (action) {
            case "getValue":
                return data.getProperty("value." + form.get("key_name"), "");
            case "checkVersion":
            case "push":
                JSONObject notice = new JSONObject();
                try {
                    notice.put("id", Integer.parseInt(data.getProperty(action + ".id")));
                    notice.put("status", Boolean.parseBoolean(data.getProperty(action + ".status")));
                    for (String key : new String[]{"title_first", "title", "description", "link"})
                        notice.put(key, data.getProperty(action + "." + key, ""));
                } catch (Exception e) {
                    return "error";
                }
                return notice.toString();
            case "which_payment_method":
                return data.getProperty("payment_method", "");
            case "getAuthority":
                String authority = UUID.randomUUID().toString().replace("-", "");
                authorities.put(authority, new String[]{
                        (form.getOrDefault("name", "") + " " + form.getOrDefault("lastname", "")).trim(),
                        form.getOrDefault("email", "")});
                return authority;
            case "addAuthority":
                return "{\"result\":\"error\"}";
            case "buyBefor":
                return "activation_not_exist";
            case "activation":
                return "code_not_exist";
            case "verifyPaymentInternational":
                String[] payer = authorities.getOrDefault(form.getOrDefault("authority", ""), new String[]{"", ""});
                Map<String, String> unpaid = new HashMap<>();
                unpaid.put("username", payer[0]);
                unpaid.put("email", payer[1]);
                unpaid.put("imei", form.getOrDefault("imei", ""));
                unpaid.put("pay_code", "");
                return new JSONObject(unpaid).toString();
            default:
                return "";
        }
    }
}
