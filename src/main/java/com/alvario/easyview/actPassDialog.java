/*
 * Hosts the passcode pad as a separate activity. onCreate applies window settings and inflates the
 * layout, then initPassView wires the pad through PasscodeDialog and themes it. When the activity
 * is recreated, digits already typed are kept: onSaveInstanceState stores the joined input under
 * "cur_pass_input", and it is restored into PasscodeDialog before the dots are redrawn. The result
 * starts as cancelled, and the back key notifies PasscodeDialog's static listener before normal
 * key handling.
 */
package com.alvario.easyview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileType;

import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.PasscodeDialog;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;

public class actPassDialog extends AppCompatActivity {

  /**
   * Must run after setContentView, because it looks the pad layout up by id. Any exception while
   * wiring the pad is swallowed and leaves the pad unconfigured.
   */
  private void initPassView(Bundle savedInstanceState) {
    AppSettings.onActivityResume(this);
    applyTheme(true);
    try {
      View view = findViewById(R.id.layoutPassDialog);
      PasscodeDialog.setupPad(this, view, PasscodeDialog.getMode());
      // Only on recreation: puts back the partial input saved in onSaveInstanceState, then redraws
      // the dots so they reflect the restored input.
      if(savedInstanceState != null) {
        PasscodeDialog.restoreEntered(savedInstanceState.getString("cur_pass_input", ""));
        PasscodeDialog.updateDots(view);
      }
    } catch (Exception e) { }
  }

  private void applyTheme(boolean user) {
    ThemeUtils.applySavedTheme(this, user);
    this.getWindow().setBackgroundDrawableResource(ThemeUtils.palette.windowBackgroundRes);
    this.getWindow().setBackgroundDrawableResource(ThemeUtils.palette.windowBackgroundRes);
    ThemeUtils.setTextColorById(this, R.color.color_white     , R.id.txtDialog_Pass_Title);
    ThemeUtils.setTextColorById(this, R.color.color_white_help, R.id.txtDialog_Pass_Msg);
  }

  @SuppressLint("SetTextI18n")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppSettings.initWindowFeatures(this);
    AppSettings.initActivitySettings(this);
    AppSettings.updateSystemBars(this, null, null, FileType.NONE);
    setContentView(R.layout.activity_dialog_pass);
    initPassView(savedInstanceState);
    // Cancelled is set up front, so leaving by any path that sets no other result reports
    // cancellation.
    setResult(RESULT_CANCELED);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch(keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // The listener is told first, and the key still falls through to the default handling
        // below.
        if(PasscodeDialog.listener != null) {
          PasscodeDialog.listener.onCancel();
        }
        break;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    AppUtils.cancelToast();
    AppSettings.onActivityPause(this);
    BaseDialog.dismissAll();
    super.onPause();
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onResume() {
    super.onResume();
    StoragePaths.initialized = false;
    AppSettings.onActivityResume(this);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("cur_pass_input", PasscodeDialog.joinEntered());
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if(isFinishing()) return;
    AppSettings.updateSystemBars(this, null, null, FileType.NONE);
    if(hasFocus) AppSettings.onWindowFocused(this);
  }
}
