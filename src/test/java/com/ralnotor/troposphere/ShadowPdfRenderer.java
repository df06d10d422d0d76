/*
 * Lets PdfRenderer work under Robolectric by parsing the file once, in the constructor shadow,
 * into two parallel per-page lists: page sizes and text lines. openPage builds a real Page object
 * through reflection, and Robolectric routes its constructor to ShadowPage, which takes its page
 * from the renderer's lists by index. Size and rendering come only from those lists, so the file
 * descriptor is not needed after construction.
 */
package com.ralnotor.troposphere;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's stand-in for the platform's PDF engine, which Robolectric lacks: it reads plain PDFs
 * such as the stand-in server's certificates (each page's MediaBox and the strings its content
 * stream shows with Tj) and draws that text line by line on a white page. Named in
 * robolectric.properties.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    /**
     * Matches a page dictionary whose MediaBox starts at 0 0 and comes before /Contents, all
     * before the next '>'; \b keeps /Pages from matching, and group 3 is the content stream's
     * object number.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*0 0 (\\d+) (\\d+)\\s*\\][^>]*?/Contents (\\d+) 0 R");
    /**
     * Captures a literal string shown by Tj, letting backslash escapes such as \) stay inside it.
     */
    private static final Pattern TEXT = Pattern.compile("\\(((?:\\\\.|[^\\\\)])*)\\)\\s*Tj");

    @RealObject
    private PdfRenderer real;
    private final List<int[]> sizes = new ArrayList<int[]>();
    private final List<List<String>> texts = new ArrayList<List<String>>();

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        String pdf;
        // Reading through a stream of its own closes the file without the platform's descriptor code.
        try (InputStream in = new FileInputStream(input.getFileDescriptor())) {
            // ISO-8859-1 maps each byte to one char, so binary stream data survives and the
            // regexes see the raw bytes.
            pdf = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        if (!pdf.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
        for (Matcher page = PAGE.matcher(pdf); page.find(); ) {
            sizes.add(new int[]{Integer.parseInt(page.group(1)), Integer.parseInt(page.group(2))});
            // The leading \b keeps object 12 from matching 112 0 obj; a page without a readable
            // uncompressed stream gets no lines.
            Matcher stream = Pattern.compile("\\b" + page.group(3) + " 0 obj.*?stream\\n(.*?)\\nendstream", Pattern.DOTALL).matcher(pdf);
            List<String> lines = new ArrayList<String>();
            for (Matcher text = TEXT.matcher(stream.find() ? stream.group(1) : ""); text.find(); ) {
                // Each escape is reduced to the character after it, so \( gives (.
                lines.add(text.group(1).replaceAll("\\\\(.)", "$1"));
            }
            texts.add(lines);
        }
    }

    @Implementation
    protected int getPageCount() {
        return sizes.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // index is not checked here; an out-of-range index fails in ShadowPage's list lookup.
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private int[] size;
        private List<String> lines;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            ShadowPdfRenderer document = Shadow.extract(renderer);
            size = document.sizes.get(index);
            lines = document.texts.get(index);
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        /** The whole page into the whole bitmap (clip and transform are not used by the app). */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            Canvas canvas = new Canvas(destination);
            // Scales page units to the bitmap: a 612 by 792 page into a 306 by 396 bitmap scales
            // by 0.5, so text size 20 draws 10 pixels high.
            canvas.scale(destination.getWidth() / (float) size[0], destination.getHeight() / (float) size[1]);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTextSize(20);
            for (int i = 0; i < lines.size(); i++) {
                // Baselines start 76 page units down and step by 30, so the third line sits at
                // 136, or 68 pixels at half scale.
                canvas.drawText(lines.get(i), 60, 76 + 30 * i, paint);
            }
        }

        @Implementation
        protected void close() {
        }
    }
}
