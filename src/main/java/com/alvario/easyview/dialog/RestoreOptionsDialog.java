/*
 * Lets the user choose which groups of settings to restore from a configuration backup, with one
 * checkbox per group. The constructor binds a fresh ViewerOptions built with true, so the boxes
 * start from that object rather than from stored settings. Each checkbox click writes one boolean
 * field of config at once. The positive button passes config to RestoreCallback.onRestore, and the
 * negative button and cancellation report onCancel. The Device and DevicePass boxes are linked:
 * clearing Device also clears DevicePass and its fullScreen field.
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

public class RestoreOptionsDialog extends BaseDialog
{
	public interface RestoreCallback
	{
		void onCancel(RestoreOptionsDialog dialog);
		/**
		 * This dialog does not read the boolean that onRestore returns.
		 */
		boolean onRestore(RestoreOptionsDialog dialog, ViewerOptions config);
	}
	private static final DialogStyle style = DialogStyle.DARK;
	private final RestoreCallback callback4;
	/**
	 * Set in bindConfig and written by every toggle handler, so it must be bound before any click
	 * arrives.
	 */
	private ViewerOptions config = null;

	@SuppressLint("InflateParams")
	public RestoreOptionsDialog(AppCompatActivity activity, RestoreCallback callback)
	{
		super(activity, R.layout.dialog_option_config_restore, R.id.layoutBannerMain, style, false);
		callback4 = callback;
		bindConfig(activity, new ViewerOptions(true), callback);
	}

	private void onCancelled(DialogInterface dialog) {
		try {
			if (callback4 != null) callback4.onCancel(this);
		} catch (Exception e) { }
	}

	/**
	 * Only dismisses. No restore or cancel callback is sent on this path.
	 */
	private void onCloseClick(View v) {
		try {
			alertDialog.dismiss();
		} catch (Exception e) { }
	}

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
	/**
	 * Unchecking Device forces DevicePass off; for example, loopPages true with fullScreen true
	 * becomes both false. Checking Device again leaves DevicePass unchecked until the user ticks
	 * it.
	 */
	private void onDeviceToggle(CheckBox chkDev, CheckBox chkDevPass, View v)
	{
		boolean isChecked = chkDev.isChecked();
		config.loopPages = isChecked;
		// When the layout has no DevicePass box, only loopPages changes.
		if (!isChecked && chkDevPass != null) {
			chkDevPass.setChecked(false);
			config.fullScreen = false;
		}
	}
	private void onDevicePassToggle(CheckBox chk, View v)
	{
		boolean isChecked = chk.isChecked();
		config.fullScreen = isChecked;
	}

	private void onPositiveClick(DialogInterface dialog, int which) {
		try {
			if (callback4 != null) callback4.onRestore(this, config);
		} catch (Exception e) { }
	}
	private void onNegativeClick(DialogInterface dialog, int which) {
		try {
			if (callback4 != null) callback4.onCancel(this);
		} catch (Exception e) { }
	}

	public void bindConfig(AppCompatActivity activity, ViewerOptions options, RestoreCallback callback)
	{
		config = options;
		CheckBox chkConfigBackup_App = view.findViewById(R.id.chkConfigBackup_App);
		if (chkConfigBackup_App != null) {
			chkConfigBackup_App.setChecked(config.autoRotate);
			chkConfigBackup_App.setOnClickListener((v)-> onAppToggle(chkConfigBackup_App, v));
		}
		CheckBox chkConfigBackup_TextView = view.findViewById(R.id.chkConfigBackup_TextView);
		// Hidden boxes are still seeded and wired, so their fields keep the starting value.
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
		// DevicePass is looked up before Device so that the Device listener can capture it for the
		// linked clear.
		CheckBox chkConfigBackup_DevicePass = view.findViewById(R.id.chkConfigBackup_DevicePass);
		if (chkConfigBackup_DevicePass != null) {
			chkConfigBackup_DevicePass.setChecked(config.fullScreen);
			chkConfigBackup_DevicePass.setOnClickListener((v)-> onDevicePassToggle(chkConfigBackup_DevicePass, v));
		}
		CheckBox chkConfigBackup_Device = view.findViewById(R.id.chkConfigBackup_Device);
		if (chkConfigBackup_Device != null) {
			chkConfigBackup_Device.setChecked(config.loopPages);
			chkConfigBackup_Device.setOnClickListener((v)-> onDeviceToggle(chkConfigBackup_Device, chkConfigBackup_DevicePass, v));
		}

		// Built after every checkbox is bound. A second bindConfig call replaces config and builds
		// a new alertDialog.
		alertDialog = getBuilder()
				.setPositiveButton(R.string.cfg_restore, (i, x)-> onPositiveClick(i, x))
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
