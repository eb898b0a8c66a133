/*
 * Stand-in (not part of the SDK): the config host that the SDK's ConfigFetcher calls, for tests and the example.
 * An HTTPS server on 127.0.0.1 (a free port) that answers GET /rest/sC/v1 with stubs/config/inventory-config.json,
 * using the self-signed certificate for 127.0.0.1 in stubs/config/stand-in-tls.p12 (password "stand-in").
 * It also takes the telemetry posts (POST /v2/events/{init,failure,lifecycle}) and keeps them for a test to read;
 * decrypt() opens their JWE bodies with the private half (stubs/config/telemetry-key.pem) of the config's tC key.
 * It is also the VAST ad host: GET /vast/<name> serves stubs/config/vast/<name> (in .xml files "{base}" becomes this
 * server's URL), and GET /track/<event> answers 200 and records the path as a tracker hit.
 * It is also the RTB bid host: POST /rtb/bid takes an OpenRTB request, keeps its body, and answers one seat ("stand-in")
 * that bids on every impression whose floor is below MAX_BID (price: floor + 0.25) with the creative the impression asks
 * for (video: the VAST of vast/inline.xml, bid type "video"; banner: MRAID html whose tap opens <base>/click, bid type
 * "banner"), with "api": 7 (OMID) where the impression offers 7; its win/loss and impression links point at
 * GET /rtb/notice/<kind>, which answers 200 and records path and query.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.JsonAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.LinkedHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class StandInServer implements AutoCloseable {
    public static final String CONFIG_PATH = "/rest/sC/v1";
    /** The host URL to hand to the SDK; the port travels in the request URL the SDK builds. */
    public static final String HOST_URL = "https://127.0.0.1";
    public static final String TELEMETRY_PATH = "/v2/events/";
    /** The key id that the served config gives with its telemetry public key (tC.pKI). */
    public static final String TELEMETRY_KEY_ID = "stand-in-telemetry";

    /** One telemetry post as received: path, query ("" when none), Content-Type, body, and the status answered. */
    public record TelemetryPost(String path, String query, String contentType, String body, int status) {}

    private static final char[] PASSWORD = "stand-in".toCharArray();

    private final HttpsServer server;
    private final SSLContext sslContext;
    private final X509TrustManager trustManager;
    private final List<String> configQueries = Collections.synchronizedList(new ArrayList<>());
    private final List<String> trackerHits = Collections.synchronizedList(new ArrayList<>());
    private volatile int configStatus = 200;
    private final LinkedBlockingQueue<TelemetryPost> telemetryPosts = new LinkedBlockingQueue<>();
    private volatile int telemetryStatus = 200;
    /** The highest price the stand-in bidder pays; an impression with a floor at or above it gets no bid. */
    public static final double MAX_BID = 20.0;
    private final List<String> bidRequests = Collections.synchronizedList(new ArrayList<>());
    private final LinkedBlockingQueue<String> notices = new LinkedBlockingQueue<>();
    @SuppressWarnings({"rawtypes", "unchecked"})
    private final JsonAdapter<Map<String, Object>> json = (JsonAdapter) new Moshi.Builder().build().adapter(Map.class);
    private static volatile StandInServer current;

    private StandInServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = resource("stand-in-tls.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(CONFIG_PATH, this::serveConfig);
        server.createContext(TELEMETRY_PATH, this::takeTelemetry);
        server.createContext("/vast/", this::serveVast);
        server.createContext("/track/", this::recordTrackerHit);
        server.createContext("/rtb/bid", this::answerBid);
        server.createContext("/rtb/notice/", this::recordNotice);
        server.start();
    }

    public static StandInServer start() throws Exception {
        StandInServer started = new StandInServer();
        current = started;
        return started;
    }

    /** The port of the server started last, or 0: what StandInPortInterceptor sends calls on to. */
    static int currentPort() {
        StandInServer server = current;
        return server == null ? 0 : server.port();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Trust for the stand-in's certificate, for the client that calls it. */
    public SSLContext clientSslContext() {
        return sslContext;
    }

    public X509TrustManager trustManager() {
        return trustManager;
    }

    /** The HTTP status the config endpoint answers with from now on (200 serves the file). */
    public void setConfigStatus(int status) {
        configStatus = status;
    }

    /** The HTTP status the telemetry endpoints answer with from now on. */
    public void setTelemetryStatus(int status) {
        telemetryStatus = status;
    }

    /** The next telemetry post received (waits up to the given seconds; null when none came). */
    public TelemetryPost nextTelemetryPost(long seconds) throws InterruptedException {
        return telemetryPosts.poll(seconds, TimeUnit.SECONDS);
    }

    /** The JSON inside a telemetry body, read with the private key that matches the config's key id. */
    public static String decrypt(String jwe) throws Exception {
        JWEObject object = JWEObject.parse(jwe);
        if (!TELEMETRY_KEY_ID.equals(object.getHeader().getKeyID())) {
            throw new IllegalArgumentException("unknown key id " + object.getHeader().getKeyID());
        }
        String pem;
        try (InputStream in = resource("telemetry-key.pem")) {
            pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
        byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""));
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        object.decrypt(new RSADecrypter(key));
        return object.getPayload().toString();
    }

    /** Query strings of the config requests received so far ("" when a request had none). */
    public List<String> configQueries() {
        return new ArrayList<>(configQueries);
    }

    /** The full URL of a path on this server, e.g. url("/vast/wrapper.xml"). */
    public String url(String path) {
        return HOST_URL + ":" + port() + path;
    }

    /** Paths of the tracker requests received so far (e.g. "/track/impression"), in arrival order. */
    public List<String> trackerHits() {
        return new ArrayList<>(trackerHits);
    }

    /** Bodies of the bid requests received so far, in arrival order. */
    public List<String> bidRequests() {
        return new ArrayList<>(bidRequests);
    }

    /** The next notice received as "path?query" (waits up to the given seconds; null when none came). */
    public String nextNotice(long seconds) throws InterruptedException {
        return notices.poll(seconds, TimeUnit.SECONDS);
    }

    @SuppressWarnings("unchecked")
    private void answerBid(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        bidRequests.add(body);
        Map<String, Object> request = json.fromJson(body);
        List<Object> bids = new ArrayList<>();
        List<Map<String, Object>> imps = (List<Map<String, Object>>) request.getOrDefault("imp", List.of());
        for (Map<String, Object> imp : imps) {
            double floor = imp.get("bidfloor") instanceof Number n ? n.doubleValue() : 0.0;
            if (floor >= MAX_BID) continue;
            Map<String, Object> ext = (Map<String, Object>) imp.getOrDefault("ext", Map.of());
            String bidder = ext.keySet().stream().findFirst().orElse("stand-in");
            String impId = String.valueOf(imp.get("id"));
            boolean video = imp.get("video") != null;
            Map<String, Object> targeting = new LinkedHashMap<>();
            targeting.put("hb_bidder", bidder);
            targeting.put("hb_cache_id", "cache-" + impId);
            Map<String, Object> prebid = new LinkedHashMap<>();
            prebid.put("type", video ? "video" : "banner");
            prebid.put("targeting", targeting);
            prebid.put("client_load_trackers", List.of(url("/rtb/notice/bid")));
            prebid.put("impressions", List.of(url("/rtb/notice/impression")));
            Map<String, Object> bid = new LinkedHashMap<>();
            bid.put("id", "bid-" + impId);
            bid.put("impid", impId);
            bid.put("price", floor + 0.25);
            bid.put("adm", video ? vastAdm() : "<html><body><script src=\"mraid.js\"></script><div onclick=\"mraid.open('" + url("/click")
                    + "')\">stand-in ad " + impId + "</div></body></html>");
            bid.put("crid", "creative-" + impId);
            bid.put("cid", "campaign-" + impId);
            // A creative that supports OMID (api 7) where the impression's banner or video offers it.
            if (imp.values().stream().anyMatch(v -> v instanceof Map<?, ?> m && m.get("api") instanceof List<?> apis && apis.contains(7.0))) {
                bid.put("api", 7);
            }
            bid.put("ext", Map.of("prebid", prebid));
            bids.add(bid);
        }
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", String.valueOf(request.get("id")));
        response.put("bidid", "stand-in-" + bidRequests.size());
        response.put("cur", "USD");
        response.put("seatbid", List.of(Map.of("seat", "stand-in", "bid", bids)));
        byte[] out = json.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private String vastAdm() throws IOException {
        try (InputStream in = resource("vast/inline.xml")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("{base}", url(""));
        }
    }

    private void recordNotice(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        notices.add(exchange.getRequestURI().getPath() + "?" + (query == null ? "" : query));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private void serveVast(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/vast/".length());
        byte[] body;
        try (InputStream in = resource("vast/" + name)) {
            body = in.readAllBytes();
        } catch (IOException e) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (name.endsWith(".xml")) {
            body = new String(body, StandardCharsets.UTF_8).replace("{base}", url("")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
        } else {
            exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void recordTrackerHit(HttpExchange exchange) throws IOException {
        trackerHits.add(exchange.getRequestURI().getPath());
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        configQueries.add(query == null ? "" : query);
        byte[] body;
        int status = configStatus;
        if (status == 200) {
            try (InputStream in = resource("inventory-config.json")) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replace("{standInPort}", String.valueOf(port())).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            body = ("stand-in answers " + status).getBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void takeTelemetry(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        int status = telemetryStatus;
        telemetryPosts.add(new TelemetryPost(exchange.getRequestURI().getPath(), query == null ? "" : query,
                exchange.getRequestHeaders().getFirst("Content-Type"), body, status));
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static InputStream resource(String name) throws IOException {
        InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name);
        if (in == null) throw new IOException("stubs/config/" + name + " is not on the class path");
        return in;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
