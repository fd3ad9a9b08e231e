package com.alvario.easyview;


import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.charset.TextEncoding;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import com.alvario.easyview.ezview.ContentMode;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.opener.FileOpenerRef;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AutoAction;
import com.alvario.easyview.settings.ExitAction;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.MediaSessionManager;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ThemeManager;
import com.alvario.easyview.themes.Theme;
import java.util.List;

public class actViewText extends AppCompatActivity {

    private static boolean initialized;
    private final AppCompatActivity activity;
    private final ContentMode ezViewInfo;
    private final List<View> pendingViews;
    private final TtsController ttsController;
    private final AdController adController;
    public int currentMode;
    private PowerManager.WakeLock wakeLock;
    private CoordinatorLayout coordinatorLayout;
    private Handler handler;
    private BroadcastReceiver receiver;
    private FileOpenerRef dialogHelper;
    private String backColorName;
    private long lastBackPressTime;
    private String lastFileName;
    private int encodeIndex;
    private boolean searchStopped;

    private void setupFontButtons() {
        RadioButton b0 = findViewById(R.id.rgFont_SanSerif);
        if (b0 != null) b0.setOnClickListener(v -> onDefaultFontClick(v));

        RadioButton b1 = findViewById(R.id.rgFont_NaMyungjo);
        if (b1 != null) b1.setOnClickListener(v -> onFirstFontClick(v));

        RadioButton b2 = findViewById(R.id.rgFont_NaSquare);
        if (b2 != null) b2.setOnClickListener(v -> onSecondFontClick(v));


        Typeface typeface0 = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        if (b0 != null && typeface0 != null) {
            b0.setTypeface(typeface0, Typeface.NORMAL);
        }

        // Each asset font has its own try, so one missing or unreadable file leaves only that
        // button in the default face.
        try {
            Typeface typeface1 = Typeface.createFromAsset(getAssets(), "fonts/iropkebatangm.otf");
            if (b1 != null && typeface1 != null) {
                b1.setTypeface(typeface1, Typeface.NORMAL);
            }
        } catch (Exception ignored) {
        }

        try {
            Typeface typeface2 = Typeface.createFromAsset(getAssets(), "fonts/nixgonfonts.otf");
            if (b2 != null && typeface2 != null) {
                b2.setTypeface(typeface2, Typeface.NORMAL);
            }
        } catch (Exception ignored) {
        }

        RadioButton userRadio = findViewById(R.id.rgFont_User);
        // Font type 3 restores the user-chosen font by name.
        if (userRadio != null && AppSettings.getFontType() == 3) {
            onCustomFontSelected(AppSettings.getUserFontName());
        }

        CheckedTextView fontBold = findViewById(R.id.chkFontBold);
        if (fontBold != null) {
            fontBold.setChecked(AppSettings.isFontBold());
            fontBold.setOnClickListener(v -> toggleFontBold(fontBold, v));
        }

        CheckedTextView fontShadow = findViewById(R.id.chkFontShadow);
        if (fontShadow != null) {
            fontShadow.setChecked(AppSettings.isFontShadow());
            fontShadow.setOnClickListener(v -> toggleFontShadow(fontShadow, v));
        }

    }

