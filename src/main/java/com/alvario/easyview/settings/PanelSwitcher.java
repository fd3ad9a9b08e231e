/*
 * Marks pages of a shared, externally assigned pager busy by index, and reloads a page's current
 * folder only when the caller asks to show it and it is already the pager's current page.
 */
package com.alvario.easyview.settings;

import com.alvario.easyview.filebrowser.PagerAdapter;

public final class PanelSwitcher {
    public static PagerAdapter pager;

    public static void activatePage(int index, boolean show) {
        try {
            if (pager == null) return;
            pager.getPage(index).setBusy(true);
            if (show && pager.getCurrentIndex() == index) {
                pager.getPage(index).reloadCurrentFolder();
            }
        } catch (Exception error) {

        }
    }

    public static void showThirdPage() {
        activatePage(3, false);
    }

    public static void showSecondPage() {
        activatePage(2, false);
    }

    public static void showFirstPage() {
        activatePage(0, false);
    }


    public static void resetPages() {

        // Page 1 is marked busy before page 0, and neither page reloads because show is false.
        activatePage(1, false);
        activatePage(0, false);

    }
}
