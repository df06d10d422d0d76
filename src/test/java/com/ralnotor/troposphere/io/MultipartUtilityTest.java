/*
 * Checks the exact bytes MultipartUtility writes for a file part followed by a form field, and the
 * running byte counts it reports. Capture is an HttpURLConnection that never reaches the network:
 * its output stream is an in-memory buffer the test reads back, while request method, doOutput and
 * headers stay on the connection object.
 */
package com.ralnotor.troposphere.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The body MultipartUtility writes, checked against a connection that keeps it. */
public class MultipartUtilityTest {

    /**
     * connect and disconnect do nothing, so everything MultipartUtility writes stays in body.
     */
    static class Capture extends HttpURLConnection {
        final ByteArrayOutputStream body = new ByteArrayOutputStream();

        Capture() throws Exception {
            super(new URL("http://127.0.0.1/upload"));
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    @Test
    public void writesTheFileAndTheFieldAsPartsAndCountsTheirBytes() throws Exception {
        Capture connection = new Capture();
        List<Long> progress = new ArrayList<Long>();
        MultipartUtility multipart = new MultipartUtility(progress::add, connection, "UTF-8");
        byte[] photo = new byte[5000];
        Arrays.fill(photo, (byte) 'x');
        multipart.addFilePart("file", new ByteArrayInputStream(photo), "image/jpeg", "file");
        multipart.addFormField("meta", "{\"provider_name\":\"Clinic é\"}", "application/json");
        multipart.finish();

        assertEquals("POST", connection.getRequestMethod());
        assertTrue(connection.getDoOutput());
        String type = connection.getRequestProperty("Content-Type");
        assertTrue(type.startsWith("multipart/form-data; boundary="));
        // The boundary is whatever MultipartUtility chose, taken from the header after the '='.
        String boundary = type.substring(type.indexOf('=') + 1);
        // Each part opens with --boundary and its headers and ends its data with CRLF, and the
        // body closes with --boundary--; the JSON field gets a charset, the file part does not.
        String expected = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n" + new String(photo, StandardCharsets.UTF_8) + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"meta\"\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n\r\n{\"provider_name\":\"Clinic é\"}\r\n"
                + "--" + boundary + "--\r\n";
        assertEquals(expected, connection.body.toString("UTF-8"));
        // Progress counts payload bytes only, cumulatively and without headers: 4096 after the
        // first chunk of the 5000-byte photo, 5000 when the photo is done, then 5029 after the
        // 29-byte field, where é counts as two UTF-8 bytes.
        assertEquals(Arrays.asList(4096L, 5000L, 5029L), progress);
    }

    @Test(expected = InterruptedIOException.class)
    public void aCancelledUploadWritesNoMore() throws Exception {
        MultipartUtility multipart = new MultipartUtility(written -> { }, new Capture(), "UTF-8");
        // Cancelled before anything was written, the first write throws InterruptedIOException.
        multipart.cancel();
        multipart.addFormField("meta", "{}", "application/json");
    }
}
