/*
 * Streams a multipart/form-data body over an HttpURLConnection. The constructor configures the
 * connection and opens its output stream. addFilePart and addFormField each write a boundary
 * header, the content through copy, and a CRLF, and finish writes the closing boundary and closes
 * the stream. Calls must come in that order, and the caller reads the response afterwards. copy
 * counts content bytes for the listener, and cancel makes the next chunk or header write throw.
 */
package com.ralnotor.troposphere.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends a multipart/form-data POST over a connection, streamed in chunks, and tells the listener
 * how many content bytes (file and field values, not the part headers) it has written so far.
 * The response is left to the caller.
 */
public class MultipartUtility {
    private static final String CRLF = "\r\n";

    public interface ProgressListener {
        void transferred(long bytesWritten);
    }

    private final ProgressListener listener;
    private final String charset;
    /**
     * Built from the clock at creation, so each upload gets its own boundary string.
     */
    private final String boundary = "----multipart" + Long.toHexString(System.nanoTime());
    private final OutputStream out;
    private long written;
    /**
     * volatile so that a cancel from another thread is seen by the thread writing the body.
     */
    private volatile boolean cancelled;

    /** Makes the connection a streamed multipart POST and opens its body. */
    public MultipartUtility(ProgressListener listener, HttpURLConnection connection, String charset) throws IOException {
        this.listener = listener;
        this.charset = charset;
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        // 0 picks the default chunk size, so the body is sent as it is written rather than
        // buffered to learn its length.
        connection.setChunkedStreamingMode(0);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Every setting above must come first: opening the stream connects, and after that the
        // method and headers are fixed.
        out = connection.getOutputStream();
    }

    /** A file part; the stream is read to its end and closed. */
    public void addFilePart(String fieldName, InputStream in, String contentType, String fileName) throws IOException {
        writeHeader(fieldName, "; filename=\"" + fileName + "\"", contentType);
        try {
            copy(in);
        } finally {
            in.close();
        }
        write(CRLF);
    }

    /** A text part whose value is sent in this utility's charset. */
    public void addFormField(String name, String value, String contentType) throws IOException {
        writeHeader(name, "", contentType + "; charset=" + charset);
        copy(new ByteArrayInputStream(value.getBytes(charset)));
        write(CRLF);
    }

    /** Writes the closing boundary and closes the body. */
    public void finish() throws IOException {
        write("--" + boundary + "--" + CRLF);
        out.close();
    }

    /** Stops the upload: the part being written, and any later one, fails with an InterruptedIOException. */
    public void cancel() {
        cancelled = true;
    }

    private void writeHeader(String name, String fileNameParameter, String contentType) throws IOException {
        write("--" + boundary + CRLF + "Content-Disposition: form-data; name=\"" + name + "\"" + fileNameParameter + CRLF
                + "Content-Type: " + contentType + CRLF + CRLF);
    }

    private void copy(InputStream in) throws IOException {
        byte[] buffer = new byte[4096];
        // Stops when read returns -1 at the end; a 10000-byte file makes the listener hear 4096,
        // 8192 and 10000, each added to the total of any earlier parts.
        for (int n; (n = in.read(buffer)) > 0; ) {
            // Checked after each read, so a cancel takes effect before the next chunk is written.
            if (cancelled) {
                throw new InterruptedIOException("Upload cancelled");
            }
            out.write(buffer, 0, n);
            written += n;
            listener.transferred(written);
        }
    }

    private void write(String text) throws IOException {
        if (cancelled) {
            throw new InterruptedIOException("Upload cancelled");
        }
        out.write(text.getBytes(charset));
    }
}
