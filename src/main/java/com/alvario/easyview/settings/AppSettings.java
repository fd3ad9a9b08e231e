package com.alvario.easyview.settings;

import android.content.Context;
import android.os.Handler;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileSearcher;
import app.catalog.IniConfig;
import app.catalog.IntentLauncher;
import app.catalog.PermissionLauncher;
import app.catalog.SearchMode;
import app.catalog.ServerProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's settings and shared state. Each setting is kept in an IniConfig, whose writes go
 * to SharedPreferences at once, under "section.key"; lists (devices, history) are kept one entry
 * a line in a multi-line section.
 */
public final class AppSettings {
	private static final IniConfig config = new IniConfig();
	private static Context appContext = null;
	private static Handler mainHandler = null;
	private static IntentLauncher intentLauncher = null;
	private static PermissionLauncher permissionLauncher = null;

	private static final List<ServerProfile> devices = new ArrayList<>();
	private static final List<String> fileHistory = new ArrayList<>();

	/** The file, its folder and the list folder that were open last. */
	public static String lastFilePath = "";
	public static String lastFolderPath = "";
	public static String lastListPath = "";
	/** The list row to select when a list opens; -1 for none. */
	public static int pendingPosition = -1;
	/** The account (path/name) that a cloud sign-in is adding. */
	public static String pendingAccountKey = "";
	/** Display mode of a file list whose helper has none. */
	public static int defaultDisplayMode = 0;

	/** What the last list open saved, so the next open of the same list can keep its rows. */
	private static String savedFirstPath = "";
	private static int savedCount = 0;
	private static String savedTabPath = "";

	private AppSettings() {
	}

	// ---- storage ------------------------------------------------------------------------------

	/** Opens the settings store and reads the lists kept in it. */
	public static void loadSettings(Context context) {
		if (context == null) return;
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		config.setName("ezview_settings");
		config.open(appContext);
		devices.clear();
		for (String line : readLines("device")) {
			ServerProfile profile = ServerProfile.parse(line);
			if (profile != null) devices.add(profile);
		}
		fileHistory.clear();
		fileHistory.addAll(readLines("history"));
		lastFilePath = getString("state", "lastFile", "");
		lastFolderPath = getString("state", "lastFolder", "");
		lastListPath = getString("state", "lastList", "");
	}

	public static void loadSettings() {
		loadSettings(appContext);
	}

	/** Writes the state that is kept in fields, and the lists. */
	public static void saveSettings(Context context) {
		if (appContext == null) loadSettings(context);
		config.put("state", "lastFile", lastFilePath);
		config.put("state", "lastFolder", lastFolderPath);
		config.put("state", "lastList", lastListPath);
		config.put("state", "currentPath", currentPath);
		config.put("state", "sdLastPath", sdLastPath);
		config.put("state", "extSdLastPath", extSdLastPath);
		config.put("state", "usbLastPath", usbLastPath);
		writeLines("favorite", favorites);
		writeLines("bookmark", bookmarks);
		List<String> lines = new ArrayList<>();
		for (ServerProfile profile : devices) lines.add(profile.toString());
		writeLines("device", lines);
		writeLines("history", fileHistory);
	}

	private static String getString(String section, String key, String defval) {
		return config.getString(section, key, defval);
	}

	private static boolean getBool(String section, String key, boolean defval) {
		return config.getInt(section, key, defval ? 1 : 0) != 0;
	}

	private static int getInt(String section, String key, int defval) {
		return config.getInt(section, key, defval);
	}

	private static List<String> readLines(String section) {
		List<String> lines = new ArrayList<>();
		String[] stored = config.getSectionLines(section);
		String text = stored != null ? String.join("\n", stored) : config.getPref("@" + section, "");
		for (String line : text.split("\n")) {
			if (!line.trim().isEmpty()) lines.add(line);
		}
		return lines;
	}

	private static void writeLines(String section, List<String> lines) {
		config.setGlobal(section, String.join("\n", lines));
	}

	// ---- messages to the main screen ---------------------------------------------------------

	public static void setMainHandler(Handler handler) {
		mainHandler = handler;
	}

	/** Posts a message code to the main screen's handler, if one is set. */
	public static void postEvent(int what) {
		if (mainHandler != null) mainHandler.sendEmptyMessage(what);
	}

	public static void postEvent(int what, int arg) {
		if (mainHandler != null) mainHandler.sendMessage(mainHandler.obtainMessage(what, arg, 0));
	}

	public static IntentLauncher getIntentLauncher() {
		return intentLauncher;
	}

	public static PermissionLauncher getPermissionLauncher() {
		return permissionLauncher;
	}

	// ---- file list -----------------------------------------------------------------------------

	/** The sort chosen in FileSortDialog: 0 name, 2 date, 4 size; each odd value the same key. */
	public static int getSortType() {
		return getInt("list", "sortType", 0);
	}

	public static void setSortType(int sortType) {
		config.setInt("list", "sortType", sortType);
	}

	public static FileSearcher.SortOrder getSortOrder() {
		switch (getSortType() / 2) {
			case 1: return FileSearcher.SortOrder.DATE;
			case 2: return FileSearcher.SortOrder.SIZE;
			default: return FileSearcher.SortOrder.NAME;
		}
	}

	public static boolean isSortReverse() {
		return getBool("list", "sortReverse", false);
	}

	public static void setSortReverse(boolean reverse) {
		config.setBoolean("list", "sortReverse", reverse);
	}

