package com.alvario.easyview.other;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.OverScroller;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The image view the reader views draw on. Text pages draw themselves; image pages are shown as
 * the view's bitmap, scaled by the zoom (kept between the minimum and the maximum) about a focus
 * point given as fractions of the view, while zoom is enabled.
 */
public abstract class BaseView extends AppCompatImageView {
    public enum ViewState { NONE, FLING }

    /** Scrolls a fling on; the reader views read the positions it computes. */
    public static class FlingScroller extends OverScroller {
        public FlingScroller(Context context) {
            super(context);
        }
    }

    private boolean zoomEnabled = true;
    private float minZoom = 1f;
    private float maxZoom = 3f;
    private float zoom = 1f;
    private ViewState state = ViewState.NONE;

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Whether the view is still moving (a fling); the reader views say. */
    public boolean isRefreshing() {
        return false;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setState(ViewState state) {
        this.state = state;
    }

    public void setMinZoom(float value) {
        minZoom = value;
    }

    public void setMaxZoom(float value) {
        maxZoom = value;
    }

    /** Scales the image by scale about the point (focusX, focusY), each a fraction of the view. */
    public void setZoom(float scale, float focusX, float focusY) {
        zoom = zoomEnabled ? Math.max(minZoom, Math.min(maxZoom, scale)) : 1f;
        Drawable image = getDrawable();
        if (image == null) return;
        setScaleType(ScaleType.MATRIX);
        float fit = Math.min(getWidth() / (float) Math.max(1, image.getIntrinsicWidth()), getHeight() / (float) Math.max(1, image.getIntrinsicHeight()));
        if (getWidth() == 0 || getHeight() == 0) fit = 1f;
        float scaled = fit * zoom;
        Matrix matrix = new Matrix();
        matrix.postScale(scaled, scaled);
        matrix.postTranslate(getWidth() * focusX - image.getIntrinsicWidth() * scaled * focusX,
                getHeight() * focusY - image.getIntrinsicHeight() * scaled * focusY);
        setImageMatrix(matrix);
    }
}
