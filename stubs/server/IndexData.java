/*
 * Builds the whole index in memory on each request. Entries are numbered in their JSON order, and
 * the TreeMap puts the words in sorted order. Each word's entry numbers ascend and are written
 * big-endian in intSize(items.size()) bytes, then the two tables are written back to back.
 */
package server;

import com.ralnotor.troposphere.models.FastVector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * Serves the binary index that the app reads with FastVector, built on each request from a JSON
 * list of entries ({"l": label, "t": type, "u": url}): a strings table of the entries' JSON texts,
 * then a words table of the words of their labels (tags left out), each with the entries holding it.
 */
public class IndexData implements HttpHandler {
    private final Path source;

    public IndexData(Path source) {
        this.source = source;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String json = new String(Files.readAllBytes(source), StandardCharsets.UTF_8);
        ContentServer.send(exchange, 200, "application/octet-stream", build(new JSONArray(json)));
    }

    public static byte[] build(JSONArray items) throws IOException {
        List<byte[]> strings = new ArrayList<byte[]>();
        TreeMap<String, TreeSet<Integer>> words = new TreeMap<String, TreeSet<Integer>>();
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            strings.add(item.toString().getBytes(StandardCharsets.UTF_8));
            for (String word : FastVector.words(item.getString("l").replaceAll("<[^>]*>", " "))) {
                words.computeIfAbsent(word, w -> new TreeSet<Integer>()).add(i);
            }
        }
        int intSize = FastVector.intSize(items.size());
        List<byte[]> wordEntries = new ArrayList<byte[]>();
        for (Map.Entry<String, TreeSet<Integer>> word : words.entrySet()) {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            entry.write(word.getKey().getBytes(StandardCharsets.UTF_8));
            entry.write(0);
            for (int index : word.getValue()) {
                for (int b = intSize - 1; b >= 0; b--) {
                    entry.write(index >> 8 * b);
                }
            }
            wordEntries.add(entry.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        table(strings, out);
        table(wordEntries, out);
        return out.toByteArray();
    }

    /** A FastVector table: count, count + 1 entry bounds, then the entries. */
    public static void table(List<byte[]> entries, ByteArrayOutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(entries.size());
        int start = 0;
        data.writeInt(start);
        for (byte[] entry : entries) {
            data.writeInt(start += entry.length);
        }
        for (byte[] entry : entries) {
            data.write(entry);
        }
    }
}
