package com.alvario.easyview.ezview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.DocumentNode;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.charset.TextEncoding;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.ezlib.text.WritingMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class TEzViewText extends ReaderView {

    private FlingTask flingTask;
    public final CharBuffer textBuffer = new CharBuffer();
    private final RectF textRect = new RectF();
    private final List<Integer> lineIndexes = new ArrayList<Integer>();
    public int currentIndex = -1;
    public String filePath = "";
    public TextEncoding textEncoding;
    private BlockInfo blockInfo = null;
    private WritingMode alignType = arrangeType = WritingMode.AUTO;
    private float extraHeight = 0;
    private int activePointer = 0;
    private final List<IdleTask> imageBlocks = new ArrayList<IdleTask>();
    private final List<Annotation> annotations = new ArrayList<Annotation>();
    private boolean hasLayoutDone = false;
    public int cursor = 0;
    public int anchorRow = -1;
    private int imageCount = 0;
    private String commentText = "";
    private String fragmentAnchor = "";
    private float lineOffset2 = 0;
    private float paddingBottom = 0;
    private int columnCount2 = 0;
    private int fingerCount2 = 0;
    private int backgroundColor = 0;
    private int blockStart = 0;
    private int blockEnd = 0;
    private int columnCount = 0;
    private boolean vertical = false;
    private boolean firstRefresh = false;
    private boolean imageOnly = false;
    private int ttsBegin = -1;
    private String rubyOpen = "《";
    private int extraSpacing = 0;
    private int columns = 1;
    private Timer scrollTimer = null;
    private boolean timerActive = false;

    private class Annotation extends BitmapBuffer {

        @Override
        public void computeSize() {
            // The int cast truncates, so a fractional client size adds one pixel to cover it. For
            // example, 720.4 gives 721. In vertical mode, width comes from the text and height
            // from the client area instead.
            width = (int) clientWidth;
            height = (int) getTextHeight();
            if (clientWidth > width) {
                width++;
            }
            if (vertical) {
                width = (int) getTextWidth();
                height = (int) clientHeight;
                if (clientHeight > height) {
                    height++;
                }
            }
        }
    }

    private static class IdleTask extends PageThumbnail {
    }

    private enum SpanKind {
        NONE,
        BLOCK,
        COLOR,
        LINK
    }

    private boolean handleTouch(MotionEvent event) {
        if (isLoading()) return false;
        // A gesture zone takes priority over every touch mode once a listener is set.
        ScreenCorner zone = detectGesture(event);
        if (zone != ScreenCorner.NONE && touchListener != null) {
            return touchListener.onZoneTouch(zone);
        } else {
            // Taps outside the active zones return false so the event can be handled elsewhere.
            ScrollMode touchMode = ScrollMode.fromValue(AppSettings.getTouchMode());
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
        if (!AppSettings.isLinkEnabled()) {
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
            ImageStorage.getRenderer().setPaths(getContext(), files, target);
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
                buffer.count--;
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
            nextNode = ImageStorage.getRenderer().getNextNode();
        } else {
            nextNode = ImageStorage.getRenderer().getPrevNode();
        }
        if (nextNode == null) {
            return null;
        }
        FileEntry opened = ImageStorage.getRenderer().openNode(getContext(), nextNode);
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

}