	public static boolean isFolderFirst() {
		return getBool("list", "folderFirst", true);
	}

	public static void setFolderFirst(boolean folderFirst) {
		config.setBoolean("list", "folderFirst", folderFirst);
	}

	public static boolean isShowHiddenFiles() {
		return getBool("list", "showHidden", false);
	}

	public static void setShowHiddenFiles(boolean show) {
		config.setBoolean("list", "showHidden", show);
	}

	/** Thumbnails in the file list: NONE, for files, or for all rows. */
	public static DeleteScope getFileIconType() {
		return DeleteScope.fromValue(getInt("list", "fileIconType", DeleteScope.FILE.getValue()));
	}

	public static void setFileIconType(DeleteScope scope) {
		config.setInt("list", "fileIconType", scope.getValue());
	}

	/** How a folder with bookmarks is marked in the list. */
	public static BookmarkMarker getFolderMarker() {
		return BookmarkMarker.fromValue(getInt("list", "folderIconType", BookmarkMarker.ICON.getValue()));
	}

	public static void setFolderMarker(BookmarkMarker marker) {
		config.setInt("list", "folderIconType", marker.getValue());
	}

	/** 0 blends meta text into the row, 1 keeps the theme colours, 2 inverts them. */
	public static int getColorMode() {
		return getInt("list", "colorMode", 0);
	}

	public static void setColorMode(int mode) {
		config.setInt("list", "colorMode", mode);
	}

	public static boolean isFileHighlight() {
		return getBool("list", "highlight", true);
	}

	public static void setFileHighlight(boolean on) {
		config.setBoolean("list", "highlight", on);
	}

	public static boolean isFileHighlightDone() {
		return getBool("list", "highlightDone", true);
	}

	public static void setFileHighlightDone(boolean on) {
		config.setBoolean("list", "highlightDone", on);
	}

	public static boolean isFileHighlightOld() {
		return getBool("list", "highlightOld", true);
	}

	public static void setFileHighlightOld(boolean on) {
		config.setBoolean("list", "highlightOld", on);
	}

	public static boolean isShowEpubInfo() {
		return getBool("list", "epubInfo", true);
	}

	public static void setShowEpubInfo(boolean on) {
		config.setBoolean("list", "epubInfo", on);
	}

	public static String getSavedFirstPath() {
		return savedFirstPath;
	}

	public static void setSavedFirstPath(String path) {
		savedFirstPath = path == null ? "" : path;
	}

	public static int getSavedCount() {
		return savedCount;
	}

	public static void setSavedCount(int count) {
		savedCount = count;
	}

	public static String getSavedTabPath() {
		return savedTabPath;
	}

	public static void setSavedTabPath(String path) {
		savedTabPath = path == null ? "" : path;
	}

	/** A list is about to be filled: the row to select is looked up again. */
	public static void beginFileList() {
		setSavedFirstPath("");
		setSavedCount(0);
	}

	/** Reads the list options again, in case another screen changed them. */
	public static void checkListOptions() {
		if (appContext != null) config.open(appContext);
	}

	// ---- reading state, shown in the lists ----------------------------------------------------

	/** The history entry of the file read last, or null. */
	public static FileEntry getLastEntry(Context context) {
		return fileHistory.isEmpty() ? null : FileEntry.parse(fileHistory.get(0));
	}

	private static FileEntry findHistory(String path) {
		for (String line : fileHistory) {
			FileEntry entry = FileEntry.parse(line);
			if (entry != null && entry.getRootPart().equals(path)) return entry;
		}
		return null;
	}

	/** -1 never read, 0 the file read last, 2 read to its end, 1 read in part. */
	public static int getFileState(Context context, String path) {
		FileEntry entry = findHistory(path);
		if (entry == null) return -1;
		FileEntry last = getLastEntry(context);
		if (last != null && last.getRootPart().equals(path)) return 0;
		if (entry.getEndPage() > 0 && entry.getStartPage() >= entry.getEndPage() - 1) return 2;
		return 1;
	}

	/** -1 no file read in it, 0 holds the file read last, 2 holds other files read. */
	public static int getFolderState(Context context, String folder) {
		String prefix = AppUtils.addTrailingSlash(folder);
		FileEntry last = getLastEntry(context);
		if (last != null && last.getRootPart().startsWith(prefix)) return 0;
		for (String line : fileHistory) {
			FileEntry entry = FileEntry.parse(line);
			if (entry != null && entry.getRootPart().startsWith(prefix)) return 2;
		}
		return -1;
	}

	/** "read%" of a history entry, with its date when asked. */
	public static String formatProgress(Context context, FileEntry entry, boolean showDate) {
		if (entry == null) return "";
		String text = "";
		if (entry.getEndPage() > 0) {
			int percent = (int) Math.min(100, Math.max(0, (entry.getStartPage() + 1) * 100L / entry.getEndPage()));
			text = percent + "%";
		}
		if (showDate && entry.getModifiedTime() > 0) {
			String date = AppUtils.formatDate(entry.getModifiedTime(), "yyyy-MM-dd");
			text = text.isEmpty() ? date : text + " " + date;
		}
		return text;
	}

	/** A label or memo as stored in an entry: line breaks are kept as "\n". */
	public static String decodeMemo(String stored) {
		if (stored == null) return "";
		return stored.replace("\\n", "\n");
	}