    private void toggleFontShadow(CheckedTextView view, View v) {
        try {
            // CheckedTextView does not toggle on click, so the state is flipped here before it is
            // saved.
            view.setChecked(!view.isChecked());
            AppSettings.setFontShadow(view.isChecked());
            AppSettings.save(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    // charset/encoding dialog
    private void onEncodeSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        this.encodeIndex = which;
        FileEntry p = FileEntry.parse(getTextView().getFileName());
        // Only an automatically detected encoding has the chosen code written into the file name,
        // so a reopen keeps the manual choice. An explicit encoding in the name is left alone.
        if (p != null && p.getTextType() == TextEncoding.ttAuto) {
            getTextView().textEncoding = TextEncoding.ttUTF8;
            p.setTextTypeCode(this.encodeIndex);
            getTextView().setFileName(p.toString());
        }
        // Applied in every case, whether or not the file name was rewritten.
        getTextView().setEncodeType(TextEncoding.fromCode(this.encodeIndex));
        updateEncodeButton();
    }

    private void bindOptionButtons() {
        ImageButton b1 = findViewById(R.id.btnOptFontSizeDec);
        if (b1 != null) b1.setOnClickListener(this::btnOptFontSizeDecClick);

        ImageButton b2 = findViewById(R.id.btnOptFontSizeInc);
        if (b2 != null) b2.setOnClickListener(this::btnOptFontSizeIncClick);

        ImageButton b3 = findViewById(R.id.btnOptLineDec);
        if (b3 != null) b3.setOnClickListener(this::btnOptLineDecClick);

        ImageButton b4 = findViewById(R.id.btnOptLineInc);
        if (b4 != null) b4.setOnClickListener(this::btnOptLineIncClick);

        ImageButton b5 = findViewById(R.id.btnOptCharDec);
        if (b5 != null) b5.setOnClickListener(this::btnOptCharDecClick);

        ImageButton b6 = findViewById(R.id.btnOptCharInc);
        if (b6 != null) b6.setOnClickListener(this::btnOptCharIncClick);

        ImageButton b7 = findViewById(R.id.btnMarginDec);
        if (b7 != null) b7.setOnClickListener(this::btnOptMarginDecClick);

        ImageButton b8 = findViewById(R.id.btnMarginInc);
        if (b8 != null) b8.setOnClickListener(this::btnOptMarginIncClick);

        ImageButton b9 = findViewById(R.id.btnMarginTopDec);
        if (b9 != null) b9.setOnClickListener(this::btnOptMarginTopDecClick);

        ImageButton b10 = findViewById(R.id.btnMarginTopInc);
        if (b10 != null) b10.setOnClickListener(this::btnOptMarginTopIncClick);

        ImageButton b11 = findViewById(R.id.btnFontScaleDec);
        if (b11 != null) b11.setOnClickListener(this::btnFontScaleDecClick);

        ImageButton b12 = findViewById(R.id.btnFontScaleInc);
        if (b12 != null) b12.setOnClickListener(this::btnFontScaleIncClick);
    }

    private void bindOptionChecks() {
        CheckedTextView b1 = findViewById(R.id.chkChangeHanja);
        if (b1 != null) {
            b1.setChecked(AppSettings.isChangeHanja());
            b1.setOnClickListener(v -> toggleChangeHanja(b1, v));
        }

        CheckedTextView b2 = findViewById(R.id.chkChangeJapan);
        if (b2 != null) {
            b2.setChecked(AppSettings.isChangeJapan());
            b2.setOnClickListener(v -> toggleChangeJapan(b2, v));
        }

        AppUtils.setArrayText(this, R.id.txtWordWrapType, R.array.arrWordWrapType, AppSettings.getWordWrapType().getValue());

        CheckedTextView b3 = findViewById(R.id.chkImgUse);
        if (b3 != null) {
            b3.setChecked(AppSettings.isImageUse());
            b3.setOnClickListener(v -> toggleImageUse(b3, v));
        }

        CheckedTextView b4 = findViewById(R.id.chkLinkUse);
        if (b4 != null) {
            b4.setChecked(AppSettings.isLinkUse());
            b4.setOnClickListener(v -> toggleLinkUse(b4, v));
        }

        CheckedTextView b5 = findViewById(R.id.chkUnicodeDecimal);
        if (b5 != null) {
            b5.setChecked(AppSettings.isUnicodeDecimal());
            b5.setOnClickListener(v -> toggleUnicodeDecimal(b5, v));
        }

        AppUtils.setArrayText(this, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVertMode().getValue());

        AppUtils.setArrayText(this, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getValue());
    }

    private void confirmFileAction(String data, DialogInterface dialog, int func) {
        ImageStorage.getSettings().open(activity, handler, data);
    }

    private void bindIndentOptions() {
        CheckedTextView b1 = findViewById(R.id.chkIndent);
        if (b1 != null) {
            b1.setChecked(AppSettings.isIndent());
            b1.setOnClickListener(v -> toggleIndent(b1, v));
        }

        TextView b2 = findViewById(R.id.txtIndentSize);
        if (b2 != null) {
            b2.setText(String.valueOf(AppSettings.getIndentSize()));
            b2.setOnClickListener(v -> showIndentDialog(b2, v));
        }

        CheckedTextView b3 = findViewById(R.id.chkTrimLeft);
        if (b3 != null) {
            b3.setChecked(AppSettings.isTrimLeft());
            b3.setOnClickListener(v -> onTrimLeftToggle(b3, v));
        }

        CheckedTextView b4 = findViewById(R.id.chkTrimRight);
        if (b4 != null) {
            b4.setChecked(AppSettings.isTrimRight());
            b4.setOnClickListener(v -> toggleTrimRight(b4, v));
        }

        AppUtils.setArrayText(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrange().getValue());

        CheckedTextView b5 = findViewById(R.id.chkRubyUse);
        if (b5 != null) {
            b5.setChecked(AppSettings.isRubyUse());
            b5.setOnClickListener(v -> toggleRuby(b5, v));
        }

        AppUtils.setArrayText(this, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());

        CheckedTextView b6 = findViewById(R.id.chkSplitLine);
        if (b6 != null) {
            b6.setChecked(AppSettings.isSplitLine());
            b6.setOnClickListener(v -> toggleSplitLine(b6, v));
        }

        AppUtils.setArrayText(this, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue());
    }

    private void toggleChangeHanja(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setChangeHanja(view.isChecked());
            // Saved from the view's value rather than the check box, so the setting matches what
            // the view accepted.
            AppSettings.setChangeHanja(getTextView().getChangeHanja());
            AppSettings.save(this);
        } catch (Exception ignored) {
        }
    }

    private void resetColorScheme() {
        try {
            // Captured before applyTheme replaces the current theme name, so it can be kept as the
            // saved theme.
            String oldTheme = AppSettings.getThemeName();

            ThemeManager.applyTheme(this, Theme.BLACK);
            FileListItemBinder.setDarkIcons(false);

            AppSettings.setSavedTheme(oldTheme);
            reloadTheme();
        } catch (Exception ignored) {
        }
    }

    private void reapplyColors() {
        applyColors(getTextView().getFontColor(), getTextView().getBackColor());
    }

    private void requestRedraw() {
        postMessage(2522);
    }

    private void toggleChangeJapan(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setChangeJapan(view.isChecked());
            AppSettings.setChangeJapan(getTextView().getChangeJapan());
            AppSettings.save(this);
        } catch (Exception ignored) {
        }
    }

