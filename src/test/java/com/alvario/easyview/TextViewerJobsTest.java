/*
 * Drives the text reader end to end under Robolectric. Each test writes files into an emptied
 * shared storage, then opens one by tapping its row on the main screen and building the viewer
 * from the Intent that tap starts. It then acts through buttons, keys, dialogs, broadcasts and
 * settings, and checks the reader's text buffer, page, drawn bitmap or stored settings. Every
 * screen built is recorded so the After step pauses and stops it. Tests that reopen a file stop
 * and clear that record first, so each screen is stopped once. Waiting is bounded polling of
 * StorageFixture.idle, since loading, searching and rereading finish on worker threads.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.alvario.easyview.ezview.TEzViewText;
import com.alvario.easyview.settings.AppSettings;

import java.io.File;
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

/** The text reader's jobs, on files the test writes, opened as the main screen opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class TextViewerJobsTest {
    private File root;
    /**
     * Filled by StorageFixture.openFromMainScreen and mainScreenAtTab in the order the screens
     * start. Cleared by tests after they call leaveScreens themselves, so the After step does not
     * stop the same screen again.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startOnStorage() throws Exception {
        // emptyRoot mounts the storage, empties it and resets the remembered folder. The settings
        // are then read for the application before any screen starts, and tests change them only
        // through AppSettings setters afterwards.
        root = StorageFixture.emptyRoot();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveScreens() {
        // Pause comes before stop, as the activity lifecycle orders them; no screen is destroyed.
        // Tests that reopen a file rely on this step to take the first reader down before the
        // second one starts.
        for (ActivityController<?> screen : screens) screen.pause().stop();
    }

    /** Taps the file in the main screen's list and starts the viewer with the Intent that the tap sends. */
    private actViewText openFromMainScreen(String name) {
        return StorageFixture.openFromMainScreen(actViewText.class, name, screens);
    }

    /** The text the reader holds, once its worker has read the file (up to about 10 s). */
    private static String shownText(actViewText viewer) {
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        // The loop ends as soon as the buffer holds any character, or after ten idles of about a
        // second each. An empty file would therefore wait the full time and return an empty
        // string.
        for (int i = 0; i < 10 && view.textBuffer.getLength() == 0; i++) StorageFixture.idle();
        return view.textBuffer.toString();
    }

    @Test
    public void aTappedTextFileOpensInTheReader() throws Exception {
        StorageFixture.write(root, "story.txt", "Once upon a time\nthere was a reader.");
        actViewText viewer = openFromMainScreen("story.txt");
        // The shown text is the failure message, so a failing run prints what the reader actually
        // held.
        assertTrue(shownText(viewer), shownText(viewer).contains("Once upon a time"));
        assertEquals("the reader starts no other screen", null, StorageFixture.nextScreen(viewer));
    }

    @Test
    public void koreanAndJapaneseEncodingsAreDetected() throws Exception {
        // The files hold legacy multibyte encodings with no marker, so the reader must detect the
        // charset from the bytes alone for the original phrases to come back.
        java.nio.file.Files.write(new File(root, "korean.txt").toPath(), "한국어 문장입니다. 읽기 시험.".getBytes("EUC-KR"));
        java.nio.file.Files.write(new File(root, "japanese.txt").toPath(), "日本語の文章です。読みのテスト。".getBytes("Shift_JIS"));
        String korean = shownText(openFromMainScreen("korean.txt"));
        assertTrue(korean, korean.contains("한국어 문장입니다"));
        String japanese = shownText(openFromMainScreen("japanese.txt"));
        assertTrue(japanese, japanese.contains("日本語の文章です"));
    }

    @Test
    public void anEncodingChosenFromTheListRereadsTheFileAndASecondChoiceToo() throws Exception {
        java.nio.file.Files.write(new File(root, "japanese.txt").toPath(), "日本語の文章です。読みのテスト。".getBytes("Shift_JIS"));
        actViewText viewer = openFromMainScreen("japanese.txt");
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        assertTrue(shownText(viewer).contains("日本語"));

        // Reading the Shift_JIS bytes as ttKS must replace the text: the Japanese phrase is gone
        // yet something is shown. The button's label is then kept to compare after the second
        // choice.
        chooseEncoding(viewer, app.charset.TextEncoding.ttKS);
        String reread = shownText(viewer);
        assertTrue(reread, !reread.contains("日本語") && reread.length() > 0);
        String korean = ((TextView) viewer.findViewById(R.id.btnTextEncode)).getText().toString();

        // The second choice must both set the view's encoding and reread the file correctly. The
        // label must also differ from the ttKS one, which shows the button follows each choice.
        chooseEncoding(viewer, app.charset.TextEncoding.ttSJIS);
        assertEquals(app.charset.TextEncoding.ttSJIS, view.getEncodeType());
        assertTrue(shownText(viewer), shownText(viewer).contains("日本語の文章です"));
        assertTrue(korean, !korean.equals(((TextView) viewer.findViewById(R.id.btnTextEncode)).getText().toString()));
    }

    /** Taps the encoding button and picks the encoding from its list. */
    private static void chooseEncoding(actViewText viewer, app.charset.TextEncoding encoding) {
        viewer.findViewById(R.id.btnTextEncode).performClick();
        android.app.AlertDialog list = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // No row view is passed and the position is encoding.getCode(). The pick therefore depends
        // on the list's rows sitting in the same order as those codes.
        list.getListView().performItemClick(null, encoding.getCode(), 0);
        StorageFixture.idle();
    }

    @Test
    public void anHtmlFileShowsItsTextWithoutTags() throws Exception {
        // Named entities must come out as the Greek letters and the bold tag must vanish, so
        // "Hello bold world α π" reads as one unbroken run.
        StorageFixture.write(root, "page.html", "<html><head><title>T</title></head><body><h1>Chapter</h1><p>Hello <b>bold</b> world &alpha; &pi;</p></body></html>");
        String text = shownText(openFromMainScreen("page.html"));
        assertTrue(text, text.contains("Hello bold world \u03b1 \u03c0") && !text.contains("<b>"));
    }

    /** A two-chapter EPUB: container, package with its spine, NCX table of contents, two pages. */
    private void writeEpub(String name) throws Exception {
        // The archive is written entry by entry in array order, so mimetype comes first. Each body
        // is UTF-8, and each entry is closed before the next one is opened.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(new File(root, name)))) {
            String[][] entries = {
                {"mimetype", "application/epub+zip"},
                {"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
                {"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two Tales</dc:title></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
                {"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
                    + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>First tale</text></navLabel><content src=\"ch1.xhtml\"/></navPoint>"
                    + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Second tale</text></navLabel><content src=\"ch2.xhtml\"/></navPoint></navMap></ncx>"},
                {"OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Alpha opens the book.</p></body></html>"},
                {"OEBPS/ch2.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><p>Beta closes the book.</p></body></html>"},
            };
            for (String[] entry : entries) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(java.nio.charset.StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
    }

    @Test
    public void anEpubOpensAtItsFirstChapterAndItsContentsListJumpsToAnother() throws Exception {
        writeEpub("tales.epub");
        actViewText viewer = openFromMainScreen("tales.epub");
        String first = shownText(viewer);
        assertTrue(first, first.contains("Alpha opens the book."));

        viewer.findViewById(R.id.btnFileList).performClick();
        StorageFixture.idle();
        android.app.Dialog contents = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView rows = contents.findViewById(R.id.lvZipFolder);
        // The dialog's list gets no layout pass in the test, so it is measured and laid out by
        // hand; otherwise findViewHolderForAdapterPosition finds no holder. The raw ints act as
        // measure specs whose mode bits are zero, which is UNSPECIFIED with sizes 800 and 2000.
        rows.measure(800, 2000);
        rows.layout(0, 0, 800, 2000);
        // One row for each navPoint in toc.ncx, so position 1 is the second tale.
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        StorageFixture.idle();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        // The chapter jump rereads on a worker, so the buffer is polled for up to ten idles until
        // the second chapter's text appears.
        for (int i = 0; i < 10 && !view.textBuffer.toString().contains("Beta"); i++) StorageFixture.idle();
        assertTrue(view.textBuffer.toString(), view.textBuffer.toString().contains("Beta closes the book."));
    }

    /** A text of numbered lines, long enough for many pages. */
    private String longText(int lines) {
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= lines; i++) text.append("Line number ").append(i).append(" of the long story.\n");
        return text.toString();
    }

    /** Opens a text of 400 lines from the main screen and waits until the reader holds it. */
    private actViewText openLongText() throws Exception {
        StorageFixture.write(root, "long.txt", longText(400));
        actViewText viewer = openFromMainScreen("long.txt");
        // Called only to wait until the reader holds the text; the returned string is not needed.
        shownText(viewer);
        return viewer;
    }

    private static void press(actViewText viewer, int keyCode) {
        // A full press, down then up, followed by an idle so the posted page turn has run before
        // the caller checks the page.
        viewer.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, keyCode));
        viewer.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, keyCode));
        StorageFixture.idle();
    }

    @Test
    public void pageKeysAndVolumeKeysTurnThePages() throws Exception {
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        assertTrue("pages: " + view.getPageMax(), view.getPageMax() > 3);
        assertEquals(0, view.getPage());
        // Pages are numbered from zero, so one PAGE_DOWN moves from 0 to 1 and PAGE_UP brings it
        // back to 0.
        press(viewer, android.view.KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(1, view.getPage());
        press(viewer, android.view.KeyEvent.KEYCODE_PAGE_UP);
        assertEquals(0, view.getPage());

        // The volume keys do what the options screen set for them.
        AppSettings.setTextVolKeyDown(com.alvario.easyview.settings.AutoAction.PAGE_NEXT);
        // No reopen follows these setters, so the open reader must read the volume-key actions at
        // the time of the press.
        AppSettings.setTextVolKeyUp(com.alvario.easyview.settings.AutoAction.PAGE_PREV);
        press(viewer, android.view.KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(1, view.getPage());
        press(viewer, android.view.KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(0, view.getPage());

        // By default a tap low on the page turns it on, one high turns it back.
        StorageFixture.tap(view, view.getWidth() / 2f, view.getHeight() - 10f);
        assertEquals(1, view.getPage());
        // The taps land 10 px from the bottom and from the top of the page, centred across its
        // width.
        StorageFixture.tap(view, view.getWidth() / 2f, 10f);
        assertEquals(0, view.getPage());
    }

    @Test
    public void theGoToDialogMovesToThePageAndKeepsAPageOutOfRangeInside() throws Exception {
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        // The dialog takes numbers counted from one, so typing 3 lands on page index 2.
        StorageFixture.goToPage(viewer, "3");
        assertEquals(2, view.getPage());
        // A number past the end is held at the last index, getPageMax() - 1, rather than rejected.
        StorageFixture.goToPage(viewer, "9999");
        assertEquals(view.getPageMax() - 1, view.getPage());
    }

    @Test
    public void theNextAndPreviousFileOfTheFolderOpenInTheReader() throws Exception {
        StorageFixture.write(root, "a.txt", "First file text.");
        // A picture between them is not a file that the reader reads.
        StorageFixture.write(root, "ab.png", "not a text");
        StorageFixture.write(root, "b.txt", "Second file text.");
        // The resume prompt is set to OPEN_NOW and the volume keys to the next and previous file.
        // This is all done before opening, so each press is expected to load the neighbouring text
        // straight into this reader.
        AppSettings.setResumePrompt(com.alvario.easyview.settings.ResumePrompt.OPEN_NOW);
        AppSettings.setTextVolKeyDown(com.alvario.easyview.settings.AutoAction.FILE_NEXT);
        AppSettings.setTextVolKeyUp(com.alvario.easyview.settings.AutoAction.FILE_PREV);
        actViewText viewer = openFromMainScreen("a.txt");
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        assertTrue(shownText(viewer).contains("First file"));
        press(viewer, android.view.KeyEvent.KEYCODE_VOLUME_DOWN);
        // The new file is read on a worker, so the buffer is polled until the second file's text
        // replaces the first.
        for (int i = 0; i < 10 && !view.textBuffer.toString().contains("Second"); i++) StorageFixture.idle();
        assertTrue(view.textBuffer.toString(), view.textBuffer.toString().contains("Second file"));
        press(viewer, android.view.KeyEvent.KEYCODE_VOLUME_UP);
        for (int i = 0; i < 10 && !view.textBuffer.toString().contains("First"); i++) StorageFixture.idle();
        assertTrue(view.textBuffer.toString(), view.textBuffer.toString().contains("First file"));
    }

    @Test
    public void theReadingPositionIsKeptWhenTheFileIsOpenedAgain() throws Exception {
        actViewText viewer = openLongText();
        // Typing 4 puts the reader on index 3. This is the position the reopened reader must come
        // back to.
        StorageFixture.goToPage(viewer, "4");
        // Stopping the reader here is the only leave the test makes before reopening, so the
        // position has to be stored by this point.
        leaveScreens();
        screens.clear();
        actViewText again = openFromMainScreen("long.txt");
        shownText(again);
        TEzViewText view = again.findViewById(R.id.EzViewText);
        // The restore may land after the text is already shown, so up to five more idles pass
        // while the page is still 0.
        for (int i = 0; i < 5 && view.getPage() == 0; i++) StorageFixture.idle();
        assertEquals(3, view.getPage());
    }

    @Test
    public void theHistoryRowShowsTheFilesSizeAndHowFarItWasRead() throws Exception {
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        StorageFixture.goToPage(viewer, String.valueOf(view.getPageMax() / 4));
        // The percent is the text offset just after the current top line's start, times 100, over
        // the buffer length, computed in long so the product cannot overflow. For example, an
        // offset of 3499 in a 14000-character text gives 3500 * 100 / 14000 = 25.
        int percent = (int) ((view.getLineStart(-1) + 1) * 100L / view.textBuffer.getLength());
        // Tab 1 is the history list, whose first row should be long.txt, just left.
        actMain main = mainScreenAtTab(1);
        android.view.View row = StorageFixture.fileList(main, 1).getChildAt(0);
        assertEquals(app.catalog.AppUtils.formatFileSize(new File(root, "long.txt").length()), ((TextView) row.findViewById(R.id.txtFileSize)).getText().toString());
        String read = ((TextView) row.findViewById(R.id.txtFilePer)).getText().toString();
        // The row may show this truncated value or one more, so a row that rounds up still passes.
        assertTrue(read + " near " + percent, read.startsWith(percent + "%") || read.startsWith((percent + 1) + "%"));
    }

    @Test
    public void aBookmarkIsAddedListedJumpedToAndDeleted() throws Exception {
        // Bookmarks are cleared first, so getRecentPaths counts only the ones this test adds.
        AppSettings.clearBookmarks(RuntimeEnvironment.getApplication(), true);
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        StorageFixture.goToPage(viewer, "3");
        viewer.findViewById(R.id.btnBookmark_Add).performClick();
        // After the add, getRecentPaths returns exactly one entry, and its parsed form carries the
        // bookmark's place and label.
        assertEquals(1, AppSettings.getRecentPaths().length);
        app.catalog.FileEntry mark = app.catalog.FileEntry.parse(AppSettings.getRecentPaths()[0]);
        // The stored start is the text offset of the current row's first line. The label holds
        // that line's text encoded, so decoding it must give the "Line number" prefix.
        assertEquals(view.getLineStart(view.getRow()), mark.getStartPage());
        assertTrue(AppSettings.decodeMemo(mark.getLabel()), AppSettings.decodeMemo(mark.getLabel()).startsWith("Line number"));

        // Going back to the first page makes the later jump observable: only the bookmark can
        // bring the reader to index 2.
        StorageFixture.goToPage(viewer, "1");
        viewer.findViewById(R.id.btnBookmark).performClick();
        StorageFixture.idle();
        android.app.Dialog list = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ExpandableListView rows = list.findViewById(R.id.lvFile);
        // Row 0 is tapped through performItemClick with the list's own id for that position, as a
        // user tap would be.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        for (int i = 0; i < 10 && view.getPage() != 2; i++) StorageFixture.idle();
        assertEquals(2, view.getPage());
        // The bookmark moves this reader instead of starting a new viewer screen.
        assertEquals("the bookmark opens in this reader", null, StorageFixture.nextScreen(viewer));

        // The list's row menu: a memo, then delete.
        bookmarkMenu(viewer, 26);
        // The memo dialog is the newest dialog once the menu item is picked.
        android.app.AlertDialog memo = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) memo.findViewById(R.id.edMemo)).setText("read again");
        memo.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        // The typed memo is stored encoded in the entry's note and must decode back to the same
        // words.
        assertEquals("read again", AppSettings.decodeMemo(app.catalog.FileEntry.parse(AppSettings.getRecentPaths()[0]).getNote()));

        // This item opens a confirmation; its positive button must remove the only bookmark.
        bookmarkMenu(viewer, 10);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals(0, AppSettings.getRecentPaths().length);
    }

    @Test
    public void bookmarkRowsShowTheirFileAndHowFarIntoTheTextEachLies() throws Exception {
        AppSettings.clearBookmarks(RuntimeEnvironment.getApplication(), true);
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        List<String> percents = new ArrayList<>();
        // Pages 8 then 3 are bookmarked. Each time, the corner button opens the view menu that
        // holds the add button, and the menu is closed again before the next page.
        for (String page : new String[] {"8", "3"}) {
            StorageFixture.goToPage(viewer, page);
            viewer.findViewById(R.id.fabTextViewOption_TopL).performClick();
            StorageFixture.idle();
            viewer.findViewById(R.id.btnBookmark_Add).performClick();
            // The newest bookmark is listed first.
            percents.add(0, (view.getLineStart(-1) + 1) * 100L / view.textBuffer.getLength() + "%");
            viewer.findViewById(R.id.btnViewMenuClose).performClick();
            StorageFixture.idle();
        }
        // The two places must give different percents; otherwise the order check below could pass
        // with the rows swapped.
        assertTrue(percents.toString(), !percents.get(0).equals(percents.get(1)));

        viewer.findViewById(R.id.fabTextViewOption_TopL).performClick();
        StorageFixture.idle();
        viewer.findViewById(R.id.btnBookmark).performClick();
        StorageFixture.idle();
        android.widget.ExpandableListView list = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lvFile);
        // The dialog's rows must show the same percents in newest-first order.
        assertEquals(percents, shownPercents(list));

        // The main screen's Bookmarks tab: the file's row, then its two bookmarks.
        actMain main = mainScreenAtTab(3);
        android.widget.ExpandableListView tab = StorageFixture.fileList(main, 3);
        android.widget.TextView name = tab.getChildAt(0).findViewById(R.id.txtFileName);
        assertTrue("the file's row", name.isShown());
        assertEquals("Long.txt", name.getText().toString());
        assertEquals(percents, shownPercents(tab));
    }

    /** Leaves the reader for a new main screen, on the tab that the viewers' return (2001) reloads. */
    private actMain mainScreenAtTab(int tab) {
        leaveScreens();
        screens.clear();
        ActivityController<actMain> main = Robolectric.buildActivity(actMain.class).setup();
        screens.add(main);
        Launcher.allowPermissions(main.get());
        ((com.google.android.material.tabs.TabLayout) main.get().findViewById(R.id.tabMain)).getTabAt(tab).select();
        // The tab is selected before 2001 is posted, so the reload that event triggers fills the
        // chosen tab's page.
        AppSettings.postEvent(2001);
        StorageFixture.idle();
        return main.get();
    }

    /** The percentages that the bookmark rows under the list's first file show. */
    private static List<String> shownPercents(android.widget.ExpandableListView list) {
        // The list is laid out by hand so its children exist. Child 0 is the file's row, so the
        // loop starts at 1, and only the first space-separated word, the percent, is kept.
        list.measure(800, 2000);
        list.layout(0, 0, 800, 2000);
        List<String> shown = new ArrayList<>();
        for (int i = 1; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.txtFilePer)).getText().toString().split(" ")[0]);
        }
        return shown;
    }

    /** Opens the bookmark list, long-presses its first row and picks item from the row menu. */
    private static void bookmarkMenu(actViewText viewer, int item) {
        viewer.findViewById(R.id.btnBookmark).performClick();
        StorageFixture.idle();
        android.widget.ExpandableListView rows = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lvFile);
        // The long press goes straight to the list's listener for row 0, and the popup it opens is
        // the latest one.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        org.robolectric.Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        StorageFixture.idle();
    }

    private static String find(actViewText viewer, String word, int button) {
        ((android.widget.EditText) viewer.findViewById(R.id.edFindText)).setText(word);
        // The count label is read after each search; its text becomes the method's result.
        android.widget.TextView count = viewer.findViewById(R.id.txtFindCount);
        StorageFixture.idle();
        // The label is cleared after an idle so any search started by typing has settled. The loop
        // below then waits for a fresh count instead of a stale one, and returns an empty string
        // if none comes within ten idles.
        count.setText("");
        viewer.findViewById(button).performClick();
        for (int i = 0; i < 10 && count.getText().toString().isEmpty(); i++) StorageFixture.idle();
        return count.getText().toString();
    }

    @Test
    public void findListsAWordsPlacesForwardAndBackwardToTheStart() throws Exception {
        // The word appears three times: on the first line, in the middle between two 200-line
        // blocks, and on the last line.
        StorageFixture.write(root, "hay.txt", "needle first\n" + longText(200) + "a needle in the middle\n" + longText(200) + "the last needle\n");
        actViewText viewer = openFromMainScreen("hay.txt");
        shownText(viewer);
        viewer.findViewById(R.id.btnFind_Text).performClick();
        // From page 0 forward, all three places are counted.
        assertEquals("3", find(viewer, "needle", R.id.btnTextFindNext));

        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        // The reset clears the forward search's count before the backward search starts.
        viewer.findViewById(R.id.btnTextFindReset).performClick();
        // From the last page back: the middle one and the one at the very start of the text.
        view.setPage(view.getPageMax() - 1);
        assertEquals("2", find(viewer, "needle", R.id.btnTextFindPrev));
    }

    @Test
    public void autoScrollTurnsThePagesUntilItIsStopped() throws Exception {
        // The auto-scroll time is set before the reader opens, so the reader uses it from the
        // start.
        AppSettings.setAutoScrollTime(5000);
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        viewer.findViewById(R.id.btnTextView_Side_AutoScroll).performClick();
        assertTrue(view.hasAutoScroll());
        // Up to ten idles are allowed for the first automatic page turn.
        for (int i = 0; i < 10 && view.getPage() == 0; i++) StorageFixture.idle();
        assertTrue(view.getPage() > 0);

        viewer.findViewById(R.id.btnTextView_Side_AutoScroll).performClick();
        StorageFixture.idle();
        assertTrue(!view.hasAutoScroll());
        // After stopping, one more idle must leave the page where it stopped, so no turn is still
        // queued.
        int stoppedAt = view.getPage();
        StorageFixture.idle();
        assertEquals(stoppedAt, view.getPage());

        // By pixel, each step moves the text on the UI thread, which draws it.
        viewer.findViewById(R.id.btnTextView_Side_AutoScroll_Option).performClick();
        android.app.Dialog options = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        options.findViewById(R.id.btnTextView_Side_AutoScrollType).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        // Backing out of the options dialog leaves the by-pixel choice in place for the next
        // start.
        options.onBackPressed();
        viewer.findViewById(R.id.btnTextView_Side_AutoScroll).performClick();
        // Thread.sleep lets real time pass without running the main looper. An unchanged position
        // therefore shows each step is posted to the UI thread, and the idle that follows must
        // then move it.
        int at = view.getPosition();
        Thread.sleep(300);
        assertEquals("no step off the UI thread", at, view.getPosition());
        StorageFixture.idle();
        assertTrue(view.getPosition() != at);
        viewer.findViewById(R.id.btnTextView_Side_AutoScroll).performClick();
        assertTrue(!view.hasAutoScroll());
    }

    @Test
    public void readingAloudSpeaksThePageAndItsNotificationButtonsReachTheReader() throws Exception {
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        // The system's speech engine reports that it is ready.
        android.speech.tts.TextToSpeech engine = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        org.robolectric.shadows.ShadowTextToSpeech speech = org.robolectric.Shadows.shadowOf(engine);
        // Until onInit reports success, the reader has no ready engine to speak with.
        speech.getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);

        viewer.findViewById(R.id.btnTextView_Side_TTS).performClick();
        for (int i = 0; i < 10 && speech.getLastSpokenText() == null; i++) StorageFixture.idle();
        // The first text handed to the engine, trimmed, is the page's first line.
        assertEquals("Line number 1 of the long story.", speech.getSpokenTextList().get(0).trim());
        android.app.NotificationManager notifications = (android.app.NotificationManager) viewer.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        // Speaking posts exactly one notification.
        assertEquals(1, org.robolectric.Shadows.shadowOf(notifications).size());

        // The notification's buttons go through notiReceiver to the reader.
        int row = view.getRow();
        // The broadcasts are delivered by calling the receiver directly with the viewer as
        // context. TTS_PAGE_NEXT must move the reader to a later row.
        new com.alvario.easyview.noti.notiReceiver().onReceive(viewer, new Intent("TTS_PAGE_NEXT"));
        StorageFixture.idle();
        assertTrue(view.getRow() > row);
        new com.alvario.easyview.noti.notiReceiver().onReceive(viewer, new Intent("TTS_START"));
        // TTS_START sent while speaking must leave the engine stopped.
        StorageFixture.idle();
        assertTrue(speech.isStopped());
    }

    /**
     * Native graphics mode draws real pixels, so bitmaps made with different fonts can differ.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void eachFontFaceAndBoldDrawThePageDifferently() throws Exception {
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        openOptionPanel(viewer);
        List<android.graphics.Bitmap> pages = new ArrayList<>();
        for (int face : new int[] {R.id.rgFont_SanSerif, R.id.rgFont_NaMyungjo, R.id.rgFont_NaSquare}) {
            assertTrue(viewer.findViewById(face).isShown());
            viewer.findViewById(face).performClick();
            StorageFixture.idle();
            pages.add(drawn(view));
            // A page equal to the blank bitmap would mean no text was drawn after the face
            // changed.
            assertTrue("the page has text", !pages.get(pages.size() - 1).sameAs(blank(view)));
        }
        assertTrue("serif face", !pages.get(0).sameAs(pages.get(1)));
        assertTrue("sans face", !pages.get(1).sameAs(pages.get(2)) && !pages.get(0).sameAs(pages.get(2)));

        // Bold draws the page again at once, with its text.
        viewer.findViewById(R.id.chkFontBold).performClick();
        // Drawn with no idle after the click, so the bold page must already be drawn with its
        // text.
        android.graphics.Bitmap bold = drawn(view);
        assertTrue("bold", !bold.sameAs(pages.get(2)));
        assertTrue("the bold page has text", !bold.sameAs(blank(view)));
    }

    @Test
    public void theCornerButtonAloneLiesOverThePageAndTheMenuAndOptionPanelFitAndTellTheirButtonsApart() throws Exception {
        actViewText viewer = openLongText();
        android.view.View corner = viewer.findViewById(R.id.fabTextViewOption_TopL);
        for (int other : new int[] {R.id.fabTextViewOption_TopR, R.id.fabTextViewOption_BottomL, R.id.fabTextViewOption_BottomR}) {
            assertTrue("one corner button", !viewer.findViewById(other).isShown());
        }
        // shownOver leaves out the page and the corner button, so any other shown view over the
        // page fails with its name in the list.
        assertEquals("only the corner button lies over the page", new ArrayList<>(), StorageFixture.shownOver(viewer.findViewById(R.id.EzViewText), corner));
        openOptionPanel(viewer);
        // The option panel must fit below the title bar, be opaque, and show each control whole
        // with unbroken words.
        StorageFixture.assertPanelFits(viewer, viewer.findViewById(R.id.layerTextViewOption));
        StorageFixture.assertButtonsTellApart(viewer.findViewById(R.id.layerTextViewOption));
        viewer.findViewById(R.id.btnViewOptionClose).performClick();
        StorageFixture.idle();
        // The view menu: its buttons, and its labels on its own background whatever the page's colour.
        android.view.View menu = viewer.findViewById(R.id.layerViewMenu);
        assertTrue(menu.isShown());
        StorageFixture.assertButtonsTellApart(menu);
        StorageFixture.assertReadable(viewer.findViewById(R.id.txtPageMax), menu);
        StorageFixture.assertReadable(viewer.findViewById(R.id.btnOptionApp), menu);
    }

    /** Taps the corner button that shows, then the view menu's more button: the option panel opens. */
    private static void openOptionPanel(actViewText viewer) {
        // Only the top-left corner button is shown, so the panel is reached through it.
        assertTrue(viewer.findViewById(R.id.fabTextViewOption_TopL).isShown());
        viewer.findViewById(R.id.fabTextViewOption_TopL).performClick();
        StorageFixture.idle();
        assertTrue("the view menu's more button", viewer.findViewById(R.id.btnOptionMore).isShown());
        viewer.findViewById(R.id.btnOptionMore).performClick();
        StorageFixture.idle();
    }

    private static android.graphics.Bitmap drawn(TEzViewText view) {
        // An ARGB_8888 bitmap the size of the view, drawn through the view's normal draw path.
        android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(page));
        return page;
    }

    private static int count(android.graphics.Bitmap page, int color) {
        int found = 0;
        // Only exact colour matches count, so antialiased edges are ignored; the callers ask for
        // more than 100 such pixels.
        for (int y = 0; y < page.getHeight(); y++) for (int x = 0; x < page.getWidth(); x++) if (page.getPixel(x, y) == color) found++;
        return found;
    }

    /** The page's background alone. */
    private static android.graphics.Bitmap blank(TEzViewText view) {
        android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // The background is sampled two pixels in from the bottom-right corner and fills the whole
        // bitmap.
        page.eraseColor(drawn(view).getPixel(view.getWidth() - 2, view.getHeight() - 2));
        return page;
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void textOptionsChangeThePageAndAreKeptForTheNextFile() throws Exception {
        actViewText viewer = openLongText();
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        // The size and page count are saved before any change, so each option can be checked by
        // comparison.
        float size = view.getFontSize();
        int pages = view.getPageMax();
        openOptionPanel(viewer);
        // A larger font fits fewer lines per page, so the page count must rise. The size must also
        // reach AppSettings so later readers read it.
        viewer.findViewById(R.id.btnOptFontSizeIncMore).performClick();
        StorageFixture.idle();
        assertTrue(view.getFontSize() > size);
        assertEquals(view.getFontSize(), AppSettings.getFontSize(), 0.01f);
        assertTrue(view.getPageMax() > pages);

        int lineSpace = view.getLineSpace();
        pages = view.getPageMax();
        // Wider line spacing also fits fewer lines per page, so the count rises again.
        viewer.findViewById(R.id.btnOptLineInc).performClick();
        StorageFixture.idle();
        assertTrue(view.getLineSpace() > lineSpace);
        assertTrue(view.getPageMax() > pages);

        // White on black: the page is drawn black, its text white at once.
        viewer.findViewById(R.id.btnOptColor_Black).performClick();
        StorageFixture.idle();
        // The black preset stores its background as the string "#FF000000".
        assertEquals("#FF000000", AppSettings.getBackColor());
        android.graphics.Bitmap page = drawn(view);
        assertEquals(android.graphics.Color.BLACK, page.getPixel(view.getWidth() - 2, view.getHeight() - 2));
        assertTrue("the text is drawn white", count(page, android.graphics.Color.WHITE) > 100);
        // A light preset draws its own text colour (black) as well.
        viewer.findViewById(R.id.btnOptColor_PastelPaper).performClick();
        StorageFixture.idle();
        assertTrue("the text is drawn black", count(drawn(view), android.graphics.Color.BLACK) > 100);
        // Black is chosen again so the reopened reader can be checked for that colour.
        viewer.findViewById(R.id.btnOptColor_Black).performClick();
        StorageFixture.idle();

        // The file name in the title, as the title bar options say.
        AppSettings.setTitleBarFileName(true);
        // The first reader is stopped and a new one opened on the same file. Colours, font size,
        // line spacing and the title setting must all come from the stored settings.
        leaveScreens();
        screens.clear();
        actViewText again = openFromMainScreen("long.txt");
        shownText(again);
        TEzViewText next = again.findViewById(R.id.EzViewText);
        assertEquals("the colours are kept", android.graphics.Color.BLACK, drawn(next).getPixel(next.getWidth() - 2, next.getHeight() - 2));
        assertEquals(view.getFontSize(), next.getFontSize(), 0.01f);
        assertEquals(view.getLineSpace(), next.getLineSpace());
        assertTrue(String.valueOf(again.getTitle()), String.valueOf(again.getTitle()).contains("long.txt"));
    }
}
