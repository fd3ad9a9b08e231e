/*
 * Text view that wraps its text itself into a list of display lines and paints them character by
 * character. Occurrences of accelString are drawn in accelColor, and "_$_" markers are skipped
 * along with the two characters after them. layoutLines rebuilds the lines, and with them the
 * paint and the plain flag, whenever text, width or the multiLine setting changes. onMeasure then
 * sizes the view to the line count, and onDraw paints each line through drawLine. Exceptions in
 * layout and drawing are swallowed.
 */
package com.alvario.ezlib.text;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.charset.KoreanTextDecoder;

import java.util.ArrayList;
import java.util.List;

public class EzTextView extends AppCompatTextView {
	/**
	 * Wrapped lines that layoutLines builds and onDraw paints in order.
	 */
	private final List<String> lines = new ArrayList<>();
	private Paint paint;
	private String accelString = "";
	private int accelColor = Color.YELLOW;
	private boolean multiLine = true;
	/**
	 * Recomputed at the end of each layout. When the text is mostly Hangul it is true, and
	 * drawLine then draws each line whole, with no highlighting or marker handling.
	 */
	private boolean plain = false;
	private boolean ignoreCase = true;
	/**
	 * Zero or less means no line limit.
	 */
	private int maxLine = 0;

	public EzTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void drawLine(
		Canvas canvas, float x, float y, String text, Paint paint
	) {
		try {
			text = text.trim();
			if (plain) {
				canvas.drawText(text, x, y, paint);
			} else {
				CharBuffer cbuf = new CharBuffer(text);
				String hl = accelString;
				String emb = "_$_";
				int hlLen = (hl != null && !hl.isEmpty())
					? hl.length() : 0;
				int embLen = 3;
				int i = 0;
				// Highlight matching is checked before marker matching at each position. For
				// example, with accelString "cat" and ignoreCase, "Concatenate" draws 'C', 'o' and
				// 'n' one by one, then "cat" in accelColor. After that the paint colour is
				// restored and the walk goes on at 'e'.
				while (i < cbuf.length()) {
					int ml = i + hlLen;
					if (
						hlLen > 0 && ml <= cbuf.length()
						&& cbuf.compareRangeStr(
							i, hl, hlLen, ignoreCase
						) == 0
					) {
						int orgColor = paint.getColor();
						String s = cbuf.substring(i, hlLen);
						paint.setColor(accelColor);
						canvas.drawText(s, x, y, paint);
						x += paint.measureText(s);
						paint.setColor(orgColor);
						i += hlLen;
						continue;
					}
					// The marker and its two following characters need five characters in all. For
					// "ab_$_xyc", the check at index 2 jumps to index 7, so only a, b and c are
					// drawn.
					ml = i + 2 + embLen;
					if (
						ml <= cbuf.length()
						&& cbuf.compareRangeStr(
							i, emb, embLen, ignoreCase
						) == 0
					) {
						// the "_$_" marker is skipped together with the two characters after it
						i = ml;
						continue;
					}
					String s = cbuf.substring(i, 1);
					canvas.drawText(s, x, y, paint);
					x += paint.measureText(s);
					i++;
				}
			}
		} catch (Exception e) {
		}
	}