    private void applyColors(String font, String back) {
        // Text Color Apply
        try {
            getTextView().clearColors();
            // An empty string keeps the colour left by clearColors, and that colour is not written
            // to the settings.
            if (!font.isEmpty()) {
                getTextView().setFontColor(font);
            }
            if (!back.isEmpty()) {
                getTextView().setBackColor(back);
            }

            getTextView().refreshView();
            if (!font.isEmpty()) {
                AppSettings.setFontColor(getTextView().getFontColor());
            }
            if (!back.isEmpty()) {
                AppSettings.setBackColor(getTextView().getBackColor());
            }

            // Read back from the view rather than taken from the argument, so it is set even when
            // back is empty.
            backColorName = getTextView().getBackColor();

            int blendAmount = 60;
            // 60 / 100 gives a ratio of 0.6.
            float blendRatio = (float) blendAmount / 100f;
            String blendedColor = AppUtils.blendColorStrings(getTextView().getFontColor(), backColorName, blendRatio);
            // Color.parseColor throws on a string it cannot read. The catch then skips the
            // primary-colour and theme saves, and nothing is persisted.
            int primaryColorInt = Color.parseColor(backColorName);

            AppSettings.savePrimaryColor(this, primaryColorInt);
            AppSettings.applyThemeColors(this, blendedColor, backColorName);
            AppSettings.save(this);
        } catch (Exception ignored) {
        }
    }