	/**
	 * Drops the history records of a deleted path; for a folder, those of everything under it.
	 */
	public static void removePathRecord(Context context, String path, boolean isDirectory, boolean save) {
		if (path == null || path.isEmpty()) return;
		String prefix = AppUtils.addTrailingSlash(path);
		for (int i = fileHistory.size() - 1; i >= 0; i--) {
			FileEntry entry = FileEntry.parse(fileHistory.get(i));
			if (entry == null) continue;
			String root = entry.getRootPart();
			if (root.equals(path) || (isDirectory && root.startsWith(prefix))) fileHistory.remove(i);
		}
		if (save) saveSettings(context);
	}


	// ---- main screen state -------------------------------------------------------------------

	/** The entry (FileEntry text) that a list row or menu acts on. */
	public static String selectedPath = "";
	/** The folder shown on the file tab. */
	public static String currentPath = "";
	/** The row last tapped, and the list folder it was tapped in. */
	public static String clickedPath = "";
	public static String savedPath = "";
	/** A file that a viewer or an intent asked to open next. */
	public static String pendingFile = "";
	public static String pendingOpen = "";
	/** The folder used when the file tab has nothing else to show. */
	public static String fallbackPath = "";
	/** The last folder opened on each storage. */
	public static String sdLastPath = "";
	public static String extSdLastPath = "";
	public static String usbLastPath = "";
	public static int selectedPosition = -1;
	public static int selectedType = 0;
	public static int selectedListPos = 0;
	public static int openPageIndex = 0;
	public static boolean restored = false;
	public static boolean startupDone = false;
	public static PageOptions defaultPageOptions = PageOptions.NORMAL;
	public static final android.graphics.Point lastDisplaySize = new android.graphics.Point();
	/** The file a viewer shows, as a path. */
	public static String currentFile = "";
	private static boolean optionChanged = false;
	private static boolean storageVisible = true;
	private static final java.util.List<Runnable> whenReady = new ArrayList<>();

	private static final List<String> favorites = new ArrayList<>();
	private static final List<String> bookmarks = new ArrayList<>();

	/** Sets up what the program needs before its first screen shows: settings and launchers. */
	public static void initAppState(androidx.appcompat.app.AppCompatActivity activity) {
		loadSettings(activity);
		if (intentLauncher == null || !intentLauncher.isRegistered()) intentLauncher = new IntentLauncher(activity);
		if (permissionLauncher == null || !permissionLauncher.isRegistered()) permissionLauncher = new PermissionLauncher(activity);
		StoragePaths.init(activity);
	}

	/** The lists kept beside the settings: favourites and bookmarks. */
	public static void initPrefsOther(Context context) {
		favorites.clear();
		favorites.addAll(readLines("favorite"));
		bookmarks.clear();
		bookmarks.addAll(readLines("bookmark"));
	}

	/** The file tab's folder and the storage folders, as the last session left them. */
	public static void loadPrefs(Context context) {
		currentPath = getString("state", "currentPath", currentPath);
		sdLastPath = getString("state", "sdLastPath", sdLastPath);
		extSdLastPath = getString("state", "extSdLastPath", extSdLastPath);
		usbLastPath = getString("state", "usbLastPath", usbLastPath);
	}

	/** The tab and list position the last session ended on. */
	public static void loadSession(Context context) {
		selectedType = getInt("state", "selectedType", selectedType);
	}

	public static void loadListPos(Context context, int tab) {
		selectedListPos = getInt("state", "listPos" + tab, 0);
	}

	/** Keeps the tab, its list position and its folder for the next start. */
	public static void saveState(Context context, int tab, int position, String path) {
		config.setInt("state", "selectedType", tab);
		config.setInt("state", "listPos" + tab, position);
		if (tab == 0 && path != null) config.put("state", "currentPath", path);
	}

	public static void saveListPosition(Context context, int panelType, int position, String path) {
		saveState(context, panelType, position, path);
	}

	/** Runs task once the start-up flow is done, at once if it already is. */
	public static void runWhenReady(androidx.appcompat.app.AppCompatActivity activity, Runnable task) {
		if (task == null) return;
		if (startupDone) activity.runOnUiThread(task);
		else whenReady.add(task);
	}

	/** Marks the start-up flow done and runs what waited for it. */
	public static void setStartupDone() {
		startupDone = true;
		for (Runnable task : new ArrayList<>(whenReady)) task.run();
		whenReady.clear();
	}

	public static boolean isStorageVisible() {
		return storageVisible;
	}

	public static void setStorageVisible(boolean visible) {
		storageVisible = visible;
	}

	public static void setOptionChanged(boolean changed) {
		optionChanged = changed;
	}

	public static boolean isOptionChanged() {
		return optionChanged;
	}

	/** The options screen opened: what it changes is read back when it returns (message 1999). */
	public static void onOptionOpened(Context context) {
		saveSettings(context);
	}

	// ---- folders -----------------------------------------------------------------------------

	/** The folder the file tab opens first: the one set as default, else the home folder. */
	public static String getDefaultFolder(Context context) {
		String path = getString("list", "defaultFolder", "");
		return path.isEmpty() ? getHomeFolder() : path;
	}

	public static void setDefaultPath(Context context, String entry) {
		FileEntry parsed = FileEntry.parse(entry);
		config.put("list", "defaultFolder", parsed == null ? "" : parsed.getRootPart());
	}

	/** The internal storage root. */
	public static String getHomeFolder() {
		return appContext == null ? "/" : AppUtils.stripTrailingSlash(AppUtils.resolveStoragePath(appContext, "#SD"));
	}

