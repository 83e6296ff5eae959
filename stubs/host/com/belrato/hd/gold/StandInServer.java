// Stand-in for the game's state, payment and stats servers: a small HTTP server on 127.0.0.1
// (default port 8480) that answers the endpoints the app calls and keeps what it receives.
package com.belrato.hd.gold;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {
    /** Stat lines received, in order, by the path they came to ("/stats" or "/fallbackstats"). */
    public final Map<String, List<String>> stats = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Other requests received: path, then the query and body parameters. */
    public final List<Map<String, String>> requests = Collections.synchronizedList(new ArrayList<>());
    /** When set, getPaymentInfo answers that payments are blocked, with this message. */
    public volatile String paymentBlockMsg;

    private final HttpServer server;
    private final AtomicInteger orders = new AtomicInteger();

    public StandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public StandInServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        int code = 200;
        String answer = "{}";
        try {
            // Any path ending in "stats" must carry a JSON array of objects; a body that is not
            // one gets 400 with the parse message, and elements added before a bad one stay
            // recorded.
            if (path.endsWith("stats")) {
                JSONArray lines = new JSONArray(body);
                List<String> received = stats.computeIfAbsent(path, p -> Collections.synchronizedList(new ArrayList<>()));
                for (int i = 0; i < lines.length(); i++) {
                    received.add(lines.getJSONObject(i).toString());
                }
            } else {
                Map<String, String> params = new LinkedHashMap<>();
                params.put("path", path);
                parse(exchange.getRequestURI().getRawQuery(), params);
                parse(body, params);
                requests.add(params);
                if (path.equals("/user/getPaymentInfo")) {
                    answer = paymentInfo(params);
                } else if (path.equals("/user/token") && (isEmpty(params.get("pid")) || isEmpty(params.get("token")))) {
                    // a device token is kept only for a known player
                    code = 400;
                    answer = "pid and token are required";
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = e.getMessage();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An order for the package, price and player asked for. */
    private String paymentInfo(Map<String, String> params) throws JSONException {
        String pid = params.get("pid");
        if (pid == null || pid.isEmpty()) {
            // A missing or empty pid gets status 200 with an empty body, not an error code.
            return "";
        }
        if (paymentBlockMsg != null) {
            return new JSONObject().put("paymentBlockMsg", paymentBlockMsg).toString();
        }
        int number = orders.incrementAndGet();
        // Merchant, country and currency are fixed here; the order number counts from 1 per server
        // instance (the first order for package p is "order-1-p"), and the token is the hex
        // hashCode of pid followed by that number.
        return new JSONObject()
                .put("orderId", "order-" + number + "-" + params.get("package_id"))
                .put("token", Integer.toHexString((pid + number).hashCode()))
                .put("merchantId", "merchant-standin")
                .put("country", "IN")
                .put("currency", "INR")
                .put("price", params.get("price"))
                .toString();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8480).start();
        System.out.println("stand-in server on " + server.address());
    }
}
