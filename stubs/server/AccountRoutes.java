package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The stand-in account services under /service/: registration and the two sign-ins over the
 * accounts registered through it, the account settings page and exam history, the subscription
 * service, the device-data service and the topic-group list page. Everything is kept in memory.
 * Nobody has paid: a subscription exists only once a test's own call to addSubscription adds it.
 */
public class AccountRoutes {
    private static final String[][] TOPIC_GROUPS = {{"cardiology", "Cardiology"}, {"oncology", "Oncology"}, {"pediatrics", "Pediatrics"}};

    private final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> subscriptions = new HashMap<String, JSONObject>();
    /** What each device sent, by device id. */
    private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    /** The topic groups the app last sent to the device-data service. */
    private JSONArray topicGroups = new JSONArray();

    public ContentServer addTo(ContentServer server) {
        return server
                .route("/service/register", ex -> {
                    try {
                        sendJson(ex, 201, new JSONObject("id", register(body(ex)).get("id")));
                    } catch (IllegalArgumentException e) {
                        sendJson(ex, 409, new JSONObject("description", e.getMessage()));
                    }
                })
                .route("/service/login", ex -> {
                    JSONObject fields = body(ex);
                    JSONObject user = signIn(fields.optString("email"), fields.optString("password"));
                    if (user == null) {
                        sendJson(ex, 401, new JSONObject("description", "Wrong email or password."));
                    } else {
                        sendJson(ex, 200, new JSONObject("id", user.get("id"), "user_data", user));
                    }
                })
                .route("/service/ags_login", ex -> {
                    Map<String, String> query = query(ex);
                    JSONObject user = signIn(query.get("email_address"), query.get("password"));
                    sendJson(ex, 200, user != null ? new JSONObject("response", user)
                            : new JSONObject("error", new JSONObject("description", "Wrong email or password.")));
                })
                .route("/service/settings", ex -> {
                    JSONObject account = byId(query(ex).get("user_id"));
                    if (account == null) {
                        ContentServer.send(ex, 404, "text/plain", "no such account".getBytes(StandardCharsets.UTF_8));
                    } else {
                        String html = "<html><body><h2>Account settings</h2><p>Signed in as " + esc(account.optString("first_name", ""))
                                + " " + esc(account.optString("last_name", "")) + "</p><p>" + esc(account.getString("email")) + "</p></body></html>";
                        ContentServer.send(ex, 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
                    }
                })
                .route("/service/exam_history", ex -> {
                    JSONObject account = byId(query(ex).get("user_id"));
                    sendJson(ex, account == null ? 404 : 200, new JSONObject("ExamHistory", account == null ? null : account.get("ExamHistory")));
                })
                .route("/service/subscriptions", ex -> {
                    // Lists the account's subscriptions that have not ended.
                    JSONObject current = new JSONObject();
                    synchronized (this) {
                        for (Map.Entry<String, Object> entry : subscriptions.getOrDefault(query(ex).get("email"), new JSONObject()).entrySet()) {
                            if (((JSONObject) entry.getValue()).getString("end_date").compareTo(LocalDate.now().toString()) >= 0) {
                                current.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    sendJson(ex, 200, new JSONObject("response", new JSONObject("subscriptions", current)));
                })
                .route("/service/device_data", ex -> {
                    JSONObject sent = body(ex);
                    synchronized (devices) {
                        JSONObject device = devices.computeIfAbsent(String.valueOf(sent.get("device_id")), id -> new JSONObject());
                        for (Map.Entry<String, Object> entry : sent.getJSONObject("data").entrySet()) {
                            if (entry.getKey().equals("topic_groups")) {
                                topicGroups = entry.getValue() == null ? new JSONArray() : (JSONArray) entry.getValue();
                            }
                            if (entry.getValue() == null) {
                                device.remove(entry.getKey());
                            } else {
                                device.put(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                    sendJson(ex, 200, new JSONObject());
                })
                .route("/service/topic_groups", ex -> {
                    // Marks the groups last sent; each link sends that set with its group added or removed.
                    StringBuilder html = new StringBuilder("<html><body><h2>Topic groups</h2><ul>");
                    for (String[] group : TOPIC_GROUPS) {
                        JSONArray ids;
                        synchronized (devices) {
                            ids = new JSONArray(topicGroups);
                        }
                        boolean chosen = ids.remove(group[0]);
                        if (!chosen) {
                            ids.add(group[0]);
                        }
                        String select = new JSONObject("topic_ids", ids).toString();
                        html.append("<li><a href=\"http://troposphere/topicgroupsselect/select?").append(URLEncoder.encode(select, "UTF-8"))
                                .append("\">").append(group[1]).append("</a>").append(chosen ? " (chosen)" : "").append("</li>");
                    }
                    ContentServer.send(ex, 200, "text/html", html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8));
                });
    }

    /** Creates an account from the registration fields (email and password required). */
    public synchronized JSONObject register(JSONObject fields) {
        String email = fields.optString("email", "");
        if (email.isEmpty() || fields.optString("password", "").isEmpty()) {
            throw new IllegalArgumentException("Email and password are required.");
        }
        if (accounts.containsKey(email)) {
            throw new IllegalArgumentException("An account with this email already exists.");
        }
        JSONObject account = new JSONObject(fields);
        account.put("id", accounts.size() + 1);
        account.put("ExamHistory", new JSONArray());
        // The user data fields the app reads: the address certificates are sent to, and no paid courses.
        account.put("EmailAddress", email);
        account.put("PaidActivities", new JSONArray());
        accounts.put(email, account);
        return account;
    }

    /** Gives the account of email a subscription to productId between the dates (yyyy-MM-dd). */
    public synchronized void addSubscription(String email, String productId, String startDate, String endDate) {
        subscriptions.computeIfAbsent(email, e -> new JSONObject()).put(productId, new JSONObject("start_date", startDate, "end_date", endDate));
    }

    /** The account's data without its password, or null when email and password do not match. */
    private synchronized JSONObject signIn(String email, String password) {
        JSONObject account = accounts.get(email);
        if (account == null || !account.getString("password").equals(password)) {
            return null;
        }
        JSONObject user = new JSONObject(account);
        user.remove("password");
        return user;
    }

    private synchronized JSONObject byId(String id) {
        for (JSONObject account : accounts.values()) {
            if (String.valueOf(account.get("id")).equals(id)) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        return new JSONObject(ex.getRequestBody().readAllBytes());
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) throws IOException {
        ContentServer.send(ex, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
