/*
 * Lists recently opened paths as panel type 3. Each stored path that parses is forced to a file
 * entry, made FTP-relative and used as a key in a KeyValueStore, and those keys go to
 * handleSelectedPaths. If there is no list or it is not accepted, the raw recent array goes to
 * handleDroppedPaths instead. Either success re-applies the tree expansion state.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.FileEntry;
import app.catalog.KeyValueStore;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class RecentPage extends FilePanel {


    /**
     * Built without page options, with layout mode off.
     */
    public RecentPage(AppCompatActivity activity) {
        super(activity);
        layoutModeEnabled = false;
        setPanelType(3);
    }

    @Override
    public void attach(View root, int pageIndex, PagerAdapter owner, Handler handler) {
        super.attach(root, pageIndex, owner, handler);
    }

    @Override
    public boolean reloadCurrentFolder() {
        try {
            super.reloadCurrentFolder();

            String[] recentPaths = AppSettings.getRecentPaths();
            if (recentPaths != null) {
                KeyValueStore selected = new KeyValueStore();
                for (String recentPath : recentPaths) {
                    FileEntry entry = FileEntry.parse(recentPath);
                    if (entry != null) {
                        // Recent entries are listed as files, even when marked as folders.
                        entry.setDirectory(false);
                        // The key holds the path; only keys are read back below, so the value "1"
                        // is never used.
                        selected.put(StoragePaths.toFtpRelative(getActivity(), entry.toString()), "1");
                    }
                }

                List<String> selectedPaths = new ArrayList<String>();
                for (int i = 0; i < selected.size(); i++) {
                    selectedPaths.add(selected.getKey(i));
                }

                if (handleSelectedPaths(selectedPaths)) {
                    getFileList().setExpandedAsync(treeExpanded);
                    return true;
                }
            }

            // Also reached with a null recent array, which is passed on unchanged.
            if (handleDroppedPaths(recentPaths)) {
                getFileList().setExpandedAsync(treeExpanded);
                return true;
            }
            return false;

        } catch (Exception e) {
            return false;
        }
    }

}
