/*
 * Represents one catalog entry as a nested path of up to 25 parts, where part 0 is the root path
 * and each later part is an entry inside the one before it, together with reading state such as
 * pages, offset, rotation, timestamps, flags, texts and a file hash. Entries are written to a text
 * record by serializeFields and read back by parseInto, which fills the fields through the same
 * setters callers use. Display paths and keys are derived by compacting the parts and dropping
 * trailing parts according to the types FileType.detectType reports for them. Most methods swallow
 * exceptions and return a fallback or the entry itself, so setters can be chained. The blank flag
 * records whether any path or state has been loaded.
 */
package app.catalog;

import app.charset.TextEncoding;

import com.alvario.easyview.settings.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Mutable and not synchronized; getParts hands out the live parts list, so changes made through it
 * show up in the entry.
 */
public class FileEntry {

    /**
     * Starts at 0. Within this class it only grows: updateEndPage raises it, setStartPage lifts it
     * to startPage, and copyFrom copies it.
     */
    public int endPage = 0;

    // control characters separating the sections and the fields of a serialized entry
    private static final String sectionSeparator = String.format("%c", (int) 1);
    private static final String fieldSeparator = String.format("%c", (int) 9);

    /**
     * May hold "" padding added by setPart and getPart; getParts removes such entries in place, so
     * raw indexes can shift after that call.
     */
    private final List<String> parts = new ArrayList<>();

    /**
     * Starts at -1, the same value setStartPageText uses for an empty field.
     */
    private int startPage = -1;

    private long offset = 0;
    private long fileSize = 0;
    private String fileHash = "";

    private int rotation = 0;
    /**
     * Both timestamps default to the construction time; parsing a present but empty field sets
     * them to 0.
     */
    private long modifiedTime = System.currentTimeMillis();

    private long createdTime = System.currentTimeMillis();
    private String label = "";
    private String note = "";

    private boolean directory = false;
    /**
     * Defaults to true, but parsing a flag field that is anything other than exactly "1" makes it
     * false.
     */
    private boolean flagged = true;

    /**
     * Filled lazily by getCacheKey and copied by copyFrom.
     */
    private String cacheKey = "";
    private String creator = "";
    private String source = "";
    private String remarks = "";

    /**
     * Serialized as TextEncoding.getCode() and restored through TextEncoding.fromCode.
     */
    private TextEncoding textType = TextEncoding.ttAuto;
    /**
     * Stays true until a path is parsed or a state setter runs. setPart, the text setters,
     * setDirectory, setFlagged and the text-type setters leave it as it is.
     */
    private boolean blank = true;

    public FileEntry() {
        blank = true;
    }

    public FileEntry(FileEntry source) {
        copyFrom(source);
    }

