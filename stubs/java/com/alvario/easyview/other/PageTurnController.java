// Stand-in for the pen remote (the stylus's air actions and button) that turns pages while the
// text is read: the device and its SDK are not here, so a listener is kept for the activity and
// no air action ever arrives.
package com.alvario.easyview.other;

import android.app.Activity;

public class PageTurnController {
    private PageTurnListener listener;

    public void attachListener(Activity activity, PageTurnListener listener) {
        this.listener = listener;
    }

    public void release(Activity activity) {
        listener = null;
    }
}
