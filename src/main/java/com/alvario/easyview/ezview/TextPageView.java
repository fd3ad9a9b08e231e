/*
 * Renders the first page of a book's text into a bitmap and saves it as a page image. prepareFile
 * returns an image already on disk; otherwise loadFile opens the book through BookNavigator, takes
 * its first page, and either fills text (converting HTML) or records an image path. For text,
 * drawPage runs layoutLines, which measures characters with the view's Paint and records line
 * starts in lineStarts, then draws each line from getPageText onto pageBitmap. setViewSize must
 * come before drawing, and each layout pass rebuilds the shared metrics, lineStarts and canvas.
 * Exceptions are swallowed, so a failure gives an empty result or a partial page.
 */
package com.alvario.easyview.ezview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.CharBuffer;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.image.ThumbnailUtils;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class TextPageView extends androidx.appcompat.widget.AppCompatTextView {

    /**
     * Characters of the loaded page; they may contain inline markers, which layout skips and
     * drawing strips.
     */
    public final CharBuffer text = new CharBuffer();
    private final char[] charBuffer = new char[1];
    /**
     * Each entry is an index into text where a laid-out line begins; layout always puts 0 first,
     * and a '\n' begins its line at the newline's own offset.
     */
    private final List<Integer> lineStarts = new ArrayList<>(); // line start offsets

    /**
     * Holds offsetX (line spacing as a percent of character width), offsetY (extra indent
     * percent), wordType, fullScreen (indent on or off) and columns (indent steps).
     */
    private final ViewerSettings options = new ViewerSettings();
    protected int backColor = Color.WHITE;
    protected int textColor = Color.BLACK;
    protected int viewWidth = 0, viewHeight = 0;
    protected int textAreaWidth = 0, textAreaHeight = 0;
    /**
     * Recreated over pageBitmap on every layout pass; null until the first pass runs.
     */
    private android.graphics.Canvas canvas = null;
    private float fontSize = 6.0f;
    private final boolean reserved = false;
    private int marginWidth = 50, marginTop = 50, marginBottom = 50;
    private int textX = 0, textY = 0, lineSpacing = 0;
    private final int reserved2 = 0;
    private int lineHeight = 0;
    private float charWidth = 0.0f, ascent = 0;
    private int linesPerPage = 0;
    private final int reserved3 = 0, reserved4 = 1;
    /**
     * Kept between passes and reallocated only when the view size changes.
     */
    private Bitmap pageBitmap = null;
    private String fileName = "", tempFile = "";
    private FileType fileType = FileType.NONE;
    /**
     * True only when the last prepareFile call saved or generated a page image.
     */
    private boolean rendered = false;
    /**
     * offsetX 60 makes line spacing 60% of the measured character width; setTextSize(25) ends up
     * as 35 because the override adds 10.
     */
    public TextPageView(Context ctx) {
        super(ctx);
        getOption().offsetX = 60;
        setTextSize(25.0f);
        setTypeface(Typeface.DEFAULT);
    }

    /**
     * Height is three halves of the width with integer division: width 601 gives 300 * 3 = 900.
     */
    public TextPageView(Context ctx, int viewWidth) {
        this(ctx);
        setViewSize(viewWidth, viewWidth / 2 * 3);
    }

    /**
     * Only a–z, A–Z, CR and LF count, so digits and punctuation end an English word.
     */
    boolean isAsciiWordChar(char c) {
        if (c >= 'a' && c <= 'z') return true;
        if (c >= 'A' && c <= 'Z') return true;
        if (c == '\r' || c == '\n') return true;
        return false;
    }

    /**
     * Characters in the two listed ranges never count; other chars up to 0xFF count only if they
     * are ASCII letters or CR/LF; every other char above 0xFF counts, so Hangul syllables
     * (U+AC00–U+D7A3) join words just as English letters do.
     */
    boolean isWordChar(char c) {
        if (c >= 0x18F3 && c <= 0x2D7F) return false;
        if (c >= 0xFA70 && c <= 0xFF65) return false;
        if (isAsciiWordChar(c)) return true;
        if (c <= 0xFF) return c == '\r' || c == '\n';
        return true;
    }

    /**
     * Space, tab and the ideographic space U+3000 are blanks; CR and LF count as blanks only when
     * newLine is true.
     */
    private boolean isSpace(char c, boolean newLine) {
        if (c == ' ' || c == '\t' || c == '　') return true;
        if (newLine && (c == '\r' || c == '\n')) return true;
        return false;
    }

    /**
     * Prepares canvas and metrics, then fills lineStarts for at most linesPerPage + 3 lines from
     * the start of text; drawPage relies on every field set here.
     */
    private void layoutLines() {
        try {
            if (pageBitmap == null || pageBitmap.getWidth() != viewWidth || pageBitmap.getHeight() != viewHeight) {
                pageBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }
            canvas = new android.graphics.Canvas(pageBitmap);
            canvas.drawColor(backColor);
            getPaint().setColor(textColor);

            // Called for its side effects only: it sets charWidth, ascent, lineSpacing and
            // lineHeight, which are used below.
            getLineHeight();
            // Example: a width of 600 with margins of 50 and no padding leaves 500 px for text.
            textAreaWidth = viewWidth - getMarginWidth() * 2 - getPaddingLeft() - getPaddingRight();
            textAreaHeight = viewHeight - getMarginTop() - getMarginBottom() - getPaddingTop() - getPaddingBottom();

            textX = getMarginWidth() + getPaddingLeft();
            // The first baseline sits one ascent below the top margin, so the first line's glyphs
            // stay inside the text area.
            textY = getMarginTop() + (int) Math.abs(ascent) + getPaddingTop();
            // Example: 800 px of height with lineHeight 64 gives 12 lines; a lineHeight of 0
            // throws here, and the catch ends the pass before lineStarts is rebuilt.
            linesPerPage = textAreaHeight / lineHeight;

            lineStarts.clear();
            text.size();
            lineStarts.add(0);
            int pos = 0;
            // Counts how often a wrap lands on the same offset in a row; after about ten repeats
            // the pass gives up instead of looping.
            int startPos = -1, count = -1;
            // the first line starts with a small offset so that leading indent spaces can be recognized
            float linePt = 2;
            float linePx = linePt + 0.0f;
            float availableWidth = textAreaWidth > 1 ? textAreaWidth : 1.0f;
            // Stops at the end of text, on a negative offset returned by a wrap, or once a few
            // lines past one page are recorded.
            while (pos < text.size() && pos >= 0 && lineStarts.size() < (linesPerPage + 3)) {
                // Inline markers take no width: ruby and comment markers skip 7 chars, image
                // markers skip 8.
                InlineTokenType marker = HtmlToText.getMarkerType(text.chars, pos);
                if (marker == InlineTokenType.RUBY) {
                    pos += 7;
                    continue;
                } else if (marker == InlineTokenType.IMG) {
                    pos += 8;
                    continue;
                } else if (marker == InlineTokenType.CMT_BEG || marker == InlineTokenType.CMT_END) {
                    pos += 7;
                    continue;
                }
                if (getIndent() && linePx == linePt) {
                    if (isSpace(text.chars[pos], false)) {
                        pos += 1;
                        continue;
                    }
                }
                float charPx;
                // A '\n' starts a new line at its own offset, so that line's text begins with the
                // newline; a '\r' stays in place but is measured as zero width.
                if (text.chars[pos] == '\r' || text.chars[pos] == '\n') {
                    if (text.chars[pos] == '\n') {
                        lineStarts.add(pos);
                        pos++;
                        linePx = 0.0f;
                        continue;
                    }
                    charPx = 0.0f;
                } else {
                    // Width is measured one char at a time, so the pairing of neighboring glyphs
                    // is not taken into account.
                    charPx = getPaint().measureText(text.chars, pos, 1) * 1.0f;
                }
                linePx += charPx;
                // The char at pos has pushed the line past the text width, so a new line start is
                // chosen from pos - 1.
                if (linePx > availableWidth) {
                    if (isRubyWrap()) {
                        int rubyPos = pos;
                        int maxBackward = 7;
                        for (int i = pos; i >= 0 && i >= rubyPos - maxBackward - 1; i--) {
                            if (HtmlToText.getMarkerType(text.chars, i) == InlineTokenType.RUBY) {
                                pos = i;
                                break;
                            }
                        }
                    }
                    // 단어 유지: 단어 중간에서 자를 경우는 단어 시작 위치를 계산한다
                    pos = adjustWrapPosition(pos - 1);
                    if (startPos == pos) {
                        if (++count > 10) return;
                    } else {
                        startPos = pos;
                        count = 1;
                    }
                    // Scanning resumes from the new start, so the chars from there are measured
                    // again on the fresh line.
                    lineStarts.add(pos);
                    linePx = 0.0f;
                    continue;
                }
                pos++;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Lays out the lines again, then draws linesPerPage lines with baselines lineHeight apart;
     * indexes past lineStarts give empty strings, so a short text leaves the lower part of the
     * page blank.
     */
    private void drawPage(Context ctx) {
        try {
            layoutLines();
            canvas.drawColor(backColor);
            getPaint().setColor(textColor);
            for (int i = 0; i < linesPerPage; i++) {
                // If one line fails, only that line is skipped and the rest are still drawn.
                try {
                    // Markers are removed before drawing so their characters do not show.
                    String line = HtmlToText.stripMarkers(getPageText(i));
                    int y = textY + lineHeight * i;
                    canvas.drawText(line, textX, y, getPaint());
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns offsetY percent of value: a value of 20 with offsetY 50 gives 10.
     */
    private float percentOf(float value) {
        return value == 0.0f ? 0.0f : (value * getOption().offsetY / 100.0f);
    }

    public boolean isRendered() {
        return rendered;
    }

    public void setViewSize(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    /**
     * Clears text and lineStarts first, so a null source or a limit of zero leaves an empty
     * buffer; a negative limit means the whole source, and a limit past its end is clamped to its
     * size.
     */
    public void replaceTextBuffer(CharBuffer source, int limitChars) {
        text.clear();
        lineStarts.clear();
        if (source == null) return;
        if (limitChars < 0) limitChars = source.size();
        if (limitChars > source.size()) limitChars = source.size();
        if (limitChars == 0) return;
        text.setCharsLen(source.chars, limitChars);
    }

    public void replaceTextChars(char[] chars, int charCount) {
        appendText(chars, 0, charCount);
    }

    public void appendText(char[] chars, int start, int end) {
        text.setRange(chars, start, end);
    }

    public void setTextData(String data) {
        text.setStr(data);
    }

    public void setTextData(CharBuffer data) {
        // -1 selects the whole buffer.
        replaceTextBuffer(data, -1);
    }

    public void setTextData(char[] data) {
        replaceTextChars(data, -1);
    }

    /**
     * Colors are only stored here; they take effect on the next layout or draw pass.
     */
    public void setBackColor(int customColor) {
        if (backColor == customColor) return;
        backColor = customColor;
    }

    /**
     * Overrides TextView's setter, so the widget's own text color is left unchanged.
     */
    @Override
    public void setTextColor(int customColor) {
        if (textColor == customColor) return;
        textColor = customColor;
    }

    /**
     * Adds 10 to every size before passing it on, so setFontSize's range of -2 to 48 becomes 8 to
     * 58 in TextView's default scaled-pixel unit.
     */
    @Override
    public void setTextSize(float baseSize) {
        float size = baseSize + 10;
        try {
            super.setTextSize(size);
        } catch (Exception e) {
        }
    }

    /**
     * The value is clamped before the equality check, so an out-of-range value that clamps to the
     * current size does nothing.
     */
    public void setFontSize(float newSize) {
        if (newSize < -2.0f) newSize = -2.0f;
        if (newSize > 48.0f) newSize = 48.0f;
        if (fontSize == newSize) return;
        fontSize = newSize;
        setTextSize(fontSize);
    }

    public ViewerSettings getOption() {
        return options;
    }

    public WordSelectMode getWordWrapType() {
        return getOption().wordType;
    }

    /**
     * The next layout pass picks up the new mode through adjustWrapPosition.
     */
    public void setWordWrapType(WordSelectMode wordType) {
        if (getOption().wordType == wordType) return;
        getOption().wordType = wordType;
        onHorizontalLayoutChanged();
        onTextLayoutChanged();
    }

    /**
     * These hooks have empty bodies here, and the setters call them only when a value actually
     * changes, so they matter only to an overriding subclass.
     */
    public void onTextLayoutChanged() {
    }

    public void onHorizontalLayoutChanged() {
    }

    public void onVerticalLayoutChanged() {
    }

    public void onPaginationChanged() {
    }

    public String getFileName() {
        return fileName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getTempFile() {
        return tempFile;
    }

    private boolean isRubyWrap() {
        return false;
    }

    /**
     * Moves a wrap point back to the start of the word that contains it, searching only after the
     * current line's start. The position is kept when the mode is CHAR, when the char at position
     * is not a word char, or when every char back to the line start is a word char; a negative
     * position, the last char, or an exception also returns it unchanged.
     */
    int adjustWrapPosition(int position) {
        if (position < 0) return position;
        try {
            if (position >= text.size() - 1) return position;
            if (getWordWrapType() == WordSelectMode.CHAR) return position;
            if (getWordWrapType() == WordSelectMode.ENG_WORD) {
                int lineStart = lineStarts.get(lineStarts.size() - 1);
                if (isAsciiWordChar(text.chars[position])) {
                    // Example: a line starting at 0 with "hello world" and position 8 ('r') walks
                    // back to the space at 5 and returns 6, so "world" starts the next line.
                    for (int i = position - 1; i >= 0 && i > lineStart; i--) {
                        if (!isAsciiWordChar(text.chars[i])) return i + 1;
                    }
                }
            } else if (getWordWrapType() == WordSelectMode.ALL_WORD) {
                // Same walk as above but using isWordChar, so Korean words are also kept whole.
                int lineStart = lineStarts.get(lineStarts.size() - 1);
                if (isWordChar(text.chars[position])) {
                    for (int i = position - 1; i >= 0 && i > lineStart; i--) {
                        if (!isWordChar(text.chars[i])) return i + 1;
                    }
                }
            }
        } catch (Exception e) {
        }
        return position;
    }

    /**
     * Returns one laid-out line, from its start up to the next start; the last recorded line runs
     * to the end of text. The second substring argument is given as a count, and a bad index or
     * offset gives an empty string.
     */
    public String getPageText(int lineIndex) {
        try {
            if (lineIndex >= 0 && lineIndex < lineStarts.size()) {
                int start = lineStarts.get(lineIndex);
                int next = -1;
                boolean last = lineIndex >= lineStarts.size() - 1;
                if (!last) next = lineStarts.get(lineIndex + 1);
                if (last) return text.substring(start, text.size() - start);
                return text.substring(start, next - start);
            }
        } catch (Exception e) {
        }
        return "";
    }

    public float getFontSize() {
        return fontSize;
    }

    /**
     * Uses the advance width of one Hangul syllable as the character size and adds offsetX percent
     * of it as spacing: a width of 40 with offsetX 60 gives spacing 24 and lineHeight 64. The
     * computed height is stored in lineHeight, while the returned 5 is fixed.
     */
    @Override
    public int getLineHeight() {
        try {
            charWidth = 1.0f * getPaint().measureText("한");
            ascent = Math.abs(getPaint().ascent());
            int newSpacing = (int) (getOption().offsetX * charWidth / 100.0f);
            lineSpacing = newSpacing;
            lineHeight = (int) (charWidth + lineSpacing);
        } catch (Exception e) {
        }
        return 5;
    }

    public int getCount() {
        return lineStarts == null ? 0 : lineStarts.size();
    }

    /**
     * The indent setting is read from the options' fullScreen flag.
     */
    public boolean getIndent() {
        return getOption().fullScreen;
    }

    /**
     * Grows in half-character steps, each with offsetY percent added, up to columns steps, and
     * stops before reaching half the text width. Example: charWidth 40, offsetY 0, columns 3 and a
     * 500 px area give 20, 40, 60, so the result is 60.
     */
    public float getIndentSize() {
        try {
            if (!getIndent()) return 0.0f;
            float indentSize = 0.0f;
            float maxWidth = textAreaWidth / 2.0f;
            float charSize = charWidth / 2.0f;
            for (int i = 1; i <= getOption().columns; i++) {
                float newSize = charSize * i + percentOf(charSize * i);
                if (newSize >= maxWidth) break;
                indentSize = newSize;
            }
            return indentSize;
        } catch (Exception e) {
        }
        return 0.0f;
    }

    public int getMarginWidth() {
        return marginWidth;
    }

    public int getBackColor() {
        return backColor;
    }

    public int getMarginTop() {
        // A negative stored margin is reset to 0 when it is read.
        if (marginTop < 0) marginTop = 0;
        return marginTop;
    }

    public int getMarginBottom() {
        if (marginBottom < 0) marginBottom = 0;
        return marginBottom;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setMarginWidth(int defaultWidth) {
        // Margins are clamped to 0..500, and an unchanged value skips the hooks.
        if (defaultWidth < 0) defaultWidth = 0;
        if (defaultWidth > 500) defaultWidth = 500;
        if (marginWidth == defaultWidth) return;
        marginWidth = defaultWidth;
        onHorizontalLayoutChanged();
        onTextLayoutChanged();
    }

    public void setMarginTop(int top) {
        if (top < 0) top = 0;
        if (top > 500) top = 500;
        if (marginTop == top) return;
        marginTop = top;
        onVerticalLayoutChanged();
        onPaginationChanged();
    }

    public void setMarginBottom(int bottom) {
        if (bottom < 0) bottom = 0;
        if (bottom > 500) bottom = 500;
        if (marginBottom == bottom) return;
        marginBottom = bottom;
        onVerticalLayoutChanged();
        onPaginationChanged();
    }

    public void setIndent(boolean fullScreen) {
        // The horizontal hook runs before the flag changes and the text hook runs after it.
        if (getOption().fullScreen == fullScreen) return;
        onHorizontalLayoutChanged();
        getOption().fullScreen = fullScreen;
        onTextLayoutChanged();
    }

    public void setIndentSize(int indent) {
        // Clamped to 1..50; the hooks fire only while indent is on, because getIndentSize returns
        // 0 otherwise.
        if (indent < 1) indent = 1;
        if (indent > 50) indent = 50;
        if (getOption().columns == indent) return;
        getOption().columns = indent;
        if (getOption().fullScreen) {
            onHorizontalLayoutChanged();
            onTextLayoutChanged();
        }
    }

    /**
     * Returns the page image path, or an empty string when the path cannot be resolved or loaded,
     * or when the page is neither text nor image. An image already on disk is returned without
     * loading and rendered stays false; otherwise rendered reports whether saving or generating
     * succeeded, and the path is returned either way.
     */
    public String prepareFile(Context ctx, String path, int pageIndex) {
        rendered = false;

        if (path == null || path.isEmpty()) return "";
        FileEntry entry = FileEntry.parse(StoragePaths.toAbsolutePath(ctx, path));
        if (entry == null) return "";
        // Only the root part of the parsed path is used, both for the page image name and for
        // loading.
        String filePath = entry.getRootPart();

        String pagePath = ThumbnailUtils.buildThumbnailPath(ctx, filePath, pageIndex, false);
        if (new File(pagePath).exists()) return pagePath;
        if (!loadFile(ctx, filePath)) return "";

        if (getFileType() == FileType.TEXT) {
            drawPage(ctx);
            rendered = ThumbnailUtils.saveThumbnail(ctx, filePath, pageBitmap, pageIndex);
            return pagePath;
        }
        if (getFileType() == FileType.IMAGE) {
            rendered = ThumbnailUtils.generateThumbnail(ctx, filePath, getTempFile(), pageIndex);
            return pagePath;
        }

        return "";
    }

    /**
     * Opens the book at its first page and classifies that page: for TEXT, text holds the page
     * text; for IMAGE, tempFile names the image. Returns true only when one of these types was
     * set.
     */
    public boolean loadFile(Context ctx, String path) {
        FileInputStream is = null;
        fileName = path;
        tempFile = "";
        fileType = FileType.NONE;

        BookNavigator imgSrc = null;
        FileType imgStreamType = FileType.NONE;

        // the page options are forced while reading and restored from the settings afterwards
        try {
            BookNavigator.setDoublePage(true);
            BookNavigator.setHasCoverPage(true);
            BookNavigator.setFirstPageEmpty(false);

            FileEntry parts = FileEntry.parse(path);
            if (parts == null) return false;
            imgSrc = new BookNavigator();
            if (!imgSrc.loadBook(ctx, parts.getRootPart(), 0)) {
                return false;
            }
            imgSrc.getBookInfoText(ctx);
            String filePath = imgSrc.getPageName(ctx);
            // TIFF pages are treated as images.
            imgStreamType = FileType.detectTypeTiffAsImage(filePath);

            // Type of the book container itself, used here to detect EPUB.
            FileType fileType_b = FileType.detectTypeTiffAsImage(parts.getTabbedParts());

            File img = new File(filePath);
            if (!img.exists()) return false;
            // An EPUB page stored as .txt may stand for an image: a file under 1024 bytes that
            // starts with an inline marker is resolved through HtmlToText's image map, and if the
            // mapped file exists, the page becomes an image.
            if ((fileType_b == FileType.EPUB) && AppUtils.hasExtension(filePath, ".txt")) {
                if (img.length() < 1024) {
                    is = null;
                    try {
                        is = new FileInputStream(img);
                        char[] tmp = AppUtils.readTextFileDefault(ctx, is, 1024);
                        if ((tmp != null) && (tmp.length > 5) && (HtmlToText.getMarkerType(tmp, 0) != InlineTokenType.NONE)) {
                            String b = CharBuffer.charsToStringRange(tmp, tmp.length, 2, 5, true);
                            String imagePath = HtmlToText.getImageMap().getString(b);
                            File img1 = new File(imagePath);
                            if (img1.exists()) {
                                imgStreamType = FileType.IMAGE;
                                tempFile = imagePath;
                                fileType = imgStreamType;
                                filePath = imagePath;
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        if (is != null) try {
                            is.close();
                        } catch (Exception e1) {
                        }
                    }
                }
                // Otherwise the .txt page is read as text; a null read fails the load, and the
                // finally blocks still close the stream and restore the options.
                if (imgStreamType != FileType.IMAGE) {
                    is = null;
                    try {
                        is = new FileInputStream(img);
                        char[] tmp = AppUtils.readTextFileDefault(ctx, is, 4096);
                        if (tmp == null) return false;
                        setTextData(tmp);
                        tempFile = filePath;
                        fileType = FileType.TEXT;
                    } catch (Exception e) {
                    } finally {
                        if (is != null)
                            try {
                                is.close();
                            } catch (Exception e1) {
                            }
                    }
                }
            }

            // From here on, only pages not yet classified are handled, and tempFile defaults to
            // the page path.
            if (fileType == FileType.NONE) {
                tempFile = filePath;
            }
            if (fileType == FileType.NONE && imgStreamType == FileType.TEXT) {
                is = null;
                try {
                    is = new FileInputStream(img);
                    char[] tmp = AppUtils.readTextFileDefault(ctx, is, 4096);
                    if (tmp == null) return false;
                    // HTML pages go through convertHtml into text, while other text is stored as
                    // read.
                    if (AppUtils.hasExtension(tempFile, FileExtensions.getHtmlExts(false))) {
                        CharBuffer buf = new CharBuffer(tmp);
                        HtmlToText.convertHtml(text, 0, buf, "", "", false, false, false);
                    } else setTextData(tmp);

                    tempFile = filePath;
                    fileType = FileType.TEXT;
                } catch (Exception e) {
                } finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (Exception e1) {
                        }
                }
            } else if (fileType == FileType.NONE && imgStreamType == FileType.IMAGE) {
                tempFile = filePath;
                fileType = FileType.IMAGE;
            }

            // A swallowed read error leaves fileType at NONE, so the method returns false.
            return fileType != FileType.NONE;
        } finally {
            // Runs on every return, including the early ones, so the BookNavigator options go back
            // to the user's settings.
            BookNavigator.setDoublePage(AppSettings.getUseDoublePage());
            BookNavigator.setHasCoverPage(AppSettings.getHasCoverPage());
            BookNavigator.setFirstPageEmpty(AppSettings.getFirstPageEmpty());
        }
    }

}
