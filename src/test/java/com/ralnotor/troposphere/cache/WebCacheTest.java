/*
 * Tests WebCache against a local JDK HTTP server and against its non-HTTP sources: localstorage
 * URLs and registered action handlers. Each request's listener is an Answer, which records the
 * callback it receives and whether every callback ran on the main thread; Answer.await drives the
 * Robolectric main looper until one arrives. The server is created fresh for each test on a free
 * loopback port and stopped after it.
 */
package com.ralnotor.troposphere.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.telvono.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class WebCacheTest {

    private HttpServer server;
    private String base;

    /** Records the one answer a request gets and the thread it came on. */
    private static class Answer extends WebCache.AsyncRequestAdapter {
        /**
         * Only one of finished and failed is expected to be set; onMain starts true and is and-ed
         * on every callback, so one off-thread answer makes it false.
         */
        CacheResponse finished, failed;
        boolean cancelled, onMain = true;

        @Override
        public void requestFinished(CacheResponse response) {
            finished = response;
            onMain &= Utils.isUiThread();
        }

        @Override
        public void requestFailed(CacheResponse response) {
            failed = response;
            onMain &= Utils.isUiThread();
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }

        Answer await() throws InterruptedException {
            // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s; it
            // returns even on timeout, leaving both fields null for the assertions to catch.
            for (int i = 0; i < 1000 && finished == null && failed == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; base is read back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/page.json", ex -> reply(ex, "application/json", "{\"title\":\"Hello\"}"));
        // Echoes method and body, so "POST q=1" shows both were sent.
        server.createContext("/echo", ex -> reply(ex, "text/plain",
                ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        // The fixed length goes in the headers; with an empty body a length of 0 would switch the
        // JDK server to chunked encoding.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Starts the request and waits for its answer; the Answer passed must be the request's own
     * listener.
     */
    private static Answer request(CacheRequest request, Answer answer) throws InterruptedException {
        WebCache.getInstance().get(request);
        return answer.await();
    }

    @Test
    public void fetchesAndDecodesOverHttpAnsweringOnTheMainThread() throws Exception {
        Answer page = new Answer();
        request(new CacheRequest(base + "/page.json", page), page);
        assertEquals(200, page.finished.getStatusCode());
        assertEquals("Hello", ((JSONObject) page.finished.value).getString("title"));
        assertTrue(page.onMain);

        Answer post = new Answer();
        // The four-argument request carries a body and a content type and goes out as a POST.
        request(new CacheRequest(base + "/echo", post, "q=1".getBytes(), "application/json"), post);
        assertEquals("POST q=1", post.finished.value);

        // The synchronous get returns the same page without any listener.
        assertEquals("Hello", WebCache.getInstance().get(base + "/page.json").getResources().getString("title"));
    }

    @Test
    public void failuresReachRequestFailedAndCancelStopsTheAnswer() throws Exception {
        Answer missing = new Answer();
        // The JDK server answers 404 for a path with no context.
        request(new CacheRequest(base + "/missing", missing), missing);
        assertNull(missing.finished);
        assertEquals(404, missing.failed.getStatusCode());
        assertTrue(missing.onMain);

        Answer cancelled = new Answer();
        // The tag is set on the request that get returns, and cancelAll then matches it by that
        // tag.
        WebCache.getInstance().get(new CacheRequest(base + "/page.json", cancelled)).setTag("page");
        WebCache.getInstance().cancelAll("page");
        // Real time lets the background fetch complete before the looper runs, so the assertions
        // show that the cancelled answer is dropped, not merely late.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.cancelled);
        assertNull(cancelled.finished);

        // With the server stopped, the connection is refused and WebCache reports status 599.
        server.stop(0);
        Answer down = new Answer();
        request(new CacheRequest(base + "/page.json", down), down);
        assertEquals(599, down.failed.getStatusCode());
    }

    @Test
    public void localstorageUrlsAreStoredOnTheDevice() throws Exception {
        String url = "http://localstorage/mycme/user/anonymous/bookmarked";
        // Nothing is stored for the URL yet, so it answers 404.
        assertEquals(404, WebCache.getInstance().get(url).getStatusCode());

        WebCache.put(url, null, "[1,2]".getBytes());
        assertEquals("[1,2]", WebCache.getInstance().get(url).getStringValue());
        Answer stored = new Answer();
        request(new CacheRequest(url, stored), stored);
        assertEquals("[1,2]", new String(stored.finished.getData()));

        WebCache.getInstance().delete(url);
        // After delete the entry is gone from Localstorage itself, not only from WebCache's
        // answers.
        assertNull(Localstorage.get(url));
    }

    @Test
    public void actionUrlsGoToTheirHandlerAndUnknownHandlersAnswerNotFound() throws Exception {
        // The handler echoes its params and tag into a JSON response whose URL is the action name,
        // which the assertions below read back.
        WebCache.getInstance().addActionHandler("notes", (String action, JSONObject params, Object tag,
                NavigationManager.ActionRequestListener listener) -> Utils.notifyAsyncListener(listener,
                        CacheResponse.jsonResponse(action, new JSONObject("url", params.get("url"), "tag", tag).toString().getBytes())));

        Answer note = new Answer();
        CacheRequest request = new CacheRequest(Utils.createActionUrl("notes", "get_note", new JSONObject("url", "a/b.html")), note);
        request.setTag("session");
        request(request, note);
        assertEquals("get_note", note.finished.getURL());
        assertEquals("a/b.html", note.finished.getResources().getString("url"));
        assertEquals("session", note.finished.getResources().getString("tag"));

        Answer unknown = new Answer();
        // No handler is registered for tabbar, so the request fails with 404.
        request(new CacheRequest(Utils.createActionUrl("tabbar", "hide"), unknown), unknown);
        assertEquals(404, unknown.failed.getStatusCode());

        // A handler that keeps its listener: the request leaves the pending list, its answer comes later.
        NavigationManager.ActionRequestListener[] kept = new NavigationManager.ActionRequestListener[1];
        WebCache.getInstance().addActionHandler("share", (String action, JSONObject params, Object tag,
                NavigationManager.ActionRequestListener listener) -> kept[0] = listener);
        Answer later = new Answer();
        CacheRequest unanswered = WebCache.getInstance().get(new CacheRequest(Utils.createActionUrl("share", "share"), later));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(((List<?>) ReflectionHelpers.getField(WebCache.getInstance(), "requests")).contains(unanswered));
        // Answering the kept listener later still reaches the original Answer.
        kept[0].requestFinished(CacheResponse.OK);
        assertEquals(CacheResponse.OK, later.await().finished);
    }
}
