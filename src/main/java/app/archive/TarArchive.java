/*
 * Wraps a tar file read through Commons Compress behind the AbstractArchive interface.
 * TarStreamReader holds one forward-only TarArchiveInputStream and restarts it from the start of
 * the file on each reopen, because the stream can only be walked in order. Listing walks that
 * stream, filters names by extension and builds the parallel entries and entryNames lists;
 * extraction looks the name up in that list for its size, then calls openEntry to rescan the file
 * and read that entry's bytes to disk, a ReadBuffer or a byte array. Failures call resetState,
 * which closes the reader; extraction reopens with a full listing only when opened is false.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.FileExtensions;
import app.catalog.ReadBuffer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarArchive extends AbstractArchive {

    // ─── State ───────────────────────────────────────────────────────────────
    private TarStreamReader reader = null;

    // ─── Entry subclass ───────────────────────────────────────────────────────

    static class TarEntry extends AbstractArchive.Entry {
        /**
         * Header captured during listing; only its size is used, while the data is read by name
         * through openEntry.
         */
        TarArchiveEntry entry;
    }

    // ─── TarStreamReader inner class ──────────────────────────────────────────

    static class TarStreamReader {

        /**
         * Current stream; null after close or after a failed openEntry, which makes nextEntry
         * return null.
         */
        private TarArchiveInputStream tarInput;
        /**
         * Path and encoding remembered from the last open so reopen can start the same file again.
         */
        private String path;
        private String encoding;

        TarStreamReader(File file, String fileEncoding) throws FileNotFoundException
        {
            // Both fields are overwritten by the open call below.
            path = "";
            encoding = "";

            open(file.getAbsolutePath(), fileEncoding);
        }

        TarStreamReader(File file, String fileEncoding, boolean ignored) throws FileNotFoundException
        {
            path = "";
            encoding = "";

            open(file.getAbsolutePath(), fileEncoding);
        }

        public void close() {
            try {
                if (tarInput != null) tarInput.close();

                tarInput = null;
            } catch (Exception e) {}
        }

        /**
         * Starts again at the beginning of the file and returns the reader's own stream positioned
         * at the first entry whose name matches ignoring case; reads from it end at that entry's
         * last byte. A caller closing the returned stream closes the reader's stream too, which
         * does not affect later calls because each openEntry reopens first. A miss or error closes
         * the stream and returns null.
         */
        public TarArchiveInputStream openEntry(String entryName) {
            if (entryName == null || entryName.isEmpty()) return null;

            TarArchiveEntry entry;
            try
            {
                reopen();

                while (true)
                {
                    entry = tarInput.getNextTarEntry();
                    if (entry == null) break;

                    if (entry.getName().equalsIgnoreCase(entryName)) return tarInput;
                }

                // fail
                close();
                return null;
            }
            catch (Exception e)
            {
                close();
                return null;
            }
        }

        /**
         * Returns null at the end of the archive. A read error is thrown as an unchecked exception.
         */
        public TarArchiveEntry nextEntry() {
            // No open stream reads as the end of the archive.
            if (tarInput == null) return null;

            try
            {
                return tarInput.getNextTarEntry();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Restarts the stream at the first entry using the stored path and encoding.
         */
        public boolean reopen() throws FileNotFoundException {
            this.close();
            return this.open(path, encoding);
        }

        /**
         * Returns true or throws FileNotFoundException; the previous stream is closed first so
         * only one is held, and path and encoding are stored only after the new stream is created.
         */
        public boolean open(String filePath, String fileEncoding) throws FileNotFoundException {
            this.close();

            // The encoding is what the tar stream uses to decode entry names.
            tarInput = new TarArchiveInputStream(new FileInputStream(filePath), fileEncoding);

            this.path = filePath;
            this.encoding = fileEncoding;

            return true;
        }

    } // class TarStreamReader

    public TarArchive(String filePath, boolean isOpenOnly) throws Exception {
        // ready is set before open runs, so it stays true even if the constructor then throws.
        this.ready = true;

        setType(ArchiveType.TAR);

        if (open(filePath, isOpenOnly) == false) throw new Exception("TEzZip_Tar.open error");
    }

    // ─── State helpers ────────────────────────────────────────────────────────

    private boolean open(String filePath, boolean isOpenOnly, int encodingType) {
        try
        {
            // Any previous reader is closed first, so reopening replaces it.
            resetState();

            if (isOpenOnly) clearLists();

            if (filePath.isEmpty()) filePath = archivePath;
            if (filePath.isEmpty()) {
                resetState();
                return false;
            }

            File file = new File(filePath);

            // 0, 1 and 2 pick ms949, UTF-8 and UTF-16 for entry names; any other value creates no
            // reader, after which a listing stops at its null-reader check and returns false.
            switch (encodingType)
            {
                case 0: // ms949
                    reader = new TarStreamReader(file, "ms949");
                    break;

                case 1: // utf-8
                    reader = new TarStreamReader(file, "UTF-8", false);
                    break;

                case 2: // utf-16
                    reader = new TarStreamReader(file, "UTF-16", false);
                    break;
            }

            archivePath = filePath;
            lastPath = filePath;
            opened = true;

            // Without isOpenOnly the file is opened but no listing is read here.
            if (isOpenOnly == false) return true;

            if (readAllEntries() == false)
            {
                resetState();
                return false;
            }

            return true;
        }
        catch (Exception | NoSuchMethodError e)
        {
            // NoSuchMethodError is handled like an Exception and reported as false, while any
            // other Error is rethrown after the reader is closed.
            resetState();
            return false;
        }
        catch (Error e)
        {
            resetState();
            throw e;
        }
    }

    /**
     * Linear, case-insensitive scan of the stored lowercase names; the first match wins and null
     * means not listed.
     */
    private TarArchiveEntry findEntry(String entryName) {
        if (entries.size() <= 0) return null;

        for (int i = 0; i < entries.size(); i++)
        {
            if (entries.get(i).name.equalsIgnoreCase(entryName))
                return ((TarEntry) entries.get(i)).entry;
        }

        return null;
    }


    // ─── State helpers ────────────────────────────────────────────────────────

    @Override public void clearLists() {
        super.clearLists();
        entries.clear();
    }

    @Override public void resetState() {
        super.resetState();

        if (reader != null) {
            reader.close();
            reader = null;
        }
    }


    // ─── Public API ───────────────────────────────────────────────────────────

    @Override
    public long getSize(String entryName) {
        // getRealSize is used for the data size; -1 means the name is not listed.
        TarArchiveEntry entry = findEntry(entryName);

        if (entry == null) return -1;

        return entry.getRealSize();
    }

    @Override
    public boolean readAllEntries() {
        try
        {
            // The lists are emptied before the checks, so an unopened archive or missing reader
            // returns false with empty lists.
            clearLists();

            if (opened == false) return false;
            if (reader == null) return false;

            if (reader.reopen() == false) return false;

            // walk through every entry once before reading the list
            while (reader.nextEntry() != null) {}

            // Because nextEntry turns read errors into IllegalStateException, the first pass makes
            // a damaged archive fail into the catch block before any entry is added; this second
            // reopen restarts at the first entry for the listing.
            if (reader.reopen() == false) return false;

            String sysExt = FileExtensions.getSystemExts();

            String name, key;
            int index;

            while (true)
            {
                TarArchiveEntry entry = reader.nextEntry();
                if (entry == null) break;

                if (entry.isDirectory()) continue;

                name = entry.getName();
                // Unlike readEntries, this pass keeps zero-size files and looks for a dot anywhere
                // in the path rather than in the file name.
                if (name.contains(".") == false) continue;

                key = AppUtils.getExtension(name).toLowerCase();
                // The extension is taken from the original-case name and lowercased; empty or
                // system extensions are skipped.
                if (key.isEmpty() || sysExt.contains(key)) continue;

                TarEntry tarObj = new TarEntry();
                tarObj.name = name.toLowerCase();
                // Paths containing "download" or "torrent" anywhere are left out of this listing;
                // readEntries has no such rule.
                if (tarObj.name.contains("download") || tarObj.name.contains("torrent")) continue;

                tarObj.key   = CacheKeys.toCacheKey(tarObj.name);
                tarObj.entry = entry;

                // A negative index appends; otherwise both lists insert at the same index so they
                // stay aligned.
                index = findInsertIndex(entries, tarObj);

                if (index < 0) {
                    entries.add(tarObj);
                    entryNames.add(tarObj.name);
                } else {
                    entries.add(index, tarObj);
                    entryNames.add(index, tarObj.name);
                }
            }

            return true;
        }
        catch (Exception e)
        {
            resetState();
            return false;
        }
    }

    @Override
    public boolean readEntries(String extsString, int maxFirstPartCount) {
        try
        {
            // Unlike readAllEntries this is a single pass from the start of the stream, using the
            // same size, file-name, extension and filter-list rules as the RAR listing.
            clearLists();

            if (opened == false) return false;
            if (reader == null) return false;

            if (reader.reopen() == false) return false;

            String extsLower = resolveName(extsString);

            String sysExt = FileExtensions.getSystemExts();

            String fileName, fileLower, key;
            int index;

            int partCount = 0;

            while (true)
            {
                TarArchiveEntry entry = reader.nextEntry();
                if (entry == null) break;

                if (entry.isDirectory()) continue;

                if (entry.getRealSize() <= 0) continue;

                fileLower = entry.getName().toLowerCase();

                fileName = AppUtils.getFileName(fileLower);
                // Zero-size entries were skipped above; here the file name must have a dot after
                // its first character, so "notes.txt" is kept while ".profile" and "makefile" are
                // skipped.
                if (fileName == null || fileName.isEmpty() || fileName.indexOf('.') <= 0)
                    continue;

                key = AppUtils.getExtension(fileLower).toLowerCase();
                if (key.isEmpty() || (!sysExt.isEmpty() && sysExt.contains(key)))
                    continue;

                // A non-empty filter list keeps only extensions found in it by substring test.
                if (!extsLower.isEmpty() && !extsLower.contains(key))
                    continue;

                TarEntry tarObj = new TarEntry();
                tarObj.name  = fileLower;
                tarObj.key   = CacheKeys.toCacheKey(fileLower);
                tarObj.entry = entry;

                index = findInsertIndex(entries, tarObj);

                if (index < 0) {
                    entries.add(tarObj);
                    entryNames.add(tarObj.name);
                } else {
                    entries.add(index, tarObj);
                    entryNames.add(index, tarObj.name);
                }

                // A positive limit stops after that many accepted entries; 0 or less reads to the
                // end.
                if (maxFirstPartCount > 0)
                {
                    partCount++;
                    if (partCount >= maxFirstPartCount) return true;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            resetState();
            return false;
        }
    }

    @Override
    public boolean extractFile(String intPath, String entryName) {
        // A closed archive is reopened with a full listing first.
        if (opened == false) { if (open(archivePath, true) == false) return false; }

        InputStream in = null;
        BufferedOutputStream out = null;
        try
        {
            TarArchiveEntry entry = findEntry(entryName.toLowerCase());

            if (entry == null) return false;

            File file = new File(intPath);
            // An existing file of the listed size is taken as already extracted and only tracked.
            if (file.exists() && (file.length() == entry.getRealSize())) {
                trackFile(intPath);

                return true;
            }

            in = reader.openEntry(entryName);
            // openEntry matches names ignoring case, so the caller's name is passed without
            // lowercasing.
            if (in == null) return false;

            // available() on the positioned tar stream gives the bytes left in the entry and is
            // used as the expected length; an empty entry fails before any output file is created.
            int len = in.available();
            if (len <= 0) return false;

            out  = new BufferedOutputStream(new FileOutputStream(intPath));
            byte[] data = new byte[131072];
            int read = 0;
            int totalRead = 0;

            // Chunks of 131072 bytes are copied until read ends or len is reached, and a read
            // exception counts as end of data. A 300,000-byte entry takes 131072 + 131072 + 37856
            // bytes and returns true; an early stop returns false with the partial file kept and
            // tracked.
            while (true)
            {
                try {
                    read = in.read(data, 0, data.length);
                    if (read > 0) out.write(data, 0, read);
                } catch (Exception e) {
                    read = 0;
                }

                if (read <= 0) break;

                totalRead += read;
                if (totalRead >= len) break;
            }

            // The file is closed before tracking so its contents are complete on disk.
            out.close();

            trackFile(intPath);

            return (totalRead == len);
        }
        catch (Exception e2)
        {
            resetState();
            return false;
        }
        finally
        {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception efd) {}
            }

            try {
                if (out != null) out.close();
            } catch (Exception e3) {}
        }
    }

    @Override
    public boolean readToBuffer(ReadBuffer bf, String entryName) {
        bf.reset();
        // The reset happens before the open check, so the buffer is empty on every failure path
        // that precedes reading.
        if (!opened && !open(this.archivePath, true)) return false;

        InputStream in = null;
        try
        {
            TarArchiveEntry entry = findEntry(entryName.toLowerCase());
            if (entry == null) return false;

            int size = (int) entry.getRealSize();
            if (size <= 0) return false;
            // Entries over 209,715,200 bytes are refused using the listed size, before the file is
            // rescanned.
            if (size > (200 * 1024 * 1024)) return false;


            byte[] data = new byte[131072];
            int read = 0;

            in = reader.openEntry(entryName);
            if (in == null) return false;

            // The loop runs until the entry's data ends (read returns -1). A read error makes the
            // method return false.
            do
            {
                try {
                    read = in.read(data, 0, data.length);
                    // Each chunk is appended, so bf grows across iterations.
                    if (read > 0) bf.append(data, 0, read);
                } catch (Exception e) {
                    return false;
                }

            } while (read > 0);

            return true;
        }
        catch (Exception e)
        {
            resetState();
            return false;
        }
        finally
        {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception efd) {}
            }
        }
    }

    @Override
    public byte[] readBytes(String entryName) {
        if (opened == false) { if (open(archivePath, true) == false) return null; }

        InputStream in = null;
        ByteArrayOutputStream out = null;
        try
        {
            TarArchiveEntry entry = findEntry(entryName.toLowerCase());
            if (entry == null) return null;

            int size = (int) entry.getRealSize();
            if (size <= 0) return null;
            // The same 209,715,200-byte cap as readToBuffer. A read error that ends the loop early
            // returns null.
            if (size > (200 * 1024 * 1024)) return null;

            byte[] data = new byte[131072];
            int read = 0;

            in = reader.openEntry(entryName);
            if (in == null) return null;

            // Chunks accumulate in memory and are copied out once the entry's data ends.
            out = new ByteArrayOutputStream();

            do
            {
                try {
                    read = in.read(data, 0, data.length);
                    if (read > 0) out.write(data, 0, read);
                } catch (Exception e) {
                    return null;
                }

            } while (read > 0);

            data = out.toByteArray();

            return data;
        }
        catch (Exception e)
        {
            resetState();
            return null;
        }
        finally
        {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception efd) {}
            }

            try {
                if (out != null) out.close();
            } catch (Exception e3) {}
        }
    }

    public boolean open(String filePath, boolean isOpenOnly) {
        // The public open always decodes entry names as ms949 (encoding type 0).
        return open(filePath, isOpenOnly, 0);
    }

} // class TarArchive
