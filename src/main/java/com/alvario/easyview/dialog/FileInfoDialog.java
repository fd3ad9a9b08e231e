/*
 * Shows a message box with a title, a message and, when the given path parses, the file's name and
 * folder. The constructor fills the views, wires the buttons and builds alertDialog. OK and a tap
 * on the dialog body both dismiss and report onConfirm with the original path. The Cancel button
 * and back-press cancellation report onCancel, and the listener may be null.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.StoragePaths;

public class FileInfoDialog extends BaseDialog
{
	/**
	 * onConfirm receives the path given to the constructor, not typed text.
	 */
	public interface InputDialogListener
	{
		void onCancel(FileInfoDialog dialog);
		void onConfirm(FileInfoDialog dialog, String inputText);
	}

	private static final DialogStyle style = DialogStyle.AUTO;
	private final InputDialogListener callback2;

	public FileInfoDialog(AppCompatActivity activity, String title, String message, String path, InputDialogListener callback)
	{
		super(activity, R.layout.dialog_common, R.id.layoutBannerMain, style, true, false);
		callback2 = callback;
		// A null or empty title becomes the app name, a space and the package versionName. If the
		// package lookup fails, the title stays as given.
		if (title == null || title.isEmpty()) {
			try {
				PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
				String versionName = packageInfo.versionName;
				title = AppUtils.getStringResource(activity, R.string.app_name) + " " + versionName;
			}
			catch (PackageManager.NameNotFoundException nameNotFoundError) {}
		}
		TextView titleMessagebox = view.findViewById(R.id.txtTitle);
		if (titleMessagebox != null) titleMessagebox.setText(title);
		TextView textMessagebox = view.findViewById(R.id.txtMsg);
		if (textMessagebox != null) textMessagebox.setText(message);
		FileEntry file = FileEntry.parse(path);
		View container = view.findViewById(R.id.layerDialog_FileInfo);
		TextView textName = view.findViewById(R.id.txtFileName);
		TextView textPath = view.findViewById(R.id.txtFilePath);
		// The file section is shown only when the path parses and all three views exist. Otherwise
		// it is hidden.
		if (file != null && container != null && textName != null && textPath != null) {
			AppUtils.showView(container);
			// The name comes from the storage-relative path passed through toUpperName and
			// getNormalizedFileName. The folder line is the parent directory in cache-path form.
			String fileName = AppUtils.getNormalizedFileName(StoragePaths.toUpperName(StoragePaths.getRelativePath(activity, file.getRootPart())));
			textName.setText(fileName);
			textPath.setText(StoragePaths.toCachePath(activity, AppUtils.getParentDirectory(file.getRootPart())));
		} else {
			AppUtils.hideViewGone(container);
		}
		// Tapping the dialog body confirms, the same as OK.
		view.setOnClickListener((v)-> onConfirmWithPath(path, v));
		View btnCancel = view.findViewById(R.id.btnCancel);
		if (btnCancel != null) {
			btnCancel.setOnClickListener((v)-> onCancelClick(v));
		}
		View btnOk = view.findViewById(R.id.btnOk);
		if (btnOk != null) {
			btnOk.setOnClickListener((v)-> onOkClick(path, v));
		}

		alertDialog = getBuilder()
				.setOnCancelListener((v)-> onCancelled(v))
				.create();
		alertDialog.setView(view);
	}

	private void onCancelled(DialogInterface dialog) {
		try {
			if (callback2 != null) callback2.onCancel(this);
		} catch (Exception e) { }
	}
	
	private void onConfirmWithPath(String path, View v) {
		// Dismissed before the callback runs, so a listener that opens another dialog does so
		// after this one has closed.
		getDialog().dismiss();
		try {
			if (callback2 != null) callback2.onConfirm(this, path);
		} catch (Exception e) { }
	}
	private void onCancelClick(View v) {
		getDialog().dismiss();
		try {
			if (callback2 != null) callback2.onCancel(this);
		} catch (Exception e) { }
	}
	private void onOkClick(String path, View v) {
		getDialog().dismiss();
		try {
			if (callback2 != null) callback2.onConfirm(this, path);
		} catch (Exception e) { }
	}
}
