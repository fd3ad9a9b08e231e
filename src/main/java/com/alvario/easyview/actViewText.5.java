package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.FileEntry;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.ezview.IdleTimeout;
import com.alvario.easyview.ezview.ImageFit;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AutoAction;
import com.alvario.easyview.settings.ExitAction;
import com.alvario.easyview.settings.TapAction;
import com.alvario.easyview.settings.ThemeUtils;
import java.util.Timer;

public class actViewText extends AppCompatActivity {

    private static boolean initialized;
    private final AppCompatActivity activity;
    public final int minTextSize;
    private String currentFileName;
    private String lastFileName;
    private int pageCount;
    private ExitAction bookInfo;
    public int currentMode;
    private String filePath;
    private Handler handler;

    private Timer autoSaveTimer;

    private Thread searchThread;
    private String backColorName;
    private int lastRowIndex;
    private boolean searchStopped;

    private final TtsController ttsController;

    private void cancelTimer() {
        try {
            // The timer is set to null after cancelling, so calling this again does nothing.
            if (autoSaveTimer != null) {
                autoSaveTimer.cancel();
                autoSaveTimer = null;
            }
        } catch (Exception e) {
        }
    }

    private void dispatchAction(AutoAction action) {
        // TTS starts when it is inactive; otherwise the same action pauses or resumes it.
        if (action == AutoAction.TTS) {
            if (!ttsController.isTtsActive())
                startTts(false);
            else
                toggleTtsPlayback();
        } else if (action == AutoAction.AUTO_SCROLL) {
            btnTextView_Side_AutoScrollClick(null);
        } else if (action == AutoAction.PAGE_PREV) {
            updatePageState(false);
        } else if (action == AutoAction.PAGE_NEXT) {
            updatePageState(true);
        } else if (action == AutoAction.FILE_PREV) {
            refreshText(false);
        } else if (action == AutoAction.FILE_NEXT) {
            refreshText(true);
        }
    }

