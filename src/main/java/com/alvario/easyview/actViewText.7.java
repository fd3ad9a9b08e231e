package com.alvario.easyview;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.IntentLauncher;
import app.catalog.ServerProfile;
import app.catalog.ShuffleCache;
import app.catalog.TextSpeaker;

import com.alvario.easyview.cloud.CloudConfig;
import com.alvario.easyview.cloud.OneDriveProvider;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.FileHistoryDialog;
import com.alvario.easyview.dialog.FileListDialog;
import com.alvario.easyview.dialog.TtsOptionDialog;
import com.alvario.easyview.dialog.ZipFolderDialog;
import com.alvario.easyview.ezview.ContentMode;
import com.alvario.easyview.ezview.ExitAction;
import com.alvario.easyview.ezview.FindController;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.easyview.ezview.TtsAutoStop;
import com.alvario.easyview.other.ReaderCache;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AnalyticsHelper;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AutoAction;
import com.alvario.easyview.settings.BookInfo;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.MediaSessionManager;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.ThemeUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class actViewText extends AppCompatActivity {
    private static boolean initialized;
    private final AppCompatActivity activity;
    private final ContentMode ezViewInfo;
    private final TtsController ttsController;
    private final AdController bannerAds;
    private final FindController findController;
    private final IntentLauncher fileReader;
    public int currentMode;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout mainLayout;
    private LinearLayout bannerLayout;
    private PowerManager.WakeLock wakeLock;
    private BookInfo bookInfo;
    private String lastFileName;
    private Handler handler;
    private int lastOrientation;
    private boolean isTtsRunning;
    private boolean splitLineOn;
    private int lastSelectedItem;

    public void btnTextView_Side_TTS_OptionClick(View v) {
        try {
            new TtsOptionDialog(this, AppSettings.isTtsOptionChecked(), new TtsOptionDialog.TtsOptionListener() {
                @Override
                public boolean onCheckChanged(TtsOptionDialog dlg, boolean checked) {
                    try {
                        AppSettings.setTtsOptionChecked(checked);
                        AppSettings.saveSettings(activity);
                    } catch (Exception e) {
                        /* no handling */
                    }
                    return false;
                }

                @Override
                public boolean onPlayClick(TtsOptionDialog dlg, Button button, boolean refreshOnly) {
                    try {
                        if (!refreshOnly) {
                            // startTime 0 means speech is not running, so this toggles between
                            // start and stop. With refreshOnly set, nothing is toggled and only
                            // the button label is updated.
                            if (ttsController.startTime == 0L) {
                                actViewText.this.startSpeech();
                            } else {
                                actViewText.this.stopSpeech();
                            }
                        }
                        // startTime is read again after the toggle so the label shows the state
                        // that resulted.
                        if (ttsController.startTime == 0L) {
                            AppUtils.setButtonText(button, R.string.start);
                        } else {
                            AppUtils.setButtonText(button, R.string.stop);
                        }
                    } catch (Exception e) {
                        /* no handling */
                    }
                    return false;
                }

                @Override
                public boolean onSpeedChanged(TtsOptionDialog dlg, TextView label, int delta) {
                    // A null label leaves the speed setting unchanged, not just the display.
                    if (label != null) {
                        try {
                            AppSettings.setTtsSpeed(AppSettings.getTtsSpeed() + delta);
                            AppSettings.saveSettings(activity);
                            // The engine gets the stored speed read back from AppSettings, not the
                            // raw sum.
                            ttsController.setSpeechRate(AppSettings.getTtsSpeed());
                            int speed = AppSettings.getTtsSpeed();
                            label.setText(AppUtils.getStringResource(activity, R.string.option_tts_speed) + "("
                                    + speed + ")");
                        } catch (Exception e) {
                            /* no handling */
                        }
                    }
                    return false;
                }

                @Override
                public boolean onAutoStopChanged(TtsOptionDialog dlg, TextView label, int index) {
                    try {
                        // A negative index only refreshes the label from the saved value.
                        if (index >= 0) {
                            AppSettings.setTtsAutoStop(TtsAutoStop.fromIndex(index));
                            AppSettings.saveSettings(activity);
                        }
                        AppUtils.setArrayText(activity, label, R.array.arrTTS_AutoStop, AppSettings.getTtsAutoStop().getValue());
                    } catch (Exception e) {
                        /* no handling */
                    }
                    return false;
                }

                @Override
                public boolean onEngineChanged(TtsOptionDialog dlg, TextView label, int index) {
                    try {
                        if (index >= 0) {
                            TextSpeaker.selectEngine(index);
                            AppSettings.setTtsEngine(TextSpeaker.getEngine());
                            AppSettings.saveSettings(activity);
                        }
                        actViewText.this.updateTtsEngineLabel(label);
                        // Only this callback returns true, and only when the engine change and
                        // label update did not throw.
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public boolean onPitchChanged(TtsOptionDialog dlg, TextView label, int delta) {
                    // A null label leaves the pitch setting unchanged.
                    if (label != null) {
                        try {
                            AppSettings.setTtsPitch(AppSettings.getTtsPitch() + delta);
                            AppSettings.saveSettings(activity);
                            ttsController.setSpeechPitch(AppSettings.getTtsPitch());
                            int pitch = AppSettings.getTtsPitch();
                            label.setText(AppUtils.getStringResource(activity, R.string.option_tts_pitch) + "("
                                    + pitch + ")");
                        } catch (Exception e) {
                            /* no handling */
                        }
                    }
                    return false;
                }

                @Override
                public void onDialogClosed(TtsOptionDialog dlg) {
                    /* no handling */
                }
            }).show();
        } catch (Exception e) {
            /* no handling */
        }
    }

    public void btnTextView_Side_TTS_PauseClick(View v) {

        processTtsResume();
    }

    /* Show the current encoding name on the encoding button */
    public void updateEncodeButton() {
        try {
            final TextView btnEncode = findViewById(R.id.btnTextEncode);
            if (btnEncode == null)
                return;

            String simple = getEncodeName(true);
            // An empty encoding name falls back to the generic encoding label.
            btnEncode.setText(simple.isEmpty() ? AppUtils.getStringResource(this, R.string.encoding) : simple);

        } catch (Exception e) {
            /* no handling */
        }
    }

    public void changeFontScale(int scaleValue) {
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setFontScale(getTextView().getFontScale() + scaleValue);
            // The saved value is read back from the view, so the setting holds what the view
            // accepted, not the sum.
            AppSettings.saveFontScale(getTextView().getFontScale());
            AppSettings.saveSettings(this);
            updateSettingsLabels();
            AppSettings.commitSettings();

        } catch (Exception e) {
            /* no handling */
        }
    }

    public void changeFontSize(float sizeValue) {
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setFontSize(getTextView().getFontSize() + sizeValue);
            AppSettings.saveFontSize(getTextView().getFontSize());
            AppSettings.saveSettings(this);
            updateSettingsLabels();
            AppSettings.commitSettings();

        } catch (Exception e) {
            /* no handling */
        }
    }

    public void changeLineSpace(int lineValue) {
        try {
            // Line space and bottom margin are saved but not committed, unlike font scale, font
            // size and split margin.
            getTextView().setLineSpace(getTextView().getLineSpace() + lineValue);

            AppSettings.saveLineSpace(getTextView().getLineSpace());
            AppSettings.saveSettings(this);
            updateSettingsLabels();

        } catch (Exception e) {
            /* no handling */
        }
    }

    public void changeMarginBottom(int mbValue) {
        try {
            getTextView().setMarginBottom(getTextView().getMarginBottom() + mbValue);

            AppSettings.saveMarginBottom(getTextView().getMarginBottom());
            AppSettings.saveSettings(this);
            updateSettingsLabels();

        } catch (Exception e) {
            /* no handling */
        }
    }

    public void changeMarginSplit(int msValue) {
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setMarginSplit(getTextView().getMarginSplit() + msValue);

            AppSettings.saveMarginSplit(getTextView().getMarginSplit());
            AppSettings.saveSettings(this);
            updateSettingsLabels();
            AppSettings.commitSettings();

        } catch (Exception e) {
            /* no handling */
        }
    }

    @Override
    public void onActivityResult(int v, int k, Intent data) {
        try {
            // ImageStorage gets the result first. When it handles the result, super is not called.
            if (ImageStorage.getSettings().handleResult(this, v, k, data))
                return;

            super.onActivityResult(v, k, data);
        } catch (Exception e) {
            /* no handling */
        }
    }

    public void onAutoScrollClick(View v) {
        resetMenuLayout();

        // A running auto scroll is left as it is and not restarted.
        if (getTextView().isAutoScrolling())
            return;

        /* Disable TTS */
        if (ttsController.isTtsActive())
            postMessage(99993);

        /* Enable auto scroll */
        getTextView().startAutoScroll();
        getTextView().scheduleScrollTick();
    }

    public void onBidiModeClick(View v) {
        final AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        // The choice that opens selected is the current bidi mode's value.
        builder.setSingleChoiceItems(R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue(), (dialog, which) -> onDialogClick(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    public void onBookmark_AddClick(View view) {

        final String msg = getTextView().getLineText_Bookmark();

        FileEntry entry = FileEntry.parse(getTextView().getFileName());
        // A file name that does not parse as an entry adds no bookmark and shows no toast.
        if (entry == null)
            return;

        // The start page comes from toOffset(-1), and setStartPage returns the entry that is kept.
        // The offset stored is the file buffer length.
        int page = getTextView().toOffset(-1);
        entry = entry.setStartPage(page);
        long offset = getTextView().getFileBufLen();

        AppSettings.addBookmark(this, entry.setOffset(offset).toString(), msg, /*Toast=*/true);

        PanelSwitcher.showThirdPage();

        AppUtils.showToastRes(this, R.string.msg_bookmark_add_ok);
    }

    public void onBookmark_ListClick(View v) {
        try {

            new BookmarkDialog(this,
                    new FileListDialog.FileSelectListener() {
                        @Override
                        public boolean onFileSelected(FileListDialog dlg, String path) {
                            boolean handled = false;
                            try {
                                // An empty path returns false and opens nothing.
                                if (path.isEmpty())
                                    return handled;

                                ImageStorage.getSettings().openDocument(activity, handler, path, ContentType.AUTO, /*reset=*/true);
                                handled = true;
                            } catch (Exception e) {
                                /* no handling */
                            }
                            return handled;
                        }
                        @Override
                        public void onDialogCancelled(FileListDialog dlg) {
                            /* no handling */
                        }
                        })
                    .show();

        } catch (Exception e) {
            /* no handling */
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            lastSelectedItem = -1;
            // The first visible line is taken before super and before the reflow, and only when no
            // position is pending. Otherwise lastSelectedItem stays -1.
            if (getTextView() != null && getTextView().pendingPosition < 0) {
                int firstLine = getTextView().toOffset(getTextView().lastPosition);
                lastSelectedItem = firstLine;
            }

            super.onConfigurationChanged(config);

            if (isFinishing())
                return;

            if (lastOrientation != config.orientation) {
                lastOrientation = config.orientation;

                AppSettings.applyScreenLayout(this, wakeLock, coordinatorLayout, FileType.TEXT, /*dialog=*/true);

                if (getTextView() != null) {
                    try {
                        getTextView().restoreIndex = -1;
                        getTextView().reflowPages();
                        /* Re-apply the split mode for the new orientation */
                        if (getTextView().getOption().splitMode != SplitMode.NONE) {
                            SplitMode saved = getTextView().getOption().splitMode;
                            // splitMode is set to NONE before setSplitMode is called with the
                            // saved mode, so the mode is applied again from the unsplit state
                            // after the reflow.
                            getTextView().getOption().splitMode = SplitMode.NONE;
                            getTextView().setSplitMode(saved);
                        }
                    } finally {
                        // The finally posts 2400 with 100 even if the reflow or the split mode
                        // change throws.
                        postMessageWithArg(2400, 100);
                    }
                }
            } else {
                // Other changes, with the orientation the same, still reflow the pages but keep
                // the layout and split mode.
                if (getTextView() != null) {
                    try {
                        getTextView().restoreIndex = -1;
                        getTextView().reflowPages();
                    } finally {
                        postMessageWithArg(2400, 100);
                    }
                }
            }
        } catch (Exception ignored) {}

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Failures while loading settings are swallowed so the layout below is still set.
        try {

            AppSettings.initSettings(this);
            AppSettings.applyLanguage(this);
            AppSettings.loadConfig();

        } catch (Exception e) {
            /* no handling */
        }
        this.setContentView(R.layout.activity_view_text); /* Set base layout */

        /* Keep the screen on */
        if (wakeLock == null) {
            wakeLock = AppUtils.getWakeLock(this);
        }

        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.layoutViewText); /* Get coordinator layout */

        AppSettings.applyWindowFlags(this);
        AppSettings.applyImmersive(this, false);

        startBannerTimer();

        AnalyticsHelper.init(this);

        AppSettings.initDisplay(this);

        AppSettings.initNavigation(this);

        this.handleBackPress();

        initWindow();

        bannerAds.attachGroup(bannerLayout);
        hideDialogs();

        initHandler();

        initLayouts();

        initTextView();

        bindClickListeners();

        onViewOptionCloseClick(null);

        startAutoSaveTimer();

        registerTimeReceiver();

        AppSettings.resetPageCache();

        AppSettings.restoreState();

        ttsController.createEngine(this);

        createTextLoader();

        releaseHostView();

        // If startup is not ready, only 2504 is posted. No path is resolved and no result is set.
        if (AppSettings.isStartupReady() == false) {
            this.postMessageWithArg(2504, 100);
            return;
        }

        String lastPath = "";
        // A path saved in the instance state wins over the one resolved from storage.
        if (bundle != null)
            lastPath = bundle.getString("last_file", "");
        if (lastPath == null || lastPath.isEmpty())
            lastPath = ImageStorage.resolvePath(this);

        // A path that fails FileEntry.parse is treated the same as an empty path.
        if (lastPath == null || lastPath.isEmpty() || FileEntry.parse(lastPath) == null) {
            /* No usable path: fall back to the start file handling */
            if (ImageStorage.getSettings().getRootCount() == 0)
                ImageStorage.getSettings().setFallbackCode(-3);
            AppSettings.checkStartupFile(this);
            this.postMessage(2504);
            setResult(RESULT_CANCELED);
            return;
        }

        AppSettings.resetViewState(this);
        AppSettings.resetPageCache();
        AppSettings.lastOpenedPath = lastPath;
        AppSettings.setPendingResult(2504);
        // The path is handed over through lastOpenedPath and opened by the 2027 message. The
        // activity still reports RESULT_CANCELED until something sets another result.
        this.postMessageWithArg(2027, 0);
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onDestroy() {
        // Cleanup failures are swallowed so the banner is still closed and super.onDestroy always
        // runs.
        try {
            releaseWakeLock();

            releaseTtsPlayer();
            lastFileName = "";
            ReaderCache.clear(true);
            ttsController.release();
            releaseHostView();
            onPrepareLayout();
            AppSettings.persistState();
            MediaSessionManager.releaseSession(this.ezViewInfo);
            ShuffleCache.clear();

            ImageStorage.getSettings().releaseResources();

            if (fileReader != null)
                fileReader.close();

            if (getTextView() != null) {
                getTextView().release();
            }
        } catch (Exception e) {
            /* no handling */
        }

        // The banner gets its own try so that a failure in the cleanup above does not skip it.
        try {
            bannerAds.close();
        } catch (Exception e) {
            /* no handling */
        }

        super.onDestroy();
    }

    public void onFileListClick(View v) /* Show file list view */ { try {
        if (getTextView() == null)
            return;

        String filename = getTextView().getFileName();

        if (filename == null || filename.isEmpty())
            return;

        final List<String> fileList     = getTextView().getZipListLast();
        List<String> indexList          = getTextView().getTocListLast();
        // A list of one entry or none shows no dialog.
        if(fileList.size() <= 1)
            return;

        // Each row passed to the dialog is the entry string and the title joined by the character
        // with code 5.
        String sp = String.format(Locale.getDefault(), "%c", 5);
        List<String> titleList = new ArrayList<>();

        // The loop stops at the shorter of the two lists. Entries with an empty title are skipped,
        // so there may be fewer rows than files.
        for (int i = 0; i < fileList.size() && i < indexList.size(); i++) {
            String title = AppUtils.getFileName(indexList.get(i));
            if (title.isEmpty())
                continue;

            // The entry is parsed again from the current file name on each pass, so no row changes
            // carry over to the next.
            FileEntry entry = FileEntry.parse(getTextView().getFileName());
            if (entry == null)
                continue;

            List<String> paths = entry.getParts();
            ImageStorage.getRenderer().addEntry(this.activity, paths, fileList.get(i));

            entry.setStartPage(-1);
            titleList.add(entry.toString() + sp + title);
        }

        new ZipFolderDialog(
                this,
                R.string.toc,
                titleList,
                getTextView().getFileName(),
                new ZipFolderDialog.ZipFolderListener() {
                    @Override
                    public boolean onFolderChosen(ZipFolderDialog dlg, String selected) {
                        boolean success = false;
                        try {
                            FileEntry entry = FileEntry.parse(selected);
                            if (entry == null) {
                                return success;
                            }

                            openFile(selected);
                            // Only the table of contents dialog hides its layer after opening. The
                            // folder dialog below does not.
                            AppUtils.hideViewGone(actViewText.this.findViewById(R.id.layerDialog_ZipFolder));
                            success = true;
                        } catch (Exception e) {
                            /* no handling */
                        }
                        return success;
                    }

                    @Override
                    public void onCancelled(ZipFolderDialog dlg) {
                        /* no handling */
                    }
                })
                .show();

    } catch (Exception e) {
    /* no handling */
    }}

    public void onFolderListClick(View v) /* Show folder list view */ { try {
        String filename = getTextView().getFileName();

        if (filename == null || filename.isEmpty())
            return;

        FileEntry entry = FileEntry.parse(filename);
        if (entry == null)
            return;

        final List<String> folderList = getTextView().getFolderListLast();
        // Without at least two folders there is nothing to switch to, so no dialog is shown.
        if (folderList == null || folderList.size() <= 1) {
            return;
        }

        new ZipFolderDialog(
                actViewText.this,
                R.string.folder,
                folderList,
                getTextView().getFileName(),
                new ZipFolderDialog.ZipFolderListener() {
                    @Override
                    public boolean onFolderChosen(ZipFolderDialog dlg, String selected) {
                        boolean success = false;
                        try {
                            FileEntry entry = FileEntry.parse(selected);
                            if (entry == null) {
                                return success;
                            }

                            openFile(selected);
                            success = true;
                        } catch (Exception e) {
                            /* no handling */
                        }
                        return success;
                    }

                    @Override
                    public void onCancelled(ZipFolderDialog dlg) {
                        /* no handling */
                    }
                })
                .show();
    } catch (Exception e) {
        /* no handling */
    }}

    public void onHistory_ListClick(View v) {
        try {
            new FileHistoryDialog(
                    this,
                    new FileListDialog.FileSelectListener() {
                        @Override
                        public boolean onFileSelected(FileListDialog dlg, String path) {
                            boolean handled = false;
                            try {
                                // An empty path returns false and opens nothing.
                                if (path.isEmpty())
                                    return handled;

                                ImageStorage.getSettings().openDocument(activity, handler, path, ContentType.AUTO, /*reset=*/true);
                                handled = true;
                            } catch (Exception e) {
                                /* no handling */
                            }
                            return handled;
                        }
                        @Override
                        public void onDialogCancelled(FileListDialog dlg) {
                            /* no handling */
                        }
                    })
                    .show();

        } catch (Exception e) {
            /* no handling */
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Each key down arms splitLineOn, and onKeyUp acts only when it is armed. A key up
            // with no matching down seen here goes straight to super.
            splitLineOn = true;

            AppSettings.holdWakeLock(activity, wakeLock, coordinatorLayout, true);

            // Media session keys are checked first, before the volume mappings.
            if (MediaSessionManager.handleKeyEvent(keyCode, event))
                return true;

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                // Volume keys run their mapped action only while TTS is idle. During TTS, or when
                // no action is mapped, they fall through to super.
                if (!ttsController.isTtsActive()) {
                    AutoAction action = AppSettings.getVolumeUpAction();
                    if (action != AutoAction.NONE) {
                        dispatchAction(action);
                        return true;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!ttsController.isTtsActive()) {
                    AutoAction action = AppSettings.getVolumeDownAction();
                    if (action != AutoAction.NONE) {
                        dispatchAction(action);
                        return true;
                    }
                }
            }

        } catch (Exception e) {
            /* no handling */
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only an up that follows a down seen by onKeyDown gets handled. Clearing the flag first
        // means one down handles at most one up.
        if (!splitLineOn)
            return super.onKeyUp(keyCode, event);

        splitLineOn = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ExitAction action = AppSettings.getBackAction();

            // Page numbers here are zero-based, so page + 1 >= pageMax means the last page is
            // showing. With pageMax 10 and page 9, back closes; on any earlier page it jumps to
            // page 9.
            if (action == ExitAction.PAGE_LAST){
                if(getTextView() != null){
                    int page = getTextView().getInfo_Page();
                    int pageMax = getTextView().getInfo_PageMax();

                    if (page + 1 >= pageMax)
                        action = ExitAction.CLOSE;
                }else{
                    action = ExitAction.CLOSE;
                }
            } else if (action == ExitAction.PAGE_LAST_FIRST){
                if(getTextView() != null){
                    // This page number is one-based. Back jumps to the last page only from the
                    // first page of a document with more than one page. With pageMax 10, page 1
                    // jumps to page 10 (index 9), while page 3, or page 1 of a one-page document,
                    // closes.
                    int page = getTextView().getInfo_Page() + 1;
                    int pageMax = getTextView().getInfo_PageMax();

                    if (page > 1 || page >= pageMax)
                        action = ExitAction.CLOSE;
                }else{
                    action = ExitAction.CLOSE;
                }
            }

            // An action still set to a page action means the jump was chosen over closing. Any
            // other action runs the close chain.
            if (action == ExitAction.PAGE_LAST || action == ExitAction.PAGE_LAST_FIRST){
                if(getTextView() != null){
                    getTextView().setPage(getTextView().getInfo_PageMax() - 1);
                }
            }else{
                // The order is the text view first, then the top layer, then the activity's own
                // back handling. The first that consumes the key stops the rest.
                if (getTextView() != null && getTextView().handleBack()) {
                    return true;
                }

                if (hideTopLayer(true)) {
                    return true;
                }

                handleBackKey();
            }
            // Back is always consumed here, so super.onKeyUp never sees KEYCODE_BACK.
            return true;
        }

        if (handleKeyShortcut(keyCode, event)) {
            // super still sees a shortcut key, but true is returned whatever super answers.
            super.onKeyUp(keyCode, event);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onMyBannerClick(View view) { AppSettings.openBannerLink(this); }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            if (intent == null)
                return;

            String action = intent.getAction();
            // An intent with a null or empty action is ignored, so it never opens a file.
            if (action == null || action.isEmpty())
                return;

            // TTS and close actions return before setIntent, so getIntent keeps the intent that
            // opened the current file.
            if (action.equalsIgnoreCase("TTS_START")) {
                toggleSpeech();
                return;
            } else if (action.equalsIgnoreCase("TTS_PAUSE")) {
                processTtsResume();
                return;
            } else if (action.equalsIgnoreCase("TTS_STOP")) {
                refreshTextView();
                return;
            } else if (action.equalsIgnoreCase("TTS_OPTION")) {
                btnTextView_Side_TTS_OptionClick(null);
                return;
            } else if (action.equalsIgnoreCase("APP_CLOSE")) {
                postMessage(2402);
                return;
            } else if (action.equalsIgnoreCase("TTS_PAGE_PREV")) {
                postMessage(2506);
                return;
            } else if (action.equalsIgnoreCase("TTS_PAGE_NEXT")) {
                postMessage(2507);
                return;
            }

            // Any other non-empty action is treated as a request to open a file.
            setIntent(intent);

            AppSettings.setPendingResult(2504);

            /* Open new file */
            String lastPath = ImageStorage.resolvePath(this);
            // The view is reloaded only when the resolved path parses. Otherwise only the intent
            // and the pending result 2504 change.
            if (lastPath != null && !lastPath.isEmpty() && FileEntry.parse(lastPath) != null) {
                getTextView().reloadContent();
                AppSettings.lastOpenedPath = lastPath;
                this.postMessageWithArg(2020, 0);
            }

        } catch (Exception e) {
            /* no handling */
        }
    }

    public void onNoActionClick(View v) { AppUtils.hideKeyboard(this); }

    @Override
    public void onPause() {
        try {
            /* The first pause does no cleanup */
            if (isTtsRunning) {
                releaseTtsPlayer();

                cancelTimer();
                AppSettings.setIdleRunning(false);
                AppSettings.saveReadingPosition(this.activity);

                releaseWakeLock();

                // Unless keep-on-pause is set, TTS goes through the pause and resume path when the
                // activity pauses.
                if (!AppSettings.isKeepTtsOnPause())
                    processTtsResume();

                try {
                    // Saving progress has its own try so that a failure there does not skip the
                    // auto save below.
                    if (getTextView() != null)
                        getTextView().saveProgress();
                } catch (Exception ignored) {}

                if (AppSettings.isAutoSaveEnabled())
                    AppSettings.performAutoSave(this);

                BaseDialog.dismissAll();

                closeTopLayer();

                AppUtils.cancelToast();

                AppSettings.stopBackgroundWork(this);

                try { bannerAds.pauseAds(this); } catch (Exception e) {}

                unregisterTimeReceiver();

                onPrepareMenu();
            }
            isTtsRunning = true;

        } catch (Exception e) {
            /* no handling */
        }
        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 30003) {
                // An empty grantResults array, as from a cancelled request, is ignored like a
                // denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    return;

                if (CloudConfig.defaultProtocol == ServerProfile.Protocol.GDRIVE) {
                    ImageStorage.initialize(this);
                    ImageStorage.getSettings().initStorage(this);
                    ImageStorage.getSettings().getFileSource().shouldLogin(this);

                    ServerProfile profile = new ServerProfile();
                    profile.setProtocol(ServerProfile.Protocol.GDRIVE);

                    ImageStorage.getSettings().connectService(this, profile);

                    // The second init and login pass has its own try, so a failure there still
                    // reaches the second connectService.
                    try {
                        ImageStorage.getSettings().initStorage(this);
                        ImageStorage.getSettings().getFileSource().shouldLogin(this);
                    } catch (Exception e) {
                        /* no handling */
                    }

                    ImageStorage.getSettings().connectService(this, profile);
                } else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE) {
                    if (!OneDriveProvider.isSdkSupported()) {
                        AppUtils.showToastRes(this, R.string.msg_not_os_support);
                        return;
                    }

                    ImageStorage.initialize(this);
                    ServerProfile profile = new ServerProfile();
                    profile.setProtocol(ServerProfile.Protocol.ONEDRIVE);

                    ImageStorage.getSettings().connectService(this, profile);
                    ImageStorage.getSettings().getFileSource().shouldLogin(this);
                    // The refresh flag and the cleared list cache make the next listing come from
                    // the service, not from cached lists.
                    ImageStorage.getSettings().getFileSource().forceRefresh = true;
                    ImageStorage.getSettings().getCloudClient().clearCachedLists();

                } else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE_BIZ) {
                    if (!OneDriveProvider.isSdkSupported()) {
                        AppUtils.showToastRes(this, R.string.msg_not_os_support);
                        return;
                    }

                    ServerProfile profile = new ServerProfile();
                    profile.setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);

                    ImageStorage.getSettings().connectService(this, profile);
                    ImageStorage.getSettings().getFileSource().shouldLogin(this);
                    ImageStorage.getSettings().getFileSource().forceRefresh = true;
                    ImageStorage.getSettings().getCloudClient().clearCachedLists();
                }

            }

        } catch (Exception e) {
            /* no handling */
        }
    }

}
