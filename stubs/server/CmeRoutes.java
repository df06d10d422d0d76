package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telvono.JSONArray;
import org.telvono.JSONObject;

/**
 * The continuing-education services of the stand-in server. Pages: /cme/course/&lt;id&gt; (the file
 * mycme/course-&lt;id&gt;.json without its answer key), /cme/certificate/&lt;id&gt;, /cme/bank/form.
 * Services: the course post-back (grades tests, counts poll votes), save_credits, the exam
 * history of a user (the sample exams of mycme/exam_history.json plus the credits claimed), the
 * certificate PDF, its email request and the bank upload. What is sent is kept for this run.
 * In the page files, $SERVER/ stands for the server's base URL.
 */
public class CmeRoutes {
    private static final String PDF_TYPE = "application/pdf";

    /** One bank upload: its meta part as JSON and its file part, null when none was sent. */
    public static class Upload {
        public final JSONObject meta;
        public final byte[] file;

        Upload(JSONObject meta, byte[] file) {
            this.meta = meta;
            this.file = file;
        }
    }

    /** A part of a multipart body. */
    static class Part {
        String type;
        String fileName;
        byte[] data;
    }

    public static final List<Upload> UPLOADS = new ArrayList<Upload>();
    /** Emails sent: "&lt;user&gt; &lt;course id&gt;". */
    public static final List<String> EMAILS = new ArrayList<String>();
    private static final Map<String, JSONArray> claims = new HashMap<String, JSONArray>();
    private static final Map<String, Map<Object, Integer>> votes = new HashMap<String, Map<Object, Integer>>();

    private final ContentServer server;
    private final Path root;

