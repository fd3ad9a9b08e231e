/*
 * Opens a ZIP archive through Apache Commons Compress with entry names decoded as MS949, builds a
 * sorted, filtered, lowercased listing and serves lookups, sizes, in-memory reads and extraction
 * from it. tryOpen creates the ZipFile and optionally fills entries and entryNames through
 * readEntries; read and extract methods reopen when opened is false. Any exception in these
 * methods calls resetState, which closes and drops the ZipFile, and extractFile repeats
 * extractFileOnce up to three times, with a reset between attempts.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.FileExtensions;
import app.catalog.ReadBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipArchive extends AbstractArchive {

    /**
     * Pairs a listing entry with its Commons Compress entry so lookups return it directly.
     */
    static class ZipEntry extends Entry {
        ZipArchiveEntry entry;
    }

    /**
     * Created by tryOpen and closed and set to null by resetState.
     */
    private ZipFile zipFile = null;

    /**
     * With openstream true the listing is read as well; a failed open becomes an exception.
     */
    public ZipArchive(String path, boolean openstream) throws Exception {
        this.setType(ArchiveType.ZIP);
        if (!open(path, openstream)) throw (new Exception("TEzZip_Zip.open error"));
    }

    @SuppressWarnings("deprecation")
    private boolean tryOpen(String path, boolean toread, int secondstimout) {
        // The result stays false unless every step succeeds, and the finally block then resets the
        // state.
        boolean ret = false;
        try {
            resetState();

            if (toread) clearLists();
            if (path.isEmpty()) path = archivePath;

            if (path.isEmpty()) return false;

            // Entry names are decoded with the MS949 charset when the central directory is read.
            zipFile = new ZipFile(path, "ms949");
            archivePath = path;
            lastPath = path;
            opened = true;
            if (toread && !readAllEntries()) return false;
            ret = true;
        } catch (Exception | NoSuchMethodError ex) {
            // the state is reset in the finally block
        } finally {
            if (!ret) resetState();
        }
        return ret;
    }

    /**
     * Exact match through findEntryIndex first; when that fails and the archive is ready, the
     * first entry with the same bare file name, ignoring case, is returned. An empty listing gives
     * null.
     */
    private ZipArchiveEntry getFileHeader(String fullname) {
        if (entries.size() <= 0) return null;
        int found = findEntryIndex(entries, fullname, true);
        if (found >= 0) {
            ZipEntry entry = (ZipEntry)entries.get(found);
            return entry.entry;
        } else if (isReady()) {
            // fall back to matching by file name only
            String name = AppUtils.getFileName(fullname);
            for (int i = 0; i < entries.size(); ++i) {
                if (AppUtils.getFileName(entries.get(i).name).equalsIgnoreCase(name)) {
                    return ((ZipEntry)entries.get(i)).entry;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void clearLists() {
        super.clearLists();
        entries.clear();
    }

    @Override
    public void resetState() {
        super.resetState();
        // Close errors are ignored; the reference is cleared either way so a reopen builds a new
        // ZipFile.
        ZipFile file = this.zipFile;
        if (file != null) {
            try {
                file.close();
            } catch (Exception ex) {}
            this.zipFile = null;
        }
    }

    @Override
    public long getSize(String path) {
        ZipArchiveEntry entry = getFileHeader(path);
        // Uncompressed size of the matched entry, or -1 when nothing matches.
        if (entry != null) return entry.getSize();
        return -1;
    }

    @Override
    public boolean readAllEntries() {
        return readEntries("", -1);
    }

    @Override
    public boolean readEntries(String scanPath, int firstCount) {
        int rc = 0;
        try {
            clearLists();
            if (!opened) return false;

            if (zipFile == null) return false;

            // Extensions are later tested with contains on this string; empty means every
            // extension is kept.
            String sel = resolveName(scanPath);

            Enumeration<ZipArchiveEntry> list = zipFile.getEntries();
            if (list == null) return false;
            String sSysExts = FileExtensions.getSystemExts();
            // Counts failing nextElement calls so a damaged directory cannot stall the scan.
            int errors = 0;
            while (list.hasMoreElements()) {
                ZipArchiveEntry e;
                try {
                    e = list.nextElement();
                    // A null element ends the scan and keeps what was listed so far.
                    if (e == null) return true;
                } catch (Exception ex) {
                    // After more than 100 failed calls the scan ends, still reporting success with
                    // the entries gathered.
                    if (++errors > 100) return true;
                    continue;
                }
                if (e.isDirectory()) continue;
                if (e.getSize() <= 0) continue;
                String name = e.getName().toLowerCase();
                String fname = AppUtils.getFileName(name);
                // Here the file-name check runs before the extension filters; the name needs a dot
                // after its first character.
                if (fname == null || fname.isEmpty() || fname.indexOf('.') <= 0) continue;
                String ext = AppUtils.getExtension(name).toLowerCase();
                if (ext.isEmpty()) continue;
                if (!sSysExts.isEmpty() && sSysExts.contains(ext)) continue;
                if (!sel.isEmpty() && !sel.contains(ext)) continue;
                ZipEntry ze = new ZipEntry();
                ze.name = name;
                ze.key = CacheKeys.toCacheKey(ze.name);
                ze.entry = e;
                // Sorted insertion; a negative index appends, and entryNames mirrors entries.
                int index = findInsertIndex(entries, ze);
                if (index < 0) {
                    entries.add(ze);
                    entryNames.add(ze.name);
                } else {
                    entries.add(index, ze);
                    entryNames.add(index, ze.name);
                }
                // Only kept entries count toward firstCount; zero or less means no limit.
                if (firstCount > 0) {
                    if (++rc >= firstCount) break;
                }
            }
            return true;
        } catch (Exception ex) {
            // Any other exception closes the archive and returns false with an empty listing.
            resetState();
        }
        return false;
    }

    @Override
    public boolean extractFile(String dstName, String srcName) {
        // up to three attempts, the archive is reopened after each failure
        for (int i = 0; i < 3; i++) {
            if (extractFileOnce(dstName, srcName)) return true;
            // Closes the ZipFile, so the next attempt goes through open again.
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
                ZipArchiveEntry entry = getFileHeader(path.toLowerCase());
                if (entry == null) return false;
                // Sizes of zero or less and sizes over 209715200 bytes are rejected before the
                // buffer grows.
                int sz = (int)entry.getSize();
                if (sz <= 0) return false;
                if (sz > 209715200) return false; // 200 MiB limit

                buffer.ensureCapacity(sz);
                is = zipFile.getInputStream(entry);
                if (is == null) return false;
                int dstPos = 0;
                int read_all = sz;
                // Reads until sz bytes arrive or a read gives nothing; a partial read still
                // succeeds with length set to the bytes received, e.g. 600 of 1000.
                do {
                    int count = 0;
                    try { count = is.read(buffer.data, dstPos, read_all); } catch (Exception ex) {}
                    if (count > 0) {
                        dstPos += count;
                        read_all -= count;
                        if (dstPos < sz) continue;
                    }
                    buffer.length = sz;

                    if (dstPos != sz) {
                        if (dstPos <= 0) return false;
                        buffer.length = dstPos;
                    }
                    return true;
                } while (true);
            } finally {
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
                ZipArchiveEntry entry = getFileHeader(path.toLowerCase());
                if (entry == null) return null;
                int sz = (int)entry.getSize();
                if (sz <= 0) return null;
                if (sz > 209715200) return null; // 200 MiB limit

                // A short read is returned as a trimmed copy, e.g. 600 of 1000 bytes become a
                // 600-byte array; nothing read gives null.
                byte[] buffer = new byte[sz];
                is = zipFile.getInputStream(entry);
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
     * Copies one entry to dstName in 131072-byte chunks, returning true only when exactly the
     * entry's size was written; a destination already of that size is kept and just tracked, and a
     * partial output is deleted.
     */
    public boolean extractFileOnce(String dstName, String srcName) {
        boolean result = true;
        if (!opened) {
            if (!open(archivePath, true)) return false;
        }
        try {
            InputStream is = null;
            BufferedOutputStream os = null;
            try {
                ZipArchiveEntry found = getFileHeader(srcName.toLowerCase());
                if (found == null) return false;
                // The entry is fetched again by name from the current ZipFile before its size and
                // stream are used.
                ZipArchiveEntry entry = zipFile.getEntry(found.getName());

                File dstFile = new File(dstName);
                if (dstFile.exists() && dstFile.length() == entry.getSize())
                {
                    trackFile(dstName);
                    return true;
                }

                int sz = (int)entry.getSize();
                if (sz <= 0) return false;
                // The output file is created only after the lookup and size checks, so missing or
                // empty entries leave no file behind.
                os = new BufferedOutputStream(new FileOutputStream(dstName));
                byte[] buffer = new byte[131072];
                is = zipFile.getInputStream(entry);
                if (is == null) return false;
                int failures = 0;
                int dstPos = 0;
                while (true) {
                    int count = 0;
                    // A failed read leaves count at 0 and is counted as a failure below.
                    try {
                        count = is.read(buffer, 0, 131072);
                    } catch (Exception ex) {}
                    if (count > 0) {
                        try {
                            os.write(buffer, 0, count);
                        } catch (Exception ex) {
                            // A write error ends the copy; the byte total then falls short and the
                            // file is deleted.
                            break;
                        }
                    }
                    // tolerate up to 100 empty or failed reads
                    if (count > 0 || ++failures <= 100) {
                        dstPos += count;
                        if (dstPos < sz) continue;
                    }
                    break;
                }
                os.close();
                os = null;
                // Success needs exactly sz bytes written; e.g. with sz 300000 and chunks of
                // 131072, 131072 and 37856 the total matches.
                if (dstPos == sz && dstPos > 0) {
                    trackFile(dstName);
                    if (dstPos != sz) result = false;
                    return result;
                }
                // An incomplete copy is deleted.
                File file = new File(dstName);
                if (file.exists()) file.delete();
                return false;
            } finally {
                if (is != null) try {is.close();} catch(Exception ex) {}
                // Closes the output when an exception skipped the close above.
                if (os != null) os.close();
            }
        } catch (Exception ex) {
            resetState();
        }
        return false;
    }

    public boolean open(String path, boolean toread) {
        // Passes 0 as the last argument of tryOpen.
        return tryOpen(path, toread, 0);
    }

}
