package com.alvario.easyview.other;

/** What the pen remote (PageTurnController) reports: an air swipe to the next or previous page, or its button. */
public interface PageTurnListener {
    void onSwipeNext(boolean isTablet, float velocityY);

    void onSwipePrev(boolean isTablet, float velocityY);

    void onTap();
}
