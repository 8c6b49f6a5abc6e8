// Stand-in for the DaldeTia controller web service: issues and checks API keys, answers chat
// queries in place of the language model, and hands out dashboard link tokens. Premium is a paid
// plan: every key it issues answers is_premium "false", and only a test's own call may change that.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class StandInController {
    private final HttpServer http;
    private final String botName;
    // Issued key -> premium
    private final Map<String, Boolean> keys = new ConcurrentHashMap<>();
    /** Each chat query received, in order. */
    public final List<JSONObject> queries = new CopyOnWriteArrayList<>();

    public StandInController(int port, String botName) throws IOException {
        this.botName = botName;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::answer);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StandInController controller = new StandInController(Integer.parseInt(args[0]), args[1]);
        System.out.println("Controller stand-in for bot " + args[1] + " at " + controller.url());
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** For tests only: sets an issued key's plan. */
    public void setPremium(String key, boolean premium) {
        keys.replace(key, premium);
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        System.out.println("Controller: " + path + " " + request);
        String key = request.optString("api_key");
        JSONObject reply = new JSONObject();
        if (path.equals("/plugin/connect") && key.isEmpty()) {
            key = UUID.randomUUID().toString();
            keys.put(key, false);
            reply.put("api_key", key);
        } else if (!keys.containsKey(key)) {
            send(exchange, 401, "{\"error\":\"unknown api_key\"}");
            return;
        } else if (path.equals("/plugin/connect")) {
            reply.put("api_key", true);
        } else if (path.equals("/plugin")) {
            queries.add(request);
            reply.put("reply", reply(request.getString("player_name"), request.getString("chat_message"), request.getBoolean("no_casual")));
        } else if (path.equals("/dashboard/create")) {
            reply.put("link", UUID.randomUUID().toString().replace("-", ""));
        } else {
            send(exchange, 404, "{}");
            return;
        }
        reply.put("bot_name", botName);
        reply.put("is_premium", String.valueOf(keys.get(key)));
        send(exchange, 200, reply.toString());
    }

    /** Stands in for the language model: the reply is made from the player's name and message. */
    private String reply(String player, String message, boolean noCasual) {
        if (noCasual && !message.contains("?")) return "";
        return "Hi " + player + ", you said: " + message;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
