// Stand-in for the native PDF writer behind Android's PdfDocument (a renderer: none runs under
// Robolectric, where the document would stay closed): each finished page keeps its size and the text
// the app drew on it, and writeTo writes those pages as a plain PDF, one text line per drawn string.
package com.soldarix.bluelogg.stub;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Shadows PdfDocument's native layer. startPage keeps the open page, nativeFinishPage turns the
 * text its canvas recorded into a content stream, and nativeWriteTo emits those streams as a
 * minimal PDF. Unlike the real native writer, only each drawn string and the page size survive
 * here; shapes, bitmaps, paints and fonts are dropped.
 */
@Implements(PdfDocument.class)
public class Pdf {
    @RealObject
    private PdfDocument real;
    private final List<String> pages = new ArrayList<>();
    private final List<String> sizes = new ArrayList<>();
    private PdfDocument.Page page;

    @Implementation
    protected long nativeCreateDocument() {
        // Returns a fixed handle of 1 rather than a native document pointer, and the document
        // argument is ignored in every later native call.
        return 1;
    }

    /**
     * The page's canvas is a plain canvas of the host (no bitmap), which records what is drawn.
     */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        page = reflector(Document.class, real).startPage(info);
        return page;
    }

    /**
     * Called before the page is marked finished: its canvas still holds what was drawn.
     */
    @Implementation
    protected void nativeFinishPage(long document) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        sizes.add(page.getInfo().getPageWidth() + " " + page.getInfo().getPageHeight());
        StringBuilder content = new StringBuilder("BT /F1 8 Tf 10 TL 1 0 0 1 20 " + (page.getInfo().getPageHeight() - 20) + " Tm\n");
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            String text = canvas.getDrawnTextEvent(i).text;
            content.append('(').append(text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '\n");
        }
        pages.add(content.append("ET").toString());
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        write(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        write(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        write(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int i = 0; i < pages.size(); i++) {
            write(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + sizes.get(i) + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            byte[] stream = pages.get(i).getBytes(StandardCharsets.ISO_8859_1);
            write(pdf, offsets, "<< /Length " + stream.length + " >>\nstream\n" + pages.get(i) + "\nendstream");
        }
        int xref = pdf.size() + 9;
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset + 9));
        }
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        out.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        out.write(pdf.toByteArray());
        out.write(tail.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @Implementation
    protected void nativeClose(long document) {
        pages.clear();
        sizes.clear();
    }

    private static void write(ByteArrayOutputStream pdf, List<Integer> offsets, String object) {
        offsets.add(pdf.size());
        byte[] bytes = ((offsets.size()) + " 0 obj\n" + object + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }

    @ForType(PdfDocument.class)
    interface Document {
        @Direct
        PdfDocument.Page startPage(PdfDocument.PageInfo info);
    }
}
