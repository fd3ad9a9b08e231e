/*
 * Lets the user toggle the title-bar options. The constructor loads each current value from
 * AppSettings into a field and its switch or checkbox, and each click copies the control's state
 * back into its field. Nothing is saved here: OK hands all seven flags to the OptionListener,
 * while Cancel and dialog cancel both report onCancelled.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;

public class TitleBarOptionDialog extends BaseDialog {

  public interface OptionListener {
    void onConfirmed(TitleBarOptionDialog dialog, boolean showTitleBar, boolean showBatt, boolean showTime, boolean showTimeUsed, boolean showFileName, boolean showOverlay, boolean showBottom);
    void onCancelled(TitleBarOptionDialog dialog);
  }

  private final OptionListener listener;
  private static final DialogStyle theme2 = DialogStyle.DARK;

  /**
   * These defaults are overwritten from AppSettings in the constructor, so they matter only before
   * it runs.
   */
  private boolean showTitleBar = true;
  private boolean showBattery  = true;
  private boolean showTime     = true;
  private boolean showFileName = true;
  private boolean showTimeUsed = false;
  private boolean showOverlay  = false;
  private boolean showBottom   = false;

  @SuppressLint("InflateParams")
  public TitleBarOptionDialog(AppCompatActivity activity, OptionListener listener) {
    super(activity, R.layout.dialog_option_app_title, 0, theme2, false);
    this.listener = listener;
    showTitleBar = AppSettings.isTitleBarShown();
    // Each control is wired only if it exists in the layout; a missing control leaves its flag at
    // the AppSettings value.
    SwitchCompat sw = view.findViewById(R.id.chkTitleBar_Show);
    if(sw != null) {
      sw.setChecked(showTitleBar);
      sw.setOnClickListener((v)->onTitleBarChecked((SwitchCompat)sw, v));
    }
    showBattery = AppSettings.isTitleBarBattery();
    CheckBox chkBattery = view.findViewById(R.id.chkTitleBar_Battery);
    if(chkBattery != null) {
      chkBattery.setChecked(showBattery);
      chkBattery.setOnClickListener((v)->onBatteryChecked((CheckBox)chkBattery, v));
    }
    showTime = AppSettings.isTitleBarTime();
    CheckBox chkTime2 = view.findViewById(R.id.chkTitleBar_Time);
    if(chkTime2 != null) {
      chkTime2.setChecked(showTime);
      chkTime2.setOnClickListener((v)->onTimeChecked(chkTime2, v));
    }
    showFileName = AppSettings.isTitleBarFileName();
    CheckBox chkFileName = view.findViewById(R.id.chkTitleBar_FileName);
    if(chkFileName != null) {
      chkFileName.setChecked(showFileName);
      chkFileName.setOnClickListener((v)->onFileNameChecked(chkFileName, v));
    }
    showTimeUsed = AppSettings.isTitleBarTimeUsed();
    CheckBox chkTimeUsed = view.findViewById(R.id.chkTitleBar_TimeUsed);
    if(chkTimeUsed != null) {
      chkTimeUsed.setChecked(showTimeUsed);
      chkTimeUsed.setOnClickListener((v)->onTimeUsedChecked(chkTimeUsed, v));
    }

    showOverlay = AppSettings.isTitleBarOverlay();
    CheckBox chkOverlay = view.findViewById(R.id.chkTitleBar_Overlay);
    if(chkOverlay != null) {
      chkOverlay.setChecked(showOverlay);
      chkOverlay.setOnClickListener((v) -> onOverlayChecked(chkOverlay, v));
    }
    showBottom = AppSettings.isTitleBarBottom();
    CheckBox chkBottom = view.findViewById(R.id.chkTitleBar_Bottom);
    if(chkBottom != null) {
      chkBottom.setChecked(showBottom);
      chkBottom.setOnClickListener((v) -> onBottomChecked(chkBottom, v));
    }
    alertDialog = getBuilder()
        .setPositiveButton(android.R.string.ok, (dialog, which)->onPositiveClick(dialog, which))
        .setNegativeButton(android.R.string.cancel, (dialog, which)->onNegativeClick(dialog, which))
        .setOnCancelListener((dialog)->onDismissCancel(dialog))
        .create();
    this.alertDialog.setView(view);
  }

  // □ ファイル名
  private void onFileNameChecked(CheckBox ctrl, View v) {
    // The handlers read isChecked after the click, so each field mirrors its control's final
    // state.
    showFileName = ctrl.isChecked();
  }

  // □ 使用時間
  private void onTimeUsedChecked(CheckBox ctrl, View v) {
    showTimeUsed = ctrl.isChecked();
  }

  // Overlay
  private void onOverlayChecked(CheckBox ctrl, View v) {
    showOverlay = ctrl.isChecked();
  }

  // □ Bottom
  private void onBottomChecked(CheckBox ctrl, View v) {
    showBottom = ctrl.isChecked();
  }

  // ボタンのクリック時通知
  private void onPositiveClick(DialogInterface dialog, int which) {
    try {
      // The argument order must match OptionListener.onConfirmed, where showTimeUsed comes before
      // showFileName, unlike the order of the fields.
      if(listener != null)
        listener.onConfirmed(this, showTitleBar, showBattery, showTime, showTimeUsed, showFileName, showOverlay, showBottom);
    } catch(Exception e) { }
  }

  // ボタンのクリック時通知
  private void onNegativeClick(DialogInterface dialog, int which) {
    // The Cancel button and a dialog cancel give the same onCancelled report, so the listener
    // cannot tell them apart.
    try {
      if(listener != null)
        listener.onCancelled(this);
    } catch(Exception e) { }
  }

  // ダイアログキャンセル通知
  private void onDismissCancel(DialogInterface dialog) {
    try {
      if(listener != null)
        listener.onCancelled(this);
    } catch(Exception e) { }
  }

  // TitleBar
  private void onTitleBarChecked(SwitchCompat ctrl, View v) {
    // The title-bar switch is tracked like the checkboxes; the other flags are not disabled when
    // it is off.
    showTitleBar = ctrl.isChecked();
  }

  // □ Battery
  private void onBatteryChecked(CheckBox ctrl, View v) {
    showBattery = ctrl.isChecked();
  }

  // □ 現在時刻
  private void onTimeChecked(CheckBox ctrl, View v) {
    showTime = ctrl.isChecked();
  }

}
