/*
 * Stands in for the platform PDF renderer under Robolectric. When a PdfRenderer is built, the
 * outer shadow loads the whole file into a PDFBox document. Each Page shadow finds that document
 * again by extracting the shadow of the renderer it was opened from. Page sizes come from the
 * media box in points, and render rasterises the page with PDFBox, then copies its pixels into the
 * caller's bitmap. The document stays open until the renderer's close, so pages are only usable
 * before that call.
 */
package com.alvario.easyview;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric has no working PdfRenderer (the device's PDF engine); for the tests this shadow
 * renders the pages with Apache PDFBox, so the viewer's own PdfRenderer calls run.
 */
@Implements(PdfRenderer.class)
public class PdfBoxRenderer {
    @RealObject
    private PdfRenderer real;
    private PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        // Every byte is read through the descriptor into memory and parsed from that array, so the
        // document no longer needs the stream once the try block closes it.
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            document = Loader.loadPDF(in.readAllBytes());
        }
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) throws ReflectiveOperationException {
        // Page's constructor is not public, so it is reached by reflection. Robolectric routes the
        // call to the Page shadow's __constructor__, which records the renderer's shadow and the
        // index.
        Constructor<PdfRenderer.Page> page = PdfRenderer.Page.class.getDeclaredConstructor(PdfRenderer.class, int.class);
        page.setAccessible(true);
        return page.newInstance(real, index);
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }

    /** A page: its size in points, drawn into the bitmap at the bitmap's width. */
    @Implements(PdfRenderer.Page.class)
    public static class Page {
        private PdfBoxRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            // The media box is in points and the cast truncates, so a 595.3 pt wide page reports
            // 595.
            return (int) owner.document.getPage(index).getMediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) owner.document.getPage(index).getMediaBox().getHeight();
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            // The scale is the bitmap width over the page width in points. For example, a 612 pt
            // page into a 1224 px bitmap renders at 2, so the image spans the bitmap's width and
            // its height follows the page's proportion.
            BufferedImage image = new PDFRenderer(owner.document).renderImage(index, (float) destination.getWidth() / getWidth());
            // Both sides are clamped to the smaller of image and bitmap, so getRGB and setPixels
            // stay inside both when rounding or the page's shape make them differ. Pixels go to
            // the top-left at a stride of width.
            int width = Math.min(image.getWidth(), destination.getWidth());
            int height = Math.min(image.getHeight(), destination.getHeight());
            destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {
        }
    }
}
