/*
 * Routes every load by its URL prefix: localstorage URLs and plain HTTP(S) URLs go through load,
 * and action URLs go to a registered ActionHandler. Asynchronous loads run on a cached thread
 * pool, are decoded through Utils.processResponse and are answered through CacheRequest.deliver,
 * while actions are posted to the main looper. Each started request sits in a pending list until
 * it is answered, cancelled or its action returns, which lets cancelAll find requests by tag. The
 * singleton is created lazily and never replaced, so handlers registered once serve every later
 * request.
 */
package com.ralnotor.troposphere.cache;

import android.os.Handler;
import android.os.Looper;

import com.ralnotor.troposphere.Defines;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;
import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.telvono.JSONObject;

/**
 * Loads URLs: http://localstorage/... from Localstorage, action URLs
 * (http://troposphere/&lt;handler&gt;/&lt;action&gt;?params) from the handler registered under that
 * name, anything else over HttpURLConnection. Asynchronous requests are fetched on worker threads
 * and answered on the main thread.
 */
public class WebCache {

    /**
     * Package-visible so Localstorage can strip it off to get the file path.
     */
    static final String LOCALSTORAGE = "http://localstorage/";
    private static final String ACTIONS = "http://troposphere/";
    /**
     * In milliseconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 30000;
    private static WebCache instance;

    /**
     * Creates threads as needed and reuses idle ones, so a slow load does not hold up the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Guarded by this WebCache's lock, which addActionHandler and runAction share.
     */
    private final Map<String, ActionHandler> actionHandlers = new HashMap<String, ActionHandler>();
    /**
     * Guarded by its own lock, because requests are added and removed from several threads.
     */
    private final List<CacheRequest> requests = new ArrayList<CacheRequest>();

    public interface AsyncRequestListener {
        void requestFinished(CacheResponse response);

        void requestFailed(CacheResponse response);

        /** Runs before requestFinished, off the main thread for fetched URLs. */
        void processResponse(CacheResponse response);

        void onCancel();
    }

    /**
     * Empty callbacks, so a listener overrides only the ones it needs.
     */
    public static class AsyncRequestAdapter implements AsyncRequestListener {
        @Override
        public void requestFinished(CacheResponse response) {
        }

        @Override
        public void requestFailed(CacheResponse response) {
        }

        @Override
        public void processResponse(CacheResponse response) {
        }

        @Override
        public void onCancel() {
        }
    }

    /**
     * Synchronized so threads racing to the first call end up with one shared instance.
     */
    public static synchronized WebCache getInstance() {
        if (instance == null) {
            instance = new WebCache();
        }
        return instance;
    }

    /** Registers the handler that answers http://troposphere/&lt;name&gt;/... URLs. */
    public synchronized void addActionHandler(String name, ActionHandler handler) {
        actionHandlers.put(name, handler);
    }

