/*
 * Reads push_inbox.json once, when the route is added, so a change to the file needs a restart.
 * Each request recomputes the expected Authorization value from its own path and body and compares
 * the whole value. It then walks the entries from the first one until it reaches the after_id
 * entry.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The push inbox service at /push_inbox/: keeps the entries of push_inbox.json in the content
 * folder, newest first, and answers the app's signed requests for the ones it lacks.
 */
public class PushInboxService implements HttpHandler {
    /** The fixed salt the app signs its requests with. */
    private static final String SALT = "SALT_PLACEHOLDER";

    private final JSONArray entries;

    private PushInboxService(JSONArray entries) {
        this.entries = entries;
    }

    public static ContentServer addTo(ContentServer server, Path content) throws IOException {
        return server.route("/push_inbox/", new PushInboxService(
                new JSONObject(Files.readAllBytes(content.resolve("push_inbox.json"))).getJSONArray("notifications")));
    }

    /**
     * POST /push_inbox/&lt;product_id&gt;/&lt;device_id&gt; {"after_id": id}, Basic auth as product_id
     * with the hex SHA-256 of the salt, the body, device_id and product_id: the entries newer than
     * after_id (all when it is absent or unknown), newest first; 401 when the auth does not match.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String auth = path.length != 4 ? null : "Basic " + Base64.getEncoder().encodeToString((path[2] + ":"
                + sha256Hex(SALT.getBytes(), body, path[3].getBytes(), path[2].getBytes())).getBytes(StandardCharsets.US_ASCII));
        if (auth == null || !auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            ContentServer.send(exchange, 401, "text/plain", "unauthorized".getBytes());
            return;
        }
        Object afterId = new JSONObject(body).get("after_id");
        JSONArray newer = new JSONArray();
        for (Object entry : entries) {
            if (((JSONObject) entry).get("id").equals(afterId)) {
                break;
            }
            newer.add(entry);
        }
        ContentServer.send(exchange, 200, "application/json",
                new JSONObject("notifications", newer).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String sha256Hex(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                md.update(part);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