	/** The folder the file tab shows at start: the last one, else the default. */
	public static String readStartPath(Context context) {
		return currentPath == null || currentPath.isEmpty() ? getDefaultFolder(context) : currentPath;
	}

	// ---- favourites, history, bookmarks ------------------------------------------------------

	private static int indexOfPath(List<String> list, String entryText) {
		FileEntry key = FileEntry.parse(entryText);
		String path = key == null ? entryText : key.getRootPart();
		for (int i = 0; i < list.size(); i++) {
			FileEntry entry = FileEntry.parse(list.get(i));
			if (entry != null && entry.getRootPart().equals(path)) return i;
		}
		return -1;
	}

	public static String[] getFavoritePaths(boolean filesOnly) {
		List<String> out = new ArrayList<>();
		for (String line : favorites) {
			FileEntry entry = FileEntry.parse(line);
			if (entry != null && (!filesOnly || entry.isFile())) out.add(line);
		}
		return out.toArray(new String[0]);
	}

	/** Adds a file or folder to the favourites once. */
	public static void addFavorite(Context context, String entryText, boolean isFile, boolean save) {
		FileEntry entry = FileEntry.parse(entryText);
		if (entry == null) return;
		entry.setHidden(!isFile);
		if (indexOfPath(favorites, entryText) < 0) favorites.add(entry.toString());
		if (save) saveFavorites(context);
	}

	public static void removeFavorite(Context context, String entryText, boolean isFile, boolean save) {
		int index = indexOfPath(favorites, entryText);
		if (index >= 0) favorites.remove(index);
		if (save) saveFavorites(context);
	}

	public static void clearFavorites(Context context) {
		favorites.clear();
		saveFavorites(context);
	}

	public static void saveFavorites(Context context) {
		writeLines("favorite", favorites);
	}

	/** The history, newest first, as FileEntry texts. */
	/** The history, newest first, as FileEntry texts; reload reads it from the store first. */
	public static String[] loadFileHistory(Context context, boolean reload) {
		if (reload && appContext != null) {
			fileHistory.clear();
			fileHistory.addAll(readLines("history"));
		}
		return fileHistory.toArray(new String[0]);
	}

	/** Puts the entry at the top of the history, replacing the record of the same file. */
	public static void addFileHistory(Context context, String entryText) {
		int index = indexOfPath(fileHistory, entryText);
		if (index >= 0) fileHistory.remove(index);
		fileHistory.add(0, entryText);
		int max = getHistoryMax();
		while (max > 0 && fileHistory.size() > max) fileHistory.remove(fileHistory.size() - 1);
		saveHistory(context);
	}

	public static FileEntry findHistoryEntry(Context context, FileEntry entry) {
		if (entry == null) return null;
		int index = indexOfPath(fileHistory, entry.toString());
		return index < 0 ? null : FileEntry.parse(fileHistory.get(index));
	}

	public static void deleteHistory(Context context, String entryText, boolean save) {
		int index = indexOfPath(fileHistory, entryText);
		if (index >= 0) fileHistory.remove(index);
		if (save) saveHistory(context);
	}

	public static void clearHistory(Context context) {
		fileHistory.clear();
		saveHistory(context);
	}

	public static void saveHistory(Context context) {
		writeLines("history", fileHistory);
	}

	/** How many files the history keeps; 0 keeps all. */
	public static int getHistoryMax() {
		return getInt("list", "historyMax", 100);
	}

	public static void setHistoryMax(int max) {
		config.setInt("list", "historyMax", max);
	}

	/** The bookmarks, as FileEntry texts: the file, its position (start page) and its memo. */
	public static String[] getRecentPaths() {
		return bookmarks.toArray(new String[0]);
	}

	/** Adds the bookmark, or replaces the one at the same file and position. */
	public static void updateBookmark(Context context, String entryText, boolean save) {
		FileEntry entry = FileEntry.parse(entryText);
		if (entry == null) return;
		for (int i = 0; i < bookmarks.size(); i++) {
			FileEntry other = FileEntry.parse(bookmarks.get(i));
			if (other != null && other.getRootPart().equals(entry.getRootPart()) && other.getStartPage() == entry.getStartPage()) {
				bookmarks.set(i, entryText);
				if (save) saveBookmarks(context);
				return;
			}
		}
		bookmarks.add(0, entryText);
		if (save) saveBookmarks(context);
	}

	/** Removes the one bookmark whose text is entryText. */
	public static boolean removeBookmark(Context context, String entryText, boolean save) {
		boolean removed = bookmarks.remove(entryText);
		if (save) saveBookmarks(context);
		return removed;
	}

	/** Removes every bookmark of the bookmarked file. */
	public static boolean removeFileBookmarks(Context context, String entryText, boolean save) {
		FileEntry entry = FileEntry.parse(entryText);
		if (entry == null) return false;
		boolean removed = false;
		for (int i = bookmarks.size() - 1; i >= 0; i--) {
			FileEntry other = FileEntry.parse(bookmarks.get(i));
			if (other != null && other.getRootPart().equals(entry.getRootPart())) {
				bookmarks.remove(i);
				removed = true;
			}
		}
		if (save) saveBookmarks(context);
		return removed;
	}

	public static void clearBookmarks(Context context, boolean save) {
		bookmarks.clear();
		if (save) saveBookmarks(context);
	}

	public static void saveBookmarks(Context context) {
		writeLines("bookmark", bookmarks);
	}