    private synchronized void pushView(View pnl, boolean skipLast) {
        try {
            AppUtils.hideKeyboard(this);

            if (pnl == null) {
                return;
            }

            // Closes the open layers first, so the new panel is the only one shown.
            if (skipLast) {
                hideOptionLayer(false);
            }

            // Drops the last earlier entry of this panel so it is never listed twice. Index 0
            // always holds the most recently shown layer.
            for (int n = pendingViews.size() - 1; n >= 0; n--) {
                View p = pendingViews.get(n);
                if (p == pnl) {
                    pendingViews.remove(n);
                    break;
                }
            }

            TEzViewText ezView = getTextView();
            if (ezView != null) {
                // The option layer lets the text view take input again, while the menu layer makes
                // it skip. Any other panel leaves the flag unchanged.
                if (pnl == findViewById(R.id.layerTextViewOption)) {
                    ezView.setSkip(false);
                } else if (pnl == getViewMenuLayer()) {
                    ezView.setSkip(true);
                }
            }

            if (pendingViews.size() == 0) {
                pendingViews.add(pnl);
            } else {
                pendingViews.add(0, pnl);
            }

            updateFabPositions(false);
            AppUtils.showView(pnl);
        } catch (Exception ignored) {
        }
    }

    // Marks every match and asks for a redraw after each stretch of about 1 MB
    private void searchBuffer(boolean forward, char[] findChars, int count) {
        int result;
        int start = currentMode;
        int matches;

        // Loops until searchStopped is set, the cursor leaves the buffer, or no match remains.
        // Each of the last two exits posts the find result exactly once.
        while (!searchStopped) {
            if (currentMode >= getTextView().getFileBufLen() || (!forward && currentMode <= 0)) {
                postFindResult();
                break;
            }

            if (forward) {
                result = getTextView().searchForward(currentMode, findChars, true);
            } else {
                // The backward search begins findChars.length + 1 characters before the cursor.
                result = getTextView().searchBackward(currentMode - findChars.length - 1, findChars, true);
            }

            if (result < 0) {
                postFindResult();
                break;
            }

            if (forward) {
                matches = result + findChars.length - start;
                // The next forward search resumes 200 characters past the end of this match. A
                // match at 1000 of length 5 resumes at 1205, so a match starting before that is
                // not marked.
                currentMode = result + findChars.length + 200;
            } else {
                matches = count - result - start;
                currentMode = result - 200;
            }

            getSearchHelper().markMatch(result, false);

            // Once the stretch since the last redraw point reaches 1,048,576 characters, the point
            // moves to the new position and a redraw is posted through runOnUiThread, so it
            // reaches the UI thread even when this loop runs on a worker. Forward example: start
            // 0, match at 1,048,570 with length 10 gives 1,048,580, which triggers a redraw.
            if (matches >= 1024 * 1024) {
                start = currentMode;
                activity.runOnUiThread(this::requestRedraw);
            }
        }
    }

