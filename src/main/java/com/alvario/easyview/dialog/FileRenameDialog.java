/*
 * Asks for a new name for a file or folder and reports the old and new full paths to a
 * RenameListener; it renames nothing itself. The four-argument constructor parses the path into
 * filePath, baseName and extension, prefills the edit box and builds alertDialog. onShow then
 * focuses the box and forces the keyboard open, and onDismiss hides it again. On OK,
 * onRenameConfirm rebuilds both paths from the parent folder, the names and the extension. An
 * empty or unchanged name is reported as onCancel instead.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;

import com.alvario.easyview.R;

public class FileRenameDialog extends BaseDialog
{
	public interface RenameListener
	{
		void onRename(FileRenameDialog dialog, String oldPath, String newPath);
		void onCancel(FileRenameDialog dialog);
	}
	private static final DialogStyle style = DialogStyle.DARK;
	public String filePath = "";
	public String baseName = "";
	public String extension = "";
	/**
	 * When false, the constructor splits the extension off baseName. Only the stem is edited, and
	 * the extension is added back on confirm.
	 */
	public boolean keepExtension = true;
	private EditText editText = null;
	private final RenameListener callback5;

	@SuppressLint("InflateParams")
	public FileRenameDialog(AppCompatActivity activity, String path, RenameListener callback)
	{
		// Keeps the extension inside the editable name.
		this(activity, path, true, callback);
	}

	private void onCancelled(DialogInterface dialog)
	{
		try {
			if (callback5 != null) callback5.onCancel(this);
		} catch (Exception e) { }
	}

	private void onRenameConfirm(String path, DialogInterface dialog, int which)
	{
		try {
			if (callback5 != null)
			{
				String  parentPath = AppUtils.addTrailingSlash( AppUtils.getParentDirectory(filePath) );
				String oldFileName = baseName;
				String newFileName = getNewName();
				// The comparison ignores case, so changing "Report" to "report" counts as no
				// change and cancels.
				if (newFileName == null || newFileName.isEmpty() || newFileName.equalsIgnoreCase(baseName)) {
					callback5.onCancel(this);
					return;
				}
				// Example: filePath /x/a.txt with keepExtension false gives baseName a and
				// extension .txt. Typing b then yields oldPath /x/a.txt and newPath /x/b.txt. With
				// keepExtension true, extension stays empty, so the typed text must include any
				// extension.
				String oldPath = parentPath + oldFileName + extension;
				String newPath = parentPath + newFileName + extension;
				callback5.onRename(this, oldPath, newPath);
			}
		} catch (Exception e) { }
	}

	private void onRenameCancel(DialogInterface dialog, int which)
	{
		try {
			if (callback5 != null) callback5.onCancel(this);
		} catch (Exception e) { }
	}

	public String getNewName()
	{
		try {
			EditText inputFileNameView = view.findViewById(R.id.edFileRenameNew);
			if (inputFileNameView != null) {
				String newFileName = inputFileNameView.getText().toString().trim();
				return newFileName;
			}
		}
		catch (Exception ignore) { }
		// Falls back to the current base name when the edit box is missing or reading it throws.
		return baseName;
	}

	public FileRenameDialog(AppCompatActivity activity, String path, boolean isFile, RenameListener callback)
	{
		super(activity, R.layout.dialog_file_rename, 0, style, false);
		callback5 = callback;
		// keepExtension takes the isFile argument directly.
		keepExtension = isFile;
		FileEntry flatFile = FileEntry.parse(path);
		if (flatFile != null) {
			filePath = flatFile.getRootPart();
			baseName = AppUtils.getFileName(filePath);
			if (!keepExtension) {
				// Only the last dot counts, so a.tar.gz splits into a.tar and .gz. A name with no
				// dot keeps an empty extension.
				int extPos = baseName.lastIndexOf('.');
				if (extPos >= 0) {
					extension = baseName.substring(extPos);
					baseName = baseName.substring(0, extPos);
				}
			}
		}
		editText = view.findViewById(R.id.edFileRenameNew);
		if (editText != null) {
			editText.setText(baseName);
			try { editText.requestFocus(); }
			catch (Exception ignore) { }
		}

		alertDialog = getBuilder()
				.setPositiveButton(android.R.string.ok, (i, x)-> onRenameConfirm(path, i, x))
				.setNegativeButton(android.R.string.cancel, (i, x)-> onRenameCancel(i, x))
				.setOnCancelListener((v)-> onCancelled(v))
				.create();
		alertDialog.setView(view);
		this.callback = new DialogCallback()
		{
			@Override
			public void onShow(BaseDialog dialog)
			{
				try {
					if (editText != null) {
						view.setFocusable(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							dialog.getDialog().getWindow().setLocalFocus(true, true);
						}
						editText.setSelectAllOnFocus(true);
						// Places the cursor before the last dot still left in baseName, for
						// example before .txt when the extension was kept.
						int extPos = baseName.lastIndexOf(".");
						if (extPos >= 0) {
							editText.setSelection(extPos);
						}
						editText.requestFocus();
						InputMethodManager inputManager = (InputMethodManager)
								editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (inputManager != null) {
							// Hiding and then toggling with SHOW_FORCED makes the keyboard appear
							// even when focus alone would not show it.
							inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
							inputManager.toggleSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
						}
					}
				} catch (Exception e) { }
			}

			@Override
			public void onDismiss(BaseDialog dialog)
			{
				try {
					AppUtils.hideKeyboardForView(editText);
				}
				catch (Exception ignore) { }
			}
		};
	}
}