	/** A memo as it is kept in an entry: line breaks stored as "\n". */
	public static String encodeMemo(String text) {
		return text == null ? "" : text.replace("\r", "").replace("\n", "\\n");
	}


	// ---- file list options read by the panels ------------------------------------------------

	/** Whether the panels' toolbars sit at the top (else the bottom). */
	public static boolean isMenuAtTop() {
		return getBool("list", "menuTop", true);
	}

	public static void setMenuAtTop(boolean top) {
		config.setBoolean("list", "menuTop", top);
	}

	/** A tap on a file opens it (else a non-image opens its folder first). */
	public static boolean isOpenFileDirect() {
		return getBool("list", "openDirect", true);
	}

	/** The tab the main screen starts on: 0 files, 1 history, 2 favourites, 3 bookmarks, 4 find. */
	public static int getStartupTab() {
		return getInt("list", "startTab", 0);
	}

	public static void setStartupTab(int tab) {
		config.setInt("list", "startTab", tab);
	}

	/** Volume keys page the list the other way round. */
	public static boolean isReverseDirection() {
		return getBool("list", "reverseKeys", false);
	}

	/** The list rows take taps (off while the start-up flow runs). */
	public static boolean isItemsEnabled() {
		return startupDone || !getBool("privacy", "lockOnStart", false);
	}

	public static PageOptions getLayoutMode() {
		return PageOptions.fromValue(getInt("list", "layoutMode", PageOptions.NORMAL.getValue()));
	}

	public static void setLayoutMode(PageOptions mode) {
		config.setInt("list", "layoutMode", mode.getValue());
	}

	/** Entries are handed on as stored, not rebuilt into their tabbed form. */
	public static boolean isRawEntry() {
		return getBool("list", "rawEntry", false);
	}

	/** The file extension groups that the extension filter offers. */
	public static boolean isTextFormatEnabled() {
		return getBool("list", "textFormat", true);
	}

	public static boolean isImageFormatEnabled() {
		return getBool("list", "imageFormat", true);
	}

	// ---- find --------------------------------------------------------------------------------

	public static SearchMode getSearchMode() {
		return SearchMode.fromValue(getInt("find", "mode", SearchMode.FILENAME.getValue()));
	}

	public static void setSearchMode(SearchMode mode) {
		config.setInt("find", "mode", mode.getValue());
	}

	/** Search under the current folder (else everywhere). */
	public static boolean isSearchCurrentPath() {
		return getBool("find", "currentPath", true);
	}

	public static void setSearchCurrentPath(boolean current) {
		config.setBoolean("find", "currentPath", current);
	}

	/** Search hidden files too. */
	public static boolean isSearchHidden() {
		return getBool("find", "hidden", false);
	}

	/** The find box sits in the top toolbar when the toolbars are at the top. */
	public static boolean isTopPanelSelected() {
		return isMenuAtTop();
	}

	/** Takes the focus, and the keyboard, away from both find boxes. */
	public static void clearFindFocus(android.view.View top, android.view.View bottom) {
		for (android.view.View panel : new android.view.View[] {top, bottom}) {
			if (panel == null) continue;
			android.view.View box = panel.findViewById(com.alvario.easyview.R.id.edFile_FindText);
			if (box == null) continue;
			box.clearFocus();
			android.view.inputmethod.InputMethodManager keyboard = (android.view.inputmethod.InputMethodManager)
					box.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (keyboard != null) keyboard.hideSoftInputFromWindow(box.getWindowToken(), 0);
		}
	}

	// ---- background image picked in FileSelectDialog -----------------------------------------

	public static String getBackImagePath() {
		return getString("image", "backImage", "");
	}

	public static com.alvario.easyview.ezview.ImageFit getBackImageFit() {
		return com.alvario.easyview.ezview.ImageFit.values()[Math.max(0, Math.min(getInt("image", "backImageFit", 0), com.alvario.easyview.ezview.ImageFit.values().length - 1))];
	}

	public static int getBackImageAlpha() {
		return getInt("image", "backImageAlpha", 255);
	}

	public static boolean isBackImageBW() {
		return getBool("image", "backImageBW", false);
	}

	/** The folder FileSelectDialog opens in: the file tab's folder. */
	public static String getFileSelectPath() {
		return currentPath;
	}

	// ---- backups -----------------------------------------------------------------------------

	/** Which groups of settings a backup holds. */
	public static ViewerOptions getConfigBackupOptions() {
		return backupOptions;
	}

	private static final ViewerOptions backupOptions = new ViewerOptions();

	/** The text and image viewer groups are offered when their viewers are part of the build. */
	public static boolean isTextViewerEnabled() {
		return true;
	}

	public static boolean isImageViewerEnabled() {
		return true;
	}

	/** The setting backups (.ezvcfg) in the app's backup folder, newest first. */
	public static List<File> getConfigBackupFiles(Context context) {
		List<File> files = new ArrayList<>();
		File[] found = getBackupFolder(context).listFiles((dir, name) -> name.toLowerCase().endsWith(".ezvcfg"));
		if (found != null) java.util.Collections.addAll(files, found);
		files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		return files;
	}

	public static File getBackupFolder(Context context) {
		File folder = new File(context.getFilesDir(), "backup");
		folder.mkdirs();
		return folder;
	}

	// ---- touch zones -------------------------------------------------------------------------

