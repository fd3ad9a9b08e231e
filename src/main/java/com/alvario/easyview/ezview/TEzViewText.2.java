package com.alvario.easyview.ezview;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.KeyValueStore;
import app.charset.KoreanTextDecoder;
import app.charset.TextEncoding;
import app.image.CacheTuner;
import app.image.QualityLevel;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TEzViewText extends ReaderView {

    private class Annotation extends BitmapBuffer {
        @Override
        public void computeSize() {
            // Horizontal: the full client width by one text height.
            width = (int) clientWidth;
            height = (int) getTextHeight();
            // Rounds up a truncated width. Example: 720.4 becomes 721.
            if (clientWidth > width) width = width + 1;
            // Vertical: one column width by the full client height; only the height gets the
            // round-up.
            if (vertical) {
                width = (int) getTextWidth();
                height = (int) clientHeight;
                if (clientHeight > height) height = height + 1;
            }
        }
    }

    private int imageCount = 0;
    private final List<TEzViewText.IdleTask> imageBlocks = new ArrayList<TEzViewText.IdleTask>();
    private final RectF bounds = new RectF();
    private final List<Integer> lineStarts = new ArrayList<>();
    private final List<Annotation> annotations = new ArrayList<>();
    private boolean isScrollable = true;
    private boolean hasLayoutDone = false;
    private BlockInfo blockInfo = null;
    private int ttsEnd = -1;
    private int lastIndex = -1;

    public final CharBuffer textBuffer = new CharBuffer();
    public int currentIndex = -1;
    private Paint measurePaint = null;
    private boolean vertical = false;
    private WritingMode arrangeType = alignType = WritingMode.AUTO;
    public TextEncoding encodeType;
    public TextEncoding encodeType2 = encodeType = TextEncoding.ttAuto;
    public boolean autoRefresh = false;
    private String rubyOpen = "\u300A";
    private String rubyClose = "\u300B";
    private float extraHeight = 0;
    private float lineOffset2 = 0;
    private float paddingBottom = 0;
    private float columnGap = 0;
    private float maxLineWidth = 0;
    private int columnCount = 0;
    private int marginWidth = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int leftEdge = 0;
    private int topEdge = 0;
    private int foreColor = 0;
    private int charIndex = 0;
    private int activePointer = 0;
    private float ascentOffset = 0;
    private int fingerCount2 = 0;
    private float cachedOffset = 0;
    private int linesPerPage = 0;
    private int minLines = 0;
    private int lineOffset = 0;
    private boolean doublePage = false;
    public int cursor = 0;
    public int currentPage = 0;
    public int anchorRow = -1;
    protected int lastScrollPos = 0;
    private boolean autoScrollRunning = false;
    private boolean firstRefresh = false;
    private volatile boolean loading2 = false;
    private boolean autoScroll2 = false;
    private int extraSpacing = 0;
    private int columns = 1;

    // -----------------------------------------------------------------------
    // Touch hit test across the drawn lines/columns.
    // - Finds the line or column under the touch and lets drawPage() check it
    //   without a canvas; drawPage() sets autoScroll2 when it finds a hit.
    // Args:
    //   event   - touch event
    //   force   - bypass loading guard
    // Returns true when a valid hit was found.
    // -----------------------------------------------------------------------
    private boolean hitTest(MotionEvent event, boolean force) {
        try {
            if (multiTouch) return false;
            // Without force, hits are tested only while loading2 is true.
            if (!(force) && !(loading2)) return false;

            Point pt = getDrawCache_Line();
            int lastLine = pt.x;  // draw range start
            int lastDraw = pt.y;  // draw range end
            getRow();
            int startLineHZ = getPaddingLeft() + getMarginWidth();
            int startLineY = getPaddingTop() + getMarginTop();
            if (vertical) {
                startLineHZ = startLineHZ + getPositionPixel() + getLineSpace_Real();
                if (arrangeType == WritingMode.VERT_RTL) {
                    // In VERT_RTL the first column is measured from the right edge and the loop
                    // then steps leftward.
                    startLineHZ = (int) (clientWidth - (getPaddingRight() + getMarginWidth()) - getTextWidth()) - getPositionPixel();
                }
            } else {
                // Shifts the first line up by the rows scrolled past the cached draw start.
                // Example: currentPage 5, lastLine 3, text height 40 gives 80 px up.
                startLineY = startLineY + getPositionPixel() - (currentPage - lastLine) * (int) getTextHeight();
            }

            float maxWidth = clientWidth - (getPaddingRight() + marginWidth);
            float maxHeight = clientHeight - (getPaddingBottom() + marginBottom);
            float touchPos = event.getX();
            float hzHeight = getTextHeight();

            if (vertical) {
                touchPos = event.getY();
                maxWidth = getTextWidth();
            } else {
                maxHeight = hzHeight;
            }

            for (int drawColum = lastLine; drawColum <= lastDraw; drawColum++) {
                float lineLeft = startLineHZ;
                // A vertical column spans one column width from its left edge; a horizontal line
                // runs to the absolute right bound.
                float lineRight = vertical ? lineLeft + maxWidth : maxWidth;

                // touch position
                if ((event.getX() >= lineLeft) && (event.getX() <= lineRight)) {
                    float lineTop = startLineY;
                    if ((event.getY() >= lineTop) && (event.getY() <= lineTop + maxHeight)) {
                        autoScroll2 = false;
                        drawPage(null, false, drawColum, null, force, touchPos);
                        // On a horizontal double page the right half shows the line getPageLine()
                        // further on; it is probed only when the left half missed.
                        if (!(autoScroll2) && (doublePage) && (!(vertical))) drawPage(null, true, drawColum + getPageLine(), null, force, touchPos);
                        if (autoScroll2) {
                            // Setting multiTouch makes every later call return false at the top
                            // until it is cleared.
                            multiTouch = true;
                            return true;
                        }
                    }
                }
                if (vertical) {
                    startLineHZ = (int) (arrangeType == WritingMode.VERT_RTL ? lineLeft - getTextWidth() : lineLeft + getTextWidth());
                } else {
                    startLineY = (int) (startLineY + getTextHeight());
                }
            }
        } catch (Exception ignore) {
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Set view dimensions and update paint and text color/size.
    // - Stores measurePaint, applies text color and font size, then
    //   calls layoutText() when a width is given.
    // Args:
    //   cursor - unused
    //   defW   - view width in pixels (-1 together with defH = use current)
    //   defH   - view height in pixels (-1 together with defW = use current)
    // -----------------------------------------------------------------------
    private void setViewSize(String cursor, float defW, float defH) {
        measurePaint = getPaint();
        try {
            measurePaint.setColor(getTextColors().getDefaultColor());
            measurePaint.setTextSize(getTextSize());
        } catch (Exception ignore) {
        }
        // Both sizes at -1 mean reuse the current client size.
        if ((defW == -1) && (defH == -1)) {
            defW = clientWidth;
            defH = clientHeight;
        }
        // A width of 0 or less skips layout and keeps the old size.
        if (defW > 0) {
            clientWidth = defW;
            clientHeight = defH;
            // Reset before every relayout.
            KoreanTextDecoder.resetBomLength();
            layoutText();
        }
    }

    // remove all image blocks
    // ----------------------------------------------------------
    private void clearImageSlots() {
        imageBlocks.clear();
    }

    // -----------------------------------------------------------------------
    // Return the index of the image block with the given path, or -1.
    // -----------------------------------------------------------------------
    private int findImageIndex(String url) {
        int result = -1;
        for (int num = 0; num < imageBlocks.size(); num++) {
            if (imageBlocks.get(num).getPath().equals(url)) {
                result = num;
                break;
            }
        }
        return result;
    }

    private int findCacheLineIndex(int index) { // ----------------------------------------------------------
        // Indexes outside the content range return -1 without scanning.
        if (index < 0) return -1;
        if (index >= getCount()) return -1;
        int result = -1;
        int num = 0;
        while (num < annotations.size()) {
            if (annotations.get(num).getIndex() == index) {
                result = num;
                break;
            }
            num = num + 1;
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Draw one image block onto the canvas.
    // - Scales the bitmap to fit the page width/height keeping aspect ratio.
    // Args:
    //   canvas    - destination canvas
    //   textRow   - x offset of the drawing
    //   textCount - y offset of the drawing
    //   right     - true to draw on the right half of a double page
    //   cellIndex - image block index
    // -----------------------------------------------------------------------
    private boolean drawImage(android.graphics.Canvas canvas, int textRow, int textCount, boolean right, int cellIndex) {
        try {
            boolean result = false;
            // With right-to-left paging the halves are swapped, so the logical right page is drawn
            // on the left half.
            if ((doublePage) && (getBidiMode() == PageDirection.RIGHT_LEFT)) right = !right;
            if ((right) && (!doublePage)) {
                result = false;
            } else {
                PageThumbnail item = findImageBlock(cellIndex);
                if (item == null) {
                    result = false;// No Frame
                } else {
                    if (item.getImage() == null) {
                        result = false;// No Image
                    } else {
                        if (isImageMode()) {
                            setImageBitmap(item.getImage());
                            result = true;
                        } else {
                            Rect bnd = new Rect();
                            bnd.left = getMarginWidth();
                            bnd.right = (int) clientWidth - getMarginWidth();
                            bnd.top = 0;
                            // The height is the rows times the text height, minus one trailing
                            // line spacing. Example: 20 rows x 40 px - 8 = 792.
                            bnd.bottom = (int) ((getTextHeight() * (columnCount)) - getLineSpace_Real());
                            if (doublePage) if (!(right)) {
                                bnd.left = getMarginWidth();
                                bnd.right = ((int) clientWidth / 2) - getMarginSplit();
                                bnd.top = 0;
                                bnd.bottom = (int) ((getTextHeight() * (columnCount)) - getLineSpace_Real());
                            } else {
                                bnd.left = ((int) clientWidth / 2) + getMarginSplit();
                                bnd.right = (int) clientWidth - getMarginWidth();
                                bnd.top = 0;
                                bnd.bottom = (int) ((getTextHeight() * (columnCount)) - getLineSpace_Real());
                            }
                            // Vertical mode overrides any double-page bounds; the width becomes
                            // columnCount column widths.
                            if (vertical) {
                                bnd.left = 0;
                                bnd.right = (int) getTextWidth() * (columnCount);
                                bnd.top = getMarginTop();
                                bnd.bottom = (int) clientHeight - getMarginBottom();
                            }
                            int pgW = item.getImage().getWidth();
                            int pgH = item.getImage().getHeight();
                            // Keeps the scale divisions below from dividing by zero.
                            if (pgW <= 0) pgW = 1;
                            if (pgH <= 0) pgH = 1;
                            // The scale is the smaller of the width and height ratios, so the
                            // image fits both ways. Example: bounds 600x800 and image 1200x1200
                            // give min(0.5, 0.667) = 0.5, so 600x600 with hOffset 100 and wOffset
                            // 0.
                            float scale = ((bnd.width()) / (float) (pgW)); // scale
                            if (scale > ((bnd.height()) / (float) (pgH)))
                                scale = ((bnd.height()) / (float) (pgH));
                            pgW = (int) (pgW * scale);
                            pgH = (int) (pgH * scale);
                            int hOffset = ((bnd.height() - pgH) / 2); // offset
                            int wOffset = ((bnd.width() - pgW) / 2);
                            if (!(isImageMode())) {
                                // The first image block is pinned to the start edge instead of
                                // centred: the top in horizontal mode, the right edge in VERT_RTL,
                                // the left edge in vertical left-to-right.
                                if (item.getIndex() == 0) {
                                    if (vertical) {
                                        if (arrangeType == WritingMode.VERT_RTL) wOffset = bnd.width() - pgW;
                                        else wOffset = 0;
                                    } else hOffset = 0;
                                }
                                // In VERT_RTL textRow is moved left by (columnCount - 1) column
                                // widths, so the image covers the columns before textRow.
                                if ((vertical) && (arrangeType == WritingMode.VERT_RTL)) textRow = textRow - (columnCount - 1) * (int) getTextWidth();
                            }
                            canvas.drawBitmap(
                                    Bitmap.createScaledBitmap(item.getImage(), pgW, pgH, false), textRow + bnd.left + wOffset, textCount + bnd.top + hOffset, getPaint()
                            );
                            result = true;
                        }
                    }
                }
            }
            return result;
        } catch (Exception ignore) {
            return false;
        }
    }

    private boolean loadImage(int index) {
        if (!(isImageMode())) return false;
        try {
            CacheTuner.saveLevel();
            CacheTuner.setLevel(this, QualityLevel.AUTO);
            // The index is clamped into 0..count-1; with no images it becomes 0.
            if (index >= getImageCount()) index = getImageCount() - 1;
            if (index < 0) index = 0;
            KeyValueStore files = HtmlToText.getImageMap();
            if (files == null) return false;
            String.format(Locale.getDefault(), "%05d", index + 1);
            String file = files.getValue(index);
            if (file.isEmpty()) return false;
            File F = new File(file);
            if (!(F.exists())) return false;
            AppUtils.touchFile(file);
            // Loading is asynchronous; true is returned once the request is issued, not when the
            // bitmap arrives.
            Glide.with(this)
                    .asBitmap()
                    .load(file)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition) {
                            try {
                                TEzViewText.this.getView().setImageBitmap(bmp);
                                TEzViewText.this.sendRootMessageDelayed(2501, 0L);
                            } catch (Exception ignore) {
                            }
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } catch (Exception ignore) {
        }
        // True is also returned when an exception was swallowed after the guards.
        return true;
    }

    private void resetScrollOffset() {
        lineOffset = 0;
    }

    // -----------------------------------------------------------------------
    // Find a free cache line.
    // - Takes the first line that has a bitmap but no index (index < 0) out
    //   of the list, or creates a new one if there is none.
    // -----------------------------------------------------------------------
    private Annotation getFreeCache_Line() {
        int idx = 0; // loop index
        while (idx < annotations.size()) {
            try {
                Annotation obj = annotations.get(idx);        // item
                // Only lines that have a bitmap and a negative index are reused. The entry is
                // taken out of the list, so the caller must set its index and add it back.
                if (obj.getBitmap() != null) {
                    if (obj.getIndex() < 0) {
                        runSizeTask(obj);
                        annotations.remove(idx);
                        return obj;       // if free, reuse
                    }
                }
            } catch (Exception ignore) {}
            idx++;
        }
        // if all busy, create
        return new Annotation();
    }

    private int getImageCount() {
        return imageCount;
    }

    // -----------------------------------------------------------------------
    // Return the text height, taken from the measure paint metrics.
    // - Updates lineOffset2 and paddingBottom from the paint metrics.
    // -----------------------------------------------------------------------
    private float getRubyTextHeight() {
        try {
            lineOffset2 = 0;
            paddingBottom = 0;
            Paint measurePaint2 = measurePaint;
            float line_height;
            if (measurePaint2 == null) line_height = getLineHeight();
            else {
                // Android ascent is negative and descent positive. Example: ascent -30 and descent
                // 8 give lineOffset2 22 and paddingBottom 8.
                paddingBottom = Math.abs(measurePaint2.descent());
                lineOffset2 = Math.abs(measurePaint2.ascent()) - Math.abs(measurePaint2.descent());
                line_height = measurePaint2.ascent() + measurePaint2.descent();
                // A sum of 5 or less falls back to getLineHeight().
                if (line_height <= 5) line_height = getLineHeight();
            }
            return line_height;
        } catch (Exception ignore) {
            // On error a fixed 3.0 is returned.
            return (float) 3.0;
        }
    }

    private String getString(String value) {
        // Null and empty both give "".
        if ((value == null) || (value.isEmpty())) return "";
        // Chars are converted only when showBorder or invertColors is set; otherwise the string is
        // returned unchanged.
        if ((!(getOption().showBorder)) && (!(getOption().invertColors))) return value;
        try {
            CharBuffer temp = new CharBuffer(value);
            CharBuffer result = new CharBuffer();
            int num = 0;
            while (num < temp.size()) {
                result.appendChar(convertChar(temp.chars[num]));
                num = num + 1;
            }
            value = result.asString();
        } catch (Exception ignore) {
        }
        return value;
    }

    // -----------------------------------------------------------------------
    // Recalculate vertical-writing layout metrics.
    // - Computes the column width, gaps, edges, columns per page, page count
    //   and the last scroll position.
    // Only runs in vertical mode.
    // -----------------------------------------------------------------------
    private void getTextInfo_Vert() {
        if (!(vertical)) return;

        try {
            updateRubyHeight();

            ascentOffset = 0;

            Paint measurePaint2 = measurePaint;
            int line_height;

            if (measurePaint2 == null) {
                line_height = getLineHeight();
                ascentOffset = line_height;
            } else {
                ascentOffset = measurePaint2.ascent();
                line_height = (int) (measurePaint2.ascent() + measurePaint2.descent());

                if (!(line_height > 5)) line_height = getLineHeight();
            }

            activePointer = (int) (line_height + scaleFontSize(line_height));

            updateContentRect();
            doublePage = false;
            viewMaxWidth = bounds.width() - (marginWidth * 2);
            viewMaxHeight = bounds.height() - marginTop - marginBottom;
            // The column gap is offsetX percent of the column pitch. Example: pitch 40 and offsetX
            // 25 give a gap of 10 and a step of 50.
            foreColor = (int) (activePointer * getOption().offsetX / 100.0F);
            fingerCount2 = activePointer + foreColor;
            charIndex = activePointer + foreColor;
            // Ruby text widens every column by extraHeight.
            if (isRubyEnabled()) {
                fingerCount2 = (int) (fingerCount2 + extraHeight);
                charIndex = (int) (charIndex + extraHeight);
            }

            leftEdge = (int) (bounds.left + marginWidth);
            topEdge = (int) (bounds.top + marginTop + ascentOffset);

            // Columns per page are (width + half a gap) / pitch. Example: width 1000, gap 10,
            // pitch 50 gives 1005 / 50 = 20.
            linesPerPage = fingerCount2 > 0 ? (int) ((viewMaxWidth + (foreColor / 2)) / charIndex) : 1;  // columns per page
            if (linesPerPage < 1) linesPerPage = 1;
            float float_tmp;
            columnCount = 0;

            // columnGap starts at 20% of the height and is capped by the width and by
            // (linesPerPage - 1) columns.
            columnGap = viewMaxHeight * 20 / (float) 100;
            maxLineWidth = viewMaxWidth;
            if (columnGap > viewMaxWidth) columnGap = viewMaxWidth;
            if (doublePage) if (columnGap > (viewMaxHeight * 20 / (float) 100)) columnGap = (viewMaxHeight * 20 / (float) 100);

            if (columnGap > (linesPerPage - 1) * charIndex) columnGap = (linesPerPage - 1) * charIndex;
            // This floor of 50 is applied last, so it can exceed the caps above.
            if (columnGap < 50) columnGap = 50;

            // Image Style Mode
            if (isImageMode()) {
                // Image mode shows one image per page, so the page count equals the image count.
                doublePage = false;
                columnCount = 1;
                linesPerPage = 1;
                minLines = getImageCount();
            } else {
                // Example: gap 160, step 50, line space 8 give (160 + 49 - 8) / 50 = 4.02, so 4
                // columns.
                float_tmp = ((columnGap + charIndex - 1) - getLineSpace_Real()) / charIndex;
                columnCount = (int) (float_tmp);
                if (columnCount < 1) columnCount = 1;
                // Page count is the line count divided by lines per page, rounded up, at least 1.
                // Example: 45 lines at 20 per page give 3.
                minLines = (lineStarts.size() + linesPerPage - 1) / linesPerPage;
                if (minLines < 1) minLines = 1;
            }

            // Example: 3 pages x 20 lines x 50 px give (3 - 1) x 20 x 50 = 2000. The value never
            // drops below one column.
            lastScrollPos = (minLines - 1) * linesPerPage * charIndex;
            if (lastScrollPos < charIndex) lastScrollPos = charIndex;
        } catch (Exception ignore) {
        }
    }

    private void resetImageCount() {
        imageCount = 0;
    }

    // -----------------------------------------------------------------------
    // Rebuild textString, collecting runs of whitespace/punctuation chars and
    // passing them to appendLineChar().
    // - Middle dots and ellipses become ',', quote chars become ' '.
    // - When plainText is set, chars matched by isCjkChar() are dropped.
    // - Does nothing when both flags are false.
    // -----------------------------------------------------------------------
    private void arrangeText(CharBuffer textString, boolean htmlEffects, boolean plainText) {
        if ((!(htmlEffects)) && (!(plainText))) return;
        try {
            CharBuffer textBuffer = new CharBuffer();        // working copy
            CharBuffer lineBuffer = new CharBuffer();        // collected run
            textBuffer.setFromBuffer(textString);
            // Trimming and then appending '\n' makes the text end in a run char, so the flush
            // below always sees a pending run.
            textBuffer.trimEnd();
            textBuffer.appendChar('\n');
            textString.clear();
            int index;
            boolean needAppend = false;
            boolean endChar;

            index = 0;
            while (index < textBuffer.size()) {
                // Inline markers take 7 chars. They are skipped whole and are not copied to the
                // output.
                if (HtmlToText.getMarkerType(textBuffer.chars, index) != InlineTokenType.NONE) {
                    index = index + 7;
                    continue;
                }
                if ((textBuffer.chars[index] == '·') || (textBuffer.chars[index] == '‥') || (textBuffer.chars[index] == '…'))
                    textBuffer.chars[index] = ',';
                if (AppUtils.isQuoteChar(textBuffer.chars[index])) textBuffer.chars[index] = ' ';
                endChar = AppUtils.isWhitespaceChar(textBuffer.chars[index]) ||
                        AppUtils.isPunctuationChar(textBuffer.chars[index], false);
                // Whitespace and punctuation other than a plain space are gathered into
                // lineBuffer; a plain space flushes the run and is copied as is.
                if (endChar && (textBuffer.chars[index] != ' ')) {
                    lineBuffer.appendChar(textBuffer.chars[index]);
                    index++;
                    needAppend = true;
                    continue;
                }
                if (lineBuffer.size() > 0) appendLineChar(textString, lineBuffer, textBuffer, index);
                if (!(plainText) || !(KoreanTextDecoder.isCjkChar(textBuffer.chars[index]))) textString.appendChar(textBuffer.chars[index]);
                index++;
                needAppend = false;
            }

            if (needAppend && (lineBuffer.size() > 0)) appendLineChar(textString, lineBuffer, null, -1);
        } catch (Exception ignore) {}
    }

    // -----------------------------------------------------------------------
    // Return the cache line for the given content line index.
    // - Reuses the cached line if its index matches; otherwise takes a free
    //   line and inserts it in index order.
    // Args:
    //   cacheIndex - content line index
    // Returns the cache entry, or null when out of range or on error.
    // -----------------------------------------------------------------------
    private Annotation getOrCreateCacheLine(int cacheIndex) {
        try {
            if ((cacheIndex < 0) || (cacheIndex >= getCount())) return null;
            Annotation result = null;

            int pos;
            Annotation srand;
            pos = findCacheLineIndex(cacheIndex);
            if (pos >= 0) {
                srand = annotations.get(pos);
                if (srand != null) {
                    // A cached line is reused only if it has a bitmap and its index still matches.
                    if ((srand.getBitmap() != null) && (srand.getIndex() == cacheIndex)) {
                        result = srand;
                    } else {
                        // An entry without a bitmap is dropped; one with a bitmap goes to
                        // runSizeTask, and a free line is taken below.
                        if (srand.getBitmap() == null) annotations.remove(pos);
                        else runSizeTask(srand);
                    }
                }
            }
            if (result == null) {
                result = getFreeCache_Line();
                result.setIndex(cacheIndex);
                pos = -1;
                // The new line goes in before the first entry with a larger index, keeping the
                // list in ascending index order.
                for (int j = 0; j < annotations.size(); j++) {
                    if (annotations.get(j).getIndex() > cacheIndex) {
                        pos = j;
                        break;
                    }
                }
                if (pos >= 0) annotations.add(pos, result);
                else annotations.add(result);
            }
            return result;
        } catch (Exception ignore) {
            return null;
        }
    }

    // -----------------------------------------------------------------------
    // Release cached lines whose index is <= specified line.
    // -----------------------------------------------------------------------
    private void releaseCacheLinesBefore(int line) {
        // A line outside 0..getCount()-1 releases nothing.
        if ((line < 0) || (line >= getCount())) return;
        try {
            // Entries stay in the list here; each match is only passed to runSizeTask.
            for (int i = annotations.size() - 1; i >= 0; i--) {
                if (annotations.get(i).getIndex() <= line)
                    runSizeTask(annotations.get(i));
            }
        } catch (Exception ignore) {
        }
    }

    private boolean isImageMode() {
        // Needs firstRefresh and at least one image.
        return (firstRefresh && (getImageCount() > 0));
    }

    // -----------------------------------------------------------------------
    // Release cached lines whose index is >= specified line.
    // -----------------------------------------------------------------------
    private void releaseCacheLinesFrom(int line) {
        if ((line < 0) || (line >= getCount())) return;
        try {
            for (int i = annotations.size() - 1; i >= 0; i--) {
                if (annotations.get(i).getIndex() >= line)
                    runSizeTask(annotations.get(i));
            }
        } catch (Exception ignore) {
        }
    }

    // -----------------------------------------------------------------------
    // Dispatch to rearrange() or deleteLines() based on the current
    // text arrangement setting.
    // -----------------------------------------------------------------------
    private void arrangeByType(CharBuffer textBuffer) {
        try {
            TextCleanupMode textType = getTextArrangeType();
            if (textType == TextCleanupMode.NONE) return;
            // Empty text is left untouched.
            if (textBuffer.isEmpty()) return;
            if (textType == TextCleanupMode.REARRANGE) rearrange(textBuffer);
            else if (textType == TextCleanupMode.DELETE_LINE) deleteLines(textBuffer);
        } catch (Exception ignore) {
        }
    }

    // -----------------------------------------------------------------------
    // Rearrange text: keep up to 3 line breaks between text lines.
    // -----------------------------------------------------------------------
    private void rearrange(CharBuffer textBuffer) {
        rearrangeLines(textBuffer, 3);
    }

    // -----------------------------------------------------------------------
    // Delete blank lines (single line break between text lines).
    // -----------------------------------------------------------------------
    private void deleteLines(CharBuffer textBuffer) {
        rearrangeLines(textBuffer, 1);
    }

    // -----------------------------------------------------------------------
    // Returns true when the char of textBuffer at index is a comma and the
    // chars of source around it are digits (e.g. "1,000").
    // -----------------------------------------------------------------------
    private boolean isSeparatorBetween(CharBuffer source, int index) {
        boolean result = false;
        if ((source == null) || (index <= 0) || (index >= source.size() - 1)) return result;
        if ((textBuffer.chars[index] == ',') || (textBuffer.chars[index] == '，')) {
            if ((AppUtils.isDigitChar(source.chars[index - 1])) && (AppUtils.isDigitChar(source.chars[index + 1]))) {
                result = true;
            }
        }
        return result;
    }

    // -----------------------------------------------------------------------
    // Core loop for rearrange()/deleteLines().
    // - Trims each line, puts up to 3 line breaks (1 when limit_value <= 1)
    //   before each text line and cuts lines made of ruler chars to at most
    //   16 chars (8 on a double page).
    // -----------------------------------------------------------------------
    private void rearrangeLines(CharBuffer textBuffer, int limit_value) {
        try {
            if (textBuffer.isEmpty()) return;

            // - count line endings in the first 1000 chars
            int i = 0;
            int cr = 0;
            int lf = 0;

            int maxRun;
            int count;
            int srcLen = textBuffer.size();

            // Only the first 1000 chars are sampled. Carriage returns with no line feed mean '\r'
            // ends lines; any line feed means '\n' does.
            while ((i < srcLen) && (i < 1000)) {
                if ((textBuffer.chars[i] == '\r') || (textBuffer.chars[i] == '\n')) {
                    if (textBuffer.chars[i] == '\r') cr++;
                    else lf++;
                }
                i++;
            }
            boolean isMac = (cr > 0) && (lf == 0);
            // Mac OS 9 ending
            CharBuffer buffer = new CharBuffer();
            // The text is copied out first because textBuffer is rebuilt in place.
            buffer.setCharsLen(textBuffer.chars, textBuffer.size());
            textBuffer.clear();
            char endChar;

            if (isMac) endChar = 13;
            else endChar = 10;

            i = 0;
            int next;
            int txtIndex;
            int lineLen;
            maxRun = 16;
            if (doublePage) maxRun = 8;
            int maxGap = limit_value;
            if (maxGap < 1) maxGap = 1;
            int word_count = 0;
            do {
                next = buffer.indexOfChar(i, endChar, false);
                // With no further line end the last line runs to the end of the buffer.
                if (next < 0) next = buffer.size() - 1;
                if (next < 0) return;
                txtIndex = buffer.skipWhitespaceFrom(i, next);
                if (txtIndex < 0) return;
                lineLen = buffer.lastNonWhitespace(txtIndex, next);
                count = buffer.trimmedRangeLength(txtIndex, next);
                if (count < 0) return;
                if (count == 0) {
                    word_count++;     // blank line
                } else {
                    // A text line after k blank lines gets k + 1 line breaks, clamped to 1..3, or
                    // always 1 when the limit is 1 or less. Example: two blank lines before it
                    // give 3 breaks. The first text line always gets at least one break.
                    word_count++;
                    if (word_count < 2) word_count = 1;
                    if (word_count > 3) word_count = 3;    // 1~3
                    if (maxGap <= 1) word_count = 1;
                    for (int iS = 0; iS < word_count; iS++) {
                        textBuffer.appendChar('\n');
                    }
                    // run length of ruler chars
                    int ruler_run;
                    if (isRulerChar(buffer.chars[txtIndex])) {
                        ruler_run = 1;
                        // The counter resets on every non-ruler char. When it ends nonzero it
                        // replaces the line length, capped at maxRun. Example: 40 '-' chars keep
                        // 16, or 8 on a double page.
                        for (int iS = txtIndex + 1; iS < txtIndex + lineLen; iS++) {
                            if (isRulerChar(buffer.chars[iS])) ruler_run = ruler_run + 1;
                            else ruler_run = 0;
                        }
                    } else {
                        ruler_run = 0;
                    }
                    if (ruler_run >= maxRun) ruler_run = maxRun;
                    if (ruler_run != 0) lineLen = ruler_run;
                    textBuffer.appendRange(buffer.chars, txtIndex, lineLen);
                    word_count = 0;
                }
                i = next + 1;
            } while ((i < buffer.size() - 1) && (next < buffer.size() - 1));
        } catch (Exception ignore) {
        }
    }

}