    private void toggleImageUse(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setImgUse(view.isChecked());
            AppSettings.setImgUse(getTextView().isImageUse());
            AppSettings.save(this);
            // Keeps BookNavigator in step with all three saved flags after this change, the same
            // way toggleLinkUse does.
            BookNavigator.setDoublePage(AppSettings.isRubyUse());
            BookNavigator.setCacheReady(AppSettings.isImageUse());
            BookNavigator.setFullScreen(AppSettings.isLinkUse());
            AppUtils.refreshScreen(activity, AppUtils.getScreenInfo(activity));
        } catch (Exception ignored) {
        }
    }

    private void setBidiModeFromIndex(int index) {
        try {
            PageDirection mode = PageDirection.LEFT_RIGHT;
            try {
                // An index that fromValue rejects falls back to LEFT_RIGHT instead of aborting the
                // change.
                mode = PageDirection.fromValue(index);
            } catch (Exception ignored) {
            }
            getTextView().setBidiMode(mode);
            AppSettings.setBidiMode(mode);
            AppSettings.save(this);
            // The label is taken from the saved setting, so it shows the mode actually stored.
            AppUtils.setArrayText(activity, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue());
        } catch (Exception ignored) {
        }
    }

    private void resetBackground() {
        // The settings are cleared and saved before the view drops its image, and the layout then
        // falls back to the plain back colour.
        AppSettings.setBackImage("");
        AppSettings.setBackImageRes(0);
        AppSettings.save(this);

        getTextView().setBackImageFile("");
        getTextView().setBackImageRes(0);
        getTextView().clearBackgroundImage();

        try {
            View v = findViewById(R.id.layoutViewText);
            if (v != null) {
                v.setBackground(null);
                v.setBackgroundColor(Color.parseColor(getTextView().getBackColor()));
            }
        } catch (Exception ignored) {
        }
    }

    private void handleBackKey() {
        int nMode = AppSettings.getBackKeyAction();              // 0=즉시종료, 1=종료 대화상자, 2=2회 연속 종료

        boolean exitTriggered = false;
        long now = System.currentTimeMillis();

        switch (nMode) {
            case 0:
                exitTriggered = true;
                break;
            case 1:
                showDialogDefault(ExitAction.VIEW_EXIT);
                break;
            case 2:
                // A second press within 300 ms exits. The time is reset to 0 afterwards, so a
                // third quick press starts a new pair instead of exiting again. Values other than
                // 0, 1 and 2 do nothing.
                if ((now - lastBackPressTime) < 300) {
                    exitTriggered = true;
                    lastBackPressTime = 0;
                } else {
                    lastBackPressTime = now;
                }
                break;
        }

        if (exitTriggered) {
            exitApp();
        }
    }

    private void applyBackgroundColor(String color) {
        try {
            View v = findViewById(R.id.layoutViewText);

            if (v != null) {
                // The plain colour goes on first and stays if no drawable can be made from the
                // rendered bitmap.
                v.setBackgroundColor(Color.parseColor(color));
                // The bitmap is sized to the layout's current width and height.
                Bitmap bmpMap = getTextView().createBitmap(v.getWidth(), v.getHeight());
                Drawable background = AppUtils.toDrawable(activity, bmpMap);
                if (background != null) {
                    v.setBackground(background);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleLinkUse(CheckedTextView view, View v) {
        try {
            boolean needReload = false;

            view.setChecked(!view.isChecked());
            AppSettings.setLinkUse(view.isChecked());
            AppSettings.save(this);

            // Must be compared before BookNavigator.setFullScreen below overwrites the old value,
            // or a change would never be seen and the file never reloaded.
            if (AppSettings.isLinkUse() != BookNavigator.getFullScreen()) {
                needReload = true;
            }

            BookNavigator.setDoublePage(AppSettings.isRubyUse());
            BookNavigator.setCacheReady(AppSettings.isImageUse());
            BookNavigator.setFullScreen(AppSettings.isLinkUse());

            String fileName = getTextView().getFileName();
            FileEntry p = FileEntry.parse(fileName);
            if (p != null) {
                FileType ft = FileExtensions.detectHtmlType(p.getTabbedParts());

                // Only EPUB and HTML files are closed and reopened; other types keep the open
                // document as is.
                if (needReload && (ft == FileType.EPUB || ft == FileType.HTML)) {
                    getTextView().close();
                    getTextView().reopen(fileName);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private boolean hideOptionLayer(boolean goback) {
        AppUtils.hideKeyboard(this);

        if (goback && getTextView().canGoBack()) {
            getTextView().goBack();
            return true;
        }
        // Back navigation inside the text view takes priority over stopping speech, and both take
        // priority over closing layers. This applies only when goback is true.
        if (goback && ttsController.isActive()) {
            postMessage(99993);
            return true;
        }

        return flushPendingViews(false);
    }

    private boolean closeTopLayer() {
        return flushPendingViews(true);
    }

    private void refreshStatusBar() {
        AppSettings.applyWakeLock(activity, wakeLock, coordinatorLayout);
    }

    private void toggleUnicodeDecimal(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            AppSettings.setUnicodeDecimal(view.isChecked());
            AppSettings.save(this);

            String fileName = getTextView().getFileName();
            FileEntry p = FileEntry.parse(fileName);

            if (p != null) {
                // Closed before the new setting is given to the view and then reopened, so the
                // file is read again with it. Nothing happens when the name does not parse.
                getTextView().close();
                getTextView().setUnicodeDecimal_Value(AppSettings.isUnicodeDecimal());
                getTextView().reopen(fileName);
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseHostView() {
        try {
            if (dialogHelper != null) {
                dialogHelper.close(this);
            }
        } catch (Exception ignored) {
        }
    }

    private void unregisterTimeReceiver() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                // Cleared after unregistering, so a second call does not unregister the same
                // receiver again, which would throw.
                receiver = null;
            }

            if (!AppSettings.isKeepSessionAlive()) {
                MediaSessionManager.releaseSession(ezViewInfo);
            }
        } catch (Exception ignored) {
        }
    }

    private void onOptionShown() {
        // Settings are saved only when the option layer is visible.
        if (AppUtils.isViewVisible(findViewById(R.id.layerTextViewOption))) {
            AppSettings.save(this);
        }

        FileListItemBinder.setDarkIcons(true);
        AppUtils.hideKeyboard(this);
        updateFabPositions(true);

        adController.setListener(null);
        hideOptionLayer(false);
    }

    private void toggleFontOption(CheckedTextView view, View v) {
        view.setChecked(!view.isChecked());
        AppSettings.setFontOption(v.getContext(), view.isChecked());
        AppSettings.save(activity);
        AppSettings.applyFontOption(v.getContext());
    }

    private void toggleIndent(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setIndent(view.isChecked());
            AppSettings.setIndent(getTextView().getIndent());
            AppSettings.save(this);
        } catch (Exception ignored) {
        }
    }

    private void registerTimeReceiver() {
        try {
            // 기존 리시버가 있으면 안전하게 해제
            unregisterTimeReceiver();

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        String p = intent.getAction();
                        if (p == null) return;

                        // ACTION_TIME_TICK arrives once a minute, so the clock and sleep timer are
                        // refreshed at that rate.
                        if (p.contains(Intent.ACTION_TIME_TICK)) {
                            AppSettings.updateClock(activity, wakeLock, coordinatorLayout, false);
                            checkSleepTimer();
                        } else if (p.contains(Intent.ACTION_BATTERY_CHANGED)) {
                            AppSettings.updateBattery((Activity) context, intent);
                        }
                    } catch (Exception ignored) {
                    }
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);
            filter.addAction(Intent.ACTION_MEDIA_BUTTON);
            registerReceiver(receiver, filter);

            // Checked once right away, so the first check does not wait up to a minute for the
            // first tick.
            checkSleepTimer();
            AppSettings.updateBattery(this, null);

            // 사용자 설정에 따라 활성화 여부 결정
            MediaSessionManager.setEnabled(AppSettings.isMediaEnabled());
            MediaSessionManager.startSession(this, ezViewInfo, null);

            MediaSessionManager.setCallback(new MediaSessionManager.MediaKeyCallback() {
                @Override
                public boolean play() {
                    AutoAction action = AppSettings.getPlayAction();
                    dispatchAction(action);
                    return true;
                }

                @Override
                public boolean next() {
                    AutoAction action = AppSettings.getNextAction();
                    dispatchAction(action);
                    return true;
                }

                @Override
                public boolean previous() {
                    AutoAction action = AppSettings.getPrevAction();
                    dispatchAction(action);
                    return true;
                }

                @Override
                public boolean volumeUp() {
                    // While speech is active, or when no action is configured, false reports the
                    // volume key as not handled.
                    if (!ttsController.isActive()) {
                        AutoAction action = AppSettings.getVolumeUpAction();
                        if (action != AutoAction.NONE) {
                            dispatchAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean volumeDown() {
                    if (!ttsController.isActive()) {
                        AutoAction action = AppSettings.getVolumeDownAction();
                        if (action != AutoAction.NONE) {
                            dispatchAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                // A pause key is treated exactly like play.
                @Override
                public boolean onPause() {
                    return play();
                }
            });
        } catch (Exception ignored) {
        }
    }
}
