/*
 * Reads ARJ archives through the Commons Compress ArjArchiveInputStream, which only walks entries
 * forward. openArchive builds a fresh stream and, when loadAll is set, a listing kept sorted by
 * findInsertIndex in the index-aligned entries and entryNames lists. extractFile, readToBuffer and
 * readBytes each reopen the archive, scan forward to the entry whose name matches ignoring case,
 * copy its data, and reset the state in a finally block so the stream is closed afterwards. The
 * opening flag makes every public operation return false while an open is under way.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.FileExtensions;
import app.catalog.ReadBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.arj.ArjArchiveEntry;
import org.apache.commons.compress.archivers.arj.ArjArchiveInputStream;

public class ArjReader extends AbstractArchive {

    /**
     * Keeps the library entry beside the base name and key, so getSize can answer from the listing
     * without reading the archive again.
     */
    static class ArjEntry extends Entry {
        ArjArchiveEntry arjEntry;
    }

    /**
     * Forward-only entry stream; resetState closes it and sets it to null, so it is non-null only
     * between a successful open and the next reset.
     */
    private ArjArchiveInputStream archiveStream = null;

    /**
     * With loadAll true the listing is filled before the constructor returns; any failure,
     * including a failed listing, becomes the exception below.
     */
    public ArjReader(String path, boolean loadAll) throws Exception {
        super.setType(ArchiveType.ARJ);
        if (!openArchive(path, loadAll)) {
            throw new Exception("TEzZip_Arj.open error");
        }
    }

    /**
     * Returns null both for an empty listing and for a name findEntryIndex cannot place, so
     * callers cannot tell the two apart.
     */
    private ArjArchiveEntry findEntry(String partialPath) {
        if (this.entries.size() <= 0) {
            return null;
        }
        int ri = findEntryIndex(this.entries, partialPath, true);
        if (ri >= 0) {
            return (((ArjEntry) this.entries.get(ri)).arjEntry);
        }
        return null;
    }

    @Override
    public void clearLists() {
        super.clearLists();
        this.entries.clear();
    }

    @Override
    public void resetState() {
        super.resetState();
        // The stream is closed only while isOpened() reports true, but the reference is dropped
        // either way, and a failing close is ignored.
        if (archiveStream != null) {
            try {
                if (isOpened()) {
                    archiveStream.close();
                }
            } catch (Exception e) {}
            archiveStream = null;
        }
    }

    @Override
    public long getSize(String entryName) {
        ArjArchiveEntry entry = findEntry(entryName);
        if (entry == null) {
            return -1;
        }
        return entry.getSize();
    }

    @Override
    public boolean readAllEntries() {
        // An empty filter and a limit of -1 mean every entry that passes the built-in checks is
        // listed, since only a positive maxEntries is counted.
        return readEntries("", -1);
    }

    @Override
    public boolean readEntries(String substringToFind, int maxEntries) {
        // Consumes the stream from its current position, so a full listing needs a freshly opened
        // stream, which openArchive provides just before calling this.
        try {
            if (this.opening) {
                return false;
            }
            // Clearing happens before the opened check, so any rejected call still leaves the
            // listing empty.
            clearLists();
            if (!this.opened) {
                return false;
            }
            if (archiveStream == null) {
                return false;
            }
            int i, entryCount = 0;
            String fname;
            String exts, mainName;
            String filterExts = resolveName(substringToFind);
            String disableExts = FileExtensions.getSystemExts();
            ArjArchiveEntry entry;
            ArjEntry fuePack;
            while (true) {
                entry = archiveStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (!entry.isDirectory()) {
                    long k = entry.getSize();
                    // Entries with zero or negative size are left out, so they never reach the
                    // listing.
                    if (k <= 0) {
                        continue;
                    }
                    fname = entry.getName().toLowerCase();
                    mainName = AppUtils.getFileName(fname);
                    if (mainName == null) {
                        continue;
                    }
                    // Requires a dot after the first character of the base name, so "readme" and
                    // ".cfg" are both skipped: indexOf gives -1 and 0 respectively.
                    if ((mainName.isEmpty()) || (mainName.indexOf('.') <= 0)) {
                        continue;
                    }
                    exts = AppUtils.getExtension(fname).toLowerCase();
                    if (exts.isEmpty()) {
                        continue;
                    }
                    // skip excluded extensions
                    if (!disableExts.isEmpty()) {
                        // This is a substring test on the excluded-extension string, not a
                        // comparison against single extensions.
                        if (disableExts.contains(exts)) {
                            continue;
                        }
                    }
                    if (!filterExts.isEmpty()) {
                        // The filter is also a substring test, so an entry is kept when its
                        // extension appears anywhere in filterExts.
                        if (!filterExts.contains(exts)) {
                            continue;
                        }
                    }
                    fuePack = new ArjEntry();
                    fuePack.name = fname;
                    fuePack.key = CacheKeys.toCacheKey(fuePack.name);
                    fuePack.arjEntry = entry;
                    // A negative index means the new entry sorts after all the others; adding to
                    // both lists at the same index keeps entries and entryNames aligned.
                    i = findInsertIndex(this.entries, fuePack);
                    if (i < 0) {
                        this.entries.add(fuePack);
                        this.entryNames.add(fuePack.name);
                    } else {
                        this.entries.add(i, fuePack);
                        this.entryNames.add(i, fuePack.name);
                    }
                    // Only entries that survive every filter count, e.g. maxEntries 3 stops right
                    // after the third kept file even when more follow in the archive.
                    if (maxEntries > 0) {
                        entryCount++;
                        if (entryCount >= maxEntries) {
                            break;
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // A mid-listing failure closes the stream and returns false; entries already added are
            // left in the lists.
            resetState();
        }
        return false;
    }

    @Override
    public boolean extractFile(String writePath, String entryName) {
        if (this.opening) {
            return false;
        }
        ArjArchiveEntry entry;
        File file;
        BufferedOutputStream outStream = null;
        try {
            // A listing reads the stream to its end, so each extraction starts a fresh pass.
            if (!openArchive(this.archivePath, false)) {
                return false;
            }
            while (true) {
                entry = archiveStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.isDirectory()) {
                    continue;
                }
                // Matches the stored name ignoring case, so the lowercased names from the listing
                // find their entries here.
                if (entry.getName().equalsIgnoreCase(entryName)) {
                    file = new File(writePath);
                    // An existing file whose length equals the entry size counts as already
                    // extracted; only the length is compared, not the content.
                    if ((file.exists()) && (file.length() == entry.getSize())) {
                        trackFile(writePath);
                        return true;
                    }
                    // write file
                    int fileSize = (int) entry.getSize();
                    if (fileSize <= 0) {
                        return false;
                    }
                    outStream = new BufferedOutputStream(new FileOutputStream(writePath));
                    // copy in 128 KB chunks
                    byte[] data = new byte[131072];
                    int nRead = 0, n;
                    while (true) {
                        try {
                            n = archiveStream.read(data, 0, 131072);
                            if (n > 0) {
                                outStream.write(data, 0, n);
                            }
                        } catch (Exception e) {
                            // A read error ends the loop like end of data, and the result then
                            // rests on how many bytes were copied.
                            n = 0;
                        }
                        if (n <= 0) { // completed
                            break;
                        } else {
                            nRead += n;
                            // Stops once the declared size is reached, so bytes past it are never
                            // written.
                            if (nRead >= fileSize) {
                                break;
                            }
                        }
                    }
                    outStream.close();
                    outStream = null;
                    trackFile(writePath);
                    // A short copy returns false, but the written file stays on disk and has
                    // already been tracked.
                    return (nRead == fileSize);
                }
            }
        } catch (Exception e) {
            // retry closing the output stream if closing it failed
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e1) {}
            }
        } finally {
            // Runs on every path, so the next extraction's openArchive starts from the first entry
            // again.
            resetState();
        }
        return false;
    }

    @Override
    public boolean readToBuffer(ReadBuffer readBuffer, String entryName) {
        // The buffer is cleared before the opening check, so even a rejected call leaves it empty.
        readBuffer.reset();
        ArjArchiveEntry entry;
        try {
            if (this.opening) {
                return false;
            }
            // A listing reads the stream to its end, so each extraction starts a fresh pass.
            if (!openArchive(this.archivePath, false)) {
                return false;
            }
            while (true) {
                entry = archiveStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.isDirectory()) {
                    continue;
                }
                if (entry.getName().equalsIgnoreCase(entryName)) {
                    int n, nRead = 0, fileSize = (int) entry.getSize();
                    if (fileSize <= 0) {
                        return false;
                    }
                    // 200 MB limit
                    if (fileSize > 209715200) {
                        return false;
                    }
                    // Bytes are read straight into readBuffer.data, which is why the capacity must
                    // cover the whole entry first.
                    readBuffer.ensureCapacity(fileSize);
                    int bufLen = fileSize, offset = 0;
                    while (true) {
                        try {
                            // bufLen shrinks as offset grows, so reads never run past fileSize;
                            // once it reaches zero the read returns 0 and the loop ends.
                            n = archiveStream.read(readBuffer.data, offset, bufLen);
                        } catch (Exception e) {
                            n = 0;
                        }
                        if (n <= 0) { // completed
                            break;
                        } else {
                            nRead += n;
                            offset += n;
                            bufLen -= n;
                        }
                    }
                    // A short read still counts as success with the shorter length, e.g. 1000
                    // declared and 600 read gives length 600 and true; nothing read at all gives
                    // false.
                    readBuffer.length = fileSize;
                    if (nRead != fileSize) {
                        if (nRead <= 0) {
                            return false;
                        }
                        readBuffer.length = nRead;
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        } finally {
            resetState();
        }
        return false;
    }

    @Override
    public byte[] readBytes(String entryName) {
        ArjArchiveEntry entry;
        byte[] nBuffer;
        try {
            if (this.opening) {
                return null;
            }
            if (!openArchive(this.archivePath, false)) {
                return null;
            }
            while (true) {
                entry = archiveStream.getNextEntry();
                if (entry == null) {
                    break;
                }
                if (entry.isDirectory()) {
                    continue;
                }
                if (entry.getName().equalsIgnoreCase(entryName)) {
                    // Same scan and copy as readToBuffer, but into a newly allocated array sized
                    // from the entry header.
                    int n, nRead = 0, fileSize = (int) entry.getSize();
                    if (fileSize <= 0) {
                        return null;
                    }
                    // 200 MB limit
                    if (fileSize > 209715200) {
                        return null;
                    }
                    byte[] bufFile = new byte[fileSize], data = bufFile;
                    int bufLen = fileSize;
                    int offset = 0;
                    while (true) {
                        try {
                            n = archiveStream.read(data, offset, bufLen);
                        } catch (Exception e) {
                            n = 0;
                        }
                        if (n <= 0) { // completed
                            break;
                        } else {
                            nRead += n;
                            offset += n;
                            bufLen -= n;
                        }
                    }
                    // A full read hands back the array itself without copying.
                    if (nRead == fileSize) {
                        return bufFile;
                    }
                    if (nRead <= 0) {
                        return null;
                    }
                    // partial copy
                    nBuffer = new byte[nRead];
                    System.arraycopy(bufFile, 0, nBuffer, 0, nRead);
                    return nBuffer;
                }
            }
        } catch (Exception e) {
        } finally {
            resetState();
        }
        return null;
    }

    public boolean openArchive(String path, boolean loadAll) {
        try {
            // A call made while another open is in progress resets the state and fails instead of
            // waiting.
            if (this.opening) {
                resetState();
                return false;
            }
            resetState();
            if (loadAll) {
                clearLists();
            }
            // An empty path reuses the last archive path, which is how the read methods reopen the
            // same file.
            if (path.isEmpty()) {
                path = this.archivePath;
            }
            if (path.isEmpty()) {
                resetState();
                return false;
            }
            // Set while the stream is being built, so the other methods refuse to run during this
            // window.
            this.opening = true;
            File file = new File(path);
            FileInputStream fileStream = new FileInputStream(file);
            try {
                this.archiveStream = new ArjArchiveInputStream(fileStream);
            } catch (Throwable e) {
                try {
                    fileStream.close();
                } catch (Exception e1) {}
                throw e;
            }
            this.opening = false;
            this.archivePath = path;
            this.lastPath = path;
            this.opened = true;
            // With loadAll false success needs only an open stream; with loadAll true a failed
            // listing falls through to the reset and false below.
            if (!loadAll || readAllEntries()) {
                return true;
            }
        } catch (Exception e) {
        } catch (NoSuchMethodError e) {
            this.opening = true; // blocks further open attempts
        } catch (Throwable e) {
            // Other errors reset the state and propagate, while ordinary exceptions fall through
            // to the reset and false below.
            resetState();
            throw e;
        }
        resetState();
        return false;
    }

}
