package com.alvario.easyview.ezview;

import android.annotation.SuppressLint;
import android.graphics.DashPathEffect;
import android.graphics.RectF;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import com.alvario.easyview.other.BaseView;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.ezlib.text.WritingMode;
import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.SwipeDetector;
import app.charset.TextEncoding;
import java.util.ArrayList;
import java.util.List;

/** Custom view for displaying text */
public class TEzViewText extends TextViewBase {

    /** Handles touch events */
    private class TouchHandler implements View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Returning false while busy leaves the event unconsumed.
                if (isBusy()) return false;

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
                        if (!AppSettings.isSwipeEnabled() && !AppSettings.isDragEnabled()) {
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
                        if (!AppSettings.isDragEnabled() && horz)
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
            if (isBusy()) return true;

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
            if (isBusy()) return;
            setFingerCount(e);

            // Allow single tap
            if (getFingerCount() != 1)
                return;

            super.onShowPress(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (isBusy()) return true;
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
                HitTarget hitTarget = hitTest(GestureKind.DOUBLE_TAP, e);
                return touchListener.onDoubleTap(e, hitTarget);
            }

            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (isBusy()) return true;

            // Allow single tap
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;

            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isBusy()) return true;

            // Allow single tap
            setFingerCount(e);
            if (getFingerCount() != 1)
                return false;

            // While loading2 is set, text touch detection takes priority over all other tap
            // handling.
            if (loading2 && detectTextTouch(e, false)) {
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
            if (isBusy()) return;
            setFingerCount(e);
            if (getFingerCount() != 1)
                return;

            // Detect touch listener
            GestureKind eventType = GestureKind.LONG_PRESS;
            if (touchListener != null) {
                HitTarget hitTarget = hitTest(eventType, e);
                // A non-NONE hit goes only to the listener and marks the gesture as consumed. Word
                // lookup is then skipped.
                if (hitTarget != HitTarget.NONE) {
                    multiTouch = true;
                    touchListener.onLongPress(e, hitTarget);
                    return;
                }
            }

            if (AppSettings.longPressEnabled && detectTextTouch(e, true)) {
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
            if (isBusy()) return false;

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
            postRunnable(flingTask);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postInvalidateOnAnimation();
            else
                return super.onFling(e1, e2, velocityX, velocityY);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            try {
                if (isBusy()) return true;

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
                        postRunnable(this);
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
                // An inactive fling clears flingActive and still saves the bookmark before
                // returning.
                if (!isFlinging || scroller == null || flingTask == null) {
                    flingActive = false;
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
                    postRunnable(this);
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

    private static class IdleTask extends PostedTask {

    }


    public final CharBuffer textBuffer = new CharBuffer();

    /**
     * Dashes are 3 units on and 6 units off, with a phase of 1.
     */
    private final DashPathEffect dashEffect = new DashPathEffect(
            new float[]{3, 6}, 1);
    private final RectF bounds = new RectF();

    private final List<Annotation> annotations = new ArrayList<>();
    public int currentIndex = -1;
    public boolean autoRefresh = false;
    /** Selected text encoding type */
    public TextEncoding encodeType = TextEncoding.ttAuto, encodeType2 = TextEncoding.ttAuto;
    public int currentPage = 0;
    public int anchorRow = -1;

    /** Gesture detection */
    private GestureDetector gestureDetector = null;
    /** Fling animation handler */
    private FlingTask flingTask;
    private int activePointer = 0;
    private int anchorIndex = 0;
    private float columnGap = 0;
    /** Vertical/Horizontal text */
    private boolean vertical = false;
    /** Text direction type */
    private WritingMode alignType = arrangeType = WritingMode.AUTO;
    private int ttsEnd = -1;
    private boolean autoScrollRunning = false;
    private volatile boolean loading2 = false;
    private String commentText = "";

    private enum SpanKind {
        NONE, BLOCK, COLOR, LINK
    }

    public interface TextCallback {

        void onLinkClick(String word);

        void onDismiss();
    }

    private static class Bounds {
        float underlineStart = 0;
        float annotStart = 0;
        float underlineEnd = 0;
        float annotEnd = 0;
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

    private class Annotation extends LineBase {
        /** Computes the line's size; axes swap for vertical text. */
        @Override
        public void computeSize() {
            // Sizes are rounded up to whole pixels. For example, clientWidth 320.4 becomes 321. In
            // vertical text the axes swap, with width taken from the text width and height taken
            // from clientHeight.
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

}
