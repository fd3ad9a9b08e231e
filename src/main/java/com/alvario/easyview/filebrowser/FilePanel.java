/*
 * Runs one page of a paged file browser. The page's type index picks which toolbar, path bar and
 * behaviour it uses: 0 files, 1 history, 2 favorites, 3 bookmarks, 4 find. Callers must call
 * setPanelType and then attach, which finds the views, builds the expandable list and the
 * breadcrumb adapter, and applies the theme through onPanelShown. Taps, long presses and
 * popup-menu choices go through openItem, showItemMenu and onItemMenu into shared AppSettings
 * state and ImageStorage operations, which receive this panel's Handler. Asynchronous results come
 * back as message codes to handleAction, which fills the list and the breadcrumb. Sibling pages
 * share a PagerAdapter, so one panel can mark another busy, change the bars on every page, or
 * reset every page's query.
 */
package com.alvario.easyview.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;
import app.catalog.ExpandableListHelper;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.IntentLauncher;
import app.catalog.ServerProfile;
import app.catalog.Task2;
import app.catalog.ThemeColors;
import app.worker.InteractionLock;

import com.alvario.easyview.R;
import com.alvario.easyview.actOption;
import com.alvario.easyview.dialog.FileRenameDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.FileSortDialog;
import com.alvario.easyview.dialog.MemoDialog;
import com.alvario.easyview.ezview.ImageFit;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.FileOperation;
import com.alvario.easyview.cloud.CloudConfig;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.PageOptions;
import com.alvario.easyview.settings.PendingQueue;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.viewer.PathAdapter;
import com.alvario.easyview.viewer.PathListController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FilePanel {
    /**
     * When false, bindToolbar hides the sort, delete-mode and option buttons, child long presses
     * open no menu, showItemMenu refuses, and openItem no longer opens files.
     */
    public boolean canEdit = true;
    /**
     * When false, setupFileList and setLayoutMode ignore any requested layout and use
     * AppSettings.defaultPageOptions.
     */
    public boolean layoutModeEnabled = true;
    /**
     * Read only by setupFileList, which passes it to setExcludeDisabled. showIcons goes to
     * setEnabled in the same place.
     */
    public boolean showHidden = false;
    public boolean showIcons = true;
    /**
     * Theme name last applied by applyTheme, which returns early while the current theme matches
     * it, ignoring case. attach resets it to the empty string so the next applyTheme styles the
     * views again.
     */
    protected String lastTheme = "";
    /**
     * Index i in each of the three id arrays belongs to panel type i. updateToolbarVisibility and
     * the per-type getters index all three arrays with the same number, so they must keep the same
     * length and order.
     */
    public final int[] topToolbarIds = new int[]{R.id.layoutToolbar_File_Top, R.id.layoutToolbar_History_Top, R.id.layoutToolbar_Favor_Top, R.id.layoutToolbar_Bookmark_Top, R.id.layoutToolbar_Find_Top};
    /**
     * Set by attach. It is passed to every ImageStorage call (open, list, rename, delete, copy,
     * move) so their results come back as messages to the owner of this Handler.
     */
    protected Handler handler = null;
    public final int[] bottomToolbarIds = new int[]{R.id.layoutToolbar_File_Bottom, R.id.layoutToolbar_History_Bottom, R.id.layoutToolbar_Favor_Bottom, R.id.layoutToolbar_Bookmark_Bottom, R.id.layoutToolbar_Find_Bottom};
    public final int[] pathLayoutIds = new int[]{R.id.layoutPath_File, R.id.layoutPath_History, R.id.layoutPath_Favor, R.id.layoutPath_Bookmark, R.id.layoutPath_Find};
    /**
     * Paths waiting for a copy or move. They are filled just before startTransfer and read again
     * when the destination is confirmed.
     */
    private final List<String> selectedPaths = new ArrayList<>();
    /**
     * Flipped by onExpandClick. It drives setExpandedAsync and the expand button's rotation: 180
     * degrees when expanded, 0 when collapsed.
     */
    protected boolean treeExpanded = true;
    /**
     * Filter chosen with the All, Folder and File buttons. Each button reloads only when it
     * changes the mode.
     */
    protected FavoriteType favorMode = FavoriteType.favAll;
    /**
     * Optional hook. openItem runs it before handling any tap, and reloadPath runs it after
     * clearing local state.
     */
    protected Task2 refreshCallback = null;
    /**
     * Defaults to 0. attach does nothing unless its panelType argument equals this value, so
     * setPanelType must be called first for any other type.
     */
    private int panelType = 0;
    /**
     * Pager holding all sibling panels. It is used to mark a page busy by type index, to show or
     * hide bars on every page, to close menus and to reset every page's name query.
     */
    private PagerAdapter panels = null;
    private PathListController pathAdapter = null;
    private TextView pathText = null;
    private ExpandableListHelper fileAdapter = null;
    private View rootView = null;
    /**
     * Written only through setBusy, often by another panel calling setPanelBusy with this page's
     * type index.
     */
    private boolean busy = false;

    /**
     * Views found lazily by their getters from rootView and then kept in these fields. Later
     * attach calls do not clear them.
     */
    private View topBar = null;
    private View bottomBar = null;
    private View topPanel = null;
    private View bottomPanel = null;
    private View findLayout = null;
    private View pathBar = null;
    private View deleteBar = null;

    private AppCompatActivity activity = null;
    private PageOptions layoutMode = AppSettings.defaultPageOptions;


    private final PendingQueue.Callback listener = null;

    /**
     * Uses AppSettings.defaultPageOptions as the layout until setLayoutMode or the second
     * constructor changes it.
     */
    public FilePanel(AppCompatActivity activity) {
        this.activity = activity;
    }

    public FilePanel(AppCompatActivity activity, PageOptions layoutMode) {
        this.activity = activity;
        this.layoutMode = layoutMode;
    }

    /**
     * Handles the select popup. Ids 30, 31 and 32 match the three entries showSelectMenu adds from
     * arrSelect items 0, 1 and 2. It always returns true, so the popup treats every choice as
     * handled, including unknown ids.
     */
    private boolean onSelectMenu(MenuItem item) {

        switch (item.getItemId()) {
            case 30:
                showHiddenFiles(null);
                break;
            case 31:
                hideHiddenFiles(null);
                break;
            case 32:
                onClearSelection(null);
                break;
        }
        return true;
    }

    /**
     * Replaces the shared selection with the list's checked items. If the list is missing, the
     * exception is swallowed and the selection stays empty, so startTransfer returns without
     * opening a dialog.
     */
    private void onCopyClick(View view) {
        getSelectedPaths().clear();
        try {
            getSelectedPaths().addAll(getFileList().getCheckedItems());
        } catch (Exception e) {

        }
        startTransfer(FileOperation.COPY);
    }

    // 削除ボタンクリック時の処理
    private void onDeleteClick(View view) {
        // Sends the checked items straight to confirmDelete, which ignores a null or empty list.
        confirmDelete(getFileList().getCheckedItems());
    }

    /**
     * Ends selection mode. It hides the delete bar (layoutFileMenu_Del) and stops the list
     * helper's search mode. isSelecting reads that mode, so after this call taps open items again
     * and long presses show menus.
     */
    private void resetDeleteBar() {
        try {
            AppUtils.hideViewGone(getPanelView());
            ExpandableListHelper helper = getFileList();
            if (helper != null) {
                helper.stopSearchMode();
            }
        } catch (Exception ex) {

        }
    }

    private void onMoveClick(View view) {
        getSelectedPaths().clear();
        try {
            getSelectedPaths().addAll(getFileList().getCheckedItems());
        } catch (Exception e) {

        }
        startTransfer(FileOperation.MOVE);
    }


    /**
     * Wires the delete-bar buttons. The bar starts hidden and selection mode off. Copy and move
     * hand the checked items to startTransfer, delete asks for confirmation, and close only resets
     * the bar. A button missing from the layout is skipped.
     */
    private void bindToolbarButtons() {
        try {
            View v = getPanelView();
            AppUtils.hideViewGone(v);
            refreshToolbars(v);
            resetDeleteBar();

            //全選択メニュー
            View btnCheckAll = v.findViewById(R.id.btnToolBar_CheckAll);
            if (btnCheckAll != null) {
                btnCheckAll.setOnClickListener(v1 -> this.showSelectMenu(v1));
            }
            //コピーボタン.
            View btnToolBar_Copy = v.findViewById(R.id.btnToolBar_Copy);
            if (btnToolBar_Copy != null) {
                btnToolBar_Copy.setOnClickListener(v1 -> this.onCopyClick(v1));
            }
            //移動ボタン.
            View btnToolBar_Move = v.findViewById(R.id.btnToolBar_Move);
            if (btnToolBar_Move != null) {
                btnToolBar_Move.setOnClickListener(v12 -> this.onMoveClick(v12));
            }
            //削除ボタン.
            View btnToolBar_Del = v.findViewById(R.id.btnToolBar_Del);
            if (btnToolBar_Del != null) {
                btnToolBar_Del.setOnClickListener(v13 -> this.onDeleteClick(v13));
            }
            //閉じるボタン.
            View btnToolBar_DelClose = v.findViewById(R.id.btnToolBar_DelClose);
            if (btnToolBar_DelClose != null) {
                btnToolBar_DelClose.setOnClickListener(this::refreshToolbars);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Builds the three-entry select popup next to the tapped view. Entry ids 30 to 32 go to
     * onSelectMenu, and their labels are items 0 to 2 of arrSelect.
     */
    private void showSelectMenu(View view) {
        try {
            PopupMenu popup = new PopupMenu(getActivity(), view);
            Menu menuItems = popup.getMenu();
            menuItems.add(1, 30, 0, AppUtils.getStringArrayItem(getActivity(), R.array.arrSelect, 0));
            menuItems.add(1, 31, 0, AppUtils.getStringArrayItem(getActivity(), R.array.arrSelect, 1));
            menuItems.add(1, 32, 0, AppUtils.getStringArrayItem(getActivity(), R.array.arrSelect, 2));
            //
            popup.setOnMenuItemClickListener(item -> {
                return this.onSelectMenu(item);
            });
            popup.setOnDismissListener(menu -> {
            });
            popup.show();
        } catch (Exception ex) {
        }

    }

    /**
     * The favor-mode and expand buttons are inside this panel type's path layout, so they are
     * found through getFindLayout and not from the root view.
     */
    private void bindFavorButtons() {
        try {
            View v = getFindLayout();
            View btnFavor_All = v.findViewById(R.id.btnFavor_All);
            if (btnFavor_All != null) btnFavor_All.setOnClickListener(v1 -> this.onAllClick(v1));

            View btnFavor_Folder = v.findViewById(R.id.btnFavor_Folder);
            if (btnFavor_Folder != null)
                btnFavor_Folder.setOnClickListener(v12 -> this.onFolderClick(v12));

            View btnFavor_File = v.findViewById(R.id.btnFavor_File);
            if (btnFavor_File != null) btnFavor_File.setOnClickListener(v13 -> this.onFileClick(v13));

            View btnFind_Expand = v.findViewById(R.id.btnFind_Expand);
            if (btnFind_Expand != null)
                btnFind_Expand.setOnClickListener(this::onExpandClick);
        } catch (Exception e) {

        }
    }

    /**
     * Sets every list item state to true and posts a refresh. It is reached through select-menu id
     * 30.
     */
    private void showHiddenFiles(View view) {
        try {
            getFileList().setAllStates(true);
            getFileList().postRefresh();

        } catch (Exception e) {
        }
    }

    /**
     * Shows only this panel type's slot in each of the three containers and hides the rest. For
     * example, type 2 shows layoutToolbar_Favor_Top, layoutToolbar_Favor_Bottom and
     * layoutPath_Favor and hides the other four in each. If a container is missing, the lookup
     * throws and visibility is left as it was.
     */
    private void updateToolbarVisibility() {
        try {
            View topBarLocal = this.getTopBar();
            View bottomBarLocal = this.getBottomBar();
            View pathBarLocal = this.getPathBar();
            //
            for (int i = 0; i < topToolbarIds.length; i++) {
                View topBarItem = topBarLocal.findViewById(topToolbarIds[i]);
                View bottomBarItem = bottomBarLocal.findViewById(bottomToolbarIds[i]);
                View pathBarItem = pathBarLocal.findViewById(pathLayoutIds[i]);
                if (i == this.getPanelType()) {
                    AppUtils.showView(topBarItem);
                    AppUtils.showView(bottomBarItem);
                    AppUtils.showView(pathBarItem);
                } else {
                    AppUtils.hideViewGone(topBarItem);
                    AppUtils.hideViewGone(bottomBarItem);
                    AppUtils.hideViewGone(pathBarItem);
                }
            }
        } catch (Exception e) {

        }
    }


    /**
     * Sets every list item state to false and posts a refresh. It is reached through select-menu
     * id 31.
     */
    private void hideHiddenFiles(View view) {
        try {
            getFileList().setAllStates(false);
            getFileList().postRefresh();

        } catch (Exception e) {
        }

    }

    /**
     * Creates a new ExpandableListHelper on lvFile_File each time it runs. Calling it again from
     * setLayoutMode replaces the adapter and its listener. The row layout comes from layoutMode:
     * NORMAL and LARGE pick their own layouts, and SMALL or any other value uses the small layout.
     */
    private void setupFileList() {
        //
        try {
            ExpandableListView lvFile_File = rootView.findViewById(R.id.lvFile_File);
            // 無効の場合は既定のレイアウトを使う
            if (!this.layoutModeEnabled) {
                this.layoutMode = AppSettings.defaultPageOptions;
            }

            //
            int GroupResourceId = R.layout.lv_file_list_small;
            int ChildResourceId = R.layout.lv_file_list_small;
            if (this.layoutMode == PageOptions.SMALL) {
                GroupResourceId = R.layout.lv_file_list_small;
                ChildResourceId = R.layout.lv_file_list_small;

            } else if (this.layoutMode == PageOptions.NORMAL) {

                GroupResourceId = R.layout.lv_file_list_normal;
                ChildResourceId = R.layout.lv_file_list_normal;
            } else if (this.layoutMode == PageOptions.LARGE) {
                GroupResourceId = R.layout.lv_file_list_large;
                ChildResourceId = R.layout.lv_file_list_large;
            }
            //
            fileAdapter = new ExpandableListHelper(rootView.getContext(), lvFile_File, false, GroupResourceId, ChildResourceId);
            //
            fileAdapter.setSortKey(ThemeUtils.getThemeName());
            //
            fileAdapter.setSelectedGroup(getPanelType());
            fileAdapter.setExcludeDisabled(this.showHidden);
            fileAdapter.setEnabled(this.showIcons);
            //ファイルツリー変更時の処理
            fileAdapter.setListener(new ExpandableListHelper.ExpandListener() {
                @Override
                public boolean onItemLongClick(ExpandableListHelper helper, View view, String key, int position, long id) {
                    try {
                        // The find panel (type 4) ignores long presses on groups. On other panels
                        // a long press switches selection mode on or off. The method returns false
                        // in every case.
                        if (getPanelType() == 4) return false;
                        toggleDeleteMode(view);
                    } catch (Exception ex) {
                    }
                    return false;
                }

                @Override
                public void onFilterChanged(ExpandableListHelper helper, String key, boolean changed, List<String> roots, HashMap<String, List<String>> childMap) {
                    //更新された。
                    onFolderLoaded(helper, key, changed, roots, childMap);
                }

                @Override
                public boolean onGroupClick(ExpandableListHelper helper, View v, String key, int position, long id) {
                    // A group with children returns false so the list view can expand or collapse
                    // it itself. Only a group without children opens as an item.
                    if (helper.hasChildren(position)) {
                        return false;
                    }
                    //
                    return onItemClick(helper, v, key, position, id);
                }

                @Override
                public boolean onChildLongClick(ExpandableListHelper helper, View v, String key, int groupPosition, int childPosition, long id) {
                    // The long-pressed child is turned into a flat position, which showItemMenu
                    // stores as AppSettings.selectedPosition.
                    boolean handled = false;
                    try {
                        if (!canEdit) return false;
                        if (getPanelType() == 4) return false;
                        int pos = helper.toFlatPosition(groupPosition, childPosition);
                        handled = showItemMenu(helper, v, key, pos, id);
                    } catch (Exception ex) {
                    }
                    return handled;
                }

                @Override
                public void onGroupView(ExpandableListHelper helper, String path, int groupPosition, boolean isExpanded, View node, ViewGroup parent) {
                    //
                    bindTreeIcon(helper, path, groupPosition, isExpanded, node, parent);
                }

                @Override
                public void onChildView(ExpandableListHelper helper, String path, int groupPosition, int childPosition, boolean isLastChild, View node, ViewGroup parent) {
                    //
                    bindTreeLines(helper, path, groupPosition, childPosition, isLastChild, node, parent);
                }

                @Override
                public boolean onChildClick(ExpandableListHelper helper, View v, String key, int groupPosition, int childPosition, long id) {
                    // A child tap opens its entry through openItem, the same way as a tap on a
                    // group without children.
                    return onItemAction(helper, v, key, groupPosition, childPosition, id);
                }

                @Override
                public boolean onViewLongClick(ExpandableListHelper helper, View view, String key) {
                    return false;
                }

            });
        } catch (
                Exception e) {

        }
    }

    /**
     * Inverts the current selection and posts a refresh. It is reached through select-menu id 32.
     */
    private void onClearSelection(View view) {
        try {
            getFileList().invertSelection();
            getFileList().postRefresh();
        } catch (Exception e) {
        }
    }

    /**
     * The top and bottom toolbar slots of the same panel type get the same handlers. Only the
     * menu-position arrow differs: 0 degrees on top and 180 at the bottom.
     */
    private void bindPageToolbars() {
        try {
            bindToolbar(getTopPanel(), true);
            bindToolbar(getBottomPanel(), false);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing when the toolbar slot was not found. Each button is wired only if it exists in
     * that slot's layout.
     */
    private void bindToolbar(View toolbar, boolean isTop) {
        if (toolbar == null) {
            return;
        }
        try {
            View btnMenuPos = toolbar.findViewById(R.id.btnMenuPos);
            if (btnMenuPos != null) {
                try {
                    if (isTop) {
                        btnMenuPos.setRotation(0.0F);
                    } else {
                        btnMenuPos.setRotation(180.0F);
                    }
                } catch (Exception e) {
                }
                btnMenuPos.setOnClickListener(v1 -> onMenuPosClick(v1));
            }
            View btnReload = toolbar.findViewById(R.id.btnToolBar_Reload);
            if (btnReload != null) {
                btnReload.setOnClickListener(v1 -> onReloadClick(v1));
            }
            View btnFolderUp = toolbar.findViewById(R.id.btnToolBar_FolderUp);
            if (btnFolderUp != null) {
                btnFolderUp.setOnClickListener(v1 -> onFolderUpClick(v1));
            }
            View btnSort = toolbar.findViewById(R.id.btnToolBar_Sort);
            if (btnSort != null) {
                btnSort.setOnClickListener(this::showSortMenu);
            }
            View btnFileDel = toolbar.findViewById(R.id.btnToolBar_FileDel);
            if (btnFileDel != null) {
                btnFileDel.setOnClickListener(this::toggleDeleteMode);
            }
            View btnOption = toolbar.findViewById(R.id.btnOption);
            if (btnOption != null) {
                btnOption.setOnClickListener(this::onOptionClick);
            }
            // 編集不可の場合は編集系ボタンを隠す
            if (!canEdit) {
                AppUtils.hideViewGone(btnSort);
                AppUtils.hideViewGone(btnFileDel);
                AppUtils.hideViewGone(btnOption);
            }
        } catch (Exception e) {
        }
    }

    /**
     * True only while the list helper is in search mode, which showDeleteBar starts and
     * resetDeleteBar stops. It is false when there is no list or the lookup fails.
     */
    public boolean isSelecting() {
        boolean selecting = false;
        try {
            if (getFileList() != null) {
                selecting = getFileList().isSearchMode();
            }
        } catch (Exception e) {
        }
        return selecting;
    }

    /**
     * Called after the history limit dialog. It marks the history page (type 1) busy through the
     * pager and reloads only if this panel is that page.
     */
    private void onHistoryMaxChanged() {
        setPanelBusy(1, true);
        if (getPanelType() == 1) {
            reload();
        }
    }

    /**
     * Clears all bookmarks, marks the bookmark page (type 3) busy and reloads only when this panel
     * is that page. The dialog is then dismissed.
     */
    private void onBookmarkClearConfirmed(DialogInterface dialog, int which) {
        AppSettings.clearBookmarks(getActivity(), true);
        AppUtils.showToastRes(getActivity(), R.string.msg_bookmark_clear);
        setPanelBusy(3, true);
        if (getPanelType() == 3) {
            reload();
        }
        dialog.dismiss();
    }

    /**
     * Acts only when the filter change delivers both the root list and the child map. Otherwise
     * the event is ignored.
     */
    private void onFolderLoaded(ExpandableListHelper helper, String key, boolean changed, List<String> roots, HashMap<String, List<String>> childMap) {
        if (roots != null && childMap != null) {
            helper.addChild(key, key);
        }
    }

    /**
     * Clears the stored selected path before opening, so a path left over from an earlier menu is
     * not reused. Any exception returns false, so the list view treats the tap as unhandled.
     */
    private boolean onItemAction(ExpandableListHelper helper, View view, String key, int groupPosition, int childPosition, long id) {
        try {
            AppSettings.selectedPath = "";
            return openItem(helper, view, groupPosition, childPosition, key);
        } catch (Exception e) {
            return false;
        }
    }

    private void onFavorClearConfirmed(DialogInterface dialog, int which) {
        AppSettings.clearFavorites(getActivity());
        AppUtils.showToastRes(getActivity(), R.string.msg_favor_del);
        setPanelBusy(2, true);
        if (getPanelType() == 2) {
            reload();
        }
        dialog.dismiss();
    }

    /**
     * Opens a tapped entry. The refresh hook runs first. In selection mode the tap is consumed
     * without opening. The key is resolved to a storage path and parsed, and an unparsable entry
     * returns false. Files open in the viewer, and folders are listed through ImageStorage with
     * results coming back on the handler.
     */
    private boolean openItem(ExpandableListHelper helper, View view, int groupPosition, int childPosition, String key) {
        try {
            Task2 callback = this.refreshCallback;
            if (callback != null) {
                callback.run();
            }
            if (isSelecting()) {
                return true;
            }
            AppSettings.selectedPath = "";
            String path = StoragePaths.resolveStorage(getActivity(), key);
            FileEntry entry = FileEntry.parse(path);
            if (entry == null) {
                return false;
            }
            boolean isFile = entry.isFile();
            // 履歴とブックマークは常にファイルとして開く
            if (getPanelType() == 1 || getPanelType() == 3) {
                isFile = true;
            }
            entry.setDirectory(!isFile);
            // Remembers the clicked path and the first visible row for this panel type, so the
            // list position can be restored later.
            AppSettings.clickedPath = path;
            int topPosition = helper.getFirstVisiblePosition();
            AppSettings.saveListPosition(getActivity(), getPanelType(), topPosition, path);
            if (isFile) {
                // Files open only on editable panels. A tap on a file with canEdit false returns
                // true without opening anything.
                if (canEdit) {
                    if (getPanelType() != 0) {
                        AppSettings.openPageIndex = -1;
                    }
                    // On the file and history panels, a history entry found for the file replaces
                    // the entry's parts and path, so the file reopens from its saved entry. From
                    // the history panel the start page index is also set to 0.
                    if (getPanelType() == 0 || getPanelType() == 1) {
                        FileEntry history = AppSettings.findHistoryEntry(getActivity(), entry);
                        if (history != null) {
                            entry.clearParts();
                            entry.copyFrom(history);
                            path = entry.toString();
                            if (getPanelType() == 1) {
                                AppSettings.openPageIndex = 0;
                            }
                        }
                        // When files are not opened directly, a root part that is not detected as
                        // an image is replaced by its parent folder path before opening.
                        if (!AppSettings.isOpenFileDirect()) {
                            entry.loadFrom(path);
                            if (FileType.detectType(entry.getRootPartFormatted(false)) != FileType.IMAGE) {
                                path = AppUtils.getParentPath(entry.getRootPart());
                            }
                        }
                    }
                    AppSettings.selectedPath = path;
                    AppSettings.lastFilePath = path;
                    ImageStorage.getSettings().openFileWithMode(getActivity(), this.handler, path, ContentType.AUTO, false);
                }
            } else {
                // Folder taps mark the list binder for refresh and make the folder the current
                // path. Panels other than the file panel also send message 2041 to the handler
                // before the listing starts.
                FileListItemBinder.needsRefresh = true;
                AppSettings.currentPath = path;
                if (getPanelType() != 0) {
                    try {
                        Handler panelHandler = this.handler;
                        if (panelHandler != null) {
                            panelHandler.sendEmptyMessage(2041);
                        }
                    } catch (Exception e) {
                    }
                }
                ImageStorage.getSettings().listFolder(getActivity(), this.handler, path, false);
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Binds a child row. With grouping on, the tree icon is switched off and the vertical line
     * shown. With grouping off, both are gone. The shared binder then fills the row with the real
     * child position and the group flag false.
     */
    private void bindTreeLines(ExpandableListHelper helper, String path, int groupPosition, int childPosition, boolean isLastChild, View node, ViewGroup parent) {
        if (node == null) {
            return;
        }
        FileEntry entry = FileEntry.parse(path);
        if (entry == null) {
            return;
        }
        if (helper.isGroupingEnabled()) {
            AppUtils.toggleVisibility(node.findViewById(R.id.imgTree), false);
            AppUtils.showView(node.findViewById(R.id.txtLineVert));
        } else {
            AppUtils.hideViewGone(node.findViewById(R.id.imgTree));
            AppUtils.hideViewGone(node.findViewById(R.id.txtLineVert));
        }
        FileListItemBinder.bindView(true, helper, node, groupPosition, childPosition, false, entry, getFilterText());
    }

    /**
     * Binds a group row. With grouping on, the icon is empty for a group without children, minus
     * when expanded and plus when collapsed. The vertical line is always gone, and the binder is
     * called with child position -1 and the group flag true.
     */
    private void bindTreeIcon(ExpandableListHelper helper, String path, int groupPosition, boolean isExpanded, View node, ViewGroup parent) {
        if (node == null) {
            return;
        }
        FileEntry entry = FileEntry.parse(path);
        if (entry == null) {
            return;
        }
        ImageView imgTree = node.findViewById(R.id.imgTree);
        if (helper.isGroupingEnabled()) {
            if (helper.getChildCount(groupPosition) == 0) {
                imgTree.setImageResource(0);
            } else if (isExpanded) {
                imgTree.setImageResource(R.drawable.ic_btn_menu_minus);
            } else {
                imgTree.setImageResource(R.drawable.ic_btn_menu_plus);
            }
            AppUtils.showView(imgTree);
        } else {
            AppUtils.hideViewGone(imgTree);
        }
        AppUtils.hideViewGone(node.findViewById(R.id.txtLineVert));
        FileListItemBinder.bindView(true, helper, node, groupPosition, -1, true, entry, getFilterText());
    }

    /**
     * Runs the item popup. Each id matches one that showItemMenu adds. Every case works on
     * AppSettings.selectedPath as set when the menu opened. It returns false only when a case that
     * needs a parsed entry cannot parse the path, and true otherwise.
     */
    private boolean onItemMenu(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Makes the path the default path, saves the settings, and also adds it to the
            // favorites with a toast.
            case 0: {
                FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                if (entry == null) {
                    return false;
                }
                AppSettings.setDefaultPath(getActivity(), AppSettings.selectedPath);
                AppSettings.saveSettings(getActivity());
                AppSettings.addFavorite(getActivity(), AppSettings.selectedPath, entry.isFile(), true);
                AppUtils.showToastRes(getActivity(), R.string.msg_def_path_add);
                break;
            }
            // After a favorite is added or removed, the favorites page (type 2) is marked busy. It
            // is reloaded only when this panel is that page.
            case 1: {
                FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                if (entry == null) {
                    return false;
                }
                AppSettings.addFavorite(getActivity(), AppSettings.selectedPath, entry.isFile(), true);
                AppUtils.showToastRes(getActivity(), R.string.msg_favor_add);
                setPanelBusy(2, true);
                if (getPanelType() == 2) {
                    reload();
                }
                break;
            }
            case 2: {
                FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                if (entry == null) {
                    return false;
                }
                AppSettings.removeFavorite(getActivity(), AppSettings.selectedPath, entry.isFile(), true);
                AppUtils.showToastRes(getActivity(), R.string.msg_favor_del);
                setPanelBusy(2, true);
                if (getPanelType() == 2) {
                    reload();
                }
                break;
            }
            case 3:
                AppUtils.createAlertBuilder(getActivity()).setMessage(R.string.dlg_favor_clear)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> onFavorClearConfirmed(dialog, which))
                        .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss()).show();
                break;
            // Removes only the selected history entry, with a toast, then marks the history page
            // busy and reloads it if this panel is that page.
            case 4:
                AppSettings.deleteHistory(getActivity(), AppSettings.selectedPath, true);
                AppUtils.showToastRes(getActivity(), R.string.msg_history_del);
                setPanelBusy(1, true);
                if (getPanelType() == 1) {
                    reload();
                }
                break;
            case 5:
                AppUtils.createAlertBuilder(getActivity()).setMessage(R.string.dlg_history_clear)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> onHistoryClearConfirmed(dialog, which))
                        .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss()).show();
                break;
            case 6:
                AppSettings.showHistoryMaxDialog(getActivity(), null, () -> onHistoryMaxChanged());
                break;
            // A single path goes through the same confirmation as a multi-selection delete.
            case 7: {
                List<String> list = new ArrayList<>();
                list.add(AppSettings.selectedPath);
                confirmDelete(list);
                break;
            }
            // Copy and move replace the shared selection with the one path and open the
            // destination picker.
            case 8:
                selectedPaths.clear();
                selectedPaths.add(AppSettings.selectedPath);
                startTransfer(FileOperation.COPY);
                break;
            case 9:
                selectedPaths.clear();
                selectedPaths.add(AppSettings.selectedPath);
                startTransfer(FileOperation.MOVE);
                break;
            // Ids 10 and 27 run the same code. Either way the bookmark page is marked busy and
            // reloaded if shown, even when nothing was removed.
            case 10:
                if (AppSettings.removeBookmark(getActivity(), AppSettings.selectedPath, true)) {
                    AppUtils.showToastRes(getActivity(), R.string.msg_bookmark_del);
                }
                setPanelBusy(3, true);
                if (getPanelType() == 3) {
                    reload();
                }
                break;
            case 11:
                AppUtils.createAlertBuilder(getActivity()).setMessage(R.string.dlg_bookmark_clear)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> onBookmarkClearConfirmed(dialog, which))
                        .setNegativeButton(R.string.btn_cancel, (dialog, which) -> dialog.dismiss()).show();
                break;
            case 12:
                showRenameDialog(AppSettings.selectedPath);
                break;
            // Adds the folder that holds the entry to the favorites. For a file the parent path is
            // used, and a folder is used as it is. The entry's parts are cleared and set to that
            // single folder, and it is marked as a directory.
            case 17: {
                // 含まれるフォルダをお気に入りに追加
                FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                if (entry == null) {
                    return false;
                }
                String path = entry.getPath();
                String folder = entry.isFile() ? AppUtils.getParentPath(path) : path;
                entry.getParts().clear();
                entry.setPart(0, folder);
                entry.setDirectory(true);
                AppSettings.addFavorite(getActivity(), entry.toString(), entry.isFile(), true);
                AppUtils.showToastRes(getActivity(), R.string.msg_favor_add);
                setPanelBusy(2, true);
                if (getPanelType() == 2) {
                    reload();
                }
                break;
            }
            case 22: {
                FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                if (entry == null) {
                    return false;
                }
                String name = entry.getRootPartText();
                int lastIndexOf = name.lastIndexOf(".");
                // The shortcut label drops the last extension only when a dot appears after the
                // first character. For example, "vol1.cbz" gives "vol1", and ".nomedia" keeps its
                // whole name because lastIndexOf returns 0.
                String label = lastIndexOf > 0 ? name.substring(0, lastIndexOf) : name;
                AppSettings.addShortcut(getActivity(), label, StoragePaths.resolveStorage(getActivity(), AppSettings.selectedPath));
                break;
            }
            case 24: {
                FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                if (entry == null) {
                    return false;
                }
                String path = entry.getPath();
                // Acts only when the entry path starts with the storage prefix for Protocol.NONE.
                // Otherwise it returns false. The cache is cleared for the folder, which is the
                // parent path when the entry is a file.
                if (!path.startsWith(StoragePaths.getStoragePath(getActivity(), ServerProfile.Protocol.NONE))) {
                    return false;
                }
                String folder = entry.isFile() ? AppUtils.getParentPath(path) : path;
                AppSettings.clearCache(getActivity(), folder, "");
                break;
            }
            case 26:
                showMemoDialog(getActivity());
                break;
            case 27:
                if (AppSettings.removeBookmark(getActivity(), AppSettings.selectedPath, true)) {
                    AppUtils.showToastRes(getActivity(), R.string.msg_bookmark_del);
                }
                setPanelBusy(3, true);
                if (getPanelType() == 3) {
                    reload();
                }
                break;
            // Removes the file bookmarks for the selected path through removeFileBookmarks. A
            // toast appears only when that reports success, and the bookmark page is refreshed
            // either way.
            case 28:
                if (AppSettings.removeFileBookmarks(getActivity(), AppSettings.selectedPath, true)) {
                    AppUtils.showToastRes(getActivity(), R.string.msg_bookmark_del);
                }
                setPanelBusy(3, true);
                if (getPanelType() == 3) {
                    reload();
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handles a group tap forwarded by onGroupClick. Groups with children return false so the list
     * expands them. Other groups open with child position -1.
     */
    private boolean onItemClick(ExpandableListHelper helper, View view, String key, int position, long id) {
        try {
            if (getFileList().hasChildren(position)) {
                return false;
            }
            AppSettings.selectedPath = "";
            return openItem(helper, view, position, -1, key);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts selection mode: it shows the delete bar and switches the list helper into search
     * mode.
     */
    private void showDeleteBar() {
        try {
            AppUtils.showView(getPanelView());
            if (getFileList() != null) {
                getFileList().startSearchMode();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the long-press menu for one entry. It first clears the stored path and position so a
     * refusal leaves nothing stale. It refuses when not editable, while selecting, on the find
     * panel, or when the entry does not parse. The chosen path and flat position are stored in
     * AppSettings for onItemMenu.
     */
    private boolean showItemMenu(ExpandableListHelper helper, View view, String key, int position, long id) {
        try {
            if (!canEdit) {
                return false;
            }
            AppSettings.selectedPath = "";
            AppSettings.selectedPosition = -1;
            if (isSelecting()) {
                return false;
            }
            if (getPanelType() == 4) {
                return false;
            }
            FileEntry entry = FileEntry.parse(StoragePaths.resolveStorage(getActivity(), key));
            if (entry == null) {
                return false;
            }
            boolean isFile = entry.isFile();
            // History and bookmark entries count as files for this menu, matching openItem.
            if (getPanelType() == 1) {
                isFile = true;
            }
            if (getPanelType() == 3) {
                isFile = true;
            }
            entry.setDirectory(!isFile);
            String folderPath = AppUtils.getParentPath(entry.getRootPart());
            boolean isRemote = StoragePaths.isRemote(getActivity(), entry.getPath());
            String entryPath = entry.toString();
            if (isFile) {
                AppSettings.selectedPath = entryPath;
                // A file whose entry text is empty falls back to the parent folder of its root
                // part.
                if (entryPath == null || entryPath.isEmpty()) {
                    AppSettings.selectedPath = folderPath;
                }
            } else {
                AppSettings.selectedPath = entryPath;
            }
            AppSettings.selectedPosition = position;
            PopupMenu popup = new PopupMenu(getActivity(), view);
            int sdk = Build.VERSION.SDK_INT;
            // Right-aligned popup gravity is applied only from API 23.
            if (sdk >= 23) {
                popup.setGravity(Gravity.END);
            }
            Menu menuItems = popup.getMenu();
            // The file panel offers favorite-add and, for folders only, default-path add. It also
            // has copy (added but hidden), rename and delete. From API 26 files can get a
            // shortcut.
            if (getPanelType() == 0) {
                menuItems.add(1, 1, 0, R.string.favor_add);
                if (!isFile) {
                    menuItems.add(1, 0, 0, R.string.def_path_add);
                }
                MenuItem copyItem = menuItems.add(1, 8, 0, R.string.file_copy);
                MenuItem renameItem = menuItems.add(1, 12, 0, R.string.file_rename);
                MenuItem deleteItem = menuItems.add(1, 7, 0, R.string.file_del);
                copyItem.setVisible(false);
                if (sdk >= 26 && isFile) {
                    menuItems.add(1, 22, 0, R.string.file_shortcut_add);
                }
                // For a remote entry with a known server profile, delete and rename are enabled
                // for SMB, SMB2, Google Drive, Dropbox, WebDAV and OneDrive.
                if (StoragePaths.isRemote(getActivity(), entryPath)) {
                    ServerProfile server = AppSettings.findServerProfile(getActivity(), entryPath);
                    if (server != null) {
                        if (server.getProtocol() != ServerProfile.Protocol.SMB && server.getProtocol() != ServerProfile.Protocol.SMB2) {
                            if (server.getProtocol() == ServerProfile.Protocol.GDRIVE) {
                                deleteItem.setEnabled(true);
                                renameItem.setEnabled(true);
                            } else if (server.getProtocol() == ServerProfile.Protocol.DROPBOX) {
                                deleteItem.setEnabled(true);
                                renameItem.setEnabled(true);
                            } else if (server.getProtocol() == ServerProfile.Protocol.WEBDAV) {
                                deleteItem.setEnabled(true);
                                renameItem.setEnabled(true);
                            } else if (server.getProtocol() == ServerProfile.Protocol.ONEDRIVE) {
                                deleteItem.setEnabled(true);
                                renameItem.setEnabled(true);
                            }
                        } else {
                            deleteItem.setEnabled(true);
                            renameItem.setEnabled(true);
                        }
                    }
                }
                if (isRemote) {
                    menuItems.add(1, 24, 0, R.string.file_cache_clear);
                }
            } else if (getPanelType() == 1) {
                menuItems.add(1, 4, 0, R.string.history_del);
                menuItems.add(1, 5, 0, R.string.history_clear);
                menuItems.add(1, 6, 0, R.string.history_max_option);
                menuItems.add(1, 1, 0, R.string.favor_add);
                menuItems.add(1, 17, 0, R.string.favor_add_folder);
                if (sdk >= 26 && isFile) {
                    menuItems.add(1, 22, 0, R.string.file_shortcut_add);
                }
                if (isRemote) {
                    menuItems.add(1, 24, 0, R.string.file_cache_clear);
                }
            } else if (getPanelType() == 2) {
                menuItems.add(1, 2, 0, R.string.favor_del);
                menuItems.add(1, 3, 0, R.string.favor_clear);
                if (!isFile) {
                    menuItems.add(1, 0, 0, R.string.def_path_add);
                }
                if (sdk >= 26 && isFile) {
                    menuItems.add(1, 22, 0, R.string.file_shortcut_add);
                }
                if (isRemote) {
                    menuItems.add(1, 24, 0, R.string.file_cache_clear);
                }
            } else if (getPanelType() == 3) {
                menuItems.add(1, 10, 0, R.string.bookmark_del);
                menuItems.add(1, 28, 0, R.string.bookmark_file_del);
                menuItems.add(1, 27, 0, R.string.bookmark_clear_sel);
                menuItems.add(1, 11, 0, R.string.bookmark_clear);
                menuItems.add(1, 26, 0, R.string.bookmark_memo);
                if (sdk >= 26 && isFile) {
                    menuItems.add(1, 22, 0, R.string.file_shortcut_add);
                }
                if (isRemote) {
                    menuItems.add(1, 24, 0, R.string.file_cache_clear);
                }
            } else {
                getPanelType();
            }
            // Every menu choice goes to onItemMenu. Returning true tells the list view the long
            // press was consumed.
            popup.setOnMenuItemClickListener(item -> onItemMenu(item));
            popup.setOnDismissListener(menu -> {
            });
            popup.show();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Clears all history, marks the history page busy and reloads only when this panel is that
     * page. The dialog is then dismissed.
     */
    private void onHistoryClearConfirmed(DialogInterface dialog, int which) {
        AppSettings.clearHistory(getActivity());
        AppUtils.showToastRes(getActivity(), R.string.msg_history_clear);
        setPanelBusy(1, true);
        if (getPanelType() == 1) {
            reload();
        }
        dialog.dismiss();
    }

    /**
     * Shows the rename dialog. A confirmed rename goes to ImageStorage with this panel's handler,
     * and the current page is marked busy. A failure inside the callback is swallowed.
     */
    public void showRenameDialog(String path) {
        try {
            new FileRenameDialog(getActivity(), path, new FileRenameDialog.RenameListener() {
                @Override
                public void onRename(FileRenameDialog dialog, String oldName, String newName) {
                    try {
                        ImageStorage.getSettings().renameFile(getActivity(), handler, path, oldName, newName);
                        setPanelBusy(getPanelType(), true);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancel(FileRenameDialog dialog) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Deletes after confirmation. On the file panel it switches the pager to the first page and
     * hands the whole list to ImageStorage, with the outcome arriving on the handler. On the list
     * panels, entries are removed without saving one by one, and the list is saved once at the
     * end.
     */
    private void onDeleteConfirmed(List<String> list, DialogInterface dialog, int which) {
        if (list.size() > 0) {
            if (getPanelType() == 0) {
                PanelSwitcher.showFirstPage();
                ImageStorage.getSettings().deleteFiles(getActivity(), handler, list);
            } else {
                setPanelBusy(getPanelType(), true);
                int total = list.size();
                int removed = 0;
                for (String path : list) {
                    try {
                        FileEntry entry = FileEntry.parse(path);
                        if (entry == null) {
                            continue;
                        }
                        // Counts entries that parsed, not confirmed removals. For example, 3 paths
                        // with one that fails to parse give 2 of 3, so the error toast is shown.
                        removed++;
                        if (getPanelType() == 1) {
                            AppSettings.deleteHistory(getActivity(), path, false);
                            PanelSwitcher.activatePage(1, false);
                            continue;
                        }
                        if (getPanelType() == 2) {
                            AppSettings.removeFavorite(getActivity(), path, entry.isFile(), false);
                            PanelSwitcher.showSecondPage();
                            continue;
                        }
                        if (getPanelType() == 3) {
                            AppSettings.removeBookmark(getActivity(), path, false);
                            PanelSwitcher.showThirdPage();
                        }
                    } catch (Exception e) {
                    }
                }
                // Saves once only if at least one entry was counted. Which store is written
                // depends on the panel type: history, favorites or bookmarks.
                if (removed > 0) {
                    if (getPanelType() == 1) {
                        AppSettings.saveHistory(getActivity());
                    } else if (getPanelType() == 2) {
                        AppSettings.saveFavorites(getActivity());
                    } else if (getPanelType() == 3) {
                        AppSettings.saveBookmarks(getActivity());
                    }
                }
                reload();
                int successMessage = R.string.msg_file_del;
                int errorMessage = R.string.msg_file_del_error;
                if (getPanelType() != 0) {
                    successMessage = R.string.msg_file_del_list;
                    errorMessage = R.string.msg_file_del_list_error;
                }
                if (removed == total) {
                    AppUtils.showToastRes(getActivity(), successMessage);
                } else {
                    AppUtils.showToastRes(getActivity(), errorMessage);
                }
            }
        }
    }

    /**
     * Switches the favorites filter to all entries and reloads the current folder. Pressing it
     * again while already on all does nothing.
     */
    private void onAllClick(View view) {
        try {
            if (this.favorMode != FavoriteType.favAll) {
                this.favorMode = FavoriteType.favAll;
                reloadCurrentFolder();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Edits the memo of the selected bookmark. The stored note is decoded for the dialog. On save
     * the text is encoded back into the same entry, the bookmark is updated, and the bookmark page
     * is marked busy and reloaded if shown.
     */
    private void showMemoDialog(Context context) {
        try {
            FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
            if (entry == null) {
                return;
            }
            String memo = AppSettings.decodeMemo(entry.getNote());
            new MemoDialog(getActivity(), memo, new MemoDialog.Callback() {
                @Override
                public void onSave(MemoDialog dialog, String text) {
                    try {
                        String encoded = AppSettings.encodeMemo(text);
                        entry.setNote(encoded);
                        AppSettings.updateBookmark(getActivity(), entry.toString(), true);
                        setPanelBusy(3, true);
                        if (getPanelType() == 3) {
                            reload();
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onCancel(MemoDialog dialog) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Switches the favorites filter to folders and reloads. It does nothing when already in that
     * mode.
     */
    private void onFolderClick(View view) {
        try {
            if (this.favorMode != FavoriteType.favFolder) {
                this.favorMode = FavoriteType.favFolder;
                reloadCurrentFolder();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Asks for a destination folder, then copies or moves the shared selection there. An empty
     * selection returns without a dialog. The destination is stripped of its trailing slash, and
     * an empty result or unparsable path returns false. Whatever the outcome, selection mode ends
     * when the dialog closes.
     */
    private void startTransfer(FileOperation operation) {
        try {
            if (getSelectedPaths().size() == 0) {
                return;
            }
            new FileSelectDialog(getActivity(), FileSelectDialog.FileSelectMode.ffFolder, new FileSelectDialog.FileSelectListener() {
                @Override
                public void onDismissed(FileSelectDialog dialog) {
                    refreshToolbars(getRootView());
                }

                @Override
                public boolean onOkSelected(FileSelectDialog dialog, String path) {
                    try {
                        FileEntry entry = FileEntry.parse(path);
                        if (entry == null) {
                            return false;
                        }
                        String target = AppUtils.stripTrailingSlash(entry.getPath());
                        if (!target.isEmpty()) {
                            if (operation == FileOperation.COPY) {
                                // Passes the shared selection list itself, as it stands when the
                                // destination is confirmed, together with this panel's handler.
                                CloudConfig runner = ImageStorage.getSettings();
                                runner.copyFiles(getActivity(), handler, target, getSelectedPaths());
                            } else {
                                CloudConfig runner = ImageStorage.getSettings();
                                runner.moveFiles(getActivity(), handler, target, getSelectedPaths());
                            }
                            return true;
                        }
                    } catch (Exception e) {
                    } finally {
                        // The finally block ends selection mode even when the copy or move call
                        // throws.
                        refreshToolbars(getRootView());
                    }
                    return false;
                }

                @Override
                public boolean onBackgroundSelected(FileSelectDialog dialog, int position, boolean checked) {
                    return false;
                }

                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String path) {
                    return false;
                }

                @Override
                public boolean onImageModeChanged(FileSelectDialog dialog, ImageFit fit) {
                    return false;
                }

                @Override
                public boolean onImageAlphaChanged(FileSelectDialog dialog, int page) {
                    return false;
                }

                @Override
                public boolean onBwToggled(FileSelectDialog dialog, boolean checked) {
                    return false;
                }

                @Override
                public boolean onNoUseSelected(FileSelectDialog dialog) {
                    return false;
                }
            }).show();
        } catch (Exception e) {
        }
    }

    /**
     * Switches the favorites filter to files and reloads. It does nothing when already in that
     * mode.
     */
    private void onFileClick(View view) {
        try {
            if (this.favorMode != FavoriteType.favFile) {
                this.favorMode = FavoriteType.favFile;
                reloadCurrentFolder();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the delete confirmation. Entries that fail to parse or have an empty name are
     * skipped. If no names remain, no dialog is built. The preview holds at most three names and
     * then "...": five names give "[a, b, c, ...]" through List.toString. The positive button
     * still passes the full original list.
     */
    private void confirmDelete(List<String> list) {
        if (list != null && list.size() != 0) {
            List<String> names = new ArrayList<>();
            for (String path : list) {
                FileEntry entry = FileEntry.parse(path);
                if (entry == null) {
                    continue;
                }
                String name = entry.getRootPartFormatted(true);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                // 先頭の3件のみ表示する
                if (names.size() >= 3) {
                    names.add("...");
                    break;
                }
                names.add(name);
            }
            if (names.size() <= 0) {
                return;
            }
            int titleId = R.string.file_del;
            int messageId = R.string.dlg_file_del;
            // List panels use list-removal wording for the title and message, and the file panel
            // uses file-deletion wording.
            if (getPanelType() != 0) {
                titleId = R.string.file_del_list;
                messageId = R.string.dlg_file_del_list;
            }
            String message = names.toString() + "\n\n" + AppUtils.getStringResource(getActivity(), messageId);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(getActivity());
            builder.setTitle(AppUtils.getStringResource(getActivity(), titleId)).setMessage(message)
                    .setPositiveButton(AppUtils.getStringResource(getActivity(), R.string.btn_ok), (dialog, which) -> onDeleteConfirmed(list, dialog, which))
                    .setNegativeButton(AppUtils.getStringResource(getActivity(), R.string.btn_cancel), null);
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(dialog -> {
                });
            }
            // The finished builder, with its title, message and both buttons, is handed to
            // ThemeUtils.styleDialog.
            ThemeUtils.styleDialog(builder);
        }
    }

    /**
     * Flips the expand state, applies it to the list without waiting for the result, and turns the
     * button to match. A list failure is swallowed so the rotation still updates.
     */
    private void onExpandClick(View view) {
        try {
            treeExpanded = !treeExpanded;
            try {
                getFileList().setExpandedAsync(treeExpanded);
            } catch (Exception e) {
            }
            updateExpandRotation();
        } catch (Exception e) {
        }
    }

    /**
     * Toggles whether menus sit at the top, saves the setting, and applies it to every page
     * through setBarsVisible.
     */
    private void onMenuPosClick(View view) {
        boolean atTop = !AppSettings.isMenuAtTop();
        AppSettings.setMenuAtTop(atTop);
        AppSettings.saveSettings(getActivity());
        setBarsVisible(atTop);
    }

    private void onReloadClick(View view) {
        reload();
    }

    /**
     * Runs reloadDefaultPath, which ends selection mode and clears local state for the current
     * path.
     */
    private void onFolderUpClick(View view) {
        reloadDefaultPath();
    }

    /**
     * Returns this panel type's path layout inside the path bar and caches it. It is null when the
     * path bar is missing or the lookup fails.
     */
    public View getFindLayout() {
        View view = null;
        try {
            if (findLayout == null) {
                View parent = getPathBar();
                if (parent == null) {
                    return null;
                }
                findLayout = parent.findViewById(pathLayoutIds[getPanelType()]);
            }
            view = findLayout;
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Returns this type's bottom toolbar slot and caches it. Null is not cached, so a call before
     * attach returns null and a later call tries the lookup again.
     */
    public View getBottomPanel() {
        try {
            if (bottomPanel == null) {
                bottomPanel = getBottomBar().findViewById(bottomToolbarIds[getPanelType()]);
            }
            return bottomPanel;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Top-bar counterpart of getBottomPanel. It uses the same caching and returns null on failure.
     */
    public View getTopPanel() {
        try {
            if (topPanel == null) {
                topPanel = getTopBar().findViewById(topToolbarIds[getPanelType()]);
            }
            return topPanel;
        } catch (Exception e) {
            return null;
        }
    }

    public ExpandableListHelper getFileList() {
        return fileAdapter;
    }

    public int getPanelType() {
        return panelType;
    }

    public PathListController getPathAdapter() {
        return pathAdapter;
    }

    /**
     * Returns the current-path text view inside this type's path layout. It is cached once found
     * and null on failure.
     */
    public TextView getPathText() {
        try {
            if (pathText == null) {
                pathText = getFindLayout().findViewById(R.id.txtCurPath);
            }
            return pathText;
        } catch (Exception e) {
            return null;
        }
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    // 並び替えボタンクリック時に実行されます。
    public void showSortMenu(View view) {
        try {
            final boolean isFilePanel = getPanelType() == 0;
            FileSortDialog dialog = new FileSortDialog(getActivity(), isFilePanel, true, AppSettings.getSortType(), AppSettings.isSortReverse(), AppSettings.isFolderFirst(), new FileSortDialog.FileSortListener() {
                @Override
                public boolean onSortConfirmed(FileSortDialog sortDialog, int sortType, boolean reverse, boolean folderFirst, String filter, String sortText) {
                    try {
                        // All running ImageStorage work is stopped before the new settings are
                        // saved and the list is reloaded.
                        ImageStorage.getSettings().requestStopAll();
                        if (isFilePanel) {
                            AppSettings.setSortType(sortType);
                            AppSettings.setSortReverse(reverse);
                        }
                        AppSettings.setFolderFirst(folderFirst);
                        AppSettings.saveSettings(getActivity());
                        getFileList().setFolderFirst(folderFirst);
                        getFileList().setNameQuery(filter);
                        // The tag query is set only on the file panel and only when the dialog
                        // returns non-empty text.
                        if (isFilePanel && sortText != null && !sortText.isEmpty()) {
                            getFileList().setTagQuery(sortText);
                        }
                        reload();
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public boolean onSortReset(FileSortDialog sortDialog) {
                    // Clears the name query on every page in the pager, skipping a page whose list
                    // fails, then reloads only this panel.
                    boolean done = false;
                    try {
                        ImageStorage.getSettings().requestStopAll();
                        if (panels != null) {
                            for (int i = 0; i < panels.getItemCount(); i++) {
                                try {
                                    panels.getPage(i).getFileList().setNameQuery("");
                                } catch (Exception e) {
                                }
                            }
                        }
                        reload();
                        done = true;
                    } catch (Exception e) {
                    }
                    return done;
                }

                @Override
                public void onSortCancelled(FileSortDialog sortDialog) {
                }
            });
            dialog.setFindText(getFileList().getNameQuery());
            dialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * Returns the live list, not a copy. Copy, move and the menu cases clear and refill it in
     * place.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * The view argument is not used. It only ends selection mode, so it can serve as a click
     * handler.
     */
    public void refreshToolbars(View view) {
        resetDeleteBar();
    }

    /**
     * Only the file, history and favorites panels switch selection mode on and off. The bookmark
     * and find panels only reset it.
     */
    public void toggleDeleteMode(View view) {
        try {
            if (getPanelType() != 0 && getPanelType() != 1 && getPanelType() != 2) {
                refreshToolbars(view);
            } else if (isSelecting()) {
                resetDeleteBar();
            } else {
                showDeleteBar();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds this panel to its page views. It returns at once unless panelType equals the value
     * already set, so setPanelType must come first. Order matters: toolbar visibility and bindings
     * use the per-type views, the list must exist before the delete bar resets its search mode,
     * and onPanelShown runs last with the list and views in place.
     */
    public void attach(View rootView, int panelType, PagerAdapter panels, Handler handler) {
        try {
            if (getPanelType() != panelType) {
                return;
            }
            lastTheme = "";
            this.rootView = rootView;
            this.panelType = panelType;
            this.panels = panels;
            this.handler = handler;
            updateToolbarVisibility();
            bindPageToolbars();
            setupFileList();
            bindFavorButtons();
            bindToolbarButtons();
            RecyclerView lvCurPath = this.rootView.findViewById(R.id.lvCurPath);
            PathAdapter adapter = new PathAdapter();
            (pathAdapter = new PathListController(this.rootView.getContext(), lvCurPath, adapter)).setOrientation(0);
            updateExpandRotation();
            onPanelShown();
        } catch (Exception e) {
        }
    }

    /**
     * Ends selection mode, clears the option-changed flag and closes the pager menus before
     * starting the option activity. Its result posts event 1999. Without a pager the call throws
     * at closeMenus and nothing opens.
     */
    public void onOptionClick(View view) {
        try {
            refreshToolbars(view);
            AppSettings.setOptionChanged(false);
            panels.closeMenus();
            Intent intent = new Intent(view.getContext(), actOption.class);
            IntentLauncher launcher = AppSettings.getIntentLauncher();
            if (launcher != null) {
                launcher.launch(intent, new IntentLauncher.ResultCallback() {
                    @Override
                    public void onResult(ActivityResult result) {
                        try {
                            AppSettings.postEvent(1999);
                        } catch (Exception e) {
                        }
                    }
                });
            }
            AppSettings.onOptionOpened(view.getContext());
        } catch (Exception e) {
        }
    }

    /**
     * Ends selection mode and clears local state for the current path. It always returns false.
     */
    public boolean reloadDefaultPath() {
        refreshToolbars(null);
        clearRemoteState("");
        return false;
    }

    public boolean reload() {
        return reloadList(true);
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Reloads while keeping the scroll position. It records the first visible index and marks the
     * item at that index as pending. The file panel resolves the current path, selects its storage
     * and calls reloadPath. Other panels reload their current folder. Both branches return false.
     */
    public boolean reloadList(boolean keepPosition) {
        int position = -1;
        try {
            refreshToolbars(null);
            if (keepPosition) {
                try {
                    position = getFileList().getFirstVisibleIndex();
                } catch (Exception e) {
                }
            }
            StoragePaths.clearPending();
            if (position >= 0) {
                StoragePaths.setPending(getFileList().getFlatItem(position));
            }
            FileListItemBinder.needsRefresh = true;
            if (getPanelType() == 0) {
                String path = StoragePaths.resolveStorage(getActivity(), AppSettings.currentPath);
                ImageStorage.getSettings().selectStorage(getActivity(), path);
                return reloadPath(path);
            }
            return reloadCurrentFolder();
        } finally {
            // 再読み込み後も表示位置を保つ
            if (position >= 0) {
                try {
                    getFileList().jumpToPosition(position);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sets the busy flag of the sibling page at the given type index, not of this panel. It does
     * nothing without a pager, and a bad index is swallowed.
     */
    protected void setPanelBusy(int panelType, boolean busy) {
        try {
            PagerAdapter pager = this.panels;
            if (pager == null) {
                return;
            }
            pager.getPage(panelType).setBusy(busy);
        } catch (Exception e) {
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Applies the menu position to every page. When menus go to the bottom, each page except the
     * find page (index 4) shows its bottom bar and hides its top bar. The find page always keeps
     * its top bar.
     */
    public void setBarsVisible(boolean atTop) {
        int i = 0;
        try {
            for (; i < panels.getItemCount(); i++) {
                if (!atTop && i != 4) {
                    AppUtils.hideViewGone(panels.getPage(i).getTopBar());
                    AppUtils.showView(panels.getPage(i).getBottomBar());
                } else {
                    AppUtils.showView(panels.getPage(i).getTopBar());
                    AppUtils.hideViewGone(panels.getPage(i).getBottomBar());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Turns the expand button to 180 degrees when expanded and 0 when collapsed. It does nothing
     * until the path layout and button exist.
     */
    public void updateExpandRotation() {
        try {
            View view = getFindLayout();
            if (view == null) {
                return;
            }
            ImageButton button = view.findViewById(R.id.btnFind_Expand);
            if (button == null) {
                return;
            }
            button.setRotation(treeExpanded ? 180.0F : 0.0F);
        } catch (Exception e) {
        }
    }

    /**
     * Saves the layout, or the default when layout modes are disabled. It rebuilds the list
     * adapter only when asked.
     */
    public void setLayoutMode(PageOptions layoutMode, boolean rebuild) {
        if (layoutModeEnabled) {
            this.layoutMode = layoutMode;
        } else {
            this.layoutMode = AppSettings.defaultPageOptions;
        }
        if (rebuild) {
            setupFileList();
        }
    }

    /**
     * Fills the list with the given paths unsorted and restarts the pending queue with the same
     * list. It returns what the binder reports.
     */
    protected boolean handleSelectedPaths(List<String> list) {
        boolean loaded = FileListItemBinder.openFilesSorted(getActivity(), getFileList(), list, FileListItemBinder.FileSortMode.NONE);
        PendingQueue.replaceAndStart(getActivity(), list, getPendingCallback());
        return loaded;
    }

    /**
     * Keeps only paths that resolve to an absolute local path starting with "/" or that match a
     * server profile. A null array gives an empty list, which is still sent to the binder and the
     * queue.
     */
    protected boolean handleDroppedPaths(String[] paths) {
        List<String> list = new ArrayList<>();
        if (paths != null) {
            for (String path : paths) {
                if (StoragePaths.resolveStorage(getActivity(), path).startsWith("/") || AppSettings.findServerProfile(getActivity(), path) != null) {
                    list.add(path);
                }
            }
        }
        boolean loaded = FileListItemBinder.openFilesSorted(getActivity(), getFileList(), list, FileListItemBinder.FileSortMode.NONE);
        PendingQueue.replaceAndStart(getActivity(), list, getPendingCallback());
        return loaded;
    }

    /**
     * Prepares the page each time it is shown. Grouping is on only for bookmarks (3) and find (4),
     * and group headers are never kept. The bars follow the saved menu position, the theme is
     * applied, and selection mode ends.
     */
    public void onPanelShown() {
        try {
            View view = getRootView();
            if (view == null) {
                return;
            }
            boolean grouped = getPanelType() == 3 || getPanelType() == 4;
            AppUtils.refreshDisplay(view.getContext());
            setBarsVisible(AppSettings.isMenuAtTop());
            ExpandableListHelper helper = getFileList();
            if (helper != null) {
                helper.setGroupingEnabled(grouped);
                helper.setKeepGroupHeader(false);
            }
            applyTheme(true);
            refreshToolbars(view);
        } catch (Exception e) {
        }
    }

    public void setRefreshCallback(Task2 refreshCallback) {
        this.refreshCallback = refreshCallback;
    }

    public void setPanelType(int panelType) {
        this.panelType = panelType;
    }

    /**
     * Styles the page for the current theme. It returns at once while the theme name matches
     * lastTheme, ignoring case. The name is recorded before any view is styled, so a failure
     * partway through is not retried until the theme changes or attach resets lastTheme.
     */
    public void applyTheme(boolean force) {
        try {
            if (lastTheme.equalsIgnoreCase(ThemeUtils.getThemeName())) {
                return;
            }
            String themeName = lastTheme = ThemeUtils.getThemeName();
            fileAdapter.setSortKey(themeName);
            View root = getRootView();
            Context context = root.getContext();
            ThemeColors colors = ThemeUtils.palette;
            ThemeUtils.applyBackgroundColorToViews(context, false, Color.parseColor(colors.backColor), root.findViewById(R.id.layoutMain_Page));
            View top = getTopPanel();
            View bottom = getBottomPanel();
            View findView = getFindLayout();
            EditText topFindText = top.findViewById(R.id.edFile_FindText);
            EditText bottomFindText = bottom.findViewById(R.id.edFile_FindText);
            if (topFindText != null && bottomFindText != null) {
                // Search text is white by default and black on light themes, and both search
                // fields must exist to get it.
                int textColor = Color.WHITE;
                if (ThemeUtils.isLightTheme()) {
                    textColor = Color.BLACK;
                }
                topFindText.setTextColor(ColorStateList.valueOf(textColor));
                bottomFindText.setTextColor(ColorStateList.valueOf(textColor));
            }
            // A fully transparent colour is applied to the find-type and find buttons before their
            // background drawables are set.
            int transparent = Color.parseColor("#00000000");
            ThemeUtils.applyBackgroundColorToIds(root.getContext(), true, transparent, R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeUtils.applyBackgroundDrawablesByIds(root.getContext(), "btn_rect_trans_device", true, R.id.btnFile_FindType,
                    R.id.btnFile_Find);
            ThemeUtils.applyColorToViews(root, true, Color.parseColor(colors.backColor), findView.findViewById(R.id.btnFind_Expand),
                    top.findViewById(R.id.btnToolBar_Reload), top.findViewById(R.id.btnToolBar_FolderUp),
                    top.findViewById(R.id.btnToolBar_Sort), top.findViewById(R.id.btnToolBar_FileDel),
                    top.findViewById(R.id.btnToolBar_Expand), top.findViewById(R.id.btnFile_FindType),
                    top.findViewById(R.id.btnFile_Find), bottom.findViewById(R.id.btnFile_FindType),
                    bottom.findViewById(R.id.btnFile_Find), bottom.findViewById(R.id.btnToolBar_Reload),
                    bottom.findViewById(R.id.btnToolBar_FolderUp), bottom.findViewById(R.id.btnToolBar_Sort),
                    bottom.findViewById(R.id.btnToolBar_FileDel), bottom.findViewById(R.id.btnToolBar_Expand));
            ThemeUtils.applyBackgroundDrawablesToViews(root, "btn_rect_trans_device", true, findView.findViewById(R.id.btnFind_Expand),
                    top.findViewById(R.id.btnToolBar_Reload), top.findViewById(R.id.btnToolBar_FolderUp),
                    top.findViewById(R.id.btnToolBar_Sort), top.findViewById(R.id.btnToolBar_FileDel),
                    top.findViewById(R.id.btnToolBar_Expand), top.findViewById(R.id.btnFile_FindType),
                    top.findViewById(R.id.btnFile_Find), bottom.findViewById(R.id.btnFile_FindType),
                    bottom.findViewById(R.id.btnFile_Find), bottom.findViewById(R.id.btnToolBar_Reload),
                    bottom.findViewById(R.id.btnToolBar_FolderUp), bottom.findViewById(R.id.btnToolBar_Sort),
                    bottom.findViewById(R.id.btnToolBar_FileDel), bottom.findViewById(R.id.btnToolBar_Expand),
                    top.findViewById(R.id.btnOption), bottom.findViewById(R.id.btnOption));
            ThemeUtils.setImageByName(top.findViewById(R.id.btnOption), "ic_menu_setup");
            ThemeUtils.setImageByName(bottom.findViewById(R.id.btnOption), "ic_menu_setup");
            try {
                getPathBar().setBackgroundColor(Color.parseColor(colors.backColor));
            } catch (Exception e) {
            }
            // The path layout and path text take the palette's background and text colours. The
            // favor filter buttons get the gray rectangle drawable.
            ThemeColors currentColors = ThemeUtils.palette;
            findView.setBackgroundColor(Color.parseColor(currentColors.backColor));
            ThemeUtils.applyBackgroundDrawablesToViews(findView, "btn_trans", true, getPathText());
            try {
                getPathText().setTextColor(Color.parseColor(currentColors.textColor));
            } catch (Exception e) {
            }
            ThemeUtils.applyBackgroundDrawablesToIds(findView, "btn_rect_gray", true, R.id.btnFavor_All, R.id.btnFavor_Folder,
                    R.id.btnFavor_File);
            ThemeUtils.applyColorToViewIds(top, true, transparent, R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeUtils.applyBackgroundDrawablesToIds(top, "btn_rect_trans_device", true, R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeUtils.applyBackgroundDrawablesToIds(top, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeUtils.applyColorToViewIds(bottom, true, transparent, R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeUtils.applyBackgroundDrawablesToIds(bottom, "btn_rect_trans_device", true, R.id.btnFile_FindType, R.id.btnFile_Find);
            ThemeUtils.applyBackgroundDrawablesToIds(bottom, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
        } catch (Exception e) {
        }
    }

    /**
     * Reloads through reloadPath with an empty path, so clearRemoteState falls back to
     * AppSettings.currentPath. It always returns false.
     */
    public boolean reloadCurrentFolder() {
        reloadPath("");
        return false;
    }

    /**
     * Ends selection mode, clears local state unless the path is remote, and runs the refresh
     * hook. It does not list the folder itself and always returns false.
     */
    public boolean reloadPath(String path) {
        refreshToolbars(null);
        clearRemoteState(path);
        Task2 callback = this.refreshCallback;
        if (callback != null) {
            callback.run();
        }
        return false;
    }

    /**
     * Updates the path display. On the file panel it builds one breadcrumb entry per folder level.
     * Other panels store the resolved path as the list hint and as AppSettings.lastListPath, and
     * only the find panel also writes the display path into its text view.
     */
    public void updatePathBreadcrumb(String path) {
        try {
            if (getPanelType() == 0) {
                String resolved = AppUtils.stripTrailingSlash(StoragePaths.resolveStorage(getActivity(), path));
                String internalPath = AppUtils.resolveStoragePath(getActivity(), "#SD").toLowerCase();
                String externalPath = AppUtils.getExternalSdPath(getActivity()).toLowerCase();
                // Under a storage the crumbs start at its root; elsewhere at the file system's root.
                String basePath = path.toLowerCase().startsWith(internalPath) ? internalPath
                        : !externalPath.isEmpty() && path.toLowerCase().startsWith(externalPath) ? externalPath : "";
                String[] parts = AppUtils.stripTrailingSlash(StoragePaths.getRelativePath(getActivity(), resolved)).split("/");
                List<String> list = new ArrayList<>();
                // 各階層までのパスを順に並べる
                for (int i = 0; i < parts.length; i++) {
                    // Each kept level is the prefix up to segment i. For "/a/b" the parts are "",
                    // "a" and "b". The empty first part is skipped, and i = 1 gives "/a" while i =
                    // 2 gives "/a/b".
                    if (!parts[i].isEmpty()) {
                        StringBuilder builder = new StringBuilder();
                        for (int j = 0; j <= i; j++) {
                            if (j == 0) {
                                builder = new StringBuilder(parts[j]);
                            } else {
                                builder.append("/");
                                builder.append(parts[j]);
                            }
                        }
                        // The folders above the storage root are left out.
                        if (builder.length() >= AppUtils.stripTrailingSlash(basePath).length())
                            list.add(StoragePaths.resolveStorage(getActivity(), builder.toString()));
                    }
                }
                // A path with no levels left, such as the root, gives a single "/" entry.
                if (list.size() == 0) {
                    list.add("/");
                }
                getFileList().hint = list.toString();
                getPathAdapter().setPaths(list);
            } else {
                String resolved = AppUtils.stripTrailingSlash(StoragePaths.resolveStorage(getActivity(), path));
                getFileList().hint = resolved;
                AppSettings.lastListPath = resolved;
                if (getPanelType() == 4) {
                    String displayPath = AppUtils.stripTrailingSlash(StoragePaths.toDisplayPath(getActivity(), resolved));
                    AppUtils.setTextIfChanged(getPathText(), displayPath);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * For a local target, which is the given path or AppSettings.currentPath when the path is
     * empty or null, it clears the ImageStorage store and releases InteractionLock. Remote paths
     * leave both as they are.
     */
    public void clearRemoteState(String path) {
        try {
            String target = path == null || path.isEmpty() ? AppSettings.currentPath : path;
            String resolved = AppUtils.stripTrailingSlash(StoragePaths.resolveStorage(getActivity(), target));
            if (!StoragePaths.isRemote(getActivity(), resolved)) {
                ImageStorage.getSettings().clearStore();
                InteractionLock.release();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the list's selection through the shared binder. Failures are swallowed.
     */
    public void refreshList() {
        try {
            FileListItemBinder.clearSelection(getActivity(), getFileList(), true);
        } catch (Exception e) {
        }
    }

    /**
     * Handles message codes from the handler owner and returns true for codes it handles. Code
     * 5010 applies to the file panel only and loads the listing ImageStorage stored under
     * "file_list_path" and "file_list". Remote listings are sorted and local ones are not. The
     * folder becomes current, the breadcrumb is updated and the pending queue is restarted.
     */
    public boolean handleAction(int what) {
        try {
            AppCompatActivity context = getActivity();
            if (what == 5010) {
                // ファイル一覧の読み込み完了
                if (getPanelType() != 0) {
                    return false;
                }
                String listPath = ImageStorage.getSettings().getString("file_list_path");
                List<String> list = ImageStorage.getSettings().getStringList("file_list");
                if (list != null) {
                    FileListItemBinder.FileSortMode mode = StoragePaths.isRemote(context, listPath) ? FileListItemBinder.FileSortMode.SORT : FileListItemBinder.FileSortMode.NONE;
                    FileListItemBinder.openFilesSorted(context, getFileList(), list, mode);
                    AppSettings.currentPath = listPath;
                    updatePathBreadcrumb(listPath);
                    // A local folder is remembered as the last path of the first storage it falls
                    // under, checked in order: internal SD, external SD, then USB.
                    if (!StoragePaths.isRemote(context, AppSettings.currentPath)) {
                        if (AppUtils.isPathUnderSd(context, AppSettings.currentPath)) {
                            AppSettings.sdLastPath = AppSettings.currentPath;
                        } else if (AppUtils.isInExtSd(context, AppSettings.currentPath)) {
                            AppSettings.extSdLastPath = AppSettings.currentPath;
                        } else if (AppUtils.isPathUnderUsb(context, AppSettings.currentPath)) {
                            AppSettings.usbLastPath = AppSettings.currentPath;
                        }
                    }
                    PendingQueue.replaceAndStart(context, list, getPendingCallback());
                }
                return true;
            }
            if (what == 5029) {
                AppSettings.updateStorages(context);
                AppSettings.updateStorages(context);
                return true;
            }
            // On the file panel, picks a local folder to show. The candidates in order are the
            // current path, the last SD path, the default folder and the home folder, and each is
            // dropped if it is "/" or remote. For example, with current "/" and sdLastPath
            // "/sdcard/comics", it reloads "/sdcard/comics". If nothing is left, the storage path
            // for "#SD" is used.
            if (what == 5019) {
                AppSettings.updateStorages(context);
                AppSettings.updateStorages(context);
                if (getPanelType() == 0) {
                    // ローカルの有効なパスを順に探す
                    String current = AppSettings.currentPath;
                    String target = "";
                    if (current.equals("/") || StoragePaths.isRemote(context, current)) {
                        current = "";
                    }
                    if (current.isEmpty()) {
                        current = AppSettings.sdLastPath;
                    }
                    if (current.equals("/") || StoragePaths.isRemote(context, current)) {
                        current = "";
                    }
                    if (current.isEmpty()) {
                        current = AppSettings.getDefaultFolder(context);
                    }
                    if (current.equals("/") || StoragePaths.isRemote(context, current)) {
                        current = "";
                    }
                    if (current.isEmpty()) {
                        current = AppSettings.getHomeFolder();
                    }
                    if (!current.equals("/") && !StoragePaths.isRemote(context, current)) {
                        target = current;
                    }
                    if (target.isEmpty()) {
                        target = AppUtils.resolveStoragePath(context, "#SD");
                    }
                    reloadPath(StoragePaths.toAbsolutePath(context, target.equals("/") || StoragePaths.isRemote(context, target) ? AppUtils.resolveStoragePath(context, "#SD") : target));
                }
                return true;
            }
            // Code 5020 reloads with the position kept. Unknown codes return false.
            if (what == 5020) {
                reload();
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the path bar (layoutFilePath) from the root view and caches it. It is null before
     * attach.
     */
    public View getPathBar() {
        View view = null;
        try {
            if (pathBar == null) {
                View root = getRootView();
                if (root == null) {
                    return null;
                }
                pathBar = root.findViewById(R.id.layoutFilePath);
            }
            view = pathBar;
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Returns the bottom toolbar container (layoutToolBar_Bottom) and caches it. setBarsVisible
     * shows or hides it on every page.
     */
    public View getBottomBar() {
        View view = null;
        try {
            if (bottomBar == null) {
                View root = getRootView();
                if (root == null) {
                    return null;
                }
                bottomBar = root.findViewById(R.id.layoutToolBar_Bottom);
            }
            view = bottomBar;
        } catch (Exception e) {
        }
        return view;
    }

    /**
     * Returns the top toolbar container (layoutToolBar_Top) and caches it. It is null before
     * attach.
     */
    public View getTopBar() {
        View view = null;
        try {
            if (topBar == null) {
                View root = getRootView();
                if (root == null) {
                    return null;
                }
                topBar = root.findViewById(R.id.layoutToolBar_Top);
            }
            view = topBar;
        } catch (Exception e) {
        }
        return view;
    }

    public View getRootView() {
        return rootView;
    }

    public PageOptions getLayoutMode() {
        return layoutMode;
    }

    /**
     * Returns the delete bar (layoutFileMenu_Del) that showDeleteBar and resetDeleteBar show and
     * hide. It is cached once found.
     */
    public View getPanelView() {
        try {
            if (deleteBar == null) {
                deleteBar = getRootView().findViewById(R.id.layoutFileMenu_Del);
            }
            return deleteBar;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null, so every replaceAndStart call in this panel passes null as its callback.
     */
    private PendingQueue.Callback getPendingCallback() {
        return null;
    }

    /**
     * Returns the empty string. Every row binding in this panel passes it to FileListItemBinder as
     * the filter text.
     */
    public String getFilterText() {
        return "";
    }
}
