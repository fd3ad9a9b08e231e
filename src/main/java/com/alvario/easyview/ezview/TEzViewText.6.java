package com.alvario.easyview.ezview;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.DocumentNode;
import app.catalog.FileEntry;
import app.charset.KoreanTextDecoder;
import app.core.common.charset.TextType;
import app.image.CacheTuner;
import app.image.GrayscaleTransform;
import app.image.QualityLevel;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;
import java.util.ArrayList;
import java.util.List;

public class TEzViewText extends TextViewBase {
    private enum SpanKind { NONE, BLOCK, COLOR, LINK }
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
        float left = 0;
        float top = 0;
        float bottom = 0;
        float right = 0;
    }


    public void openFileByDirection(boolean isNext) {
        char open_mode = AppSettings.getResumePrompt() == ResumePrompt.OPEN_NOW ? '\0' : '\u0001';
        if (StoragePaths.isLocal(getContext(), getFileName()))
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

                AppSettings.pendingFile = entry.toString();
                if (open_mode != '\0')
                    sendRootMessage(2012);
                else
                    openFileAt(entry.toString(), -1);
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
                return showImagePage(currentPage);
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

                if (StoragePaths.isLocal(getContext(), getFileName()))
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
                        AppSettings.pendingFile = entry2.toString();
                        if (open_mode != '\0')
                            sendRootMessage(2012);
                        else
                            openFileAt(entry2.toString(), page);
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

    private FlingTask flingTask;
    public final CharBuffer textBuffer = new CharBuffer();
    private final char[] singleChar = new char[1];
    private final Bounds bounds2 = new Bounds();
    private final List<Integer> lineStarts = new ArrayList<Integer>();
    private final float[] charWidths = new float[65536];
    private final List<Annotation> annotations = new ArrayList<Annotation>();

    public int currentIndex = -1;
    public String currentText = "";
    public boolean reloadPending = false;
    public TextType textType;
    public TextType loadedTextType = textType = TextType.ttAuto;
    public int savedRow = 0;
    public int currentPage = 0;
    public int anchorRow = -1;

    private Bitmap backImage = null;
    private BlockInfo blockInfo = null;

    private String rubyOpen = "\u300a"; // 《
    private String rubyClose = "\u300b"; // 》

    private Paint measurePaint = null;

    private float extraHeight = 0.0F;
    private float lineOffset2 = 0.0F;

    private int foreColor = 0;
    private int activePointer = 0;
    private float ascentOffset = 0.0F;
    private int scrollLeft = 0;
    private int scrollTop = 0;

    private float fontSize = -1.0F;
    private String fontColor = "#FFFFFFFF";
    private int layoutLock = 0;
    private int backgroundColor = 0;

    private boolean doublePage = false;
    private int colorValue = 0;

    private boolean autoScroll = false;
    private int backImageWidth = 0;
    private int backImageHeight = 0;
    private boolean vertical = false;

    private WritingMode alignType;

    private float cachedOffset = 0.0F;
    private float charSpacing = 0.0F;
    private int selectStart = -1;
    private int selectEnd = -1;

    private boolean autoScrollRunning = false;
    private volatile boolean loading2 = false;
    private TextView textView = null;

    private boolean autoScroll2 = false;
    private String commentId = "";
    private String commentText = "";
    private String lastLink = "";

    private int extraSpacing = 0;
    private boolean selecting = false;

    private int hitCharIndex = -1;
}
