/*
 * Timer task that, when its Timer fires, posts a Runner to the owning activity's UI thread so the
 * confirm dialog is built there from the stored action and text.
 */
package com.alvario.easyview;

import com.alvario.easyview.settings.ExitAction;

import java.util.TimerTask;

class DelayedDialog extends TimerTask {
    final actMain host;
    final ExitAction action;
    final String text;

    DelayedDialog(actMain owner, ExitAction action, String text) {
        this.host = owner;
        this.action = action;
        this.text = text;
    }

    @Override
    public void run() {
        try {
            host.activity.runOnUiThread(new Runner(this));
        } catch (Exception e) {
        }
    }
}
