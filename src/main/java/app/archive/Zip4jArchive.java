/*
 * Opens a ZIP archive through the zip4j library, builds a sorted, filtered, lowercased listing of
 * its files and serves lookups, sizes, extraction and in-memory reads from that listing. open
 * creates the ZipFile, marks the archive opened and, when asked, fills entries and entryNames
 * through readEntries. Each read method reopens the archive when opened is false, finds a header
 * with getFileHeader, and calls resetState on any exception, so the next call starts again from
 * open.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.FileExtensions;
import app.catalog.ReadBuffer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.AbstractFileHeader;
import net.lingala.zip4j.model.FileHeader;

public class Zip4jArchive extends AbstractArchive {

    /**
     * Pairs a listing entry with its zip4j header, so lookups hand back the header for reading and
     * extraction without another search.
     */
    static class Zip4jEntry extends Entry {
        FileHeader header;
    }

    /**
     * Set only by open and dropped by resetState; readEntries returns false while it is null.
     */
    private ZipFile zip4jFile = null;

    /**
     * When openstream is true the entry listing is also read; a false result from open becomes an
     * exception, so no half-opened instance is returned.
     */
    public Zip4jArchive(String path, boolean openstream) throws Exception {
        this.setType(ArchiveType.ZIP);
        if (!open(path, openstream)) throw (new Exception("TEzZip_Zip4j.open error"));
    }

    /**
     * Tries an exact match through findEntryIndex first; when none is found and the archive is
     * ready, it falls back to the first entry whose bare file name matches case-insensitively,
     * e.g. "img/a.png" can resolve to the entry "data/a.png". Returns null on an empty listing.
     */
    private FileHeader getFileHeader(String fullname) {
        if (entries.size() <= 0) return null;
        int found = findEntryIndex(entries, fullname, true);
        if (found >= 0) {
            Zip4jEntry entry = (Zip4jEntry)entries.get(found);
            return entry.header;
        } else if (isReady()) {
            // fall back to matching by file name only
            String name = AppUtils.getFileName(fullname);
            for (int i = 0; i < entries.size(); ++i) {
                if (AppUtils.getFileName(entries.get(i).name).equalsIgnoreCase(name)) {
                    return ((Zip4jEntry)entries.get(i)).header;
                }
            }
        }
        return null;
    }

    @Override
    public void clearLists() {
        super.clearLists();
        entries.clear();
    }

    @Override
    public void resetState() {
        super.resetState();
        // Only drops the reference; the zip4j object is not closed here.
        if (zip4jFile != null) zip4jFile = null;
    }

    @Override
    public long getSize(String path) {
        AbstractFileHeader fileHeader = getFileHeader(path);
        // Uncompressed size from the header, or -1 when no entry matches.
        if (fileHeader != null) return fileHeader.getUncompressedSize();
        return -1;
    }

    @Override
    public boolean readAllEntries() {
        // An empty scan path and a count of -1 mean no extension selection and no limit on the
        // number of entries.
        return readEntries("", -1);
    }

    @Override
    public boolean readEntries(String scanPath, int firstCount) {
        int rc = 0;
        try {
            // Lists are cleared first, so any early return leaves an empty listing rather than a
            // stale one.
            clearLists();
            if (!opened) return false;

            if (zip4jFile == null) return false;

            // Extensions are tested with contains on this string, so an extension is kept when it
            // appears anywhere in it; an empty selection keeps every extension.
            String sel = AbstractArchive.resolveName(scanPath);

            List<FileHeader> list = zip4jFile.getFileHeaders();
            if (list == null) return false;
            String sSysExts = FileExtensions.getSystemExts();
            Iterator<FileHeader> it = list.iterator();
            while(it.hasNext()) {
                FileHeader e = it.next();
                if (e.isDirectory()) continue;
                if (e.getUncompressedSize() <= 0) continue;
                // Names are stored lowercased; lookups lowercase their argument to match.
                String name = e.getFileName().toLowerCase();
                String ext = AppUtils.getExtension(name);
                if (ext.isEmpty()) continue;
                if (!sSysExts.isEmpty() && sSysExts.contains(ext)) continue;
                if (!sel.isEmpty() && !sel.contains(ext)) continue;
                // The extension filters above ran on the name as zip4j decoded it; only the stored
                // name and the file-name check below use the re-decoded one, and an entry whose
                // name cannot be re-decoded is skipped.
                if (!e.isFileNameUTF8Encoded()) {
                    // non-UTF-8 names are re-decoded as MS949
                    try {
                        byte[] rawname = e.getFileName().getBytes("CP437");
                        String fname = new String(rawname, Charset.forName("MS949"));
                        name = fname.toLowerCase();
                    } catch (Exception ex) {
                        continue;
                    }
                }
                String fname = AppUtils.getFileName(name);
                // The file name needs a dot after its first character, so a name like ".cfg" is
                // skipped.
                if (fname == null || fname.isEmpty() || fname.indexOf('.') <= 0) continue;
                Zip4jEntry ze = new Zip4jEntry();
                ze.name = name;
                ze.key = CacheKeys.toCacheKey(ze.name);
                ze.header = e;
                // Keeps entries sorted; a negative index means the entry goes at the end, and
                // entryNames is kept in step with entries.
                int index = findInsertIndex(entries, ze);
                if (index < 0) {
                    entries.add(ze);
                    entryNames.add(ze.name);
                } else {
                    entries.add(index, ze);
                    entryNames.add(index, ze.name);
                }
                // Only kept entries are counted, e.g. with firstCount 10 the scan stops after the
                // tenth kept entry; zero or less means no limit.
                if (firstCount > 0) {
                    if (++rc >= firstCount) break;
                }
            }
            return true;
        } catch (Exception ex) {
            resetState();
        }
        return false;
    }

    @Override
    public boolean extractFile(String dstName, String srcName) {
        // Reopens with a full listing after an earlier failure reset the state.
        if (!opened) {
            if (!open(archivePath, true)) return false;
        }
        try {
            FileHeader fileHeader = getFileHeader(srcName.toLowerCase());
            if (fileHeader == null) return false;

            File dstFile = new File(dstName);
            // A destination that already exists with the entry's uncompressed size is taken as
            // already extracted and is only tracked.
            if (dstFile.exists() && dstFile.length() == fileHeader.getUncompressedSize())
            {
                trackFile(dstName);
                return true;
            }

            String dir = AppUtils.getParentDirectory(dstName);
            String fname = AppUtils.getFileName(dstName);
            // zip4j writes into the parent directory under the destination's file name.
            zip4jFile.extractFile(fileHeader, dir, fname);

            dstFile.setReadable(true);
            dstFile.setWritable(true);
            long size = dstFile.length();
            // Empty output is tracked, then deleted, and reported as failure.
            if (size > 0) {
                trackFile(dstName);
                return true;
            } else {
                trackFile(dstName);
                dstFile.setWritable(true);
                dstFile.delete();
                return false;
            }

        } catch (Exception ex) {
            resetState();
        }
        return false;
    }

    @Override
    public boolean readToBuffer(ReadBuffer buffer, String path) {
        buffer.reset();
        if (!opened) {
            if (!open(archivePath, true)) return false;
        }
        try {
            InputStream is = null;
            try {
                FileHeader fileHeader = getFileHeader(path.toLowerCase());
                if (fileHeader == null) return false;
                // Empty entries and those over 209715200 bytes are rejected before any buffer is
                // grown.
                int sz = (int)fileHeader.getUncompressedSize();
                if (sz <= 0) return false;
                if (sz > 209715200) return false; // 200 MiB limit

                buffer.ensureCapacity(sz);
                is = zip4jFile.getInputStream(fileHeader);
                if (is == null) return false;
                int dstPos = 0;
                int read_all = sz;
                // Reads until sz bytes arrive or a read yields nothing, e.g. sz 1000 read as 600
                // then 400 ends with length 1000; a read exception counts as yielding nothing.
                do {
                    int count = 0;
                    try { count = is.read(buffer.data, dstPos, read_all); } catch (Exception ex) {}
                    if (count > 0) {
                        dstPos += count;
                        read_all -= count;
                        if (dstPos < sz) continue;
                    }
                    buffer.length = sz;

                    // A short read still succeeds with length set to the bytes received, e.g. 600
                    // of 1000; nothing received means failure.
                    if (dstPos != sz) {
                        if (dstPos <= 0) return false;
                        buffer.length = dstPos;
                    }
                    return true;
                } while (true);
            } finally {
                // Runs on every return path, including the early returns above.
                if (is != null) try {is.close();} catch(Exception ex) {}
            }
        } catch (Exception ex) {
            resetState();
        }
        return false;
    }

    @Override
    public byte[] readBytes(String path) {
        if (!opened) {
            if (!open(archivePath, true)) return null;
        }
        try {
            InputStream is = null;
            try {
                FileHeader fileHeader = getFileHeader(path.toLowerCase());
                if (fileHeader == null) return null;
                int sz = (int)fileHeader.getUncompressedSize();
                if (sz <= 0) return null;
                if (sz > 209715200) return null; // 200 MiB limit

                // The array is sized to the full entry; a short read returns a trimmed copy, e.g.
                // 600 bytes of an expected 1000 come back as a new 600-byte array.
                byte[] buffer = new byte[sz];
                is = zip4jFile.getInputStream(fileHeader);
                if (is == null) return null;
                int dstPos = 0;
                int read_all = sz;
                do {
                    int count = 0;
                    try { count = is.read(buffer, dstPos, read_all); } catch (Exception ex) {}
                    if (count > 0) {
                        dstPos += count;
                        read_all -= count;
                        if (dstPos < sz) continue;
                    }
                    if (dstPos != sz) {
                        if (dstPos <= 0) return null;
                        byte[] buf = new byte[dstPos];
                        System.arraycopy(buffer, 0, buf, 0, dstPos);
                        return buf;
                    }
                    return buffer;
                } while (true);
            } finally {
                if (is != null) try {is.close();} catch(Exception ex) {}
            }
        } catch (Exception ex) {
            resetState();
        }
        return null;
    }

    /**
     * resetState runs first, so any previous ZipFile reference is dropped before a new one is
     * made; toread also clears and then rebuilds the listing.
     */
    public boolean open(String path, boolean toread) {
        boolean ret = false;
        try {
            resetState();

            if (toread) clearLists();
            // An empty path reuses the remembered archivePath; if that is empty too, opening
            // fails.
            if (path.isEmpty()) path = archivePath;
            if (path.isEmpty()) return false;

            zip4jFile = new ZipFile(path);
            archivePath = path;
            lastPath = path;
            // opened must be true before readAllEntries, since readEntries returns false when it
            // is not.
            opened = true;
            if (toread && !readAllEntries()) return false;
            ret = true;
        } catch (Exception ex) {
            // the state is reset in the finally block
        } finally {
            // Any failure, including a failed listing, leaves the archive reset rather than partly
            // open.
            if (!ret) resetState();
        }
        return ret;
    }
}
