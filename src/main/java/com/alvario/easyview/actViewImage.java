/*
 * Runs the image viewer screen. A file is shown either in the single TEzViewImage view or, in
 * WEB_TOON split mode, as a vertical RecyclerView list driven by ImagePagerController;
 * usingFileList decides which of the two getViewer, getCurrentPath, movePage, setPage and the page
 * counters use. Touches, hardware keys, media-session buttons and the PageTurnController listener
 * all end in movePage, handleHit or handleAutoAction, and many actions are posted as integer codes
 * to a main-looper Handler whose callback runs handleAppMessage and then handleLegacyMessage.
 * Settings live in the static AppSettings: handlers write and save a value, push it to the viewer
 * and redraw visible list items, while several changes instead store the file in
 * AppSettings.currentFile, post event 2022 and finish. Overlays sit in a newest-first list, and
 * the first onResume and the first onPause after creation return without doing their work.
 */
package com.alvario.easyview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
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
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;
import app.catalog.DocumentNode;
import app.catalog.FileEntry;
import app.catalog.FileType;
import app.catalog.IntentLauncher;
import app.catalog.ServerProfile;
import app.catalog.ShuffleCache;
import app.catalog.SwipeDetector;
import app.catalog.ThemeColors;
import app.image.QualityLevel;
import app.worker.InteractionLock;
import app.worker.TaskType;

