/*
 * Stands in for the platform server (the vendor's backend, which can't be had here): a small HTTP
 * server on 127.0.0.1 answering every call the SDK makes (PlatformClientUtils), computed from the
 * request and PlatformState. Tests start it in-process on port 0; run main to start it alone on the
 * port of the app's setting sdk_server_url (8089 unless a port is given).
 */
package stubs.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PlatformServer {

    public static final int DEFAULT_PORT = 8089;

    private static final String SEED = "/platform-seed.json";

    private HttpServer server;
    private ExecutorService executor;
    private PlatformState state;
    private boolean verbose;
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    private final AtomicInteger inFlight = new AtomicInteger();

    /**
     * Starts it alone: java stubs.platform.PlatformServer [port]
     */
    public static void main(final String[] args) throws IOException {
        PlatformServer platform = new PlatformServer();
        platform.verbose = true;
        platform.start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Platform stand-in listening on " + platform.url());
    }

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one) with a fresh state from the seed.
     * Returns the port.
     */
    public int start(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        InputStream seed = PlatformServer.class.getResourceAsStream(SEED);
        if (seed == null) {
            throw new IOException("No " + SEED + " on the class path");
        }
        try {
            state = new PlatformState(seed, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } finally {
            seed.close();
        }
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable runnable) {
                Thread thread = new Thread(runnable, "platform-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(final HttpExchange exchange) throws IOException {
                exchange(exchange);
            }
        });
        server.start();
        return port();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The value for sdk_server_url / PodifiCredentials: http://127.0.0.1:port/
     */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public PlatformState state() {
        return state;
    }

    /**
     * Every request answered so far, as "METHOD path -> status", oldest first.
     */
    public List<String> requests() {
        return new ArrayList<String>(requests);
    }

    /**
     * The number of requests being answered now.
     */
    public int inFlight() {
        return inFlight.get();
    }

    private void exchange(final HttpExchange exchange) throws IOException {
        inFlight.incrementAndGet();
        try {
            answerExchange(exchange);
        } finally {
            inFlight.decrementAndGet();
        }
    }

    private void answerExchange(final HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        int status;
        try {
            byte[] raw = PlatformState.readAll(exchange.getRequestBody());
            JsonNode body = MissingNode.getInstance();
            if (raw.length > 0) {
                try {
                    body = state.mapper.readTree(raw);
                } catch (IOException e) {
                    throw new PlatformState.Failure(400, "400", "Body is not JSON");
                }
            }
            Object answer = route(method, path.startsWith("/") ? path.substring(1) : path,
                    query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), body);
            status = answer(exchange, method, answer);
        } catch (PlatformState.Failure failure) {
            status = failure.status;
            if (status == 401) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"platform\"");
            }
            send(exchange, status, "application/json", failure.body.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            status = 500;
            ObjectNode error = state.mapper.createObjectNode();
            error.putObject("errors").put("500", String.valueOf(e));
            send(exchange, status, "application/json", error.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (verbose) {
            System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
        }
    }

    /**
     * Writes a route's answer: JSON (GETs carry an ETag, and If-None-Match on it gives 304), a
     * byte[] image, a String page, or nothing (200 with an empty body).
     */
    private int answer(final HttpExchange exchange, final String method, final Object answer) throws IOException {
        if (answer == null) {
            logged(exchange, 200).sendResponseHeaders(200, -1);
            exchange.close();
            return 200;
        }
        if (answer instanceof byte[]) {
            return send(exchange, 200, "image/png", (byte[]) answer);
        }
        if (answer instanceof String) {
            String html = "<html><body><p>" + answer + "</p></body></html>";
            return send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
        JsonNode json = (JsonNode) answer;
        String eTag = json.path("offerDelivery").has("etag") ? json.path("offerDelivery").path("etag").asText() : null;
        if ("GET".equals(method)) {
            eTag = PlatformState.etag(json);
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            if (ifNoneMatch != null) {
                for (String candidate : ifNoneMatch.split(",")) {
                    String tag = candidate.trim().startsWith("W/") ? candidate.trim().substring(2) : candidate.trim();
                    if (tag.equals(eTag) || "*".equals(tag)) {
                        exchange.getResponseHeaders().add("ETag", eTag);
                        logged(exchange, 304).sendResponseHeaders(304, -1);
                        exchange.close();
                        return 304;
                    }
                }
            }
        }
        if (eTag != null) {
            exchange.getResponseHeaders().add("ETag", eTag);
        }
        return send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object route(final String method, final String path, final Map<String, String> query, final Headers headers, final JsonNode body) {
        String[] p = path.split("/");
        String auth = headers.getFirst("Authorization");
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        boolean put = "PUT".equals(method);
        if (post && is(p, "core", "consumer")) {
            return state.login(auth, headers.getFirst("x-podifi-device"), body);
        } else if (post && is(p, "core", "channel", "*", "consumer", "accesstoken")) {
            return state.loginWithToken(p[2], body);
        } else if (post && is(p, "core", "channel", "*", "consumer")) {
            return state.register(p[2], body);
        } else if (put && is(p, "core", "consumer", "*")) {
            return state.updateConsumer(auth, p[2], body);
        } else if (get && is(p, "core", "consumer", "*")) {
            return state.fetchConsumer(auth, p[2]);
        } else if (post && is(p, "core", "consumer", "*", "channel", "*", "resetpassword")) {
            state.resetPassword(p[2], p[4]);
            return null;
        } else if (post && is(p, "core", "channel", "*", "device")) {
            return state.confirmDevice(p[2], body);
        } else if (put && (is(p, "core", "consumerdevice", "*") || is(p, "core", "consumerdevice"))) {
            return state.updateDevice(auth, p.length > 2 ? p[2] : "", body);
        } else if (get && is(p, "core", "channel", "*", "ibeacon")) {
            return state.checkBeacon(p[2], query);
        } else if (get && is(p, "core", "channel", "*", "site")) {
            return state.sites(p[2]);
        } else if (get && is(p, "core", "channel", "*", "heroimage")) {
            return state.heroImages(auth, p[2]);
        } else if (post && is(p, "incentifi", "offer", "*", "offerdelivery")) {
            return state.issueOffer(auth, p[2], body);
        } else if (get && is(p, "incentifi", "offerdelivery")) {
            return state.deliveriesOf(auth, query.get("status"));
        } else if (put && is(p, "incentifi", "offerdelivery", "*")) {
            return state.updateDelivery(auth, p[2], headers.getFirst("If-Match"), body);
        } else if (get && is(p, "incentifi", "browse", "tag")) {
            return state.tags(query.get("channelKey"));
        } else if (get && is(p, "incentifi", "browse", "offer")) {
            return state.browseOffers(query.get("channelKey"), query.get("tag"));
        } else if (get && is(p, "incentifi", "channel", "*", "offer", "*")) {
            return state.browseOffer(p[2], p[4]);
        } else if (post && is(p, "fortifi", "consumerpoints")) {
            return state.issueBalance(auth, query.get("location"), body);
        } else if (get && is(p, "fortifi", "consumerpoints")) {
            return state.balancesOf(auth);
        } else if (post && is(p, "fortifi", "loyaltyevent")) {
            state.loyaltyEvent(auth, body);
            return null;
        } else if (get && is(p, "fortifi", "browse", "loyaltyscheme")) {
            return state.loyaltySchemes(auth, query.get("channelKey"));
        } else if (post && is(p, "search")) {
            return state.search(body);
        } else if (get && is(p, "images", "*")) {
            return image(p[1]);
        } else if (get && is(p, "pages", "*")) {
            return state.page(p[1]);
        }
        throw new PlatformState.Failure(404, "404", "No such resource: " + method + " " + path);
    }

    private static boolean is(final String[] path, final String... pattern) {
        if (path.length != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!"*".equals(pattern[i]) && !pattern[i].equals(path[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A plain image in a colour taken from its name (width and scale parameters are ignored).
     */
    private static byte[] image(final String name) {
        BufferedImage image = new BufferedImage(160, 75, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(PlatformState.hash(name).hashCode()).getRGB();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static Map<String, String> query(final String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                            equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return query;
    }

    /**
     * Records the exchange in the request log before its answer goes out, so a client that has the
     * answer finds the request logged.
     */
    private HttpExchange logged(final HttpExchange exchange, final int status) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + status);
        return exchange;
    }

    private int send(final HttpExchange exchange, final int status, final String contentType, final byte[] bytes) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        logged(exchange, status).sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        return status;
    }
}
