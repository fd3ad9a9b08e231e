/*
 * Runs actMain, the file browser's main screen, under Robolectric on a fresh storage root that
 * holds a Books folder and three small files. Each test drives the screen as a user would, tapping
 * rows, row-menu items, toolbar buttons, tabs and dialogs. It then checks the files on disk, the
 * values in AppSettings and the names the lists show. startOnStorage fixes the sort settings and
 * waits for the first listing. Every screen started is kept so leaveScreens can pause and stop it.
 * Waits are bounded loops of StorageFixture.idle, so slow work fails an assertion instead of
 * hanging.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.EditText;
import android.widget.TextView;

import android.app.AlertDialog;

import androidx.viewpager2.widget.ViewPager2;

import app.catalog.FileEntry;

import com.alvario.easyview.settings.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The file browser's jobs, started on the running main screen as a user taps them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class FileBrowserJobsTest {
    /**
     * A fresh storage root for each test; every file name in the assertions is resolved against
     * it.
     */
    private File root;
    /**
     * Every screen this test starts, so that each one can be paused and stopped afterwards.
     */
    private final List<ActivityController<actMain>> screens = new ArrayList<>();
    /**
     * The screen the helpers act on; some tests replace it with a newly started one.
     */
    private actMain activity;

    @Before
    public void startOnStorage() throws Exception {
        root = StorageFixture.emptyRoot();
        new File(root, "Books").mkdirs();
        // The contents set the file sizes used by the size sort: notes.txt is 5 bytes and
        // photo.png is 16.
        StorageFixture.write(root, "notes.txt", "hello");
        StorageFixture.write(root, "photo.png", "not really a png");
        StorageFixture.write(root, "data.xyz", "plain words");
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        // Settings outlive a test, so the sort is set to a known state before the screen loads its
        // first listing.
        AppSettings.setSortType(0);
        AppSettings.setSortReverse(false);
        AppSettings.setFolderFirst(true);
        activity = start(null);
        // photo.png showing as a row means the first listing is in place before any test begins.
        StorageFixture.waitForRow(activity, "photo.png");
    }

    /** Leaves the screens (their timers stop); they are not destroyed, since that quits the main looper. */
    @After
    public void leaveScreens() {
        for (ActivityController<actMain> screen : screens) screen.pause().stop();
    }

    private actMain start(Intent intent) {
        // setup() takes the activity through creation, start and resume, so its views exist when
        // the helpers look them up.
        ActivityController<actMain> screen = Robolectric.buildActivity(actMain.class, intent).setup();
        screens.add(screen);
        Launcher.allowPermissions(screen.get());
        return screen.get();
    }

    @Test
    public void tappedFilesOpenInTheViewerTheirTypeCallsFor() {
        StorageFixture.tapRow(activity, "notes.txt");
        Intent text = StorageFixture.nextScreen(activity);
        assertEquals("com.alvario.easyview.actViewText", text.getComponent().getClassName());
        // The file extra can carry more than the path, so it is parsed and only its path part is
        // compared.
        assertEquals(new File(root, "notes.txt").getPath(), FileEntry.parse(text.getStringExtra("file")).getRootPart());

        StorageFixture.tapRow(activity, "photo.png");
        Intent image = StorageFixture.nextScreen(activity);
        assertEquals("com.alvario.easyview.actViewImage", image.getComponent().getClassName());
    }

    @Test
    public void aFileHandedInFromOutsideOpensAndAnUnknownTypeAsksFirst() {
        // An outside app hands the path in the "file" extra of a VIEW intent.
        Intent view = new Intent(Intent.ACTION_VIEW).putExtra("file", new File(root, "notes.txt").getPath());
        actMain opened = start(view);
        StorageFixture.idle();
        assertEquals("com.alvario.easyview.actViewText", StorageFixture.nextScreen(opened).getComponent().getClassName());

        view = new Intent(Intent.ACTION_VIEW).putExtra("file", new File(root, "data.xyz").getPath());
        opened = start(view);
        StorageFixture.idle();
        // An unknown extension starts no viewer until the user answers the dialog.
        assertNull(StorageFixture.nextScreen(opened));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(opened.getString(R.string.dlg_open_text_select), ((TextView) ask.findViewById(R.id.txtMsg)).getText().toString());
        ask.findViewById(R.id.btnOk).performClick();
        StorageFixture.idle();
        Intent text = StorageFixture.nextScreen(opened);
        assertEquals("com.alvario.easyview.actViewText", text.getComponent().getClassName());
        // The extra only has to start with the path, since it may carry more after it.
        assertTrue(text.getStringExtra("file").startsWith(new File(root, "data.xyz").getPath()));
    }

    @Test
    public void renameFromTheRowMenuRenamesOnDiskAndRefusesATakenOrEmptyName() {
        // Renaming onto a name that is already taken must leave both files and their contents
        // untouched.
        rename("notes.txt", "photo.png");
        assertEquals("hello", read("notes.txt"));
        assertEquals("not really a png", read("photo.png"));
        // An empty name is refused as well, and the file keeps its old name.
        rename("notes.txt", "");
        assertTrue(new File(root, "notes.txt").exists());

        rename("notes.txt", "renamed.txt");
        // The rename may need several idle rounds to reach the disk, so the test waits up to ten.
        for (int i = 0; i < 10 && new File(root, "notes.txt").exists(); i++) StorageFixture.idle();
        assertFalse(new File(root, "notes.txt").exists());
        assertEquals("hello", read("renamed.txt"));
        // The list must also show the new name once it is reloaded.
        assertTrue(StorageFixture.indexOf(StorageFixture.waitForRow(activity, "renamed.txt"), "renamed.txt") >= 0);
    }

    @Test
    public void selectedFilesAreDeletedAfterTheUserConfirms() {
        // The first toolbar button puts the list into a mode where rows can be ticked; the second
        // asks to delete the ticked rows.
        android.view.View page = StorageFixture.filePage(activity);
        page.findViewById(R.id.btnToolBar_FileDel).performClick();
        StorageFixture.idle();
        StorageFixture.tickRow(activity, "notes.txt");
        StorageFixture.tickRow(activity, "photo.png");
        page.findViewById(R.id.btnToolBar_Del).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to ten idle rounds for the deletion to reach the disk.
        for (int i = 0; i < 10 && new File(root, "notes.txt").exists(); i++) StorageFixture.idle();

        assertFalse(new File(root, "notes.txt").exists());
        assertFalse(new File(root, "photo.png").exists());
        // The unticked file and the folder must survive.
        assertTrue(new File(root, "data.xyz").exists());
        assertTrue(new File(root, "Books").isDirectory());
        selectTab(1);
        assertTrue("History after a delete: " + names(1), names(1).isEmpty());
    }

    @Test
    public void theSortDialogOrdersAndFiltersTheList() {
        // sortBy's flags are reverse and folders-first. Reversed name order with folders not first
        // puts the folder last: photo.png, notes.txt, Books.
        sortBy(R.id.rgFileSort_name, true, false, "");
        assertEquals(java.util.Arrays.asList("photo.png", "notes.txt", "Books"), names());
        // By size with folders first: Books, then notes.txt (5 bytes) before photo.png (16 bytes).
        sortBy(R.id.rgFileSort_size, false, true, "");
        assertEquals(java.util.Arrays.asList("Books", "notes.txt", "photo.png"), names());
        // The name filter leaves folders in place, so one can still go into them.
        sortBy(R.id.rgFileSort_size, false, true, "pho");
        // Only photo.png matches "pho", and Books stays.
        assertEquals(java.util.Arrays.asList("Books", "photo.png"), names());

        StorageFixture.filePage(activity).findViewById(R.id.btnToolBar_Sort).performClick();
        // The reset button alone brings back the full list, without the dialog's OK.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnFileSort_FindText_Reset).performClick();
        StorageFixture.idle();
        assertEquals(java.util.Arrays.asList("Books", "notes.txt", "photo.png"), names());

        // The file types dialog: without the image group only the text file is left.
        StorageFixture.filePage(activity).findViewById(R.id.btnToolBar_Sort).performClick();
        AlertDialog sort = (AlertDialog) ShadowDialog.getLatestDialog();
        // The type filter opens as a second dialog on top of the sort dialog; both must be
        // confirmed, inner one first.
        sort.findViewById(R.id.btnFileFilter_Select).performClick();
        AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) types.findViewById(R.id.chkFileFilter_Image)).setChecked(false);
        types.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        // The folder stays, and photo.png goes with the image group.
        assertEquals(java.util.Arrays.asList("Books", "notes.txt"), names());
    }

    @Test
    public void sortingBySizeOrdersTheFilesBySizeAndTheFoldersByName() throws Exception {
        new File(root, "Art").mkdirs();
        // Adds a second folder and four files of set sizes: a.txt 296, b.txt 300, c.txt 5000 and
        // d.txt 20 bytes.
        for (String[] file : new String[][] {{"a.txt", "296"}, {"b.txt", "300"}, {"c.txt", "5000"}, {"d.txt", "20"}}) {
            StorageFixture.write(root, file[0], "x".repeat(Integer.parseInt(file[1])));
        }
        sortBy(R.id.rgFileSort_size, false, true, "");
        // The files run from smallest to largest (notes 5, photo 16, d 20, a 296, b 300, c 5000
        // bytes), after the folders in name order (Art, Books).
        assertEquals(java.util.Arrays.asList("Art", "Books", "notes.txt", "photo.png", "d.txt", "a.txt", "b.txt", "c.txt"), names());
        sortBy(R.id.rgFileSort_size, true, true, "");
        // Reversing flips only the files; the folders keep their name order, Art then Books.
        assertEquals(java.util.Arrays.asList("Art", "Books", "c.txt", "b.txt", "a.txt", "d.txt", "photo.png", "notes.txt"), names());
    }

    @Test
    public void thePathBarShowsTheFoldersFromTheStorageRootAndACrumbOpensItsFolder() {
        new File(root, "Books/Sub").mkdirs();
        // Tapping a folder row opens it, and its subfolder then shows as a row.
        StorageFixture.tapRow(activity, "Books");
        StorageFixture.waitForRow(activity, "Sub");
        StorageFixture.tapRow(activity, "Sub");
        androidx.recyclerview.widget.RecyclerView bar = StorageFixture.filePage(activity).findViewById(R.id.lvCurPath);
        // Waits until the bar has three crumbs: the storage root, Books and Sub.
        for (int i = 0; i < 10 && bar.getAdapter().getItemCount() != 3; i++) StorageFixture.idle();
        List<String> crumbs = new ArrayList<>();
        for (int i = 0; i < bar.getChildCount(); i++) crumbs.add(((TextView) bar.getChildAt(i).findViewById(R.id.txtPath)).getText().toString());
        // The first crumb is the storage root, so only the crumbs after it are compared.
        assertEquals(java.util.Arrays.asList("Books", "Sub"), crumbs.subList(1, crumbs.size()));

        // The second crumb opens Books, whose only entry is Sub.
        bar.getChildAt(1).findViewById(R.id.layerPathMain).performClick();
        StorageFixture.idle();
        assertEquals(java.util.Arrays.asList("Sub"), names());
        // The first crumb goes back to the root, which lists Books again.
        bar.getChildAt(0).findViewById(R.id.layerPathMain).performClick();
        StorageFixture.waitForRow(activity, "notes.txt");
        assertTrue(names().contains("Books"));
    }

    @Test
    public void theFavouritesFolderAndFileButtonsShowWhatTheySay() {
        // Row-menu item 1 on the file and item 0 on the folder put both into favourites, as the
        // favourites test below also checks.
        StorageFixture.rowMenu(activity, "notes.txt", 1);
        StorageFixture.rowMenu(activity, "Books", 0);
        selectTab(2);
        android.view.View page = StorageFixture.page(activity, 2);
        // Each of the two buttons lists one kind, files or folders.
        assertEquals(java.util.Arrays.asList("notes.txt"), favourites(page, "Files"));
        assertEquals(java.util.Arrays.asList("Books"), favourites(page, "Folders"));
    }

    /** Taps the favourites tab's button that reads label and returns the names it lists. */
    private List<String> favourites(android.view.View page, String label) {
        // The two buttons may carry either label, so the one whose text reads label is the one
        // chosen.
        TextView button = ((TextView) page.findViewById(R.id.btnFavor_Folder)).getText().toString().equals(label)
                ? page.findViewById(R.id.btnFavor_Folder) : page.findViewById(R.id.btnFavor_File);
        assertEquals(label, button.getText().toString());
        button.performClick();
        StorageFixture.idle();
        return names(2);
    }

    @Test
    public void aFileOpenedFromAnotherAppIsInHistory() {
        // An outside app may also send a file URI as the intent data instead of a "file" extra.
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(new File(root, "notes.txt")));
        activity = start(view);
        Intent started = StorageFixture.nextScreen(activity);
        // The viewer is run and closed so that it records the file in history.
        ActivityController<actViewText> reader = Robolectric.buildActivity(actViewText.class, started).setup();
        StorageFixture.idle();
        reader.get().finish();
        reader.pause().stop();
        // Hands the main screen the viewer's result, as returning from the viewer would.
        shadowOf(activity).receiveResult(started, android.app.Activity.RESULT_CANCELED, null);
        selectTab(1);
        assertEquals(java.util.Arrays.asList("notes.txt"), names(1));
    }

    /**
     * Opens the sort dialog, sets every one of its controls, then confirms, so no choice carries
     * over from an earlier call.
     */
    private void sortBy(int choice, boolean reverse, boolean foldersFirst, String nameFilter) {
        StorageFixture.filePage(activity).findViewById(R.id.btnToolBar_Sort).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.RadioButton) dialog.findViewById(choice)).setChecked(true);
        ((android.widget.CheckBox) dialog.findViewById(R.id.chkFileSort_FileSys)).setChecked(reverse);
        ((android.widget.CheckBox) dialog.findViewById(R.id.chkFileSort_FindText_Exclude)).setChecked(foldersFirst);
        ((EditText) dialog.findViewById(R.id.edFileSort_FindText)).setText(nameFilter);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
    }

    private List<String> names() {
        return names(0);
    }

    @Test
    public void favouritesAreAddedRemovedAndClearedAndAFolderBecomesTheDefault() {
        StorageFixture.rowMenu(activity, "notes.txt", 1);
        StorageFixture.rowMenu(activity, "Books", 0);
        // Item 0 on a folder also makes it the default folder.
        assertEquals(new File(root, "Books").getPath(), AppSettings.getDefaultFolder(activity));
        selectTab(2);
        List<String> favourites = StorageFixture.rows(activity, 2);
        assertTrue(favourites.toString(), StorageFixture.indexOf(favourites, "notes.txt") >= 0 && StorageFixture.indexOf(favourites, "Books") >= 0);

        // On the favourites tab, item 2 removes one entry and item 3 asks to clear them all.
        StorageFixture.rowMenu(activity, 2, "notes.txt", 2);
        assertEquals(-1, StorageFixture.indexOf(StorageFixture.rows(activity, 2), "notes.txt"));
        StorageFixture.rowMenu(activity, 2, "Books", 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        // The stored favourite paths are empty too, not just the shown list.
        assertEquals(0, AppSettings.getFavoritePaths(false).length);
        assertTrue(StorageFixture.rows(activity, 2).isEmpty());
    }

    @Test
    public void historyEntriesAreDeletedClearedAndItsLimitIsSet() {
        selectTab(1);
        // The viewers record what was read, and their return (2001) reloads the tab that shows.
        AppSettings.clearHistory(activity);
        // Entries are added oldest first, and the tab lists the newest first, so notes.txt comes
        // before photo.png.
        AppSettings.addFileHistory(activity, new File(root, "photo.png").getPath());
        AppSettings.addFileHistory(activity, new File(root, "notes.txt").getPath());
        AppSettings.postEvent(2001);
        StorageFixture.idle();
        assertEquals(java.util.Arrays.asList("notes.txt", "photo.png"), names(1));

        // On the history tab, item 4 deletes one entry, item 6 sets the limit and item 5 clears
        // all entries.
        StorageFixture.rowMenu(activity, 1, "photo.png", 4);
        assertEquals(java.util.Arrays.asList("notes.txt"), names(1));

        StorageFixture.rowMenu(activity, 1, "notes.txt", 6);
        androidx.appcompat.app.AlertDialog limit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The first choice in the limit list sets the limit to 10.
        limit.getListView().performItemClick(null, 0, 0);
        assertEquals(10, AppSettings.getHistoryMax());

        StorageFixture.rowMenu(activity, 1, "notes.txt", 5);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        // loadFileHistory reads the stored history, so the clear has reached storage and not just
        // the list.
        assertEquals(0, AppSettings.loadFileHistory(activity, true).length);
        assertTrue(names(1).isEmpty());
    }

    @Test
    public void aRemoteItemsRowMenuClearsItsFoldersCachedList() throws Exception {
        // A file read from an FTP host is kept under the cache's ftp folder, beside the host's cached listing.
        File folder = new File(com.alvario.easyview.settings.StoragePaths.getStoragePath(activity, app.catalog.ServerProfile.Protocol.FTP), "myhost/docs");
        // The folder is the cache copy of myhost/docs under the FTP storage path.
        folder.mkdirs();
        StorageFixture.write(folder, "remote.txt", "read from the host");
        com.alvario.easyview.cloud.FtpCache ftp = com.alvario.easyview.settings.ImageStorage.getSettings().ftpCache();
        // Stores a two-name listing for that folder, which the row-menu item below must drop.
        ftp.storeList(activity, folder.getPath(), java.util.Arrays.asList("remote.txt", "other.txt"));
        AppSettings.clearHistory(activity);
        AppSettings.addFileHistory(activity, new File(folder, "remote.txt").getPath());
        selectTab(1);
        AppSettings.postEvent(2001);
        StorageFixture.idle();

        assertEquals(2, ftp.getCachedList(activity, folder.getPath()).size());
        // Item 24 on the history row of the cached file drops its folder's listing, so
        // getCachedList then returns null.
        StorageFixture.rowMenu(activity, 1, "remote.txt", 24);
        assertNull(ftp.getCachedList(activity, folder.getPath()));
    }

    /** Taps a tab: 0 files, 1 history, 2 favourites, 3 bookmarks, 4 find. */
    private void selectTab(int tab) {
        ((com.google.android.material.tabs.TabLayout) activity.findViewById(R.id.tabMain)).getTabAt(tab).select();
        // Waits so the selected tab's list has loaded before it is read.
        StorageFixture.idle();
    }

    private List<String> names(int page) {
        List<String> names = new ArrayList<>();
        // Rows hold full paths; only the last name part is compared.
        for (String row : StorageFixture.rows(activity, page)) names.add(new File(row).getName());
        return names;
    }

    @Test
    public void theToolbarMovesBetweenTopAndBottom() {
        android.view.View page = StorageFixture.filePage(activity);
        // The starting position comes from settings, so the test holds whichever position it
        // starts in.
        boolean top = AppSettings.isMenuAtTop();
        page.findViewById(R.id.layoutToolBar_Top).findViewById(R.id.btnMenuPos).performClick();
        assertEquals(!top, AppSettings.isMenuAtTop());
        // Exactly one of the two toolbars shows: the one that matches the new setting.
        assertEquals(top, page.findViewById(R.id.layoutToolBar_Bottom).getVisibility() == android.view.View.VISIBLE);
        assertEquals(!top, page.findViewById(R.id.layoutToolBar_Top).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void theBackKeyExitsAsTheSettingSays() {
        // Back-key setting 0 asks before exiting; setting 1 exits at once.
        AppSettings.setBackKey(0);
        pressBack();
        assertFalse(activity.isFinishing());
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dlg_app_exit), ((TextView) ask.findViewById(R.id.txtMsg)).getText().toString());
        ask.findViewById(R.id.btnOk).performClick();
        assertTrue(activity.isFinishing());

        // A second screen is started because the first one is already finishing.
        actMain second = start(null);
        AppSettings.setBackKey(1);
        activity = second;
        pressBack();
        assertTrue(second.isFinishing());
    }

    @Test
    public void aFileIsPinnedAsAShortcutThatOpensIt() {
        android.content.pm.ShortcutManager shortcuts = activity.getSystemService(android.content.pm.ShortcutManager.class);
        // Pinning is reported as supported so that the row menu can request a shortcut.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        StorageFixture.rowMenu(activity, "notes.txt", 22);
        List<android.content.pm.ShortcutInfo> pinned = shortcuts.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The shortcut's label is the file name without its extension.
        assertEquals("notes", pinned.get(0).getShortLabel().toString());
        assertTrue(pinned.get(0).getIntent().getStringExtra("file").startsWith(new File(root, "notes.txt").getPath()));
    }

    private void pressBack() {
        // Both key down and key up are sent, as a real key press does.
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        StorageFixture.idle();
    }

    @Test
    public void theFindTabFindsFilesByNameAndByContentAndTheSameButtonStops() throws Exception {
        // A file one folder down shows that the search also goes into subfolders.
        StorageFixture.write(new File(root, "Books"), "chapter.txt", "the hello inside");
        selectTab(4);
        android.view.View page = StorageFixture.page(activity, 4);

        AppSettings.setSearchMode(app.catalog.SearchMode.FILENAME);
        find(page, "chapter");
        // By file name, only chapter.txt matches "chapter".
        assertEquals(1, found("chapter.txt"));
        assertEquals(0, found("notes.txt"));

        AppSettings.setSearchMode(app.catalog.SearchMode.CONTENTS);
        // By content, both files that contain "hello" match.
        find(page, "hello");
        assertEquals(1, found("chapter.txt"));
        assertEquals(1, found("notes.txt"));

        android.widget.Button button = page.findViewById(R.id.btnFile_Find);
        // The first tap starts a new search; the second tap on the same button stops it, and the
        // label goes back to find.
        button.performClick();
        button.performClick();
        assertEquals(activity.getString(R.string.find), button.getText().toString());
        assertTrue(app.catalog.FileSearcher.isCancelled());
    }

    @Test
    public void aSearchIsStoppedOnceAThousandResultsAreListed() throws Exception {
        File many = new File(root, "many");
        many.mkdirs();
        // 1010 files, more than the 1000 results at which the list side stops the search.
        for (int i = 0; i < 1010; i++) StorageFixture.write(many, "match" + i + ".txt", "x");
        selectTab(4);
        AppSettings.setSearchMode(app.catalog.SearchMode.FILENAME);
        find(StorageFixture.page(activity, 4), "match");
        // The list side stops the search once it holds 1000 results; the worker may have found a
        // few more by then (here, with the main looper paused, all of them).
        assertTrue(found("") >= 1000);
        assertTrue(app.catalog.FileSearcher.isCancelled());
    }

    private void find(android.view.View page, String text) {
        ((EditText) page.findViewById(R.id.edFile_FindText)).setText(text);
        android.widget.Button find = page.findViewById(R.id.btnFile_Find);
        find.performClick();
        // While a search runs, the button reads stop.
        assertEquals(activity.getString(R.string.stop), find.getText().toString());
        // Waits up to ten idle rounds for the label to return to find, which marks the search as
        // ended.
        for (int i = 0; i < 10 && !find.getText().toString().equals(activity.getString(R.string.find)); i++) StorageFixture.idle();
    }

    /** How many found files are called name (any file for ""). */
    private int found(String name) {
        int count = 0;
        // An empty name counts every found regular file, so folders in the results are left out;
        // any other name must match the path after a slash.
        for (String item : StorageFixture.items(4)) if (name.isEmpty() ? new File(item).isFile() : item.endsWith("/" + name)) count++;
        return count;
    }

    @Test
    public void theLastFileReopensAtStartDirectlyOrAfterAsking() {
        AppSettings.addFileHistory(activity, new File(root, "notes.txt").getPath());
        // Open-start setting 2 reopens the last file at once; setting 1 asks first.
        AppSettings.setOpenStart(2);
        // Set false before each new screen, so that screen's start is allowed to reopen the last
        // file.
        AppSettings.restored = false;
        actMain resumed = start(null);
        StorageFixture.idle();
        assertEquals("com.alvario.easyview.actViewText", StorageFixture.nextScreen(resumed).getComponent().getClassName());

        AppSettings.setOpenStart(1);
        AppSettings.restored = false;
        resumed = start(null);
        StorageFixture.idle();
        assertNull(StorageFixture.nextScreen(resumed));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(resumed.getString(R.string.dlg_open_last), ((TextView) ask.findViewById(R.id.txtMsg)).getText().toString());
        ask.findViewById(R.id.btnOk).performClick();
        StorageFixture.idle();
        assertEquals("com.alvario.easyview.actViewText", StorageFixture.nextScreen(resumed).getComponent().getClassName());
    }

    @Test
    public void bookmarksAreDeletedOneOrAllOfAFileAndGetAMemo() {
        selectTab(3);
        // The viewers set bookmarks; here notes.txt has two and photo.png one.
        AppSettings.clearBookmarks(activity, true);
        String notes = new File(root, "notes.txt").getPath(), photo = new File(root, "photo.png").getPath();
        // notes.txt gets bookmarks at pages 3 and 9, and photo.png one at page 1; the tab shows
        // one row per file.
        AppSettings.updateBookmark(activity, FileEntry.parse(notes).setStartPage(3).toString(), true);
        AppSettings.updateBookmark(activity, FileEntry.parse(notes).setStartPage(9).toString(), true);
        AppSettings.updateBookmark(activity, FileEntry.parse(photo).setStartPage(1).toString(), true);
        AppSettings.postEvent(2001);
        StorageFixture.idle();
        assertEquals(java.util.Arrays.asList("notes.txt", "photo.png"), names(3));

        // On the bookmarks tab, item 26 edits a memo, item 10 deletes the file's bookmark and item
        // 28 deletes every bookmark of a file.
        StorageFixture.rowMenu(activity, 3, "photo.png", 26);
        AlertDialog memo = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) memo.findViewById(R.id.edMemo)).setText("cover art");
        memo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        // The memo is stored encoded in the bookmark's note and read back through decodeMemo.
        assertEquals("cover art", AppSettings.decodeMemo(bookmarkOf(photo).getNote()));

        StorageFixture.rowMenu(activity, 3, "photo.png", 10);
        assertEquals(null, bookmarkOf(photo));
        StorageFixture.rowMenu(activity, 3, "notes.txt", 28);
        // Both notes.txt bookmarks go with one call, so no bookmark is left.
        assertEquals(0, AppSettings.getRecentPaths().length);
        assertTrue(names(3).isEmpty());
    }

    private FileEntry bookmarkOf(String path) {
        for (String text : AppSettings.getRecentPaths()) {
            // Only the path part is compared, so a bookmark matches whatever page it holds.
            if (FileEntry.parse(text).getRootPart().equals(path)) return FileEntry.parse(text);
        }
        return null;
    }

    @Test
    public void anAppPickedAsADeviceIsLaunchedByATap() {
        // An installed app with a launcher screen.
        android.content.pm.PackageInfo reader = new android.content.pm.PackageInfo();
        reader.packageName = "org.example.reader";
        reader.applicationInfo = new android.content.pm.ApplicationInfo();
        reader.applicationInfo.packageName = reader.packageName;
        reader.applicationInfo.nonLocalizedLabel = "Reader";
        // Installs a package that has a launcher activity, so the app picker has an app to offer.
        shadowOf(activity.getPackageManager()).installPackage(reader);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(reader.packageName);
        android.content.pm.ResolveInfo entry = new android.content.pm.ResolveInfo();
        entry.activityInfo = new android.content.pm.ActivityInfo();
        entry.activityInfo.packageName = reader.packageName;
        entry.activityInfo.name = "org.example.reader.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, entry);

        // Menu item 48 of the add-device menu opens the app picker.
        activity.findViewById(R.id.btnMainDevice_Add).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(48));
        StorageFixture.idle();
        // The picker shows its apps in the lvZipFolder list; tapping the first row adds that app
        // as the last device, with its package as host.
        androidx.recyclerview.widget.RecyclerView apps = ShadowDialog.getLatestDialog().findViewById(R.id.lvZipFolder);
        apps.getChildAt(0).performClick();
        StorageFixture.idle();
        assertEquals(reader.packageName, AppSettings.getDevices().get(AppSettings.getDevices().size() - 1).getHost());

        androidx.recyclerview.widget.RecyclerView devices = activity.findViewById(R.id.lvDevice);
        // The new device is the last row of the device list; tapping it should launch the app.
        devices.getChildAt(devices.getChildCount() - 1).performClick();
        StorageFixture.idle();
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips screens started for other reasons until one targets the package, either by package
        // or by component.
        while (started != null && !reader.packageName.equals(started.getPackage()) && (started.getComponent() == null || !reader.packageName.equals(started.getComponent().getPackageName()))) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertTrue(started != null);
    }

    @Test
    public void selectedFilesAreCopiedAndMovedToTheFolderPickedInTheDialog() {
        // A sort first: it asks running transfers to stop, which must not refuse the next ones.
        sortBy(R.id.rgFileSort_name, false, true, "");
        android.view.View page = StorageFixture.filePage(activity);
        page.findViewById(R.id.btnToolBar_FileDel).performClick();
        StorageFixture.idle();
        StorageFixture.tickRow(activity, "notes.txt");
        // Copy leaves the source in place, while the move below removes it.
        page.findViewById(R.id.btnToolBar_Copy).performClick();
        StorageFixture.pickFolderInDialog(new File(root, "Books"));
        for (int i = 0; i < 10 && !new File(root, "Books/notes.txt").exists(); i++) StorageFixture.idle();
        assertEquals("hello", read("Books/notes.txt"));
        assertTrue(new File(root, "notes.txt").exists());

        page.findViewById(R.id.btnToolBar_FileDel).performClick();
        StorageFixture.idle();
        StorageFixture.tickRow(activity, "photo.png");
        page.findViewById(R.id.btnToolBar_Move).performClick();
        StorageFixture.pickFolderInDialog(new File(root, "Books"));
        // Waits up to ten idle rounds for the move to take the file out of the root.
        for (int i = 0; i < 10 && new File(root, "photo.png").exists(); i++) StorageFixture.idle();
        assertEquals("not really a png", read("Books/photo.png"));
        assertFalse(new File(root, "photo.png").exists());
    }

    private void rename(String from, String to) {
        // Row-menu item 12 opens the rename dialog.
        StorageFixture.rowMenu(activity, from, 12);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edFileRenameNew)).setText(to);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
    }

    private String read(String name) {
        try {
            // Files are read as UTF-8 text; a read failure fails the test with the file's name.
            return new String(java.nio.file.Files.readAllBytes(new File(root, name).toPath()), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(name, e);
        }
    }
}



