/*
 * Reads the document list from the file again for each request, so a change to the file shows on
 * the next search without a restart.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Locale;
import java.util.TreeSet;

import org.telvono.JSONArray;
import org.telvono.JSONException;
import org.telvono.JSONObject;

/**
 * The menu's search backend at /menu/search/: answers the Elasticsearch-style POSTs _msearch
 * (header and query lines), _suggest and _search over a JSON list of documents
 * ({"section", "title", "text", "url", "date"}), read on each request. A query
 * {"query": {"bool": {"must": {"match": {"text": words}}, "filter": {"term": {"section": name}}}},
 * "from": n, "size": n} matches the documents of that section in which every word begins a word
 * of the title or text, case aside; a suggestion is a word of the documents that begins with the
 * text sent.
 */
public class MenuSearch implements HttpHandler {
    private final Path source;

    public MenuSearch(Path source) {
        this.source = source;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject answer;
        try {
            answer = answer(path.substring(path.lastIndexOf('/') + 1), body);
        } catch (JSONException e) {
            ContentServer.send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (answer == null) {
            ContentServer.send(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            ContentServer.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The answer to the request op (_msearch, _suggest or _search) with this body; null for another op. */
    public JSONObject answer(String op, String body) throws IOException {
        JSONArray documents = new JSONArray(new String(Files.readAllBytes(source), StandardCharsets.UTF_8));
        if (op.equals("_search")) {
            return search(documents, new JSONObject(body));
        } else if (op.equals("_suggest")) {
            JSONObject request = new JSONObject(body);
            JSONObject answer = new JSONObject();
            for (String name : request.keySet()) {
                answer.put(name, new JSONArray(Collections.singletonList(
                        suggest(documents, request.getJSONObject(name)))));
            }
            return answer;
        } else if (op.equals("_msearch")) {
            JSONArray responses = new JSONArray();
            boolean query = false;
            for (String line : body.split("\n")) {
                if (!line.trim().isEmpty()) {
                    if (query) {
                        responses.add(search(documents, new JSONObject(line)));
                    }
                    query = !query;
                }
            }
            return new JSONObject("responses", responses);
        }
        return null;
    }

    private static JSONObject search(JSONArray documents, JSONObject query) {
        String[] words = words(query.searchString("query.bool.must.match.text", ""));
        String section = query.searchString("query.bool.filter.term.section");
        int from = query.optInt("from", 0);
        int size = query.optInt("size", 10);
        JSONArray hits = new JSONArray();
        int total = 0;
        for (int i = 0; i < documents.size(); i++) {
            JSONObject document = documents.getJSONObject(i);
            // Each query word must begin some word of the document's title or text, where an
            // Elasticsearch match query compares whole analyzed terms and by default needs only
            // one of them to match.
            if ((section == null || section.equals(document.optString("section"))) && matches(document, words)) {
                if (total >= from && total < from + size) {
                    // Every hit gets the fixed _score 1.0 and hits keep the order of the document
                    // list, where Elasticsearch ranks hits by a relevance score.
                    hits.add(new JSONObject("_id", String.valueOf(i), "_score", 1.0, "_source", document));
                }
                total++;
            }
        }
        return new JSONObject("hits", new JSONObject("total", total, "hits", hits));
    }

    private static boolean matches(JSONObject document, String[] words) {
        String[] own = words(document.optString("title", "") + " " + document.optString("text", ""));
        for (String word : words) {
            boolean found = false;
            for (String candidate : own) {
                found |= candidate.startsWith(word);
            }
            if (!found) {
                return false;
            }
        }
        return words.length > 0;
    }

    /** {"text": prefix, "completion": {"size": n}}: the entry {text, offset, length, options}. */
    private static JSONObject suggest(JSONArray documents, JSONObject request) {
        String prefix = request.optString("text", "").trim().toLowerCase(Locale.ROOT);
        TreeSet<String> found = new TreeSet<String>();
        for (int i = 0; i < documents.size(); i++) {
            JSONObject document = documents.getJSONObject(i);
            for (String word : words(document.optString("title", "") + " " + document.optString("text", ""))) {
                if (!prefix.isEmpty() && word.startsWith(prefix)) {
                    found.add(word);
                }
            }
        }
        JSONArray options = new JSONArray();
        int size = request.searchInt("completion.size", 5);
        for (String word : found) {
            if (options.size() < size) {
                options.add(new JSONObject("text", word, "score", 1.0));
            }
        }
        return new JSONObject("text", request.optString("text"), "offset", 0, "length", prefix.length(), "options", options);
    }

    private static String[] words(String text) {
        String trimmed = text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }
}
