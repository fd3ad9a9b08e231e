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
import app.worker.InteractionLock;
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
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.View;
import app.catalog.BookNavigator;
import app.catalog.FileExtensions;
import app.catalog.KeyValueStore;
import app.catalog.SwipeDetector;
import app.catalog.ValueHolder;
import app.charset.TextEncoding;
import app.image.GrayscaleTransform;
import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.TimerTask;

public class TEzViewText extends ReaderView {

    private static final FileType DEFAULT_TYPE = FileType.TEXT;

    private enum SpanKind {
        NONE, BLOCK, COLOR, LINK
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
    private final ViewerSettings lineBuffer = new ViewerSettings();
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
    private int lastIndex = -1;
    private int topEdge = 0;
    protected int lastScrollPos = 0;
    private final RectF textRect = new RectF();
    private final List<Integer> lineIndexes = new ArrayList<Integer>();
    public TextEncoding textEncoding;
    private boolean imageOnly = false;
    private boolean timerActive = false;
    private final RectF boundsRect = new RectF();
    public String currentText = "";
    public boolean reloadPending = false;
    public TextEncoding textType;
    public TextEncoding loadedTextType = textType = TextEncoding.ttAuto;
    public int savedRow = 0;
    private int scrollLeft = 0;
    private int scrollTop = 0;
    private int backImageWidth = 0;
    private int backImageHeight = 0;
    private int selectStart = -1;
    private int selectEnd = -1;
    private String lastLink = "";
    private boolean selecting = false;
    private boolean isVertical = false;
    private boolean pendingUpdate = false;
    private WritingMode writingMode;
    private boolean splitActive = false;
    private int anchorIndex = 0;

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
                DocumentNode doc1 = ImageStorage.getRenderer().getCurrentPage();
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
                ImageStorage.getRenderer().addToHistory(getContext(), images, entryName);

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
            line.replaceAllChar(0, '\u3000', ' ', false);
            line.replaceAllChar(0, '\t', ' ', false);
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
                    && !AppUtils.isSentenceSeparator(source.chars[index])) {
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
                target.appendChar(first != '(' && first != ')' && first != '[' && first != ']'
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
            CacheTuner.saveLevel();
            CacheTuner.setLevel(this, QualityLevel.AUTO);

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
    // passing them to appendLeadChar().
    // - Middle dots and ellipses become ',', quote chars become ' '.
    // - When plainText is set, chars matched by isCjkChar() are dropped.
    // - Does nothing when both flags are false.
    // -----------------------------------------------------------------------
    private void arrangeText(CharBuffer textString, boolean htmlEffects, boolean plainText) {
        if ((!(htmlEffects)) && (!(plainText))) return;
        try {
            CharBuffer textBuffer = new CharBuffer();        // working copy
            CharBuffer lineBuffer = new CharBuffer();        // collected run
            textBuffer.setBuffer(textString);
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
                if (lineBuffer.size() > 0) appendLeadChar(textString, lineBuffer, textBuffer, index);
                if (!(plainText) || !(KoreanTextDecoder.isCjkChar(textBuffer.chars[index]))) textString.appendChar(textBuffer.chars[index]);
                index++;
                needAppend = false;
            }

            if (needAppend && (lineBuffer.size() > 0)) appendLeadChar(textString, lineBuffer, null, -1);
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

    private boolean handleTouch(MotionEvent event) {
        if (isLoading()) return false;
        // A gesture zone takes priority over every touch mode once a listener is set.
        ScreenCorner zone = detectGesture(event);
        if (zone != ScreenCorner.NONE && touchListener != null) {
            return touchListener.onCorner(zone);
        } else {
            // Taps outside the active zones return false so the event can be handled elsewhere.
            ScrollMode touchMode = ScrollMode.fromValue(AppSettings.getTextPageMove());
            // In right-to-left page mode the tap directions are mirrored
            if (isRtlLayout()) {
                if (touchMode == ScrollMode.TOP_BOTTOM) {
                    touchMode = ScrollMode.TOP_BOTTOM_REVERSE;
                } else if (touchMode == ScrollMode.TOP_BOTTOM_REVERSE) {
                    touchMode = ScrollMode.TOP_BOTTOM;
                } else if (touchMode == ScrollMode.LEFT_RIGHT) {
                    touchMode = ScrollMode.LEFT_RIGHT_REVERSE;
                } else if (touchMode == ScrollMode.LEFT_RIGHT_REVERSE) {
                    touchMode = ScrollMode.LEFT_RIGHT;
                }
            }
            if (touchMode == ScrollMode.TOP_BOTTOM) {
                if (isTopZone(event)) {
                    movePage(false);
                } else if (isBottomZone(event)) {
                    movePage(true);
                } else {
                    return false;
                }
            } else if (touchMode == ScrollMode.TOP_BOTTOM_REVERSE) {
                if (isTopZone(event)) {
                    movePage(true);
                } else if (isBottomZone(event)) {
                    movePage(false);
                } else {
                    return false;
                }
            } else if (touchMode == ScrollMode.LEFT_RIGHT) {
                if (isLeftZone(event)) {
                    movePage(false);
                } else if (isRightZone(event)) {
                    movePage(true);
                } else {
                    return false;
                }
            } else if (touchMode == ScrollMode.LEFT_RIGHT_REVERSE) {
                if (isLeftZone(event)) {
                    movePage(true);
                } else if (isRightZone(event)) {
                    movePage(false);
                } else {
                    return false;
                }
            } else if (touchMode == ScrollMode.NEXT_PAGE) {
                movePage(true);
            } else if (touchMode == ScrollMode.DRAG_VERT) {
                return true;
            } else if (touchMode == ScrollMode.DRAG_HORZ) {
                return true;
            } else if (touchMode == ScrollMode.USER_TOUCH) {
                // The mirroring above never changes USER_TOUCH, so its previous and next actions
                // are swapped separately here.
                MenuAction action = hitTest(GestureType.SINGLE_TAP, event);
                if (isRtlLayout()) {
                    if (action == MenuAction.PAGE_PREV) {
                        action = MenuAction.PAGE_NEXT;
                    } else if (action == MenuAction.PAGE_NEXT) {
                        action = MenuAction.PAGE_PREV;
                    }
                }
                if (touchListener != null) {
                    return touchListener.onAction(action);
                }
                return false;
            }
            return true;
        }
    }

    private boolean openLink(String target) {
        if (!AppSettings.isEpubLinkUse()) {
            return false;
        }

        try {
            // The lowercased copy is only for the scheme test. The original target, with its case
            // kept, is what gets opened.
            String targetl = target.toLowerCase();
            if (targetl.startsWith("http://") || targetl.startsWith("https://")) {
                return AppUtils.openUrl(getContext(), target);
            }
            if (targetl.startsWith("mailto:")) {
                return AppUtils.sendMail(getContext(), target);
            }

            // 다른 파일 링크
            if (getFileName().isEmpty()) {
                return false;
            }
            FileEntry entry = FileEntry.parse(getFileName());
            if (entry == null) {
                return false;
            }
            // The fragment is split off only when '#' comes after at least one character. A target
            // that starts with '#' is kept whole.
            int pos1 = target.indexOf("#");
            if (pos1 > 0) {
                fragmentAnchor = target.substring(pos1);
                target = target.substring(0, pos1);
            }
            List<String> files = entry.getParts();
            ImageStorage.getRenderer().addToHistory(getContext(), files, target);
            // Position fields are reset so the linked file is not opened at the current file's
            // position.
            entry.setStartPage(-1);
            entry.updateEndPage(0);
            entry.setRotation(0);
            entry.setOffset(0L);
            entry.setFileSize(0L);

            if (!new File(entry.getRootPart()).exists()) {
                return false;
            }
            return openFilePath(entry.toString());
        } catch (Exception e) {

        }
        return false;
    }

    private void drawChar(Canvas canvas, char ch, float x, float y, float r, SpanKind type, Paint p) {
        drawStyledText(canvas, String.valueOf(ch), x, y, r, type, p);
    }

    private boolean isRtlLayout() {
        // Vertical text is never mirrored, whatever the setting says.
        if (vertical) {
            return false;
        }
        return AppSettings.isRtlPageEnabled() == true
                && getBidiMode() == PageDirection.RIGHT_LEFT;
    }

    private void drawStyledText(Canvas canvas, String text, float x, float y, float r, SpanKind type,
                                Paint p) {
        if (text == null || text.isEmpty()) {
            return;
        }
        try {
            // While scrolling, text is drawn black. For NONE spans that color stays on the paint
            // afterwards.
            if (scrolling) {
                p.setColor(Color.parseColor("#000000"));
            } else if (type == SpanKind.LINK) {
                p.setColor(blockEnd);
            } else if (type == SpanKind.COLOR) {
                p.setColor(blockStart);
            } else if (type == SpanKind.BLOCK) {
                p.setColor(blockStart);
            }
            canvas.drawText(text, x, y, p);
        } catch (Exception e) {
            if (type == SpanKind.LINK) {
                p.setColor(backgroundColor);
            } else if (type == SpanKind.COLOR) {
                p.setColor(backgroundColor);
            } else if (type == SpanKind.BLOCK) {
                p.setColor(backgroundColor);
            }
        } finally {
            if (type == SpanKind.LINK) {
                p.setColor(backgroundColor);
            } else if (type == SpanKind.COLOR) {
                p.setColor(backgroundColor);
            } else if (type == SpanKind.BLOCK) {
                p.setColor(backgroundColor);
            }
        }
    }

    private void openFile(FileEntry entry) {
        try {
            // Any fling still running is finished before the next document is opened.
            if (flingTask != null && isRefreshing()) {
                flingTask.finishFling();
            }
            if (entry != null) {
                AppSettings.openDocument((android.app.Activity) this.getContext(), entry.getKey());
            }
        } catch (Exception e) {
        }
    }

    private void setImageCount(int imgCount) {
        imageCount = imgCount;
        // A count of zero or less also clears imageOnly, so the two fields cannot disagree.
        if (imgCount <= 0) {
            imageOnly = false;
        }
    }

    private void setImageOnly(boolean theOnly) {
        imageOnly = theOnly;
        // Turning imageOnly off resets the image count, for the same reason.
        if (!theOnly) {
            resetImageCount();
        }
    }

    private void setLastPos(int line) {
        try {
            if (line < 0 || line >= getCount()) {
                return;
            }
            int idx = getIndentWidth(line);
            int diff = 0;
            if (idx < getCount() - 1) {
                diff = getIndentWidth(line + 1) - idx;
            } else {
                diff = textBuffer.getLength() - idx;
            }
            // columnCount2 only grows. A span shorter than the stored one is ignored, and any
            // exception leaves it unchanged.
            if (diff < columnCount2) {
                return;
            }
            columnCount2 = diff;
        } catch (Exception e) {
        }
    }

    // Trims trailing newlines, appends two, and turns CR-only line breaks into LF
    private void setTextData_Buffer(CharBuffer buffer) {
        // Works on the buffer in place. An empty buffer is left alone and gets no newlines.
        // Otherwise every trailing newline is cleared and counted off, then exactly two are
        // appended, so "ab\n\n\n" becomes "ab\n\n".
        try {
            if (buffer.getLength() <= 0) {
                return;
            }

            int pos = buffer.getLength() - 1;
            while (pos >= 0 && buffer.chars[pos] == '\n') {
                buffer.chars[pos] = 0;
                buffer.length--;
                pos--;
            }
            buffer.appendChar('\n');
            buffer.appendChar('\n');

            // Only a CR found within the first 512 characters, not in the last position, with no
            // LF in that same range, counts as CR-only text. Only the first 200 characters are
            // rewritten.
            int cr = buffer.indexOfCharIn(0, 512, '\r', false);
            int max;
            if (cr >= 0 && cr < buffer.getLength() - 1 && buffer.indexOfCharIn(0, 512, '\n', false) < 0) {
                for (pos = 0, max = 200; pos < buffer.getLength() && pos < max;
                     pos++) {
                    if (buffer.chars[pos] == '\r') {
                        buffer.chars[pos] = '\n';
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    private void drawRotatedPunctuation(Canvas canvas, String text, float x, float y, float r, SpanKind type,
                                        Paint p) {
        float angle = 90.0f;
        float cx = x;
        float cy = y;
        try {
            // These three marks turn 180 degrees. Other text turns 90. The offsets scale with
            // activePointer.
            if (text.equals("。") || text.equals("、") || text.equals("〃")) {
                angle = 180;
                cx -= (activePointer * 0.95f);
                cy += (activePointer * 0.75f);
            } else {
                cx -= (activePointer * 0.8f);
                cy -= (activePointer * 0.125f);
            }
            canvas.rotate(angle, x, y);
            drawStyledText(canvas, text, cx, cy, r, type, p);
        } catch (Exception e) {

        } finally {
            try {
                canvas.rotate(-angle, x, y);
            } catch (Exception e) {
            }
        }
    }

    private IdleTask findImageBlock(int index) {
        if (index >= 0 && index < getCount()) {
            for (IdleTask ix : imageBlocks) {
                if (ix.getIndex() == index) {
                    return ix;
                }
            }
        }
        return null;
    }

    private void onRefreshClick(View view) {
        clearBlock();
    }

    private IdleTask findPrecedingImage(int index) {
        if (index >= 0 && index < getCount()) {
            for (IdleTask item : imageBlocks) {
                // This matches an image up to columnCount - 1 rows before index, not at index
                // itself. For example, with columnCount 3 and index 10, rows 8 and 9 match. The
                // first match in list order wins.
                if (item.getIndex() >= 0 && item.getIndex() >= index - columnCount + 1
                        && item.getIndex() < index) {
                    return item;
                }
            }
        }
        return null;
    }

    private Annotation findPageBlock(int index) {
        if (index >= 0 && index < getCount()) {
            for (Annotation item : annotations) {
                // Annotations that are not loaded yet are skipped.
                if (item.getIndex() == index && item.isLoaded()) {
                    return item;
                }
            }
        }
        return null;
    }

    private boolean handleTaskMessage(Message message) {
        switch (message.what) {
            // Every stop path clears anchorRow. A failed sendRootMessage is ignored so the loading
            // flag and scroll state are still reset.
            case 900101:
                anchorRow = -1;
                onScrollStop();
                return true;
            case 900099:
                setLoading(false);
                anchorRow = -1;
                onScrollStop();
                return true;
            case 900200:
                setLoading(false);
                anchorRow = -1;
                try {
                    sendRootMessage(2114);
                } catch (Exception e) {
                }
                onScrollStop();
                return true;
            case 900201:
                setLoading(false);
                try {
                    sendRootMessage(2114);
                } catch (Exception e) {
                }
                // This refresh runs before anchorRow is cleared.
                refresh(true, true);
                anchorRow = -1;
                return true;
            case 900097:
                stopAutoScroll();
                return true;
            default:
                return false;
        }
    }

    private float scaleFontSize(float size) {
        // The size is scaled by offsetY as a percentage. For example, 20 at 150 gives 30. Zero
        // returns zero directly.
        if (size == 0) {
            return 0;
        } else {
            return size * getOption().offsetY / 100.0f;
        }
    }

    private float scaleLineSpacing(float size) {
        if (size == 0) {
            return 0;
        } else {
            return size * getOption().offsetY / 100.0f;
        }
    }

    public boolean openFilePath(String fullPath) {
        FileEntry entry = FileEntry.parse(fullPath);
        if (entry == null) {
            return false;
        }
        return loadText(entry.toString(), entry.getStartPage());
    }

    public FileEntry getAdjacentBook(boolean forward) {
        String fileName = getFileName();
        if (fileName.isEmpty()) {
            return null;
        }
        FileEntry current = FileEntry.parse(fileName);
        if (current == null) {
            return null;
        }
        DocumentNode nextNode;
        if (forward) {
            nextNode = ImageStorage.getRenderer().getNextPage();
        } else {
            nextNode = ImageStorage.getRenderer().getPreviousPage();
        }
        if (nextNode == null) {
            return null;
        }
        FileEntry opened = ImageStorage.getRenderer().parseInfo(getContext(), nextNode);
        if (opened == null || opened.isBlank()) {
            return null;
        }
        // Tabs in the path are turned into '/' before the type is detected. The start page marker
        // depends on the type, and for other types on the direction.
        FileType type = FileType.detectType(opened.getTabbedPathWith(false).replace('\t', '/'));
        int offset = (type == FileType.IMAGE || type == FileType.PDF || type == FileType.TIFF)
                ? -99 : (forward ? -2 : -3);
        opened.setStartPage(offset);
        return opened;
    }

    public boolean loadText(String filePath, int startPage) {
        // A second load is refused while one is still running.
        if (isLoading()) {
            return false;
        }
        try {
            CharBuffer buffer = new CharBuffer();
            List<Integer> indent = new ArrayList<Integer>();
            boolean success;
            try {
                success = loadText(buffer, indent, filePath, startPage);
                if (success) {
                    // The second stage runs only when the first reported success.
                    loadText2(buffer, indent, filePath, startPage);
                }
            } finally {
                // onFileLoaded runs even when loading throws.
                onFileLoaded();
            }
            return success;
        } catch (Exception e) {
            // A failure is reported to both the root and this view, then false is returned.
            sendRootMessage(5005);
            sendViewMessage(900201);
            return false;
        }
    }

    /**
     * Loads and renders text/image content for the selected file.
     * Sets up decoding, cache lookup, ruby parsing, text buffer population,
     * and layout/scroll restoration.
     */
    public boolean loadText(CharBuffer buf, List<Integer> lines, String path, int page) {
        // A load already in progress rejects a new one.
        if (isLoading()) return false;
        AppSettings.statusMessage = "";
        loading2 = AppSettings.isEpubLinkUse();
        anchorRow = -1;
        currentIndex = -1;
        buf.clear();
        buf.reset();
        clearImageSlots();
        clearBlocks();
        resetTtsRange(false);

        String selPath = StoragePaths.toAbsolutePath(getContext(), path);
        this.filePath = selPath;
        FileEntry selected = FileEntry.parse(selPath);
        String frag = fragmentAnchor;
        fragmentAnchor = "";
        TextEncoding textType = TextEncoding.ttAuto;

        if (selected != null) textType = selected.getTextType();
        isRubyEnabled();

        try {
            setImageOnly(false);
            resetImageCount();
            if (fileOpenListener != null) fileOpenListener.onOpen(selPath);
            ImageStorage.getSettings().setErrorCode(-5);
            ImageStorage.getSettings().setErrorCode(-4);
            initAppFile();

            // Listeners and status updates above run even when the path does not parse.
            if (selected == null) return false;
            String top = selected.getRootPart();
            if ((top == null) || top.isEmpty()) return false;

            // openFile is queued rather than called now.
            AppSettings.runLater( () -> { openFile(selected); });
            sendRootMessage(2113);
            ImageStorage.getSettings().setErrorCode(-5);

            String oldName = getFileNameOld();
            if (!oldName.isEmpty()) {
                getAppFile().promptPathChange(getRootActivity(), oldName, selPath, false);
                FileEntry prev = FileEntry.parse(oldName);
                if (prev != null) {
                    // The previous file's position is saved before the new one is opened.
                    prev.setModifiedTime(System.currentTimeMillis())
                            .setStartPage(getLineStart(currentPage))
                            .updateEndPage(getLastPos());
                    AppSettings.addFileHistory(getRootActivity(), prev.toString());
                    AppSettings.saveHistory(getContext());

                    PanelSwitcher.resetPages();

                    // Switching to a file with a different root part drops the old text, lines and
                    // navigator path. Within the same root those are kept until the clears below.
                    if (!prev.getRootPart().equalsIgnoreCase(top)) {
                        setFileName("");
                        currentPage = 0;
                        lineStarts.clear();
                        textBuffer.clear();
                        autoRefresh = false;
                        BookNavigator.setCurrentPath("");
                    }
                }
            } else {
                autoRefresh = false;
                BookNavigator.setCurrentPath("");
            }
            resetScrollOffset();
            currentPage = 0;
            // Swipe and pinch state is reset so gestures from the previous file do not carry over.
            swipeStart.set(0, 0);
            startPinchDistance = -1;
            lastPinchDistance = -1;
            pinchRatio = 0.5f;
            multiTouch = false;
            isRtl = false;
            setFileName("");
            BookNavigator.setDoublePage(AppSettings.isRubyUse());
            BookNavigator.setImageUse(AppSettings.isTextImgUse());
            BookNavigator.setLinkUse(AppSettings.isEpubLinkUse());
            if(!getAppFile().openDocument(getRootActivity(), selPath, page, false, false)) return false;
            selected.loadFrom(getAppFile().getCurrentPath());
            // endPage is zeroed; it is updated again once layout values are known.
            selected.endPage = 0;
            setFileName(selected.toString());
            int startPage = selected.getStartPage();
            cursor = startPage;
            textBuffer.clear();
            lineStarts.clear();
            String cachePath = ImageStorage.getRenderer().getPageName(getContext());
            byte[] rawBytes = null;
            boolean hasData = false;

            // A recent .ezimg sidecar is read with a 100 MB cap (104,857,600 bytes). A failure
            // while reading leaves rawBytes null, so hasData stays false.
            if (AppUtils.isRecentFile(cachePath + FileExtensions.getEzimgExt(), 0)) {
                // A failure while closing the stream discards the bytes as well
                try (FileInputStream fis = ImageStorage.openInputStream(getContext(), cachePath + FileExtensions.getEzimgExt())) {
                    rawBytes = AppUtils.readFileBytes(fis, 100 * 1024 * 1024);
                } catch (Exception ignored) {
                    rawBytes = null;
                }
                if (rawBytes != null) hasData = true;
            }

            // Tabs in the tabbed path are turned into '/' so that only the last element's name is
            // typed.
            FileType ext = FileType.detectTypeTiffAsImage(AppUtils.getFileName(selected.getTabbedPathWith(false).replace('\t', '/')));
            FileType effective = FileType.detectTypeTiffAsImage(cachePath);
            // Any sidecar data, or an image, PDF or document type, sends the load down the image
            // path.
            if (hasData || effective == FileType.IMAGE || effective == FileType.PDF || effective == FileType.DOC || ext == FileType.IMAGE) {
                try {
                    sendRootMessage(2114);
                } catch (Exception ignored) {
                }

                if (!new File(cachePath).exists()) {
                    ImageStorage.getSettings().setErrorCode(-3);
                    AppSettings.showLoadError(getRootActivity());
                    sendRootMessage(2503);
                    return false;
                } else {
                    // When the cursor is disabled and opening is deferred, pending tasks are
                    // dropped and message 2022 is posted after 50 ms with the file name saved.
                    // This call then reports failure.
                    if (!isCursorEnabled()) {
                        if (AppSettings.isDeferredOpen()) {
                            InteractionLock.release();
                            InteractionLock.reset();
                            ImageStorage.getSettings().setErrorCode(0);
                            AppSettings.currentFilePath = selected.toString();
                            AppSettings.sendDelayedMessage(2022, 50);
                            sendRootMessage(2503);
                            return false;
                        }

                        // Without sidecar bytes, an image-type load cannot continue when the
                        // cursor is disabled.
                        if (!hasData) {
                            ImageStorage.getSettings().setErrorCode(-12);
                            AppSettings.showLoadError(getRootActivity());
                            sendRootMessage(2503);
                            return false;
                        }
                    }
                    setImageOnly(true);
                    resetImageCount();
                    incrementRepaintCount();
                }
            }

            ImageStorage.getSettings().setErrorCode(-3);
            // The cache file must be recent; otherwise the load fails.
            boolean isCpath = AppUtils.isRecentFile(cachePath, 0);
            if (isCpath) {
                if (FileType.detectType(cachePath) == FileType.IMAGE) {
                    setImageOnly(true);
                    resetImageCount();
                    incrementRepaintCount();
                }

                if (!isImageMode()) {
                    isRtl = HtmlToText.isRubyFound();
                    HtmlToText.setRubyFound(false);
                    autoScroll = HtmlToText.isImageFound();
                    HtmlToText.setImageFound(false);
                    if (autoScroll && HtmlToText.getImageMap().size() <= 0) autoScroll = false;
                }

                cursor = startPage;
                ImageStorage.getSettings().setErrorCode(0);
                rawBytes = null;
                if (!isImageMode()) {
                    try {
                        // Text larger than 100 MB, or unreadable, sets status -6 and fails.
                        if (!AppUtils.isSmallerThan(cachePath, 100 * 1024 * 1024)) {
                            ImageStorage.getSettings().setErrorCode(-6);
                            return false;
                        }
                        rawBytes = AppUtils.readFileBytes(ImageStorage.openInputStream(getContext(), cachePath), 100 * 1024 * 1024);
                    } catch (Exception ignored) {
                    }
                    if (rawBytes == null) {
                        ImageStorage.getSettings().setErrorCode(-6);
                        return false;
                    }
                }
            } else {
                return false;
            }

            // Missing or empty data becomes two space bytes, so decoding always starts from a
            // non-empty array.
            if (rawBytes == null || rawBytes.length == 0) rawBytes = new byte[]{32, 32};

            textBuffer.reset();
            textBuffer.clear();
            String lastPart;
            FileType htmlType;
            if (!isImageMode()) {
                try {
                    // The BOM length is reset before decoding, and again in the finally block, so
                    // no stale value leaks into the next load.
                    KoreanTextDecoder.resetBomLength();
                    TextEncoding enc = getEncodeType();

                    // An explicitly chosen encoding overrides the entry's type. encodeType2 keeps
                    // the choice made before auto-detection; encodeType gets the final result.
                    if (enc != TextEncoding.ttAuto) textType = enc;
                    encodeType2 = textType;
                    if (textType == TextEncoding.ttAuto) {
                        textType = KoreanTextDecoder.detectEncoding(rawBytes, 4096);
                        FileEntry cur = ImageStorage.getRenderer().getInfo(getContext());
                        // EPUB content is forced to UTF-8 unless detection reports UTF-16.
                        if ((cur != null) && !cur.isBlank() && (FileExtensions.detectHtmlType(cur.getLastPart()) == FileType.EPUB))
                            if ((textType != TextEncoding.ttUTF8) && (textType != TextEncoding.ttUNICODE))
                                textType = TextEncoding.ttUTF8;
                    }

                    if (textType != TextEncoding.ttAuto) {
                        int length;
                        // Shift-JIS needs the kana table; if that table cannot be loaded, the file
                        // is decoded as KS instead.
                        if ((textType == TextEncoding.ttSJIS) && (!KoreanTextDecoder.loadKanaTable(getContext())))
                            textType = TextEncoding.ttKS;
                        this.encodeType = textType;

                        try {
                            // Status -6 is set before decoding and remains if the decoder throws,
                            // because the exception is swallowed here.
                            ImageStorage.getSettings().setErrorCode(-6);
                            length = rawBytes.length;
                            switch (textType) {
                                case ttKS:
                                    // A KS decode failure only empties the buffer and loading
                                    // continues. KSSM and UTF-8 failures abort the load instead.
                                    if (!KoreanTextDecoder.decodeKsToBuffer(getContext(), buf, rawBytes, length)) {
                                        buf.clear();
                                    }
                                    break;
                                case ttKSSM:
                                    if (!KoreanTextDecoder.decodeKsSmToBuffer(getContext(), buf, rawBytes, length)) {
                                        buf.clear();
                                        return false;
                                    }
                                    break;
                                case ttUTF8:
                                    if (!KoreanTextDecoder.decodeTwoByteToBuffer(getContext(), buf, rawBytes, length)) {
                                        buf.clear();
                                        return false;
                                    }
                                    break;
                                case ttUNICODE: {
                                    // start is the length of a leading byte-order mark, and it is
                                    // excluded from the copied range.
                                    int start = KoreanTextDecoder.startsWithUtf16LeBom(rawBytes);
                                    buf.setBytesLE(rawBytes, start, rawBytes.length - start);
                                }
                                break;
                                case ttUNICODE_BE: {
                                    int start = KoreanTextDecoder.startsWithUtf16BeBom(rawBytes);
                                    buf.setBytesBE(rawBytes, start, rawBytes.length - start);
                                }
                                break;
                                default:
                                    if (!KoreanTextDecoder.decodeToBuffer(getContext(), buf, rawBytes, TextEncoding.getCharsetName(textType))) {
                                        buf.clear();
                                    }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                } finally {
                    KoreanTextDecoder.resetBomLength();
                }
            }
            FileEntry current = ImageStorage.getRenderer().getInfo(getContext());
            htmlType = FileExtensions.detectHtmlType(current.getLastPart());
            if (!current.isBlank()) {
                boolean autoScrollPdf = false;
                ImageStorage.getSettings().setErrorCode(0);
                if (!isImageMode()) {
                    cursor = startPage;
                    if ((htmlType != FileType.EPUB) && (htmlType != FileType.PDF) && (htmlType != FileType.TIFF)) {
                        if (AppSettings.isHtmlFile(cachePath, false)) {
                            ImageStorage.getSettings().setErrorCode(-2);
                            CharBuffer t = new CharBuffer();
                            boolean full = AppSettings.isEpubLinkUse();
                            // Conversion reads buf and writes a separate buffer, then copies the
                            // result back, because the source cannot also be the destination.
                            if (HtmlToText.convertHtml(t, 0, buf, "", "", isRubyUse(), false, full)) {
                                // Ruby was requested but none was found, so autoRefresh is raised.
                                if (isRubyUse() && (!HtmlToText.isRubyFound())) autoRefresh = true;
                                // The ruby-found flag in HtmlToText is static, so it is read into
                                // isRtl and then cleared. Otherwise a later conversion would
                                // inherit this file's result.
                                isRtl = HtmlToText.isRubyFound();
                                HtmlToText.setRubyFound(false);
                                t.copyTo(buf);
                            }

                            t.reset();
                        }

                        cursor = startPage;
                        // The second ruby pass runs only when the first pass found no ruby.
                        if (!isRtl && isRubyUse()) {
                            CharBuffer tmp = new CharBuffer();
                            if (getRubyType() == TextParseType.HTML_TAG) {
                                boolean full = AppSettings.isEpubLinkUse();
                                if (HtmlToText.convertHtml(tmp, 0, buf, "", "", isRubyUse(), false, full)) {
                                    if (isRubyUse() && (!HtmlToText.isRubyFound())) autoRefresh = true;
                                    isRtl = HtmlToText.isRubyFound();
                                    HtmlToText.setRubyFound(false);
                                    tmp.copyTo(buf);
                                    tmp.reset();
                                }
                            } else {
                                List<String> open = new ArrayList<>();
                                List<String> close = new ArrayList<>();
                                // AUTO accepts two delimiter pairs. Any other type uses the
                                // configured rubyOpen/rubyClose pair, which defaults to 《 and 》.
                                if (getRubyType() == TextParseType.AUTO) {
                                    open.add("《");
                                    close.add("》");
                                    open.add("(덧말:");
                                    close.add(")");
                                } else {
                                    open.add(rubyOpen);
                                    close.add(rubyClose);
                                }

                                if (HtmlToText.annotateRuby(tmp, 0, buf, open, close)) {
                                    if (isRubyUse() && (!HtmlToText.isRubyFound())) autoRefresh = true;
                                    isRtl = HtmlToText.isRubyFound();
                                    HtmlToText.setRubyFound(false);
                                    tmp.copyTo(buf);
                                    tmp.reset();
                                }
                            }

                            tmp.reset();
                        }

                    } else {
                        // For EPUB with auto-crop and a current navigator path, the listener gets
                        // a link click instead of onDismiss.
                        if ((htmlType == FileType.EPUB) && (BookNavigator.getAutoCrop()) && (!BookNavigator.getCurrentPath().isEmpty())) {
                            autoScrollPdf = true;
                            if (changeListener != null) try {
                                changeListener.onLinkClick(BookNavigator.getCurrentPath());
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
                // Listener exceptions are swallowed so a callback cannot abort the load.
                if (!autoScrollPdf && (changeListener != null))
                    try {
                        changeListener.onDismiss();
                    } catch (Exception ignored) {
                    }

                cursor = startPage;
                ImageStorage.getSettings().setErrorCode(0);
                current = ImageStorage.getRenderer().getInfo(getContext());
                if ((current != null) && (!current.isBlank())) {
                    File f = new File(current.getRootPart());
                    if (f.exists()) current.setCreatedTime(f.lastModified());
                    current.setStartPage(cursor).updateEndPage(columnCount2).setOffset(textBuffer.getLength())
                            .setModifiedTime(System.currentTimeMillis()).setTextType(getEncodeType());
                    setFileName(current.toString());
                    setFileNameOld(getFileName());
                }

                AppSettings.currentFile = getFileName();

                // Image, PDF and TIFF pages replace the text with a single tag of type 1 plus a
                // newline. It is keyed by the page number plus one and points at the cache file.
                if ((htmlType == FileType.IMAGE) && (FileType.detectType(cachePath) == FileType.IMAGE)) {
                    lastPart = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(lastPart);
                    CharBuffer b = new CharBuffer();
                    HtmlToText.appendMarker(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(lastPart, cachePath);
                    HtmlToText.setImageFound(true);
                    autoScroll = HtmlToText.isImageFound();
                    HtmlToText.setImageFound(false);
                    if (autoScroll && HtmlToText.getImageMap().size() <= 0) autoScroll = false;
                    buf.setBuffer(b);
                } else if (htmlType == FileType.PDF) {
                    lastPart = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(lastPart);
                    CharBuffer b = new CharBuffer();
                    HtmlToText.appendMarker(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(lastPart, cachePath);
                    HtmlToText.setImageFound(true);
                    autoScroll = HtmlToText.isImageFound();
                    HtmlToText.setImageFound(false);
                    if (autoScroll && HtmlToText.getImageMap().size() <= 0) autoScroll = false;
                    buf.setBuffer(b);
                } else if (htmlType == FileType.TIFF) {
                    lastPart = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(lastPart);
                    CharBuffer b = new CharBuffer();
                    HtmlToText.appendMarker(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(lastPart, cachePath);
                    HtmlToText.setImageFound(true);
                    autoScroll = HtmlToText.isImageFound();
                    HtmlToText.setImageFound(false);
                    if (autoScroll && HtmlToText.getImageMap().size() <= 0) autoScroll = false;
                    buf.setBuffer(b);
                } else if (AppUtils.hasExtension(current.getLastPartFormatted(false), FileExtensions.getRawImageExts())) {
                    lastPart = current.getLastPartFormatted(false);
                    String prefix = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(prefix);
                    CharBuffer b = new CharBuffer();
                    String tabbed = AppUtils.joinPath(current.getLastPart(), lastPart);
                    String cacheName = AppUtils.getCacheFilePath(getContext(), tabbed);
                    DocumentNode renRoot = ImageStorage.getRenderer().getCurrentPage();
                    if (renRoot == null) return false;
                    renRoot = renRoot.getRoot();
                    if (renRoot == null) return false;
                    if (renRoot.getArchive().extractFile(cacheName, lastPart)) DocumentNode.markCached(cacheName);
                    HtmlToText.appendMarker(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(prefix, cacheName);
                    HtmlToText.setImageFound(true);
                    autoScroll = HtmlToText.isImageFound();
                    HtmlToText.setImageFound(false);
                    if (autoScroll && HtmlToText.getImageMap().size() <= 0) autoScroll = false;
                    buf.setBuffer(b);
                } else if (AppUtils.hasExtension(cachePath, ".txt;.ezimg")) {
                    setImageOnly(true);
                    resetImageCount();
                    int i = 0;

                    // The text counts as image-only while every non-newline token is an image tag
                    scan:
                    while (true) {
                        while (true) {
                            if (i >= buf.length) break scan;

                            char c = buf.chars[i];
                            if ((c != 13) && (c != 10)) {
                                InlineTokenType tx = HtmlToText.getMarkerType(buf.chars, i);
                                if (tx != InlineTokenType.IMG) {
                                    setImageOnly(false);
                                    break scan;
                                }

                                // Each image token is skipped by a fixed 7 characters, so this
                                // stride must match the length that HtmlToText writes for an image
                                // tag.
                                i += 7;
                                incrementRepaintCount();
                            } else {
                                ++i;
                            }
                        }
                    }

                    // A file made only of line breaks has no images, so it falls back to text
                    // mode.
                    if (getImageCount() == 0) setImageOnly(false);
                }

                setZoomEnabled(false);

                // Writing mode comes from the renderer when it has one; otherwise it is
                // horizontal.
                if (ImageStorage.getRenderer().isVertical()) alignType = ImageStorage.getRenderer().getReadingDirection(); else alignType = WritingMode.HORZ;
                setLoading(false);
                // The buffer must be set before line layout, and both must happen before an image
                // is chosen or the cursor is restored.
                setTextData_Buffer(buf);
                layoutLines(buf, lines);

                if (isImageMode()) {
                    int textLength = buf.getLength();
                    // Maps the saved character position to an image index, assuming the text is
                    // split evenly between images. For example, 800 chars with 4 images gives 200
                    // per image, so position 450 opens image 2. The index is clamped to
                    // 0..count-1.
                    int perImage = getImageCount() > 0 ? textLength / getImageCount() : 8;
                    int imageIndex = startPage / (perImage > 0 ? perImage : 8);
                    if (imageIndex >= getImageCount()) imageIndex = getImageCount() - 1;
                    if (imageIndex < 0) imageIndex = 0;
                    loadImage(imageIndex);
                }

                // The fragment was taken and cleared at the start, so it applies to one load only.
                // It is resolved through the anchor table to an anchor tag, and the buffer is
                // searched for that tag.
                if ((frag != null) && !frag.isEmpty()) {
                    KeyValueStore ids = HtmlToText.getLinkMap();
                    if (ids.size() > 0) {
                        String anchorText = ids.getString(frag);
                        if (!anchorText.isEmpty()) {
                            CharBuffer tag = new CharBuffer();
                            CharBuffer anchor = new CharBuffer(anchorText);
                            HtmlToText.appendMarker(tag, (char) 3, anchor.chars, 0, anchor.getLength());
                            int pos = buf.indexOfStrFrom(0, tag.asString(), false);
                            if (pos >= 0) startPage = pos;
                            // If indexOfStrFrom misses, a raw character comparison is tried over
                            // every position up to length-7.
                            if (pos < 0) {
                                int textLength = buf.getLength();

                                for (int i = 0; i < textLength - 7; ++i) {
                                    if (AppUtils.compareCharRangeN(buf.chars, i, buf.getLength(), tag.chars, tag.getLength()) == 0) {
                                        startPage = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                this.cursor = startPage;
                // The row anchor follows the final cursor, including any fragment jump.
                anchorRow = cursor;
                if (isRubyEnabled()) clearLineSizes();
                ImageStorage.getSettings().setErrorCode(0);
                return true;
            } else return false;

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
        }
        ImageStorage.getSettings().setErrorCode(-2);
        return false;
    }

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

            FileEntry fe = ImageStorage.getRenderer().getInfo(getContext());
            if (fe != null && !fe.isBlank()) {
                File f = new File(fe.getRootPart());
                if (f.exists()) {
                    fe.setCreatedTime(f.lastModified());
                }
                fe.setStartPage(cursor).updateEndPage(columnCount2).setOffset(textBuffer.getLength()).setModifiedTime(System.currentTimeMillis()).setTextType(getEncodeType());
                AppSettings.addFileHistory(getRootActivity(), fe.toString());

                setFileName(fe.toString());
                setFileNameOld(getFileName());

            }
            AppSettings.currentFile = getFileName();
            AppSettings.addFileHistory(this.getContext(), getFileName());
            AppSettings.setLastFile(getContext(), getFileName());
            // The stored page index always restarts at 0 after a load.
            ImageStorage.getSettings().setListPosition(0);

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
                AppSettings.currentFilePath = fe.toString();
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
                AppSettings.currentFilePath = fe.toString();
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
                AppSettings.setFontSize(getFontSize());
                AppSettings.saveSettings(getRootActivity());
                sendRootMessage(2508);
            }
        } catch (Exception e) {
        }
    }

    /** In the legacy display mode each page is drawn again whole. */
    private void applyDisplayMode(boolean legacyMode, boolean showToast) {
        if (legacyMode) postInvalidate();
    }

    /** Set by the viewer before it applies its options, and after the text is shown. */
    public boolean loaded = false;
    /** The next draw repaints every line. */
    public boolean forceRedraw = false;
    /** The ruby option does not reload the file. */
    public boolean skipReload = false;
    public int selectedLine = -1;
    /** A position to show once the layout is done; -1 for none. */
    public int pendingPosition = -1;
    public int restoreIndex = -1;

    /** There is text whose lines can be laid out again. */
    public boolean isLayoutPending() {
        return textBuffer.getLength() > 0;
    }

    /** The colours return to the saved ones. */
    public void clearColors() {
        setFontColor(AppSettings.getFontColor());
        setBackColor(AppSettings.getBackColor());
    }

    /**
     * Ends a load (or a forced repaint) as the view's own loadText does: onFileLoaded tells the
     * viewer (2114, the file opened), and the page is laid out and drawn again (900201).
     */
    public void redraw() {
        onFileLoaded();
    }

    /** Set by close(); a read that was under way then shows nothing. */
    private boolean closed = false;

    public boolean isClosed() {
        return closed;
    }

    /** Stops what moves on the page before another file is read. */
    public void prepareOpen() {
        closed = false;
        stopScroll(false);
        clearBlock();
    }

    /** A link followed in the document can be gone back from: the file shown before it. */
    public boolean canGoBack() {
        return !getFileNameOld().isEmpty() && !getFileNameOld().equals(getFileName());
    }

    public void goBack() {
        openFileAtPage(getFileNameOld(), -1);
    }

    /** The back key goes back over a followed link first. */
    public boolean handleBack() {
        if (!canGoBack()) return false;
        goBack();
        return true;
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
                AppSettings.setLineSpace(getLineSpace());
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


    public void openFileByDirection(boolean isNext) {
        char open_mode = AppSettings.getResumePrompt() == ResumePrompt.OPEN_NOW ? '\0' : '\u0001';
        if (StoragePaths.isRemote(getContext(), getFileName()))
            ImageStorage.getSettings().openNeighborFile(getRootActivity(), AppSettings.getListOption(), getFileName(), isNext, false);
        else {
            String fname2 = "";
            if(isNext)
                fname2 = AppSettings.getNextFileName(getContext(), getFileName(), false);
            else
                fname2 = AppSettings.getPrevFileName(getContext(), getFileName(), false);

            if (fname2.isEmpty()) {
                if (!isNext)
                    AppUtils.showToastRes(getRootActivity(), R.string.msg_file_open_first);
                else
                    AppUtils.showToastRes(getRootActivity(), R.string.msg_file_open_last);
            } else {
                FileEntry entry = FileEntry.parse(fname2);
                if (entry == null)
                    return;

                AppSettings.currentFilePath = entry.toString();
                if (open_mode != '\0')
                    sendRootMessage(2012);
                else
                    openFileAtPage(entry.toString(), -1);
            }
        }
    }

    public void setRange(int start, int end, boolean createBlock) {
        if (start < 0 || start > end || end > textBuffer.length())
            return;

        blockInfo = new BlockInfo(start, end);
        removeCurrentBlock(createBlock);
    }

    public void setBlock(int start, int end, SpanKind kind, boolean update) {
        if (start < 0 || start > end || end > textBuffer.length())
            return;

        blockInfo = new BlockInfo(start, end);
        blockInfo.kind = kind;
        removeCurrentBlock(update);
    }

    public boolean isLoading2() {
        try {
            if (flingTask == null)
                return false;
            else
                return flingTask.finishFling();
        } catch (Exception e) {
            return false;
        }
    }

    public float getCharWidth(char b0) {
        boolean isTab = false;
        char b1;

        if (b0 == '\r')
            return 0;
        if (b0 == '\n')
            return 0;
        if (b0 < 0x0000)
            b0 = 0x0020;
        if (b0 >= 0x10000)
            b0 = 0xffff;
        try {
            // Hangul syllables and CJK ideographs each share one cached width
            if (b0 == '\t') {
                b1 = 0x0020;
                isTab = true;
            } else if ((b0 >= 0xAC00) && (b0 <= 0xD79D))
                b1 = 0xD55C;
            else if (KoreanTextDecoder.isCjkChar(b0))
                b1 = 0x9F9C;
            else
                b1 = b0;

            float ret_width = charWidths[b1];
            if ((ret_width <= 0) && vertical && (b1 >  256)) {
                charWidths[b1] = activePointer;
                ret_width = activePointer + scaleLineSpacing((float)activePointer);
                if (isTab)
                    ret_width *= 4;
                return ret_width;
            }

            if (ret_width <= 0) {
                if (vertical && (b1 > 256)) {
                    ret_width = activePointer;
                } else {
                    char[] widthChar2 = singleChar;
                    widthChar2[0] = b1;
                    ret_width = 0;
                    try {
                        ret_width = measurePaint.measureText(widthChar2, 0, 1);
                    } catch (Exception sharp) {
                        ret_width = 0;
                    }
                }
                charWidths[b1] = ret_width;
            }

            ret_width += scaleLineSpacing((float)ret_width);
            if (isTab)
                ret_width *= 4;
            return ret_width;
        } catch (Exception e) {
            return 0;
        }
    }

    public void applyShadow() {
        if (!getOption().useCache) {
            setShadow(0.0F, 0.0F, 0.0F, Color.parseColor("#00000000"));
        } else {
            int shadowColor = Color.parseColor(AppUtils.blendColorStrings(fontColor, backColor , 0.7F));
            setShadow(5.0F, 2.0F, 2.0F, shadowColor);
        }
    }

    public float getStringWidth(String str) {
        float width = 0;
        float width2 = 0;
        try {
            if (str == null)
                return 0;
            if (str.isEmpty())
                return 0;
            char[] wbuf = new char[str.length()];
            str.getChars(0, str.length(), wbuf, 0);

            for (int i = 0; i < wbuf.length; i++) {
                width2 = getCharWidth(wbuf[i]);
                width += width2;
            }
            return width;
        } catch (Exception e) {
            return getCharWidth((char) 0);
        }
    }

    public boolean showText(int offset) {
        String source_text2 = "";
        try {
            source_text2 = loadPage((offset < 0) ? 0 : offset);
            if (source_text2 == null)
                return false;
            if (source_text2.isEmpty())
                return false;
            return loadText(source_text2, -1);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean selectPage(int page, boolean in_scroll2) {
        try {
            if (lineStarts == null)
                return false;
            if (isImageMode() && (getImageCount() <= 1)) {
                DocumentNode cv = ImageStorage.getRenderer().getCurrentNode();
                if (cv != null) {
                    DocumentNode group = cv.getParent();
                    if (group != null) {
                        if (page >= group.getChildren().size())
                            page = group.getChildren().size() - 1;
                        if (page < 0)
                            page = 0;

                        if ((page >= 0) && (page < group.getChildren().size())) {
                            DocumentNode entry = group.getChildren().get(page);
                            return loadText(entry.getFullPath(getContext(), entry), 0);
                        }
                    }
                }
            }

            if (page >= getCount())
                page = getCount() - 1;
            if (page < 0)
                page = 0;
            if (currentPage == page)
                return false;
            currentPage = page;
            currentIndex = getPixelOffset(currentPage);
            if (isImageMode()) {
                anchorRow = currentPage * 8;
                return loadImage(currentPage);
            } else {
                if (in_scroll2)
                    onScrollStop();
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public String getWord(boolean updateBlock) {
        int start = 0;
        int end = 0;
        try {
            if (hitCharIndex < 0)
                return "";

            start = hitCharIndex;
            for (int i = hitCharIndex - 1; i >= 0; i--) {
                if ((textBuffer.chars[i] == ' ') || (textBuffer.chars[i] == '\r') || (textBuffer.chars[i] == '\n') || (textBuffer.chars[i] == 0x3000))
                    break;
                start = i;
            }

            end = hitCharIndex;
            for (int i = hitCharIndex + 1; i < textBuffer.length() && (i >= 0); i++) {
                if ((textBuffer.chars[i] == ' ') || (textBuffer.chars[i] == '\r') || (textBuffer.chars[i] == '\n') || (textBuffer.chars[i] == 0x3000))
                    break;
                end = i;
            }

            if (updateBlock)
                setBlock(start, end + 1, SpanKind.BLOCK, true);

            return textBuffer.substring(start, end - start + 1);
        } catch (Exception e) {
            return "";
        }
    }

    public void scrollRow(int add_row, boolean move_page) {
        int cur_row = getRow();
        int row = getRow() + add_row;
        if ((row < 0) && (cur_row > 0))
            row = 0;
        if (row < 0) {
            if (move_page)
                openAdjacentFile(false);
        } else if (row >= ((getPageMax() - 1) * getPageLine())) {
            if (move_page)
                openAdjacentFile(true);
        } else
            setRow(row);
    }

    public void updateRubyHeight() {
        int fontRate = 100;
        try {
            try {
                reduceTextSize();
                extraHeight = (float) (getRubyTextHeight() * fontRate / 100);
            } finally {
                enlargeTextSize();
            }
        } catch (Exception e) {
        }
    }

    public void setShadow(final float radius, final float dx, final float dy, final int shadowColor) {
        try {
            if (getTextView() != null) {
                getTextView().setShadowLayer(radius, dx, dy, shadowColor);
            }
        } catch (Exception ignored) {
        }
    }

    boolean isWrapChar(char b) {
        if ((b >= 0x18f3) && (b <= 0x2d7f))
            return false;
        if ((b >= 0xfa70) && (b <= 0xff65))
            return false;
        if (isLetterOrLineBreak(b) || (b > 255))
            return true;
        else if ((b == '\r') || (b == '\n'))
            return true;
        return false;
    }

    public void openAdjacentFile(boolean isNext) {
        char open_mode;
        try {
            if (AppSettings.getResumePrompt() != ResumePrompt.NONE) {
                open_mode = AppSettings.getResumePrompt() == ResumePrompt.OPEN_NOW ? '\0' : '\u0001';
                String fname = getFileName();
                FileEntry entry = getAdjacentBook(isNext);
                if (entry != null) {
                    openFileWith(false, entry.toString(), entry.getStartPage());
                    return;
                }

                if (StoragePaths.isRemote(getContext(), getFileName()))
                    ImageStorage.getSettings().openNeighborFile(getRootActivity(), AppSettings.getListOption(), getFileName(), isNext, false);
                else {
                    String fname2 = "";
                     if(isNext)
                         fname2 = AppSettings.getNextFileName(getContext(), fname, false);
                     else
                         fname2 = AppSettings.getPrevFileName(getContext(), fname, false);

                    if (fname2.isEmpty()) {
                        if (!isNext)
                            AppUtils.showToastRes(getRootActivity(), R.string.msg_file_open_first);
                        else
                            AppUtils.showToastRes(getRootActivity(), R.string.msg_file_open_last);
                    } else {

                        FileEntry entry2 = FileEntry.parse(fname2);
                        if (entry2 == null)
                            return;

                        int page = -3;
                        if (isNext)
                            page = -2;

                        entry2.setStartPage(page);
                        AppSettings.currentFilePath = entry2.toString();
                        if (open_mode != '\0')
                            sendRootMessage(2012);
                        else
                            openFileAtPage(entry2.toString(), page);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    int adjustWrapStart(int start_index) {
        if (start_index < 0)
            return start_index;
        try {
            if (start_index >= (textBuffer.length() - 1))
                return start_index;
            if (getWordWrapType() == WordSelectMode.CHAR) {
                return start_index;
            } else if (getWordWrapType() == WordSelectMode.ENG_WORD) {
                int line_start = lineStarts.get(lineStarts.size() - 1);
                if (isLetterOrLineBreak(textBuffer.chars[start_index])) {
                    for (int j = start_index - 1; (j >= 0) && (j > line_start); j--) {
                        if (!isLetterOrLineBreak(textBuffer.chars[j]))
                            return j + 1;
                    }
                }
            } else if (getWordWrapType() == WordSelectMode.ALL_WORD) {
                int line_start = lineStarts.get(lineStarts.size() - 1);
                if (isWrapChar(textBuffer.chars[start_index])) {
                    for (int j = start_index - 1; (j >= 0) && (j > line_start); j--) {
                        if (!isWrapChar(textBuffer.chars[j]))
                            return j + 1;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return start_index;
    }

    public boolean movePage(boolean next) {
        anchorRow = -1;
        int page_step = 1;
        if (doublePage)
            page_step = 2;

        int next_page = getPage() - page_step;
        if (next)
            next_page = getPage() + page_step;
        if ((next_page < 0) && (getRow() == 0)) {
            openAdjacentFile(false);
        } else if (next_page < getPageMax()) {
            reloadSettings(next);
            setPageUpDown(next);
            return true;
        } else
            openAdjacentFile(true);
        return false;
    }

    public void loadBackImage() {
        try {
            CacheTuner.saveLevel();
            CacheTuner.setLevel(this, QualityLevel.AUTO);
            setBackImageFile(getOption().fontName);
            setBackImageRes(getOption().lineSpacing);
            backImage = null;
            RequestBuilder<Bitmap> requestBuilderE = null;
            RequestOptions requestOptions = null;

            if (getOption().lineSpacing > 0)
                requestBuilderE = Glide.with(getContext()).asBitmap().load(Integer.valueOf(getOption().lineSpacing));
            else if ((getOption().fontName != null) && (!getOption().fontName.isEmpty()))
                requestBuilderE = Glide.with(getContext()).asBitmap().load(getOption().fontName);
            if (requestBuilderE != null) {
                try {
                    boolean grayFlag = getBackImageBW();
                    requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .downsample(DownsampleStrategy.AT_MOST)
                            .dontAnimate()
                            .fitCenter();
                    requestOptions = requestOptions
                            .transform(new GrayscaleTransform(grayFlag));

                    requestBuilderE = requestBuilderE.apply(requestOptions).override(backImageWidth, backImageHeight);
                    requestBuilderE.into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(final Bitmap resource, final Transition<? super Bitmap> transition) {
                            backImage = Bitmap.createBitmap(resource, 0, 0, resource.getWidth(), resource.getHeight());
                            setBackColor(getBackImageColor());
                            onScrollStop();
                        }

                        @Override
                        public void onLoadCleared(Drawable drawable) {
                        }

                        @Override
                        public void  onLoadFailed(Drawable errorDrawable) {
                            onScrollStop();
                        }

                     });
                } catch (Exception e0) {
                    backImage = null;
                    onScrollStop();
                }
            } else
                onScrollStop();
        } catch (Exception sharp2) {
            onScrollStop();
        }
    }

    public boolean drawPage(Canvas canvas, boolean first_page, int row, Paint paint, boolean in_show, float xpos) {
        int ruby_end = 0;
        float left_end = -1;
        String ruby_text = "";
        String rubyName2 = "";
        BlockInfo blockinfo2;
        float char_width2;
        String char_str2 = "";
        String img_name2 = "";

        if (first_page && !doublePage)
            return false;
        if (row >= getCount())
            return false;

        try {
            hitCharIndex = -1;
            if (vertical) {
                if (!layoutLineStart(first_page, row))
                    return false;
                return drawLineText(canvas, first_page, row, paint, in_show, xpos);
            }
            if (!layoutLineEnd(first_page, row))
                return false;

            blockinfo2 = computePageRange(row);
            if (blockinfo2 == null)
                return true;

            Bounds draw_rect = bounds2;
            float line_left = draw_rect.left;
            float y = ascentOffset;
            if (scrolling) {
                line_left = scrollLeft;
                y = row * getTextHeight() + (scrollTop + ascentOffset);
            }
            KoreanTextDecoder.resetBomLength();

            // inline markers take 7 chars: 2 marker chars and a 5-char code
            boolean show_link = (xpos >= 0) && in_show;
            for (int i = blockinfo2.start; (i < blockinfo2.end) && (i < textBuffer.length()) && (i >= 0); i++) {
                InlineTokenType marker = HtmlToText.getMarkerType(textBuffer.chars, i);
                if (marker == InlineTokenType.RUBY) {
                    CharBuffer cv1 = new CharBuffer();
                    cv1.appendRange( textBuffer.chars, i + 2, 5 );
                    rubyName2 = cv1.asString();
                    i += 6;
                    ruby_end = 1;
                    continue;
                }
                if (marker == InlineTokenType.IMG) {
                    CharBuffer cv1 = new CharBuffer();
                    cv1.appendRange( textBuffer.chars, i + 2, 5 );
                    img_name2 = cv1.asString();

                    i += 6;
                    if ((xpos < 0) && isImageRubyOn()) {
                        addImageEntry(img_name2, row, null, HtmlToText.getImageMap().getString(img_name2));
                        loadImage(img_name2, row);
                    }
                    continue;
                }
                if (marker == InlineTokenType.IMG_BLANK) {
                    i += 6;
                    continue;
                }
                if (marker == InlineTokenType.CMT_BEG) {
                    CharBuffer cv1 = new CharBuffer();
                    cv1.appendRange( textBuffer.chars, i + 2, 5 );
                    commentId = cv1.asString();
                    commentText = HtmlToText.getLinkMap().getString(commentId);
                    i += 6;

                    if (!in_show)
                        show_link = loading2;
                    continue;
                }
                if (marker == InlineTokenType.CMT_END) {
                    i += 6;
                    if (!in_show)
                        show_link = false;
                    continue;
                }

                char_str2 = getCharString(textBuffer.chars, i, blockinfo2.end);
                char_width2 = getStringWidth(char_str2);
                if (char_width2 <= 0) {
                    ruby_end = 0;
                    i += extraSpacing;
                    continue;
                }

                SpanKind kind = SpanKind.NONE;
                if ((getBlockInfo() != null) && (i >= getBlockInfo().start) && (i < getBlockInfo().end)) {
                    kind = getBlockInfo().kind;
                } else if (show_link) {
                    kind = SpanKind.LINK;
                }

                if (xpos < 0) {
                    if (isRubyEnabled()) {
                        if (ruby_end != 0) {
                            if (!rubyName2.isEmpty()) {
                                ruby_text = HtmlToText.getRubyMap().getString(rubyName2);
                                if ((ruby_text != null) && (!ruby_text.isEmpty())) {
                                    try {
                                        ruby_text = getString(ruby_text);
                                        paint.setColor(colorValue);
                                        reduceTextSize();
                                        if (left_end < 0)
                                            left_end = line_left;
                                        if (left_end < line_left)
                                            left_end = line_left;

                                        // center the ruby over its base char, kept inside the right edge
                                        float ruby_width = paint.measureText(ruby_text);
                                        float ruby_left = line_left + (char_width2 - ruby_width) / 2;
                                        if ((ruby_left + ruby_width) > draw_rect.right)
                                            ruby_left = draw_rect.right - ruby_width;
                                        if (ruby_left >= left_end)
                                            left_end = ruby_left;
                                        drawStyledText(canvas, ruby_text, left_end, y - lineOffset2, char_width2, kind, paint);
                                        left_end += ruby_width;
                                    } finally {
                                        enlargeTextSize();
                                        paint.setColor(backgroundColor);
                                    }
                                }
                            }
                        }
                        drawStyledText(canvas, char_str2, line_left, y + extraHeight, char_width2, kind, paint);
                    } else
                        drawStyledText(canvas, char_str2, line_left, y, char_width2, kind, paint);
                }

                float next_left = line_left + char_width2;
                if ((cachedOffset > 0) && (textBuffer.chars[i] == ' '))
                    next_left += cachedOffset;
                else
                    next_left += charSpacing;

                if ((xpos >= 0) && show_link && (xpos <= line_left)) {
                    autoScroll2 = true;
                    hitCharIndex = i;
                    if (!in_show)
                        openLink(commentText);
                    return true;
                }
                line_left = next_left;
                ruby_end = 0;
                i += extraSpacing;
            }
        } catch (Exception ignored) {
        }
        return true;
    }

	public void setTextSizeUnit(int type, float size) {
		try {
			if (getTextView() == null) return;
			getTextView().setTextSize(type, size);
		} catch (Exception ignored) {
		}
	}

	@Override
	public boolean onScrollStop() {
		return refresh(true, false);
	}

	public void clearBlock() {
		if (blockInfo == null) return;
		// This must run before blockInfo is nulled, because removeCurrentBlock reads it through
		// getBlockInfo.
		removeCurrentBlock(true);
		blockInfo = null;
	}

	/**
	 * Returns -1 for a null or empty key or for a start outside the buffer, otherwise the first
	 * match at or after start.
	 */
	public int indexOfForward(int start, char[] key, boolean ignoreCase) {
		if (key == null) return -1;
		if (start < 0) return -1;
		if (start >= textBuffer.length()) return -1;
		if (key.length <= 0) return -1;

		int ch0 = AppUtils.toUpperAscii(key[0], ignoreCase);
		for (int i = start; i < textBuffer.length(); i++) {
			// Only the first character is compared as a cheap filter. The full compare runs only
			// when it matches.
			if (AppUtils.toUpperAscii(textBuffer.chars[i], ignoreCase) - ch0 != 0) continue;
			if (AppUtils.compareCharRange(textBuffer.chars, i, textBuffer.length(), key, ignoreCase) == 0)
				return i;
		}
		return -1;
	}

	public boolean setTypefaceStyle(Typeface font, int style) {
		try {
			if (getTextView() == null) return false;
			getTextView().setTypeface(font, style);
		} catch (Exception ignored) {
			return false;
		}
		return true;
	}

	@Override
	public void getTextInfo() {
		try {
			super.getTextInfo();
			// Anything but the two vertical modes collapses to HORZ, and scrolling always forces
			// HORZ, so the vertical flag follows the final arrangeType only.
			if (getOption().autoMode == WritingMode.AUTO) arrangeType = alignType;
			else arrangeType = getOption().autoMode;
			if (scrolling) arrangeType = WritingMode.HORZ;

			if (arrangeType == WritingMode.VERT_RTL) vertical = true;
			else if (arrangeType == WritingMode.VERT_LTR) vertical = true;
			else {
				vertical = false;
				arrangeType = WritingMode.HORZ;
			}
			if (isSkip()) return;

			if (vertical) {
				getTextInfo_Vert();
				return;
			}
			updateRubyHeight();

			ascentOffset = 0;
			if (measurePaint == null) {
				ascentOffset = getLineHeight();
				activePointer = (int) (ascentOffset + scaleFontSize(ascentOffset));
			} else {
				ascentOffset = Math.abs(measurePaint.ascent());
				activePointer = (int) (measurePaint.ascent() + measurePaint.descent());
				// Results of 5 px or less fall back to the view's line height before font scaling
				// is added.
				if (activePointer <= 5) activePointer = getLineHeight();
				activePointer = (int) (activePointer + scaleFontSize(activePointer));
			}
			updateContentRect();

			viewMaxWidth = bounds.width() - marginWidth * 2;
			doublePage = false;
			if (getOption().colorMode != SplitMode.NONE) {
				boolean split = getOption().colorMode == SplitMode.SPLIT;
				// In AUTO mode the screen splits only when it is more than 1.2 times wider than
				// tall. A 1200x900 screen splits because 1200 > 1080. The split is kept only if
				// each half is wider than 100 px.
				if (getOption().colorMode == SplitMode.AUTO && clientWidth > clientHeight * 1.2f) split = true;
				if (split) {
					float avlW = bounds.width() / 2 - marginWidth - splitGap;
					if (avlW > 100) {
						doublePage = true;
						viewMaxWidth = avlW;
					}
				}
			}
			viewMaxHeight = bounds.height() - marginTop - marginBottom;

			// The row gap is offsetX percent of the line height. A height of 40 with offsetX 25
			// gives a gap of 10 and a row pitch of 50.
			foreColor = (int) (activePointer * getOption().offsetX / 100.0f);
			fingerCount2 = activePointer + foreColor;
			if (isRubyEnabled()) fingerCount2 = (int) (fingerCount2 + extraHeight);

			leftEdge = (int) (bounds.left + marginWidth);
			indentWidth = (int) (bounds.top + marginTop + ascentOffset);

			if (fingerCount2 > 0) {
				// The trailing gap is added back because the last row needs none, and 5 px of
				// slack lets a nearly full row still count. A usable height of 1000, a gap of 10
				// and a pitch of 50 give (1000 + 5 + 10) / 50 = 20 rows.
				linesPerPage = (int) ((clientHeight - getPaddingBottom() - marginBottom - (getPaddingTop() + marginTop) + 5 + foreColor) / fingerCount2);
			} else
				linesPerPage = 1;
			if (linesPerPage < 1) linesPerPage = 1;

			columnCount = 0;
			maxLineWidth = viewMaxWidth;
			// These clamps run in order and the floor of 50 comes last, so it wins over every cap
			// above it, including the cap from the rows on a page.
			columnGap = viewMaxHeight * 60 / 100;
			if (columnGap > viewMaxWidth) columnGap = viewMaxWidth;
			if (doublePage && columnGap > viewMaxHeight * 30 / 100) columnGap = viewMaxHeight * 30 / 100;
			if (columnGap > (linesPerPage - 1) * fingerCount2) columnGap = (linesPerPage - 1) * fingerCount2;
			if (columnGap < 50) columnGap = 50;

			if (isImageMode()) {
				doublePage = false;
				columnCount = 1;
				linesPerPage = 1;
				minLines = getImageCount();
			} else {
				// Columns per screen: how many row pitches fit in columnGap once the trailing gap
				// is removed, with at least one. With columnGap 300, fingerCount2 50 and foreColor
				// 10 this gives (1 + 300 + 50 - 10) / 50 = 6.
				columnCount = (int) ((1 + columnGap + fingerCount2 - getLineSpace_Real()) / fingerCount2);
				if (columnCount < 1) columnCount = 1;
				// Ceiling division: 45 rows at 20 per page give 3 pages. An empty text still
				// counts as one page.
				minLines = (lineStarts.size() + (linesPerPage - 1)) / linesPerPage;
				if (minLines < 1) minLines = 1;
			}
			// This is the pixel offset of the first row on the last page, never less than one row
			// pitch.
			lineOffset = fingerCount2 * ((minLines - 1) * linesPerPage);
			if (lineOffset <= fingerCount2) lineOffset = fingerCount2;
		} catch (Exception ignored) {
		}
	}

	/**
	 * Same preconditions as indexOfForward. The scan runs downward from start.
	 */
	public int indexOfBackward(int start, char[] key, boolean ignoreCase) {
		if (key == null) return -1;
		if (start < 0) return -1;
		if (start >= textBuffer.length()) return -1;
		if (key.length <= 0) return -1;

		int ch0 = AppUtils.toUpperAscii(key[0], ignoreCase);
		for (int i = start; i >= 0; i--) {
			if (AppUtils.toUpperAscii(textBuffer.chars[i], ignoreCase) - ch0 != 0) continue;
			if (AppUtils.compareCharRange(textBuffer.chars, i, textBuffer.length(), key, ignoreCase) == 0)
				return i;
		}

		return -1;
	}

	public void updateContentRect() {
		bounds.left = 0;
		bounds.top = getPaddingTop();
		bounds.right = clientWidth;
		bounds.bottom = bounds.top + getScreenHeight();
	}

	@Override
	public void close() {
		closed = true;
		stopAutoScroll();
		super.close();
	}

	public void clearBlocks() {
		for (Annotation annotation : annotations) {
			annotation.resetIndex();
			annotation.setLoaded(false);
		}
	}

	public void removeBlocks(int startPos, int endPos, boolean update) {
		if (startPos < 0) return;
		if (endPos < 0) return;
		try {
			startPos = getPageOf(startPos);
			endPos = getPageOf(endPos);
			// The loop runs backwards so removing null entries does not shift entries it has not
			// visited. The range is inclusive at both ends.
			for (int i = annotations.size() - 1; i >= 0; i--) {
				Annotation annotation = annotations.get(i);
				if (annotation == null) {
					annotations.remove(i);
					continue;
				}
				if (annotation.getIndex() < startPos) continue;
				if (annotation.getIndex() > endPos) continue;
				annotation.setLoaded(false);
			}
			if (update) onScrollStop();
		} catch (Exception ignored) {
		}
	}

	public void removeCurrentBlock(boolean update) {
		try {
			BlockInfo info = getBlockInfo();
			if (info == null) return;
			removeBlocks(info.start, info.end, update);
		} catch (Exception ignored) {
		}
	}

	public void startAutoScroll() {
		startAutoScrollTimer(false);
	}

	@Override
	protected void finalize() {
		try {
			stopAutoScroll();
		} catch (Exception ignored) {
		}
	}

	public void removeTtsBlock(boolean update) {
		try {
			removeBlocks(ttsBegin, ttsEnd, update);
		} catch (Exception ignored) {
		}
	}

	public void resetTtsRange(boolean update) {
		// The old range is removed before it is reset. Afterwards -1 makes removeBlocks return
		// without doing anything.
		removeTtsBlock(update);
		ttsBegin = -1;
		ttsEnd = -1;
	}

	public void startAutoScrollTimer(boolean reset) {
		try {
			// Any running timer is stopped first, so only one timer ever drives scrolling. The
			// period is at least 10 ms.
			stopAutoScroll();
			if (getAutoScrollType() == ScrollUnit.NONE) return;
			pageCounter = autoScrollDelay / fingerCount2;
			fileState = 0;
			updateAutoScroll(reset);

			if (pageCounter < 10) pageCounter = 10;
			autoScrollType = getAutoScrollType();
			stopFlag = false;
			autoScroll3 = false;
			lastTimeStamp = System.currentTimeMillis() + fileState;
			scrollTimer = new Timer();
			TimerTask timer = new TimerTask() {
				@Override
				public void run() {
					try {
						if (stopFlag || getAutoScrollType() == ScrollUnit.NONE || pageCounter <= 0) {
							sendViewMessage(900097);
							return;
						}
						// A fixed-rate timer can fire while the previous tick is still working.
						// This flag makes such a tick return at once, and finally clears it even
						// when a step throws.
						if (autoScroll3) return;
						autoScroll3 = true;
						if (getAutoScrollType() == ScrollUnit.PIXEL) {
							// The step runs on the UI thread, which draws the rows that scrollBy rebuilds.
							getViewHandler().post(() -> { if (!scrollBy(columns)) sendViewMessage(900097); });
						} else if (getAutoScrollType() == ScrollUnit.LINE) {
							// LINE mode stops before it would reach the last row.
							int page = currentPage + 1;
							if (page >= getCount() - 1) {
								sendViewMessage(900097);
								return;
							}
							currentPage = page;
							currentIndex = getPixelOffset(currentPage);
							sendViewMessage(900101);
						} else if (getAutoScrollType() == ScrollUnit.PAGE) {
							int page = getPage() + 1;
							if (page >= getPageMax()) {
								sendViewMessage(900097);
								return;
							}
							// PAGE mode jumps to the first row of the next page.
							currentPage = page * getPageLine();
							currentIndex = getPixelOffset(currentPage);
							sendViewMessage(900101);
						}
					} catch (Exception ignored) {
					} finally {
						autoScroll3 = false;
					}
				}
			};
			sendRootMessage(900096);
			scrollTimer.scheduleAtFixedRate(timer, fileState, pageCounter);
		} catch (Exception ignored) {
		}
	}

	public int getAutoScrollTime() {
		return autoScrollDelay;
	}

	public int getBackImageAlpha() {
		return getOption().brightness;
	}

	public boolean getBackImageBW() {
		return getOption().showPageNumber;
	}

	public String getBackImageColor() {
		return detectBackColor(backImage);
	}

	public String getBackImageFile() {
		return getOption().fontName;
	}

	public ImageFit getBackImageMode() {
		return getOption().scaleMode;
	}

	public int getBackImageRes() {
		return getOption().lineSpacing;
	}

	public PageDirection getBidiMode() {
		return getOption().pageLayout;
	}

	public BlockInfo getBlockInfo() {
		return blockInfo;
	}

	public boolean getChangeHanja() {
		return getOption().showBorder;
	}

	public boolean getChangeJapan() {
		return getOption().invertColors;
	}

	public int getCharSpace() {
		return getOption().offsetY;
	}

	public int getCount() {
		if (lineStarts == null) return 0;
		return lineStarts.size();
	}

	public Point getDrawCache_Line() {
		int asc = currentIndex;
		if (pageForPosition(asc) != getRow()) asc = getPixelOffset(getRow()) + getPositionPixel();
		Point dp = new Point();
		int end = (int) clientHeight + asc;
		if (vertical) end = (int) clientWidth + asc;
		dp.x = pageForPosition(asc);
		// The rows returned are clamped into 0..getCount()-1 with y >= x, so an empty text yields
		// (0, 0).
		dp.y = pageForPosition(end - alignOffset(end));
		if (isImageMode()) {
			dp.x = dp.y = getPage();
		}
		if (dp.y < dp.x) dp.y = dp.x;
		if (dp.x < 0) dp.x = 0;
		if (dp.y >= getCount()) dp.y = getCount() - 1;
		if (dp.y < 0) dp.y = 0;
		return dp;
	}

	public TextEncoding getEncodeType() {
		return encodeType2;
	}

	public int getFileBufLen() {
		return textBuffer.length();
	}

	public String getFontColor() {
		return fontColor;
	}

	public int getFontScale() {
		// The zoom is clamped to 50..200 and the clamped value is written back into the options.
		if (getOption().zoomPercent < 50) getOption().zoomPercent = 50;
		if (getOption().zoomPercent > 200) getOption().zoomPercent = 200;
		return getOption().zoomPercent;
	}

	public boolean getFontShadow() {
		return getOption().useCache;
	}

	public float getFontSize() {
		return fontSize;
	}

	public boolean getIndent() {
		return getOption().fullScreen;
	}

	/**
	 * The indent grows in steps of one 'J' width, plus line spacing, up to option columns steps.
	 * It stops before reaching half the text width, or a quarter of it on a double page.
	 */
	public float getIndentSize() {
		try {
			if (!getIndent()) return 0;
			float add = 0;
			float width = viewMaxWidth;
			if (doublePage) width = width / 2;
			width = width / 2;
			float avlWidth = getCharWidth('J');
			for (int i = 1; i <= getOption().columns; i++) {
				float vw = avlWidth * i;
				vw = vw + scaleLineSpacing(vw);
				if (vw >= width) return add;
				add = vw;
			}
			return add;
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getInfo_Page() {
		try {
			int getRow = getRow() / getPageLine();
			// With a single image, the page is taken from the current node's position among its
			// siblings.
			if (isImageMode() && getImageCount() <= 1) {
				DocumentNode node = ImageStorage.getRenderer().getCurrentNode();
				if (node != null) {
					String name = node.getEntryName();
					DocumentNode pp = node.getParent();
					if (pp != null) {
						int idx = pp.indexOfEntry(pp.getChildren(), name);
						if (idx >= 0) getRow = idx;
					}
				}
			}
			if (getRow >= getInfo_PageMax())
				getRow = getInfo_PageMax() - 1;
			if (getRow < 0) getRow = 0;
			return getRow;
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getInfo_PageMax() {
		if (minLines < 1) minLines = 1;
		int max = minLines;
		if (isImageMode() && getImageCount() <= 1) {
			DocumentNode node = ImageStorage.getRenderer().getCurrentNode();
			if (node != null) {
				DocumentNode pp = node.getParent();
				if (pp != null) max = pp.getChildren().size();
			}
		}
		if (max < 1) max = 1;
		return max;
	}

	/** The last position of the text, which a record's end page holds. */
	public int getLastPos() {
		return textBuffer.getLength();
	}

	public int getLineHeight() {
		try {
			// Returns 1 when there is no text view and 5 when reading it throws.
			if (getTextView() == null) return 1;
			return getTextView().getLineHeight();
		} catch (Exception ex) {
			return 5;
		}
	}

	public int getLineSpace() {
		return getOption().offsetX;
	}

	public int getLineSpace_Real() {
		return foreColor;
	}

	public String getLineText_Bookmark() {
		CharBuffer ss = new CharBuffer();
		int beg = getLineStart(-1);
		int i = beg;
		while (i < beg + 40 && i < textBuffer.length()) {
			// Inline markers are skipped as 7 chars, and those chars still count toward the
			// 40-char window.
			if (HtmlToText.getMarkerType(textBuffer.chars, i) != InlineTokenType.NONE) {
				i += 7;
				continue;
			}
			char ch = textBuffer.chars[i];
			if (ch == '　') ch = ' ';
			if (ch == '\n') ch = ' ';
			if (ch == '\t') ch = ' ';
			if (ch == 0x01) ch = ' ';
			if (ch != '\r') ss.appendChar(ch);
			i++;
		}
		ss.replaceAllStr(0, "  ", " ", false);
		String text = ss.trim().asString();
		String getTitle = ImageStorage.getRenderer().getCurrentTitle(getContext());
		if (!getTitle.isEmpty()) {
			getTitle = new CharBuffer(getTitle).trim().asString();
		}
		// A title, when present, is joined to the text with the 0x03 character.
		return !getTitle.isEmpty() ? String.format("%s%c%s", getTitle, 0x03, text) : text;
	}

	public int getMarginBottom() {
		if (marginBottom < 0) marginBottom = 0;
		return marginBottom;
	}

	public int getMarginSplit() {
		return marginSplit;
	}

	public int getMarginTop() {
		if (marginTop < 0) marginTop = 0;
		return marginTop;
	}

	public int getMarginWidth() {
		return marginWidth;
	}

	public ViewerSettings getOption() {
		return lineBuffer;
	}

	public int getPage() {
		try {
			int getRow = getRow() / getPageLine();
			if (getRow >= getPageMax())
				getRow = getPageMax() - 1;
			if (getRow < 0) getRow = 0;
			return getRow;
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getPageLine() {
		if (linesPerPage < 1) linesPerPage = 1;
		return linesPerPage;
	}

	public int getPageMax() {
		if (minLines < 1) minLines = 1;
		return minLines;
	}

	public boolean getPagePrevLine() {
		return getOption().doublePage;
	}

	public Paint getPaint() {
		try {
			if (getTextView() == null) {
				// Without a text view a private Paint is created lazily and reused.
				if (measurePaint == null) measurePaint = new Paint();
				return measurePaint;
			}
			return getTextView().getPaint();
		} catch (Exception ex) {
			if (measurePaint == null) measurePaint = new Paint();
			return measurePaint;
		}
	}

	public int getPosition() {
		return currentIndex;
	}

	public int getPositionPixel() {
		return alignOffset(currentIndex);
	}

	public int getPositionToRow() {
		return pageForPosition(currentIndex);
	}

	public int getRow() {
		try {
			// Writes the clamped row back into currentPage. With no rows, -1 is then raised to 0.
			if (currentPage >= lineStarts.size()) currentPage = lineStarts.size() - 1;
			if (currentPage < 0) currentPage = 0;
			return currentPage;
		} catch (Exception ex) {
			return 0;
		}
	}

	protected int getRowLast() {
		try {
			// Returns the last non-empty row within the final page's worth of rows, or the last
			// row if all of them are empty.
			for (int i = getCount() - 1; i >= getCount() - getPageLine(); i--) {
				if (!pageText(i, false, true).isEmpty()) return i;
			}
			return getCount() - 1;
		} catch (Exception ex) {
			return 0;
		}
	}

	public int getRowToPosition() {
		return getPixelOffset(currentPage);
	}

	public TextParseType getRubyType() {
		return getOption().rotateMode;
	}

	public boolean getSplitLine() {
		return getOption().smoothText;
	}

	public SplitMode getSplitMode() {
		return getOption().colorMode;
	}

	public int getTTS_beg() {
		return ttsBegin;
	}

	public int getTTS_end() {
		return ttsEnd;
	}

	public boolean getTTS_error() {
		return isScrollable;
	}

	public TextCleanupMode getTextArrangeType() {
		return getOption().navigationMode;
	}

	public ColorStateList getTextColors() {
		if (getTextView() != null) return getTextView().getTextColors();
		int[][] states = new int[][]{new int[]{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())}};
		int[] colors = new int[]{Color.parseColor(getFontColor()), Color.parseColor(getBackColor())};
		return new ColorStateList(states, colors);
	}

	public float getTextHeight() {
		return fingerCount2;
	}

	public synchronized float getTextSize() {
		try {
			if (getTextView() != null) return getTextView().getTextSize();
		} catch (Exception ignored) {
		}
		return 1;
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
                    BitmapBuffer imageLine = getOrCreateCacheLine(imageRow);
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
                BitmapBuffer cacheLine = getOrCreateCacheLine(row);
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
                    BitmapBuffer drawLine = findPageBlock(row);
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
            if (colorChangeListener != null) colorChangeListener.onColorChanged(backColor);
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
                colorChangeListener.onColorChanged(backColor);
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
                colorChangeListener.onColorChanged(backColor);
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
            // The loader reads the choice from encodeType2.
            encodeType2 = type;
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
        // The rows are drawn with measurePaint.
        if (measurePaint != null) measurePaint.setColor(backgroundColor);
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
            loading2 = AppSettings.isEpubLinkUse();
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

    /** Handles touch events */
    private class TouchHandler implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Returning false while busy leaves the event unconsumed.
                if (isLoading()) return false;

                // Notify touch listener
                if (event.getAction() == MotionEvent.ACTION_DOWN && touchUpdateListener != null)
                    touchUpdateListener.run();

                // Save position
                float thisX = event.getX();
                float thisY = event.getY();
                eventLast.set(thisX, thisY);

                // Pass event to gesture detector
                if (gestureDetector != null)
                    gestureDetector.onTouchEvent(event);

                switch (event.getAction()) {
                    // Touch down (one finger)
                    case MotionEvent.ACTION_DOWN:
                        break;

                    // Touch down (second finger)
                    case MotionEvent.ACTION_POINTER_DOWN: {
                        float dx = event.getX(0) - event.getX(1);
                        float dy = event.getY(0) - event.getY(1);
                        // This stores the Euclidean distance between the first two pointers. For
                        // example, dx 30 and dy 40 give 50.
                        startPinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
                        break;
                    }

                    // Touch move
                    case MotionEvent.ACTION_MOVE:
                        setFingerCount(event);
                        // In image mode a two-finger move is consumed here and never reaches
                        // handleMultiTouch.
                        if (event.getPointerCount() == 2 && isImageMode()) {
                            return true;
                        }
                        handleMultiTouch(event, true);
                        break;

                    // Touch up
                    case MotionEvent.ACTION_UP:
                        if (event.getPointerCount() > 2) {
                            return false;
                        }
                        // Already handled by a gesture
                        if (multiTouch) {
                            return true;
                        }

                        // Reset pinch gesture distance
                        startPinchDistance = -1;
                        lastPinchDistance = -1;

                        // Swipe to move page
                        leftScroller.setFromPoints(eventLast, swipeStart);
                        if (!AppSettings.isSwipeEnabled() && !AppSettings.isTextDragPage()) {
                            return true;
                        }
                        double direction = AppUtils.absAngle(swipeStart.x - event.getX(),
                                swipeStart.y - event.getY());
                        // Angles of 30 or less count as horizontal and angles above 60 as
                        // vertical. Diagonal angles in between turn no page.
                        boolean horz = direction <= 30.0;
                        boolean vert = direction > 60.0;
                        // The swipe setting governs vertical moves and the drag setting governs
                        // horizontal ones.
                        if (!AppSettings.isSwipeEnabled() && vert)
                            vert = false;
                        if (!AppSettings.isTextDragPage() && horz)
                            horz = false;
                        if (horz || vert) {
                            float distance = swipeStart.y - event.getY();
                            if (horz) {
                                distance = swipeStart.x - event.getX();
                                // In right-to-left vertical text the horizontal sign is flipped,
                                // so the same gesture still means "next" in reading order.
                                if (vertical && alignType == WritingMode.VERT_RTL)
                                    distance = -distance;
                            }
                            if (Math.abs(distance) > SwipeDetector.vertMinDistance) {
                                // The distance is start minus end, so a finger moving left or up,
                                // or a zero-crossing with distance exactly 0, counts as next. Zero
                                // is excluded by the threshold above.
                                boolean next = !(distance < 0);
                                movePage(next);
                            }
                        }
                        break;

                    // Touch up (second finger)
                    case MotionEvent.ACTION_POINTER_UP:
                        // Reset pinch gesture distance
                        startPinchDistance = -1;
                        lastPinchDistance = -1;
                        break;
                }
                return true;
            } catch (Exception e) {
                // Any failure reports the event as unhandled instead of propagating.
                return false;
            }
        }
    }

    /** Handles gesture events */
    private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Reset finger count
            resetFingerCount();
            // The finger count is reset even while busy, so the next gesture starts from a clean
            // count.
            if (isLoading()) return true;

            swipeStart.set(e.getX(), e.getY());
            eventDown.set(e.getX(), e.getY());

            // Each new gesture starts as unconsumed.
            multiTouch = false;

            // Stop running fling
            if (flingTask != null) {
                flingTask.finishFling();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateOnAnimation();

            return super.onDown(e);
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (isLoading()) return;
            setFingerCount(e);

            // Allow single tap
            if (getFingerCount() != 1)
                return;

            super.onShowPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isLoading()) return true;
            // The block is cleared and scrolling is stopped even when the double tap is later
            // rejected for its finger count.
            clearBlock();
            stopScroll(true);

            // Allow single touch
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;

            // Handle text pointer
            if (!multiTouch && handleTouch(e)) {
                multiTouch = true;
                return true;
            }

            // Detect touch listener
            if (touchListener != null) {
                MenuAction hitTarget = hitTest(GestureType.DOUBLE_TAP, e);
                return touchListener.onTouch(e, hitTarget);
            }

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isLoading()) return true;

            // Allow single tap
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isLoading()) return true;

            // Allow single tap
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;

            // While loading2 is set, text touch detection takes priority over all other tap
            // handling.
            if (loading2 && hitTest(e, false)) {
                return true;
            }

            // Handle text pointer
            if (e.getPointerCount() == 1 && !multiTouch) {
                leftScroller.setFromPoints(eventLast, eventDown);
                // A tap reaches text handling only if the finger drifted no more than
                // SwipeDetector.maxDriftAngle between down and the last recorded position.
                if (leftScroller.getDistance() <= SwipeDetector.maxDriftAngle) {

                    if (handleTouch(e)) {
                        multiTouch = true;
                        return true;
                    }
                }
            }

            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isLoading()) return;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return;

            // Detect touch listener
            GestureType eventType = GestureType.LONG_PRESS;
            if (touchListener != null) {
                MenuAction hitTarget = hitTest(eventType, e);
                // A non-NONE hit goes only to the listener and marks the gesture as consumed. Word
                // lookup is then skipped.
                if (hitTarget != MenuAction.NONE) {
                    multiTouch = true;
                    touchListener.onLongTouch(e, hitTarget);
                    return;
                }
            }

            if (AppSettings.longPressEnabled && hitTest(e, true)) {
                getWord(true);
            } else
                super.onLongPress(e);
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2,
                               float velocityX, float velocityY) {
            // isFlinging is cleared before the busy check, so a running fling loop stops even when
            // this fling is rejected.
            if (flingTask != null)
                flingTask.isFlinging = false;
            if (isLoading()) return false;

            // Allow single tap
            setFingerCount(e2);
            if (getFingerCount() != 1)
                return false;

            // Touch settings
            if (!AppSettings.isSwipeEnabled())
                return false;
            if (hasAutoScroll()) return false;
            if (isImageMode()) return false;

            // Stop previous fling
            try {
                if (flingTask != null)
                    flingTask.finishFling();
            } catch (Exception e) {
            }

            // Init fling task
            if (flingTask == null) {
                flingTask = new FlingTask();
            }

            flingTask.startFling((int) velocityX, (int) velocityY);
            postFrame(flingTask);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateOnAnimation();
            else
                return super.onFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                if (isLoading()) return true;

                setFingerCount(e2);
                if (handleMultiTouch(e2, false)) {
                    // Do not send touch until all fingers release
                    return true;
                }

                // Allow page drag/swipe
                if (!AppSettings.isSwipeEnabled()) return false;
                double direction = AppUtils.absAngle(e1.getX() - e2.getX(), e1.getY() - e2.getY());
                boolean horz = direction <= 30.0;
                boolean vert = direction > 60.0;
                // Drags scroll only along the text's flow axis: horizontally for vertical text,
                // vertically for horizontal text. Any other direction is left unhandled.
                if (horz) {
                    if (!vertical) return false;
                } else if (vert) {
                    if (vertical) return false;
                } else return false;

                float distance = distanceY;
                if (horz) distance = distanceX;
                if (horz && vertical && alignType == WritingMode.VERT_RTL)
                    distance = -distance;

                if (isImageMode()) {
                    return false;
                }

                // A successful scroll marks the gesture as consumed, so ACTION_UP does not also
                // turn the page.
                if (scrollBy((int) distance)) {
                    multiTouch = true;
                    return true;
                }
                return false;
            } catch (Exception e) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        }
    }

    /** Handles text scroll animation */
    private class FlingTask implements Runnable {

        // Animation scroller
        BaseView.FlingScroller scroller = new BaseView.FlingScroller(getContext());

        // Last position
        int lastPosition = currentIndex;

        // Control scroll end reach
        boolean isFlinging = false;
        boolean isFirstFrame = true;
        int minPosition = 9999999;

        // Frame count and scroll direction
        int frameCount = 0;
        int direction = 0;

        // Guards against re-entrant runs
        boolean isRunning = false;

        FlingTask() {
        }

        /** Finish scroll animation */
        public boolean finishFling() {
            try {
                if (scroller != null) {
                    boolean result = isFlinging;
                    boolean isFinished = scroller.isFinished();
                    isFlinging = false;
                    setState(BaseView.ViewState.NONE);
                    if (!isFinished)
                        scroller.forceFinished(true);
                    // multiTouch is set only when this call stopped a fling that was still
                    // running. The touch that stopped it is then not also taken as a tap or page
                    // turn.
                    if (!multiTouch)
                        multiTouch = !isFinished && result;
                    return !isFinished && result;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /** Start scroll animation */
        public void startFling(int startX, int startY) {
            try {
                setState(BaseView.ViewState.FLING);

                // Reset to start pos
                isFlinging = true;
                isFirstFrame = true;
                minPosition = 9999999;
                frameCount = 0;
                lastPosition = 0;
                direction = 0;

                // Start animation
                int min = (-(int) getTextHeight() * getPageLine()) * 15;
                int max = ((int) getTextHeight() * getPageLine()) * 15;
                scroller.fling(lastPosition, lastPosition, startX, startY, min, max, min, max);
            } catch (Exception e) {
            }
        }

        /** Whether scroll animation is completed */
        public boolean isDone() {
            // isDone is also true once the outer flingTask reference is null, which ends a running
            // loop.
            return (scroller == null || scroller.isFinished() || flingTask == null);
        }

        /** Run scroll animation */
        @Override
        public void run() {
            // A run that arrives while another run is still in progress does no scrolling. It
            // either reposts itself while the fling is still live, or ends the fling and saves the
            // bookmark.
            if (isRunning) {
                if (isFlinging) {
                    if (!isDone()) {
                        postFrame(this);
                    } else {
                        isFlinging = false;
                        finishFling();
                        updateBookmark();
                    }
                } else {
                    isFlinging = false;
                    finishFling();
                    updateBookmark();
                }
                return;
            }
            try {
                isRunning = true;
                // An inactive fling clears isFlinging and still saves the bookmark before
                // returning.
                if (!isFlinging || scroller == null || flingTask == null) {
                    isFlinging = false;
                    finishFling();
                    updateBookmark();
                    return;
                }

                if (isDone()) {
                    // Reach target (end/start)
                    isFlinging = false;
                    finishFling();
                    updateBookmark();
                    return;
                }

                // Compute tweening frame based on time passed
                if (scroller.computeScrollOffset()) {
                    // Draw this frame
                    frameCount++;
                    int nextPosH = scroller.getCurrX();
                    int nextPosV = scroller.getCurrY();
                    int scrollDifH = nextPosH - lastPosition;
                    // The vertical step is negated so that a fling driven by velocityY scrolls
                    // opposite to its sign. lastPosition follows the Y axis here and is replaced
                    // by the X position below for vertical text, so only one axis is ever tracked.
                    int scrollDifV = -(nextPosV - lastPosition);
                    lastPosition = nextPosV;
                    int useDif = scrollDifV;
                    if (vertical) {
                        // Vertical
                        useDif = -scrollDifH;
                        lastPosition = nextPosH;
                        if (alignType == WritingMode.VERT_RTL)
                            useDif = scrollDifH;
                    }

                    // Stop when movement ends
                    if (!isFirstFrame) {
                        // A zero step is tolerated only on the first frame, when the scroller may
                        // not have moved yet. After that, a zero step means the motion has stopped
                        // and the fling ends.
                        if (useDif == 0) {
                            isFlinging = false;
                            finishFling();
                            updateBookmark();
                            return;
                        }
                    } else
                        isFirstFrame = false;

                    // Remember direction and last step
                    if (useDif != 0) {
                        // The direction is fixed once, from the first nonzero step, and is not
                        // changed by later frames.
                        if (direction == 0) {
                            direction = 1;
                            if (useDif < 0) direction = -1;
                        }
                        // Despite its name, minPosition holds the most recent nonzero step. It is
                        // reset to 9999999 at the start of every fling.
                        minPosition = useDif;
                    }

                    // Move view actually
                    if (useDif != 0 && !scrollBy(useDif)) {
                        isFlinging = false;
                        finishFling();
                        updateBookmark();
                        return;
                    }

                    // Do next frame
                    postFrame(this);
                } else {
                    isFlinging = false;
                    finishFling();
                    updateBookmark();
                }
            } catch (Exception e) {
            } finally {
                isRunning = false;
            }
        }
    }
}
