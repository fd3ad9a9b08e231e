/*
 * Runs the text reader screen. It hosts one TEzViewText and connects the view's callbacks, the
 * menus, the option panels, text search, read-aloud and the hardware keys to it. After each user
 * change it keeps AppSettings in step with the view. Most commands go through a Handler on the
 * main looper: postMessage sends an integer code, handleMessage passes it to handleMenuCommand,
 * and codes that method does not claim go on to handleMenuAction. Overlay panels live in
 * pendingViews with the newest at index 0, and text search runs on a worker thread that shares the
 * currentMode cursor with the UI thread. The inner TtsController speaks a chunk at a time, and
 * each finished utterance posts code 99992 to fetch the next one.
 */
package com.alvario.easyview;

import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.IntentLauncher;
import app.charset.TextEncoding;
import com.alvario.easyview.ezview.FindController;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.opener.FileOpener;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.ExitAction;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.other.PageTurnController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Space;
import androidx.activity.result.ActivityResult;
import app.catalog.BookNavigator;
import app.catalog.CharBuffer;
import app.catalog.ColorComponents;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.catalog.KeyValueStore;
import app.catalog.ServerProfile;
import app.catalog.ShuffleCache;
import app.catalog.TextSpeaker;
import app.catalog.ThemeColors;
import app.worker.InteractionLock;
import app.worker.TaskType;
import com.alvario.easyview.cloud.CloudConfig;
import com.alvario.easyview.cloud.OneDriveProvider;
import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.ColorPickerDialog;
import com.alvario.easyview.dialog.FileHistoryDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.FileListDialog;
import com.alvario.easyview.dialog.FileSelectDialog;
import com.alvario.easyview.dialog.PageMoveDialog;
import com.alvario.easyview.dialog.TtsOptionDialog;
import com.alvario.easyview.dialog.ZipFolderDialog;
import com.alvario.easyview.ezview.ContentMode;
import com.alvario.easyview.ezview.DocumentLoader;
import com.alvario.easyview.noti.NotiHelper;
import com.alvario.easyview.ezview.IdleTimeout;
import com.alvario.easyview.ezview.ImageFit;
import com.alvario.easyview.ezview.MenuAction;
import com.alvario.easyview.ezview.PageDirection;
import com.alvario.easyview.ezview.ReaderState;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.ScreenCorner;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.easyview.ezview.TextCleanupMode;
import com.alvario.easyview.ezview.TextParseType;
import com.alvario.easyview.ezview.WordSelectMode;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.other.PageTurnListener;
import com.alvario.easyview.settings.AnalyticsHelper;
import com.alvario.easyview.settings.AutoAction;
import com.alvario.easyview.settings.CornerPosition;
import com.alvario.easyview.settings.ItemViewHelper;
import com.alvario.easyview.settings.MediaSessionManager;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.TapAction;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.themes.Theme;
import com.alvario.ezlib.text.WritingMode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.Locale;
import java.util.Set;

/**
 * The activity owns the text view and every panel layered over it. The fields below hold the state
 * that handler messages, listener callbacks, the search thread and TtsController all read and
 * write, so most of them are touched from more than one entry point.
 */
public class actViewText extends AppCompatActivity {
	private static boolean initialized;
	/**
	 * Kept so that anonymous listeners, timer tasks and the inner TtsController can pass the
	 * activity itself wherever a plain this would refer to the inner object.
	 */
	private final AppCompatActivity activity = this;
	public final int defaultMargin = 99991;
	public final int maxPages = 99992;
	public final int minTextSize = 99993;
	public final int maxTextSize = 99994;
	public final int msgReloadPage = 99995;
	public final int closeRequestCode = 99999;
	public final int defaultDelay = 200;
	private final boolean autoSplit = true;
	/**
	 * The content mode passed to MediaSessionManager both when the session starts and when it is
	 * released.
	 */
	private final ContentMode ezViewInfo = ContentMode.TEXT;
	
	private final int initialZoom = 3;
	private final String fontPathPrimary = "fonts/iropkebatangm.otf";
	private final String fontPathSecondary = "fonts/nixgonfonts.otf";
	private final boolean autoSave = true;
	/**
	 * Stack of open overlay panels, newest at index 0. pushView inserts at the front and first
	 * removes any earlier copy, so each panel appears at most once. flushPendingViews hides panels
	 * from the front. The option FAB is shown again only when this list is empty.
	 */
	private final List<View> pendingViews = new ArrayList<>();
	/**
	 * Created with the activity, but its speech engine is built later by the createEngine call in
	 * onCreate. Until then every engine call inside it is skipped, because isEngineReady reports
	 * false.
	 */
	private final TtsController ttsController = new TtsController(this);
	/**
	 * Banner controller. hideDialogs and onDestroy close it, btnOptionClick and onPause pause it,
	 * and onResume resumes it.
	 */
	private final AdController bannerAds = new AdController(this);
	/**
	 * Launcher for activities whose results come back to a callback. btnOptionClick uses it when
	 * it is registered, and the image and text openers receive it as an argument.
	 */
	private final IntentLauncher fileReader = new IntentLauncher(this);
	/**
	 * Bound to the text view and attached to this activity in initTextView. searchBuffer adds hits
	 * to it from the worker thread, and message 2522 refreshes its list on the UI thread.
	 */
	private final FindController findController = new FindController(this);
	/**
	 * Search cursor shared between the UI thread and the search worker, hence volatile. A negative
	 * value means no search is under way for the current text, so startFind and startLoading
	 * restart from the first character of the current row. handleMenuCommand also sets it to 0
	 * whenever a file is reloaded.
	 */
	public volatile int currentMode = 0;
	/**
	 * Obtained once in onCreate. AppSettings.updateSystemBars receives it on every call, and
	 * releaseWakeLock hands it back to AppUtils in onPause and onDestroy.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private CoordinatorLayout coordinatorLayout = null;
	private boolean active = false;
	private Handler handler = null;
	private BroadcastReceiver receiver = null;
	/**
	 * Created by createTextLoader near the end of onCreate. initPageLoader and loadTextContent
	 * return early while it is still null.
	 */
	private FileOpener dialogHelper = null;
	/**
	 * Cache for the view found by getTextView. It stays null, and the lookup is retried, until
	 * findViewById returns a view.
	 */
	private TEzViewText textView = null;
	/**
	 * The page background colour as a colour string. applyColors, onColorChanged and
	 * updatePageInfo keep it in step with the view.
	 */
	private String backColorName = "#FF000000";

	/**
	 * Time of the previous back press in milliseconds, used only by the double-press exit mode of
	 * handleBackKey. It starts at 0, so the very first press can never count as a second press.
	 */
	private long lastBackPressTime = 0;
	/**
	 * Cache key of the typeface last applied, in the form type#bold#shadow, with the font path
	 * appended for custom fonts. Both applyFont overloads skip reloading when the new key matches
	 * it, ignoring case.
	 */
	private String lastFileName = "";
	private Typeface currentTypeface = null;
	/**
	 * The action of the confirmation dialog shown last. Its confirm callback reads this field to
	 * choose between exiting and opening the entered path.
	 */
	private ExitAction bookInfo = ExitAction.VIEW_EXIT;
	/**
	 * Index of the chosen text encoding, which is also the position of its item in arrEncodeType.
	 */
	private int encodeIndex = TextEncoding.ttAuto.getCode();
	private LinearLayout mainLayout = null;
	private LinearLayout viewMenuLayer;
	private int menuIndex = -1;
	/**
	 * Set by onKeyDown and cleared by onKeyUp, so a key-up is handled here only when the matching
	 * key-down also reached this activity.
	 */
	private boolean splitLineOn = false;
	/**
	 * The page text written last, in the form current/total such as 5/10. updatePageInfo returns
	 * early while the newly built text equals it.
	 */
	private String currentFileName = "";
	/**
	 * Character offset of the top row seen by the last updatePageInfo call. On the last page it is
	 * set to the buffer length, which is how reaching the end is detected.
	 */
	private int lastRowIndex = 0;
	private String filePath = "";
	/**
	 * Set by stopSearch and read by the worker loop in searchBuffer. It is volatile so the worker
	 * sees the change without a lock.
	 */
	private volatile boolean searchStopped = false;
	/**
	 * Character index of the first visible line, captured by onConfigurationChanged before the
	 * relayout and read back by message 2400. -1 means nothing was captured.
	 */
	private int lastSelectedItem = -1;
	private boolean findBackward = true;
	/**
	 * The thread running the current search. searchBuffer keeps looping only while it runs on this
	 * thread, so replacing or clearing the field ends an older search at its next check.
	 */
	private volatile Thread searchThread = null;
	/**
	 * False until the first onResume, which only sets it and returns. Every later onResume runs
	 * the full setup.
	 */
	private boolean isSearching = false;
	/**
	 * False until the first onPause, which skips all cleanup and only sets it. Every later pause
	 * runs the cleanup.
	 */
	private boolean isTtsRunning = false;
	/**
	 * Pen remote controller. initPageTurnListener creates it when the pen setting is on, and
	 * releaseTtsPlayer releases it when the setting is off or the activity is destroyed.
	 */
	private PageTurnController pageTurnController = null;
	
	/**
	 * Listener for the pen controller. It is created once and attached again on each
	 * initPageTurnListener call.
	 */
	private PageTurnListener adHelper = null;

	
	/**
	 * Timer started by startAutoSaveTimer and cancelled by cancelTimer. At most one is kept at a
	 * time.
	 */
	private Timer autoSaveTimer = null;

	/**
	 * Banner container looked up by startBannerTimer. onCreate attaches it to the ad controller
	 * right after scheduling that timer.
	 */
	private LinearLayout bannerLayout;

	/**
	 * Quick side menu, looked up lazily by refreshQuickMenu and reused by resetMenuLayout and
	 * updateBrightControls.
	 */
	private LinearLayout quickMenuLayout;
	private int savedIndex;

	// 복원할 문자 위치 (0 이상일 때만 사용)
	private int restorePosition;

    private int pendingSize;
    /**
     * Static so that isTtsPaused can be read without an instance. updateTtsPauseIcon and
     * updateTtsIcon set it to whether speech is both active and running.
     */
    private static boolean ttsPaused;
    private int pageCount;
	public int findRowIndex;
	private String findText = "";
	private boolean findForward;
    /**
     * Orientation seen by the last configuration change. onConfigurationChanged reapplies the
     * split mode only when the new orientation differs from it.
     */
    private int lastOrientation;
    private int pendingCode;
	
	/**
	 * Used for the TTS_STOP intent and for message 2602. The stop is posted rather than called, so
	 * the engine halts on a later handler turn, after the selection block has been cleared and any
	 * pending layout has run.
	 */
	private void refreshTextView() {
		if (ttsController.isTtsActive()) {
			postMessage(99993);
		}
		getTextView().clearBlock();
		if (getTextView().isLayoutPending()) {
			getTextView().layoutText();
		}
	}
	
	/**
	 * Keeps the reading notification in step with the TTS notification setting. When the setting
	 * is on, the FileOpener gets the current view and opens its browser. When it is off,
	 * releaseHostView closes it. This runs after every spoken chunk and every icon change, so a
	 * changed setting takes effect at the next of those.
	 */
	private void initPageLoader() {
		try {
			if (AppSettings.isTtsNoti()) {
				if (dialogHelper == null) return;
				dialogHelper.setTextView(getTextView());
				dialogHelper.openBrowser(this);
			} else {
				releaseHostView();
			}
		} catch (Exception ignored) { }
	}
	
	/**
	 * A positive delay is shown in milliseconds, so 500 shows as 500ms. Zero or less shows the
	 * first item of arrTTS_DelayTime instead.
	 */
	private void updateDelayLabel(TextView lblDelay) {
		if (lblDelay == null) return;
		try {
			String strUnlimited = AppUtils.getStringArrayItem(this, R.array.arrTTS_DelayTime, 0);
			int delayTime = AppSettings.getTtsDelayTime();
			lblDelay.setText(delayTime > 0 ? delayTime + "ms" : strUnlimited);
		} catch (Exception ignored) { }
	}
	
	/**
	 * Releases the pen page-turn controller and clears the field, so initPageTurnListener builds a
	 * new one next time. If release throws, the field keeps its value.
	 */
	private void releaseTtsPlayer() {
		try {
			if (pageTurnController != null) pageTurnController.release(this);
			pageTurnController = null;
		} catch (Exception ignored) { }
	}
	
	/**
	 * Closes overlay panels and reports whether anything was closed. When
	 * AppSettings.dismissOverlays closes something and allViews is false, that counts as the close
	 * and the stack is left alone. Otherwise panels are hidden from the front: one when allViews
	 * is false, all when it is true. Example: with the stack [find, menu] and allViews false, only
	 * find is hidden, menu stays on the stack, and the option FAB stays hidden.
	 */
	private boolean flushPendingViews(boolean allViews) {
		boolean hasAds = false;
		try {
			AppUtils.hideKeyboard(this);
			
			bannerAds.refreshAds(this);
			
			hasAds = AppSettings.dismissOverlays(this);
			
			// close the topmost pending view, or all of them when requested
			if (!hasAds || allViews) {
				// Always takes index 0, the newest panel, so a single pass closes the panel the
				// user sees on top.
				while (pendingViews.size() > 0) {
					View targetView = pendingViews.get(0);
					if (getTextView() != null) {
						// The skip flag is set to the reverse of what pushView set for the same
						// panel: closing the option layer sets it, and closing the view menu
						// clears it.
						if (targetView == findViewById(R.id.layerTextViewOption)) {
							getTextView().setSkip(true);
						} else if (targetView == getViewMenuLayer()) {
							getTextView().setSkip(false);
						}
					}
					
					AppUtils.hideViewGone(targetView);
					pendingViews.remove(0);
					hasAds = true;
					if (!allViews) break;
				}
			}
			
			// Once the stack is empty, the text view always gets skip cleared, whichever panel was
			// closed last.
			if (pendingViews.size() == 0) {
				if (getTextView() != null) getTextView().setSkip(false);
			}
			
			// The corner FAB comes back only when no panel remains open.
			updateFabPositions(pendingViews.size() == 0);
		} catch (Exception ignored) {
		}
		return hasAds;
	}
	
