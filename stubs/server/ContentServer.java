/*
 * Wires a loopback HttpServer where a request goes to the registered context with the longest
 * matching path prefix, so files under the root serve whatever no route claims. The constructor
 * registers the file handler and the index, menu search and clinical routes, and main adds the
 * push inbox, CME, poll and account routes before it calls start.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The stand-in content server: serves the files under a content folder on 127.0.0.1, typed by
 * extension, plus the routes added with {@link #route}.
 * Run: {@code java server.ContentServer <port, 0 for any> [content folder]}; prints the base URL.
 */
public class ContentServer {
    /** Content type by file extension; an unknown extension is served as application/octet-stream. */
    public static final Map<String, String> TYPES = new HashMap<String, String>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("txt", "text/plain");
        TYPES.put("xhtml", "application/xhtml+xml");
        TYPES.put("json", "application/json");
        TYPES.put("css", "text/css");
        TYPES.put("js", "application/javascript");
        TYPES.put("png", "image/png");
        TYPES.put("index", "application/x-index+json");
        TYPES.put("bookmarks", "application/x-bookmarks-list+json");
        TYPES.put("login", "application/x-ralnotor-login+json");
        TYPES.put("agslogin", "application/x-ags-login+json");
        TYPES.put("account", "application/x-haymarket-account+json");
        TYPES.put("gating", "application/x-gating-modal+json");
        TYPES.put("remind", "application/x-subscription-remind+json");
        TYPES.put("regions", "application/x-regionselect-settings+json");
        TYPES.put("tropo", "application/x-tropo+json");
        TYPES.put("mtropo", "application/x-modal-tropo+json");
        TYPES.put("layer", "application/x-layer+json");
        TYPES.put("slideshow", "application/x-slideshow+json");
        TYPES.put("leads", "application/x-section-leads+json");
        TYPES.put("font", "application/x-font-settings+json");
        TYPES.put("poll", "application/x-clinad-poll+json");
        TYPES.put("notes", "application/x-tropo-notes+json");
        TYPES.put("cmenu", "application/x-clinad-menu+json");
    }

    private final HttpServer http;
    private final Path root;

    public ContentServer(Path root, int port) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serveFile);
        route("/index/az.bin", new IndexData(this.root.resolve("index/az.json")));
        route("/menu/search/", new MenuSearch(this.root.resolve("menu/documents.json")));
        ClinicalContent.addTo(this, this.root);
    }

    /** Answers requests under path with handler instead of files. */
    public ContentServer route(String path, HttpHandler handler) {
        http.createContext(path, handler);
        return this;
    }

    public ContentServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    /** http://127.0.0.1:port/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes());
            return;
        }
        String name = file.getFileName().toString();
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
        byte[] body = Files.readAllBytes(file);
        if (type != null && type.endsWith("json")) {
            // URLs the app does not resolve against a base URL are written as $SERVER/path.
            body = new String(body, StandardCharsets.UTF_8).replace("$SERVER/", baseUrl()).getBytes(StandardCharsets.UTF_8);
        }
        send(exchange, 200, type == null ? "application/octet-stream" : type, body);
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path content = Paths.get(args.length > 1 ? args[1] : "stubs/content");
        ContentServer server = CmeRoutes.addTo(PushInboxService.addTo(new ContentServer(content, Integer.parseInt(args[0])), content), content);
        PollRoutes.addTo(server);
        new AccountRoutes().addTo(server);
        System.out.println(server.start().baseUrl());
    }
}
