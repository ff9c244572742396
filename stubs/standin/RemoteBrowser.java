/*
 * Stand-in for a remote desktop browser behind a W3C WebDriver remote end. It opens sessions with
 * the capabilities asked for (an "appium:" name without its prefix, as mobile remote ends answer
 * it) and records the scripts run in them, printing their arguments. It has
 * no browser and runs no JavaScript: every script answers null.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RemoteBrowser {
    /** The arguments of each script run, by session id, while the session is open. */
    public final Map<String, List<Object>> scripts = new ConcurrentHashMap<>();
    public final URL url;
    private final ObjectMapper json = new ObjectMapper();

    /** Listens on the loopback port (0 for any). */
    public RemoteBrowser(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/session", this::handle);
        server.start();
        url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String method = exchange.getRequestMethod();
        byte[] request = exchange.getRequestBody().readAllBytes();
        Map<String, Object> body = request.length == 0 ? Map.of() : json.readValue(request, Map.class);
        Object value = null;
        int status = 200;
        // Any capabilities are accepted here, whereas a W3C remote end answers session not created
        // when it can't match them.
        if (path.length == 2 && method.equals("POST")) {
            Map<String, Object> asked = (Map<String, Object>) body.get("capabilities");
            Map<String, Object> capabilities = new HashMap<>((Map<String, Object>) asked.getOrDefault("alwaysMatch", Map.of()));
            List<Map<String, Object>> firstMatch = (List<Map<String, Object>>) asked.getOrDefault("firstMatch", List.of());
            if (!firstMatch.isEmpty()) { capabilities.putAll(firstMatch.get(0)); }
            for (String key : List.copyOf(capabilities.keySet())) {
                if (key.startsWith("appium:")) { capabilities.put(key.substring(7), capabilities.remove(key)); }
            }
            String id = UUID.randomUUID().toString();
            scripts.put(id, new ArrayList<>());
            value = Map.of("sessionId", id, "capabilities", capabilities);
        } else if (path.length < 3 || !scripts.containsKey(path[2])) {
            status = 404;
            value = Map.of("error", "invalid session id", "message", "No open session " + (path.length < 3 ? "" : path[2]), "stacktrace", "");
        } else if (path.length == 3 && method.equals("DELETE")) {
            scripts.remove(path[2]);
        } else if (path.length == 5 && path[3].equals("execute")) {
            scripts.get(path[2]).add(body.get("args"));
            System.out.println("remote browser: script arguments " + json.writeValueAsString(body.get("args")));
        } else {
            status = 404;
            value = Map.of("error", "unknown command", "message", method + " " + exchange.getRequestURI(), "stacktrace", "");
        }
        byte[] answer = json.writeValueAsBytes(Collections.singletonMap("value", value));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