    public static String serializeFields(List<String> parts, long startPage, long offset, long fileSize, long endPage, long rotation, long createdTime, long modifiedTime, boolean directory, String label, String note, String creator, String source, String remarks, String fileHash, boolean flagged, TextEncoding textType) {
        StringBuilder sb = new StringBuilder();

        try {
            for (int i = 0; i < parts.size(); i++) {
                // Stops at the first whitespace-only part, so any later parts are not written even
                // if they are non-empty.
                if(parts.get(i).trim().length() == 0) break;
                sb.append(String.format(Locale.getDefault(), "%s%c", parts.get(i), 9));
            }
            // Written even when there are no parts, so the state section is always the second
            // section.
            sb.append(String.format(Locale.getDefault(), "%c", 1));

            sb.append(String.format(Locale.getDefault(), "%d", startPage));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", offset));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", createdTime));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%s", label));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", endPage));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", rotation));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", (directory ? 1 : 0)));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", fileSize));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%s", source));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", flagged ? 1 : 0));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%s", remarks));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%d", modifiedTime));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%s", creator));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%s", note));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            // The encoding is stored as its numeric code, not its name.
            sb.append(String.format(Locale.getDefault(), "%d", textType.getCode()));
            sb.append(String.format(Locale.getDefault(), "%c", 9));

            sb.append(String.format(Locale.getDefault(), "%s", fileHash));
            // The trailing tab makes split produce one extra empty element, which parseInto never
            // reads.
            sb.append(String.format(Locale.getDefault(), "%c", 9));
        } catch (Exception e) {
        }

        // If an exception interrupts the build, the text written so far is returned.
        return sb.toString();
    }


    /**
     * Works on the live list returned by getParts, so src itself is changed and returned. Walking
     * from the end, it drops empty parts and any part whose predecessor detectType reports as TIFF
     * or PDF. Example: [A, B, C] with B reported as PDF and A as neither loses C and becomes [A,
     * B].
     */
    public static FileEntry normalize(FileEntry src) {
        try {
            List<String> parts = src.getParts();

            for (int i = parts.size() - 1; i >= 0; i--) {
                String currentPart = parts.get(i);

                if (currentPart.isEmpty()) {
                    parts.remove(i);
                } else if (i > 0) {
                    String parentPart = parts.get(i - 1);
                    FileType parentType = FileType.detectType(parentPart);

                    if (parentType == FileType.TIFF || parentType == FileType.PDF) {
                        parts.remove(i);
                    }
                }
            }
        } catch (Exception e) {
        }

        return src;
    }

    /**
     * Parses the record again, compacts the parts, then trims trailing parts before joining. With
     * isLPD the root part is left out; otherwise only the file name of the root part begins the
     * result. Returns "" when the record does not parse or the steps throw.
     */
    public static String buildPath(String serializedText, boolean isLPD, boolean cutPics, String separator) {
        try {
            FileEntry src = parse(serializedText);

            if (src == null) {
                return "";
            }

            // Works on a copy; the parsed entry is only a temporary.
            List<String> parts = new ArrayList<>(src.getParts());

            try {
                for (int i = parts.size() - 1; i >= 0; i--) {
                    if (parts.get(i).isEmpty()) {
                        parts.remove(i);
                    }
                }
            } catch (Exception e) {
            }

            // The EPUB rule runs whatever cutPics is: a part directly inside an EPUB is dropped.
            if (parts.size() >= 2) {
                try {
                    if (FileType.detectType(parts.get(parts.size() - 2)) == FileType.EPUB) {
                        parts.remove(parts.size() - 1);
                    }
                } catch (Exception e) {
                }
            }

            // Three removals run in order. First a trailing image is dropped. Then the new last
            // part is dropped if it is an image and its predecessor is a ZIP. Then the last part
            // is dropped if its predecessor is a PDF or TIFF. Example: [Z, I1, I2] with Z a ZIP
            // and I1 and I2 images becomes [Z, I1] after the first check and [Z] after the second.
            if (cutPics) {

                if (parts.size() >= 2) {
                    try {
                        if (FileType.detectType(parts.get(parts.size() - 1)) == FileType.IMAGE) {
                            parts.remove(parts.size() - 1);
                        }
                    } catch (Exception e) {
                    }
                }

                if (parts.size() >= 2) {
                    try {
                        if (FileType.detectType(parts.get(parts.size() - 2)) == FileType.ZIP) {
                            if (FileType.detectType(parts.get(parts.size() - 1)) == FileType.IMAGE) {
                                parts.remove(parts.size() - 1);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

                // The size check is repeated because the earlier removals may have shortened the
                // list to one part.
                if (parts.size() >= 2) {
                    try {
                        if (FileType.detectType(parts.get(parts.size() - 2)) == FileType.PDF) {
                            parts.remove(parts.size() - 1);
                        } else if (FileType.detectType(parts.get(parts.size() - 2)) == FileType.TIFF) {
                            parts.remove(parts.size() - 1);
                        }
                    } catch (Exception e) {
                    }
                }

            }

            // Each removal step needs at least two parts, so the root is never removed here; an
            // empty list means the record had no parts left after compacting.
            if (parts.size() <= 0) return "";

            StringBuilder sb = new StringBuilder(parts.get(0));

            if (sb.length() == 0) return sb.toString();

            // isLPD drops the root entirely and starts from an empty builder. Otherwise only
            // AppUtils.getFileName of the root is kept.
            if (isLPD) {
                sb = new StringBuilder();
            } else {
                sb = new StringBuilder(AppUtils.getFileName(sb.toString()));
            }

            for (int i = 1; i < parts.size(); i++) {
                if (parts.get(i).isEmpty()) {
                    break;
                } else {
                    sb.append(separator).append(parts.get(i));
                }
            }

            // Removes the first character, which is the leading separator when the separator is
            // one character long. Example: parts [R, x, y] with "/" give "/x/y" and then "x/y";
            // without isLPD the result is getFileName(R) followed by "/x/y".
            if (isLPD && sb.length() > 0) {
                sb = new StringBuilder(sb.substring(1));
            }

            serializedText = sb.toString();
        } catch (Exception e) {
            serializedText = "";
        }

        return serializedText;
    }


    /**
     * Returns null for null or empty input, or when parseInto rejects the record; otherwise
     * returns a new entry.
     */
    public static FileEntry parse(String data) {
        FileEntry entry = null;
        try {
            if (data != null && !data.isEmpty()) {
                entry = new FileEntry();
                if (!parseInto(entry, data)) {
                    entry = null;
                }
            }
        } catch (Exception ignore) {
        }

        return entry;
    }

    /**
     * Returns false on rejection or on any exception. Rejection happens when no path part is found
     * or when the root looks like a "_$" marker. On a false return the target is blank and may
     * have no parts, but its other fields keep whatever values they held before.
     */
    public static boolean parseInto(FileEntry target, String data) {
        if (target == null) {
            return false;
        }
        try {
            // Reset first, so a rejected record does not leave parts or a cleared blank flag from
            // an earlier load.
            target.blank = true;
            target.clearParts();

            // With a limit of 25, anything after the 25th separator stays joined in the last
            // element; only sections 0 and 1 are used.
            String[] mainFields = data.split(sectionSeparator, 25);
            if (mainFields.length <= 0) {
                return false;
            }

            String[] pathFields = mainFields[0].split(fieldSeparator, 25);
            if (pathFields.length <= 0) {
                return false;
            }

            // Empty fields are skipped, but setPart keeps the index, so gaps become "" padding.
            // getParts compacts them on the next call, so "a\t\tb" ends up as [a, b].
            for (int i = 0; i < pathFields.length && i < 25; i++) {
                if (pathFields[i] == null || pathFields[i].isEmpty()) {
                    continue;
                }
                target.setPart(i, pathFields[i]);
            }

            if (target.getParts().size() <= 0) {
                return false;
            }

            // A root part that starts with "_$" and is shorter than 10 characters makes the whole
            // record invalid.
            if (target.getParts().get(0).startsWith("_$") && target.getParts().get(0).length() < 10) {
                return false;
            }

            // From here on the path counts as loaded. A record without a state section returns
            // true with the default or previous state values.
            target.blank = false;
            if (mainFields.length <= 1) {
                return true;
            }

            String[] stateFields = mainFields[1].split(fieldSeparator, 25);

            if(stateFields.length <= 0) return true;
            // Each state field is optional. Reading stops at the first missing field, and later
            // fields keep their earlier values.
            target.setStartPageText(stateFields[0]);

            if(stateFields.length <= 1) return true;
            target.setOffsetText(stateFields[1]);

            if(stateFields.length <= 2) return true;
            target.setCreatedTimeText(stateFields[2]);

            if(stateFields.length <= 3) return true;
            target.setLabel(stateFields[3]);

            if(stateFields.length <= 4) return true;
            // The start page is parsed before the end page, and setStartPage already lifts
            // endPage. Because updateEndPage can only raise endPage, start 5 followed by end field
            // 3 leaves endPage at 5.
            target.setEndPageText(stateFields[4]);

            if(stateFields.length <= 5) return true;
            target.setRotationText(stateFields[5]);

            if(stateFields.length <= 6) return true;
            // directory (index 6) must be set before fileHash (index 15), because setFileHash stores
            // an empty hash for a directory entry.
            target.setDirectoryText(stateFields[6]);

            if(stateFields.length <= 7) return true;
            target.setFileSizeText(stateFields[7]);

            if(stateFields.length <= 8) return true;
            target.setSource(stateFields[8]);

            if(stateFields.length <= 9) return true;
            target.setFlaggedText(stateFields[9]);

            if(stateFields.length <= 10) return true;
            target.setRemarks(stateFields[10]);

            if(stateFields.length <= 11) return true;
            target.setModifiedTimeText(stateFields[11]);

            if(stateFields.length <= 12) return true;
            target.setCreator(stateFields[12]);

            if(stateFields.length <= 13) return true;
            target.setNote(stateFields[13]);

            if(stateFields.length <= 14) return true;
            target.setTextTypeText(stateFields[14]);

            if(stateFields.length <= 15) return true;
            // An empty hash field leaves the previous hash in place, because setFileHash ignores
            // empty values.
            target.setFileHash(stateFields[15]);

            return true;

        } catch (Exception e) {
            return false;
        }

    }

    public static boolean isSameEntry(FileEntry one, FileEntry two) {
        boolean result = false;

        try {
            // Part 0 must be non-empty on both sides; content comparison starts at index 0
            // and ignores case. The first index where both are empty ends the match as equal, and
            // one empty against one non-empty is unequal. getPart pads both lists as a side
            // effect.
            if (one == null || two == null || one.getPart(0).isEmpty() || two.getPart(0).isEmpty()) {
                return false;
            }

            result = true;

            // The loop is bounded by the same 25 indexes that setPart accepts; if all 25 parts are
            // non-empty and equal, result stays true.
            for (int i = 0; i < 25; i++) {
                if (one.getPart(i).isEmpty()) {
                    if (two.getPart(i).isEmpty()) {
                        result = true;
                        break;
                    } else {
                        result = false;
                        break;
                    }
                } else if (two.getPart(i).isEmpty()) {
                    result = false;
                    break;
                } else if (one.getPart(i).isEmpty()) {
                    result = false;
                    break;
                } else if (!one.getPart(i).equalsIgnoreCase(two.getPart(i))) {
                    result = false;
                    break;
                }
            }

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Builds a "#"-joined key from the file name of each remaining part. Unlike buildPath, every
     * part goes through AppUtils.getFileName, and the image, PDF/TIFF/EPUB and ZIP-image removals
     * always run. Returns "" for a record that does not parse.
     */
    public static String buildKey(String rawEntry) {
        try {
            FileEntry normalized = FileEntry.parse(rawEntry);
            if (normalized == null) {
                return "";
            }

            List<String> parts = new ArrayList<>(normalized.getParts());

            try {
                for (int i = parts.size() - 1; i >= 0; i--) {
                    if (parts.get(i).isEmpty()) {
                        parts.remove(i);
                    }
                }
            } catch (Exception e) {
            }

            // The order differs from buildPath: the trailing image goes first, then a part inside
            // a PDF, TIFF or EPUB, then an image inside a ZIP. Example: [P, X] with P reported as
            // PDF gives the key getFileName(P).
            if (parts.size() >= 2) {
                try {
                    if (FileType.detectType(parts.get(parts.size() - 1)) == FileType.IMAGE) {
                        parts.remove(parts.size() - 1);
                    }
                } catch (Exception ignored) {
                }
            }

            if (parts.size() >= 2) {
                try {
                    if (FileType.detectType(parts.get(parts.size() - 2)) == FileType.PDF || FileType.detectType(parts.get(parts.size() - 2)) == FileType.TIFF || FileType.detectType(parts.get(parts.size() - 2)) == FileType.EPUB) {
                        parts.remove(parts.size() - 1);
                    }
                } catch (Exception ignored) {
                }
            }

            if (parts.size() >= 2) {
                try {
                    if (FileType.detectType(parts.get(parts.size() - 2)) == FileType.ZIP) {
                        if (FileType.detectType(parts.get(parts.size() - 1)) == FileType.IMAGE) {
                            parts.remove(parts.size() - 1);
                        }
                    }
                } catch (Exception ignored) {
                }
            }

            if (parts.size() <= 0) return "";

            StringBuilder sb = new StringBuilder(parts.get(0));

            if (sb.length() == 0) return sb.toString();

            sb = new StringBuilder(AppUtils.getFileName(sb.toString()));

            for (int i = 1; i < parts.size(); i++) {
                sb.append("#");
                sb.append(AppUtils.getFileName(parts.get(i)));
            }

            return sb.toString();
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Serializes through the getters, so parts are compacted first; a null entry gives "".
     */
    public static String serialize(FileEntry entry) {
        if (entry == null) {
            return "";
        } else {
            return serializeFields(
                    entry.getParts(), entry.getStartPage(), entry.getOffset(), entry.getFileSize(), entry.getEndPage(), entry.getRotation(),
                    entry.getCreatedTime(), entry.getModifiedTime(), entry.isDirectory(), entry.getLabel(), entry.getNote(),
                    entry.getCreator(), entry.getSource(), entry.getRemarks(),entry.getFileHash(),
                    entry.isFlagged(), entry.getTextType()
            );
        }
    }

    /**
     * The file name of the root part, without stripping a trailing slash first.
     */
    public String getRootPartText() {
        return getRootPartFormatted(false);
    }

    public String getHashPath() {
        return getPathWith("#");
    }

    /**
     * Goes through toString and buildPath, so parts after a whitespace-only part are lost and a
     * rejected record gives "". Images are cut and the root is kept as its file name.
     */
    public String getPathWith(String separator) {
        return buildPath(toString(), false, true, separator);
    }

    public String getPathWith(boolean isLPD, boolean cutPics, String separator) {
        return buildPath(toString(), isLPD, cutPics, separator);
    }

    /**
     * Once non-empty, the cached value is returned as is, even after the parts change. If
     * computing it throws, the current cached value is returned, which may be "".
     */
    public String getCacheKey() {
        try {
            if (cacheKey.isEmpty()) {
                cacheKey = CacheKeys.toCacheKey(getRootPartFormatted(true));
            }
            return cacheKey;
        } catch (Exception e) {
            return cacheKey;
        }
    }

    public long getFileSize() {
        return fileSize;
    }

    public long getOffset() {
        return offset;
    }

    public int getRotation() {
        return rotation;
    }

    public String getNote() {
        try {
            return note.trim();
        } catch (Exception e) {
            return "";
        }
    }

    public boolean isBlank() {
        return blank;
    }

    public boolean isHiddenFlag() {
        return !directory;
    }

    public boolean isHidden() {
        return directory;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Indexes outside 0 to 24 are ignored. The list is padded with "" up to index + 2 entries, so
     * setPart(2, "x") on an empty list gives ["", "", "x", ""]. The blank flag is not touched.
     */
    public FileEntry setPart(int index, String value) {
        if (index < 0 || index >= 25) return this;

        try {
            for (int k = parts.size(); k <= index + 1; k++) {
                parts.add("");
            }

            parts.set(index, value);
        } catch (Exception e) {
        }

        return this;
    }

    /**
     * Unlike the text setters, the numeric state setters clear blank.
     */
    public FileEntry setModifiedTime(long value) {
        modifiedTime = value;
        blank = false;
        return this;
    }

    /**
     * Null or empty becomes 0. Text that does not parse throws before setModifiedTime runs, so
     * both the value and blank stay as they were.
     */
    public FileEntry setModifiedTimeText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "0" : value;
            setModifiedTime(Long.parseLong(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * If fromCode throws, textType keeps its current value.
     */
    public FileEntry setTextTypeCode(int code) {
        try {
            textType = TextEncoding.fromCode(code);
        } catch (Exception ignore) {
        }
        return this;
    }

    public FileEntry setTextType(TextEncoding encoding) {
        try {
            textType = encoding;
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Text that does not parse becomes code 0, unlike the other text setters, which keep the old
     * value.
     */
    public FileEntry setTextTypeText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "0" : value;

            int code = 0;
            try {
                code = Integer.parseInt(value);
            } catch (Exception ignore) {
            }

            setTextTypeCode(code);
        } catch (Exception ignore) {
        }
        return this;
    }

    public FileEntry setCreatedTime(long value) {
        createdTime = value;
        blank = false;
        return this;
    }

    /**
     * Does not reset blank or the cache key.
     */
    public void clearParts() {
        parts.clear();
    }

    public FileEntry setCreatedTimeText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "0" : value;
            setCreatedTime(Long.parseLong(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Copies the parts into this entry's own list. If source is null, the exception comes after
     * parts.clear(), so this entry is left with no parts and its other fields unchanged.
     */
    public FileEntry copyFrom(FileEntry source) {
        try {
            this.parts.clear();
            this.parts.addAll(source.parts);
            this.blank = source.blank;
            this.startPage = source.startPage;
            this.endPage = source.endPage;
            this.offset = source.offset;
            this.fileSize = source.fileSize;
            this.fileHash = source.fileHash;
            this.rotation = source.rotation;
            this.modifiedTime = source.modifiedTime;
            this.createdTime = source.createdTime;
            this.label = source.label;
            this.note = source.note;
            this.directory = source.directory;
            this.flagged = source.flagged;
            this.creator = source.creator;
            this.source = source.source;
            this.remarks = source.remarks;
            this.cacheKey = source.cacheKey;
            this.textType = source.textType;
        } catch (Exception e) {
        }

        return this;
    }

    /**
     * Null becomes "" and the value is trimmed; blank is not touched. The same holds for the other
     * text setters.
     */
    public FileEntry setSource(String value) {
        try {
            value = (value == null) ? "" : value;
            source = value.trim();
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Skips empty strings but keeps whitespace-only ones. A null list or null element stops the
     * copy, and the entries added so far remain.
     */
    public FileEntry setParts(List<String> partList) {
        try {
            parts.clear();
            for (int i = 0; i < partList.size(); i++) {
                if (!partList.get(i).isEmpty()) {
                    parts.add(partList.get(i));
                }
            }

        } catch (Exception e) {
        }

        return this;
    }

    /**
     * Compacts the parts, replaces the last one with value, or makes value the only part when
     * there are none. Returns false only if an exception occurs.
     */
    public boolean replaceLast(String value) {
        try {
            List<String> array = new ArrayList<>(getParts());

            try {
                for (int i = array.size() - 1; i >= 0; i--) {
                    if (array.get(i).isEmpty()) {
                        array.remove(i);
                    }
                }
            } catch (Exception ignore) {
            }

            if (array.size() > 0) {
                array.remove(array.size() - 1);
            }

            array.add(value);

            parts.clear();
            parts.addAll(array);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Counts raw entries including "" padding, so it can differ from getParts().size(); after
     * setPart(2, "x") on an empty entry it is 4.
     */
    public int partCount() {
        return parts.size();
    }

    public FileEntry setRemarks(String one) {
        try {
            one = (one == null) ? "" : one;
            remarks = one.trim();
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Pads the list like setPart, so even reading grows it. An index out of range gives "".
     */
    public String getPart(int index) {
        if (index < 0 || index >= 25) {
            return "";
        }

        try {
            for (int k = parts.size(); k <= index + 1; k++) {
                parts.add("");
            }

            return parts.get(index);
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Only the exact text "1" means directory; anything else, including null, clears it.
     */
    public FileEntry setDirectoryText(String value) {
        try {
            directory = (value != null && !value.isEmpty() && value.equals("1"));
        } catch (Exception ignore) {
        }
        return this;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public FileEntry setDirectory(boolean flag) {
        try {
            directory = flag;
        } catch (Exception ignore) {
        }
        return this;
    }

    /**
     * Round-trips through toString, so the key follows the serialized record, not the raw parts
     * list.
     */
    public String getKey() {
        return FileEntry.buildKey(this.toString());
    }

    public FileEntry setCreator(String value) {
        try {
            value = (value == null) ? "" : value;
            creator = value.trim();
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Only raises endPage, then lifts it to startPage if it is below. Example: endPage 4,
     * startPage 6, updateEndPage(2) leaves 4 and then lifts it to 6. Always clears blank.
     */
    public FileEntry updateEndPage(int newPage) {
        if (endPage < newPage) {
            endPage = newPage;
        }
        if (endPage < startPage) {
            endPage = startPage;
        }

        blank = false;

        return this;
    }

    public TextEncoding getTextType() {
        return textType;
    }

    /**
     * An empty field becomes -1, which can never lower endPage.
     */
    public FileEntry setEndPageText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "-1" : value;
            updateEndPage(Integer.parseInt(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    public String getPath() {
        return getRootPart();
    }

    /**
     * Pads the parts list as a side effect of getPart.
     */
    public String getRootPart() {
        return getPart(0);
    }

    public FileEntry setLabel(String s) {
        try {
            s = (s == null) ? "" : s;
            label = s.trim();
        } catch (Exception ignore) {
        }
        return this;
    }

    /**
     * Tab-joined with images cut and the root kept whole.
     */
    public String getTabbedParts() {
        return getTabbedPathWith(true);
    }

    public FileEntry setFlaggedText(String value) {
        try {
            flagged = (value != null && !value.isEmpty() && value.equals("1"));
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Unlike buildPath, the part directly inside a PDF, TIFF or EPUB is always dropped, and isLPD
     * keeps the root as its file name instead of removing it. cutPics adds only the trailing-image
     * and ZIP-image removals.
     */
    public String joinParts(String separator, boolean isLPD, boolean cutPics) {
        try {
            List<String> mParts = new ArrayList<>(getParts());

            try {
                for (int i = mParts.size() - 1; i >= 0; i--) {
                    if (mParts.get(i).isEmpty()) {
                        mParts.remove(i);
                    }
                }
            } catch (Exception ignore) {
            }

            if (mParts.size() >= 2) {
                try {
                    if (FileType.detectType(mParts.get(mParts.size() - 2)) == FileType.PDF || FileType.detectType(mParts.get(mParts.size() - 2)) == FileType.TIFF || FileType.detectType(mParts.get(mParts.size() - 2)) == FileType.EPUB) {
                        mParts.remove(mParts.size() - 1);
                    }
                } catch (Exception ignored) {
                }
            }

            if (cutPics) {

                if (mParts.size() >= 2) {
                    try {
                        if (FileType.detectType(mParts.get(mParts.size() - 1)) == FileType.IMAGE) {
                            mParts.remove(mParts.size() - 1);
                        }
                    } catch (Exception ignored) {
                    }
                }

                if (mParts.size() >= 2) {
                    try {
                        if (FileType.detectType(mParts.get(mParts.size() - 2)) == FileType.ZIP) {
                            if (FileType.detectType(mParts.get(mParts.size() - 1)) == FileType.IMAGE) {
                                mParts.remove(mParts.size() - 1);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

            }

            if (mParts.size() <= 0) return "";

            StringBuilder path = new StringBuilder(mParts.get(0));

            if (path.length() == 0) return path.toString();

            if (isLPD) {
                path = new StringBuilder(AppUtils.getFileName(path.toString()));
            }

            for (int i = 1; i < mParts.size(); i++) {
                if (mParts.get(i).isEmpty()) break;
                path.append(separator).append(mParts.get(i));
            }

            return path.toString();
        } catch (Exception e) {
        }

        return "";
    }

    public FileEntry setFlagged(boolean value) {
        try {
            flagged = value;
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Passes false as joinParts' isLPD and its own flag as cutPics.
     */
    public String getTabbedPathWith(boolean isLPD) {
        return getTabbedPath(false, isLPD);
    }

    /**
     * Raises endPage to the new start if it is lower; endPage is never lowered here.
     */
    public FileEntry setStartPage(int value) {

        startPage = value;

        if (endPage < startPage) {
            endPage = startPage;
        }

        blank = false;

        return this;
    }

    /**
     * With trim, a trailing slash is stripped before the file name is taken.
     */
    public String getRootPartFormatted(boolean trim) {
        try {
            String text = getPart(0);
            if (text == null) {
                text = "";
            }
            text = trim ? AppUtils.stripTrailingSlash(text) : text;
            return AppUtils.getFileName(text);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The first flag becomes joinParts' isLPD and the second becomes cutPics.
     */
    public String getTabbedPath(boolean isLastFolder, boolean isLPD) {
        return joinParts("\t", isLastFolder, isLPD);
    }

    /**
     * An empty field becomes -1, matching the field's default.
     */
    public FileEntry setStartPageText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "-1" : value;
            setStartPage(Integer.parseInt(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * Returns true only when the file exists, has a positive length and AppUtils.blankOf returns a
     * non-empty value. A positive size is stored even when no hash follows.
     */
    public boolean readFileInfo(String filename) {
        try {
            File tmp = new File(filename);
            if (!tmp.exists()) return false;

            long tmpLong = tmp.length();
            if (tmpLong > 0) {
                setFileSize(tmpLong);

                String tmpStr = AppUtils.blankOf(filename);

                if(!tmpStr.isEmpty()) {
                    setFileHash(tmpStr);
                    return true;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    public String getSource() {
        try {
            return source.trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Not a plain getter: for a non-directory whose hash is empty or lacks the "ezf_" prefix, it
     * recomputes the hash from the absolute root path and stores it through setFileHash, which
     * ignores an empty result.
     */
    public String getFileHash() {
        try {
            String hash = fileHash;

            if (!isDirectory() && (hash.isEmpty() || !hash.startsWith("ezf_"))) {
                setFileHash(AppUtils.blankOf(StoragePaths.toAbsolutePath(null, getRootPart())));
            }
        } catch (Exception ignore) {
        }

        return fileHash;
    }

    /**
     * Null or empty values are ignored and leave blank unchanged. A directory entry always ends with
     * an empty hash here, but setting directory later does not clear a hash already stored.
     */
    public FileEntry setFileHash(String value) {
        if(value != null && !value.isEmpty()) {
            fileHash = value;

            if(isDirectory()) {
                fileHash = "";
            }

            blank = false;
        }

        return this;
    }

    public String getLastPart() {
        return getLastPartFormatted(false);
    }

    /**
     * Values of zero or less are ignored, but blank is cleared anyway.
     */
    public FileEntry setFileSize(long value) {
        if(value > 0) {
            fileSize = value;
        }

        blank = false;

        return this;
    }

    /**
     * Uses the same rule as normalize, but on a copy, so the entry is unchanged. With trim, the
     * last part is converted to its cache-key form.
     */
    public String getLastPartFormatted(boolean trim) {
        try {
            List<String> mParts = new ArrayList<>(getParts());

            try {
                for (int i = mParts.size() - 1; i >= 0; i--) {
                    if (mParts.get(i).isEmpty()) {
                        mParts.remove(i);
                    } else if (i > 0) {
                        FileType tmpType = FileType.detectType(mParts.get(i - 1));
                        if (tmpType == FileType.TIFF || tmpType == FileType.PDF) {
                            mParts.remove(i);
                        }
                    }
                }
            } catch (Exception ignore) {
            }

            if (mParts.size() <= 0) return "";
            String lastPart = mParts.get(mParts.size() - 1);
            lastPart = (lastPart == null || lastPart.isEmpty() || !trim) ? lastPart : CacheKeys.toCacheKey(lastPart);
            return lastPart;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Null or empty text becomes 0, which setFileSize ignores.
     */
    public FileEntry setFileSizeText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "0" : value;
            setFileSize(Long.parseLong(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    public String getRemarks() {
        try {
            if (remarks == null) {
                remarks = "";
            }

            return remarks.trim();
        } catch (Exception ignore) {
        }

        return "";
    }

    public FileEntry setOffset(long value) {
        offset = value;
        blank = false;
        return this;
    }

    /**
     * The serialized record, or "" if serializing throws.
     */
    @Override
    public String toString() {
        try {
            return serialize(this);
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Removes the root from a copy's live list. The next part becomes the first, reduced to its
     * file name, and is joined to the rest with "/" without cutting images. A part inside a PDF,
     * TIFF or EPUB is still dropped.
     */
    public String getParentPath() {
        FileEntry tmpEntry = new FileEntry();
        tmpEntry.copyFrom(this);

        if (tmpEntry.getParts().size() > 0) {
            tmpEntry.getParts().remove(0);
        }

        return tmpEntry.joinParts("/", true,false);
    }

    public FileEntry setOffsetText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "0" : value;
            setOffset(Long.parseLong(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    /**
     * Removes "" entries from the live list and returns that same list, so callers can change the
     * entry through it.
     */
    public List<String> getParts() {
        try {
            for (int i = parts.size() - 1; i >= 0; i--) {
                if (parts.get(i).isEmpty()) {
                    parts.remove(i);
                }
            }
        } catch (Exception ignore) {
        }

        return parts;
    }

    /**
     * Any negative value is stored as -1; for example -90 becomes -1.
     */
    public FileEntry setRotation(int val) {
        if(val < 0) val = -1;
        rotation = val;
        blank = false;
        return this;
    }

    public String getCreator() {
        try {
            return creator.trim();
        } catch (Exception ignore) {
        }

        return "";
    }

    /**
     * An empty field becomes -1.
     */
    public FileEntry setRotationText(String value) {
        try {
            value = (value == null || value.isEmpty()) ? "-1" : value;
            setRotation(Integer.parseInt(value));
        } catch (Exception ignore) {
        }

        return this;
    }

    public int getEndPage() {
        return endPage;
    }

    public FileEntry setNote(String s) {
        try {
            s = (s == null) ? "" : s;
            note = s.trim();
        } catch (Exception ignore) {
        }

        return this;
    }

    public int getStartPage() {
        return startPage;
    }

    public String getLabel() {
        try {
            return label.trim();
        } catch (Exception ignore) {
        }

        return "";
    }

    /**
     * The parse result is discarded; on failure the entry is left blank, possibly with no parts.
     */
    public void loadFrom(String rawData) {
        try {
            parseInto(this, rawData);
        } catch (Exception e) {
        }
    }

    /**
     * Changes this entry in place, as normalize does.
     */
    public FileEntry normalizeSelf() {
        return normalize(this);
    }

}
