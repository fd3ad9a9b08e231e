package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.widget.TextView;
import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.charset.TextEncoding;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public class TEzViewText extends TextViewBase {
    private FlingTask flingTask;
    public final CharBuffer textBuffer = new CharBuffer();
    /**
     * The dash pattern is 3 px drawn and 6 px skipped, starting 1 px into the pattern.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3, 6}, 1);
    private final RectF bounds = new RectF();
    private final Paint bufferPaint = new Paint();
    private final List<Integer> lineStarts = new ArrayList<>();
    /**
     * There is one slot for every char value, 65536 in all.
     */
    private final float[] charWidths = new float[Character.MAX_VALUE + 1];

    public int currentIndex = -1;
    public String filePath = "";
    public TextEncoding encodeType = TextEncoding.ttAuto;
    public TextEncoding encodeType2 = TextEncoding.ttAuto;
    public int cursor = 0;
    public int currentPage = 0;
    public int anchorRow = -1;
    protected int lineOffset = 0;

    private float lineOffset2 = 0;
    private float fontSize = -1;
    private float cachedOffset = 0;

    private int charIndex = 0;
    private int fingerCount2 = 0;
    private int marginTop = 0;             // Top margin
    private int marginBottom = 0;             // Bottom margin
    private int linesPerPage = 0;             // Lines per page
    private int layoutLock = 0;
    private int backgroundColor = 0;
    private int blockStart = 0;
    private int blockEnd = 0;
    private int colorValue = 0;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int columnCount = 0;
    private int ttsBegin = -1;
    private int ttsEnd = -1;
    private int imageCount = 0;

    private boolean isRtl = false;
    private boolean doublePage = false;
    private boolean enabledFlag = true;
    private boolean autoScroll = false;
    private boolean isVertical = false;
    private boolean hasLayoutDone = false;
    private boolean autoScrollRunning = false;
    private boolean firstRefresh = false;
    private volatile boolean loading2 = false;
    private boolean pendingUpdate = false;
    private boolean cacheValid = false;
    private boolean autoScroll3 = false;

    private String fontColor = "#FFFFFFFF";
    private String rubyOpen = "\u300a";
    private String commentId = "";
    private Bitmap backImage = null;
    private Paint measurePaint = null;
    private GestureDetector gestureDetector = null;
    private BlockInfo blockInfo = null;
    private TextView textView = null;
    private WritingMode writingMode;
    /**
     * This chained assignment sets both writingMode and arrangeType to AUTO.
     */
    private WritingMode arrangeType = writingMode = WritingMode.AUTO;
    private Listener listener = null;
    private Timer scrollTimer = null;

    /**
     * Text range with its span kind.
     */
    private static class BlockInfo {
        int start = 0;
        int end = 0;
        SpanKind kind = SpanKind.COLOR;
        BlockInfo(){}
        BlockInfo(int start, int end){
            this.start = start;
            this.end = end;
        }
    }

    public TextView getTextView(){
        if(textView==null && getRootActivity() != null)
            textView = (TextView)getRootActivity().findViewById(com.alvario.easyview.R.id.txtPreview);
        return textView;
    }
    public float getTextWidth(){
        // The horizontal mode returns fingerCount2. Every other mode returns the field charIndex.
        return this.arrangeType == WritingMode.HORZ ? this.fingerCount2 : this.charIndex;
    }
    public boolean getTrimLeft(){
        return getOption().showStatus;
    }
    public boolean getTrimRight(){
        return getOption().keepScreenOn;
    }
    public boolean getUnicodeDecimal(){
        return getOption().smoothScroll;
    }
    public WritingMode getVerticalMode(){
        return getOption().autoMode;
    }
    public WritingMode getVerticalMode_Real(){
        return this.arrangeType;
    }
    public WordSelectMode getWordWrapType(){
        return getOption().wordType;
    }
    /**
     * Stop auto-scroll.
     */
    @Override
    public void stopScroll(final boolean callback) {
        try {
            // The timer is dropped even when no auto-scroll type is set.
            if (scrollTimer != null) {
                scrollTimer.cancel();
                scrollTimer.purge();
                scrollTimer = null;
            }
        } catch (Exception ignored) {
        }
        scrollTimer = null;
        autoScroll3 = false;

        if (autoScrollType == ScrollUnit.NONE)
            return;

        try {
            stopFlag = true;
            autoScrollType = ScrollUnit.NONE;

            // With smooth scrolling, currentIndex keeps its value instead of being taken from the
            // current row.
            if(!isScrollSmooth())
                currentIndex = getRowToPosition();
            if (callback)
                onScrollStop();
            sendRootMessage(900097);
        } catch (Exception ignored) {
        }
    }
    public boolean hasRuby(){
        return getOption().lineSpacing > 0 || !getOption().fontName.isEmpty();
    }
    /**
     * Layout text - use default buffer.
     */
    public void layoutText() {
        layoutLines(textBuffer, lineStarts);
    }

    /**
     * Layout text - split text into display rows.
     * @param buffer  Char buffer to layout (textBuffer)
     * @param rowList Output: line start positions (lineStarts)
     */
    public void layoutLines(final CharBuffer buffer, final List<Integer> rowList) {
        if (isLoading())
            return;

        if (isSkip()) {
            return;
        }

        // Without a file name or text, the existing rows are kept and the finally block below does
        // not run.
        if (getFileName().isEmpty() || buffer.length() <= 0)
            return;
        try {
            // currentIndex stays -1 until the finally block recomputes it.
            currentIndex = -1;
            clearImageSlots();
            clearLineSizes();
            getTextInfo();

            rowList.clear();
            // Widths are cached per character value, so the whole table is reset before each
            // layout.
            Arrays.fill(charWidths, 0.0f);

            // Paragraph indentation
            float lineStartX = 0.0f;
            if (getIndent()) {
                lineStartX = getIndentSize();
            }

            arrangeByType(buffer);
            expandNumericEntities(buffer);
            // Row 0 always begins at buffer offset 0. Every later entry is the start offset of a
            // row.
            rowList.add(0);
            float maxWidth = isVertical ? viewMaxHeight : viewMaxWidth;
            // The limit is kept at 1 pixel or more, so a zero or negative view size still gives a
            // positive wrap limit.
            if (maxWidth <= 1.0f) maxWidth = 1.0f;
            float cumulativeWidth = lineStartX;
            // Image mode gives one row per leading IMG marker and skips CR/LF between them. It
            // stops at the first other content and always leaves at least row 0.
            if (isImageMode()) {
                rowList.clear();
                for (int index = 0; index < buffer.length() && index >= 0; ) {
                    if(buffer.chars[index] == '\r' || buffer.chars[index] == '\n') {
                        index++; continue;
                    }
                    InlineTokenType markerType = HtmlToText.getMarkerType(buffer.chars, index);
                    if (markerType == InlineTokenType.IMG) {
                        rowList.add(Integer.valueOf(index));
                        index += 7;
                        continue;
                    }
                    break;
                }
                if(rowList.size() == 0)
                    rowList.add(Integer.valueOf(0));
                return;
            } else {
                int lastBreakPos = -1;
                int repeatCount = -1;
                boolean crSeen = false;
                boolean crNeedsBreak = false;
                // The charIndex >= 0 check ends the loop if a wrap position comes back negative.
                for (int charIndex = 0; charIndex < buffer.length() && charIndex >= 0; ) {
                    InlineTokenType markerType = HtmlToText.getMarkerType(buffer.chars, charIndex);
                    if (markerType == InlineTokenType.RUBY)
                        charIndex += 7;
                    else if (markerType == InlineTokenType.IMG) {
                        charIndex += 8;
                        // An image takes columnCount rows, and all of them start just after the
                        // marker. With columnCount 0 the image adds no row at all.
                        for (int imageRow = 0; imageRow < columnCount; imageRow++) {
                            rowList.add(Integer.valueOf(charIndex));
                        }
                    } else if (markerType == InlineTokenType.CMT_BEG || markerType == InlineTokenType.CMT_END) {
                        charIndex += 7;
                    } else if (getIndent() && cumulativeWidth == lineStartX && isBlankChar(buffer.chars[charIndex], false))
                        charIndex++;
                    else {
                        float charWidth = getCharWidth(buffer.chars[charIndex]);
                        if (charWidth <= 0.0f) {
                            int nextIndex = charIndex + 1;
                            // \r only → \n | \r\n → \n | \n\r → \n |
                            if (!crSeen && buffer.chars[charIndex] == '\r') {
                                if (buffer.chars[nextIndex] == '\n' || (charIndex >= 1 && buffer.chars[charIndex - 1] == '\n')) {
                                    crNeedsBreak = false;
                                } else {
                                    crNeedsBreak = true;
                                }
                                crSeen = true;
                            }
                            if (crNeedsBreak && buffer.chars[charIndex] == '\r') {
                                buffer.chars[charIndex] = '\n';
                            }
                            if (buffer.chars[charIndex] == '\n') {
                                int lineBreakPos = nextIndex;
                                if (isRubyEnabled()) {
                                    // This looks back at most 8 positions for a RUBY marker. When
                                    // one is found, the new row starts at the marker, so a ruby
                                    // run is not split across two rows.
                                    for (int k = nextIndex; k >= 0 && k >= nextIndex - 7 - 1; k--) {
                                        if (HtmlToText.getMarkerType(buffer.chars, k) == InlineTokenType.RUBY) {
                                            lineBreakPos = k;
                                            break;
                                        }
                                    }
                                }
                                rowList.add(Integer.valueOf(lineBreakPos));
                                cumulativeWidth = lineStartX;
                                charIndex = lineBreakPos;
                                continue;
                            }
                            charIndex = nextIndex;
                        } else {
                            cumulativeWidth += charWidth;
                            if (cumulativeWidth <= maxWidth) {
                                charIndex++;
                                continue;
                            }
                            int breakPos = charIndex;
                            if (isRubyEnabled()) {
                                for (int k = charIndex; k >= 0 && k >= charIndex - 7 - 1; k--) {
                                    if (HtmlToText.getMarkerType(buffer.chars, k) == InlineTokenType.RUBY) {
                                        breakPos = k;
                                        break;
                                    }
                                }
                            }
                            // The next row starts wherever adjustWrapStart places it, working from
                            // the character before the overflow.
                            charIndex = adjustWrapStart(breakPos - 1);
                            // This guards against wrapping that never moves forward. When more
                            // than 10 wraps in a row land on the same index, layout stops and
                            // keeps the rows found so far.
                            if (lastBreakPos != charIndex) {
                                lastBreakPos = charIndex;
                                repeatCount = 1;
                            } else {
                                repeatCount++;
                                if (repeatCount > 10) break;
                            }
                            rowList.add(Integer.valueOf(charIndex));
                            // Wrapped continuation rows restart at 0 rather than lineStartX. Only
                            // rows that follow a line break get the indent.
                            cumulativeWidth = 0;
                        }
                    }
                }
            }
        } catch (OutOfMemoryError | Exception e) {
        } finally {
            getTextInfo();
            this.currentIndex = getRowToPosition();
        }
    }

    public boolean isImageRubyOn(){
        return this.autoScroll;
    }

    public boolean applyColors(boolean hasChange) {
        try {
            if(textBuffer.length() <= 0) return false;
            // autoScrollRunning guards against re-entry. A nested call returns false and leaves
            // the colors alone.
            if (!autoScrollRunning) {
                try {
                    this.autoScrollRunning = true;
                    this.blockStart = Color.parseColor(AppUtils.blendColorStrings("#F9A825", backColor, 0.80f));
                    this.blockStart = AppUtils.blendColors(blockStart, backgroundColor, 0.80f);
                    this.colorValue = Color.parseColor(AppUtils.blendColorStrings(fontColor, backColor, 0.7f));
                    if(AppUtils.isDarkColor(backColor)){
                        this.blockEnd = Color.parseColor(AppUtils.blendColorStrings("#0000FF", backColor, 0.7f));
                        this.blockEnd = AppUtils.blendColors(blockEnd, backgroundColor, 0.7f);
                    } else { // LightColor(White)
                        this.blockEnd = Color.parseColor(AppUtils.blendColorStrings("#0000FF", "#FFFFFF", 0.8f));
                        this.blockEnd = AppUtils.blendColors(blockEnd, touchCount, 0.8f);
                        this.blockEnd = AppUtils.blendColors(blockEnd, backgroundColor, 0.7f);
                    }
                    getTextInfo();
                    // A saved cursor becomes a page once, is clamped to [0, last row], and is then
                    // cleared so it is not applied again.
                    if (hasChange && cursor > 0 && getCount() > 0) {
                        this.currentPage = locatePage(cursor, false, false);
                        int lastRow = getRowLast();
                        if(this.currentPage > lastRow) currentPage = lastRow;
                        if(this.currentPage<0) this.currentPage = 0;
                        cursor = 0;
                    }
                    this.drawCacheRows();
                } finally {
                    this.autoScrollRunning = false;
                }
                return true;
            }
            return false;
        } catch (Exception ignored) {
            // A failure still reports true, the same as a finished recolor.
            return true;
        }
    }
    public boolean isCursorEnabled(){
        return this.enabledFlag;
    }
    /**
     * Pre-render cache lines in visible range.
     */
    public void drawCacheRows() {
        try {
            Point lineRange = getDrawCache_Line();
            int extraRows = getPageLine();
            if (doublePage && !isVertical) {
                extraRows += getPageLine();
            }
            int start = lineRange.x - 0;
            int end = lineRange.y + 0;
            if (start < 0) start = 0;
            if (end >= getCount()) end = getCount() - 1;
            if (end < 0) end = 0;
            // Cached rows more than one page outside the visible range are released. With two
            // horizontal pages the margin is two pages.
            releaseCacheLinesBefore(start - extraRows);
            releaseCacheLinesFrom(end + extraRows);

            if (isImageRubyOn()) {
                BlockInfo pageBlock;
                // Image scanning starts columnCount rows above the range. An image that begins
                // above the visible rows still gets its entry.
                int imageRow = start - columnCount;
                CharBuffer keyBuffer = new CharBuffer();
                while (imageRow <= end) {
                    String imageKey;
                    LineBase imageLine = getOrCreateCacheLine(imageRow);
                    // The bitmap is cleared here but not marked loaded, so the text loop below
                    // still draws this row.
                    if (imageLine != null && !imageLine.isLoaded()) {
                        Canvas imageCanvas = new Canvas(imageLine.getBitmap());
                        imageCanvas.drawPaint(measurePaint);
                        imageCanvas.drawColor(0, PorterDuff.Mode.SRC);
                        pageBlock = computePageRange(imageRow);
                        if (pageBlock != null && HtmlToText.getMarkerType(textBuffer.chars, pageBlock.start) == InlineTokenType.IMG) {
                            keyBuffer.clear();
                            // The image key is the 5 chars that start 2 past the marker.
                            keyBuffer.appendRange(textBuffer.chars, pageBlock.start + 2, 5);
                            imageKey = keyBuffer.asString();
                            addImageEntry(imageKey, imageRow, null, HtmlToText.getImageMap().getString(imageKey));
                        }
                        if (doublePage && !isVertical) {
                            int pageRow = getPageLine() + imageRow;
                            pageBlock = computePageRange(pageRow);
                            if (pageBlock != null && HtmlToText.getMarkerType(textBuffer.chars, pageBlock.start) == InlineTokenType.IMG) {
                                keyBuffer.clear();
                                keyBuffer.appendRange(textBuffer.chars, pageBlock.start + 2, 5);
                                imageKey = keyBuffer.asString();
                                addImageEntry(imageKey, pageRow, null, HtmlToText.getImageMap().getString(imageKey));
                            }
                        }
                    }
                    imageRow++;
                }
            }

            for (int row = start; row <= end; row++) {
                LineBase cacheLine = getOrCreateCacheLine(row);
                if (cacheLine == null || cacheLine.isLoaded()) continue;
                cacheLine.setLoaded(true);
                Canvas rowCanvas = new Canvas(cacheLine.getBitmap());
                rowCanvas.drawPaint(measurePaint);
                rowCanvas.drawColor(0, PorterDuff.Mode.SRC);
                // The second page's row is drawn into the same bitmap, and only when the first
                // page's row was drawn.
                if(drawPageLine(rowCanvas, false, row, measurePaint, false) && this.doublePage && !isVertical)
                    drawPageLine(rowCanvas, true, row+getPageLine(), measurePaint, false);
            }
        } catch (Exception e){}
    }

    public boolean drawText(Canvas canvas) {
        try {
            Point lineRange = getDrawCache_Line();
            int startRow = lineRange.x;
            int endRow = lineRange.y;
            int drawY = (getPaddingTop() + marginTop);
            int drawX = 0;

            if (isVertical) {
                drawX = (getPaddingLeft() + getMarginWidth() + getPositionPixel());
                if (arrangeType == WritingMode.VERT_RTL) {
                    drawX = (int) (clientWidth - (getPaddingRight() + getMarginWidth()) - getTextWidth() + getLineSpace_Real()) - getPositionPixel();
                }
            } else {
                // The y position is moved back by whole rows so that currentPage, not startRow,
                // sits at the top edge.
                drawY = (drawY + getPositionPixel()) - (currentPage - startRow) * (int) getTextHeight();
            }

            canvas.save();
            try {
                float lineSpacing = getTextHeight();
                float left = getPaddingLeft() + getMarginWidth();
                float top = getPaddingTop() + marginTop;
                float right = clientWidth - (getPaddingRight() + getMarginWidth());
                float bottom = clientHeight - (getPaddingBottom() + marginBottom);
                // When no pixel offset is set, the clip covers exactly linesPerPage rows, so a
                // partial row past the page is never shown.
                if (getPositionPixel() == 0) {
                    int lineCount = this.linesPerPage;
                    if (!isVertical) {
                        bottom = (int) lineSpacing * lineCount + top;
                    } else if (arrangeType == WritingMode.VERT_RTL) {
                        left = right - (int) lineSpacing * lineCount;
                    } else {
                        right = (int) lineSpacing * lineCount + left;
                    }
                }
                canvas.clipRect(left, top, right, bottom);
                // Images are drawn before the text rows, so text bitmaps are drawn over them.
                if (isImageRubyOn()) {
                    PageThumbnail imageEntry1 = findPrecedingImage(startRow);
                    int pageIndex;
                    int textX;
                    int textY;
                    if (imageEntry1 != null) {
                        pageIndex = imageEntry1.getIndex() - startRow;
                        textX = drawX;
                        textY = (int) lineSpacing * pageIndex + drawY;
                        if (isVertical) {
                            if (arrangeType == WritingMode.VERT_RTL) {
                                textX -= ((int) getTextWidth()) * pageIndex;
                            } else {
                                textX += ((int) getTextWidth()) * pageIndex;
                            }
                            textY = drawY;
                        }
                        drawImage(canvas, textX, textY, false, imageEntry1.getIndex());
                    }
                    if (doublePage) {
                        PageThumbnail imageEntry2 = findPrecedingImage(getPageLine() + startRow);
                        if(imageEntry2 != null) {
                            pageIndex = imageEntry2.getIndex() - (getPageLine() + startRow);
                            textX = drawX;
                            textY = (int) lineSpacing * pageIndex + drawY;
                            if (isVertical) {
                                if (arrangeType == WritingMode.VERT_RTL) {
                                    textX -= ((int) getTextWidth()) * pageIndex;
                                } else {
                                    textX += ((int) getTextWidth()) * pageIndex;
                                }
                                textY = drawY;
                            }
                            drawImage(canvas, textX, textY, true, imageEntry2.getIndex());
                        }
                    }
                }
                int row = startRow;
                while (row <= endRow) {
                    LineBase drawLine = findPageBlock(row);
                    // A row without a cached line is skipped without moving the position, so it
                    // leaves no gap.
                    if (drawLine == null) {
                        row++;
                    } else {
                        Bitmap rowBitmap = drawLine.getBitmap();
                        canvas.drawBitmap(rowBitmap, drawX, drawY, measurePaint);
                        if (isImageRubyOn()) {
                            drawImage(canvas, drawX, drawY, false, row);
                            if (doublePage)
                                drawImage(canvas, drawX, drawY, true, row + getPageLine());
                        }
                        if (isVertical) {
                            drawX = (int) (arrangeType == WritingMode.VERT_RTL ? (drawX - getTextWidth()) : (drawX + getTextWidth()));
                        } else {
                            drawY += getTextHeight();
                        }
                        row++;
                    }
                }

                // When doublePage is enabled, draw a dashed separator to divide the space into two areas.
                if (doublePage && getSplitLine()) {
                    // Color, style and stroke width are saved so the row bitmaps drawn later with
                    // measurePaint are unaffected.
                    int defaultColor = measurePaint.getColor();
                    Paint.Style style = measurePaint.getStyle();
                    float width = measurePaint.getStrokeWidth();
                    try {
                        measurePaint.setColor(colorValue);
                        if (Build.VERSION.SDK_INT >= 17) {
                            measurePaint.setStyle(Paint.Style.STROKE);
                            measurePaint.setStrokeWidth(1.0f);
                            measurePaint.setPathEffect(dashEffect);
                        }
                        canvas.drawLine(clientWidth / 2.0F, 0, clientWidth / 2.0F, clientHeight, measurePaint);
                    } finally {
                        measurePaint.setColor(defaultColor); // Restore color
                        measurePaint.setStyle(style);
                        measurePaint.setStrokeWidth(width);
                    }
                }
            } finally {
                canvas.restore();
            }
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    @Override
    public boolean isRefreshing() {
        try { FlingTask task = this.flingTask; if (task != null && task.isFlinging) return true; } catch (Exception ignored) { }
        return false;
    }
    public void resumeLayout(){
        try {
            // Layout locks nest. Scroll stop runs only when the count drops to exactly 0. An
            // unmatched call resets the count to 0 with no callback.
            int nextLock = this.layoutLock - 1;
            this.layoutLock = nextLock;
            if (nextLock > 0) return;
            if (nextLock < 0) { this.layoutLock = 0; return; }
            stopScroll(false);
            onScrollStop();
        } catch (Exception ignored) {
        }
    }
    public boolean isRubyEnabled(){
        // Both autoRotate and isRtl must be set.
        return this.getOption().autoRotate && this.isRtl;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // cacheValid guards against re-entry, so a draw that starts during drawing returns at
        // once.
        if (cacheValid) return;
        try {
            cacheValid = true;
            if (isImageMode()) {
                super.onDraw(canvas);
            } else if (!isLoading()) {
                drawText(canvas);
            }
        } catch (Exception ignored) {
        } finally {
            cacheValid = false;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int newW, int newH, int oldW, int oldH) {
        try {
            super.onSizeChanged(newW, newH, oldW, oldH);
            // Zero sizes and a size that has not changed are ignored.
            if (newW <= 0 || newH <= 0 || clientWidth == newW && clientHeight == newH)
                return;
            clientWidth = newW;
            clientHeight = newH;
            imageWidth = newW;
            imageHeight = newH;
            this.updateContentRect();
            loadBackImage();

            // A width change clears line sizes because wrapping depends on width. A height-only
            // change resizes only when the display has a cutout.
            if (newW != oldW) {
                clearLineSizes();
                setViewSize("", (float) newW, (float) newH);
            } else if (newH != oldH && AppUtils.hasDisplayCutout(getRootActivity())) {
                setViewSize("", (float) newW, (float) newH);
            }
        } catch (Exception ignored) {
        }
    }
}
