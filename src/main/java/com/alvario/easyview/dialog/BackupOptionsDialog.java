/*
 * Lets the user choose which groups of settings go into a configuration backup, with one checkbox
 * per group. The constructor copies the stored backup options into a new ViewerOptions and passes
 * it to bindConfig. bindConfig seeds each checkbox from config and wires it to a toggle method.
 * Each toggle writes one boolean field of config at once. The positive button hands config to
 * BackupCallback.onSave, while the negative button and back-press cancellation report onCancel.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ViewerOptions;

public class BackupOptionsDialog extends BaseDialog
{
	/**
	 * onSave receives the edited options. This dialog ignores its boolean result.
	 */
	public interface BackupCallback
	{
		boolean onSave(BackupOptionsDialog dialog, ViewerOptions config);
		void onCancel(BackupOptionsDialog dialog);
	}
	private static final DialogStyle style = DialogStyle.DARK;
	/**
	 * Receives all results. Every call checks it for null, so the dialog works without a listener.
	 */
	private final BackupCallback callback3;
	/**
	 * Set by bindConfig. The toggle handlers write into it, so it must be bound before any
	 * checkbox click arrives.
	 */
	private ViewerOptions config = null;

	@SuppressLint("InflateParams")
	public BackupOptionsDialog(AppCompatActivity activity, BackupCallback callback)
	{
		super(activity, R.layout.dialog_option_config_backup, R.id.layoutBannerMain, style, false);
		callback3 = callback;
		ViewerOptions options = new ViewerOptions();
		options.copyFrom(AppSettings.getConfigBackupOptions());
		bindConfig(activity, options, callback);
	}

	private void onCancelled(DialogInterface dialog) {
		try {
			if (callback3 != null) callback3.onCancel(this);
		} catch (Exception e) { }
	}

	/**
	 * The close button only dismisses. Neither onSave nor onCancel is sent on this path.
	 */
	private void onCloseClick(View v) {
		try {
			alertDialog.dismiss();
		} catch (Exception e) { }
	}

	/**
	 * Each toggle copies its checkbox state straight into one config field. The App box maps to
	 * autoRotate, and the other boxes follow the pairings set in bindConfig.
	 */
	private void onAppToggle(CheckBox chk, View v) {
		boolean isChecked = chk.isChecked();
		config.autoRotate = isChecked;
	}
	private void onTextViewToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.showStatus = isChecked;
	}
	private void onImageViewToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.showToolbar = isChecked;
	}
	private void onHistoryToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.showPageNumber = isChecked;
	}
	private void onFavorToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.showScrollBar = isChecked;
	}
	private void onBookmarkToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.showNavigation = isChecked;
	}
	private void onDeviceToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.loopPages = isChecked;
	}
	private void onDevicePassToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.fullScreen = isChecked;
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		try {
			if (callback3 != null) callback3.onSave(this, config);
		} catch (Exception e) { }
	}
	private void onNegativeClick(DialogInterface dialog, int which) {
		try {
			if (callback3 != null) callback3.onCancel(this);
		} catch (Exception e) { }
	}

	/**
	 * Each call replaces config and builds a new alertDialog with fresh buttons. Results still go
	 * to callback3, which the constructor set.
	 */
	public void bindConfig(AppCompatActivity activity, ViewerOptions options, BackupCallback callback)
	{
		config = options;
		CheckBox chkConfigBackup_App = view.findViewById(R.id.chkConfigBackup_App);
		if (chkConfigBackup_App != null) {
			chkConfigBackup_App.setChecked(config.autoRotate);
			chkConfigBackup_App.setOnClickListener((v)-> onAppToggle(chkConfigBackup_App, v));
		}
		CheckBox chkConfigBackup_TextView = view.findViewById(R.id.chkConfigBackup_TextView);
		// The text and image viewer boxes are hidden when those viewers are disabled. They are
		// still seeded and wired, so their fields keep the value read from the options.
		if (!AppSettings.isTextViewerEnabled()) AppUtils.hideViewGone(chkConfigBackup_TextView);
		if (chkConfigBackup_TextView != null) {
			chkConfigBackup_TextView.setChecked(config.showStatus);
			chkConfigBackup_TextView.setOnClickListener((v)-> onTextViewToggle(chkConfigBackup_TextView, v));
		}
		CheckBox chkConfigBackup_ImageView = view.findViewById(R.id.chkConfigBackup_ImageView);
		if (!AppSettings.isImageViewerEnabled()) AppUtils.hideViewGone(chkConfigBackup_ImageView);
		if (chkConfigBackup_ImageView != null) {
			chkConfigBackup_ImageView.setChecked(config.showToolbar);
			chkConfigBackup_ImageView.setOnClickListener((v)-> onImageViewToggle(chkConfigBackup_ImageView, v));
		}
		CheckBox chkConfigBackup_History = view.findViewById(R.id.chkConfigBackup_History);
		if (chkConfigBackup_History != null) {
			chkConfigBackup_History.setChecked(config.showPageNumber);
			chkConfigBackup_History.setOnClickListener((v)-> onHistoryToggle(chkConfigBackup_History, v));
		}
		CheckBox chkConfigBackup_Favor = view.findViewById(R.id.chkConfigBackup_Favor);
		if (chkConfigBackup_Favor != null) {
			chkConfigBackup_Favor.setChecked(config.showScrollBar);
			chkConfigBackup_Favor.setOnClickListener((v)-> onFavorToggle(chkConfigBackup_Favor, v));
		}
		CheckBox chkConfigBackup_Bookmark = view.findViewById(R.id.chkConfigBackup_Bookmark);
		if (chkConfigBackup_Bookmark != null) {
			chkConfigBackup_Bookmark.setChecked(config.showNavigation);
			chkConfigBackup_Bookmark.setOnClickListener((v)-> onBookmarkToggle(chkConfigBackup_Bookmark, v));
		}
		CheckBox chkConfigBackup_Device = view.findViewById(R.id.chkConfigBackup_Device);
		if (chkConfigBackup_Device != null) {
			chkConfigBackup_Device.setChecked(config.loopPages);
			chkConfigBackup_Device.setOnClickListener((v)-> onDeviceToggle(chkConfigBackup_Device, v));
		}
		CheckBox chkConfigBackup_DevicePass = view.findViewById(R.id.chkConfigBackup_DevicePass);
		if (chkConfigBackup_DevicePass != null) {
			chkConfigBackup_DevicePass.setChecked(config.fullScreen);
			chkConfigBackup_DevicePass.setOnClickListener((v)-> onDevicePassToggle(chkConfigBackup_DevicePass, v));
		}

		// Built after all checkboxes are bound. The positive button carries the backup label and
		// passes config to onSave.
		alertDialog = getBuilder()
				.setPositiveButton(R.string.cfg_backup, (i, x)-> onPositiveClick(i, x))
				.setNegativeButton(R.string.btn_cancel, (i, x)-> onNegativeClick(i, x))
				.setOnCancelListener((v)-> onCancelled(v))
				.create();
		alertDialog.setView(view);
		// The close button uses the folder-list close id from the layout.
		ImageButton btnClose = view.findViewById(R.id.btnFolderListClose);
		if (btnClose != null) {
			btnClose.setOnClickListener((v)-> onCloseClick(v));
		}
	}
}
