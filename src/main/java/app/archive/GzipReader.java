/*
 * Presents a gzip file as an archive holding one entry, decompressed through the Commons Compress
 * gzip stream. GzipStream wraps the file and decoder and reopens them from the stored path
 * whenever a fresh pass is needed, because the decoder reads forward only; it also derives the
 * entry name from the archive file name and the name stored in the gzip header. GzipReader lists
 * that single entry after extension checks, and answers size, extraction, buffer and byte requests
 * by reopening and reading the whole stream, ignoring the requested entry name. openArchive always
 * goes through openByCharset with code 0; the chosen encoding is only stored and handed back to
 * open on reopen.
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
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipParameters;

public class GzipReader extends AbstractArchive {

    /**
     * readAllEntries stores the derived name in its original case, while readEntries stores the
     * lowercased name.
     */
    static class GzipEntry extends Entry {
        String entryName;
    }

    /**
     * Owns one decoder at a time; open and reopen close the old one first, so only the latest
     * stream is live.
     */
    static class GzipStream {
        private String path = "", encoding = "";
        private GzipCompressorInputStream gzipStream;
        private GzipParameters metaData = null;

        GzipStream(File file, String enc) throws IOException {
            open(file.getAbsolutePath(), enc);
        }

        /**
         * The boolean argument is unused, so this opens exactly like the two-argument constructor.
         */
        GzipStream(File file, String enc, boolean ignored) throws IOException {
            open(file.getAbsolutePath(), enc);
        }

        public void close() {
            try {
                if (gzipStream != null) {
                    gzipStream.close();
                }
                gzipStream = null;
            } catch (Exception e) {
            }
        }
        public GzipCompressorInputStream getStream() {
            return gzipStream;
        }
        /**
         * Examples: archive "data.tgz" with no stored name gives "data.tar"; "notes.txt.gz" gives
         * "notes.txt"; archive "x.gz" with stored name "report.csv" gives "x.csv"; a stored name
         * without a dot gives "x".
         */
        public String getEntryName() {
            String oriName;
            if (metaData != null) {
                oriName = metaData.getFilename();
            } else {
                oriName = null;
            }
            String dName;
            if (oriName == null) {
                // no stored name: strip the archive extension, .tgz becomes .tar
                dName = AppUtils.getFileName(path);
                // A file name without a dot is returned whole.
                int nEndPos = dName.lastIndexOf(".");
                if (nEndPos >= 0) {
                    String Exts = dName.substring(nEndPos);
                    dName = dName.substring(0, nEndPos);
                    if (Exts.equalsIgnoreCase(".tgz")) {
                        dName += ".tar";
                    }
                }
            } else {
                // archive name without its extension plus the stored name's extension
                int nEndPos = oriName.lastIndexOf(".");
                String Exts;
                if (nEndPos >= 0) {
                    Exts = oriName.substring(nEndPos);
                } else {
                    Exts = "";
                }
                dName = AppUtils.getFileName(path);
                nEndPos = dName.lastIndexOf(".");
                if (nEndPos >= 0) {
                    dName = dName.substring(0, nEndPos);
                }
                dName += Exts;
            }
            return dName;
        }

        /**
         * Gives -1 when no stream is open or the stream reports an error.
         */
        public long getAvailable() {
            InputStream stream = gzipStream;
            if (stream == null) {
                return -1;
            }
            try {
                return stream.available();
            } catch (Exception e) {
                ;
            }
            return -1;
        }

        /**
         * The decoder can only move forward, so every full pass starts from a fresh file stream;
         * this returns true or throws.
         */
        public boolean reopen() throws IOException {
            close();
            return (open(path, encoding));
        }

        /**
         * The decoder constructor reads the gzip header, so an unreadable header closes the file
         * stream here and the error goes to the caller.
         */
        public boolean open(String _path, String enc) throws IOException {
            close();
            FileInputStream fileStream = new FileInputStream(_path);
            try {
                gzipStream = new GzipCompressorInputStream(fileStream);
            } catch (IOException | RuntimeException e) {
                fileStream.close();
                throw e;
            }
            this.path = _path;
            this.encoding = enc;
            // Header metadata is taken from the new stream, so getEntryName reflects the most
            // recent open.
            metaData = gzipStream.getMetaData();
            return true;
        }

    }

    /**
     * Null whenever the archive is closed; the read methods rely on it after opened is set.
     */
    private GzipStream reader = null;

    /**
     * Marks the reader ready before the open below; a failed open turns into the exception thrown
     * from the constructor.
     */
    public GzipReader(String path, boolean loadAll) throws Exception {
        this.ready = true;
        super.setType(ArchiveType.ZIP);
        if (!openArchive(path, loadAll)) {
            throw new Exception("TEzZip_Gz.open error");
        }
    }

    /**
     * nCharSetType picks the encoding; any code other than 0, 1 or 2 leaves reader null, so the
     * checks of reader in the listing methods return false.
     */
    private boolean openByCharset(String path, boolean loadAll, int nCharSetType) {
        try {
            resetState();
            if (loadAll) {
                clearLists();
            }
            if (path.isEmpty()) {
                path = this.archivePath;
            }
            if (path.isEmpty()) {
                resetState();
                return false;
            }
            File file = new File(path);
            switch (nCharSetType) {
                case 0: // ms949
                    reader = new GzipStream(file, "ms949");
                    break;
                case 1: // UTF-8
                    reader = new GzipStream(file, "UTF-8", false);
                    break;
                case 2: // UTF-16
                    reader = new GzipStream(file, "UTF-16", false);
                    break;
                default:
                    break;
            }
            // Reached only after the stream opened, since any failure above jumps to the handlers.
            this.archivePath = path;
            this.lastPath = path;
            this.opened = true;
            if (!loadAll || readAllEntries()) {
                return true;
            }
        } catch (Exception | NoSuchMethodError e) {
        } catch (Throwable e) {
            // Ordinary exceptions and NoSuchMethodError fall through to the reset and false; any
            // other error resets the state and is rethrown.
            resetState();
            throw e;
        }
        resetState();
        return false;
    }

    @Override
    public void clearLists() {
        super.clearLists();
        this.entries.clear();
    }

    @Override
    public void resetState() {
        super.resetState();
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    @Override
    public long getSize(String entryName) {
        // entryName is ignored because the archive has one entry; the size is found by
        // decompressing all of it.
        GzipStream reader1 = reader;
        if (reader1 == null) {
            return -1;
        }
        try {
            return entrySize(reader1);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reopens before counting so the count starts at the first byte, and again after so the
     * caller's stream is back at the start, e.g. reads of 131072, 131072 and 500 give 262644.
     */
    private static long entrySize(GzipStream gz) throws IOException {
        gz.reopen();
        long size = 0;
        byte[] data = new byte[131072];
        int len;
        while ((len = gz.getStream().read(data, 0, data.length)) != -1) {
            size += len;
        }
        gz.reopen();
        return size;
    }

    @Override
    public boolean readAllEntries() {
        try {
            // Clears first, so every rejection below leaves the listing empty.
            clearLists();
            if (!this.opened) { // not opened
                return false;
            }
            if (reader == null) {
                return false;
            }
            boolean sucess;
            // reopen returns true or throws, so failures arrive through the catch below.
            if (!reader.reopen()) {
                return false;
            }
            sucess = false;
            String disableExts = FileExtensions.getSystemExts();
            String entryPath = reader.getEntryName();
            // Tests the whole name, so a dot in a directory part alone is enough to pass.
            if (!entryPath.contains(".")) {
                return false;
            }
            String sub = AppUtils.getExtension(entryPath).toLowerCase();
            if (sub.isEmpty()) {
                return false;
            }
            // skip excluded extensions
            if (disableExts.contains(sub)) {
                return false;
            }
            GzipEntry zipPack = new GzipEntry();
            zipPack.name = entryPath.toLowerCase();

            // Names containing either word are kept out of the listing and the method returns
            // false.
            if (zipPack.name.contains("download") || zipPack.name.contains("torrent")) {
                return false;
            }

            zipPack.key = CacheKeys.toCacheKey(zipPack.name);
            // entryName keeps the name's original case, while name and key use the lowercased
            // form.
            zipPack.entryName = entryPath;
            this.entries.add(zipPack);
            this.entryNames.add(zipPack.name);
            sucess = true;
            return sucess;
        } catch (Exception e) {
            resetState();
        }
        return false;
    }

    @Override
    public boolean readEntries(String substringToFind, int maxEntries) {
        try {
            clearLists();
            if (!this.opened) { // not opened
                return false;
            }
            if (reader == null) {
                return false;
            }
            if (!reader.reopen()) {
                return false;
            }
            String fname;
            String exts;
            String mainName;
            String filterExts = resolveName(substringToFind);
            String disableExts = FileExtensions.getSystemExts();
            String entryPath = reader.getEntryName();
            fname = entryPath.toLowerCase();
            mainName = AppUtils.getFileName(fname);
            if ((mainName == null) || (mainName.isEmpty())) {
                return false;
            }
            // Requires a dot after the first character of the base name, so names like ".cfg" or
            // "readme" give false.
            if (mainName.indexOf('.') <= 0) {
                return false;
            }
            exts = AppUtils.getExtension(fname).toLowerCase();
            if (exts.isEmpty()) {
                return false;
            }
            // skip excluded extensions
            if (!disableExts.isEmpty()) {
                if (disableExts.contains(exts)) {
                    return false;
                }
            }
            if (!filterExts.isEmpty()) {
                // Substring tests, as in the other readers: the extension must appear in
                // filterExts and must not appear in disableExts.
                if (!filterExts.contains(exts)) {
                    return false;
                }
            }
            GzipEntry zipPack = new GzipEntry();
            zipPack.name = fname;
            zipPack.key = CacheKeys.toCacheKey(zipPack.name);
            // Unlike readAllEntries, the stored entryName here is the lowercased name.
            zipPack.entryName = zipPack.name;
            this.entries.add(zipPack);
            this.entryNames.add(zipPack.name);
            return true;
        }catch (Exception e){
            resetState();
        }
        return false;
    }

    /**
     * entryName is ignored and the whole decompressed stream is written. An existing file whose
     * length equals the decompressed size is kept as is. A read error returns false.
     */
    @Override
    public boolean extractFile(String writePath, String entryName) {
        // Opens lazily with a full listing, so a name the listing rejects also makes extraction
        // fail.
        if (!this.opened) {
            if (!openArchive(this.archivePath, true)) {
                return false;
            }
        }
        int len;
        InputStream stream = null;
        BufferedOutputStream outStream = null;
        byte[] data;
        try {
            reader.reopen();
            File file = new File(writePath);
            // The size check decompresses the whole stream once; entrySize reopens afterwards, so
            // the copy below starts at the first byte.
            if ( (file.exists()) && (file.length() == entrySize(reader)) ) {
                this.trackFile(writePath);
                return true;
            }
            // write file
            stream = reader.getStream();
            if (stream == null) {
                return false;
            }
            outStream = new BufferedOutputStream(new FileOutputStream(writePath));
            // copy in 128 KB chunks
            data = new byte[131072];
            while (true) {
                // A read error jumps to the catch, and the partly written file is closed in
                // finally but left on disk.
                len = stream.read(data, 0, 131072);
                if (len > 0) {
                    outStream.write(data, 0, len);
                }
                if (len <= 0) { // finished
                    break;
                }
            }
            outStream.close();
            // Cleared so the finally block does not close the output a second time.
            outStream = null;
            this.trackFile(writePath);
            return true;
        } catch (Exception e) {
            resetState();
        } finally {
            // Closes the decoder after every pass; the next reopen replaces it with a fresh
            // stream.
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * Appends in 128 KB chunks after clearing the buffer. The total is checked before each append,
     * so going past 209715200 bytes (200 MB) returns false and leaves the buffer partly filled. A
     * read error returns false.
     */
    @Override
    public boolean readToBuffer(ReadBuffer readBuffer, String entryName) {
        try {
            // The buffer is cleared first, so a failed open still leaves it empty.
            readBuffer.reset();
            if (!this.opened){
                if (!openArchive(this.archivePath, true)) {
                    return false;
                }
            }
            InputStream stream = null;
            int len = 0;
            long total = 0;
            byte[] data;
            try {
                // Reopened so the copy starts at the first byte even after an earlier pass left
                // the stream at its end.
                reader.reopen();
                data = new byte[131072];
                stream = reader.getStream();
                if (stream == null) {
                    return false;
                }
                while (true) {
                    len = stream.read(data, 0, 131072);
                    if (len > 0) {
                        total += len;
                        // 200 MB limit
                        if (total > 209715200) {
                            return false;
                        }
                        // Only the bytes this read returned are appended, so the buffer length
                        // equals the running total.
                        readBuffer.append(data, 0, len);
                    }
                    if (len <= 0) { // finished
                        break;
                    }
                }
                // An empty stream also returns true, with an empty buffer.
                return true;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            resetState();
        }
        return false;
    }

    /**
     * Collects the whole stream. An empty stream yields a zero-length array, not null. A read
     * error returns null, and passing 200 MB returns null.
     */
    @Override
    public byte[] readBytes(String entryName) {
        if (!this.opened) {
            if (!openArchive(this.archivePath, true)) {
                return null;
            }
        }
        int len;
        long total = 0;
        InputStream inStream = null;
        ByteArrayOutputStream outStream = null;
        byte[] data, bufFile;
        try {
            // Reopened for a full pass from the start, as in readToBuffer.
            reader.reopen();
            data = new byte[131072];
            inStream = reader.getStream();
            if (inStream == null) {
                return null;
            }
            outStream = new ByteArrayOutputStream();
            while (true) {
                len = inStream.read(data, 0, 131072);
                if (len > 0) {
                    total += len;
                    // 200 MB limit
                    if (total > 209715200) {
                        // The bytes gathered so far are dropped; the caller gets null instead of a
                        // partial array.
                        return null;
                    }
                    outStream.write(data, 0, len);
                }
                if (len <= 0) { // finished
                    break;
                }
            }
            bufFile = outStream.toByteArray();
            return bufFile;
        } catch (Exception e) {
            resetState();
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                }
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {
                    // A return here would replace the array returned above with null.
                    resetState();
                    return null;
                }
            }
        }
        return null;
    }

    public boolean openArchive(String path, boolean loadAll) {
        // Always uses charset code 0, so the UTF-8 and UTF-16 branches of openByCharset are never
        // taken from here.
        boolean result = openByCharset(path, loadAll, 0);
        return result;
    }

}
