/*
 * Settings screen that reads every option from AppSettings into its rows and writes each change
 * straight back, calling AppSettings.saveSettings after every edit. The main menu
 * (layoutOption_Main) opens one section layout at a time through showOptionDetail; the back key
 * and the close button undo that through closeOptionDetail before the activity is allowed to
 * finish. Most rows follow one path: a click handler builds a list dialog preselected with the
 * stored value, and the matching private on...Chosen handler stores the pick, saves, redraws the
 * row label and dismisses the dialog. Switches work the same way through on...Toggled handlers.
 * The activity result is 0 unless a theme or image background color change sets it to 1011.
 */
package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.IntentLauncher;
import app.catalog.LanguageManager;
import app.catalog.ServerProfile;

import com.alvario.easyview.dialog.BackupFileListDialog;
import com.alvario.easyview.dialog.BackupOptionsDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.FileListDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.OptionTouchDialog;
import com.alvario.easyview.dialog.RestoreOptionsDialog;
import com.alvario.easyview.dialog.TitleBarOptionDialog;
import com.alvario.easyview.ezview.ExitAction;
import com.alvario.easyview.ezview.GestureType;
import com.alvario.easyview.ezview.HanjaMode;
import com.alvario.easyview.ezview.ImageFit;
import com.alvario.easyview.ezview.ScrollMode;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AutoAction;
import com.alvario.easyview.settings.BookmarkMarker;
import com.alvario.easyview.settings.CornerPosition;
import com.alvario.easyview.settings.DeleteScope;
import com.alvario.easyview.settings.PageAnimation;
import com.alvario.easyview.settings.PasscodeDialog;
import com.alvario.easyview.settings.ResetPolicy;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.TapAction;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.settings.ViewerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * EasyView option / settings activity.
 *
 * Features:
 * - Navigation stack with back button functionality
 * - Sections: App settings, Design/theme, Network, Text options, Image options, Privacy
 * - Theme integration
 */
public class actOption extends AppCompatActivity {
    /**
     * Alias of this, so the anonymous listener classes and lambdas below can pass the Activity as
     * a plain field instead of a qualified actOption.this.
     */
    private final actOption activity = this;


    private final boolean ready;
    // Section layouts currently shown, newest first
    private final List<View> _optionStack;

    // Banner Ad
    private final AdController adHelper;
    /**
     * Helper handed to PasscodeDialog by both registerAppPass and deleteAppPass, so registering
     * and deleting the app password share one instance.
     */
    private final IntentLauncher passHelper;

    /**
     * All fields are created here, before onCreate runs. _optionStack starts empty, so
     * closeOptionDetail returns false and the back key falls through to default handling until a
     * section has been opened.
     */
    public actOption() {
        ready = false;
        _optionStack = new ArrayList<>();
        adHelper = new AdController(activity);
        passHelper = new IntentLauncher(activity);
    }


    /**
     * Lifecycle: called when the Activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Language and context settings are applied before setContentView, so the layout is
        // inflated after they take effect. System bars are set up with FileType.NONE because this
        // screen shows no file.
        super.onCreate(savedInstanceState);
        AppSettings.initLanguage(activity);
        AppSettings.applyContextSettings(activity);
        AppSettings.updateSystemBars(activity, null, null, FileType.NONE);
        // Must run before loadBanner and setupViews, since both look up views by id in this
        // layout.
        setContentView(R.layout.activity_option);

        /* View Initialize Code */
        AppSettings.initLanguage(activity);

        // Banner Ad setup
        loadBanner();

        /* View/Control Setting Code */
        AppSettings.applyScreenBright(activity);
        AppSettings.applySoftKeyColor(activity);
        // Make Form
        setupViews();