    private CmeRoutes(ContentServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Adds the routes; what earlier runs kept is dropped. */
    public static ContentServer addTo(ContentServer server, Path root) {
        synchronized (CmeRoutes.class) {
            UPLOADS.clear();
            EMAILS.clear();
            claims.clear();
            votes.clear();
        }
        CmeRoutes cme = new CmeRoutes(server, root);
        server.route("/cme/course/", ex -> cme.handle(ex, cme::course))
                .route("/cme/save_credits", ex -> cme.handle(ex, cme::saveCredits))
                .route("/cme/exam_history/", ex -> cme.handle(ex, cme::examHistory))
                .route("/cme/certificate/", ex -> cme.handle(ex, cme::certificatePage))
                .route("/cme/certificate_pdf/", ex -> cme.handle(ex, cme::certificatePdf))
                .route("/cme/email_certificate", ex -> cme.handle(ex, cme::emailCertificate))
                .route("/cme/bank/form", ex -> cme.handle(ex, e -> cme.page(e, "bank.json", "application/x-troposphere-snapcertificate+json")))
                .route("/cme/bank/upload", ex -> cme.handle(ex, cme::upload));
        return server;
    }

    private interface Route {
        void answer(HttpExchange exchange) throws Exception;
    }

    /** Runs one route at a time (the kept data is shared); a failure answers 500. */
    private void handle(HttpExchange exchange, Route route) throws IOException {
        try {
            synchronized (CmeRoutes.class) {
                route.answer(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ContentServer.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String file) throws IOException {
        Path path = root.resolve("mycme").resolve(file);
        return Files.isRegularFile(path) ? new String(Files.readAllBytes(path), StandardCharsets.UTF_8).replace("$SERVER/", server.baseUrl()) : null;
    }

    private void page(HttpExchange exchange, String file, String type) throws IOException {
        ContentServer.send(exchange, 200, type, read(file).getBytes(StandardCharsets.UTF_8));
    }

    /** /cme/certificate/&lt;course id&gt;: the certificate screen, the same for every course. */
    private void certificatePage(HttpExchange exchange) throws IOException {
        String id = segment(exchange, 3);
        if (id == null || !id.matches("\\d+")) {
            ContentServer.send(exchange, 404, "text/plain", "not found".getBytes());
        } else {
            page(exchange, "certificate.json", "application/x-mycme-certificate+json");
        }
    }

    /** GET /cme/course/&lt;id&gt; gives the course without IsCorrect and Explanation; POST .../postback grades. */
    private void course(HttpExchange exchange) throws IOException {
        String id = segment(exchange, 3);
        String text = id == null || !id.matches("\\d+") ? null : read("course-" + id + ".json");
        if (text == null) {
            ContentServer.send(exchange, 404, "text/plain", "no such course".getBytes());
        } else if ("postback".equals(segment(exchange, 4)) && exchange.getRequestMethod().equals("POST")) {
            JSONObject course = new JSONObject(text);
            JSONObject posted = new JSONObject(exchange.getRequestBody().readAllBytes()).getJSONObject("Content");
            JSONObject content = byId(course.getJSONArray("Contents"), posted.get("Id"));
            sendJson(exchange, 200, posted.get("PollId") != null ? vote(id, content, posted) : grade(course, content, posted));
        } else {
            ContentServer.send(exchange, 200, "application/x-mycme-course+json", stripKey(new JSONObject(text)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Object stripKey(Object value) {
        if (value instanceof JSONObject) {
            ((JSONObject) value).remove("IsCorrect");
            ((JSONObject) value).remove("Explanation");
            ((JSONObject) value).values().forEach(CmeRoutes::stripKey);
        } else if (value instanceof JSONArray) {
            ((JSONArray) value).forEach(CmeRoutes::stripKey);
        }
        return value;
    }

    /**
     * A question is right when exactly its correct answers are selected. A question without any
     * selection answers MessageCode 2 with its Error, and the attempt does not count.
     */
    private static JSONObject grade(JSONObject course, JSONObject content, JSONObject posted) {
        JSONArray results = new JSONArray();
        JSONArray errors = new JSONArray();
        boolean missing = false;
        int right = 0;
        for (JSONObject question : posted.getJSONArray("Questions").toJSONList()) {
            JSONObject key = byId(content.getJSONArray("Questions"), question.get("Id"));
            JSONArray answers = new JSONArray();
            List<String> correctText = new ArrayList<String>();
            boolean any = false;
            boolean ok = true;
            for (JSONObject answer : key.getJSONArray("Answers").toJSONList()) {
                boolean selected = isSelected(byId(question.optJSONArray("Answers"), answer.get("Id")));
                boolean correct = answer.optBoolean("IsCorrect");
                any |= selected;
                ok &= selected == correct;
                answers.add(new JSONObject("Id", answer.get("Id"), "IsCorrect", correct, "IsSelected", selected));
                if (correct) {
                    correctText.add(answer.optString("Text"));
                }
            }
            missing |= !any;
            right += ok ? 1 : 0;
            results.add(new JSONObject("Id", key.get("Id"), "Type", key.get("Type"), "Answers", answers,
                    "Explanation", key.get("Explanation"), "CorrectAnswer", String.join(", ", correctText)));
            errors.add(new JSONObject("Id", key.get("Id"), "Type", key.get("Type"), "Error", any ? "" : "Choose an answer."));
        }
        int attempts = posted.optInt("Attempts", 1);
        if (missing) {
            return new JSONObject("Message", new JSONObject("MessageCode", 2), "Content", new JSONObject("Type", "Post-Test",
                    "Attempts", attempts - 1, "UserMessage", "Answer every question.", "Questions", errors));
        }
        int percentage = right * 100 / results.size();
        boolean passed = percentage >= course.optInt("PassingScore", 100);
        return new JSONObject("Message", new JSONObject("MessageCode", 0), "Content", new JSONObject("Type", "Post-Test",
                "Attempts", attempts, "Percentage", percentage, "IsPassed", passed, "ShowAnswers", true, "Questions", results,
                "UserMessage", passed ? "You passed with " + percentage + "%." : "You scored " + percentage + "%. Try again."));
    }

    /** Counts the poll vote and answers each answer's share of all votes so far. */
    private static JSONObject vote(String courseId, JSONObject content, JSONObject posted) {
        JSONObject question = byId(content.getJSONArray("Material"), posted.get("PollId")).getJSONObject("Question");
        JSONObject vote = posted.getJSONArray("Questions").getJSONObject(0);
        Map<Object, Integer> counts = votes.computeIfAbsent(courseId + "/" + question.get("Id"), k -> new LinkedHashMap<Object, Integer>());
        JSONArray answers = question.getJSONArray("Answers");
        int total = 0;
        for (JSONObject answer : answers.toJSONList()) {
            int count = counts.getOrDefault(answer.get("Id"), 0) + (isSelected(byId(vote.optJSONArray("Answers"), answer.get("Id"))) ? 1 : 0);
            counts.put(answer.get("Id"), count);
            total += count;
        }
        JSONArray results = new JSONArray();
        for (JSONObject answer : answers.toJSONList()) {
            int count = counts.get(answer.get("Id"));
            results.add(new JSONObject("Id", answer.get("Id"), "AnswerResponses", count, "Percentage", total == 0 ? 0 : Math.round(count * 100f / total),
                    "IsSelected", isSelected(byId(vote.optJSONArray("Answers"), answer.get("Id")))));
        }
        return new JSONObject("Message", new JSONObject("MessageCode", 0), "Content", new JSONObject("Type", "Material",
                "Questions", new JSONArray(List.of(new JSONObject("Id", question.get("Id"), "Type", question.get("Type"),
                        "Explanation", question.get("Explanation"), "Answers", results)))));
    }

    /**
     * Keeps the claim of a signed-in subscriber as an exam of the course; without a subscriber the
     * profile is incomplete and the answer names the page to complete it.
     */
    private void saveCredits(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String courseId = query.get("course_id");
        String user = query.get("subscriber_id");
        double credits;
        try {
            credits = Double.parseDouble(query.get("credits"));
        } catch (RuntimeException e) {
            credits = -1;
        }
        String text = courseId == null || !courseId.matches("\\d+") ? null : read("course-" + courseId + ".json");
        if (text == null || credits < 0) {
            ContentServer.send(exchange, 400, "text/plain", "A known course_id and credits are required.".getBytes());
        } else if (user == null || user.isEmpty()) {
            sendJson(exchange, 200, new JSONObject("IsCompleteProfile", false, "InCompleteProfileURL", server.baseUrl() + "mycme/profile.html"));
        } else {
            JSONObject overview = new JSONObject(text).getJSONObject("Overview");
            claims.computeIfAbsent(user, k -> new JSONArray()).add(new JSONObject("ActivityId", Integer.parseInt(courseId),
                    "IsExternalExam", false, "ExamDate", (int) (System.currentTimeMillis() / 1000), "Title", overview.get("Title"),
                    "AccreditationId", query.get("accreditation_id"),
                    "Credit", new JSONObject("Name", overview.get("Provider"), "Credits", credits, "CreditType", overview.get("CreditType"))));
            sendJson(exchange, 200, new JSONObject("IsCompleteProfile", true));
        }
    }

    /** The sample exams and this run's claims of a signed-in user, each with its certificate URL. */
    private JSONArray history(String user) throws IOException {
        JSONArray history = new JSONArray();
        for (Object exam : new JSONObject(read("exam_history.json")).getJSONArray("ExamHistory")) {
            history.add(exam);
        }
        history.addAll(claims.getOrDefault(user, new JSONArray()));
        for (JSONObject exam : history.toJSONList()) {
            exam.put("Certificate", new JSONObject("IsCreditClaimed", true, "CertificateURL",
                    server.baseUrl() + "cme/certificate_pdf/" + user + "/" + examId(exam)));
        }
        return history;
    }

    private static Object examId(JSONObject exam) {
        return exam.optBoolean("IsExternalExam") ? exam.get("ExternalExamId") : exam.get("ActivityId");
    }

    private JSONObject exam(String user, String id) throws IOException {
        for (JSONObject exam : history(user).toJSONList()) {
            if (String.valueOf(examId(exam)).equals(id)) {
                return exam;
            }
        }
        return null;
    }

    private void examHistory(HttpExchange exchange) throws IOException {
        String user = segment(exchange, 3);
        if (user == null || user.equals("anonymous")) {
            ContentServer.send(exchange, 403, "text/plain", "Sign in to see your exam history.".getBytes());
        } else {
            sendJson(exchange, 200, new JSONObject("ExamHistory", history(user)));
        }
    }

    /** /cme/certificate_pdf/&lt;user&gt;/&lt;id&gt;: the PDF, or a JSON message when the user has no such exam. */
    private void certificatePdf(HttpExchange exchange) throws IOException {
        String user = segment(exchange, 3);
        JSONObject exam = user == null ? null : exam(user, segment(exchange, 4));
        if (exam == null) {
            sendJson(exchange, 200, new JSONObject("MessageCode", 1, "MessageText", "No certificate for this course."));
        } else {
            ContentServer.send(exchange, 200, PDF_TYPE, pdf("Certificate of completion", exam.optString("Title"), "Awarded to " + user,
                    exam.search("Credit.Credits") + " credits, " + new SimpleDateFormat("d MMMM yyyy", Locale.US).format(new Date(exam.getLong("ExamDate") * 1000L))));
        }
    }

    private void emailCertificate(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String user = query.get("subscriber_id");
        String id = query.getOrDefault("external_exam_id", "").isEmpty() ? query.get("course_id") : query.get("external_exam_id");
        if (user == null || user.isEmpty() || exam(user, id) == null) {
            sendJson(exchange, 200, new JSONObject("MessageCode", 1, "MessageText", "No certificate for this course."));
        } else {
            EMAILS.add(user + " " + id);
            System.out.println("cme: certificate " + id + " emailed to " + user);
            sendJson(exchange, 200, new JSONObject("MessageCode", 0, "MessageText", "Sent."));
        }
    }

    /**
     * A multipart upload of a certificate: a "meta" JSON part with provider_name, credit_type_id
     * and completion_date, and an optional JPEG "file" part. 201 keeps it; otherwise 400 with
     * the reason as plain text.
     */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Part> parts = type == null || !type.startsWith("multipart/form-data; boundary=")
                ? new HashMap<String, Part>() : multipart(type.substring(type.indexOf('=') + 1), exchange.getRequestBody().readAllBytes());
        Part metaPart = parts.get("meta");
        Part file = parts.get("file");
        JSONObject meta = metaPart == null ? null : new JSONObject(new String(metaPart.data, StandardCharsets.UTF_8));
        String error = meta == null ? "The certificate details are missing."
                : meta.optString("provider_name", "").isEmpty() ? "Choose the provider."
                : !(meta.get("credit_type_id") instanceof Number) ? "Choose the credit type."
                : !(meta.get("completion_date") instanceof Number) ? "Choose the completion date."
                : file != null && !"image/jpeg".equals(file.type) ? "The photo must be a JPEG image." : null;
        if (error != null) {
            ContentServer.send(exchange, 400, "text/plain", error.getBytes(StandardCharsets.UTF_8));
        } else {
            UPLOADS.add(new Upload(meta, file == null ? null : file.data));
            System.out.println("cme: certificate uploaded, " + meta + (file == null ? ", no photo" : ", photo of " + file.data.length + " bytes"));
            sendJson(exchange, 201, new JSONObject("Id", UPLOADS.size()));
        }
    }

    /** The parts of a multipart/form-data body by name. */
    static Map<String, Part> multipart(String boundary, byte[] body) {
        Map<String, Part> parts = new HashMap<String, Part>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] sections = text.split("--" + Pattern.quote(boundary), -1);
        for (int i = 1; i < sections.length && !sections[i].startsWith("--"); i++) {
            int end = sections[i].indexOf("\r\n\r\n");
            String headers = sections[i].substring(2, end);
            Part part = new Part();
            part.data = sections[i].substring(end + 4, sections[i].length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            part.type = headerValue(headers, "Content-Type: ([^;\r\n]+)");
            part.fileName = headerValue(headers, "filename=\"([^\"]*)\"");
            parts.put(headerValue(headers, " name=\"([^\"]*)\""), part);
        }
        return parts;
    }

    private static String headerValue(String headers, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 20 Tf 60 320 Td 30 TL");
        for (String line : lines) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 396]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>\nstream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static JSONObject byId(JSONArray items, Object id) {
        for (JSONObject item : items == null ? new JSONArray().toJSONList() : items.toJSONList()) {
            if (String.valueOf(item.get("Id")).equals(String.valueOf(id))) {
                return item;
            }
        }
        return null;
    }

    /** IsSelected as the app sends it: 1/0 or true/false. */
    private static boolean isSelected(JSONObject answer) {
        Object selected = answer == null ? null : answer.get("IsSelected");
        return Boolean.TRUE.equals(selected) || selected instanceof Number && ((Number) selected).intValue() != 0;
    }

    private static String segment(HttpExchange exchange, int index) {
        String[] path = exchange.getRequestURI().getPath().split("/");
        return index < path.length ? path[index] : null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject json) throws IOException {
        ContentServer.send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
