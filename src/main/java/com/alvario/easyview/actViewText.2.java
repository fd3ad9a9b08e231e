package com.alvario.easyview;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.TextDecoder;
import com.alvario.easyview.ezview.FindController;
import com.alvario.easyview.ezview.ImageFit;
import com.alvario.easyview.ezview.MenuAction;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.ScreenCorner;
import com.alvario.easyview.ezview.SplitMode;
import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.ezview.TextCleanupMode;
import com.alvario.easyview.ezview.TextParseType;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.ExitAction;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.other.AdHelper;
import com.alvario.ezlib.text.WritingMode;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class actViewText extends AppCompatActivity    {

	private LinearLayout bannerLayout;

	public final int minTextSize;
	public final int closeRequestCode;

	private final AppCompatActivity activity;
	private final TtsController ttsController;
	private final AdController bannerAds;
	private final FindController findController;

	public int currentMode = 0;
	private PowerManager.WakeLock wakeLock = null;
	private CoordinatorLayout coordinatorLayout;

	private boolean active = false;

	private Handler handler = null;
	private TEzViewText textView = null;
	private String backColorName;

	private LinearLayout quickMenuLayout;
	private int savedIndex;

	private String filePath;
	private String currentFileName;

	// 복원할 문자 위치 (0 이상일 때만 사용)
	private int restorePosition;

	private AdHelper adHelper = null;

	/**
	 * Central dispatcher for command codes posted through the handler. A branch that returns true
	 * ends handling here. Every other code falls through to handleMenuAction, and so do any branch
	 * that throws and codes 2100, 2101 and 2410, which act but do not return.
	 */
	private boolean handleMenuCommand(int menuCode) {
		try
		{
			AppSettings.setMessageHandler(handler);

			//---------------------------------------------------------------------------------------------
			if(menuCode == 2020) {
				// Saves the current file's state and clears pending state before reloading;
				// currentMode returns to 0.
				AppSettings.saveFileState(activity, AppSettings.getCurrentFile(), true);
				AppSettings.clearPendingState(activity);
				currentMode = 0;
				getTextView().loadFile(AppSettings.currentFilePath);
				updateListButtons();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2021) {
				try {
					AppSettings.saveFileState(activity, AppSettings.getCurrentFile(), true);
					FileEntry edParam = FileEntry.parse(AppSettings.currentFilePath);
					if(edParam == null) return false;

					java.io.File file = new java.io.File(edParam.getRootPart());
					// A root file that does not exist on local storage is handed to openContent as
					// ContentType.TEXT instead of being opened directly. Only an unparsable path
					// returns false; exceptions are swallowed and the command still counts as
					// handled.
					if(!file.exists() && StoragePaths.isLocal(activity, AppSettings.currentFilePath)) {
						ImageStorage.getSettings().openContent(activity, handler, AppSettings.currentFilePath, ContentType.TEXT, false);
						return true;
					}

					openFile(AppSettings.currentFilePath, ContentType.TEXT);
				}
				catch(Exception e) { }
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2100) {
				AppUtils.showToastRes(activity, R.string.msg_file_open_first);
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2101) {
				AppUtils.showToastRes(activity, R.string.msg_file_open_last);
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2500) {
				toggleOption(true);
				return true;
			}
			else if(menuCode == 2501) {
				toggleOption(false);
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
				FileEntry edParam = FileEntry.parse(AppSettings.currentFilePath);
				if(edParam == null) return false;
				showConfirmDialog(ExitAction.OPEN_NEXT, edParam.getRootPart());
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2026) {
				AppSettings.saveFileState(activity, AppSettings.getCurrentFile(), true);
				AppSettings.clearPendingState(activity);
				currentMode = 0;
				getTextView().openFileAtPage(AppSettings.currentFilePath, -1);
				updateListButtons();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2027) {
				try {
					AppSettings.saveFileState(activity, AppSettings.getCurrentFile(), true);

					FileEntry edParam = FileEntry.parse(AppSettings.currentFilePath);
					if(edParam == null) return false;

					java.io.File file = new java.io.File(edParam.getRootPart());
					// Same fallback as command 2021, but the direct open goes to the start page
					// recorded in the parsed entry.
					if(!file.exists() && StoragePaths.isLocal(activity, AppSettings.currentFilePath)) {
						ImageStorage.getSettings().openContent(activity, handler, AppSettings.currentFilePath, ContentType.TEXT, false);
						return true;
					}

					if(getTextView() != null) getTextView().openFileAtPage(edParam.toString(), edParam.getStartPage());
				}
				catch(Exception e) { }
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode == 2028) {
				openCurrentBook();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2112) {
				AppSettings.openMainMenu(activity);
				return true;
			}
			else if(menuCode ==  2113) {
				AppSettings.openSettingsDialog(this);
				return true;
			}
			else if(menuCode ==  2114) {
				AppSettings.toggleDisplayMode();
				return true;
			}
			else if(menuCode ==  2115) {
				AppSettings.showHelp(this);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2400) { // 저장된 위치로 되돌린 뒤 다시 그리기
				try {
					if(getTextView() != null) {
						// Cleared before recalcLayout so that, without a valid restorePosition,
						// the view is redrawn with no stored offset.
						getTextView().topOffset = -1;
						getTextView().recalcLayout();
						getTextView().clearLines();
						// restorePosition is a character index. It is mapped to its line and that
						// line's offset so the same text stays at the top after relayout. A
						// negative value leaves topOffset at -1.
						if(restorePosition >= 0) {
							int line = getTextView().getLineOfPosition(restorePosition);
							int offset = getTextView().getLineOffset(line);
							getTextView().topLine = line;
							getTextView().topOffset = offset;
						}
						getTextView().refreshScroll();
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
				checkSleepTimer();
				return true;
			}
			else if(menuCode ==  2402) {
				handleBackKey();
				// Recorded after the back-key handling has run.
				AppSettings.recordAction(menuCode);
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
				// When TTS is not active this calls stopTts(false); only an active session is
				// toggled.
				if(!ttsController.isTtsActive()) {
					stopTts(false);
				}
				else {
					toggleTts();
				}
				return true;
			}
			else if(menuCode ==  2409) {
				onViewMenuClick(getTextView());
				return true;
			}
			else if(menuCode ==  2410) {
				btnTextView_Side_AutoScrollClick(getTextView());
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2503 || menuCode ==  2504) {
				exitApp();
				return true;
			}
			else if(menuCode ==  2505) {
				refreshLayout();
				return true;
			}
			else if(menuCode ==  2506) {
				scrollHalfPage(false);
				return true;
			}
			else if(menuCode ==  2507) {
				scrollHalfPage(true);
				return true;
			}
			else if(menuCode ==  2508) {
				applyFontSize();
				return true;
			}
			else if(menuCode ==  2509) {
				applyLineSpace();
				return true;
			}
			else if(menuCode ==  2510) {
				syncQuickBrightControls();
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2522) { // 찾기
				getSearchHelper().refreshList();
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
				int error = ImageStorage.getSettings().getLastError();
				// 0 shows nothing. -7, -6 and -3 each have their own message, and any other
				// nonzero code gets the generic archive error.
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
				ImageStorage.getSettings().openImagePicker(this);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  99991) {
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
				// The stop is posted rather than run here, so it happens on a later handler pass
				// after commands already queued.
				postMessage(99993);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  900096) {
				updateAutoScrollIcon(true);
				return true;
			}
			else if(menuCode ==  900097) {
				updateAutoScrollIcon(false);
				return true;
			}
			//---------------------------------------------------------------------------------------------
			else if(menuCode ==  2600) {
				toggleSpeech();
				return true;
			}
			else if(menuCode ==  2601) {
				// Pause is requested only while speech is in progress; otherwise the command does
				// nothing but still reports handled.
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

	private String getLanguageName(String lang){
		String displayName;
		// A null or empty code, or a locale that throws, falls back to the system-language string.
		// Otherwise the name is shown in the default locale and in its own, e.g. "de" gives
		// "German (Deutsch)" under an English default.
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

	private void pickNextFile() {
		if(!AppSettings.hasStorageAccess()) return;

		FileEntry selected = AppSettings.pickFile(this,true, false);
		// No further file in this direction, so post 2101 to show the last-file toast.
		if (selected == null) {
			postMessage(2101);
			return;
		}

		// The chosen file becomes currentFilePath before posting, because commands 2012 and 2021
		// read it from there when they run.
		AppSettings.currentFilePath = selected.toString();

		ResumePrompt mode = AppSettings.getResumePrompt();
		// With the CONFIRM prompt the file is opened only through the dialog of command 2012;
		// otherwise command 2021 opens it at once.
		if (mode == ResumePrompt.CONFIRM) {
			postMessage(2012);
		} else {
			postMessage(2021);
		}
	}

	private void releaseWakeLock() {
		AppUtils.releaseLock(wakeLock);
		AppUtils.setKeepScreenOn(activity, coordinatorLayout, false);
	}

	private TEzViewText getCurrentTextView() {
		return getTextView();
	}

	private void onRubyTypeSelected(DialogInterface dialog, int which) {
		try
		{
			AppSettings.setRubyType(TextParseType.fromValue(which));
			AppSettings.saveSettings(this);
			AppUtils.setTextFromArray(activity, R.id.txtRubyType, R.array.arrRubyType, AppSettings.getRubyType().getValue());
			// The file is reloaded only when the type actually changed and ruby use is on. The
			// dialog closes even if this step throws.
			if(getTextView().getRubyType() != AppSettings.getRubyType()) {
				getTextView().setRubyType(AppSettings.getRubyType());
				if(AppSettings.isRubyUse()) getTextView().loadFile(getTextView().getFileName());
			}
		}
		catch(Exception e) { }
		dialog.dismiss();
	}

	private void pickPrevFile() {
		if(!AppSettings.hasStorageAccess()) return;

		FileEntry prev = AppSettings.pickFile(this, false, false);
		// No earlier file in this direction, so post 2100 to show the first-file toast.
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

	private void refreshQuickMenu() {
		try {
			// Visibility is read before the refresh so the menu is pushed back only if it was
			// showing.
			boolean visible = AppUtils.isViewVisible(quickMenuLayout);
			if(quickMenuLayout == null) {
				quickMenuLayout = (LinearLayout)findViewById(R.id.layerTextView_QuickMenu);
			}
			updateQuickMenu();
			if(visible) {
				updateListButtons();
				pushView(quickMenuLayout, false);
			}
		}
		catch(Exception e) { }
	}

	/**
	 * Looks the view up once and caches it. Returns null if the lookup fails, and a cached null is
	 * looked up again on the next call.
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

	private void onViewModeSelected(DialogInterface dialog, int which) {
		try {
			AppSettings.setViewType(which);
			AppSettings.saveSettings(this);
			AppSettings.applyViewType(this, getTextView().getViewType());
		}
		catch(Exception e) { }
		dialog.dismiss();
	}

	private LinearLayout getViewMenuLayer() {
		try
		{
			return (LinearLayout)findViewById(R.id.layerViewMenu);
		}
		catch (Exception e) { }
		return null;
	}

	/**
	 * Maps a touch or corner action to work. Several actions are posted as commands so they pass
	 * through handleMenuCommand. Returns true for every action except NONE, including
	 * SHUFFLE_ON_OFF, which does nothing. Returns false when the view is missing or an action
	 * throws.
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

	private void onSplitModeSelected(DialogInterface dialog, int which) {
		getTextView().setSplitMode(SplitMode.fromValue(which));
		AppSettings.setSplitMode(SplitMode.fromValue(which));
		AppSettings.saveSettings(this);
		AppUtils.setTextFromArray(activity, R.id.txtSplitMode, R.array.arrTextSplit, AppSettings.getSplitMode().getValue());
		dialog.dismiss();
	}

	private void postMessage(int what) {
		AppUtils.sendMessage(handler, what);
	}

	private void postMessageWithArg(int what, int arg) {
		AppUtils.sendMessage(handler, what, arg);
	}

	private void startBannerTimer() {
		TimerTask adTask;

		try {
			bannerLayout = (LinearLayout) findViewById(R.id.layoutBannerMain_Option);

			// A TimerTask runs on a timer thread, so the banner setup that touches views is handed
			// to the UI thread.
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

	private void onTextArrangeSelected(DialogInterface dialog, int which) {
		try {
			AppSettings.setTextArrangeType(TextCleanupMode.fromValue(which));
			AppSettings.saveSettings(this);
			AppUtils.setTextFromArray(activity, R.id.txtTextArrange, R.array.arrTextArrange, AppSettings.getTextArrangeType().getValue());
			if(getTextView().getTextArrangeType() != AppSettings.getTextArrangeType()) {
				getTextView().setTextArrangeType(AppSettings.getTextArrangeType());
				// A changed arrangement reloads the file so the text is rebuilt. The dialog is
				// dismissed in finally even if saving fails.
				getTextView().loadFile(getTextView().getFileName());
			}
		}
		catch(Exception e) { }
		finally {
			dialog.dismiss();
		}
	}

	private void applyBackImageFile(String imagePath) {
		// Without the paid version only clearing the image with a null or empty path is allowed;
		// any real path shows a notice and changes nothing.
		if(!AppSettings.isPaidVersion() && imagePath != null && !imagePath.isEmpty()) {
			AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
			return;
		}
		try {
			getTextView().beginUpdate();
			getTextView().setBackImageAlpha(AppSettings.getBackImageAlpha());
			getTextView().setBackImageBW(AppSettings.isBackImageBW());
			getTextView().setBackImageRes(AppSettings.getBackImageRes());
			getTextView().setBackImageFile(imagePath);
			// Settings are read back from the view after the setters, so what is saved is what the
			// view holds.
			AppSettings.setBackImageFile(getTextView().getBackImageFile());
			AppSettings.setBackImageRes(getTextView().getBackImageRes());
			AppSettings.saveSettings(this);
			getTextView().reloadBackImage();
			updateBackImageInfo();
		}
		catch(Exception e) { }
		finally {
			// endUpdate is in finally so a failure between the calls cannot leave beginUpdate
			// unmatched.
			getTextView().endUpdate();
		}
	}

	private void handleBackPress() {
		try {
			// The first call only marks the activity active and runs the first-run steps; every
			// later call asks to confirm exit.
			if (active == true) {
				AppSettings.confirmExit(this);
			} else {
				active = true;
				AppSettings.markFirstRun(this);

				if (AppSettings.isFirstRun() == false) {
					AppSettings.showWelcome(this);
				}
			}
		} catch (Exception e) { }
	}

	private void applyBackgroundMode(int imageRes, boolean dark) {
		// Empty strings reset the colors before the chosen pair is applied. The argument order is
		// font color, then background, as in initTextView.
		applyColors("", "");
		getTextView().setBackImageMode(ImageFit.STRETCH);
		if(dark) {
			applyColors("#FF000000", "#FFFFFFFF");
		} else {
			applyColors("#FFFFFFFF", "#FF000000");
		}
		applyBackImageRes(imageRes);
	}

	private void hideDialogs() {
		try {
			// The full-screen ad is closed and its listener dropped before the dialog layers are
			// hidden.
			bannerAds.closeFullScreen(this);
			bannerAds.setAdListener(null);
			AppUtils.setViewVisibility(findViewById(R.id.layerDialog_FileSelect), false);
			AppUtils.setViewVisibility(findViewById(R.id.layerDialog), false);
		}
		catch(Exception e) { }
	}

	private void onVerticalModeSelected(DialogInterface dialog, int which) {
		try {
			AppSettings.setVerticalMode(WritingMode.fromValue(which));
			AppSettings.saveSettings(this);
			AppUtils.setTextFromArray(activity, R.id.txtVertMode, R.array.arrTextView_VertMode, AppSettings.getVerticalMode().getValue());
			if(getTextView().getVerticalMode() != AppSettings.getVerticalMode()) {
				getTextView().setVerticalMode(AppSettings.getVerticalMode());
			}
		}
		catch(Exception e) { }
		dialog.dismiss();
	}

	private void applyBackImageRes(int imageRes) {
		try {
			getTextView().beginUpdate();
			getTextView().setBackImageAlpha(AppSettings.getBackImageAlpha());
			getTextView().setBackImageBW(AppSettings.isBackImageBW());
			getTextView().setBackImageRes(imageRes);
			// The file name is emptied so the resource image applies, and the saved file setting
			// is cleared with it.
			getTextView().setBackImageFile("");
			AppSettings.setBackImageFile(getTextView().getBackImageFile());
			AppSettings.setBackImageRes(getTextView().getBackImageRes());
			AppSettings.saveSettings(this);
			getTextView().reloadBackImage();
			updateBackImageInfo();
		}
		catch(Exception e) { }
		finally {
			// Runs in finally to match beginUpdate even when a step above throws.
			getTextView().endUpdate();
		}
	}

	private void initTextView() {
		try {
			getSearchHelper().attachView(getTextView());
			getSearchHelper().attachActivity(this);
			getTextView().setRootHandler(handler);
			getTextView().setRootActivity(this);
			getTextView().setTextView((TextView)findViewById(R.id.txtPreview));
			// Set before the view loads any file so decoding uses the configured code page.
			TextDecoder.setDefaultCodePage(AppSettings.getCodePage());
			getTextView().setOnTouchUpdate(() -> updateTouchInfo());
			getTextView().setOnFontLoad(new TEzViewText.OnFontLoadListener() {
				@Override
				public void onLoad(String fontPath) {
					loadFont(fontPath);
				}

				@Override
				public void onReset() {
					updateFont();
				}
			});
			backColorName = AppSettings.getBackColor();
			getTextView().setOnColorChange(color -> onColorChanged(color));
			getTextView().setOnFileOpen(new ReaderView.OnFileOpenListener() {
				@Override
				public void onOpen(String path) {
					AppSettings.setLastFile(activity, path);
					AppSettings.lastOpenedFile = path;
					if(ttsController != null) {
						ttsController.onFileOpened(activity, path);
					}
					updateFileInfo();
				}

				// On close, a TTS stop is queued and search results are cleared.
				@Override
				public void onClose(String path) {
					AppSettings.setLastFile(activity, path);
					postMessage(99993);
					getSearchHelper().clear();
				}
			});
			getTextView().setOnTouchUser(new ReaderView.OnTouchUserListener() {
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
						// The configured action depends on both the current view type and the
						// corner touched.
						MenuAction action = MenuAction.fromValue(AppSettings.getTouchAction(getTextView().getViewType(), corner));
						return handleTouchAction(action);
					}
					catch(Exception e) {
						return false;
					}
				}

				@Override
				public boolean onLongTouch(MotionEvent event, MenuAction action) {
					return false;
				}
			});
			// Options are applied between beginLayout and resumeLayout. resumeLayout is in finally
			// so it runs even when a setter throws, and that exception still reaches the caller.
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
			// Only font type 3 uses the configured font file.
			if(AppSettings.getFontType() == 3) {
				applyFontFile(AppSettings.getFontFile());
			}
			applyColors(AppSettings.getFontColor(), AppSettings.getBackColor());
			getTextView().setFontShadow(AppSettings.getFontShadow());
			getTextView().setScrollSmooth(AppSettings.getScrollSmooth());
			getTextView().setPagePrevLine(AppSettings.getPagePrevLine());
			getTextView().setTrimLeft(AppSettings.getTrimLeft());
			getTextView().setTrimRight(AppSettings.getTrimRight());
			getTextView().setWordWrapType(AppSettings.getWordWrapType());
			getTextView().setIndent(AppSettings.getIndent());
			getTextView().setIndentSize(AppSettings.getIndentSize());
			getTextView().setBidiMode(AppSettings.getBidiMode());
			getTextView().setSplitMode(AppSettings.getSplitMode());
			getTextView().setSplitLine(AppSettings.getSplitLine());
			getTextView().setVerticalMode(AppSettings.getVerticalMode());
			getTextView().setChangeHanja(AppSettings.getChangeHanja());
			getTextView().setChangeJapan(AppSettings.getChangeJapan());
			getTextView().setTextArrangeType(AppSettings.getTextArrangeType());
			getTextView().setRubyType(AppSettings.getRubyType());
			getTextView().setRubyUse(AppSettings.isRubyUse());
			getTextView().setImgUse(AppSettings.getImgUse());
			getTextView().setUnicodeDecimal_Value(AppSettings.getUnicodeDecimalValue());
			getTextView().setAutoScrollType(AppSettings.getAutoScrollType());
			getTextView().setAutoScrollTime(AppSettings.getAutoScrollTime());
			getTextView().setBackImageAlpha(AppSettings.getBackImageAlpha());
			ImageFit savedMode = AppSettings.getBackImageMode();
			// 리소스 배경 이미지는 항상 늘려서 표시
			ImageFit fit = AppSettings.getBackImageRes() > 0 ? ImageFit.STRETCH : savedMode;
			getTextView().setBackImageMode(fit);
			getTextView().setBackImageBW(AppSettings.isBackImageBW());
			getTextView().setBackImageRes(AppSettings.getBackImageRes());
			getTextView().setBackImageFile(AppSettings.getBackImageFile());
			// A failed background image load is ignored so updateFont below still runs.
			try {
				getTextView().reloadBackImage();
				updateBackImageInfo();
			}
			catch(Exception e) { }
			updateFont();
		}
		finally {
			getTextView().resumeLayout();
		}
	}

}
