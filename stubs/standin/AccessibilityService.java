/*
 * Stand-in for the remote accessibility service at https://accessibility.browserstack.com/api/,
 * and for the HTTPS proxy that tunnels to it. It serves the two calls the library makes: it
 * creates test runs for the one account it was started with, and stops them by their token.
 * Not the real service: it scans nothing.
 */
package standin;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AccessibilityService extends Dispatcher {
    public static final String SCANNER_VERSION = "0.1.0";
    /** The runs made so far, by their token; each holds the body it was created with, its id and status. */
    public final Map<String, JSONObject> runs = new ConcurrentHashMap<>();
    private final AtomicInteger lastId = new AtomicInteger();
    private final String account;
    private final MockWebServer server = new MockWebServer();

    public AccessibilityService(String userName, String accessKey) {
        account = "Basic " + Base64.getEncoder().encodeToString((userName + ":" + accessKey).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Listens on the loopback port (0 for any) as a tunnel proxy, and makes this JVM trust the
     * certificate it makes for the service's host through javax.net.ssl.trustStore.
     */
    public int start(int port) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("accessibility.browserstack.com").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), port);
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("service", certificate.certificate());
        File file = File.createTempFile("service", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) { trustStore.store(out, "standin".toCharArray()); }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        return server.getPort();
    }

    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // A CONNECT to any host is answered with 200, and the TLS that follows ends in this
        // server, whereas a tunnel proxy passes the bytes on to the named host.
        if (request.getMethod().equals("CONNECT")) { return new MockResponse(); }
        String call = request.getMethod() + " " + request.getPath();
        String auth = String.valueOf(request.getHeader("Authorization"));
        JSONObject answer;
        try {
            JSONObject body = (JSONObject) new JSONParser().parse(request.getBody().readUtf8());
            if (call.equals("POST /api/test_runs")) { answer = create(auth, body); }
            else if (call.equals("PUT /api/test_runs/stop")) { answer = stop(auth, body); }
            else { return new MockResponse().setResponseCode(404); }
        } catch (Exception e) {
            answer = answer(false, "message", "Bad request: " + e);
        }
        System.out.println("accessibility service: " + call + " -> " + answer);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toJSONString());
    }

    @SuppressWarnings("unchecked")
    private JSONObject create(String auth, JSONObject run) {
        if (!auth.equals(account)) { return answer(false, "message", "Invalid user name or access key."); }
        List<String> errors = new ArrayList<>();
        for (String key : new String[]{"projectName", "buildName"}) {
            if (run.get(key) == null) { errors.add(key + " is missing"); }
        }
        Map<?, ?> settings = run.get("settings") instanceof Map ? (Map<?, ?>) run.get("settings") : Map.of();
        for (String key : new String[]{"includeTagsInTestingScope", "excludeTagsInTestingScope"}) {
            if (settings.get(key) != null && !(settings.get(key) instanceof List)) { errors.add(key + " must be a list"); }
        }
        if (!errors.isEmpty()) {
            JSONObject answer = answer(false, "message", "Invalid configuration passed.");
            answer.put("errors", errors);
            return answer;
        }
        String token = UUID.randomUUID().toString();
        run.put("id", lastId.incrementAndGet());
        run.put("status", "running");
        runs.put(token, run);
        return answer(true, "data", new JSONObject(Map.of("id", run.get("id"), "accessibilityToken", token, "scannerVersion", SCANNER_VERSION)));
    }

    @SuppressWarnings("unchecked")
    private JSONObject stop(String auth, JSONObject body) {
        JSONObject run = auth.startsWith("Bearer ") ? runs.get(auth.substring(7)) : null;
        if (run == null || !run.get("status").equals("running")) { return answer(false, "message", "No running test run has this token."); }
        run.put("status", "stopped");
        run.put("endTime", body.get("endTime"));
        return answer(true, "data", new JSONObject(Map.of("id", run.get("id"))));
    }

    @SuppressWarnings("unchecked")
    private static JSONObject answer(boolean success, String key, Object value) {
        JSONObject answer = new JSONObject();
        answer.put("success", success);
        answer.put(key, value);
        return answer;
    }
}
