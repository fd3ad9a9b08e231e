package com.alvario.easyview.ezview;
import android.graphics.RectF;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import app.catalog.CharBuffer;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.ValueHolder;
import app.charset.TextEncoding;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PanelSwitcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends TextViewBase {

    private static final FileType DEFAULT_TYPE = FileType.TEXT;
    public final CharBuffer textBuffer = new CharBuffer();
    private final RectF bounds = new RectF();
    private final List<Integer> lineStarts = new ArrayList<>();
    private final ViewerSettings lineBuffer = new ViewerSettings();
    private final List<Annotation> annotations = new ArrayList<>();
    public int currentIndex = -1;
    public String filePath = "";
    public boolean autoRefresh = false;
    public TextEncoding encodeType;
    public TextEncoding encodeType2 = encodeType = TextEncoding.ttAuto;
    public int cursor = 0;
    public int currentPage = 0;
    public int anchorRow = -1;
    protected int lineOffset = 0;
    private BlockInfo blockInfo = null;
    private String rubyOpen = "《";
    private String rubyClose = "》";
    private int columnCount2 = 0;
    private int layoutLock = 0;
    private int backgroundColor = 0;
    private int blockStart = 0;
    private int imageHeight = 0;
    private int columnCount = 0;
    private boolean vertical = false;
    private WritingMode alignType = alignType2 = WritingMode.AUTO;
    private float cachedOffset = 0.0f;
    private float charSpacing = 0.0f;
    private int ttsBegin = -1;
    private int ttsEnd = -1;
    private boolean isScrollable = true;
    private boolean hasLayoutDone = false;
    private boolean autoScrollRunning = false;
    private volatile boolean loading2 = false;
    private static int maxCharCount = 200;
    private TextView textView = null;
    private int extraSpacing = 0;

    @Override
    public void shareFile() {
        super.shareFile();
        textBuffer.reset();
    }

    public BlockInfo computePageRange(int page) {

        boolean sl = getTrimLeft();
        boolean sr = getTrimRight();

        // Indent mode always trims both sides, whatever the trim settings say.
        if (getIndent()) {
            sl = true;
            sr = true;
        }
        return computeRange(page, true, sl, sr);
    }

    /**
     * A [start, end) range into textBuffer.chars.
     */
    private static class BlockInfo {
        int start = 0;
        int end = 0;
        SpanKind kind = SpanKind.COLOR;

        BlockInfo() {
        }

        ;

        BlockInfo(int start, int end) {
            this.start = start;
            this.end = end;
        }

        ;

    }

    ;

    public String pageText(int page, boolean lt, boolean rt) {
        return extractText(computeRange(page, false, lt, rt));
    }

    /**
     * Returns false at once while a load is running. On any failure, including out of memory,
     * textBuffer and lineStarts may already hold the new data.
     */
    public synchronized boolean loadText2(CharBuffer ds, List<Integer> ls, String path, int page) {
        if (isLoading())
            return false;

        // The cursor is saved before the swap and written back after it, so the reader stays on
        // the same position.
        int curPage = cursor;
        try {

            ds.copyTo(textBuffer);

            lineStarts.clear();
            lineStarts.addAll(ls);

            cursor = curPage;
            anchorRow = cursor;
            currentIndex = getPixelOffset(getPageOf(cursor));

            FileEntry fe = ImageStorage.getHistory().getCurrentEntry(getContext());
            if (fe != null && !fe.isBlank()) {
                File f = new File(fe.getRootPart());
                if (f.exists()) {
                    fe.setCreatedTime(f.lastModified());
                }
                fe.setStartPage(cursor).updateEndPage(columnCount2).setOffset(textBuffer.getLength()).setModifiedTime(System.currentTimeMillis()).setTextType(getEncodeType());
                AppSettings.saveFileEntry(getRootActivity(), fe);

                setFileName(fe.toString());
                setFileNameOld(getFileName());

            }
            AppSettings.lastOpenedFile = getFileName();
            AppSettings.currentFile = getFileName();
            AppSettings.addRecentFile(this.getContext(), getFileName(), true, true);
            AppSettings.setLastFile(getFileName());
            // The stored page index always restarts at 0 after a load.
            ImageStorage.getSettings().setPageIndex(0);

            PanelSwitcher.resetPages();
        } catch (OutOfMemoryError e) {
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            // ds is reset only when the held value is nonzero; otherwise the caller keeps its
            // contents.
            if (ValueHolder.getValue() != 0)
                ds.reset();
        }
        return true;
    }

    public BlockInfo computeRange(int p, boolean px, boolean sl, boolean sr) {

        BlockInfo ta = null;
        try {
            if (px) {
                // Cleared first so a null return leaves no spacing from an earlier page.
                cachedOffset = 0;
                charSpacing = 0;
            }


            if (lineStarts == null) return null;
            if (textBuffer == null) return null;
            if (p < 0 || p >= getCount() || getCount() <= 0) return null;

            int curPosition = getIndentWidth(p);

            int nextPosition = textBuffer.getLength();
            if (p < getCount() - 1)
                nextPosition = getIndentWidth(p + 1);

            if (isRubyEnabled()) {
                // 페이지의 시작인 curPosition과 끝인 nextPosition이 <ruby><rt> 안에 포함되었을 경우, <ruby><rt> 바깥쪽 범위까지 확대

                for (int i = curPosition; i >= 0 && i >= curPosition - 7; i--) {
                    // Ruby markers are 7 chars wide, so looking back up to 7 chars finds a marker
                    // that the page start cuts into; the start moves back to the marker's first
                    // char.
                    if (HtmlToText.getMarkerType(textBuffer.chars, i) == InlineTokenType.RUBY) {
                        curPosition = i;
                        break;
                    }
                }
                for (int i = nextPosition; i >= 0 && i >= nextPosition - 7; i--) {
                    if (HtmlToText.getMarkerType(textBuffer.chars, i) == InlineTokenType.RUBY) {
                        // Moves the page end past the whole 7-char marker so a marker split by the
                        // page end stays on this page.
                        nextPosition = i + 7;
                        break;
                    }
                }
            }
            if (curPosition >= nextPosition) return null;
            // True when the page ends on a newline before the end of the buffer; such a last
            // paragraph line is not stretched to full width.
            boolean endReached = nextPosition > 0
                    && nextPosition < textBuffer.getLength()
                    && textBuffer.chars[nextPosition - 1] == '\n';

            float cw2 = 0.0f;
            if (getIndent()) {
                boolean addIndent = false;
                if (p != 0) {
                    int limitPosition = curPosition - 1;

                    // Indent applies on page 0, after a newline, or when a ruby marker starting
                    // right after a newline sits just before the page start.
                    if (limitPosition >= 0
                            && (curPosition - 1) > (limitPosition - 7))
                        if (textBuffer.chars[curPosition - 1] == '\n'
                                || (HtmlToText.getMarkerType(textBuffer.chars, limitPosition - 7 + 1) == InlineTokenType.RUBY
                                && limitPosition - 7 >= 0
                                && textBuffer.chars[limitPosition - 7] == '\n'))
                            addIndent = true;
                } else {
                    addIndent = true;
                }
                // The indent width is counted in cw2, so the justification below treats it as used
                // space.
                if (addIndent)
                    cw2 = getIndentSize();
            }

            int charCount = nextPosition - curPosition;
            // Trailing blanks are dropped only from the count; if everything is blank, both loops
            // push charCount to 0 or below and the range is null.
            if (sr) {
                for (int i = nextPosition - 1; i >= curPosition && isBlankChar(textBuffer.chars[i], true); i--, charCount--) {

                }
            }

            if (sl) {
                for (int i = curPosition; i < nextPosition; i++, curPosition++, charCount--)
                    if (!isBlankChar(textBuffer.chars[i], true)) break;
            }
            if (charCount <= 0) return null;
            int endPosition = curPosition + charCount;
            if (endPosition > nextPosition) return null;


            // Justification runs only for the screen pass, with right trim, on a line that does
            // not end a paragraph and is not the last page.
            if (px && sr && !endReached && p < getCount() - 1) {
                // arrange line
                cachedOffset = 0;
                charSpacing = 0;
                int spaceCount = 0;
                for (int i = curPosition; i < endPosition; ) {
                    if (HtmlToText.getMarkerType(textBuffer.chars, i) != InlineTokenType.NONE) {
                        // 마커 구간은 폭 계산에서 제외한다.
                        i += 7;
                        continue;
                    } else
                        cw2 += getCharWidth(textBuffer.chars[i++]);
                    if (textBuffer.chars[i - 1] == ' ')
                        spaceCount++;
                }
                // Spaces weigh 4 units and other chars 1. Example: 10 chars with 2 spaces give 8 +
                // 8 = 16 units; 32 px left over makes charSpacing 2 and each space 8
                // (cachedOffset).
                int spacingCharCount = charCount - spaceCount + spaceCount * 4;
                if (vertical) {
                    if (spacingCharCount > 0)
                        charSpacing = (viewMaxHeight - cw2) / spacingCharCount;
                } else {
                    if (spacingCharCount > 0)
                        charSpacing = (viewMaxWidth - cw2) / spacingCharCount;
                }
                cachedOffset = charSpacing * 4;
            }
            // start is inclusive and end exclusive; both are clamped into the buffer so
            // extractText can take end - start as the length.
            ta = new BlockInfo();
            ta.start = curPosition;
            ta.end = endPosition;

            if (ta.start >= textBuffer.getLength())
                ta.start = textBuffer.getLength() - 1;
            if (ta.start < 0) ta.start = 0;
            if (ta.end < ta.start) ta.end = ta.start;
            if (ta.end > textBuffer.getLength()) ta.end = textBuffer.getLength();
            if (ta.end < 0) ta.end = 0;
        } catch (Exception e) {
            ta = null;
        }
        return ta;
    }

    public void openFileIfExists(String path, int startPage) {
        try {
            FileEntry fe = FileEntry.parse(path);
            if (fe == null) return;
            // When the file is missing, the entry keeps the requested start page and goes into
            // pendingFile for the root handler to act on.
            if (!new File(fe.getRootPart()).exists()) {
                fe.setStartPage(startPage);
                AppSettings.pendingFile = fe.toString();
                sendRootMessage(2021);
            } else {
                openFileAtPage(path, startPage);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the text for speech and highlights it. Returns "" on any exception and when the start
     * is out of range.
     */
    public String buildPageText(int startCursor2) {
        CharBuffer cb = new CharBuffer();
        String text2 = "";

        try {
            removeTtsBlock(false);
            try {
                // maxCharCount is static and shared by all instances. It only ever shrinks, and
                // only to an engine limit above 100.
                if (Build.VERSION.SDK_INT >= 18) {
                    int x = TextToSpeech.getMaxSpeechInputLength();
                    if (x > 100 && maxCharCount > x)
                        maxCharCount = x;
                }
            } catch (Exception e) {
            }
            boolean isSpecation = false;
            boolean isHanja = false;
            HanjaMode hanja = AppSettings.getHanjaMode();
            if (hanja == HanjaMode.SPEC) {
                isSpecation = true;
                isHanja = false;
            } else if (hanja == HanjaMode.HANJA) {
                isSpecation = false;
                isHanja = true;
            } else if (hanja == HanjaMode.SPEC_HANJA) {
                isSpecation = true;
                isHanja = true;
            } else {
                isSpecation = false;
                isHanja = false;
            }
            isScrollable = true;
            ttsEnd = -1;
            int start = 0;
            int end = 0;
            if (lineStarts == null) return cb.toString();
            if (textBuffer == null) return cb.toString();
            start = startCursor2 >= 0 ? startCursor2 : getLineStart(currentPage);

            if (start < 0 || start >= textBuffer.getLength())
                return cb.toString();
            ttsBegin = start;
            try {
                // Leading blanks are skipped so speech and highlight start at visible text.
                start = HtmlToText.skipLeadingSpace(textBuffer.chars, start, textBuffer.getLength() - start);
            } catch (Exception e) {
            }
            // The first guess ends at the start of the line after the one holding start, or at the
            // buffer end.
            int nextPosition = getPageOf(start) + 1;
            if (nextPosition >= getCount()) end = textBuffer.getLength();
            else end = getLineStart(nextPosition);

            ttsBegin = start;


            ttsEnd = end;
            countVisibleChars(textBuffer, start, end);


            ttsBegin = start;
            ttsEnd = end;
            String t = textBuffer.substring(start, end - start);
            boolean newline = t.endsWith("\n");
            t = t.trim();
            // When the text neither ends a line nor ends with '.' or ',', the range grows to the
            // next newline, ". " or ", ".
            if (!newline && !(t.endsWith(".") || t.endsWith(","))) {
                // extend the range to the next sentence break
                int i = end;
                while (i < textBuffer.getLength() && i >= 0) {
                    if (HtmlToText.getMarkerType(textBuffer.chars, i) != InlineTokenType.NONE) {
                        i += 7;
                        continue;
                    }
                    int next = i + 1;
                    if (textBuffer.chars[i] == '\n'
                            || textBuffer.chars[i] == '\r') {
                        i = next;
                        break;
                    }
                    if (i < textBuffer.getLength() - 1
                            && ((textBuffer.chars[i] == '.' && textBuffer.chars[next] == ' ')
                            || (textBuffer.chars[i] == ',' && textBuffer.chars[next] == ' '))) {
                        i = next;
                        break;
                    }
                    // Once 1.2 × maxCharCount visible chars are reached (240 for 200), any period,
                    // separator, space or ideographic space also ends the range.
                    if (countVisibleChars(textBuffer, start, next) >= (int) (maxCharCount * 1.2F)
                            && (textBuffer.chars[i] == '.' || isSeparatorBetween(textBuffer, i) || textBuffer.chars[i] == ' ' || textBuffer.chars[i] == '　')) {
                        i = next;
                        break;
                    }
                    i = next;
                }
                end = i;
                ttsEnd = end;
            }
            cb.setRange(textBuffer.chars, ttsBegin, ttsEnd - ttsBegin);

            arrangeText(cb, isSpecation, isHanja);

            ttsEnd = end;
            if (end < 0) {
                ttsEnd = textBuffer.getLength();
                return cb.toString();
            }
            if (cb.size() <= 0)
                return cb.toString();
            // The range is highlighted without scrolling the view to it.
            isScrollable = false;
            setRange(ttsBegin, ttsEnd, false);
            text2 = new String(cb.chars, 0, cb.getLength());

            isScrollable = false;
        } catch (Exception e) {
        }
        return text2;
    }

    public void openFile2(String path) {
        openFileMode(false, path);
    }

    public void openFileMode(boolean mode, String path) {


        FileEntry fe = FileEntry.parse(path);
        if (fe == null) return;
        openFileWith(mode, fe.toString(), fe.getStartPage());
    }

    public int getLineStart(int pg) {
        try {
            if (lineStarts == null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (getCount() <= 0) return 0;
            if (pg < 0) pg = currentPage;
            // Out-of-range pages are clamped to the last page, and a negative page means the
            // current one.
            if (pg >= getCount()) pg = getCount() - 1;
            if (pg < 0 || pg >= getCount() || getCount() <= 0 || pg > lineStarts.size() - 1)
                pg = 0;
            return getIndentWidth(pg);
        } catch (Exception e) {
            return 0;
        }
    }

    public void openFileWith(boolean mode, String path, int startPage) {
        try {

            FileEntry fe = FileEntry.parse(path);
            if (fe == null) return;
            File f = new File(fe.getRootPart());
            if (!f.exists()) {
                fe.setStartPage(startPage);
                AppSettings.pendingFile = fe.toString();
                sendRootMessage(2021);
                return;
            }
            if (mode)
                openFileAtPage(path, startPage);
            else
                loadText(path, startPage);
        } catch (Exception e) {
        }
    }

    /**
     * Looks back at most 50 chars for a newline, ',' or '.' and returns the index after it.
     * Example: start 100 with '.' at 95 gives 96. With no match, start comes back unchanged.
     */
    public int snapToBreak(int start) {

        try {
            if (lineStarts == null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (getCount() <= 0) return 0;
            // A negative start means the start of the current row.
            if (start < 0) start = getLineStart(getRow());
            if (start >= 0 && start < textBuffer.getLength()) {
                int j = 0;
                for (int i = start; i >= 0 && j < 50; --i, j++) {
                    if (textBuffer.chars[i] == '\n'
                            || textBuffer.chars[i] == ','
                            || textBuffer.chars[i] == '.') {
                        start = i + 1;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            start = 0;
        }
        return start;
    }

    /**
     * Returns minus the overshoot past a whole line: offset 130 with text height 40 gives -10. The
     * width is used instead when vertical.
     */
    public int alignOffset(int offset) {
        int couts = 0;

        couts = offset % (int) getTextHeight();
        if (vertical)
            couts = offset % (int) getTextWidth();

        return -couts;
    }

    public boolean refresh(boolean toast, boolean keepSelected) {

        // Guards against reentry; finally always clears the flag, including on the layoutLock
        // return.
        if (hasLayoutDone) return false;
        try {
            hasLayoutDone = true;
            // While beginLayout calls have raised layoutLock, the refresh is skipped and false is
            // returned.
            if (layoutLock != 0) return false;

            if (anchorRow >= 0) {
                // Image mode uses 8 items per page. Example: anchorRow 19 gives page 2 and cursor
                // 16, or 19 when keepSelected.
                if (isImageMode()) {
                    currentPage = anchorRow / 8;
                    cursor = anchorRow;
                    if (!keepSelected)
                        cursor = currentPage * 8;
                    currentIndex = getPixelOffset(getPageOf(cursor)) + 0;
                    // The anchor is used once and then cleared.
                    anchorRow = -1;

                } else {
                    int page = locatePage(anchorRow, true, false);
                    cursor = getLineStart(page);
                    currentIndex = getPixelOffset(page) + 0;
                    anchorRow = -1;
                    selectPage(page, false);
                }
            }

            clearBlocks();

            applyColors(keepSelected);
            anchorRow = -1;

            invalidate();

            if (toast && isAvailable())
                sendRootMessageDelayed(2500, 0L);

        } catch (Exception ex) {
            return false;
        } finally {
            hasLayoutDone = false;
        }
        return true;
    }

    public int pageForPosition(int position) {
        // Inverse of getPixelOffset: a pixel offset divided by the page width.
        int res = position / (int) getTextWidth();
        return res;
    }

    public int getPageOf(int cursor) {
        return locatePage(cursor, false, false);
    }

    @Override
    protected void zoomOut(float amount) {
        try {
            if (isImageMode()) return;
            // Any amount below 1 shrinks; otherwise the step is +0.5.
            int i = amount < 1.0f ? -1 : 1;
            float oldsize = getFontSize();

            setFontSize(getFontSize() + i * 0.5f);
            // Settings are saved and the root notified only if the size really changed.
            if (getFontSize() != oldsize) {
                AppSettings.saveFontSize(getFontSize());
                AppSettings.saveSettings(getRootActivity());
                sendRootMessage(2508);
            }
        } catch (Exception e) {
        }
    }

    public void reloadSettings(boolean showToast) {
        boolean legacyMode = AppSettings.isLegacyMode();
        applyDisplayMode(legacyMode, showToast);
    }

    /**
     * Returns the last line whose start is at or before p, or 0 when p is before every line.
     */
    public int locatePage(int p, boolean clamp, boolean align) {
        try {
            if (lineStarts == null) return 0;
            if (textBuffer.isEmpty()) return 0;
            if (p < 0) return 0;
            if (align) p = snapToBreak(p);
            int s = lineStarts.size() - 1;

            for (; s >= 0; --s) {
                if (p >= getIndentWidth(s))
                    break;
            }
            if (s >= lineStarts.size())
                s = lineStarts.size() - 1;
            if (s < 0) s = 0;

            if (clamp) {
                // Page count is lines rounded up by getPageLine, unless getPageMax is above 1.
                // Example: 23 lines at 10 per page give 3 pages.
                int n = (lineStarts.size() + getPageLine() - 1) / getPageLine();
                if (n < 1) n = 1;
                if (getPageMax() > 1)
                    n = getPageMax();

                int pidx = (int) (s / getPageLine());
                if (pidx >= n) pidx = n - 1;
                if (pidx < 0) pidx = 0;

                // Only on the last page is s moved to that page's first line. Example: s 22 gives
                // 20.
                if (pidx >= n - 1)
                    s = pidx * getPageLine();


            }
            return s;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    protected void zoomIn(float amount) {
        try {
            if (isImageMode()) return;
            int i = amount < 1.0f ? -1 : 1;
            int workerCount = getLineSpace();
            // Line spacing steps by 10, down when amount is below 1.
            setLineSpace(getLineSpace() + i * 10);

            if (getLineSpace() != workerCount) {
                AppSettings.saveLineSpace(getLineSpace());
                AppSettings.saveSettings(getRootActivity());
                sendRootMessage(2509);
            }
        } catch (Exception e) {
        }
    }

    public void beginLayout() {
        layoutLock++;

        // Remembers the position by its nearest earlier break so refresh can restore it after the
        // layout changes.
        this.anchorRow = snapToBreak(-1);
    }

    public int getPixelOffset(int page) {
        int result = 0;

        if (page >= getCount()) page = getCount() - 1;
        if (page < 0) page = 0;
        result = (int) (page * getTextWidth());
        if (result < 0) result = 0;
        return result;
    }

    public void updateBookmark() {
        try {
            if (AppSettings.addBookmark(this, getLineStart(getRow())))
                sendRootMessage(2501);
        } catch (Exception e) {
        }
    }


    public void beginLayoutIfReady() {
        this.layoutLock++;

        // With an empty buffer the earlier anchor is left as it was.
        if (!textBuffer.isEmpty())
            this.anchorRow = snapToBreak(-1);
    }

    public boolean scrollBy(int move) {
        if (move == 0) return false;
        try {

            // Returns false when already at the edge in the move direction, so callers can tell a
            // scroll did nothing.
            if (move < 0) {
                if (currentIndex <= 0) return false;
            } else {
                if (currentIndex >= lineOffset) return false;

            }
            currentIndex += move;
            // currentIndex always stays within 0..lineOffset.
            if (currentIndex > lineOffset)
                currentIndex = lineOffset;
            if (currentIndex < 0) currentIndex = 0;

            int oldpage = currentPage;
            currentPage = pageForPosition(currentIndex);
            drawCacheRows();
            postInvalidate();
            if (getRootHandler() != null) {
                // The root is told only when the scroll crossed into another page.
                if (currentPage != oldpage && isAvailable())
                    sendRootMessage(2501);
            }
            return true;

        } catch (Exception e) {
        }
        return false;
    }

    public String extractText(BlockInfo b) {
        String ret = "";
        // A null or empty range gives "".
        if (b == null) return ret;
        int len = b.end - b.start;
        if (len > 0) {
            try {
                ret = new String(textBuffer.chars, b.start, len);
            } catch (Exception e) {
            }
        }
        return ret;
    }

}
