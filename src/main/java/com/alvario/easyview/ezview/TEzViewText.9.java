package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.widget.TextView;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.WritingMode;
import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.FileEntry;
import app.catalog.KeyValueStore;
import app.charset.KoreanTextDecoder;
import app.charset.TextEncoding;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends ReaderView {
    private final Paint bufferPaint = new Paint();
    private final List<Integer> lineStarts = new ArrayList<>();
    public int currentIndex = -1;
    public TextEncoding encodeType = defaultEncodeType = TextEncoding.ttAuto;
    public int anchorRow = -1;
    protected int lineOffset = 0;
    private Bitmap backImage = null;
    private String rubyOpen = "《";
    private String rubyClose = "》";
    private Paint textPaint = null;
    private float lineOffset2 = 0.0f;
    private int marginWidth = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int marginSplit = 0;
    private int splitGap = 0;
    private float fontSize = -1.0f;
    private String fontColor = "#FFFFFFFF";
    private int backgroundColor = 0;
    private int blockStart = 0;
    private boolean splitActive = false;
    private int imageHeight = 0;
    private int columnCount = 0;
    private boolean vertical = false;
    private int ttsBegin = -1;
    private int ttsEnd = -1;
    private volatile boolean loading2 = false;
    private TextView textView = null;
    private String commentId = "";
    private TextCallback changeListener = null;
    private int extraSpacing = 0;
    /**
     * Moves by one screen of rows, two screens when split pages are active, or by a single page in
     * image mode; any exception leaves the position unchanged.
     */
    public void setPageUpDown(boolean isNext) {
        try {
            if (lineStarts == null) return;
            int newRow = this.currentPage;
            int step = getPageLine();
            if (splitActive) step = getPageLine() * 2;

            if (isImageMode()) {
                newRow = getPage();
                step = 1;
            }
            if (isNext) newRow = newRow + step;
            else newRow = newRow - step;

            if (!isImageMode()) {
                // With the previous-line option on, each move keeps one row of overlap. Forward
                // moves one row less and backward one row more, so a 20-row page advances by 19.
                if (getPagePrevLine()) {
                    if (!isNext) newRow++;
                    else newRow--;
                }
            }
            // Clamps to the first row of the last page step, so a forward move never lands past
            // the final screen.
            if (newRow > (getPageMax() - 1) * step)
                newRow = (getPageMax() - 1) * step;

            if (newRow < 0) newRow = 0;
            setRow(newRow);
        } catch (Exception e) {}
    }
    public void setRow(int startRow) {
        selectPage(startRow, true);
    }
    public void setPos(int pos) {
        setRow(getPageOf(pos));
    }
    public void setTTS_beg(int pos) {
        ttsBegin = pos;
    }
    /**
     * Accepts 5000 ms to one hour; values outside that range are ignored, not clamped. The timer
     * restarts only if auto scroll is running.
     */
    public void setAutoScrollTime(int ms) {
        if (ms < 5000) return;
        if (ms > (3600 * 1000)) return;
        if (this.autoScrollDelay == ms) return;
        this.autoScrollDelay = ms;
        if (hasAutoScroll()) {
            startAutoScrollTimer(true);
        }
    }

    /**
     * While a background image is set, its colour replaces the argument. An empty colour string
     * changes nothing.
     */
    public void setBackColor(String colorStr) {
        try {
            if (backImage != null) {
                colorStr = getBackImageColor();
            }
            if (colorStr.isEmpty()) return;
            backColor = colorStr;
            touchCount = Color.parseColor(colorStr);
            applyShadow();
            if (colorChangeListener != null) colorChangeListener.onColorChange(backColor);
        } catch (Exception e) {
        }
    }
    /**
     * Clamped to 10..100 percent.
     */
    public void setBackImageAlpha(int alpha) {
        if (alpha < 10) alpha = 10;
        if (alpha > 100) alpha = 100;
        getOption().brightness = alpha;
        if (colorChangeListener != null) {
            try {
                colorChangeListener.onColorChange(backColor);
            } catch (Exception e) {}
        }
    }
    public void setBackImageBW(boolean show) {
        getOption().showPageNumber = show;
        backImage = null;
    }
    /**
     * An image file and an image resource exclude each other: a non-empty path clears the resource
     * id. backImage is dropped so the new source is loaded next time.
     */
    public void setBackImageFile(String path) {
        getOption().fontName = path;
        backImage = null;
        if (getOption().fontName != null && !getOption().fontName.isEmpty())
            getOption().lineSpacing = 0;
    }
    public void setBackImageMode(ImageFit mode) {
        getOption().scaleMode = mode;
        if (colorChangeListener != null) {
            try {
                colorChangeListener.onColorChange(backColor);
            } catch (Exception e) {}
        }
    }
    /**
     * A positive resource id clears the file path.
     */
    public void setBackImageRes(int resId) {
        getOption().lineSpacing = resId;
        backImage = null;
        if (getOption().lineSpacing > 0)
            getOption().fontName = "";
    }
    public void setBidiMode(PageDirection mode) {
        if (getOption().pageLayout == mode) return;
        beginLayoutIfReady();
        getOption().pageLayout = mode;
        endUpdate();
    }
    public void setChangeHanja(boolean mode) {
        if (getOption().showBorder == mode) return;
        beginLayout();
        getOption().showBorder = mode;
        resumeLayout();
    }
    public void setChangeJapan(boolean mode) {
        if (getOption().invertColors == mode) return;
        beginLayout();
        getOption().invertColors = mode;
        resumeLayout();
    }
    /**
     * Clamped to -10..10; finally ensures endUpdate balances the lock even if the assignment
     * fails.
     */
    public void setCharSpace(int space) {
        if (space > 10) space = 10;
        if (space < -10) space = -10;
        if (getOption().offsetY == space) return;
        try {
            beginLayoutIfReady();
            getOption().offsetY = space;
        } finally {
            endUpdate();
        }
    }
    /**
     * The encoding is written into the file entry name before reopening, so the reopened file
     * decodes with it.
     */
    public void setEncodeType(TextEncoding type) {
        try {
            if (encodeType == type) return;
            encodeType = type;
            FileEntry fi = FileEntry.parse(getFileName());
            if (fi != null) {
                fi.setTextType(encodeType);
                setFileName(fi.toString());
            }
            openFile2(getFileName());
        } catch (Exception e) {}
    }
    /**
     * backgroundColor holds the parsed font colour here. Color.parseColor throws on a malformed
     * string, and nothing catches it in this method.
     */
    public void setFontColor(String colorStr) {
        if (colorStr.isEmpty()) return;
        fontColor = colorStr;
        backgroundColor = Color.parseColor(colorStr);
        this.setTextColor(backgroundColor);
        if (textPaint != null) textPaint.setColor(backgroundColor);
        applyShadow();
    }
    public void setFontScale(int percent) {
        if (percent < 50) percent = 50;
        if (percent > 200) percent = 200;
        if (getOption().zoomPercent == percent) return;
        beginLayoutIfReady();
        getOption().zoomPercent = percent;
        setTextScaleX(getOption().zoomPercent / 100f);
        endUpdate();
    }
    public void setFontShadow(boolean mode) {
        if (getOption().useCache == mode) return;
        getOption().useCache = mode;
        applyShadow();
    }
    /**
     * Clamped to -2..48. An unchanged size still refreshes the ruby height.
     */
    public void setFontSize(float newSize) {
        if (newSize < -2.0f) newSize = -2.0f;
        if (newSize > 48.0f) newSize = 48.0f;
        try {
            if (fontSize == newSize) {
                updateRubyHeight();
                return;
            }
            try {
                beginLayoutIfReady();
                fontSize = newSize;
                updateRubyHeight();
            } finally {
                endUpdate();
            }
        } catch (Exception e) {}
    }
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A minimum zoom of 1.0 is set again after the base call and the zoom reset, so 1.0 is the
        // final minimum. The new bitmap starts at zoom 1 centred.
        setMinZoom(1.0f);
        setMaxZoom(3.0f);
        super.setImageBitmap(bitmap);
        setZoom(1.0f, 0.5f, 0.5f);
        setMinZoom(1.0f);
    }
    public void setImgUse(boolean enabled) {
        if (this.enabledFlag == enabled) return;
        enabledFlag = enabled;
        layoutText();
        onScrollStop();
    }
    public void setIndent(boolean useDoublePage) {
        if (getOption().fullScreen == useDoublePage) return;
        beginLayoutIfReady();
        getOption().fullScreen = useDoublePage;
        endUpdate();
    }
    /**
     * Clamped to 1..50, and a relayout happens only while fullScreen is on.
     */
    public void setIndentSize(int marginWidth) {
        if (marginWidth < 1) marginWidth = 1;
        if (marginWidth > 50) marginWidth = 50;
        if (getOption().columns == marginWidth) return;
        getOption().columns = marginWidth;
        if (getOption().fullScreen) {
            beginLayoutIfReady();
            endUpdate();
        }
    }
    /**
     * Clamped to 0..200. Cached line buffers are released because their sizes depend on line
     * spacing.
     */
    public void setLineSpace(int space) {
        if (space > 200) space = 200;
        if (space < 0) space = 0;
        if (getOption().offsetX == space) return;
        getOption().offsetX = space;
        clearLineSizes();
        int tableLen = getImageCount();
        // With ruby images enabled, the image map's size counts when the view itself holds no
        // images.
        if (tableLen == 0 && isImageRubyOn()) {
            KeyValueStore im = HtmlToText.getImageMap();
            if (im != null) tableLen = im.size();
        }
        // When images exist, the beginLayoutIfReady/endUpdate pair is used; otherwise the
        // beginLayout/resumeLayout pair. Both recompute currentIndex.
        if (tableLen > 0) {
            try {
                beginLayoutIfReady();
                getTextInfo();
                currentIndex = getRowToPosition();
            } finally {
                endUpdate();
            }
        } else {
            try {
                beginLayout();
                getTextInfo();
                currentIndex = getRowToPosition();
            } finally {
                resumeLayout();
            }
        }
    }
    /**
     * Clamped to 0..500. In vertical mode the full endUpdate relayout runs; otherwise the lighter
     * resumeLayout pair.
     */
    public void setMarginBottom(int marginSize) {
        if (marginSize < 0) marginSize = 0;
        if (marginSize > 500) marginSize = 500;
        if (marginBottom == marginSize) return;
        marginBottom = marginSize;
        if (vertical) {
            beginLayoutIfReady();
            endUpdate();
        } else {
            beginLayout();
            resumeLayout();
        }
    }
    /**
     * Clamped to 0..300; the value also sets splitGap. A relayout only happens while split pages
     * are active.
     */
    public void setMarginSplit(int marginSize) {
        if (marginSize < 0) marginSize = 0;
        if (marginSize > 300) marginSize = 300;
        if (this.marginSplit == marginSize) return;
        this.marginSplit = marginSize;
        this.splitGap = marginSize;
        if (splitActive) {
            beginLayoutIfReady();
            endUpdate();
        }
    }
    public void setMarginTop(int marginSize) {
        if (marginSize < 0) marginSize = 0;
        if (marginSize > 500) marginSize = 500;
        if (marginTop == marginSize) return;
        marginTop = marginSize;
        if (vertical) {
            beginLayoutIfReady();
            endUpdate();
        } else {
            beginLayout();
            resumeLayout();
        }
    }
    /**
     * Clamped to 0..500. Unlike the top and bottom margins, the full relayout runs in horizontal
     * mode.
     */
    public void setMarginWidth(int marginWidth) {
        if (marginWidth < 0) marginWidth = 0;
        if (marginWidth > 500) marginWidth = 500;
        if (this.marginWidth == marginWidth) return;
        this.marginWidth = marginWidth;
        if (vertical) {
            beginLayout();
            resumeLayout();
        } else {
            beginLayoutIfReady();
            endUpdate();
        }
    }
    public void setOnFontLoad(TextCallback listener) {
        this.changeListener = listener;
    }
    /**
     * In image mode with at most one image, the page goes straight to showText. Otherwise it is
     * clamped to 0..pageMax-1 and turned into a row: page 3 with 20 rows per page gives row 60.
     */
    public synchronized void setPage(int page) {
        try {
            loading2 = AppSettings.isLoading();
            if (isImageMode() && getImageCount() <= 1) {
                showText(page);
                return;
            }
            if (lineStarts == null) return;
            if (page >= getPageMax()) page = getPageMax() - 1;
            if (page < 0) page = 0;
            setRow(page * getPageLine());
        } catch (Exception e) {}
    }
    public void setPagePrevLine(boolean mode) {
        if (getOption().doublePage == mode) return;
        beginLayout();
        getOption().doublePage = mode;
        resumeLayout();
    }
    public void setRubyUse(boolean use) {
        if (getOption().autoRotate == use) return;
        getOption().autoRotate = use;
        beginLayout();
        clearLineSizes();
        resumeLayout();
    }
    /**
     * HWP text marks ruby as "(덧말:" ... ")"; every other type uses 《 》. No relayout is triggered
     * here.
     */
    public void setRubyType(TextParseType type) {
        if (getOption().rotateMode == type) return;
        getOption().rotateMode = type;
        if (getOption().rotateMode == TextParseType.HWP) {
            rubyOpen = "(덧말:";
            rubyClose = ")";
        } else {
            rubyOpen = "《";
            rubyClose = "》";
        }
    }
    public void setScrollSmooth(boolean mode) {
        if (getOption().grayscale == mode) return;
        beginLayout();
        getOption().grayscale = mode;
        resumeLayout();
    }
    /**
     * Ignored in image mode.
     */
    public void setSplitLine(boolean draw) {
        if (getOption().smoothText == draw) return;
        if (isImageMode()) return;
        getOption().smoothText = draw;
        refresh(false, false);
    }
    /**
     * Ignored in image mode; splitActive is reset before the relayout.
     */
    public void setSplitMode(SplitMode mode) {
        if (getOption().colorMode == mode) return;
        if (isImageMode()) return;
        beginLayoutIfReady();
        splitActive = false;
        getOption().colorMode = mode;
        endUpdate();
    }
    public void setTextArrangeType(TextCleanupMode mode) {
        if (getOption().navigationMode == mode) return;
        beginLayout();
        getOption().navigationMode = mode;
        resumeLayout();
    }
    public void setTextColor(int color) {
        try {
            if (getTextView() != null) getTextView().setTextColor(color);
        } catch (Exception e) {

        }
    }
    public void setTextScaleX(float scale) {
        try {
            if (getTextView() != null) getTextView().setTextScaleX(scale);
        } catch (Exception e) {

        }
    }
    public void setTextView(TextView tv) {
        this.textView = tv;
    }
    /**
     * A relayout runs only when getIndent() is true.
     */
    public void setTrimLeft(boolean use) {
        if (getOption().showStatus == use) return;
        getOption().showStatus = use;
        if (getIndent()) {
            beginLayoutIfReady();
            endUpdate();
        } else {
            onScrollStop();
        }
    }
    public void setTrimRight(boolean use) {
        if (getOption().keepScreenOn == use) return;
        getOption().keepScreenOn = use;
        onScrollStop();
    }
    /**
     * This variant relays out; setUnicodeDecimal_Value only stores the flag. The flag also gates
     * expandNumericEntities.
     */
    public void setUnicodeDecimal(boolean use) {
        beginLayoutIfReady();
        getOption().smoothScroll = use;
        endUpdate();
    }
    public void setUnicodeDecimal_Value(boolean use) {
        getOption().smoothScroll = use;
    }
    public void setVerticalMode(WritingMode mode) {
        if (getOption().autoMode == mode) return;
        beginLayoutIfReady();
        getOption().autoMode = mode;
        endUpdate();
    }
    public void setWordWrapType(WordSelectMode mode) {
        if (getOption().wordType == mode) return;
        beginLayoutIfReady();
        getOption().wordType = mode;
        endUpdate();
    }
    public interface TextCallback {
        void onDismiss();
        void onLinkClick(String text);
    }
    private class Annotation extends BitmapBuffer {
        // Size of the buffer follows the text area; fractional sizes round up.
        @Override
        public void computeSize() {
            width = (int) TEzViewText.this.clientWidth;
            height = (int) TEzViewText.this.getTextHeight();
            if (TEzViewText.this.clientWidth > width) width++;
            if (TEzViewText.this.vertical) {
                width = (int) TEzViewText.this.getTextWidth();
                height = (int) TEzViewText.this.clientHeight;
                if (TEzViewText.this.clientHeight > height) height++;
            }
        }
    }
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3.0f, 6.0f}, 1.0f);
    private GestureDetector gestureDetector = null;
    private final List<Annotation> annotations = new ArrayList<>();
    private boolean enabledFlag = true;
    public final CharBuffer textBuffer = new CharBuffer();
    private int layoutLock = 0;
    private boolean autoScrollRunning = false;
    private String commentText = "";
    public int currentPage = 0;
    private boolean cacheValid = false;
    private int hitCharIndex = -1;
    /**
     * Nested calls keep a lock count, and only the call that brings it back to zero lays out
     * again. A surplus call resets the count to 0 without a layout, and an empty text buffer skips
     * the layout.
     */
    public void endUpdate() {
        try {
            layoutLock--;
            if (layoutLock > 0) return;
            if (layoutLock < 0) {
                layoutLock = 0;
                return;
            }
            if (!textBuffer.isEmpty()) {
                stopScroll(false);
                layoutText();
                onScrollStop();
            }
        } catch (Exception e) {}
    }
    // Replaces decimal character references such as "&#65;" with the characters they stand for.
    public void expandNumericEntities(CharBuffer buff) {
        if (buff.isEmpty()) return;
        if (!getOption().smoothScroll) return;
        int pos = -1;
        try {
            pos = buff.indexOfChar(0, '&', false);
            if (pos < 0) return;
        } catch (Exception e) {}
        CharBuffer buff2 = new CharBuffer();
        try {
            buff2.setCharsLen(buff.chars, buff.getLength());
            buff.clear();
            if (pos > 0) buff.appendRange(buff2.chars, 0 , pos);
            while (pos < buff2.getLength()) {
                // A reference is only tried while at least six characters remain from pos. Closer
                // to the end, every character is copied literally.
                if (pos < buff2.getLength() - 5 && buff2.chars[pos] == '&' && buff2.chars[pos + 1] == '#') {
                    // The ';' must fall within six characters after "&#". "&#65;" becomes 'A', and
                    // a non-numeric body such as "&#xy;" is dropped entirely.
                    int pos2 = buff2.indexOfStr(pos + 2, 6, ";", false);
                    if (pos2 > 0) {
                        String num = buff2.substring(pos + 2, pos2 - pos - 2);
                        int val = -1;
                        try {
                            if (!num.isEmpty()) val = Integer.parseInt(num);
                        } catch (Exception e) {}
                        if (val >= 0) {
                            buff.appendChar((char) val);
                        }
                        pos = pos2 + 1;
                        continue;
                    } else {
                        // With no ';' in range, the six characters are copied as they are and
                        // scanning resumes after them.
                        for (int i = pos; i < pos + 6; i++) {
                            if (i < buff2.getLength()) buff.appendChar(buff2.chars[i]);
                            else break;
                        }
                        pos = pos + 6;
                        continue;
                    }
                } else if (pos < buff2.getLength() - 5 && buff2.chars[pos] == '&' && buff2.chars[pos + 1] != '#') {
                    // An '&' that is not followed by '#' is copied together with the next
                    // character.
                    buff.appendChar(buff2.chars[pos++]);
                    buff.appendChar(buff2.chars[pos++]);
                    continue;
                } else {
                    buff.appendChar(buff2.chars[pos++]);
                }
            }
        } catch (Exception e) {
            buff.setCharsLen(buff2.chars, buff2.getLength());
            buff2.clear();
        }
    }
    public boolean isRubyUse() {
        return getOption().autoRotate;
    }
    public boolean isScrollSmooth() {
        return getOption().grayscale;
    }
    /**
     * Returns null unless a background image is loaded and hasRuby() holds. Any drawing failure
     * also yields null.
     */
    public Bitmap createBackImage(int width, int height) {
        if (backImage == null) return null;
        if (bufferPaint == null) return null;
        try {
            if (!hasRuby()) return null;
            int cw = backImage.getWidth();
            int ch = backImage.getHeight();
            if (cw <= 0) cw = 1;
            if (ch <= 0) ch = 1;
            if (width <= 0) width = 1;
            if (height <= 0) height = 1;
            // Scales to fit the target width while keeping the aspect ratio: a 200x300 image drawn
            // at width 400 becomes 400x600.
            float ratio =  width / (float) cw;
            if (ratio <= 0) ratio = 0.1f;
            int scaledWidth = (int) (cw * ratio);
            int scaledHeight = (int) (ch * ratio);
            if (scaledWidth <= 0) scaledWidth = 1;
            if (scaledHeight <= 0) scaledHeight = 1;
            Bitmap originalBitmap = Bitmap.createScaledBitmap(backImage, scaledWidth, scaledHeight, false);
            // Brightness is a percentage (10..100) turned into paint alpha: 50 gives 127.
            bufferPaint.setAlpha(getOption().brightness * 255 / 100);
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.drawColor(Color.parseColor(getBackImageColor()));
            ImageFit imageType = getBackImageMode();
            // Resource backgrounds always stretch, whatever fit mode is set.
            if (getBackImageRes() > 0) imageType = ImageFit.STRETCH;
            switch (imageType) {
                case STRETCH:
                    c.drawBitmap(Bitmap.createScaledBitmap(backImage, width, height, false), 0, 0, bufferPaint);
                    break;
                case CENTER:
                    c.drawBitmap(originalBitmap, (width - originalBitmap.getWidth()) / 2f, (height - originalBitmap.getHeight()) / 2f, bufferPaint);
                    break;
                case TOP:
                    c.drawBitmap(originalBitmap, (width - originalBitmap.getWidth()) / 2f, 0, bufferPaint);
                    break;
                case BOTTOM:
                    c.drawBitmap(originalBitmap, (width - originalBitmap.getWidth()) / 2f, height - originalBitmap.getHeight(), bufferPaint);
                    break;
                // Any other fit mode tiles the scaled image from the top-left corner.
                default:
                    for (int y = 0; y < height; y += originalBitmap.getHeight()) {
                        for (int x = 0; x < width; x += originalBitmap.getWidth()) {
                            c.drawBitmap(originalBitmap, x, y, bufferPaint);
                        }
                    }
                    break;
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Buffers are released before the list is cleared, so no bitmap stays held by a dropped entry.
     */
    public void clearLineSizes() {
        for (Annotation ta : annotations) {
            ta.release();
        }
        annotations.clear();
    }
    /**
     * The Hangul mapping takes precedence. Kana is mapped only for characters not handled by the
     * first branch.
     */
    public char convertChar(char ch) {
        if (getOption().showBorder && KoreanTextDecoder.isCjkChar(ch))
            ch = KoreanTextDecoder.mapHangul(getContext(), ch);
        else if (getOption().invertColors && KoreanTextDecoder.isKanaChar(ch))
            ch = KoreanTextDecoder.mapKana(getContext(), ch);
        return ch;
    }
    /**
     * If no colour can be extracted, the previous backColor is kept and returned.
     */
    public String detectBackColor(Bitmap bitmap) {
        if (bitmap == null) return backColor;
        String newColor = AppUtils.extractColorFromBitmap(bitmap, true);
        if (newColor != null && !newColor.isEmpty()) {
            backColor = newColor;
        }
        return backColor;
    }
    /**
     * The start page comes from the parsed entry, and any load exception yields false.
     */
    public boolean loadFile(String fileName) {
        FileEntry fi = FileEntry.parse(fileName);
        if (fi == null) return false;
        return loadFileSafe(fi.toString(), fi.getStartPage());
    }
    public boolean loadFileSafe(String fileName, int bookmark) {
        try {
            return loadText(fileName, bookmark);
        } catch (Exception e) {
        }
        return false;
    }
    private boolean isAvailable() {
        return true;
    }
    /**
     * Includes the ideographic space; CR and LF count only when includeDoubleSpace is true.
     */
    private boolean isBlankChar(char ch, boolean includeDoubleSpace) {
        if (ch == ' ' || ch == '\t' || ch == '　') return true;
        if (includeDoubleSpace) {
            return ch == '\r' || ch == '\n';
        } else {
            return false;
        }
    }
    boolean isLetterOrLineBreak(char ch) {
        if (ch >= 'a' && ch <= 'z') return true;
        if (ch >= 'A' && ch <= 'Z') return true;
        if (ch == '\r' || ch == '\n') return true;
        return false;
    }
    private boolean isRulerChar(char ch) {
        if (ch == '-' || ch == '=' || ch == '+') return true;
        if (ch == '─' || ch == '━') return true;
        return false;
    }
}
