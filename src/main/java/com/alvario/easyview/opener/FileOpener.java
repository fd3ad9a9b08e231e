/*
 * Keeps a notification for the text file currently in view, shown only while the TTS notification
 * setting is on. openViewer records the viewed item and starts the notification with its file
 * name. openBrowser shows the notification for the item recorded earlier, so it needs a prior
 * openViewer call. When the setting is off, no item is held, or the file name is empty, close runs
 * instead: it resets the notifier and forgets the item.
 */
package com.alvario.easyview.opener;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.actMain;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.settings.AppSettings;

public class FileOpener {

    /**
     * Created on first use by ensureNotifier and dropped by close.
     */
    private com.alvario.easyview.noti.NotiHelper notifier = null;

    private TEzViewText textView = null;

    private void ensureNotifier() {
        try {
            if (notifier == null)
                notifier = new com.alvario.easyview.noti.NotiHelper();
        } catch (Exception _e) {
            /* ignore */
        }
    }

    /**
     * The notifier is reset before it is dropped, and the text view is cleared even when no
     * notifier existed.
     */
    public void close(Context ctx) {
        try {
            if (notifier != null)
                notifier.reset(ctx);
            notifier = null;
            setTextView(null);
        } catch (Exception _e) {
            /* ignore */
        }
    }

    public TEzViewText getTextView() { return textView; }

    public void openViewer(AppCompatActivity context, TEzViewText item) {
        // With a null context nothing happens, not even close.
        if (context == null) return;

        try {
            if (!AppSettings.isTtsNoti()) {
                close(context);
                return;
            }

            setTextView(item);
            if (getTextView() == null) {
                close(context);
                return;
            }

            String path = getTextView().getFileName();
            if (path == null || path.isEmpty()) {
                close(context);
                return;
            }

            ensureNotifier();
            // Both notification calls pass the caller's activity class and actMain.class together
            // with the file name.
            notifier.startNotification(
                null,
                context,
                context.getClass(),
                actMain.class,
                path
            );

        } catch (Exception _e) {
            /* ignore */
        }
    }

    public void setTextView(TEzViewText textView) { this.textView = textView; }

    public void openBrowser(AppCompatActivity context) {
        if (context == null) return;

        try {
            if (!AppSettings.isTtsNoti()) {
                close(context);
                return;
            }

            if (getTextView() == null) {
                close(context);
                return;
            }

            String path = getTextView().getFileName();
            if (path == null || path.isEmpty()) {
                close(context);
                return;
            }

            ensureNotifier();
            notifier.showNotification(
                null,
                context,
                context.getClass(),
                actMain.class,
                path
            );
        } catch (Exception _e) {
            /* ignore */
        }
    }

}
