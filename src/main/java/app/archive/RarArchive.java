/*
 * Wraps a RAR archive opened through junrar behind the AbstractArchive interface, listing its
 * files and extracting them to disk, a ReadBuffer or a byte array. open creates the junrar Archive
 * and, when isOpenOnly is set, fills the parallel entries and entryNames lists through
 * readAllEntries, which is readEntries with no extension filter and no count limit. Each RarEntry
 * keeps its junrar FileHeader, and findHeader maps a stored name back to it for getSize and the
 * three extraction methods. Any failure during listing or extraction calls resetState, which
 * closes the archive; the extraction methods call open(archivePath, true) again only when opened
 * is false.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.CharBuffer;
import app.catalog.FileExtensions;
import app.catalog.ReadBuffer;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class RarArchive extends AbstractArchive {

    // ─── State ───────────────────────────────────────────────────────────────
    private Archive archive = null;

    // ─── Entry subclass ───────────────────────────────────────────────────────

    static class RarEntry extends AbstractArchive.Entry {
        /**
         * Header of the matching file inside the RAR, handed to archive.extractFile to pull its
         * data.
         */
        FileHeader header;
    }

    /**
     * Returns null when nothing is listed or findEntryIndex gives a negative index. Stored names
     * are lowercase with '/' separators; the extraction methods lowercase the requested name,
     * getSize does not.
     */
    private FileHeader findHeader(String entryName) {
        if (entries.size() <= 0) return null;

        int i = findEntryIndex(entries, entryName, true);
        if (i >= 0)
            return ((RarEntry) entries.get(i)).header;

        return null;
    }


    // ─── State helpers ────────────────────────────────────────────────────────

    @Override public void clearLists() {
        super.clearLists();
        entries.clear();
    }

    @Override public void resetState() {
        super.resetState();
        // Closing errors are swallowed so resetState can be called from catch blocks, and the
        // field is nulled whether or not close succeeded.
        if (archive != null) {
            try { archive.close(); } catch (Exception e) {}
            archive = null;
        }
    }


    // ─── Public API ───────────────────────────────────────────────────────────

    @Override
    public long getSize(String entryName) {
        FileHeader header = findHeader(entryName);

        // -1 signals that the name is not in the listing.
        if (header == null) return -1;

        return header.getUnpSize();
    }

    @Override
    public boolean readAllEntries() {
        // An empty extension list and a limit of -1 accept every file that passes the built-in
        // filters, with no count limit.
        return readEntries("", -1);
    }

    @Override
    public boolean readEntries(String extsString, int maxFirstPartCount) {
        try
        {
            // Lists are cleared before the checks, so an unopened archive returns false with empty
            // lists.
            clearLists();

            if (opened == false) return false;
            if (archive == null) return false;

            String extsLower = resolveName(extsString);

            List<FileHeader> hdrArr = archive.getFileHeaders();
            // A null header list counts as an empty archive: success with no entries.
            if (hdrArr == null) return true;

            CharBuffer sbFile = new CharBuffer();

            String sysExt = FileExtensions.getSystemExts();
            String fileName;

            int index;
            int partCount = 0;

            for (FileHeader fh : hdrArr)
            {
                // Directories and files whose unpacked size is zero or less are not listed.
                if (fh.isDirectory()) continue;

                if (fh.getUnpSize() <= 0) continue;

                // Names are lowercased and backslashes turned into '/', so Docs\A.TXT is stored as
                // docs/a.txt.
                sbFile.setStr(fh.getFileName().toLowerCase());
                sbFile.replaceAllStr(0, "\\", "/", false);

                String fileLower = sbFile.asString();

                fileName = AppUtils.getFileName(fileLower);
                // The last path part must hold a dot after its first character: "a.txt" passes,
                // while ".hidden" (dot at index 0) and "readme" (index -1) are skipped.
                if (fileName == null || fileName.isEmpty() || fileName.indexOf('.') <= 0)
                    continue;

                String ext = AppUtils.getExtension(fileLower).toLowerCase();
                // Extensions found in the system list are skipped when that list is non-empty;
                // this and the next check are substring tests on a single string.
                if (ext.isEmpty() || (!sysExt.isEmpty() && sysExt.contains(ext)))
                    continue;

                // A non-empty filter list keeps only extensions that occur in it.
                if (!extsLower.isEmpty() && !extsLower.contains(ext))
                    continue;

                RarEntry rarObj = new RarEntry();
                rarObj.name   = fileLower;

                if (rarObj.name.contains(".") == false) continue;

                rarObj.key    = CacheKeys.toCacheKey(rarObj.name);
                rarObj.header = fh;

                // A negative insert index appends; otherwise both lists get the entry at the same
                // position, keeping entries and entryNames index-aligned.
                index = findInsertIndex(entries, rarObj);

                if (index < 0) {
                    entries.add(rarObj);
                    entryNames.add(rarObj.name);
                } else {
                    entries.add(index, rarObj);
                    entryNames.add(index, rarObj.name);
                }

                // Only accepted files count toward the limit; with maxFirstPartCount 3 the loop
                // returns true after the third accepted file and later headers are not examined.
                if (maxFirstPartCount > 0) {
                    partCount++;
                    if (partCount >= maxFirstPartCount) return true;
                }
            }

            return true;
        }
        catch (OutOfMemoryError | Exception e)
        {
            // OutOfMemoryError is caught too, so a listing that exhausts memory closes the archive
            // and reports false instead of propagating.
            resetState();
            return false;
        }
    }

    @Override
    public boolean extractFile(String intPath, String entryName) {
        // A closed archive is reopened with a full listing before the lookup.
        if (opened == false) { if (open(archivePath, true) == false) return false; }

        BufferedOutputStream fosOut = null;
        try
        {
            FileHeader header = findHeader(entryName.toLowerCase());

            if (header == null) return false;

            File file = new File(intPath);
            // An existing file whose length equals the unpacked size is taken as already extracted
            // and is only tracked.
            if (file.exists() && (file.length() == header.getUnpSize())) {
                trackFile(intPath);

                return true;
            }

            fosOut = new BufferedOutputStream(new FileOutputStream(intPath));
            archive.extractFile(header, fosOut);
            fosOut.flush();

            // The length is read after flush so buffered bytes are on disk; an empty result is
            // tracked, deleted and reported as failure.
            long fileSize = AppUtils.getFileLength(intPath);
            if (fileSize <= 0) {
                trackFile(intPath);

                new File(intPath).delete();

                fosOut.close();
                return false;
            }

            trackFile(intPath);

            fosOut.close();
            return true;
        }
        catch (Exception e)
        {
            try
            {
                // A partially written output file is removed before the archive is closed.
                File file = new File(intPath);
                if (file.exists()) file.delete();
            }
            catch (Exception ee) {}

            resetState();
            return false;
        }
        finally
        {
            try {
                if (fosOut != null) fosOut.close();
            }
            catch (Exception e) {}
        }
    }

    @Override
    public boolean readToBuffer(ReadBuffer bf, String entryName) {
        // The buffer is reset before the open check, so it is emptied on every path, including a
        // failed open.
        bf.reset();
        if (opened == false) { if (open(archivePath, true) == false) return false; }

        ByteArrayOutputStream out = null;
        try
        {
            FileHeader header = findHeader(entryName.toLowerCase());

            if (header == null) return false;

            int size = (int) header.getUnpSize();
            if (size <= 0) return false;
            // Entries over 200 MiB (209,715,200 bytes) are refused before any data is extracted.
            if (size > (200 * 1024 * 1024)) return false;

            out = new ByteArrayOutputStream();
            // junrar writes the whole entry into the in-memory stream in one call.
            archive.extractFile(header, out);

            byte[] data = out.toByteArray();
            bf.setData(data);

            return true;
        }
        catch (Exception e)
        {
            resetState();
            return false;
        }
        finally
        {
            try {
                if (out != null) out.close();
            }
            catch (Exception e) {}
        }
    }

    @Override
    public byte[] readBytes(String entryName) {
        if (opened == false) { if (open(archivePath, true) == false) return null; }

        ByteArrayOutputStream out = null;
        try
        {
            FileHeader header = findHeader(entryName.toLowerCase());

            if (header == null) return null;

            // Same size checks as readToBuffer, but failures return null and the extracted bytes
            // are returned directly.
            int size = (int) header.getUnpSize();
            if (size <= 0) return null;
            if (size > (200 * 1024 * 1024)) return null;

            out = new ByteArrayOutputStream();
            archive.extractFile(header, out);

            byte[] data = out.toByteArray();

            return data;
        }
        catch (Exception e)
        {
            resetState();
            return null;
        }
        finally
        {
            try {
                if (out != null) out.close();
            }
            catch (Exception e) {}
        }
    }


    // ─── Open / close ─────────────────────────────────────────────────────────

    public boolean open(String filePath, boolean isOpenOnly) {
        try
        {
            // Any previous archive is closed first, so calling open again replaces it.
            resetState();

            if (isOpenOnly) clearLists();

            // An empty path falls back to the current archivePath; if that is empty too, opening
            // fails.
            if (filePath.isEmpty()) filePath = archivePath;
            if (filePath.isEmpty()) {
                resetState();
                return false;
            }

            File file = new File(filePath);
            archive = new Archive(file);

            // These fields are assigned only after the junrar Archive was created without
            // throwing.
            archivePath = filePath;
            lastPath = filePath;
            opened = true;

            // With isOpenOnly the full listing is read now, and a listing failure undoes the open.
            if (isOpenOnly) {
                if (readAllEntries() == false) {
                    resetState();
                    return false;
                }
            }

            return true;
        }
        catch (Exception e)
        {
            resetState();
            return false;
        }
        catch (Error e)
        {
            // Errors other than Exceptions still close the archive but are rethrown to the caller.
            resetState();
            throw e;
        }
    }

    public RarArchive(String filePath, boolean isOpenOnly) throws Exception {
        setType(ArchiveType.RAR);

        // A failed open surfaces as a checked Exception from the constructor.
        if (open(filePath, isOpenOnly) == false) throw new Exception("TEzZip_Rar.open error");
    }

} // class RarArchive
