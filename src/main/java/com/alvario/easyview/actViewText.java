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
import com.alvario.easyview.ezview.ViewType;
import com.alvario.easyview.opener.FileOpener;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.ExitAction;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.other.AdHelper;
import com.alvario.easyview.other.PageTurnController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class actViewText extends AppCompatActivity {
	private static boolean initialized;
	private final AppCompatActivity activity = this;
	public final int defaultMargin = 99991;
	public final int maxPages = 99992;
	public final int minTextSize = 99993;
	public final int maxTextSize = 99994;
	public final int msgReloadPage = 99995;
	public final int closeRequestCode = 99999;
	public final int defaultDelay = 200;
	private final boolean autoSplit = true;
	private final ViewType ezViewInfo = ViewType.TEXT;
	
	private final int initialZoom = 3;
	private final String fontPathPrimary = "fonts/iropkebatangm.otf";
	private final String fontPathSecondary = "fonts/nixgonfonts.otf";
	private final boolean autoSave = true;
	private final List<View> pendingViews = new ArrayList<>();
	private final TtsController ttsController = new TtsController(this);
	private final AdController bannerAds = new AdController(this);
	private final IntentLauncher fileReader = new IntentLauncher(this);
	private final FindController findController = new FindController(this);
	public int currentMode = 0;
	private PowerManager.WakeLock wakeLock = null;
	private CoordinatorLayout coordinatorLayout = null;
	private boolean active = false;
	private Handler handler = null;
	private BroadcastReceiver receiver = null;
	private FileOpener dialogHelper = null;
	private TEzViewText textView = null;
	private String backColorName = "#FF000000";

	private long lastBackPressTime = 0;
	private String lastFileName = "";
	private Typeface currentTypeface = null;
	private ExitAction bookInfo = ExitAction.VIEW_EXIT;
	private int encodeIndex = TextEncoding.ttAuto.getCode();
	private LinearLayout mainLayout = null;
	private LinearLayout viewMenuLayer;
	private int menuIndex = -1;
	private boolean splitLineOn = false;
	private String currentFileName = "";
	private int lastRowIndex = 0;
	private String filePath = "";
	private boolean searchStopped = false;
	private int lastSelectedItem = -1;
	private boolean findBackward = true;
	private Thread searchThread = null;
	private boolean isSearching = false;
	private boolean isTtsRunning = false;
	private PageTurnController pageTurnController = null;
	
	private AdHelper adHelper = null;

	
	private Timer autoSaveTimer = null;
	
	private void refreshTextView() {
		// The message is posted only while TTS is active. The block is cleared before the
		// relayout, and the relayout runs only if one is pending.
		if (ttsController.isTtsActive()) {
			postMessage(99993);
		}
		getTextView().clearBlock();
		if (getTextView().isLayoutPending()) {
			getTextView().relayout();
		}
	}
	
	private void initPageLoader() {
		try {
			if (AppSettings.isPageLoaderEnabled()) {
				// With the loader enabled but no helper, the method returns without calling
				// releaseHostView.
				if (dialogHelper == null) return;
				dialogHelper.setTextView(getTextView());
				dialogHelper.openBrowser(this);
			} else {
				releaseHostView();
			}
		} catch (Exception ignored) { }
	}
	
	private void updateDelayLabel(TextView lblDelay) {
		if (lblDelay == null) return;
		try {
			String strUnlimited = AppUtils.getStringArrayItem(this, R.array.arrTTS_DelayTime, 0);
			int delayTime = AppSettings.getTtsDelayTime();
			// A positive delay of 300 shows "300ms"; zero or a negative value shows the first item
			// of arrTTS_DelayTime.
			lblDelay.setText(delayTime > 0 ? delayTime + "ms" : strUnlimited);
		} catch (Exception ignored) { }
	}
	
	/**
	 * The field is nulled only after release returns, so a throwing release leaves it set. A
	 * second call after a successful release does nothing.
	 */
	private void releaseTtsPlayer() {
		try {
			if (pageTurnController != null) pageTurnController.release(this);
			pageTurnController = null;
		} catch (Exception ignored) { }
	}
	
	/**
	 * Returns true if hideQuickMenu reported true or at least one pending view was closed. When
	 * hideQuickMenu returns true and allViews is false, no pending view is closed on this call.
	 * Any exception ends the work early and returns whatever was reached.
	 */
	private boolean flushPendingViews(boolean allViews) {
		boolean hasAds = false;
		try {
			AppUtils.hideKeyboard(this);
			
			bannerAds.refreshAds(this);
			
			hasAds = AppSettings.hideQuickMenu(this);
			
			// close the topmost pending view, or all of them when requested
			if (!hasAds || allViews) {
				// Views are always taken from index 0. With allViews false the loop stops after
				// one removal.
				while (pendingViews.size() > 0) {
					View targetView = pendingViews.get(0);
					if (getTextView() != null) {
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
			
			// The text view's skip flag is cleared once nothing is pending, whichever view was
			// closed last.
			if (pendingViews.size() == 0) {
				if (getTextView() != null) getTextView().setSkip(false);
			}
			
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
	
	private void toggleSplitLine(CheckedTextView btnSplitLine, View dialogView) {
		try {
			// The saved setting is read back from the text view rather than from the checkbox, so
			// it stores whatever value the view holds after setSplitLine.
			btnSplitLine.setChecked(btnSplitLine.isChecked() ? false : true);
			getTextView().setSplitLine(btnSplitLine.isChecked());
			AppSettings.setSplitLine(getTextView().getSplitLine());
			AppSettings.save(this);
		} catch (Exception ignored) { }
	}
	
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
				String text = String.valueOf(fontSize);
				// Trims a trailing ".0" and adds a plus sign only to positive sizes: 2.0 shows
				// "+2", -1.0 shows "-1", 0.0 shows "0", and -1.5 stays "-1.5".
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
			// Only indexes 0 to 3 select a radio button; any other value leaves the group as it
			// is.
			switch (AppSettings.getFontIndex()) {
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
				lblImgUse.setChecked(AppSettings.isImageUse());
			}
			
			CheckedTextView lblLinkUse = findViewById(R.id.chkLinkUse);
			if (lblLinkUse != null) {
				lblLinkUse.setChecked(AppSettings.isLinkUse());
			}
			
			CheckedTextView lblUniDecimal = findViewById(R.id.chkUnicodeDecimal);
			if (lblUniDecimal != null) {
				lblUniDecimal.setChecked(AppSettings.isUnicodeDecimal());
			}
			
			updatePageInfo(true);
		} catch (Exception ignored) {
		}
	}
	
	private void resetMenuLayout() {
		try {
			updateListButtons();
			initQuickMenu();
			closeTopLayer();
			AppUtils.hideViewGone(mainLayout);
			pushView(mainLayout, false);
		} catch (Exception ignored) { }
	}
	
	private FindController getSearchHelper() {
		return findController;
	}
	
	private void showFindResult() {
		try {
			postMessage(2522);
			if (getSearchHelper().getHitCount() > 0) {
				AppUtils.showToastRes(activity, R.string.msg_find_result_done);
			} else {
				AppUtils.showToastRes(activity, R.string.msg_find_result_no);
			}
		} catch (Exception ignored) { }
		// Runs after the toast even if posting the message or the toast throws.
		stopSearch();
	}
	
	private void postFindResult() {
		try {
			activity.runOnUiThread(this::showFindResult);
		} catch (Exception e) {
			// If posting to the UI thread fails, stopSearch runs here instead, so it is reached on
			// either path.
			stopSearch();
		}
	}
	
	/**
	 * Returns false only when an action throws. Unlisted ids take the default branch, which hides
	 * the quick menu and finishes the viewer.
	 */
	private boolean handleMenuAction(int itemId) {
		try {
			switch (itemId) {
				case 5000:
					break;
				case 5001:
					AppUtils.cancelToast();
					break;
				case 5002:
					AppUtils.showToastRes(this, R.string.msg_wait_connect);
					break;
				case 5003:
					AppUtils.showToastRes(this, R.string.msg_alarm_working);
					break;
				case 5004:
					AppSettings.hideQuickMenu(this);
					AppSettings.finishViewer(this);
					break;
				case 5029:
				case 5042:
				case 5049:
				case 5102:
				case 5103:
				case 5104:
					AppSettings.finishViewer(this);
					AppSettings.hideQuickMenu(this);
					break;
				case 5030:    // 파일목록 삭제
					List<String> fileList = ImageStorage.getSettings().getStringList("file_list");
					int fileCount = ImageStorage.getSettings().getInt("file_count");
					// The list is walked only when the stored count is positive; entries that fail
					// to parse are skipped. The toast still shows if every entry was skipped.
					if (fileCount > 0) {
						for (String entry : fileList) {
							FileEntry fileEntry = FileEntry.parse(entry);
							if (fileEntry == null) continue;
							AppSettings.removeRecentFile(this, entry, false);
							AppSettings.removeFileRecord(this, entry, fileEntry.getPosition(), false);
						}
						AppUtils.showToastRes(this, R.string.msg_file_del);
					}
					break;
				case 5040:
					AppSettings.hideQuickMenu(this);
					// The stored name is recorded before openFile, so it stays set even if
					// openFile returns early on a null or empty path.
					AppSettings.lastOpenedFile = ImageStorage.getSettings().getString("file_name");
					openFile(AppSettings.lastOpenedFile, ContentType.AUTO);
					break;
				case 5041:
					closeTopLayer();
					AppSettings.openPlainTextViewer(this);
					break;
				case 5043:
					AppSettings.openHexViewer(this);
					break;
				case 5101:
					AppSettings.lastOpenedFile = ImageStorage.getSettings().getString("file_name");
					if (AppSettings.getResumeMode() == ResumePrompt.CONFIRM) {
						postMessage(2012);
					} else {
						postMessage(2021);
					}
					break;
				default:
					AppSettings.hideQuickMenu(this);
					AppSettings.finishViewer(this);
					break;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	private void setNaviBarMode(boolean isEnable) {
		try {
			LinearLayout layoutNaviBar = getViewMenuLayer();
			if (layoutNaviBar == null) return;
			// This inner try keeps an unparsable menu bar color from stopping the bar from being
			// shown or hidden.
			try {
				LinearLayout layoutMenuBar = layoutNaviBar.findViewById(R.id.layoutMenuBar_Main);
				if (layoutMenuBar != null) layoutMenuBar.setBackgroundColor(Color.parseColor(AppSettings.getMenuBarColor()));
			} catch (Exception ignored) { }
			if (getTextView() != null) getTextView().setSkip(isEnable);
			if (isEnable) {
				updateFileInfo();
				updateEncodeButton();
				updateListButtons();
				AppUtils.showView(layoutNaviBar);
			} else {
				AppUtils.hideViewGone(layoutNaviBar);
			}
			// The top and bottom spacing is applied whether the bar was shown or hidden.
			AppSettings.applyTopNaviSpace(this, layoutNaviBar.findViewById(R.id.spaceNaviBar_Top), true);
			AppSettings.applyBottomNaviSpace(this, layoutNaviBar.findViewById(R.id.spaceNaviBar_Bottom));
		} catch (Exception ignored) { }
	}
	
	/**
	 * Passes allowNull as true, so callers must handle a null result.
	 */
	private Typeface loadTypeface(String path) {
		return createTypeface(path, true);
	}
	
	/**
	 * A null path throws on isEmpty and lands in the outer catch, so null is returned even when
	 * allowNull is false. The default typeface is used only for an empty path, a missing file or a
	 * font that fails to load.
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
	
	private void onDialogClick(DialogInterface dialog, int which) {
		// which is the selected item's index; the mode is applied before the dialog is dismissed.
		setBidiModeFromIndex(which);
		dialog.dismiss();
	}
	
	private void openFile(String path, ContentType type) {
		try {
			// The auto-save flush and hiding the option layer both run before the path check, so a
			// null or empty path still has these effects.
			AppSettings.flushAutoSave(handler);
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
			ContentType contentType = AppSettings.detectContentType(this, filePath, type);
			if (contentType == ContentType.IMAGE) {
				AppSettings.openImageViewer(this, fileReader, filePath);
			} else if (contentType == ContentType.TEXT) {
				AppSettings.openTextViewer(this, fileReader, handler, filePath);
			} else {
				// Anything not detected as IMAGE or TEXT goes to the selection dialog.
				showDialog(ExitAction.OPEN_TEXT_SELECT, filePath);
			}
		} catch (Exception ex) {
			String msg = ex.getMessage();
			// A toast appears only when the exception carries a non-empty message; otherwise the
			// failure is silent.
			if (msg != null && !msg.isEmpty()) {
				AppUtils.showToast(this, ex.getMessage());
			}
		}
	}
	
	private void startAutoSaveTimer() {
		try {
			// The previous timer is cancelled first, so at most one timer from this method is
			// scheduled at a time. The first run has no delay.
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
}
