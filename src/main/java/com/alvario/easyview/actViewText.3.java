package com.alvario.easyview;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.catalog.ThemeColors;
import app.catalog.FileType;
import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import com.alvario.easyview.ezview.WordSelectMode;
import com.alvario.easyview.ezview.FindController;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.CornerPosition;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.ItemViewHelper;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.other.PageTurnListener;
import com.alvario.easyview.other.PageTurnController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class actViewText extends AppCompatActivity {

    private int pendingSize;
    private final AppCompatActivity activity;
    private PowerManager.WakeLock wakeLock;
    private CoordinatorLayout coordinatorLayout;
    private PageTurnController pageTurnController;
    private PageTurnListener adHelper;
    private String lastFileName;
    private final TtsController ttsController;
    private final AdController bannerAds;
    private final FindController findController;
    private LinearLayout mainLayout;
    private Handler handler;
    private Typeface currentTypeface;
    private LinearLayout bannerLayout;
    private com.alvario.easyview.opener.FileOpener dialogHelper;
    private static boolean ttsPaused;

    private void loadTextContent() {
        try {
            // When the opener is disabled, the host view is released and nothing is opened.
            if (!AppSettings.isOpenerEnabled()) {
                releaseHostView();
                return;
            }
            if (dialogHelper == null)
                return;
            dialogHelper.openViewer(this, getTextView());

        } catch (Exception ignored) {

        }
    }

    private void onWordWrapSelected(DialogInterface dialog, int which) {
        getTextView().setWordWrapType(WordSelectMode.fromCode(which));
        AppSettings.setWordWrapType(WordSelectMode.fromCode(which));
        AppSettings.saveSettings(this);
        // The label is refreshed from the getter after saving, so it shows the stored mode rather
        // than the raw dialog index.
        AppUtils.setViewVisibilityById(activity, R.id.txtWordWrapType, R.array.arrWordWrapType, AppSettings.getWordWrapMode().getCode());
        dialog.dismiss();
    }

    private void updateAutoScrollIcon(boolean isRunning) {
        LinearLayout layer = getViewMenuLayer();
        if (layer == null)
            return;
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null)
            return;
        ImageView icon = layer.findViewById(R.id.btnAutoScroll);
        if (icon == null)
            return;
        ImageView sideIcon = quickMenu.findViewById(R.id.btnTextView_Side_AutoScroll);
        if (sideIcon == null)
            return;
        int iconIdle = 2131231004;
        int iconRunning = 2131231003;
        // Both the menu icon and the side icon get the same resource so they stay in step. If any
        // of the four views is missing, neither icon changes.
        int iconRes = isRunning ? iconRunning : iconIdle;
        icon.setImageResource(iconRes);
        sideIcon.setImageResource(iconRes);
    }

    private void initLayouts() {
        AppSettings.applyStatusBarStyle(this);
        resetColorScheme();
        bindIndentOptions();
        bindOptionButtons();
        setupFontButtons();
        onPrepareSettings();
        bindOptionChecks();
        updateFabPositions(true);
        updateSettingsLabels();
    }

    private void initQuickMenu() {
        // When mainLayout is null, refreshQuickMenu is tried and the field is checked again below.
        // If it is still null, the method returns.
        if (mainLayout == null)
            refreshQuickMenu();
        com.alvario.easyview.other.FileListItemBinder.setDarkIcons(false);

        LinearLayout layer = mainLayout;
        if (layer == null)
            return;
        try {
            {
                CheckedTextView checkBox = layer.findViewById(R.id.chkBrightUse_Text_Quick);
                if (checkBox != null) {
                    checkBox.setChecked(AppSettings.isBrightUse());
                    // CheckedTextView does not toggle itself on click, so the toggle handler flips
                    // it.
                    checkBox.setOnClickListener(v -> onBrightUseToggle(checkBox, v));
                }
            }
            {
                SeekBar seekBar = layer.findViewById(R.id.seekScreenBright_Text_Quick);
                if (seekBar != null) {
                    // The brightness level is expected in the range 0 to 100.
                    seekBar.setMax(100);
                    seekBar.setProgress(AppSettings.getBrightnessLevel(this));
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                            // Only user drags are saved. Progress set from code arrives with
                            // fromUser false and does not write back.
                            if (fromUser) {
                                AppSettings.setBrightnessLevel(sb.getContext(), progress);
                                AppSettings.saveSettings(activity);
                                AppSettings.applyBrightness(sb.getContext());
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                        }
                    });
                }
            }
            AppSettings.applyNaviBarSpace(this, (Space) layer.findViewById(R.id.spaceNaviBar));
        } catch (Exception ignored) {
        }
    }

    public static boolean isTtsPaused() {
        return ttsPaused;
    }

    private void updateTtsPauseIcon(boolean blockPaused, boolean hideButton) {
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null)
            return;
        ImageView ivTtsPause = quickMenu.findViewById(R.id.btnTextView_Side_TTS_Pause);
        if (ivTtsPause == null)
            return;
        // This uses the same two resource ids as the auto-scroll icon. A paused block gets the id
        // that auto-scroll shows while running.
        ivTtsPause.setImageResource(blockPaused ? 2131231003 : 2131231004);
        if (hideButton)
            AppUtils.hideViewGone(ivTtsPause);
        else
            AppUtils.showView(ivTtsPause);
        // ttsPaused is static, so the value is shared by every instance and read through
        // isTtsPaused. It is updated before initPageLoader runs.
        ttsPaused = blockPaused;
        initPageLoader();
    }

    private void updateTtsIcon(boolean isTtsRunning) {
        boolean isActive = ttsController.isTtsActive();
        // TTS counts as running only when the caller says so and the controller is also active.
        boolean isRunning = isTtsRunning && isActive;
        LinearLayout layer = getViewMenuLayer();
        if (layer == null)
            return;
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null)
            return;
        ImageView icon = layer.findViewById(R.id.btnTTS);
        if (icon == null)
            return;
        ImageView sideIcon = quickMenu.findViewById(R.id.btnTextView_Side_TTS);
        if (sideIcon == null)
            return;
        int icoStart = R.drawable.ic_btn_speak_on;
        int icoStop = R.drawable.ic_btn_speak_off;
        int iconRes = isActive ? icoStop : icoStart;
        icon.setImageResource(iconRes);
        sideIcon.setImageResource(iconRes);
        // When TTS is not active, the pause button is hidden.
        updateTtsPauseIcon(isRunning, !isActive);
        // This equals isRunning, because isRunning already includes isActive.
        boolean isTtsRunning2 = isActive && isRunning;
        AppSettings.setTtsRunning(this, isTtsRunning2);
    }

    private boolean handleMessage(Message msg) {
        return handleMenuCommand(msg.what);
    }

    /**
     * All four buttons are hidden first and then at most one is shown. With applyCorner false they
     * all stay hidden. Any corner value not matched below, null included, shows the top right
     * button.
     */
    private void updateFabPositions(boolean applyCorner) {
        try {
            FloatingActionButton topRight = findViewById(R.id.fabTextViewOption_TopR);
            FloatingActionButton bottomLeft = findViewById(R.id.fabTextViewOption_BottomL);
            FloatingActionButton bottomRight = findViewById(R.id.fabTextViewOption_BottomR);
            FloatingActionButton topLeft = findViewById(R.id.fabTextViewOption_TopL);
            ThemeUtils.setAlphaForMode(topRight);
            ThemeUtils.setAlphaForMode(topLeft);
            ThemeUtils.setAlphaForMode(bottomLeft);
            ThemeUtils.setAlphaForMode(bottomRight);
            AppUtils.hideViewGone(topRight);
            AppUtils.hideViewGone(bottomLeft);
            AppUtils.hideViewGone(bottomRight);
            AppUtils.hideViewGone(topLeft);
            if (!applyCorner)
                return;
            CornerPosition corner = AppSettings.getCornerPosition();
            if (corner == CornerPosition.TOP_LEFT) {
                AppUtils.showView(topLeft);
            } else if (corner == CornerPosition.BOTTOM_LEFT) {
                AppUtils.showView(bottomLeft);
            } else if (corner == CornerPosition.BOTTOM_RIGHT) {
                AppUtils.showView(bottomRight);
            } else {
                AppUtils.showView(topRight);
            }
        } catch (Exception ignored) {
        }
    }

    private void initPageTurnListener() {
        try {
            // With TTS disabled the player is released, and no page turn controller or listener is
            // created.
            if (!AppSettings.isTtsEnabled()) {
                releaseTtsPlayer();
                return;
            }
            // The controller and listener are created once and reused. Only attachListener runs on
            // every call.
            if (pageTurnController == null) {
                pageTurnController = new PageTurnController();
            }
            if (adHelper == null) {
                adHelper = new PageTurnListener() {
                    @Override
                    public void onSwipeNext(boolean isTablet, float velocityY) {
                        // The sign of velocityY is passed on as a direction flag.
                        handlePageAction(AppSettings.getFlingNextAction(), isTablet, velocityY > 0);
                    }

                    @Override
                    public void onSwipePrev(boolean isTablet, float velocityY) {
                        handlePageAction(AppSettings.getFlingPrevAction(), isTablet, velocityY > 0);
                    }

                    @Override
                    public void onTap() {
                        handlePageAction(AppSettings.getTapAction(), true, true);
                    }
                };
            }
            pageTurnController.attachListener(this, adHelper);
        } catch (Exception ignored) {

        }
    }

    private void updateListButtons() {
        try {
            if (getTextView() == null)
                return;
            LinearLayout layer = getViewMenuLayer();
            if (layer == null)
                return;

            {
                if (getTextView().getZipList() != null && getTextView().getTocList().size() > 1) {
                    AppUtils.showView(layer.findViewById(R.id.btnFileList));
                    AppUtils.setViewEnabled(layer.findViewById(R.id.btnFileList), true);
                } else {
                    AppUtils.hideViewGone(layer.findViewById(R.id.btnFileList));
                    AppUtils.setViewEnabled(layer.findViewById(R.id.btnFileList), false);
                }
            }

            {
                // The folder button is shown and enabled only for more than one entry. A null or
                // single-entry list hides and disables it.
                if (getTextView().getFolderListLast() != null && getTextView().getFolderListLast().size() > 1) {
                    AppUtils.showView(layer.findViewById(R.id.btnFolderList));
                    AppUtils.setViewEnabled(layer.findViewById(R.id.btnFolderList), true);
                } else {
                    AppUtils.hideViewGone(layer.findViewById(R.id.btnFolderList));
                    AppUtils.setViewEnabled(layer.findViewById(R.id.btnFolderList), false);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void createTextLoader() {
        try {
            dialogHelper = new com.alvario.easyview.opener.FileOpener();
        } catch (Exception ignored) {

        }
    }

    private void onDefaultFontClick(View v) {
        try {
            AppSettings.setFontMode(0);
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    private void initWindow() {
        try {
            View rootView = this.getWindow().getDecorView();
            // The insets listener is installed only on API 28 and above.
            if (Build.VERSION.SDK_INT >= 28) {
                rootView.setOnApplyWindowInsetsListener(new ViewTextInsetsListener(this));
            }
            AppSettings.applyWindowSettings(this, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.applyStatusBarStyle(this);

            // These steps sit in their own try blocks, so a failure here or in the button wiring
            // does not skip the layout and color steps that follow.
            try {
                if (getTextView() != null)
                    getTextView().getTextInfo();
            } catch (Exception ignored) {
            }
            try {
                // findViewById returns null for a missing button. The setOnClickListener call then
                // throws, and the inner catch skips the rest of the wiring, including
                // updateFabPositions.
                ImageButton fabTopRight = findViewById(R.id.fabTextViewOption_TopR);
                ImageButton fabBottomLeft = findViewById(R.id.fabTextViewOption_BottomL);
                ImageButton fabBottomRight = findViewById(R.id.fabTextViewOption_BottomR);
                ImageButton fabTopLeft = findViewById(R.id.fabTextViewOption_TopL);
                View.OnClickListener onClick = v -> onNavigationClick(v);
                fabTopRight.setOnClickListener(onClick);
                fabBottomLeft.setOnClickListener(onClick);
                fabBottomRight.setOnClickListener(onClick);
                fabTopLeft.setOnClickListener(onClick);
                updateFabPositions(true);
            } catch (Exception ignored) {
            }
            AppSettings.applyReadingLayout(this);
            ThemeColors theme = ThemeUtils.palette;
            String colorString = AppUtils.getStringResource(this, theme.dialogBgColorRes);
            // Null or empty color strings are skipped. A malformed string makes Color.parseColor
            // throw, and the outer catch then also skips the app name color.
            if (colorString != null && !colorString.isEmpty())
                ThemeUtils.applyBackgroundColorToIds(this, false, Color.parseColor(colorString), R.id.layerDialog_Main);
            colorString = AppUtils.getStringResource(this, theme.appNameColorRes);
            if (colorString != null && !colorString.isEmpty())
                ThemeUtils.applyBackgroundColorToIds(this, false, Color.parseColor(colorString), R.id.txtDialogAppName);
        } catch (Exception ignored) {

        }

    }

    private void applyFont() {
        try {
            // When the last file can be resumed and a current path exists, a successful
            // applyFontFile ends the method and the font type settings are not used.
            if (AppSettings.isLastFileResumable()) {
                if (!BookNavigator.getCurrentPath().isEmpty()) {
                    if (applyFontFile(BookNavigator.getCurrentPath())) {
                        return;
                    }
                }

            }

            int fontType = AppSettings.getFontType();
            int boldFlag = AppSettings.isFontBold() ? 1 : 0;
            // The cache key joins font type, bold flag and shadow flag, so changing any one of
            // them forces a reload. For example, type 3, bold on, shadow off and path "/f.ttf"
            // give "3#1#0#/f.ttf".
            String cacheKey = fontType + "#" + boldFlag + "#" + (AppSettings.isFontShadow() ? 1 : 0);
            // For custom fonts the file path joins the key, so picking a different file reloads
            // even though the type stays 3.
            if (fontType == 3) {
                //custom font
                String fontPath = AppSettings.getCustomFontPath();
                cacheKey += "#" + fontPath;
            }
            // The typeface is rebuilt only when the key differs from the last applied one. The
            // comparison ignores case, so custom paths that differ only in letter case count as
            // the same font.
            if (lastFileName == null || lastFileName.isEmpty() || !lastFileName.equalsIgnoreCase(cacheKey)) {
                // Load typeface by type
                switch (fontType) {
                    case 1:
                        // built-in font 1
                        currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
                        break;
                    case 2:
                        // built-in font 2
                        currentTypeface = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
                        break;
                    case 3:
                        // custom font file
                        String fontPath = AppSettings.getCustomFontPath();
                        currentTypeface = loadTypeface(fontPath);
                        break;
                    // Type 0 and any value other than 1 to 3 fall back to the normal default
                    // typeface.
                    default:
                        // default typeface
                        currentTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                        break;
                }

                // A null typeface, such as when the custom file fails to load, leaves the view
                // untouched and the cache key unchanged.
                if (getTextView() != null && currentTypeface != null) {
                    // The layout cache is cleared before the new typeface goes in, and relayout
                    // runs last, after the shadow flag is set, so one relayout picks up both
                    // changes.
                    getTextView().clearLayoutCache();
                    getTextView().setTextView((TextView) findViewById(R.id.txtPreview));
                    boolean result = getTextView().applyTypeface(currentTypeface, boldFlag);
                    if (result) {
                        // The key is stored only when applyTypeface reports success, so a failed
                        // apply is retried on the next call.
                        lastFileName = cacheKey;
                    }
                    getTextView().setFontShadow(AppSettings.isFontShadow());
                    getTextView().relayout();
                }
            }

        } catch (Exception ignored) {
        }
    }

    private void initViewMenu() {
        try {
            LinearLayout layer = getViewMenuLayer();
            if (layer != null) {
                AppUtils.showView(layer.findViewById(R.id.btnTTS));
                AppUtils.hideViewGone(layer.findViewById(R.id.btnTTS_Stop));
                AppUtils.hideViewGone(layer.findViewById(R.id.btnShortcut));
                AppUtils.hideViewGone(layer.findViewById(R.id.btnFileSave));
                AppUtils.showView(layer.findViewById(R.id.btnFind_Text));
                // Both list buttons start disabled. updateListButtons enables them once the text
                // view has enough entries.
                AppUtils.setViewEnabled(layer.findViewById(R.id.btnFileList), false);
                AppUtils.setViewEnabled(layer.findViewById(R.id.btnFolderList), false);
                ImageButton btnTts = layer.findViewById(R.id.btnTTS);
                if (btnTts != null) {
                    btnTts.setOnClickListener(this::onTTSClick);
                }
                ImageButton btnAutoScroll = layer.findViewById(R.id.btnAutoScroll);
                if (btnAutoScroll != null) {
                    btnAutoScroll.setOnClickListener(this::onAutoScrollClick);
                }
                ImageButton btnFindText = layer.findViewById(R.id.btnFind_Text);
                if (btnFindText != null) {
                    btnFindText.setOnClickListener(this::btnFind_TextClick);
                }
                ImageButton btnFileList = layer.findViewById(R.id.btnFileList);
                if (btnFileList != null) {
                    btnFileList.setOnClickListener(this::onFileListClick);
                }
                ImageButton btnFolderList = layer.findViewById(R.id.btnFolderList);
                if (btnFolderList != null) {
                    btnFolderList.setOnClickListener(this::onFolderListClick);
                }
                ImageButton btnBookmark = layer.findViewById(R.id.btnBookmark);
                if (btnBookmark != null) {
                    btnBookmark.setOnClickListener(this::onBookmark_ListClick);
                }
                ImageButton btnBookmarkAdd = layer.findViewById(R.id.btnBookmark_Add);
                if (btnBookmarkAdd != null) {
                    btnBookmarkAdd.setOnClickListener(this::onBookmark_AddClick);
                }
                ImageButton btnScreenRotate = layer.findViewById(R.id.btnScreenRotate);
                if (btnScreenRotate != null) {
                    btnScreenRotate.setOnClickListener(this::onScreenRotateClick);
                }
                // Every option section is prepared before any is updated.
                ItemViewHelper.prepare(findViewById(R.id.layerTextViewOption_Split));
                ItemViewHelper.prepare(findViewById(R.id.layerTextViewOption_Margin));
                ItemViewHelper.prepare(findViewById(R.id.layerTextViewOption_Font));
                ItemViewHelper.prepare(findViewById(R.id.layerTextViewOption_Color));
                ItemViewHelper.prepare(findViewById(R.id.layerTextViewOption_Etc));
                ItemViewHelper.update(findViewById(R.id.layerTextViewOption_Split), true);
                ItemViewHelper.update(findViewById(R.id.layerTextViewOption_Margin), true);
                ItemViewHelper.update(findViewById(R.id.layerTextViewOption_Font), true);
                ItemViewHelper.update(findViewById(R.id.layerTextViewOption_Color), true);
                ItemViewHelper.update(findViewById(R.id.layerTextViewOption_Etc), true);
                refreshOptionLayers(false);
                TextView btnOptionApp = findViewById(R.id.btnOptionApp);
                if (btnOptionApp != null) {
                    btnOptionApp.setOnClickListener(this::btnOptionClick);
                }
                ImageButton btnOptionMore = layer.findViewById(R.id.btnOptionMore);
                if (btnOptionMore != null) {
                    btnOptionMore.setOnClickListener(v -> onOptionMoreClick(v));
                }
                SeekBar seekPageMove = layer.findViewById(R.id.seekPageMove);
                if (seekPageMove != null) {
                    seekPageMove.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                            try {
                                if (fromUser && getTextView() != null) {
                                    // The seek bar position is passed directly as the page index.
                                    getTextView().setPage(progress);
                                }
                            } catch (Exception ignored) {
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar sb) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar sb) {
                        }
                    });
                }
                TextView txtPageMax = layer.findViewById(R.id.txtPageMax);
                if (txtPageMax != null) {
                    txtPageMax.setOnClickListener(v -> onPageMaxClick(v));
                }
                ImageButton btnPagePrev = layer.findViewById(R.id.btnPagePrev);
                if (btnPagePrev != null) {
                    btnPagePrev.setOnClickListener(v -> onPagePrevClick(v));
                }
                ImageButton btnPageNext = layer.findViewById(R.id.btnPageNext);
                if (btnPageNext != null) {
                    btnPageNext.setOnClickListener(v -> onPageNextClick(v));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void onFirstFontClick(View v) {
        try {
            AppSettings.setFontMode(1);
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    private void onCustomFontSelected(String fontPath) {
        // The path is stored before the pro check. On a non-pro build with a non-empty path, the
        // method returns before saving settings or changing the font mode.
        AppSettings.setCustomFontPath(fontPath);
        // custom fonts are limited to the pro version
        if (!AppSettings.isProVersion() && fontPath != null && !fontPath.isEmpty()) {
            AppUtils.showToast(this, R.string.msg_app_pro_support_only);
            return;
        }
        String savedPath = AppSettings.getCustomFontPath();
        // The font mode changes to custom only when a non-empty path is stored. A null or empty
        // path keeps the current mode but still saves and reapplies.
        if (savedPath != null && !savedPath.isEmpty()) {
            AppSettings.setFontMode(3);
        }
        AppSettings.saveSettings(this);
        applyFont();
    }

    private boolean isOptionLayerVisible() {
        return AppUtils.isViewVisible(findViewById(R.id.layerTextViewOption));
    }

    private void initMessageHandler() {
        if (handler == null) {
            // The handler is created once, on the main looper, so posted messages run on the UI
            // thread whichever thread sends them. The boolean from handleMenuCommand tells the
            // Handler whether the message was consumed.
            handler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));
        }
        // This is registered on every call, so AppSettings always points at this activity's
        // handler.
        AppSettings.setMessageHandler(handler);
    }

    private void onSecondFontClick(View v) {
        try {
            AppSettings.setFontMode(2);
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    private void refreshLayout() {
        try {
            // Two separate try blocks keep a failure in the first group from stopping the label,
            // banner and option layer updates.
            AppSettings.applyNaviBarSpaceVisibility(this, (Space) findViewById(R.id.spaceNaviBar), true);
            updateListButtons();
            AppUtils.hideKeyboard(this);
        } catch (Exception ignored) {
        }

        try {
            updateSettingsLabels();
            bannerAds.attachGroup(bannerLayout);
            pushView(findViewById(R.id.layerTextViewOption), false);
        } catch (Exception ignored) {
        }
    }

    private void onSettingsResult(ActivityResult result) {
        try {
            // Result code 1011 from the settings screen is passed on to this activity's caller.
            if (result.getResultCode() == 1011) {
                setResult(1011);
            }

            AppSettings.saveSettings(activity);
            AppSettings.applyWindowSettings(activity, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.applyStatusBarStyle(activity);
            // A malformed status bar color name makes parseColor throw. The outer catch then skips
            // the timer, buttons, TTS options and text reload that follow.
            AppSettings.setStatusBarColor(activity, Color.parseColor(AppSettings.getStatusBarColorName()));
            AppSettings.applyTimerDisplay(activity, ttsController.elapsedTime);
            updateFabPositions(true);

            ttsController.applyOptions();

            if (getTextView() != null) {
                loadTextContent();
                initPageTurnListener();
                getTextView().getTextInfo();
                getTextView().setPagePrevLine(AppSettings.getPagePrevLineCount());
                getTextView().setScrollSmooth(AppSettings.isScrollSmooth());
                // Reflow runs last, after page line count and scroll mode are set.
                getTextView().reflow();
            }
        } catch (Exception ignored) {
        }
    }

    private void onFontBoldToggle(CheckedTextView checkBox, View v) {
        try {
            // CheckedTextView does not toggle on click. The state is flipped here and then read
            // back as the new bold setting.
            checkBox.setChecked(!checkBox.isChecked());
            AppSettings.setFontBold(checkBox.isChecked());
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

}