	/** The action of one cell of the 3x3 touch grid, for a viewer type and a gesture. */
	public static int getTouchAction(app.catalog.FileType type, com.alvario.easyview.ezview.GestureType gesture, int column, int row) {
		int fallback = gesture == com.alvario.easyview.ezview.GestureType.SINGLE_TAP ? (column == 0 ? TapAction.PAGE_PREV.getValue() : column == 2 ? TapAction.PAGE_NEXT.getValue() : TapAction.NONE.getValue()) : TapAction.NONE.getValue();
		return getInt("touch", type.name() + "." + gesture.name() + "." + column + "." + row, fallback);
	}

	public static void setTouchAction(app.catalog.FileType type, com.alvario.easyview.ezview.GestureType gesture, int column, int row, int action) {
		config.setInt("touch", type.name() + "." + gesture.name() + "." + column + "." + row, action);
	}

	// ---- title bar ---------------------------------------------------------------------------

	public static boolean isTitleBarShown() {
		return getBool("title", "shown", true);
	}

	public static boolean isTitleBarBattery() {
		return getBool("title", "battery", true);
	}

	public static boolean isTitleBarTime() {
		return getBool("title", "time", true);
	}

	public static boolean isTitleBarFileName() {
		return getBool("title", "fileName", true);
	}

	public static boolean isTitleBarTimeUsed() {
		return getBool("title", "timeUsed", false);
	}

	public static boolean isTitleBarOverlay() {
		return getBool("title", "overlay", false);
	}

	public static boolean isTitleBarBottom() {
		return getBool("title", "bottom", false);
	}

	// ---- passcode ----------------------------------------------------------------------------

	/** The 4-digit passcode, "" when none is set. */
	public static String getPassword(Context context) {
		return getString("privacy", "passcode", "");
	}

	public static void setPassword(String code) {
		config.put("privacy", "passcode", code == null ? "" : code);
	}

	public static void clearPassword() {
		config.put("privacy", "passcode", "");
		config.setBoolean("privacy", "biometric", false);
	}

	public static boolean isBiometricEnabled() {
		return getBool("privacy", "biometric", false);
	}

	public static void setBiometricEnabled(boolean on) {
		config.setBoolean("privacy", "biometric", on);
	}

	private static int passwordFailures = 0;

	/** A wrong passcode was entered; after three the app closes. */
	public static void onPasswordFailed(androidx.appcompat.app.AppCompatActivity activity) {
		passwordFailures++;
		if (passwordFailures >= 3) {
			passwordFailures = 0;
			activity.finishAffinity();
		}
	}

	public static void onPasswordDialogShown(androidx.appcompat.app.AppCompatActivity activity) {
		passwordFailures = 0;
	}

	// ---- purchase and ads --------------------------------------------------------------------

	/** No purchase service is part of this program: the app always answers unpaid. */
	private static boolean purchased = false;

	public static boolean isPremium() {
		return purchased;
	}

	/** Ads may show to users who have not bought the app. */
	public static boolean isAdAllowed() {
		return !purchased;
	}

	/** The ad-free state that the pro version gives. */
	public static boolean isAdFree() {
		return purchased;
	}

	/** Ads are restricted (child-directed, or in a region without consent). */
	public static boolean isRestricted() {
		return getBool("privacy", "adsRestricted", false);
	}

	public static boolean isBannerAdEnabled() {
		return !purchased;
	}

	/** The user turned banners off, which only the pro version may do. */
	public static boolean isAdsDisabled() {
		return purchased && getBool("privacy", "adsOff", false);
	}

	// ---- windows and screens -----------------------------------------------------------------

	/** Keep the screen on while the app shows. */
	public static int getKeepScreen() {
		return getInt("screen", "keepOn", 0);
	}

	public static void setKeepScreen(int mode) {
		config.setInt("screen", "keepOn", mode);
	}

	/** Screen orientation: 0 system, 1 portrait, 2 landscape, 3 sensor. */
	public static int getScreenRotate() {
		return getInt("screen", "rotate", 0);
	}

	public static void setScreenRotate(int mode) {
		config.setInt("screen", "rotate", mode);
	}

