/*
 * Shows the saved bookmarks in a full-screen dark dialog built on FileListDialog, with group 3
 * selected and multi-select and expansion turned on. A long-press on a file entry opens a popup
 * offering delete-one, clear-all and edit-memo. Delete and clear need confirmation before they
 * change AppSettings. selectedPath, set by that long-press, is what delete and memo editing act
 * on. Each action ends in refreshList, which reloads the bookmark paths into the shared adapter
 * and reapplies the expanded state.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.ExpandableListHelper;

import com.alvario.easyview.R;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ThemeUtils;

import java.io.File;

public class BookmarkDialog extends FileListDialog {

  private static final DialogStyle theme3 = DialogStyle.DARK_FULL;

  @SuppressLint("InflateParams")
  public BookmarkDialog(final AppCompatActivity activity, final FileSelectListener listener) {
    // The arguments are group 3, the bookmark title, the full dark style, multiSelect true and
    // expanded true. The base constructor builds the adapter and view that are used below.
    super(activity, 3, R.string.filelist_bookmark, theme3, true, true, listener);

    // Replaces the base class's null itemListener. Group long-clicks reach it through onItemClick
    // and child long-clicks through onItemLongClick, and both end up in onItemLongClick.
    itemListener = new FileItemListener() {

      // ロングクリック→ポップアップメニュー
      @Override
      public boolean onItemLongClick(ExpandableListHelper adapter, View v, String data2, int position, long id) {
        try {
          // Cleared first, so that a rejected entry or a directory leaves no stale target for the
          // menu actions.
          selectedPath = "";
          if (adapter == null) {
            return false;
          }
          // data,desc
          FileEntry itd = FileEntry.parse(data2);
          if (itd == null) {
            return false;
          }
          // Only entries whose root part is not a directory get the menu. Directories fall through
          // to return true with no action.
          File f = new File(itd.getRootPart());
          boolean canDelete = !f.isDirectory();
          String tabbed = itd.getTabbedParts();
          // ファイル
          if (canDelete) {
            selectedPath = data2;
            // Falls back to the tab-joined parts of the parsed entry when the raw key is null or
            // empty.
            if (data2 == null || data2.isEmpty()) {
              selectedPath = tabbed;
            }
            // ポップアップメニュー
            PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
            Menu menu = popupMenu.getMenu();
            // Ids 10, 11 and 26 are the cases that handleMenuItem switches on, so changing one
            // here needs the matching case changed too.
            menu.add(1, 10, 0, R.string.bookmark_del);
            menu.add(1, 11, 0, R.string.bookmark_clear);
            menu.add(1, 26, 0, R.string.bookmark_memo);
            popupMenu.setOnMenuItemClickListener((menuItem) -> handleMenuItem(activity, menuItem));
            popupMenu.show();
          }
        } catch (Exception ignored) {
        }
        return true;
      }

      // Returns true for every item, including unknown ids, so the popup treats each click as
      // consumed.
      private boolean handleMenuItem(AppCompatActivity activity, MenuItem item) {
        try {
          switch (item.getItemId()) {
            case 10: // 1つ削除
              confirmDelete(activity);
              break;
            case 11: // 全て削除
              confirmClear(activity);
              break;
            case 26:
              editMemo(activity);
              break;
          }
        } catch (Exception ignored) { }
        return true;
      }

      @Override
      public boolean onItemClick(ExpandableListHelper adapter, View v, String key, int position, long id) {
        // Delegates to onItemLongClick, so the base dialog's group long-press, which calls
        // onItemClick, opens the same menu.
        return onItemLongClick(adapter, v, key, position, id);
      }
    };

    // Expand Button
    ImageButton expandButton = view.findViewById(R.id.btnDialog_Expand);
    if(expandButton != null) {
      try {
        // The expand toggle is shown only when the dialog is both full screen and multi-select;
        // the base constructor starts it hidden.
        if(fullScreen && multiSelect) {
          AppUtils.showView(expandButton);
        }
        updateExpandIcon(activity);
        expandButton.setOnClickListener((v)->onExpandClick(activity,v));
      } catch (Exception ignored) { }
    }

    // ブックマークの画面作成
    refreshList(activity);
  }

  // クリアの確認
  private void confirmClear(AppCompatActivity activity) {
    try {
      String msg = AppUtils.getStringResource(activity, R.string.dlg_bookmark_clear);
      AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
      builder.setMessage(msg)
          .setPositiveButton(AppUtils.getStringResource(activity, R.string.btn_ok), (dialog, which)->onClearConfirmed(activity, dialog, which))
          .setNegativeButton(AppUtils.getStringResource(activity, R.string.btn_cancel), null);
      ThemeUtils.styleDialog(builder);
    } catch (Exception ignored) { }
  }

  // 削除の確認
  private void confirmDelete(AppCompatActivity activity) {
    try {
      String msg = AppUtils.getStringResource(activity, R.string.dlg_bookmark_del);
      AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
      builder.setMessage(msg)
          .setPositiveButton(AppUtils.getStringResource(activity, R.string.btn_ok), (dialog, which)->onDeleteConfirmed(activity, dialog, which))
          .setNegativeButton(AppUtils.getStringResource(activity, R.string.btn_cancel), null);
      ThemeUtils.styleDialog(builder);
    } catch(Exception ignored) { }
  }


  // ブックマークを全削除
  private void onClearConfirmed(AppCompatActivity activity, DialogInterface dialog, int which) {
    try {
      AppSettings.clearBookmarks(activity, true);
      AppUtils.showToastRes(activity, R.string.msg_bookmark_clear);
      refreshList(activity);
    } catch(Exception ignored) { }
  }

  // ブックマークを削除
  private void onDeleteConfirmed(AppCompatActivity activity, DialogInterface dialog, int which) {
    try {
      // The toast appears only when removal reports success, but the list is reloaded either way.
      if(AppSettings.removeBookmark(activity, selectedPath, true)) {
        AppUtils.showToastRes(activity, R.string.msg_bookmark_del);
      }
      refreshList(activity);
    } catch(Exception ignored) { }
  }

  // Expand
  private void onExpandClick(AppCompatActivity activity, View v) {
    try {
      // Flips the shared expanded flag, pushes it to the adapter, then rotates the icon to match.
      this.expanded = !this.expanded;
      this.adapter.setExpandedAsync(this.expanded);
      updateExpandIcon(activity);
    } catch (Exception ignored) { }
  }

  // ブックマークのメモを修正
  private void editMemo(AppCompatActivity activity) {
    try {
      // Acts on the entry chosen by the last long-press. The stored note is decoded for editing
      // and re-encoded before saving.
      FileEntry fe = FileEntry.parse(selectedPath);
      if(fe == null) return;
      String memo = fe.getNote();
      memo = AppSettings.decodeMemo(memo);
      MemoDialog dialog = new MemoDialog(activity, memo, new MemoDialog.Callback() {
        @Override
        public void onSave(MemoDialog dialog, String memo2) {
          try {
            memo2 = AppSettings.encodeMemo(memo2);
            fe.setNote(memo2);
            // Writes the whole entry string back, and raises FileListItemBinder.needsRefresh only
            // for the reload. The finally block clears the flag even if saving throws.
            AppSettings.updateBookmark(activity, fe.toString(), true);
            FileListItemBinder.needsRefresh = true;
            refreshList(activity);
          } catch (Exception ignored) { }
          finally { FileListItemBinder.needsRefresh = false; }
        }

        @Override
        public void onCancel(MemoDialog dialog) {
        }

      });
      dialog.show();
    } catch (Exception ignored) { }
  }

  // Expand View Icon
  private void updateExpandIcon(AppCompatActivity activity) {
    try {
      if (this.adapter == null) return;
      ImageButton expandButton = view.findViewById(R.id.btnDialog_Expand);
      if(expandButton == null)
        return;
      // 0 degrees when collapsed and 180 when expanded, so one icon serves both states.
      int rot = 0;
      if(this.expanded) rot = 180;
      expandButton.setRotation(rot);
    } catch (Exception ignored) { }
  }

  // ブックマークの画面作成
  private boolean refreshList(AppCompatActivity activity) {
    // Returns true only if FileListItemBinder loaded the bookmark array into the adapter; any
    // exception yields false. Grouping is enabled and group headers are not kept before loading,
    // and the expanded state is reapplied only after a successful load.
    try {
      updateExpandIcon(activity);
      this.adapter.setGroupingEnabled(true);
      this.adapter.setKeepGroupHeader(false);
      String[] bookmarks = AppSettings.getRecentPaths();
      if(FileListItemBinder.openFilesFromArray(activity, this.adapter, bookmarks)) {
        adapter.setExpandedAsync(this.expanded);
        return true;
      }
    } catch (Exception ignored) { }
    return false;
  }

}
