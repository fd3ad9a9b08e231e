package com.alvario.easyview.ezview;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.widget.TextView;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.CharBuffer;
import app.catalog.DocumentNode;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.catalog.KeyValueStore;
import app.charset.KoreanTextDecoder;
import app.charset.TextEncoding;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Text view that decodes a file into a character buffer, applies HTML and ruby conversion, and
 * restores the reading position. Image-like content is shown through image tags instead.
 */
public class TEzViewText extends ReaderView {

    // -- Nested types and callbacks --
    public interface TextCallback {
        /**
         * Called after a load unless an EPUB link click was sent instead.
         */
        void onDismiss();
        /**
         * Receives the navigator's current path for an auto-cropped EPUB.
         */
        void onLinkClick(String url);
    }

    private static class BlockInfo {
        int start = 0;
        int end = 0;
        SpanKind kind = SpanKind.COLOR;

        BlockInfo() {
        }

        BlockInfo(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private static class Bounds {
        float top = 0;
        float left = 0;
        float right = 0;
        float bottom = 0;
    }

    public final CharBuffer textBuffer = new CharBuffer();
    private final RectF boundsRect = new RectF();
    private final List<Integer> lineStarts = new ArrayList<Integer>();
    /**
     * One slot for each of the 65536 possible char values.
     */
    private final float[] charWidths = new float[65536];
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    public int currentIndex = -1;
    public String filePath = "";
    public boolean autoRefresh = false;
    public TextEncoding encodeType;
    /**
     * The chained assignment starts both encodeType and encodeType2 at ttAuto.
     */
    public TextEncoding encodeType2 = encodeType = TextEncoding.ttAuto;
    public int cursor = 0;
    public int currentPage = 0;
    public int anchorRow = -1;
    private Bitmap backImage = null;
    private BlockInfo blockInfo = null;
    private String rubyOpen = "《";
    private String rubyClose = "》";
    private Paint measurePaint = null;
    private GestureDetector gestureDetector = null;
    private boolean isRtl = false;
    private int columnCount2 = 0;
    private int foreColor = 0;
    private String fontColor = "#FFFFFFFF";
    private boolean autoScroll = false;
    private WritingMode alignType;
    private float cachedOffset = 0.0f;
    private float charSpacing = 0.0f;
    private int ttsBegin = -1;
    private boolean isScrollable = true;
    private boolean hasLayoutDone = false;
    private boolean autoScrollRunning = false;
    private volatile boolean loading2 = false;
    private TextView textView = null;
    private String fragmentAnchor = "";
    private TextCallback changeListener = null;
    private boolean autoScroll3 = false;

    /**
     * Loads and renders text/image content for the selected file.
     * Sets up decoding, cache lookup, ruby parsing, text buffer population,
     * and layout/scroll restoration.
     */
    public boolean loadText(CharBuffer buf, List<Integer> lines, String path, int page) {
        // A load already in progress rejects a new one.
        if (isLoading()) return false;
        AppSettings.statusMessage = "";
        loading2 = AppSettings.isFullScreen();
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
            ImageStorage.getSettings().setStatus(-5);
            ImageStorage.getSettings().setStatus(-4);
            initAppFile();

            // Listeners and status updates above run even when the path does not parse.
            if (selected == null) return false;
            String top = selected.getRootPart();
            if ((top == null) || top.isEmpty()) return false;

            // openFile is queued rather than called now.
            AppSettings.runLater( () -> { openFile(selected); });
            sendRootMessage(2113);
            ImageStorage.getSettings().setStatus(-5);

            String oldName = getFileNameOld();
            if (!oldName.isEmpty()) {
                getAppFile().switchFile(getRootActivity(), oldName, selPath, false);
                FileEntry prev = FileEntry.parse(oldName);
                if (prev != null) {
                    // The previous file's position is saved before the new one is opened.
                    prev.setModifiedTime(System.currentTimeMillis())
                            .setStartPage(getLineStart(currentPage))
                            .updateEndPage(getLastPos());
                    AppSettings.saveEntry(getRootActivity(), prev);
                    AppSettings.saveRecentList(getContext());

                    PanelSwitcher.update();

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
            BookNavigator.setDoublePage(AppSettings.isDoublePage());
            BookNavigator.setCacheReady(AppSettings.isCacheReady());
            BookNavigator.setFullScreen(AppSettings.isFullScreen());
            if(!getAppFile().open(getRootActivity(), selPath, page, false, false)) return false;
            selected.loadFrom(getAppFile().getInfo());
            // endPage is zeroed; it is updated again once layout values are known.
            selected.endPage = 0;
            setFileName(selected.toString());
            int startPage = selected.getStartPage();
            cursor = startPage;
            textBuffer.clear();
            lineStarts.clear();
            String cachePath = ImageStorage.getRenderer().getCachePath(getContext());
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
                    ImageStorage.getSettings().setStatus(-3);
                    AppSettings.showLoadError(getRootActivity());
                    sendRootMessage(2503);
                    return false;
                } else {
                    // When the cursor is disabled and opening is deferred, pending tasks are
                    // dropped and message 2022 is posted after 50 ms with the file name saved.
                    // This call then reports failure.
                    if (!isCursorEnabled()) {
                        if (AppSettings.isDeferredOpen()) {
                            AppSettings.stopTasks();
                            AppSettings.clearTasks();
                            ImageStorage.getSettings().setStatus(0);
                            AppSettings.deferredFileName = selected.toString();
                            AppSettings.sendDelayedMessage(2022, 50);
                            sendRootMessage(2503);
                            return false;
                        }

                        // Without sidecar bytes, an image-type load cannot continue when the
                        // cursor is disabled.
                        if (!hasData) {
                            ImageStorage.getSettings().setStatus(-12);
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

            ImageStorage.getSettings().setStatus(-3);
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
                    autoScroll = HtmlToText.hasImages();
                    HtmlToText.setHasImages(false);
                    if (autoScroll && HtmlToText.getImages().size() <= 0) autoScroll = false;
                }

                cursor = startPage;
                ImageStorage.getSettings().setStatus(0);
                rawBytes = null;
                if (!isImageMode()) {
                    try {
                        // Text larger than 100 MB, or unreadable, sets status -6 and fails.
                        if (!AppUtils.isSmallerThan(cachePath, 100 * 1024 * 1024)) {
                            ImageStorage.getSettings().setStatus(-6);
                            return false;
                        }
                        rawBytes = AppUtils.readFileBytes(ImageStorage.openInputStream(getContext(), cachePath), 100 * 1024 * 1024);
                    } catch (Exception ignored) {
                    }
                    if (rawBytes == null) {
                        ImageStorage.getSettings().setStatus(-6);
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
                        FileEntry cur = ImageStorage.getRenderer().getCurrentEntry(getContext());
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
                            ImageStorage.getSettings().setStatus(-6);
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
            FileEntry current = ImageStorage.getRenderer().getCurrentEntry(getContext());
            htmlType = FileExtensions.detectHtmlType(current.getLastPart());
            if (!current.isBlank()) {
                boolean autoScrollPdf = false;
                ImageStorage.getSettings().setStatus(0);
                if (!isImageMode()) {
                    cursor = startPage;
                    if ((htmlType != FileType.EPUB) && (htmlType != FileType.PDF) && (htmlType != FileType.TIFF)) {
                        if (AppSettings.isHtmlFile(cachePath, false)) {
                            ImageStorage.getSettings().setStatus(-2);
                            CharBuffer t = new CharBuffer();
                            boolean full = AppSettings.isFullScreen();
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
                                boolean full = AppSettings.isFullScreen();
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

                                if (HtmlToText.convertRuby(tmp, 0, buf, open, close)) {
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
                ImageStorage.getSettings().setStatus(0);
                current = ImageStorage.getRenderer().getCurrentEntry(getContext());
                if ((current != null) && (!current.isBlank())) {
                    File f = new File(current.getRootPart());
                    if (f.exists()) current.setCreatedTime(f.lastModified());
                    current.setStartPage(cursor).updateEndPage(columnCount2).setOffset(textBuffer.getLength())
                            .setModifiedTime(System.currentTimeMillis()).setTextType(getEncodeType());
                    setFileName(current.toString());
                    setFileNameOld(getFileName());
                }

                AppSettings.currentFileName = getFileName();
                AppSettings.lastFileName = getFileName();

                // Image, PDF and TIFF pages replace the text with a single tag of type 1 plus a
                // newline. It is keyed by the page number plus one and points at the cache file.
                if ((htmlType == FileType.IMAGE) && (FileType.detectType(cachePath) == FileType.IMAGE)) {
                    lastPart = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(lastPart);
                    CharBuffer b = new CharBuffer();
                    HtmlToText.appendTag(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(lastPart, cachePath);
                    HtmlToText.setHasImages(true);
                    autoScroll = HtmlToText.hasImages();
                    HtmlToText.setHasImages(false);
                    if (autoScroll && HtmlToText.getImages().size() <= 0) autoScroll = false;
                    buf.setFromBuffer(b);
                } else if (htmlType == FileType.PDF) {
                    lastPart = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(lastPart);
                    CharBuffer b = new CharBuffer();
                    HtmlToText.appendTag(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(lastPart, cachePath);
                    HtmlToText.setHasImages(true);
                    autoScroll = HtmlToText.hasImages();
                    HtmlToText.setHasImages(false);
                    if (autoScroll && HtmlToText.getImages().size() <= 0) autoScroll = false;
                    buf.setFromBuffer(b);
                } else if (htmlType == FileType.TIFF) {
                    lastPart = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(lastPart);
                    CharBuffer b = new CharBuffer();
                    HtmlToText.appendTag(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(lastPart, cachePath);
                    HtmlToText.setHasImages(true);
                    autoScroll = HtmlToText.hasImages();
                    HtmlToText.setHasImages(false);
                    if (autoScroll && HtmlToText.getImages().size() <= 0) autoScroll = false;
                    buf.setFromBuffer(b);
                } else if (AppUtils.hasExtension(current.getLastPartFormatted(false), FileExtensions.getRawImageExts())) {
                    lastPart = current.getLastPartFormatted(false);
                    String prefix = AppUtils.formatHex5(getPage() + 1);
                    CharBuffer a = new CharBuffer();
                    a.setStr(prefix);
                    CharBuffer b = new CharBuffer();
                    String tabbed = AppUtils.joinPath(current.getLastPart(), lastPart);
                    String cacheName = AppUtils.getCacheFilePath(getContext(), tabbed);
                    DocumentNode renRoot = ImageStorage.getRenderer().getDocument();
                    if (renRoot == null) return false;
                    renRoot = renRoot.getRoot();
                    if (renRoot == null) return false;
                    if (renRoot.getArchive().extract(cacheName, lastPart)) DocumentNode.markCached(cacheName);
                    HtmlToText.appendTag(b, (char) 1, a.chars, 0, a.getLength());
                    b.appendChar((char) 10);
                    HtmlToText.clearImages();
                    HtmlToText.addImage(prefix, cacheName);
                    HtmlToText.setHasImages(true);
                    autoScroll = HtmlToText.hasImages();
                    HtmlToText.setHasImages(false);
                    if (autoScroll && HtmlToText.getImages().size() <= 0) autoScroll = false;
                    buf.setFromBuffer(b);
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
                                InlineTokenType tx = HtmlToText.getTokenType(buf.chars, i);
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
                if (ImageStorage.getRenderer().hasWritingMode()) alignType = ImageStorage.getRenderer().getWritingMode(); else alignType = WritingMode.HORZ;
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
                    KeyValueStore ids = HtmlToText.getAnchors();
                    if (ids.size() > 0) {
                        String anchorText = ids.get(frag);
                        if (!anchorText.isEmpty()) {
                            CharBuffer tag = new CharBuffer();
                            CharBuffer anchor = new CharBuffer(anchorText);
                            HtmlToText.appendTag(tag, (char) 3, anchor.chars, 0, anchor.getLength());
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
                ImageStorage.getSettings().setStatus(0);
                return true;
            } else return false;

        } catch (Exception e) {
            return false;
        } catch (OutOfMemoryError e) {
        }
        ImageStorage.getSettings().setStatus(-2);
        return false;
    }


}
