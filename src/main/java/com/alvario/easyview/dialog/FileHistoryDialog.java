/*
 * Lists the file-history entries in a full-screen dark file list and lets the user delete one
 * entry or clear all of them. loadList binds the saved history array to the inherited adapter as a
 * flat list. A tap or long press on an entry that is not a directory records its path in
 * selectedPath and opens a two-item popup menu. The chosen menu item id then routes to
 * deleteHistoryItem, which uses selectedPath, or to clearHistory. Both of these update the saved
 * settings and reset the panel pages.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.ExpandableListHelper;
import app.catalog.FileEntry;

import com.alvario.easyview.R;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.PanelSwitcher;

import java.io.File;

public class FileHistoryDialog extends FileListDialog {
    private static final BaseDialog.DialogStyle themeFull = BaseDialog.DialogStyle.DARK_FULL;

    @SuppressLint("InflateParams")
    public FileHistoryDialog(final AppCompatActivity activity, final FileSelectListener callback) {
        super(activity, 1, R.string.filelist_history, themeFull, false, false, callback);

        // A plain tap is forwarded to the long-press handler, so both gestures open the same menu.
        itemListener = new FileItemListener() {
            @Override
            public boolean onItemClick(ExpandableListHelper helper, View view, String fullPath, int parentId, long childId) {
                return onItemLongClick(helper, view, fullPath, parentId, childId);
            }

            @Override
            public boolean onItemLongClick(ExpandableListHelper helper, View view, String fullPath, int parentId, long childId) {
                try {
                    // Cleared first, so a rejected entry leaves no stale path for
                    // deleteHistoryItem.
                    selectedPath = "";

                    if (helper == null) return false;

                    FileEntry fileItem = FileEntry.parse(fullPath);
                    if (fileItem == null) return false;

                    File fileObj = new File(fileItem.getRootPart());
                    // File.isDirectory also returns false for a path that does not exist, so the
                    // menu still opens for history entries whose files are gone.
                    boolean isFile = fileObj.isDirectory() == false;

                    String dispName = fileItem.getTabbedParts();

                    if (isFile) {
                        selectedPath = fullPath;
                        // If the full path is empty, the tabbed display text stands in as the key
                        // passed to deleteHistory.
                        if (selectedPath == null || selectedPath.isEmpty()) selectedPath = dispName;

                        final PopupMenu popup = new PopupMenu(view.getContext(), view);
                        final Menu menu = popup.getMenu();
                        // The ids 4 and 5 are the values matched in onMenuItemSelected.
                        menu.add(1, 4, 0, R.string.history_del);
                        menu.add(1, 5, 0, R.string.history_clear);
                        popup.setOnMenuItemClickListener(menuItem -> onMenuItemSelected(activity, menuItem));
                        popup.show();
                    }
                } catch (Exception e) {
                    //
                }

                // The event is consumed for directories and for errors too. False is returned only
                // when the helper is null or the path cannot be parsed.
                return true;
            }

            private boolean onMenuItemSelected(final AppCompatActivity activity, MenuItem item) {
                try {
                    int itemId = item.getItemId();
                    if (itemId == 5) {
                        clearHistory(activity);
                    } else if (itemId == 4) {
                        deleteHistoryItem(activity);
                    }
                } catch (Exception e) {
                    //
                }
                return true;
            }
        };

        loadList(activity);
    }

    /**
     * Removes the whole stored history, confirms with a toast, then resets the panel pages so they
     * pick up the change.
     */
    private void clearHistory(final AppCompatActivity activity) {
        try {
            AppSettings.clearHistory(activity);
            AppUtils.showToastRes(activity, R.string.msg_history_clear);
            PanelSwitcher.resetPages();
        } catch (Exception e) {
            //
        }
    }

    private void deleteHistoryItem(final AppCompatActivity activity) {
        try {
            // Deletes the entry recorded by the last long press, then confirms with a toast and
            // resets the pages.
            AppSettings.deleteHistory(activity, selectedPath, true);
            AppUtils.showToastRes(activity, R.string.msg_history_del);
            PanelSwitcher.resetPages();
        } catch (Exception e) {
            //
        }
    }

    private boolean loadList(final AppCompatActivity activity) {
        try {
            // Disables grouping and group headers, so entries appear as one flat list in the order
            // loadFileHistory returns them.
            adapter.setGroupingEnabled(false);
            adapter.setKeepGroupHeader(false);

            String[] array = AppSettings.loadFileHistory(activity, true);
            return FileListItemBinder.openFilesFromArray(activity, adapter, array);
        } catch (Exception e) {
            //
        }
        // Any exception while loading is reported as false.
        return false;
    }
}
