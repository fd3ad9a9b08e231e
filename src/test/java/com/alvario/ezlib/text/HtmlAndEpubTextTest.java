/*
 * Checks two text paths under Robolectric: HtmlToText turning one HTML page into plain body text,
 * and an EPUB written on the fly into a temporary folder. The EPUB is read once by EpubReader for
 * its metadata and then through BookNavigator for its table of contents and per-chapter text. The
 * navigator calls must run in order: loadBook first, then getTocTitles, then a jumpToPage before
 * each getPageName.
 */
package com.alvario.ezlib.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.catalog.BookNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlAndEpubTextTest {
    /**
     * Each test gets a fresh folder that JUnit deletes afterwards, so the written book.epub never
     * outlives its test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Adds one entry holding the text as UTF-8 and closes it, so each call leaves the stream ready
     * for the next entry.
     */
    private static void put(ZipOutputStream out, String name, String text) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }

    @Test
    public void anHtmlPageBecomesItsBodyTextWithEntitiesAndBreaks() {
        // The expected result shows that the head's title is dropped, block elements are split by
        // a blank line, br gives one newline and &amp; is decoded; trim absorbs whitespace left at
        // either end.
        String text = HtmlToText.toText(0, "<html><head><title>Hidden</title></head><body><h1>Title</h1>"
                + "<p>First &amp; second</p><p>Line<br>two</p></body></html>", "", "", false, false, false);
        assertEquals("Title\n\nFirst & second\n\nLine\ntwo", text.trim());
    }

    @Test
    public void anEpubGivesItsMetadataChaptersAndContents() throws Exception {
        File epub = tmp.newFile("book.epub");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(epub))) {
            // mimetype comes first, container.xml points at content.opf, and the spine there
            // orders c1 before c2 and names the NCX as its table of contents.
            put(out, "mimetype", "application/epub+zip");
            put(out, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                    + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            put(out, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>My Book</dc:title><dc:creator>Jane Doe</dc:creator>"
                    + "<dc:publisher>Pub House</dc:publisher></metadata><manifest>"
                    + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>");
            put(out, "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Chapter Two</text></navLabel><content src=\"ch2.xhtml\"/></navPoint></navMap></ncx>");
            put(out, "OEBPS/ch1.xhtml", "<html><body><h1>One</h1><p>It was a dark night.</p></body></html>");
            put(out, "OEBPS/ch2.xhtml", "<html><body><h1>Two</h1><p>The end came.</p></body></html>");
        }
        Context context = RuntimeEnvironment.getApplication();

        EpubMetadata meta = new EpubReader().readEpubMetadata(context, epub.getAbsolutePath());
        assertEquals("My Book", meta.title);
        assertEquals("Jane Doe", meta.creator);
        assertEquals("Pub House", meta.publisher);

        BookNavigator book = new BookNavigator();
        assertTrue(book.loadBook(context, epub.getAbsolutePath(), 0));
        List<String> toc = book.getTocTitles(context);
        assertEquals(2, toc.size());
        // endsWith accepts any prefix that getTocTitles puts before a label; the title itself is
        // the failure message.
        assertTrue(toc.get(0), toc.get(0).endsWith("Chapter One"));
        assertTrue(toc.get(1), toc.get(1).endsWith("Chapter Two"));
        String[] chapters = {"One\n\nIt was a dark night.", "Two\n\nThe end came."};
        for (int i = 0; i < chapters.length; i++) {
            // Index i is the i-th spine chapter, and getPageName then names a file holding that
            // chapter's text: heading, blank line, paragraph.
            assertTrue(book.jumpToPage(context, i, false));
            File page = new File(book.getPageName(context));
            assertEquals(chapters[i], new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8).trim());
        }
    }
}
