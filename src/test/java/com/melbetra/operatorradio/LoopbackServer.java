/*
 * Gives tests a real HTTP endpoint on the loopback address. A single lazily created server routes
 * each request by exact path to a handler the test registered, answers 404 for any path without
 * one, and records every request it receives. The handlers and records are shared between the
 * server's threads and the test thread, hence the concurrent collections. get() wipes both, so
 * each test starts with no answers and no records.
 */
package com.melbetra.operatorradio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * One HTTP server on 127.0.0.1 for the tests, with answers set per path, at the port of the app's
 * setting operator.api.url (the build reserves it).
 */
public final class LoopbackServer {
    /**
     * Created lazily by get() and never stopped, so its port stays bound for every later test in
     * the JVM.
     */
    private static LoopbackServer instance;

    private final HttpServer server;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    private LoopbackServer() throws IOException {
        // The port comes from the configured API URL, so app code aimed at that URL reaches this
        // server. getPort returns -1 for a URL without an explicit port, which the socket address
        // would reject.
        int port = URI.create(BuildConfig.OPERATOR_API_URL).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The body is read before dispatch, so the record holds it even when the handler never
            // reads it.
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(new Request(exchange, new String(body, StandardCharsets.UTF_8)));
            // Routing uses the path alone: the query string is ignored and only whole paths match,
            // so /items does not serve /items/1.
            HttpHandler handler = handlers.get(exchange.getRequestURI().getPath());
            if (handler == null) {
                answer(exchange, 404, "not found");
            } else {
                handler.handle(exchange);
            }
        });
        // A cached pool lets a handler that blocks hold one thread while other requests still get
        // answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The server, its answers and records cleared. */
    public static synchronized LoopbackServer get() {
        // Because the method is synchronized, concurrent first calls still build only one server.
        if (instance == null) {
            try {
                instance = new LoopbackServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        instance.handlers.clear();
        instance.requests.clear();
        return instance;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void handle(String path, HttpHandler handler) {
        handlers.put(path, handler);
    }

    public void answer(String path, int code, String body) {
        // Replaces any earlier handler for the same path, which is how a test overrides an answer
        // set in setUp.
        handle(path, exchange -> answer(exchange, code, body));
    }

    /** A set as the station's server gives it, its dates in Europe/Amsterdam. */
    public static String setJson(String artist, String title, String start, String end) {
        // Values are inserted without escaping, so they must not contain quotes or backslashes.
        // Each date gets a .750000 fraction appended after the seconds.
        return "{\"artist\": \"" + artist + "\", \"title\": \"" + title + "\", "
                + "\"start_date\": {\"date\": \"" + start + ".750000\", \"timezone_type\": 3, \"timezone\": \"Europe/Amsterdam\"}, "
                + "\"end_date\": {\"date\": \"" + end + ".750000\", \"timezone_type\": 3, \"timezone\": \"Europe/Amsterdam\"}}";
    }

    public static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // A length of 0 (an empty body) makes HttpServer use chunked encoding rather than a fixed
        // Content-Length of zero. Clients still read it as empty.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Request(HttpExchange exchange, String body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            // Returns only the first value of a repeated header, or null when the header is
            // absent. The map is HttpServer's Headers, which normalises key case, so
            // "Content-type" and "Content-Type" find the same entry.
            return values == null ? null : values.get(0);
        }
    }
}