        /* Process Code */
        setResult(0);
    }
    // ========================================
    // Lifecycle Methods
    // ========================================

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // No state is written here. A recreated instance builds a new empty _optionStack in its
        // constructor, so any section that was open is not tracked by the new instance.
        super.onSaveInstanceState(outState);
        // No data to save currently
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ========================================
    // Orientation Change Handling
    // ========================================

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Exceptions from the framework call are ignored. The views are not rebuilt here, so rows
        // keep their current text after rotation.
        try {
            super.onConfigurationChanged(newConfig);
        } catch (Exception e1) {
        }
    }

    @Override
    public void onDestroy() {
        // The ad cleanup is in its own try, so a failure there cannot stop restoreOptionPanel or
        // super.onDestroy from running.
        try {
            adHelper.close();
        } catch (Exception e1) {
        }
        restoreOptionPanel();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Before the screen goes to the background, pending toasts, overlays and every open
        // BaseDialog are cleared, so a settings dialog does not survive the pause. Ads are then
        // paused and the options panel may be hidden.
        AppUtils.cancelToast();
        AppSettings.dismissOverlays(activity);
        AppSettings.onActivityPause(activity);
        BaseDialog.dismissAll();

        // Call adHelper.pause
        try {
            adHelper.pauseAds(activity);
        } catch (Exception e1) {
        }

        // restoreOptionPanel runs on pause, stop and destroy alike. Whichever comes first hides
        // layoutOption when isHideOnLeave is on, and the later calls repeat the same hide.
        restoreOptionPanel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The static StoragePaths.initialized flag is cleared on every resume, so later
        // StoragePaths users see it as false after the user returns to this screen.
        StoragePaths.initialized = false;

        AppSettings.initLanguage(activity);
        AppSettings.onActivityResume(activity);
        // Makes layoutOption visible again. This undoes the hide that restoreOptionPanel may have
        // applied on the way out; onRestart does the same.
        hideOptionPanel();
        AppSettings.applyScreenBright(activity);
        AppSettings.applyTouchSound(activity);

        // Call adHelper.resume
        try {
            adHelper.resumeAds(activity);
        } catch (Exception e1) {
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // On restart, ensure option panel is visible
        hideOptionPanel();
    }

    @Override
    public void onStop() {
        // Applies the same hide-on-leave rule as onPause, before the framework's stop handling.
        restoreOptionPanel();
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first closes an open section. Only when no section is open does the key fall
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (closeOptionDetail()) return true;
        }

        // Keep default behaviour
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Skipped while the activity is finishing, so no system bar or soft key work is done on a
        // screen that is going away.
        if (isFinishing()) return;
        AppSettings.updateSystemBars(activity, null, null, FileType.NONE);
        // Soft key update when regaining focus
        if (hasFocus) {
            // Soft key color is reapplied only when focus comes back, for example after a dialog
            // closes. System bars are updated on both gain and loss.
            AppSettings.applySoftKeyColor(activity);
        }
    }

    // ========================================
    // Layout visibility of the whole options UI (@+id/layoutOption)
    // ========================================

    private void hideOptionPanel() {
        // Despite its name, this shows layoutOption through AppUtils.showView. It is the
        // counterpart of restoreOptionPanel, which hides it.
        AppUtils.showView(findViewById(R.id.layoutOption));
    }

    // Hides the options UI when leaving the screen, if that setting is on
    private void restoreOptionPanel() {
        // With isHideOnLeave off, the panel stays as it is while the activity is away.
        if (!AppSettings.isHideOnLeave()) return;
        AppUtils.hideViewGone(findViewById(R.id.layoutOption));
    }

    // ========================================
    // UI Setup
    // ========================================

    private void setupViews() {
        // Theme colors are applied before the values are filled in. The optional rows are hidden
        // last, after showOptionValues has bound their controls.
        AppSettings.applyTouchSound(activity);

        // Apply theme
        applyTheme(true);
        // Show current option values
        showOptionValues();

        // Premium users do not see the purchase row or the divider line under it.
        if (AppSettings.isPremium()) {
            AppUtils.hideViewGone(findViewById(R.id.layout_ProBuy));
            AppUtils.hideViewGone(findViewById(R.id.line_ProBuy));
        }
        // A disabled text or image viewer removes its whole section entry from the main menu.
        if (!AppSettings.isTextViewerEnabled()) AppUtils.hideViewGone(findViewById(R.id.layout_TextView));
        if (!AppSettings.isImageViewerEnabled()) AppUtils.hideViewGone(findViewById(R.id.layout_ImageView));

        // Text/Image BT options
        if (!AppSettings.isBluetoothEnabled()) {
            // When isBluetoothEnabled is false, both viewers' _BT option groups are removed. Their
            // switches are still bound below, so stored values are kept.
            AppUtils.hideViewGone(findViewById(R.id.layoutOption_Text_BT));
            AppUtils.hideViewGone(findViewById(R.id.layoutOption_Image_BT));
        }
    }

    private void showOptionValues() {
        try {
            // Version text is the option_ver_app label, a space and the package's versionName.
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            TextView tvVersion = findViewById(R.id.txtAppVer);
            if (tvVersion != null) {
                tvVersion.setText(AppUtils.getStringResource(activity, R.string.option_ver_app) + " " + versionName);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            // If the package lookup fails, txtAppVer keeps whatever text the layout gave it.
            e1.printStackTrace();
        }

        // The saved language code is read through a LanguageManager built on arrLang and turned
        // into a display name before it is shown.
        String langName = AppSettings.getLanguageName(activity, new LanguageManager(activity, R.array.arrLang).getSavedLanguage());
        TextView tvLang = findViewById(R.id.txtViewLang);
        if (tvLang != null) {
            tvLang.setText(langName);
        }

        // Every row from here on passes its TextView id, its choice array and the stored index to
        // AppUtils.setViewVisibilityById. The theme index comes from ThemeUtils.getThemeIndex,
        // which is separate from the fixed mapping in txtAppThemeClick.
        AppUtils.setViewVisibilityById(activity, R.id.txtAppTheme, R.array.arrAppTheme, ThemeUtils.getThemeIndex(AppSettings.getSavedThemeName()));
        AppUtils.setViewVisibilityById(activity, R.id.txtScreenRotate, R.array.arrScreenRotate, AppSettings.getScreenRotate());
        AppUtils.setViewVisibilityById(activity, R.id.txtFullScreen, R.array.arrFullScreen, AppSettings.getFullScreen());
        AppUtils.setViewVisibilityById(activity, R.id.txtKeepScreen, R.array.arrKeepScreen, AppSettings.getKeepScreen());
        AppUtils.setViewVisibilityById(activity, R.id.txtBackKey, R.array.arrBackKey, AppSettings.getBackKey());
        // Enum-backed settings such as ResumePrompt are turned back into array indexes with
        // getValue, so the dialogs and labels work on plain ints.
        AppUtils.setViewVisibilityById(activity, R.id.txtOpenNext, R.array.arrOpenNext, AppSettings.getResumePrompt().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtReadDone, R.array.arrReadDone, AppSettings.getReadDone().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtOpenStart, R.array.arrOpenStart, AppSettings.getOpenStart());
        // These three rows build their text in code instead of from a single array index.
        // populateMenuTabStart also shows or hides the start folder row.
        populateMenuTabStart(R.id.txtMenuTabStart, AppSettings.getMenuTabStart());
        refreshInitPath();
        updateTitleBarText();

        // Every switch follows this pattern. setChecked loads the stored value first, and the
        // handler is an OnClickListener, not an OnCheckedChangeListener, so loading does not
        // trigger a save. The handler reads btn.isChecked after the user's tap has toggled it.
        SwitchCompat chkFileFolderSame = findViewById(R.id.chkFileFolderSame);
        if (chkFileFolderSame != null) {
            chkFileFolderSame.setChecked(AppSettings.isFileFolderSame());
            chkFileFolderSame.setOnClickListener(v -> onFileFolderSameToggled(chkFileFolderSame, v));
        }
        SwitchCompat chkAppPassFingerPrint = findViewById(R.id.chkAppPass_FingerPrint);
        if (chkAppPassFingerPrint != null) {
            chkAppPassFingerPrint.setChecked(AppSettings.isBiometricEnabled());
            chkAppPassFingerPrint.setOnClickListener(v -> onAppPassToggled(chkAppPassFingerPrint, v));
        }
        SwitchCompat chkModeReader = findViewById(R.id.chkModeReader);
        if (chkModeReader != null) {
            chkModeReader.setChecked(AppSettings.isModeReader());
            chkModeReader.setOnClickListener(v -> onModeReaderToggled(chkModeReader, v));
        }
        SwitchCompat chkSwipeMenuTab = findViewById(R.id.chkSwipeMenuTab);
        if (chkSwipeMenuTab != null) {
            chkSwipeMenuTab.setChecked(AppSettings.isSwipeMenuTab());
            chkSwipeMenuTab.setOnClickListener(v -> onSwipeMenuTabToggled(chkSwipeMenuTab, v));
        }
        SwitchCompat chkFileHighLight = findViewById(R.id.chkFileHighLight);
        if (chkFileHighLight != null) {
            chkFileHighLight.setChecked(AppSettings.isFileHighlight());
            chkFileHighLight.setOnClickListener(v -> onHighlightToggled(chkFileHighLight, v));
        }
        SwitchCompat chkFileHighLightOld = findViewById(R.id.chkFileHighLight_Old);
        if (chkFileHighLightOld != null) {
            chkFileHighLightOld.setChecked(AppSettings.isFileHighlightOld());
            chkFileHighLightOld.setOnClickListener(v -> onHighlightOldToggled(chkFileHighLightOld, v));
        }
        SwitchCompat chkFileHighLightDone = findViewById(R.id.chkFileHighLight_Done);
        if (chkFileHighLightDone != null) {
            chkFileHighLightDone.setChecked(AppSettings.isFileHighlightDone());
            chkFileHighLightDone.setOnClickListener(v -> onHighlightDoneToggled(chkFileHighLightDone, v));
        }
        SwitchCompat chkGestureBright = findViewById(R.id.chkView_Gesture_Bright);
        if (chkGestureBright != null) {
            chkGestureBright.setChecked(AppSettings.isGestureBright());
            chkGestureBright.setOnClickListener(v -> onGestureBrightToggled(chkGestureBright, v));
        }
        SwitchCompat chkGestureList = findViewById(R.id.chkView_Gesture_List);
        if (chkGestureList != null) {
            chkGestureList.setChecked(AppSettings.isGestureList());
            chkGestureList.setOnClickListener(v -> onGestureListToggled(chkGestureList, v));
        }
        // Read once into a local; only the bright-use switch uses it.
        boolean brightUse = AppSettings.isBrightUse();
        SwitchCompat chkBrightUse = findViewById(R.id.chkBrightUse);
        if (chkBrightUse != null) {
            chkBrightUse.setChecked(brightUse);
            chkBrightUse.setOnClickListener(v -> onBrightUseToggled(chkBrightUse, v));
        }
        SeekBar seekBright = findViewById(R.id.seekScreenBright);
        if (seekBright != null) {
            // Brightness is a 0 to 100 scale. setMax runs before setProgress so a stored value
            // above the default maximum is not cut off.
            seekBright.setMax(100);
            seekBright.setProgress(AppSettings.getScreenBright(activity));
            seekBright.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are stored. The setProgress call during setup reports
                    // fromUser false, so loading the stored value does not write it back.
                    if (fromUser) {
                        AppSettings.setScreenBright(activity, progress);
                        // Each progress step saves and applies at once. A drag from 20 to 60 can
                        // save up to forty times, and the screen follows the thumb live.
                        AppSettings.saveSettings(activity);
                        AppSettings.applyScreenBright(activity);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        SwitchCompat chkFileSortAI = findViewById(R.id.chkFileSortAI);
        if (chkFileSortAI != null) {
            chkFileSortAI.setChecked(AppSettings.isFileSortAI());
            chkFileSortAI.setOnClickListener(v -> onFileSortAiToggled(chkFileSortAI, v));
        }
        SwitchCompat chkShowEpubInfo = findViewById(R.id.chkShowEpubInfo);
        if (chkShowEpubInfo != null) {
            chkShowEpubInfo.setChecked(AppSettings.isShowEpubInfo());
            chkShowEpubInfo.setOnClickListener(v -> onShowEpubInfoToggled(chkShowEpubInfo, v));
        }
        SwitchCompat chkFileSavePos = findViewById(R.id.chkFileSavePos);
        if (chkFileSavePos != null) {
            chkFileSavePos.setChecked(AppSettings.isFileSavePos());
            chkFileSavePos.setOnClickListener(v -> onFileSavePosToggled(chkFileSavePos, v));
        }
        SwitchCompat chkFileVolKey = findViewById(R.id.chkFileVolKey);
        if (chkFileVolKey != null) {
            chkFileVolKey.setChecked(AppSettings.isFileVolKey());
            chkFileVolKey.setOnClickListener(v -> onFileVolKeyToggled(chkFileVolKey, v));
        }
        SwitchCompat chkFileSharePos = findViewById(R.id.chkFileSharePos);
        if (chkFileSharePos != null) {
            chkFileSharePos.setChecked(AppSettings.isFileSharePos());
            chkFileSharePos.setOnClickListener(v -> onFileShareSaveToggled(chkFileSharePos, v));
        }
        SwitchCompat chkSPenUse = findViewById(R.id.chkSPen_Use);
        if (chkSPenUse != null) {
            chkSPenUse.setChecked(AppSettings.isSPenUse());
            chkSPenUse.setOnClickListener(v -> onSPenUseToggled(chkSPenUse, v));
        }
        SwitchCompat chkShowProcessMsg = findViewById(R.id.chkShowProcessMsg);
        if (chkShowProcessMsg != null) {
            chkShowProcessMsg.setChecked(AppSettings.isShowProcessMsg());
            chkShowProcessMsg.setOnClickListener(v -> onShowProcessMsgToggled(chkShowProcessMsg, v));
        }
        SwitchCompat chkMuteTouchSound = findViewById(R.id.chkMuteTouchSound);
        if (chkMuteTouchSound != null) {
            chkMuteTouchSound.setChecked(AppSettings.isMuteTouchSound());
            chkMuteTouchSound.setOnClickListener(v -> onMuteTouchSoundToggled(chkMuteTouchSound, v));
        }
        SwitchCompat chkNetworkListWifi = findViewById(R.id.chkNetwork_List_Wifi);
        if (chkNetworkListWifi != null) {
            chkNetworkListWifi.setChecked(AppSettings.isNetworkListWifi());
            chkNetworkListWifi.setOnClickListener(v -> onNetworkListWifiToggled(chkNetworkListWifi, v));
        }
        SwitchCompat chkNetworkDownWifi = findViewById(R.id.chkNetwork_Down_Wifi);
        if (chkNetworkDownWifi != null) {
            chkNetworkDownWifi.setChecked(AppSettings.isNetworkDownWifi());
            chkNetworkDownWifi.setOnClickListener(v -> onNetworkDownWifiToggled(chkNetworkDownWifi, v));
        }
        SwitchCompat chkNetworkFileDownAll = findViewById(R.id.chkNetwork_FileDownAll);
        if (chkNetworkFileDownAll != null) {
            chkNetworkFileDownAll.setChecked(AppSettings.isNetworkFileDownAll());
            chkNetworkFileDownAll.setOnClickListener(v -> onNetworkFileDownAllToggled(chkNetworkFileDownAll, v));
        }

        // Both cache timeout rows share arrCacheTime, one for download cache and one for the
        // general cache.
        AppUtils.setViewVisibilityById(activity, R.id.txtCacheTimeDown, R.array.arrCacheTime, AppSettings.getCacheTimeDown().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtCacheTime, R.array.arrCacheTime, AppSettings.getCacheTime().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtModeBW, R.array.arrModeBW, AppSettings.getModeBW());
        AppUtils.setViewVisibilityById(activity, R.id.txtSoftKeyColor, R.array.arrSoftKeyColor, AppSettings.getSoftKeyColor());
        AppUtils.setViewVisibilityById(activity, R.id.txtFileIconType, R.array.arrFileIconType, AppSettings.getFileIconType().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtFileIconSize, R.array.arrThumbSize, AppSettings.getFileIconSize().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtFolderIconType, R.array.arrFolderIconType, AppSettings.getFolderMarker().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtFileCloseConfirm, R.array.arrFileClose, AppSettings.getFileCloseConfirm());
        // The history limit label is formatted by AppSettings itself, not from an array index.
        AppSettings.showHistoryMax(activity, findViewById(R.id.txtHistoryMax));
        AppUtils.setViewVisibilityById(activity, R.id.txtFileOverWrite, R.array.arrFileOverWrite, AppSettings.getFileOverWrite());
        AppUtils.setViewVisibilityById(activity, R.id.txtViewFileSort, R.array.arrViewFileSort, AppSettings.getViewFileSort());
        AppUtils.setViewVisibilityById(activity, R.id.txtOptionButton_Position, R.array.arrButtonPosition, AppSettings.getOptionButtonPosition().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtOptionButton_Transparent, R.array.arrButtonTransparency, AppSettings.getOptionButtonTransparent());
        AppUtils.setViewVisibilityById(activity, R.id.txtView_FileAni, R.array.arrPageAni, AppSettings.getFileAnimation().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtSPen_Button, R.array.arrSPenType, AppSettings.getSPenButton().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtSPen_AirVert, R.array.arrSPenType, AppSettings.getSPenAirVert().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtSPen_AirHorz, R.array.arrSPenType, AppSettings.getSPenAirHorz().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_PageMove, R.array.arrTextView_PageMove, AppSettings.getTextPageMove());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_Ani, R.array.arrPageAni, AppSettings.getTextPageAnimation().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_TTS_IgnoreChar, R.array.arrTTS_IgnoreChar, AppSettings.getTtsIgnoreChar().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getTextBtPlayPause().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getTextBtPrev().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getTextBtNext().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyUp().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyDown().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getTextBackKey().getValue());
        // Both viewer rotation rows take their labels from AppSettings.getScreenRotateNames
        // through setItemIndexText, which clamps the stored index.
        setItemIndexText(R.id.txtTextView_ScreenRotate, AppSettings.getTextScreenRotate());
        setItemIndexText(R.id.txtImageView_ScreenRotate, AppSettings.getImageScreenRotate());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getImageBtPlayPause().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getImageBtPrev().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getImageBtNext().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyUp().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyDown().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getImageBackKey().getValue());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getImageBackColor());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_PageMove, R.array.arrImageView_PageMove, AppSettings.getImagePageMove());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_PageHorz, R.array.arrImageView_Swipe_Horz, AppSettings.getImagePageHorz());
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_Ani, R.array.arrPageAni, AppSettings.getImagePageAnimation().getValue());

        SwitchCompat chkTtsLangSelect = findViewById(R.id.chkTextView_TTS_LangSelect);
        if (chkTtsLangSelect != null) {
            chkTtsLangSelect.setChecked(AppSettings.isTtsLangSelect());
            chkTtsLangSelect.setOnClickListener(v -> onTtsLangSelectToggled(chkTtsLangSelect, v));
        }
        SwitchCompat chkTtsTelStop = findViewById(R.id.chkTextView_TTS_TelStop);
        if (chkTtsTelStop != null) {
            chkTtsTelStop.setChecked(AppSettings.isTtsTelStop());
            chkTtsTelStop.setOnClickListener(v -> onTtsTelStopToggled(chkTtsTelStop, v));
        }
        SwitchCompat chkTtsNoti = findViewById(R.id.chkTextView_TTS_Noti);
        if (chkTtsNoti != null) {
            chkTtsNoti.setChecked(AppSettings.isTtsNoti());
            chkTtsNoti.setOnClickListener(v -> onTtsNotiToggled(chkTtsNoti, v));
        }
        SwitchCompat chkTextImgUse = findViewById(R.id.chkTextView_ImgUse);
        if (chkTextImgUse != null) {
            chkTextImgUse.setChecked(AppSettings.isTextImgUse());
            chkTextImgUse.setOnClickListener(v -> onTextImgUseToggled(chkTextImgUse, v));
        }
        SwitchCompat chkEpubFontUse = findViewById(R.id.chkTextView_EpubFontUse);
        if (chkEpubFontUse != null) {
            chkEpubFontUse.setChecked(AppSettings.isEpubFontUse());
            chkEpubFontUse.setOnClickListener(v -> onEpubFontUseToggled(chkEpubFontUse, v));
        }
        SwitchCompat chkEpubLinkUse = findViewById(R.id.chkTextView_EpubLinkUse);
        if (chkEpubLinkUse != null) {
            chkEpubLinkUse.setChecked(AppSettings.isEpubLinkUse());
            chkEpubLinkUse.setOnClickListener(v -> onEpubLinkUseToggled(chkEpubLinkUse, v));
        }
        SwitchCompat chkTextBtUse = findViewById(R.id.chkTextView_BT_Use);
        if (chkTextBtUse != null) {
            chkTextBtUse.setChecked(AppSettings.isTextBtUse());
            chkTextBtUse.setOnClickListener(v -> onBtUseToggled(chkTextBtUse, v));
        }
        SwitchCompat chkTextBtKeepConnect = findViewById(R.id.chkTextView_BT_KeepConnect);
        if (chkTextBtKeepConnect != null) {
            chkTextBtKeepConnect.setChecked(AppSettings.isTextBtKeepConnect());
            chkTextBtKeepConnect.setOnClickListener(v -> onBtKeepConnectToggled(chkTextBtKeepConnect, v));
        }
        SwitchCompat chkTextTouchReverse = findViewById(R.id.chkTextView_TouchReverse);
        if (chkTextTouchReverse != null) {
            chkTextTouchReverse.setChecked(AppSettings.isTextTouchReverse());
            chkTextTouchReverse.setOnClickListener(v -> onTouchReverseToggled(chkTextTouchReverse, v));
        }
        SwitchCompat chkTextScrollSmooth = findViewById(R.id.chkTextView_ScrollSmooth);
        if (chkTextScrollSmooth != null) {
            chkTextScrollSmooth.setChecked(AppSettings.isTextScrollSmooth());
            chkTextScrollSmooth.setOnClickListener(v -> onScrollSmoothToggled(chkTextScrollSmooth, v));
        }
        SwitchCompat chkTextPagePrevLine = findViewById(R.id.chkTextView_PagePrevLine);
        if (chkTextPagePrevLine != null) {
            chkTextPagePrevLine.setChecked(AppSettings.isTextPagePrevLine());
            chkTextPagePrevLine.setOnClickListener(v -> onPagePrevLineToggled(chkTextPagePrevLine, v));
        }
        SwitchCompat chkTextDragPage = findViewById(R.id.chkTextView_DragPage);
        if (chkTextDragPage != null) {
            chkTextDragPage.setChecked(AppSettings.isTextDragPage());
            chkTextDragPage.setOnClickListener(v -> onDragPageToggled(chkTextDragPage, v));
        }
        SwitchCompat chkTextPageHorz = findViewById(R.id.chkTextView_PageHorz);
        if (chkTextPageHorz != null) {
            chkTextPageHorz.setChecked(AppSettings.isTextPageHorz());
            chkTextPageHorz.setOnClickListener(v -> onPageHorzToggled(chkTextPageHorz, v));
        }
        SwitchCompat chkTextZoomVert = findViewById(R.id.chkTextView_ZoomVert);
        if (chkTextZoomVert != null) {
            chkTextZoomVert.setChecked(AppSettings.isTextZoomVert());
            chkTextZoomVert.setOnClickListener(v -> onZoomVertToggled(chkTextZoomVert, v));
        }
        SwitchCompat chkTextZoomHorz = findViewById(R.id.chkTextView_ZoomHorz);
        if (chkTextZoomHorz != null) {
            chkTextZoomHorz.setChecked(AppSettings.isTextZoomHorz());
            chkTextZoomHorz.setOnClickListener(v -> onZoomHorzToggled(chkTextZoomHorz, v));
        }
        SwitchCompat chkImageTouchReverse = findViewById(R.id.chkImageView_TouchReverse);
        if (chkImageTouchReverse != null) {
            chkImageTouchReverse.setChecked(AppSettings.isImageTouchReverse());
            chkImageTouchReverse.setOnClickListener(v -> onImageTouchReverseToggled(chkImageTouchReverse, v));
        }
        SwitchCompat chkImageBtUse = findViewById(R.id.chkImageView_BT_Use);
        if (chkImageBtUse != null) {
            chkImageBtUse.setChecked(AppSettings.isImageBtUse());
            chkImageBtUse.setOnClickListener(v -> onImageBtUseToggled(chkImageBtUse, v));
        }
        SwitchCompat chkImageBtKeepConnect = findViewById(R.id.chkImageView_BT_KeepConnect);
        if (chkImageBtKeepConnect != null) {
            chkImageBtKeepConnect.setChecked(AppSettings.isImageBtKeepConnect());
            chkImageBtKeepConnect.setOnClickListener(v -> onImageBtKeepConnectToggled(chkImageBtKeepConnect, v));
        }
        SwitchCompat chkImageDragPage = findViewById(R.id.chkImageView_DragPage);
        if (chkImageDragPage != null) {
            chkImageDragPage.setChecked(AppSettings.isImageDragPage());
            chkImageDragPage.setOnClickListener(v -> onImageDragPageToggled(chkImageDragPage, v));
        }
        SwitchCompat chkImageZoomKeep = findViewById(R.id.chkImageView_ZoomKeep);
        if (chkImageZoomKeep != null) {
            chkImageZoomKeep.setChecked(AppSettings.isImageZoomKeep());
            chkImageZoomKeep.setOnClickListener(v -> onImageZoomKeepToggled(chkImageZoomKeep, v));
        }
        SwitchCompat chkImagePageMoveZoomIgnore = findViewById(R.id.chkImageView_PageMove_ZoomIgnore);
        if (chkImagePageMoveZoomIgnore != null) {
            chkImagePageMoveZoomIgnore.setChecked(AppSettings.isImagePageMoveZoomIgnore());
            chkImagePageMoveZoomIgnore.setOnClickListener(v -> onImagePageMoveZoomIgnoreToggled(chkImagePageMoveZoomIgnore, v));
        }
    }

    /**
     * Re-colors the whole settings UI from the saved theme. vc is true on every call in this
     * class; with vc false and the theme named black, only ThemeUtils.applySavedTheme runs and the
     * rest is skipped.
     */
    private void applyTheme(boolean vc) {
        // 백그라운드 이미지 및 색상 적용
        ThemeUtils.applySavedTheme(activity, vc);

        if (!vc) {
            if (ThemeUtils.getThemeName().equalsIgnoreCase("black"))
                return;
        }
        // 바탕 화면 설정
        try {
            // The window background uses the palette's back color resource. A failure is ignored
            // so the remaining steps still run.
            getWindow().setBackgroundDrawableResource(ThemeUtils.palette.backColorRes);
        } catch (Exception e1) {
        }

        // 제목 bar 설정
        try {

            // Gives each section title bar the btn_round_black background, all in one call.
            ThemeUtils.applyBackgroundDrawablesByIds(activity,
                    "btn_round_black",
                    false,
                    R.id.txtOptionTitle_Design, R.id.txtOptionTitle_App, R.id.txtOptionTitle_Network, R.id.txtOptionTitle_TextView, R.id.txtOptionTitle_ImageView, R.id.txtOptionTitle_Pass, R.id.txtTitle_Option_QA, R.id.txtTitle_Option_Lic);

        } catch (Exception e1) {
        }
        // The close button icon is looked up by drawable name, so it follows whichever drawable
        // ThemeUtils resolves for the active theme.
        ThemeUtils.setViewDrawable(activity, R.id.btnOptionClose, "ic_btn_back_close");


        // 전체 바탕색 설정
        try {

            // The same palette resource is read as a string and parsed into a color for the
            // section containers. A parse failure is caught and the sections keep their old
            // background.
            ThemeUtils.applyBackgroundColorToIds(activity, true, Color.parseColor(AppUtils.getStringResource(activity, ThemeUtils.palette.backColorRes)),
                    R.id.layoutOption_App, R.id.layoutOption_Main, R.id.layoutOption_Design, R.id.layoutOption_Network, R.id.layoutOption_Text, R.id.layoutOption_Image);
        } catch (Exception e1) {
        }

        // 텍스트 색상 설정
        ThemeUtils.applyTextColors(activity, R.color.color_white,
                R.id.txtOptionTitle,
                R.id.txtOption_Design,
                R.id.txtOption_App,
                R.id.txtOption_Network,
                R.id.txtOption_TextView,
                R.id.txtOption_ImageView,
                R.id.txtOption_ConfigBackup,
                R.id.txtOption_PermSD,
                R.id.txtOption_ProBuy,
                R.id.txtOption_AppDown_Win,
                R.id.txtOption_QA,
                R.id.txtOption_Lic
        );
        // Help lines use color_white_help, so they stay visually weaker than the labels colored
        // just above.
        ThemeUtils.applyTextColors(activity, R.color.color_white_help,
                R.id.txtOption_Design_Info,
                R.id.txtOption_Network_Info,
                R.id.txtOption_ConfigBackup_Info,
                R.id.txtOption_PermSD_Info
        );
        // Menu icons are reassigned by drawable name in the same way as the close button.
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_Design, "ic_device_sd");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_App, "ic_file_folder");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_Network, "ic_device_ftp");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_TextView, "ic_file_txt");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_ImageView, "ic_file_img");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_PermSD, "ic_btn_sd_usb");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_ProBuy, "ic_app_pro");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_QA, "ic_btn_chat");
        ThemeUtils.setViewDrawable(activity, R.id.imgOption_Lic, "ic_btn_lic");


        // =============================
        // Text colors
        // =============================
        ThemeUtils.applyTextColors(activity, R.color.color_white,
                R.id.txtDialogAppName, R.id.txtAppVer, R.id.txtViewLangInfo, R.id.txtViewLang,
                R.id.txtAppTheme_Info, R.id.txtAppTheme,
                R.id.txtOption_ConfigBackup, R.id.txtCacheDeleteInfo, R.id.txtIconCacheDeleteInfo, R.id.txtDownCacheDeleteInfo, R.id.txtOption_PermSD,
                R.id.txtScreenRotateInfo, R.id.txtScreenRotate, R.id.txtFullScreenInfo, R.id.txtFullScreen, R.id.txtKeepScreenInfo, R.id.txtKeepScreen, R.id.txtViewTitleBarInfo, R.id.txtViewTitleBar,
                R.id.txtBackKeyInfo, R.id.txtBackKey, R.id.txtOpenNextInfo, R.id.txtOpenNext, R.id.txtReadDoneInfo, R.id.txtReadDone,
                R.id.chkFileFolderSame,
                R.id.txtView_FileAni_Name, R.id.txtView_FileAni,
                R.id.txtAppStartInfo, R.id.txtOpenStartInfo, R.id.txtOpenStart, R.id.txtMenuTabStartInfo, R.id.txtMenuTabStart, R.id.txtInitPath_Info, R.id.txtInitPath,
                R.id.txtAppPassword, R.id.txtAppPass, R.id.chkAppPass_FingerPrint,
                R.id.txtView_Etc, R.id.txtModeBW_Name, R.id.txtModeBW, R.id.chkModeReader,
                R.id.txtSoftKeyColor_Name, R.id.txtSoftKeyColor,
                R.id.txtView_OptionButton, R.id.txtOptionButton_Position_Name, R.id.txtOptionButton_Position,
                R.id.txtOptionButton_Transparent_Name, R.id.txtOptionButton_Transparent,
                R.id.txtFileIconTypeInfo, R.id.txtFileIconType, R.id.txtFileIconSizeInfo, R.id.txtFileIconSize,
                R.id.txtFolderIconType_Name, R.id.txtFolderIconType,
                R.id.chkFileSavePos,
                R.id.chkFileVolKey,
                R.id.chkSPen_Use, R.id.txtSPen_Button_Name, R.id.txtSPen_Button,
                R.id.txtSPen_AirVert_Name, R.id.txtSPen_AirVert, R.id.txtSPen_AirHorz_Name, R.id.txtSPen_AirHorz,
                R.id.chkFileSharePos, R.id.txtFileCloseConfirmInfo, R.id.txtFileCloseConfirm, R.id.txtHistoryMax_Info, R.id.txtHistoryMax,
                R.id.txtView_Gesture, R.id.chkView_Gesture_Bright, R.id.chkView_Gesture_List, R.id.txtView_Gesture_Bright_Vert, R.id.txtView_Gesture_Bright_Horz, R.id.txtBrightUse, R.id.chkBrightUse,
                R.id.txtView_FileList, R.id.chkSwipeMenuTab, R.id.chkFileHighLight, R.id.chkFileHighLight_Old, R.id.chkFileHighLight_Done, R.id.txtViewFileSort_Name, R.id.txtViewFileSort,
                R.id.chkFileSortAI,
                R.id.chkShowProcessMsg, R.id.txtTextView_PageMove_Name,
                R.id.chkShowEpubInfo, R.id.txtFileManagerTitle,
                R.id.txtFileOverWriteInfo, R.id.txtFileOverWrite,
                R.id.txtView_Network, R.id.chkNetworkType,
                R.id.chkNetwork_List_Wifi, R.id.chkNetwork_Down_Wifi,
                R.id.chkNetwork_FileDownAll, R.id.txtCacheOption, R.id.txtCacheTimeDownInfo, R.id.txtCacheTimeDown, R.id.txtCacheTimeInfo, R.id.txtCacheTime,
                R.id.txtTextView_PageMove, R.id.txtTextView_Touch, R.id.txtTextView_TouchEtc, R.id.txtTextView_Ani_Name, R.id.txtTextView_Ani,
                R.id.txtTextView_TTS, R.id.chkTextView_TTS_LangSelect, R.id.chkTextView_TTS_TelStop, R.id.chkTextView_TTS_Noti, R.id.txtTextView_TTS_IgnoreChar_Name, R.id.txtTextView_TTS_IgnoreChar, R.id.chkTextView_TTS_SpecIgnore,
                R.id.txtTextView_ImgUse_Title, R.id.chkTextView_ImgUse,
                R.id.txtTextView_EpubFontUse_Title, R.id.chkTextView_EpubFontUse, R.id.chkTextView_EpubLinkUse,
                R.id.txtTextView_BT, R.id.chkTextView_BT_Use, R.id.chkTextView_BT_KeepConnect,
                R.id.txtTextView_BT_PlayPause, R.id.txtTextView_BT_PlayPause_info,
                R.id.txtTextView_BT_Prev, R.id.txtTextView_BT_Prev_info,
                R.id.txtTextView_BT_Next, R.id.txtTextView_BT_Next_info,
                R.id.txtTextView_VolKey_Up, R.id.txtTextView_VolKey_Up_info,
                R.id.txtTextView_VolKey_Down, R.id.txtTextView_VolKey_Down_info,
                R.id.txtTextView_BackKey, R.id.txtTextView_BackKey_info,
                R.id.txtTextView_Etc, R.id.chkTextView_TouchReverse, R.id.chkTextView_ScrollSmooth, R.id.chkTextView_PagePrevLine,
                R.id.txtTextView_ScreenRotateInfo, R.id.txtTextView_ScreenRotate,
                R.id.chkTextView_DragPage, R.id.chkTextView_PageHorz, R.id.chkTextView_ZoomVert, R.id.chkTextView_ZoomHorz,
                R.id.txtImageView_PageMove_Name, R.id.txtImageView_PageMove, R.id.txtView_Gesture_Text_Vert, R.id.txtView_Gesture_Text_Horz,
                R.id.txtImageView_Touch,
                R.id.txtImageView_Ani_Name, R.id.txtImageView_Ani,
                R.id.txtImageView_BT, R.id.chkImageView_BT_Use, R.id.txtImageView_BT_Info, R.id.chkImageView_BT_KeepConnect,
                R.id.txtImageView_BT_PlayPause, R.id.txtImageView_BT_PlayPause_info,
                R.id.txtImageView_BT_Prev, R.id.txtImageView_BT_Prev_info,
                R.id.txtImageView_BT_Next, R.id.txtImageView_BT_Next_info,
                R.id.txtImageView_VolKey_Up, R.id.txtImageView_VolKey_Up_info,
                R.id.txtImageView_VolKey_Down, R.id.txtImageView_VolKey_Down_info,
                R.id.txtImageView_BackKey, R.id.txtImageView_BackKey_info,
                R.id.txtImageView_Etc, R.id.chkImageView_TouchReverse,
                R.id.txtImageView_ScreenRotateInfo, R.id.txtImageView_ScreenRotate, R.id.txtImageView_BackColor_Name, R.id.txtImageView_BackColor,
                R.id.chkImageView_DragPage, R.id.txtImageView_PageHorz_Name, R.id.txtImageView_PageHorz,
                R.id.chkImageView_ZoomKeep, R.id.chkImageView_PageMove_ZoomIgnore, R.id.txtImageView_EtcInfo,
                R.id.txtBoardQA, R.id.txtOptionTerm, R.id.chkMuteTouchSound
        );
        // Second group for help text on the detail rows. An id listed more than once is simply
        // colored again with the same value.
        ThemeUtils.applyTextColors(activity, R.color.color_white_help,
                R.id.txtAppUpdate_Help,
                R.id.txtViewLang2,
                R.id.txtAppTheme_Help,
                R.id.txtOption_ConfigBackup_Info,
                R.id.txtCacheDelete_help,
                R.id.txtIconCacheDelete_help,
                R.id.txtDownCacheDelete_help,
                R.id.txtOption_PermSD_Info,
                R.id.txtScreenRotate_help,
                R.id.txtFullScreen_help,
                R.id.txtKeepScreen_help, R.id.txtViewTitleBar_help,
                R.id.txtBackKey_help,
                R.id.txtOpenNext_help,
                R.id.txtReadDone_help,
                R.id.txtView_FileAni_Help,
                R.id.txtFileFolderSame_Info,
                R.id.txtInitPath_help,
                R.id.txtAppPass_Help,
                R.id.txtAppPass_FingerPrint_Help,
                R.id.txtModeBW_Info,
                R.id.txtModeReader_Info,
                R.id.txtSwipeMenuTab_Help,
                R.id.txtViewFileSort_Info,
                R.id.txtFileSortAI_Info,
                R.id.txtShowProcessMsg_Info,
                R.id.txtView_Gesture_Bright_Info,
                R.id.txtView_Gesture_List_Info,
                R.id.txtTextView_ImgUse_Info,
                R.id.txtTextView_BT_Info,
                R.id.txtTextView_TTS_TelStop_Help,
                R.id.txtTextView_TTS_Noti_Help,
                R.id.txtTextView_PageMoveInfo,
                R.id.txtTextView_TouchInfo,
                R.id.txtTextView_TouchEtcInfo,
                R.id.txtTextView_AniInfo,
                R.id.txtImageView_PageMoveInfo,
                R.id.txtImageView_TouchInfo,
                R.id.txtImageView_AniInfo,
                R.id.txtTextView_TouchReverse_Info,
                R.id.txtImageView_TouchReverse_Info,
                R.id.txtOption_ConfigBackup_Info,
                R.id.txtMuteTouchSound_Info,
                R.id.txtNetwork_Down_Wifi_Info,
                R.id.txtNetwork_FileDownAll_Info);
    }

    /**
     * Opens one section over the main menu. A null layout is ignored, so a missing section id
     * leaves the screen unchanged.
     */
    private void showOptionDetail(int titleResId, View layout) {
        if (layout == null) {
            return;
        }

        try {
            // Both branches put the new layout at index 0; adding to an empty list is the same as
            // inserting at 0. Index 0 is always the section on top, which closeOptionDetail
            // removes first.
            if (_optionStack.size() == 0) {
                _optionStack.add(layout);
            } else {
                _optionStack.add(0, layout);
            }

            // The main menu is hidden and the shared title text is switched to the section's
            // title. closeOptionDetail reverses both.
            AppUtils.hideViewGone(findViewById(R.id.layoutOption_Main));

            AppUtils.setTextResource(findViewById(R.id.txtOptionTitle), titleResId);

            AppUtils.showView(layout);
        } catch (Exception e1) {
        }
    }

    /**
     * Returns true when a section was closed, which tells onKeyDown and btnOptionCloseClick not to
     * leave the activity.
     */
    private boolean closeOptionDetail() {
        boolean ret = false;

        try {
            if (_optionStack != null && _optionStack.size() > 0) {
                View layout = _optionStack.remove(0);
                // The layout is removed from the stack before the check. If AppUtils.hideViewGone
                // returns false, it is still gone from the stack, the title and main menu are left
                // alone, and false makes the caller use its default back or finish path.
                if (AppUtils.hideViewGone(layout)) {
                    AppUtils.setTextResource(findViewById(R.id.txtOptionTitle), R.string.option);

                    AppUtils.showView(findViewById(R.id.layoutOption_Main));

                    ret = true;
                }
            }
        } catch (Exception e1) {
        }

        return ret;
    }

    /**
     * Order matters here: the ads-disabled flag is set first, the banner container is registered
     * next, and initAds runs last. Any failure is ignored so onCreate continues without a banner.
     */
    private void loadBanner() {
        try {
            adHelper.setAdsDisabled(AppSettings.isAdsDisabled());

            // 1. 배너 그룹 가져오기
            LinearLayout layoutBanner = findViewById(R.id.layoutBannerMain_Main);

            // 2. 배너 그룹 등록
            adHelper.addBannerGroup(layoutBanner);

            // 3. 초기화
            adHelper.initAds(activity);

        } catch (Exception e1) {
        }

    }

    // ========================================
    // Menu Section Click Handlers
    // ========================================

    public void layout_AppClick(View view) {
        // Each section handler passes its title string and its layout. All six share the one stack
        // in showOptionDetail.
        showOptionDetail(R.string.option_title_app, findViewById(R.id.layoutOption_App));
    }

    public void layout_DesignClick(View view) {
        showOptionDetail(R.string.option_title_design, findViewById(R.id.layoutOption_Design));
    }

    public void layout_NetworkClick(View view) {
        showOptionDetail(R.string.option_title_network, findViewById(R.id.layoutOption_Network));
    }

    public void layout_TextViewClick(View view) {
        showOptionDetail(R.string.option_title_text, findViewById(R.id.layoutOption_Text));
    }

    public void layout_ImageViewClick(View view) {
        showOptionDetail(R.string.option_title_image, findViewById(R.id.layoutOption_Image));
    }

    public void layout_PassClick(View view) {
        showOptionDetail(R.string.option_title_privacy, findViewById(R.id.layoutOption_Pass));
    }

    // ========================================
    // Close Button
    // ========================================

    public void btnOptionCloseClick(View view) {
        // The close button behaves like back: the first press closes an open section, and only a
        // press with none open finishes the activity.
        if (closeOptionDetail()) return;
        finish();
    }

    // ========================================
    // Config Backup / Restore
    // ========================================

    public void ConfigFile_Backup(View view) {
        // Shows the backup options dialog. Returning true from onSave reports success, and false
        // reports that no file could be written. The toast is shown here either way.
        try {
            BackupOptionsDialog dlg = new BackupOptionsDialog(activity, new BackupOptionsDialog.BackupCallback() {
                @Override
                public boolean onSave(BackupOptionsDialog dialog, ViewerOptions options) {
                    // 1. Save the chosen backup options
                    AppSettings.setBackupOptions(options);
                    // The chosen options are saved to preferences before any file is written, so
                    // they persist even if both writes fail.
                    AppSettings.saveSettings(activity);

                    // 2. Get Storage Paths
                    String sdPath = AppUtils.addTrailingSlash(AppUtils.resolveStoragePath(activity, "#SD"));
                    String extPath = AppUtils.addTrailingSlash(AppUtils.resolveStoragePath(activity, "#EXT_SD"));

                    // Check for duplicate paths
                    if (extPath.equalsIgnoreCase(sdPath)) {
                        // The same folder returned for both storage roots counts as having no
                        // external card; clearing extPath removes the duplicate fallback.
                        extPath = "";
                    }

                    // Trace: with roots E/ and S/, the file goes to E/ and falls back to S/. If
                    // both resolve to S/, extPath is empty, the file goes to S/ and there is no
                    // fallback.
                    String primaryPath = extPath.isEmpty() ? sdPath : extPath;
                    String backupPath = extPath.isEmpty() ? "" : sdPath;

                    // 3. Generate filename
                    String filename = AppUtils.getStringResource(activity, R.string.app_name_eng) + "_" +
                            AppUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".ezvcfg";

                    // The file name is app_name_eng, an underscore, the current time as
                    // yyyyMMdd_HHmmss and the .ezvcfg extension, so each backup gets a new name.
                    String fullPath = primaryPath + filename;

                    // 4. Save settings to file
                    boolean bRet = AppSettings.saveSettingsToFile(activity, fullPath, true);

                    // 5. Fallback to alternate path if first save failed
                    if (!bRet) {
                        // The second try reuses the same file name, under the other root.
                        if (!backupPath.isEmpty()) {
                            fullPath = backupPath + filename;
                            bRet = AppSettings.saveSettingsToFile(activity, fullPath, true);
                        }

                        if (!bRet) {
                            // Reached when the first write failed and either there was no fallback
                            // or the fallback failed too.
                            AppUtils.showToastRes(activity, R.string.msg_cfg_backup_error);
                            return false;
                        }
                    }

                    // 6. Success
                    AppUtils.showToastRes(activity, R.string.msg_cfg_backup_ok);
                    return true;
                }

                @Override
                public void onCancel(BackupOptionsDialog dialog) {
                }
            });
            dlg.show();
        } catch (Exception e) {
        }
    }

    /**
     * Lists backup files, lets the user pick one, then asks which option groups to restore. On
     * success the activity closes once the confirmation alert is dismissed.
     */
    public void ConfigFile_Restore(View view) {
        try {
            // 1. Get Backup File List
            List<File> backupFiles = AppSettings.getConfigBackupFiles(activity);

            // A null or empty list shows msg_file_not_found and opens no dialog.
            if (backupFiles != null && backupFiles.size() > 0) {
                // 2. Show File List Dialog
                BackupFileListDialog listDlg = new BackupFileListDialog(activity,
                        new FileListDialog.FileSelectListener() {
                            @Override
                            public boolean onFileSelected(FileListDialog dialog, String filePath) {
                                // A path that FileEntry cannot parse returns false to the file
                                // list dialog, and no restore dialog is shown.
                                FileEntry selectedEntry = FileEntry.parse(filePath);
                                if (selectedEntry == null) return false;

                                // The root part of the parsed entry is the path passed to
                                // loadSettingsFromFile below.
                                String rootPath = selectedEntry.getRootPart();

                                // 3. Show Restore Options Dialog
                                try {
                                    RestoreOptionsDialog optDlg = new RestoreOptionsDialog(activity, new RestoreOptionsDialog.RestoreCallback() {
                                        // Ignores its argument and finishes the activity. It is
                                        // used only from the success alert's dismiss listener.
                                        private void finishActivity(DialogInterface dialog) {
                                            activity.finish();
                                        }

                                        @Override
                                        public boolean onRestore(RestoreOptionsDialog dialog, ViewerOptions options) {
                                            try {
                                                // Load settings from file
                                                if (!AppSettings.loadSettingsFromFile(activity, rootPath, true, options)) {
                                                    AppUtils.showToastRes(activity, R.string.msg_cfg_restore_error);
                                                    return false;
                                                }

                                                // Loaded values are applied and the theme re-read at
                                                // once, so the alert is drawn in the restored theme.
                                                AppSettings.applyLoadedSettings(activity);
                                                ThemeUtils.applySavedTheme(activity, false);

                                                // Success: the activity closes when the message is dismissed
                                                String title = AppUtils.getStringResource(activity, R.string.option_view_cfg_backup);
                                                String msg = AppUtils.getStringResource(activity, R.string.msg_cfg_restore_ok);
                                                // Both strings use '|' where a line break is wanted.
                                                // Each one is turned into a newline here, before
                                                // display.
                                                title = title.replace('|', '\n');
                                                msg = msg.replace('|', '\n');
                                                AlertDialog alert = AppUtils.createAlertBuilder(activity)
                                                        .setTitle(title)
                                                        .setMessage(msg)
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .setPositiveButton(android.R.string.ok, (dialog2, which) -> {
                                                        })
                                                        .create();

                                                // Finishing is tied to dismissal, not to the OK
                                                // button, so closing the alert in any way ends the
                                                // activity.
                                                alert.setOnDismissListener(dialog2 -> finishActivity(dialog2));
                                                AppUtils.showDialogInstance(alert, Color.parseColor("#FF212121"));
                                                return true;
                                            } catch (Exception e) {
                                                return false;
                                            }
                                        }

                                        @Override
                                        public void onCancel(RestoreOptionsDialog dialog) {
                                        }
                                    });
                                    optDlg.show();
                                } catch (Exception e) {
                                }
                                // The list dialog always gets true once an entry parses, even if
                                // creating the restore dialog threw.
                                return true;
                            }

                            // After the list dialog is cancelled, the saved theme is re-applied.
                            @Override
                            public void onDialogCancelled(FileListDialog dialog) {
                                // File selection cancelled, re-apply the theme
                                ThemeUtils.applySavedTheme(activity, false);
                            }
                        });

                listDlg.show();
            } else {
                AppUtils.showToastRes(activity, R.string.msg_file_not_found);
            }
        } catch (Exception e) {
        }
    }

    // ========================================
    // App Password Handlers
    // ========================================

    public void btnAppPassRegClick(View view) {
        // A null listener registers the password with no follow-up.
        registerAppPass(null);
    }

    public void btnAppPassDelClick(View view) {
        // Deletion runs in PasscodeDialog's DEL mode with the shared passHelper.
        deleteAppPass();
    }

    // ========================================
    // Image View Touch Action Handlers
    // ========================================

    public void btnImageView_TouchDoubleClick(View view) {
        // The four touch-gesture buttons map to OptionTouchDialog with the viewer type and
        // gesture. Single tap is reached through txtTextView_TouchClick and
        // txtImageView_TouchClick.
        onNoActionClick(view);
        showTouchActionDialog(FileType.IMAGE, GestureType.DOUBLE_TAP);
    }

    public void btnImageView_TouchLongClick(View view) {
        onNoActionClick(view);
        showTouchActionDialog(FileType.IMAGE, GestureType.LONG_PRESS);
    }

    // ========================================
    // Text View Touch Action Handlers
    // ========================================

    public void btnTextView_TouchDoubleClick(View view) {
        onNoActionClick(view);
        showTouchActionDialog(FileType.TEXT, GestureType.DOUBLE_TAP);
    }

    public void btnTextView_TouchLongClick(View view) {
        onNoActionClick(view);
        showTouchActionDialog(FileType.TEXT, GestureType.LONG_PRESS);
    }

    // ========================================
    // Board, QA, Home Page
    // ========================================

    public void onGoBoardQAClick(View view) {
        // Each link handler reads its target from a string resource and opens it through
        // AppUtils.openUrl.
        AppUtils.openUrl(activity, AppUtils.getStringResource(activity, R.string.app_url_qa));
    }

    public void onGoHomePageClick(View view) {
        AppUtils.openUrl(activity, AppUtils.getStringResource(activity, R.string.app_url_help));
    }

    public void onAppDownWinClick(View view) {
        AppUtils.openUrl(activity, AppUtils.getStringResource(activity, R.string.app_down_win_url));
    }

    // ========================================
    // Terms
    // ========================================

    public void onTermPageClick(View view) {
        AppUtils.openUrl(activity, AppUtils.getStringResource(activity, R.string.app_url_term_condition));
    }

    // ========================================
    // Own banner
    // ========================================

    public void onMyBannerClick(View view) {
        // The banner opens through AppSettings, unlike the other links, which open resource URLs
        // directly.
        AppSettings.openBanner(activity);
    }

    // ========================================
    // Pro Buy
    // ========================================

    public void onProBuyClick(View view) {
        AppUtils.openUrl(activity, AppUtils.getStringResource(activity, R.string.app_pro_buy_url));
    }

    // ========================================
    // Helpers
    // ========================================

    public void setItemIndexText(int textViewId, int setIndex) {
        try {
            // setIndex is shown using the screen rotation names whatever textViewId is passed.
            // Both callers are rotation rows.
            setItemText(textViewId, AppSettings.getScreenRotateNames(activity), setIndex);
        } catch (Exception e1) {
        }
    }

    // Shows items[nValue] in the given TextView, clamping the index into range
    public void setItemText(int viewId, String[] items, int nValue) {
        if (items == null) return;
        try {
            TextView tv = findViewById(viewId);
            if (tv == null) return;

            // Clamping, for example with 4 items: 7 becomes 3 and -2 becomes 0. An empty array
            // turns into index 0, whose access throws and is caught, so the text stays unchanged.
            if (nValue >= items.length) nValue = items.length - 1;
            if (nValue < 0) nValue = 0;

            tv.setText(items[nValue]);
        } catch (Exception e1) {
        }
    }


    // ========================================
    // Section 1: App Settings
    // ========================================

    /**
     * 언어 설정 다이얼로그 표시
     */
    public void txtViewLangClick(View view) {
        // Shows the language choices with the saved language preselected. It returns quietly if
        // the manager, the saved code or the code list is missing.
        onNoActionClick(view);
        LanguageManager lang = AppSettings.getLanguageManager(activity);
        if (lang == null) return;

        String saved;
        try {
            saved = lang.getSavedLanguage();
        } catch (Exception e1) {
            saved = null;
        }
        // A failed or null read of the saved language stops here without opening a dialog.
        if (saved == null) return;

        // 설정 arrLang 로드
        List<String> codes = AppUtils.getStringArrayList(activity, R.array.arrLang);
        // An empty arrLang gives nothing to pick, so no dialog is built.
        if (codes.size() <= 0) {
            return;
        }

        // 코드별 이름
        String[] items = new String[codes.size()];
        // Defaults to the first entry. A saved code that matches no entry case-insensitively keeps
        // index 0 preselected.
        int setIndex = 0;
        for (int i = 0; i < codes.size(); i++) {
            items[i] = AppSettings.getLanguageName(activity, codes.get(i));
            if (codes.get(i).equalsIgnoreCase(saved)) {
                setIndex = i;
            }
        }

        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.language_setting_info))
                .setSingleChoiceItems(items, setIndex, (dialog, which) -> onLanguageChosen(items, codes, dialog, which));
        // The builder is never shown directly here; it goes to ThemeUtils.styleDialog. The same is
        // true for every list dialog in this class.
        ThemeUtils.styleDialog(builder);
    }

    private void onLanguageChosen(String[] items, List<String> codes, DialogInterface dialog, int which) {
        try {
            // Guards an out-of-range index before codes.get, since items and codes have the same
            // length.
            if (items.length <= which) return;

            String code = codes.get(which);

            // 선택한 값 저장
            AppSettings.setLanguage(activity, code);
            // The new code is saved before applyLanguageChange runs, so anything that reads the
            // settings during that call sees the new language.
            AppSettings.saveSettings(activity);
            AppSettings.applyLanguageChange();

            // UI 값 즉시 반영 (다시 읽지 않음)
            String langName = AppSettings.getLanguageName(activity, code);
            TextView tv = findViewById(R.id.txtViewLang);
            if (tv != null) {
                tv.setText(langName);
            }

            // The label is updated right away, but the toast says the app needs a restart for the
            // language to take full effect.
            AppUtils.showToastRes(activity, R.string.msg_app_restart_req);
        } catch (Exception e1) {
            // ignore
        } finally {
            // The dialog is dismissed in finally, so it closes even when saving throws.
            dialog.dismiss();
        }
    }

    public void txtAppThemeClick(View view) {
        onNoActionClick(view);

        // Fixed name-to-index mapping: dark 1, light 2, pink 3, brown 4, blue 5. An empty name or
        // any other name, including black, preselects 0.
        String theme = AppSettings.getSavedThemeName();
        int setIndex = 0;
        if (!theme.isEmpty()) {
            if (theme.equalsIgnoreCase("dark")) setIndex = 1;
            else if (theme.equalsIgnoreCase("light")) setIndex = 2;
            else if (theme.equalsIgnoreCase("pink")) setIndex = 3;
            else if (theme.equalsIgnoreCase("brown")) setIndex = 4;
            else if (theme.equalsIgnoreCase("blue")) setIndex = 5;
        }

        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_theme))
                .setSingleChoiceItems(R.array.arrAppTheme, setIndex, (dialog, which) -> onAppThemeChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onAppThemeChosen(DialogInterface dialog, int which) {
        try {
            String mode = "black";
            // Reverse of the mapping in txtAppThemeClick. Any index other than 1 to 5 stores
            // black, so index 0 and unexpected values both round-trip to 0.
            switch (which) {
                case 1:
                    mode = "dark";
                    break;
                case 2:
                    mode = "light";
                    break;
                case 3:
                    mode = "pink";
                    break;
                case 4:
                    mode = "brown";
                    break;
                case 5:
                    mode = "blue";
                    break;
                default:
                    mode = "black";
                    break;
            }

            AppSettings.setSavedThemeName(mode);
            AppSettings.saveSettings(activity);

            // The settings screen is re-colored first, and the change is then passed on through
            // applyThemeChange.
            applyTheme(true);

            AppSettings.applyThemeChange();

            AppUtils.setViewVisibilityById(activity, R.id.txtAppTheme, R.array.arrAppTheme, which);
            // Result 1011 is set so the caller gets that code when this activity finishes. Image
            // background color changes set the same code.
            setResult(1011);

            AppUtils.showToastRes(activity, R.string.msg_app_restart_req);
        } finally {
            // Dismissal is in finally, so the dialog closes even if theme handling throws. The
            // exception itself is not caught here.
            dialog.dismiss();
        }
    }

    public void txtScreenRotateClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            // setItems shows no preselected entry, unlike the single-choice dialogs, so the
            // current rotation is not marked in the list.
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_screen_rotate))
                    .setItems(R.array.arrScreenRotate, (dialog, which) -> onScreenRotateChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onScreenRotateChosen(DialogInterface dialog, int which) {
        AppSettings.setScreenRotate(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtScreenRotate, R.array.arrScreenRotate, AppSettings.getScreenRotate());

        // Rotation is applied to this screen at once, with FileType.NONE as on creation.
        AppSettings.applyScreenRotate(activity, FileType.NONE);
        dialog.dismiss();
    }

    public void txtBackKeyClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            // The stored back key index is passed as the preselected item.
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_back_key))
                    .setSingleChoiceItems(R.array.arrBackKey, AppSettings.getBackKey(), (dialog, which) -> onBackKeyChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onBackKeyChosen(DialogInterface dialog, int which) {
        AppSettings.setBackKey(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtBackKey, R.array.arrBackKey, AppSettings.getBackKey());
        dialog.dismiss();
    }

    public void txtViewTitleBarClick(View view) {
        try {
            TitleBarOptionDialog dlg = new TitleBarOptionDialog(activity, new TitleBarOptionDialog.OptionListener() {
                @Override
                public void onConfirmed(TitleBarOptionDialog dialog, boolean showTitleBar, boolean showBatt, boolean showTime, boolean showTimeUsed, boolean showFileName, boolean showOverlay, boolean showBottom) {
                    // Each flag is stored through its own setter.
                    AppSettings.setTitleBarShown(showTitleBar);
                    AppSettings.setTitleBarBattery(showBatt);
                    AppSettings.setTitleBarTime(showTime);
                    AppSettings.setTitleBarTimeUsed(showTimeUsed);
                    AppSettings.setTitleBarFileName(showFileName);
                    AppSettings.setTitleBarOverlay(showOverlay);
                    AppSettings.setTitleBarBottom(showBottom);
                    // The seven flags are saved in one call after all setters have run.
                    AppSettings.saveSettings(activity);

                    // The same code 2401 goes both to notifyOptionChanged and to postEvent.
                    AppSettings.notifyOptionChanged(2401);
                    AppSettings.postEvent(2401);

                    // Only the summary label is rebuilt; the dialog keeps its own copy of the
                    // flags.
                    updateTitleBarText();
                }

                @Override
                public void onCancelled(TitleBarOptionDialog dialog) {
                }
            });

            dlg.show();
        } catch (Exception e1) {
        }
    }

    /**
     * Builds the summary from enabled parts, each followed by a slash. For example, with battery
     * and file on and time off, ret is the battery label plus "/", then the file label plus "/",
     * and the page info label comes last. isTitleBarShown, overlay and bottom do not appear in the
     * text.
     */
    private void updateTitleBarText() {
        TextView tv = findViewById(R.id.txtViewTitleBar);
        if (tv == null) return;

        String ret = "";
        if (AppSettings.isTitleBarBattery()) {
            ret += AppUtils.getStringResource(activity, R.string.battery) + "/";
        }
        if (AppSettings.isTitleBarTime()) {
            // When the time part is on, the time-used flag picks between the time_usage label and
            // the plain time label.
            if (AppSettings.isTitleBarTimeUsed()) {
                ret += AppUtils.getStringResource(activity, R.string.time_usage) + "/";
            } else {
                ret += AppUtils.getStringResource(activity, R.string.time) + "/";
            }
        }

        if (AppSettings.isTitleBarFileName()) {
            ret += AppUtils.getStringResource(activity, R.string.file) + "/";
        }

        // The page info label is always added through AppUtils.joinPath, so it ends every summary.
        ret = AppUtils.joinPath(ret, AppUtils.getStringResource(activity, R.string.page_info));
        // With no part enabled ret starts empty; a leading slash from the join is cut so the label
        // does not begin with "/".
        if (ret.startsWith("/")) ret = ret.substring(1);
        tv.setText(ret);
    }

    public void txtOpenNextClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_open_next))
                    .setSingleChoiceItems(R.array.arrOpenNext, AppSettings.getResumePrompt().getValue(), (dialog, which) -> onOpenNextChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onOpenNextChosen(DialogInterface dialog, int which) {
        // The index becomes a ResumePrompt, and the label is redrawn from getValue. The row shows
        // the value the enum maps back to, not the raw index.
        AppSettings.setResumePrompt(ResumePrompt.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtOpenNext, R.array.arrOpenNext, AppSettings.getResumePrompt().getValue());
        dialog.dismiss();
    }

    public void txtReadDoneClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_read_done))
                    .setSingleChoiceItems(R.array.arrReadDone, AppSettings.getReadDone().getValue(), (dialog, which) -> onReadDoneChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onReadDoneChosen(DialogInterface dialog, int which) {
        // Same round trip through ResetPolicy for the read-done row.
        AppSettings.setReadDone(ResetPolicy.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtReadDone, R.array.arrReadDone, AppSettings.getReadDone().getValue());
        dialog.dismiss();
    }

    public void txtView_FileAniClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_file_ani))
                    .setSingleChoiceItems(R.array.arrPageAni, AppSettings.getFileAnimation().getValue(), (dialog, which) -> onFileAniChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onFileAniChosen(DialogInterface dialog, int which) {
        AppSettings.setFileAnimation(PageAnimation.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtView_FileAni, R.array.arrPageAni, AppSettings.getFileAnimation().getValue());
        dialog.dismiss();
    }

    // ========================================
    // Section 2: File Viewer Settings
    // ========================================

    private void onFileFolderSameToggled(SwitchCompat btn, View sender) {
        // Stores the switch state read after the tap.
        AppSettings.setFileFolderSame(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void deleteAppPass() {
        // Deletion of the app password goes through the passcode dialog in DEL mode.
        PasscodeDialog.show(activity, passHelper, PasscodeDialog.PassMode.DEL);
    }

    private void registerAppPass(PasscodeDialog.ResultListener listener) {
        // Opens the passcode dialog in NEW mode. listener may be null, as in btnAppPassRegClick.
        PasscodeDialog.showWithListener(activity, passHelper, PasscodeDialog.PassMode.NEW, listener);
    }

    // Fingerprint unlock needs an app password; ask for one first if none is set
    private void onAppPassToggled(SwitchCompat btn, View sender) {
        // Turning fingerprint on needs a stored app password. With none, an info alert appears and
        // the flag is not stored as on here; turning it off, or on with a password set, is stored
        // at once in the else branch.
        if (btn.isChecked() && AppSettings.getPassword(activity).isEmpty()) {
            AlertDialog dialog = AppUtils.createAlertBuilder(activity)
                    .setTitle(R.string.password_setting)
                    .setMessage(R.string.password_fingerprint_info)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(android.R.string.ok, (dialog2, which) -> onFingerprintPassConfirmed(btn, dialog2, which))
                    .create();

            // The OK button dismisses the alert too, so this runs right after OK while the
            // password is still empty: the switch is unchecked and false is saved. onSuccess in
            // onFingerprintPassConfirmed then checks it again and saves true once a password is
            // registered.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d1) {
                    if (AppSettings.getPassword(activity).isEmpty()) {
                        btn.setChecked(false);
                        AppSettings.setBiometricEnabled(btn.isChecked());
                        AppSettings.saveSettings(activity);
                    }
                }
            });

            AppUtils.showDialogInstance(dialog, Color.parseColor("#FF212121"));
        } else {
            // The normal path stores whatever state the tap left.
            AppSettings.setBiometricEnabled(btn.isChecked());
            AppSettings.saveSettings(activity);
        }
    }

    private void onFingerprintPassConfirmed(final SwitchCompat btn, DialogInterface dialog, int which) {
        // Registers a password and syncs the switch with the outcome. Success stores true and
        // cancelling stores false, so the flag is only on once a password exists.
        registerAppPass(new PasscodeDialog.ResultListener() {
            @Override
            public void onSuccess() {
                btn.setChecked(true);
                AppSettings.setBiometricEnabled(btn.isChecked());
                AppSettings.saveSettings(activity);
            }

            @Override
            public void onCancel() {
                btn.setChecked(false);
                AppSettings.setBiometricEnabled(btn.isChecked());
                AppSettings.saveSettings(activity);
            }
        });
    }

    public void txtModeBWClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        // This dialog has no title, like the soft key, icon and close-confirm dialogs.
        builder.setSingleChoiceItems(R.array.arrModeBW, AppSettings.getModeBW(), (dialog, which) -> onModeBWChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onModeBWChosen(DialogInterface dialog, int which) {
        AppSettings.setModeBW(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtModeBW, R.array.arrModeBW, AppSettings.getModeBW());
        dialog.dismiss();
    }

    private void onModeReaderToggled(SwitchCompat btn, View sender) {
        AppSettings.setModeReader(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtSoftKeyColorClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrSoftKeyColor, AppSettings.getSoftKeyColor(), (dialog, which) -> onSoftKeyColorChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onSoftKeyColorChosen(DialogInterface dialog, int which) {
        AppSettings.setSoftKeyColor(which);
        AppSettings.saveSettings(activity);
        // The soft key color is applied at once, before the label is redrawn.
        AppSettings.applySoftKeyColor(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtSoftKeyColor, R.array.arrSoftKeyColor, AppSettings.getSoftKeyColor());
        dialog.dismiss();
    }

    // ========================================
    // Section 3: Thumbnail / Cache / Drive
    // ========================================

    public void txtViewPermSDClick(View view) {
        onNoActionClick(view);
        // Passes an empty path to the SD permission request; what that means is up to
        // AppSettings.requestSdPermission.
        AppSettings.requestSdPermission(activity, "");
    }

    public void txtFileIconTypeClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrFileIconType, AppSettings.getFileIconType().getValue(), (dialog, which) -> onFileIconTypeChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onFileIconTypeChosen(DialogInterface dialog, int which) {
        // The file icon type index goes through DeleteScope.fromValue; the label is redrawn from
        // the stored enum's value.
        AppSettings.setFileIconType(DeleteScope.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtFileIconType, R.array.arrFileIconType, AppSettings.getFileIconType().getValue());
        dialog.dismiss();
    }

    public void txtFileIconSizeClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrThumbSize, AppSettings.getFileIconSize().getValue(), (dialog, which) -> onFileIconSizeChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onFileIconSizeChosen(DialogInterface dialog, int which) {
        // The icon size index goes through CornerPosition.fromValue, the same enum used for the
        // option button position.
        AppSettings.setFileIconSize(CornerPosition.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtFileIconSize, R.array.arrThumbSize, AppSettings.getFileIconSize().getValue());
        dialog.dismiss();
    }

    public void txtFolderIconTypeClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrFolderIconType, AppSettings.getFolderMarker().getValue(), (dialog, which) -> onFolderIconTypeChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onFolderIconTypeChosen(DialogInterface dialog, int which) {
        // The folder icon index goes through BookmarkMarker.fromValue.
        AppSettings.setFolderMarker(BookmarkMarker.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtFolderIconType, R.array.arrFolderIconType, AppSettings.getFolderMarker().getValue());
        dialog.dismiss();
    }

    // ========================================
    // Section 4: File list options / Cache Management
    // ========================================

    private void onFileSavePosToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileSavePos(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onFileVolKeyToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileVolKey(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onShowProcessMsgToggled(SwitchCompat btn, View sender) {
        AppSettings.setShowProcessMsg(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onShowEpubInfoToggled(SwitchCompat btn, View sender) {
        AppSettings.setShowEpubInfo(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtCacheTimeClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.cache_timeout))
                .setSingleChoiceItems(R.array.arrCacheTime, AppSettings.getCacheTime().getValue(), (dialog, which) -> onCacheTimeChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onCacheTimeChosen(DialogInterface dialog, int which) {
        AppSettings.setCacheTime(DeleteScope.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtCacheTime, R.array.arrCacheTime, AppSettings.getCacheTime().getValue());
        dialog.dismiss();
    }

    public void txtCacheDeleteClick(View view) {
        try {
            // Deletes the FILE and CACHE storage folders and shows the total bytes removed.
            // AppUtils.excludedPath is a static value shared with the delete code, so it is always
            // reset in finally.
            long nTotal = 0;

            // A local cache root is kept out of the deletion
            AppUtils.excludedPath = "";
            // Only a cache root under the network storage is kept out of the deletion. A parse
            // failure or any other root leaves nothing excluded.
            FileEntry cacheEntry = FileEntry.parse(AppSettings.getCacheDir());
            // The cache root is kept out of the deletion only when it parses and
            // StoragePaths.isRemote says it is remote. A parse failure or a local root leaves
            // excludedPath empty and nothing excluded.
            if (cacheEntry != null) {
                AppUtils.excludedPath = cacheEntry.getRootPart();
                if (!StoragePaths.isRemote(activity, AppUtils.excludedPath)) {
                    AppUtils.excludedPath = "";
                }
            }

            // The two byte counts are added, so the toast reports the combined size. An exception
            // here is not caught inside this method; it leaves after finally clears excludedPath.
            nTotal += AppSettings.deleteFiles(activity, StoragePaths.getStoragePath(activity, ServerProfile.Protocol.FILE), true);
            nTotal += AppSettings.deleteFiles(activity, StoragePaths.getStoragePath(activity, ServerProfile.Protocol.CACHE), true);

            String size = AppUtils.formatFileSize(nTotal);
            // Unlike most messages here, this toast text is an English literal, not a string
            // resource.
            AppUtils.showToast(activity, size + " of cache files deleted.");
        } finally {
            // Clearing here keeps any exclusion from leaking into later deletions elsewhere.
            AppUtils.excludedPath = "";
        }
    }

    public void txtIconCacheDeleteClick(View view) {
        try {
            long nTotal = 0;

            AppUtils.excludedPath = "";
            // A failure inside the delete is caught, so nTotal stays 0 and the toast reports that
            // formatted zero size.
            try {
                nTotal += AppSettings.deleteFiles(activity, StoragePaths.getStoragePath(activity, ServerProfile.Protocol.ICON), true);
            } catch (Exception e1) {
            }

            String size = AppUtils.formatFileSize(nTotal);
            AppUtils.showToast(activity, size + " of Thumbnail cache files deleted.");
        } finally {
            AppUtils.excludedPath = "";
        }
    }

    public void txtDownCacheDeleteClick(View view) {
        try {
            long nTotal = 0;

            AppUtils.excludedPath = "";
            try {
                // Same handling as the thumbnail cache, applied to the FTP storage path used for
                // downloads.
                nTotal += AppSettings.deleteFiles(activity, StoragePaths.getStoragePath(activity, ServerProfile.Protocol.FTP), true);
            } catch (Exception e1) {
            }

            String size = AppUtils.formatFileSize(nTotal);
            AppUtils.showToast(activity, size + " of download files deleted.");
        } finally {
            AppUtils.excludedPath = "";
        }
    }

    // ========================================
    // Section 5: Network Settings
    // ========================================

    private void onNetworkListWifiToggled(SwitchCompat btn, View sender) {
        AppSettings.setNetworkListWifi(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onNetworkDownWifiToggled(SwitchCompat btn, View sender) {
        AppSettings.setNetworkDownWifi(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onNetworkFileDownAllToggled(SwitchCompat btn, View sender) {
        AppSettings.setNetworkFileDownAll(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtCacheTimeDownClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.cache_timeout_down))
                .setSingleChoiceItems(R.array.arrCacheTime, AppSettings.getCacheTimeDown().getValue(), (dialog, which) -> onCacheTimeDownChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onCacheTimeDownChosen(DialogInterface dialog, int which) {
        AppSettings.setCacheTimeDown(DeleteScope.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtCacheTimeDown, R.array.arrCacheTime, AppSettings.getCacheTimeDown().getValue());
        dialog.dismiss();
    }

    // ========================================
    // Section 6: Option Menu Settings
    // ========================================

    public void txtHistoryMaxClick(View view) {
        onNoActionClick(view);
        // The callback redraws the history limit label after the dialog changes it. It looks
        // txtHistoryMax up again at that point.
        AppSettings.showHistoryMaxDialog(activity, findViewById(R.id.txtHistoryMax), () -> AppSettings.showHistoryMax(activity, findViewById(R.id.txtHistoryMax)));
    }

    public void txtFileCloseConfirmClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrFileClose, AppSettings.getFileCloseConfirm(), (dialog, which) -> onFileCloseConfirmChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onFileCloseConfirmChosen(DialogInterface dialog, int which) {
        AppSettings.setFileCloseConfirm(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtFileCloseConfirm, R.array.arrFileClose, AppSettings.getFileCloseConfirm());
        dialog.dismiss();
    }

    public void txtFileOverWriteClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_copy_move))
                .setSingleChoiceItems(R.array.arrFileOverWrite, AppSettings.getFileOverWrite(), (dialog, which) -> onFileOverWriteChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onFileOverWriteChosen(DialogInterface dialog, int which) {
        AppSettings.setFileOverWrite(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtFileOverWrite, R.array.arrFileOverWrite, AppSettings.getFileOverWrite());
        dialog.dismiss();
    }

    private void onFileSortAiToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileSortAI(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtViewFileSortClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_view_file_sort))
                .setSingleChoiceItems(R.array.arrViewFileSort, AppSettings.getViewFileSort(), (dialog, which) -> onViewFileSortChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onViewFileSortChosen(DialogInterface dialog, int which) {
        AppSettings.setViewFileSort(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtViewFileSort, R.array.arrViewFileSort, AppSettings.getViewFileSort());
        dialog.dismiss();
    }

    private void onSwipeMenuTabToggled(SwitchCompat btn, View sender) {
        AppSettings.setSwipeMenuTab(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void onOption_OpenStart(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_open_start))
                    .setSingleChoiceItems(R.array.arrOpenStart, AppSettings.getOpenStart(), (dialog, which) -> onOpenStartChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onOpenStartChosen(DialogInterface dialog, int which) {
        AppSettings.setOpenStart(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtOpenStart, R.array.arrOpenStart, AppSettings.getOpenStart());
        dialog.dismiss();
    }

    public void onOption_AppStart(View view) {
        try {
            onNoActionClick(view);
            // The order of these four labels must match populateMenuTabStart: index 0 is the file
            // list, which is the only index that shows the start folder row.
            String[] items = {
                    AppUtils.getStringResource(activity, R.string.filelist_file),
                    AppUtils.getStringResource(activity, R.string.filelist_history),
                    AppUtils.getStringResource(activity, R.string.filelist_favorite),
                    AppUtils.getStringResource(activity, R.string.filelist_bookmark)
            };

            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_menu_tab_start))
                    .setSingleChoiceItems(items, AppSettings.getMenuTabStart(), (dialog, which) -> onMenuTabStartChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onMenuTabStartChosen(DialogInterface dialog, int which) {
        AppSettings.setMenuTabStart(which);
        AppSettings.saveSettings(activity);
        // The label is rebuilt from the stored value, so the start folder row is shown or hidden
        // at the same moment.
        populateMenuTabStart(R.id.txtMenuTabStart, AppSettings.getMenuTabStart());
        dialog.dismiss();
    }

    // The start folder row is only shown when the file list is the start tab
    public void populateMenuTabStart(int viewId, int sel) {
        // Builds the four tab labels in the same order as onOption_AppStart and shows the one at
        // sel through AppUtils.setTextFromList.
        try {
            List<String> list = new ArrayList<>();
            list.add(AppUtils.getStringResource(activity, R.string.filelist_file));
            list.add(AppUtils.getStringResource(activity, R.string.filelist_history));
            list.add(AppUtils.getStringResource(activity, R.string.filelist_favorite));
            list.add(AppUtils.getStringResource(activity, R.string.filelist_bookmark));
            AppUtils.setTextFromList(activity, viewId, list, sel);

            LinearLayout txtBack = findViewById(R.id.layoutInitPath_Back);
            // Only sel 0, the file list, shows layoutInitPath_Back; every other tab hides it.
            if (sel == 0) {
                AppUtils.showView(txtBack);
            } else {
                AppUtils.hideViewGone(txtBack);
            }
        } catch (Exception e1) {
        }
    }

    public void onOption_InitPath(View view) {
        try {
            onNoActionClick(view);
            // The stored start folder is converted with StoragePaths.toFtpRelative before the
            // folder picker opens on it.
            String initPath = StoragePaths.toFtpRelative(activity, AppSettings.getInitPath(activity));

            new FileSelectDialog(activity, FileSelectDialog.FileSelectMode.ffFolder, initPath,
                    new FileSelectDialog.FileSelectListener() {
                        @Override
                        public boolean onFileChosen(FileSelectDialog dialog, String fullName) {
                            // Every callback except onOkSelected does nothing and returns false.
                            return false;
                        }

                        @Override
                        public boolean onOkSelected(FileSelectDialog dialog, String directory) {
                            try {
                                // A directory that FileEntry cannot parse returns false without
                                // changing the stored path.
                                FileEntry entry = FileEntry.parse(directory);
                                if (entry == null) return false;
                                // The entry is marked as a directory before toString, so the
                                // stored path is written in directory form.
                                entry.setDirectory(true);

                                AppSettings.setInitPath(activity, StoragePaths.toFtpRelative(activity, entry.toString()));
                                AppSettings.saveSettings(activity);
                                refreshInitPath();
                            } catch (Exception e1) {
                            }
                            // onOkSelected returns false on success and on failure alike. The
                            // label has already been refreshed through refreshInitPath.
                            return false;
                        }

                        @Override
                        public boolean onNoUseSelected(FileSelectDialog dialog) {
                            return false;
                        }

                        @Override
                        public boolean onImageModeChanged(FileSelectDialog dialog, ImageFit mode) {
                            return false;
                        }

                        @Override
                        public boolean onImageAlphaChanged(FileSelectDialog dialog, int alpha) {
                            return false;
                        }

                        @Override
                        public boolean onBwToggled(FileSelectDialog dialog, boolean bw) {
                            return false;
                        }

                        @Override
                        public boolean onBackgroundSelected(FileSelectDialog dialog, int index, boolean longClick) {
                            return false;
                        }

                        @Override
                        public void onDismissed(FileSelectDialog dialog) {
                        }
                    }).show();
        } catch (Exception e1) {
        }
    }

    public void onOption_InitPath_Delete(View view) {
        try {
            onNoActionClick(view);
            // An empty string clears the start folder; refreshInitPath then shows a blank label
            // because no entry is parsed from it.
            AppSettings.setInitPath(activity, "");
            AppSettings.saveSettings(activity);
            refreshInitPath();
        } catch (Exception e1) {
        }
    }

    private void refreshInitPath() {
        try {
            // The stored path is parsed, and its root part is shown through
            // StoragePaths.toCachePath. An unparsable path shows blank.
            String p = AppSettings.getInitPath(activity);
            FileEntry entry = FileEntry.parse(p);
            if (entry != null) {
                String rootPart = entry.getRootPart();
                p = StoragePaths.toCachePath(activity, rootPart);
            } else {
                p = "";
            }
            TextView tv = findViewById(R.id.txtInitPath);
            // The text is set only when it differs from the current one.
            AppUtils.setTextIfChanged(tv, p);
        } catch (Exception e1) {
        }
    }

    // ========================================
    // Section 7: Screen Settings
    // ========================================

    public void txtKeepScreenClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_keep_screen))
                    .setSingleChoiceItems(R.array.arrKeepScreen, AppSettings.getKeepScreen(), (dialog, which) -> onKeepScreenChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onKeepScreenChosen(DialogInterface dialog, int which) {
        // On API level 30 and above a warning toast is shown, but the choice is still saved and
        // applied below.
        if (Build.VERSION.SDK_INT >= 30) {
            AppUtils.showToastRes(activity, R.string.msg_not_os_support_11);
        }

        AppSettings.setKeepScreen(which);
        AppSettings.saveSettings(activity);
        // System bars are refreshed with layoutOption as the target view, so the new keep-screen
        // value takes effect on this screen.
        AppSettings.updateSystemBars(activity, null, findViewById(R.id.layoutOption), FileType.NONE);
        AppUtils.setViewVisibilityById(activity, R.id.txtKeepScreen, R.array.arrKeepScreen, AppSettings.getKeepScreen());
        dialog.dismiss();
    }

    public void txtFullScreenClick(View view) {
        try {
            onNoActionClick(view);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setTitle(AppUtils.getStringResource(activity, R.string.option_full_screen))
                    .setSingleChoiceItems(R.array.arrFullScreen, AppSettings.getFullScreen(), (dialog, which) -> onFullScreenChosen(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onFullScreenChosen(DialogInterface dialog, int which) {
        // The false argument is passed to AppSettings.setFullScreen along with the index; the row
        // is redrawn from the stored value.
        AppSettings.setFullScreen(activity, which, false);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtFullScreen, R.array.arrFullScreen, AppSettings.getFullScreen());

        // Choices at index 3 or above warn on devices below API level 28. The value is stored
        // anyway.
        if (which >= 3 && Build.VERSION.SDK_INT < 28) {
            AppUtils.showToastRes(activity, R.string.msg_not_os_support);
        }
        dialog.dismiss();
    }

    private void onBrightUseToggled(SwitchCompat btn, View sender) {
        // Brightness use is applied at once, so turning it off lets the screen leave the slider
        // value.
        AppSettings.setBrightUse(activity, btn.isChecked());
        AppSettings.saveSettings(activity);
        AppSettings.applyScreenBright(activity);
    }

    private void onGestureBrightToggled(SwitchCompat btn, View sender) {
        AppSettings.setGestureBright(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onGestureListToggled(SwitchCompat btn, View sender) {
        AppSettings.setGestureList(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onHighlightToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileHighlight(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onHighlightOldToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileHighlightOld(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onHighlightDoneToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileHighlightDone(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onFileShareSaveToggled(SwitchCompat btn, View sender) {
        AppSettings.setFileSharePos(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onSPenUseToggled(SwitchCompat btn, View sender) {
        AppSettings.setSPenUse(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtSPen_ButtonClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        // The three S Pen rows use setItems over the same arrSPenType, so none preselects its
        // current value.
        builder.setItems(R.array.arrSPenType, (dialog, which) -> onSPenButtonChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onSPenButtonChosen(DialogInterface dialog, int which) {
        // Each S Pen pick goes through TapAction.fromValue and is shown back from getValue.
        AppSettings.setSPenButton(TapAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtSPen_Button, R.array.arrSPenType, AppSettings.getSPenButton().getValue());
        dialog.dismiss();
    }

    public void txtSPen_AirVertClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrSPenType, (dialog, which) -> onSPenAirVertChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onSPenAirVertChosen(DialogInterface dialog, int which) {
        AppSettings.setSPenAirVert(TapAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtSPen_AirVert, R.array.arrSPenType, AppSettings.getSPenAirVert().getValue());
        dialog.dismiss();
    }

    public void txtSPen_AirHorzClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrSPenType, (dialog, which) -> onSPenAirHorzChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onSPenAirHorzChosen(DialogInterface dialog, int which) {
        AppSettings.setSPenAirHorz(TapAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtSPen_AirHorz, R.array.arrSPenType, AppSettings.getSPenAirHorz().getValue());
        dialog.dismiss();
    }

    private void onMuteTouchSoundToggled(SwitchCompat btn, View sender) {
        AppSettings.setMuteTouchSound(btn.isChecked());
        AppSettings.saveSettings(activity);
        AppSettings.applyTouchSound(activity);
    }

    // ========================================
    // Section 8: Button/Control Settings
    // ========================================

    public void txtOptionButton_PositionClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.btn_option_postion))
                .setSingleChoiceItems(R.array.arrButtonPosition, AppSettings.getOptionButtonPosition().getValue(), (dialog, which) -> onButtonPositionChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onButtonPositionChosen(DialogInterface dialog, int which) {
        AppSettings.setOptionButtonPosition(CornerPosition.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtOptionButton_Position, R.array.arrButtonPosition, AppSettings.getOptionButtonPosition().getValue());
        dialog.dismiss();
    }

    public void txtOptionButton_TransparentClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.btn_option_transparent))
                .setSingleChoiceItems(R.array.arrButtonTransparency, AppSettings.getOptionButtonTransparent(), (dialog, which) -> onButtonTransparentChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onButtonTransparentChosen(DialogInterface dialog, int which) {
        AppSettings.setOptionButtonTransparent(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtOptionButton_Transparent, R.array.arrButtonTransparency, AppSettings.getOptionButtonTransparent());
        dialog.dismiss();
    }

    // ========================================
    // Section 9: Text Viewer Settings
    // ========================================

    private void onTouchReverseToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextTouchReverse(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onDragPageToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextDragPage(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onPageHorzToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextPageHorz(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onZoomVertToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextZoomVert(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onZoomHorzToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextZoomHorz(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtTextView_ScreenRotateClick(View view) {
        onNoActionClick(view);
        try {
            // The same rotation names feed both the list and the label update, so the index picked
            // here is the index shown.
            String[] actions = AppSettings.getScreenRotateNames(activity);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setItems(actions, (dialog, which) -> onTextScreenRotateChosen(actions, dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onTextScreenRotateChosen(String[] actions, DialogInterface dialog, int which) {
        AppSettings.setTextScreenRotate(which);
        AppSettings.saveSettings(activity);
        // setItemText clamps which to the list length before showing it.
        setItemText(R.id.txtTextView_ScreenRotate, actions, which);
        dialog.dismiss();
    }

    public void txtTextView_PageMoveClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_text_view_page_move))
                .setSingleChoiceItems(R.array.arrTextView_PageMove, AppSettings.getTextPageMove(), (dialog, which) -> onTextPageMoveChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextPageMoveChosen(DialogInterface dialog, int which) {
        AppSettings.setTextPageMove(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_PageMove, R.array.arrTextView_PageMove, AppSettings.getTextPageMove());

        // User-defined touch areas: open the touch setup right away
        if (ScrollMode.fromValue(which) == ScrollMode.USER_TOUCH) {
            // Choosing user-defined touch areas opens the single-tap setup at once. It passes a
            // null view, which onNoActionClick accepts.
            txtTextView_TouchClick(null);
        }

        // The page-move dialog is dismissed after the touch dialog is opened.
        dialog.dismiss();
    }

    public void txtTextView_TouchClick(View view) {
        onNoActionClick(view);
        // The text viewer's single-tap layout is edited in OptionTouchDialog with FileType.TEXT.
        showTouchActionDialog(FileType.TEXT, GestureType.SINGLE_TAP);
    }

    private void onScrollSmoothToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextScrollSmooth(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onPagePrevLineToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextPagePrevLine(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtTextView_AniClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_page_ani))
                .setSingleChoiceItems(R.array.arrPageAni, AppSettings.getTextPageAnimation().getValue(), (dialog, which) -> onTextAniChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextAniChosen(DialogInterface dialog, int which) {
        AppSettings.setTextPageAnimation(PageAnimation.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_Ani, R.array.arrPageAni, AppSettings.getTextPageAnimation().getValue());
        dialog.dismiss();
    }

    private void onTtsLangSelectToggled(SwitchCompat btn, View sender) {
        AppSettings.setTtsLangSelect(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onTtsTelStopToggled(SwitchCompat btn, View sender) {
        AppSettings.setTtsTelStop(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onTtsNotiToggled(SwitchCompat btn, View sender) {
        AppSettings.setTtsNoti(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtTextView_TTS_IgnoreCharClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        // The pick goes through HanjaMode.fromValue and the label is redrawn from its value.
        builder.setItems(R.array.arrTTS_IgnoreChar, (dialog, which) -> onTtsIgnoreCharChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTtsIgnoreCharChosen(DialogInterface dialog, int which) {
        AppSettings.setTtsIgnoreChar(HanjaMode.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_TTS_IgnoreChar, R.array.arrTTS_IgnoreChar, AppSettings.getTtsIgnoreChar().getValue());
        dialog.dismiss();
    }

    private void onTextImgUseToggled(SwitchCompat btn, View sender) {
        try {
            // After saving, AppUtils.getPathSize is called on the local directory. Any exception
            // from the three calls is ignored.
            AppSettings.setTextImgUse(btn.isChecked());
            AppSettings.saveSettings(activity);

            AppUtils.getPathSize(activity, AppUtils.getLocalDirectory(activity));
        } catch (Exception e1) {
        }
    }

    private void onEpubFontUseToggled(SwitchCompat btn, View sender) {
        AppSettings.setEpubFontUse(btn.isChecked());
        AppSettings.saveSettings(activity);
        // The new value is also pushed into BookNavigator's static setting, read back from
        // AppSettings, so open books pick it up without a restart.
        BookNavigator.setUseEpubFont(AppSettings.isEpubFontUse());
    }

    private void onEpubLinkUseToggled(SwitchCompat btn, View sender) {
        AppSettings.setEpubLinkUse(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onBtUseToggled(SwitchCompat btn, View sender) {
        AppSettings.setTextBtUse(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onBtKeepConnectToggled(SwitchCompat btn, View sender) {
        // For non-premium users, turning keep-connect on only shows the pro-only toast and
        // returns, so the stored value is not changed. Turning it off is always saved.
        if (!AppSettings.isPremium() && btn.isChecked()) {
            AppUtils.showToastRes(activity, R.string.msg_app_pro_support_only);
            return;
        }

        AppSettings.setTextBtKeepConnect(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtTextView_BT_PlayPauseClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        // All Bluetooth and volume key rows for both viewers share arrBT_ButtonType and store
        // through AutoAction.fromValue.
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextBtPlayPauseChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextBtPlayPauseChosen(DialogInterface dialog, int which) {
        AppSettings.setTextBtPlayPause(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getTextBtPlayPause().getValue());
        dialog.dismiss();
    }

    public void txtTextView_BT_PrevClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextBtPrevChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextBtPrevChosen(DialogInterface dialog, int which) {
        AppSettings.setTextBtPrev(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getTextBtPrev().getValue());
        dialog.dismiss();
    }

    public void txtTextView_BT_NextClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextBtNextChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextBtNextChosen(DialogInterface dialog, int which) {
        AppSettings.setTextBtNext(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getTextBtNext().getValue());
        dialog.dismiss();
    }

    public void txtTextView_VolKey_UpClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextVolKeyUpChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextVolKeyUpChosen(DialogInterface dialog, int which) {
        AppSettings.setTextVolKeyUp(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyUp().getValue());
        dialog.dismiss();
    }

    public void txtTextView_VolKey_DownClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onTextVolKeyDownChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextVolKeyDownChosen(DialogInterface dialog, int which) {
        AppSettings.setTextVolKeyDown(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getTextVolKeyDown().getValue());
        dialog.dismiss();
    }

    public void txtTextView_BackKeyClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBackKey_Viewer, (dialog, which) -> onTextBackKeyChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onTextBackKeyChosen(DialogInterface dialog, int which) {
        // Viewer back key picks go through ExitAction.fromValue and use arrBackKey_Viewer, not the
        // app-level arrBackKey.
        AppSettings.setTextBackKey(ExitAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtTextView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getTextBackKey().getValue());
        dialog.dismiss();
    }

    // ========================================
    // Section 10: Image Viewer Settings
    // ========================================

    private void onImageBtUseToggled(SwitchCompat btn, View sender) {
        AppSettings.setImageBtUse(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onImageBtKeepConnectToggled(SwitchCompat btn, View sender) {
        // Same pro-only gate as the text viewer's keep-connect switch.
        if (!AppSettings.isPremium() && btn.isChecked()) {
            AppUtils.showToastRes(activity, R.string.msg_app_pro_support_only);
            return;
        }
        AppSettings.setImageBtKeepConnect(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtImageView_BT_PlayPauseClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageBtPlayPauseChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageBtPlayPauseChosen(DialogInterface dialog, int which) {
        AppSettings.setImageBtPlayPause(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BT_PlayPause, R.array.arrBT_ButtonType, AppSettings.getImageBtPlayPause().getValue());
        dialog.dismiss();
    }

    public void txtImageView_BT_PrevClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageBtPrevChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageBtPrevChosen(DialogInterface dialog, int which) {
        AppSettings.setImageBtPrev(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BT_Prev, R.array.arrBT_ButtonType, AppSettings.getImageBtPrev().getValue());
        dialog.dismiss();
    }

    public void txtImageView_BT_NextClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageBtNextChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageBtNextChosen(DialogInterface dialog, int which) {
        AppSettings.setImageBtNext(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BT_Next, R.array.arrBT_ButtonType, AppSettings.getImageBtNext().getValue());
        dialog.dismiss();
    }

    public void txtImageView_VolKey_UpClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageVolKeyUpChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageVolKeyUpChosen(DialogInterface dialog, int which) {
        AppSettings.setImageVolKeyUp(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_VolKey_Up, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyUp().getValue());
        dialog.dismiss();
    }

    public void txtImageView_VolKey_DownClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBT_ButtonType, (dialog, which) -> onImageVolKeyDownChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageVolKeyDownChosen(DialogInterface dialog, int which) {
        AppSettings.setImageVolKeyDown(AutoAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_VolKey_Down, R.array.arrBT_ButtonType, AppSettings.getImageVolKeyDown().getValue());
        dialog.dismiss();
    }

    public void txtImageView_BackKeyClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setItems(R.array.arrBackKey_Viewer, (dialog, which) -> onImageBackKeyChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageBackKeyChosen(DialogInterface dialog, int which) {
        AppSettings.setImageBackKey(ExitAction.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BackKey, R.array.arrBackKey_Viewer, AppSettings.getImageBackKey().getValue());
        dialog.dismiss();
    }

    private void onImageTouchReverseToggled(SwitchCompat btn, View sender) {
        AppSettings.setImageTouchReverse(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    /**
     * Only calls onNoActionClick, so a tap on this row changes nothing.
     */
    public void txtImageView_EtcClick(View view) {
        onNoActionClick(view);
    }

    public void txtImageView_ScreenRotateClick(View view) {
        onNoActionClick(view);
        try {
            // Image viewer rotation uses the same names and clamping as the text viewer row.
            String[] actions = AppSettings.getScreenRotateNames(activity);
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setItems(actions, (dialog, which) -> onImageScreenRotateChosen(actions, dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e1) {
        }
    }

    private void onImageScreenRotateChosen(String[] actions, DialogInterface dialog, int which) {
        AppSettings.setImageScreenRotate(which);
        AppSettings.saveSettings(activity);
        setItemText(R.id.txtImageView_ScreenRotate, actions, which);
        dialog.dismiss();
    }

    private void onImageDragPageToggled(SwitchCompat btn, View sender) {
        AppSettings.setImageDragPage(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtImageView_BackColorClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_image_view_back_color))
                .setSingleChoiceItems(R.array.arrBackColor, AppSettings.getImageBackColor(), (dialog, which) -> onImageBackColorChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageBackColorChosen(DialogInterface dialog, int which) {
        AppSettings.setImageBackColor(which);
        AppSettings.saveSettings(activity);
        // Sets result 1011, as a theme change does, so the caller receives that code after an
        // image background color change.
        setResult(1011);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getImageBackColor());
        dialog.dismiss();
    }

    public void txtImageView_PageHorzClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setSingleChoiceItems(R.array.arrImageView_Swipe_Horz, AppSettings.getImagePageHorz(), (dialog, which) -> onImagePageHorzChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImagePageHorzChosen(DialogInterface dialog, int which) {
        AppSettings.setImagePageHorz(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_PageHorz, R.array.arrImageView_Swipe_Horz, AppSettings.getImagePageHorz());
        dialog.dismiss();
    }

    private void onImageZoomKeepToggled(SwitchCompat btn, View sender) {
        AppSettings.setImageZoomKeep(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    private void onImagePageMoveZoomIgnoreToggled(SwitchCompat btn, View sender) {
        AppSettings.setImagePageMoveZoomIgnore(btn.isChecked());
        AppSettings.saveSettings(activity);
    }

    public void txtImageView_PageMoveClick(View view) {
        onNoActionClick(view);
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_image_view_page_move))
                .setSingleChoiceItems(R.array.arrImageView_PageMove, AppSettings.getImagePageMove(), (dialog, which) -> onImagePageMoveChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImagePageMoveChosen(DialogInterface dialog, int which) {
        AppSettings.setImagePageMove(which);
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_PageMove, R.array.arrImageView_PageMove, AppSettings.getImagePageMove());

        // User-defined touch areas: open the touch setup right away
        if (ScrollMode.fromValue(which) == ScrollMode.USER_TOUCH) {
            // Choosing user-defined touch areas opens the image single-tap setup, passing a null
            // view.
            txtImageView_TouchClick(null);
        }

        dialog.dismiss();
    }

    public void txtImageView_AniClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
        builder.setTitle(AppUtils.getStringResource(activity, R.string.option_page_ani))
                .setSingleChoiceItems(R.array.arrPageAni, AppSettings.getImagePageAnimation().getValue(), (dialog, which) -> onImageViewAniChosen(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onImageViewAniChosen(DialogInterface dialog, int which) {
        AppSettings.setImagePageAnimation(PageAnimation.fromValue(which));
        AppSettings.saveSettings(activity);
        AppUtils.setViewVisibilityById(activity, R.id.txtImageView_Ani, R.array.arrPageAni, AppSettings.getImagePageAnimation().getValue());
        dialog.dismiss();
    }

    public void txtImageView_TouchClick(View view) {
        onNoActionClick(view);
        // The image viewer's single-tap layout is edited in OptionTouchDialog with FileType.IMAGE.
        showTouchActionDialog(FileType.IMAGE, GestureType.SINGLE_TAP);
    }

    // ========================================
    // Touch Action Dialog
    // ========================================

    private void showTouchActionDialog(FileType file, GestureType mode) {
        // Opens OptionTouchDialog for one viewer type and gesture. Creation or show failures are
        // ignored, so a broken dialog just does not appear.
        try {
            new OptionTouchDialog(activity, file, mode,
                    new OptionTouchDialog.TouchDialogListener() {
                        // Both callbacks are empty, so no row on this screen is refreshed after
                        // the touch dialog closes.
                        @Override
                        public void onConfirm(OptionTouchDialog dlg) {
                        }

                        @Override
                        public void onCancel(OptionTouchDialog dlg) {
                        }
                    }
            ).show();
        } catch (Exception e1) {
        }
    }

    /**
     * Has an empty body, so the calls to it at the top of the click handlers do nothing. It
     * accepts null, which the USER_TOUCH paths pass.
     */
    public void onNoActionClick(View view) {
    }

}
