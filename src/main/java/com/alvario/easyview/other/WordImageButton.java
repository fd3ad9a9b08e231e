package com.alvario.easyview.other;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageButton;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * An image button whose placeholder image has its word under it: the button's content
 * description (from strings.xml), in the theme's text colour. It stays an ImageButton, as the
 * viewers read it, and the word is hidden and shown with the button.
 */
public class WordImageButton extends AppCompatImageButton {
    private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WordImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        wordPaint.setColor(themeTextColor(context, android.R.attr.textColorPrimary));
        setUpWord(this, wordPaint);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) wordPaint.getFontSpacing());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // A word wider than the image widens the button, as far as the row lets it.
        int wordWidth = (int) Math.ceil(wordPaint.measureText(word(this))) + getPaddingLeft() + getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY && wordWidth > getMeasuredWidth()) {
            setMeasuredDimension(resolveSize(wordWidth, widthMeasureSpec), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float x = getScrollX() + getWidth() / 2f;
        float y = getScrollY() + getHeight() - getPaddingBottom() + wordPaint.getFontSpacing() - wordPaint.descent();
        // The viewers turn some buttons over to show a state; the word stays upright.
        canvas.save();
        canvas.rotate(-getRotation(), x, y + (wordPaint.ascent() + wordPaint.descent()) / 2f);
        canvas.drawText(word(this), x, y, wordPaint);
        canvas.restore();
    }

    /** The corner button: a floating button with its word under its placeholder bar. */
    public static class Fab extends FloatingActionButton {
        private final Paint wordPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public Fab(Context context, AttributeSet attrs) {
            super(context, attrs);
            wordPaint.setColor(themeTextColor(context, com.google.android.material.R.attr.colorOnSecondary));
            setUpWord(this, wordPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawText(word(this), getWidth() / 2f, getHeight() * 0.78f, wordPaint);
        }
    }

    private static void setUpWord(ImageView view, Paint paint) {
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, view.getResources().getDisplayMetrics()));
    }

    private static String word(ImageView view) {
        return view.getContentDescription() == null ? "" : view.getContentDescription().toString();
    }

    private static int themeTextColor(Context context, int attribute) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attribute});
        try {
            return values.getColor(0, 0xFF000000);
        } finally {
            values.recycle();
        }
    }
}