	private void showSettingsPanel(View anchorView) {
		try {
			if (getTextView() != null) {
				getTextView().movePage(true);
			}
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * The view may adjust the value it is given, so the setting saved is read back from the view
	 * rather than taken from the checkbox.
	 */
	private void toggleSplitLine(CheckedTextView btnSplitLine, View dialogView) {
		try {
			btnSplitLine.setChecked(btnSplitLine.isChecked() ? false : true);
			getTextView().setSplitLine(btnSplitLine.isChecked());
			AppSettings.setSplitLine(getTextView().getSplitLine());
			AppSettings.saveSettings(this);
		} catch (Exception ignored) { }
	}
	
	/**
	 * Refreshes every label and check in the option panel from the view and AppSettings, then
	 * refreshes the page counter. Each control is looked up by id and skipped when absent, so a
	 * layout lacking some of them still works.
	 */
	private void updateSettingsLabels() {
		if (getTextView() == null) return;
		
		try {
			TextView lblMarginSplit = findViewById(R.id.txtMarginSplitInfo);
			if (lblMarginSplit != null) {
				lblMarginSplit.setText(String.valueOf(getTextView().getMarginSplit()));
			}
			
			TextView lblFontSize = findViewById(R.id.txtFontSize);
			if (lblFontSize != null) {
				float fontSize = getTextView().getFontSize();
				// The size is an offset shown with an explicit sign. A trailing .0 is cut and a
				// plus is added for positive values: 1.0 shows +1, 1.5 shows +1.5, 0.0 shows 0,
				// and -0.5 shows -0.5.
				String text = String.valueOf(fontSize);
				int pos = text.indexOf(".0");
				if (pos > 0) text = text.substring(0, pos);
				lblFontSize.setText(fontSize > 0 ? "+" + text : text);
			}
			
			TextView lblLineSpace = findViewById(R.id.txtLineSpace);
			if (lblLineSpace != null) {
				lblLineSpace.setText(getTextView().getLineSpace() + "%");
			}
			
			TextView lblCharSpace = findViewById(R.id.txtCharSpace);
			if (lblCharSpace != null) {
				lblCharSpace.setText(String.valueOf(getTextView().getCharSpace()));
			}
			TextView lblMargin = findViewById(R.id.txtMargin);
			if (lblMargin != null) {
				lblMargin.setText(String.valueOf(getTextView().getMarginWidth()));
			}
			TextView lblMarginTop = findViewById(R.id.txtMarginTop);
			if (lblMarginTop != null) {
				lblMarginTop.setText(String.valueOf(getTextView().getMarginTop()));
			}
			TextView lblMarginBottom = findViewById(R.id.txtMarginBottom);
			if (lblMarginBottom != null) {
				lblMarginBottom.setText(String.valueOf(getTextView().getMarginBottom()));
			}
			TextView lblFontScaleX = findViewById(R.id.txtFontScale);
			if (lblFontScaleX != null) {
				lblFontScaleX.setText(getTextView().getFontScale() + "%");
			}
			
			RadioButton lblRgFont = null;
			// Font types 0 to 3 map to the four radio buttons. Any other value leaves the checks
			// as they are.
			switch (AppSettings.getFontType()) {
				case 0:
					lblRgFont = findViewById(R.id.rgFont_SanSerif);
					break;
				case 1:
					lblRgFont = findViewById(R.id.rgFont_NaMyungjo);
					break;
				case 2:
					lblRgFont = findViewById(R.id.rgFont_NaSquare);
					break;
				case 3:
					lblRgFont = findViewById(R.id.rgFont_User);
					break;
			}
			if (lblRgFont != null) {
				lblRgFont.setChecked(true);
			}
			
			CheckedTextView lblImgUse = findViewById(R.id.chkImgUse);
			if (lblImgUse != null) {
				lblImgUse.setChecked(AppSettings.isTextImgUse());
			}
			
			CheckedTextView lblLinkUse = findViewById(R.id.chkLinkUse);
			if (lblLinkUse != null) {
				lblLinkUse.setChecked(AppSettings.isEpubLinkUse());
			}
			
			CheckedTextView lblUniDecimal = findViewById(R.id.chkUnicodeDecimal);
			if (lblUniDecimal != null) {
				lblUniDecimal.setChecked(AppSettings.isUnicodeDecimal());
			}
			
			updatePageInfo(true);
		} catch (Exception ignored) {
		}
	}
	
	/**
	 * Closes every panel and reopens the quick side menu as the only panel on the stack, after
	 * refreshing the list buttons and the brightness controls. Auto scroll and speech call it
	 * before starting, so their side controls are on screen.
	 */
	private void resetMenuLayout() {
		try {
			updateListButtons();
			initQuickMenu();
			closeTopLayer();
			// Hidden first, so the showView inside pushView is the only call that makes it visible
			// again.
			AppUtils.hideViewGone(quickMenuLayout);
			pushView(quickMenuLayout, false);
		} catch (Exception ignored) { }
	}
	
	private FindController getSearchHelper() {
		return findController;
	}
	
	/**
	 * Runs on the UI thread when a search ends. Message 2522 refreshes the hit list and count, the
	 * toast says whether anything was found, and stopSearch then clears the search thread.
	 */
	private void showFindResult() {
		try {
			postMessage(2522);
			if (getSearchHelper().getHitCount() > 0) {
				AppUtils.showToastRes(activity, R.string.msg_find_result_done);
			} else {
				AppUtils.showToastRes(activity, R.string.msg_find_result_no);
			}
		} catch (Exception ignored) { }
		stopSearch();
	}
	
	/**
	 * Called from the search worker. If handing the result to the UI thread throws, the search is
	 * stopped here so its flags do not stay set.
	 */
	private void postFindResult() {
		try {
			activity.runOnUiThread(this::showFindResult);
		} catch (Exception e) {
			stopSearch();
		}
	}
	
	/**
	 * Second-stage dispatcher for the codes handleMenuCommand leaves unhandled. Any code without
	 * its own case, as well as 5004 and the codes grouped with 5029, dismisses overlays and
	 * finishes the activity, so an unknown code closes the screen. It returns false only when a
	 * case throws.
	 */
	private boolean handleMenuAction(int itemId) {
		try {
			switch (itemId) {
				case 5000:
					break;
				case 5001:
					// 5000 does nothing and 5001 only cancels the toast. 5002 and 5003 show
					// waiting messages.
					AppUtils.cancelToast();
					break;
				case 5002:
					AppUtils.showToastRes(this, R.string.msg_wait_connect);
					break;
				case 5003:
					AppUtils.showToastRes(this, R.string.msg_alarm_working);
					break;
				case 5004:
					AppSettings.dismissOverlays(this);
					finish();
					break;
				case 5029:
				case 5042:
				case 5049:
				case 5102:
				case 5103:
				case 5104:
					finish();
					AppSettings.dismissOverlays(this);
					break;
				case 5030:    // 파일목록 삭제
					// Deletes the history and bookmarks of every parseable entry in the stored
					// file list, passing false to both AppSettings calls. The confirmation toast
					// appears only when the stored count is positive.
					List<String> fileList = ImageStorage.getSettings().getStringList("file_list");
					int fileCount = ImageStorage.getSettings().getInt("file_count");
					if (fileCount > 0) {
						for (String entry : fileList) {
							FileEntry fileEntry = FileEntry.parse(entry);
							if (fileEntry == null) continue;
							AppSettings.deleteHistory(this, entry, false);
							AppSettings.removeFileBookmarks(this, entry, false);
						}
						AppUtils.showToastRes(this, R.string.msg_file_del);
					}
					break;
				case 5040:
					AppSettings.dismissOverlays(this);
					// The file name comes from the storage settings and is kept in
					// AppSettings.currentFile before being opened with automatic type detection.
					AppSettings.currentFile = ImageStorage.getSettings().getString("file_name");
					openFile(AppSettings.currentFile, ContentType.AUTO);
					break;
				case 5041:
					closeTopLayer();
					AppSettings.showProgress(this);
					break;
				case 5043:
					AppSettings.updateProgress(this);
					break;
				case 5101:
					AppSettings.currentFile = ImageStorage.getSettings().getString("file_name");
					// Makes the same choice as pickNextFile: ask first with message 2012, or open
					// directly with 2021. Both are posted, so the dialog or the open runs on a
					// later handler turn.
					if (AppSettings.getResumePrompt() == ResumePrompt.CONFIRM) {
						postMessage(2012);
					} else {
						postMessage(2021);
					}
					break;
				default:
					AppSettings.dismissOverlays(this);
					finish();
					break;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Shows or hides the view menu. Before showing it, the file name, encoding button and list
	 * buttons are refreshed, so the menu never appears with stale text. The spacer calls at the
	 * end run in both cases.
	 */
	private void setNaviBarMode(boolean isEnable) {
		try {
			LinearLayout layoutNaviBar = getViewMenuLayer();
			if (layoutNaviBar == null) return;
			// A bad colour string is caught here, so the rest of the method still runs.
			try {
				LinearLayout layoutMenuBar = layoutNaviBar.findViewById(R.id.layoutMenuBar_Main);
				if (layoutMenuBar != null) layoutMenuBar.setBackgroundColor(Color.parseColor(AppSettings.getMenuBarColor()));
			} catch (Exception ignored) { }
			// While the menu is shown the text view is set to skip, which matches what pushView
			// does for the same panel.
			if (getTextView() != null) getTextView().setSkip(isEnable);
			if (isEnable) {
				updateFileInfo();
				updateEncodeButton();
				updateListButtons();
				AppUtils.showView(layoutNaviBar);
			} else {
				AppUtils.hideViewGone(layoutNaviBar);
			}
			AppSettings.setNaviBarSpace(this, layoutNaviBar.findViewById(R.id.spaceNaviBar_Top), true);
			AppSettings.setNaviBarSpace(this, layoutNaviBar.findViewById(R.id.spaceNaviBar_Bottom), true);
		} catch (Exception ignored) { }
	}
	
	/**
	 * Passes allowNull as true, so a missing or unreadable font file gives null rather than the
	 * default face. Callers use that null to tell that loading failed.
	 */
	private Typeface loadTypeface(String path) {
		return createTypeface(path, true);
	}
	
	/**
	 * An empty path, or a file that does not exist or fails to load, gives no face. With allowNull
	 * false that case falls back to the default normal face; with true it returns null. Any
	 * exception outside the inner try also returns null.
	 */
	private Typeface createTypeface(String path, boolean allowNull) {
		try {
			Typeface typeface = null;
			if (!path.isEmpty()) {
				File fontFile = new File(path);
				if (fontFile.exists()) {
					try {
						typeface = Typeface.createFromFile(fontFile);
					} catch (Exception e) {
						typeface = null;
					}
				}
			}
			// fall back to the default typeface unless a null result is allowed
			if (!allowNull && typeface == null) {
				typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			}
			return typeface;
		} catch (Exception ignored) { }
		return null;
	}
	
	/**
	 * Item click of the text direction picker. The index is applied and saved, then the dialog is
	 * closed.
	 */
	private void onDialogClick(DialogInterface dialog, int which) {
		setBidiModeFromIndex(which);
		dialog.dismiss();
	}
	
	/**
	 * Settings are saved and the top panel closed before the path is checked, so even a null or
	 * empty path has those effects. The path is made absolute and its content type resolved.
	 * Images and text open in their viewers through the file reader; anything else asks the user
	 * through the OPEN_TEXT_SELECT dialog. An exception's message is shown as a toast when it has
	 * one.
	 */
	private void openFile(String path, ContentType type) {
		try {
			AppSettings.saveSettings(activity);
		} catch (Exception ignored) { }
		hideOptionLayer(false);
		if (path == null) {
			return;
		}
		else if (path.isEmpty()) {
			return;
		}
		String filePath = StoragePaths.toAbsolutePath(this, path);
		try {
			ContentType contentType = AppSettings.resolveContentType(this, filePath, type);
			if (contentType == ContentType.IMAGE) {
				AppSettings.openImage(this, fileReader, filePath);
			} else if (contentType == ContentType.TEXT) {
				AppSettings.openTextViewer(this, fileReader, handler, filePath);
			} else {
				showDialog(ExitAction.OPEN_TEXT_SELECT, filePath);
			}
		} catch (Exception ex) {
			String msg = ex.getMessage();
			if (msg != null && !msg.isEmpty()) {
				AppUtils.showToast(this, ex.getMessage());
			}
		}
	}
	
	/**
	 * cancelTimer runs first, so onCreate and each later onResume leave only one timer running.
	 * The task starts at once and repeats every ten seconds.
	 */
	private void startAutoSaveTimer() {
		try {
			cancelTimer();
			autoSaveTimer = new Timer();
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
				}
			};
			autoSaveTimer.schedule(timerTask, 0L, 10000L);    // 10000ms
		} catch (Exception ignored) { }
	}


	/**
	 * Central dispatcher for command codes posted through the handler. A branch that returns true
	 * ends handling here. Every other code falls through to handleMenuAction, and so does any
	 * branch that throws.
	 */
	private boolean handleMenuCommand(int menuCode) {
		try
		{
			// The handler is registered again on every command, so AppSettings always posts to the
			// current one.
			AppSettings.setMessageHandler(handler);

			//---------------------------------------------------------------------------------------------
			if(menuCode == 2020) {
				// Saves the current file's position and resets the view state before reloading;
				// currentMode returns to 0.
				getTextView().updateBookmark();
				// The reload reads AppSettings.currentFilePath, which the caller sets before
				// posting this code, as onNewIntent does.
				AppSettings.resetViewState();
				currentMode = 0;
				getTextView().loadFile(AppSettings.currentFilePath);
				updateListButtons();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2021) {
				try {
					// The current position is saved before switching, so coming back to this file
					// resumes where it was left.
					getTextView().updateBookmark();
					FileEntry edParam = FileEntry.parse(AppSettings.currentFilePath);
					// An unparseable path returns false at once, and this path does not reach
					// handleMenuAction.
					if(edParam == null) return false;

					java.io.File file = new java.io.File(edParam.getRootPart());
					// A file that is absent locally but has a remote path is opened as text
					// through the storage provider, passing false. Any other file goes to the
					// local openFile route.
					if(!file.exists() && StoragePaths.isRemote(activity, AppSettings.currentFilePath)) {
						ImageStorage.getSettings().openFileWithMode(activity, handler, AppSettings.currentFilePath, ContentType.TEXT, false);
						return true;
					}

					openFile(AppSettings.currentFilePath, ContentType.TEXT);
				}
				catch(Exception e) { }
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2100) {
				// 2100 and 2101 are posted by pickPrevFile and pickNextFile when no file comes
				// before or after the current one.
				AppUtils.showToastRes(activity, R.string.msg_file_open_first);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2101) {
				AppUtils.showToastRes(activity, R.string.msg_file_open_last);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2500) {
				// 2500 and 2501 both refresh the page counter and differ only in the flag passed
				// to updatePageInfo.
				updatePageInfo(true);
				return true;
			}
			else if(menuCode == 2501) {
				updatePageInfo(false);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2010) {
				pickNextFile();
				return true;
			}
			else if(menuCode == 2011) {
				pickPrevFile();
				return true;
			}
			else if(menuCode == 2012) { // 다음 파일 열기 확인
				// Shows the OPEN_NEXT confirmation, with the root part of the path as the dialog's
				// default text.
				FileEntry edParam = FileEntry.parse(AppSettings.currentFilePath);
				if(edParam == null) return false;
				showDialog(ExitAction.OPEN_NEXT, edParam.getRootPart());
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2026) {
				getTextView().updateBookmark();
				AppSettings.resetViewState();
				currentMode = 0;
				// Same steps as 2020, but the file opens through openFileAtPage with -1 as the
				// page.
				getTextView().openFileAtPage(AppSettings.currentFilePath, -1);
				updateListButtons();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2027) {
				try {
					getTextView().updateBookmark();

					// Used by onCreate for the start file. The start page stored in the entry is
					// passed on, so the file reopens at its saved place.
					FileEntry edParam = FileEntry.parse(AppSettings.currentFilePath);
					if(edParam == null) return false;

					java.io.File file = new java.io.File(edParam.getRootPart());
					if(!file.exists() && StoragePaths.isRemote(activity, AppSettings.currentFilePath)) {
						ImageStorage.getSettings().openFileWithMode(activity, handler, AppSettings.currentFilePath, ContentType.TEXT, false);
						return true;
					}

					// The string form of the reparsed entry is passed, not the raw path.
					if(getTextView() != null) getTextView().openFileAtPage(edParam.toString(), edParam.getStartPage());
				}
				catch(Exception e) { }
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2028) {
				// Loads the file recorded in ReaderState. openCurrentBook reads it on a background
				// task and shows it on the UI thread.
				openCurrentBook();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2112) {
				finish();
				return true;
			}
			else if(menuCode ==  2113) {
				AppSettings.showProgress(this);
				return true;
			}
			else if(menuCode ==  2114) {
				AppSettings.dismissOverlays(this);
				return true;
			}
			else if(menuCode ==  2115) {
				AppSettings.showAbout(this);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2400) { // 저장된 위치로 되돌린 뒤 다시 그리기
				try {
					if(getTextView() != null) {
						// Cleared before recalcLayout so that, without a valid lastSelectedItem,
						// the view is redrawn with no stored offset.
						getTextView().currentIndex = -1;
						getTextView().layoutText();
						getTextView().clearLineSizes();
						// lastSelectedItem is a character index. It is mapped to its line and that
						// line's offset so the same text stays at the top after relayout. A
						// negative value leaves topOffset at -1.
						if(lastSelectedItem >= 0) {
							int line = getTextView().getPageOf(lastSelectedItem);
							int offset = getTextView().getLineStart(line);
							getTextView().currentPage = line;
							getTextView().currentIndex = offset;
						}
						getTextView().onScrollStop();
						getTextView().postInvalidate();
						if(getSearchHelper() != null) {
							getSearchHelper().refreshList();
						}
					}
				}
				catch(Exception e) { }
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2401) {
				// Codes 2401 to 2410 let touch actions and other callers run UI work through the
				// handler. Each code maps to exactly one method.
				checkSleepTimer();
				return true;
			}
			else if(menuCode ==  2402) {
				handleBackKey();
				return true;
			}
			else if(menuCode ==  2403) {
				confirmDeleteFile();
				return true;
			}
			else if(menuCode ==  2404) {
				btnOptionClick(null);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2408) {
				// Starts reading aloud, or stops it when it runs.
				toggleTts(false);
				return true;
			}
			else if(menuCode ==  2409) {
				onViewMenuClick(getTextView());
				return true;
			}
			else if(menuCode ==  2410) {
				btnTextView_Side_AutoScrollClick(getTextView());
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2503 || menuCode ==  2504) {
				// Both exit codes finish the activity. onCreate posts 2504 when start-up is not
				// ready or no usable file path is found.
				exitApp();
				return true;
			}
			else if(menuCode ==  2505) {
				refreshLayout();
				return true;
			}
			else if(menuCode ==  2506) {
				// 2506 and 2507 are posted for the notification's page buttons. scrollHalfPage
				// moves half a page back or forward.
				scrollHalfPage(false);
				return true;
			}
			else if(menuCode ==  2507) {
				scrollHalfPage(true);
				return true;
			}
			else if(menuCode ==  2508) {
				// 2508 and 2509 only persist the font size or line spacing the view already holds.
				saveFontSize();
				return true;
			}
			else if(menuCode ==  2509) {
				saveLineSpace();
				return true;
			}
			else if(menuCode ==  2510) {
				// Resyncs the quick menu's brightness controls after a change made elsewhere.
				updateBrightControls();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2522) { // 찾기
				getSearchHelper().refreshList();
				// requestRedraw posts this from the search worker, and showFindResult posts it
				// when a search ends, so the list and the count refresh on the UI thread while a
				// search runs.
				AppUtils.setTextIfChanged(findViewById(R.id.txtFindCount), "" + getSearchHelper().getHitCount());
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2700) {
				AppSettings.showAbout(this);
				return true;
			}
			else if(menuCode ==  2701) {
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  5005) { // 특정 형식 에러 표시
				// Maps the storage error code to a toast. -7, -6 and -3 have their own messages,
				// any other non-zero code shows the generic zip error, and 0 shows nothing.
				int error = ImageStorage.getSettings().currentErrorCode();
				if (error != 0) {
					switch (error) {
						case -7:
							AppUtils.showToastRes(this, R.string.msg_zip_no_text);
							break;
						case -6:
							AppUtils.showToastRes(this, R.string.msg_file_size_large);
							break;
						case -3:
							AppUtils.showToastRes(this, R.string.msg_file_not_found);
							break;
						default:
							AppUtils.showToastRes(this, R.string.msg_zip_open_error);
							break;
					}
				}
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  30000) {
				ImageStorage.getSettings().showDebug(this);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  99991) {
				// 99991 to 99995 drive TtsController: start, speak the next chunk, stop, resume
				// and pause. Engine callbacks post these codes from other threads, and the
				// main-looper handler runs them on the UI thread in the order they were posted.
				ttsController.start2(this);
				return true;
			}
			else if(menuCode ==  99992) {
				ttsController.speakNextChunk(this);
				return true;
			}
			else if(menuCode ==  99993) {
				ttsController.stop(this);
				return true;
			}
			else if(menuCode ==  99994) {
				ttsController.resume(this);
				return true;
			}
			else if(menuCode ==  99995) {
				ttsController.pauseSpeaking(this);
				return true;
			}
			else if(menuCode ==  99999) {
				// 99999 is posted when the language is missing or speech cannot start. It becomes
				// a stop on a later handler turn.
				postMessage(99993);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  900096) {
				// 900096 and 900097 switch both auto-scroll icons to their running and idle
				// images.
				updateAutoScrollIcon(true);
				return true;
			}
			else if(menuCode ==  900097) {
				updateAutoScrollIcon(false);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2600) {
				// 2600 to 2603 mirror the notification's controls: toggle speech, pause while
				// speaking, stop, and open the speech options.
				switchTts();
				return true;
			}
			else if(menuCode ==  2601) {
				if(ttsController.isSpeaking()) {
					postMessage(99995);
				}
				return true;
			}
			else if(menuCode ==  2602) {
				refreshTextView();
				return true;
			}
			else if(menuCode ==  2603) {
				btnTextView_Side_TTS_OptionClick(null);
				return true;
			}
		}
		catch(Exception e) { }
		// 여기서 끝나지 않은 명령은 나머지 처리기로 넘긴다
		return handleMenuAction(menuCode);
	}

	/**
	 * Builds a label from a language code, naming the language first in the device locale and then
	 * in its own. Example: fr on an English device gives French (français). A null or empty code,
	 * or any exception, gives the system_language string.
	 */
	private String getLanguageName(String lang){
		String displayName;
		if (lang != null && !lang.isEmpty()) {
			try {
				Locale loc = new Locale(lang);
				displayName = loc.getDisplayName() + " (" + loc.getDisplayName(loc) + ")";
			}
			catch (Exception e) {
				displayName = AppUtils.getStringResource(this, R.string.system_language);
			}
		} else {
			displayName = AppUtils.getStringResource(this, R.string.system_language);
		}
		return displayName;
	}

	/**
	 * Needs storage access; without it nothing happens. The next file is looked up from the
	 * current view's file name, with true and false passed as the flags. When none is found,
	 * message 2101 reports the end of the list.
	 */
	private void pickNextFile() {
		if(!AppSettings.hasStorageAccess()) return;

		FileEntry selected = AppSettings.findFile(getTextView().getFileName(), true, false);
		if (selected == null) {
			postMessage(2101);
			return;
		}

		// The choice is handed on through AppSettings.currentFilePath, which messages 2012 and
		// 2021 read when the handler runs them.
		AppSettings.currentFilePath = selected.toString();

		// CONFIRM asks first through message 2012. Any other prompt setting opens the file at once
		// through 2021.
		ResumePrompt mode = AppSettings.getResumePrompt();
		if (mode == ResumePrompt.CONFIRM) {
			postMessage(2012);
		} else {
			postMessage(2021);
		}
	}

	/**
	 * Releases the wake lock and lets the screen turn off again. Called from onPause and
	 * onDestroy.
	 */
	private void releaseWakeLock() {
		AppUtils.releaseWakeLock(wakeLock);
		AppUtils.setKeepScreenOn(activity, coordinatorLayout, false);
	}

	private TEzViewText getCurrentTextView() {
		return getTextView();
	}

	/**
	 * Saves the chosen ruby type and updates its label. The open file is reloaded only when the
	 * view's type differed from the choice and ruby display is on.
	 */
	private void onRubyTypeSelected(DialogInterface dialog, int which) {
		try
		{
			AppSettings.setRubyType(TextParseType.fromValue(which));
			AppSettings.saveSettings(this);
			AppUtils.setViewVisibilityById(activity, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getValue());
			if(getTextView().getRubyType() != AppSettings.getRubyType()) {
				getTextView().setRubyType(AppSettings.getRubyType());
				if(AppSettings.isRubyUse()) getTextView().loadFile(getTextView().getFileName());
			}
		}
		catch(Exception e) { }
		dialog.dismiss();
	}

	/**
	 * Mirror of pickNextFile that searches backward. Message 2100 reports that the first file is
	 * already open.
	 */
	private void pickPrevFile() {
		if(!AppSettings.hasStorageAccess()) return;

		FileEntry prev = AppSettings.findFile(getTextView().getFileName(), false, false);
		if (prev == null) {
			postMessage(2100);
			return;
		}

		AppSettings.currentFilePath = prev.toString();

		ResumePrompt mode = AppSettings.getResumePrompt();
		if (mode == ResumePrompt.CONFIRM) {
			postMessage(2012);
		} else {
			postMessage(2021);
		}
	}

	/**
	 * Visibility is read before the lookup, so an unresolved layout counts as hidden. The quick
	 * menu is rebuilt every time, and goes back on the panel stack only if it was showing.
	 */
	private void refreshQuickMenu() {
		try {
			boolean visible = AppUtils.isViewVisible(quickMenuLayout);
			if(quickMenuLayout == null) {
				quickMenuLayout = (LinearLayout)findViewById(R.id.layerTextView_QuickMenu);
			}
			initQuickMenu();
			if(visible) {
				updateListButtons();
				pushView(quickMenuLayout, false);
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Looks the text view up once and caches it. A failed lookup leaves the cache null so the next
	 * call tries again, which means callers must still check for null.
	 */
	private TEzViewText getTextView() {
		if(textView == null) {
			try {
				textView = (TEzViewText)findViewById(R.id.EzViewText);
			}
			catch(Exception e) {
				textView = null;
			}
		}
		return textView;
	}

	/**
	 * Stores the chosen rotation and applies it for the view's current type.
	 */
	private void onViewModeSelected(DialogInterface dialog, int which) {
		try {
			AppSettings.setTextScreenRotate(which);
			AppSettings.saveSettings(this);
			AppSettings.applyScreenRotate(this, getTextView().getViewType());
		}
		catch(Exception e) { }
		dialog.dismiss();
	}

	/**
	 * Looked up on every call rather than cached. Returns null when the id is missing or the cast
	 * fails.
	 */
	private LinearLayout getViewMenuLayer() {
		try
		{
			return (LinearLayout)findViewById(R.id.layerViewMenu);
		}
		catch (Exception e) { }
		return null;
	}

	/**
	 * Carries out a touch or corner action. Page turns and file switches act on the view directly.
	 * Actions that open panels, start speech or exit are posted as handler codes, so they run
	 * after the touch has been dispatched. Any action other than NONE returns true, even one with
	 * no branch, so the view treats it as consumed. A null view returns false.
	 */
	private boolean handleTouchAction(MenuAction action) {
		try {
			TEzViewText view = getTextView();
			if(view == null) return false;
			if(action == MenuAction.NONE) return false;
			if(action == MenuAction.PAGE_PREV) { view.movePage(false); }
			else if(action == MenuAction.PAGE_NEXT) { view.movePage(true); }
			else if(action == MenuAction.VIEW_OPTION) { postMessage(2409); }
			else if(action == MenuAction.OPTION) { postMessage(2404); }
			else if(action == MenuAction.TTS_PLAY_PAUSE) { postMessage(2408); }
			else if(action == MenuAction.FILE_DELETE) { postMessage(2403); }
			else if(action == MenuAction.APP_EXIT) { postMessage(2402); }
			else if(action == MenuAction.FILE_PREV) { view.openFileByDirection(false); }
			else if(action == MenuAction.FILE_NEXT) { view.openFileByDirection(true); }
			else if(action == MenuAction.AUTO_SCROLL) { postMessage(2410); }
			else if(action == MenuAction.SHUFFLE_ON_OFF) {
				// 처리 없음
			}
			else if(action == MenuAction.TOC_LIST) { onFileListClick(getCurrentTextView()); }
			else if(action == MenuAction.FOLDER_LIST) { onFolderListClick(getCurrentTextView()); }
			else if(action == MenuAction.BOOKMARK){ onBookmark_ListClick(getCurrentTextView()); }
			else if(action == MenuAction.HISTORY){onHistory_ListClick(getCurrentTextView());}
			else if(action == MenuAction.VIEW_CLOSE){ exitApp(); }
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * The view is set first, then the same mode is stored and saved, and the label follows the
	 * stored value.
	 */
	private void onSplitModeSelected(DialogInterface dialog, int which) {
		getTextView().setSplitMode(SplitMode.fromValue(which));
		AppSettings.setSplitMode(SplitMode.fromValue(which));
		AppSettings.saveSettings(this);
		AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
		dialog.dismiss();
	}

	/**
	 * Nearly every command in this activity goes through here. AppUtils.sendMessage receives the
	 * handler and the code.
	 */
	private void postMessage(int what) {
		AppUtils.sendMessage(handler, what);
	}

	/**
	 * Hands the code and the second value to AppUtils.sendMessageDelayed. Callers pass 0, 100 or
	 * 200, or an utterance progress raised to at least 100.
	 */
	private void postMessageWithArg(int what, int arg) {
		AppUtils.sendMessageDelayed(handler, what, arg);
	}

	/**
	 * Ads are set up 100 ms later on a one-shot timer. The container is looked up now, on the UI
	 * thread, so the attachGroup call onCreate makes right after this already has it.
	 */
	private void startBannerTimer() {
		TimerTask adTask;

		try {
			bannerLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Option);

			adTask = new TimerTask() {
				private void initBanner() {
					try {
						bannerAds.setAdsDisabled(AppSettings.isAdsDisabled());
						bannerAds.addBannerGroup(bannerLayout);
						bannerAds.initAds(activity);

					} catch (Exception e) { }
				}

				@Override
				public void run() {
					try {
						// 0.1초 후 UI 스레드에서 배너 초기화
						activity.runOnUiThread( () -> {
							// Timer tasks run on the timer's own thread, so the ad views are
							// touched only inside runOnUiThread.
							initBanner();
						});
					}
					catch(Exception e) { }
				}
			};

			(new Timer()).schedule(adTask, 100);
		}
		catch(Exception e) { }
	}

	/**
	 * The file is reloaded only when the view's arrangement type differs from the chosen one. The
	 * dialog is dismissed in finally, so it closes even if the reload throws.
	 */
	private void onTextArrangeSelected(DialogInterface dialog, int which) {
		try {
			AppSettings.setTextArrangeType(TextCleanupMode.fromValue(which));
			AppSettings.saveSettings(this);
			AppUtils.setViewVisibilityById(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrangeType().getValue());
			if(getTextView().getTextArrangeType() != AppSettings.getTextArrangeType()) {
				getTextView().setTextArrangeType(AppSettings.getTextArrangeType());
				getTextView().loadFile(getTextView().getFileName());
			}
		}
		catch(Exception e) { }
		finally {
			dialog.dismiss();
		}
	}

	/**
	 * A non-empty path needs the premium flag; an empty path is accepted for every user. The view
	 * is updated between beginLayout and endUpdate, and endUpdate sits in finally so a failure
	 * cannot leave the view mid-update. The values saved afterwards are read back from the view.
	 */
	private void applyBackImageFile(String imagePath) {
		if(!AppSettings.isPremium() && imagePath != null && !imagePath.isEmpty()) {
			AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
			return;
		}
		try {
			getTextView().beginLayout();
			getTextView().setBackImageAlpha(AppSettings.getBackImageAlpha());
			getTextView().setBackImageBW(AppSettings.isBackImageBW());
			getTextView().setBackImageRes(AppSettings.getBackImageRes());
			getTextView().setBackImageFile(imagePath);
			AppSettings.setBackImagePath(getTextView().getBackImageFile());
			AppSettings.setBackImageRes(getTextView().getBackImageRes());
			AppSettings.saveSettings(this);
			getTextView().loadBackImage();
			updateSettingsLabels();
		}
		catch(Exception e) { }
		finally {
			getTextView().endUpdate();
		}
	}

	/**
	 * The first call only sets active; every later call shows the exit dialog. onCreate makes that
	 * first call, and onRestart calls this only while active is still false.
	 */
	private void handleBackPress() {
		try {
			if (active == true) {
				showDialogDefault(ExitAction.VIEW_EXIT);
			} else {
				active = true;
			}
		} catch (Exception e) { }
	}

	/**
	 * Both colours are cleared and the image mode set to stretch before a fixed pair is applied:
	 * dark gives white text on black, otherwise black text on white. The resource image then goes
	 * through applyBackImageRes.
	 */
	private void applyBackgroundMode(int imageRes, boolean dark) {
		applyColors("", "");
		getTextView().setBackImageMode(ImageFit.STRETCH);
		if(dark) {
			applyColors("#FF000000", "#FFFFFFFF");
		} else {
			applyColors("#FFFFFFFF", "#FF000000");
		}
		applyBackImageRes(imageRes);
	}

	/**
	 * Closes the ad view and hides the file-select and generic dialog layers, so the screen starts
	 * with none of them showing.
	 */
	private void hideDialogs() {
		try {
			bannerAds.close();
			AppUtils.hideViewGone(findViewById(R.id.layerDialog_FileSelect));
			AppUtils.hideViewGone(findViewById(R.id.layerDialog));
		}
		catch(Exception e) { }
	}

	/**
	 * Saves the writing mode and passes it to the view only when the view holds a different one.
	 */
	private void onVerticalModeSelected(DialogInterface dialog, int which) {
		try {
			AppSettings.setVerticalMode(WritingMode.fromValue(which));
			AppSettings.saveSettings(this);
			AppUtils.setViewVisibilityById(activity, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVerticalMode().getValue());
			if(getTextView().getVerticalMode() != AppSettings.getVerticalMode()) {
				getTextView().setVerticalMode(AppSettings.getVerticalMode());
			}
		}
		catch(Exception e) { }
		dialog.dismiss();
	}

	/**
	 * Same sequence as applyBackImageFile, but for a built-in resource, and without a premium
	 * check. The file path is set to empty so the resource is the image the view loads.
	 */
	private void applyBackImageRes(int imageRes) {
		try {
			getTextView().beginLayout();
			getTextView().setBackImageAlpha(AppSettings.getBackImageAlpha());
			getTextView().setBackImageBW(AppSettings.isBackImageBW());
			getTextView().setBackImageRes(imageRes);
			getTextView().setBackImageFile("");
			AppSettings.setBackImagePath(getTextView().getBackImageFile());
			AppSettings.setBackImageRes(getTextView().getBackImageRes());
			AppSettings.saveSettings(this);
			getTextView().loadBackImage();
			updateSettingsLabels();
		}
		catch(Exception e) { }
		finally {
			getTextView().endUpdate();
		}
	}

	/**
	 * Binds the text view to this activity and loads every display setting into it. Callbacks are
	 * registered first, then the settings are applied between beginLayout and resumeLayout, so the
	 * text is laid out once at the end rather than after each setter. resumeLayout sits in
	 * finally, so a failing setter cannot leave layout suspended.
	 */
	private void initTextView() {
		try {
			getSearchHelper().setViewText(getTextView());
			getSearchHelper().attach(this);
			getTextView().setRootHandler(handler);
			getTextView().setRootActivity(this);
			getTextView().setTextView((TextView)findViewById(R.id.txtPreview));
			// The storage layer's default text mode is taken from the code page setting before any
			// file opens.
			ImageStorage.defaultTextMode = AppSettings.getCodePage();
			getTextView().setOnTouchUpdate(() -> updateFileInfo());
			// The font callback applies a given path through applyFont(String). Its dismiss
			// callback reapplies the configured font through applyFont().
			getTextView().setOnFontLoad(new TEzViewText.TextCallback() {
				@Override
				public void onLinkClick(String fontPath) {
					applyFont(fontPath);
				}

				@Override
				public void onDismiss() {
					applyFont();
				}
			});
			backColorName = AppSettings.getBackColor();
			getTextView().setOnColorChange(color -> onColorChanged(color));
			getTextView().setOnFileOpen(new ReaderView.FileOpenListener() {
				@Override
				public void onOpen(String path) {
					// Each opened file is recorded as the last file, and the speech controller
					// loads that file's saved position so reading resumes there.
					AppSettings.setLastFile(activity, path);
					AppSettings.currentFile = path;
					if(ttsController != null) {
						ttsController.loadFile(activity, path);
					}
					updateFileInfo();
				}

				@Override
				public void onClose(String path) {
					// On close, speech is stopped through the handler and search hits are cleared,
					// because both refer to the text that is going away.
					AppSettings.setLastFile(activity, path);
					postMessage(99993);
					getSearchHelper().clearHits();
				}
			});
			getTextView().setOnTouchUser(new ReaderView.TouchListener() {
				@Override
				public boolean onAction(MenuAction action) {
					return handleTouchAction(action);
				}

				@Override
				public boolean onTouch(MotionEvent event, MenuAction action) {
					return handleTouchAction(action);
				}

				@Override
				public boolean onCorner(ScreenCorner corner) {
					try {
						if(corner == ScreenCorner.NONE) return false;
						// A corner maps to an action through the settings for the current view
						// type, so each view type can have its own corner layout.
						MenuAction action = MenuAction.fromValue(AppSettings.getTouchAction(getTextView().getViewType(), corner));
						return handleTouchAction(action);
					}
					catch(Exception e) {
						return false;
					}
				}

				@Override
				public boolean onLongTouch(MotionEvent event, MenuAction action) {
					// Long touches are never consumed here.
					return false;
				}
			});
			getTextView().loaded = false;
			getTextView().beginLayout();
			getTextView().setRootHandler(handler);
			getTextView().setTextView((TextView)findViewById(R.id.txtPreview));
			getTextView().setLineSpace(AppSettings.getLineSpace());
			getTextView().setCharSpace(AppSettings.getCharSpace());
			getTextView().setMarginWidth(AppSettings.getMarginWidth());
			getTextView().setMarginTop(AppSettings.getMarginTop());
			getTextView().setMarginBottom(AppSettings.getMarginBottom());
			getTextView().setMarginSplit(AppSettings.getMarginSplit());
			getTextView().setFontSize(AppSettings.getFontSize());
			getTextView().setFontScale(AppSettings.getFontScale());
			// Font type 3 applies the custom font path here. applyFont() at the end then applies
			// the configured type through the typeface cache.
			if(AppSettings.getFontType() == 3) {
				applyFont(AppSettings.getCustomFontPath());
			}
			// The stored colours go through applyColors, which also saves them and colours the
			// status bar.
			applyColors(AppSettings.getFontColor(), AppSettings.getBackColor());
			getTextView().setFontShadow(AppSettings.isFontShadow());
			getTextView().setScrollSmooth(AppSettings.isTextScrollSmooth());
			getTextView().setPagePrevLine(AppSettings.isTextPagePrevLine());
			getTextView().setTrimLeft(AppSettings.isTrimLeft());
			getTextView().setTrimRight(AppSettings.isTrimRight());
			getTextView().setWordWrapType(AppSettings.getWordWrapType());
			getTextView().setIndent(AppSettings.isIndent());
			getTextView().setIndentSize(AppSettings.getIndentSize());
			getTextView().setBidiMode(AppSettings.getBidiMode());
			getTextView().setSplitMode(AppSettings.getSplitMode());
			getTextView().setSplitLine(AppSettings.isSplitLine());
			getTextView().setVerticalMode(AppSettings.getVerticalMode());
			getTextView().setChangeHanja(AppSettings.isChangeHanja());
			getTextView().setChangeJapan(AppSettings.isChangeJapan());
			getTextView().setTextArrangeType(AppSettings.getTextArrangeType());
			getTextView().setRubyType(AppSettings.getRubyType());
			getTextView().setRubyUse(AppSettings.isRubyUse());
			getTextView().setImgUse(AppSettings.isTextImgUse());
			getTextView().setUnicodeDecimal_Value(AppSettings.isUnicodeDecimal());
			getTextView().setAutoScrollType(AppSettings.getAutoScrollType());
			getTextView().setAutoScrollTime(AppSettings.getAutoScrollTime());
			getTextView().setBackImageAlpha(AppSettings.getBackImageAlpha());
			ImageFit savedMode = AppSettings.getBackImageFit();
			// 리소스 배경 이미지는 항상 늘려서 표시
			ImageFit fit = AppSettings.getBackImageRes() > 0 ? ImageFit.STRETCH : savedMode;
			getTextView().setBackImageMode(fit);
			getTextView().setBackImageBW(AppSettings.isBackImageBW());
			getTextView().setBackImageRes(AppSettings.getBackImageRes());
			getTextView().setBackImageFile(AppSettings.getBackImagePath());
			// Has its own try, so a failure loading the background image does not skip applyFont
			// below.
			try {
				getTextView().loadBackImage();
				updateSettingsLabels();
			}
			catch(Exception e) { }
			applyFont();
		}
		finally {
			getTextView().resumeLayout();
		}
	}

    /**
     * Same check as initPageLoader, but calls openViewer. Used after the options screen returns.
     */
    private void loadTextContent() {
        try {
            if (!AppSettings.isTtsNoti()) {
                releaseHostView();
                return;
            }
            if (dialogHelper == null)
                return;
            dialogHelper.openViewer(this, getTextView());

        } catch (Exception ignored) {

        }
    }

    /**
     * Applies and saves the chosen wrap type, then updates its label from the stored value.
     */
    private void onWordWrapSelected(DialogInterface dialog, int which) {
        getTextView().setWordWrapType(WordSelectMode.fromCode(which));
        AppSettings.setWordWrapType(WordSelectMode.fromCode(which));
        AppSettings.saveSettings(this);
        AppUtils.setViewVisibilityById(activity, R.id.txtWordWrapType, R.array.arrWordWrapType, AppSettings.getWordWrapType().getCode());
        dialog.dismiss();
    }

    /**
     * Sets the auto-scroll icons in the view menu and in the quick menu to the same image. If
     * either layer or either icon is missing, nothing changes, so the two never disagree.
     */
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
        // The two raw resource ids choose between the running image and the idle image.
        int iconRes = isRunning ? iconRunning : iconIdle;
        icon.setImageResource(iconRes);
        sideIcon.setImageResource(iconRes);
    }

    /**
     * Builds the option panel. Context settings and the colour scheme come first, then the click
     * bindings, then the FAB and the labels that read their values. initTextView calls
     * updateSettingsLabels again once the view has its settings.
     */
    private void initLayouts() {
        AppSettings.applyContextSettings(this);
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
        // When quickMenuLayout is null, refreshQuickMenu is tried and the field is checked again below.
        // If it is still null, the method returns.
        if (quickMenuLayout == null)
            refreshQuickMenu();
        com.alvario.easyview.other.FileListItemBinder.setDarkIcons(false);

        LinearLayout layer = quickMenuLayout;
        if (layer == null)
            return;
        try {
            {
                // The check toggles itself before the value is stored, and the brightness is
                // applied at once.
                CheckedTextView checkBox = layer.findViewById(R.id.chkBrightUse_Text_Quick);
                if (checkBox != null) {
                    checkBox.setChecked(AppSettings.isBrightUse());
                    checkBox.setOnClickListener(v -> {
                        checkBox.setChecked(!checkBox.isChecked());
                        AppSettings.setBrightUse(this, checkBox.isChecked());
                        AppSettings.applyScreenBright(this);
                    });
                }
            }
            {
                SeekBar seekBar = layer.findViewById(R.id.seekScreenBright_Text_Quick);
                if (seekBar != null) {
                    // Progress runs from 0 to 100. Only drags by the user save and apply it, so
                    // setting the progress in code never writes a value back.
                    seekBar.setMax(100);
                    seekBar.setProgress(AppSettings.getScreenBright(this));
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                            if (fromUser) {
                                AppSettings.setScreenBright(sb.getContext(), progress);
                                AppSettings.saveSettings(activity);
                                AppSettings.applyScreenBright(activity);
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
            // The spacer is sized for the navigation bar, with true passed through.
            AppSettings.setNaviBarSpace(this, (Space) layer.findViewById(R.id.spaceNaviBar), true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Lets code outside the activity ask whether speech is active and running, as last set by the
     * icon updates.
     */
    public static boolean isTtsPaused() {
        return ttsPaused;
    }

    /**
     * Updates the quick menu's pause button and the static paused flag together, then refreshes
     * the notification so it matches.
     */
    private void updateTtsPauseIcon(boolean blockPaused, boolean hideButton) {
        LinearLayout quickMenu = findViewById(R.id.layerTextView_QuickMenu);
        if (quickMenu == null)
            return;
        ImageView ivTtsPause = quickMenu.findViewById(R.id.btnTextView_Side_TTS_Pause);
        if (ivTtsPause == null)
            return;
        ivTtsPause.setImageResource(blockPaused ? 2131231003 : 2131231004);
        if (hideButton)
            AppUtils.hideViewGone(ivTtsPause);
        else
            AppUtils.showView(ivTtsPause);
        ttsPaused = blockPaused;
        initPageLoader();
    }

    /**
     * Sets both speak icons to stop while speech is active and to start otherwise. The pause
     * button is hidden while speech is inactive. Example: active but not running gives the stop
     * icon and a visible pause button showing its not-paused image.
     */
    private void updateTtsIcon(boolean isTtsRunning) {
        boolean isActive = ttsController.isTtsActive();
        // Counts as running only when the caller says so and the controller is active.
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
        updateTtsPauseIcon(isRunning, !isActive);
        boolean isTtsRunning2 = isActive && isRunning;
        ttsPaused = isTtsRunning2;
    }

    /**
     * Handler callback. It returns whatever handleMenuCommand reports.
     */
    private boolean handleMessage(Message msg) {
        return handleMenuCommand(msg.what);
    }

    /**
     * Hides all four option FABs, then, unless applyCorner is false, shows the one at the
     * configured corner. Any setting other than the three named corners shows the top-right FAB.
     * Passing false keeps all four hidden while a panel is open.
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
            CornerPosition corner = AppSettings.getOptionButtonPosition();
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

    /**
     * Attaches the pen remote when the pen setting is on and releases it when it is off. The
     * listener is built once and reused, so repeated calls from onResume and onSettingsResult only
     * attach it again.
     */
    private void initPageTurnListener() {
        try {
            if (!AppSettings.isSPenUse()) {
                releaseTtsPlayer();
                return;
            }
            if (pageTurnController == null) {
                pageTurnController = new PageTurnController();
            }
            if (adHelper == null) {
                adHelper = new PageTurnListener() {
                    @Override
                    public void onSwipeNext(boolean isTablet, float velocityY) {
                        // Swipes pass a direction taken from the sign of velocityY, which counts
                        // only when the mapped action is PAGE_MOVE. A tap always passes forward.
                        handlePageAction(AppSettings.getSPenAirHorz(), isTablet, velocityY > 0);
                    }

                    @Override
                    public void onSwipePrev(boolean isTablet, float velocityY) {
                        handlePageAction(AppSettings.getSPenAirVert(), isTablet, velocityY > 0);
                    }

                    @Override
                    public void onTap() {
                        handlePageAction(AppSettings.getSPenButton(), true, true);
                    }
                };
            }
            pageTurnController.attachListener(this, adHelper);
        } catch (Exception ignored) {

        }
    }

    /**
     * Shows and enables the table-of-contents button only when a zip list exists and the table of
     * contents has more than one entry. The folder button is shown only when the folder list has
     * more than one entry. Otherwise each button is hidden and disabled.
     */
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

    /**
     * Called near the end of onCreate. After this, initPageLoader and loadTextContent can act.
     */
    private void createTextLoader() {
        try {
            dialogHelper = new com.alvario.easyview.opener.FileOpener();
        } catch (Exception ignored) {

        }
    }

    /**
     * Font type 0 is the default face. The type is part of the typeface cache key, so applyFont
     * reloads.
     */
    private void onDefaultFontClick(View v) {
        try {
            AppSettings.setFontType(0);
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    /**
     * Prepares the window: cutout insets, system bars, the four option FABs, and the dialog
     * colours taken from the theme. onResume runs it too, so the FAB listeners and colours are set
     * again there.
     */
    private void initWindow() {
        try {
            View rootView = this.getWindow().getDecorView();
            // The insets listener needs API 28, the level that added display cutouts.
            if (Build.VERSION.SDK_INT >= 28) {
                rootView.setOnApplyWindowInsetsListener(new ViewTextInsetsListener(this));
            }
            AppSettings.updateSystemBars(this, wakeLock, coordinatorLayout, FileType.TEXT);
            AppSettings.applyContextSettings(this);

            try {
                if (getTextView() != null)
                    getTextView().getTextInfo();
            } catch (Exception ignored) {
            }
            try {
                ImageButton fabTopRight = findViewById(R.id.fabTextViewOption_TopR);
                ImageButton fabBottomLeft = findViewById(R.id.fabTextViewOption_BottomL);
                ImageButton fabBottomRight = findViewById(R.id.fabTextViewOption_BottomR);
                ImageButton fabTopLeft = findViewById(R.id.fabTextViewOption_TopL);
                // Every corner FAB runs the same handler; only the visible one can be tapped.
                View.OnClickListener onClick = v -> onNavigationClick(v);
                fabTopRight.setOnClickListener(onClick);
                fabBottomLeft.setOnClickListener(onClick);
                fabBottomRight.setOnClickListener(onClick);
                fabTopLeft.setOnClickListener(onClick);
                updateFabPositions(true);
            } catch (Exception ignored) {
            }
            AppSettings.applyContextSettings(this);
            ThemeColors theme = ThemeUtils.palette;
            String colorString = AppUtils.getStringResource(this, theme.dialogBackgroundRes);
            // Theme colours come from string resources. An empty string leaves that background
            // unchanged.
            if (colorString != null && !colorString.isEmpty())
                ThemeUtils.applyBackgroundColorToIds(this, false, Color.parseColor(colorString), R.id.layerDialog_Main);
            colorString = AppUtils.getStringResource(this, theme.dialogTitleRes);
            if (colorString != null && !colorString.isEmpty())
                ThemeUtils.applyBackgroundColorToIds(this, false, Color.parseColor(colorString), R.id.txtDialogAppName);
        } catch (Exception ignored) {

        }

    }

    /**
     * Applies the configured font. An EPUB font from BookNavigator wins when that option is on and
     * applyFont(String) returns true for it. Otherwise a cache key is built: built-in type 1,
     * bold, no shadow gives 1#1#0, and a custom font appends its path, as in 3#0#1#/fonts/a.ttf.
     * The face is reloaded only when the key differs from lastFileName.
     */
    private void applyFont() {
        try {
            if (AppSettings.isEpubFontUse()) {
                if (!BookNavigator.getCurrentPath().isEmpty()) {
                    if (applyFont(BookNavigator.getCurrentPath())) {
                        return;
                    }
                }

            }

            int fontType = AppSettings.getFontType();
            int boldFlag = AppSettings.isFontBold() ? 1 : 0;
            String cacheKey = fontType + "#" + boldFlag + "#" + (AppSettings.isFontShadow() ? 1 : 0);
            if (fontType == 3) {
                //custom font
                String fontPath = AppSettings.getCustomFontPath();
                cacheKey += "#" + fontPath;
            }
            // A null or empty cache forces a load. That covers both a first run and the reset to
            // an empty string in onDestroy.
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
                        // Can be null for a missing file. In that case the view keeps its current
                        // face and the cache stays as it was, so the next call tries again.
                        currentTypeface = loadTypeface(fontPath);
                        break;
                    default:
                        // default typeface
                        currentTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
                        break;
                }

                if (getTextView() != null && currentTypeface != null) {
                    getTextView().clearLineSizes();
                    getTextView().setTextView((TextView) findViewById(R.id.txtPreview));
                    boolean result = getTextView().setTypefaceStyle(currentTypeface, boldFlag);
                    // The key is cached only when the view accepted the face, so a rejected face
                    // is tried again next time.
                    if (result) {
                        lastFileName = cacheKey;
                    }
                    getTextView().setFontShadow(AppSettings.isFontShadow());
                    // The text is laid out again with the new face.
                    getTextView().layoutText();
                    // The rows were dropped with the old face; the page is drawn again at once.
                    getTextView().onScrollStop();
                }
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the view menu's buttons and option sections. The speak button is shown and its stop
     * button hidden. The list buttons start disabled until updateListButtons finds lists to show.
     */
    private void initViewMenu() {
        try {
            LinearLayout layer = getViewMenuLayer();
            if (layer != null) {
                AppUtils.showView(layer.findViewById(R.id.btnTTS));
                AppUtils.hideViewGone(layer.findViewById(R.id.btnTTS_Stop));
                AppUtils.hideViewGone(layer.findViewById(R.id.btnShortcut));
                AppUtils.hideViewGone(layer.findViewById(R.id.btnFileSave));
                AppUtils.showView(layer.findViewById(R.id.btnFind_Text));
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
                // Each option section gets its click handlers and starts expanded.
                ItemViewHelper.bindClickListeners(findViewById(R.id.layerTextViewOption_Split));
                ItemViewHelper.bindClickListeners(findViewById(R.id.layerTextViewOption_Margin));
                ItemViewHelper.bindClickListeners(findViewById(R.id.layerTextViewOption_Font));
                ItemViewHelper.bindClickListeners(findViewById(R.id.layerTextViewOption_Color));
                ItemViewHelper.bindClickListeners(findViewById(R.id.layerTextViewOption_Etc));
                ItemViewHelper.setItemExpanded(findViewById(R.id.layerTextViewOption_Split), true);
                ItemViewHelper.setItemExpanded(findViewById(R.id.layerTextViewOption_Margin), true);
                ItemViewHelper.setItemExpanded(findViewById(R.id.layerTextViewOption_Font), true);
                ItemViewHelper.setItemExpanded(findViewById(R.id.layerTextViewOption_Color), true);
                ItemViewHelper.setItemExpanded(findViewById(R.id.layerTextViewOption_Etc), true);
                updateSettingsLabels();
                TextView btnOptionApp = findViewById(R.id.btnOptionApp);
                if (btnOptionApp != null) {
                    btnOptionApp.setOnClickListener(this::btnOptionClick);
                }
                ImageButton btnOptionMore = layer.findViewById(R.id.btnOptionMore);
                if (btnOptionMore != null) {
                    btnOptionMore.setOnClickListener(v -> onViewOptionClick(v));
                }
                SeekBar seekPageMove = layer.findViewById(R.id.seekPageMove);
                if (seekPageMove != null) {
                    seekPageMove.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                            try {
                                // Only drags by the user move the page, so updatePageInfo setting
                                // the progress does not loop back into setPage.
                                if (fromUser && getTextView() != null) {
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
                    txtPageMax.setOnClickListener(v -> onPageMoveClick(v));
                }
                ImageButton btnPagePrev = layer.findViewById(R.id.btnPagePrev);
                if (btnPagePrev != null) {
                    // The page buttons go through turnPage, which closes every panel first.
                    btnPagePrev.setOnClickListener(v -> turnPage(false));
                }
                ImageButton btnPageNext = layer.findViewById(R.id.btnPageNext);
                if (btnPageNext != null) {
                    btnPageNext.setOnClickListener(v -> turnPage(true));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void onFirstFontClick(View v) {
        try {
            AppSettings.setFontType(1);
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    /**
     * The path is stored before the premium check. A non-premium user with a non-empty path gets a
     * toast, and the method returns before the font type changes or anything is saved. Otherwise
     * font type 3 is chosen only when the stored path is non-empty, and the font is then applied.
     */
    private void onCustomFontSelected(String fontPath) {
        AppSettings.setCustomFontPath(fontPath);
        // custom fonts are limited to the pro version
        if (!AppSettings.isPremium() && fontPath != null && !fontPath.isEmpty()) {
            AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
            return;
        }
        String savedPath = AppSettings.getCustomFontPath();
        if (savedPath != null && !savedPath.isEmpty()) {
            AppSettings.setFontType(3);
        }
        AppSettings.saveSettings(this);
        applyFont();
    }

    private boolean isOptionLayerVisible() {
        return AppUtils.isViewVisible(findViewById(R.id.layerTextViewOption));
    }

    /**
     * Created once on the main looper, so messages posted from the search thread, from timers or
     * from the speech engine are handled on the UI thread.
     */
    private void initMessageHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), msg -> handleMessage(msg));
        }
        AppSettings.setMessageHandler(handler);
    }

    private void onSecondFontClick(View v) {
        try {
            AppSettings.setFontType(2);
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the option panel on top of the stack after refreshing its labels and reattaching the
     * banner. The two try blocks stop a failure in the first group from preventing the panel from
     * opening.
     */
    private void refreshLayout() {
        try {
            AppSettings.setNaviBarSpace(this, (Space) findViewById(R.id.spaceNaviBar), true);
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

    /**
     * Runs when the options screen returns. Result code 1011 is passed on as this activity's own
     * result. All settings are then reapplied and the view laid out again with the new paging
     * options.
     */
    private void onSettingsResult(ActivityResult result) {
        try {
            if (result.getResultCode() == 1011) {
                setResult(1011);
            }

            AppSettings.saveSettings(activity);
            AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);
            AppSettings.applyContextSettings(activity);
            AppSettings.setStatusBarColor(activity, Color.parseColor(AppSettings.getStatusBarColor()));
            AppSettings.showSleepTime(activity, ttsController.elapsedTime);
            updateFabPositions(true);

            ttsController.applyOptions();

            if (getTextView() != null) {
                loadTextContent();
                initPageTurnListener();
                getTextView().getTextInfo();
                getTextView().setPagePrevLine(AppSettings.isTextPagePrevLine());
                getTextView().setScrollSmooth(AppSettings.isTextScrollSmooth());
                getTextView().layoutText();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Bold is part of the typeface cache key, so applyFont reloads after this toggle.
     */
    private void onFontBoldToggle(CheckedTextView checkBox, View v) {
        try {
            checkBox.setChecked(!checkBox.isChecked());
            AppSettings.setFontBold(checkBox.isChecked());
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    /**
     * Binds the font radios and shows each one in its own face as a preview. Each asset face loads
     * in its own try, so one missing asset does not stop the others.
     */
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
        // With the custom font selected, onCustomFontSelected runs again, which repeats the
        // premium check and applies the stored path.
        if (userRadio != null && AppSettings.getFontType() == 3) {
            onCustomFontSelected(AppSettings.getCustomFontPath());
        }

        CheckedTextView fontBold = findViewById(R.id.chkFontBold);
        if (fontBold != null) {
            fontBold.setChecked(AppSettings.isFontBold());
            fontBold.setOnClickListener(v -> onFontBoldToggle(fontBold, v));
        }

        CheckedTextView fontShadow = findViewById(R.id.chkFontShadow);
        if (fontShadow != null) {
            fontShadow.setChecked(AppSettings.isFontShadow());
            fontShadow.setOnClickListener(v -> toggleFontShadow(fontShadow, v));
        }

    }

    /**
     * Shadow is part of the cache key too, so the face is set again with the new shadow setting.
     */
    private void toggleFontShadow(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            AppSettings.setFontShadow(view.isChecked());
            AppSettings.saveSettings(this);
            applyFont();
        } catch (Exception ignored) {
        }
    }

    // charset/encoding dialog
    private void onEncodeSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Stores the chosen index. When the file name carries automatic encoding, the chosen code
        // is written into the entry and the view's file name is updated, so the choice stays with
        // that name. The view then gets the new encoding and the button label is refreshed.
        this.encodeIndex = which;
        FileEntry p = FileEntry.parse(getTextView().getFileName());
        if (p != null && p.getTextType() == TextEncoding.ttAuto) {
            getTextView().textEncoding = TextEncoding.ttUTF8;
            p.setTextTypeCode(this.encodeIndex);
            getTextView().setFileName(p.toString());
        }
        getTextView().setEncodeType(TextEncoding.fromCode(this.encodeIndex));
        updateEncodeButton();
    }

    /**
     * Binds the plus and minus buttons. The step of each is fixed by its handler: font size 0.5,
     * line spacing 10, character spacing 1, margins and font scale 5.
     */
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

    /**
     * Each check is set from its stored value before its listener is bound, so the first tap flips
     * the value shown.
     */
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

        AppUtils.setViewVisibilityById(this, R.id.txtWordWrapType, R.array.arrWordWrapType, AppSettings.getWordWrapType().getCode());

        CheckedTextView b3 = findViewById(R.id.chkImgUse);
        if (b3 != null) {
            b3.setChecked(AppSettings.isTextImgUse());
            b3.setOnClickListener(v -> toggleImageUse(b3, v));
        }

        CheckedTextView b4 = findViewById(R.id.chkLinkUse);
        if (b4 != null) {
            b4.setChecked(AppSettings.isEpubLinkUse());
            b4.setOnClickListener(v -> toggleLinkUse(b4, v));
        }

        CheckedTextView b5 = findViewById(R.id.chkUnicodeDecimal);
        if (b5 != null) {
            b5.setChecked(AppSettings.isUnicodeDecimal());
            b5.setOnClickListener(v -> toggleUnicodeDecimal(b5, v));
        }

        AppUtils.setViewVisibilityById(this, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVerticalMode().getValue());

        AppUtils.setViewVisibilityById(this, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getValue());
    }

    private void confirmFileAction(String data, DialogInterface dialog, int func) {
        ImageStorage.getSettings().openFileWithMode(activity, handler, data, ContentType.AUTO, false);
    }

    /**
     * Same pattern as bindOptionChecks, for indent, trimming, ruby, the split line and their
     * labels.
     */
    private void bindIndentOptions() {
        CheckedTextView b1 = findViewById(R.id.chkIndent);
        if (b1 != null) {
            b1.setChecked(AppSettings.isIndent());
            b1.setOnClickListener(v -> toggleIndent(b1, v));
        }

        TextView b2 = findViewById(R.id.txtIndentSize);
        if (b2 != null) {
            b2.setText(String.valueOf(AppSettings.getIndentSize()));
            // The size label opens a picker filled from arrIndentSize.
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
            b4.setOnClickListener(v -> onTrimRightClick(b4, v));
        }

        AppUtils.setViewVisibilityById(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrangeType().getValue());

        CheckedTextView b5 = findViewById(R.id.chkRubyUse);
        if (b5 != null) {
            b5.setChecked(AppSettings.isRubyUse());
            b5.setOnClickListener(v -> onRubyUseClick(b5, v));
        }

        AppUtils.setViewVisibilityById(this, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());

        CheckedTextView b6 = findViewById(R.id.chkSplitLine);
        if (b6 != null) {
            b6.setChecked(AppSettings.isSplitLine());
            b6.setOnClickListener(v -> toggleSplitLine(b6, v));
        }

        AppUtils.setViewVisibilityById(this, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue());
    }

    /**
     * The stored value is read back from the view, so a value the view refuses is not saved.
     */
    private void toggleChangeHanja(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setChangeHanja(view.isChecked());
            AppSettings.setChangeHanja(getTextView().getChangeHanja());
            AppSettings.saveSettings(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * The theme name is read before the black palette is forced and is then saved as the stored
     * theme name. The stored text colours are reapplied over the new palette.
     */
    private void resetColorScheme() {
        try {
            String oldTheme = ThemeUtils.getThemeName();

            ThemeUtils.applyPalette(this, ThemeUtils.palette, Theme.BLACK, true);
            FileListItemBinder.setDarkIcons(false);

            AppSettings.setSavedThemeName(oldTheme);
            reapplyColors();
        } catch (Exception ignored) {
        }
    }

    /** Applies the stored colours; the view still holds its defaults while the screen is built. */
    private void reapplyColors() {
        applyColors(AppSettings.getFontColor(), AppSettings.getBackColor());
    }

    /**
     * Posted from the search worker through runOnUiThread. The handler then refreshes the hits and
     * their count.
     */
    private void requestRedraw() {
        postMessage(2522);
    }

    private void toggleChangeJapan(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setChangeJapan(view.isChecked());
            AppSettings.setChangeJapan(getTextView().getChangeJapan());
            AppSettings.saveSettings(this);
        } catch (Exception ignored) {
        }
    }

    /** The page takes the view's background colour whenever it changes. */
    private void onColorChanged(String color) {
        // Keeps the cached name in step, so updatePageInfo compares against the current colour.
        backColorName = color;
        getTextView().setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Applies a text and background colour pair. An empty string skips setting that colour on the
     * view and skips saving it, while clearColors runs first in every case. The status bar takes
     * the background colour, and the theme gets a blend of the two colours at ratio 0.6.
     * Everything is saved at once.
     */
    private void applyColors(String font, String back) {
        // Text Color Apply
        try {
            getTextView().clearColors();
            if (!font.isEmpty()) {
                getTextView().setFontColor(font);
            }
            if (!back.isEmpty()) {
                getTextView().setBackColor(back);
            }

            getTextView().postInvalidate();
            // The rows drawn in the old colours are drawn again at once.
            getTextView().onScrollStop();
            if (!font.isEmpty()) {
                AppSettings.setFontColor(getTextView().getFontColor());
            }
            if (!back.isEmpty()) {
                AppSettings.setBackColor(getTextView().getBackColor());
            }

            // Read back from the view, so the colour the view actually holds is the one used
            // below.
            backColorName = getTextView().getBackColor();

            int blendAmount = 60;
            float blendRatio = (float) blendAmount / 100f;
            String blendedColor = AppUtils.blendColorStrings(getTextView().getFontColor(), backColorName, blendRatio);
            int primaryColorInt = Color.parseColor(backColorName);

            AppSettings.setStatusBarColor(this, primaryColorInt);
            AppSettings.applyThemeColors(this, blendedColor, backColorName);
            AppSettings.saveSettings(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Puts a panel on top of the stack and shows it. Any earlier copy is removed first, so
     * reopening a panel moves it to the top. Example: with [menu] open, pushing the option layer
     * gives [option, menu]. With skipLast true, hideOptionLayer(false) runs first, which normally
     * closes the current top panel. The option FABs are hidden while a panel shows.
     */
    private synchronized void pushView(View pnl, boolean skipLast) {
        try {
            AppUtils.hideKeyboard(this);

            if (pnl == null) {
                return;
            }

            if (skipLast) {
                hideOptionLayer(false);
            }

            // Searched from the back. Only the first copy found is removed, and since copies are
            // never kept there is only one.
            for (int n = pendingViews.size() - 1; n >= 0; n--) {
                View p = pendingViews.get(n);
                if (p == pnl) {
                    pendingViews.remove(n);
                    break;
                }
            }

            TEzViewText ezView = getTextView();
            if (ezView != null) {
                // Opening the option layer clears the view's skip flag, and opening the view menu
                // sets it.
                if (pnl == findViewById(R.id.layerTextViewOption)) {
                    ezView.setSkip(false);
                } else if (pnl == getViewMenuLayer()) {
                    ezView.setSkip(true);
                }
            }

            // Both branches put the panel at index 0.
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
        // start marks where the current redraw stretch began.
        int start = currentMode;
        int matches;

        // Loops until searchStopped is set, a newer search replaces this one, the cursor leaves
        // the buffer, or no match remains. Each of the last two exits posts the find result
        // exactly once.
        while (!searchStopped && Thread.currentThread() == searchThread) {
            // Past the buffer's end, or at or before its start when going backward, the search is
            // finished.
            if (currentMode >= getTextView().getFileBufLen() || (!forward && currentMode <= 0)) {
                postFindResult();
                break;
            }

            if (forward) {
                result = getTextView().indexOfForward(currentMode, findChars, true);
            } else {
                // A backward search starts one pattern length plus one before the cursor, so the
                // match just found is not found again.
                result = getTextView().indexOfBackward(currentMode - findChars.length - 1, findChars, true);
            }

            if (result < 0) {
                postFindResult();
                break;
            }

            // A newer search may have started while indexOf ran. Its results must not mix with
            // this one's, so no hit is added.
            if (Thread.currentThread() != searchThread) {
                break;
            }

            // Example going forward: from start 0, a 3-character match at 2,000,000 gives
            // 2,000,003, which is at least 1,048,576. A redraw is posted, and start becomes
            // 2,000,203, the new cursor, 200 characters past the match's end.
            if (forward) {
                matches = result + findChars.length - start;
                currentMode = result + findChars.length + 200;
            } else {
                matches = count - result - start;
                currentMode = result - 200;
            }

            getSearchHelper().addHit(result, false);

            if (matches >= 1024 * 1024) {
                start = currentMode;
                activity.runOnUiThread(this::requestRedraw);
            }
        }
    }

    /**
     * All three BookNavigator flags are pushed together, so it always holds the current settings.
     */
    private void toggleImageUse(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setImgUse(view.isChecked());
            AppSettings.setTextImgUse(view.isChecked());
            AppSettings.saveSettings(this);
            BookNavigator.setDoublePage(AppSettings.isRubyUse());
            BookNavigator.setImageUse(AppSettings.isTextImgUse());
            BookNavigator.setLinkUse(AppSettings.isEpubLinkUse());
        } catch (Exception ignored) {
        }
    }

    /**
     * If fromValue throws for an index, such as the current value plus one from Shift+V past the
     * last mode, LEFT_RIGHT is used instead.
     */
    private void setBidiModeFromIndex(int index) {
        try {
            PageDirection mode = PageDirection.LEFT_RIGHT;
            try {
                mode = PageDirection.fromValue(index);
            } catch (Exception ignored) {
            }
            getTextView().setBidiMode(mode);
            AppSettings.setBidiMode(mode);
            AppSettings.saveSettings(this);
            AppUtils.setViewVisibilityById(activity, R.id.txtBidiMode, R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue());
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the background image in the settings and in the view, then gives the root layout the
     * view's plain background colour.
     */
    private void resetBackground() {
        AppSettings.setBackImagePath("");
        AppSettings.setBackImageRes(0);
        AppSettings.saveSettings(this);

        getTextView().setBackImageFile("");
        getTextView().setBackImageRes(0);
        getTextView().loadBackImage();

        try {
            View v = findViewById(R.id.layoutViewText);
            if (v != null) {
                v.setBackground(null);
                v.setBackgroundColor(Color.parseColor(getTextView().getBackColor()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Mode 0 exits at once, 1 asks first, and 2 needs two presses within 300 ms. Example in mode
     * 2: presses at 1000 and 1200 ms are 200 ms apart, so the second exits and the time resets to
     * 0, making a third press start over. Any other mode does nothing.
     */
    private void handleBackKey() {
        int nMode = AppSettings.getFileCloseConfirm();              // 0=즉시종료, 1=종료 대화상자, 2=2회 연속 종료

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
                v.setBackgroundColor(Color.parseColor(color));
                Bitmap bmpMap = getTextView().createBackImage(v.getWidth(), v.getHeight());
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
            AppSettings.setEpubLinkUse(view.isChecked());
            AppSettings.saveSettings(this);

            // Must be compared before BookNavigator.setLinkUse below overwrites the old value,
            // or a change would never be seen and the file never reloaded.
            if (AppSettings.isEpubLinkUse() != BookNavigator.getLinkUse()) {
                needReload = true;
            }

            BookNavigator.setDoublePage(AppSettings.isRubyUse());
            BookNavigator.setImageUse(AppSettings.isTextImgUse());
            BookNavigator.setLinkUse(AppSettings.isEpubLinkUse());

            String fileName = getTextView().getFileName();
            FileEntry p = FileEntry.parse(fileName);
            if (p != null) {
                FileType ft = FileExtensions.detectHtmlType(p.getTabbedParts());

                // Only EPUB and HTML files are closed and reloaded. Other types keep their loaded
                // text.
                if (needReload && (ft == FileType.EPUB || ft == FileType.HTML)) {
                    getTextView().close();
                    getTextView().loadFile(fileName);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * With goback true, the view's own back history is used first, then a running speech is
     * stopped; only after that is one top panel closed. Returns true when any of these did
     * something, so onKeyUp knows the back key was used.
     */
    private boolean hideOptionLayer(boolean goback) {
        AppUtils.hideKeyboard(this);

        if (goback && getTextView().canGoBack()) {
            getTextView().goBack();
            return true;
        }
        if (goback && ttsController.isTtsActive()) {
            postMessage(99993);
            return true;
        }

        return flushPendingViews(false);
    }

    /**
     * Closes every open panel, not only the top one.
     */
    private boolean closeTopLayer() {
        return flushPendingViews(true);
    }

    private void refreshStatusBar() {
        AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);
    }

    /**
     * The file is closed, the setting is passed to the view, and the same name is reloaded so the
     * text is read again with it.
     */
    private void toggleUnicodeDecimal(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            AppSettings.setUnicodeDecimal(view.isChecked());
            AppSettings.saveSettings(this);

            String fileName = getTextView().getFileName();
            FileEntry p = FileEntry.parse(fileName);

            if (p != null) {
                getTextView().close();
                getTextView().setUnicodeDecimal_Value(AppSettings.isUnicodeDecimal());
                getTextView().loadFile(fileName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes the FileOpener if one exists.
     */
    private void releaseHostView() {
        try {
            if (dialogHelper != null) {
                dialogHelper.close(this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Unregisters the clock and battery receiver if it is set. The media session is released
     * unless the keep-connected setting is on.
     */
    private void unregisterTimeReceiver() {
        try {
            if (receiver != null) {
                unregisterReceiver(receiver);
                receiver = null;
            }

            if (!AppSettings.isTextBtKeepConnect()) {
                MediaSessionManager.releaseSession(ezViewInfo);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves settings when the option panel is showing, then restores the FAB and closes the top
     * panel. onCreate calls this once, through onViewOptionCloseClick, to start with the panels
     * closed.
     */
    private void onOptionShown() {
        if (AppUtils.isViewVisible(findViewById(R.id.layerTextViewOption))) {
            AppSettings.saveSettings(this);
        }

        FileListItemBinder.setDarkIcons(true);
        AppUtils.hideKeyboard(this);
        updateFabPositions(true);

        hideOptionLayer(false);
    }

    private void toggleFontOption(CheckedTextView view, View v) {
        view.setChecked(!view.isChecked());
        AppSettings.setFontBold(view.isChecked());
        AppSettings.saveSettings(activity);
        applyFont();
    }

    /**
     * As with the other toggles, the value saved is the one the view holds.
     */
    private void toggleIndent(CheckedTextView view, View v) {
        try {
            view.setChecked(!view.isChecked());
            getTextView().setIndent(view.isChecked());
            AppSettings.setIndent(getTextView().getIndent());
            AppSettings.saveSettings(this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers for the minute tick and battery changes and wires the media keys. Any existing
     * registration is dropped first, so onCreate and each onResume leave a single receiver.
     */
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

                        // Each minute updates the clock and checks the sleep deadline.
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

            checkSleepTimer();
            // The first battery update is made with a null intent.
            AppSettings.updateBattery(this, null);

            // 사용자 설정에 따라 활성화 여부 결정
            MediaSessionManager.setEnabled(AppSettings.isTextBtUse());
            MediaSessionManager.startSession(this, ezViewInfo, null);

            // Media keys run their configured actions. Volume keys are taken only when speech is
            // off and an action is set; otherwise they return false and the system handles them.
            MediaSessionManager.setCallback(new MediaSessionManager.MediaKeyCallback() {
                @Override
                public boolean onPlay() {
                    AutoAction action = AppSettings.getTextBtPlayPause();
                    dispatchAction(action);
                    return true;
                }

                @Override
                public boolean onNext() {
                    AutoAction action = AppSettings.getTextBtNext();
                    dispatchAction(action);
                    return true;
                }

                @Override
                public boolean onPrevious() {
                    AutoAction action = AppSettings.getTextBtPrev();
                    dispatchAction(action);
                    return true;
                }

                @Override
                public boolean onVolumeUp() {
                    if (!ttsController.isTtsActive()) {
                        AutoAction action = AppSettings.getTextVolKeyUp();
                        if (action != AutoAction.NONE) {
                            dispatchAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onVolumeDown() {
                    if (!ttsController.isTtsActive()) {
                        AutoAction action = AppSettings.getTextVolKeyDown();
                        if (action != AutoAction.NONE) {
                            dispatchAction(action);
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean onPause() {
                    // Pause behaves like play and runs the same configured action.
                    return onPlay();
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels and drops the timer, so startAutoSaveTimer can replace it.
     */
    private void cancelTimer() {
        try {
            if (autoSaveTimer != null) {
                autoSaveTimer.cancel();
                autoSaveTimer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs a configured key action. TTS starts speech when idle and otherwise pauses or resumes
     * it. The page actions go through turnPage, which closes the panels first.
     */
    private void dispatchAction(AutoAction action) {
        if (action == AutoAction.TTS) {
            if (!ttsController.isTtsActive())
                toggleTts(false);
            else
                toggleTtsPlayback();
        } else if (action == AutoAction.AUTO_SCROLL) {
            btnTextView_Side_AutoScrollClick(null);
        } else if (action == AutoAction.PAGE_PREV) {
            turnPage(false);
        } else if (action == AutoAction.PAGE_NEXT) {
            turnPage(true);
        } else if (action == AutoAction.FILE_PREV) {
            getTextView().openFileByDirection(false);
        } else if (action == AutoAction.FILE_NEXT) {
            getTextView().openFileByDirection(true);
        }
    }

    private void confirmDeleteFile() {
        try {
            // Works from the root part of the current file name. An unparseable name shows
            // nothing.
            FileEntry entry = FileEntry.parse(getTextView().getFileName());
            if (entry == null)
                return;
            final String filePath = entry.getRootPart();
            String message = AppUtils.getStringResource(this, R.string.dlg_file_del);

            AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
            builder.setTitle(AppUtils.getStringResource(this, R.string.file_del)).setMessage(message)
                    .setPositiveButton(AppUtils.getStringResource(this, R.string.btn_ok),
                            (dialog, which) -> confirmFileAction(filePath, dialog, which))
                    .setNegativeButton(AppUtils.getStringResource(this, R.string.btn_cancel), null);

            if (android.os.Build.VERSION.SDK_INT >= 17) {
                builder.setOnDismissListener(dialog -> {
                });
            }

            ThemeUtils.styleDialog(builder);
        } catch (Exception e) {
        }
    }

    /**
     * Acts only when the window has a display cutout: the cutout is recorded, the screen layout
     * updated and the text laid out again. The insets are returned unchanged.
     */
    private WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        DisplayCutout cutout = insets.getDisplayCutout();
        if (cutout != null) {
            AppUtils.updateCutoutRect(cutout);
            AppSettings.updateScreenLayout(this);
            try {
                if (getTextView() != null) {
                    getTextView().getTextInfo();
                    getTextView().layoutText();
                }
            } catch (Exception e) {
            }
        }
        return insets;
    }

    /**
     * The picked item is parsed as an integer, and a non-numeric item keeps the current size.
     * Example: picking an item that reads 4 stores 4 and updates both the label and the view.
     */
    private void onIndentSizeSelected(TextView txtIndentSize, DialogInterface dialog, int which) {
        dialog.dismiss();
        int indentSize = AppSettings.getIndentSize();
        try {
            indentSize = Integer.parseInt(AppUtils.getStringArrayItem(this, R.array.arrIndentSize, which));
        } catch (Exception e) {
        }
        AppSettings.setIndentSize(indentSize);
        AppSettings.saveSettings(this);
        txtIndentSize.setText(String.valueOf(AppSettings.getIndentSize()));
        getTextView().setIndentSize(AppSettings.getIndentSize());
    }

    private void showDialogDefault(ExitAction action) {
        showDialog(action, "");
    }

    /**
     * Turns the auto-stop setting into a deadline; for MIN_30 that is now plus 1,800,000 ms. Any
     * other setting gives 0, the value that means no deadline.
     */
    private void setSleepTimer() {
        try {
            IdleTimeout timeout = AppSettings.getTtsAutoStop();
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

            if (closeTimeout <= 0)
                ttsController.elapsedTime = 0;
            else
                ttsController.elapsedTime = System.currentTimeMillis() + closeTimeout;
        } catch (Exception e) {
        }
    }

    /**
     * Only finishes the activity; saving happens in onPause and onDestroy.
     */
    private void exitApp() {
        finish();
    }

    // ============================================================
    // Dialog 처리
    // ============================================================

    private void showDialog(ExitAction action, String defaultPath) {
        try {
            // Shows a FileInfoDialog for the action. Actions other than the five listed get an
            // empty message. Other dialogs are dismissed first, so only this one shows.
            bookInfo = action;
            String message = "";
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

            BaseDialog.dismissAll();
            new FileInfoDialog(this, "", message, defaultPath, new FileInfoDialog.InputDialogListener() {
                @Override
                public void onConfirm(FileInfoDialog dialog, String inputText) {
                    // Exit actions finish the activity. The others open the entered text, which
                    // starts out as defaultPath.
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

    /**
     * Stops speech once the deadline in elapsedTime has passed, and clears it; 0 means there is no
     * deadline. The remaining time is shown in either case.
     */
    private void checkSleepTimer() {
        try {
            long sleepTime = ttsController.elapsedTime;
            if (sleepTime > 0 && sleepTime <= System.currentTimeMillis()) {
                ttsController.elapsedTime = 0;
                // sleep time reached
                postMessage(99993);
            }
            AppSettings.showSleepTime(this, ttsController.elapsedTime);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the stop flag and clears searchThread. The worker loop checks both, so it ends at its
     * next pass even if the interrupt does not reach it.
     */
    private void stopSearch() {
        try {
            searchStopped = true;
            if (searchThread != null) {
                try {
                    searchThread.interrupt();
                } catch (Exception e) {
                }
                try {
                    searchThread.notify();
                } catch (Exception e) {
                }
                searchThread = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Ignored while InteractionLock is locked, for example during the file load in
     * openCurrentBook.
     */
    private void onNavigationClick(View s) {
        if (InteractionLock.isLocked())
            return;
        requestAutoScroll();
    }

    /**
     * Shows the indent sizes. A pick updates the given label.
     */
    private void showIndentDialog(final TextView txtIndentSize, View anchorView) {
        AlertDialog.Builder popupMenu = AppUtils.createAlertBuilder(this);
        popupMenu
                .setItems(R.array.arrIndentSize,
                        (dialog, which) -> onIndentSizeSelected(txtIndentSize, dialog, which))
                .setNegativeButton(AppUtils.getStringResource(this, R.string.btn_cancel), null);
        ThemeUtils.styleDialog(popupMenu);
    }

    /**
     * Shows the current file's key in the title and in the view menu, hides the extra info line,
     * then refreshes the notification.
     */
    private void updateFileInfo() {
        try {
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
     * Starts a search on a new thread. Any running search is stopped first and the stop flag
     * reset. A negative cursor starts from the current row, and the buffer length is passed as
     * count. The flag sets the direction: true searches forward.
     */
    private void startLoading(boolean rewind) {
        try {
            char[] text;
            text = CharBuffer.toChars(findText);
            if (text == null)
                return;

            AppUtils.hideKeyboard(activity);
            stopSearch();
            searchStopped = false;

            if (currentMode < 0)
                currentMode = getTextView().getLineStart(getTextView().getRow());

            int start = getTextView().getFileBufLen();
            Runnable searchTask = () -> searchBuffer(rewind, text, start);
            searchThread = new Thread(searchTask);
            searchThread.start();
        } catch (Exception e) {
        }
    }

    /**
     * Updates the page counter, the seek bar and the saved position. currentPage is 1-based.
     * Example: page index 4 of 10 shows 5/10, and the seek bar gets a maximum of 9 and progress 4.
     */
    private void updatePageInfo(boolean forward) {
        if (getTextView() == null)
            return;
        try {
            int currentPage = getTextView().getInfo_Page() + 1;
            int totalPages = getTextView().getInfo_PageMax();
            if (!getTextView().isLoading()) {
                int lineNumber = getTextView().getLineStart(getTextView().getRow());
                if (currentPage == totalPages)
                    lineNumber = getTextView().textBuffer.getLength();
                // Only a new row offset at or past the end updates the bookmark here. The
                // page-text check below updates it on every page change.
                if (lastRowIndex != lineNumber) {
                    lastRowIndex = lineNumber;
                    if (lineNumber >= getTextView().textBuffer.getLength()) {
                        try {
                            if (getTextView().hasAutoScroll()) {
                                if (forward)
                                    getTextView().updateBookmark();
                                else
                                    getTextView().updateBookmark();
                            } else {
                                getTextView().updateBookmark();
                            }
                        } catch (Exception e) {
                            getTextView().updateBookmark();
                        }
                        updateFileInfo();
                    }
                }
            }

            String str = currentPage + "/" + totalPages;
            // Repeated calls for the same page stop here.
            if (this.currentFileName.equals(str))
                return;

            this.currentFileName = str;
            if (!getTextView().isLoading()) {
                try {
                    getTextView().updateBookmark();
                } catch (Exception e) {
                }

                LinearLayout viewLayer = AppSettings.getBottomLayout(this);
                if (viewLayer != null) {
                    int bottomHeight = viewLayer.getHeight();
                    String currentBackColorName = getTextView().getBackImageColor();
                    if (!backColorName.equals(currentBackColorName)) {
                        backColorName = currentBackColorName;
                    }
                    // A change in the bottom bar's height means the text area changed, so the
                    // screen layout is updated and the text laid out again.
                    if (bottomHeight != AppSettings.getBottomLayoutHeight()) {
                        AppSettings.updateScreenLayout(this);
                        getTextView().layoutText();
                    }
                }
            }
            AppSettings.updatePageText(this, currentPage, totalPages);

            SeekBar seekPageMove = (SeekBar) findViewById(R.id.seekPageMove);
            if (seekPageMove != null) {
                // The seek bar is 0-based, so its maximum is the page count minus one.
                if (seekPageMove.getMax() != getTextView().getInfo_PageMax() - 1)
                    seekPageMove.setMax(getTextView().getInfo_PageMax() - 1);
                seekPageMove.setProgress(getTextView().getInfo_Page());
            }

            TextView txtPageMax = (TextView) findViewById(R.id.txtPageMax);
            if (txtPageMax != null) {
                String pageText = currentPage + "/ " + totalPages;
                if (!txtPageMax.getText().toString().equals(pageText))
                    txtPageMax.setText(pageText);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the deadline and refreshes the sleep time shown.
     */
    private void resetSleepTimer() {
        ttsController.elapsedTime = 0l;
        checkSleepTimer();
    }

    /**
     * Keyboard shortcuts, used only when no dialog shows, the option panel is hidden and the code
     * is non-zero. Alt, Shift and Ctrl are checked in that order, and a held meta key with no
     * match returns false. Plain keys come next. Tab falls through to the split-mode cycle at the
     * end.
     */
    private boolean handleKeyShortcut(int keyCode, KeyEvent event) {
        boolean dialogShown = BaseDialog.hasDialogs();
        if (!dialogShown && !isOptionLayerVisible() && keyCode != 0) {
            try {
                int metaState = event.getMetaState();
                if (metaState != 0) {
                    if ((metaState & (KeyEvent.META_ALT_ON | KeyEvent.META_ALT_LEFT_ON)) != 0) {
                        if (keyCode == KeyEvent.KEYCODE_B) {
                            onBookmark_ListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_T) {
                            onFileListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_E || keyCode == KeyEvent.KEYCODE_F) {
                            onFolderListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                            // Alt with an arrow key scrolls one row instead of one page.
                            getTextView().scrollRow(-1, false);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            getTextView().scrollRow(1, false);
                        } else {
                            return false;
                        }
                        return true;
                    }

                    if ((metaState & (KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON)) != 0) {
                        if (keyCode == KeyEvent.KEYCODE_1) {
                            getTextView().setSplitMode(SplitMode.AUTO);
                            AppSettings.setSplitMode(getTextView().getSplitMode());
                            AppSettings.saveSettings(this);
                            AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                        } else if (keyCode == KeyEvent.KEYCODE_2) {
                            getTextView().setSplitMode(SplitMode.SPLIT);
                            AppSettings.setSplitMode(getTextView().getSplitMode());
                            AppSettings.saveSettings(this);
                            AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                        } else if (keyCode == KeyEvent.KEYCODE_B) {
                            onBookmark_ListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_T) {
                            onFileListClick(null);
                        } else if (keyCode == KeyEvent.KEYCODE_V) {
                            // Shift+V steps to the next text direction; see setBidiModeFromIndex
                            // for how the index wraps.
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
                            AppSettings.saveSettings(this);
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
                            // Ctrl+Down jumps to the last page, clamped to 0 when the text is
                            // empty.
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

                if (keyCode != KeyEvent.KEYCODE_TAB) {
                    if (keyCode == KeyEvent.KEYCODE_1) {
                        getTextView().setSplitMode(SplitMode.AUTO);
                        AppSettings.setSplitMode(getTextView().getSplitMode());
                        AppSettings.saveSettings(this);
                        AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                    } else if (keyCode == KeyEvent.KEYCODE_2) {
                        getTextView().setSplitMode(SplitMode.SPLIT);
                        AppSettings.setSplitMode(getTextView().getSplitMode());
                        AppSettings.saveSettings(this);
                        AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
                    } else if (keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
                        getTextView().movePage(true);
                    } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        btnFind_TextClick(null);
                    } else if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
                        // While locked, the key goes to the base class's onKeyUp and its result is
                        // returned.
                        if (InteractionLock.isLocked())
                            return super.onKeyUp(keyCode, event);
                        if (!AppUtils.isViewVisible(getViewMenuLayer()) && !ttsController.isTtsActive() && !getTextView().hasAutoScroll()) {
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
                        AppSettings.saveSettings(this);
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
                return false;
            }

            // Tab cycles through the split modes
            try {
                // Tab cycles the split mode and wraps to 0. Example: with three split items and
                // current value 2, next is 3, which is not below 3, so it becomes 0.
                int nextIndex = AppSettings.getSplitMode().getValue() + 1;
                if (nextIndex >= AppUtils.getStringArrayList(this, R.array.arrTextSplit).size())
                    nextIndex = 0;
                SplitMode splitMode = SplitMode.fromValue(nextIndex);
                getTextView().setSplitMode(splitMode);
                AppSettings.setSplitMode(getTextView().getSplitMode());
                AppSettings.saveSettings(this);
                AppUtils.setViewVisibilityById(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    private void onCancelClick(View v) {
        resetMenuLayout();
    }

    private void onTrimLeftToggle(CheckedTextView checkedTextView, View v) {
        try {
            checkedTextView.setChecked(!checkedTextView.isChecked());
            getTextView().setTrimLeft(checkedTextView.isChecked());
            AppSettings.setTrimLeft(getTextView().getTrimLeft());
            AppSettings.saveSettings(this);
        } catch (Exception e) {
        }
    }

    /**
     * Only the font file choice acts, and every callback returns false.
     */
    private void showFontDialog() {
        try {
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
            // The pen remote's actions do nothing while the pen is off or the action is NONE.
            if (!AppSettings.isSPenUse())
                return;
            if (action == TapAction.NONE)
                return;
            if (getTextView() == null)
                return;

            // PAGE_MOVE follows the swipe direction; the other page actions have a fixed
            // direction.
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

    /**
     * Background dialog. A chosen file goes through the premium check in applyBackImageFile, the
     * no-use choice resets the background, and the remaining callbacks each update one image
     * setting.
     */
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
                        applyBackImageFile(entry.getRootPart());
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
                        AppSettings.setBackImageFit(mode);
                        AppSettings.saveSettings(activity);
                        // The chosen fit is saved as it is, but a built-in resource image is
                        // always shown stretched.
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
                        AppSettings.saveSettings(activity);
                        getTextView().setBackImageAlpha(alpha);
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onBwToggled(FileSelectDialog dialog, boolean bw) {
                    try {
                        AppSettings.setBackImageBW(bw);
                        AppSettings.saveSettings(activity);
                        getTextView().setBackImageBW(bw);
                        getTextView().loadBackImage();
                    } catch (Exception e) {
                    }
                    return false;
                }

                @Override
                public boolean onBackgroundSelected(FileSelectDialog dialog, int backColor, boolean backBattery) {
                    try {
                        // The colour index is used as a resource image, and the battery flag as
                        // the dark choice.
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

    /**
     * Pauses when speaking and resumes otherwise. Nothing happens while speech is off or before
     * the handler exists.
     */
    private void toggleTtsPlayback() {
        if (!ttsController.isTtsActive())
            return;
        if (handler == null)
            return;
        if (ttsController.isSpeaking())
            postMessage(99995);
        else
            postMessage(99994);
    }

	/**
	 * Opens the search panel. The options close first, then the panel is pushed with skipLast
	 * true, so the current top panel is closed.
	 */
	public void btnFind_TextClick(View v) {
		onViewOptionCloseClick(null);

		try {
			LinearLayout layout = (LinearLayout) findViewById(com.alvario.easyview.R.id.layerTextViewFind);

			if (layout == null) {
				return;
			}

			// 레이어를 활성화 시킨다.
			Space space = (Space) layout.findViewById(com.alvario.easyview.R.id.spaceNaviBar_Top);
			// The top spacer gets false and the bottom spacer true.
			AppSettings.setNaviBarSpace(this, space, false);

			space = (Space) layout.findViewById(com.alvario.easyview.R.id.spaceNaviBar_Bottom);
			AppSettings.setNaviBarSpace(this, space, true);

			pushView(layout, true);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Opens the file recorded in ReaderState. The name and page are read, then the state is
	 * cleared, so a later call cannot reopen them. The text is read on a queued background task
	 * and shown on the UI thread. Returns true once the task is queued, not when loading ends.
	 */
	public boolean openCurrentBook() {
		try {
			final String fileName = ReaderState.fileName;
			final int pageIndex = ReaderState.pageIndex;

			ReaderState.reset();

			if (getTextView() == null) return false;

			getTextView().prepareOpen();

			getTextView().prepareOpen();

			if (getTextView().isClosed()) return false;

			try {
				// 첫 페이지는 백그라운드 작업으로 읽고, 화면 표시는 UI 스레드에서 한다.
				InteractionLock.reset();
				TimerTask readTask = new TimerTask() {

					@Override
					public void run() {
						try {
							// Both checks run again here because the view can be closed between
							// queuing the task and running it.
							if (getTextView() == null) return;

							// close 한 경우가 있는지 확인한다. 즉! 중간에 종료한 경우라면 여기서는 실행시키지 않도록 한다.
							if (getTextView().isClosed()) return;

							final CharBuffer buffer = new CharBuffer();
							final List firstPage = new ArrayList();

							getTextView().setLoading(false);
							// This call fills the buffer and first page off the UI thread.
							// loadText2 then hands them to the view on the UI thread.
							final boolean bLoadResult = getTextView().loadText(buffer, firstPage, fileName, pageIndex);

							if (bLoadResult) {
								try {
									activity.runOnUiThread(() -> {
										try {
											if (getTextView() == null) return;
											getTextView().loadText2(buffer, firstPage, fileName, pageIndex);
										} catch (Exception ex) {
											AppSettings.logError(2114);
										} finally {
											// The loading flag is cleared and the view redrawn in
											// every case, so a failed hand-off never leaves the
											// view loading.
											if (getTextView() != null) {
												getTextView().setLoading(false);
												getTextView().redraw();
											}
										}
									});
								} catch (Exception ex) {
									if (getTextView() != null) {
										getTextView().setLoading(false);
									}
									AppSettings.logError(2114);
								}
							} else {
								// When the read fails, the partial data is dropped and the view
								// redrawn as it was.
								buffer.reset();
								firstPage.clear();
								getTextView().redraw();
							}
						} catch (Exception ex) {
							return;
						}
					}
				};
				// Queued on InteractionLock, which onNavigationClick checks so that taps are
				// ignored while the task runs.
				InteractionLock.add(TaskType.OPEN, readTask);
				InteractionLock.start();
				return true;
			} catch (Exception Ex) {
				// Reports the failure to the view with message 900201.
				getTextView().sendViewMessage(900201);
				return false;
			}
		} catch (Exception e) {
			;
		}

		return false;
	}

	/**
	 * Opens the options screen after refreshing the FAB, pausing ads and closing every panel. When
	 * the launcher is registered, onSettingsResult runs on return; otherwise the screen starts
	 * with no callback.
	 */
	public void btnOptionClick(View v) {
		// 스폰서 광고 변경
		updateFabPositions(true);
		bannerAds.pauseAds(this);

		closeTopLayer();
		// The top layer is closed before the settings screen opens.

		Intent intentSettings = new Intent(this, actOption.class);
		try {
			if (fileReader.isRegistered()) {
				IntentLauncher.ResultCallback callback = result -> onSettingsResult(result);
				fileReader.launch(intentSettings, callback);
			} else {
				startActivity(intentSettings);
			}
		} catch (Exception e) {
			;
		}
	}

	//폰트 크기 변경
	public void btnFontScaleDecClick(View v) {
		// Scale moves in steps of 5. changeFontScale saves the value the view keeps.
		changeFontScale(-5);
	}

	public void btnFontScaleIncClick(View v) {
		changeFontScale(5);
	}

	// 지면 크기를 증감시킨다.
	public void btnOptMarginIncClick(View v) {
		adjustMarginWidth(5);
	}

	public void btnOptMarginDecClick(View v) {
		adjustMarginWidth(-5);
	}

	// 지면 크기를 50씩 증감시킨다.
	public void btnOptMarginIncMoreClick(View v) {
		adjustMarginWidth(50);
	}

	public void btnOptMarginDecMoreClick(View v) {
		adjustMarginWidth(-50);
	}

	// 상단 지면크기를 증감시킨다.
	public void btnOptMarginTopIncClick(View v) {
		adjustMarginTop(5);
	}

	public void btnOptMarginTopDecClick(View v) {
		adjustMarginTop(-5);
	}

	// 상단 지면크기를 50씩 증감시킨다.
	public void btnOptMarginTopIncMoreClick(View v) {
		adjustMarginTop(50);
	}

	public void btnOptMarginTopDecMoreClick(View v) {
		adjustMarginTop(-50);
	}

	// 하단 지면크기를 증감시킨다.
	public void btnOptMarginBottomIncClick(View v) {
		changeMarginBottom(5);
	}

	public void btnOptMarginBottomDecClick(View v) {
		changeMarginBottom(-5);
	}

	// 하단 지면크기를 50씩 증감시킨다.
	public void btnOptMarginBottomIncMoreClick(View v) {
		changeMarginBottom(50);
	}

	// 문자간 간격을 변경한다.
	public void btnOptCharIncClick(View v) {
		try {
			// 시스템에서 "작업중..." 보여줌
			AppSettings.showWaitMessage(this, handler, com.alvario.easyview.R.string.msg_alarm_working, 2000L);

			// Character spacing moves by 1 per tap, and the saved value is read back from the
			// view.
			getTextView().setCharSpace(getTextView().getCharSpace() + 1);
			AppSettings.setCharSpace(getTextView().getCharSpace());
			AppSettings.saveSettings(this);
			updateSettingsLabels();

			AppSettings.saveSettings(activity);
		} catch (Exception e) {
			;
		}
	}

	public void btnOptMarginBottomDecMoreClick(View v) {
		changeMarginBottom(-50);
	}

	// 좌우로 문자 간격 변경
	public void btnOptCharDecClick(View v) {
		try {
			// 시스템에서 "작업중..." 보여줌
			AppSettings.showWaitMessage(this, handler, com.alvario.easyview.R.string.msg_alarm_working, 2000L);

			getTextView().setCharSpace(getTextView().getCharSpace() - 1);
			AppSettings.setCharSpace(getTextView().getCharSpace());
			AppSettings.saveSettings(this);
			updateSettingsLabels();

			AppSettings.saveSettings(activity);
		} catch (Exception e) {
			;
		}
	}

	// 줄간격을 변경한다.
	public void btnOptLineIncClick(View v) {
		changeLineSpace(10);
	}

	public void btnOptLineDecClick(View v) {
		changeLineSpace(-10);
	}

	public void btnOptLineIncMoreClick(View v) {
		changeLineSpace(30);
	}

	// 배경색과 글자색을 변경한다.
	public void btnOptColor_WhiteClick(View v) {
		// Each colour preset clears the background image first, so the new colours are not covered
		// by it.
		resetBackground();
		applyColors("#FF000000", "#FFFFFFFF");
	}

	public void btnOptLineDecMoreClick(View v) {
		changeLineSpace(-30);
	}

	public void btnOptColor_BlackClick(View v) {
		resetBackground();
		applyColors("#FFFFFFFF", "#FF000000");
	}

	public void btnOptColor_GrayClick(View v) {
		resetBackground();
		applyColors("#FFFFFFFF", "#FF303030");
	}

	public void btnOptColor_GreenClick(View v) {
		resetBackground();
		applyColors("#FFEFEFEF", "#FF021002"); // 검은색에 초록
	}

	public void btnOptColor_DarkClick(View v) {
		resetBackground();
		applyColors("#FF707070", "#FF000000"); // 짙은색
	}

	public void btnOptColor_SilverClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFCFCFCF"); // 회색에 짙은색
	}

	public void btnOptColor_BrownClick(View v) {
		resetBackground();
		applyColors("#FFEFEFEF", "#FF100202");
	}

	public void btnOptColor_BlueClick(View v) {
		resetBackground();
		applyColors("#FFFFFFFF", "#FF223355");
	}

	// 파스텔톤 4가지
	public void btnOptColor_PastelSangaClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFFFFDE9"); // 상아
	}

	public void btnOptColor_PastelPaperClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFF8EDD1"); // 연한 종이 같은 색
	}

	public void btnOptColor_PastelOliveClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFDCDCBA");
	}

	public void btnOptColor_PastelBrownClick(View v) {
		resetBackground();
		applyColors("#FF000000", "#FFF3E3DC");
	}

	// 사용자 설정 컬러
	public void btnOptColor_UserTextClick(View v) {
		// The picked colour becomes a hex string. Only the text colour changes, because the empty
		// background argument is skipped.
		new ColorPickerDialog(this, Color.parseColor(AppSettings.getFontColor()),
				new ColorPickerDialog.Listener() {
					@Override
					public void onColorSelected(ColorPickerDialog dialog, int color) {
						ColorComponents cc = new ColorComponents();
						cc.setArgb(color);
						final String sText = cc.toHex();

						applyColors(sText, "");
					}

					@Override
					public void onCancelled(ColorPickerDialog dialog) {
					}
				}).show();
	}

	// 배경 이미지를 변경한다.
	public void btnOptColor_UserBackImageClick(View v) {
		showImageDialog();
	}

	public void btnOptColor_UserBackClick(View v) {
		new ColorPickerDialog(this,
				Color.parseColor(AppSettings.getBackColor()),
				new ColorPickerDialog.Listener() {
					@Override
					public void onColorSelected(ColorPickerDialog dialog, int color) {
						ColorComponents cc = new ColorComponents();
						cc.setArgb(color);
						final String sColor = cc.toHex();

						// Choosing a background colour also clears the background image.
						resetBackground();
						applyColors("", sColor);
					}

					@Override
					public void onCancelled(ColorPickerDialog dialog) {
					}
				}).show();
	}

	public void btnOptMarginSplitIncClick(View v) {
		changeMarginSplit(5);
	}

	public void btnOptMarginSplitDecClick(View v) {
		changeMarginSplit(-5);
	}

	public void btnOptFontSizeDecClick(View v) {
		changeFontSize(-0.5F);
	}

	public void btnOptFontSizeDecMoreClick(View v) {
		changeFontSize(-2.0F);
	}

	public void btnOptFontSizeIncClick(View v) {
		changeFontSize(0.5F);
	}

	public void btnOptFontSizeIncMoreClick(View v) {
		changeFontSize(2.0F);
	}

	// 텍스트뷰에서 파일 다운로드 화면 취소를 실행한다.
	public void btnFileDown_CancelClick(View v) {
		// Stops all storage tasks only when an overlay was actually dismissed.
		if (AppSettings.dismissOverlays(this)) ImageStorage.getSettings().requestStopAll();
	}

	/**
	 * 자동 스크롤 메뉴 아이템 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_Side_AutoScrollClick(View v) {
		// Speech is stopped before auto scroll starts or stops, so the two never run together.
		if (ttsController.isTtsActive()) {
			postMessage(99993);
		}

		getTextView().clearBlock();

		// Starting also resets the menus to the quick side menu; stopping leaves the menus as they
		// are.
		if (!getTextView().hasAutoScroll()) {
			resetMenuLayout();
			getTextView().startAutoScroll();
		} else {
			getTextView().stopAutoScroll();
		}
	}

	/**
	 * 자동 스크롤 옵션 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_Side_AutoScroll_OptionClick(View v) {
		try {
			// 자동 스크롤 옵션을 변경한다.
			new AutoScrollDialog(this, com.alvario.easyview.R.string.option_auto_scroll, true,
					new AutoScrollDialog.Callback() {
						@Override
						public void onCancelled(AutoScrollDialog dlg) {
						}

						@Override
						public boolean onChangeTime(AutoScrollDialog dlg, TextView infoView, int add) {
							// Changes the scroll time by add, saves the value the view keeps, and
							// shows it in whole seconds: 5000 ms shows as 5 with the seconds unit.
							if (infoView != null) {
								final int auto_scroll_time = AppSettings.getAutoScrollTime();
								int time = auto_scroll_time + add;

								getTextView().setAutoScrollTime(time);
								AppSettings.setAutoScrollTime(getTextView().getAutoScrollTime());
								AppSettings.saveSettings(activity);

								String text = (AppSettings.getAutoScrollTime() / 1000) + " " + AppUtils.getStringResource(activity, com.alvario.easyview.R.string.time_sec);
								AppUtils.setTextIfChanged(infoView, text);
							}

							return false;
						}

						@Override
						public boolean onChangeType(AutoScrollDialog dlg, TextView infoView, int newIndex) {
							// A negative index changes nothing and only refreshes the label.
							if (newIndex >= 0) {
								try {
									ScrollUnit scroll_unit = ScrollUnit.fromValue(newIndex);
									getTextView().setAutoScrollType(scroll_unit);
								} catch (Exception e) {
									;
								}
							}

							AppSettings.setAutoScrollType(getTextView().getAutoScrollType());
							AppSettings.saveSettings(activity);
							AppUtils.setTextFromArray(activity, infoView, com.alvario.easyview.R.array.arrAutoScrollType, AppSettings.getAutoScrollType().getValue());

							return false;
						}
					}).show();

		} catch (Exception e) {
			;
		}
	}

	/**
	 * 페이지 이동 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	private void onPageMoveClick(View v) {
		try {
			if (getTextView() == null) return;

			// The dialog gets the 1-based current page and the page count.
			new PageMoveDialog(activity, getTextView().getInfo_Page() + 1, getTextView().getInfo_PageMax(),
					new PageMoveDialog.PageMoveListener() {

						@Override
						public void onPageChosen(PageMoveDialog dialog, int newPage) {
							// 페이지를 이동한다.
							getTextView().setPage(newPage);
						}

						@Override
						public void onPageCancelled(PageMoveDialog dialog) {
						}
					}).show();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * 소리내어 읽기 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_Side_TTSClick(View v) {
		// Passes the continue setting as the hands-free flag, which decides in showVoiceDialog
		// between the language list and starting at once.
		toggleTts(AppSettings.isTtsContinue());
	}

	/**
	 * 폰트 선택 클릭 이벤트
	 *
	 * @param v 클릭한 컨트롤 개체
	 */
	public void btnTextView_FontSelectClick(View v) {
		showFontDialog();
	}

	public void btnTextViewOptionClick(View v) {
		// Closes the top panel, then opens the options through message 2505 on a later turn.
		hideOptionLayer(false);
		postMessage(2505);
	}

	public void btnTextViewViewOptionClick(View v) {
		onViewOptionClick(v);
	}

	public void btnTextEncodeClick(View v) {
		// Hides the keyboard before the dialog opens.
		onNoActionClick(v);

		try {
			List list = AppUtils.getStringArrayList(this, com.alvario.easyview.R.array.arrEncodeType);

			// 첫 항목(자동)에 감지된 인코딩 이름을 붙인다.
			if (list.size() > 0) {
				// Example: when the detected code is 2, item 0 becomes item 0 followed by item 2
				// in parentheses, so the automatic choice shows what was detected.
				list.set(0, (String) list.get(0) + " (" + (String) list.get(getTextView().encodeType.getCode()) + ")");
			}

			String[] items = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				items[i] = (String) list.get(i);
			}

			// The current encoding is preselected in the dialog.
			encodeIndex = getTextView().getEncodeType().getCode();

			AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
			builder.setSingleChoiceItems(items, encodeIndex, (dialog, which) -> onEncodeSelected(dialog, which))
					.setNegativeButton(AppUtils.getStringResource(this, com.alvario.easyview.R.string.btn_cancel), null);
			ThemeUtils.styleDialog(builder);
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindNextClick(View v) {
		try {
			// findFromInput fails on an empty box, and then no search starts.
			if (!findFromInput(true)) {
				return;
			}

			startLoading(true);
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindPrevClick(View v) {
		try {
			if (!findFromInput(false)) {
				return;
			}

			startLoading(false);
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindResetClick(View v) {
		try {
			stopSearch();
			// Clearing findText and currentMode makes the next startFind take a fresh start row,
			// even for the same text.
			currentMode = -1;
			findText = "";
			AppUtils.setTextIfChanged(findViewById(com.alvario.easyview.R.id.edFindText), "");

			getTextView().clearBlock();
			getSearchHelper().setSearchText("");
			getSearchHelper().clearHits();
			getSearchHelper().refreshList();
		} catch (Exception e) {
			;
		}
	}

	public void btnTextFindStopClick(View v) {
		try {
			// Stops without clearing, so the hits found so far stay listed.
			stopSearch();
			getSearchHelper().refreshList();
		} catch (Exception e) {
			;
		}
	}

	// 찾기 입력창의 문자열로 검색을 시작한다.
	public boolean findFromInput(boolean forward) {
		// Reads the search box. A missing box returns false.
		try {
			EditText edit = (EditText) findViewById(com.alvario.easyview.R.id.edFindText);

			if (edit == null) {
				return false;
			}

			return startFind(edit.getText().toString(), forward);
		} catch (Exception e) {
			return false;
		}
	}

	// 검색어나 방향이 바뀌면 검색 위치를 처음부터 다시 잡는다.
	public boolean startFind(String text, boolean forward) {
		if (text != null && !text.isEmpty()) {
			// Example: searching the same text in the same direction again keeps the cursor and
			// continues after the last hit. Changing either the text or the direction restarts
			// from the current row with the hits cleared.
			if (findForward != forward || findText.isEmpty() || !findText.equals(text)) {
				findForward = forward;
				findText = text;
				currentMode = -1;
			}

			if (currentMode < 0) {
				stopSearch();
				currentMode = getTextView().getLineStart(getTextView().getRow());
				getTextView().clearBlock();
				getSearchHelper().setSearchText(findText);
				getSearchHelper().clearHits();
				getSearchHelper().refreshList();
			}

			return true;
		}

		return false;
	}

	/**
	 * With autoLabel set and an automatic encoding, only the first item is returned. Otherwise the
	 * item at the detected code's index is returned. Any failure gives an empty string.
	 */
	public String getEncodeName(boolean autoLabel) {
		try {
			List<String> list = AppUtils.getStringArrayList(this, com.alvario.easyview.R.array.arrEncodeType);

			if (list.size() > 0) {
				if (autoLabel && getTextView().encodeType2 == TextEncoding.ttAuto) {
					return list.get(0);
				}

				return list.get(getTextView().encodeType.getCode());
			}
		} catch (Exception e) {
			;
		}

		return "";
	}

	/**
	 * Closes every panel before turning, so the new page is not hidden behind one.
	 */
	public void turnPage(boolean next) {
		try {
			closeTopLayer();
			getTextView().movePage(next);
		} catch (Exception e) {
			;
		}
	}

	// 읽기 중이었다면 이동 후에 다시 읽기를 시작한다.
	public void moveChapter(boolean next) {
		boolean resume = false;

		try {
			try {
				if (ttsController.isTtsActive() && handler != null) {
					resume = ttsController.isSpeaking();
				} else {
					resume = false;
				}

				try {
					ttsController.stop(activity);
				} catch (Exception e) {
					;
				}
			} catch (Exception e) {
				;
			}

			getTextView().openAdjacentFile(next);
		} finally {
			if (resume) {
				try {
					toggleTts(false);
				} catch (Exception e) {
					;
				}
			}
		}
	}

	// 폰트 이름과 굵게/그림자 설정이 이전과 같으면 다시 적용하지 않는다.
	public boolean applyFont(String fontName) {
		try {
			if (fontName == null || fontName.isEmpty()) {
				// A null or empty name applies the default face with the bold setting and returns
				// false, so applyFont() goes on to the configured type.
				getTextView().setTypefaceStyle(Typeface.DEFAULT, AppSettings.isFontBold() ? 1 : 0);
				return false;
			}

			int style = AppSettings.isFontBold() ? 1 : 0;
			String key = "3#" + style + "#" + (AppSettings.isFontShadow() ? 1 : 0) + "#" + fontName;

			// The key has the same format as applyFont()'s custom-font key, so the two share the
			// cache. A matching key falls through to return true, meaning the font is already in
			// use.
			if (lastFileName.isEmpty() || !lastFileName.equalsIgnoreCase(key)) {
				// lastFileName is stored only after a typeface loads and a text view exists, so a
				// failed load is retried on the next call.
				if ((currentTypeface = loadTypeface(fontName)) != null && getTextView() != null) {
					// The path is recorded in BookNavigator as the current font.
					BookNavigator.setCurrentPath(fontName);
					lastFileName = key;

					getTextView().clearLineSizes();
					getTextView().setTextView((TextView) findViewById(com.alvario.easyview.R.id.txtPreview));
					getTextView().setTypefaceStyle(currentTypeface, style);
					getTextView().setFontShadow(AppSettings.isFontShadow());
					getTextView().layoutText();
					getTextView().onScrollStop();
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			;
		}

		return true;
	}

	private void onTrimRightClick(CheckedTextView view, View clicked) {
		try {
			view.setChecked(!view.isChecked());
			getTextView().setTrimRight(view.isChecked());
			AppSettings.setTrimRight(getTextView().getTrimRight());
			AppSettings.saveSettings(this);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Runs for message 2510. Copies the brightness switch and level from the settings into the
	 * quick menu.
	 */
	private void updateBrightControls() {
		try {
			CheckedTextView check = (CheckedTextView) quickMenuLayout.findViewById(com.alvario.easyview.R.id.chkBrightUse_Text_Quick);

			if (check != null) {
				check.setChecked(AppSettings.isBrightUse());
			}

			SeekBar seek = (SeekBar) quickMenuLayout.findViewById(com.alvario.easyview.R.id.seekScreenBright_Text_Quick);

			if (seek != null) {
				seek.setMax(100);
				seek.setProgress(AppSettings.getScreenBright(this));
			}
		} catch (Exception e) {
			;
		}
	}

	// 읽기 중이면 멈추고, 아니면 자동 스크롤을 멈춘 뒤 읽기를 시작한다.
	private void toggleTts(boolean fromCurrent) {
		closeTopLayer();
		// The engine choice is applied first, even when no handler exists yet.
		TextSpeaker.setEngine(AppSettings.getTtsEngine());

		if (handler == null) {
			return;
		}

		if (ttsController.isTtsActive()) {
			// Stopping goes through the handler. Starting stops auto scroll first and resets the
			// menus.
			postMessage(99993);
		} else {
			getTextView().stopAutoScroll();
			resetMenuLayout();
			ttsController.initEngine(this, fromCurrent);
		}
	}

	/**
	 * When neither speech nor auto scroll is running, the view menu opens through message 2409.
	 * Otherwise the quick side menu is shown.
	 */
	private void requestAutoScroll() {
		try {
			if (getTextView() == null) {
				return;
			}

			if (!ttsController.isTtsActive() && !getTextView().hasAutoScroll()) {
				postMessage(2409);
			} else {
				resetMenuLayout();
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Stores the view's current size. Posted as message 2508.
	 */
	private void saveFontSize() {
		try {
			AppSettings.setFontSize(getTextView().getFontSize());
			AppSettings.saveSettings(this);
			updateSettingsLabels();
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Stops speech at once rather than through the handler. Starting goes through toggleTts with
	 * false, so no language dialog is shown.
	 */
	private void switchTts() {
		try {
			if (ttsController.isTtsActive()) {
				ttsController.stop(this);
			} else {
				toggleTts(false);
			}
		} catch (Exception e) {
			;
		}
	}

	// 로컬에 없는 파일은 원격 경로인 경우에만 원격으로 연다.
	private void openFile(String path) {
		try {
			// All panels close before anything opens.
			closeTopLayer();

			if (path != null && !path.isEmpty()) {
				FileEntry entry = FileEntry.parse(path);

				if (entry == null) {
					return;
				}

				// Existence is checked on the entry's path. A missing local file only shows a
				// toast.
				if (!new File(entry.getPath()).exists()) {
					if (StoragePaths.isRemote(this, path)) {
						ImageStorage.getSettings().openFileWithMode(this, handler, path, ContentType.AUTO, false);
					} else {
						AppUtils.showToastRes(this, com.alvario.easyview.R.string.msg_file_not_found);
					}

					return;
				}

				openFile(path, ContentType.AUTO);
			}
		} catch (Exception e) {
			;
		}
	}

	private void onChapterMoveClick(View v) {
		try {
			if (getTextView() != null) {
				getTextView().openAdjacentFile(false);
			}
		} catch (Exception e) {
			;
		}
	}

	// 루비 표시를 바꾸면 EPUB이 아닌 파일은 다시 읽어들인다.
	private void onRubyUseClick(CheckedTextView view, View clicked) {
		try {
			view.setChecked(!view.isChecked());
			AppSettings.setRubyUse(view.isChecked());
			AppSettings.saveSettings(this);

			// BookNavigator gets the ruby setting on every click, even when the view does not
			// change.
			BookNavigator.setDoublePage(AppSettings.isRubyUse());

			if (getTextView().isRubyUse() != AppSettings.isRubyUse()) {
				getTextView().setRubyUse(AppSettings.isRubyUse());

				FileEntry entry = FileEntry.parse(getTextView().getFileName());

				// EPUB files, and views flagged skipReload, are not reloaded.
				if (entry != null && FileType.detectType(entry.getRootPart()) != FileType.EPUB && !getTextView().skipReload) {
					getTextView().loadFile(getTextView().getFileName());
				}
			}
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Stores the view's line spacing. Posted as message 2509.
	 */
	private void saveLineSpace() {
		try {
			AppSettings.setLineSpace(getTextView().getLineSpace());
			AppSettings.saveSettings(this);
			updateSettingsLabels();
		} catch (Exception e) {
			;
		}
	}

    /**
     * Speech options dialog. Each callback saves its setting and updates the engine and its label
     * at once.
     */
    public void btnTextView_Side_TTS_OptionClick(View v) {
        try {
            new TtsOptionDialog(this, AppSettings.isTtsTelStop(), new TtsOptionDialog.TtsOptionListener() {
                @Override
                public boolean onTelStopChanged(TtsOptionDialog dlg, boolean checked) {
                    try {
                        AppSettings.setTtsTelStop(checked);
                        AppSettings.saveSettings(activity);
                    } catch (Exception e) {
                        /* no handling */
                    }
                    return false;
                }

                @Override
                public boolean onTimerToggled(TtsOptionDialog dlg, Button button, boolean refreshOnly) {
                    try {
                        if (!refreshOnly) {
                            // elapsedTime 0 means the sleep timer is not running, so this toggles between
                            // start and stop. With refreshOnly set, nothing is toggled and only
                            // the button label is updated.
                            if (ttsController.elapsedTime == 0L) {
                                actViewText.this.setSleepTimer();
                            } else {
                                actViewText.this.resetSleepTimer();
                            }
                        }
                        // elapsedTime is read again after the toggle so the label shows the state
                        // that resulted.
                        if (ttsController.elapsedTime == 0L) {
                            button.setText(R.string.start);
                        } else {
                            button.setText(R.string.stop);
                        }
                    } catch (Exception e) {
                        /* no handling */
                    }
                    return false;
                }

                @Override
                public boolean onSpeedChanged(TtsOptionDialog dlg, TextView label, int delta) {
                    if (label != null) {
                        try {
                            // The new speed is the stored speed plus delta. It is applied to the
                            // engine and shown as the label name followed by the speed in
                            // parentheses.
                            AppSettings.setTtsSpeed(AppSettings.getTtsSpeed() + delta);
                            AppSettings.saveSettings(activity);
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
                        // A negative index only refreshes the label.
                        if (index >= 0) {
                            AppSettings.setTtsAutoStop(IdleTimeout.fromValue(index));
                            AppSettings.saveSettings(activity);
                        }
                        AppUtils.setTextFromArray(activity, label, R.array.arrTTS_AutoStop, AppSettings.getTtsAutoStop().getValue());
                    } catch (Exception e) {
                        /* no handling */
                    }
                    return false;
                }

                public boolean onEngineChanged(TtsOptionDialog dlg, TextView label, int index) {
                    try {
                        if (index >= 0) {
                            // The engine name reported after the selection is saved, not the
                            // index.
                            TextSpeaker.selectEngine(index);
                            AppSettings.setTtsEngine(TextSpeaker.getEngine());
                            AppSettings.saveSettings(activity);
                        }
                        label.setText(TextSpeaker.getEngine());
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                }

                @Override
                public boolean onPitchChanged(TtsOptionDialog dlg, TextView label, int delta) {
                    if (label != null) {
                        try {
                            // Works like speed: the stored pitch plus delta.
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
                public boolean onDelayChanged(TtsOptionDialog dlg, TextView label, int delay) {
                    // -1 only shows the stored pause; the picker passes the pause chosen.
                    if (delay >= 0) {
                        AppSettings.setTtsDelayTime(delay);
                        AppSettings.saveSettings(activity);
                    }
                    updateDelayLabel(label);
                    return true;
                }

                @Override
                public void onTtsCancelled(TtsOptionDialog dlg) {
                    /* no handling */
                }
            }).show();
        } catch (Exception e) {
            /* no handling */
        }
    }

    public void btnTextView_Side_TTS_PauseClick(View v) {

        toggleTtsPlayback();
    }

    /* Show the current encoding name on the encoding button */
    public void updateEncodeButton() {
        try {
            final TextView btnEncode = findViewById(R.id.btnTextEncode);
            if (btnEncode == null)
                return;

            String simple = getEncodeName(true);
            // An empty name shows the generic encoding label instead.
            btnEncode.setText(simple.isEmpty() ? AppUtils.getStringResource(this, R.string.encoding) : simple);

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * Adds to the view's scale and saves the value the view keeps. The wait message is given 2000
     * ms.
     */
    public void changeFontScale(int scaleValue) {
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setFontScale(getTextView().getFontScale() + scaleValue);
            AppSettings.setFontScale(getTextView().getFontScale());
            AppSettings.saveSettings(this);
            updateSettingsLabels();
            AppSettings.saveSettings(activity);

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * The buttons pass steps of 0.5 or 2.0. The saved value is the one the view keeps.
     */
    public void changeFontSize(float sizeValue) {
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setFontSize(getTextView().getFontSize() + sizeValue);
            AppSettings.setFontSize(getTextView().getFontSize());
            AppSettings.saveSettings(this);
            updateSettingsLabels();
            AppSettings.saveSettings(activity);

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * No wait message here. The value the view keeps is saved.
     */
    public void changeLineSpace(int lineValue) {
        try {
            getTextView().setLineSpace(getTextView().getLineSpace() + lineValue);

            AppSettings.setLineSpace(getTextView().getLineSpace());
            AppSettings.saveSettings(this);
            updateSettingsLabels();

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * Bottom margin moves by the given step, and the value the view keeps is saved.
     */
    public void changeMarginBottom(int mbValue) {
        try {
            getTextView().setMarginBottom(getTextView().getMarginBottom() + mbValue);

            AppSettings.setMarginBottom(getTextView().getMarginBottom());
            AppSettings.saveSettings(this);
            updateSettingsLabels();

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * Split margin moves by the given step with a 2000 ms wait message, and the value the view
     * keeps is saved.
     */
    public void changeMarginSplit(int msValue) {
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setMarginSplit(getTextView().getMarginSplit() + msValue);

            AppSettings.setMarginSplit(getTextView().getMarginSplit());
            AppSettings.saveSettings(this);
            updateSettingsLabels();
            AppSettings.saveSettings(activity);

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * The storage layer gets the first chance at the result. Only results it does not handle reach
     * the base class.
     */
    @Override
    public void onActivityResult(int v, int k, Intent data) {
        try {
            if (ImageStorage.getSettings().handleActivityResult(this, v, k, data))
                return;

            super.onActivityResult(v, k, data);
        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * Only starts auto scroll; when it is already running, this just resets the menus. Speech is
     * stopped before starting.
     */
    public void onAutoScrollClick(View v) {
        resetMenuLayout();

        if (getTextView().hasAutoScroll())
            return;

        /* Disable TTS */
        if (ttsController.isTtsActive())
            postMessage(99993);

        /* Enable auto scroll */
        getTextView().startAutoScroll();
        getTextView().startAutoScrollTimer(true);
    }

    /**
     * The current text direction is preselected.
     */
    public void onBidiModeClick(View v) {
        final AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrViewDirect_Text, AppSettings.getBidiMode().getValue(), (dialog, which) -> onDialogClick(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    /**
     * Stores a bookmark for the top line. The entry carries the line start, the last position, and
     * the buffer length as offset, and the line's text is the label.
     */
    public void onBookmark_AddClick(View view) {

        final String msg = getTextView().getLineText_Bookmark();

        FileEntry entry = FileEntry.parse(getTextView().getFileName());
        if (entry == null)
            return;

        int page = getTextView().getLineStart(-1);
        // The end page is the text's last position, as in History's record, so the row tells how far in it lies.
        entry = entry.setStartPage(page).updateEndPage(getTextView().getLastPos());
        long offset = getTextView().getFileBufLen();

        AppSettings.addBookmark(this, entry.setOffset(offset).toString(), msg, /*Toast=*/true);

        PanelSwitcher.showThirdPage();

        AppUtils.showToastRes(this, R.string.msg_bookmark_add_ok);
    }

    /**
     * A picked entry opens with the reset flag true. An empty path is ignored.
     */
    public void onBookmark_ListClick(View v) {
        try {

            new BookmarkDialog(this,
                    new FileListDialog.FileSelectListener() {
                        @Override
                        public boolean onFileSelected(FileListDialog dlg, String path) {
                            boolean handled = false;
                            try {
                                if (path.isEmpty())
                                    return handled;

                                ImageStorage.getSettings().openFileWithMode(activity, handler, path, ContentType.AUTO, /*reset=*/true);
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

    /**
     * Keeps the reading place across a rotation. The first visible line's character index is
     * captured before the base class runs, unless the view already has a pending position.
     * Relayout follows, and message 2400 then restores the captured line.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        try {
            lastSelectedItem = -1;
            if (getTextView() != null && getTextView().pendingPosition < 0) {
                int firstLine = getTextView().getLineStart(getTextView().currentPage);
                lastSelectedItem = firstLine;
            }

            super.onConfigurationChanged(config);

            if (isFinishing())
                return;

            if (lastOrientation != config.orientation) {
                lastOrientation = config.orientation;

                AppSettings.updateSystemBars(this, wakeLock, coordinatorLayout, FileType.TEXT);

                if (getTextView() != null) {
                    try {
                        getTextView().restoreIndex = -1;
                        getTextView().layoutText();
                        /* Re-apply the split mode for the new orientation */
                        if (getTextView().getOption().colorMode != SplitMode.NONE) {
                            // The mode is cleared and then set again, so setSplitMode runs with a
                            // mode that differs from the current one.
                            SplitMode saved = getTextView().getOption().colorMode;
                            getTextView().getOption().colorMode = SplitMode.NONE;
                            getTextView().setSplitMode(saved);
                        }
                    } finally {
                        // Posted in finally, so the restore runs even if the layout throws.
                        postMessageWithArg(2400, 100);
                    }
                }
            } else {
                if (getTextView() != null) {
                    try {
                        getTextView().restoreIndex = -1;
                        getTextView().layoutText();
                    } finally {
                        postMessageWithArg(2400, 100);
                    }
                }
            }
        } catch (Exception ignored) {}

    }

    /**
     * Builds the screen and opens the start file. The handler is created before initTextView,
     * which hands it to the view, and initLayouts runs before initTextView, which refreshes the
     * labels it built. The file is not opened here but handed to message 2027.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {

            // Settings are loaded again after the language has been set.
            AppSettings.loadSettings(this);
            AppSettings.initLanguage(this);
            AppSettings.loadSettings(this);

        } catch (Exception e) {
            /* no handling */
        }
        this.setContentView(R.layout.activity_view_text); /* Set base layout */

        /* Keep the screen on */
        if (wakeLock == null) {
            // Fetched once. AppSettings receives it with each system bar update.
            wakeLock = AppUtils.getWakeLock(this);
        }

        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.layoutViewText); /* Get coordinator layout */

        AppSettings.applyContextSettings(this);
        AppSettings.applyContextSettings(this);

        startBannerTimer();

        AnalyticsHelper.initAnalytics(this);

        AppSettings.applyContextSettings(this);

        AppSettings.applyContextSettings(this);

        // First call, which only sets active.
        this.handleBackPress();

        initWindow();

        bannerAds.attachGroup(bannerLayout);
        hideDialogs();

        initMessageHandler();
        // Registered here too: the first onResume after onCreate does no setup, and the
        // notification's buttons reach only a registered viewer.
        AppSettings.registerActivity(activity);
        AppSettings.setMessageHandler(handler);

        initLayouts();

        initTextView();

        initViewMenu();

        // Starts with the option panels closed.
        onViewOptionCloseClick(null);

        startAutoSaveTimer();

        registerTimeReceiver();

        DocumentLoader.initialize();

        AppSettings.loadSettings(this);

        ttsController.createEngine(this);

        createTextLoader();

        releaseHostView();

        // When the app is not ready to start, message 2504 closes the screen.
        if (AppSettings.isStartupReady() == false) {
            this.postMessageWithArg(2504, 100);
            return;
        }

        String lastPath = "";
        // The file saved by a recreated activity takes priority over the one resolved from the
        // intent.
        if (bundle != null)
            lastPath = bundle.getString("last_file", "");
        if (lastPath == null || lastPath.isEmpty())
            lastPath = ImageStorage.resolvePath(this);

        // With no usable path, error -3 is recorded unless an error is already set, and 2504
        // closes the screen.
        if (lastPath == null || lastPath.isEmpty() || FileEntry.parse(lastPath) == null) {
            /* No usable path: fall back to the start file handling */
            if (ImageStorage.getSettings().currentErrorCode() == 0)
                ImageStorage.getSettings().setErrorCode(-3);
            this.postMessage(2504);
            setResult(RESULT_CANCELED);
            return;
        }

        AppSettings.resetViewState();
        DocumentLoader.initialize();
        AppSettings.currentFilePath = lastPath;
        AppSettings.postEvent(2504);
        // The path is handed over through currentFilePath and opened by the 2027 message. The
        // activity still reports RESULT_CANCELED until something sets another result.
        this.postMessageWithArg(2027, 0);
        setResult(RESULT_CANCELED);
    }

    /**
     * Releases everything in a fixed order, with the text view's resources last, after saving. The
     * ads close in their own try, so an earlier failure still closes them.
     */
    @Override
    public void onDestroy() {
        try {
            releaseWakeLock();
            unregisterTimeReceiver();
            cancelTimer();

            releaseTtsPlayer();
            // Clearing the typeface cache makes the next applyFont load again.
            lastFileName = "";
            ttsController.release();
            releaseHostView();
            onPrepareLayout();
            AppSettings.saveSettings(activity);
            MediaSessionManager.releaseSession(this.ezViewInfo);
            ShuffleCache.clear();

            ImageStorage.getSettings().releaseAll();

            if (fileReader != null)
                fileReader.close();

            if (getTextView() != null) {
                getTextView().releaseResources();
            }
        } catch (Exception e) {
            /* no handling */
        }

        try {
            bannerAds.close();
        } catch (Exception e) {
            /* no handling */
        }

        super.onDestroy();
    }

    /**
     * Lists the archive's table of contents. Each row is the current entry with its start page set
     * to -1, then a separator and the title. Rows stop at the shorter of the two lists, and
     * entries with empty titles are skipped. Nothing shows when there is one file or none.
     */
    public void onFileListClick(View v) /* Show file list view */ { try {
        if (getTextView() == null)
            return;

        String filename = getTextView().getFileName();

        if (filename == null || filename.isEmpty())
            return;

        final List<String> fileList     = getTextView().getZipListLast();
        List<String> indexList          = getTextView().getTocListLast();
        if(fileList.size() <= 1)
            return;

        // The separator is the character with code 5.
        String sp = String.format(Locale.getDefault(), "%c", 5);
        List<String> titleList = new ArrayList<>();

        for (int i = 0; i < fileList.size() && i < indexList.size(); i++) {
            String title = AppUtils.getFileName(indexList.get(i));
            if (title.isEmpty())
                continue;

            FileEntry entry = FileEntry.parse(getTextView().getFileName());
            if (entry == null)
                continue;

            List<String> paths = entry.getParts();
            // Each item is also added to the renderer's history for this entry.
            ImageStorage.getRenderer().addToHistory(this.activity, paths, fileList.get(i));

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
                            // The zip dialog layer is hidden once the chosen file opens.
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

    /**
     * Shows the folder's files when it holds more than one, and opens a pick through openFile.
     */
    public void onFolderListClick(View v) /* Show folder list view */ { try {
        String filename = getTextView().getFileName();

        if (filename == null || filename.isEmpty())
            return;

        FileEntry entry = FileEntry.parse(filename);
        if (entry == null)
            return;

        final List<String> folderList = getTextView().getFolderListLast();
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

    /**
     * Same as the bookmark list, but over the file history.
     */
    public void onHistory_ListClick(View v) {
        try {
            new FileHistoryDialog(
                    this,
                    new FileListDialog.FileSelectListener() {
                        @Override
                        public boolean onFileSelected(FileListDialog dlg, String path) {
                            boolean handled = false;
                            try {
                                if (path.isEmpty())
                                    return handled;

                                ImageStorage.getSettings().openFileWithMode(activity, handler, path, ContentType.AUTO, /*reset=*/true);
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

    /**
     * Marks the key as seen so onKeyUp acts on it. The media session gets the key first. Volume
     * keys run their configured actions only when speech is off and an action is set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            splitLineOn = true;

            AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);

            if (MediaSessionManager.handleKeyEvent(keyCode, event))
                return true;

            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (!ttsController.isTtsActive()) {
                    AutoAction action = AppSettings.getTextVolKeyUp();
                    if (action != AutoAction.NONE) {
                        dispatchAction(action);
                        return true;
                    }
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (!ttsController.isTtsActive()) {
                    AutoAction action = AppSettings.getTextVolKeyDown();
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
        // A key-up without a matching key-down here goes straight to the base class.
        if (!splitLineOn)
            return super.onKeyUp(keyCode, event);

        splitLineOn = false;

        // The back key is always consumed. PAGE_LAST jumps to the last page unless already on it,
        // and on the last page it closes instead. Example: index 3 of 10 gives 4, below 10, so it
        // jumps to page index 9.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            com.alvario.easyview.ezview.ExitAction action = AppSettings.getTextBackKey();

            if (action == com.alvario.easyview.ezview.ExitAction.PAGE_LAST){
                if(getTextView() != null){
                    int page = getTextView().getInfo_Page();
                    int pageMax = getTextView().getInfo_PageMax();

                    if (page + 1 >= pageMax)
                        action = com.alvario.easyview.ezview.ExitAction.CLOSE;
                }else{
                    action = com.alvario.easyview.ezview.ExitAction.CLOSE;
                }
            } else if (action == com.alvario.easyview.ezview.ExitAction.PAGE_LAST_FIRST){
                // PAGE_LAST_FIRST jumps to the last page only from the first page of a text with
                // more than one page. Example: index 0 of 10 gives page 1, not above 1 and below
                // 10, so it jumps. Anywhere else it closes.
                if(getTextView() != null){
                    int page = getTextView().getInfo_Page() + 1;
                    int pageMax = getTextView().getInfo_PageMax();

                    if (page > 1 || page >= pageMax)
                        action = com.alvario.easyview.ezview.ExitAction.CLOSE;
                }else{
                    action = com.alvario.easyview.ezview.ExitAction.CLOSE;
                }
            }

            if (action == com.alvario.easyview.ezview.ExitAction.PAGE_LAST || action == com.alvario.easyview.ezview.ExitAction.PAGE_LAST_FIRST){
                if(getTextView() != null){
                    getTextView().setPage(getTextView().getInfo_PageMax() - 1);
                }
            }else{
                // Closing tries the view's own back first, then hideOptionLayer(true), and only
                // then the exit rules.
                if (getTextView() != null && getTextView().handleBack()) {
                    return true;
                }

                if (hideOptionLayer(true)) {
                    return true;
                }

                handleBackKey();
            }
            return true;
        }

        // A handled shortcut still calls the base class before reporting the key as handled.
        if (handleKeyShortcut(keyCode, event)) {
            super.onKeyUp(keyCode, event);
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    public void onMyBannerClick(View view) { AppSettings.openBanner(this); }

    /**
     * Notification buttons arrive as intents with custom actions and map onto the same paths as
     * the on-screen controls. Any other action replaces the intent, closes the current file, and
     * reopens the path that ImageStorage.resolvePath gives.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            if (intent == null)
                return;

            String action = intent.getAction();
            if (action == null || action.isEmpty())
                return;

            if (action.equalsIgnoreCase("TTS_START")) {
                switchTts();
                return;
            } else if (action.equalsIgnoreCase("TTS_PAUSE")) {
                toggleTtsPlayback();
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

            setIntent(intent);

            AppSettings.postEvent(2504);
            /* Open new file */
            String lastPath = ImageStorage.resolvePath(this);
            if (lastPath != null && !lastPath.isEmpty() && FileEntry.parse(lastPath) != null) {
                getTextView().close();
                AppSettings.currentFilePath = lastPath;
                // 2020 saves the old position and reloads from AppSettings.currentFilePath.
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
                // Releases the pen, timer, wake lock, receivers and panels, and saves the
                // position. Speech keeps going only when the keep setting is on; otherwise
                // toggleTtsPlayback pauses it if it is speaking.
                releaseTtsPlayer();

                cancelTimer();
                getTextView().updateBookmark();

                releaseWakeLock();

                if (!AppSettings.isKeepTtsOnPause())
                    toggleTtsPlayback();

                try {
                    if (getTextView() != null)
                        getTextView().updateBookmark();
                } catch (Exception ignored) {}

                if (AppSettings.isAutoSaveEnabled())
                    AppSettings.saveSettings(this);

                BaseDialog.dismissAll();

                closeTopLayer();

                AppUtils.cancelToast();

                InteractionLock.reset();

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


    /**
     * Handles only request 30003, and only when the first permission is granted. It then selects
     * the default cloud source and starts its login.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (requestCode == 30003) {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    return;

                // GDRIVE initialises storage and starts the login before selecting a source for a
                // new profile.
                if (CloudConfig.defaultProtocol == ServerProfile.Protocol.GDRIVE) {
                    ImageStorage.initialize(this);
                    ImageStorage.getSettings().markInit(this);
                    ImageStorage.getSettings().currentSource().shouldLogin(this);

                    ServerProfile profile = new ServerProfile();
                    profile.setProtocol(ServerProfile.Protocol.GDRIVE);

                    ImageStorage.getSettings().selectSourceFor(this, profile);

                    try {
                        ImageStorage.getSettings().markInit(this);
                        ImageStorage.getSettings().currentSource().shouldLogin(this);
                    } catch (Exception e) {
                        /* no handling */
                    }

                    ImageStorage.getSettings().selectSourceFor(this, profile);
                } else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE) {
                    // Both ONEDRIVE types need SDK support and show a toast without it. The source
                    // is selected, its login started, and its cached lists cleared with a forced
                    // refresh.
                    if (!OneDriveProvider.isSdkSupported()) {
                        AppUtils.showToastRes(this, R.string.msg_not_os_support);
                        return;
                    }

                    ImageStorage.initialize(this);
                    ServerProfile profile = new ServerProfile();
                    profile.setProtocol(ServerProfile.Protocol.ONEDRIVE);

                    ImageStorage.getSettings().selectSourceFor(this, profile);
                    ImageStorage.getSettings().currentSource().shouldLogin(this);
                    ImageStorage.getSettings().currentSource().forceRefresh = true;
                    ImageStorage.getSettings().currentSource().clearCachedLists();

                } else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE_BIZ) {
                    if (!OneDriveProvider.isSdkSupported()) {
                        AppUtils.showToastRes(this, R.string.msg_not_os_support);
                        return;
                    }

                    ServerProfile profile = new ServerProfile();
                    profile.setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);

                    ImageStorage.getSettings().selectSourceFor(this, profile);
                    ImageStorage.getSettings().currentSource().shouldLogin(this);
                    ImageStorage.getSettings().currentSource().forceRefresh = true;
                    ImageStorage.getSettings().currentSource().clearCachedLists();
                }

            }

        } catch (Exception e) {
            /* no handling */
        }
    }

    /**
     * Speech controller. ttsPosition is the character offset where the next chunk starts, or -1 to
     * start from the view, and elapsedTime is the sleep deadline. Steps that touch the view are
     * posted through the activity's handler.
     */
    public class TtsController {
        public boolean ttsActive = false;    // TTS 활성 상태
        public int ttsPosition = -1;    // TTS 읽기 위치
        public String ttsLanguage = "";    // 현재 설정된 TTS 언어
        /**
         * Sleep deadline in epoch milliseconds; 0 means there is none.
         */
        public long elapsedTime = 0;
        private final int timeoutMs = 200;
        private TextSpeaker ttsEngine = null;   // TTS 엔진 인스턴스

        private boolean handsFree = false;

        /**
         * Each engine callback only posts a code, so the work runs on the UI thread through the
         * handler.
         */
        private final TextSpeaker.SpeakListener engineListener = new TextSpeaker.SpeakListener() {
            @Override
            public void onUtteranceDone(String utteranceId, int progress) {
                try {
                    AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);
                    // Values up to 100 become 100 and larger ones pass through unchanged: 40 gives
                    // 100 and 250 stays 250.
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
                // A missing language stops speech through 99999.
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

        /**
         * The context is not kept; the outer activity is used throughout.
         */
        public TtsController(AppCompatActivity context) {
        }

        // 언어 선택 처리
        private void onVoiceSelected(List<String> list, DialogInterface dialog, int which) {
            try {
                // The list holds language codes in the same order as the dialog's items, so which
                // indexes both.
                AppSettings.setTtsLanguage(ttsLanguage = list.get(which));     // 설정값 변경
                AppSettings.saveSettings(activity);
            } catch (Exception ignored) {
            }
            dialog.dismiss();
        }

        // 언어 선택 대화상자 닫힘 처리
        private void onVoiceDialogDismissed(DialogInterface dialog) {
            try {
                // Runs after every close, whether an item was picked or the dialog cancelled. An
                // empty language becomes the device's, the engine is reset and configured, and
                // 99991 starts speech.
                if (AppSettings.getTtsLanguage().isEmpty())                        // 설정값 기본값으로 바꾸기
                    AppSettings.setTtsLanguage(Locale.getDefault().getLanguage());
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
                        ttsEngine.setSpeechRate(AppSettings.getTtsSpeed());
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
                if (!isTtsActive()) {
                    updateTtsIcon(false);
                    return;
                }

                AppUtils.showToastRes(activity, R.string.msg_tts_resume);
                updateTtsIcon(true);

                String scannedFile = getTextView().getFileName();
                loadFile(context, scannedFile);

                // The saved position is kept only if it lies on the visible page. Example: a page
                // spanning 1000 to 1800 with position 2100 gives -1, so reading restarts from the
                // view.
                if (ttsPosition < 0)
                    ttsPosition = getTextView().getTTS_beg();

                if (ttsPosition >= 0) {
                    int start_position = getTextView().getLineStart(-1);
                    int end_position = getTextView().getLineStart(getTextView().getRow() + getTextView().getPageLine());
                    if (ttsPosition < start_position || ttsPosition >= end_position)
                        ttsPosition = -1;
                }

                getTextView().setTTS_beg(ttsPosition);
                setAudioFocus(true);

                // Failing to get focus stops speech through 99999. Success starts the chunk loop
                // with 99992.
                if (!startSpeech(context))
                    postMessage(99999);
                else
                    postMessageWithArg(99992, 200);
            } catch (Exception ignored) {
            }
        }

        /**
         * Starts reading. It needs a ready engine, then marks the controller active, keeps the
         * screen on, and loads the file's saved position before the first chunk.
         */
        public void start2(Context context) {
            try {
                if (!isEngineReady()) return;

                if (!isTtsActive())
                    AppUtils.showToastRes(activity, R.string.msg_tts_start);

                setActive(true);
                updateTtsIcon(true);
                getTextView().setKeepScreenOn(true);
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

        /**
         * Halts the engine, clears the position, the deadline and the active state, then updates
         * the icons and the notification and cancels the service.
         */
        public void stop(Context context) {
            try {
                if (isTtsActive())
                    AppUtils.showToastRes(activity, R.string.msg_tts_stop);

                haltEngine();
                getTextView().setKeepScreenOn(false);
                setActive(false);
                ttsPosition = -1;
                elapsedTime = 0;

                updateTtsIcon(false);
                initPageLoader();
                ttsPosition = -1;
                stopService(context);
                stopEngine();
            } catch (Exception ignored) {
            }
        }

        /**
         * Used by onDestroy. After this only createEngine builds a new engine.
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
            try {
                stopService(activity);

                if (ttsEngine != null)
                    ttsEngine.halt();
            } catch (Exception ignored) {
            }
        }

        /**
         * Clears the StoragePaths flag and cancels the reading notification.
         */
        public void stopService(Context context) {
            StoragePaths.initialized = false;
            NotiHelper.cancelNotification(context);
        }

        // TTS 엔진 초기화
        public void initEngine(Context context, boolean hands) {
            try {
                // The flag is passed on to showVoiceDialog, which shows the language list only
                // when it is true.
                handsFree = hands;
                if (!isEngineReady()) return;

                ttsEngine.setupListener(context);

                showVoiceDialog(context, hands);
            } catch (Exception ignored) {
            }
        }

        // TTS 엔진 생성
        public void createEngine(AppCompatActivity context) {
            // An existing engine is reused. A failed construction leaves no engine, so later calls
            // skip it.
            try {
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
         * False unless the engine is ready and reading is active.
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

        /**
         * Loads the file's saved speech position into ttsPosition.
         */
        public void loadFile(Context context, String fileName) {
            try {
                StoragePaths.initialized = false;
                AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);
                ttsPosition = AppSettings.loadTtsPosition(context, fileName);
            } catch (Exception ignored) {
            }
        }

        public void applyPosition(Context context, int value) {
            StoragePaths.initialized = false;
            AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);
            AppSettings.saveTtsPosition(context, getTextView(), value);
        }

        /**
         * Speech begins with a focus request, whose result says whether it could start.
         */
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
                AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);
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

        /**
         * With handsFree false no dialog shows: an empty language becomes the device's, the engine
         * is configured, and 99991 starts reading. With true, a single-choice list of languages is
         * shown.
         */
        public void showVoiceDialog(Context context, boolean handsFree) {
            AlertDialog alert_volume;
            try {
                StoragePaths.initialized = false;
                getTextView().setKeepScreenOn(true);

                if (!handsFree) {
                    if (AppSettings.getTtsLanguage().isEmpty())
                        AppSettings.setTtsLanguage(Locale.getDefault().getLanguage());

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
                            ttsEngine.setSpeechRate(AppSettings.getTtsSpeed());
                        } catch (Exception ignored) {
                        }

                        applyOptions();
                    }
                    return;
                }

                List<String> language = AppUtils.getStringArrayList(context, R.array.arrTTS_Lang);
                if (language == null) {
                    language = new ArrayList<>();
                    language.add("");
                } else if (language.size() > 0) {
                    // An empty first entry stands for the default language.
                    if (!language.get(0).isEmpty()) language.add(0, "");        // 첫번째 목록에 끼워넣기
                }

                // 엔진에서 사용 가능한 언어 가져오기
                List<String> cur_language = new ArrayList<>();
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
                                // Only locales supported at country level or better are added, and
                                // only two-letter codes not already listed.
                                if (support >= TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                                    String language_setting = locale.getLanguage();
                                    if (!language_setting.isEmpty() &&
                                            language_setting.length() <= 2 && !language.contains(language_setting) && !cur_language.contains(language_setting))
                                        cur_language.add(language_setting);
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                if (language.size() <= 0 && cur_language.size() <= 0) return;

                // 선택 대화상자용 문자열 생성
                KeyValueStore kvList = new KeyValueStore();
                for (int i = 0; i < cur_language.size(); i++) {
                    kvList.put(getLanguageName(cur_language.get(i)), cur_language.get(i));
                }

                // The items hold the array's languages first, then the engine's.
                String[] items = new String[(0 + language.size() + kvList.count())];
                int item_index = 0;

                try {
                    // Rebuilt below in item order, so an index chosen in the dialog also indexes
                    // this list.
                    cur_language.clear();
                } catch (Exception ignored) {
                }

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
                // Starts at 1, so with no match the default entry at 0 stays selected.
                for (int i = 1; i < cur_language.size(); i++) {
                    if (ttsLanguage.isEmpty() || cur_language.get(i).isEmpty()) continue;
                    if (cur_language.get(i).equals(ttsLanguage)) {
                        cur_pos = i;
                        break;
                    }
                }

                // 언어 선택 대화상자
                AlertDialog.Builder alert_builder = AppUtils.createAlertBuilder(context);
                alert_volume = alert_builder.setSingleChoiceItems(items, cur_pos, (dialog, which) -> onVoiceSelected(cur_language, dialog, which)).setOnCancelListener(dialog -> {
                }).create();
                if (alert_volume == null) return;

                try {
                    // Speech starts from the dismiss listener, so it runs both after a pick and
                    // after a cancel.
                    alert_volume.setOnDismissListener(dialog -> onVoiceDialogDismissed(dialog));

                    if (alert_volume.getWindow() != null)
                        alert_volume.getWindow().setBackgroundDrawableResource(R.color.popup_background);
                } catch (Exception ignored) {
                }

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
                // A chunk still queued when reading stopped is not spoken.
                if (!isEngineReady() || !isTtsActive()) return;

                AppSettings.updateSystemBars(activity, wakeLock, coordinatorLayout, FileType.TEXT);

                // The text is built from ttsPosition, and an error flag from the view stops
                // reading.
                String ttsContents = getTextView().buildPageText(ttsPosition);
                boolean isError = getTextView().getTTS_error();

                if (isError)
                    postMessage(99993);
                else {
                    ttsPosition = getTextView().getTTS_beg();
                    applyPosition(context, ttsPosition);

                    try {
                        int next_line = getTextView().locatePage(getTextView().getTTS_beg(), false, false);
                        int new_next_line = getTextView().locatePage(getTextView().getTTS_end(), false, false);
                        // When the chunk starts above the visible rows or ends beyond them, the
                        // page moves to the chunk's start so the spoken text is on screen.
                        if (next_line < getTextView().getRow() || new_next_line >= getTextView().getRow() + getTextView().getPageLine())
                            getTextView().selectPage(getTextView().locatePage(getTextView().getTTS_beg(), false, false), false);
                    } catch (Exception ignored) {
                    }

                    try {
                        getTextView().selectedLine = -1;
                        getTextView().refresh(false, false);
                    } catch (Exception ignored) {
                    }

                    // region 진행위치 업데이트
                    try {
                        if (ttsPosition >= 0) {
                            // History records the start of the chunk's line, so reopening the file
                            // resumes there.
                            StoragePaths.initialized = false;
                            String scannedFile = getTextView().getFileName();
                            FileEntry entry = FileEntry.parse(scannedFile);
                            if (entry != null) {
                                int line = getTextView().getPageOf(ttsPosition);
                                entry.setStartPage(getTextView().getLineStart(line));

                                AppSettings.addFileHistory(activity, entry.toString());
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // endregion

                    // 종료 위치 갱신
                    try {
                        // The chunk's end becomes the next start, and the chunk size is refreshed
                        // from settings for the next build.
                        ttsPosition = getTextView().getTTS_end();
                        TextSpeaker.setChunkSize(AppSettings.getTtsChunkSize());
                    } catch (Exception ignored) {
                    }

                    speakText(ttsContents);
                }
                // The notification is refreshed after every chunk, whether it was spoken or
                // reading stopped.
                initPageLoader();
            } catch (Exception ignored) {
            }
        }

        // 텍스트 읽기 일시 정지
        public void pauseSpeaking(Context context) {
            // Halts speech and drops audio focus only when active. The icons update in every case.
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

    /**
     * Runs the cutout handling and returns the insets unchanged.
     */
    public WindowInsets onApplyWindowInsets2(View v, WindowInsets insets) {
        onApplyWindowInsets(v, insets);
        return insets;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        try {
            // Calls handleBackPress only while active is false, where that call just sets it.
            if (!active)
                handleBackPress();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The first resume after onCreate only sets the flag. Later resumes register the activity,
     * reattach the pen and storage, refresh the window and labels, force a redraw, register the
     * receivers, and restart the timer.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (!isSearching) {
            isSearching = true;
            return;
        }

        StoragePaths.initialized = false;
        AppSettings.registerActivity(activity);
        initPageTurnListener();

        try {
            try {
                ImageStorage.getSettings().resumeAll(this);
            } catch (Exception ignored) {
            }

            // 초기 설정
            AppSettings.applyContextSettings(this);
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

            AppSettings.applyContextSettings(activity);
            AppSettings.applyContextSettings(activity);

            AppSettings.updateSystemBars(this, wakeLock, coordinatorLayout, FileType.TEXT);

            startAutoSaveTimer();
        } catch (Exception ignored) {
        }
    }

    public void onRubyTypeClick(View view) {
        try {
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setSingleChoiceItems(R.array.arrRubyType, AppSettings.getRubyType().getValue(), (dialog, which) -> onRubyTypeSelected(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Saves the file name so that onCreate reopens it, and also stores it in the intent's file
     * extra.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            if (getTextView() != null && !getTextView().getFileName().isEmpty()) {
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
        // Needs a view. The rotation names come from the settings.
        try {
            if (getTextView() == null) return;

            String[] items = AppSettings.getScreenRotateNames(this);

            AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
            builder.setItems(items, (dialog, which) -> onViewModeSelected(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception ignored) {
        }

    }

    // 분할 모드 설정
    public void onSplitModeClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrTextSplit, AppSettings.getSplitMode().getValue(), (dialog, which) -> onSplitModeSelected(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    // TTS 활성/비활성 토글
    public void onTTSClick(View view) {
        // Only starts speech, using the hands-free setting. When speech is already active it only
        // resets the menus.
        resetMenuLayout();
        if (!ttsController.isTtsActive())
            toggleTts(AppSettings.getTtsHandsFree());
    }

    // 줄 맞춤 설정
    public void onTextArrangeClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrTextArrange, AppSettings.getTextArrangeType().getValue(), (dialog, which) -> onTextArrangeSelected(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    // 세로 쓰기
    public void onVertModeClick(View view) {
        try {
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
            builder.setSingleChoiceItems(R.array.arrTextView_VertMode, AppSettings.getVerticalMode().getValue(), (dialog, which) -> onVerticalModeSelected(dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception ignored) {
        }
    }

    /**
     * Closes all panels, then shows the view menu as the only one.
     */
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

    /**
     * Closes the top panel after saving; see onOptionShown.
     */
    public void onViewOptionCloseClick(View view) {
        onOptionShown();
    }

    /**
     * Reapplies the system bars and context settings on every focus change, and the status bar
     * colour when focus is gained.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            super.onWindowFocusChanged(hasFocus);
            if (isFinishing()) return;

            AppSettings.updateSystemBars(this, wakeLock, coordinatorLayout, FileType.TEXT);
            AppSettings.applyContextSettings(this);

            try {
                if (getTextView() != null)
                    getTextView().getTextInfo();
            } catch (Exception ignored) {
            }

            if (hasFocus)
                AppSettings.setStatusBarColor(this, Color.parseColor(AppSettings.getStatusBarColor()));
        } catch (Exception ignored) {
        }
    }

    public void onWordWrapTypeClick(View view) {
        AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
        builder.setSingleChoiceItems(R.array.arrWordWrapType, AppSettings.getWordWrapType().getCode(), (dialog, which) -> onWordWrapSelected(dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    /* ************************************************************
        상단여백 설정
    ************************************************************ */
    public void adjustMarginTop(int value) {
        // Top margin moves by value, and the value the view keeps is saved.
        try {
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
        // Like adjustMarginTop, but with a wait message lasting 2000 ms.
        try {
            AppSettings.showWaitMessage(this, handler, R.string.msg_alarm_working, 2000L);
            getTextView().setMarginWidth(getTextView().getMarginWidth() + value);
            AppSettings.setMarginWidth(getTextView().getMarginWidth());
            AppSettings.saveSettings(this);

            updateSettingsLabels();
            AppSettings.saveSettings(activity);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves by half the visible rows, rounded down, so 25 rows moves 12. The speech position is
     * cleared, so reading resumes from the new view.
     */
    public void scrollHalfPage(boolean forward) {
        try {
            int value = getTextView().getPageLine() / 2;
            if (!forward) value = -value;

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
