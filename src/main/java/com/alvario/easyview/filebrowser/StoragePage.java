/*
 * Panel type 1, showing the stored file history: each reload fetches it from
 * AppSettings.loadFileHistory and passes it to handleDroppedPaths.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.PageOptions;

public class StoragePage extends FilePanel {

    public StoragePage(AppCompatActivity context, PageOptions pageOptions) {
        super(context, pageOptions);
        layoutModeEnabled = true;
        setPanelType(1);
    }

    @Override
    public void attach(View root, int pageIndex, PagerAdapter owner, Handler handler) {
        super.attach(root, pageIndex, owner, handler);
    }

    @Override
    public boolean reloadCurrentFolder() {
        try {
            super.reloadCurrentFolder();
            // The result of handleDroppedPaths is not checked; only an exception makes the reload
            // report false.
            handleDroppedPaths(AppSettings.loadFileHistory(getActivity(), true));
            return true;

        } catch (Exception e) {
            return false;

        }
    }

}