    private void confirmDeleteFile() {
        try {
            FileEntry entry = FileEntry.parse(getTextView().getFileName());
            if (entry == null)
                return;
            // The file is deleted by the root part of the parsed entry. When the name cannot be
            // parsed the method returns without showing anything.
            final String filePath = entry.getRootPart();
            String message = AppUtils.getStringResource(this, R.string.dlg_file_del);

            AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
            builder.setTitle(AppUtils.getStringResource(this, R.string.file_del)).setMessage(message)
                    .setPositiveButton(AppUtils.getStringResource(this, R.string.btn_ok),
                            (dialog, which) -> confirmFileAction(filePath, dialog, which))
                    .setNegativeButton(AppUtils.getStringResource(this, R.string.btn_cancel), null);

            // AlertDialog.Builder.setOnDismissListener exists only from API 17 on.
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(dialog -> {
                });
            }

            ThemeUtils.styleDialog(builder);
        } catch (Exception e) {
        }
    }

    private WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        // Only a real cutout triggers a relayout. Screen settings are updated before the text view
        // recalculates, and the insets are returned unconsumed.
        if (cutout != null) {
            AppUtils.updateCutoutRect(cutout);
            AppSettings.updateScreenLayout(this);
            try {
                if (getTextView() != null) {
                    getTextView().getTextInfo();
                    getTextView().recalcLayout();
                }
            } catch (Exception e) {
            }
        }
        return insets;
    }

    private void onIndentSizeSelected(TextView txtIndentSize, DialogInterface dialog, int which) {
        dialog.dismiss();
        int indentSize = AppSettings.getIndentSize();
        try {
            // If the chosen item is not a number, the current indent size stays in use.
            indentSize = Integer.parseInt(AppUtils.getStringArrayItem(this, R.array.arrIndentSize, which));
        } catch (Exception e) {
        }
        AppSettings.setIndentSize(indentSize);
        AppSettings.save(this);
        // The label and the view both read the stored setting, so they show the value that was
        // actually saved.
        txtIndentSize.setText(String.valueOf(AppSettings.getIndentSize()));
        getTextView().setIndentSize(AppSettings.getIndentSize());
    }

    private void showDialogDefault(ExitAction action) {
        showDialog(action, "");
    }

    private void setSleepTimer() {
        try {
            IdleTimeout timeout = AppSettings.getSleepTimeout();
            long closeTimeout = 0;
            if (timeout == IdleTimeout.MIN_30) {
                closeTimeout = 30 * 60 * 1000L;
            } else if (timeout == IdleTimeout.MIN_60) {
                closeTimeout = 60 * 60 * 1000L;
            } else if (timeout == IdleTimeout.MIN_90) {
                closeTimeout = 90 * 60 * 1000L;
            } else if (timeout == IdleTimeout.HOUR_2) {
                closeTimeout = 120 * 60 * 1000L;
            }

            // elapsedTime holds an absolute deadline in epoch milliseconds, and 0 means the sleep
            // timer is off. MIN_30 sets it to now + 1,800,000 ms. Any timeout not listed leaves it
            // at 0.
            if (closeTimeout <= 0)
                ttsController.elapsedTime = 0;
            else
                ttsController.elapsedTime = System.currentTimeMillis() + closeTimeout;
        } catch (Exception e) {
        }
    }

    private void exitApp() {
        AppSettings.quitApp(this);
    }

    // ============================================================
    // Dialog 처리
    // ============================================================

    private void showDialog(ExitAction action, String defaultPath) {
        try {
            // The action is kept in a field because the dialog listener reads it only when the
            // dialog is confirmed. A later call replaces it.
            bookInfo = action;
            String message = "";
            // An action not listed here leaves the dialog with an empty message.
            if (action == ExitAction.APP_EXIT)
                message = getString(R.string.dlg_app_exit);
            else if (action == ExitAction.VIEW_EXIT)
                message = getString(R.string.dlg_view_exit);
            else if (action == ExitAction.OPEN_LAST)
                message = getString(R.string.dlg_open_last);
            else if (action == ExitAction.OPEN_NEXT)
                message = getString(R.string.dlg_open_next);
            else if (action == ExitAction.OPEN_TEXT_SELECT)
                message = getString(R.string.dlg_open_text_select);

            // Any open dialogs are closed first so this one is shown by itself.
            BaseDialog.dismissAll();
            new FileInfoDialog(this, "", message, defaultPath, new FileInfoDialog.InputDialogListener() {
                @Override
                public void onConfirm(FileInfoDialog dialog, String inputText) {
                    // The exit actions quit the app. Every other action opens the path entered in
                    // the dialog.
                    if (bookInfo == ExitAction.APP_EXIT || bookInfo == ExitAction.VIEW_EXIT)
                        exitApp();
                    else
                        openFile(inputText);
                }

                @Override
                public void onCancel(FileInfoDialog dialog) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    private void checkSleepTimer() {
        try {
            long sleepTime = ttsController.elapsedTime;
            // The deadline is cleared before the message is posted, so a passed deadline fires
            // only once.
            if (sleepTime > 0 && sleepTime <= System.currentTimeMillis()) {
                ttsController.elapsedTime = 0;
                // sleep time reached
                postMessage(99993);
            }
            // The sleep time is shown on every check, so it reads 0 right after the deadline
            // fires.
            AppSettings.showSleepTime(this, ttsController.elapsedTime);
        } catch (Exception e) {
        }
    }

    private void stopSearch() {
        try {
            // The flag is set before anything else so that a running search sees it as early as
            // possible.
            searchStopped = true;
            getSearchHelper().reset();
            AppUtils.setTextIfChanged(findViewById(R.id.txtFindCount), "" + getSearchHelper().getFoundCount());
            if (searchThread != null) {
                try {
                    searchThread.interrupt();
                } catch (Exception e) {
                }
                try {
                    searchThread.notify();
                } catch (Exception e) {
                }
                // Clearing the reference lets the next startLoading create a fresh thread.
                searchThread = null;
            }
        } catch (Exception e) {
        }
    }

    private void onNavigationClick(View s) {
        // Navigation taps are ignored while input is locked.
        if (AppSettings.isInputLocked())
            return;
        updateAutoScroll();
    }

    private void showIndentDialog(final TextView txtIndentSize, View anchorView) {
        AlertDialog.Builder popupMenu = AppUtils.createAlertBuilder(this);
        popupMenu
                .setItems(R.array.arrIndentSize,
                        (dialog, which) -> onIndentSizeSelected(txtIndentSize, dialog, which))
                .setNegativeButton(AppUtils.getStringResource(this, R.string.btn_cancel), null);
        ThemeUtils.styleDialog(popupMenu);
    }

    private void updateFileInfo() {
        try {
            // The title and the menu both show the key form of the file name. The file info line
            // stays hidden, and the page loader is initialised last.
            AppSettings.setTitleText(this, FileEntry.buildKey(getTextView().getFileName()));
            LinearLayout layout = getViewMenuLayer();
            if (layout != null) {
                AppUtils.setTextIfChanged(layout.findViewById(R.id.txtFileName), FileEntry.buildKey(getTextView().getFileName()));
                AppUtils.hideViewGone(layout.findViewById(R.id.txtFileInfo));
            }
            initPageLoader();
        } catch (Exception e) {
        }
    }

    private void updateTimers() {
        setSleepTimer();
        checkSleepTimer();
    }

    /**
     * The old search is stopped before the flag is cleared; in the other order stopSearch would
     * leave searchStopped true and the new worker would see itself stopped. Returns without
     * touching any state when the file text cannot be read.
     */
    private void startLoading(boolean rewind) {
        try {
            char[] text;
            text = CharBuffer.toChars(filePath);
            if (text == null)
                return;

            AppUtils.hideKeyboard(activity);
            stopSearch();
            searchStopped = false;

            // A negative currentMode means no start position has been taken yet, so the position
            // of the current row is used; a value of zero or more is kept as it is.
            if (currentMode < 0)
                currentMode = getTextView().getTextPosition(getTextView().getRow());

            // The start offset is read here on the UI thread, and the worker only gets this copy.
            int start = getTextView().getFileBufLen();
            Runnable searchTask = () -> searchBuffer(rewind, text, start);
            searchThread = new Thread(searchTask);
            searchThread.start();
        } catch (Exception e) {
        }
    }

    private void updatePageInfo(boolean forward) {
        if (getTextView() == null)
            return;
        try {
            int currentPage = getTextView().getInfo_Page() + 1;
            int totalPages = getTextView().getInfo_PageMax();
            if (!getTextView().isLoading()) {
                int lineNumber = getTextView().getTextPosition(getTextView().getRow());
                // On the last page the top row is not the end of the text, so the total length is
                // used to let the read-end check see the file as finished.
                if (currentPage == totalPages)
                    lineNumber = getTextView().textData.getTotalLength();
                // lastRowIndex keeps the file state from being updated again while the position
                // stays the same.
                if (lastRowIndex != lineNumber) {
                    lastRowIndex = lineNumber;
                    if (AppSettings.checkReadEnd(getTextView(), lineNumber)) {
                        try {
                            // Reading backwards under auto scroll resets the file state, and any
                            // other read-end path marks it. If the update throws, the file state
                            // is reset.
                            if (getTextView().isAutoScrolling()) {
                                if (forward)
                                    AppSettings.updateFileState(this, getTextView().getFileName(), false, false);
                                else
                                    AppSettings.resetFileState(this, getTextView().getFileName());
                            } else {
                                AppSettings.updateFileState(this, getTextView().getFileName(), false, false);
                            }
                        } catch (Exception e) {
                            AppSettings.resetFileState(this, getTextView().getFileName());
                        }
                        updateFileInfo();
                    }
                }
            }

            String str = currentPage + "/" + totalPages;
            // currentFileName caches the last "page/total" text. When it has not changed, the
            // read-position save, layout check and widget updates are all skipped.
            if (this.currentFileName.equals(str))
                return;

            this.currentFileName = str;
            if (!getTextView().isLoading()) {
                try {
                    AppSettings.saveReadPosition(this, getTextView().getFileName());
                } catch (Exception e) {
                }

                LinearLayout viewLayer = AppSettings.getBottomLayout(this);
                if (viewLayer != null) {
                    int bottomHeight = viewLayer.getHeight();
                    String currentBackColorName = getTextView().getBackImageColor();
                    if (!backColorName.equals(currentBackColorName)) {
                        backColorName = currentBackColorName;
                    }
                    // A change in bottom bar height means the stored screen layout is stale, so it
                    // is rebuilt before the text view lays out again.
                    if (bottomHeight != AppSettings.getBottomLayoutHeight()) {
                        AppSettings.updateScreenLayout(this);
                        getTextView().recalcLayout();
                    }
                }
            }
            AppSettings.updatePageText(this, currentPage, totalPages);

            SeekBar seekPageMove = (SeekBar) findViewById(R.id.seekPageMove);
            if (seekPageMove != null) {
                // Progress is zero-based, so the maximum is one less than the page count. For 10
                // pages the bar runs 0 to 9.
                if (seekPageMove.getMax() != getTextView().getInfo_PageMax() - 1)
                    seekPageMove.setMax(getTextView().getInfo_PageMax() - 1);
                seekPageMove.setProgress(getTextView().getInfo_Page());
            }

            TextView txtPageMax = (TextView) findViewById(R.id.txtPageMax);
            if (txtPageMax != null) {
                // This label has a space after the slash, so it never equals the cache string
                // above.
                String pageText = currentPage + "/ " + totalPages;
                if (!txtPageMax.getText().toString().equals(pageText))
                    txtPageMax.setText(pageText);
            }
        } catch (Exception e) {
        }
    }

    private void resetSleepTimer() {
        // Setting 0 turns the deadline off. The check that follows refreshes the shown sleep time.
        ttsController.elapsedTime = 0l;
        checkSleepTimer();
    }

    private boolean handleKeyShortcut(int keyCode, KeyEvent event) {
        boolean dialogShown = BaseDialog.hasDialogs();
        // Shortcuts apply only with no dialog open and the option layer hidden. A zero key code is
        // never handled.
        if (!dialogShown && !isOptionLayerVisible() && keyCode != 0) {
            try {
                int metaState = event.getMetaState();
                if (metaState != 0) {
                    // Alt is tested first, so Alt+Shift or Alt+Ctrl takes the Alt mappings. Any
                    // unlisted key under a handled modifier returns false, and so does a modifier
                    // other than Alt, Shift or Ctrl.
                    if ((metaState & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0) {
                        if (keyCode == KeyEvent.KEYCODE_B) {
                            onBookmark_ListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_T) {
                            onFileListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_F) {
                            onFolderListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            getTextView().scrollLines(-1, false);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            getTextView().scrollLines(1, false);
                        } else {
                            return false;
                        }
                        return true;
                    }

                    if ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0) {
                        if (keyCode == KeyEvent.KEYCODE_1) {
                            getTextView().setSplitMode(SplitMode.AUTO);
                            AppSettings.setSplitMode(getTextView().getSplitMode());
                            AppSettings.save(this);
                            AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                        } else if (keyCode == KeyEvent.KEYCODE_2) {
                            getTextView().setSplitMode(SplitMode.SPLIT);
                            AppSettings.setSplitMode(getTextView().getSplitMode());
                            AppSettings.save(this);
                            AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                        } else if (keyCode == KeyEvent.KEYCODE_B) {
                            onBookmark_ListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_T) {
                            onFileListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_V) {
                            // Passes the next bidi index. Any wrap past the last mode is left to
                            // setBidiModeFromIndex.
                            setBidiModeFromIndex(AppSettings.getBidiMode().getValue() + 1);
                        } else if (keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_F) {
                            onFolderListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            btnOptMarginTopIncClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            btnOptMarginTopDecClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            btnOptMarginDecClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            btnOptMarginIncClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_GRAVE) {
                            getTextView().setSplitMode(SplitMode.NONE);
                            AppSettings.setSplitMode(getTextView().getSplitMode());
                            AppSettings.save(this);
                            AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                        } else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                            btnOptLineDecClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                            btnOptLineIncClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
                            btnOptMarginSplitDecClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
                            btnOptMarginSplitIncClick(null);
                        } else {
                            return false;
                        }
                        return true;
                    }

                    if ((metaState & (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)) != 0) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                            getTextView().setPage(0);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                            // A text with no pages gives -1 here, so the value is clamped to page
                            // 0.
                            int lastPage = getTextView().getInfo_PageMax() - 1;
                            if (lastPage < 0)
                                lastPage = 0;
                            getTextView().setPage(lastPage);
                        } else {
                            return false;
                        }
                        return true;
                    }
                    return false;
                }

                // Tab is the only unmodified key that reaches the split-mode cycling below. Every
                // other key is handled or rejected here.
                if (keyCode != KeyEvent.KEYCODE_TAB) {
                    if (keyCode == KeyEvent.KEYCODE_1) {
                        getTextView().setSplitMode(SplitMode.AUTO);
                        AppSettings.setSplitMode(getTextView().getSplitMode());
                        AppSettings.save(this);
                        AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                    } else if (keyCode == KeyEvent.KEYCODE_2) {
                        getTextView().setSplitMode(SplitMode.SPLIT);
                        AppSettings.setSplitMode(getTextView().getSplitMode());
                        AppSettings.save(this);
                        AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                    } else if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
                        getTextView().movePage(true);
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        btnFind_TextClick(null);
                    } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
                        // While input is locked the key goes to the default handling and the menu
                        // is not toggled.
                        if (AppSettings.isInputLocked())
                            return super.onKeyUp(keyCode, event);
                        // The menu opens only when it is hidden and neither TTS nor auto scroll is
                        // running. Otherwise the menu layer is reset.
                        if (!AppSettings.isMenuShown() && !ttsController.isTtsActive() && !getTextView().isAutoScrolling()) {
                            refreshLayout();
                        } else {
                            resetMenuLayout();
                        }
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                        getTextView().movePage(false);
                    } else if (keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                        getTextView().movePage(true);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                        getTextView().movePage(false);
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        getTextView().movePage(true);
                    } else if (keyCode == KeyEvent.KEYCODE_GRAVE) {
                        getTextView().setSplitMode(SplitMode.NONE);
                        AppSettings.setSplitMode(getTextView().getSplitMode());
                        AppSettings.save(this);
                        AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                    } else if (keyCode == KeyEvent.KEYCODE_MINUS) {
                        btnOptLineDecClick(null);
                    } else if (keyCode == KeyEvent.KEYCODE_EQUALS) {
                        btnOptLineIncClick(null);
                    } else if (keyCode == KeyEvent.KEYCODE_LEFT_BRACKET) {
                        btnOptFontSizeDecClick(null);
                    } else if (keyCode == KeyEvent.KEYCODE_RIGHT_BRACKET) {
                        btnOptFontSizeIncClick(null);
                    } else {
                        return false;
                    }
                    return true;
                }
            } catch (Exception e) {
                // A failure inside the key handling reports the key as not handled.
                return false;
            }

            // Tab cycles through the split modes
            try {
                int nextIndex = AppSettings.getSplitMode().getValue() + 1;
                // The split mode wraps to 0 after the last entry of the split-mode list. With 3
                // entries, index 2 goes back to 0.
                if (nextIndex >= AppUtils.getStringArrayList(this, R.array.arrTextSplit).size())
                    nextIndex = 0;
                SplitMode splitMode = SplitMode.fromValue(nextIndex);
                getTextView().setSplitMode(splitMode);
                AppSettings.setSplitMode(getTextView().getSplitMode());
                AppSettings.save(this);
                AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
            } catch (Exception e) {
            }
            // Tab counts as handled even if the cycling step threw.
            return true;
        }
        return false;
    }

    private void onCancelClick(View v) {
        resetMenuLayout();
    }

    private void onTrimLeftToggle(CheckedTextView checkedTextView, View v) {
        try {
            // The check state is flipped here by hand because a CheckedTextView does not toggle
            // itself on click. The setting is then read back from the view, not from the checkbox.
            checkedTextView.setChecked(!checkedTextView.isChecked());
            getTextView().setTrimLeft(checkedTextView.isChecked());
            AppSettings.setTrimLeft(getTextView().getTrimLeft());
            AppSettings.save(this);
        } catch (Exception e) {
        }
    }

    private void showFontDialog() {
        try {
            // Only choosing a file acts here. Every callback returns false, and the font is
            // applied from the root part of the chosen path.
            new FileSelectDialog(this, FileSelectDialog.FileSelectMode.ffFont, new FileSelectDialog.FileSelectListener() {
                @Override
                public boolean onOkSelected(FileSelectDialog dialog, String filePath) {
                    return false;
                }

                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String filePath) {
                    try {
                        FileEntry entry = FileEntry.parse(filePath);
                        if (entry == null)
                            return false;
                        onCustomFontSelected(entry.getRootPart());
                    } catch (Exception e) {
                    }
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
                public boolean onBackgroundSelected(FileSelectDialog dialog, int backColor, boolean backBattery) {
                    return false;
                }

                @Override
                public void onDismissed(FileSelectDialog dialog) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    private void handlePageAction(TapAction action, boolean isLeft, boolean forward) {
        try {
            // Taps do nothing while tapping is disabled or the action is NONE.
            if (!AppSettings.isTapEnabled())
                return;
            if (action == TapAction.NONE)
                return;
            if (getTextView() == null)
                return;

            // PAGE_MOVE takes its direction from the caller. The other page actions always go back
            // or forward.
            if (action == TapAction.PAGE_MOVE) {
                getTextView().movePage(forward);
            } else if (action == TapAction.PAGE_PREV) {
                getTextView().movePage(false);
            } else if (action == TapAction.PAGE_NEXT) {
                getTextView().movePage(true);
            } else if (action == TapAction.TTS) {
                onTTSClick(null);
            } else if (action == TapAction.AUTO_SCROLL) {
                onAutoScrollClick(null);
            }
        } catch (Exception e) {
        }
    }

    private void showImageDialog() {
        try {
            new FileSelectDialog(this, FileSelectDialog.FileSelectMode.ffImage, new FileSelectDialog.FileSelectListener() {
                @Override
                public boolean onOkSelected(FileSelectDialog dialog, String filePath) {
                    return false;
                }

                @Override
                public boolean onFileChosen(FileSelectDialog dialog, String filePath) {
                    try {
                        FileEntry entry = FileEntry.parse(filePath);
                        if (entry == null)
                            return false;
                        applyBackgroundImage(entry.getRootPart());
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onNoUseSelected(FileSelectDialog dialog) {
                    try {
                        resetBackground();
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onImageModeChanged(FileSelectDialog dialog, ImageFit mode) {
                    try {
                        AppSettings.setBackImageMode(mode);
                        AppSettings.save(activity);
                        // A resource background is always drawn stretched. The setting still
                        // stores the mode the user chose, so it applies again once a file image is
                        // used.
                        if (getTextView().getBackImageRes() > 0)
                            mode = ImageFit.STRETCH;
                        getTextView().setBackImageMode(mode);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onImageAlphaChanged(FileSelectDialog dialog, int alpha) {
                    try {
                        AppSettings.setBackImageAlpha(alpha);
                        AppSettings.save(activity);
                        getTextView().setBackImageAlpha(alpha);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onBwToggled(FileSelectDialog dialog, boolean bw) {
                    try {
                        AppSettings.setBackImageBW(bw);
                        AppSettings.save(activity);
                        getTextView().setBackImageBW(bw);
                        // The image is reloaded so the black-and-white change shows at once.
                        getTextView().reloadBackImage();
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onBackgroundSelected(FileSelectDialog dialog, int backColor, boolean backBattery) {
                    try {
                        applyBackgroundMode(backColor, backBattery);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public void onDismissed(FileSelectDialog dialog) {
                }
            }).show();
        } catch (Exception e) {
        }
    }

    private void toggleTtsPlayback() {
        if (!ttsController.isTtsActive())
            return;
        // Nothing is posted unless TTS is active and a handler exists. One message is posted while
        // speaking and the other when not speaking.
        if (handler == null)
            return;
        if (ttsController.isSpeaking())
            postMessage(99995);
        else
            postMessage(99994);
    }
}
