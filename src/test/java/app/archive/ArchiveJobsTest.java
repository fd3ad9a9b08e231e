/*
 * Tests ArchiveReader on archives that hold the same two text entries. The ZIP, CBZ, 7z, tar and
 * gzip-wrapped tar archives are written on the fly into a temporary folder; the RAR and ARJ
 * archives are copied from test resources. assertListsAndExtracts opens an archive and checks that
 * it lists exactly two entries in NAMES order. It then checks that both extracting to a file and
 * reading into a ReadBuffer give back the matching TEXTS. A last test opens a ZIP through
 * BookNavigator and checks that every entry becomes a page, ordered by name, whose extracted file
 * holds that entry's bytes.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.catalog.BookNavigator;
import app.catalog.ReadBuffer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both names start with the five-character "pics/" folder, which the listing check strips with
     * substring(5).
     */
    private static final String[] NAMES = {"pics/p1.txt", "pics/p2.txt"};
    /**
     * The two texts differ in length (8 and 9 bytes), so an entry swapped for the other fails the
     * content check.
     */
    private static final String[] TEXTS = {"page one", "page two!"};

    private File zip(String name) throws Exception {
        File file = tmp.newFile(name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < NAMES.length; i++) {
                out.putNextEntry(new ZipEntry(NAMES[i]));
                out.write(TEXTS[i].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    private File sevenZ() throws Exception {
        File file = tmp.newFile("book.7z");
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            for (int i = 0; i < NAMES.length; i++) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(NAMES[i]);
                out.putArchiveEntry(entry);
                out.write(TEXTS[i].getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    private File tar(String name, boolean gzip) throws Exception {
        File file = tmp.newFile(name);
        // The gzip layer wraps the file stream before the tar writer is built on it, so closing
        // the tar stream finishes the gzip trailer and closes the file.
        OutputStream raw = new FileOutputStream(file);
        if (gzip) raw = new GzipCompressorOutputStream(raw);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(raw)) {
            for (int i = 0; i < NAMES.length; i++) {
                byte[] data = TEXTS[i].getBytes(StandardCharsets.UTF_8);
                TarArchiveEntry entry = new TarArchiveEntry(NAMES[i]);
                // A tar header records the entry size before the data, so the size is set before
                // putArchiveEntry.
                entry.setSize(data.length);
                out.putArchiveEntry(entry);
                out.write(data);
                out.closeArchiveEntry();
            }
        }
        return file;
    }

    private File resource(String name) throws Exception {
        File file = tmp.newFile(name);
        // The resource must exist under /archives on the test classpath; otherwise the stream is
        // null and Files.copy fails the test.
        try (InputStream in = getClass().getResourceAsStream("/archives/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private void assertListsAndExtracts(File archive) throws Exception {
        ArchiveReader reader = new ArchiveReader();
        assertTrue(archive.getName(), reader.open(archive.getAbsolutePath()));
        // Copied into a list so the entries can be read by index in listing order.
        List<String> entries = new ArrayList<>(reader.getEntries());
        assertEquals(archive.getName() + " " + entries, 2, entries.size());
        for (int i = 0; i < 2; i++) {
            String entry = entries.get(i);
            // The match is on the file name only, so a reader may list "pics/p1.txt" or just
            // "p1.txt" and both pass.
            assertTrue(entry, entry.endsWith(NAMES[i].substring(5)));
            // Each archive and entry gets its own output name, so no extraction overwrites another
            // one being checked.
            File out = new File(tmp.getRoot(), "out-" + archive.getName() + "-" + i);
            assertTrue(entry, reader.extractFile(out.getAbsolutePath(), entry));
            assertEquals(TEXTS[i], new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            ReadBuffer buffer = new ReadBuffer();
            assertTrue(reader.readToBuffer(buffer, entry));
            // Only the first size() bytes of buffer.data are decoded, so any spare capacity in the
            // array is not part of the comparison.
            assertEquals(TEXTS[i], new String(buffer.data, 0, buffer.size(), StandardCharsets.UTF_8));
        }
        reader.close();
    }

    @Test
    public void everyArchiveFormatListsAndExtractsItsEntries() throws Exception {
        assertListsAndExtracts(zip("book.zip"));
        assertListsAndExtracts(zip("book.cbz"));
        assertListsAndExtracts(sevenZ());
        assertListsAndExtracts(tar("book.tar", false));
        assertListsAndExtracts(resource("sample.rar"));
        assertListsAndExtracts(resource("sample.arj"));
    }

    @Test
    public void aGzipHoldsOneEntryThatOpensAsTheTarInside() throws Exception {
        // A gzip file holds one compressed stream, so the reader lists a single entry: the file
        // name without its .gz suffix, here "book.tar".
        File gz = tar("book.tar.gz", true);
        ArchiveReader reader = new ArchiveReader();
        assertTrue(reader.open(gz.getAbsolutePath()));
        assertEquals(List.of("book.tar"), reader.getEntries());
        File inner = new File(tmp.getRoot(), "inner.tar");
        assertTrue(reader.extractFile(inner.getAbsolutePath(), "book.tar"));
        reader.close();
        // The extracted inner tar must then pass the same listing and extraction checks as a plain
        // tar.
        assertListsAndExtracts(inner);
    }

    @Test
    public void aBookOpensItsArchiveEntriesAsPagesInNameOrder() throws Exception {
        File comic = tmp.newFile("comic.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(comic))) {
            // The entries are written out of name order and include a text file, so the test shows
            // both the sorting and that non-images count as pages.
            for (String name : new String[] {"p02.jpg", "p01.jpg", "notes.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        BookNavigator book = new BookNavigator();
        assertTrue(book.loadBook(RuntimeEnvironment.getApplication(), comic.getAbsolutePath(), 0));
        assertEquals(3, book.getPageCount());
        // The pages come in name order, not write order: "notes.txt" sorts before "p01.jpg", which
        // sorts before "p02.jpg".
        String[] expected = {"notes.txt", "p01.jpg", "p02.jpg"};
        for (int i = 0; i < expected.length; i++) {
            assertTrue(book.jumpToPage(RuntimeEnvironment.getApplication(), i, false));
            assertEquals(expected[i], book.getCurrentPage().getEntryName());
            // getPageName gives the path of the page's extracted file, and each entry's content
            // was its own name.
            File page = new File(book.getPageName(RuntimeEnvironment.getApplication()));
            assertEquals(expected[i], new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8));
        }
    }
}