import com.alvario.easyview.cloud.CloudConfig;
import com.alvario.easyview.cloud.OneDriveProvider;
import com.alvario.easyview.dialog.AutoScrollDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.BookmarkDialog;
import com.alvario.easyview.dialog.FileHistoryDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.FileListDialog;
import com.alvario.easyview.dialog.PageMoveDialog;
import com.alvario.easyview.dialog.ZipFolderDialog;
import com.alvario.easyview.ezview.ContentMode;
import com.alvario.easyview.ezview.GestureType;
import com.alvario.easyview.ezview.MenuAction;
import com.alvario.easyview.ezview.PageFitMode;
import com.alvario.easyview.ezview.PageLoader;
import com.alvario.easyview.ezview.ReaderState;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.ScreenCorner;
import com.alvario.easyview.ezview.ScrollMode;
import com.alvario.easyview.ezview.ScrollUnit;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.other.PageTurnListener;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.other.PageTurnController;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AnalyticsHelper;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.AutoAction;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.CornerPosition;
import com.alvario.easyview.settings.ExitAction;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ItemViewHelper;
import com.alvario.easyview.settings.MediaSessionManager;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.TapAction;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.viewer.ImageAdapter;
import com.alvario.easyview.viewer.ImagePagerController;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class actViewImage extends AppCompatActivity {
	/**
	 * Fed with the last down and up points by the RecyclerView touch interceptor; handleSingleTap
	 * reads its distance and ignores a tap that moved SwipeDetector.maxDriftAngle or more.
	 */
	protected final SwipeDetector swipeDetector = new SwipeDetector(this);
	/**
	 * Position of the latest ACTION_DOWN on the list, paired with upPoint to measure how far a
	 * touch travelled.
	 */
	protected final PointF downPoint = new PointF(0.0f, 0.0f);
	/**
	 * Position of the latest ACTION_UP on the list; stays at (-1, -1) until the first touch on the
	 * list ends.
	 */
	protected final PointF upPoint = new PointF(-1.0f, -1.0f);
	private final AppCompatActivity activity = this;
	private final boolean useTouchZones = true;
	/**
	 * Identifies this viewer to MediaSessionManager when its session is started and released.
	 */
	private final ContentMode contentMode = ContentMode.IMAGE;
	private final boolean useSwipe = true;
	/**
	 * Shown overlay views, newest at index 0: showOverlay inserts at the front, hideOverlays
	 * removes from the front, and removeOverlayAt also drops every overlay shown after the one it
	 * is asked for.
	 */
	private final List<View> overlayViews = new ArrayList<>();
	/**
	 * Shared by banner setup, overlay handling and the lifecycle; closeViewOptions detaches the
	 * banner group with attachGroup(null), and showOptionPanel and hideDialogLayers attach
	 * bannerLayout.
	 */
	private final AdController adController = new AdController(activity);
	/**
	 * Starts the option activity with a result callback and is handed to AppSettings.openText;
	 * closed in onDestroy.
	 */
	private final IntentLauncher launcher = new IntentLauncher(activity);
	/**
	 * Collects the page paths of a WEB_TOON file and holds loadedPage, the list position restored
	 * once the list is filled (-1 while unknown).
	 */
	private final PageLoader pageLoader = new PageLoader();
	/**
	 * Acquired once in onCreate and passed to the clock and system-bar updates; releaseScreen
	 * releases it on pause and destroy.
	 */
	private PowerManager.WakeLock wakeLock = null;
	private CoordinatorLayout rootLayout = null;
	private LinearLayout bannerLayout;
	/**
	 * True while the RecyclerView list is the visible display. Every page, path and viewer lookup
	 * branches on it, so it has to change together with the visibility of recyclerView and the
	 * viewer.
	 */
	private boolean usingFileList = false;
	/**
	 * Split page saved by onSaveInstanceState and read back in onCreate; messages 2020 and 2026
	 * pass it to the viewer when loading the current file. -1 means none.
	 */
	private int lastSplitPage = -1;
	/**
	 * Result cache for getViewer; set to null whenever the display switches so the next lookup
	 * finds the view of the new mode.
	 */
	private TEzViewImage cachedViewer = null;
	private ImagePagerController pagerController = null;
	private RecyclerView recyclerView = null;
	/**
	 * Main-looper handler built by ensureHandler; it is registered with AppSettings and handed to
	 * the viewer and storage calls so their messages arrive in handleAppMessage.
	 */
	private Handler handler = null;
	/**
	 * Receiver for clock ticks, battery changes and media buttons; registerTimeReceiver replaces
	 * it and unregisterTimeReceiver drops it.
	 */
	private BroadcastReceiver timeReceiver = null;
	/**
	 * Time of the previous back press for handleBackKey's double-press mode; reset to 0 after a
	 * close so the next press starts a new pair.
	 */
	private long lastBackPressTime = 0L;
	/**
	 * Exit action of the dialog shown last; the dialog's confirm listener reads this field to
	 * choose between opening a path and closing.
	 */
	private ExitAction exitAction = ExitAction.VIEW_EXIT;
	private boolean initialized = false;
	/**
	 * Background color string last pushed to the bars. It is empty until updateBackColor first
	 * runs, so that first call applies the color even without force.
	 */
	private String lastBackColor = "";
	/**
	 * Parsed form of lastBackColor, given to the status bar again whenever the window regains
	 * focus.
	 */
	private int lastBackColorInt = 0;
	/**
	 * Quick menu layer, looked up by setupQuickMenu when still null and again by rebuildQuickMenu.
	 */
	private LinearLayout quickMenu = null;
	/**
	 * Orientation seen by the last configuration change; -1 makes the first change count as new.
	 */
	private int lastOrientation = -1;
	/**
	 * Set by onKeyDown and cleared by onKeyUp, so onKeyUp acts only on keys whose press passed
	 * through this activity.
	 */
	private boolean keyDownHandled = false;
	/**
	 * True until the first orientation change after onCreate; that change keeps
	 * AppSettings.currentFile instead of reading the current path.
	 */
	private boolean firstChange = true;
	/**
	 * First and last visible list positions seen by onScrolled; -1 makes the next scroll count as
	 * a change and send 2500.
	 */
	private int lastScrollFirst = -1;
	private int lastScrollLast = -1;
	private ReaderView.TouchListener touchListener = null;
	/**
	 * Set by each onScrolled and cleared by the next idle state, so the idle that ends a real
	 * scroll is ignored and only an idle with no scroll before it (a drag against the end of the
	 * list) can move to another file.
	 */
	private boolean ignoreScroll = false;
	/**
	 * Running auto-scroll timer; isAutoScrolling is a null check on it.
	 */
	private Timer autoScrollTimer = null;
	/**
	 * Scale last applied to the list by ZoomRunnable; onDoubleTap picks the next zoom step from
	 * it.
	 */
	private float currentZoom = 1.0f;
	/**
	 * Together with pausedOnce, makes the first onResume and the first onPause return early; later
	 * calls do the full work.
	 */
	private boolean resumedOnce = false;
	private boolean pausedOnce = false;
	/**
	 * Created by setupVolumeKeys only while S Pen use is on; released when it is turned off.
	 */
	private PageTurnController volumeKeys = null;
	/**
	 * Kept across setupVolumeKeys calls so the same listener instance is attached again.
	 */
	private PageTurnListener dragListener = null;
	/**
	 * Timer that runs an empty task every 10 seconds from onResume until onPause stops it.
	 */
	private Timer keepAliveTimer = null;
	/**
	 * The display listener this instance put into AppSettings; onDestroy clears the static slot
	 * only while it still holds this one.
	 */
	private Object displayListenerRef = null;

	/**
	 * Hides the keyboard, then closes overlays through hideOverlays; if none was removed and
	 * stopScroll is set, a running auto scroll is stopped instead. Returns true when either
	 * happened, which lets the back key use up a press without closing the viewer.
	 */
	private boolean dismissOverlays(boolean stopScroll) {
		AppUtils.hideKeyboard(this);

		if (hideOverlays(false))
			return true;
		if (stopScroll && isAutoScrolling()) {
			stopAutoScroll();
			return true;
		}
		return false;
	}

	/**
	 * Records AppSettings.lastFilePath as the last file again, turns off dark list icons and
	 * resets touch state; called from updateFabsAndClear during onCreate, with any failure
	 * swallowed.
	 */
	private void saveAndResetViewer() {
		try {
			String file = AppSettings.lastFilePath;
			FileListItemBinder.setDarkIcons(false);
			AppSettings.setLastFile(this, file);

			AppUtils.hideKeyboard(this);
			resetTouchState();
		} catch (Exception e) {
		}
	}

	private boolean hideAllOverlays() {
		return hideOverlays(true);
	}

	/**
	 * Background-color chooser handler; which is the chosen index in arrBackColor. The setting is
	 * saved before the label and viewer change, and updateBackColor is forced so the bars follow
	 * even when the color string matches the cached one.
	 */
	private void onBackColorChosen(DialogInterface dialog, int which) {
		AppSettings.setImageBackColor(which);
		AppSettings.saveSettings(this);
		AppUtils.setViewVisibilityById(this, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getImageBackColor());
		try {
			getViewer().setBackColorMode(AppSettings.getImageBackColor());
			getViewer().refreshBackColor();
		}
		catch (Exception e) { }
		updateBackColor(true);
		dialog.dismiss();
	}

	/**
	 * Switches the page split mode to the value at index. Moving into or out of WEB_TOON, or any
	 * change while the direction is TWO_PAGE with GIF animation on, ends this instance: the
	 * absolute path goes to AppSettings.currentFile, event 2022 is posted and the activity
	 * finishes. Example: AUTO to WEB_TOON takes the first branch; WEB_TOON to AUTO takes the
	 * second, but only while pagerController exists.
	 */
	private void applySplitMode(int index) {
		try {
			// Auto scroll stops first so its timer does not move pages while the mode changes.
			stopAutoScroll();
			PageFitMode oldMode = AppSettings.getImageSplitMode();
			PageFitMode newMode = PageFitMode.fromValue(index);
			AppSettings.setImageSplitMode(newMode);
			AppSettings.saveSettings(this);
			getViewer().setSplitMode(AppSettings.getImageSplitMode());
			AppUtils.setViewVisibilityById(this, R.id.txtSplitMode, R.array.arrImageSplit, newMode.getValue());

			if (AppSettings.isAniGif()) {
				AppUtils.showToastRes(this, R.string.msg_error_split_ani);
			}

			// The cached view is dropped so getViewer looks it up again under the new mode.
			cachedViewer = null;

			if (newMode != PageFitMode.WEB_TOON) {
				usingFileList = false;
			}

			if (oldMode != PageFitMode.WEB_TOON && newMode == PageFitMode.WEB_TOON) {
				AppSettings.currentFile = StoragePaths.toAbsolutePath(this, getCurrentPath());
				AppSettings.postEvent(2022, 0);
				finishViewer();
			} else if (oldMode == PageFitMode.WEB_TOON && newMode != PageFitMode.WEB_TOON) {
				// usingFileList was just cleared for a non-WEB_TOON mode, so getCurrentPath would
				// read the single viewer; the list's path is taken from pagerController directly.
				if (pagerController != null) {
					AppSettings.currentFile = StoragePaths.toAbsolutePath(this, pagerController.getCurrentPath());
					AppSettings.postEvent(2022, 0);
					finishViewer();
				}
			} else if (getViewer().getOption().direction == PageFitMode.TWO_PAGE
					&& AppSettings.isAniGif()) {
				AppSettings.currentFile = StoragePaths.toAbsolutePath(this, getCurrentPath());
				AppSettings.postEvent(2022, 0);
				finishViewer();
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Removes view from the overlay list together with every overlay shown after it, hiding each
	 * and updating ads and buttons after each removal. The scan runs from the oldest entry at the
	 * end toward index 0: with [C, B, A] and view B, A is kept, B is removed, and C follows
	 * because sg is already set. Returns false when view is not in the list.
	 */
	private boolean removeOverlayAt(View view) {
		boolean sg = false;
		try {
			AppUtils.hideKeyboard(this);
			for (int i = overlayViews.size() - 1; i >= 0 ; i--) {
				View v = overlayViews.get(i);
				if (v == view) {
					AppUtils.hideViewGone(v);
					overlayViews.remove(i);
					sg = true;
					adController.refreshAds(this);
					boolean empty = overlayViews.size() == 0;
					updateFabs(empty);
				} else if (sg) {
					// overlays above the removed one are closed as well
					AppUtils.hideViewGone(v);
					overlayViews.remove(i);
					adController.refreshAds(this);
					boolean empty = overlayViews.size() == 0;
					updateFabs(empty);
				}
			}
		}
		catch (Exception e) { }
		return sg;
	}

	/**
	 * Clears the viewer's multi-touch flag and makes sure the message handler exists and is
	 * registered.
	 */
	private void resetTouchState() {
		try {
			if (getViewer() != null) {
				getViewer().multiTouch = false;
			}
			ensureHandler();
		}
		catch (Exception e) { }
	}

	/**
	 * Saves settings only if the option panel was visible, restores dark icons, shows the option
	 * button again and detaches the banner before dismissing overlays.
	 */
	private void closeViewOptions() {
		if (AppUtils.isViewVisible(findViewById(R.id.layerImageViewOption))) {
			AppSettings.saveSettings(this);
		}

		FileListItemBinder.setDarkIcons(true);

		AppUtils.hideKeyboard(this);
		updateFabs(true);
		adController.attachGroup(null);
		dismissOverlays(false);
	}

	/**
	 * Display-change callback installed in onCreate. Zeroing lastDisplaySize makes setupViewer
	 * measure the screen again on its next run, and full-screen mode is reapplied when it is set.
	 */
	private void onDisplayChanged(int arg1, int arg2, int arg3) {
		try {
			if (getViewer() == null) return;

			AppSettings.lastDisplaySize.set(0, 0);

			if (AppSettings.getFullScreen() != 0) {
				AppUtils.setFullscreen(this, true, false, true);
			}
		} catch (Exception e) { }
	}

	/**
	 * Pushes the viewer's background color to the status bar and theme, with a contrasting
	 * foreground computed from it. Without force, nothing happens when the color string equals the
	 * cached one.
	 */
	private void updateBackColor(boolean force) {
		String color = getViewer().getBackColor();
		if (!force && !lastBackColor.isEmpty() && lastBackColor.equals(color))
			return;
		lastBackColor = color;
		lastBackColorInt = Color.parseColor(color);
		String contrast = AppUtils.contrastColor(lastBackColor, true);

		AppSettings.setStatusBarColor(this, lastBackColorInt);
		AppSettings.applyThemeColors(this, contrast, lastBackColor);
	}

	/**
	 * Unregisters the receiver if one is registered, and releases the media session unless the
	 * keep-connected option is on, in which case the session stays alive.
	 */
	private void unregisterTimeReceiver() {
		try {
			if (timeReceiver != null) {
				unregisterReceiver(timeReceiver);
				timeReceiver = null;
			}
			if (!AppSettings.isImageBtKeepConnect()) {
				MediaSessionManager.releaseSession(contentMode);
			}
		} catch (Exception e) {
		}
	}

	private void stopKeepAlive() {
		try {
			if (keepAliveTimer != null) {
				keepAliveTimer.cancel();
				keepAliveTimer = null;
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Stores the view direction, updates its label (index 1 for on, 0 for off in
	 * arrViewDirect_Image) and applies it to the viewer.
	 */
	private void setViewDirect(boolean enabled) {
		try {
			AppSettings.setViewDirect(enabled);
			AppSettings.saveSettings(this);
			AppUtils.setViewVisibilityById(this,
					R.id.txtSplitDirect,
					R.array.arrViewDirect_Image,
					(AppSettings.isViewDirect() ? 1 : 0));
			getViewer().setViewDirect(AppSettings.isViewDirect());
		} catch (Exception e) { }
	}

	/**
	 * Registers one receiver for clock ticks, battery changes and media buttons, then starts the
	 * media session. unregisterTimeReceiver runs first, so repeated onResume calls do not leave a
	 * second receiver registered. Clock and battery are filled in at once instead of waiting for
	 * the first broadcast.
	 */
	private void registerTimeReceiver() {
		try {
			unregisterTimeReceiver();

			timeReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					try {
						String action = intent.getAction();
						if(action == null) return;

						// 시간, 베터리 표시
						if(action.compareTo(Intent.ACTION_TIME_TICK) == 0) {
							// ACTION_TIME_TICK arrives once a minute; the clock is refreshed with
							// the wake lock and root layout, then again through the receiving
							// context.
							AppSettings.updateClock(activity, wakeLock, rootLayout, false);
							AppSettings.updateClock((Activity) context, null, null, false);
						} else if(action.contains(Intent.ACTION_BATTERY_CHANGED)) {
							AppSettings.updateBattery((Activity) context, intent);
						}
					} catch(Exception e) {
					}
				}
			};

			IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);

			// 미디어 버튼 핸들러
			filter.addAction(Intent.ACTION_MEDIA_BUTTON);
			registerReceiver(timeReceiver, filter);

			// 시작 시간, 베터리 정보
			AppSettings.updateClock(this, null, null, false);
			AppSettings.updateBattery(this, null);

			// 미디어 설정
			MediaSessionManager.setEnabled(AppSettings.isImageBtUse());

			// 미디어 세션 시작
			MediaSessionManager.startSession(this, contentMode, null);
			// Media-button mapping: play and pause share the play/pause setting, next and previous
			// use their own, and the volume callbacks return false, leaving those keys unhandled
			// here.
			MediaSessionManager.setCallback(new MediaSessionManager.MediaKeyCallback() {
				@Override
				public boolean onPlay() {
					AutoAction a = AppSettings.getImageBtPlayPause();
					handleAutoAction(a);
					return true;
				}

				@Override
				public boolean onNext() {
					AutoAction a = AppSettings.getImageBtNext();
					handleAutoAction(a);
					return true;
				}

				@Override
				public boolean onPrevious() {
					AutoAction a = AppSettings.getImageBtPrev();
					handleAutoAction(a);
					return true;
				}

				@Override
				public boolean onPause() {
					return onPlay();
				}

				@Override
				public boolean onVolumeUp() { return false; }

				@Override
				public boolean onVolumeDown() { return false; }
			});
		}
		catch (Exception e) { }
	}

	/**
	 * Runs runnable on the decor view's next animation frame; before API 16 it is posted with a 16
	 * ms delay, about one frame at 60 Hz. ZoomRunnable reposts itself through this to animate.
	 */
	@TargetApi(16)
	private void postOnDecor(Runnable runnable) {
		try {
			if (getWindow() == null) return;

			View view = getWindow().getDecorView();
			if (view == null) return;

			if (Build.VERSION.SDK_INT >= 16) {
				view.postOnAnimation(runnable);
			} else {
				view.postDelayed(runnable, 16L);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Quality chooser handler: saves the level and updates its label, then hands the current file
	 * to AppSettings.currentFile, posts event 2022 and finishes instead of applying the change to
	 * the open pages.
	 */
	private void onQualityChosen(DialogInterface dialog, int which) {
		AppSettings.setQuality(QualityLevel.fromValue(which));
		AppSettings.saveSettings(this);
		AppUtils.setViewVisibilityById(this, R.id.txtImageView_Quality, R.array.arrImageQuality, AppSettings.getQuality().getValue());
		try {
			AppSettings.currentFile = StoragePaths.toAbsolutePath(this, getCurrentPath());
			AppSettings.postEvent(2022, 0);
			finishViewer();
		}
		catch (Exception e) { }
		dialog.dismiss();
	}

	/**
	 * Carries out a configured key or media-button action; TTS and any unlisted action do nothing.
	 * Page and file moves call the view returned by getViewer directly.
	 */
	private void handleAutoAction(AutoAction a) {
		if (a == AutoAction.TTS) {
			// TTS is not used in the image viewer
		} else if (a == AutoAction.AUTO_SCROLL) {
			btnImageView_Side_AutoScrollClick(null);
		} else if (a == AutoAction.PAGE_PREV) {
			getViewer().movePage(false);
		} else if (a == AutoAction.PAGE_NEXT) {
			getViewer().movePage(true);
		} else if (a == AutoAction.FILE_PREV) {
			getViewer().openAdjacentFile(false);
		} else if (a == AutoAction.FILE_NEXT) {
			getViewer().openAdjacentFile(true);
		}
	}

	/**
	 * Asks before deleting the container file of the current entry (its root part, not a single
	 * page); on confirm onDeleteConfirmed passes that path to storage. Returns false when the path
	 * cannot be parsed or building the dialog fails.
	 */
	private boolean confirmDeleteCurrent() {
		try {
			FileEntry entry = FileEntry.parse(getCurrentPath());
			if (entry == null) return false;

			String path = entry.getRootPart();
			String deleteMsg = AppUtils.getStringResource(this, R.string.dlg_file_del);
			AlertDialog.Builder dlg = AppUtils.createAlertBuilder(this);
			dlg.setTitle(AppUtils.getStringResource(this, R.string.file_del))
					.setMessage(deleteMsg)
					.setPositiveButton(AppUtils.getStringResource(this, R.string.btn_ok), (di, which) -> onDeleteConfirmed(path, di, which))
					.setNegativeButton(AppUtils.getStringResource(this, R.string.btn_cancel), null);
			if (Build.VERSION.SDK_INT >= 17) {
				dlg.setOnDismissListener(di -> { });
			}
			ThemeUtils.styleDialog(dlg);
		}
		catch (Exception e) { return false; }
		return true;
	}

	/**
	 * Maps a single tap on the list to a page move by screen zone, per the page-move setting. When
	 * isSwapped, each directional mode is first replaced by its reverse. Example, LEFT_RIGHT on a
	 * 1000 px wide list: x = 100 is left (< 400), so the page goes back; swapped, it goes forward.
	 * Middle-band or drifted taps return false so the detector's default runs; NEXT_PAGE moves
	 * forward anywhere, drag modes take the tap with no action, and USER_TOUCH passes the resolved
	 * action to touchListener.
	 */
	private boolean handleSingleTap(MotionEvent e) {
		try {
			if (e.getPointerCount() != 1) return false;
			ScrollMode mode = ScrollMode.fromValue(AppSettings.getImagePageMove());
			if (isSwapped()) {
				if (mode == ScrollMode.TOP_BOTTOM) {
					mode = ScrollMode.TOP_BOTTOM_REVERSE;
				} else if (mode == ScrollMode.TOP_BOTTOM_REVERSE) {
					mode = ScrollMode.TOP_BOTTOM;
				} else if (mode == ScrollMode.LEFT_RIGHT) {
					mode = ScrollMode.LEFT_RIGHT_REVERSE;
				} else if (mode == ScrollMode.LEFT_RIGHT_REVERSE) {
					mode = ScrollMode.LEFT_RIGHT;
				}
			}
			if (mode == ScrollMode.TOP_BOTTOM) {
				if (swipeDetector.getDistance() >= SwipeDetector.maxDriftAngle) return false;
				if (isTopZone(e)) {
					movePage(false);
				} else if (isBottomZone(e)) {
					movePage(true);
				} else {
					return false;
				}
			} else if (mode == ScrollMode.TOP_BOTTOM_REVERSE) {
				if (swipeDetector.getDistance() >= SwipeDetector.maxDriftAngle) return false;
				if (isTopZone(e)) {
					movePage(true);
				} else if (isBottomZone(e)) {
					movePage(false);
				} else {
					return false;
				}
			} else if (mode == ScrollMode.LEFT_RIGHT) {
				if (swipeDetector.getDistance() >= SwipeDetector.maxDriftAngle) return false;
				if (isLeftZone(e)) {
					movePage(false);
				} else if (isRightZone(e)) {
					movePage(true);
				} else {
					return false;
				}
			} else if (mode == ScrollMode.LEFT_RIGHT_REVERSE) {
				if (swipeDetector.getDistance() >= SwipeDetector.maxDriftAngle) return false;
				if (isLeftZone(e)) {
					movePage(true);
				} else if (isRightZone(e)) {
					movePage(false);
				} else {
					return false;
				}
			} else if (mode == ScrollMode.NEXT_PAGE) {
				movePage(true);
			} else if (mode == ScrollMode.DRAG_VERT || mode == ScrollMode.DRAG_HORZ) {
				// no tap action in drag modes
			} else if (mode == ScrollMode.USER_TOUCH) {
				// The hit is resolved against the list's size; when swapped, PAGE_PREV and
				// PAGE_NEXT trade places like the zone modes above.
				MenuAction hit = resolveHit(GestureType.SINGLE_TAP, e);
				if (isSwapped()) {
					if (hit == MenuAction.PAGE_PREV) {
						hit = MenuAction.PAGE_NEXT;
					} else if (hit == MenuAction.PAGE_NEXT) {
						hit = MenuAction.PAGE_PREV;
					}
				}

				if (touchListener != null) {
					return touchListener.onAction(hit);
				}
				return false;
			}
		}
		catch (Exception e1) { }
		return true;
	}

	private void finishViewer() {
		finish();
	}

	/**
	 * Screen-rotation chooser handler; the item index is stored as the setting and applied for the
	 * viewer's content type.
	 */
	private void onRotationChosen(DialogInterface dialog, int which) {
		try {
			AppSettings.setImageScreenRotate(which);
			AppSettings.saveSettings(this);
			AppSettings.applyScreenRotate(this, getViewer().getViewType());
		} catch (Exception e) {
		}
		dialog.dismiss();
	}

	/**
	 * Key-up shortcuts, returning true when a key was used. Nothing runs while a dialog or the
	 * option panel is open. Lock-key states are masked out so Caps Lock alone does not count as a
	 * modifier. Modifier groups are tried as Alt, Shift, Ctrl, and the first one present decides:
	 * Alt+Shift+V goes to the Alt switch, matches no case and returns false.
	 */
	private boolean handleKeyWithMeta(int keyCode, KeyEvent event) {
		if (BaseDialog.hasDialogs() || isOptionPanelShown() || keyCode == 0) return false;
		try {
			int meta = event.getMetaState() & ~(KeyEvent.META_CAPS_LOCK_ON | KeyEvent.META_NUM_LOCK_ON | KeyEvent.META_SCROLL_LOCK_ON);
			if (meta != 0) {
				if ((meta & 0x12) != 0) {                // Alt
					switch (keyCode) {
						case KeyEvent.KEYCODE_B:
							onBookmark_ListClick(null);
							return true;
						case KeyEvent.KEYCODE_E:
							onFolderListClick(null);
							return true;
						case KeyEvent.KEYCODE_T:
							onFileListClick(null);
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
							btnRotate_NoneClick(null);
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN:
							btnRotate_InverseClick(null);
							return true;
						case KeyEvent.KEYCODE_DPAD_LEFT:
							btnRotate_LeftClick(null);
							return true;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							btnRotate_RightClick(null);
							return true;
						default:
							return false;
					}
				}
				if ((meta & 0x41) != 0) {            // Shift
					switch (keyCode) {
						case KeyEvent.KEYCODE_B:
							onBookmark_ListClick(null);
							return true;
						case KeyEvent.KEYCODE_T:
							onFileListClick(null);
							return true;
						case KeyEvent.KEYCODE_V:
							setViewDirect(!AppSettings.isViewDirect());
							return true;
						case KeyEvent.KEYCODE_E:
						case KeyEvent.KEYCODE_F:
							onFolderListClick(null);
							return true;
						case KeyEvent.KEYCODE_DPAD_UP:
							// Shift+Up and Shift+Down jump to the first and last page; an empty
							// file gives a count of 0, so the last index is clamped to 0.
							setPage(0);
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN: {
							int last = getPageCount() - 1;
							setPage(last < 0 ? 0 : last);
							return true;
						}
						case KeyEvent.KEYCODE_DPAD_LEFT:
							btnOptMarginWidthDecClick(null);
							return true;
						case KeyEvent.KEYCODE_DPAD_RIGHT:
							btnOptMarginWidthIncClick(null);
							return true;
						default:
							return false;
					}
				}
				if ((meta & 0x3000) != 0) {          // Ctrl
					switch (keyCode) {
						case KeyEvent.KEYCODE_DPAD_UP:
						case KeyEvent.KEYCODE_PAGE_UP:
							setPage(0);
							return true;
						case KeyEvent.KEYCODE_DPAD_DOWN:
						case KeyEvent.KEYCODE_PAGE_DOWN: {
							int last = getPageCount() - 1;
							setPage(last < 0 ? 0 : last);
							return true;
						}
						default:
							return false;
					}
				}
				return false;
			}

			// Keys without modifiers: Tab leaves the switch and reaches the split-mode cycling
			// after the try block; the other listed keys move pages or open a menu.
			switch (keyCode) {
				case KeyEvent.KEYCODE_TAB:
					break;
				case KeyEvent.KEYCODE_SETTINGS:
					if (InteractionLock.isLocked()) return false;
					if (!AppSettings.isShowMenuOnTap() && !isAutoScrolling()) {
						showOptionPanel();
					} else {
						showQuickMenu();
					}
					return true;
				case KeyEvent.KEYCODE_PAGE_UP:
				case KeyEvent.KEYCODE_DPAD_UP:
				case KeyEvent.KEYCODE_DPAD_LEFT:
					movePage(false);
					return true;
				case KeyEvent.KEYCODE_SPACE:
				case KeyEvent.KEYCODE_ENTER:
				case KeyEvent.KEYCODE_PAGE_DOWN:
				case KeyEvent.KEYCODE_DPAD_DOWN:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					movePage(true);
					return true;
				default:
					return false;
			}
		}
		catch (Exception e) { return false; }

		// Tab - 다음 분할 모드
		try {
			// Cycles to the next split mode, wrapping to 0 past the last entry of arrImageSplit.
			// Example with four entries: value 2 becomes 3; value 3 becomes 4, which is not below
			// 4, so 0.
			int mode = AppSettings.getImageSplitMode().getValue() + 1;
			applySplitMode(mode < AppUtils.getStringArrayList(this, R.array.arrImageSplit).size() ? mode : 0);
		} catch (Exception e) {
		}
		return true;
	}

	private void confirmExit(ExitAction exitAction) {
		showExitDialog(exitAction, "");
	}

	/**
	 * Closes overlays and reports whether any was removed. ret is true for premium users or when
	 * ads are not allowed; without hideAll the newest overlay is removed only when ret is false,
	 * while hideAll empties the whole list in either case. The option button comes back only when
	 * the list ends up empty.
	 */
	private boolean hideOverlays(boolean hideAll) {
		boolean ret;
		try {
			AppUtils.hideKeyboard(this);
			adController.refreshAds(this);
			ret = (AppSettings.isPremium() || !AppSettings.isAdAllowed());
		} catch (Exception e) {
			return false;
		}

		boolean removed = false;
		try {
			// The result reports whether an overlay was removed. Without hideAll, only the
			// newest overlay (index 0) is removed per call.
			if (!ret || hideAll) {
				while (overlayViews.size() > 0) {
					AppUtils.hideViewGone(overlayViews.get(0));
					overlayViews.remove(0);
					removed = true;
					if (!hideAll) break;
				}
			}

			boolean empty = overlayViews.size() == 0;
			updateFabs(empty);
		} catch (Exception e) {
		}
		return removed;
	}

	/**
	 * Runs an S Pen action, only while S Pen use is on. PAGE_MOVE goes forward when right is true,
	 * and TTS and AUTO_SCROLL both go through onAutoScrollClick, which shows the quick menu and
	 * starts auto scroll if it is not running.
	 */
	private void applyTapAction(TapAction a, boolean end, boolean right) {
		try {
			if (!AppSettings.isSPenUse()) return;
			if (a == TapAction.NONE) return;

			if (a == TapAction.PAGE_MOVE) {
				movePage(right);
			} else if (a == TapAction.PAGE_PREV) {
				movePage(false);
			} else if (a == TapAction.PAGE_NEXT) {
				movePage(true);
			} else if (a == TapAction.TTS) {
				onAutoScrollClick(null);
			} else if (a == TapAction.AUTO_SCROLL) {
				onAutoScrollClick(null);
			}
		} catch(Exception e) {
		}
	}

	/**
	 * Direction chooser: index 0 turns view direction off, any higher index turns it on.
	 */
	private void onDirectionChosen(DialogInterface dialog, int which) {
		setViewDirect(which > 0);
		dialog.dismiss();
	}

	/**
	 * Shows a FileInfoDialog whose message depends on exitAction and whose text field starts with
	 * value, after dismissing every open dialog. On confirm, open actions pass the edited text to
	 * openPath and exit actions finish. An action without a message case shows an empty message.
	 */
	private void showExitDialog(ExitAction exitAction, String value) {
		try {
			this.exitAction = exitAction;
			String msg = "";
			if (exitAction == ExitAction.APP_EXIT) {
				msg = getString(R.string.dlg_app_exit);
			} else if (exitAction == ExitAction.VIEW_EXIT) {
				msg = getString(R.string.dlg_view_exit);
			} else if (exitAction == ExitAction.OPEN_LAST) {
				msg = getString(R.string.dlg_open_last);
			} else if (exitAction == ExitAction.OPEN_NEXT) {
				msg = getString(R.string.dlg_open_next);
			} else if (exitAction == ExitAction.OPEN_TEXT_SELECT) {
				msg = getString(R.string.dlg_open_text_select);
			}
			BaseDialog.dismissAll();

			FileInfoDialog.InputDialogListener l = new FileInfoDialog.InputDialogListener() {
				@Override
				public void onConfirm(FileInfoDialog di, String text) {
					if (actViewImage.this.exitAction != ExitAction.APP_EXIT
							&& actViewImage.this.exitAction != ExitAction.VIEW_EXIT) {
						openPath(text);
					} else {
						finishViewer();
					}
				}

				@Override
				public void onCancel(FileInfoDialog di) { }
			};

			new FileInfoDialog(this, "", msg, value, l).show();
		}
		catch (Exception e) { }
	}

	/**
	 * Menu key and option button: during auto scroll the quick menu opens; otherwise message 2409
	 * opens the view menu through the handler.
	 */
	private void handleMenuKey() {
		try {
			if (isAutoScrolling()) {
				showQuickMenu();
			} else {
				sendRoot(2409);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Shows the viewer's display name in the title and in the menu bar, and hides the menu's
	 * file-info line.
	 */
	private void updateFileNameText() {
		try {
			AppSettings.setTitleText(this, getViewer().getDisplayName());
			LinearLayout menu = getMenuLayout();
			if (menu != null) {
				AppUtils.setTextIfChanged(menu.findViewById(R.id.txtFileName), getViewer().getDisplayName());
				AppUtils.hideViewGone(menu.findViewById(R.id.txtFileInfo));
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Opens path after closing every overlay. In list mode it goes straight to openImageFile with
	 * the current split mode. Otherwise the entry's root file must exist locally; if it does not,
	 * a remote path is fetched through storage and a local one gets a not-found toast.
	 */
	private void openPath(String path) {
		hideAllOverlays();
		if (path == null || path.isEmpty()) return;

		if (usingFileList) {
			openImageFile(path, AppSettings.getImageSplitMode(), false);
		} else {
			FileEntry entry = FileEntry.parse(path);
			if (entry == null) return;

			// 파일이 없으면 저장소에서 열기
			if (!new File(entry.getRootPart()).exists()) {
				if (StoragePaths.isRemote(this, path)) {
					ImageStorage.getSettings().openFileWithMode(this, handler, path, ContentType.AUTO, false);
				} else {
					AppUtils.showToastRes(this, R.string.msg_file_not_found);
				}
				return;
			}
			openFile(path, ContentType.AUTO);
		}
	}

	/**
	 * Split-mode chooser handler; choosing the mode already set only closes the dialog.
	 */
	private void onLayoutSplitModeChosen(DialogInterface dialog, int which) {
		if (which != AppSettings.getImageSplitMode().getValue()) {
			applySplitMode(which);
		}

		dialog.dismiss();
	}

	/**
	 * Refreshes everything tied to the current page: clock, last file, background color, history,
	 * file name, page counter, seek bar and effect buttons. The counter is 1-based and the seek
	 * bar 0-based: index 4 of 10 pages shows "5/10" with seek max 9 and progress 4.
	 */
	private void refreshPageInfo(final boolean subInfo) {
		if (getViewer() == null) return;

		try {
			AppSettings.updateClock(activity, wakeLock, rootLayout, true);

			try {
				AppSettings.setLastFile(this, getCurrentPath());
			} catch (Exception e) {
			}

			updateBackColor(false);

			FileEntry entry = FileEntry.parse(getCurrentPath());
			if (entry != null) {
				// 목록 파일 갱신
				if (usingFileList && getViewer() != null) {
					// In list mode the viewer's file name is rewritten with the list position as
					// start page and the page count as offset, and that entry is what goes into
					// the history.
					entry.setStartPage(getCurrentPageIndex());
					entry.setOffset(getPageCount());
					getViewer().setFileName(entry.toString());
				}

				AppSettings.addFileHistory(this, entry.toString());
				updateFileNameText();
			}

			int current = getCurrentPageIndex() + 1;
			int count = getPageCount();
			AppSettings.updatePageText(this, current, count);

			LinearLayout layout = getMenuLayout();
			if (layout != null) {
				SeekBar seekBar = layout.findViewById(R.id.seekPageMove);
				if (seekBar != null) {
					seekBar.setMax(count - 1);
					seekBar.setProgress(current - 1);
				}

				TextView txtPage = findViewById(R.id.txtPageMax);
				if (txtPage != null) {
					String newText = current + "/" + count;
					if (!txtPage.getText().toString().equals(newText)) {
						txtPage.setText(newText);
					}
				}
			}
			// 적용 효과 표시
			setEffectButton(findViewById(R.id.btnOptEffect_Invert), AppSettings.isInvert());
			setEffectButton(findViewById(R.id.btnOptEffect_Gray), AppSettings.isGray());
			setEffectButton(findViewById(R.id.btnOptEffect_Sepia), AppSettings.isSepia());
			setEffectButton(findViewById(R.id.btnOptEffect_Sharp), AppSettings.isSharp());
			setEffectButton(findViewById(R.id.btnOptEffect_Bold), AppSettings.isBold());
			setEffectButton(findViewById(R.id.btnOptEffect_BoldMore), AppSettings.isBoldMore());
			setEffectButton(findViewById(R.id.btnOptEffect_Dark), AppSettings.isDark());
			setEffectButton(findViewById(R.id.btnOptEffect_DarkMore), AppSettings.isDarkMore());
			setEffectButton(findViewById(R.id.btnOptEffect_Gamma), AppSettings.isGamma());
		}
		catch (Exception e) { }
	}

	private void releaseVolumeKeys() {
		try {
			if (volumeKeys != null) {
				volumeKeys.release(this);
			}
			volumeKeys = null;
		} catch (Exception e) {
		}
	}

	/**
	 * Reads brightness use and level (0 to 100) into the quick menu again; run by message 2510.
	 */
	private void refreshQuickBright() {
		try {
			CheckedTextView brightCheck = quickMenu.findViewById(R.id.chkBrightUse_Image_Quick);
			if (brightCheck != null) {
				brightCheck.setChecked(AppSettings.isBrightUse());
			}
			SeekBar brightnessSeek = quickMenu.findViewById(R.id.seekScreenBright_Image_Quick);
			if (brightnessSeek != null) {
				brightnessSeek.setMax(100);
				brightnessSeek.setProgress(AppSettings.getScreenBright(this));
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Looks up the quick menu again, keeping it shown if it was visible. It is taken out of the
	 * overlay list first so showOverlay puts it back at the front. Both orientation branches do
	 * the same; any other orientation keeps the current reference unless it is null.
	 */
	private void rebuildQuickMenu() {
		try {
			final Configuration cfg = getResources().getConfiguration();
			boolean quickShown = AppUtils.isViewVisible(quickMenu);
			if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				removeOverlayAt(quickMenu);
				quickMenu = findViewById(R.id.layerImageView_QuickMenu);
			} else if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
				removeOverlayAt(quickMenu);
				quickMenu = findViewById(R.id.layerImageView_QuickMenu);
			}

			if (quickMenu == null) {
				quickMenu = findViewById(R.id.layerImageView_QuickMenu);
			}
			setupQuickMenu();

			if (quickShown) {
				updateFileListButtons();
				showOverlay(quickMenu, false);
			}
		} catch (Exception e) {
		}
	}

	private boolean onHandlerMessage(Message message) {
		return handleAppMessage(message.what);
	}

	/**
	 * Writes the crop values as percentages and the margins as plain numbers into the option
	 * panel, then updates the rotate buttons and the page info.
	 */
	private void updateOptionTexts() {
		try {
			TextView txt;
			// 잘라내기 좌
			txt = findViewById(R.id.txtCutLeft_Image);
			if (txt != null) {
				txt.setText(String.format(Locale.getDefault(), "%d%%", AppSettings.getCutLeft()));
			}
			// 잘라내기 우
			txt = findViewById(R.id.txtCutRight_Image);
			if (txt != null) {
				txt.setText(String.format(Locale.getDefault(), "%d%%", AppSettings.getCutRight()));
			}

			// 잘라내기 중
			txt = findViewById(R.id.txtCutCenter_Image);
			if (txt != null) {
				txt.setText(String.format(Locale.getDefault(), "%d%%", AppSettings.getCutCenter()));
			}

			// 여백 설정
			txt = findViewById(R.id.txtMarginWidth);
			if (txt != null) {
				txt.setText(String.valueOf(AppSettings.getMarginWidth()));
			}

			txt = findViewById(R.id.txtMarginTop);
			if (txt != null) {
				txt.setText(String.valueOf(AppSettings.getMarginTop()));
			}

			txt = findViewById(R.id.txtMarginBottom);
			if (txt != null) {
				txt.setText(String.valueOf(AppSettings.getMarginBottom()));
			}

			updateRotateButtons();

			// 페이지 번호 갱신
			refreshPageInfo(true);
		} catch (Exception e) {
		}
	}

	/**
	 * Resolves the menu action a gesture means for the viewer's file type; NONE when there is no
	 * viewer.
	 */
	private MenuAction resolveHit(GestureType gesture, MotionEvent event) {
		if (getViewer() == null) return MenuAction.NONE;
		return resolveTouchTarget(getViewer().getViewType(), gesture, event);
	}

	/**
	 * All overlays are closed before the quick menu is shown, so it ends up as the only entry in
	 * the overlay list.
	 */
	private void showQuickMenu() {
		updateFileListButtons();
		setupQuickMenu();
		hideAllOverlays();
		showOverlay(quickMenu, false);
	}

	/**
	 * CheckedTextView does not toggle itself on click, so this and the other checkbox handlers
	 * flip the check, save the new value and apply it.
	 */
	private void onShuffleChecked(CheckedTextView chk, View v) {
		chk.setChecked(!chk.isChecked());
		AppSettings.setShuffle(chk.isChecked());
		AppSettings.saveSettings(this);
		getViewer().setShuffle(AppSettings.isShuffle());
	}

	/**
	 * Shows or hides the menu bar after recoloring its background, and sizes its top and bottom
	 * navigation-bar spacers; the file name is refreshed only when showing.
	 */
	private void updateNavBar(boolean visible) {
		try {
			LinearLayout menu = getMenuLayout();
			if (menu != null) {
				try {
					LinearLayout layout = menu.findViewById(R.id.layoutMenuBar_Main);
					if (layout != null) {
						layout.setBackgroundColor(Color.parseColor(AppSettings.getMenuBarColor()));
					}
				} catch (Exception e) { }

				if (visible) {
					updateFileNameText();
					AppUtils.showView(menu);
				} else {
					AppUtils.hideViewGone(menu);
				}

				Space spaceTop = menu.findViewById(R.id.spaceNaviBar_Top);
				AppSettings.setNaviBarSpace(this, spaceTop, false);

				Space spaceBottom = menu.findViewById(R.id.spaceNaviBar_Bottom);
				AppSettings.setNaviBarSpace(this, spaceBottom, true);

				updateFileListButtons();
			}
		} catch (Exception e) { }
	}

	/**
	 * Returns the view to draw into. In list mode the cache is dropped on every call and the
	 * pager's current image view is returned when the list has items. Otherwise, or when that view
	 * is null, the layout's EzViewImg is looked up once and cached. The result is null if neither
	 * exists.
	 */
	private TEzViewImage getViewer() {
		if (usingFileList) {
			cachedViewer = null;
			try {
				if (pagerController != null && pagerController.getCount() > 0) {
					cachedViewer = pagerController.getImageView();
					if (cachedViewer != null) {
						return cachedViewer;
					}
				}
			}
			catch (Exception e) { }
		}

		if (cachedViewer == null) {
			try {
				cachedViewer = findViewById(R.id.EzViewImg);
			}
			catch (Exception e) {
				cachedViewer = null;
			}
		}

		return cachedViewer;
	}

	/**
	 * Replaces any keep-alive timer with one whose task starts at once and repeats every 10000 ms
	 * until stopKeepAlive cancels it.
	 */
	private void startKeepAlive() {
		try {
			stopKeepAlive();
			keepAliveTimer = new Timer();

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
				}
			};
			keepAliveTimer.schedule(task, 0L, 10000L);
		}
		catch (Exception e) { }
	}

	private LinearLayout getMenuLayout() {
		return findViewById(R.id.layerViewMenu);
	}

	private void onZoomKeepChecked(CheckedTextView chk, View v) {
		chk.setChecked(!chk.isChecked());
		AppSettings.setImageZoomKeep(chk.isChecked());
		AppSettings.saveSettings(this);
	}

	/**
	 * Dispatches handler message codes, registering the handler with AppSettings again on each
	 * message. Cases that return are finished here. Codes that break out of the switch (2410,
	 * 2011, 2031 and unlisted ones), and any case that throws, continue to handleLegacyMessage,
	 * whose default resets the selection and dismisses the AppSettings overlays.
	 */
	private boolean handleAppMessage(int msg) {
		try {
			AppSettings.setMessageHandler(handler);
			switch (msg) {
				// Loads AppSettings.currentFile into the viewer at the entry's start page and the
				// saved split page, after clearing the view state.
				case 2020: {
					AppSettings.resetViewState();
					FileEntry entry = FileEntry.parse(AppSettings.currentFile);
					if (entry == null) return false;
					AppUtils.cancelToast();
					getViewer().loadFileSafe(entry.toString(), entry.getStartPage(), lastSplitPage);
					updateFileListButtons();
					return true;
				}
				// 파일 열기
				case 2021: {
					// A remote file with no local copy is fetched through storage, which is given
					// this handler so its later messages come back here.
					FileEntry entry = FileEntry.parse(AppSettings.currentFile);
					if (entry == null) return false;
					if (!new File(entry.getRootPart()).exists() && StoragePaths.isRemote(this, AppSettings.currentFile)) {
						ImageStorage.getSettings().openFileWithMode(this, handler, AppSettings.currentFile, ContentType.IMAGE, false);
						return true;
					}
					AppUtils.cancelToast();
					openFile(AppSettings.currentFile, ContentType.IMAGE);
					return true;
				}
				case 2100:
					AppUtils.showToastRes(this, R.string.msg_file_open_first);
					return true;
				case 2101:
					AppUtils.showToastRes(this, R.string.msg_file_open_last);
					return true;
				case 2120:
					AppUtils.showToast(this, AppUtils.getStringResource(this, R.string.msg_capture_ok));
					return true;
				case 2121:
					AppUtils.showToast(this, AppUtils.getStringResource(this, R.string.msg_capture_error));
					return true;
				// 2409 and 2410 are posted by handleHit and handleMenuKey, so the menu or auto
				// scroll starts from the handler instead of inside the touch or key callback.
				case 2409:
					onViewMenuClick(getViewer());
					return true;
				case 2410:
					btnImageView_Side_AutoScrollClick(getViewer());
					break;
				case 2700:
					AppSettings.applyContextSettings(this);
					return true;
				case 2701:
					return true;
				case 2010:
					openNextEntry();
					return true;
				case 2011:
					openPrevEntry();
					break;
				// Asks before opening the next file: the dialog text starts with the entry, and
				// confirming opens it through openPath.
				case 2012: {
					FileEntry entry = FileEntry.parse(AppSettings.currentFile);
					if (entry == null) return false;
					showExitDialog(ExitAction.OPEN_NEXT, entry.toString());
					return true;
				}
				case 2024: {
					FileEntry entry = FileEntry.parse(AppSettings.currentFile);
					if (entry == null) return false;
					getViewer().openFileAsTwoPage(entry.toString());
					updateFileListButtons();
					return true;
				}
				case 2025:
					getViewer().loadNextTwoPageBlank();
					updateFileListButtons();
					return true;
				case 2026: {
					AppSettings.resetViewState();
					FileEntry entry = FileEntry.parse(AppSettings.currentFile);
					if (entry == null) return false;
					AppUtils.cancelToast();
					getViewer().reloadFile(entry.toString(), entry.getStartPage(), lastSplitPage);
					updateFileListButtons();
					return true;
				}
				case 2027: {
					FileEntry entry = FileEntry.parse(AppSettings.currentFile);
					if (entry == null) return false;
					if (!new File(entry.getRootPart()).exists() && StoragePaths.isRemote(this, AppSettings.currentFile)) {
						ImageStorage.getSettings().openFileWithMode(this, handler, AppSettings.currentFile, ContentType.IMAGE, false);
						return true;
					}
					AppUtils.cancelToast();
					openFileInApp(entry.toString(), ContentType.IMAGE);
					return true;
				}
				case 2028:
					renderCurrentPage();
					return true;
				case 2029:
					AppUtils.cancelToast();
					openImageFile(AppSettings.currentFile, AppSettings.getImageSplitMode(), true);
					return true;
				case 2030:
					AppUtils.cancelToast();
					openImageFile(AppSettings.currentFile, AppSettings.getImageSplitMode(), false);
					return true;
				// 이미지를 새로 읽고, 페이지를 복원
				case 2031:
					// Sent 200 ms after openZipList fills the list: restores loadedPage and
					// refreshes the counter. It breaks out of the switch, so handleLegacyMessage
					// runs afterwards.
					if (pageLoader.loadedPage >= 0) {
						setPage(pageLoader.loadedPage);
						sendRoot(2500);
					}
					break;
				case 2500:
					refreshPageInfo(false);
					return true;
				case 2510:
					refreshQuickBright();
					return true;
				// A load error is shown only when storage reports a non-zero error code.
				case 5005: {
					int flag = ImageStorage.getSettings().currentErrorCode();
					if (flag != 0) {
						AppSettings.showLoadError(this);
					}
					return true;
				}
				case 30000:
					ImageStorage.getSettings().showDebug(this);
					return true;
				// Sent by startAutoScroll and stopAutoScroll to swap the auto-scroll icons through
				// the handler.
				case 900096:
					updateAutoScrollIcon(true);
					return true;
				case 900097:
					updateAutoScrollIcon(false);
					return true;
				case 2112:
					AppSettings.showProgress(this);
					return true;
				case 2113:
					AppSettings.showProgress(this);
					return true;
				case 2114:
					if (getViewer() != null) {
						getViewer().setLoading(false);
					}
					AppSettings.dismissOverlays(this);
					// A page was loaded: the counter and the seek bar follow it.
					refreshPageInfo(false);
					return true;
				case 2115:
					AppSettings.updateProgress(this);
					return true;
				case 2401:
					AppSettings.updateClock(this, null, null, false);
					return true;
				// APP_EXIT hits arrive here: the back-key policy runs and the command is forwarded
				// to AppSettings.
				case 2402:
					handleBackKey();
					AppSettings.sendCommand(2402);
					return true;
				case 2403:
					confirmDeleteCurrent();
					return true;
				case 2404:
					btnOptionClick(null);
					return true;
				case 2405:
					btnRotate_LeftClick(null);
					return true;
				case 2406:
					btnRotate_RightClick(null);
					return true;
				case 2502:
					updateBackColor(true);
					return true;
				case 2503:
				case 2504:
					finishViewer();
					return true;
				default:
					break;
			}
		}
		catch (Exception e) { }

		return handleLegacyMessage(msg);
	}

	/**
	 * Sets up the banner 100 ms after onCreate on a one-shot Timer; the work is moved to the UI
	 * thread with runOnUiThread because it touches views.
	 */
	private void setupBanner() {
		try {
			bannerLayout = findViewById(R.id.layoutBannerMain_Option);
			TimerTask task = new TimerTask() {
				private void applyBanner() {
					try {
						adController.setAdsDisabled(AppSettings.isAdsDisabled());
						adController.addBannerGroup(bannerLayout);
						adController.initAds(activity);
					} catch (Exception e) { }
				}

				@Override
				public void run() {
					try {
						activity.runOnUiThread(() -> applyBanner());
					} catch (Exception e) { }
				}
			};

			new Timer().schedule(task, 100L);
		}
		catch (Exception e) { }
	}

	private void releaseScreen() {
		AppUtils.releaseWakeLock(wakeLock);
		AppUtils.setKeepScreenOn(activity, rootLayout, false);
	}

	/**
	 * The first call applies the theme palette and starts the license flow when unlicensed; later
	 * calls, from onRestart, only reapply the context settings.
	 */
	private void startOnce() {
		try {
			if (initialized) {
				AppSettings.applyContextSettings(this);
				return;
			}
			initialized = true;
			ThemeUtils.applyPaletteByName(this, ThemeUtils.palette, ThemeUtils.getThemeName(), true);
			if (!AppSettings.isLicensed()) {
				AppSettings.startLicenseFlow(this);
			}
		}
		catch (Exception e) { }
	}

	private void onStretchChecked(CheckedTextView chk, View v) {
		chk.setChecked(!chk.isChecked());
		AppSettings.setStretch(chk.isChecked());
		AppSettings.saveSettings(this);

		if (getViewer() != null) {
			getViewer().setStretch(chk.isChecked());
		}
	}

	/**
	 * Refreshes ads, attaches the banner group and hides both dialog layers.
	 */
	private void hideDialogLayers() {
		try {
			adController.refreshAds(this);
			adController.attachGroup(bannerLayout);
			AppUtils.hideViewGone(findViewById(R.id.layerDialog_FileSelect));
			AppUtils.hideViewGone(findViewById(R.id.layerDialog));
		}
		catch (Exception e) { }
	}

	/**
	 * Wires the viewer to this activity and loads every view setting into it. Listeners are set
	 * first; the setters then run after beginUpdate, and the finally block resets effects and
	 * calls endUpdate even if a setter throws. Afterwards the background color is forced and, if
	 * the cached display height is 10 or less, the screen size is measured from the viewer's
	 * display.
	 */
	private void setupViewer() {
		if (getViewer() != null) {
			try {
				getViewer().setRootHandler(handler);
				getViewer().setRootActivity(this);
				getViewer().setOnTouchUpdate(() -> onTouchUpdate());

				// 색상 변경 통지
				getViewer().setOnColorChange((colorValue) -> applyBackColorValue(colorValue));

				getViewer().setOnFileOpen(new ReaderView.FileOpenListener() {
					@Override
					public void onOpen(String title) {
						AppSettings.setLastFile(activity, title);
						AppSettings.currentFile = title;
						updateFileNameText();
					}

					@Override
					public void onClose(String path) {
						AppSettings.setLastFile(activity, path);
					}
				});

				getViewer().setOnTouchUser(new ReaderView.TouchListener() {
					@Override
					public boolean onAction(MenuAction hit) {
						return handleHit(hit);
					}

					@Override
					public boolean onTouch(MotionEvent e, MenuAction hit) {
						if (e.getPointerCount() != 1) return false;
						return handleHit(hit);
					}

					@Override
					public boolean onCorner(ScreenCorner corner) {
						try {
							if (corner == ScreenCorner.NONE) return false;
							// A corner maps to a MenuAction through the per-type corner setting.
							// NONE is not handled.
							MenuAction hit = MenuAction.fromValue(AppSettings.getTouchAction(getViewer().getViewType(), corner));
							return handleHit(hit);
						} catch (Exception e) { return false; }
					}

					@Override
					public boolean onLongTouch(MotionEvent e, MenuAction hit) {
						return false;
					}
				});

				getViewer().multiTouch = false;

				getViewer().beginUpdate();

				getViewer().setRootHandler(handler);
				getViewer().setBackColor("");
				getViewer().setBackColorMode(AppSettings.getImageBackColor());

				getViewer().setAniGif(AppSettings.isAniGif());
				getViewer().setViewRotateAngle(AppSettings.getRotateAngle());

				// 여백 설정
				getViewer().setMarginWidth(AppSettings.getMarginWidth());
				getViewer().setMarginTopBottom(AppSettings.getMarginTop(),
						AppSettings.getMarginBottom());

				// 효과 설정
				getViewer().setViewEffect_Invert(AppSettings.isInvert());
				getViewer().setViewEffect_Gray(AppSettings.isGray());
				getViewer().setViewEffect_Sepia(AppSettings.isSepia());

				getViewer().setViewEffect_Sharp(AppSettings.isSharp());
				getViewer().setViewEffect_Bold(AppSettings.isBold());
				getViewer().setViewEffect_BoldMore(AppSettings.isBoldMore());

				getViewer().setViewEffect_Dark(AppSettings.isDark());
				getViewer().setViewEffect_DarkMore(AppSettings.isDarkMore());

				getViewer().setViewEffect_Gamma(AppSettings.isGamma());

				// 잘라내기
				getViewer().setCutLeft(AppSettings.getCutLeft());
				getViewer().setCutRight(AppSettings.getCutRight());
				getViewer().setCutCenter(AppSettings.getCutCenter());

				getViewer().setCutSpaceEnabled(AppSettings.isCutSpace());

				getViewer().setViewDirect(AppSettings.isViewDirect());
				getViewer().setTwoPageMode(AppSettings.isTwoPageMode());

				getViewer().setSplitMode(AppSettings.getImageSplitMode());

				// 자동 스크롤
				getViewer().setAutoScrollType(AppSettings.getAutoScrollType());
				getViewer().setAutoScrollTime(AppSettings.getAutoScrollTime());
			} finally {
				getViewer().resetViewEffects();
				getViewer().endUpdate();
			}
		}

		updateBackColor(true);
		// A height of 10 or less means the size is not known yet. After measuring, the menu bar's
		// height is subtracted when navigation-bar support is on. Example: 1080x2340 with a 132 px
		// bar leaves 1080x2208.
		if (AppSettings.lastDisplaySize.y <= 10) {
			Point screenSize = AppSettings.lastDisplaySize;
			if (screenSize.y <= 10 && Build.VERSION.SDK_INT >= 17) {
				try {
					if (getViewer().getDisplay() != null) {
						Point n = new Point();
						getViewer().getDisplay().getSize(n);
						screenSize.x = n.x;
						screenSize.y = n.y;
					}
				}
				catch (NoSuchMethodError | Exception e) { }
			}

			if (AppSettings.isNavBarSupport()) {
				LinearLayout navBar = findViewById(R.id.layoutMenuBar_Main);
				if (navBar != null) {
					AppSettings.lastDisplaySize.y -= navBar.getHeight();
				}
			}
		}
	}

	/**
	 * Turning animation on starts it, shows a warning toast and keeps the file open; turning it
	 * off stops the animation, hands the file to AppSettings.currentFile, posts event 2022 and
	 * finishes.
	 */
	private void onAniChecked(CheckedTextView chk, View v) {
		try {
			chk.setChecked(!chk.isChecked());
			AppSettings.setAniGif(chk.isChecked());
			AppSettings.saveSettings(this);

			if (!AppSettings.isAniGif()) {
				getViewer().stopAnimation();
			} else {
				getViewer().startAnimation();
			}
			getViewer().resetViewEffects();
			getViewer().setAniGif(AppSettings.isAniGif());

			getViewer().onScrollStop();
			if (!AppSettings.isAniGif()) {
				AppSettings.currentFile = StoragePaths.toAbsolutePath(this, getCurrentPath());
				AppSettings.postEvent(2022, 0);
				finishViewer();
			} else {
				AppUtils.showToastRes(this, R.string.msg_error_split_ani);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * onCreate-time setup of the option panel: records the last file, binds the split, side, panel
	 * and checkbox controls, shows the option button and fills the option texts.
	 */
	private void updateFabsAndClear() {
		AppUtils.cancelToast();

		saveAndResetViewer();
		setupSplitControls();
		setupOptionPanelLayout();
		setupSideLayout();
		setupCheckboxes();
		updateFabs(true);
		updateOptionTexts();
	}

	/**
	 * Binds the quick menu's brightness controls, looking the menu up first when it is still null.
	 * The seek bar writes only user changes, so setProgress calls here and in refreshQuickBright
	 * save nothing.
	 */
	private void setupQuickMenu() {
		if (quickMenu == null) {
			rebuildQuickMenu();
		}

		FileListItemBinder.setDarkIcons(false);

		if (quickMenu == null) return;

		try {
			// 밝기 조정
			CheckedTextView brightCheck = quickMenu.findViewById(R.id.chkBrightUse_Image_Quick);
			if (brightCheck != null) {
				brightCheck.setChecked(AppSettings.isBrightUse());
				brightCheck.setOnClickListener(v -> onBrightChecked(brightCheck, v));
			}

			// 밝기 조절
			SeekBar brightnessSeek = quickMenu.findViewById(R.id.seekScreenBright_Image_Quick);
			if (brightnessSeek != null) {
				brightnessSeek.setMax(100);
				brightnessSeek.setProgress(AppSettings.getScreenBright(this));
				brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							AppSettings.setScreenBright(seekBar.getContext(), progress);
							AppSettings.saveSettings(activity);
							AppSettings.applyScreenBright(actViewImage.this);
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
			Space spaceBottom = quickMenu.findViewById(R.id.spaceNaviBar);
			AppSettings.setNaviBarSpace(this, spaceBottom, true);
		}
		catch (Exception e) { }
	}

	/**
	 * The file is reopened only when setCutSpaceEnabled returns true for the new value.
	 */
	private void onCutSpaceChecked(CheckedTextView chk, View v) {
		chk.setChecked(!chk.isChecked());

		try {
			AppSettings.setCutSpace(chk.isChecked());
			AppSettings.saveSettings(this);

			if (getViewer() != null && getViewer().setCutSpaceEnabled(AppSettings.isCutSpace())) {
				AppSettings.currentFile = StoragePaths.toAbsolutePath(this, getCurrentPath());
				AppSettings.postEvent(2022, 0);
				finishViewer();
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Builds the RecyclerView display used in WEB_TOON mode: the adapter, a vertical pager
	 * controller, a touch listener mapping list gestures to menu actions, an interceptor that
	 * feeds a GestureDetector, and a scroll listener that reports visible-range changes and
	 * changes file at the ends. touchListener is set only here, so USER_TOUCH taps and long
	 * presses rely on this having run.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void setupPagerList() {
		try {
			pagerController = null;
			recyclerView = findViewById(R.id.rvImage);
			if (recyclerView == null) return;

			ImageAdapter adapter = new ImageAdapter(this);
			adapter.recyclerView = recyclerView;

			pagerController = new ImagePagerController(this, recyclerView, adapter);
			pagerController.setOrientation(RecyclerView.VERTICAL);

			recyclerView.setLongClickable(true);
			recyclerView.setClickable(true);

			touchListener = new ReaderView.TouchListener() {
				@Override
				public boolean onAction(MenuAction hit) {
					try {
						if (recyclerView != null && recyclerView.isEnabled()) {
							return handleHit(hit);
						}
					}
					catch (Exception e) { }
					return false;
				}

				@Override
				public boolean onTouch(MotionEvent e, MenuAction hit) {
					if (recyclerView == null || !recyclerView.isEnabled()) { return false; }
					if (e.getPointerCount() != 1) return false;

					return handleHit(hit);
				}

				@Override
				public boolean onLongTouch(MotionEvent e, MenuAction hit) {
					return false;
				}

				@Override
				public boolean onCorner(ScreenCorner corner) {
					try {
						if (recyclerView != null && recyclerView.isEnabled()) {
							if (corner == ScreenCorner.NONE) return false;
							MenuAction hit = MenuAction.fromValue(AppSettings.getTouchAction(getViewer().getViewType(), corner));
							return handleHit(hit);
						}
					}
					catch (Exception e) { }
					return false;
				}
			};

			// 탭, 드래그 터치 처리
			final GestureDetector detector = new GestureDetector(this, new TapGestureListener());
			// The interceptor records down and up points for swipeDetector and passes each event
			// to the detector. When the detector consumes one, returning true makes the
			// RecyclerView send the rest of that gesture to this listener, whose onTouchEvent does
			// nothing.
			recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
				@Override
				public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
					AppSettings.updateClock(activity, wakeLock, rootLayout, true);

					if (recyclerView != null && recyclerView.isEnabled()) {
						try {
							switch (e.getAction()) {
								case MotionEvent.ACTION_DOWN:
									downPoint.set(e.getX(), e.getY());
									break;
								case MotionEvent.ACTION_UP:
									upPoint.set(e.getX(), e.getY());
									swipeDetector.setFromPoints(upPoint, downPoint);
									break;
							}
						}
						catch (Exception ex) { }

						try {
							if (detector.onTouchEvent(e)) {
								return true;
							}
						}
						catch (Exception ex) { }
					}
					return false;
				}

				@Override
				public void onTouchEvent(RecyclerView rv, MotionEvent e) {
				}

				@Override
				public void onRequestDisallowInterceptTouchEvent(boolean disallow) {
				}
			});

			recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					if (recyclerView == null || !recyclerView.isEnabled()) { return; }
					super.onScrollStateChanged(recyclerView, newState);
					if (newState == RecyclerView.SCROLL_STATE_IDLE) {
						if (ignoreScroll) {
							ignoreScroll = false;
							return;
						}

						// Only the first and last positions change file. Example with 5 items:
						// index 2 returns, index 4 moves forward, index 0 moves back; with a
						// single item, index 0 equals count - 1 and moves forward.
						int current = pagerController.getCurrentIndex();
						if (current > 0 && current < pagerController.getCount() - 1) return;

						// 목록 끝에서 다음/이전 파일로 이동
						boolean next = current == pagerController.getCount() - 1;
						moveFileSafe(next);
					}
				}

				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					if (recyclerView == null || !recyclerView.isEnabled()) { return; }
					// Marks this scroll so the idle state that ends it does not change file.
					ignoreScroll = true;

					super.onScrolled(recyclerView, dx, dy);
					int firstVisible = 0, lastVisible = 0;
					try {
						firstVisible = pagerController.getFirstVisible();
						lastVisible = pagerController.getLastVisible();
					}
					catch (Exception e) { }

					// Message 2500 refreshes the page info only when the visible range changes,
					// not for every scroll event.
					if (lastScrollFirst != firstVisible || lastScrollLast != lastVisible) {
						lastScrollFirst = firstVisible;
						lastScrollLast = lastVisible;
						sendRoot(2500);
					}
				}
			});
		}
		catch (Exception e) { }
	}

	/**
	 * Attaches the page-turn listener while S Pen use is on and releases the controller otherwise.
	 * The swipe callbacks run the air-vertical and air-horizontal actions, a positive intensity
	 * meaning forward for PAGE_MOVE; a tap runs the button action.
	 */
	private void setupVolumeKeys() {
		try {
			if(!AppSettings.isSPenUse()) {
				releaseVolumeKeys();
				return;
			}
			if (volumeKeys == null) volumeKeys = new PageTurnController();
			if (dragListener == null) {
				dragListener = new PageTurnListener() {
					@Override
					public void onSwipePrev(boolean volume, float intensity) {
						applyTapAction(AppSettings.getSPenAirVert(), volume, (intensity > 0));
					}

					@Override
					public void onSwipeNext(boolean volume, float intensity) {
						applyTapAction(AppSettings.getSPenAirHorz(), volume, (intensity > 0));
					}

					@Override
					public void onTap() {
						applyTapAction(AppSettings.getSPenButton(), true, true);
					}
				};
			}
			volumeKeys.attachListener(this, dragListener);
		}
		catch (Exception e) {
		}
	}

	/**
	 * Any change to page skipping hands the file to AppSettings.currentFile, posts event 2022 and
	 * finishes.
	 */
	private void onPageSkipChecked(CheckedTextView chk, View v) {
		try {
			chk.setChecked(!chk.isChecked());
			AppSettings.setPageSkip(chk.isChecked());
			AppSettings.saveSettings(this);

			AppSettings.currentFile = StoragePaths.toAbsolutePath(this, getCurrentPath());
			AppSettings.postEvent(2022, 0);
			finishViewer();
		}
		catch (Exception e) { }
	}

	/**
	 * Applies window-level state: the insets listener on API 28 and later, system bars, the option
	 * buttons and the theme colors of the dialog layer. All four corner buttons share one click
	 * handler; updateFabs shows only the configured one.
	 */
	private void setupTopControls() {
		try {
			View decor = getWindow().getDecorView();
			if (Build.VERSION.SDK_INT >= 28) {
				decor.setOnApplyWindowInsetsListener(new ViewImageInsetsListener(this));
			}

			AppSettings.updateSystemBars(this, wakeLock, rootLayout, FileType.IMAGE);
			AppUtils.cancelToast();

			try {
				if (getViewer() != null) {
					getViewer().getTextInfo();
				}
			} catch (Exception e) { }

			try {
				FloatingActionButton fabi = findViewById(R.id.fabImageViewOption_TopR);
				FloatingActionButton fabi1 = findViewById(R.id.fabImageViewOption_BottomL);
				FloatingActionButton fabi2 = findViewById(R.id.fabImageViewOption_BottomR);
				FloatingActionButton fabi3 = findViewById(R.id.fabImageViewOption_TopL);
				View.OnClickListener click = dv -> onMenuFabClick(dv);
				fabi.setOnClickListener(click);
				fabi1.setOnClickListener(click);
				fabi2.setOnClickListener(click);
				fabi3.setOnClickListener(click);

				updateFabs(true);
			}
			catch (Exception e) { }

			AppSettings.applyContextSettings(this);

			final ThemeColors pal = ThemeUtils.palette;
			String color = AppUtils.getStringResource(this, pal.windowBackgroundRes);
			// Only non-empty color strings from the palette resources are parsed and applied.
			if (color != null && !color.isEmpty()) {
				ThemeUtils.applyBackgroundColorToIds(this, false, Color.parseColor(color), R.id.layerDialog_Main);
			}
			color = AppUtils.getStringResource(this, pal.dialogTitleRes);
			if (color != null && !color.isEmpty()) {
				ThemeUtils.applyBackgroundColorToIds(this, false, Color.parseColor(color), R.id.txtDialogAppName);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Sets up the menu bar for images: TTS and text search are hidden, the shortcut button shows
	 * only on API 26 and later, where pinned shortcuts exist, and the file and folder list buttons
	 * start disabled until updateFileListButtons finds lists with more than one entry. The four
	 * option sections are expanded and the menu bar starts hidden.
	 */
	private void bindMenuButtons() {
		try {
			LinearLayout viewMenu = getMenuLayout();
			if (viewMenu != null) {
				AppUtils.hideViewGone(viewMenu.findViewById(R.id.btnTTS));
				AppUtils.hideViewGone(viewMenu.findViewById(R.id.btnTTS_Stop));

				if (Build.VERSION.SDK_INT >= 26) {
					AppUtils.showView(viewMenu.findViewById(R.id.btnShortcut));
				} else {
					AppUtils.hideViewGone(viewMenu.findViewById(R.id.btnShortcut));
				}

				AppUtils.showView(viewMenu.findViewById(R.id.btnFileSave));
				AppUtils.hideViewGone(viewMenu.findViewById(R.id.btnFind_Text));
				AppUtils.setViewEnabled(viewMenu.findViewById(R.id.btnFileList), false);
				AppUtils.setViewEnabled(viewMenu.findViewById(R.id.btnFolderList), false);

				ImageButton iconView = viewMenu.findViewById(R.id.btnAutoScroll);
				if (iconView != null) {
					iconView.setOnClickListener(v -> onAutoScrollClick(v));
				}

				ImageButton imageBtn = viewMenu.findViewById(R.id.btnShortcut);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> btnShortCutClick(v));
				}

				imageBtn = viewMenu.findViewById(R.id.btnFileSave);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> btnCaptureClick(v));
				}

				imageBtn = viewMenu.findViewById(R.id.btnFileList);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> onFileListClick(v));
				}

				imageBtn = viewMenu.findViewById(R.id.btnFolderList);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> onFolderListClick(v));
				}

				imageBtn = viewMenu.findViewById(R.id.btnBookmark);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> onBookmark_ListClick(v));
				}

				imageBtn = viewMenu.findViewById(R.id.btnBookmark_Add);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> onBookmark_AddClick(v));
				}

				imageBtn = viewMenu.findViewById(R.id.btnScreenRotate);
				if (imageBtn != null) {
					imageBtn.setOnClickListener(v -> onScreenRotateClick(v));
				}

				ItemViewHelper.bindClickListeners(findViewById(R.id.layerImageViewOption_Split));
				ItemViewHelper.bindClickListeners(findViewById(R.id.layerImageViewOption_Margin));
				ItemViewHelper.bindClickListeners(findViewById(R.id.layerImageViewOption_Effect));
				ItemViewHelper.bindClickListeners(findViewById(R.id.layerImageViewOption_Etc));

				ItemViewHelper.setItemExpanded(findViewById(R.id.layerImageViewOption_Split), true);
				ItemViewHelper.setItemExpanded(findViewById(R.id.layerImageViewOption_Margin), true);
				ItemViewHelper.setItemExpanded(findViewById(R.id.layerImageViewOption_Effect), true);
				ItemViewHelper.setItemExpanded(findViewById(R.id.layerImageViewOption_Etc), true);

				updateNavBar(false);

				TextView btnOption = findViewById(R.id.btnOptionApp);
				if (btnOption != null) {
					btnOption.setOnClickListener(v -> btnOptionClick(v));
				}

				ImageButton btnOptions = viewMenu.findViewById(R.id.btnOptionMore);
				if (btnOptions != null) {
					btnOptions.setOnClickListener(v -> onOptionMoreClick(v));
				}

				SeekBar seekPage = viewMenu.findViewById(R.id.seekPageMove);
				if (seekPage != null) {
					seekPage.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only user drags move the page, so the setProgress in refreshPageInfo
							// does not cause a jump.
							if (fromUser) setPage(progress);
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
				}

				TextView pageViewer = viewMenu.findViewById(R.id.txtPageMax);
				if (pageViewer != null) {
					pageViewer.setOnClickListener(v -> onPageMaxClick(v));
				}

				ImageButton prevButton = viewMenu.findViewById(R.id.btnPagePrev);
				if (prevButton != null) {
					prevButton.setOnClickListener(v -> onPagePrevClick(v));
				}

				ImageButton nextButton = viewMenu.findViewById(R.id.btnPageNext);
				if (nextButton != null) {
					nextButton.setOnClickListener(v -> onPageNextClick(v));
				}
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Second stage of message dispatch, for storage-side codes. 5019 returns at once; any code not
	 * listed resets the selection, dismisses overlays and returns true.
	 */
	private boolean handleLegacyMessage(int msg) {
		if (msg == 5019) return true;
		try {
			switch (msg) {
				case 5049:
					if (ImageStorage.getSettings().getBoolean("two_page")) {
						sendRoot(2025);
					}
					return true;
				case 5030: {
					// After storage deletes files, each parsable path is removed from history and
					// bookmarks, and RESULT_CANCELED becomes this activity's result.
					List<String> list = ImageStorage.getSettings().getStringList("file_list");
					if (ImageStorage.getSettings().getInt("file_count") > 0) {
						for (String path : list) {
							FileEntry entry = FileEntry.parse(path);
							if (entry == null) continue;
							AppSettings.deleteHistory(this, path, false);
							AppSettings.removeFileBookmarks(this, path, false);
						}
						AppUtils.showToastRes(this, R.string.msg_file_del);
						setResult(RESULT_CANCELED);
					}
					return true;
				}
				case 5000:
					return true;
				case 5001:
					AppUtils.cancelToast();
					return true;
				case 5002:
					AppUtils.showToastRes(this, R.string.msg_wait_connect);
					return true;
				case 5003:
					AppUtils.showToastRes(this, R.string.msg_alarm_working);
					return true;
				// A file is ready: two-page files go through message 2024, others through
				// openImageFile with the current split mode.
				case 5040:
					AppSettings.dismissOverlays(this);
					AppSettings.currentFile = ImageStorage.getSettings().getString("file_name");
					if (ImageStorage.getSettings().getBoolean("two_page")) {
						sendRoot(2024);
					} else {
						openImageFile(AppSettings.currentFile, AppSettings.getImageSplitMode(), false);
					}
					return true;
				case 5041:
					AppSettings.showProgress(this);
					return true;
				case 5043:
					AppSettings.updateProgress(this);
					return true;
				// The resume-prompt setting chooses between asking (2012) and opening at once
				// (2021).
				case 5101:
					AppSettings.currentFile = ImageStorage.getSettings().getString("file_name");
					if (AppSettings.getResumePrompt() == ResumePrompt.CONFIRM) {
						sendRoot(2012);
					} else {
						sendRoot(2021);
					}
					return true;
				default:
					AppSettings.resetSelection(this);
					AppSettings.dismissOverlays(this);
					return true;
			}
		}
		catch (Exception e) {
			return false;
		}
	}

	private boolean isOptionPanelShown() {
		return AppUtils.isViewVisible(findViewById(R.id.layerImageViewOption));
	}

	/**
	 * Opens path with its content type resolved from contentType, after registering the handler
	 * and closing overlays; null or empty paths stop there. Image content opens in the image
	 * viewer, text through launcher, and anything else asks via the OPEN_TEXT_SELECT dialog. A
	 * failure's message, if any, is shown as a toast.
	 */
	private void openFile(String path, ContentType contentType) {
		try {
			AppSettings.setMessageHandler(handler);
			getViewer().setRootHandler(handler);
		}
		catch (Exception e) { }
		dismissOverlays(false);

		if (path == null) return;
		if (path.isEmpty()) return;

		String full = StoragePaths.toAbsolutePath(this, path);
		try {
			ContentType detected = AppSettings.resolveContentType(this, full, contentType);
			if (detected == ContentType.IMAGE) {
				AppSettings.openImageViewer(this, handler, full);
			} else if (detected == ContentType.TEXT) {
				AppSettings.openText(this, launcher, full);
			} else {
				showExitDialog(ExitAction.OPEN_TEXT_SELECT, full);
			}
		} catch(Exception e) {
			String message = e.getMessage();
			if (message != null && !message.isEmpty()) {
				AppUtils.showToast(this, message);
			}
		}
	}

	/**
	 * Direction swap applies only when both the swap option and view direction are on.
	 */
	private boolean isSwapped() {
		return AppSettings.isSwapEnabled() && AppSettings.isViewDirect();
	}

	/**
	 * Finds the next file in order or shuffled; with none, message 2101 shows the last-file toast.
	 * Otherwise the entry becomes AppSettings.currentFile and opens at once (2021) or after a
	 * prompt (2012).
	 */
	private void openNextEntry() {
		FileEntry entry = AppSettings.findAdjacentFile(this, true, AppSettings.isShuffle());
		if (entry == null) {
			sendRoot(2101);
			return;
		}
		AppSettings.currentFile = entry.toString();
		if (AppSettings.getResumePrompt() == ResumePrompt.CONFIRM) {
			sendRoot(2012);
		} else {
			sendRoot(2021);
		}
	}

	/**
	 * Runs when the option activity returns. Result code 1011 reapplies the back-color mode and
	 * becomes this activity's result too. Bars, clock and buttons are refreshed and 2502 reapplies
	 * the background color; AUTO_TWO_PAGE then posts event 2022 for the current path, other modes
	 * re-run setupVolumeKeys.
	 */
	private void onOptionResult(ActivityResult result) {
		try {
			if (result.getResultCode() == 1011) {
				getViewer().setBackColorMode(AppSettings.getImageBackColor());
				setResult(1011);
			}

			AppSettings.saveSettings(activity);
			AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.IMAGE);
			AppUtils.cancelToast();
			AppSettings.updateClock(activity, null, null, false);
			updateFabs(true);

			sendRoot(2502);

			if (getViewer() != null) {
				if (getViewer().getSplitMode() == PageFitMode.AUTO_TWO_PAGE) {
					// 다시 열기
					AppSettings.currentFile = getCurrentPath();
					AppSettings.postEvent(2022, 0);
				} else {
					setupVolumeKeys();
					getViewer().onScrollStop();
				}
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Mirror of openNextEntry going backwards; with no earlier file, message 2100 shows the
	 * first-file toast.
	 */
	private void openPrevEntry() {
		FileEntry entry = AppSettings.findAdjacentFile(this, false, AppSettings.isShuffle());
		if (entry == null) {
			sendRoot(2100);
			return;
		}
		AppSettings.currentFile = entry.toString();
		if (AppSettings.getResumePrompt() == ResumePrompt.CONFIRM) {
			sendRoot(2012);
		} else {
			sendRoot(2021);
		}
	}

	/**
	 * Like openFile, but an explicit IMAGE or TEXT type is used as given and only AUTO is
	 * resolved.
	 */
	private void openFileInApp(String path, ContentType contentType) {
		try {
			AppSettings.setMessageHandler(handler);
			getViewer().setRootHandler(handler);
		}
		catch (Exception e) { }
		dismissOverlays(false);
		String full = StoragePaths.toAbsolutePath(this, path);
		try {
			if (contentType == ContentType.AUTO) {
				contentType = AppSettings.resolveContentType(this, full, contentType);
			}
			if (contentType == ContentType.IMAGE) {
				AppSettings.openImageViewer(this, handler, full);
			} else if (contentType == ContentType.TEXT) {
				AppSettings.openText(this, launcher, full);
			} else {
				showExitDialog(ExitAction.OPEN_TEXT_SELECT, full);
			}
		} catch(Exception e) {
			String message = e.getMessage();
			if (message != null && !message.isEmpty()) {
				AppUtils.showToast(this, message);
			}
		}
	}

	private void onDeleteConfirmed(String path, DialogInterface dialog, int which) {
		ImageStorage.getSettings().deleteFiles(this, handler, path);
	}

	private void onTouchUpdate() {
		AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.IMAGE);
	}

	private void sendRoot(int msg) {
		AppUtils.sendMessage(handler, msg);
	}

	private void sendRootDelayed(int msg, int delay) {
		AppUtils.sendMessageDelayed(handler, msg, delay);
	}

	/**
	 * Viewer callback: paints the root layout with the new background color; an unparsable string
	 * is dropped by the catch.
	 */
	private void applyBackColorValue(String colorValue) {
		try {
			View layoutView = findViewById(R.id.layoutViewImage);
			if (layoutView == null) return;

			layoutView.setBackgroundColor(Color.parseColor(colorValue));
		}
		catch (Exception e) { }
	}

	private void setBackgroundSelect(View view, int normalResId, int selectedResId, boolean selected) {
		if(view == null) return;
		try {
			int res = selected ? selectedResId : normalResId;
			view.setBackgroundResource(res);
		}
		catch (Exception e) { }
	}

	/**
	 * Effect and two-page buttons show their state by switching between two round backgrounds.
	 */
	private void setEffectButton(View v, boolean enabled) {
		setBackgroundSelect(v, R.drawable.btn_round_black, R.drawable.btn_round_select, enabled);
	}

	private void onBrightChecked(CheckedTextView chk, View v) {
		chk.setChecked(!chk.isChecked());
		AppSettings.setBrightUse(v.getContext(), chk.isChecked());
		AppSettings.saveSettings(this);
		AppSettings.applyScreenBright(actViewImage.this);
	}

	/**
	 * Sets the stop or slideshow icon in both the menu bar and the quick menu; if either view is
	 * missing, neither is changed.
	 */
	private void updateAutoScrollIcon(boolean isRunning) {
		LinearLayout viewMenu = getMenuLayout();
		if (viewMenu == null) return;

		LinearLayout quickMenu = findViewById(R.id.layerImageView_QuickMenu);
		if (quickMenu == null) return;

		ImageView iconView = viewMenu.findViewById(R.id.btnAutoScroll);
		if (iconView == null) return;

		ImageView iconView2 = quickMenu.findViewById(R.id.btnImageView_Side_AutoScroll);
		if (iconView2 == null) return;

		int icon = isRunning ? R.drawable.ic_menu_stop : R.drawable.ic_menu_slideshow;
		iconView.setImageResource(icon);
		iconView2.setImageResource(icon);
	}

	/**
	 * Matches each effect button to its saved flag; used after all effects are cleared.
	 */
	private void refreshEffectButtons() {
		View view = findViewById(R.id.btnOptEffect_Invert);
		setEffectButton(view, AppSettings.isInvert());
		view = findViewById(R.id.btnOptEffect_Gray);
		setEffectButton(view, AppSettings.isGray());
		view = findViewById(R.id.btnOptEffect_Sepia);
		setEffectButton(view, AppSettings.isSepia());

		view = findViewById(R.id.btnOptEffect_Sharp);
		setEffectButton(view, AppSettings.isSharp());
		view = findViewById(R.id.btnOptEffect_Bold);
		setEffectButton(view, AppSettings.isBold());
		view = findViewById(R.id.btnOptEffect_BoldMore);
		setEffectButton(view, AppSettings.isBoldMore());

		view = findViewById(R.id.btnOptEffect_Dark);
		setEffectButton(view, AppSettings.isDark());
		view = findViewById(R.id.btnOptEffect_DarkMore);
		setEffectButton(view, AppSettings.isDarkMore());

		view = findViewById(R.id.btnOptEffect_Gamma);
		setEffectButton(view, AppSettings.isGamma());
	}

	/**
	 * Path of what is shown now: the list's current path in list mode, otherwise the viewer's file
	 * name. Returns an empty string on any failure, which callers check before parsing.
	 */
	private String getCurrentPath() {
		try {
			if (usingFileList) return pagerController.getCurrentPath();
			return getViewer().getFileName();
		}
		catch (Exception e) { return ""; }
	}

	/**
	 * Stores the display cutout and lets the viewer recompute its text info and stop scrolling;
	 * insets are returned unchanged.
	 */
	private WindowInsets onCutoutInsets(View v, WindowInsets insets) {
		DisplayCutout cutout = insets.getDisplayCutout();
		if (cutout != null) {
			AppUtils.updateCutoutRect(cutout);
			AppUtils.cancelToast();
			try {
				if (getViewer() != null) {
					getViewer().getTextInfo();
					getViewer().onScrollStop();
				}
			} catch (Exception e) { }
		}

		return insets;
	}

	/**
	 * Selects the rotate button for the saved angle: 0 is none, 180 inverse, any negative angle
	 * left and any other angle right. Example: -90 and -180 select left; 90 and 270 select right.
	 */
	private void updateRotateButtons() {
		int angle = AppSettings.getRotateAngle();
		int id = angle == 0 ? R.id.btnRotate_None :
				(angle == 180 ? R.id.btnRotate_Inverse :
						(angle < 0 ? R.id.btnRotate_Left : R.id.btnRotate_Right));
		markRotateSelected(id);
	}

	/**
	 * Finds the page node after or before the current one in the storage renderer and turns it
	 * into a FileEntry. For ZIP and PDF files the search starts from the owning node. The
	 * renderer's current node moves to the found item, and the start page is set to -2 for next or
	 * -3 for previous. Returns null when current is empty or unparsable, nothing is found or the
	 * entry is blank.
	 */
	private FileEntry findNextFile(String current, boolean next) {
		try {
			if(current.isEmpty()) return null;

			if(FileEntry.parse(current) == null) return null;

			DocumentNode lastItem = ImageStorage.getRenderer().getCurrentNode();
			DocumentNode startItem = null;

			if (lastItem != null) {
				FileType fileType = FileType.detectTypeTiffAsImage(current);
				if (fileType == FileType.ZIP || fileType == FileType.PDF) {
					// 압축 파일은 상위 항목 기준으로 이동
					DocumentNode owner = lastItem.getOwner();
					if (owner != null) {
						lastItem = owner;
					}
				}

				if (next) {
					startItem = ImageStorage.getRenderer().findNextPage(lastItem);
				} else {
					startItem = ImageStorage.getRenderer().findPreviousPage(lastItem);
				}
			}
			if (startItem == null) return null;

			if (ImageStorage.getRenderer().getCurrentNode() != null) {
				ImageStorage.getRenderer().setCurrentNode(startItem);
			}

			FileEntry entry = ImageStorage.getRenderer().parseInfo(this, startItem);
			if (entry != null && !entry.isBlank()) {
				entry.setStartPage(next ? -2 : -3);
				return entry;
			}
		}
		catch (Exception e) {  }
		return null;
	}

	/**
	 * 0-based page index; when the viewer holds a file list but reports a single page, the
	 * renderer's page index is used instead of the viewer's.
	 */
	private int getCurrentPageIndex() {
		if (usingFileList) return pagerController.getCurrentIndex();

		int page = getViewer().getPage();
		return getViewer().hasFileList() && getViewer().getPageMax() == 1
				? ImageStorage.getRenderer().findPageIndex() : page;
	}

	private void onMenuFabClick(View v) {
		if (InteractionLock.isLocked()) return;
		handleMenuKey();
	}

	/**
	 * Switches to list mode with the given page paths: the list is shown and the viewer hidden,
	 * the restore position defaults to 0, and 2031 is sent after 200 ms to scroll there. The decor
	 * view is enabled again, which openImageFile disables during a background load.
	 */
	private void openZipList(List<String> zipList) {
		try {
			usingFileList = true;
			AppUtils.showView(recyclerView);
			AppUtils.hideViewGone(getViewer());
			pagerController.setPaths(zipList, false);
			pageLoader.loadedPage = pageLoader.loadedPage >= 0 ? pageLoader.loadedPage : 0;
			pagerController.setScrollEnabled(true);
			pagerController.refresh();
			sendRootDelayed(2031, 200);

			getWindow().getDecorView().setEnabled(true);
		}
		catch (Exception e) { }
	}

	/**
	 * Page count, with the same file-list case as getCurrentPageIndex.
	 */
	private int getPageCount() {
		if (usingFileList) return pagerController.getCount();

		int count = getViewer().getPageMax();
		return getViewer().hasFileList() && getViewer().getPageMax() == 1
				? ImageStorage.getRenderer().getPageCount() : count;
	}

	/**
	 * Hides all four corner option buttons and, when apply is true, shows the one at the
	 * configured corner, top right by default. Passing false keeps all four hidden, as showOverlay
	 * does while an overlay is up.
	 */
	private void updateFabs(boolean apply) {
		try {
			FloatingActionButton fab1 = findViewById(R.id.fabImageViewOption_TopR);
			FloatingActionButton fab2 = findViewById(R.id.fabImageViewOption_BottomL);
			FloatingActionButton fab3 = findViewById(R.id.fabImageViewOption_BottomR);
			FloatingActionButton fab4 = findViewById(R.id.fabImageViewOption_TopL);

			ThemeUtils.setAlphaForMode(fab1);
			ThemeUtils.setAlphaForMode(fab4);
			ThemeUtils.setAlphaForMode(fab2);
			ThemeUtils.setAlphaForMode(fab3);

			AppUtils.hideViewGone(fab1);
			AppUtils.hideViewGone(fab2);
			AppUtils.hideViewGone(fab3);
			AppUtils.hideViewGone(fab4);

			if(apply) {
				CornerPosition buttonCorner = AppSettings.getOptionButtonPosition();
				if (buttonCorner == CornerPosition.TOP_LEFT) {
					AppUtils.showView(fab4);
				} else if (buttonCorner == CornerPosition.BOTTOM_LEFT) {
					AppUtils.showView(fab2);
				} else if (buttonCorner == CornerPosition.BOTTOM_RIGHT) {
					AppUtils.showView(fab3);
				} else {
					AppUtils.showView(fab1);
				}
			}
		}
		catch (Exception e) { }
	}

	/** As in the text reader's menu, "more" opens the option panel; while auto-scrolling, the quick menu. */
	private void onOptionMoreClick(View v) {
		if (isAutoScrolling()) showQuickMenu();
		else onViewOptionClick(v);
	}

	/**
	 * The contents button needs a zip list and more than one TOC entry, the folder button more
	 * than one folder; otherwise each is hidden and disabled.
	 */
	private void updateFileListButtons() {
		if (getViewer() == null) return;
		LinearLayout menu = getMenuLayout();
		if (menu == null) return;

		if (getViewer().getZipList() != null && getViewer().getTocList().size() > 1) {
			AppUtils.showView(menu.findViewById(R.id.btnFileList));
			AppUtils.setViewEnabled(menu.findViewById(R.id.btnFileList), true);
		} else {
			AppUtils.hideViewGone(menu.findViewById(R.id.btnFileList));
			AppUtils.setViewEnabled(menu.findViewById(R.id.btnFileList), false);
		}

		if (getViewer().getFolderListLast() != null && getViewer().getFolderListLast().size() > 1) {
			AppUtils.showView(menu.findViewById(R.id.btnFolderList));
			AppUtils.setViewEnabled(menu.findViewById(R.id.btnFolderList), true);
		} else {
			AppUtils.hideViewGone(menu.findViewById(R.id.btnFolderList));
			AppUtils.setViewEnabled(menu.findViewById(R.id.btnFolderList), false);
		}
	}

	/**
	 * Puts overlay at the front of the list and shows it; an overlay already listed is moved, not
	 * added twice. With hide set, dismissOverlays runs first. The option buttons stay hidden while
	 * it is up.
	 */
	synchronized private void showOverlay(View overlay, boolean hide) {
		try {
			AppUtils.hideKeyboard(this);
			if (overlay == null) return;

			if (hide) dismissOverlays(false);

			for (int i = overlayViews.size() - 1; i >= 0 ; i--) {
				View view = overlayViews.get(i);
				if (view == overlay) {
					overlayViews.remove(i);
					break;
				}
			}

			if (overlayViews.size() == 0) overlayViews.add(overlay);
			else overlayViews.add(0, overlay);

			updateFabs(false);
			AppUtils.showView(overlay);
		} catch (Exception e) {
		}
	}

	/**
	 * Creates the handler once on the main looper, so messages sent from timer or loader threads
	 * run on the UI thread, and registers it with AppSettings on every call.
	 */
	private void ensureHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper(), msg -> onHandlerMessage(msg));
		}
		AppSettings.setMessageHandler(handler);
	}

	/**
	 * Moves one page. In list mode a scroll that cannot go further changes file through
	 * moveFileSafe and true is returned either way; otherwise the viewer's result is returned.
	 */
	private boolean movePage(boolean next) {
		try {
			if (usingFileList) {
				if (pagerController == null) return false;
				if (!pagerController.scrollPage(next)) {
					moveFileSafe(next);
				}
				return true;
			}
			if (getViewer() == null) return false;
			return getViewer().movePage(next);
		}
		catch (Exception e) { }
		return false;
	}

	/**
	 * Opens the page-jump dialog with the 1-based current page and the page count; the chosen page
	 * goes to setPage.
	 */
	private void onPageMaxClick(View v) {
		try {
			if (getViewer() == null) return;
			int current = getCurrentPageIndex() + 1;
			int maximum = getPageCount();
			PageMoveDialog dlg = new PageMoveDialog(activity, current, maximum,
					new PageMoveDialog.PageMoveListener() {
						@Override
						public void onPageChosen(PageMoveDialog d, int page) {
							setPage(page);
						}

						@Override
						public void onPageCancelled(PageMoveDialog d) {
						}
					});
			dlg.show();
		}
		catch (Exception e) { }
	}

	/**
	 * Sets the spacer, list buttons and option texts, attaches the banner group and shows the
	 * option panel as the newest overlay.
	 */
	private void showOptionPanel() {
		try {
			AppSettings.setNaviBarSpace(this, (Space) findViewById(R.id.spaceNaviBar), true);
			updateFileListButtons();
			AppUtils.hideKeyboard(this);
		}
		catch (Exception e) { }
		try {
			updateOptionTexts();
			adController.attachGroup(bannerLayout);
			showOverlay(findViewById(R.id.layerImageViewOption), false);
		}
		catch (Exception e) { }
	}

	/**
	 * Opens path in the given split mode, true when loading started. Previous state is cleared:
	 * pending path, list mode, cached viewer, auto scroll, list images, scroll range. In WEB_TOON
	 * mode the file's pages are collected, as a background task under InteractionLock with the
	 * window disabled when retry is set, otherwise on the calling thread. Found pages open the
	 * list; none, or another mode, fall back to the single viewer with 2027 on retry and 2021
	 * otherwise. Null, empty or unparsable paths return false.
	 */
	private boolean openImageFile(String path, PageFitMode splitMode, boolean retry) {
		try {
			AppSettings.pendingFile = "";
			if (path == null || path.isEmpty()) return false;
			usingFileList = false;
			cachedViewer = null;

			if (getViewer() == null) return false;
			final String full = StoragePaths.toAbsolutePath(this, path);
			getViewer().setRootHandler(handler);
			AppSettings.updateSystemBars(this, wakeLock, rootLayout, FileType.IMAGE);
			AppSettings.resetViewState();
			AppSettings.currentFile = full;
			AppSettings.postEvent(2504);
			stopAutoScroll();

			if (pagerController != null) {
				pagerController.clearImages();
				pagerController.setScrollEnabled(false);
			}

			lastScrollFirst = -1;
			lastScrollLast = -1;
			final FileEntry entry = FileEntry.parse(full);
			if (entry != null) {
				if (pagerController != null && splitMode == PageFitMode.WEB_TOON) {
					lastScrollFirst = -1;
					lastScrollLast = -1;
					pageLoader.loadedPage = -1;
					if (retry) {
						sendRoot(2113);

						// 목록을 읽는 동안 화면 입력 차단
						try {
							getWindow().getDecorView().setEnabled(false);
						} catch(Exception e) {
						}

						InteractionLock.acquire();
						// Every view change in the task is posted with runOnUiThread; the finally
						// block sends 2114 and enables the window again whatever the outcome.
						InteractionLock.runTask(TaskType.OPEN, new TimerTask() {
							private void openList(String p, List<String> files) {
								AppSettings.pendingFile = p;
								openZipList(files);
							}

							private void showViewer() {
								try {
									usingFileList = false;
									AppUtils.hideViewGone(recyclerView);
									AppUtils.showView(getViewer());
									getViewer().setRootHandler(handler);
									sendRootDelayed(2027, 0);
								} catch(Exception e) {
								}
							}

							private void enableDecor() {
								try {
									activity.getWindow().getDecorView().setEnabled(true);
								}
								catch (Exception e) { }
							}

							@Override
							public void run() {
								try {
									List<String> fileList = new ArrayList<>();
									pageLoader.openPage(activity, fileList, entry, full, -1, 0);
									if (fileList.size() >= 1) {
										usingFileList = true;
										activity.runOnUiThread(() -> openList(full, fileList));
									} else {
										activity.runOnUiThread(() -> showViewer());
									}
								} catch(Exception e) {
								} finally {
									try {
										sendRoot(2114);
									} catch (Exception e) { }
									activity.runOnUiThread(() -> enableDecor());
								}
							}
						});

						InteractionLock.release();
						return true;
					}

					List<String> fileList = new ArrayList<>();
					pageLoader.openPage(activity, fileList, entry, full, -1, 0);
					if (fileList.size() >= 1) {
						AppSettings.pendingFile = full;
						openZipList(fileList);
						return true;
					}
				}

				usingFileList = false;
				AppUtils.hideViewGone(recyclerView);
				AppUtils.showView(getViewer());
				getViewer().setRootHandler(handler);
				if (retry) {
					sendRootDelayed(2027, 0);
				} else {
					sendRootDelayed(2021, 0);
				}
				return true;
			}
		}
		catch (Exception e) { return false; }

		try {
			AppUtils.hideViewGone(recyclerView);
			AppUtils.showView(getViewer());
		}
		catch (Exception e) { }

		return false;
	}

	private void onPagePrevClick(View v) {
		try {
			movePage(false);
		}
		catch (Exception e) { }
	}

	private boolean setPage(int page) {
		return setPageInternal(page, false);
	}

	/**
	 * Binds the shuffle, zoom-keep and stretch checkboxes to their settings and shows the
	 * back-color and quality labels.
	 */
	private void setupCheckboxes() {
		// 섞기 선택
		CheckedTextView shuffleCheck = findViewById(R.id.chkImageSuffle);
		if (shuffleCheck != null) {
			shuffleCheck.setChecked(AppSettings.isShuffle());
			shuffleCheck.setOnClickListener(v -> onShuffleChecked(shuffleCheck, v));
		}

		CheckedTextView zoomKeepCheck = findViewById(R.id.chkImageZoomKeep);
		if (zoomKeepCheck != null) {
			zoomKeepCheck.setChecked(AppSettings.isImageZoomKeep());
			zoomKeepCheck.setOnClickListener(v -> onZoomKeepChecked(zoomKeepCheck, v));
		}

		// 늘리기 설정
		CheckedTextView stretchCheck = findViewById(R.id.chkImageStretch);
		if (stretchCheck != null) {
			stretchCheck.setChecked(AppSettings.isStretch());
			stretchCheck.setOnClickListener(v -> onStretchChecked(stretchCheck, v));
		}

		AppUtils.setViewVisibilityById(this, R.id.txtImageView_BackColor, R.array.arrBackColor, AppSettings.getImageBackColor());
		AppUtils.setViewVisibilityById(this, R.id.txtImageView_Quality, R.array.arrImageQuality, AppSettings.getQuality().getValue());
	}

	/**
	 * Jumps to a 0-based page: the list scrolls there, forced when forceScroll is set, otherwise
	 * the viewer sets it. False when the needed component is missing or throws.
	 */
	private boolean setPageInternal(int page, boolean forceScroll) {
		try {
			if (usingFileList) {
				if (pagerController == null) return false;
				pagerController.scrollToPosition(page, forceScroll);
				return true;
			}
			if (getViewer() == null) return false;

			getViewer().setPage(page);
			return true;
		}
		catch (Exception e) { return false; }
	}

	/**
	 * Closes per the close-confirm setting: 0 closes at once, 1 asks, 2 needs two presses less
	 * than 300 ms apart. Example: presses at 1000 and 1250 ms close; at 1000 and 1400 ms the
	 * second becomes the new first press. Other values do nothing.
	 */
	private void handleBackKey() {
		int backMode = AppSettings.getFileCloseConfirm();
		long now = System.currentTimeMillis();

		if (backMode == 0) {
			finishViewer();
		} else if (backMode == 1) {
			confirmExit(ExitAction.VIEW_EXIT);
		} else if (backMode == 2) {
			// 300ms 안에 두 번 누르면 닫기
			if (now - lastBackPressTime < 300L) {
				lastBackPressTime = 0L;
				finishViewer();
			} else {
				lastBackPressTime = now;
			}
		}
	}

	private void onPageNextClick(View v) {
		try {
			movePage(true);
		}
		catch (Exception e) { }
	}

	/**
	 * Fills the split-mode and direction labels and binds the animation, crop-space and page-skip
	 * checkboxes; the animation box reflects the viewer rather than the saved setting.
	 */
	private void setupSplitControls() {
		AppUtils.setViewVisibilityById(this, R.id.txtSplitMode, R.array.arrImageSplit, AppSettings.getImageSplitMode().getValue());
		AppUtils.setViewVisibilityById(this, R.id.txtSplitDirect, R.array.arrViewDirect_Image, AppSettings.isViewDirect() ? 1 : 0);

		CheckedTextView aniCheck = findViewById(R.id.chkImageAni);
		if (aniCheck != null) {
			aniCheck.setChecked(getViewer().isAnimationEnabled());
			aniCheck.setOnClickListener(v -> onAniChecked(aniCheck, v));
		}
		CheckedTextView cutSpaceCheck = findViewById(R.id.chkImageCutSpace);
		if (cutSpaceCheck != null) {
			cutSpaceCheck.setChecked(AppSettings.isCutSpace());
			cutSpaceCheck.setOnClickListener(v -> onCutSpaceChecked(cutSpaceCheck, v));
		}

		CheckedTextView pageSkipCheck = findViewById(R.id.chkImagePageSkip);
		if (pageSkipCheck != null) {
			pageSkipCheck.setChecked(AppSettings.isPageSkip());
			pageSkipCheck.setOnClickListener(v -> onPageSkipChecked(pageSkipCheck, v));
		}

		View btn = findViewById(R.id.btnTwoPageMode1);
		setEffectButton(btn, !AppSettings.isTwoPageMode());
		btn = findViewById(R.id.btnTwoPageMode2);
		setEffectButton(btn, AppSettings.isTwoPageMode());
		updateRotateButtons();
	}

	public void startAutoScroll() {
		startAutoScroll(false);
	}

	/**
	 * Restarts auto scroll on a new timer whose first delay and period are both the configured
	 * time in ms. Each run stops at the end: at index 9 of 10 pages, next is 10, not below 10, so
	 * it stops. In shuffle mode the tested value is a random index below the count, so this check
	 * does not stop it. Runs happen on the timer thread; the icon changes through message 900096.
	 */
	public void startAutoScroll(boolean fast) {
		try {
			stopAutoScroll();
			if (autoScrollTimer == null) autoScrollTimer = new Timer();

			if (AppSettings.getAutoScrollType() == ScrollUnit.NONE) return;
			int timerTime = AppSettings.getAutoScrollTime();

			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					try {
						int next = getCurrentPageIndex() + 1;
						if ((AppSettings.isShuffle() ? new Random().nextInt(getPageCount()) : next) >= getPageCount()) {
							stopAutoScroll();
							return;
						}
						movePage(true);
					} catch (Exception e) { }
				}
			};
			sendRoot(900096);
			autoScrollTimer.schedule(task, timerTime, timerTime);
		}
		catch (Exception e) { }
	}

	public void stopAutoScroll() {
		stopAutoScroll(true);
	}

	/**
	 * Cancels and drops the timer, so isAutoScrolling turns false, and sends 900097 for the icon
	 * even when nothing was running.
	 */
	public void stopAutoScroll(boolean unlock) {
		try {
			if (autoScrollTimer != null) {
				autoScrollTimer.cancel();
				autoScrollTimer = null;
			}
			sendRoot(900097);
		}
		catch (Exception e) { }
	}

	/**
	 * Adds delta to the bottom margin, clamped to 0..500, and applies it only when the value
	 * changes. Example: 480 + 50 gives 500; at 500, +50 stays 500 and returns without saving; 3 -
	 * 5 gives 0.
	 */
	public void adjustMarginBottom(View v, int delta) {
		try {
			int cur = AppSettings.getMarginBottom();
			int next = cur + delta;
			next = next < 0 ? 0 : next;
			next = next > 500 ? 500 : next;
			if(cur == next) return;
			AppSettings.setMarginBottom(next);
			AppSettings.saveSettings(this);
			getViewer().setMarginTopBottom(AppSettings.getMarginTop(), AppSettings.getMarginBottom());
			updateOptionTexts();
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		} catch(Exception e) {
		}
	}

	/**
	 * Same clamping and early return as adjustMarginBottom, for the top margin.
	 */
	public void adjustMarginTop(View v, int delta) {
		try {
			int cur = AppSettings.getMarginTop();
			int next = cur + delta;
			next = next < 0 ? 0 : next;
			next = next > 500 ? 500 : next;
			if(cur == next) return;
			AppSettings.setMarginTop(next);
			AppSettings.saveSettings(this);
			getViewer().setMarginTopBottom(AppSettings.getMarginTop(), AppSettings.getMarginBottom());
			updateOptionTexts();
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		} catch(Exception e) {
		}
	}

	/**
	 * Same again for the side margin, which the viewer receives through setMarginWidth.
	 */
	public void adjustMarginWidth(View v, int delta) {
		try {
			int cur = AppSettings.getMarginWidth();
			int next = cur + delta;
			next = next < 0 ? 0 : next;
			next = next > 500 ? 500 : next;
			if(cur == next) return;
			AppSettings.setMarginWidth(next);
			AppSettings.saveSettings(this);
			getViewer().setMarginWidth(next);
			updateOptionTexts();
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		} catch(Exception e) {
		}
	}

	/**
	 * Reads the pending ReaderState and resets it at once, so a second call cannot reuse the same
	 * request. A load that still runs is cancelled and replaced.
	 */
	public boolean renderCurrentPage() {
		try {
			final String fileName = ReaderState.fileName;
			final int pageIndex = ReaderState.pageIndex;
			final int windowIndex = ReaderState.position;
			ReaderState.reset();

			if (getViewer() == null) return false;

			// The handler is set on the viewer again so messages from this load reach this
			// activity.
			getViewer().setRootHandler(handler);
			// The load that still runs is cancelled: this request replaces it.
			getViewer().cancelLoad();
			getViewer().cancelLoad();

			try {
				// loadFileInternal runs in the task; only when it succeeds is loadFileCore posted
				// to the UI thread. onFileLoaded is called on each path, including a failed post.
				TimerTask task = new TimerTask() {
					private void renderPage(String f, int s, int w) {
						try {
							if (getViewer() != null) {
								getViewer().loadFileCore(f, s, w);
							}
						} catch (Exception e) {
							AppSettings.sendCommand(2114);
						} finally {
							if (getViewer() != null) {
								getViewer().setLoading(false);
								getViewer().onFileLoaded();
							}
						}
					}

					@Override
					public void run() {
						if (getViewer() == null) return;

						if (getViewer().loadFileInternal(fileName, pageIndex, windowIndex)) {
							try {
								activity.runOnUiThread(() -> renderPage(fileName, pageIndex, windowIndex));
							} catch (Exception e) {
								if (getViewer() != null) {
									getViewer().onFileLoaded();
								}
							}
						} else if (getViewer() != null) {
							getViewer().onFileLoaded();
						}
					}
				};

				InteractionLock.runTask(TaskType.OPEN, task);
				InteractionLock.release();
				return true;
			} catch (Exception e) {
				// If the task cannot be scheduled, the viewer gets message 38318 and false is
				// returned.
				getViewer().sendViewMessage(38318);
				return false;
			}
		}
		catch (Exception e) { return false; }
	}

	/**
	 * Resolves a gesture to a menu action using the list's width and height, also while the single
	 * viewer is shown; NONE before the list exists.
	 */
	protected MenuAction resolveTouchTarget(FileType type, GestureType gesture, MotionEvent event) {
		if (recyclerView == null) return MenuAction.NONE;
		return AppSettings.getTouchAction(type, gesture, recyclerView.getWidth(), recyclerView.getHeight(), event);
	}

	public void btnCaptureClick(View v) {
		try {
			if (getViewer() == null) return;
			getViewer().openPdfOrTiffDialog(getCurrentPath());
		}
		catch (Exception e) { }
	}

	/**
	 * Each crop button steps its value by 1, applies it to the viewer and refreshes the texts and
	 * visible list items; it acts only when its own button exists in the layout.
	 */
	public void btnCutCenterDec_ImageClick(View v) {
		ImageButton btnCutCenterDown = findViewById(R.id.btnCutCenterDec_Image);
		if (btnCutCenterDown != null) {
			AppSettings.setCutCenter(AppSettings.getCutCenter() - 1);
			AppSettings.saveSettings(this);
			getViewer().setCutCenter(AppSettings.getCutCenter());
			updateOptionTexts();

			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	public void btnCutCenterInc_ImageClick(View v) {
		ImageButton btnCutCenterUp = findViewById(R.id.btnCutCenterInc_Image);
		if (btnCutCenterUp != null) {
			AppSettings.setCutCenter(AppSettings.getCutCenter() + 1);
			AppSettings.saveSettings(this);
			getViewer().setCutCenter(AppSettings.getCutCenter());
			updateOptionTexts();

			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	public void btnCutLeftDec_ImageClick(View v) {
		ImageButton btnCutLeftDown = findViewById(R.id.btnCutLeftDec_Image);
		if (btnCutLeftDown != null) {
			AppSettings.setCutLeft(AppSettings.getCutLeft() - 1);
			AppSettings.saveSettings(this);
			getViewer().setCutLeft(AppSettings.getCutLeft());
			updateOptionTexts();

			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	public void btnCutLeftInc_ImageClick(View v) {
		ImageButton btnCutLeftUp = findViewById(R.id.btnCutLeftInc_Image);
		if (btnCutLeftUp != null) {
			AppSettings.setCutLeft(AppSettings.getCutLeft() + 1);
			AppSettings.saveSettings(this);
			getViewer().setCutLeft(AppSettings.getCutLeft());
			updateOptionTexts();

			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	public void btnCutRightDec_ImageClick(View v) {
		ImageButton btnCutRightDown = findViewById(R.id.btnCutRightDec_Image);
		if (btnCutRightDown != null) {
			AppSettings.setCutRight(AppSettings.getCutRight() - 1);
			AppSettings.saveSettings(this);
			getViewer().setCutRight(AppSettings.getCutRight());
			updateOptionTexts();

			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	public void btnCutRightInc_ImageClick(View v) {
		ImageButton btnCutRightUp = findViewById(R.id.btnCutRightInc_Image);
		if (btnCutRightUp != null) {
			AppSettings.setCutRight(AppSettings.getCutRight() + 1);
			AppSettings.saveSettings(this);
			getViewer().setCutRight(AppSettings.getCutRight());
			updateOptionTexts();

			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	public void btnFileDown_CancelClick(View v) {
		AppSettings.dismissOverlays(this);
	}

	/**
	 * Toggles auto scroll; starting it also shows the quick menu.
	 */
	public void btnImageView_Side_AutoScrollClick(View v) {
		if (getViewer() == null) return;
		if (isAutoScrolling()) {
			stopAutoScroll();
		} else {
			showQuickMenu();
			startAutoScroll();
		}
	}

	/**
	 * Opens the auto-scroll dialog. A time change adds i to the saved time, lets the viewer take
	 * it and saves the viewer's value back; the label shows whole seconds, so 5500 ms reads 5. A
	 * running auto scroll restarts with the new period. A type change applies a non-negative index
	 * and saves the viewer's type.
	 */
	public void btnImageView_Side_AutoScroll_OptionClick(View v) {
		if (quickMenu == null) return;
		try {
			final AutoScrollDialog.Callback cb = new AutoScrollDialog.Callback() {
				@Override
				public boolean onChangeTime(AutoScrollDialog d, TextView textView, int i) {
					if (textView != null) {
						int time = AppSettings.getAutoScrollTime() + i;
						getViewer().setAutoScrollTime(time);

						AppSettings.setAutoScrollTime(getViewer().getAutoScrollTime());
						AppSettings.saveSettings(activity);

						String mesg = (AppSettings.getAutoScrollTime() / 1000) + " " + AppUtils.getStringResource(activity, R.string.time_sec);
						AppUtils.setTextIfChanged(textView, mesg);

						try {
							if (isAutoScrolling())
								startAutoScroll();
						}
						catch (Exception e) { }
					}
					return false;
				}

				@Override
				public boolean onChangeType(AutoScrollDialog d, TextView textView, int i) {
					if (i >= 0) {
						try {
							ScrollUnit unit = ScrollUnit.fromValue(i);
							getViewer().setAutoScrollType(unit);
						}
						catch (Exception e) { }
					}
					AppSettings.setAutoScrollType(getViewer().getAutoScrollType());
					AppSettings.saveSettings(activity);
					AppUtils.setTextFromArray(activity, textView, R.array.arrAutoScrollType, AppSettings.getAutoScrollType().getValue());
					return false;
				}

				@Override
				public void onCancelled(AutoScrollDialog d) {
				}
			};

			new AutoScrollDialog(this, R.string.option_auto_slide, false, cb).show();
		} catch(Exception e) {
		}
	}

	/**
	 * Resets crops to left 0, right 0, center 50 in one viewer update; the finally block ends the
	 * update and refreshes the display even if a setter throws.
	 */
	public void btnMarginReset_ImageClick(View v) {
		try {
			getViewer().beginUpdate();
			AppSettings.setCutLeft(0);
			getViewer().setCutLeft(AppSettings.getCutLeft());
			AppSettings.setCutRight(0);
			getViewer().setCutRight(AppSettings.getCutRight());
			AppSettings.setCutCenter(50);
			getViewer().setCutCenter(AppSettings.getCutCenter());
			AppSettings.saveSettings(this);
		} finally {
			getViewer().endUpdate();
			updateOptionTexts();
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
			AppSettings.dismissOverlays(this);
		}
	}

	/**
	 * Bold, bold-more, invert and sharp need the premium version. Each effect toggle flips and
	 * saves its flag, updates its button, resets the viewer's effects before applying the flag,
	 * and redraws visible list items.
	 */
	public void btnOptEffect_BoldClick(View v) {
		try {
			if (!AppSettings.isPremium()) {
				AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
				return;
			}
			AppSettings.setBold(!AppSettings.isBold());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Bold), AppSettings.isBold());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_Bold(AppSettings.isBold());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_BoldMoreClick(View v) {
		try {
			if (!AppSettings.isPremium()) {
				AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
				return;
			}
			AppSettings.setBoldMore(!AppSettings.isBoldMore());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_BoldMore), AppSettings.isBoldMore());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_BoldMore(AppSettings.isBoldMore());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_DarkClick(View v) {
		try {
			AppSettings.setDark(!AppSettings.isDark());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Dark), AppSettings.isDark());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_Dark(AppSettings.isDark());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_DarkMoreClick(View v) {
		try {
			AppSettings.setDarkMore(!AppSettings.isDarkMore());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_DarkMore), AppSettings.isDarkMore());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_DarkMore(AppSettings.isDarkMore());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_GammaClick(View v) {
		try {
			AppSettings.setGamma(!AppSettings.isGamma());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Gamma), AppSettings.isGamma());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_Gamma(AppSettings.isGamma());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_GrayClick(View v) {
		try {
			AppSettings.setGray(!AppSettings.isGray());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Gray), AppSettings.isGray());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_Gray(AppSettings.isGray());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_InvertClick(View v) {
		try {
			if (!AppSettings.isPremium()) {
				AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
				return;
			}
			AppSettings.setInvert(!AppSettings.isInvert());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Invert), AppSettings.isInvert());
			getViewer().resetViewEffects();
			getViewer().setViewEffect_Invert(AppSettings.isInvert());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	/**
	 * Clears every effect in settings and viewer, then resets all effect buttons.
	 */
	public void btnOptEffect_NoneClick(View v) {
		try {
			AppSettings.clearEffects();
			AppSettings.saveSettings(this);

			getViewer().resetViewEffects();
			getViewer().clearEffectState();
			refreshEffectButtons();
			if(usingFileList && pagerController != null) {
				pagerController.refreshVisible();
			}
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_SepiaClick(View v) {
		try {
			AppSettings.setSepia(!AppSettings.isSepia());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Sepia), AppSettings.isSepia());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_Sepia(AppSettings.isSepia());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	public void btnOptEffect_SharpClick(View v) {
		try {
			if (!AppSettings.isPremium()) {
				AppUtils.showToastRes(this, R.string.msg_app_pro_support_only);
				return;
			}
			AppSettings.setSharp(!AppSettings.isSharp());
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnOptEffect_Sharp), AppSettings.isSharp());

			getViewer().resetViewEffects();
			getViewer().setViewEffect_Sharp(AppSettings.isSharp());
			if(usingFileList && pagerController != null) pagerController.refreshVisible();
		}
		catch (Exception e) { }
	}

	/**
	 * Margin buttons step by 5, or by 50 for the More variants.
	 */
	public void btnOptMarginBottomDecClick(View v) {
		adjustMarginBottom(v, -5);
	}

	public void btnOptMarginBottomDecMoreClick(View v) {
		adjustMarginBottom(v, -50);
	}

	public void btnOptMarginBottomIncClick(View v) {
		adjustMarginBottom(v, 5);
	}

	public void btnOptMarginBottomIncMoreClick(View v) {
		adjustMarginBottom(v, 50);
	}

	public void btnOptMarginTopDecClick(View v) {
		adjustMarginTop(v, -5);
	}

	public void btnOptMarginTopDecMoreClick(View v) {
		adjustMarginTop(v, -50);
	}

	public void btnOptMarginTopIncClick(View v) {
		adjustMarginTop(v, 5);
	}

	public void btnOptMarginTopIncMoreClick(View v) {
		adjustMarginTop(v, 50);
	}

	public void btnOptMarginWidthDecClick(View view) {
		adjustMarginWidth(view, -5);
	}

	public void btnOptMarginWidthDecMoreClick(View v) {
		adjustMarginWidth(v, -50);
	}

	public void btnOptMarginWidthIncClick(View view) {
		adjustMarginWidth(view, 5);
	}

	public void btnOptMarginWidthIncMoreClick(View v) {
		adjustMarginWidth(v, 50);
	}

	/**
	 * Opens the option activity with the option panel hidden and the banner detached. With
	 * launcher registered, the result goes to onOptionResult; otherwise the activity starts
	 * without result handling.
	 */
	public void btnOptionClick(View v) {
		updateFabs(true);
		adController.attachGroup(null);
		AppUtils.hideViewGone((LinearLayout) findViewById(R.id.layerImageViewOption));

		Intent intent = new Intent(this, actOption.class);
		try {
			if(launcher.isRegistered()) {
				IntentLauncher.ResultCallback result = result1 -> onOptionResult(result1);
				launcher.launch(intent, result);
			} else {
				startActivity(intent);
			}
		}
		catch (Exception e) { }
	}

	public void btnOptionViewClick(View v) {
		dismissOverlays(false);
		showOptionPanel();
	}

	/**
	 * Inverse toggles between 0 and 180; left and right add -90 or +90 to the saved angle without
	 * wrapping, so two left clicks from 0 give -180. Visible list items are redrawn with the new
	 * angle.
	 */
	public void btnRotate_InverseClick(View v) {
		AppSettings.setRotateAngle(AppSettings.getRotateAngle() == 180 ? 0 : 180);
		AppSettings.saveSettings(this);
		updateRotateButtons();
		getViewer().setViewRotateAngle(AppSettings.getRotateAngle());
		if(usingFileList && pagerController != null) pagerController.refreshVisible();
	}

	public void btnRotate_LeftClick(View v) {
		AppSettings.setRotateAngle(AppSettings.getRotateAngle() - 90);
		AppSettings.saveSettings(this);
		updateRotateButtons();
		getViewer().setViewRotateAngle(AppSettings.getRotateAngle());
		if(usingFileList && pagerController != null) pagerController.refreshVisible();
	}

	public void btnRotate_NoneClick(View v) {
		AppSettings.setRotateAngle(0);
		AppSettings.saveSettings(this);
		updateRotateButtons();
		getViewer().setViewRotateAngle(AppSettings.getRotateAngle());
		if(usingFileList && pagerController != null) pagerController.refreshVisible();
	}

	public void btnRotate_RightClick(View v) {
		AppSettings.setRotateAngle(AppSettings.getRotateAngle() + 90);
		AppSettings.saveSettings(this);
		updateRotateButtons();
		getViewer().setViewRotateAngle(AppSettings.getRotateAngle());
		if(usingFileList && pagerController != null) pagerController.refreshVisible();
	}

	public void btnShareClick(View v) {
		AppSettings.shareFile(this, getCurrentPath());
	}

	/**
	 * Adds a launcher shortcut named after the entry without its extension: "book.zip" becomes
	 * "book", while ".cfg" keeps its name because the dot is at position 0.
	 */
	public void btnShortCutClick(View v) {
		try {
			if (getViewer() != null && Build.VERSION.SDK_INT >= 26) {
				FileEntry entry = FileEntry.parse(getCurrentPath());
				if(entry == null) return;

				String fileName = entry.getLabel();

				// 확장자 제거
				int pos = fileName.lastIndexOf(".");
				AppSettings.addShortcut(this, pos > 0 ? fileName.substring(0, pos) : fileName,
						StoragePaths.toFtpRelative(this, entry.getRootPart()));
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Two-page buttons select single or two-page display and keep the pair of buttons showing
	 * opposite states.
	 */
	public void btnTwoPageMode1Click(View v) {
		try {
			AppSettings.setTwoPageMode(false);
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnTwoPageMode1), !AppSettings.isTwoPageMode());
			setEffectButton(findViewById(R.id.btnTwoPageMode2), AppSettings.isTwoPageMode());
			getViewer().resetViewEffects();
			getViewer().setTwoPageMode(AppSettings.isTwoPageMode());
		}
		catch (Exception e) { }
	}

	public void btnTwoPageMode2Click(View v) {
		try {
			AppSettings.setTwoPageMode(true);
			AppSettings.saveSettings(this);
			setEffectButton(findViewById(R.id.btnTwoPageMode1), !AppSettings.isTwoPageMode());
			setEffectButton(findViewById(R.id.btnTwoPageMode2), AppSettings.isTwoPageMode());
			getViewer().resetViewEffects();
			getViewer().setTwoPageMode(AppSettings.isTwoPageMode());
		}
		catch (Exception e) { }
	}

	/**
	 * Executes a menu action from a touch, corner or list gesture. Page and file moves run at
	 * once; menus, options, rotation, delete, exit and auto scroll are posted as handler messages.
	 * NONE and missing components return false; everything else, including unmatched actions,
	 * returns true.
	 */
	public boolean handleHit(MenuAction hit) {
		try {
			if (!usingFileList && getViewer() == null) return false;
			if (usingFileList && pagerController == null) return false;

			if (hit == MenuAction.NONE) {
				return false;
			} else if (hit == MenuAction.PAGE_PREV) {
				movePage(false);
				return true;
			} else if (hit == MenuAction.PAGE_NEXT) {
				movePage(true);
				return true;
			} else if (hit == MenuAction.VIEW_OPTION) {
				sendRoot(2409);
				return true;
			} else if (hit == MenuAction.OPTION) {
				sendRoot(2404);
				return true;
			} else if (hit == MenuAction.ROTATE_LEFT) {
				sendRoot(2405);
				return true;
			} else if (hit == MenuAction.ROTATE_RIGHT) {
				sendRoot(2406);
				return true;
			} else if (hit == MenuAction.FILE_DELETE) {
				sendRoot(2403);
				return true;
			} else if (hit == MenuAction.APP_EXIT) {
				sendRoot(2402);
				return true;
			} else if (hit == MenuAction.FILE_PREV) {
				moveFile(false);
				return true;
			} else if (hit == MenuAction.FILE_NEXT) {
				moveFile(true);
				return true;
			} else if (hit == MenuAction.AUTO_SCROLL) {
				sendRoot(2410);
				return true;
			} else if (hit == MenuAction.SHUFFLE_ON_OFF) {
				try {
					getViewer().setShuffle(!AppSettings.isShuffle());
					if(AppSettings.isShuffle()) {
						AppUtils.showToastRes(activity, R.string.msg_shuffle_on);
					} else {
						AppUtils.showToastRes(activity, R.string.msg_shuffle_off);
					}
				} catch(Exception e) {
				}
				return true;
			} else if (hit == MenuAction.TOC_LIST) {
				onFileListClick(getViewer());
				return true;
			} else if (hit == MenuAction.FOLDER_LIST) {
				onFolderListClick(getViewer());
				return true;
			} else if (hit == MenuAction.BOOKMARK) {
				onBookmark_ListClick(getViewer());
				return true;
			} else if (hit == MenuAction.HISTORY) {
				onHistory_ListClick(getViewer());
				return true;
			} else if (hit == MenuAction.VIEW_CLOSE) {
				finishViewer();
			}
		}
		catch (Exception e) { return false; }

		return true;
	}

	/**
	 * Storage gets the first look at activity results; only those it does not claim reach the
	 * default handling.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if(ImageStorage.getSettings().handleActivityResult(this, requestCode, resultCode, data))
				return;
			super.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e) { }
	}

	/**
	 * Shows the quick menu and starts auto scroll unless it is already running.
	 */
	public void onAutoScrollClick(View v) {
		showQuickMenu();
		if(!isAutoScrolling()) {
			startAutoScroll();
		}
	}

	/**
	 * Builds the background-color chooser with the saved index checked.
	 */
	public void onBackColorClick(View v) {
		onNoActionClick(v);

		AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
		builder
			.setTitle(AppUtils.getStringResource(this, R.string.option_image_view_back_color))
			.setSingleChoiceItems(R.array.arrBackColor, AppSettings.getImageBackColor(), (di, which) -> onBackColorChosen(di, which));
		ThemeUtils.styleDialog(builder);
	}

	/**
	 * Bookmarks the current file at its 0-based page index with the page count as offset, and
	 * flags file lists for refresh.
	 */
	public void onBookmark_AddClick(View view) {
		FileEntry entry = FileEntry.parse(getCurrentPath());
		if(entry == null) return;

		AppSettings.addBookmark(this, entry.setStartPage(getCurrentPageIndex()).setOffset(getPageCount()).toString(), "", true);
		FileListItemBinder.needsRefresh = true;
		AppUtils.showToastRes(this, R.string.msg_bookmark_add_ok);
	}

	/**
	 * Shows bookmarks; a chosen non-empty path is opened through storage with automatic type
	 * detection.
	 */
	public void onBookmark_ListClick(View v) {
		try {
			BookmarkDialog dlg = new BookmarkDialog(this, new FileListDialog.FileSelectListener() {
				@Override
				public boolean onFileSelected(FileListDialog d, String selectedFile) {
					try {
						if (selectedFile.isEmpty()) return false;
						ImageStorage.getSettings().openFileWithMode(activity, handler, selectedFile, ContentType.AUTO, true);
						return true;
					}
					catch (Exception e) { return false; }
				}

				@Override
				public void onDialogCancelled(FileListDialog d) { }
			});
			dlg.show();
		}
		catch (Exception e) { }
	}

	/**
	 * Acts only when the orientation changes. The viewer is resized; WEB_TOON reflows both edges,
	 * or in list mode just resets the list orientation. Every other mode hands the file to
	 * AppSettings.currentFile and posts event 2022, except that the first change after onCreate
	 * keeps the currentFile set there, and nothing is posted while it is empty.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			super.onConfigurationChanged(newConfig);
			if (isFinishing()) return;

			if (getViewer() == null) return;
			if (Build.VERSION.SDK_INT >= 30) {
				findViewById(R.id.layoutMenuBar_Main);
			}

			if (lastOrientation != newConfig.orientation) {
				lastOrientation = newConfig.orientation;

				AppSettings.updateSystemBars(this, wakeLock, rootLayout, FileType.IMAGE);
				getViewer().onDisplayResize(newConfig.screenWidthDp, newConfig.screenHeightDp);

				if (getViewer().getSplitMode() == PageFitMode.AUTO_TWO_PAGE) {
					if (!firstChange) {
						AppSettings.currentFile = getCurrentPath();
					} else {
						firstChange = false;
					}

					// 파일이 있을 때만 다시 열기
					if (!AppSettings.currentFile.isEmpty()) {
						AppSettings.postEvent(2022, 0);
					}
				} else if (getViewer().getSplitMode() == PageFitMode.WEB_TOON) {
					if(usingFileList && pagerController != null) {
						pagerController.setOrientation(androidx.recyclerview.widget.RecyclerView.VERTICAL);
						return;
					}
					getViewer().reflowEdges(true);
					getViewer().reflowEdges(false);
				} else if (getViewer().getSplitMode() == PageFitMode.AUTO && AppSettings.getColumnCount() > 1) {
					if (!firstChange) {
						AppSettings.currentFile = getCurrentPath();
					} else {
						firstChange = false;
					}

					if (!AppSettings.currentFile.isEmpty()) {
						AppSettings.postEvent(2022, 0);
					}
				} else {
					if (!firstChange) {
						AppSettings.currentFile = getCurrentPath();
					} else {
						firstChange = false;
					}

					if (!AppSettings.currentFile.isEmpty()) {
						AppSettings.postEvent(2022, 0);
					}
				}
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Loads settings and the layout, builds the handler before setupViewer hands it to the view,
	 * then sets up the list, menu and receiver. The file comes from saved state, else from the
	 * launching intent via ImageStorage.resolvePath; a parsable one is opened by message 2029,
	 * which runs openImageFile with retry. Otherwise 2504 is sent, and error code -3 is set if
	 * none is recorded.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppSettings.applyContextSettings(this);
		ThemeUtils.applyPaletteByName(this, ThemeUtils.palette, ThemeUtils.getThemeName(), true);
		AppSettings.loadSettings();

		setContentView(R.layout.activity_view_image);
		if (wakeLock == null) {
			wakeLock = AppUtils.getWakeLock(this);
		}

		rootLayout = findViewById(R.id.layoutViewImage);

		AppSettings.initLanguage(this);
		firstChange = true;

		setupBanner();
		AnalyticsHelper.initAnalytics(this);
		AppSettings.initAppState(this);

		// Kept in displayListenerRef so onDestroy removes only this instance's listener.
		AppSettings.displayListener = (arg1, arg2, arg3) -> onDisplayChanged(arg1, arg2, arg3);
		displayListenerRef = AppSettings.displayListener;

		startOnce();
		setupTopControls();
		hideDialogLayers();
		ensureHandler();
		updateFabsAndClear();
		setupViewer();
		setupPagerList();
		bindMenuButtons();
		onViewOptionCloseClick(null);

		// 시간, 배터리 표시 갱신
		registerTimeReceiver();

		AppSettings.resetViewState();
		AppSettings.resetViewState();
		// When the state is not restorable, 2504 is sent after 100 ms and no file is opened.
		if (!AppSettings.isRestorable()) {
			sendRootDelayed(2504, 100);
			return;
		}

		lastSplitPage = -1;
		String last = "";

		if(savedInstanceState != null) {
			last = savedInstanceState.getString("last_file", "");
			lastSplitPage = savedInstanceState.getInt("last_split_page", -1);
		}

		if (last == null || last.isEmpty()) {
			last = ImageStorage.resolvePath(this);
		}

		if (last != null && !last.isEmpty() && FileEntry.parse(last) != null) {
			AppSettings.currentFile = last;
			AppSettings.updateSystemBars(this, wakeLock, rootLayout, FileType.IMAGE);
			AppSettings.resetViewState();
			AppSettings.postEvent(2504);

			// 파일 바로 열기
			sendRootDelayed(2029, 0);
			setResult(RESULT_CANCELED);
			return;
		}

		if(ImageStorage.getSettings().currentErrorCode() == 0) {
			ImageStorage.getSettings().setErrorCode(-3);
		}

		AppSettings.resetSelection(this);
		sendRoot(2504);
		setResult(RESULT_CANCELED);
	}

	/**
	 * Releases what the activity acquired: screen lock, auto scroll, receiver and media session,
	 * the static display listener if it is still this one, shuffle cache, storage and launcher.
	 * Ads are closed in their own try so a failure above does not skip them.
	 */
	@Override
	public void onDestroy() {
		try {
			releaseScreen();
			stopAutoScroll();
			unregisterTimeReceiver();
			if (AppSettings.displayListener == displayListenerRef) {
				AppSettings.displayListener = null;
			}
			FileListItemBinder.setDarkIcons(true);
			AppSettings.saveSettings(this);
			MediaSessionManager.releaseSession(contentMode);
			ShuffleCache.clear();
			ImageStorage.getSettings().releaseAll();
			if (launcher != null) {
				launcher.close();
			}
			if (getViewer() != null) { getViewer().shareFile(); }
		}
		catch (Exception e) { }
		try {
			adController.close();
		}
		catch (Exception e) { }

		super.onDestroy();
	}

	/**
	 * Shows the archive's table of contents. For each zip and TOC pair, up to the shorter list,
	 * with a non-empty name, the entry is added to the renderer history and listed as the current
	 * path with start page -1, a separator character and the name. Nothing is shown for one entry
	 * or fewer; a choice opens from page 0.
	 */
	public void onFileListClick(View v) {
		try {
			String path = getCurrentPath();
			if (path == null || path.isEmpty()) return;

			List<String> origLst = getViewer().getZipListLast();
			List<String> realLst = getViewer().getTocListLast();
			if (origLst.size() <= 1) return;

			// 항목과 목차 이름 구분자
			String tmp = String.format(Locale.getDefault(), "%c", 5);
			List<String> partLst = new ArrayList<>();
			for (int i = 0; i < origLst.size() && i < realLst.size(); i++) {
				String fileNo = AppUtils.getFileName(realLst.get(i));
				if (fileNo.isEmpty()) continue;

				FileEntry entry = FileEntry.parse(getCurrentPath());
				if(entry == null) continue;
				List<String> partStr = entry.getParts();
				ImageStorage.getRenderer().addToHistory(this, partStr, origLst.get(i));

				entry.setStartPage(-1);
				partLst.add(entry.toString() + tmp + fileNo);
			}

			ZipFolderDialog.ZipFolderListener clk = new ZipFolderDialog.ZipFolderListener() {
				@Override
				public boolean onFolderChosen(final ZipFolderDialog d, String selectedFile) {
					try {
						FileEntry entry = FileEntry.parse(selectedFile);
						if (entry == null) return false;

						entry.setStartPage(0);
						openPath(entry.toString());
						return true;
					}
					catch (Exception e) {
						return false;
					}
				}

				@Override
				public void onCancelled(final ZipFolderDialog d) { }
			};

			ZipFolderDialog dlg = new ZipFolderDialog(this, R.string.toc, partLst,
					getCurrentPath(), clk);
			dlg.show();
		}
		catch (Exception e) { }
	}

	/**
	 * Shows the folder list when it has more than one entry; a choice opens from page 0 through
	 * openPath.
	 */
	public void onFolderListClick(View v) {
		try {
			String path = getCurrentPath();
			if (path == null || path.isEmpty()) return;

			if(FileEntry.parse(path) == null) return;

			List<String> partLst = getViewer().getFolderListLast();
			if (partLst == null || partLst.size() <= 1) return;

			ZipFolderDialog.ZipFolderListener cl = new ZipFolderDialog.ZipFolderListener() {
				@Override
				public boolean onFolderChosen(final ZipFolderDialog d, String selectedFile) {
					try {
						FileEntry entry = FileEntry.parse(selectedFile);
						if (entry == null) return false;

						entry.setStartPage(0);
						openPath(entry.toString());
						return true;
					}
					catch (Exception e) {
						return false;
					}
				}

				@Override
				public void onCancelled(final ZipFolderDialog d) { }
			};

			ZipFolderDialog dlg = new ZipFolderDialog(this, R.string.folder, partLst,
					getCurrentPath(), cl);
			dlg.show();
		}
		catch (Exception e) { }
	}

	public void onHistory_ListClick(View view) {
		try {
			FileHistoryDialog dlg = new FileHistoryDialog(this, new FileListDialog.FileSelectListener() {
				@Override
				public boolean onFileSelected(FileListDialog d, String selectedFile) {
					try {
						if (selectedFile.isEmpty()) return false;

						ImageStorage.getSettings().openFileWithMode(activity, handler, selectedFile, ContentType.AUTO, true);
						return true;
					}
					catch (Exception e) { return false; }
				}

				@Override
				public void onDialogCancelled(FileListDialog d) { }
			});
			dlg.show();
		}
		catch (Exception e) {
		}
	}

	public void onImageQualityClick(View view) {
		onNoActionClick(view);
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
		builder.setTitle(AppUtils.getStringResource(this, R.string.image_quality))
			.setSingleChoiceItems(R.array.arrImageQuality, AppSettings.getQuality().getValue(), (dialogInterface, i) -> onQualityChosen(dialogInterface, i));
		ThemeUtils.styleDialog(builder);
	}

	/**
	 * Media keys go to the session first; volume keys run their configured actions and are
	 * consumed. keyDownHandled is set first so onKeyUp knows the press passed through here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			keyDownHandled = true;
			AppSettings.updateClock(activity, wakeLock, rootLayout, true);

			if (MediaSessionManager.handleKeyEvent(keyCode, event)) return true;

			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				handleAutoAction(AppSettings.getImageVolKeyUp());
				return true;
			}

			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				handleAutoAction(AppSettings.getImageVolKeyDown());
				return true;
			}
		}
		catch (Exception e) { }

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back acts on key-up. PAGE_LAST closes on the last page and otherwise jumps there.
	 * PAGE_LAST_FIRST closes past page 1 or on a one-page file, so only page 1 of a longer file
	 * jumps: page 1 of 10 goes to index 9, page 5 of 10 closes. Closing first tries to dismiss
	 * overlays or auto scroll. Other keys go to handleKeyWithMeta.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// onKeyDown 없이 들어온 키는 무시
		if(!keyDownHandled) return super.onKeyUp(keyCode, event);
		keyDownHandled = false;

		if(keyCode == KeyEvent.KEYCODE_BACK) {
			com.alvario.easyview.ezview.ExitAction backAction = AppSettings.getImageBackKey();
			if (backAction == com.alvario.easyview.ezview.ExitAction.PAGE_LAST) {
				if (getCurrentPageIndex() + 1 >= getPageCount()) backAction = com.alvario.easyview.ezview.ExitAction.CLOSE;
			} else if (backAction == com.alvario.easyview.ezview.ExitAction.PAGE_LAST_FIRST) {
				int page = getCurrentPageIndex() + 1;
				int max = getPageCount();
				if (page > 1 || page >= max) backAction = com.alvario.easyview.ezview.ExitAction.CLOSE;
			}

			if(backAction != com.alvario.easyview.ezview.ExitAction.PAGE_LAST
					&& backAction != com.alvario.easyview.ezview.ExitAction.PAGE_LAST_FIRST) {
				// 오버레이 표시 중이면 오버레이 숨김
				if (dismissOverlays(true)) {
					return true;
				}

				handleBackKey();
			} else {
				// 마지막 페이지로 이동
				setPage(getPageCount() - 1);
			}
			return true;
		}

		if (handleKeyWithMeta(keyCode, event)) {
			super.onKeyUp(keyCode, event);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	public void onMyBannerClick(View view) {
		AppSettings.openBanner(this);
	}

	/**
	 * A new intent for the running viewer: when its path parses, the viewer's file name is reset
	 * and the file opens through 2021.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		try {
			super.onNewIntent(intent);
			setIntent(intent);

			AppSettings.postEvent(2504);
			String last = ImageStorage.resolvePath(this);
			if (last != null && !last.isEmpty() && FileEntry.parse(last) != null) {
				getViewer().resetFileName();
				AppSettings.currentFile = last;
				sendRootDelayed(2021, 0);
			}
		} catch(Exception e) {
		}
	}

	public void onNoActionClick(View v) {
		AppUtils.hideKeyboard(this);
	}

	/**
	 * Skips the first call; later pauses stop the keep-alive timer, unregister the activity and
	 * handler, release the screen, stop animation and auto scroll, close dialogs and overlays,
	 * save settings, pause ads and unregister the receiver.
	 */
	@Override
	public void onPause() {
		try {
			if (pausedOnce) {
				stopKeepAlive();
				AppSettings.registerActivity(null);
				AppSettings.setMessageHandler(null);
				releaseScreen();
				try {
					if (!usingFileList && getViewer() != null) {
						getViewer().stopAnimation();
					}
					stopAutoScroll();
				} catch (Exception e) { }

				if (AppSettings.isLicensed()) {
					AppSettings.startLicenseFlow(this);
				}

				BaseDialog.dismissAll();
				hideAllOverlays();
				onViewOptionCloseClick(null);
				AppUtils.cancelToast();
				AppSettings.saveSettings(this);

				try {
					adController.pauseAds(this);
				}
				catch (Exception e) {
				}
				unregisterTimeReceiver();
				pauseHooks();
			}
			pausedOnce = true;
		} catch (Exception e) { }
		super.onPause();
	}

	/**
	 * After request 30003 is granted, the default cloud protocol is set up: Google Drive
	 * initializes storage and selects the source, while both OneDrive variants check SDK support,
	 * then select the source, log in and connect the account. Only the first grant result is
	 * checked.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		try {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			if (requestCode == 30003) {
				if (grantResults.length <= 0) return;
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;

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
					}
					catch (Exception e) { }

					ImageStorage.getSettings().selectSourceFor(this, profile);
				} else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE) {
					if (!OneDriveProvider.isSdkSupported()) {
						AppUtils.showToastRes(this, R.string.msg_not_os_support);
						return;
					}
					ImageStorage.initialize(this);
					ServerProfile profile = new ServerProfile();
					profile.setProtocol(ServerProfile.Protocol.ONEDRIVE);
					ImageStorage.getSettings().selectSourceFor(this, profile);

					ImageStorage.getSettings().currentSource().shouldLogin(this);
					ImageStorage.getSettings().currentSource().connectAccount(this, profile.getProtocol());
				} else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE_BIZ) {
					if (!OneDriveProvider.isSdkSupported()) {
						AppUtils.showToastRes(this, R.string.msg_not_os_support);
						return;
					}
					ServerProfile profile = new ServerProfile();
					profile.setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);
					ImageStorage.getSettings().selectSourceFor(this, profile);

					ImageStorage.getSettings().currentSource().shouldLogin(this);
					ImageStorage.getSettings().currentSource().connectAccount(this, profile.getProtocol());
				}
			}
		}
		catch (Exception e) { }
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			startOnce();
		}
		catch (Exception e) {
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Skips the first call, which follows onCreate; later resumes register this activity and
	 * handler, resume storage and ads, and repeat the window, option, receiver, brightness and
	 * keep-alive setup.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!resumedOnce) {
			resumedOnce = true;
			return;
		}
		StoragePaths.initialized = false;

		AppSettings.registerActivity(this);
		AppSettings.setMessageHandler(handler);

		if (getViewer() != null) {
			getViewer().resumed = true;
		}

		try {
			ImageStorage.getSettings().resumeAll(this);
		}
		catch (Exception e) { }

		try {
			AppSettings.initLanguage(this);

			resumeHooks();

			try {
				adController.resumeAds(this);
			}
			catch (Exception e) {
			}

			setupTopControls();
			updateOptionTexts();
			resetTouchState();
			registerTimeReceiver();

			// 밝기 설정 복원
			AppSettings.applyScreenBright(this);
			AppSettings.applyContextSettings(this);
			AppSettings.updateSystemBars(this, wakeLock, rootLayout, FileType.IMAGE);
			startKeepAlive();

			if (getViewer() != null) { getViewer().startAnimation(); }
		} catch(Exception e) {
		}
	}

	/**
	 * Saves the current path and split page under the keys onCreate reads back, and lets the
	 * viewer save its zoom state.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		try {
			if (getViewer() != null) {
				outState.putString("last_file", getCurrentPath());
				outState.putInt("last_split_page", getViewer().getSplitPage());
				getViewer().saveCurrentZoomState();
			}
		} catch(Exception e) {
		}

		super.onSaveInstanceState(outState);
	}

	public void onScreenRotateClick(View view) {
		try {
			if (getViewer() == null) return;

			String[] arr = AppSettings.getScreenRotateNames(this);
			AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
			builder.setItems(arr, (di, which) -> onRotationChosen(di, which));
			ThemeUtils.styleDialog(builder);
		}
		catch (Exception e) { }
	}

	public void onSplitDirectClick(View view) {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
		builder.setSingleChoiceItems(R.array.arrViewDirect_Image, (AppSettings.isViewDirect() ? 1 : 0),
				(dialog, which) -> onDirectionChosen(dialog, which));
		ThemeUtils.styleDialog(builder);
	}

	public void onSplitModeClick(View view) {
		AlertDialog.Builder builder = AppUtils.createAlertBuilder(this);
		builder.setSingleChoiceItems(R.array.arrImageSplit, AppSettings.getImageSplitMode().getValue(), (di, which) -> onLayoutSplitModeChosen(di, which));
		ThemeUtils.styleDialog(builder);
	}

	/**
	 * The menu bar is hidden, refreshed by updateNavBar, then shown through showOverlay with hide
	 * set so it becomes the newest overlay.
	 */
	public void onViewMenuClick(View view) {
		try {
			hideAllOverlays();
			if (getViewer() == null) return;

			LinearLayout layout = getMenuLayout();
			AppUtils.hideViewGone(layout);
			if (layout != null) {
				updateNavBar(true);
				showOverlay(layout, true);
			}
		}
		catch (Exception e) { }
	}

	public void onViewMenuCloseClick(View view) {
		dismissOverlays(false);
	}

	public void onViewOptionClick(View view) {
		if (getViewer() != null) {
			showOptionPanel();
		}
	}

	public void onViewOptionCloseClick(View view) {
		closeViewOptions();
	}

	/**
	 * On each focus change the bars are updated; on gaining focus the status bar gets the last
	 * background color again.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			super.onWindowFocusChanged(hasFocus);
			if (isFinishing()) return;

			AppSettings.updateSystemBars(this, wakeLock, rootLayout, FileType.IMAGE);
			AppUtils.cancelToast();

			try {
				if (getViewer() != null) {
					getViewer().getTextInfo();
				}
			}
			catch (Exception e) { }

			if (hasFocus) {
				AppSettings.setStatusBarColor(this, lastBackColorInt);
			}
		} catch (Exception e) { }
	}

	// 다음 파일 / 이전 파일 열기
	public void moveFile(boolean next) {
		try {
			// In list mode the search starts from the last loaded path going forward, or the first
			// going back. The storage renderer is tried first, then the folder order from
			// AppSettings; with no target a first- or last-file toast appears. Unless the resume
			// prompt is OPEN_NOW, the target is confirmed through 2012.
			if (usingFileList) {
				if (pagerController == null) return;
				boolean confirm = AppSettings.getResumePrompt() != ResumePrompt.OPEN_NOW;

				String from = pagerController.getFirstPath();
				if(next) from = pagerController.getLastPath();

				String target = "";
				FileEntry entry = findNextFile(from, next);
				if(entry != null) target = entry.toString();

				if (target.isEmpty()) {
					if(next) {
						target = AppSettings.findNextEntry(this, from, AppSettings.isShuffle());
					} else {
						target = AppSettings.findPrevEntry(this, from, AppSettings.isShuffle());
					}
				}
				if(target.isEmpty()) {
					if (!next) {
						AppUtils.showToastRes(this, R.string.msg_file_open_first);
					} else {
						AppUtils.showToastRes(this, R.string.msg_file_open_last);
					}
					return;
				}

				AppSettings.currentFile = target;
				if(confirm) {
					sendRoot(2012);
				} else {
					openImageFile(target, AppSettings.getImageSplitMode(), false);
				}
			} else {
				if (getViewer() == null) return;
				getViewer().openAdjacentFile(next);
			}
		}
		catch (Exception e) { }
	}

	/**
	 * Does nothing when the resume-prompt setting is NONE, which turns off file changes from list
	 * ends and edge scrolls.
	 */
	public void moveFileSafe(boolean next) {
		try {
			if(AppSettings.getResumePrompt() == ResumePrompt.NONE) return;
			moveFile(next);
		} catch(Exception e) {
		}
	}

	/**
	 * Tap zones on the list: top below 40 % of the height, bottom above 60 %, left below 40 % of
	 * the width, right above 60 %. Example for a 2000 px tall list: y < 800 is top, y > 1200
	 * bottom, the band between is neither.
	 */
	protected boolean isBottomZone(MotionEvent e) {
		if (recyclerView == null) return false;
		return e.getY() > recyclerView.getHeight() * 3.0f / 5.0f;
	}

	public boolean isAutoScrolling() {
		return autoScrollTimer != null;
	}

	protected boolean isLeftZone(MotionEvent e) {
		if (recyclerView == null) return false;
		return e.getX() < recyclerView.getWidth() * 2.0f / 5.0f;
	}

	protected boolean isRightZone(MotionEvent e) {
		if (recyclerView == null) return false;
		return e.getX() > recyclerView.getWidth() * 3.0f / 5.0f;
	}

	protected boolean isTopZone(MotionEvent e) {
		if (recyclerView == null) return false;
		return e.getY() < recyclerView.getHeight() * 2.0f / 5.0f;
	}

	private void resumeHooks() { }

	private void pauseHooks() { }

	private void markRotateSelected(int buttonId) { }

	private void setupSideLayout() { }

	private void setupOptionPanelLayout() { }

	/**
	 * Passes insets to onCutoutInsets and returns them unchanged.
	 */
	public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
		onCutoutInsets(v, insets);
		return insets;
	}

	/**
	 * Animates the list's scale from s to e, one step per frame through postOnDecor. Each step
	 * adds factor (+0.05 growing, -0.05 shrinking) and truncates to hundredths; the extra 0.001
	 * keeps a float such as 1.0999 from truncating to 1.09. Example 1 to 2: 1.05, 1.10, ..., 2.00,
	 * then the next run finds scaleRate equal to stopRate and stops reposting. Scale is held at 1
	 * or above.
	 */
	private class ZoomRunnable implements Runnable {
		private float scaleRate = 0.0f;
		private float startRate = 0.0f;
		private float stopRate = 0.0f;
		private boolean stop = false;
		private float factor = 0.05f;
		private View viewer = null;

		public ZoomRunnable(View v, float s, float e) {
			viewer = v;
			startRate = s;
			stopRate = e;
			scaleRate = s;

			// A missing view, equal ends or a non-positive scale leaves the runnable stopped
			// before it starts.
			if(v == null || s == e || s <= 0.0f || e <= 0.0f) {
				stop = true;
			}

			if(s > e)
				factor = -0.05f;
		}

		@Override
		public void run() {
			if(stop) return;
			try {
				if(viewer == null) {
					stop = true;
					return;
				}
				// Reaching the target exactly ends the animation without posting again.
				if(scaleRate == stopRate) {
					return;
				}

				// 0.01 단위로 절사
				scaleRate = (int) ((scaleRate + factor + 0.001f) * 100.0f) / 100.0f;
				// A step that overshoots the target stops without being applied.
				if (scaleRate < 1.0f) scaleRate = 1.0f;

				if(factor > 0.0f && scaleRate > stopRate) {
					stop = true;
					return;
				}

				if(factor < 0.0f && scaleRate < stopRate) {
					stop = true;
					return;
				}

				currentZoom = scaleRate;
				viewer.setScaleX(scaleRate);
				viewer.setScaleY(scaleRate);

				// The horizontal scroll bar shows only while zoomed in.
				viewer.setHorizontalScrollBarEnabled(currentZoom > 1.0f);

				postOnDecor(this);
			} catch(Exception e) { }
		}
	}

	/**
	 * Gestures recognized on the list. Double taps zoom only in the center area outside all four
	 * edge zones, single taps go to handleSingleTap first, and long presses go to touchListener's
	 * onTouch.
	 */
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (e.getPointerCount() > 1) return true;

			if (isTopZone(e)) return true;
			if (isBottomZone(e)) return true;
			if (isLeftZone(e)) return true;
			if (isRightZone(e)) return true;

			// 확대 단계: 1 -> 2 -> 4 -> 2.05 -> 1
			float n = currentZoom;
			// 2.05 marks the way down from 4, so the next double tap returns to 1 instead of
			// climbing to 4 again; any zoom below 2 goes to 2.
			float d = 2.0f;
			if (n >= 4.0f) {
				d = 2.05f;
			} else if (Math.abs(n - 2.05f) < 0.01f) {
				d = 1.0f;
			} else if (n >= 2.0f) {
				d = 4.0f;
			}
			ZoomRunnable zoom = new ZoomRunnable(recyclerView, n, d);
			postOnDecor(zoom);

			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (touchListener != null) {
				MenuAction hit = resolveHit(GestureType.LONG_PRESS, e);
				touchListener.onTouch(e, hit);
			} else {
				super.onLongPress(e);
			}
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (handleSingleTap(e)) return true;

			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}
	}
}
