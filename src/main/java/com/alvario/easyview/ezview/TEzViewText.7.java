package com.alvario.easyview.ezview;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.alvario.easyview.settings.ImageStorage;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.InlineTokenType;
import com.alvario.ezlib.text.WritingMode;
import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.DocumentNode;
import app.charset.TextEncoding;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TEzViewText extends ReaderView {

	public final CharBuffer textBuffer = new CharBuffer();
	private final RectF bounds = new RectF();
	private final Paint bufferPaint = new Paint();
	private final List<Integer> lineStarts = new ArrayList<>();
	private final ViewerSettings lineBuffer = new ViewerSettings();
	private final List<Annotation> annotations = new ArrayList<>();
	public int currentIndex = -1;
	public String filePath = "";
	public TextEncoding encodeType = TextEncoding.ttAuto;
	public TextEncoding encodeType2 = TextEncoding.ttAuto;
	public int cursor = 0;
	public int currentPage = 0;
	public int anchorRow = -1;
	protected int lineOffset = 0;
	private Bitmap backImage = null;
	private BlockInfo blockInfo = null;
	private Paint measurePaint = null;
	private float extraHeight = 0;
	private float lineOffset2 = 0;
	private int columnCount2 = 0;
	private int foreColor = 0;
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
	private boolean doublePage = false;
	private boolean enabledFlag = true;
	private float maxLineWidth = 0;
	private float columnGap = 0;
	private int columnCount = 0;
	private boolean vertical = false;
	private WritingMode alignType = WritingMode.AUTO;
	private WritingMode arrangeType = WritingMode.AUTO;
	private float charSpacing = 0;
	private int ttsBegin = -1;
	private int ttsEnd = -1;
	private boolean isScrollable = true;
	private boolean autoScrollRunning = false;
	private boolean cacheValid = false;

	private int columns = 1;
	private Timer scrollTimer = null;

	private boolean autoScroll3 = false;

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
	public int indexOfForward(int start, char[] key, boolean caseSensitive) {
		if (key == null) return -1;
		if (start < 0) return -1;
		if (start >= textBuffer.length()) return -1;
		if (key.length <= 0) return -1;

		int ch0 = AppUtils.toUpperAscii(key[0], caseSensitive);
		for (int i = start; i < textBuffer.length(); i++) {
			// Only the first character is compared as a cheap filter. The full compare runs only
			// when it matches.
			if (AppUtils.toUpperAscii(textBuffer.chars[i], caseSensitive) - ch0 != 0) continue;
			if (AppUtils.compareCharRange(textBuffer.chars, i, textBuffer.length(), key, caseSensitive) == 0)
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
	public int indexOfBackward(int start, char[] key, boolean caseSensitive) {
		if (key == null) return -1;
		if (start < 0) return -1;
		if (start >= textBuffer.length()) return -1;
		if (key.length <= 0) return -1;

		int ch0 = AppUtils.toUpperAscii(key[0], caseSensitive);
		for (int i = start; i > 0; i--) {
			if (AppUtils.toUpperAscii(textBuffer.chars[i], caseSensitive) - ch0 != 0) continue;
			if (AppUtils.compareCharRange(textBuffer.chars, i, textBuffer.length(), key, caseSensitive) == 0)
				return i;
		}

		return -1;
	}

	public void updateContentRect() {
		bounds.left = 0;
		bounds.top = getPaddingTop();
		bounds.right = clientWidth;
		bounds.bottom = bounds.top + getRootHeight();
	}

	@Override
	public void close() {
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
							if (!scrollBy(columns)) sendViewMessage(900097);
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

	private class Annotation extends LineBase {
		// Width and height are rounded up; in vertical mode the axes swap.
		@Override
		public void computeSize() {
			width = (int) clientWidth;
			height = (int) getTextHeight();
			if (clientWidth > width) width++;
			if (vertical) {
				width = (int) getTextWidth();
				height = (int) clientHeight;
				if (clientHeight > height) height++;
			}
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
					String name = node.getName();
					DocumentNode pp = node.getParent();
					if (pp != null) {
						int idx = pp.indexOf(pp.getChildren(), name);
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

	public int getLastPos() {
		return columnCount2;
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
		String getTitle = ImageStorage.getRenderer().getDisplayTitle(getContext());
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

	public interface TextCallback {
		void onLinkClick(String key);

		void onDismiss();
	}

	private static class BlockInfo {
		int start = 0;
		int end = 0;
		SpanKind kind = SpanKind.COLOR;

		BlockInfo() {
		}

		BlockInfo(int beg, int end) {
			start = beg;
			this.end = end;
		}
	}

}
