/*
 * Builds the favorites panel. It reads the saved favorite paths and drops any that fail to parse
 * or that favorMode excludes. It lists the rest through the base panel's selected-path handling.
 * Each kept path goes into a KeyValueStore under a key whose first character is 0 for folders and
 * 1 for files, and its value is rewritten by StoragePaths.toFtpRelative. When no favorites are
 * stored, the null array is passed to handleDroppedPaths instead.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.KeyValueStore;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.PageOptions;
import com.alvario.easyview.settings.StoragePaths;

import java.util.ArrayList;
import java.util.List;

public class FavoritePage extends FilePanel {


    /**
     * Panel type 2, with hidden entries shown and layout mode on.
     */
    public FavoritePage(AppCompatActivity context, PageOptions pageOptions) {
        super(context, pageOptions);
        layoutModeEnabled = true;
        showHidden = true;
        setPanelType(2);
    }

    @Override
    public void attach(View root, int pageIndex, PagerAdapter owner, Handler handler) {
        super.attach(root, pageIndex, owner, handler);
    }

    @Override
    public boolean reloadCurrentFolder() {
        try {
            super.reloadCurrentFolder();
            String[] favoritePaths;
            favoritePaths = AppSettings.getFavoritePaths(false);
            if (favoritePaths != null) {
                KeyValueStore ordered = new KeyValueStore();
                for (String favoritePath : favoritePaths) {
                    FileEntry entry = FileEntry.parse(favoritePath);
                    if (entry == null)
                        continue;
                    if ((favorMode == FavoriteType.favFolder && entry.isDirectory()) ||
                        (favorMode == FavoriteType.favFile && !entry.isDirectory()))
                        continue;

                    // A folder's key is 0, then its lowercased file name, a space and its parent
                    // directory, so two folders with the same name differ by their parent. A
                    // file's key is 1 followed by its whole lowercased root part.
                    String displayPath = entry.getRootPart().toLowerCase();
                    String sortKey;
                    if (entry.isDirectory()) {
                        String parentName = AppUtils.getParentDirectory(displayPath);
                        displayPath = AppUtils.getFileName(displayPath);
                        sortKey = "0" + displayPath + " " + parentName;
                    } else {
                        sortKey = "1" + displayPath;
                    }
                    String pathValue = StoragePaths.toFtpRelative(getActivity(), entry.toString());
                    ordered.put(sortKey, pathValue);
                }

                // Values are collected in the store's index order, not in the order the favorites
                // were read.
                List<String> selectedPaths = new ArrayList<String>();
                for (int i = 0; i < ordered.size(); i++) {
                    selectedPaths.add(ordered.getValue(i));
                }
                return handleSelectedPaths(selectedPaths);
            }
            return handleDroppedPaths(favoritePaths);

        } catch (Exception e) {
            // Any exception from the settings, parsing or path helpers makes the reload report
            // false.
            return false;
        }
    }

}
