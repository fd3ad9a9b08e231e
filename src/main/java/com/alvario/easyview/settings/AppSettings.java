package com.alvario.easyview.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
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
	private static IniConfig config = new IniConfig();
	private static Context appContext = null;
	private static Handler mainHandler = null;
	private static IntentLauncher intentLauncher = null;
	private static PermissionLauncher permissionLauncher = null;
	private static android.app.Activity launcherOwner = null;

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
		Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The store belongs to one application; another one (a new process, or a new test) opens its own.
		boolean opened = application != appContext;
		if (opened) config = new IniConfig();
		appContext = application;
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
		// Favourites, bookmarks and storage folders are read once per store, so a later call keeps
		// the ones changed since.
		if (opened) {
			initPrefsOther(appContext);
			loadPrefs(appContext);
		}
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
		// The launchers belong to the screen that registered them; a new main screen registers its own.
		if (launcherOwner != activity || intentLauncher == null || !intentLauncher.isRegistered()) {
			intentLauncher = new IntentLauncher(activity);
			permissionLauncher = new PermissionLauncher(activity);
			launcherOwner = activity;
		}
		StoragePaths.init(activity);
		// The saved language, before the main screen inflates its views.
		initLanguage(activity);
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

	public static int loadListPos(Context context, int tab) {
		selectedListPos = getInt("state", "listPos" + tab, 0);
		return selectedListPos;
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

	/** The start folder that the options set; "" leaves the file tab on the folder it remembers. */
	public static String readStartPath(Context context) {
		return getInitPath(context);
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
		entry.setDirectory(!isFile);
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
		entryText = withFileSize(entryText);
		int index = indexOfPath(fileHistory, entryText);
		if (index >= 0) fileHistory.remove(index);
		fileHistory.add(0, entryText);
		int max = getHistoryMax();
		while (max > 0 && fileHistory.size() > max) fileHistory.remove(fileHistory.size() - 1);
		saveHistory(context);
	}

	/** The entry with the size of its local file, where the record holds none. */
	private static String withFileSize(String entryText) {
		FileEntry entry = FileEntry.parse(entryText);
		if (entry == null || entry.getFileSize() > 0 || !new java.io.File(entry.getRootPart()).isFile()) return entryText;
		return entry.setFileSize(new java.io.File(entry.getRootPart()).length()).toString();
	}

	/**
	 * The history record of the entry's file. An entry inside the file (an archive entry, a
	 * chapter) takes only the record of that same entry.
	 */
	public static FileEntry findHistoryEntry(Context context, FileEntry entry) {
		if (entry == null) return null;
		int index = indexOfPath(fileHistory, entry.toString());
		if (index < 0) return null;
		FileEntry record = FileEntry.parse(fileHistory.get(index));
		return entry.getPart(1).isEmpty() || FileEntry.isSameEntry(record, entry) ? record : null;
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
		entryText = withFileSize(entryText);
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
		return getMenuTabStart();
	}

	public static void setStartupTab(int tab) {
		setMenuTabStart(tab);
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
		return PageOptions.fromValue(getInt("list", "iconSize", PageOptions.NORMAL.getValue()));
	}

	public static void setLayoutMode(PageOptions mode) {
		config.setInt("list", "iconSize", mode.getValue());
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

	public static void setBackImagePath(String path) {
		config.put("image", "backImage", path == null ? "" : path);
	}

	public static void setBackImageFit(com.alvario.easyview.ezview.ImageFit fit) {
		config.setInt("image", "backImageFit", fit.ordinal());
	}

	public static void setBackImageAlpha(int alpha) {
		config.setInt("image", "backImageAlpha", alpha);
	}

	public static void setBackImageBW(boolean on) {
		config.setBoolean("image", "backImageBW", on);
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

	/** The setting backups (.ezvcfg) in the storage roots the options screen writes them to, newest first. */
	public static List<File> getConfigBackupFiles(Context context) {
		List<File> files = new ArrayList<>();
		java.util.Set<String> roots = new java.util.LinkedHashSet<>();
		roots.add(AppUtils.resolveStoragePath(context, "#EXT_SD"));
		roots.add(AppUtils.resolveStoragePath(context, "#SD"));
		for (String root : roots) {
			File[] found = root == null || root.isEmpty() ? null : new File(root).listFiles((dir, name) -> name.toLowerCase().endsWith(".ezvcfg"));
			if (found != null) java.util.Collections.addAll(files, found);
		}
		files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		return files;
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

	/** The passcode asked at start was not given (three wrong tries on the pad, or the pad left): the app closes. */
	public static void onPasswordFailed(androidx.appcompat.app.AppCompatActivity activity) {
		activity.finishAffinity();
	}

	/** Nothing to prepare when the pad shows: the pad counts its own tries. */
	public static void onPasswordDialogShown(androidx.appcompat.app.AppCompatActivity activity) {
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
		return getActivitySetting(app.catalog.FileType.NONE);
	}

	/** The orientation for a screen: the text and the image viewer have their own setting. */
	private static int getActivitySetting(app.catalog.FileType type) {
		int rotate = type == app.catalog.FileType.TEXT ? getTextScreenRotate() : type == app.catalog.FileType.IMAGE ? getImageScreenRotate() : getScreenRotate();
		switch (rotate) {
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
		applyActivitySetting(context, getActivitySetting(viewerType(context)), false);
	}

	/** TEXT for the text reader, IMAGE for the image viewer, NONE for the other screens. */
	private static app.catalog.FileType viewerType(Context context) {
		if (context instanceof com.alvario.easyview.actViewText) return app.catalog.FileType.TEXT;
		if (context instanceof com.alvario.easyview.actViewImage) return app.catalog.FileType.IMAGE;
		return app.catalog.FileType.NONE;
	}

	/** The window mode of arrFullScreen: off, on (no status bar) or immersive (no system bars). */
	private static void applyFullScreen(android.app.Activity activity) {
		android.view.Window window = activity.getWindow();
		if (getFullScreen() > 0) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		int immersive = android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | android.view.View.SYSTEM_UI_FLAG_FULLSCREEN | android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		android.view.View decor = window.getDecorView();
		decor.setSystemUiVisibility((decor.getSystemUiVisibility() & ~immersive) | (getFullScreen() == 2 ? immersive : 0));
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
		applyFullScreen(activity);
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
			labels[i] = historyMaxLabel(sizes[i]);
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
		// The folder may be an entry with more fields (a Drive folder holds its id); lists are kept under its path.
		FileEntry entry = FileEntry.parse(folder);
		ImageStorage.getSettings().clearCacheFor(activity, StoragePaths.toFtpRelative(activity, entry == null ? folder : entry.getPath()));
	}

	// ---- devices and storages ----------------------------------------------------------------

	public static boolean removeDevice(Context context, ServerProfile profile) {
		// The profile is parsed back from the device row, so it is found by its name (its sequence).
		boolean removed = devices.removeIf(device -> device.getName().equals(profile.getName()));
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
			case HTML: case EPUB:
				return ContentType.TEXT;
			case TEXT:
				// FileType calls every other file text; only the text extensions open without asking.
				return AppUtils.hasExtension(file, FileExtensions.getTextExts(false)) ? ContentType.TEXT : ContentType.AUTO;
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

	/** A text viewer that passes its handler reads the file itself (message 2027); else a viewer starts. */
	public static void openTextViewer(androidx.appcompat.app.AppCompatActivity activity, IntentLauncher launcher, Handler handler, String path) {
		if (handler == null) {
			openText(activity, launcher, path);
			return;
		}
		currentFilePath = path;
		handler.sendEmptyMessage(2027);
	}

	/** The image viewer reads a picture or archive itself: its handler loads currentFile (message 2020). */
	public static void openImageViewer(androidx.appcompat.app.AppCompatActivity activity, Handler handler, String path) {
		currentFile = path;
		handler.sendEmptyMessage(2020);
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
			// An edited profile keeps its name (its sequence), so it replaces its own entry.
			if (other.getName().equals(profile.getName())) {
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
		for (String volume : new String[] {"#EXT_SD", "#USB", "#SD"}) {
			String root = AppUtils.stripTrailingSlash(AppUtils.resolveStoragePath(context, volume));
			if (root.length() > 1 && path.startsWith(root)) return AppUtils.getSavedUri(context, root, "");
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

	// ---- options set in actOption ---------------------------------------------------------
	/** Reading aloud stops when a call comes in. */
	public static boolean isTtsTelStop() {
		return getBool("tts", "telStop", true);
	}

	public static void setTtsTelStop(boolean on) {
		config.setBoolean("tts", "telStop", on);
	}

	/** Reading aloud shows its notification. */
	public static boolean isTtsNoti() {
		return getBool("tts", "notification", true);
	}

	public static void setTtsNoti(boolean on) {
		config.setBoolean("tts", "notification", on);
	}

	/** Reading aloud picks the voice by the text's language. */
	public static boolean isTtsLangSelect() {
		return getBool("tts", "langSelect", false);
	}

	public static void setTtsLangSelect(boolean on) {
		config.setBoolean("tts", "langSelect", on);
	}

	public static boolean isTextZoomVert() {
		return getBool("text", "zoomVert", false);
	}

	public static void setTextZoomVert(boolean on) {
		config.setBoolean("text", "zoomVert", on);
	}

	public static boolean isTextZoomHorz() {
		return getBool("text", "zoomHorz", false);
	}

	public static void setTextZoomHorz(boolean on) {
		config.setBoolean("text", "zoomHorz", on);
	}

	public static boolean isTextTouchReverse() {
		return getBool("text", "touchReverse", false);
	}

	public static void setTextTouchReverse(boolean on) {
		config.setBoolean("text", "touchReverse", on);
	}

	public static boolean isTextScrollSmooth() {
		return getBool("text", "scrollSmooth", true);
	}

	public static void setTextScrollSmooth(boolean on) {
		config.setBoolean("text", "scrollSmooth", on);
	}

	public static boolean isTextPagePrevLine() {
		return getBool("text", "pagePrevLine", false);
	}

	public static void setTextPagePrevLine(boolean on) {
		config.setBoolean("text", "pagePrevLine", on);
	}

	public static boolean isTextPageHorz() {
		return getBool("text", "pageHorz", true);
	}

	public static void setTextPageHorz(boolean on) {
		config.setBoolean("text", "pageHorz", on);
	}

	public static boolean isTextImgUse() {
		return getBool("text", "imageUse", true);
	}

	public static void setTextImgUse(boolean on) {
		config.setBoolean("text", "imageUse", on);
	}

	public static boolean isTextDragPage() {
		return getBool("text", "dragPage", true);
	}

	public static void setTextDragPage(boolean on) {
		config.setBoolean("text", "dragPage", on);
	}

	public static boolean isTextBtUse() {
		return getBool("text", "btUse", false);
	}

	public static void setTextBtUse(boolean on) {
		config.setBoolean("text", "btUse", on);
	}

	public static boolean isTextBtKeepConnect() {
		return getBool("text", "btKeepConnect", false);
	}

	public static void setTextBtKeepConnect(boolean on) {
		config.setBoolean("text", "btKeepConnect", on);
	}

	/** The main screen's tabs follow a swipe. */
	public static boolean isSwipeMenuTab() {
		return getBool("list", "swipeTab", true);
	}

	public static void setSwipeMenuTab(boolean on) {
		config.setBoolean("list", "swipeTab", on);
	}

	public static boolean isShowProcessMsg() {
		return getBool("list", "processMsg", true);
	}

	public static void setShowProcessMsg(boolean on) {
		config.setBoolean("list", "processMsg", on);
	}

	public static boolean isSPenUse() {
		return getBool("option", "sPenUse", false);
	}

	public static void setSPenUse(boolean on) {
		config.setBoolean("option", "sPenUse", on);
	}

	public static boolean isNetworkFileDownAll() {
		return getBool("network", "downAll", false);
	}

	public static void setNetworkFileDownAll(boolean on) {
		config.setBoolean("network", "downAll", on);
	}

	public static boolean isMuteTouchSound() {
		return getBool("option", "muteTouchSound", false);
	}

	public static void setMuteTouchSound(boolean on) {
		config.setBoolean("option", "muteTouchSound", on);
	}

	public static boolean isModeReader() {
		return getBool("option", "modeReader", false);
	}

	public static void setModeReader(boolean on) {
		config.setBoolean("option", "modeReader", on);
	}

	public static boolean isImageZoomKeep() {
		return getBool("image", "zoomKeep", false);
	}

	public static void setImageZoomKeep(boolean on) {
		config.setBoolean("image", "zoomKeep", on);
	}

	public static boolean isImageTouchReverse() {
		return getBool("image", "touchReverse", false);
	}

	public static void setImageTouchReverse(boolean on) {
		config.setBoolean("image", "touchReverse", on);
	}

	public static boolean isImagePageMoveZoomIgnore() {
		return getBool("image", "pageMoveZoomIgnore", false);
	}

	public static void setImagePageMoveZoomIgnore(boolean on) {
		config.setBoolean("image", "pageMoveZoomIgnore", on);
	}

	public static boolean isImageDragPage() {
		return getBool("image", "dragPage", true);
	}

	public static void setImageDragPage(boolean on) {
		config.setBoolean("image", "dragPage", on);
	}

	public static boolean isImageBtUse() {
		return getBool("image", "btUse", false);
	}

	public static void setImageBtUse(boolean on) {
		config.setBoolean("image", "btUse", on);
	}

	public static boolean isImageBtKeepConnect() {
		return getBool("image", "btKeepConnect", false);
	}

	public static void setImageBtKeepConnect(boolean on) {
		config.setBoolean("image", "btKeepConnect", on);
	}

	public static boolean isGestureList() {
		return getBool("option", "gestureList", true);
	}

	public static void setGestureList(boolean on) {
		config.setBoolean("option", "gestureList", on);
	}

	public static boolean isGestureBright() {
		return getBool("option", "gestureBright", false);
	}

	public static void setGestureBright(boolean on) {
		config.setBoolean("option", "gestureBright", on);
	}

	/** The volume keys scroll the file list. */
	public static boolean isFileVolKey() {
		return getBool("list", "volumeKeys", false);
	}

	public static void setFileVolKey(boolean on) {
		config.setBoolean("list", "volumeKeys", on);
	}

	public static boolean isFileSortAI() {
		return getBool("list", "naturalSort", true);
	}

	public static void setFileSortAI(boolean on) {
		config.setBoolean("list", "naturalSort", on);
	}

	public static boolean isFileSharePos() {
		return getBool("list", "sharePos", false);
	}

	public static void setFileSharePos(boolean on) {
		config.setBoolean("list", "sharePos", on);
	}

	public static boolean isFileSavePos() {
		return getBool("list", "savePos", true);
	}

	public static void setFileSavePos(boolean on) {
		config.setBoolean("list", "savePos", on);
	}

	public static boolean isFileFolderSame() {
		return getBool("list", "folderSame", false);
	}

	public static void setFileFolderSame(boolean on) {
		config.setBoolean("list", "folderSame", on);
	}

	public static boolean isEpubLinkUse() {
		return getBool("text", "epubLink", true);
	}

	public static void setEpubLinkUse(boolean on) {
		config.setBoolean("text", "epubLink", on);
	}

	public static boolean isEpubFontUse() {
		return getBool("text", "epubFont", true);
	}

	public static void setEpubFontUse(boolean on) {
		config.setBoolean("text", "epubFont", on);
	}

	public static int getViewFileSort() {
		return getInt("list", "viewerSort", 0);
	}

	public static void setViewFileSort(int value) {
		config.setInt("list", "viewerSort", value);
	}

	/** How taps on the text turn pages: a ScrollMode value (arrTextView_PageMove). */
	public static int getTextPageMove() {
		return getInt("text", "pageMove", 0);
	}

	public static void setTextPageMove(int value) {
		config.setInt("text", "pageMove", value);
	}

	public static int getSoftKeyColor() {
		return getInt("screen", "softKeyColor", 0);
	}

	public static void setSoftKeyColor(int value) {
		config.setInt("screen", "softKeyColor", value);
	}

	public static int getOpenStart() {
		return getInt("list", "openStart", 0);
	}

	public static void setOpenStart(int value) {
		config.setInt("list", "openStart", value);
	}

	public static int getModeBW() {
		return getInt("screen", "modeBW", 0);
	}

	public static void setModeBW(int value) {
		config.setInt("screen", "modeBW", value);
	}

	public static int getMenuTabStart() {
		return getInt("list", "menuTabStart", 0);
	}

	public static void setMenuTabStart(int value) {
		config.setInt("list", "menuTabStart", value);
	}

	public static int getImagePageMove() {
		return getInt("image", "pageMove", 0);
	}

	public static void setImagePageMove(int value) {
		config.setInt("image", "pageMove", value);
	}

	public static int getImagePageHorz() {
		return getInt("image", "pageHorz", 0);
	}

	public static void setImagePageHorz(int value) {
		config.setInt("image", "pageHorz", value);
	}

	public static int getImageBackColor() {
		return getInt("image", "backColor", 0);
	}

	public static void setImageBackColor(int value) {
		config.setInt("image", "backColor", value);
	}

	public static int getFileCloseConfirm() {
		return getInt("list", "closeConfirm", 0);
	}

	public static void setFileCloseConfirm(int value) {
		config.setInt("list", "closeConfirm", value);
	}

	public static int getTextScreenRotate() {
		return getInt("text", "rotate", 0);
	}

	public static void setTextScreenRotate(int value) {
		config.setInt("text", "rotate", value);
	}

	public static int getImageScreenRotate() {
		return getInt("image", "screenRotate", 0);
	}

	public static void setImageScreenRotate(int value) {
		config.setInt("image", "screenRotate", value);
	}

	public static int getBackKey() {
		return getInt("list", "backKey", 0);
	}

	public static void setBackKey(int value) {
		config.setInt("list", "backKey", value);
	}

	public static PageAnimation getTextPageAnimation() {
		return PageAnimation.fromValue(getInt("text", "pageAnimation", 0));
	}

	public static void setTextPageAnimation(PageAnimation value) {
		config.setInt("text", "pageAnimation", value.getValue());
	}

	public static PageAnimation getImagePageAnimation() {
		return PageAnimation.fromValue(getInt("image", "pageAnimation", 0));
	}

	public static void setImagePageAnimation(PageAnimation value) {
		config.setInt("image", "pageAnimation", value.getValue());
	}

	public static PageAnimation getFileAnimation() {
		return PageAnimation.fromValue(getInt("list", "animation", 0));
	}

	public static void setFileAnimation(PageAnimation value) {
		config.setInt("list", "animation", value.getValue());
	}

	public static ResetPolicy getReadDone() {
		return ResetPolicy.fromValue(getInt("text", "readDone", 0));
	}

	public static void setReadDone(ResetPolicy value) {
		config.setInt("text", "readDone", value.getValue());
	}

	public static ResumePrompt getResumePrompt() {
		return ResumePrompt.fromValue(getInt("list", "openNext", 0));
	}

	public static void setResumePrompt(ResumePrompt value) {
		config.setInt("list", "openNext", value.getValue());
	}

	public static CornerPosition getFileIconSize() {
		return CornerPosition.fromValue(getInt("list", "iconSize", PageOptions.NORMAL.getValue()));
	}

	public static void setFileIconSize(CornerPosition value) {
		config.setInt("list", "iconSize", value.getValue());
	}

	public static CornerPosition getOptionButtonPosition() {
		return CornerPosition.fromValue(getInt("theme", "buttonPosition", 0));
	}

	public static void setOptionButtonPosition(CornerPosition value) {
		config.setInt("theme", "buttonPosition", value.getValue());
	}

	public static TapAction getSPenButton() {
		return TapAction.fromValue(getInt("option", "sPenButton", 0));
	}

	public static void setSPenButton(TapAction value) {
		config.setInt("option", "sPenButton", value.getValue());
	}

	public static TapAction getSPenAirVert() {
		return TapAction.fromValue(getInt("option", "sPenAirVert", 0));
	}

	public static void setSPenAirVert(TapAction value) {
		config.setInt("option", "sPenAirVert", value.getValue());
	}

	public static TapAction getSPenAirHorz() {
		return TapAction.fromValue(getInt("option", "sPenAirHorz", 0));
	}

	public static void setSPenAirHorz(TapAction value) {
		config.setInt("option", "sPenAirHorz", value.getValue());
	}

	public static com.alvario.easyview.ezview.HanjaMode getTtsIgnoreChar() {
		return com.alvario.easyview.ezview.HanjaMode.fromValue(getInt("tts", "ignoreChar", 0));
	}

	public static void setTtsIgnoreChar(com.alvario.easyview.ezview.HanjaMode value) {
		config.setInt("tts", "ignoreChar", value.getValue());
	}

	public static AutoAction getTextVolKeyUp() {
		return AutoAction.fromValue(getInt("text", "volUp", 0));
	}

	public static void setTextVolKeyUp(AutoAction value) {
		config.setInt("text", "volUp", value.getValue());
	}

	public static AutoAction getTextVolKeyDown() {
		return AutoAction.fromValue(getInt("text", "volDown", 0));
	}

	public static void setTextVolKeyDown(AutoAction value) {
		config.setInt("text", "volDown", value.getValue());
	}

	public static AutoAction getTextBtPrev() {
		return AutoAction.fromValue(getInt("text", "btPrev", 0));
	}

	public static void setTextBtPrev(AutoAction value) {
		config.setInt("text", "btPrev", value.getValue());
	}

	public static AutoAction getTextBtPlayPause() {
		return AutoAction.fromValue(getInt("text", "btPlay", 0));
	}

	public static void setTextBtPlayPause(AutoAction value) {
		config.setInt("text", "btPlay", value.getValue());
	}

	public static AutoAction getTextBtNext() {
		return AutoAction.fromValue(getInt("text", "btNext", 0));
	}

	public static void setTextBtNext(AutoAction value) {
		config.setInt("text", "btNext", value.getValue());
	}

	public static AutoAction getImageVolKeyUp() {
		return AutoAction.fromValue(getInt("image", "volUp", 0));
	}

	public static void setImageVolKeyUp(AutoAction value) {
		config.setInt("image", "volUp", value.getValue());
	}

	public static AutoAction getImageVolKeyDown() {
		return AutoAction.fromValue(getInt("image", "volDown", 0));
	}

	public static void setImageVolKeyDown(AutoAction value) {
		config.setInt("image", "volDown", value.getValue());
	}

	public static AutoAction getImageBtPrev() {
		return AutoAction.fromValue(getInt("image", "btPrev", 0));
	}

	public static void setImageBtPrev(AutoAction value) {
		config.setInt("image", "btPrev", value.getValue());
	}

	public static AutoAction getImageBtPlayPause() {
		return AutoAction.fromValue(getInt("image", "btPlay", 0));
	}

	public static void setImageBtPlayPause(AutoAction value) {
		config.setInt("image", "btPlay", value.getValue());
	}

	public static AutoAction getImageBtNext() {
		return AutoAction.fromValue(getInt("image", "btNext", 0));
	}

	public static void setImageBtNext(AutoAction value) {
		config.setInt("image", "btNext", value.getValue());
	}

	public static com.alvario.easyview.ezview.ExitAction getTextBackKey() {
		return com.alvario.easyview.ezview.ExitAction.fromValue(getInt("text", "backKey", 0));
	}

	public static void setTextBackKey(com.alvario.easyview.ezview.ExitAction value) {
		config.setInt("text", "backKey", value.getValue());
	}

	public static com.alvario.easyview.ezview.ExitAction getImageBackKey() {
		return com.alvario.easyview.ezview.ExitAction.fromValue(getInt("image", "backKey", 0));
	}

	public static void setImageBackKey(com.alvario.easyview.ezview.ExitAction value) {
		config.setInt("image", "backKey", value.getValue());
	}

	// ---- the text viewer's options --------------------------------------------------------
	/** The font: 0 the system font, 1 and 2 the bundled fonts, 3 the custom font file. */
	public static int getFontType() {
		return getInt("text", "fontType", 0);
	}

	public static void setFontType(int value) {
		config.setInt("text", "fontType", value);
	}

	public static String getCustomFontPath() {
		return getString("text", "fontFile", "");
	}

	public static void setCustomFontPath(String value) {
		config.put("text", "fontFile", value == null ? "" : value);
	}

	public static float getFontSize() {
		return Float.parseFloat(getString("text", "fontSize", String.valueOf(20f)));
	}

	public static void setFontSize(float value) {
		config.put("text", "fontSize", String.valueOf(value));
	}

	/** Width of the letters, in percent. */
	public static int getFontScale() {
		return getInt("text", "fontScale", 100);
	}

	public static void setFontScale(int value) {
		config.setInt("text", "fontScale", value);
	}

	/** Space between lines, in percent of the font size. */
	public static int getLineSpace() {
		return getInt("text", "lineSpace", 30);
	}

	public static void setLineSpace(int value) {
		config.setInt("text", "lineSpace", value);
	}

	public static int getCharSpace() {
		return getInt("text", "charSpace", 0);
	}

	public static void setCharSpace(int value) {
		config.setInt("text", "charSpace", value);
	}

	public static int getMarginWidth() {
		return getInt("text", "marginWidth", 10);
	}

	public static void setMarginWidth(int value) {
		config.setInt("text", "marginWidth", value);
	}

	public static int getMarginTop() {
		return getInt("text", "marginTop", 10);
	}

	public static void setMarginTop(int value) {
		config.setInt("text", "marginTop", value);
	}

	public static int getMarginBottom() {
		return getInt("text", "marginBottom", 10);
	}

	public static void setMarginBottom(int value) {
		config.setInt("text", "marginBottom", value);
	}

	/** The gap between the two pages of a split screen. */
	public static int getMarginSplit() {
		return getInt("text", "marginSplit", 20);
	}

	public static void setMarginSplit(int value) {
		config.setInt("text", "marginSplit", value);
	}

	public static String getFontColor() {
		return getString("text", "fontColor", "#FF000000");
	}

	public static void setFontColor(String value) {
		config.put("text", "fontColor", value == null ? "" : value);
	}

	public static String getBackColor() {
		return getString("text", "backColor", "#FFFFFFFF");
	}

	public static void setBackColor(String value) {
		config.put("text", "backColor", value == null ? "" : value);
	}

	/** The bundled paper (1-4) behind the text; 0 for none. */
	public static int getBackImageRes() {
		return getInt("text", "backImageRes", 0);
	}

	public static void setBackImageRes(int value) {
		config.setInt("text", "backImageRes", value);
	}

	public static boolean isFontBold() {
		return getBool("text", "fontBold", false);
	}

	public static void setFontBold(boolean value) {
		config.setBoolean("text", "fontBold", value);
	}

	public static boolean isFontShadow() {
		return getBool("text", "fontShadow", false);
	}

	public static void setFontShadow(boolean value) {
		config.setBoolean("text", "fontShadow", value);
	}

	public static boolean isTrimLeft() {
		return getBool("text", "trimLeft", false);
	}

	public static void setTrimLeft(boolean value) {
		config.setBoolean("text", "trimLeft", value);
	}

	public static boolean isTrimRight() {
		return getBool("text", "trimRight", false);
	}

	public static void setTrimRight(boolean value) {
		config.setBoolean("text", "trimRight", value);
	}

	public static boolean isIndent() {
		return getBool("text", "indent", false);
	}

	public static void setIndent(boolean value) {
		config.setBoolean("text", "indent", value);
	}

	public static int getIndentSize() {
		return getInt("text", "indentSize", 1);
	}

	public static void setIndentSize(int value) {
		config.setInt("text", "indentSize", value);
	}

	public static boolean isSplitLine() {
		return getBool("text", "splitLine", false);
	}

	public static void setSplitLine(boolean value) {
		config.setBoolean("text", "splitLine", value);
	}

	public static boolean isChangeHanja() {
		return getBool("text", "changeHanja", false);
	}

	public static void setChangeHanja(boolean value) {
		config.setBoolean("text", "changeHanja", value);
	}

	public static boolean isChangeJapan() {
		return getBool("text", "changeJapan", false);
	}

	public static void setChangeJapan(boolean value) {
		config.setBoolean("text", "changeJapan", value);
	}

	/** Whether "&#NNN;" entities show as their characters. */
	public static boolean isUnicodeDecimal() {
		return getBool("text", "unicodeDecimal", false);
	}

	public static void setUnicodeDecimal(boolean value) {
		config.setBoolean("text", "unicodeDecimal", value);
	}

	public static boolean isRubyUse() {
		return getBool("text", "rubyUse", true);
	}

	public static void setRubyUse(boolean value) {
		config.setBoolean("text", "rubyUse", value);
	}

	public static int getRubySize() {
		return getInt("text", "rubySize", 50);
	}

	public static int getRubyGap() {
		return getInt("text", "rubyGap", 0);
	}

	public static int getAutoScrollTime() {
		return getInt("text", "autoScrollTime", 60000);
	}

	public static void setAutoScrollTime(int value) {
		config.setInt("text", "autoScrollTime", value);
	}

	public static int getTtsDelayTime() {
		return getInt("text", "ttsDelay", 0);
	}

	public static void setTtsDelayTime(int value) {
		config.setInt("text", "ttsDelay", value);
	}

	/** Speech rate, in percent. */
	public static int getTtsSpeed() {
		return getInt("text", "ttsSpeed", 100);
	}

	public static void setTtsSpeed(int value) {
		config.setInt("text", "ttsSpeed", value);
	}

	public static int getTtsPitch() {
		return getInt("text", "ttsPitch", 100);
	}

	public static void setTtsPitch(int value) {
		config.setInt("text", "ttsPitch", value);
	}

	public static String getTtsLanguage() {
		return getString("text", "ttsLanguage", "");
	}

	public static void setTtsLanguage(String value) {
		config.put("text", "ttsLanguage", value == null ? "" : value);
	}

	public static String getTtsEngine() {
		return getString("text", "ttsEngine", "");
	}

	public static void setTtsEngine(String value) {
		config.put("text", "ttsEngine", value == null ? "" : value);
	}

	public static com.alvario.easyview.ezview.TextParseType getRubyType() {
		return enumOf(com.alvario.easyview.ezview.TextParseType.values(), getInt("text", "rubyType", 0), e -> e.getValue());
	}

	public static void setRubyType(com.alvario.easyview.ezview.TextParseType value) {
		config.setInt("text", "rubyType", value.getValue());
	}

	public static com.alvario.easyview.ezview.SplitMode getSplitMode() {
		return enumOf(com.alvario.easyview.ezview.SplitMode.values(), getInt("text", "splitMode", 0), e -> e.getValue());
	}

	public static void setSplitMode(com.alvario.easyview.ezview.SplitMode value) {
		config.setInt("text", "splitMode", value.getValue());
	}

	public static com.alvario.easyview.ezview.TextCleanupMode getTextArrangeType() {
		return enumOf(com.alvario.easyview.ezview.TextCleanupMode.values(), getInt("text", "textArrange", 0), e -> e.getValue());
	}

	public static void setTextArrangeType(com.alvario.easyview.ezview.TextCleanupMode value) {
		config.setInt("text", "textArrange", value.getValue());
	}

	public static com.alvario.ezlib.text.WritingMode getVerticalMode() {
		return enumOf(com.alvario.ezlib.text.WritingMode.values(), getInt("text", "verticalMode", 0), e -> e.getValue());
	}

	public static void setVerticalMode(com.alvario.ezlib.text.WritingMode value) {
		config.setInt("text", "verticalMode", value.getValue());
	}

	public static com.alvario.easyview.ezview.WordSelectMode getWordWrapType() {
		return enumOf(com.alvario.easyview.ezview.WordSelectMode.values(), getInt("text", "wordWrap", 0), e -> e.getCode());
	}

	public static void setWordWrapType(com.alvario.easyview.ezview.WordSelectMode value) {
		config.setInt("text", "wordWrap", value.getCode());
	}

	public static com.alvario.easyview.ezview.PageDirection getBidiMode() {
		return enumOf(com.alvario.easyview.ezview.PageDirection.values(), getInt("text", "bidiMode", 0), e -> e.getValue());
	}

	public static void setBidiMode(com.alvario.easyview.ezview.PageDirection value) {
		config.setInt("text", "bidiMode", value.getValue());
	}

	public static com.alvario.easyview.ezview.ScrollUnit getAutoScrollType() {
		return enumOf(com.alvario.easyview.ezview.ScrollUnit.values(), getInt("text", "autoScrollType", com.alvario.easyview.ezview.ScrollUnit.PAGE.getValue()), e -> e.getValue());
	}

	public static void setAutoScrollType(com.alvario.easyview.ezview.ScrollUnit value) {
		config.setInt("text", "autoScrollType", value.getValue());
	}

	public static com.alvario.easyview.ezview.IdleTimeout getTtsAutoStop() {
		return enumOf(com.alvario.easyview.ezview.IdleTimeout.values(), getInt("text", "ttsAutoStop", 0), e -> e.getValue());
	}

	public static void setTtsAutoStop(com.alvario.easyview.ezview.IdleTimeout value) {
		config.setInt("text", "ttsAutoStop", value.getValue());
	}

	/** The constant whose code is value; the first one when none has it. */
	private static <E> E enumOf(E[] values, int value, java.util.function.ToIntFunction<E> code) {
		for (E e : values) {
			if (code.applyAsInt(e) == value) return e;
		}
		return values[0];
	}

	// ---- the text viewer's state ----------------------------------------------------------
	/** The file a viewer is asked to open next (message 2012, 2020, 2021, 2022, 2027). */
	public static String currentFilePath = "";
	/** A long press on a word selects it. */
	public static boolean longPressEnabled = true;
	/** The last status line a viewer showed. */
	public static String statusMessage = "";
	private static androidx.appcompat.app.AppCompatActivity viewer = null;
	private static Handler viewerHandler = null;

	private static String titleFile = "";
	private static String titleBattery = "";
	private static String titleSleep = "";
	private static int bottomLayoutHeight = -1;

	/** Settings are loaded: a viewer may open its file. */
	public static boolean isStartupReady() {
		return appContext != null;
	}

	/** The file name part of the viewer's title. */
	public static void setTitleText(android.app.Activity activity, String text) {
		titleFile = text == null ? "" : text;
		showTitle(activity);
	}

	/** The battery level part of the title; a null intent reads the level the system keeps. */
	public static void updateBattery(android.app.Activity activity, android.content.Intent intent) {
		if (intent == null) intent = activity.registerReceiver(null, new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
		if (intent != null) {
			int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
			titleBattery = level < 0 || scale <= 0 ? "" : (level * 100 / scale) + "%";
		}
		showTitle(activity);
	}

	/** The clock of the title moves on (each minute), and the screen stays on as set. */
	public static void updateClock(android.app.Activity activity, android.os.PowerManager.WakeLock wakeLock, android.view.View root, boolean reserved) {
		updateSystemBars(activity, wakeLock, root, app.catalog.FileType.TEXT);
		showTitle(activity);
	}

	/** The minutes left before reading aloud stops, in the title; a deadline of 0 shows none. */
	public static void showSleepTime(android.app.Activity activity, long deadline) {
		long left = deadline - System.currentTimeMillis();
		titleSleep = deadline <= 0 || left <= 0 ? "" : ((left + 59999) / 60000) + "'";
		showTitle(activity);
	}

	/** The title shows the parts the title bar options ask for. */
	private static void showTitle(android.app.Activity activity) {
		List<String> parts = new ArrayList<>();
		if (isTitleBarFileName() && !titleFile.isEmpty()) parts.add(titleFile);
		if (isTitleBarTime()) parts.add(new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(new java.util.Date()));
		if (isTitleBarBattery() && !titleBattery.isEmpty()) parts.add(titleBattery);
		if (!titleSleep.isEmpty()) parts.add(titleSleep);
		activity.setTitle(String.join("  ", parts));
	}

	/** "current / total" on the page button. */
	public static void updatePageText(android.app.Activity activity, int page, int total) {
		android.widget.TextView label = activity.findViewById(com.alvario.easyview.R.id.txtPageMax);
		if (label != null) label.setText(page + " / " + total);
	}

	/** The view menu at the bottom, whose height the layout of the page depends on. */
	public static android.widget.LinearLayout getBottomLayout(android.app.Activity activity) {
		return activity.findViewById(com.alvario.easyview.R.id.layerViewMenu);
	}

	public static int getBottomLayoutHeight() {
		return bottomLayoutHeight;
	}

	/** Takes the bottom menu's height as the one the page is laid out for. */
	public static void updateScreenLayout(android.app.Activity activity) {
		android.widget.LinearLayout bottom = getBottomLayout(activity);
		bottomLayoutHeight = bottom == null ? -1 : bottom.getHeight();
	}

	public static void setStatusBarColor(android.app.Activity activity, int color) {
		activity.getWindow().setStatusBarColor(color);
	}

	/** The navigation bar takes the page's background; the text colour blended into it is for the status bar text. */
	public static void applyThemeColors(android.app.Activity activity, String blended, String back) {
		activity.getWindow().setNavigationBarColor(android.graphics.Color.parseColor(back));
	}

	/** Told when the display's size or rotation changes (display id, width, height). */
	public interface DisplayChange {
		void onDisplayChanged(int displayId, int width, int height);
	}

	public static DisplayChange displayListener = null;

	/** Runs the task on a thread of its own. */
	public static void runAsync(Runnable task) {
		new Thread(task).start();
	}

	/** A file opened in the image viewer is noted in the log. */
	public static void notifyFileOpened(Context context, String key) {
		android.util.Log.i("ezview", "opened " + key);
	}

	/** The webtoon list jumps to a page instead of scrolling to it. */
	public static boolean isInstantScroll() {
		return getBool("image", "instantScroll", false);
	}

	/** An image opened from a list opens itself (else the list's first page). */
	public static boolean isOpenSelectedFile() {
		return getBool("image", "openSelected", true);
	}

	/** The program's name and version. */
	public static void showAbout(android.app.Activity activity) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (Exception ignored) {
		}
		new android.app.AlertDialog.Builder(activity).setTitle(com.alvario.easyview.R.string.app_name).setMessage(version).setPositiveButton(android.R.string.ok, null).show();
	}

	/** A short notice while a change is worked in. */
	public static void showWaitMessage(androidx.appcompat.app.AppCompatActivity activity, Handler handler, int messageId, long millis) {
		AppUtils.showToastRes(activity, messageId);
	}

	public static void logError(int code) {
		android.util.Log.w("ezview", "viewer error " + code);
	}

	/** Where reading aloud went on in a file, as a text position; 0 for a file not read aloud. */
	public static int loadTtsPosition(Context context, String entryText) {
		FileEntry entry = FileEntry.parse(entryText);
		return entry == null ? 0 : getInt("ttsPosition", entry.getRootPart(), 0);
	}

	public static void saveTtsPosition(Context context, com.alvario.easyview.ezview.TEzViewText view, int position) {
		FileEntry entry = FileEntry.parse(view.getFileName());
		if (entry != null) config.setInt("ttsPosition", entry.getRootPart(), position);
	}

	/** The encoding a text without a detectable one is read in. */
	public static app.charset.TextEncoding getCodePage() {
		return app.charset.TextEncoding.fromCode(getInt("text", "codePage", app.charset.TextEncoding.ttAuto.getCode()));
	}

	public static String getMenuBarColor() {
		return getString("text", "menuBarColor", "#FF303030");
	}

	public static String getStatusBarColor() {
		return getString("text", "statusBarColor", "#FF000000");
	}

	/** Reading aloud goes on while the viewer is in the background. */
	public static boolean isKeepTtsOnPause() {
		return getBool("tts", "keepOnPause", true);
	}

	/** Reading aloud asks for the voice's language each time it starts. */
	public static boolean isTtsContinue() {
		return isTtsLangSelect();
	}

	public static boolean getTtsHandsFree() {
		return isTtsLangSelect();
	}

	/** Reading aloud takes the audio focus, pausing other sound. */
	public static boolean getTtsFocusEnabled() {
		return getBool("tts", "focus", true);
	}

	/** How many characters are read aloud at a time. */
	public static int getTtsChunkSize() {
		return getInt("tts", "chunkSize", 300);
	}

	/** The settings are saved when the viewer leaves the screen. */
	public static boolean isAutoSaveEnabled() {
		return getBool("text", "autoSave", true);
	}

	/** The text viewer that runs, or null. */
	public static androidx.appcompat.app.AppCompatActivity getViewer() {
		return viewer;
	}

	public static void registerActivity(androidx.appcompat.app.AppCompatActivity activity) {
		viewer = activity;
	}

	/** The handler of the viewer that runs; commands and delayed messages go to it. */
	public static void setMessageHandler(Handler handler) {
		viewerHandler = handler;
	}

	/** Posts a command to the viewer; false when no viewer runs. */
	public static boolean sendCommand(int what) {
		return viewerHandler != null && viewerHandler.sendEmptyMessage(what);
	}

	public static void sendDelayedMessage(int what, int delayMillis) {
		if (viewerHandler != null) viewerHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	public static void runLater(Runnable task) {
		new Handler(android.os.Looper.getMainLooper()).post(task);
	}

	/** Remembers the file read last, which the main screen offers to reopen. */
	public static void setLastFile(Context context, String entryText) {
		lastFilePath = entryText == null ? "" : entryText;
		saveSettings(context);
	}

	/** Adds a bookmark at the entry's position, labelled with the text there. */
	public static void addBookmark(androidx.appcompat.app.AppCompatActivity context, String entryText, String text, boolean toast) {
		FileEntry entry = FileEntry.parse(entryText);
		if (entry == null) return;
		entry.setLabel(encodeMemo(text));
		updateBookmark(context, entry.toString(), true);
		if (toast) AppUtils.showToastRes(context, com.alvario.easyview.R.string.msg_bookmark_add_ok);
	}

	/** The action of a screen corner, for a viewer type: a MenuAction value. */
	public static int getTouchAction(app.catalog.FileType type, com.alvario.easyview.ezview.ScreenCorner corner) {
		return getInt("touch", type.name() + ".corner." + corner.name(), com.alvario.easyview.ezview.MenuAction.NONE.getValue());
	}

	/** Keeps the view's reading position in the history record of its file; false when it did not move. */
	public static boolean addBookmark(com.alvario.easyview.ezview.TEzViewText view, int position) {
		FileEntry entry = FileEntry.parse(view.getFileName());
		if (entry == null) return false;
		FileEntry kept = findHistoryEntry(view.getContext(), entry);
		if (kept != null && kept.getStartPage() == position) return false;
		entry.setStartPage(position).updateEndPage(view.getLastPos());
		addFileHistory(view.getContext(), entry.toString());
		return true;
	}

	public static String getNextFileName(Context context, String entryText, boolean hidden) {
		FileEntry next = findFile(entryText, true, hidden);
		return next == null ? "" : next.toString();
	}

	public static String getPrevFileName(Context context, String entryText, boolean hidden) {
		FileEntry previous = findFile(entryText, false, hidden);
		return previous == null ? "" : previous.toString();
	}

	/** Records the document that a viewer is loading as the current file; it starts no screen. */
	public static void openDocument(android.app.Activity activity, String path) {
		currentFile = path;
	}

	public static void showLoadError(androidx.appcompat.app.AppCompatActivity activity) {
		AppUtils.showToastRes(activity, com.alvario.easyview.R.string.msg_file_open_error);
	}

	public static boolean isHtmlFile(String path, boolean allowArchives) {
		return AppUtils.hasExtension(path, FileExtensions.getHtmlExts(allowArchives));
	}

	public static void startAnimation(android.view.View view, int animationId) {
		view.startAnimation(android.view.animation.AnimationUtils.loadAnimation(view.getContext(), animationId));
	}

	/** The action of the touch grid's cell under the event, in a view of the given size. */
	public static com.alvario.easyview.ezview.MenuAction getTouchAction(app.catalog.FileType type, com.alvario.easyview.ezview.GestureType gesture, int width, int height, android.view.MotionEvent event) {
		int column = width <= 0 ? 1 : Math.max(0, Math.min(2, (int) (event.getX() * 3 / width)));
		int row = height <= 0 ? 1 : Math.max(0, Math.min(2, (int) (event.getY() * 3 / height)));
		return com.alvario.easyview.ezview.MenuAction.fromValue(getTouchAction(type, gesture, column, row));
	}

	public static boolean isColorFilter() {
		return getBool("text", "colorFilter", false);
	}

	public static void setColorFilter(Context context, boolean on) {
		config.setBoolean("text", "colorFilter", on);
	}

	public static int getColorFilterAlpha(Context context) {
		return getInt("text", "colorFilterAlpha", 0);
	}

	public static void setColorFilterAlpha(Context context, int alpha) {
		config.setInt("text", "colorFilterAlpha", alpha);
	}

	/** A three-finger swipe changes the colour filter. */
	public static boolean isThreeFingerSwipe() {
		return getBool("text", "threeFingerSwipe", true);
	}

	public static boolean isSwipeEnabled() {
		return getBool("text", "swipe", true);
	}

	public static boolean isRtlPageEnabled() {
		return getBool("text", "rtlPage", false);
	}

	/** A file whose loading waits (message 2022) when the view cannot show it yet. */
	public static boolean isDeferredOpen() {
		return getBool("text", "deferredOpen", false);
	}

	public static com.alvario.easyview.ezview.HanjaMode getHanjaMode() {
		return getTtsIgnoreChar();
	}

	public static boolean isLegacyMode() {
		return getBool("text", "legacyMode", false);
	}

	/** Which list the next and previous file come from, for files on a network source. */
	public static int getListOption() {
		return getInt("text", "listOption", 0);
	}

	/** How long an extracted part stays in the cache. */
	public static long getMaxAgeMillis() {
		return getInt("text", "maxAgeDays", 7) * 24L * 60 * 60 * 1000;
	}

	/** A reopened file keeps the parts (archive entries) of its history record. */
	public static boolean isKeepParts() {
		return getBool("text", "keepParts", true);
	}

	/** A media session is made while a viewer uses the Bluetooth buttons (text.btUse, image.btUse). */
	public static boolean isMediaSessionEnabled() {
		return isBluetoothNeeded();
	}

	// ---- the image viewer's options -------------------------------------------------------
	public static boolean isAniGif() {
		return getBool("image", "aniGif", true);
	}

	public static void setAniGif(boolean value) {
		config.setBoolean("image", "aniGif", value);
	}

	public static boolean isShuffle() {
		return getBool("image", "shuffle", false);
	}

	public static void setShuffle(boolean value) {
		config.setBoolean("image", "shuffle", value);
	}

	public static boolean isStretch() {
		return getBool("image", "stretch", false);
	}

	public static void setStretch(boolean value) {
		config.setBoolean("image", "stretch", value);
	}

	public static boolean isPageSkip() {
		return getBool("image", "pageSkip", false);
	}

	public static void setPageSkip(boolean value) {
		config.setBoolean("image", "pageSkip", value);
	}

	public static boolean isCutSpace() {
		return getBool("image", "cutSpace", false);
	}

	public static void setCutSpace(boolean value) {
		config.setBoolean("image", "cutSpace", value);
	}

	public static boolean isTwoPageMode() {
		return getBool("image", "twoPage", false);
	}

	public static void setTwoPageMode(boolean value) {
		config.setBoolean("image", "twoPage", value);
	}

	public static boolean isViewDirect() {
		return getBool("image", "viewDirect", false);
	}

	public static void setViewDirect(boolean value) {
		config.setBoolean("image", "viewDirect", value);
	}

	public static boolean isInvert() {
		return getBool("image", "invert", false);
	}

	public static void setInvert(boolean value) {
		config.setBoolean("image", "invert", value);
	}

	public static boolean isGray() {
		return getBool("image", "gray", false);
	}

	public static void setGray(boolean value) {
		config.setBoolean("image", "gray", value);
	}

	public static boolean isSepia() {
		return getBool("image", "sepia", false);
	}

	public static void setSepia(boolean value) {
		config.setBoolean("image", "sepia", value);
	}

	public static boolean isSharp() {
		return getBool("image", "sharp", false);
	}

	public static void setSharp(boolean value) {
		config.setBoolean("image", "sharp", value);
	}

	public static boolean isBold() {
		return getBool("image", "bold", false);
	}

	public static void setBold(boolean value) {
		config.setBoolean("image", "bold", value);
	}

	public static boolean isBoldMore() {
		return getBool("image", "boldMore", false);
	}

	public static void setBoldMore(boolean value) {
		config.setBoolean("image", "boldMore", value);
	}

	public static boolean isDark() {
		return getBool("image", "dark", false);
	}

	public static void setDark(boolean value) {
		config.setBoolean("image", "dark", value);
	}

	public static boolean isDarkMore() {
		return getBool("image", "darkMore", false);
	}

	public static void setDarkMore(boolean value) {
		config.setBoolean("image", "darkMore", value);
	}

	public static boolean isGamma() {
		return getBool("image", "gamma", false);
	}

	public static void setGamma(boolean value) {
		config.setBoolean("image", "gamma", value);
	}

	public static int getCutLeft() {
		return getInt("image", "cutLeft", 0);
	}

	public static void setCutLeft(int value) {
		config.setInt("image", "cutLeft", value);
	}

	public static int getCutRight() {
		return getInt("image", "cutRight", 0);
	}

	public static void setCutRight(int value) {
		config.setInt("image", "cutRight", value);
	}

	public static int getCutCenter() {
		return getInt("image", "cutCenter", 50);
	}

	public static void setCutCenter(int value) {
		config.setInt("image", "cutCenter", value);
	}

	public static int getRotateAngle() {
		return getInt("image", "rotate", 0);
	}

	public static void setRotateAngle(int value) {
		config.setInt("image", "rotate", value);
	}

	/** How the image viewer lays out a page (arrImageSplit). */
	public static com.alvario.easyview.ezview.PageFitMode getImageSplitMode() {
		return com.alvario.easyview.ezview.PageFitMode.fromValue(getInt("image", "splitMode", 0));
	}

	public static void setImageSplitMode(com.alvario.easyview.ezview.PageFitMode value) {
		config.setInt("image", "splitMode", value.getValue());
	}

	/** Turns every effect off. */
	public static void clearEffects() {
		for (String effect : new String[] {"invert", "gray", "sepia", "sharp", "bold", "boldMore", "dark", "darkMore", "gamma"}) config.setBoolean("image", effect, false);
	}

	public static app.image.QualityLevel getQuality() {
		return app.image.QualityLevel.fromValue(getInt("image", "quality", 0));
	}

	public static void setQuality(app.image.QualityLevel value) {
		config.setInt("image", "quality", value.getValue());
	}

	// ---- title bar setters, options with their own rules -------------------------------------

	public static void setTitleBarShown(boolean on) {
		config.setBoolean("title", "shown", on);
	}

	public static void setTitleBarBattery(boolean on) {
		config.setBoolean("title", "battery", on);
	}

	public static void setTitleBarTime(boolean on) {
		config.setBoolean("title", "time", on);
	}

	public static void setTitleBarFileName(boolean on) {
		config.setBoolean("title", "fileName", on);
	}

	public static void setTitleBarTimeUsed(boolean on) {
		config.setBoolean("title", "timeUsed", on);
	}

	public static void setTitleBarOverlay(boolean on) {
		config.setBoolean("title", "overlay", on);
	}

	public static void setTitleBarBottom(boolean on) {
		config.setBoolean("title", "bottom", on);
	}

	/** The options screen hides itself when it is left. */
	public static boolean isHideOnLeave() {
		return getBool("option", "hideOnLeave", false);
	}

	/** Bluetooth remote buttons are offered (the viewers take media buttons). */
	public static boolean isBluetoothEnabled() {
		return true;
	}

	/** The Bluetooth permissions are asked for when a viewer uses the remote buttons. */
	public static boolean isBluetoothNeeded() {
		return isTextBtUse() || isImageBtUse();
	}

	/** Full screen (arrFullScreen): 0 off, 1 on, 2 immersive. */
	public static int getFullScreen() {
		return getInt("screen", "fullScreen", 0);
	}

	public static void setFullScreen(android.app.Activity activity, int mode, boolean apply) {
		config.setInt("screen", "fullScreen", mode);
		if (apply) updateSystemBars(activity, null, null, app.catalog.FileType.NONE);
	}

	/** Screen brightness, 0 to 100, used when isBrightUse is on. */
	public static int getScreenBright(Context context) {
		return getInt("screen", "bright", 50);
	}

	public static void setScreenBright(Context context, int bright) {
		config.setInt("screen", "bright", bright);
	}

	public static boolean isBrightUse() {
		return getBool("screen", "brightUse", false);
	}

	public static void setBrightUse(Context context, boolean on) {
		config.setBoolean("screen", "brightUse", on);
	}

	public static void applyScreenBright(android.app.Activity activity) {
		android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
		params.screenBrightness = isBrightUse() ? Math.max(1, getScreenBright(activity)) / 100f : android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.getWindow().setAttributes(params);
	}

	public static void applyTouchSound(android.app.Activity activity) {
		android.view.View root = activity.getWindow().getDecorView();
		setSoundEffects(root, !isMuteTouchSound());
	}

	private static void setSoundEffects(android.view.View view, boolean on) {
		view.setSoundEffectsEnabled(on);
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) setSoundEffects(group.getChildAt(i), on);
		}
	}

	/** The navigation bar's colour: 0 as the theme has it, 1 black, 2 white. */
	public static void applySoftKeyColor(android.app.Activity activity) {
		int mode = getSoftKeyColor();
		if (mode == 0) return;
		activity.getWindow().setNavigationBarColor(mode == 1 ? android.graphics.Color.BLACK : android.graphics.Color.WHITE);
	}

	public static void applyScreenRotate(android.app.Activity activity, app.catalog.FileType type) {
		applyActivitySetting(activity, getActivitySetting(type), true);
	}

	public static String[] getScreenRotateNames(Context context) {
		return context.getResources().getStringArray(com.alvario.easyview.R.array.arrScreenRotate);
	}

	// ---- language ----------------------------------------------------------------------------

	public static app.catalog.LanguageManager getLanguageManager(Context context) {
		return new app.catalog.LanguageManager(context, com.alvario.easyview.R.array.arrLang);
	}

	/** A language code's name in that language, e.g. "ko" → "한국어". */
	public static String getLanguageName(Context context, String code) {
		if (code == null || code.isEmpty()) return "";
		java.util.Locale locale = java.util.Locale.forLanguageTag(code.replace('_', '-'));
		String name = locale.getDisplayName(locale);
		return name.isEmpty() ? code : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	public static void setLanguage(Context context, String code) {
		getLanguageManager(context).saveLanguage(code);
	}

	/** Applies the saved language to the screen's resources. */
	public static void initLanguage(Context context) {
		app.catalog.LanguageManager manager = getLanguageManager(context);
		String saved = manager.getSavedLanguage();
		if (saved != null && !saved.isEmpty()) manager.setLanguage(context, saved);
	}

	/** A language change shows on the screens that are started after it. */
	public static void applyLanguageChange() {
		setOptionChanged(true);
	}

	public static void applyThemeChange() {
		setOptionChanged(true);
	}

	/** Tells the main screen that an option changed, so it re-applies its settings. */
	public static void notifyOptionChanged(int what) {
		setOptionChanged(true);
		postEvent(what);
	}

	// ---- the folder the viewers' file lists start in ------------------------------------------

	public static String getInitPath(Context context) {
		// The start folder is the default folder, kept as a bare path (list.defaultFolder).
		return getString("list", "defaultFolder", "");
	}

	public static void setInitPath(Context context, String path) {
		setDefaultPath(context, path);
	}

	/**
	 * Empties one of the app's cache folders (local/, cache/, icon/, ftp/ under ezview/) and
	 * returns the bytes deleted, which the options screen reports; deleteAll ignores the age limits.
	 */
	public static long deleteFiles(Context context, String folder, boolean deleteAll) {
		if (folder == null || folder.isEmpty()) return 0;
		return AppUtils.deleteOldFiles(context, new File(folder), 0, 0, deleteAll);
	}

	/** The label of the history size, as the history dialog offers it. */
	public static void showHistoryMax(Context context, android.view.View label) {
		if (label instanceof android.widget.TextView) {
			((android.widget.TextView) label).setText(historyMaxLabel(getHistoryMax()));
		}
	}

	private static String historyMaxLabel(int max) {
		return max == 0 ? "∞" : String.valueOf(max);
	}

	// ---- backups of the settings -------------------------------------------------------------

	public static void setBackupOptions(ViewerOptions options) {
		backupOptions.copyFrom(options);
	}

	/** Writes every setting to a file in IniConfig's text form. */
	public static boolean saveSettingsToFile(Context context, String path, boolean overwrite) {
		saveSettings(context);
		if (new File(path).exists() && !overwrite) return false;
		IniConfig copy = new IniConfig();
		String prefsName = AppUtils.getFileName(config.getName()).toLowerCase();
		for (java.util.Map.Entry<String, ?> entry : context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll().entrySet()) {
			if (inGroups(entry.getKey(), backupOptions)) copy.setRaw(entry.getKey(), withPasswords(entry.getKey(), String.valueOf(entry.getValue()), backupOptions));
		}
		return copy.save(context, path);
	}

	/**
	 * Whether a stored key is in the chosen groups, in BackupOptionsDialog's order of ViewerOptions'
	 * fields: app, text viewer, image viewer, history, favourites, bookmarks, devices.
	 */
	private static boolean inGroups(String key, ViewerOptions groups) {
		String section = key.replace("@", "");
		if (section.contains(".")) section = section.substring(0, section.indexOf('.'));
		switch (section) {
			case "text": case "tts": case "ttsPosition": return groups.showStatus;
			case "image": return groups.showToolbar;
			case "history": return groups.showPageNumber;
			case "favorite": return groups.showScrollBar;
			case "bookmark": return groups.showNavigation;
			case "device": return groups.loopPages;
			default: return groups.autoRotate;
		}
	}

	/** The devices' lines keep their passwords (ServerProfile's account) only when that group is chosen. */
	private static String withPasswords(String key, String value, ViewerOptions groups) {
		if (!key.equals("@device") || groups.fullScreen) return value;
		List<String> lines = new ArrayList<>();
		for (String line : value.split("\n")) {
			ServerProfile profile = ServerProfile.parse(line);
			if (profile == null) continue;
			profile.setAccount("");
			lines.add(profile.toString());
		}
		return String.join("\n", lines);
	}

	/** Reads a file written by saveSettingsToFile back into the settings. */
	private static final List<String> PRO_ONLY_KEYS = java.util.Arrays.asList("image.bold", "image.boldMore", "image.invert",
			"image.sharp", "image.backImage", "text.fontFile", "text.btKeepConnect", "image.btKeepConnect");

	public static boolean loadSettingsFromFile(Context context, String path, boolean replace, ViewerOptions options) {
		IniConfig copy = new IniConfig();
		if (!copy.loadFile(path)) return false;
		for (int i = 0; i < copy.count(); i++) {
			if (!inGroups(copy.getKeyAt(i), options)) continue;
			// The pro version's options are not taken from a file while it is not bought.
			if (!isPremium() && PRO_ONLY_KEYS.contains(copy.getKeyAt(i).replace("@", ""))) continue;
			String value = withPasswords(copy.getKeyAt(i), copy.getValueAt(i), options);
			config.setRaw(copy.getKeyAt(i), value);
			config.putPref(copy.getKeyAt(i), value);
		}
		return true;
	}

	/** Reopens the settings after a backup was loaded. */
	public static void applyLoadedSettings(Context context) {
		loadSettings(context);
		setOptionChanged(true);
	}

	/** Asks for write access to a storage through the system's folder picker. */
	public static void requestSdPermission(android.app.Activity activity, String path) {
		activity.startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT_TREE), 42);
	}

	/** The banner opens the pro version's store page. */
	public static void openBanner(android.app.Activity activity) {
		AppUtils.openUrl(activity, activity.getString(com.alvario.easyview.R.string.app_pro_buy_url));
	}

	// ---- the main screen's progress, selection and start-up ----------------------------------

	private static app.catalog.LoadingDialog progress = null;

	/** Shows the busy dialog of a transfer or file operation that a source started. */
	public static void showProgress(Context context) {
		if (progress != null && progress.isShowing()) return;
		progress = app.catalog.LoadingDialog.showWithDelay(context, "", context.getString(com.alvario.easyview.R.string.msg_wait_connect), 300);
	}

	/** Shows the file that the running operation works on, and the bytes done. */
	public static void updateProgress(Context context) {
		com.alvario.easyview.cloud.FileSource source = ImageStorage.getSettings().currentSource();
		if (progress == null || source == null) return;
		long done = source.getBytesDownloaded();
		progress.setMessage(AppUtils.getFileName(source.getFileName()) + (done > 0 ? "  " + (done / 1024) + " KB" : ""));
	}

	/** Closes the busy dialog; true when one was showing. */
	public static boolean dismissOverlays(Context context) {
		boolean shown = progress != null && progress.isShowing();
		if (progress != null) progress.dismiss();
		progress = null;
		return shown;
	}

	/** Ends the multi-select mode and closes the panels' menus. */
	public static void resetSelection(Context context) {
		if (PanelSwitcher.pager == null) return;
		for (com.alvario.easyview.filebrowser.FilePanel page : PanelSwitcher.pager.getPages()) {
			if (page.isSelecting()) page.refreshToolbars(null);
		}
		PanelSwitcher.pager.closeMenus();
	}

	/** Forgets the list position and rows that the next list open would restore. */
	public static void resetViewState() {
		pendingPosition = -1;
		savedFirstPath = "";
		savedCount = 0;
	}

	/** Opens the sort dialog of the panel that shows. */
	public static void showSortDialog(androidx.appcompat.app.AppCompatActivity activity) {
		if (PanelSwitcher.pager == null) return;
		PanelSwitcher.pager.getPage(PanelSwitcher.pager.getCurrentIndex()).showSortMenu(null);
	}

	/** Opens the rename dialog for the selected file, in the panel that shows. */
	public static void showRenameDialog(androidx.appcompat.app.AppCompatActivity activity) {
		if (PanelSwitcher.pager == null || selectedPath.isEmpty()) return;
		PanelSwitcher.pager.getPage(PanelSwitcher.pager.getCurrentIndex()).showRenameDialog(selectedPath);
	}

	/** Leaves the app: every screen of its task closes. */
	public static void finishApp(android.app.Activity activity) {
		saveSettings(activity);
		activity.finishAffinity();
	}

	/** The file beside the one read last, in its folder by name: the next or the one before; null at either end. */
	public static FileEntry findFile(Context context, boolean next, boolean hidden) {
		FileEntry last = getLastEntry(context);
		return last == null ? null : findFile(last.toString(), next, hidden);
	}

	/** The file beside the entry's file in its folder by name: the next or the one before; null at either end. */
	public static FileEntry findFile(String entryText, boolean next, boolean hidden) {
		return findFile(entryText, next, hidden, false);
	}

	/**
	 * The same, in the folder's shuffled order (ShuffleCache) when shuffle is on. Only files that
	 * open in the same viewer as the entry's file count (pictures and archives, or texts).
	 */
	private static FileEntry findFile(String entryText, boolean next, boolean hidden, boolean shuffle) {
		FileEntry last = FileEntry.parse(entryText);
		if (last == null) return null;
		File current = new File(last.getRootPart());
		File folder = current.getParentFile();
		ContentType kind = resolveContentType(null, current.getPath(), ContentType.AUTO);
		File[] files = folder == null ? null : folder.listFiles(file -> file.isFile() && (hidden || !file.isHidden())
				&& (file.equals(current) || resolveContentType(null, file.getPath(), ContentType.AUTO) == kind));
		if (files == null) return null;
		java.util.Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		List<String> paths = new ArrayList<>();
		for (File file : files) paths.add(file.getPath());
		if (shuffle) paths = app.catalog.ShuffleCache.shuffledPaths(folder.getPath(), paths);
		int i = paths.indexOf(current.getPath());
		int j = next ? i + 1 : i - 1;
		return i >= 0 && j >= 0 && j < paths.size() ? FileEntry.parse(paths.get(j)) : null;
	}

	/** Offers the entry's file to other apps (the share chooser), through the app's file provider. */
	public static void shareFile(android.app.Activity activity, String entryText) {
		FileEntry entry = FileEntry.parse(entryText);
		android.net.Uri uri = entry == null ? null : app.catalog.PathResolver.getFileUri(activity, entry.getRootPart());
		if (uri == null) return;
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType(activity.getContentResolver().getType(uri));
		send.putExtra(Intent.EXTRA_STREAM, uri);
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(send, AppUtils.getFileName(entry.getRootPart())));
	}

	/** The file beside the one the image viewer shows. */
	public static FileEntry findAdjacentFile(Context context, boolean next, boolean shuffle) {
		return findFile(currentFile, next, false, shuffle);
	}

	public static String findNextEntry(Context context, String from, boolean shuffle) {
		FileEntry entry = findFile(from, true, false, shuffle);
		return entry == null ? "" : entry.toString();
	}

	public static String findPrevEntry(Context context, String from, boolean shuffle) {
		FileEntry entry = findFile(from, false, false, shuffle);
		return entry == null ? "" : entry.toString();
	}

	/** No licence server is reachable from this program: the licence check always refuses. */
	public static boolean isLicensed() {
		return false;
	}

	/** Tells that the feature needs the licensed (pro) version. */
	public static void startLicenseFlow(android.app.Activity activity) {
		android.widget.Toast.makeText(activity, com.alvario.easyview.R.string.msg_app_pro_support_only, android.widget.Toast.LENGTH_SHORT).show();
	}

	/** The image viewer's menu shows on a tap in the middle of the page. */
	public static boolean isShowMenuOnTap() {
		return getBool("image", "menuOnTap", true);
	}

	/** Reading from right to left swaps the page turning taps. */
	public static boolean isSwapEnabled() {
		return getBool("image", "swap", false);
	}

	/** How many pages the AUTO layout shows side by side. */
	public static int getColumnCount() {
		return getInt("image", "columns", 1);
	}

	/** The image viewer reopens the file it showed when it is started again. */
	public static boolean isRestorable() {
		return getBool("image", "restore", true);
	}

	/** The navigation bar's own space is kept in the layout. */
	public static boolean isNavBarSupport() {
		return getBool("image", "navBar", false);
	}

	/** A resumed file opens by its full entry (else by its path alone). */
	public static boolean keepFullPath() {
		return getBool("list", "keepFullPath", false);
	}

	/** The file list pages with an animation. */
	public static boolean isAnimated() {
		return getFileAnimation() != PageAnimation.NONE;
	}

	/** The app may read the shared storage. */
	public static boolean hasStorageAccess() {
		if (android.os.Build.VERSION.SDK_INT >= 30) return android.os.Environment.isExternalStorageManager();
		return appContext != null && androidx.core.content.ContextCompat.checkSelfPermission(appContext, android.Manifest.permission.READ_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
	}

	public static void requestStorage(android.app.Activity activity) {
		if (android.os.Build.VERSION.SDK_INT >= 30) {
			activity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, android.net.Uri.parse("package:" + activity.getPackageName())));
		} else {
			androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1013);
		}
	}

	/** Keeps the folder that the system's folder picker granted (request 42), for writes there. */
	public static void handleResult(android.app.Activity activity, android.content.Intent data) {
		android.net.Uri tree = data.getData();
		if (tree == null) return;
		String[] volume = android.provider.DocumentsContract.getTreeDocumentId(tree).split(":", 2);
		String root = "primary".equals(volume[0]) ? android.os.Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume[0];
		AppUtils.persistUri(activity, root, data);
	}

	/** Drops what the main screen hands to static places, when it is destroyed. */
	public static void releaseResources() {
		PanelSwitcher.pager = null;
		mainHandler = null;
		launcherOwner = null;
		dismissOverlays(null);
	}

	/** The main screen is in front (set on resume, cleared on pause). */
	public static boolean screenOn = false;

	public static void setScreenOn(boolean on) {
		screenOn = on;
	}
}
