/*
 * Builds the shared file-list dialog. An ExpandableListHelper over the lvFile list draws group and
 * child rows through FileListItemBinder and turns clicks into file selection. A click on any
 * child, or on a group with no children, reaches selectFile. selectFile ignores directories, may
 * rewrite the key into tabbed form, records selectedPath, and dismisses the dialog if the
 * FileSelectListener accepts the path. Long-clicks go to the optional FileItemListener, which
 * subclasses install after construction.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.ExpandableListHelper;

import com.alvario.easyview.R;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ThemeUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class FileListDialog extends BaseDialog {

  // ファイル選択のイベント
  public interface FileSelectListener {
    boolean onFileSelected(FileListDialog dialog, String path);
    void onDialogCancelled(FileListDialog dialog);
  }

  // ファイル選択のイベント データのロングクリックなど
  public interface FileItemListener {
    boolean onItemClick(ExpandableListHelper adapter, View v, String key, int position, long id);
    boolean onItemLongClick(ExpandableListHelper adapter, View v, String key, int position, long id);
  }

  protected FileSelectListener fileListener = null;
  protected FileItemListener itemListener = null;
  protected ExpandableListHelper adapter = null;
  /**
   * Key of the last chosen entry. It is reset to empty before each selection attempt and stays
   * empty when no file is picked.
   */
  protected String selectedPath = "";
  /**
   * Both flags are set by the constructor and read later by subclasses such as BookmarkDialog.
   */
  protected boolean expanded = false;
  protected boolean multiSelect = false;

  @SuppressLint("InflateParams")
  public FileListDialog(final AppCompatActivity activity, final int selectedGroup, int titleId, DialogStyle style, final boolean multiSelect, boolean expanded, FileSelectListener listener) {
    super(activity, R.layout.dialog_base_list, R.id.layoutBannerMain, style, false);
    this.fileListener = listener;
    this.multiSelect = multiSelect;
    this.expanded = expanded;
    AppUtils.setTextResource((TextView)view.findViewById(R.id.txtDialog_Title), titleId);
    ExpandableListView lvView = view.findViewById(R.id.lvFile);

    // TextViewBaseの画面作成
    this.adapter = new ExpandableListHelper(view.getContext(), lvView, multiSelect, R.layout.lv_file_list_small, R.layout.lv_file_list_small);
    // The dialog's theme name serves both as the adapter's sort key and as the palette chosen for
    // its selection model.
    this.adapter.setSortKey(this.themeName);
    ThemeUtils.applyPaletteByName((Activity)view.getContext(), this.adapter.selectionModel, this.themeName, false);
    this.adapter.setSelectedGroup(selectedGroup);

    this.adapter.setListener(new ExpandableListHelper.ExpandListener() {

      @Override
      public boolean onViewLongClick(ExpandableListHelper adapter, View v, String item) {
        return false;
      }

      @Override
      public void onFilterChanged(ExpandableListHelper adapter, String searchWord, boolean hasMatch, List<String> list, HashMap<String, List<String>> children) {
        // When the filter callback supplies both lists, the search word is added as a child whose
        // data equals its key.
        if(list != null && children != null) {
          try {
            adapter.addChild(searchWord, searchWord);  // data=key
          } catch(Exception ignored) { }
        }
      }

      // グループの画面作成
      @Override
      public void onGroupView(ExpandableListHelper adapter, String data2, int groupPosition, boolean isExpanded, View cellView, ViewGroup root) {
        if(cellView == null) return;
        try {
          // data,desc
          FileEntry itd = FileEntry.parse(data2);
          if(itd == null) return;
          ImageView ctrlZTree = (ImageView)cellView.findViewById(R.id.imgTree);
          // With grouping on, the tree icon shows minus when the group is expanded, plus when it
          // is collapsed, and no image when it has no children. With grouping off, the icon is
          // removed from the layout.
          if(adapter.isGroupingEnabled()) {
            int childCount = adapter.getChildCount(groupPosition);
            if(childCount == 0)
              ctrlZTree.setImageResource(0);
            else if(isExpanded)
              ctrlZTree.setImageResource(R.drawable.ic_btn_menu_minus);
            else
              ctrlZTree.setImageResource(R.drawable.ic_btn_menu_plus);
            AppUtils.showView(ctrlZTree);
          } else {
            AppUtils.hideViewGone(ctrlZTree);
          }
          // Group rows never show the vertical connector line.
          AppUtils.hideViewGone(cellView.findViewById(R.id.txtLineVert));
          // グループ情報
          FileListItemBinder.bindView(true, adapter, cellView, groupPosition, -1, true, itd, "");
        } catch(Exception ignored) { }

      }

      // 子の画面作成
      @Override
      public void onChildView(ExpandableListHelper adapter, String data2, int groupPosition, int childPosition, boolean isLastChild, View cellView, ViewGroup parent) {
        if(cellView == null) return;
        try {
          // Under grouping, children hide the tree icon and show the connector line; without
          // grouping, both are removed from the layout.
          if(adapter.isGroupingEnabled()) {
            AppUtils.toggleVisibility(cellView.findViewById(R.id.imgTree),false);
            AppUtils.showView(cellView.findViewById(R.id.txtLineVert));
          } else {
            AppUtils.hideViewGone(cellView.findViewById(R.id.imgTree));
            AppUtils.hideViewGone(cellView.findViewById(R.id.txtLineVert));
          }

          // data,desc
          FileEntry fileInfo = FileEntry.parse(data2);
          if(fileInfo == null) return;
          // ファイル名等
          FileListItemBinder.bindView(true, adapter, cellView, groupPosition, childPosition, false, fileInfo, "");
        } catch(Exception ignored) { }
      }

      // クリック時のファイル選択処理
      @Override
      public boolean onChildClick(ExpandableListHelper adapter, View v, String data2, int position, int childPosition, long id) {
        try {
          selectedPath = "";
          return selectFile(adapter, data2);
        } catch(Exception e) {
          return false;
        }
      }

      // クリック時のファイル選択処理
      @Override
      public boolean onGroupClick(ExpandableListHelper adapter, View v, String data2, int position, long id) {
        try {
          // Groups with children are not selected; returning false leaves the click to the list's
          // own handling.
          if(adapter.hasChildren(position))
            return false;
          selectedPath = "";
          return selectFile(adapter, data2);
        } catch(Exception e) {
          return false;
        }
      }

      // 親部分のロングクリック
      @Override
      public boolean onItemLongClick(ExpandableListHelper adapter, View v, String data2, int position, long id) {
        if(adapter == null) return false;
        try {
          // Group long-clicks call the listener's onItemClick, not onItemLongClick. Without a
          // listener, the click is still reported as handled.
          if(itemListener != null) return itemListener.onItemClick(adapter, v, data2, position, id);
        } catch(Exception ignored) { }
        return true;
      }

      // 子部分のロングクリック
      @Override
      public boolean onChildLongClick(ExpandableListHelper adapter, View v, String data2, int groupPosition, int childPosition, long id) {
        if(adapter == null) return false;
        try {
          // The child position is turned into a flat position before it is passed on. Without a
          // listener, the long-click returns false.
          int realPosition = adapter.toFlatPosition(groupPosition, childPosition);
          if(itemListener != null) return itemListener.onItemLongClick(adapter, v, data2, realPosition, id);
        } catch(Exception ignored) { }
        return false;
      }
    });

    // ダイアログの作成
    this.alertDialog = getBuilder()
        .setOnCancelListener((dialog)->onDialogCancel(dialog))
        .create();
    this.alertDialog.setView(view);
    // Both header buttons start hidden. The close button is shown again below for full-screen
    // dialogs, and subclasses may show the expand button again.
    AppUtils.hideViewGone(view.findViewById(R.id.btnDialog_Expand));
    AppUtils.hideViewGone(view.findViewById(R.id.btnDialog_Close));

    // Close
    ImageButton btnClose = view.findViewById(R.id.btnDialog_Close);
    if(btnClose != null) {
      if(fullScreen)
        AppUtils.showView(btnClose);
      else
        AppUtils.hideViewGone(btnClose);
      // Closing through dismiss does not fire the cancel listener, so the FileSelectListener gets
      // no onDialogCancelled from this button.
      btnClose.setOnClickListener((v)->onCloseClick(v));
    }
  }

  // ファイルを選択(選択されたらtrueを返す)
  private boolean selectFile(ExpandableListHelper adapter, String data2) {
    try {
      selectedPath = "";
      // data,desc
      FileEntry itd = FileEntry.parse(data2);
      if(itd == null) return false;
      File f = new File(itd.getRootPart());
      // Directories are never selected: they return false and leave selectedPath empty.
      if(!f.isDirectory()) {
        // For groups 0 and 1, unless raw entries are enabled, the entry is reloaded from the key
        // and the key is replaced by its tab-joined parts, so the listener receives that form.
        if(adapter != null && (adapter.getSelectedGroup() == 0 || adapter.getSelectedGroup() == 1)) {
          if(!AppSettings.isRawEntry()) {
            itd.loadFrom(data2);
            data2 = itd.getTabbedParts();
          }
        }
        this.selectedPath = data2;
        if(fileListener != null) {
          // The dialog closes only when the listener accepts the path; a rejected path still stays
          // recorded in selectedPath.
          if(fileListener.onFileSelected(this, data2)) {
            this.alertDialog.dismiss();
            return true;
          }
        }
      }
    } catch(Exception ignored) { }
    return false;
  }

  // ダイアログのキャンセル通知
  private void onDialogCancel(DialogInterface dialog) {
    try {
      if (fileListener != null) fileListener.onDialogCancelled(this);
    } catch(Exception ignored) { }
  }

  // クローズボタンの通知
  private void onCloseClick(View v) {
    try {
      this.alertDialog.dismiss();
    } catch(Exception ignored) { }
  }

}