    /**
     * Starts the request and returns it. Action URLs run their handler on the main thread after
     * this call returns; other URLs are loaded and decoded on a worker thread.
     */
    public CacheRequest get(final CacheRequest request) {
        // The request is listed before it starts, so a cancelAll issued right away can already
        // find it.
        synchronized (requests) {
            requests.add(request);
        }
        if (request.getURL() == null) {
            // Nothing to load (a layer's ad page with no ad block): the listener hears it failed.
            request.deliver(CacheResponse.NOT_FOUND, false);
        } else if (request.getURL().startsWith(ACTIONS)) {
            // Posted rather than run at once, so the caller gets the request back before any
            // handler runs, even when get is called on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    runAction(request);
                }
            });
        } else {
            // localstorage URLs also take this path, so reading their files happens on a worker
            // thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    fetch(request);
                }
            });
        }
        return request;
    }

    public CacheRequest get(String url, AsyncRequestListener listener) {
        return get(new CacheRequest(url, listener));
    }

    /** Loads the URL on the calling thread; never null. A missing localstorage entry gives 404. */
    public CacheResponse get(String url) {
        // The listener is null, and load never touches it; the calling thread is blocked until the
        // load ends.
        try {
            return load(new CacheRequest(url, null));
        } catch (IOException e) {
            // A connection failure becomes a response with no body, e.g. 408 after a timeout, so
            // callers check isValid instead of catching exceptions.
            return new CacheResponse(url, null, getErrorCode(e));
        }
    }

    /**
     * Only the URL and body are passed to Localstorage, so the URL has to start with the
     * localstorage prefix for its file path to come out right.
     */
    public static void put(String url, HashMap<String, String> headers, byte[] data) {
        Localstorage.put(url, data);
    }

    /**
     * Other URLs are ignored, as only localstorage bodies are stored.
     */
    public void delete(String url) {
        if (url.startsWith(LOCALSTORAGE)) {
            Localstorage.remove(url);
        }
    }

    public void cancelAll(String tag) {
        // Requests are collected under the lock and cancelled after it is released, because cancel
        // removes from this same list and calls onCancel.
        ArrayList<CacheRequest> tagged = new ArrayList<CacheRequest>();
        synchronized (requests) {
            for (CacheRequest request : requests) {
                // tag.equals means a null tag argument throws, and requests without a tag never
                // match.
                if (tag.equals(request.getTag())) {
                    tagged.add(request);
                }
            }
        }
        for (CacheRequest request : tagged) {
            request.cancel();
        }
    }

    /** An HTTP-like status for a failed connection: 408 for a timeout, otherwise 599. */
    public int getErrorCode(Exception e) {
        // Any other exception, including a malformed URL or a decoding error caught in fetch,
        // gives 599.
        return e instanceof SocketTimeoutException ? 408 : 599;
    }

    /** Opens a connection that identifies the app in its User-Agent. */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Set on every connection, including the ones that callers open themselves through this
        // method.
        connection.setRequestProperty("User-Agent", Defines.TROPO_VERSION);
        return connection;
    }

    void remove(CacheRequest request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }

    private void fetch(CacheRequest request) {
        CacheResponse response;
        boolean finished;
        try {
            response = load(request);
            // A 304 counts as finished only when the request allows it; every other non-2xx status
            // goes to requestFailed with the body as received.
            finished = response.isValid() || (request.allow304 && response.getStatusCode() == 304);
            // Decoding runs only for 2xx and is skipped when params holds no_process true; an
            // allowed 304 is never decoded.
            if (response.isValid() && (request.params == null || !Boolean.TRUE.equals(request.params.get("no_process")))) {
                Utils.processResponse(response, request.params, response.getContentType());
            }
        } catch (Exception e) {
            response = new CacheResponse(request.getURL(), null, getErrorCode(e));
            finished = false;
        }
        request.deliver(response, finished);
    }

    private CacheResponse load(CacheRequest request) throws IOException {
        String url = request.getURL();
        if (url.startsWith(LOCALSTORAGE)) {
            byte[] data = Localstorage.get(url);
            // A missing file gives a 404 with null data.
            CacheResponse response = new CacheResponse(url, data, data == null ? 404 : 200);
            // The content type is guessed from the file name and is null when the name is not
            // recognised.
            response.contentType = URLConnection.guessContentTypeFromName(url);
            return response;
        }
        // openConnection casts to HttpURLConnection, so only http and https URLs get past this
        // point.
        HttpURLConnection connection = openConnection(new URL(url));
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Extra headers are added rather than set, so they join any value the connection
            // already holds under the same name.
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.addRequestProperty(header.getKey(), header.getValue());
            }
            if (request.postBody != null) {
                // setDoOutput switches the request to POST, and the body is written before
                // getResponseCode sends the request.
                connection.setDoOutput(true);
                if (request.contentType != null) {
                    connection.setRequestProperty("Content-Type", request.contentType);
                }
                OutputStream out = connection.getOutputStream();
                out.write(request.postBody);
                out.close();
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and up carry their body in the error stream, which may be null; that
            // gives a response with null data.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            CacheResponse response = new CacheResponse(url, in == null ? null : Utils.readDataFromStream(in), status);
            // After redirects getURL is the final address, which Controller uses as the base for
            // relative links.
            response.location = connection.getURL().toString();
            response.contentType = connection.getContentType();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                // The status line comes back under a null key and is skipped; for a repeated
                // header only its first value is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    response.headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            return response;
        } finally {
            // Runs even after an error; on success the body has already been read fully into
            // memory.
            connection.disconnect();
        }
    }

    /**
     * Parses http://troposphere/&lt;handler&gt;/&lt;action&gt; and its query (URL-encoded JSON or
     * key=value pairs) and calls the handler. An unknown handler answers NOT_FOUND. Once the handler
     * returns, the request leaves the pending list, answered or not; a later answer still reaches it.
     */
    private void runAction(final CacheRequest request) {
        String url = request.getURL();
        int query = url.indexOf('?');
        String path = url.substring(ACTIONS.length(), query < 0 ? url.length() : query);
        int slash = path.indexOf('/');
        ActionHandler handler;
        // Same lock as addActionHandler.
        synchronized (this) {
            handler = actionHandlers.get(slash < 0 ? path : path.substring(0, slash));
        }
        if (handler == null) {
            request.deliver(CacheResponse.NOT_FOUND, false);
            return;
        }
        // When the decoded query starts with {, it is parsed as one JSON object; otherwise,
        // including when there is no query, the parameters are parsed from the full URL.
        String text = query < 0 ? "" : Utils.decode(url.substring(query + 1));
        JSONObject params = text.startsWith("{") ? new JSONObject(text) : new JSONObject(Utils.parseParameters(url));
        // The request's tag is passed on as the session tag; the handler can answer now or later
        // through this listener, which calls deliver with finished true or false.
        handler.handleAction(slash < 0 ? "" : path.substring(slash + 1), params, request.getTag(),
                new NavigationManager.ActionRequestListener() {
                    @Override
                    public void requestFinished(CacheResponse response) {
                        request.deliver(response, true);
                    }

                    @Override
                    public void requestFailed(CacheResponse response) {
                        request.deliver(response, false);
                    }

                    // Left empty because deliver calls the request's own listener's
                    // processResponse, not this one.
                    @Override
                    public void processResponse(CacheResponse response) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
        // An answer given synchronously has only been posted by now, so the removal in deliver
        // runs later on the main thread and finds nothing left to remove.
        remove(request);
    }
}
