/*
 * Carries one load through WebCache and decides which of its listener's callbacks run. deliver may
 * be called from a worker thread or from the main thread. It runs processResponse on the calling
 * thread, then posts the finished or failed callback to the main looper, where the request also
 * leaves WebCache's pending list. Two volatile flags keep cancelling and delivery exclusive: once
 * cancelled no callback runs, and once done a cancel does nothing.
 */
package com.ralnotor.troposphere.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * One request for WebCache: its URL, listener, optional POST body and decoding params. The
 * listener's processResponse runs on the worker thread; requestFinished, requestFailed and
 * onCancel run on the main thread.
 */
public class CacheRequest {

    private final String url;
    private final WebCache.AsyncRequestListener listener;
    final byte[] postBody;
    /**
     * WebCache.load uses this only when postBody is set; a content type without a body is ignored.
     */
    final String contentType;
    /** Decoding params, e.g. "fill_mode" for images or "no_process" to keep the raw body. */
    final HashMap<String, Object> params;
    final HashMap<String, String> headers = new HashMap<String, String>();
    /**
     * Read by WebCache.fetch; it is false unless set, so by default a 304 goes to requestFailed.
     */
    boolean allow304;
    private Object tag;
    /**
     * Volatile because cancel and the main-thread delivery can run on different threads from the
     * worker that checks it in deliver.
     */
    private volatile boolean cancelled;
    private volatile boolean done;

    public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
        this(url, listener, null, null, null);
    }

    /** A non-null body is sent as a POST. */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] postBody) {
        this(url, listener, postBody, null, null);
    }

    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] postBody, String contentType) {
        this(url, listener, postBody, contentType, null);
    }

    public CacheRequest(String url, WebCache.AsyncRequestListener listener, HashMap<String, Object> params) {
        this(url, listener, null, null, params);
    }

    private CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] postBody, String contentType,
            HashMap<String, Object> params) {
        this.url = url;
        this.listener = listener;
        this.postBody = postBody;
        this.contentType = contentType;
        this.params = params;
    }

    String getURL() {
        return url;
    }

    Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void addRequestHeader(String name, String value) {
        headers.put(name, value);
    }

    /** With true, a 304 reply reaches requestFinished instead of requestFailed. */
    public void setAllow304(boolean allow304) {
        this.allow304 = allow304;
    }

    /** Starts this request through WebCache. */
    public void execute() {
        WebCache.getInstance().get(this);
    }

    /** Stops the callbacks of a request that has not answered yet, and tells its listener. */
    public void cancel() {
        // A second cancel, or a cancel after the main-thread callback has run, neither removes the
        // request nor calls onCancel again.
        if (!cancelled && !done) {
            cancelled = true;
            WebCache.getInstance().remove(this);
            // onCancel runs right here, on the thread that called cancel.
            listener.onCancel();
        }
    }

    /** Hands the response to the listener; any thread. */
    void deliver(final CacheResponse response, final boolean finished) {
        // A cancel before delivery skips even processResponse.
        if (cancelled) {
            return;
        }
        if (finished) {
            // processResponse runs on the calling thread before the post, so for fetched URLs its
            // work stays off the main thread.
            listener.processResponse(response);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked again because cancel can run between the post and this runnable; in that
                // case neither callback fires.
                if (cancelled) {
                    return;
                }
                // Marked answered before the callback runs, so a cancel made from inside the
                // callback does nothing.
                done = true;
                WebCache.getInstance().remove(CacheRequest.this);
                if (finished) {
                    listener.requestFinished(response);
                } else {
                    listener.requestFailed(response);
                }
            }
        });
    }
}
