package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowInsets;
import android.widget.LinearLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.KeyValueStore;
import app.catalog.TextSpeaker;
import com.alvario.easyview.ezview.FindController;
import com.alvario.easyview.opener.FileOpener;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class actViewText extends AppCompatActivity {
    private static boolean initialized;
    private final AdController bannerAds;
    public final int defaultMargin;
    public final int maxPages;
    public final int minTextSize;
    public final int maxTextSize;
    public final int closeRequestCode;
    private final TtsController ttsController;
    private final FindController findController;
    private final AppCompatActivity activity;
    public int currentMode = 0;
    private PowerManager.WakeLock wakeLock;
    private CoordinatorLayout coordinatorLayout;

    public class TtsController {
        public boolean ttsActive = false;    // TTS 활성 상태
        public int ttsPosition = -1;    // TTS 읽기 위치
        public String ttsLanguage = "";    // 현재 설정된 TTS 언어
        public long elapsedTime = 0;
        private final int timeoutMs = 200;
        private TextSpeaker ttsEngine = null;   // TTS 엔진 인스턴스

        private boolean handsFree = false;

        private final TextSpeaker.SpeakListener engineListener = new TextSpeaker.SpeakListener() {
            @Override
            public void onUtteranceDone(String utteranceId, int progress) {
                try {
                    AppSettings.keepAwake(activity, wakeLock, coordinatorLayout, true);
                    // Progress is raised to at least 100 and larger values pass through unchanged.
                    // For example, 40 becomes 100 while 250 stays 250. On an exception, 100 is
                    // posted.
                    if (progress <= 100) progress = 100;
                    postMessageWithArg(99992, progress);
                } catch (Exception e) {
                    postMessageWithArg(99992, 100);
                }
            }

            @Override
            public void onLanguageSet(boolean available) {
            }

            @Override
            public void onLanguageMissing() {
                postMessage(99999);
            }

            @Override
            public void onStop() {
                postMessage(99993);
            }

            @Override
            public void onPause() {
                postMessage(99995);
            }
        };

        public TtsController(AppCompatActivity context) {
        }

        // 언어 선택 처리
        private void onVoiceSelected(List<String> list, DialogInterface dialog, int which) {
            try {
                // Choosing the blank first item stores an empty language. The dismiss handler then
                // swaps it for the default language.
                AppSettings.setTtsLanguage(ttsLanguage = list.get(which));     // 설정값 변경
                AppSettings.saveSettings(activity);
            } catch (Exception ignored) {
            }
            // This call sits outside the try so the dialog closes even if saving fails. Closing it
            // runs onVoiceDialogDismissed, which applies the chosen language.
            dialog.dismiss();
        }

        // 언어 선택 대화상자 닫힘 처리
        private void onVoiceDialogDismissed(DialogInterface dialog) {
            try {
                if (AppSettings.getTtsLanguage().isEmpty())                        // 설정값 기본값으로 바꾸기
                    AppSettings.setTtsLanguage(AppSettings.getDefaultTtsLanguage());
                AppSettings.saveSettings(activity);

                // The engine is stopped and its listener set again before the language changes.
                // Pitch and rate are applied after the 99991 message.
                if (ttsEngine != null && isEngineReady()) {
                    ttsEngine.stop();
                    ttsEngine.setListener(engineListener);

                    try {
                        ttsEngine.setLanguageByCode(AppSettings.getTtsLanguage(), false);
                    } catch (Exception ignored) {
                    }

                    postMessageWithArg(99991, 200);

                    try {
                        ttsEngine.setPitch(AppSettings.getTtsPitch());
                        ttsEngine.setSpeechRate(AppSettings.getTtsSpeechRate());
                    } catch (Exception ignored) {
                    }

                    applyOptions();
                }
            } catch (Exception ignored) {
            }
        }

        // -----------------------------------------------------------------
        // region 생명 주기
        public void resume(Context context) {
            try {
                // Resume proceeds only while TTS is still marked active. pauseSpeaking leaves that
                // flag set and stop clears it.
                if (!isTtsActive()) {
                    updateTtsIcon(false);
                    return;
                }

                AppUtils.showToastRes(activity, R.string.msg_tts_resume);
                updateTtsIcon(true);

                String scannedFile = getTextView().getFileName();
                loadFile(context, scannedFile);

                // A missing saved position falls back to the view's TTS start. Any position
                // outside the visible range, which ends before the offset of line row plus
                // pageLine, is cleared to -1.
                if (ttsPosition < 0)
                    ttsPosition = getTextView().getTTS_beg();

                if (ttsPosition >= 0) {
                    int start_position = getTextView().getLineOffset(-1);
                    int end_position = getTextView().getLineOffset(getTextView().getRow() + getTextView().getPageLine());
                    if (ttsPosition < start_position || ttsPosition >= end_position)
                        ttsPosition = -1;
                }

                getTextView().setTTS_beg(ttsPosition);
                setAudioFocus(true);

                // A failed focus request posts 99999 instead of starting the 99992 progress
                // message.
                if (!startSpeech(context))
                    postMessage(99999);
                else
                    postMessageWithArg(99992, 200);
            } catch (Exception ignored) {
            }
        }

        public void start2(Context context) {
            try {
                // When the engine is not ready this returns without changing any state or the
                // icon.
                if (!isEngineReady()) return;

                // The start toast appears only when TTS was not already active. That is why it is
                // checked before setActive(true).
                if (!isTtsActive())
                    AppUtils.showToastRes(activity, R.string.msg_tts_start);

                setActive(true);
                updateTtsIcon(true);
                getTextView().setIdle(false);
                String scannedFile = getTextView().getFileName();
                loadFile(context, scannedFile);

                // TTS 시작
                if (!startSpeech(context))
                    postMessage(99999);
                else
                    postMessageWithArg(99992, 200);
            } catch (Exception ignored) {
            }
        }

        public void stop(Context context) {
            try {
                // The toast check must come before setActive(false), or the stop message would
                // never show.
                if (isTtsActive())
                    AppUtils.showToastRes(activity, R.string.msg_tts_stop);

                haltEngine();
                getTextView().setIdle(true);
                setActive(false);
                ttsPosition = -1;
                elapsedTime = 0;

                updateTtsIcon(false);
                onTtsStateChanged();
                ttsPosition = -1;
                stopService(context);
                stopEngine();
            } catch (Exception ignored) {
            }
        }

        /**
         * After release the engine is null, so isEngineReady is false and every engine call
         * becomes a no-op until createEngine runs again.
         */
        public void release() {
            try {
                stopService(activity);

                if (ttsEngine != null)
                    ttsEngine.release();
                ttsEngine = null;
            } catch (Exception ignored) {
            }
        }
        // endregion

        // -----------------------------------------------------------------
        // region 내부처리용
        public void stopEngine() {
            // Unlike release, this halts the engine but keeps the instance.
            try {
                stopService(activity);

                if (ttsEngine != null)
                    ttsEngine.halt();
            } catch (Exception ignored) {
            }
        }

        public void stopService(Context context) {
            StoragePaths.initialized = false;
            AppSettings.stopTtsService(context);
        }

        // TTS 엔진 초기화
        public void initEngine(Context context, boolean hands) {
            try {
                // The hands-free flag is stored even when the engine is not ready and setup is
                // skipped.
                handsFree = hands;
                if (!isEngineReady()) return;

                ttsEngine.setupListener(context);

                showVoiceDialog(context, hands);
            } catch (Exception ignored) {
            }
        }

        // TTS 엔진 생성
        public void createEngine(AppCompatActivity context) {
            try {
                // An existing engine is reused. If creation fails the field is left null, so the
                // engine reads as not ready.
                if (ttsEngine == null)
                    ttsEngine = new TextSpeaker(context);
                ttsEngine.setListener(engineListener);
            } catch (Exception e) {
                ttsEngine = null;
            }
        }
        // endregion

        // -----------------------------------------------------------------
        // region 페이지 변환 작업
        public boolean isTtsActive() {
            return ttsActive;
        }

        public boolean isEngineReady() {
            return ttsEngine != null && ttsEngine.isInitialized();
        }

        /**
         * This returns false when TTS is inactive, the engine is not ready, or the query throws.
         */
        public boolean isSpeaking() {
            boolean result = false;
            try {
                if (ttsEngine != null &&
                        isTtsActive() && isEngineReady())
                    result = ttsEngine.isSpeaking();
            } catch (Exception e) {
            }
            return result;
        }

        public void loadFile(Context context, String fileName) {
            try {
                StoragePaths.initialized = false;
                AppSettings.keepAwake(activity, wakeLock, coordinatorLayout, true);
                // The position is replaced by the one stored for this file. If loading throws, the
                // previous value is kept.
                ttsPosition = AppSettings.loadTtsPosition(context, fileName);
            } catch (Exception ignored) {
            }
        }

        /**
         * There is no try here, so failures reach the caller. scrollHalfPage catches them.
         */
        public void applyPosition(Context context, int value) {
            StoragePaths.initialized = false;
            AppSettings.keepAwake(activity, wakeLock, coordinatorLayout, true);
            AppSettings.saveTtsPosition(context, getTextView(), value);
        }

        public boolean startSpeech(Context context) {
            try {
                boolean startSpeech = false;
                if (ttsEngine != null && isEngineReady())
                    startSpeech = ttsEngine.requestFocus(context);
                return startSpeech;
            } catch (Exception e) {
                return false;
            }
        }

        public void setActive(boolean active) {
            ttsActive = active;
        }

        public void setSpeechPitch(int value) {
            try {
                if (ttsEngine != null && isEngineReady())
                    ttsEngine.setPitch(value);
            } catch (Exception ignored) {
            }
        }

        public void setSpeechRate(int value) {
            try {
                if (ttsEngine != null && isEngineReady())
                    ttsEngine.setSpeechRate(value);
            } catch (Exception ignored) {
            }
        }

        public void applyOptions() {
            try {
                if (ttsEngine != null && isEngineReady())
                    ttsEngine.setFocusEnabled(AppSettings.getTtsFocusEnabled());
            } catch (Exception ignored) {
            }
        }

        // 텍스트 읽기 시작
        public void speakText(String text) {
            try {
                if (!isEngineReady()) return;

                StoragePaths.initialized = false;
                AppSettings.keepAwake(activity, wakeLock, coordinatorLayout, true);
                if (ttsEngine != null && isEngineReady())
                    ttsEngine.speak(text);
            } catch (Exception ignored) {
            }
        }

        // 텍스트 읽기 중단
        public void haltEngine() {
            try {
                StoragePaths.initialized = false;
                if (ttsEngine != null && isEngineReady())
                    ttsEngine.stop();
            } catch (Exception ignored) {
            }
        }

        public void showVoiceDialog(Context context, boolean handsFree) {
            AlertDialog alert_volume;
            try {
                StoragePaths.initialized = false;
                getTextView().setIdle(false);

                // Without hands-free, no dialog is shown. The saved language, or the default when
                // it is empty, is applied straight to the engine, in the same order as in
                // onVoiceDialogDismissed.
                if (!handsFree) {
                    if (AppSettings.getTtsLanguage().isEmpty())
                        AppSettings.setTtsLanguage(AppSettings.getDefaultTtsLanguage());

                    AppSettings.saveSettings(activity);

                    if (ttsEngine != null && isEngineReady()) {
                        ttsEngine.stop();
                        ttsEngine.setListener(engineListener);

                        try {
                            ttsEngine.setLanguageByCode(AppSettings.getTtsLanguage(), false);
                        } catch (Exception ignored) {
                        }

                        postMessageWithArg(99991, 200);

                        try {
                            ttsEngine.setPitch(AppSettings.getTtsPitch());
                            ttsEngine.setSpeechRate(AppSettings.getTtsSpeechRate());
                        } catch (Exception ignored) {
                        }

                        applyOptions();
                    }
                    return;
                }

                // After this block a non-empty resource list always starts with an empty entry,
                // and a missing list becomes just [""]. An empty list stays empty and is handled
                // by the check below.
                List<String> language = AppUtils.getStringArrayList(context, R.array.arrTTS_Lang);
                if (language == null) {
                    language = new ArrayList<>();
                    language.add("");
                } else if (language.size() > 0) {
                    if (!language.get(0).isEmpty()) language.add(0, "");        // 첫번째 목록에 끼워넣기
                }

                // 엔진에서 사용 가능한 언어 가져오기
                List<String> cur_language = new ArrayList<>();
                // TextToSpeech.getAvailableLanguages exists only from API 21, so older devices get
                // resource languages only.
                if (Build.VERSION.SDK_INT >= 21) {
                    Set<Locale> availableLanguages = null;
                    try {
                        if (ttsEngine != null && isEngineReady())
                            availableLanguages = ttsEngine.getTts().getAvailableLanguages();
                    } catch (Exception ignored) {
                    }

                    if (availableLanguages != null) {
                        for (Locale locale : availableLanguages) {
                            try {
                                int support = ttsEngine.getTts().isLanguageAvailable(locale);
                                // Locales supported only at language level are skipped. A locale
                                // is kept only when it is supported at least down to country
                                // level.
                                if (support >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                    String language_setting = locale.getLanguage();
                                    // Only non-empty codes of at most two letters are offered. A
                                    // code already in the resource list or already collected is
                                    // not added again.
                                    if (!language_setting.isEmpty() &&
                                            language_setting.length() <= 2 && !language.contains(language_setting) && !cur_language.contains(language_setting))
                                        cur_language.add(language_setting);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                // The dialog is skipped only when neither the resource list nor the engine list
                // has any entry.
                if (language.size() <= 0 && cur_language.size() <= 0) return;

                // 선택 대화상자용 문자열 생성
                KeyValueStore kvList = new KeyValueStore();
                for (int i = 0; i < cur_language.size(); i++) {
                    kvList.put(getLanguageName(cur_language.get(i)), cur_language.get(i));
                }

                // The array is sized from language and kvList, not from the engine list. The loops
                // below must write exactly language.size() plus kvList.count() entries.
                String[] items = new String[(0 + language.size() + kvList.count())];
                int item_index = 0;

                try {
                    // cur_language is cleared and refilled rather than replaced because the
                    // selection lambda captures it, so it must stay effectively final. After this
                    // point its entries must line up one to one with items, so that the index
                    // "which" from the dialog maps to the matching language code.
                    cur_language.clear();
                } catch (Exception ignored) {
                }

                // The resource languages fill the front of items and cur_language, and the engine
                // languages follow. Both lists must grow in the same order and by the same count,
                // or a choice would save the wrong code.
                for (int i = 0; i < language.size(); i++) {
                    items[i + item_index] = getLanguageName(language.get(i));
                    cur_language.add(language.get(i));
                }
                item_index += language.size();

                for (int i = 0; i < kvList.count(); i++) {
                    items[i + item_index] = kvList.getValue(i);
                    cur_language.add(kvList.getValueAt(i));
                }

                // 현재 언어 초기 위치 찾기
                if (ttsLanguage == null || ttsLanguage.isEmpty())
                    ttsLanguage = AppSettings.getTtsLanguage();

                int cur_pos = 0;
                // The search starts at 1 and skips empty entries, so the leading blank item is
                // picked only when no code matches ttsLanguage.
                for (int i = 1; i < cur_language.size(); i++) {
                    if (ttsLanguage.isEmpty() || cur_language.get(i).isEmpty()) continue;
                    if (cur_language.get(i).equals(ttsLanguage)) {
                        cur_pos = i;
                        break;
                    }
                }

                // 언어 선택 대화상자
                AlertDialog.Builder alert_builder = AppUtils.createAlertBuilder(context);
                // Cancel does nothing by itself. Cancelling still dismisses the dialog, so the
                // dismiss listener applies the current setting either way.
                alert_volume = alert_builder.setSingleChoiceItems(items, cur_pos, (dialog, which) -> onVoiceSelected(cur_language, dialog, which)).setOnCancelListener(dialog -> {
                }).create();
                if (alert_volume == null) return;

                try {
                    alert_volume.setOnDismissListener(dialog -> onVoiceDialogDismissed(dialog));

                    if (alert_volume.getWindow() != null)
                        alert_volume.getWindow().setBackgroundDrawableResource(R.color.popup_background);
                } catch (Exception ignored) {
                }

                // A NullPointerException from show is ignored.
                try {
                    alert_volume.show();
                } catch (NullPointerException ignored) {
                }
            } catch (Exception ignored) {
            }
        }

        public void setAudioFocus(boolean getFocus) {
            try {
                if (ttsEngine != null && isEngineReady())
                    ttsEngine.setReady(getFocus);
            } catch (Exception ignored) {
            }
        }

        // region TTS 관련 문장 읽기 모드 시작 및 멈춤
        public void speakNextChunk(Context context) {
            try {
                if (!isEngineReady()) return;

                AppSettings.keepAwake(activity, wakeLock, coordinatorLayout, true);

                // The error flag and the TTS_beg and TTS_end bounds are read only after getTtsText
                // has been called with the current position.
                String ttsContents = getTextView().getTtsText(ttsPosition);
                boolean isError = getTextView().getTTS_error();

                if (isError)
                    postMessage(99993);
                else {
                    // The saved position is the start of the chunk about to be spoken, so resuming
                    // replays that chunk. The in-memory position moves to the chunk end further
                    // down.
                    ttsPosition = getTextView().getTTS_beg();
                    applyPosition(context, ttsPosition);

                    try {
                        int next_line = getTextView().getLineIndex(getTextView().getTTS_beg(), false, false);
                        int new_next_line = getTextView().getLineIndex(getTextView().getTTS_end(), false, false);
                        if (next_line < getTextView().getRow() || new_next_line >= getTextView().getRow() + getTextView().getPageLine())
                            getTextView().scrollToLine(getTextView().getLineIndex(getTextView().getTTS_beg(), false, false), false);
                    } catch (Exception ignored) {
                    }

                    try {
                        getTextView().selectedLine = -1;
                        getTextView().updateView(false, false);
                    } catch (Exception ignored) {
                    }

                    // region 진행위치 업데이트
                    try {
                        // The recent-file entry is updated only for a valid position and a
                        // parseable file name. Its start page is the offset of the line that holds
                        // the position.
                        if (ttsPosition >= 0) {
                            StoragePaths.initialized = false;
                            String scannedFile = getTextView().getFileName();
                            FileEntry entry = FileEntry.parse(scannedFile);
                            if (entry != null) {
                                int line = getTextView().getLineAt(ttsPosition);
                                entry.setStartPage(getTextView().getLineOffset(line));

                                AppSettings.saveRecentFile(activity, entry.toString(), false, true);
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // endregion

                    // 종료 위치 갱신
                    try {
                        // ttsPosition now points at the chunk end, which is where the next call
                        // reads from. The chunk size is read again each time, so a changed setting
                        // takes effect on the following chunk.
                        ttsPosition = getTextView().getTTS_end();
                        TextSpeaker.setChunkSize(AppSettings.getTtsChunkSize());
                    } catch (Exception ignored) {
                    }

                    speakText(ttsContents);
                }
                // This runs on both the error path and the speaking path.
                onTtsStateChanged();
            } catch (Exception ignored) {
            }
        }

        // 텍스트 읽기 일시 정지
        public void pauseSpeaking(Context context) {
            // Pause halts speech and gives up focus but keeps ttsActive and ttsPosition, so resume
            // can continue from the same place.
            try {
                if (isTtsActive()) {
                    AppUtils.showToastRes(activity, R.string.msg_tts_pause);

                    haltEngine();

                    setAudioFocus(false);
                }
                updateTtsIcon(false);
            } catch (Exception ignored) {
            }
        }
        // endregion
        // endregion
    }

    private Handler handler;
    private FileOpener dialogHelper;
    private String lastFileName;
    private int encodeIndex;
    private int pendingCode;
    private String currentFileName;

    private boolean isSearching;

    public WindowInsets onApplyWindowInsets2(View v, WindowInsets insets) {
        onApplyWindowInsets(v, insets);
        return insets;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            handleBackPress();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // While isSearching is false, onResume only sets it and returns, so none of the setup
        // below runs on that call.
        if (!isSearching) {
            isSearching = true;
            return;
        }

        StoragePaths.initialized = false;
        AppSettings.setAppActive(true);
        AppSettings.registerActivity(activity);
        initPageTurnListener();

        try {
            try {
                ImageStorage.getSettings().register(this);
            } catch (Exception ignored) {
            }

            // 초기 설정
            AppSettings.applyWindowFlags(this);
            onPrepareView();

            try {
                bannerAds.resumeAds(this);
            } catch (Exception ignored) {
            }

            try {
                initWindow();
                updateSettingsLabels();
            } catch (Exception ignored) {
            }

            if (getTextView() != null) {
                try {
                    getTextView().forceRedraw = true;
                    getTextView().redraw();
                } catch (Exception ignored) {
                }
            }

            registerTimeReceiver();

            AppSettings.initVolumeKeys(activity);
            AppSettings.applyVolumeKeys(activity);

            AppSettings.updateWakeLock(this, wakeLock, coordinatorLayout, FileType.TEXT, true);

            startAutoSaveTimer();
        } catch (Exception ignored) {
        }
    }

    public void onRubyTypeClick(View view) {
        try {
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setSingleChoiceItems(R.array.arrRubyType, AppSettings.getRubyType().getIndex(), (dialog, which) -> onRubyTypeSelected(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The open file name is written both to the saved state under "last_file" and to the
            // intent extra "file". A new intent is created when none exists.
            if (AppSettings.hasOpenFile(getTextView(), -1)) {
                outState.putString("last_file", getTextView().getFileName());

                Intent intent = getIntent();
                if (intent == null) intent = new Intent();
                intent.putExtra("file", getTextView().getFileName());
                setIntent(intent);
            }
        } catch (Exception ignored) {
        }

        super.onSaveInstanceState(outState);
    }

    // 장치 방향 설정
    public void onScreenRotateClick(View view) {
        try {
            if (getTextView() == null) return;

            String[] items = AppSettings.getScreenRotateItems(this);

            AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
            builder.setItems(items, (dialog, which) -> onViewModeSelected(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception ignored) {
        }

    }

    // 분할 모드 설정
    public void onSplitModeClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrTextSplit, AppSettings.getSplitMode().getIndex(), (dialog, which) -> onSplitModeSelected(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    // TTS 활성/비활성 토글
    public void onTTSClick(View view) {
        resetMenuLayout();
        // This only starts TTS. While it is active the click does nothing.
        if (!ttsController.isTtsActive())
            toggleTts(AppSettings.getTtsHandsFree());
    }

    // 줄 맞춤 설정
    public void onTextArrangeClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrTextArrange, AppSettings.getTextArrange().getIndex(), (dialog, which) -> onTextArrangeSelected(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    // 세로 쓰기
    public void onVertModeClick(View view) {
        try {
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setSingleChoiceItems(R.array.arrTextView_VertMode, AppSettings.getVertMode().getIndex(), (dialog, which) -> onVertModeSelected(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    public void onViewMenuClick(View view) {
        try {
            closeTopLayer();

            if (getTextView() == null) return;

            LinearLayout Layer = getViewMenuLayer();
            AppUtils.hideViewGone(Layer);

            if (Layer != null) {
                setNaviBarMode(true);
                pushView(Layer, false);
            }
        } catch (Exception ignored) {
        }
    }

    public void onViewMenuCloseClick(View view) {
        hideOptionLayer(false);
    }

    public void onViewOptionClick(View view) {
        if (getTextView() != null)
            refreshLayout();
    }

    public void onViewOptionCloseClick(View view) {
        onOptionShown();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);
            // Nothing is updated once the activity is finishing.
            if (isFinishing()) return;

            AppSettings.updateWakeLock(this, wakeLock, coordinatorLayout, FileType.TEXT, true);
            AppSettings.refreshSystemUi(this);

            try {
                if (getTextView() != null)
                    getTextView().getTextInfo();
            } catch (Exception ignored) {
            }

            // The status bar colour is applied only when focus is gained. An invalid colour string
            // makes parseColor throw, and the outer catch absorbs it.
            if (hasFocus)
                AppSettings.setStatusBarColor(this, Color.parseColor(AppSettings.getStatusBarColor()));
        } catch (Exception ignored) {
        }
    }

    public void onWordWrapTypeClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrWordWrapType, AppSettings.getWordWrapType().getIndex(), (dialog, which) -> onWordWrapSelected(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    /* ************************************************************
        상단여백 설정
    ************************************************************ */
    public void adjustMarginTop(int value) {
        try {
            // The saved setting is read back from the view, not taken from the requested sum. For
            // example, a top margin of 10 with value 5 asks for 15.
            getTextView().setMarginTop(getTextView().getMarginTop() + value);
            AppSettings.setMarginTop(getTextView().getMarginTop());
            AppSettings.saveSettings(this);

            updateSettingsLabels();
        } catch (Exception ignored) {
        }
    }

    /* ************************************************************
        좌우여백 설정
    ************************************************************ */
    public void adjustMarginWidth(int value) {
        try {
            AppSettings.showTimedMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setMarginWidth(getTextView().getMarginWidth() + value);
            AppSettings.setMarginWidth(getTextView().getMarginWidth());
            AppSettings.saveSettings(this);

            updateSettingsLabels();
            AppSettings.onMarginChanged();
        } catch (Exception ignored) {
        }
    }

    public void scrollHalfPage(boolean forward) {
        try {
            // Integer division rounds down. With pageLine 25 the view moves 12 lines, and -12 when
            // going back.
            int value = getTextView().getPageLine() / 2;
            if (!forward) value = -value;

            // The TTS position is cleared in memory and in storage before the row moves, so
            // reading does not restart from the old place.
            ttsController.ttsPosition = -1;
            ttsController.applyPosition(this, -1);

            getTextView().setRow(getTextView().getRow() + value);
        } catch (Exception ignored) {
        }
    }

    void onPrepareLayout() {
    }

    private void onPrepareView() {
    }

    private void onPrepareSettings() {
    }

    private void onPrepareMenu() {
    }

}
