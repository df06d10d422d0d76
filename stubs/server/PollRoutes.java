/*
 * One PollRoutes instance holds every vote in memory for the life of the server. Because submit
 * and results are both synchronized on it, requests read and change the vote map one at a time.
 * Results are tallied against the first exam stored for the poll.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The poll back end: POST /poll/submit takes {Id, SubscriberId, Exam} and counts the answers
 * selected in Exam (a subscriber votes once per poll: a second vote is not counted and answers
 * MessageCode -2); GET /poll/results?slideshow_id=&subscriber_id= gives the results so far
 * (MessageCode 0 when that subscriber has voted, 1 when not, -1 when nobody has).
 */
public class PollRoutes {
    /** Poll id, then subscriber id, to the exam submitted. */
    private final Map<String, Map<String, JSONObject>> votes = new HashMap<String, Map<String, JSONObject>>();

    public static void addTo(ContentServer server) {
        PollRoutes polls = new PollRoutes();
        server.route("/poll/submit", polls::submit).route("/poll/results", polls::results);
    }

    private synchronized void submit(HttpExchange exchange) throws IOException {
        JSONObject vote = new JSONObject(exchange.getRequestBody().readAllBytes());
        Map<String, JSONObject> poll = votes.computeIfAbsent(String.valueOf(vote.get("Id")), id -> new HashMap<String, JSONObject>());
        String subscriber = String.valueOf(vote.get("SubscriberId"));
        int code = poll.containsKey(subscriber) ? -2 : 0;
        if (code == 0) {
            poll.put(subscriber, vote.getJSONObject("Exam"));
        }
        reply(exchange, new JSONObject("Message", new JSONObject("MessageCode", code), "Exam", tally(vote.getJSONObject("Exam"), poll.values())));
    }

    private synchronized void results(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        Map<String, JSONObject> poll = votes.getOrDefault(query.get("slideshow_id"), new HashMap<String, JSONObject>());
        if (poll.isEmpty()) {
            reply(exchange, new JSONObject("Message", new JSONObject("MessageCode", -1)));
            return;
        }
        // An empty subscriber id is the one the app sends when nobody is signed in.
        String subscriber = query.get("subscriber_id").isEmpty() ? "null" : query.get("subscriber_id");
        JSONObject exam = tally(poll.values().iterator().next(), poll.values());
        reply(exchange, new JSONObject("Message", new JSONObject("MessageCode", poll.containsKey(subscriber) ? 0 : 1),
                "SlideShow", new JSONObject("Exam", exam)));
    }

    /** A copy of exam whose answers carry their AnswerResponses (votes) and Percentage of the voters. */
    private static JSONObject tally(JSONObject exam, Collection<JSONObject> submitted) {
        JSONObject result = new JSONObject(exam.toString());
        JSONArray questions = result.getJSONArray("Questions");
        for (int q = 0; q < questions.length(); q++) {
            JSONArray answers = questions.getJSONObject(q).getJSONArray("Answers");
            for (int a = 0; a < answers.length(); a++) {
                int count = 0;
                for (JSONObject vote : submitted) {
                    count += Boolean.TRUE.equals(vote.search("Questions[" + q + "].Answers[" + a + "].IsSelected")) ? 1 : 0;
                }
                answers.getJSONObject(a).put("AnswerResponses", count);
                answers.getJSONObject(a).put("Percentage", Math.round(100f * count / submitted.size()));
            }
        }
        return result;
    }

    private static void reply(HttpExchange exchange, JSONObject body) throws IOException {
        ContentServer.send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
