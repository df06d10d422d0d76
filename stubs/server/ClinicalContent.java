package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The clinical screens' page types, and the differential-diagnosis disease pages: GET
 * /clinical/iddx/disease?id=N answers the page of disease N, looked up with its criteria in
 * clinical/iddx/diseases.json (the source of iddx.db), or 404.
 */
public class ClinicalContent implements HttpHandler {
    private final Path diseases;

    private ClinicalContent(Path diseases) {
        this.diseases = diseases;
    }

    static void addTo(ContentServer server, Path root) {
        ContentServer.TYPES.put("interactions", "application/x-interactions+json");
        ContentServer.TYPES.put("monograph", "application/x-drug-monograph+json");
        ContentServer.TYPES.put("iddx", "application/x-iddx-query+json");
        server.route("/clinical/iddx/disease", new ClinicalContent(root.resolve("clinical/iddx/diseases.json")));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("id=") ? query.substring(3) : "";
        JSONObject data = new JSONObject(Files.readAllBytes(diseases));
        for (Object item : data.getJSONArray("diseases")) {
            JSONObject disease = (JSONObject) item;
            if (String.valueOf(disease.get("id")).equals(id)) {
                StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>")
                        .append(disease.getString("name")).append("</title></head><body><h1>").append(disease.getString("name"))
                        .append("</h1><p>").append(disease.getString("description")).append("</p><h2>Findings</h2><ul>");
                JSONArray criteria = disease.getJSONArray("criteria");
                for (Object criterion : data.getJSONArray("criteria")) {
                    if (criteria.contains(((JSONObject) criterion).get("id"))) {
                        html.append("<li>").append(((JSONObject) criterion).getString("name")).append("</li>");
                    }
                }
                ContentServer.send(exchange, 200, "text/html", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        ContentServer.send(exchange, 404, "text/plain", "no such disease".getBytes(StandardCharsets.UTF_8));
    }
}