	/** The orientation setting as an activity orientation. */
	public static int getActivitySetting() {
		switch (getScreenRotate()) {
			case 1: return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			case 2: return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			case 3: return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR;
			default: return android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
	}

	public static void applyActivitySetting(Context context, int orientation, boolean force) {
		if (context instanceof android.app.Activity) {
			android.app.Activity activity = (android.app.Activity) context;
			if (force || activity.getRequestedOrientation() != orientation) activity.setRequestedOrientation(orientation);
		}
	}

	/** What a screen or dialog applies when it shows: the language and the orientation. */
	public static void applyContextSettings(Context context) {
		if (appContext == null && context != null) loadSettings(context);
		applyActivitySetting(context, getActivitySetting(), false);
	}

	public static void initWindowFeatures(android.app.Activity activity) {
		activity.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
	}

	public static void initActivitySettings(android.app.Activity activity) {
		applyContextSettings(activity);
	}

	/** Keeps the screen on or lets it sleep, as the setting says. */
	public static void updateSystemBars(android.app.Activity activity, android.os.PowerManager.WakeLock wakeLock, android.view.View root, app.catalog.FileType type) {
		if (getKeepScreen() > 0) activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else activity.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public static void onActivityResume(android.app.Activity activity) {
		applyContextSettings(activity);
	}

	public static void onActivityPause(android.app.Activity activity) {
		saveSettings(activity);
	}

	public static void onWindowFocused(android.app.Activity activity) {
		updateSystemBars(activity, null, null, app.catalog.FileType.NONE);
	}

	/** The bottom space that keeps content clear of the navigation bar. */
	public static void setNaviBarSpace(Context context, android.widget.Space space, boolean show) {
		if (space != null) space.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
	}

	// ---- dialogs and shortcuts ---------------------------------------------------------------

	/** Asks how many files the history keeps, then runs done. */
	public static void showHistoryMaxDialog(androidx.appcompat.app.AppCompatActivity activity, android.view.View anchor, Runnable done) {
		final int[] sizes = {10, 30, 50, 100, 300, 0};
		String[] labels = new String[sizes.length];
		int checked = 3;
		for (int i = 0; i < sizes.length; i++) {
			labels[i] = sizes[i] == 0 ? "∞" : String.valueOf(sizes[i]);
			if (sizes[i] == getHistoryMax()) checked = i;
		}
		new androidx.appcompat.app.AlertDialog.Builder(activity)
				.setTitle(com.alvario.easyview.R.string.history_max_option)
				.setSingleChoiceItems(labels, checked, (dialog, which) -> {
					setHistoryMax(sizes[which]);
					saveSettings(activity);
					dialog.dismiss();
					if (done != null) done.run();
				})
				.show();
	}

	/** Pins a shortcut that opens path in this app. */
	public static boolean addShortcut(Context context, String label, String path) {
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW)
				.setClassName(context, "com.alvario.easyview.actMain").putExtra("file", path);
		androidx.core.content.pm.ShortcutInfoCompat shortcut = new androidx.core.content.pm.ShortcutInfoCompat.Builder(context, "file:" + path)
				.setShortLabel(label == null || label.isEmpty() ? AppUtils.getFileName(path) : label)
				.setIntent(intent).build();
		return androidx.core.content.pm.ShortcutManagerCompat.requestPinShortcut(context, shortcut, null);
	}

	/** Drops the cached copies under folder (a remote folder's downloads). */
	public static void clearCache(androidx.appcompat.app.AppCompatActivity activity, String folder, String reserved) {
		ImageStorage.getSettings().clearCacheFor(activity, StoragePaths.toFtpRelative(activity, folder));
	}

	// ---- devices and storages ----------------------------------------------------------------

	public static boolean removeDevice(Context context, ServerProfile profile) {
		boolean removed = devices.remove(profile);
		saveSettings(context);
		return removed;
	}

	public static void persistDevices(Context context) {
		saveSettings(context);
	}

	/** Rereads the storage roots, after a card or USB drive came or went. */
	public static void updateStorages(Context context) {
		StoragePaths.init(context);
	}

	// ---- opening files -----------------------------------------------------------------------

	/** IMAGE or TEXT when the mode asks for it or the file's type calls for it; else AUTO. */
	public static ContentType resolveContentType(Context context, String path, ContentType mode) {
		if (mode == ContentType.IMAGE || mode == ContentType.TEXT) return mode;
		FileEntry entry = FileEntry.parse(path);
		String file = entry == null ? path : entry.getRootPart();
		switch (app.catalog.FileType.detectTypeTiffAsImage(file)) {
			case IMAGE: case ZIP: case PDF: case TIFF: case EZIMG:
				return ContentType.IMAGE;
			case TEXT: case HTML: case EPUB:
				return ContentType.TEXT;
			default:
				return ContentType.AUTO;
		}
	}

	public static void openImage(androidx.appcompat.app.AppCompatActivity activity, IntentLauncher launcher, String path) {
		openViewer(activity, launcher, "com.alvario.easyview.actViewImage", path);
	}

	public static void openText(androidx.appcompat.app.AppCompatActivity activity, IntentLauncher launcher, String path) {
		openViewer(activity, launcher, "com.alvario.easyview.actViewText", path);
	}

	/** Starts a viewer on path, through the launcher so the main screen hears when it closes. */
	private static void openViewer(androidx.appcompat.app.AppCompatActivity activity, IntentLauncher launcher, String viewer, String path) {
		currentFile = path;
		android.content.Intent intent = new android.content.Intent().setClassName(activity, viewer).putExtra("file", path);
		if (launcher != null && launcher.isRegistered()) {
			launcher.launch(intent, result -> postEvent(2001));
		} else {
			activity.startActivity(intent);
		}
	}

	// ---- devices ------------------------------------------------------------------------------

	public static List<ServerProfile> getDevices() {
		return devices;
	}

	public static ServerProfile getDeviceAt(int index) {
		return index >= 0 && index < devices.size() ? devices.get(index) : null;
	}

	/** The device whose name starts the remote path, or null for a local path. */
	public static ServerProfile findServerProfile(Context context, String path) {
		if (path == null || path.isEmpty()) return null;
		String volume = StoragePaths.getVolumeName(context, path);
		if (volume.isEmpty()) return null;
		for (ServerProfile profile : devices) {
			if (profile.getName().equalsIgnoreCase(volume)) return profile;
		}
		return null;
	}

	/**
	 * Adds the profile, or replaces the one of the same protocol and account or name, and keeps
	 * the list when save is set.
	 */
	public static boolean saveProfile(Context context, ServerProfile profile, boolean save) {
		if (profile == null) return false;
		if (appContext == null) loadSettings(context);
		int found = -1;
		for (int i = 0; i < devices.size(); i++) {
			ServerProfile other = devices.get(i);
			if (other.getName().equals(profile.getName()) || !other.differsFrom(profile)) {
				found = i;
				break;
			}
		}
		if (found >= 0) devices.set(found, profile);
		else devices.add(profile);
		if (save) saveSettings(context);
		return true;
	}

	public static String getProtocolIconName(ServerProfile.Protocol protocol) {
		if (protocol == ServerProfile.Protocol.GDRIVE) return "ic_device_gdrive";
		if (protocol == ServerProfile.Protocol.DROPBOX) return "ic_device_dropbox";
		if (protocol == ServerProfile.Protocol.ONEDRIVE || protocol == ServerProfile.Protocol.ONEDRIVE_BIZ) return "ic_device_onedrive";
		if (protocol == ServerProfile.Protocol.APP) return "ic_device_app";
		return "ic_device_ftp";
	}

	// ---- network and cache --------------------------------------------------------------------

	/** List remote folders only on Wi-Fi. */
	public static boolean isNetworkListWifi() {
		return getBool("network", "listWifi", false);
	}

	public static void setNetworkListWifi(boolean on) {
		config.setBoolean("network", "listWifi", on);
	}

	/** Download remote files only on Wi-Fi. */
	public static boolean isNetworkDownWifi() {
		return getBool("network", "downWifi", false);
	}

	public static void setNetworkDownWifi(boolean on) {
		config.setBoolean("network", "downWifi", on);
	}

	/** What a copy does with a file that exists: ConflictPolicy SKIP (0) or OVERWRITE (1). */
	public static int getFileOverWrite() {
		return getInt("network", "overwrite", ConflictPolicy.SKIP.getValue());
	}

	public static void setFileOverWrite(int policy) {
		config.setInt("network", "overwrite", policy);
	}

	/** Whether a cached copy of a remote file is reused (NONE) or fetched again. */
	public static DeleteScope getCacheTime() {
		return DeleteScope.fromValue(getInt("network", "cacheTime", 0));
	}

	public static void setCacheTime(DeleteScope scope) {
		config.setInt("network", "cacheTime", scope.getValue());
	}

	/** The same for files downloaded from cloud drives. */
	public static DeleteScope getCacheTimeDown() {
		return DeleteScope.fromValue(getInt("network", "cacheTimeDown", 0));
	}

	public static void setCacheTimeDown(DeleteScope scope) {
		config.setInt("network", "cacheTimeDown", scope.getValue());
	}

	public static boolean isCacheEnabled() {
		return getBool("network", "cache", true);
	}

	public static void setCacheEnabled(boolean on) {
		config.setBoolean("network", "cache", on);
	}

	/** The folder under which the sources keep their lists. */
	public static String getCacheDir() {
		return StoragePaths.getStoragePath(appContext, ServerProfile.Protocol.NONE);
	}

	/** The storage-access tree URI granted for the volume of path, or "". */
	public static String getTreeUri(Context context, String path) {
		if (path == null) return "";
		for (String line : readLines("treeUri")) {
			int split = line.indexOf('\t');
			if (split > 0 && path.startsWith(line.substring(0, split))) return line.substring(split + 1);
		}
		return "";
	}

	/** Whether files can be written both where the first file is and at the target. */
	public static boolean isAllowedPath(Context context, String firstFile, String target) {
		return isWritable(context, firstFile) && (target == null || target.isEmpty() || isWritable(context, target));
	}

	/** A local path that can be written neither directly nor through a granted tree URI. */
	public static boolean isBlockedPath(Context context, String path) {
		return !isWritable(context, path);
	}

	private static boolean isWritable(Context context, String path) {
		if (path == null || path.isEmpty() || !path.startsWith("/")) return true;
		File file = new File(path);
		File folder = file.isDirectory() ? file : file.getParentFile();
		return (folder != null && folder.canWrite()) || !getTreeUri(context, path).isEmpty();
	}

	// ---- viewer options read by the shared code -----------------------------------------------

	public static boolean getFitWidth() {
		return getBool("image", "fitWidth", true);
	}

	public static void setFitWidth(boolean on) {
		config.setBoolean("image", "fitWidth", on);
	}

	public static boolean getFitHeight() {
		return getBool("image", "fitHeight", true);
	}

	public static void setFitHeight(boolean on) {
		config.setBoolean("image", "fitHeight", on);
	}

	public static boolean getUseDoublePage() {
		return getBool("text", "doublePage", false);
	}

	public static void setUseDoublePage(boolean on) {
		config.setBoolean("text", "doublePage", on);
	}

	public static boolean getHasCoverPage() {
		return getBool("text", "coverPage", false);
	}

	public static void setHasCoverPage(boolean on) {
		config.setBoolean("text", "coverPage", on);
	}

	public static boolean getFirstPageEmpty() {
		return getBool("text", "firstPageEmpty", false);
	}

	public static void setFirstPageEmpty(boolean on) {
		config.setBoolean("text", "firstPageEmpty", on);
	}

	// ---- theme --------------------------------------------------------------------------------

	public static String getSavedThemeName() {
		return getString("theme", "name", "");
	}

	public static void setSavedThemeName(String name) {
		config.put("theme", "name", name == null ? "" : name);
	}

	/** Transparency of the option buttons, an index into arrButtonTransparency. */
	public static int getOptionButtonTransparent() {
		return getInt("theme", "buttonTransparent", 0);
	}

	public static void setOptionButtonTransparent(int level) {
		config.setInt("theme", "buttonTransparent", level);
	}
}
