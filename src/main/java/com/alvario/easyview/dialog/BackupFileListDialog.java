/*
 * Lists the configuration backup files in a full-width file list and lets the user delete or
 * rename each one through a popup menu. The constructor installs an item listener and a show
 * callback, then fills the list through loadBackupFiles. A tap or long press on a file stores its
 * path in selectedPath and opens the menu, and deleteSelectedFile later reads that stored path.
 * Renaming hands off to FileRenameDialog and then reloads the whole list from disk. Deletion
 * removes only the one row.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.ExpandableListHelper;
import app.catalog.FileEntry;
import app.catalog.FileSearcher;

import com.alvario.easyview.R;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BackupFileListDialog extends FileListDialog
{
	private static final DialogStyle style = DialogStyle.DARK_FULL; // full width, as the other file lists
	private final Handler handler = null;

	@SuppressLint("InflateParams")
	public BackupFileListDialog(AppCompatActivity activity, FileSelectListener callback)
	{
		super(activity, 999, R.string.option_view_cfg_backup, style, false, false, callback);
		// Ids 7 and 12 are the delete and rename entries added in onItemLongClick. Any other id
		// does nothing, and the click still counts as handled.
		itemListener = new FileItemListener()
		{
			private boolean onMenuItemClick(AppCompatActivity activity, ExpandableListHelper helper, int position, FileEntry item, View view, MenuItem i)
			{
				try {
					int itemId = i.getItemId();
					if (itemId == 7)
					{
						if (deleteSelectedFile(activity))
						{
							// Drops just this row instead of reloading from disk. This happens
							// only when the file was really deleted.
							helper.removeGroup(position);
							helper.postRefresh();
						}
					}
					else if (itemId == 12)
					{
						// Passing false as the file flag makes the rename dialog split the
						// extension off. The user then edits only the base name, and the extension
						// is added back on confirm.
						FileRenameDialog renameDialog = new FileRenameDialog(activity, item.getRootPart(), false, new FileRenameDialog.RenameListener()
						{
							@Override
							public void onRename(FileRenameDialog dialog, String oldPath, String newPath)
							{
								try {
									if (!AppUtils.moveFile(view.getContext(), oldPath, newPath))
										AppUtils.showToastRes(activity, R.string.msg_file_rename_error);
									// Reloads after every rename attempt, whether or not the move
									// worked, so the list matches the disk.
									loadBackupFiles(activity);
								}
								catch (Exception ignore) { }
							}

							@Override
							public void onCancel(FileRenameDialog dialog)
							{
							}
						});
						renameDialog.show();
					}
				} catch (Exception e) { }
				return true;
			}

			@Override
			public boolean onItemClick(ExpandableListHelper helper, View view, String path, int position, long itemId)
			{
				// A plain tap behaves like a long press and opens the same menu.
				return onItemLongClick(helper, view, path, position, itemId);
			}

			@Override
			public boolean onItemLongClick(ExpandableListHelper helper, View view, String path, int position, long itemId)
			{
				try
				{
					// Cleared first so that a parse failure or a directory selection leaves no
					// stale path for a later delete.
					selectedPath = "";
					if (helper == null) return false;
					FileEntry file = FileEntry.parse(path);
					if (file == null) return false;
					// Directories get no menu. Only entries whose root part is not a directory can
					// be deleted or renamed.
					boolean isFile = !new File(file.getRootPart()).isDirectory();
					String tabPath = file.getTabbedParts();
					if (isFile)
					{
						selectedPath = path;
						// Falls back to the tabbed form when the raw path is null or empty.
						if (path == null || path.isEmpty()) selectedPath = tabPath;
						PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
						Menu menu = popupMenu.getMenu();
						menu.add(1, 7, 0, R.string.file_del);
						menu.add(1, 12, 0, R.string.file_rename);
						popupMenu.setOnMenuItemClickListener((i)-> onMenuItemClick(activity, helper, position, file, view, i));
						popupMenu.show();
					}
				} catch (Exception e) { }
				return true;
			}
		};

		this.callback = new DialogCallback()
		{
			@Override
			public void onShow(BaseDialog dialog)
			{
				Window window = alertDialog.getWindow();
				if (window != null)
				{
					Rect visibleRect = new Rect();
					window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);
					// Keeps the list at least half the visible window height; for example, a
					// 1600-pixel visible frame gives a minimum of 800.
					int minHeight = (int) (visibleRect.height() * 0.5f);
					view.setMinimumHeight(minHeight);
				}
			}

			@Override
			public void onDismiss(BaseDialog dialog) { }
		};
		loadBackupFiles(activity);
	}


	private boolean deleteSelectedFile(AppCompatActivity activity)
	{
		try {
			// Returns false without deleting when nothing is selected, the path does not parse,
			// the file is missing, the delete fails or anything throws. Only a failed delete shows
			// the error toast.
			if (selectedPath.isEmpty()) return false;
			FileEntry selectedFile = FileEntry.parse(selectedPath);
			if (selectedFile != null)
			{
				File fileObj = new File(selectedFile.getRootPart());
				if (!fileObj.exists()) return false;
				if (fileObj.delete())
				{
					AppUtils.showToastRes(activity, R.string.msg_file_del);
					return true;
				}
				else
				{
					AppUtils.showToastRes(activity, R.string.msg_file_del_error);
				}
			}
		} catch (Exception ignore) { }
		return false;
	}
	private boolean loadBackupFiles(AppCompatActivity activity)
	{
		try {
			// Shows the backups as a flat list with no group headers.
			adapter.setGroupingEnabled(false);
			adapter.setKeepGroupHeader(false);
			List<File> configFiles = AppSettings.getConfigBackupFiles(activity);
			if (configFiles != null && configFiles.size() > 0) {
				List<String> results = new ArrayList<>();
				for (File item : configFiles) {
					FileEntry detail = FileEntry.parse(item.getAbsolutePath());
					if (detail == null) continue;
					// Both timestamps come from lastModified, and offset and size both come from
					// length, because these are the only file facts read here.
					detail.setCreatedTime(item.lastModified());
					detail.setModifiedTime(item.lastModified());
					detail.setOffset(item.length());
					detail.setFileSize(item.length());
					results.add(detail.toString());
				}
				// Sorted by modification date before display. The method returns false when there
				// are no backup files or anything throws.
				AppUtils.sortPaths(results, false, FileSearcher.SortOrder.MODIFY_DATE, true, true);
				FileListItemBinder.clearSelection(activity, adapter, false);
				return FileListItemBinder.openFiles(activity, adapter, results);
			}
		} catch (Exception ignore) { }
		return false;
	}
}
