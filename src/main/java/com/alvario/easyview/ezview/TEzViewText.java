package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.DocumentNode;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.charset.KoreanTextDecoder;
import app.charset.TextEncoding;
import app.image.CacheTuner;
import app.image.QualityLevel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alvario.easyview.other.BaseView;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class TEzViewText extends ReaderView {

    private static final FileType DEFAULT_TYPE = FileType.TEXT;

    private enum SpanKind {
        NONE, BLOCK, COLOR, LINK
    }

    private static class BlockInfo {
        int start = 0;
        int end = 0;
        /**
         * A block made here is coloured unless its kind is changed.
         */
        TEzViewText.SpanKind kind = TEzViewText.SpanKind.COLOR;

        BlockInfo() {
        }

        BlockInfo(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private static class Bounds {
        float left = 0;
        float top = 0;
        float right = 0;
        float bottom = 0;
    }

    public interface TextCallback {
        void onLinkClick(String link);

        void onDismiss();
    }

    private class Annotation extends BitmapBuffer {
        @Override
        public void computeSize() {
            this.width = (int) TEzViewText.this.clientWidth;
            this.height = (int) TEzViewText.this.getTextHeight();

            if (TEzViewText.this.clientWidth > this.width) {
                this.width += 1;
            }

            if (TEzViewText.this.vertical) {
                this.width = (int) TEzViewText.this.getTextWidth();
                this.height = (int) TEzViewText.this.clientHeight;
                if (TEzViewText.this.clientHeight > this.height) {
                    this.height += 1;
                }
            }
        }
    }

    private static class IdleTask extends PageThumbnail {

    }

    public final CharBuffer textBuffer = new CharBuffer();
    public int currentIndex = -1;
    public String filePath = "";
    public boolean autoRefresh = false;
    public TextEncoding encodeType = TextEncoding.ttAuto;
    /**
     * Starts as a copy of the initial value of encodeType.
     */
    public TextEncoding encodeType2 = encodeType;
    public int cursor = 0;
    public int currentPage = 0;
    public int anchorRow = -1;
    protected int lineOffset = 0;
    private static int maxCharCount = 200;
    private TEzViewText.FlingTask flingTask;
    private final DashPathEffect dashEffect = new DashPathEffect(new float[]{3, 6}, 1);
    private final RectF bounds = new RectF();
    private Bitmap backImage = null;
    private TEzViewText.BlockInfo blockInfo = null;
    private String rubyOpen = "\u300a";
    private String rubyClose = "\u300b";
    private Paint measurePaint = null;
    private GestureDetector gestureDetector = null;
    private float extraHeight = 0;
    private final Paint bufferPaint = new Paint();
    private float lineOffset2 = 0;
    private float paddingBottom = 0;
    private boolean isRtl = false;
    private int columnCount2 = 0;
    private int foreColor = 0;
    private int charIndex = 0;
    private int fingerCount2 = 0;
    private int activePointer = 0;
    private float ascentOffset = 0;
    private int leftEdge = 0;
    private int indentWidth = 0;
    private int marginWidth = 0;
    private int marginTop = 0;
    private int marginBottom = 0;
    private int marginSplit = 0;
    private int splitGap = 0;
    private int linesPerPage = 0;
    private int minLines = 0;
    private float fontSize = -1;
    private String fontColor = "#FFFFFFFF";
    private int layoutLock = 0;
    private int backgroundColor = 0;
    private final char[] singleChar = new char[1];
    private int blockStart = 0;
    private int blockEnd = 0;
    private boolean doublePage = false;
    private final TEzViewText.Bounds bounds2 = new TEzViewText.Bounds();
    private int colorValue = 0;
    private boolean enabledFlag = true;
    private boolean autoScroll = false;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private float maxLineWidth = 0;
    private float columnGap = 0;
    private int columnCount = 0;
    private final List<Integer> lineStarts = new ArrayList<>();
    private boolean vertical = false;
    private WritingMode alignType = WritingMode.AUTO;
    private WritingMode arrangeType = alignType;
    private float cachedOffset = 0;
    private float charSpacing = 0;
    private int ttsBegin = -1;
    private int ttsEnd = -1;
    private boolean isScrollable = true;
    private boolean hasLayoutDone = false;
    private boolean autoScrollRunning = false;
    private boolean firstRefresh = false;
    private int imageCount = 0;
    /**
     * Holds one entry for every possible UTF-16 char value, 0 through 65535, so any char can index
     * it directly.
     */
    private final float[] charWidths = new float[65536];
    private final LineBuffer lineBuffer = new LineBuffer();
    private final List<TEzViewText.IdleTask> imageBlocks = new ArrayList<>();
    private final List<TEzViewText.Annotation> annotations = new ArrayList<>();
    private volatile boolean loading2 = false;
    private TextView textView = null;
    private boolean autoScroll2 = false;
    private String commentId = "";
    private String commentText = "";
    private String fragmentAnchor = "";
    private TEzViewText.TextCallback changeListener = null;
    private int extraSpacing = 0;
    private boolean cacheValid = false;
    private int columns = 1;
    private Timer scrollTimer = null;
    private boolean autoScroll3 = false;
    private int hitCharIndex = -1;

    public TEzViewText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.viewType = FileType.TEXT;
        this.initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // Any failure during setup is swallowed, leaving the view without some of its listeners.
        try {
            measurePaint = getPaint();
            this.setZoomEnabled(false);
            this.setState(BaseView.ViewState.NONE);
            TEzViewText.GestureHandler gestureHandler = new TEzViewText.GestureHandler();
            this.gestureDetector = new GestureDetector(this.getContext(), gestureHandler);
            this.setOnTouchListener(new TEzViewText.TouchHandler());
            this.setOnClickListener(ptView -> this.onRefreshClick(ptView));
            // The handler uses the main looper, so task messages are handled on the UI thread.
            this.setViewHandler(new Handler(Looper.getMainLooper(), message -> handleTaskMessage(message)));
        } catch (Exception e) {
        }
    }

    private MenuAction hitTest(GestureType gestureType, MotionEvent event) {
        return resolveTouchAction(DEFAULT_TYPE, gestureType, event);
    }

    /**
     * Returns 0 for any index outside lineStarts, including a negative one.
     */
    private int getIndentWidth(int index) {
        try {
            if (lineStarts == null) {
                return 0;
            }

            if (index >= 0 && index <= lineStarts.size() - 1) {
                return lineStarts.get(index);
            }

        } catch (Exception ignored) {
        }

        return 0;
    }

    private String loadPage(int page) {
        if (page < 0) {
            page = 0;
        }

        try {
            String text = this.getView().getFileName();

            if (text == null || text.isEmpty()) {
                return "";
            }

            // Only image mode with at most one image yields a result. Every other path, and any
            // failure, returns an empty string.
            if (isImageMode() && getImageCount() <= 1) {
                DocumentNode doc1 = ImageStorage.getRenderer().getCurrentDocument();
                if (doc1 == null) {
                    return "";
                }

                DocumentNode doc2 = doc1.getParent();
                if (doc2 == null) {
                    return "";
                }

                int count = doc2.getChildren().size();
                if (count <= 0) {
                    return "";
                }

                // The page is clamped to the range from 0 to count - 1.
                if (page >= count) {
                    page = count - 1;
                }
                if (page < 0) {
                    page = 0;
                }
                if (page < 0 || page >= count) {
                    return "";
                }

                FileEntry entry = FileEntry.parse(this.getView().getFileName());
                if (entry == null) {
                    return "";
                }

                String.format(Locale.getDefault(), "%c", 5);

                List<String> images = entry.getParts();
                String entryName = ((DocumentNode) doc2.getChildren().get(page)).getEntryName();
                ImageStorage.getRenderer().collectImages(getContext(), images, entryName);

                // The start page is cleared before the entry is turned back into text.
                entry.setStartPage(-1);
                return entry.toString();
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    private void appendLeadChar(CharBuffer target, CharBuffer line, CharBuffer source, int index) {
        String text;
        try {
            // Ideographic spaces and tabs count as blanks. A line left empty after trimming
            // becomes a single space, so it still adds one char.
            line.replace(0, '\u3000', ' ', false);
            line.replace(0, '\t', ' ', false);
            text = line.asString().trim();
            if (text.isEmpty()) {
                text = " ";
            }
        } catch (Exception ignored) {
            // If reading the line fails, nothing is appended and the line is not cleared.
            return;
        }

        try {
            // a line of dashes only turns blank unless the source char at index keeps it
            if (index >= 0 && source != null && isAllChar(text, '-')
                    && !AppUtils.isDelimiter(source.chars[index])) {
                text = " ";
            }
        } catch (Exception ignored) {
        }

        try {
            line.setStr(text.trim());
            // Only the first char of the line is appended to target. The line is then cleared so
            // the caller can reuse it.
            if (line.length() > 0) {
                char first = line.chars[0];
                // brackets are taken as a blank
                target.append(first != '(' && first != ')' && first != '[' && first != ']'
                        && first != '{' && first != '}' ? first : ' ');
            }
            line.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Each path is listed at most once. A later call for the same path changes nothing, even with
     * a bitmap.
     */
    private void addImageEntry(String path, int page, Bitmap loaded, String original) {
        try {
            int index = this.findImageIndex(path);
            if (index >= 0) {
                return;
            }

            TEzViewText.IdleTask task = new TEzViewText.IdleTask();
            task.setPath(path);
            task.setName(original);
            task.setIndex(page);
            if (loaded != null) {
                task.setImage(loaded);
            }
            this.imageBlocks.add(task);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when the image is already loaded or a load has started. The bitmap then arrives
     * asynchronously.
     */
    private boolean loadImage(String path, int page) {
        try {
            // The cache level is changed before the lookup, so it changes even when this returns
            // false.
            CacheTuner.saveImageCacheLevel();
            CacheTuner.setImageCacheLevel(this, QualityLevel.AUTO);

            int index = this.findImageIndex(path);
            if (index < 0) {
                return false;
            }

            TEzViewText.IdleTask task = this.imageBlocks.get(index);
            if (task == null) {
                return false;
            }

            if (task.getImage() != null) {
                return true;
            }

            if (task.getName() == null || task.getName().isEmpty()) {
                return false;
            }

            File file = new File(task.getName());
            if (!file.exists()) {
                return false;
            }

            file.setLastModified(System.currentTimeMillis());

            Glide.with(this).asBitmap().load(task.getName()).into(new CustomTarget<Bitmap>() {

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    try {
                        task.setImage(resource);
                        if (page >= 0) {
                            task.setIndex(page);
                        }
                        // postInvalidate may be called from any thread, so the redraw is safe to
                        // request from this callback.
                        TEzViewText.this.postInvalidate();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
            return true;

        } catch (Exception ignored) {
            return false;
        }
    }

    private void incrementRepaintCount() {
        this.imageCount++;
    }

    private void runSizeTask(TEzViewText.Annotation annotation) {
        if (annotation == null) {
            return;
        }

        try {
            annotation.resetIndex();
            annotation.setLoaded(false);
        } catch (Exception ignored) {
        }
    }

    private void enlargeTextSize() {
        try {
            this.setTextSizeUnit(1, this.fontSize + 10);
        } catch (Exception ignored) {
        }
    }

    private String getCharString(char[] buffer, int index, int length) {
        // Reset first, so a plain char, or a failure before the Indic branch, makes the caller
        // advance by exactly one char.
        this.extraSpacing = 0;

        try {
            if (KoreanTextDecoder.isIndicChar(buffer[index])) {
                this.extraSpacing = length - 1;
                return new String(buffer, index, length);
            }

            char ch = this.convertChar(buffer[index]);
            this.singleChar[0] = ch;
            return new String(this.singleChar, 0, 1);
        } catch (Exception ignored) {
        }
        return " ";
    }

    private boolean drawPageLine(Canvas canvas, boolean twoColumn, int index, Paint paint, boolean whiteFont) {
        return drawPage(canvas, twoColumn, index, paint, whiteFont, -1);
    }

    /**
     * Counts the chars that are not line breaks, in the range from start up to but not including
     * end. Each 7-char marker is skipped whole. Example: "ab\ncd" gives 4.
     */
    private int countVisibleChars(CharBuffer ctx, int start, int end) {
        int visibleLen = 0;
        try {
            int idx = start;
            while (idx < ctx.length()) {
                if (idx >= end) {
                    break;
                }

                // a marker token is 7 chars long
                if (HtmlToText.getMarkerType(ctx.chars, idx) != InlineTokenType.NONE) {
                    idx += 7;
                } else {
                    if (ctx.chars[idx] != '\n' && ctx.chars[idx] != '\r') {
                        visibleLen++;
                    }
                    idx++;
                }
            }
        } catch (Exception ignored) {
        }

        return visibleLen;
    }

    private boolean drawLineText(Canvas canvas, boolean pageLine, int page, Paint renderer,
                                 boolean dimmed, float selection) {
        try {
            this.hitCharIndex = -1;
            BlockInfo block = this.computePageRange(page);
            if (block == null) {
                return true;
            }

            float lineRemaining = this.bounds2.right;
            // The position along the line starts at the magnitude of ascentOffset and grows by one
            // step per glyph.
            float lineWidth = Math.abs(this.ascentOffset);
            float bottom = this.bounds2.bottom;

            KoreanTextDecoder.resetBomLength();

            // a hit test only runs for a given position
            boolean inLink = selection >= 0 && dimmed;
            int idx = block.start;
            String rubyMarkerId = "";
            boolean rubyReplacementDraw = false;
            float rubyPos = -1;

            // The loop stops at the block end or the buffer end, whichever comes first, and also
            // stops on a negative index.
            while (idx < block.end && idx < this.textBuffer.length() && idx >= 0) {
                // a marker token is 7 chars: a 2-char tag followed by a 5-char id
                InlineTokenType markerType = HtmlToText.getMarkerType(this.textBuffer.chars, idx);
                if (markerType == InlineTokenType.RUBY) {
                    CharBuffer buffer = new CharBuffer();
                    buffer.appendRange(this.textBuffer.chars, idx + 2, 5);
                    rubyMarkerId = buffer.asString();
                    idx += 7;
                    rubyReplacementDraw = true;
                    continue;
                }

                if (markerType == InlineTokenType.IMG) {
                    CharBuffer buffer = new CharBuffer();
                    buffer.appendRange(this.textBuffer.chars, idx + 2, 5);
                    String imgRef = buffer.asString();
                    idx += 7;
                    // Images are queued and loaded only while drawing, not during a hit test.
                    // addImageEntry ignores a path that is already listed.
                    if (selection < 0 && this.isImageRubyOn()) {
                        this.addImageEntry(imgRef, page, null, HtmlToText.getImageMap().getString(imgRef));
                        this.loadImage(imgRef, page);
                    }
                    continue;
                }

                if (markerType == InlineTokenType.IMG_BLANK) {
                    idx += 7;
                    continue;
                }

                if (markerType == InlineTokenType.CMT_BEG) {
                    CharBuffer buffer = new CharBuffer();
                    buffer.appendRange(this.textBuffer.chars, idx + 2, 5);
                    this.commentId = buffer.asString();
                    this.commentText = HtmlToText.getLinkMap().getString(this.commentId);
                    idx += 7;
                    // When not dimmed, the comment span is marked as a link only while loading2 is
                    // set. When dimmed, inLink keeps the value it was given for the hit test.
                    if (!dimmed) {
                        inLink = this.loading2;
                    }
                    continue;
                }

                if (markerType == InlineTokenType.CMT_END) {
                    idx += 7;
                    if (!dimmed) {
                        inLink = false;
                    }
                    continue;
                }

                String glyphStr = this.getCharString(this.textBuffer.chars, idx, block.end);

                float glyphWidth = this.getStringWidth(glyphStr);
                if (glyphWidth > 0) {
                    TEzViewText.SpanKind spanKind = TEzViewText.SpanKind.NONE;
                    // An explicit block span takes precedence over the link span of a comment.
                    if (this.getBlockInfo() != null && idx >= this.getBlockInfo().start && idx < this.getBlockInfo().end) {
                        spanKind = this.getBlockInfo().kind;
                    } else if (inLink) {
                        spanKind = TEzViewText.SpanKind.LINK;
                    }

                    if (selection < 0) {
                        if (isRubyEnabled()) {
                            if (rubyReplacementDraw && !rubyMarkerId.isEmpty()) {
                                String rubyText = HtmlToText.getRubyMap().getString(rubyMarkerId);
                                if (rubyText != null && !rubyText.isEmpty()) {
                                    try {
                                        // The ruby is drawn at the reduced size. The finally block
                                        // restores the full size and the colour even if drawing
                                        // throws. Example: fontSize 20 gives 30 for text and 18
                                        // for ruby.
                                        String displayRuby = getString(rubyText);
                                        renderer.setColor(colorValue);
                                        reduceTextSize();
                                        float rubyStartY = lineWidth - lineOffset2;
                                        // rubyPos is set only by the first ruby on the page. Later
                                        // rubies start no earlier than where the previous one
                                        // ended.
                                        if (rubyPos < 0) {
                                            rubyPos = rubyStartY;
                                        }
                                        // centre the ruby over the glyph, never overlapping the previous one
                                        float rubyDrawY = rubyStartY + (glyphWidth - renderer.measureText(displayRuby)) / 2;
                                        if (rubyDrawY >= rubyPos) {
                                            rubyPos = rubyDrawY;
                                        }

                                        for (char rch : displayRuby.toCharArray()) {
                                            float rw = renderer.measureText(String.valueOf(rch));
                                            drawChar(canvas, rch, extraHeight * 0.01f + (activePointer + 0.0f), rubyPos, rw, spanKind, renderer);
                                            rubyPos += rw;
                                        }

                                    } finally {
                                        enlargeTextSize();
                                        renderer.setColor(backgroundColor);
                                    }
                                }
                            }
                            // Chars below U+0100, and sentence separators, go through
                            // drawRotatedPunctuation. All other chars go through drawStyledText.
                            if (this.textBuffer.chars[idx] >= '\u0100' && !AppUtils.isSentenceSeparator(this.textBuffer.chars[idx])) {
                                drawStyledText(canvas, glyphStr, 0, lineWidth, glyphWidth, spanKind, renderer);
                            } else {
                                drawRotatedPunctuation(canvas, glyphStr, 0, lineWidth, glyphWidth, spanKind, renderer);
                            }
                        } else {
                            if (this.textBuffer.chars[idx] >= '\u0100' && !AppUtils.isSentenceSeparator(this.textBuffer.chars[idx])) {
                                drawStyledText(canvas, glyphStr, 0, lineWidth, glyphWidth, spanKind, renderer);
                            } else {
                                drawRotatedPunctuation(canvas, glyphStr, 0, lineWidth, glyphWidth, spanKind, renderer);
                            }
                        }
                    }

                    // The next glyph starts after this one's width plus a gap. A space takes
                    // cachedOffset when that is positive; every other char takes charSpacing.
                    // Example: width 12 and charSpacing 2 give a step of 14.
                    float nextWidth = lineWidth + glyphWidth
                            + ((this.cachedOffset > 0 && this.textBuffer.chars[idx] == ' ') ? this.cachedOffset : this.charSpacing);

                    // In a hit test, the first linked glyph that starts at or past the selection
                    // position wins. Its index is kept in hitCharIndex, and the link opens only
                    // when not dimmed. Drawing passes a negative selection, so it never stops
                    // here.
                    if (selection >= 0 && inLink && selection <= lineWidth) {
                        this.autoScroll2 = true;
                        this.hitCharIndex = idx;
                        if (!dimmed) {
                            this.openLink(this.commentText);
                        }
                        return true;
                    }

                    lineWidth = nextWidth;
                }

                idx += 1;
                // getCharString sets extraSpacing on every call, so together with the step above
                // the index moves past every char that went into glyphStr: one for a plain char,
                // more for an Indic run.
                idx += this.extraSpacing;
                // A ruby marker applies only to the glyph right after it.
                rubyReplacementDraw = false;
            }

            return true;

        } catch (Exception e) {
            return true;
        }
    }

    private boolean layoutLineStart(boolean columnStart, int index) {
        // The second column is laid out only in double-page mode. Indexes at or past getCount()
        // produce no layout.
        if (columnStart && !doublePage) {
            return false;
        }

        if (index >= this.getCount()) {
            return false;
        }

        this.bounds2.right = this.bounds.width();
        this.bounds2.left = this.leftEdge;
        this.bounds2.top = this.ascentOffset;
        this.bounds2.bottom = this.bounds.right;

        if (columnStart) {
            this.bounds2.left = this.leftEdge + clientWidth / 2.0f + this.splitGap;
        }

        // In right-to-left double-page mode this overrides the left edge for both columns.
        if (this.doublePage && getBidiMode() == PageDirection.RIGHT_LEFT) {
            this.bounds2.left = this.clientWidth - this.getTextWidth();
        }

        if (this.isIndentLine(index)) {
            // A vertical line is indented along the top, and a horizontal line along the left.
            if (this.vertical) {
                this.bounds2.top += this.getIndentSize();
            } else {
                this.bounds2.left += this.getIndentSize();
            }
        }

        return true;
    }

    private void updateAutoScroll(boolean ttsPaused) {
        if (this.getAutoScrollType() == ScrollUnit.PIXEL) {
            this.fileState = 0;
            this.columns = 1;
            // A pixel scroll widens the step (columns) until the per-step delay reaches 5, giving
            // up after 51 tries. The delay is then raised to at least 10. Example: delay 1000,
            // fingerCount2 50 and 10 lines give 2, then 4, then 6 at three columns, which is then
            // raised to 10.
            this.pageCounter = this.autoScrollDelay / (this.fingerCount2 * this.getPageLine());
            int safetyLimit1 = 0;

            while (this.pageCounter < 5) {
                this.columns++;
                this.pageCounter = this.autoScrollDelay * this.columns / (this.fingerCount2 * this.getPageLine());

                safetyLimit1++;
                if (safetyLimit1 > 50) {
                    break;
                }
            }

            if (this.pageCounter < 10) {
                this.pageCounter = 10;
            }

        } else if (this.getAutoScrollType() == ScrollUnit.LINE) {
            this.fileState = 2000;
            int lines = this.getPageLine();

            // Clamped so that a page with no lines still gives a delay rather than a division by
            // zero. Example: a delay of 3000 over 30 lines gives 100 per line.
            if (lines <= 0) {
                lines = 1;
            }

            this.pageCounter = this.autoScrollDelay / lines;

        } else if (this.getAutoScrollType() == ScrollUnit.PAGE) {
            this.fileState = this.autoScrollDelay;
            this.pageCounter = this.autoScrollDelay;
        }

        // fileState is kept only while TTS is paused.
        if (!ttsPaused) {
            this.fileState = 0;
        }

        if (this.hasAutoScroll()) {
            // The next scroll step is due pageCounter milliseconds from now.
            this.lastTimeStamp = System.currentTimeMillis() + this.pageCounter;
        }
    }

    private boolean layoutLineEnd(boolean isPage2, int index) {
        if (isPage2 && !doublePage) {
            return false;
        }

        if (index >= this.getCount()) {
            return false;
        }

        this.bounds2.left = this.leftEdge;
        this.bounds2.top = this.ascentOffset;

        // With ruby on, the line starts lower by extraHeight to leave room for the ruby.
        if (this.isRubyEnabled()) {
            this.bounds2.top += this.extraHeight;
        }
        this.bounds2.bottom = this.bounds.right;

        // In double-page mode the first column ends at the middle of the bounds.
        if (this.doublePage && !isPage2) {
            this.bounds2.bottom = this.bounds.left + this.bounds.width() / 2;
        }

        if (isPage2) {
            this.bounds2.left = this.bounds.width() / 2 + this.splitGap;
        }

        // Right-to-left swaps the two columns: the first goes to the right half and the second
        // starts at leftEdge.
        if (this.doublePage && getBidiMode() == PageDirection.RIGHT_LEFT) {
            this.bounds2.left = this.bounds.width() / 2 + this.splitGap;
            if (isPage2) {
                this.bounds2.left = this.leftEdge;
            }
        }

        if (this.isIndentLine(index)) {
            this.bounds2.left += this.getIndentSize();
        }

        return true;
    }

    private boolean isAllChar(String text, char c) {
        CharBuffer test = new CharBuffer(text);
        for (int i = 0; i < test.length(); i++) {
            if (test.chars[i] != c) {
                return false;
            }
        }

        return true;
    }

    private boolean isIndentLine(int index) {
        if (!this.getIndent()) {
            return false;
        }
        BlockInfo info = this.computeRange(index, false, false, false);
        if (info == null) {
            return false;
        }
        if (index == 0) {
            return true;
        }
        // Apart from the first line, a line is indented only when the char just before it is a
        // line break.
        int pos = info.start - 1;
        if (pos >= 0 && pos > info.start - 1 - 7) {
            if (this.textBuffer.chars[pos] == '\n') {
                return true;
            }
            // a ruby marker right before the line may follow the line break
            int prevPos = pos - 7;
            return HtmlToText.getMarkerType(this.textBuffer.chars, prevPos + 1) == InlineTokenType.RUBY
                    && prevPos >= 0 && this.textBuffer.chars[prevPos] == '\n';
        }
        return false;
    }

    private void reduceTextSize() {
        try {
            float small = (fontSize + 10) * 3f / 5;
            this.setTextSizeUnit(1, small);
        } catch (Exception ignored) {
        }
    }
}