	private int layoutLines(String text, int viewWidth, int viewHeight) {
		paint = getPaint();
		paint.setColor(getTextColors().getDefaultColor());
		paint.setTextSize(getTextSize());
		int height = 0;
		// With no width yet, the previous lines are left in place and only padding is added to the
		// height.
		if (viewWidth > 0) {
			int availWidth = viewWidth - getPaddingLeft() - getPaddingRight();
			int numErr = 0;
			int i, m = 100;
			lines.clear();
			List<String> plines = new ArrayList<String>();
			// Lines are trimmed and blank ones dropped, so empty paragraphs produce no display
			// lines.
			String[] pieces = text.split("\\n");
			for (i = 0; i < pieces.length; i++) {
				pieces[i] = pieces[i].trim();
				if (
					pieces[i] != null && !pieces[i].isEmpty()
				) {
					plines.add(pieces[i]);
				}
			}
			if (multiLine) {
				for (
					i = 0; i < plines.size(); i++
				) {
					String pline = plines.get(i);
					int num = pline.length();
					while (true) {
						// breakText counts how many leading characters fit in availWidth. For a
						// 25-character paragraph where 10 fit, this gives lines of 10, 10 and 5
						// characters, and the now empty remainder returns 0, which ends the loop.
						int n = paint.breakText(
							pline, true, availWidth, null
						);
						if (n > 0) {
							try {
								lines.add(pline.substring(0, n));
								pline = pline.substring(n);
							} catch (Exception e) {
								if (++numErr > m) {
									break;
								}
							}
							height += getLineHeight();
						}
						// num limits the loop to at most the paragraph's length in iterations. The
						// loop also stops once maxLine lines exist, or when no character fits.
						if (
							--num <= 0 || (
								maxLine > 0 && lines.size() >= maxLine
							) || n <= 0
						) break;
					}
				}
			} else {
				// In single-line mode all paragraphs are joined first and wrapped as one string.
				String pline = AppUtils.joinLines(plines, false);
				int num = pline.length();
				while (true) {
					int n = paint.breakText(
						pline, true, availWidth, null
					);
					if (n > 0) {
						if (n > pline.length()) {
							n = pline.length();
						}
						try {
							lines.add(pline.substring(0, n));
							pline = pline.substring(n);
						} catch (Exception e) {
							if (++numErr > m) {
								break;
							}
						}
						height += getLineHeight();
					}
					if (
						--num <= 0 || (
							maxLine > 0 && lines.size() >= maxLine
						) || n <= 0
					) break;
				}
			}
		}
		height += (getPaddingTop() + getPaddingBottom());
		plain = KoreanTextDecoder.isMostlyHangul(text, true);
		return height;
	}

	public int getAccelColor() {
		return accelColor;
	}

	public String getAccelString() {
		return accelString;
	}

	public int getMaxLine() {
		return maxLine;
	}

	public boolean getMultiLine() {
		return multiLine;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			// The first baseline sits one line height down from the top padding, raised by the
			// font descent so descenders stay inside the line. paint is only set by layoutLines,
			// so drawing before the first layout fails silently.
			float y = getLineHeight() - paint.descent() + getPaddingTop();
			for (String line : lines) {
				drawLine(
					canvas, getPaddingLeft(), y, line, paint
				);
				y += (float) getLineHeight();
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = View.MeasureSpec.getSize(heightMeasureSpec);
			layoutLines(getText().toString(), width, height);
			// Height comes from the wrapped line count, for example 3 lines of 40 px with 8 px top
			// and bottom padding give 136. Width is taken from the spec size as given.
			setMeasuredDimension(
				width, lines.size()*getLineHeight()+
				getPaddingTop()+getPaddingBottom()
			);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onSizeChanged(
		int w, int h, int oldw, int oldh
	) {
		// Only a width change can alter wrapping, so height-only changes skip the relayout.
		if (w != oldw) {
			try {
				layoutLines(getText().toString(), w, h);
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onTextChanged(
		CharSequence text, int start, int lengthBefore, int lengthAfter
	) {
		try {
			layoutLines(text.toString(), getWidth(), getHeight());
		} catch (Exception e) {
		}
	}

	public void setAccelColor(int accelColor) {
		this.accelColor = accelColor;
	}

	public void setAccelString(String accelString) {
		// accelString must not be null. Highlighting does not change line breaks, so a redraw is
		// enough; setAccelColor and setIgnoreCase take effect on the next draw.
		this.accelString = accelString.trim();
		invalidate();
	}

	public void setIgnoreCase(boolean ignoreCase) {
		this.ignoreCase = ignoreCase;
	}

	public void setMaxLine(int n) {
		// Takes effect at the next layout.
		maxLine = n;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
		// Relayouts at once using the current size.
		layoutLines(getText().toString(), getWidth(), getHeight());
	}
}
