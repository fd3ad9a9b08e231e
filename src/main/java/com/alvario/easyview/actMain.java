/*
 * Runs the main screen of a file viewer: five file pages sit in a ViewPager2 kept in step with a
 * TabLayout, next to a list of saved device profiles. Most work is posted as integer codes to a
 * main-looper Handler, whose callback tries the handleMessage switch, then
 * pagerAdapter.matchesAny, then handleOtherMessage for codes from 5000. Startup goes from onCreate
 * through initializeApp and startAppFlow to a biometric or passcode check, then code 2300, which
 * builds the tabs and pager and restores the launch or last file. Methods share state mostly
 * through static AppSettings fields such as currentPath, selectedPath and selectedType, written
 * before a code is posted.
 */
package com.alvario.easyview;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.FileEntry;
import app.catalog.ExpandableListHelper;
import app.catalog.FileSearcher;
import app.catalog.FileType;
import app.catalog.PermissionHelper;
import app.catalog.ServerProfile;
import app.catalog.ThemeColors;
import app.worker.InteractionLock;
import app.catalog.ShuffleCache;

import com.alvario.easyview.dialog.AppPickerDialog;
import com.alvario.easyview.dialog.BaseDialog;
import com.alvario.easyview.dialog.FileInfoDialog;
import com.alvario.easyview.dialog.HostAddDialog;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AnalyticsHelper;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.BiometricAuthHelper;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.ExitAction;
import app.catalog.ExpandableListHelper;
import com.alvario.easyview.settings.FileOperation;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.PasscodeDialog;
import com.alvario.easyview.settings.PendingQueue;
import com.alvario.easyview.settings.ResumePrompt;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.cloud.DropboxSupport;
import com.alvario.easyview.cloud.FtpCache;
import com.alvario.easyview.cloud.GoogleDriveCache;
import com.alvario.easyview.cloud.OneDriveProvider;
import com.alvario.easyview.cloud.OneDriveProvider2;
import com.alvario.easyview.cloud.SftpProvider;
import com.alvario.easyview.cloud.SmbFileSource;
import com.alvario.easyview.cloud.WebDavClient;
import com.alvario.easyview.viewer.AppItem;
import com.alvario.easyview.viewer.DeviceListAdapter;
import com.alvario.easyview.viewer.DeviceListModel;
import com.alvario.easyview.filebrowser.FavoritePage;
import com.alvario.easyview.filebrowser.FilePanel;
import com.alvario.easyview.filebrowser.PagerAdapter;
import com.alvario.easyview.filebrowser.PathPage;
import com.alvario.easyview.filebrowser.RecentPage;
import com.alvario.easyview.filebrowser.SearchPage;
import com.alvario.easyview.filebrowser.StoragePage;
import com.alvario.easyview.other.FileListItemBinder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class actMain extends AppCompatActivity {

    /**
     * Reacts to minute ticks and to media mount/removal broadcasts.
     */
    private class TimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action == null) return;
                // The action is matched with contains rather than equals. A tick passes the
                // activity's wake lock and root layout to updateSystemBars once a minute.
                if (action.contains(Intent.ACTION_TIME_TICK)) {
                    AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
                } else if (action.contains(Intent.ACTION_MEDIA_MOUNTED)
                    || action.contains(Intent.ACTION_MEDIA_REMOVED)) {
                    // Mount and removal trigger a storage rescan, but updateExternalStorageDevices
                    // skips any scan within 10 seconds of the previous one, so a burst of mount
                    // broadcasts yields a single scan.
                    updateExternalStorageDevices();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Self-reference that anonymous classes and lambdas below pass wherever a Context or the
     * activity is needed, without writing actMain.this.
     */
    final actMain activity = this;
    private final boolean initFlag = false;
    /**
     * Page controllers in tab order: PathPage, StoragePage, FavoritePage, RecentPage, SearchPage.
     * setupTabsAndPager fills the list, and code 1999 and consumePendingFile index into it by tab
     * position, so index 0 must stay the path page.
     */
    private final ArrayList<FilePanel> pages = new ArrayList<>();
    /**
     * Built at field initialization with the activity reference. scheduleBannerLoad configures it,
     * onPause and onResume pause and resume its ads, and onDestroy closes it.
     */
    private final AdController adManager = new AdController(activity);

    private PowerManager.WakeLock wakeLock = null;
    private CoordinatorLayout rootLayout = null;
    private TabLayout tabLayout = null;
    private ViewPager2 pager = null;
    private PagerAdapter pagerAdapter = null;
    /**
     * Kept from onCreate. restoreLastSelection returns early when it is non-null, so an activity
     * recreated from saved state does not reopen the launch or last file.
     */
    private Bundle savedInstanceState;
    private BroadcastReceiver timeReceiver = null;
    private DeviceListAdapter deviceAdapter;
    /**
     * Row of the device list last tapped or long-pressed. refreshDeviceList resets it to 0. The
     * editors use it to skip the profile being edited during the duplicate check, and the move
     * buttons use it to swap adapter rows and move the highlight.
     */
    private int selectedDeviceIndex = -1;
    private PermissionHelper permissionHelper = null;
    /**
     * Main-looper handler made in createHandler during initializeApp. Every postMessage goes
     * through it, so codes posted before initializeApp pass a null handler to
     * AppUtils.sendMessage.
     */
    private Handler handler = null;

    /**
     * Set true before opening a path from the launch intent. openPath passes the value it held to
     * openFileWithMode, reads false during that call, and then restores the value.
     */
    private boolean suppressOpen = false;
    /**
     * Makes checkStorageOnRestart ask for storage access only on its first call in this instance;
     * later calls run updateStorages instead.
     */
    private boolean storageChecked = false;
    /**
     * Time of the last accepted reload tap, used to ignore reload taps that come within 500 ms of
     * it.
     */
    private long lastReloadTime = 0;
    /**
     * Key code of the last key down. A different code resets keyPressCount to 0.
     */
    private int lastKeyCode = -1;
    /**
     * Number of quick presses of the same key. onKeyDown raises it, a gap over 500 ms or a
     * different key resets it, and handleBackKey reads it to detect a double back press.
     */
    private int keyPressCount = 0;
    /**
     * Time of the last key down. 0 means no press has been timed yet, so the 500 ms gap test is
     * skipped.
     */
    private long lastKeyTime = 0;
    /**
     * True between a key down seen by this activity and its key up. An up with no matching down
     * only resets the counters.
     */
    private boolean keyDown = false;
    /**
     * Time of the last storage scan, limiting updateExternalStorageDevices to one scan per 10
     * seconds.
     */
    private long lastScanTime = 0;
    private boolean resumedOnce = false;
    /**
     * False until the first onPause, which skips the cleanup work and only sets this flag.
     */
    private boolean wasPaused = false;
    /**
     * Makes onWindowFocusChanged ignore the first focus event, since onCreate already calls
     * onWindowFocused.
     */
    private boolean focusSeen = false;
    /**
     * Timer made by startRefreshTimer. stopRefreshTimer cancels it and sets it to null, so at most
     * one timer is held at a time.
     */
    private Timer refreshTimer = null;
    /**
     * Kept so that a second setupTabsAndPager unregisters the previous callback before registering
     * a new one, instead of stacking them on the pager.
     */
    private ViewPager2.OnPageChangeCallback pageChangeCallback = null;

    /**
     * Shows a confirmation dialog for exit, open-last, open-next or open-as-text actions.
     */
    final void showConfirmDialog(ExitAction action, String extra) {
        // Any exception while resolving text or building or showing the dialog is swallowed, and
        // no dialog appears.
        try {
            // Resolve dialog body text from resources
            String message = "";
            // An action outside these four leaves the message empty, and the dialog is still shown
            // with an empty body.
            if (action == ExitAction.APP_EXIT) {
                message = getString(R.string.dlg_app_exit);
            } else if (action == ExitAction.OPEN_LAST) {
                message = getString(R.string.dlg_open_last);
            } else if (action == ExitAction.OPEN_NEXT) {
                message = getString(R.string.dlg_open_next);
            } else if (action == ExitAction.OPEN_TEXT_SELECT) {
                message = getString(R.string.dlg_open_text_select);
            }
            // Dismiss any open dialogs before showing a new one
            BaseDialog.dismissAll();
            // The extra string goes into the dialog as its input value. onConfirm gets inputText
            // back, and the branches below treat it as the path to open.
            FileInfoDialog dialog = new FileInfoDialog(activity, "", message, extra, new FileInfoDialog.InputDialogListener() {
                @Override
                public void onConfirm(FileInfoDialog iDialog, String inputText) {
                    // Exit the app or open the file based on the confirmed action
                    if (action == ExitAction.APP_EXIT) {
                        exitApp(false);
                    } else if (action == ExitAction.OPEN_TEXT_SELECT) {
                        // The file is already local here; opening it through openPath again would
                        // ask the same question.
                        AppSettings.openText(activity, AppSettings.getIntentLauncher(), inputText);
                    } else {
                        // OPEN_LAST and OPEN_NEXT both go through openPath, which parses the path
                        // and hands it to the settings object's openFileWithMode.
                        openPath(inputText);
                    }
                }

                @Override
                public void onCancel(FileInfoDialog iDialog) {}
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Dispatches add-device popup menu selections.
     */
    private boolean onAddMenuItem(MenuItem menuItem) {
        // IDs match those given in btnMainDevice_AddClick: 40 FTP, 41 SFTP, 42 SMB, 43 GDRIVE, 44
        // DROPBOX, 45 WEBDAV, 46 ONEDRIVE, 47 ONEDRIVE_BIZ, 48 app device. Unknown IDs do nothing,
        // and true is returned for all of them, so the popup counts every click as handled.
        switch (menuItem.getItemId()) {
            case 40:
                addFtpDevice();
                break;
            case 41:
                addSftpDevice();
                break;
            case 42:
                addSmbDevice();
                break;
            case 43:
                addGoogleDriveDevice();
                break;
            case 44:
                addDropboxDevice();
                break;
            case 45:
                addWebDavDevice();
                break;
            case 46:
                addOneDriveDevice();
                break;
            case 47:
                addOneDriveBizDevice();
                break;
            case 48:
                addAppDevice(null);
                break;
        }
        return true;
    }

    /**
     * Posts a delayed dialog on the UI thread after a 100ms Timer delay.
     */
    private void scheduleDialog(ExitAction action, String extra) {
        // Each call starts a new java.util.Timer whose thread runs the task after 100 ms.
        // DelayedDialog then posts a Runner to the UI thread, because views may only be touched
        // there.
        try {
            TimerTask task = new DelayedDialog(this, action, extra);
            new Timer().schedule(task, 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * Checks whether the page of the given tab is ready.
     */
    private boolean isTabConnected(int index) {
        // An empty path makes checkTabConnected return the page's isBusy() result without loading
        // anything. It returns false if the adapter or page lookup throws.
        return checkTabConnected(index, "");
    }

    /**
     * Shows the host add/edit dialog for the given protocol and existing profile.
     * The duplicate check skips the profile at selectedDeviceIndex.
     */
    private void showDeviceEditor(ServerProfile existing, ServerProfile.Protocol protocol) {
        try {
            // selectedDeviceIndex is given to the dialog when it is built. The onSave callback
            // below reads the field again when it runs, so a tap on another row in between changes
            // which entry is skipped.
            HostAddDialog dialog = new HostAddDialog(activity, existing, protocol, selectedDeviceIndex, new HostAddDialog.Callback() {
                @Override
                public boolean onSave(HostAddDialog editor, ServerProfile profile) {
                    // Ensure no matching device exists (skip the profile being edited)
                    List<ServerProfile> devices = AppSettings.getDevices();
                    if (devices != null) {
                        for (int i = 0; i < devices.size(); i++) {
                            // Skipping this index lets an edited profile be saved over its own
                            // entry without matching itself as a duplicate. A new profile skips
                            // none (the index is left from the last tapped device row).
                            if (existing != null && i == selectedDeviceIndex) continue;
                            ServerProfile device = devices.get(i);
                            // An entry for which differsFrom(profile) returns true refuses the
                            // save with the data-exists toast, and false goes back to the dialog.
                            // With existing null, every stored entry is compared.
                            if (device != null && device.differsFrom(profile)) {
                                AppUtils.showToastRes(activity, R.string.msg_device_ftp_data_exist);
                                return false;
                            }
                        }
                    }
                    // Persist the profile, then reload the current page or post a refresh
                    if (AppSettings.saveProfile(activity, profile, true)) {
                        // Rebuilding the list from AppSettings also resets selectedDeviceIndex to
                        // 0.
                        refreshDeviceList();
                        // For a remote current path the page reloads at once. Otherwise message
                        // 2000 later calls postRefresh on the current page through the handler.
                        if (StoragePaths.isRemote(activity, AppSettings.currentPath)) {
                            reloadCurrentPage();
                        } else {
                            postMessage(2000);
                        }
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCancelled(HostAddDialog editor) {}
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens a path in the specified tab, or checks the tab's readiness when no path is given.
     */
    private boolean checkTabConnected(int tabPos, String path) {
        try {
            // Delegate to the page at the given position
            if (path == null || path.isEmpty()) {
                // With no path, the result is the page's busy flag.
                return pagerAdapter.getPage(tabPos).isBusy();
            }
            // Otherwise the page loads the path and reloadPath's result is returned. A missing
            // adapter or page throws, and that is reported as false.
            return pagerAdapter.getPage(tabPos).reloadPath(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void onAddMenuDismissed(PopupMenu menu) {
        // onNoActionClick has an empty body, so dismissing the add menu changes nothing.
        onNoActionClick(null);
    }

    /**
     * Shows the overlay used to move the given device up or down in the device list.
     */
    private void showFtpMoveLayer(ServerProfile profile) {
        // A null profile or a missing overlay layout returns after only the keyboard has been
        // hidden. The overlay appears only when both move buttons are found.
        try {
            AppUtils.hideKeyboard(activity);
            if (profile == null) return;
            LinearLayout layout = findViewById(R.id.layerDeviceFtp_Move);
            if (layout == null) return;
            // Keep the profile name for the button callbacks; display the stored user name
            final String name = profile.getName();
            AppUtils.setTextIfChanged(layout.findViewById(R.id.txtDevice_Name), profile.getUser());
            // Resolve protocol type and update the device icon
            ServerProfile.Protocol protocol = profile.getProtocol();
            ImageView img = layout.findViewById(R.id.imgDevice);
            if (img != null) {
                if (profile.getProtocol() == ServerProfile.Protocol.APP) {
                    // App devices keep a package name in host, set by addAppDevice, so their icon
                    // comes from that installed app. Other protocols use a themed drawable named
                    // for the protocol.
                    img.setImageDrawable(AppUtils.getAppIcon(activity, profile.getHost()));
                } else {
                    img.setImageResource(ThemeUtils.getDrawableIdForTheme(activity, AppSettings.getProtocolIconName(protocol), "dark"));
                }
            }
            ImageView btnMoveUp = layout.findViewById(R.id.imgDeviceMoveLeft);
            ImageView btnMoveDown = layout.findViewById(R.id.imgDeviceMoveRight);
            if (btnMoveUp != null && btnMoveDown != null) {
                // Move profile up/down in the device list
                btnMoveUp.setOnClickListener((v) -> moveDeviceUp(name, v));
                btnMoveDown.setOnClickListener((v) -> moveDeviceDown(name, v));
                AppUtils.showView(layout);
            }
        } catch (Exception ignored) {
        }
    }

    private void startRefreshTimer() {
        try {
            // Cancelling any previous timer first means the calls from initializeApp and onResume
            // together leave one timer. The new task runs at once and then every 10,000 ms.
            stopRefreshTimer();
            refreshTimer = new Timer();
            Runnable runnable = () -> { };
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                }
            };
            refreshTimer.schedule(task, 0, 10000);
        } catch (Exception ignored) {
        }
    }

    private void applyWindowSettings() {
        // Installed as every page's refresh callback by setupPages.
        AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
    }

    private void releaseLocks() {
        // Called from onDestroy and from every onPause after the first. It hands the wake lock to
        // AppUtils.releaseWakeLock and passes false to setKeepScreenOn for the root layout.
        AppUtils.releaseWakeLock(wakeLock);
        AppUtils.setKeepScreenOn(activity, rootLayout, false);
    }

    private void startupTasks() {
        // Runs once code 2300 has built the tabs. Each step has its own try, so a failure while
        // restoring the last file still lets InteractionLock.acquire run.
        try {
            restoreLastSelection();
        } catch (Exception ignored) {
        }
        try {
            InteractionLock.acquire();
        } catch (Exception ignored) {
        }
    }

    private boolean handleMessage(Message message) {
        // The return value tells the Handler whether the message was consumed. A case that breaks,
        // instead of returning, also goes through pagerAdapter.matchesAny and handleOtherMessage.
        // For example, 2000 runs postRefresh, then matchesAny(2000) is tried, then
        // handleOtherMessage returns false because 2000 is below 5000.
        try {
            // Keep the static handler reference in AppSettings current
            AppSettings.setMainHandler(handler);
            int msg = message.what;
            switch (msg) {
                case 1000:
                    // 1000 is consumed with no action.
                    return true;
                case 1999:
                    // Re-apply visual settings after returning from the settings screen
                    FileListItemBinder.setDarkIcons(true);
                    AppSettings.applyContextSettings(activity);
                    applyTheme(true);
                    AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
                    if (pager != null) {
                        pager.setUserInputEnabled(AppSettings.isSwipeMenuTab());
                    }
                    try {
                        pagerAdapter.initAllPages();
                    } catch (Exception ignored) {
                    }
                    try {
                        pagerAdapter.getCurrentSource().notifyChanged();
                    } catch (Exception ignored) {
                    }
                    if (pages != null) {
                        // setupPages re-applies each page's refresh callback and list enabled flag
                        // before the layout modes are compared.
                        setupPages();
                        boolean modeChanged = false;
                        for (int i = 0; i < pages.size(); i++) {
                            FilePanel ctrl = pages.get(i);
                            // Rebuild pages whose layout mode differs from the current setting
                            if (ctrl.layoutModeEnabled && ctrl.getLayoutMode() != AppSettings.getLayoutMode()) {
                                ctrl.getFileList().clear();
                                ctrl.setLayoutMode(AppSettings.getLayoutMode(), true);
                                // Reload the current tab immediately; mark others as busy
                                if (getCurrentTab() == i) {
                                    // Only the visible page reloads now. A page marked busy loads
                                    // when its tab is selected again.
                                    ctrl.reload();
                                } else {
                                    ctrl.setBusy(true);
                                }
                                modeChanged = true;
                            }
                        }
                        // When any page was rebuilt, the 2001 refresh is skipped, since the
                        // current tab has already reloaded.
                        if (modeChanged) return true;
                    }
                    // With no layout change, 2001 refreshes the current tab after the new settings
                    // are applied.
                    postMessage(2001);
                    break;
                case 2000:
                    try {
                        // posted by showDeviceEditor after a profile is saved while the current
                        // path is local.
                        getCurrentPage().postRefresh();
                    } catch (Exception ignored) {
                    }
                    break;
                case 2001:
                    try {
                        // Tabs 1 to 3 reload their lists through refreshPage(false). Tab 0, tab 4
                        // and any other index get postRefresh.
                        if (getCurrentTab() == 1 || getCurrentTab() == 2 || getCurrentTab() == 3) {
                            refreshPage(false);
                        } else {
                            if (getCurrentPage() != null) getCurrentPage().postRefresh();
                        }
                    } catch (Exception ignored) {
                    }
                    break;
                case 2002:
                    // 2002 sends AppSettings.currentPath through openDevicePath, which loads it in
                    // tab 0 or posts 2041 from another tab.
                    openDevicePath(AppSettings.currentPath);
                    break;
                case 2003:
                    try {
                        getCurrentPage().notifyInvalidated();
                    } catch (Exception ignored) {
                    }
                    break;
                case 2004:
                    // Process any file path received via external intent
                    consumePendingFile(true);
                    return true;
                case 2010:
                    // openLastFile and openFirstFile answer with further codes: 2100 or 2101 when
                    // nothing is found, 2012 to confirm first, 2020 to open directly.
                    openLastFile();
                    break;
                case 2011:
                    openFirstFile();
                    break;
                case 2012: {
                    // The root part of the selected path becomes the confirm dialog's text, and on
                    // confirm openPath receives it. An unparsable path returns false at once,
                    // before the later stages are tried.
                    FileEntry entry = FileEntry.parse(AppSettings.selectedPath);
                    if (entry == null) {
                        return false;
                    }
                    scheduleDialog(ExitAction.OPEN_NEXT, entry.getRootPart());
                    return true;
                }
                case 2020:
                    // Codes 2020 and 2023 open AppSettings.selectedPath as auto-detected or text
                    // content; 2022 reopens the image viewer's AppSettings.currentFile as an image.
                    openFile(AppSettings.selectedPath, ContentType.AUTO);
                    break;
                case 2022:
                    openFile(AppSettings.currentFile, ContentType.IMAGE);
                    break;
                case 2023:
                    openFile(AppSettings.selectedPath, ContentType.TEXT);
                    break;
                // Tab change requests
                case 2041:
                    // 2041 loads currentPath into the first page before selecting tab 0.
                    // openDevicePath posts it when called while another tab is shown.
                    checkTabConnected(0, AppSettings.currentPath);
                    selectTabPosition(0, false);
                    return true;
                case 2042:
                    // 2042 to 2045 only select tabs 1 to 4. setupTabsAndPager posts 2042 to 2044
                    // for the configured startup tab.
                    selectTabPosition(1, false);
                    return true;
                case 2043:
                    selectTabPosition(2, false);
                    return true;
                case 2044:
                    selectTabPosition(3, false);
                    return true;
                case 2045:
                    selectTabPosition(4, false);
                    return true;
                case 2100:
                    AppUtils.showToastRes(activity, R.string.msg_file_open_first);
                    break;
                case 2101:
                    AppUtils.showToastRes(activity, R.string.msg_file_open_last);
                    break;
                case 2112:
                    // 2112 to 2115 are handed straight to AppSettings. Only 2112 breaks and so
                    // goes on to the adapter and handleOtherMessage checks.
                    AppSettings.resetViewState();
                    break;
                case 2113:
                    AppSettings.showSortDialog(activity);
                    return true;
                case 2114:
                    AppSettings.clearCache(activity, AppSettings.currentPath, "");
                    return true;
                case 2115:
                    AppSettings.showRenameDialog(activity);
                    return true;
                case 2300: {
                    // 2300 is posted once the biometric or passcode check passes, or at once when
                    // startupDone is already set. startupDone becomes true before the pages are
                    // built.
                    boolean done = AppSettings.startupDone;
                    AppSettings.startupDone = true;
                    // This runs for every 2300, so a second 2300 clears and rebuilds the pages and
                    // re-attaches the tab and pager listeners.
                    setupTabsAndPager();
                    Runnable postStartup = () -> startupTasks();
                    // Run right away if startup had already completed before
                    if (!done) {
                        // On the first run, startupTasks is handed to AppSettings.runWhenReady,
                        // which decides when it runs.
                        AppSettings.runWhenReady(activity, postStartup);
                    } else {
                        postStartup.run();
                    }
                    return true;
                }
                case 2402:
                    // 2402 finishes the app without asking.
                    exitApp(false);
                    break;
                case 2700:
                    // 2700 re-initializes app state, and 2701 re-applies the saved theme without
                    // forcing it, which skips most view coloring under the black theme.
                    AppSettings.initAppState(activity);
                    return true;
                case 2701:
                    applyTheme(false);
                    return true;
                case 30000:
                    ImageStorage.getSettings().showDebug(activity);
                    return true;
                default:
                    break;
            }
            try {
                // Forward to the page adapter for any page-specific messages
                if (pagerAdapter != null && pagerAdapter.matchesAny(message.what)) {
                    return true;
                }
            } catch (Exception ignored) {
            }
            // A code that reaches here below 5000 gets false from handleOtherMessage.
            return handleOtherMessage(message.what);
        } catch (Exception ignored) {
            return false;
        }
    }

    private void onDevicePopupDismissed(PopupMenu menu) {
        // As with the add menu, the dismiss target has an empty body.
        onNoActionClick(null);
    }

    /**
     * Builds and shows the device popup menu for the given device position and view.
     */
    private boolean showDevicePopup(View view, int position, String itemValue) {
        // An unparsable item returns false to the adapter before selectedDeviceIndex changes, so
        // the selection stays on the previous row.
        ServerProfile profile = ServerProfile.parse(itemValue);
        if (profile == null) return false;
        selectedDeviceIndex = position;
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        // Account-switch item for OneDrive protocols
        if (profile.getProtocol() == ServerProfile.Protocol.ONEDRIVE || profile.getProtocol() == ServerProfile.Protocol.ONEDRIVE_BIZ) {
            // IDs 13, 14, 16 and 17 are dispatched in onDeviceMenuItem, with labels taken from
            // arrPopupFtp entries 0 to 3.
            menu.add(1, 17, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtp, 0));
        }
        // Edit option, not offered for the cloud drives
        if (profile.getProtocol() != ServerProfile.Protocol.GDRIVE && profile.getProtocol() != ServerProfile.Protocol.DROPBOX && profile.getProtocol() != ServerProfile.Protocol.ONEDRIVE && profile.getProtocol() != ServerProfile.Protocol.ONEDRIVE_BIZ) {
            menu.add(1, 13, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtp, 1));
        }
        // Delete (14) and move (16) appear for every protocol. So a GDRIVE profile shows only 14
        // and 16, and a ONEDRIVE profile shows 17, 14 and 16.
        menu.add(1, 14, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtp, 2));
        menu.add(1, 16, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtp, 3));
        // The parsed profile is captured by the listener, so the chosen action works on the
        // profile as parsed at long-press time.
        popup.setOnMenuItemClickListener((menuItem) -> onDeviceMenuItem(profile, menuItem));
        popup.setOnDismissListener(menu2 -> onDevicePopupDismissed(menu2));
        popup.show();
        return true;
    }

    /**
     * Handles a device tap: launches an app-type device or opens the device's path.
     */
    private boolean onDeviceClick(View view, int position, String itemValue) {
        try {
            // Returns true only for app devices. A parsed non-app device returns false even after
            // its path is opened, and so do a parse failure and any exception.
            ServerProfile profile = ServerProfile.parse(itemValue);
            if (profile == null) {
                return false;
            }
            selectedDeviceIndex = position;

            // The storage object is initialized before any getSettings() call in this method.
            ImageStorage.initialize(activity);
            if (profile.getProtocol() == ServerProfile.Protocol.APP) {
                // App-type device -- launch the selected Android application
                AppUtils.launchApp(activity, profile.getHost());
                return true;
            }
            // selectSourceFor gets the profile before the path is built and opened in the first
            // tab.
            ImageStorage.getSettings().selectSourceFor(activity, profile);
            String path = AppUtils.joinPath(profile.getName(), profile.getPath());

            // SMB/SMB2 devices open at the device root
            if (profile.getProtocol() == ServerProfile.Protocol.SMB || profile.getProtocol() == ServerProfile.Protocol.SMB2) {
                path = profile.getName();
            }

            // Prefer the last opened path if it belongs to this device
            String lastPath = ImageStorage.getSettings().getLastPath();
            // The check includes the slash: for a device named "nas", a last path of "nas/photos"
            // is used, but "nas2/photos" is not. An empty last path keeps the device's own path.
            if (!lastPath.isEmpty() && lastPath.startsWith(profile.getName() + "/")) {
                path = lastPath;
            }
            openDevicePath(path);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Removes the OneDrive device, re-registers it with a fresh login and opens it.
     */
    private void switchOneDriveAccount(ServerProfile profile, DialogInterface dialog, int which) {
        try {
            // The account is flagged for login and its cached lists cleared before the old entry
            // is removed and the list saved and redrawn.
            ImageStorage.getSettings().oneDrive().shouldLogin(activity);
            ImageStorage.initialize(activity);

            ServerProfile.Protocol p = profile.getProtocol();
            ImageStorage.getSettings().oneDrive().clearCachedLists();
            AppSettings.removeDevice(activity, profile);
            AppSettings.persistDevices(activity);
            refreshDeviceList();

            // reset wipes the profile, which is why the protocol was copied into p beforehand and
            // is set again below. The reused object is selected and opened but not saved back to
            // the list here.
            profile.reset();

            // Use the login identifier of the chosen OneDrive variant
            String login = p == ServerProfile.Protocol.ONEDRIVE_BIZ ? "onebiz" : "onedrive";
            profile.setProtocol(p);
            profile.setLogin(login);
            ImageStorage.getSettings().selectSourceFor(activity, profile);
            String path = AppUtils.joinPath(profile.getName(), profile.getPath());
            if (profile.getProtocol() == ServerProfile.Protocol.SMB || profile.getProtocol() == ServerProfile.Protocol.SMB2) {
                path = profile.getName();
            }
            // findRootDir is called for the new path on the OneDrive object before it is opened in
            // the first tab.
            ImageStorage.getSettings().oneDrive().findRootDir(activity, path);
            openDevicePath(path);
        } catch (Exception ignored) {
        }
    }

    private void confirmExitCheck() {
        try {
            // A passcode prompt appears only before startup has completed and when a passcode is
            // stored. Every other path, including an exception, posts 2300 so startup goes on.
            String code = AppSettings.getPassword(activity);
            if (!AppSettings.startupDone && !code.isEmpty()) {
                // CHECK_EXIT mode: success continues startup with 2300, and cancel hides the
                // window's decor view and finishes the app.
                PasscodeDialog.showWithListener(activity, AppSettings.getIntentLauncher(), PasscodeDialog.PassMode.CHECK_EXIT, new PasscodeDialog.ResultListener() {
                    @Override
                    public void onSuccess() {
                        postMessage(2300);
                    }

                    @Override
                    public void onCancel() {
                        // Passcode canceled -- hide the content view and exit
                        try {
                            View content = activity.getWindow().getDecorView();
                            AppUtils.hideViewGone(content);
                        } catch (Exception ignored) {
                        }
                        exitApp(false);
                    }
                });
            } else {
                postMessage(2300);
            }
        } catch (Exception ignored) {
            postMessage(2300);
        }
    }

    private void deleteDeviceList(ServerProfile profile, DialogInterface dialog, int which) {
        // Reached from the OK button of the delete confirm in onDeviceMenuItem. The dialog and
        // which arguments are not used.
        AppSettings.removeDevice(activity, profile);
        AppSettings.persistDevices(activity);
        refreshDeviceList();
        // Only tabs 1 and 2 reload after a device is removed. Other tabs keep what they show.
        if (getCurrentTab() == 1 || getCurrentTab() == 2) {
            reloadCurrentPage();
        }
    }

    /**
     * Consumes a pending file path and makes its folder the current path of the first tab.
     * Returns true when the first tab is selected and its path changed.
     */
    private boolean consumePendingFile(boolean requestReload) {
        // Discard the pending path when restoring is disabled
        if (!AppSettings.isFileSavePos()) {
            AppSettings.pendingFile = "";
        }
        String pendingPath = AppSettings.pendingFile;
        boolean tabChanged = false;
        // An empty or null pending path returns false with nothing changed.
        if (pendingPath != null && !pendingPath.isEmpty()) {
            try {
                FileEntry target = FileEntry.parse(AppSettings.pendingFile);
                // The pending value is cleared right after the parse attempt, before the null
                // check, so a path that fails to parse is dropped too.
                AppSettings.pendingFile = "";
                if (target == null) return false;
                // The target root and the current root below go through getRootPart, toFtpRelative
                // and getNormalizedFileName, so both are compared in the same form.
                String path = target.getRootPart();
                path = StoragePaths.toFtpRelative(activity, path);
                path = AppUtils.getNormalizedFileName(path);
                if (path != null && !path.isEmpty()) {
                    // Only switch if the target differs from the current path
                    target.loadFrom(AppSettings.currentPath);
                    String current = target.getRootPart();
                    current = StoragePaths.toFtpRelative(activity, current);
                    current = AppUtils.getNormalizedFileName(current);
                    // The compare ignores case, so roots that differ only in letter case count as
                    // the same folder and nothing changes.
                    if (!path.equalsIgnoreCase(current)) {
                        // onFirstTab is read before currentPath changes. Page 0 is marked busy in
                        // every case, but true is returned only when tab 0 is showing.
                        boolean onFirstTab = getCurrentTab() == 0;
                        AppSettings.currentPath = path;
                        FilePanel ctrl = pages.get(0);
                        if (ctrl != null) {
                            ctrl.setBusy(true);
                            // With requestReload false, page 0 is only marked busy. Code 2004
                            // passes true.
                            if (requestReload) {
                                ctrl.reload();
                            }
                        }
                        tabChanged = onFirstTab;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return tabChanged;
    }

    /**
     * Runs biometric authentication when enabled, otherwise the passcode check.
     */
    private void checkAccessPermission() {
        try {
            String code = AppSettings.getPassword(activity);
            // Biometrics are tried only when enabled and a passcode is also stored. Otherwise the
            // passcode check decides.
            if (!AppSettings.isBiometricEnabled() || code.isEmpty()) {
                confirmExitCheck();
                return;
            }
            BiometricAuthHelper auth = new BiometricAuthHelper();
            auth.authenticate(activity, new BiometricAuthHelper.AuthCallback() {
                @Override
                public void onError(int errorCode, String message) {
                    // Hide content and exit the app
                    try {
                        View content = activity.getWindow().getDecorView();
                        AppUtils.hideViewGone(content);
                    } catch (Exception ignored) {
                    }
                    exitApp(false);
                }

                @Override
                public void onSucceeded() {
                    postMessage(2300);
                }

                @Override
                public void onUnavailable(int reason, String message) {
                    // When biometrics cannot be used on this device, the passcode check is used
                    // instead.
                    confirmExitCheck();
                }
            });
        } catch (Exception ignored) {
            // An exception while starting authentication goes on with startup instead of blocking
            // it.
            postMessage(2300);
        }
    }

    private boolean isPermissionGranted() {
        if (permissionHelper == null) {
            // With no helper yet, which is the state before requestPermissions has run, access
            // counts as granted.
            return true;
        }
        return permissionHelper.allStorageGranted();
    }

    private boolean onDeviceMenuItem(ServerProfile profile, MenuItem menuItem) {
        // IDs come from showDevicePopup. Every ID, unknown ones included, returns true, so the
        // popup counts the click as handled.
        switch (menuItem.getItemId()) {
            case 13:
                // APP-type devices are edited through the app picker
                if (profile.getProtocol() == ServerProfile.Protocol.APP) {
                    // App devices open the app picker in edit mode, which removes the old profile
                    // and saves a freshly built one.
                    addAppDevice(profile);
                    break;
                }
                showDeviceEditor(profile, profile.getProtocol());
                break;
            case 14:
                // Delete asks first, and OK calls deleteDeviceList. The builder is not shown in
                // this method; it is handed to ThemeUtils.styleDialog. On API 17 and later an
                // empty dismiss listener is attached.
                AlertDialog.Builder builder = AppUtils.createAlertBuilder(activity);
                builder.setTitle(AppUtils.getStringResource(activity, R.string.file_del_list)).setMessage(R.string.dlg_file_del_list).setPositiveButton(AppUtils.getStringResource(activity, R.string.btn_ok), (di, which) -> deleteDeviceList(profile, di, which)).setNegativeButton(AppUtils.getStringResource(activity, R.string.btn_cancel), null);
                if (Build.VERSION.SDK_INT >= 17) {
                    builder.setOnDismissListener(dialog -> {
                    });
                }
                ThemeUtils.styleDialog(builder);
                break;
            case 16:
                showFtpMoveLayer(profile);
                break;
            case 17:
                // 17 asks before switching the OneDrive account, and OK calls
                // switchOneDriveAccount. As with delete, the builder goes to
                // ThemeUtils.styleDialog.
                builder = AppUtils.createAlertBuilder(activity);
                builder.setTitle(R.string.dlg_ftp_switch_account_title).setMessage(R.string.dlg_ftp_switch_account).setPositiveButton(AppUtils.getStringResource(activity, R.string.btn_ok), (di, which) -> switchOneDriveAccount(profile, di, which)).setNegativeButton(AppUtils.getStringResource(activity, R.string.btn_cancel), null);
                ThemeUtils.styleDialog(builder);

                break;
            default:
                break;
        }
        return true;

    }

    private void clearWorkState() {
        // Called only from onDestroy when the activity is finishing, so a configuration recreation
        // does not save settings here.
        AppSettings.saveSettings(activity);
    }

    /**
     * Hides the current page's popup view if it is visible.
     */
    private boolean dismissFileMenu() {
        // Returns true only when hideViewGone reports it hid the current page's view. The page's
        // toolbars are then refreshed with null, and back handling stops at this step.
        try {
            if (pagerAdapter != null) {
                View menuView = pagerAdapter.getPageView(getCurrentTab());
                if (AppUtils.hideViewGone(menuView)) {
                    pagerAdapter.getPage(getCurrentTab()).refreshToolbars(null);
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Runs the back key handling deferred from onKeyUp.
     */
    private void onBackKeyDelayed(int keyCode, KeyEvent event) {
        // Runs 100 ms after the back key's up event, through postDelayedSafe in onKeyUp. The count
        // is read when this runs, so a second press inside that delay has already raised it.
        if (keyPressCount > 0) {
            handleBackKey(keyCode, keyPressCount, event);
        }
    }

    /**
     * Hides the device move overlay if it is currently visible.
     */
    private boolean hideFtpMoveLayer() {
        AppUtils.hideKeyboard(activity);
        LinearLayout layout = findViewById(R.id.layerDeviceFtp_Move);
        // Returns hideViewGone's result, which back handling uses to tell whether the move overlay
        // was open.
        return AppUtils.hideViewGone(layout);
    }

    /**
     * Stops the periodic timer started by {@link #startRefreshTimer}.
     */
    private void stopRefreshTimer() {
        try {
            if (refreshTimer != null) {
                // cancel stops future runs. Setting the field to null makes startRefreshTimer
                // create a fresh Timer each time.
                refreshTimer.cancel();
                refreshTimer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the named device profile one position up in the device list.
     */
    private void moveDeviceUp(String name, View view) {
        try {
            int index = -1;
            // Find the device index by name
            for (int i = 0; i < AppSettings.getDevices().size(); i++) {
                if (AppSettings.getDevices().get(i).getName().equals(name)) {
                    index = i;
                    break;
                }
            }
            // A name that is not found (-1) or a profile already first (0) changes nothing. For
            // example, with [A, B, C] and name C, index is 2, and the list becomes [A, C, B].
            if (index > 0) {
                // Swap the entry with the one above it
                ServerProfile src = new ServerProfile();
                ServerProfile dest = new ServerProfile();
                src.copyFrom(AppSettings.getDevices().get(index - 1), true);
                dest.copyFrom(AppSettings.getDevices().get(index), true);
                AppSettings.getDevices().set(index - 1, dest);
                AppSettings.getDevices().set(index, src);
                deviceAdapter.swapItems(selectedDeviceIndex - 1, selectedDeviceIndex);
                if (selectedDeviceIndex > 0) {
                    selectedDeviceIndex = selectedDeviceIndex - 1;
                }
                // Re-highlight the moved item at its new position
                if (selectedDeviceIndex <= deviceAdapter.getMaxIndex()) {
                    deviceAdapter.selectPosition(selectedDeviceIndex);
                }
                // The new order is persisted on every tap, not when the overlay closes.
                AppSettings.persistDevices(activity);
            }
        } catch (Exception ignored) {
        }
    }

    private void addDropboxDevice() {
        try {
            // No profile is saved here: a new DROPBOX-protocol profile is given to
            // selectSourceFor, and its joined name and path are opened in the first tab.
            if (!DropboxSupport.isAtLeastKitKat()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            ImageStorage.initialize(activity);

            ImageStorage.getSettings().oneDrive().connectAccount(activity, ServerProfile.Protocol.DROPBOX);
            ServerProfile profile = new ServerProfile();
            profile.setProtocol(ServerProfile.Protocol.DROPBOX);
            ImageStorage.getSettings().selectSourceFor(activity, profile);

            ImageStorage.getSettings().dropbox().shouldLogin(activity);
            // The Dropbox object is flagged for login and forced refresh before the open is
            // requested.
            ImageStorage.getSettings().dropbox().forceRefresh = true;
            openDevicePath(AppUtils.joinPath(profile.getName(), profile.getPath()));
        } catch (Exception ignored) {
        }
    }

    private void addFtpDevice() {
        try {
            if (!FtpCache.isSdkSupported()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            // A null profile makes showDeviceEditor's duplicate check compare against every stored
            // device.
            showDeviceEditor(null, ServerProfile.Protocol.FTP);
        } catch (Exception ignored) {
        }
    }

    /**
     * Moves the named device profile one position down in the device list.
     */
    private void moveDeviceDown(String name, View view) {
        try {
            int index = -1;
            // Find the device index by name
            for (int i = 0; i < AppSettings.getDevices().size(); i++) {
                if (AppSettings.getDevices().get(i).getName().equals(name)) {
                    index = i;
                    break;
                }
            }
            // The last entry and a name that is not found are ignored. For example, with [A, B, C]
            // and name A, index is 0, and the list becomes [B, A, C].
            if (index >= 0 && index < AppSettings.getDevices().size() - 1) {
                // Swap the entry with the one below it
                ServerProfile src = new ServerProfile();
                ServerProfile dest = new ServerProfile();
                src.copyFrom(AppSettings.getDevices().get(index), true);
                dest.copyFrom(AppSettings.getDevices().get(index + 1), true);
                AppSettings.getDevices().set(index, dest);
                AppSettings.getDevices().set(index + 1, src);
                deviceAdapter.swapItems(selectedDeviceIndex, selectedDeviceIndex + 1);
                // The highlight moves down only while it is not on the model's last row.
                if (selectedDeviceIndex >= 0 && selectedDeviceIndex < deviceAdapter.getModel().entries.size() - 1) {
                    selectedDeviceIndex = selectedDeviceIndex + 1;
                }
                // Re-highlight the moved item at its new position
                if (selectedDeviceIndex < deviceAdapter.getCount()) {
                    deviceAdapter.selectPosition(selectedDeviceIndex);
                }
                AppSettings.persistDevices(activity);
            }
        } catch (Exception ignored) {
        }
    }

    private void addGoogleDriveDevice() {
        try {
            // Like Dropbox, nothing is saved here: a GDRIVE-protocol profile is selected as the
            // source and opened.
            if (!GoogleDriveCache.isAtLeastKitKat()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            ImageStorage.initialize(activity);
            ImageStorage.getSettings().initCaches(activity);
            ImageStorage.getSettings().googleDrive().shouldLogin(activity);
            ImageStorage.getSettings().oneDrive().connectAccount(activity, ServerProfile.Protocol.GDRIVE);
            ServerProfile p = new ServerProfile();
            p.setProtocol(ServerProfile.Protocol.GDRIVE);
            ImageStorage.getSettings().selectSourceFor(activity, p);
            // The cache init and login call repeat inside their own try, so a failure on this
            // second pass does not stop the selectSourceFor and open that follow.
            try {
                ImageStorage.getSettings().initCaches(activity);
                ImageStorage.getSettings().googleDrive().shouldLogin(activity);
            } catch (Exception ignored) {
            }
            ImageStorage.getSettings().selectSourceFor(activity, p);
            // The path is the name and path joined by plain concatenation, not by joinPath.
            String path = p.getName() + p.getPath();
            openDevicePath(path);
        } catch (Exception ignored) {
        }
    }

    private void addOneDriveDevice() {
        try {
            if (!OneDriveProvider.isSdkSupported()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            ImageStorage.initialize(activity);

            // Login is flagged on the OneDrive object both before and after the source is
            // selected. Forced refresh and cleared cached lists are then set before the root is
            // opened.
            ImageStorage.getSettings().oneDrive().shouldLogin(activity);
            ImageStorage.getSettings().oneDrive().connectAccount(activity, ServerProfile.Protocol.ONEDRIVE);
            ServerProfile profile = new ServerProfile();
            profile.setProtocol(ServerProfile.Protocol.ONEDRIVE);
            ImageStorage.getSettings().selectSourceFor(activity, profile);

            ImageStorage.getSettings().oneDrive().shouldLogin(activity);
            ImageStorage.getSettings().oneDrive().forceRefresh = true;
            ImageStorage.getSettings().oneDrive().clearCachedLists();
            openDevicePath(AppUtils.joinPath(profile.getName(), profile.getPath()));
        } catch (Exception ignored) {
        }
    }

    private void addOneDriveBizDevice() {
        try {
            if (!OneDriveProvider2.isSdkSupported()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            ImageStorage.initialize(activity);

            // ONEDRIVE_BIZ uses oneDrive2() for login, refresh and cache clearing, while
            // connectAccount still goes through oneDrive().
            ImageStorage.getSettings().oneDrive2().shouldLogin(activity);
            ImageStorage.getSettings().oneDrive().connectAccount(activity, ServerProfile.Protocol.ONEDRIVE_BIZ);
            ServerProfile profile = new ServerProfile();
            profile.setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);
            ImageStorage.getSettings().selectSourceFor(activity, profile);

            ImageStorage.getSettings().oneDrive2().shouldLogin(activity);
            ImageStorage.getSettings().oneDrive2().forceRefresh = true;
            ImageStorage.getSettings().oneDrive2().clearCachedLists();
            openDevicePath(AppUtils.joinPath(profile.getName(), profile.getPath()));
        } catch (Exception ignored) {
        }
    }

    private void addSftpDevice() {
        try {
            // Each add method checks the same support predicate that enabled its item in
            // btnMainDevice_AddClick, and shows msg_not_os_support when it fails.
            if (!SftpProvider.isAtLeastLollipop()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            showDeviceEditor(null, ServerProfile.Protocol.SFTP);
        } catch (Exception ignored) {
        }
    }

    private void addSmbDevice() {
        try {
            if (!SmbFileSource.isSupported()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            showDeviceEditor(null, ServerProfile.Protocol.SMB);
        } catch (Exception ignored) {
        }
    }

    private void addWebDavDevice() {
        try {
            if (!WebDavClient.isLollipopOrLater()) {
                AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                return;
            }
            showDeviceEditor(null, ServerProfile.Protocol.WEBDAV);
        } catch (Exception ignored) {
        }
    }

    private void exitApp(boolean prompt) {
        // With prompt true, finishApp runs only after the user confirms the APP_EXIT dialog posted
        // through scheduleDialog. With false, the app finishes at once.
        if (prompt) {
            showAppDialog(ExitAction.APP_EXIT);
        } else {
            AppSettings.finishApp(activity);
        }
    }

    private void startAppFlow() {
        // Called from onCreate when permissions are already granted and from
        // onRequestPermissionsResult after any grant. Once startupDone is set, the security check
        // is skipped.
        if (AppSettings.startupDone) {
            postMessage(2300);
            return;
        }

        try {
            checkAccessPermission();
        } catch (Exception ignored) {
            postMessage(2300);
        }
    }

    private void openFile(String filePath, ContentType openMode) {
        // The handler is registered with AppSettings again and the page popup closed before the
        // empty-path check, so both happen even when nothing opens.
        AppSettings.setMainHandler(handler);
        dismissFileMenu();
        if (filePath == null || filePath.isEmpty()) return;
        // Cache the current display size
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                if (getCurrentPage().getListView().getDisplay() != null) {
                    Point actualSize = new Point();
                    getCurrentPage().getListView().getDisplay().getSize(actualSize);
                    // The size is copied into the existing shared lastDisplaySize point rather
                    // than replacing that object.
                    AppSettings.lastDisplaySize.x = actualSize.x;
                    AppSettings.lastDisplaySize.y = actualSize.y;
                }
            } catch (NoSuchMethodError ignored) {
            } catch (Exception ignored) {
            }
        }
        if (pagerAdapter != null) {
            try {
                // setPageVisible is called for page index 1 with true, whichever tab is current.
                pagerAdapter.setPageVisible(1, true);
            } catch (Exception ignored) {
            }
        }
        // Resolve the final open mode
        try {
            // resolveContentType may turn AUTO into IMAGE or TEXT. Any other result asks the user
            // through OPEN_TEXT_SELECT, whose confirm opens the path as text.
            ContentType scheme = AppSettings.resolveContentType(activity, filePath, openMode);
            if (scheme == ContentType.IMAGE) {
                AppSettings.openImage(activity, AppSettings.getIntentLauncher(), filePath);
            } else if (scheme == ContentType.TEXT) {
                AppSettings.openText(activity, AppSettings.getIntentLauncher(), filePath);
            } else {
                // Unknown type -- ask the user
                scheduleDialog(ExitAction.OPEN_TEXT_SELECT, filePath);
            }
        } catch (Exception e) {
            // An exception from resolving or opening is shown as a toast carrying its message.
            AppUtils.showToast(activity, e.getMessage());
        }
    }

    /**
     * Opens the given file path through the remote manager if it parses as a file entry.
     */
    private void openPath(String absPath) {
        try {
            dismissFileMenu();
            if (absPath == null || absPath.isEmpty()) return;
            FileEntry target = FileEntry.parse(absPath);
            if (target == null) return;
            // pendingOpen records the full path before the open call.
            AppSettings.pendingOpen = absPath;
            // Pass the current flag along and clear it while the open call runs
            boolean prevSuppress = suppressOpen;
            try {
                suppressOpen = false;
                // For example, when restoreLastSelection opens a launch path, suppressOpen is
                // true, so true is passed here, the field reads false during the call, and it is
                // true again afterwards.
                ImageStorage.getSettings().openFileWithMode(activity, handler, absPath, ContentType.AUTO, prevSuppress);
            } finally {
                suppressOpen = prevSuppress;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Finds the last file and opens it, asking first when the resume prompt is set to confirm.
     */
    private void openLastFile() {
        if (!AppSettings.isItemsEnabled()) {
            return;
        }
        // Only the first findFile flag (true here) and the not-found code (2101) differ from
        // openFirstFile. The chosen entry is kept in selectedPath for 2012 or 2020 to pick up.
        FileEntry last = AppSettings.findFile(activity, true, false);
        if (last == null) {
            postMessage(2101);
            return;
        }
        AppSettings.selectedPath = last.toString();
        // With the CONFIRM setting, 2012 asks before opening. Any other setting opens through
        // 2020.
        if (AppSettings.getResumePrompt() == ResumePrompt.CONFIRM) {
            postMessage(2012);
        } else {
            postMessage(2020);
        }
    }

    /**
     * Handles the message codes from 5000 upwards.
     */
    private boolean handleOtherMessage(int message) {
        // Codes below 5000 are not handled. Codes not listed below go to the default branch, which
        // clears the selection and overlays and returns true.
        if (message < 5000) return false;
        switch (message) {
            case 5000:
                return true;
            case 5001:
                try {
                    // 5001 to 5003 only cancel or show toasts.
                    AppUtils.cancelToast();
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            case 5002:
                try {
                    AppUtils.showToastRes(activity, R.string.msg_wait_connect);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            case 5003:
                try {
                    AppUtils.showToastResLong(activity, R.string.msg_alarm_working, true);
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            case 5009:
                try {
                    // 5009 rebuilds the device list, which also resets the selected row to 0.
                    refreshDeviceList();
                    return true;
                } catch (Exception ignored) {
                    return false;
                }
            case 5030:
                try {
                    AppSettings.dismissOverlays(activity);
                    // Each deleted file leaves History; none is added to it. Entries that do not
                    // parse are skipped.
                    for (String path : ImageStorage.getSettings().getStringList("file_list")) {
                        // The paths come from the settings object's "file_list" string list.
                        FileEntry entry = FileEntry.parse(path);
                        if (entry == null) continue;
                        AppSettings.deleteHistory(activity, path, false);
                    }
                    // After the loop, the current page reloads with its selection kept and a
                    // deleted toast is shown.
                    reloadCurrentPage();
                    AppUtils.showToastRes(activity, R.string.msg_file_del);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5031:
            case 5071:
                try {
                    // 5031 and 5071 show progress and return false, leaving the message marked as
                    // not consumed.
                    AppSettings.showProgress(activity);
                    return false;
                } catch (Exception ignored) {
                }
                return false;
            case 5032:
            case 5039:
            case 5072:
            case 5079:
                try {
                    // These four codes clear the selection and close overlays without touching the
                    // page.
                    AppSettings.resetSelection(activity);
                    AppSettings.dismissOverlays(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5033:
            case 5073:
                try {
                    // 5033 and 5073 update the progress display.
                    AppSettings.updateProgress(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5040:
                try {
                    AppSettings.dismissOverlays(activity);
                    // Read the file name from the launch intent
                    String launchPath = ImageStorage.getSettings().getIntent().getStringExtra("file_name");
                    if (launchPath != null && !launchPath.isEmpty() && FileEntry.parse(launchPath) != null) {
                        AppSettings.selectedPath = launchPath;
                        postMessage(2020);
                    }
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5041:
                try {
                    AppSettings.showProgress(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5042:
            case 5048:
            case 5049:
                try {
                    AppSettings.resetSelection(activity);
                    AppSettings.dismissOverlays(activity);
                    // These codes also invalidate the current page and return true even when a
                    // step throws.
                    getCurrentPage().notifyInvalidated();
                } catch (Exception ignored) {
                }
                return true;
            case 5043:
                try {
                    AppSettings.updateProgress(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5050:
            case 5060:
                try {
                    AppSettings.dismissOverlays(activity);
                    // 5050 and 5060 close overlays and show the copied toast without reloading the
                    // page.
                    AppUtils.showToastRes(activity, R.string.msg_file_copy);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5051:
            case 5061:
                try {
                    AppSettings.showProgress(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5052:
            case 5059:
            case 5062:
            case 5069:
                try {
                    // Same steps as 5042, 5048 and 5049: clear the selection, close overlays,
                    // invalidate the current page, and return true even after an exception.
                    AppSettings.resetSelection(activity);
                    AppSettings.dismissOverlays(activity);
                    getCurrentPage().notifyInvalidated();
                } catch (Exception ignored) {
                }
                return true;
            case 5053:
            case 5063:
                try {
                    AppSettings.updateProgress(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 5070:
                try {
                    AppSettings.dismissOverlays(activity);
                    // 5070 shows the moved toast and then reloads the current page, keeping its
                    // selection.
                    AppUtils.showToastRes(activity, R.string.msg_file_move);
                    reloadCurrentPage();
                    return true;
                } catch (Exception ignored) {
                }
                return false;
            case 25039:
                try {
                    if (getCurrentPage() != null) {
                        // 25039 is at least 5000, so it reaches this switch. It refreshes the
                        // current page when one exists, then clears the selection and overlays,
                        // and returns true even after an exception.
                        getCurrentPage().postRefresh();
                    }
                    AppSettings.resetSelection(activity);
                    AppSettings.dismissOverlays(activity);
                } catch (Exception ignored) {
                }
                return true;
            case 5004:
            case 5102:
            default:
                try {
                    // 5004, 5102 and every other unlisted code from 5000 up share this branch.
                    AppSettings.resetSelection(activity);
                    AppSettings.dismissOverlays(activity);
                    return true;
                } catch (Exception ignored) {
                }
                return false;
        }
    }

    /**
     * Finds the first file and opens it, asking first when the resume prompt is set to confirm.
     */
    private void openFirstFile() {
        if (!AppSettings.isItemsEnabled()) {
            return;
        }
        // Mirror of openLastFile: the first findFile flag is false, and not finding a file posts
        // 2100.
        FileEntry first = AppSettings.findFile(activity, false, false);
        if (first == null) {
            postMessage(2100);
            return;
        }
        AppSettings.selectedPath = first.toString();
        if (AppSettings.getResumePrompt() == ResumePrompt.CONFIRM) {
            postMessage(2012);
        } else {
            postMessage(2020);
        }
    }

    /**
     * Returns the list controller for the currently visible tab.
     */
    private ExpandableListHelper getCurrentPage() {
        // Null when there is no adapter yet. Several callers rely on their own try blocks to
        // absorb the resulting exception.
        return getPageAt(getCurrentTab());
    }

    /**
     * Returns the list controller at the given tab position, or null on error.
     */
    private ExpandableListHelper getPageAt(int tabPos) {
        try {
            if (pagerAdapter != null) {
                // Returns null when the adapter is not built yet or the lookup throws, so callers
                // such as selectTabFour and selectTabOne check for null.
                return pagerAdapter.getControllerAt(tabPos);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Unregisters the broadcast receiver used for clock and mount updates.
     */
    private void unregisterTimeReceiver() {
        try {
            if (timeReceiver != null) {
                // unregisterReceiver throws for a receiver that is not registered. The catch
                // absorbs that, and the field is then left as it was.
                unregisterReceiver(timeReceiver);
                timeReceiver = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the currently selected tab position.
     */
    private int getCurrentTab() {
        try {
            if (tabLayout != null) {
                // getSelectedTabPosition returns -1 when no tab is selected, and that -1 is passed
                // on to callers.
                return tabLayout.getSelectedTabPosition();
            }
            // Fall back to the pager adapter index when there is no tab layout
            if (pagerAdapter != null) {
                return pagerAdapter.getIndex();
            }
            // Last resort: return the stored tab index
            return AppSettings.selectedType;
        } catch (Exception ignored) {
            return AppSettings.selectedType;
        }
    }

    /**
     * Posts a message code to the UI thread handler.
     */
    private void postMessage(int msgCode) {
        // Every posted code lands in handleMessage on the main looper, but only once createHandler
        // has set the field.
        AppUtils.sendMessage(handler, msgCode);
    }

    /**
     * Registers a BroadcastReceiver for minute ticks and media mount/remove events.
     * Any existing receiver is unregistered first.
     */
    private void registerTimeReceiver() {
        try {
            unregisterTimeReceiver();
            timeReceiver = new TimeReceiver();
            // ACTION_TIME_TICK is delivered only to receivers registered at run time, so the
            // minute refresh depends on this registration. onResume re-registers it and onPause
            // unregisters it.
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            registerReceiver(timeReceiver, filter);
        } catch (Exception ignored) {
        }
    }

    private void scheduleBannerLoad() {
        try {
            TimerTask task = new TimerTask() {
                /**
                 * Registers the banner group and initializes the ads.
                 */
                private void initBanner() {
                    try {
                        // This runs on the UI thread after a 100 ms Timer delay, by which time
                        // onCreate has set the content view, so findViewById can return the banner
                        // container.
                        adManager.setAdsDisabled(AppSettings.isAdsDisabled());
                        adManager.addBannerGroup((ViewGroup) findViewById(R.id.layoutBannerMain_Main));
                        adManager.initAds(activity);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void run() {
                    try {
                        activity.runOnUiThread(() -> initBanner());
                    } catch (Exception ignored) {
                    }
                }
            };
            new Timer().schedule(task, 100);
        } catch (Exception ignored) {
        }
    }

    private void setPageOption(boolean animated) {
        try {
            int current = getCurrentTab();
            // Calls setPageVisible for the current tab with the animation flag. A missing adapter
            // throws, and the exception is swallowed, so the call does nothing.
            pagerAdapter.setPageVisible(current, animated);
        } catch (Exception ignored) {
        }
    }

    /**
     * Opens the path passed by the launch intent, or offers/opens the last opened file.
     */
    private void restoreLastSelection() {
        try {
            // startupDone is set before any early return, so it is true even when nothing is
            // restored.
            AppSettings.startupDone = true;
            // Nothing to restore when the activity is being recreated
            if (savedInstanceState != null) {
                return;
            }
            // Prefer the path from the launch intent when present
            String intPath = ImageStorage.resolvePath(activity);
            // A launch-intent path takes priority and is opened every time, unaffected by the
            // restored flag.
            if (intPath != null && !intPath.isEmpty()) {
                suppressOpen = true;
                InteractionLock.acquire();
                openPath(intPath);
                return;
            }
            // Restore the last file only once per process
            if (AppSettings.restored) {
                return;
            }
            FileEntry fe = AppSettings.getLastEntry(activity);
            if (fe == null) {
                return;
            }
            String oldTabPath = fe.toString();
            String adpPath;
            adpPath = oldTabPath;
            // When keepFullPath is false, the entry re-parses its own string and getPath()
            // replaces the full string as the path to open.
            if (!AppSettings.keepFullPath()) {
                fe.loadFrom(oldTabPath);
                adpPath = fe.getPath();
            }
            // restored is set before the open mode is read, so any mode also stops later restores
            // in this process. onDestroy resets it when the activity finishes.
            AppSettings.restored = true;
            // Mode 1 asks through OPEN_LAST, mode 2 opens directly, and any other value opens
            // nothing.
            int actionMode = AppSettings.getOpenStart();
            if (actionMode == 1) {
                // Confirm before opening the last file
                scheduleDialog(ExitAction.OPEN_LAST, adpPath);
            } else if (actionMode == 2) {
                // Open the last file directly
                InteractionLock.acquire();
                openPath(adpPath);
            }
        } catch (Exception ignored) {
        }
    }

    private void checkStorageOnRestart() {
        try {
            // First call checks storage access; later calls release it
            if (storageChecked) {
                AppSettings.updateStorages(activity);
                return;
            }
            // Called from initializeApp and onRestart. Access is requested at most once per
            // activity instance, and later calls run updateStorages.
            storageChecked = true;
            boolean granted = AppSettings.hasStorageAccess();
            if (!granted) {
                AppSettings.requestStorage(activity);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Rebuilds the device list with the current devices from AppSettings.
     */
    private void refreshDeviceList() {
        if (deviceAdapter != null) {
            // No-op before setupDeviceList creates the adapter. One toString() line is added per
            // profile, and the click handlers later parse those lines back with
            // ServerProfile.parse.
            selectedDeviceIndex = 0;
            deviceAdapter.clearItems();
            for (int i = 0; i < AppSettings.getDevices().size(); i++) {
                String item = AppSettings.getDevices().get(i).toString();
                deviceAdapter.addItem(item, false);
            }
            deviceAdapter.refreshList();
        }
    }

    private boolean isTabThreeConnected() {
        // Tab wrappers read the busy flag of a tab. The selectTab methods call them after changing
        // selectedType and ignore the result.
        return isTabConnected(3);
    }

    private void setupPages() {
        try {
            if (pages == null) {
                return;
            }
            // Each run replaces every page's refresh callback and enables or disables each page
            // list from isItemsEnabled. Code 1999 re-runs it after settings change.
            for (int i = 0; i < pages.size(); i++) {
                pages.get(i).setRefreshCallback(() -> applyWindowSettings());
                ExpandableListHelper lv = pages.get(i).getFileList();
                if (lv != null) {
                    lv.setEnabled(AppSettings.isItemsEnabled());
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void switchTab(int tabPos) {
        try {
            // Called by applyTheme with the current tab. It stores the tab in selectedType,
            // cancels any running FileSearcher, flags the list binder for refresh, rescans storage
            // subject to the 10 second limit, and re-initializes all pages.
            AppUtils.hideKeyboard(activity);
            setPageOption(AppSettings.isAnimated());
            AppSettings.selectedType = tabPos;
            setSelectedType(tabPos);
            FileSearcher.cancel();
            FileListItemBinder.needsRefresh = true;
            ImageStorage.initialize(activity);
            updateExternalStorageDevices();
            pagerAdapter.initAllPages();
        } catch (Exception ignored) {
        }
    }

    private boolean isTabTwoConnected() {
        return isTabConnected(2);
    }

    private void createHandler() {
        // The callback runs on the main thread, so message handlers may touch views.
        handler = new Handler(Looper.getMainLooper(), (message) -> handleMessage(message));
        AppSettings.setMainHandler(handler);
    }

    private void setSelectedType(int tabType) {
        AppSettings.selectedType = tabType;
    }

    private boolean isTabFourConnected() {
        return isTabConnected(4);
    }

    private void setupDeviceList() {
        // The current tab is recorded before the list exists. Without lvDevice in the layout,
        // deviceAdapter stays null and refreshDeviceList does nothing.
        setSelectedType(getCurrentTab());
        RecyclerView lvDevice = findViewById(R.id.lvDevice);
        if (lvDevice == null) return;

        DeviceListModel deviceLayout = new DeviceListModel();
        deviceAdapter = new DeviceListAdapter(activity, lvDevice, deviceLayout);
        // A tap opens the device, and a long press shows its popup. Both receive the row's string
        // and parse it.
        deviceAdapter.setOnItemClickListener((v, pos, val) -> onDeviceClick(v, pos, val));
        deviceAdapter.setOnItemLongClickListener((v, pos, val) -> showDevicePopup(v, pos, val));
    }

    private boolean isTabOneConnected() {
        return isTabConnected(1);
    }

    private void setupTabsAndPager() {
        // Set up the tab layout
        tabLayout = findViewById(R.id.tabMain);
        if (tabLayout != null) {
            // Clearing first stops repeated calls, one per code 2300, from stacking tab listeners.
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    if (pagerAdapter != null) pagerAdapter.setCurrentIndex(tab.getPosition());
                    // Reselecting passes toggleStorage true, so tapping the tab that is already
                    // active toggles the storage layer through the selectTab methods.
                    actMain.this.onTabSelected(tab.getPosition(), true);
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (pagerAdapter != null) pagerAdapter.setCurrentIndex(tab.getPosition());
                    // Move the pager to the tab unless it is already there
                    if (pager != null && pager.getAdapter() != null) {
                        // When the pager has to move, its onPageSelected callback calls
                        // onTabSelected, so it is called here only when the pager is already on
                        // that page.
                        if (pager.getCurrentItem() != tab.getPosition()) {
                            pager.setCurrentItem(tab.getPosition(), false);
                        } else {
                            actMain.this.onTabSelected(tab.getPosition(), false);
                        }
                    } else {
                        actMain.this.onTabSelected(tab.getPosition(), false);
                    }
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                }
            });
        }

        // Set up the pager
        pager = findViewById(R.id.viewPager);
        if (pager != null) {
            pages.clear();
            // Page controllers in tab order
            pages.add(new PathPage(activity, AppSettings.getLayoutMode()));
            pages.add(new StoragePage(activity, AppSettings.getLayoutMode()));
            pages.add(new FavoritePage(activity, AppSettings.getLayoutMode()));
            pages.add(new RecentPage(activity));
            pages.add(new SearchPage(activity));
            setupPages();
            // The adapter receives the handler, which already exists because initializeApp calls
            // createHandler long before code 2300 runs this method.
            pagerAdapter = new PagerAdapter(activity, pages, handler);
            // PanelSwitcher.pager holds a static reference to this adapter.
            PanelSwitcher.pager = pagerAdapter;
            pagerAdapter.setPager(pager);
            pager.setAdapter(pagerAdapter);
            pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
            // Keep all pages alive
            pager.setOffscreenPageLimit(pages.size() + 5);
            pager.setUserInputEnabled(AppSettings.isSwipeMenuTab());

            if (pageChangeCallback != null) pager.unregisterOnPageChangeCallback(pageChangeCallback);
            pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                    // Sync the tab once scrolling has settled
                    if (positionOffset == 0f && positionOffsetPixels == 0) {
                        try {
                            if (pagerAdapter != null) {
                                pagerAdapter.setCurrentIndex(position);
                            }
                            // selectTabPosition returns early when the tab and the pager already
                            // agree, so settling on a page does not loop back through the tab
                            // listener.
                            selectTabPosition(position, false);
                        } catch (Exception ignored) {
                        }
                    }
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // A swipe or setCurrentItem lands here. toggleStorage is false, so the storage
                    // layer is not toggled.
                    onTabSelected(position, false);
                }
            };
            pager.registerOnPageChangeCallback(pageChangeCallback);
        }
        // Switch to the configured startup tab
        try {
            // Only values 1, 2 and 3 post a tab code. Any other value keeps the pager's initial
            // page.
            switch (AppSettings.getStartupTab()) {
                case 1:
                    postMessage(2042);
                    break;
                case 2:
                    postMessage(2043);
                    break;
                case 3:
                    postMessage(2044);
                    break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies the saved theme to the views of the main layout.
     */
    private void applyTheme(boolean force) {
        try {
            ThemeUtils.applySavedTheme(activity, force);
            // force true always takes the full branch. With force false, the black theme skips to
            // the short branch below, which only switches the tab and re-colors the tab text.
            if (force || !ThemeUtils.getThemeName().equalsIgnoreCase("black")) {
                ThemeColors pal = ThemeUtils.palette;
                String colorStr;
                colorStr = AppUtils.getStringResource(activity, pal.dialogBackgroundRes);
                if (colorStr != null && !colorStr.isEmpty()) {
                    // Color.parseColor throws IllegalArgumentException for a bad string, and the
                    // outer catch then returns with every later step skipped.
                    int color = Color.parseColor(colorStr);
                    Integer[] viewIds = {R.id.layerDialog_Main};
                    ThemeUtils.applyBackgroundColorToIds(activity, false, color, viewIds);
                }
                colorStr = AppUtils.getStringResource(activity, pal.dialogTitleRes);
                if (colorStr != null && !colorStr.isEmpty()) {
                    int color = Color.parseColor(colorStr);
                    Integer[] viewIds = {R.id.txtDialogAppName};
                    ThemeUtils.applyBackgroundColorToIds(activity, false, color, viewIds);
                }
                // The three device labels and the tab containers get a fully transparent ARGB
                // background.
                ThemeUtils.applyBackgroundColorToIds(activity, true, Color.parseColor("#00000000"), R.id.txtMainDevice_SD, R.id.txtMainDevice_ExtSD, R.id.txtMainDevice_USB, R.id.tabMain, R.id.tabSD, R.id.tabHistory, R.id.tabFavor, R.id.tabBookmark, R.id.tabFind);
                if (tabLayout != null) {
                    // Apply the tab text color to the tab layout strip
                    int textColor = Color.parseColor(pal.textColor);
                    // Selected and normal tab text use the same palette color, so the selected tab
                    // is not marked by text color.
                    tabLayout.setTabTextColors(Color.parseColor(pal.textColor), textColor);
                }
                ThemeUtils.applyBackgroundDrawablesByIds(activity, "btn_rect_black2", true, R.id.btnFile_FindType, R.id.btnFile_Find);
                ThemeUtils.applyBackgroundDrawablesByIds(activity, "btn_rect_trans_device", true, R.id.layerMainDevice_SD, R.id.layerMainDevice_ExtSD, R.id.layerMainDevice_USB, R.id.btnMainDevice_Add);

                ThemeUtils.setViewDrawable(activity, R.id.imgMainDevice_SD, "ic_device_sd");
                ThemeUtils.setViewDrawable(activity, R.id.imgMainDevice_ExtSD, "ic_device_sd_ext");
                ThemeUtils.setViewDrawable(activity, R.id.imgMainDevice_USB, "ic_device_usb");
                TextView tv = findViewById(R.id.txtMainDevice_SD);
                if (tv != null) {
                    // The SD label is passed through truncateText with 12 each time the theme is
                    // applied.
                    tv.setText(AppUtils.truncateText(tv.getText().toString(), 12));
                }
                // switchTab re-runs page initialization for the current tab, and the device list
                // is then redrawn.
                switchTab(getCurrentTab());
                if (deviceAdapter != null) deviceAdapter.refreshList();
                return;
            }
        } catch (Exception ignored) {
            return;
        }
        // Reached only with force false under the black theme.
        if (tabLayout != null) {
            try {
                switchTab(getCurrentTab());
                ThemeColors pal = ThemeUtils.palette;
                int textColor = Color.parseColor(pal.textColor);
                tabLayout.setTabTextColors(Color.parseColor(pal.textColor), textColor);
                if (deviceAdapter != null) deviceAdapter.refreshList();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens the path in the first tab; when another tab is selected, switches to the first tab.
     */
    private boolean openDevicePath(String path) {
        try {
            // On another tab, the path is stored and 2041 later loads it into tab 0 and selects
            // that tab, so true is returned before anything loads. On tab 0 it loads at once.
            if (getCurrentTab() != 0) {
                AppSettings.currentPath = path;
                postMessage(2041);
                return true;
            }
            return checkTabConnected(0, path);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs the startup sequence: permissions, storage, handler, device list and settings.
     */
    private void initializeApp() {
        // Order: permission request and storage scan first, then the handler, so that the device
        // list, storage check and layout steps can post codes; the refresh timer and broadcast
        // receiver come last.
        requestPermissions();
        updateExternalStorageDevices();
        // Handler must exist before any operation that posts messages
        createHandler();
        setupDeviceList();
        checkStorageOnRestart();
        initSettingsAndLayout();
        setPageOption(AppSettings.isAnimated());
        startRefreshTimer();
        registerTimeReceiver();
    }

    private void addAppDevice(ServerProfile profile) {
        try {
            AppPickerDialog dialog = new AppPickerDialog(this, new AppPickerDialog.AppPickerCallback() {
                /**
                 * Builds an app device from the picked app, checks for duplicates and saves it.
                 */
                @Override
                public boolean onAppSelected(AppPickerDialog picker, AppItem app) {
                    // Each pick builds a fresh APP profile rather than updating the edited one.
                    ServerProfile newDevice = new ServerProfile();
                    newDevice.setProtocol(ServerProfile.Protocol.APP);
                    String name = "app_" + app.getPackageName();
                    CharBuffer containerNameBuf = new CharBuffer(name);
                    // The name is "app_" plus the package name, with replaceAllChar applied to
                    // turn '.' into '_' starting at index 0.
                    containerNameBuf.replaceAllChar(0, '.', '_', false);
                    newDevice.setName(containerNameBuf.asString());
                    newDevice.setHost(app.getPackageName());
                    newDevice.setUser(app.getLabel());
                    List<ServerProfile> devices = AppSettings.getDevices();
                    if (devices != null) {
                        for (int i = 0; i < devices.size(); i++) {
                            // When editing, the entry at selectedDeviceIndex is skipped, so the
                            // app being replaced does not block itself.
                            if (profile != null && i == selectedDeviceIndex) continue;
                            ServerProfile pf = devices.get(i);
                            if (pf != null && pf.differsFrom(newDevice)) {
                                AppUtils.showToastRes(activity, R.string.msg_device_ftp_data_exist);
                                return false;
                            }
                        }
                    }
                    if (profile != null) {
                        // The old profile is removed before the new one is saved.
                        AppSettings.removeDevice(activity, profile);
                    }
                    if (AppSettings.saveProfile(activity, newDevice, true)) {
                        refreshDeviceList();
                        // Unlike showDeviceEditor, no page reload follows a save.
                        return true;
                    }
                    return false;
                }

                @Override
                public void onCancelled(AppPickerDialog picker) {
                }
            });
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Navigates the first tab to the parent folder.
     * Returns true if the navigation was performed.
     */
    private boolean goUpFolder() {
        try {
            // Only tab 0 navigates. Other tabs return false, so back handling moves on to its exit
            // step.
            if (getCurrentTab() == 0) {
                String display = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, AppSettings.currentPath));
                // The current path is made relative and its trailing slash stripped. Storage is
                // initialized only when that path is not remote.
                if (!StoragePaths.isRemote(activity, display)) {
                    ImageStorage.initialize(activity);
                }
                boolean goUp = pagerAdapter.getPage(0).reloadDefaultPath();
                return goUp;
            }
            return false;
        } catch (Exception ignored) {
        }
        return false;
    }

    private void requestPermissions() {
        // Set up the permission request only once
        if (permissionHelper != null) return;
        permissionHelper = new PermissionHelper(this, R.string.msg_perm_title, R.string.msg_perm_msg);
        List<String> permissions = new ArrayList<>();
        // MANAGE_EXTERNAL_STORAGE is added from API 30, INSTALL_SHORTCUT from API 19 and
        // READ_EXTERNAL_STORAGE from API 16. The Bluetooth pair is added only when the setting
        // needs it.
        if (Build.VERSION.SDK_INT >= 30) {
            permissions.add("android.permission.MANAGE_EXTERNAL_STORAGE");
        }
        permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
        permissions.add("android.permission.INTERNET");
        permissions.add("android.permission.ACCESS_NETWORK_STATE");
        permissions.add("android.permission.WAKE_LOCK");
        if (AppSettings.isBluetoothNeeded()) {
            permissions.add("android.permission.BLUETOOTH");
            permissions.add("android.permission.BLUETOOTH_ADMIN");
        }
        permissions.add("android.permission.VIBRATE");
        if (Build.VERSION.SDK_INT >= 19) {
            permissions.add("com.android.launcher.permission.INSTALL_SHORTCUT");
        }
        if (Build.VERSION.SDK_INT >= 16) {
            permissions.add("android.permission.READ_EXTERNAL_STORAGE");
        }
        // The whole list goes to PermissionHelper in one call, and the outcome comes back through
        // onRequestPermissionsResult.
        permissionHelper.requestPermissions(activity, permissions);
    }

    /**
     * Shows or hides the storage button layer based on the current setting.
     */
    private void updateStorageLayer() {
        LinearLayout layer = findViewById(R.id.id_main_storage);
        if (layer == null) {
            return;
        }
        // The layer follows the stored flag. initSettingsAndLayout sets that flag to true right
        // before calling this, so the layer is shown there.
        if (AppSettings.isStorageVisible()) {
            AppUtils.showView(layer);
        } else {
            AppUtils.hideViewGone(layer);
        }
    }

    private boolean reloadCurrentPage() {
        // Reloads while keeping the selection. Returns false when the adapter or page is missing.
        return refreshPage(true);
    }

    /**
     * Shows or hides the external SD and USB buttons depending on which storage paths exist.
     */
    private void updateExternalStorageDevices() {
        try {
            // Re-scan at most every 10 seconds
            if (System.currentTimeMillis() - lastScanTime < 10000) {
                return;
            }
            lastScanTime = System.currentTimeMillis();
            // Clear the cached volume paths before re-scanning
            AppUtils.sdCardPath = "";
            AppUtils.extSdCardPath = "";
            AppUtils.usbPath = "";
            // Each root is resolved from its tag after the cached AppUtils paths are cleared.
            String sdPath = AppUtils.resolveStoragePath(activity, "#SD");
            String extPath = AppUtils.resolveStoragePath(activity, "#EXT_SD");
            String usbPath = AppUtils.resolveStoragePath(activity, "#USB");
            // Drop paths that duplicate another storage path
            if (extPath.isEmpty() || extPath.equalsIgnoreCase(sdPath)) {
                extPath = "";
            }
            // For example, if #USB resolves to the same path as #SD, ignoring case, usbPath is
            // blanked and the USB button is hidden.
            if (usbPath.isEmpty() || usbPath.equalsIgnoreCase(sdPath) || usbPath.equalsIgnoreCase(extPath)) {
                usbPath = "";
            }
            // A saved last path that no longer lies under the new root is dropped, and an empty
            // one is then seeded with the root. For example, new root "/storage/AB" with saved
            // "/storage/CD/x" leaves "/storage/AB". sdLastPath is not changed here.
            if (!extPath.isEmpty() && !AppSettings.extSdLastPath.isEmpty() && !AppSettings.extSdLastPath.startsWith(extPath)) {
                AppSettings.extSdLastPath = "";
            }
            if (!usbPath.isEmpty() && !AppSettings.usbLastPath.isEmpty() && !AppSettings.usbLastPath.startsWith(usbPath)) {
                AppSettings.usbLastPath = "";
            }
            if (!extPath.isEmpty() && AppSettings.extSdLastPath.isEmpty()) {
                AppSettings.extSdLastPath = extPath;
            }
            if (!usbPath.isEmpty() && AppSettings.usbLastPath.isEmpty()) {
                AppSettings.usbLastPath = usbPath;
            }
            // Show or hide buttons based on whether the storage path is available
            if (!extPath.isEmpty()) {
                // A missing view is handed to showView or hideViewGone as null.
                AppUtils.showView(findViewById(R.id.layerMainDevice_ExtSD));
            } else {
                AppUtils.hideViewGone(findViewById(R.id.layerMainDevice_ExtSD));
            }
            if (!usbPath.isEmpty()) {
                AppUtils.showView(findViewById(R.id.layerMainDevice_USB));
            } else {
                AppUtils.hideViewGone(findViewById(R.id.layerMainDevice_USB));
            }
        } catch (Exception ignored) {
        }
    }

    private void toggleStorageLayer() {
        // Called when the already-active tab is chosen again with toggleStorage set. The layer is
        // flipped and the new state stored.
        LinearLayout layer = findViewById(R.id.id_main_storage);
        if (layer != null) {
            if (AppUtils.isViewVisible(layer)) {
                AppUtils.hideViewGone(layer);
                AppSettings.setStorageVisible(false);
            } else {
                AppUtils.showView(layer);
                AppSettings.setStorageVisible(true);
            }
        }
    }

    /**
     * Reloads the current page.
     */
    private boolean refreshPage(boolean preserveSelection) {
        boolean active = false;
        try {
            // Returns the page's reloadList result, or false when the adapter or page is missing.
            active = pagerAdapter.getPage(getCurrentTab()).reloadList(preserveSelection);
        } catch (Exception ignored) {
        }
        return active;
    }

    /**
     * Applies window mode, settings and theme, then rebuilds the storage layer and device list.
     */
    private void initSettingsAndLayout() {
        try {
            // Runs from onCreate through initializeApp and on every onResume.
            AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
            AppSettings.applyContextSettings(activity);
            applyTheme(false);
            // The storage layer is turned visible on every call, overriding a layer the user hid
            // earlier.
            AppSettings.setStorageVisible(true);
            updateStorageLayer();
            // Rebuilding the device list also resets selectedDeviceIndex to 0.
            refreshDeviceList();
        } catch (Exception ignored) {
        }
    }

    private void showAppDialog(ExitAction action) {
        // An empty extra is passed, so the confirm dialog starts with no input text.
        scheduleDialog(action, "");
    }

    public void btnDevice_ExtSD_Click(View view) {
        try {
            // The rescan runs first, subject to its 10 second limit, so the fallback root below
            // reflects current mounts.
            updateExternalStorageDevices();
            String extPath = AppSettings.extSdLastPath;
            // The freshly resolved root is used instead when the saved path is empty or remote.
            if (extPath.isEmpty() || StoragePaths.isRemote(activity, extPath)) {
                extPath = AppUtils.resolveStoragePath(activity, "#EXT_SD");
            }
            // Opens in tab 0, or posts 2041 from another tab.
            openDevicePath(extPath);
        } catch (Exception ignored) {
        }
    }

    public void btnDevice_SD_Click(View view) {
        try {
            // sdLastPath is only read here; updateExternalStorageDevices never seeds it.
            updateExternalStorageDevices();
            String sdPath = AppSettings.sdLastPath;
            // The SD root is re-resolved when the saved path is empty or remote.
            if (sdPath.isEmpty() || StoragePaths.isRemote(activity, sdPath)) {
                sdPath = AppUtils.resolveStoragePath(activity, "#SD");
            }
            openDevicePath(sdPath);
        } catch (Exception ignored) {
        }
    }

    public void btnDevice_USB_Click(View view) {
        try {
            updateExternalStorageDevices();
            String usbPath = AppSettings.usbLastPath;
            // The USB root is re-resolved when the saved path is empty or remote.
            if (usbPath.isEmpty() || StoragePaths.isRemote(activity, usbPath)) {
                usbPath = AppUtils.resolveStoragePath(activity, "#USB");
            }
            openDevicePath(usbPath);
        } catch (Exception ignored) {
        }
    }

    public void btnFileDown_CancelClick(View view) {
        // Stop requests go out only when dismissOverlays reports that it closed something.
        if (AppSettings.dismissOverlays(activity)) {
            ImageStorage.getSettings().requestStopAll();
        }
    }

    /**
     * Shows the "Add device" popup menu. Unsupported protocols are shown as disabled.
     */
    public void btnMainDevice_AddClick(View view) {
        PopupMenu popup = new PopupMenu(activity, view);
        Menu menu = popup.getMenu();
        // All items share order 0, so they appear in insertion order: DROPBOX (ID 44, label 5)
        // comes before GDRIVE (ID 43, label 4).
        MenuItem appItem = menu.add(1, 48, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 0));
        MenuItem ftpDrv = menu.add(1, 40, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 1));
        MenuItem sftpDrv = menu.add(1, 41, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 2));
        MenuItem smbDrv = menu.add(1, 42, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 3));
        MenuItem dropboxDrv = menu.add(1, 44, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 5));
        MenuItem gdriveDrv = menu.add(1, 43, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 4));
        MenuItem webdavDrv = menu.add(1, 45, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 6));
        MenuItem onedriveDrv = menu.add(1, 46, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 7));
        MenuItem onedriveBizDrv = menu.add(1, 47, 0, AppUtils.getStringArrayItem(activity, R.array.arrPopupFtpAdd, 8));

        // The app item is always enabled. The others follow the same support checks that the add
        // methods repeat before acting.
        appItem.setEnabled(true);
        ftpDrv.setEnabled(FtpCache.isSdkSupported());
        sftpDrv.setEnabled(SftpProvider.isAtLeastLollipop());
        smbDrv.setEnabled(SmbFileSource.isSupported());
        dropboxDrv.setEnabled(DropboxSupport.isAtLeastKitKat());
        gdriveDrv.setEnabled(GoogleDriveCache.isAtLeastKitKat());
        webdavDrv.setEnabled(WebDavClient.isLollipopOrLater());
        onedriveDrv.setEnabled(OneDriveProvider.isSdkSupported());
        onedriveBizDrv.setEnabled(OneDriveProvider2.isSdkSupported());

        popup.setOnMenuItemClickListener((item) -> onAddMenuItem(item));
        popup.setOnDismissListener(menu2 -> onAddMenuDismissed(menu2));
        popup.show();
    }

    public void btnToolBar_FolderUpClick(View view) {
        // Navigate to the parent folder of the current directory
        goUpFolder();
    }

    public void btnToolBar_ReloadClick(View view) {
        // For example, taps at 0 ms and 300 ms reload once, and a further tap at 600 ms reloads
        // again.
        if (System.currentTimeMillis() - lastReloadTime < 500) {
            return;
        }
        lastReloadTime = System.currentTimeMillis();
        reloadCurrentPage();
    }

    public boolean handleBackKey(int keyCode, int repeatCount, KeyEvent event) {
        // Acts only on an up event after at least one counted press. Overlays, the move overlay
        // and the file popup are closed in that order before the back-key setting is consulted.
        if (keyPressCount <= 0) {
            return false;
        }
        if (event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AppSettings.dismissOverlays(activity)) {
                return true;
            }
            if (hideFtpMoveLayer()) {
                return true;
            }
            if (dismissFileMenu()) {
                return true;
            }
            // Dispatch back-key behavior based on the user setting
            switch (AppSettings.getBackKey()) {
                case 1:
                    // 1 exits at once. 2 goes up a folder, or asks before exiting when it cannot
                    // go up.
                    exitApp(false);
                    return true;
                case 2:
                    if (goUpFolder()) return true;
                    exitApp(true);
                    return true;
                case 3:
                    // For example, two presses 300 ms apart make the count 2 by the time the
                    // delayed call runs, so the app exits without a dialog.
                    if (keyPressCount >= 2) {
                        // Double press exits without a dialog
                        exitApp(false);
                        return true;
                    }
                    if (goUpFolder()) return true;
                    exitApp(true);
                    return true;
                case 4:
                    // 4 does nothing on a short press, and the event is still consumed. Its exit
                    // is on long press in onKeyLongPress.
                    break;
                case 5:
                    // 5 goes up a folder, or exits without asking.
                    if (goUpFolder()) return true;
                    exitApp(false);
                    break;
                case 7:
                    // 7 goes up or asks, then falls into 6. 6 consumes the press with no action.
                    // Any other value asks before exiting.
                    if (goUpFolder()) return true;
                    exitApp(true);
                    // falls through
                case 6:
                    return true;
                default:
                    exitApp(true);
                    return true;
            }
            // Every back key reaching the switch returns true, so the default back action never
            // runs.
            return true;
        }
        return false;
    }

    public void onMyBannerClick(View view) {
        AppSettings.openBanner(activity);
    }

    public void selectTabThree(boolean toggleStorage) {
        try {
            // Pattern shared by the selectTab methods: the first selection of a tab stores
            // selectedType and reads its busy flag. Choosing it again while it is current resyncs
            // selectedType from the adapter and toggles the storage layer when asked.
            if (getCurrentTab() != 3) StoragePaths.clearPending();
            if (AppSettings.selectedType != 3) {
                AppSettings.selectedType = 3;
                setSelectedType(3);
                isTabThreeConnected();
                return;
            }
            AppSettings.selectedType = pagerAdapter.getIndex();
            if (toggleStorage) toggleStorageLayer();
        } catch (Exception ignored) {
        }
    }

    public void selectTabTwo(boolean toggleStorage) {
        try {
            // Pending storage paths are cleared whenever the selected tab index is not already 2.
            if (getCurrentTab() != 2) StoragePaths.clearPending();
            if (AppSettings.selectedType != 2) {
                AppSettings.selectedType = 2;
                setSelectedType(2);
                isTabTwoConnected();
                return;
            }
            AppSettings.selectedType = pagerAdapter.getIndex();
            if (toggleStorage) toggleStorageLayer();
        } catch (Exception ignored) {
        }
    }

    public void selectTabZero(boolean toggleStorage) {
        try {
            updateExternalStorageDevices();
            // Tab 0 tests selectedType here, where the other tabs test getCurrentTab.
            if (AppSettings.selectedType != 0) StoragePaths.clearPending();
            if (AppSettings.selectedType != 0) {
                String path = AppSettings.currentPath;
                // With no current path, the SD root is opened instead.
                if (path.isEmpty()) {
                    path = AppUtils.resolveStoragePath(activity, "#SD");
                }
                openDevicePath(path);
                return;
            }
            AppSettings.selectedType = pagerAdapter.getIndex();
            if (toggleStorage) toggleStorageLayer();
        } catch (Exception ignored) {
        }
    }

    public void onTabSelected(int position, boolean toggleStorage) {
        try {
            // Shared by the tab listener, reselect and the pager callback. A page reported ready
            // reloads, keeping its selection, before the per-tab logic runs.
            AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
            if (pagerAdapter != null) pagerAdapter.setCurrentIndex(position);
            try {
                if (pagerAdapter != null && pagerAdapter.isPageReady(position)) {
                    pagerAdapter.getPage(position).reloadList(true);
                }
            } catch (Exception ignored) {
            }
            // Dispatch the handler for the selected tab position
            switch (position) {
                case 0:
                    selectTabZero(toggleStorage);
                    break;
                case 1:
                    selectTabOne(toggleStorage);
                    break;
                case 2:
                    selectTabTwo(toggleStorage);
                    break;
                case 3:
                    selectTabThree(toggleStorage);
                    break;
                case 4:
                    selectTabFour(toggleStorage);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (pagerAdapter != null) {
                    // The finally step resyncs selectedType and shows the page without animation,
                    // even after an exception above.
                    AppSettings.selectedType = pagerAdapter.getIndex();
                    pagerAdapter.setPageVisible(position, false);
                }
            } catch (Exception ignored) {
            }
        }
    }

    public void selectTabFour(boolean toggleStorage) {
        try {
            if (getCurrentTab() != 4) StoragePaths.clearPending();
            try {
                // When page 4 has a version above 0, only the current page is invalidated, and the
                // method returns before selectedType changes.
                if (getPageAt(4) != null && getPageAt(4).getVersion() > 0) {
                    getCurrentPage().notifyInvalidated();
                    return;
                }
            } catch (Exception ignored) {
            }
            if (AppSettings.selectedType != 4) {
                AppSettings.selectedType = 4;
                setSelectedType(4);
                isTabFourConnected();
                return;
            }
            AppSettings.selectedType = pagerAdapter.getIndex();
            if (toggleStorage) toggleStorageLayer();
        } catch (Exception ignored) {
        }
    }

    public void selectTabOne(boolean toggleStorage) {
        try {
            // A page that is not ready but has content is only invalidated
            if (!pagerAdapter.isPageReady(1) && getPageAt(1) != null && getPageAt(1).getVersion() > 0) {
                AppSettings.selectedType = pagerAdapter.getIndex();
                if (toggleStorage) toggleStorageLayer();
                getCurrentPage().notifyInvalidated();
                return;
            }
        } catch (Exception ignored) {
        }
        try {
            // This second block runs when the first returns without effect or throws. The first
            // selection stores 1, and a repeat resyncs and may toggle the storage layer.
            if (AppSettings.selectedType != 1) {
                AppSettings.selectedType = 1;
                setSelectedType(1);
                isTabOneConnected();
                return;
            }
            AppSettings.selectedType = pagerAdapter.getIndex();
            if (toggleStorage) toggleStorageLayer();
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles sign-in results, picked files and folders, and returns from other screens.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent imageReturnedIntent) {
        try {
            // Let the remote manager consume sign-in results first
            if (ImageStorage.getSettings().handleActivityResult(activity, requestCode, resultCode, imageReturnedIntent)) {
                return;
            }
            // Icons and context settings are re-applied for every result the settings object did
            // not consume.
            FileListItemBinder.setDarkIcons(true);
            AppSettings.applyContextSettings(activity);
            if (requestCode == 42) {
                // -1 is Activity.RESULT_OK. Any other result code for request 42 is ignored, and
                // so is a missing data intent.
                if (resultCode == -1) {
                    if (imageReturnedIntent == null) return;
                    AppSettings.handleResult(activity, imageReturnedIntent);
                }
            } else if (requestCode == 1013) {
                // A target folder was picked for copy or move
                if (imageReturnedIntent == null) return;
                String selectedPath = AppUtils.stripTrailingSlash(imageReturnedIntent.getStringExtra("select_folder"));
                if (!selectedPath.isEmpty()) {
                    // For 1013, the result code carries the operation: COPY's value copies, and
                    // any other value moves. The source paths are page 0's selection whichever tab
                    // is current.
                    if (resultCode == FileOperation.COPY.getValue()) {
                        ImageStorage.getSettings().copyFiles(activity, handler, selectedPath, pagerAdapter.getPage(0).getSelectedPaths());
                    } else {
                        ImageStorage.getSettings().moveFiles(activity, handler, selectedPath, pagerAdapter.getPage(0).getSelectedPaths());
                    }
                }
            } else {
                // Any other request code counts as a return from another screen: the theme is
                // forced, the source is notified, and 2001 refreshes the tab.
                applyTheme(true);
                try {
                    if (pagerAdapter != null) {
                        pagerAdapter.getCurrentSource().notifyChanged();
                    }
                } catch (Exception ignored) {
                }
                postMessage(2001);
            }
            // super is skipped on each early return above.
            super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        } catch (Exception ignored) {
        }
    }

    public void onCloseDlalogAll(View view) {
        // Closes each kind of overlay in turn, without checking any result.
        AppSettings.dismissOverlays(activity);
        hideFtpMoveLayer();
        dismissFileMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            // Nothing is released while the activity is finishing.
            if (isFinishing()) return;
            // Release the page resources so they are rebuilt for the new configuration
            if (pagerAdapter != null) {
                for (int i = 0; i < pagerAdapter.getItemCount(); i++) {
                    ExpandableListHelper page = pagerAdapter.getControllerAt(i);
                    if (page != null) {
                        page.release();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        try {
            AppSettings.initAppState(activity);
            AppSettings.initPrefsOther(activity);
            // startupDone false makes startAppFlow run the security check for this launch.
            AppSettings.startupDone = false;
        } catch (Exception ignored) {
        }
        setContentView(R.layout.activity_main);
        // The wake lock is obtained once per instance and reused by every updateSystemBars call.
        if (wakeLock == null) wakeLock = AppUtils.getWakeLock(activity);
        rootLayout = (CoordinatorLayout) findViewById(R.id.layout_main);
        AppSettings.onWindowFocused(activity);
        if (savedInstanceState != null) {
            // Restore the last selected tab and list position
            AppSettings.selectedType = savedInstanceState.getInt("sel_type");
            if (AppSettings.selectedType == 0) {
                // The list position is restored only for tab 0. onSaveInstanceState always writes
                // sel_type 0, so this branch is the one taken after recreation.
                AppSettings.selectedListPos = savedInstanceState.getInt("sel_type_list_pos");
            }
            AppSettings.loadListPos(activity, AppSettings.selectedType);
        }
        // The banner waits 100 ms on a timer, so it is set up after the rest of onCreate has run.
        scheduleBannerLoad();
        AnalyticsHelper.initAnalytics(activity);
        AppSettings.loadPrefs(activity);
        AppSettings.loadSession(activity);
        initializeApp();
        AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
        // Without a grant yet, startup waits for onRequestPermissionsResult to call startAppFlow.
        if (isPermissionGranted()) {
            startAppFlow();
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Teardown releases locks, timer, receiver, queues and caches, then resets startupDone
            // so the next launch checks access again.
            releaseLocks();
            stopRefreshTimer();
            unregisterTimeReceiver();
            InteractionLock.release();
            PendingQueue.clearQueue();
            ShuffleCache.clear();
            AppSettings.startupDone = false;
            // Reset the restored flag so a relaunch will try to open the last file again
            if (isFinishing()) AppSettings.restored = false;
            try {
                // Tab listeners are removed so the dead activity receives no further tab
                // callbacks.
                if (tabLayout != null) tabLayout.clearOnTabSelectedListeners();
            } catch (Exception ignored) {
            }
            try {
                if (handler != null) handler.getLooper().quit();
            } catch (Exception ignored) {
            }
            if (adManager != null) adManager.close();
            // Settings are saved only when the activity is finishing, not when it is recreated.
            if (isFinishing()) clearWorkState();

            onPauseExtra();
            ImageStorage.getSettings().releaseAll();
            AppSettings.releaseResources();
            ShuffleCache.clear();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // keyDown marks that this activity saw the press, which onKeyUp checks before handling the
        // key.
        keyDown = true;
        try {
            AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
        } catch (Exception ignored) {
        }
        if (lastKeyCode != keyCode) {
            lastKeyCode = keyCode;
            // Reset the key press count when the key code changes
            keyPressCount = 0;
        }
        // A different key code or a gap over 500 ms since the last down restarts the count. For
        // example, two back presses 300 ms apart give 2, and 700 ms apart give 1.
        if (lastKeyTime > 0 && System.currentTimeMillis() - lastKeyTime > 500) keyPressCount = 0;
        lastKeyTime = System.currentTimeMillis();
        keyPressCount += 1;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // With volume-key paging on, volume downs are swallowed here and acted on at key up.
            if (pagerAdapter != null && AppSettings.isFileVolKey()) {
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Long-press back closes the same overlays in the same order first. Settings 4 and 5
            // exit at once, 6 and 7 ask, and other values fall to super.
            if (AppSettings.dismissOverlays(activity)) {
                return true;
            }
            if (hideFtpMoveLayer()) {
                return true;
            }
            if (dismissFileMenu()) {
                return true;
            }
            switch (AppSettings.getBackKey()) {
                case 4:
                case 5:
                    exitApp(false);
                    return true;
                case 7:
                case 6:
                    exitApp(true);
                    return true;
            }
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // An up with no matching down seen here resets all key counters and passes the event on.
        if (!keyDown) {
            lastKeyCode = -1;
            keyPressCount = 0;
            lastKeyTime = 0;
            return super.onKeyUp(keyCode, event);
        }
        keyDown = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back handling runs 100 ms later through the handler. Returning true stops the
            // default back action for this event.
            AppUtils.postDelayedSafe(activity, handler, () -> onBackKeyDelayed(keyCode, event), 100);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (pagerAdapter == null || !AppSettings.isFileVolKey())
                return super.onKeyUp(keyCode, event);
            try {
                // Volume up calls hasNext and volume down calls hasPrevious on the adapter. Their
                // results are ignored.
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) pagerAdapter.hasNext();
                else pagerAdapter.hasPrevious();
            } catch (Exception ignored) {
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent, and event 2504 is then
        // posted through AppSettings.
        setIntent(intent);
        AppSettings.postEvent(2504);
    }

    /**
     * Empty body; both popup dismiss listeners call it.
     */
    public void onNoActionClick(View view) {}

    @Override
    public void onPause() {
        // The first call is skipped
        if (wasPaused) {
            // Cleanup stops the timer, clears screen-on, releases locks, resets key tracking,
            // pauses storage and ads, closes dialogs and the file popup, and unregisters the
            // receiver. onResume restores the timer and receiver.
            stopRefreshTimer();
            AppSettings.setScreenOn(false);
            AppSettings.onActivityPause(activity);
            releaseLocks();
            // Reset all key-tracking state
            lastKeyCode = -1;
            keyPressCount = 0;
            lastKeyTime = 0;
            AppUtils.cancelToast();
            InteractionLock.release();
            ImageStorage.getSettings().pauseAll(activity);
            BaseDialog.dismissAll();
            try {
                if (adManager != null) adManager.pauseAds(activity);
            } catch (Exception ignored) {
            }
            dismissFileMenu();
            onPauseExtra();
            unregisterTimeReceiver();
        }
        // The flag is set after the check, so only the very first pause skips cleanup.
        wasPaused = true;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Nothing more happens when requestPermissions never built the helper.
            if (permissionHelper == null) return;
            permissionHelper.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            // Start the main flow when at least one permission was granted
            boolean result = false;
            for (int i = 0; i < permissions.length; i++) {
                // 0 is PackageManager.PERMISSION_GRANTED, so one granted permission is enough to
                // start. An empty result array grants nothing, and startAppFlow is not called.
                if (grantResults[i] == 0) {
                    result = true;
                    break;
                }
            }
            if (result) {
                startAppFlow();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        try {
            // The storage paths flag is reset before the storage check, which after its first call
            // runs updateStorages.
            StoragePaths.initialized = false;
            checkStorageOnRestart();
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!resumedOnce) {
            resumedOnce = true;
        }
        try {
            // The storage paths flag is cleared on every resume, as on restart.
            StoragePaths.initialized = false;
            AppSettings.setScreenOn(true);
            AppSettings.onActivityResume(activity);
            ImageStorage.getSettings().resumeAll(activity);
        } catch (Exception ignored) {
        }
        AppSettings.onWindowFocused(activity);
        // The receiver is registered again because onPause unregistered it.
        registerTimeReceiver();
        onResumeExtra();
        try {
            if (adManager != null) adManager.resumeAds(activity);
        } catch (Exception ignored) {
        }
        // Each resume re-applies theme and layout and rebuilds the device list, which resets
        // selectedDeviceIndex to 0.
        initSettingsAndLayout();
        AppSettings.applyContextSettings(activity);
        AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
        // startRefreshTimer cancels the previous timer, so a resume right after initializeApp
        // still leaves a single timer.
        startRefreshTimer();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        getCurrentTab();
        int pos = AppSettings.selectedListPos;
        String path = AppSettings.savedPath;
        try {
            // The stored position is always tab 0's, read with loadListPos(activity, 0), and
            // sel_type is written as 0.
            pos = AppSettings.loadListPos(activity, 0);
            path = AppSettings.lastFolderPath;
        } catch (Exception ignored) {
        }
        outState.putInt("sel_type", 0);
        outState.putInt("sel_type_list_pos", pos);
        // AppSettings.saveState receives tab 0, the position and the folder path.
        AppSettings.saveState(activity, 0, pos, path);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFinishing()) return;
        // Skip the first focus event
        if (focusSeen && hasFocus) {
            // Each later gain of focus re-runs onWindowFocused, and losing focus does nothing.
            AppSettings.onWindowFocused(activity);
        }
        focusSeen = true;
    }

    public void selectTabPosition(int position, boolean force) {
        try {
            AppSettings.updateSystemBars(activity, wakeLock, rootLayout, FileType.NONE);
            // The adapter index is set even when the position is outside the tab range.
            if (pagerAdapter != null) pagerAdapter.setCurrentIndex(position);
            if (tabLayout != null && position >= 0 && position < tabLayout.getTabCount()) {
                // Nothing to do when the tab and the pager already show this position
                if (!force && tabLayout.getSelectedTabPosition() == position && tabLayout.getSelectedTabPosition() == pager.getCurrentItem())
                    return;
                // Selecting the tab fires the tab listener, which moves the pager. force true
                // selects even when the tab and pager already show this position.
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                tab.select();
            }
        } catch (Exception ignored) {
        }
    }

    private void onResumeExtra() {
    }

    private void onPauseExtra() {
    }
}
