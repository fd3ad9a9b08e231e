/*
 * Robolectric tests that drive the picture viewer activity from end to end. Each test writes
 * pictures, archives, a TIFF, a GIF or a PDF into an empty storage root, opens one through the
 * main screen, then presses keys, taps, clicks buttons or picks dialog rows. It then checks the
 * colour of the page that is drawn. Pictures are single-colour PNGs, some with a black left half,
 * so one centre pixel tells which page or half is shown. Pages are decoded off the main thread, so
 * helpers poll StorageFixture.idle a bounded number of times until the shown drawable changes.
 * Every controller opened is kept in screens so that teardown can pause and stop it.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import app.catalog.FileEntry;
import app.catalog.FileType;

import com.alvario.easyview.ezview.GestureType;
import com.alvario.easyview.ezview.MenuAction;
import com.alvario.easyview.ezview.PageFitMode;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.settings.AppSettings;

import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/** The image and archive viewer's jobs, on pictures the test draws, opened as the main screen opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerJobsTest {
    /**
     * A fresh empty storage folder for each test; every file a test writes goes here, and the main
     * screen opens files from it by name.
     */
    private File root;
    /**
     * Each activity controller opened, in the order opened; startedAgain reads the first one as
     * the main screen, and leaveScreens pauses and stops them all.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Settings are loaded before the test changes any of them, because tests set options such as
     * the auto-scroll time or touch actions before the viewer opens and read them back afterwards.
     */
    @Before
    public void startOnStorage() throws Exception {
        root = StorageFixture.emptyRoot();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveScreens() {
        // Pause comes before stop, following the activity lifecycle order; a test that calls this
        // itself then clears the list, so the same controllers are not stopped again at teardown.
        for (ActivityController<?> screen : screens) screen.pause().stop();
    }

    /** A 200x100 PNG of one colour, with a black left half when halves is set. */
    private static byte[] picture(int color, boolean halves) {
        // ARGB_8888 keeps exact colours, so the centre pixel of a decoded PNG equals the colour
        // asked for and tests can compare with assertEquals rather than assertNear.
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // The rectangle covers x from 0 to 99, so the centre pixel at (100, 50) stays in the
        // coloured half: a whole spread reads as the colour, its left half as black and its right
        // half as the colour.
        if (halves) new Canvas(picture).drawRect(0, 0, 100, 100, blackPaint());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the pixels.
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static Paint blackPaint() {
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        return paint;
    }

    private void writePicture(File folder, String name, int color, boolean halves) throws Exception {
        folder.mkdirs();
        // mkdirs lets callers pass a folder that does not exist yet; an existing file of the same
        // name is overwritten.
        Files.write(new File(folder, name).toPath(), picture(color, halves));
    }

    /** Writes an archive of two pages, p1.png red and p2.png green, in the kind its name ends with. */
    private void writeArchive(String name) throws Exception {
        writeArchive(name, Color.RED, Color.GREEN);
    }

    /** An archive of pages p1.png, p2.png, ... in these colours (rar and arj: the two-page fixtures). */
    private void writeArchive(String name, int... colors) throws Exception {
        // Entry names count from 1, so colors[0] becomes p1.png; the tests expect the viewer to
        // page through the entries in that name order.
        File file = new File(root, name);
        byte[][] pages = new byte[colors.length][];
        for (int i = 0; i < colors.length; i++) pages[i] = picture(colors[i], false);
        if (name.endsWith(".rar") || name.endsWith(".arj")) {
            // Made once with Debian's arj (stored) and by hand (RAR 4, stored), as nothing here writes them.
            try (InputStream in = getClass().getResourceAsStream("/archives/pages" + name.substring(name.lastIndexOf('.')))) {
                Files.copy(in, file.toPath());
            }
        } else if (name.endsWith(".7z")) {
            // Each 7z entry is opened, written and closed in turn; SevenZOutputFile writes the
            // archive's headers when it is closed at the end of the try block.
            try (SevenZOutputFile out = new SevenZOutputFile(file)) {
                for (int i = 0; i < pages.length; i++) {
                    SevenZArchiveEntry entry = new SevenZArchiveEntry();
                    entry.setName("p" + (i + 1) + ".png");
                    out.putArchiveEntry(entry);
                    out.write(pages[i]);
                    out.closeArchiveEntry();
                }
            }
        } else if (name.endsWith(".tar") || name.endsWith(".tar.gz")) {
            OutputStream stream = new FileOutputStream(file);
            // Only a ".tar.gz" name wraps the file stream in gzip; closing the tar stream closes
            // the wrapper and the file along with it.
            if (name.endsWith(".gz")) stream = new GzipCompressorOutputStream(stream);
            try (TarArchiveOutputStream out = new TarArchiveOutputStream(stream)) {
                for (int i = 0; i < pages.length; i++) {
                    TarArchiveEntry entry = new TarArchiveEntry("p" + (i + 1) + ".png");
                    // A tar header records the entry's length before its data, so the size must be
                    // set before putArchiveEntry; writing more bytes than the size makes the write
                    // fail.
                    entry.setSize(pages[i].length);
                    out.putArchiveEntry(entry);
                    out.write(pages[i]);
                    out.closeArchiveEntry();
                }
            }
        } else {
            // Every other name, ".zip" and ".cbz" included, becomes a zip; closing the stream ends
            // the last entry and writes the central directory.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
                for (int i = 0; i < pages.length; i++) {
                    out.putNextEntry(new ZipEntry("p" + (i + 1) + ".png"));
                    out.write(pages[i]);
                }
            }
        }
    }

    private static void press(actViewImage viewer, int keyCode) {
        press(viewer, keyCode, 0);
    }

    /** A key pressed and let go, with the meta keys (shift, alt, ctrl) held. */
    private static void press(actViewImage viewer, int keyCode, int meta) {
        // The drawable shown before the key is kept so that the loop below can tell when the new
        // page has replaced it.
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        Object shown = view.getDrawable();
        // Both a down and an up event are sent, because a key handler may act on either; the meta
        // state, such as shift or Num Lock, goes into both events.
        viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, meta));
        StorageFixture.idle();
        // A page that the key turns to is decoded by a worker, which a busy machine may keep longer than a second.
        for (int i = 0; i < 3 && view.getDrawable() == shown; i++) StorageFixture.idle();
    }

    /** TIFF and PDF pages are cached as JPEG, so their colours come back close, not exact. */
    private static void assertNear(String message, int expected, int actual) {
        // Each of the red, green and blue channels must differ by less than 8 out of 255, and
        // alpha is not compared. For example, expected 0xFFFF0000 passes for 0xFFF90304 and fails
        // for 0xFFF00000.
        assertTrue(message + ": " + Integer.toHexString(actual), Math.abs(Color.red(actual) - Color.red(expected)) < 8
                && Math.abs(Color.green(actual) - Color.green(expected)) < 8 && Math.abs(Color.blue(actual) - Color.blue(expected)) < 8);
    }

    private static int centre(Bitmap shown) {
        // For the 200x100 pictures this is pixel (100, 50), which lies in the right half; for odd
        // sizes, integer division rounds down.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private actViewImage openFromMainScreen(String name) {
        // screens is handed to the fixture so that it can record the controllers it starts, which
        // keeps teardown and startedAgain working.
        return StorageFixture.openFromMainScreen(actViewImage.class, name, screens);
    }

    /** The picture the page view shows, once it is decoded (up to about 10 s). */
    private static Bitmap shownPicture(actViewImage viewer) {
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        // Polls until the view holds a BitmapDrawable; anything else after ten rounds, such as an
        // animated drawable, fails the assertion below.
        for (int i = 0; i < 10 && !(view.getDrawable() instanceof BitmapDrawable); i++) StorageFixture.idle();
        assertTrue("no picture shown", view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aTappedPictureOpensInTheImageViewer() throws Exception {
        // The red picture is the only file in the folder, and its decoded bitmap must keep the
        // exact colour at its centre.
        writePicture(root, "red.png", Color.RED, false);
        actViewImage viewer = openFromMainScreen("red.png");
        Bitmap shown = shownPicture(viewer);
        // The viewer must still be open after decoding, because a failed open finishes it, as the
        // damaged-archive test shows.
        assertTrue(!viewer.isFinishing());
        assertEquals(Color.RED, centre(shown));
    }

    @Test
    public void picturesOfAFolderArePagesTurnedByKeys() throws Exception {
        writePicture(root, "a.png", Color.RED, false);
        writePicture(root, "b.png", Color.GREEN, false);
        writePicture(root, "c.png", Color.BLUE, false);
        actViewImage viewer = openFromMainScreen("a.png");
        assertEquals(Color.RED, centre(shownPicture(viewer)));
        // Right and page down each go one picture on, and left goes one back, in file name order
        // a, b, c.
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Color.GREEN, centre(shownPicture(viewer)));
        press(viewer, KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(Color.GREEN, centre(shownPicture(viewer)));
        // A keyboard with Num Lock on turns them too.
        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_NUM_LOCK_ON);
        assertEquals(Color.RED, centre(shownPicture(viewer)));
    }

    @Test
    public void pagesTurnByTouchSeekBarAndGoToDialogAndGoOnToTheNextFile() throws Exception {
        // The archive's three pages are followed by a picture in the folder, so paging past p3.png
        // must open b.png.
        writeArchive("a.zip", Color.RED, Color.GREEN, Color.BLUE);
        writePicture(root, "b.png", Color.YELLOW, false);
        actViewImage viewer = openFromMainScreen("a.zip");
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        assertEquals(Color.RED, centre(shownPicture(viewer)));
        // A tap 10 px above the bottom edge turns forward and a tap 10 px below the top turns
        // back, as the colours checked next show.
        StorageFixture.tap(view, view.getWidth() / 2f, view.getHeight() - 10f);
        assertEquals(Color.GREEN, centre(shownPicture(viewer)));
        StorageFixture.tap(view, view.getWidth() / 2f, 10f);
        assertEquals(Color.RED, centre(shownPicture(viewer)));
        SeekBar seekBar = viewer.findViewById(R.id.seekPageMove);
        // The listener is called directly with fromUser true; progress counts from 0, so 2 is the
        // third page, blue.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2, true);
        StorageFixture.idle();
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
        // The go-to dialog counts pages from 1, so "2" is p2.png, green, unlike the seek bar's
        // 0-based progress.
        StorageFixture.goToPage(viewer, "2");
        assertEquals(Color.GREEN, centre(shownPicture(viewer)));
        // From page 2, the first press shows page 3, and the second finds no page after it and
        // opens the next file in the folder.
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("past the last page, the next file", Color.YELLOW, centre(shownPicture(viewer)));
        // Going back from b.png returns to the archive, whose name the view's file name then
        // carries.
        press(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(view.getFileName(), view.getFileName().contains("a.zip"));
    }

    /** The shown picture once it is no longer the one given (the page is decoded again). */
    private static Bitmap nextPicture(actViewImage viewer, Bitmap before) {
        // Compares by identity, so a change is seen as soon as the view holds a different Bitmap
        // object; after ten rounds without a change, the old one is returned and the caller's
        // colour check decides.
        for (int i = 0; i < 10 && shownPicture(viewer) == before; i++) StorageFixture.idle();
        return shownPicture(viewer);
    }

    private static void click(actViewImage viewer, int id) {
        // performClick runs the click listener at once; idle then lets any decode or dialog that
        // the click starts finish.
        viewer.findViewById(id).performClick();
        StorageFixture.idle();
    }

    @Test
    public void aSpreadSplitsInHalvesInTheReadingDirection() throws Exception {
        // The whole page's centre is red and its left half is black, so each half can be told
        // apart by its centre pixel.
        writePicture(root, "spread.png", Color.RED, true);
        actViewImage viewer = openFromMainScreen("spread.png");
        Bitmap whole = shownPicture(viewer);
        // Two Tab presses step the split mode twice, and the test expects HALF after them, so the
        // number of presses depends on the order of the modes.
        press(viewer, KeyEvent.KEYCODE_TAB);
        press(viewer, KeyEvent.KEYCODE_TAB);
        assertEquals(PageFitMode.HALF, AppSettings.getImageSplitMode());
        // With the default reading direction, the first half shown is the left one, black.
        Bitmap left = nextPicture(viewer, whole);
        assertEquals(Color.BLACK, centre(left));
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        Bitmap right = nextPicture(viewer, left);
        assertEquals(Color.RED, centre(right));
        // Shift+V turns on the reversed reading direction, read back through isViewDirect, and the
        // page is decoded again for it.
        press(viewer, KeyEvent.KEYCODE_V, KeyEvent.META_SHIFT_ON);
        assertTrue(AppSettings.isViewDirect());
        assertEquals("right to left, the second half is the left one", Color.BLACK, centre(nextPicture(viewer, right)));
    }

    @Test
    public void rotateCropMarginsAndGreyChangeTheDrawnPage() throws Exception {
        writePicture(root, "page.png", Color.RED, true);
        actViewImage viewer = openFromMainScreen("page.png");
        Bitmap shown = shownPicture(viewer);
        // The 200x100 page keeps its wide shape before any rotation.
        assertTrue(shown.getWidth() > shown.getHeight());
        click(viewer, R.id.btnRotate_Right);
        shown = nextPicture(viewer, shown);
        assertTrue("turned a quarter", shown.getHeight() > shown.getWidth());
        // After a quarter turn clockwise, the page is taller than wide and its former right half
        // lies at the bottom. The pixel at three quarters of the height, e.g. y 150 when 200 high,
        // must be red.
        assertEquals("the red right half is now at the bottom", Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() * 3 / 4));
        click(viewer, R.id.btnRotate_None);
        shown = nextPicture(viewer, shown);
        int width = shown.getWidth();
        // Ten clicks of the left-cut increase are expected to remove a tenth of the width: 200
        // pixels wide becomes 180, give or take 2 for rounding.
        for (int i = 0; i < 10; i++) click(viewer, R.id.btnCutLeftInc_Image);
        shown = nextPicture(viewer, shown);
        assertEquals("a tenth cut off the left", width * 9 / 10, shown.getWidth(), 2);
        // Grey is checked in the red right half, at three quarters of the width: equal channels
        // mean grey, and a non-zero value means red was not turned to black.
        click(viewer, R.id.btnOptEffect_Gray);
        shown = nextPicture(viewer, shown);
        int red = shown.getPixel(shown.getWidth() * 3 / 4, shown.getHeight() / 2);
        assertTrue(Integer.toHexString(red), Color.red(red) == Color.green(red) && Color.green(red) == Color.blue(red) && Color.red(red) > 0);
    }

    /** The viewer that the main screen starts again (message 2022) once viewer has closed itself for it. */
    private actViewImage startedAgain(actViewImage viewer) {
        // Options that change how pages are decoded make the viewer finish itself and ask the main
        // screen to start it again, so the test builds that next activity by hand.
        assertTrue("the viewer starts again", viewer.isFinishing());
        Intent again = StorageFixture.nextScreen(screens.get(0).get());
        // The first recorded controller is taken as the main screen, and the intent it started
        // last is the viewer's restart.
        assertNotNull(again);
        // setup runs create, start and resume, as a launched activity would; the controller joins
        // screens so that teardown stops it.
        ActivityController<actViewImage> restarted = Robolectric.buildActivity(actViewImage.class, again).setup();
        screens.add(restarted);
        StorageFixture.idle();
        return restarted.get();
    }

    /** A red page opened from the main screen, once it is shown. */
    private actViewImage openRedPage() throws Exception {
        writePicture(root, "page.png", Color.RED, false);
        actViewImage viewer = openFromMainScreen("page.png");
        shownPicture(viewer);
        return viewer;
    }

    /** What the view draws: the page through its colour filter, on its background. */
    private static Bitmap drawn(TEzViewImage view) {
        // Drawing the whole view, not only its bitmap, includes the colour filter of effects and
        // the background around the page.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn;
    }

    /** Picks the row of the single-choice dialog that is shown. */
    private static void choose(int row) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // No view is passed; performItemClick still calls the list's item listener, with row as
        // both the position and the id.
        dialog.getListView().performItemClick(null, row, row);
        StorageFixture.idle();
    }

    @Test
    public void effectsAndTheBackgroundChangeWhatIsDrawnAndProEffectsStayLocked() throws Exception {
        actViewImage viewer = openRedPage();
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        // Before any effect, the drawn centre is pure red.
        assertEquals(Color.RED, centre(drawn(view)));
        click(viewer, R.id.btnOptEffect_Dark);
        int dark = centre(drawn(view));
        // Dark must dim red without removing it: the red channel must be over 100 and under 250,
        // e.g. 0xFF800000 passes.
        assertTrue(Integer.toHexString(dark), Color.red(dark) > 100 && Color.red(dark) < 250);
        click(viewer, R.id.btnOptEffect_Invert);
        // Invert stays locked: the setting stays off, and a toast shows the pro-only message.
        assertFalse("inverting is for the pro version", AppSettings.isInvert());
        assertEquals(viewer.getString(R.string.msg_app_pro_support_only), ShadowToast.getTextOfLatestToast());
        // Row 3 of the background choices is the one the test expects to paint white, checked 2 px
        // below the top, beside the fitted page.
        click(viewer, R.id.txtImageView_BackColor);
        choose(3);
        assertEquals("white around the page", Color.WHITE, drawn(view).getPixel(view.getWidth() / 2, 2));
    }

    /** Taps the floating menu button, then "more" in the view menu that it shows: the option panel opens. */
    private static void openOptionPanel(actViewImage viewer) {
        // Each step asserts that its target is shown before clicking, so a failure names the
        // button or panel that did not appear.
        assertTrue(viewer.findViewById(R.id.fabImageViewOption_TopL).isShown());
        click(viewer, R.id.fabImageViewOption_TopL);
        assertTrue("the view menu's more button", viewer.findViewById(R.id.btnOptionMore).isShown());
        click(viewer, R.id.btnOptionMore);
        assertTrue("the option panel", viewer.findViewById(R.id.layerImageViewOption).isShown());
    }

    @Test
    public void theCornerButtonAloneLiesOverThePageAndTheMenuAndOptionPanelFitAndTellTheirButtonsApart() throws Exception {
        actViewImage viewer = openRedPage();
        // The fixture is given the page view and the corner button, and an empty result is
        // expected: nothing else may lie over the page.
        assertEquals("only the corner button lies over the page", new ArrayList<>(), StorageFixture.shownOver(viewer.findViewById(R.id.EzViewImg), viewer.findViewById(R.id.fabImageViewOption_TopL)));
        StorageFixture.assertButtonsTellApart(viewer.findViewById(R.id.fabImageViewOption_TopL));
        // The menu and the option panel are checked in the order they open, each only after the
        // click that shows it.
        click(viewer, R.id.fabImageViewOption_TopL);
        StorageFixture.assertButtonsTellApart(viewer.findViewById(R.id.layerViewMenu));
        click(viewer, R.id.btnOptionMore);
        StorageFixture.assertPanelFits(viewer, viewer.findViewById(R.id.layerImageViewOption));
        StorageFixture.assertButtonsTellApart(viewer.findViewById(R.id.layerImageViewOption));
    }

    @Test
    public void theOptionPanelOpensFromTheMenuAndItsBackgroundIsUsedWhenTheViewerOpens() throws Exception {
        actViewImage viewer = openRedPage();
        openOptionPanel(viewer);
        assertTrue(viewer.findViewById(R.id.txtImageView_BackColor).isShown());
        click(viewer, R.id.txtImageView_BackColor);
        choose(3);
        // Stops the first viewer and the main screen, so the choice must have been stored, not
        // just held in the open activity; clearing the list keeps teardown from stopping them
        // twice.
        leaveScreens();
        screens.clear();
        // A new main screen and viewer are opened, and white beside the page shows that the stored
        // background was read on opening.
        actViewImage again = openFromMainScreen("page.png");
        shownPicture(again);
        TEzViewImage view = again.findViewById(R.id.EzViewImg);
        assertEquals("white beside the page on opening", Color.WHITE, drawn(view).getPixel(view.getWidth() / 2, 2));
    }

    @Test
    public void thePageCounterAndSeekBarFollowThePage() throws Exception {
        // The same check runs for a zip and a 7z, each of three pages, so that both readers are
        // covered; the files stay in root between rounds.
        for (String name : new String[] {"three.zip", "three.7z"}) {
            writeArchive(name, Color.RED, Color.GREEN, Color.BLUE);
            actViewImage viewer = openFromMainScreen(name);
            shownPicture(viewer);
            press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
            press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(Color.BLUE, centre(shownPicture(viewer)));
            // Spaces are stripped, so both "3 / 3" and "3/3" pass.
            assertEquals(name, "3/3", ((android.widget.TextView) viewer.findViewById(R.id.txtPageMax)).getText().toString().replace(" ", ""));
            SeekBar seekBar = viewer.findViewById(R.id.seekPageMove);
            // Three pages give a seek bar from 0 to 2, with the last page at 2.
            assertEquals(name, 2, seekBar.getMax());
            assertEquals(name, 2, seekBar.getProgress());
        }
    }

    @Test
    public void pastTheLastPictureTheNextFileIsOneTheViewerShows() throws Exception {
        writePicture(root, "01.png", Color.RED, false);
        writePicture(root, "02.png", Color.GREEN, false);
        writePicture(root, "03.jpg", Color.BLUE, false);
        // A text file sits in the folder after the pictures in name order.
        StorageFixture.write(root, "notes.txt", "not a picture");
        actViewImage viewer = openFromMainScreen("02.png");
        shownPicture(viewer);
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
        // The toast record is reset, so only a toast from the next press can be seen.
        ShadowToast.reset();
        // Past the last picture, the viewer must not open notes.txt: it stays on 03.jpg and shows
        // no open error.
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        assertTrue(view.getFileName(), view.getFileName().contains("03.jpg"));
        assertTrue("no open error", !viewer.getString(R.string.msg_file_open_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
    }

    /** Two presses of the key, the second while the page of the first still loads. */
    private static void pressTwiceQuickly(actViewImage viewer, int keyCode) {
        for (int i = 0; i < 2; i++) {
            // Between the two presses only the main looper runs, so the first page's decode may
            // still be under way when the second key arrives.
            viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0));
            viewer.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        StorageFixture.idle();
    }

    @Test
    public void keysPressedWhileAPageLoadsStillTurnPagesAndHalvesChosenInThePanel() throws Exception {
        writeArchive("three.zip", Color.RED, Color.GREEN, Color.BLUE);
        actViewImage viewer = openFromMainScreen("three.zip");
        Bitmap first = shownPicture(viewer);
        pressTwiceQuickly(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        // Any page but the first passes, because the test only requires that a press made during
        // loading is not lost.
        assertTrue("turned on from the first page", centre(nextPicture(viewer, first)) != Color.RED);

        writePicture(root, "a.png", Color.RED, true);
        writePicture(root, "b.png", Color.GREEN, true);
        viewer = openFromMainScreen("a.png");
        Bitmap whole = shownPicture(viewer);
        openOptionPanel(viewer);
        // The split mode is picked by using the mode's own value as the list row, and the panel is
        // closed before the page is decoded again.
        click(viewer, R.id.txtSplitMode);
        choose(PageFitMode.HALF.getValue());
        click(viewer, R.id.btnViewOptionClose);
        Bitmap left = nextPicture(viewer, whole);
        assertEquals(Color.BLACK, centre(left));
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        Bitmap right = nextPicture(viewer, left);
        assertEquals("the second half", Color.RED, centre(right));
        pressTwiceQuickly(viewer, KeyEvent.KEYCODE_DPAD_LEFT);
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        // Either the view is back on the first half or it has left a.png, because the two fast
        // presses may go one or two steps back.
        assertTrue("turned back from the second half", view.getSplitPage() == 0 || !view.getFileName().contains("a.png"));
    }

    @Test
    public void theSlideshowTurnsPagesByItselfAndStopsAtTheLast() throws Exception {
        writeArchive("show.zip", Color.RED, Color.GREEN, Color.BLUE);
        // Set before opening, so the slideshow reads its interval from it.
        AppSettings.setAutoScrollTime(300);
        actViewImage viewer = openFromMainScreen("show.zip");
        assertEquals(Color.RED, centre(shownPicture(viewer)));
        // The slideshow starts on the first page and turns pages by itself; idle lets its timer
        // run.
        click(viewer, R.id.btnAutoScroll);
        assertTrue(viewer.isAutoScrolling());
        for (int i = 0; i < 10 && centre(shownPicture(viewer)) != Color.BLUE; i++) StorageFixture.idle();
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
        // Its next turn finds no page after the last and stops (within a few seconds on a busy machine).
        for (int i = 0; i < 5 && viewer.isAutoScrolling(); i++) StorageFixture.idle();
        assertFalse("stopped at the last page", viewer.isAutoScrolling());
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
    }

    @Test
    public void withShuffleOnTheNextFilesComeInTheShuffledOrder() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            // Six pictures, a.png to f.png, each in its own colour; their full paths go to the
            // cache in name order.
            writePicture(root, (char) ('a' + i) + ".png", colors[i], false);
            paths.add(new File(root, (char) ('a' + i) + ".png").getPath());
        }
        // The test asks the shuffle cache for this folder's order and expects the viewer to follow
        // that same order once shuffle is on.
        List<String> order = app.catalog.ShuffleCache.shuffledPaths(root.getPath(), paths);
        // Opens the picture that the shuffled order puts first, so the next one must be
        // order.get(1).
        actViewImage viewer = openFromMainScreen(new File(order.get(0)).getName());
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        shownPicture(viewer);
        click(viewer, R.id.chkImageSuffle);
        assertTrue(AppSettings.isShuffle());
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The root part of the parsed file name is compared with the full paths the cache
        // returned.
        for (int i = 0; i < 10 && FileEntry.parse(view.getFileName()).getRootPart().equals(order.get(0)); i++) StorageFixture.idle();
        assertEquals(order.get(1), FileEntry.parse(view.getFileName()).getRootPart());
    }

    @Test
    public void aMultiPageTiffPagesThrough() throws Exception {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        // ImageIO writes all the pages into one file as a sequence: prepare, one writeToSequence
        // per page, then end.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(root, "scan.tif"))) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : colors) {
                BufferedImage page = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
                // Each page is filled pixel by pixel with one colour, 200x100 like the PNG
                // pictures.
                for (int y = 0; y < 100; y++) for (int x = 0; x < 200; x++) page.setRGB(x, y, color);
                writer.writeToSequence(new IIOImage(page, null, null), null);
            }
            writer.endWriteSequence();
        }
        actViewImage viewer = openFromMainScreen("scan.tif");
        for (int i = 0; i < colors.length; i++) {
            // Page 1 shows on opening, and each later page needs one right press.
            if (i > 0) press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertNear("page " + (i + 1), colors[i], centre(shownPicture(viewer)));
        }

        // The save button writes every page as a picture beside the file.
        click(viewer, R.id.btnFileSave);
        android.app.AlertDialog save = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Both the range of all pages and the picture type are chosen before the positive button
        // starts the save.
        save.findViewById(R.id.rgSaveRange_All).performClick();
        save.findViewById(R.id.rgSaveType_Image).performClick();
        save.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals(viewer.getString(R.string.msg_capture_ok), ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < colors.length; i++) {
            // Saved pages are named after the file, with a 1-based page number and .jpg, in the
            // same folder: scan_1.jpg holds the red page.
            Bitmap saved = android.graphics.BitmapFactory.decodeFile(new File(root, "scan_" + (i + 1) + ".jpg").getPath());
            assertNear("saved page " + (i + 1), colors[i], centre(saved));
        }
    }

    /** The first row of the file list dialog that is shown, tapped. */
    private static void tapFirstRow() {
        ExpandableListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lvFile);
        // The row's view, position and id are passed as a real tap would pass them.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        StorageFixture.idle();
    }

    @Test
    public void aBookmarkAndTheHistoryReopenTheirPage() throws Exception {
        // Bookmarks are cleared first, so the one added later is the first row that tapFirstRow
        // takes.
        AppSettings.clearBookmarks(RuntimeEnvironment.getApplication(), true);
        writeArchive("book.zip", Color.RED, Color.GREEN, Color.BLUE);
        writePicture(root, "other.png", Color.YELLOW, false);
        actViewImage viewer = openFromMainScreen("book.zip");
        shownPicture(viewer);
        StorageFixture.goToPage(viewer, "3");
        assertEquals(Color.BLUE, centre(shownPicture(viewer)));
        // The bookmark is added on page 3, blue.
        click(viewer, R.id.btnBookmark_Add);
        // Shift with up goes to the first page, so reopening the bookmark must move away from it.
        press(viewer, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_SHIFT_ON);
        assertEquals("the first page", Color.RED, centre(shownPicture(viewer)));
        click(viewer, R.id.btnBookmark);
        tapFirstRow();
        assertEquals("the bookmarked page", Color.BLUE, centre(shownPicture(viewer)));

        // Past the last page, the next file other.png opens, leaving book.zip in the history at
        // page 3.
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(Color.YELLOW, centre(shownPicture(viewer)));
        viewer.onHistory_ListClick(null);
        StorageFixture.idle();
        ExpandableListView rows = ShadowDialog.getLatestDialog().findViewById(R.id.lvFile);
        int at = -1;
        // The history can list more than book.zip, so its row is looked up by the text of each
        // item.
        for (int i = 0; i < rows.getCount() && at < 0; i++) if (String.valueOf(rows.getItemAtPosition(i)).contains("book.zip")) at = i;
        assertTrue("book.zip is in the history", at >= 0);
        rows.performItemClick(rows.getChildAt(at), at, rows.getItemIdAtPosition(at));
        StorageFixture.idle();
        assertEquals("where it was left", Color.BLUE, centre(shownPicture(viewer)));
    }

    private static void doubleTap(android.view.View view) {
        // Both taps are at the same point; each lasts 30 ms, and the second starts 100 ms after
        // the first, so the touch handling sees a double tap.
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now + 100, now + 130, MotionEvent.ACTION_UP, x, y, 0));
        StorageFixture.idle();
    }

    @Test
    public void theShownFileIsSharedAndDeletedAfterAsking() throws Exception {
        writePicture(root, "gone.png", Color.RED, false);
        // The double tap is bound to file delete before the viewer opens, so the viewer has the
        // binding when it starts.
        AppSettings.setTouchAction(FileType.IMAGE, GestureType.DOUBLE_TAP, 1, 1, MenuAction.FILE_DELETE.getValue());
        actViewImage viewer = openFromMainScreen("gone.png");
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        shownPicture(viewer);
        click(viewer, R.id.btnShare);
        // Sharing starts a chooser around an ACTION_SEND intent whose stream URI ends in the shown
        // file's name.
        Intent chooser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        android.net.Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(String.valueOf(shared), String.valueOf(shared).endsWith("gone.png"));

        doubleTap(view);
        android.app.AlertDialog ask = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The file must still exist while the dialog asks; only the positive button deletes it.
        assertTrue("asked first", new File(root, "gone.png").exists());
        ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertFalse(new File(root, "gone.png").exists());
    }

    @Test
    public void theArchivesFolderListOpensAFolder() throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(root, "chapters.zip")))) {
            int[] colors = {Color.RED, Color.GREEN};
            for (int i = 0; i < colors.length; i++) {
                // Two folders, ch1 and ch2, each hold one page, so the archive's folder list has
                // two rows.
                out.putNextEntry(new ZipEntry("ch" + (i + 1) + "/p1.png"));
                out.write(picture(colors[i], false));
            }
        }
        actViewImage viewer = openFromMainScreen("chapters.zip");
        assertEquals(Color.RED, centre(shownPicture(viewer)));
        // Shift+E opens the archive's folder list dialog.
        press(viewer, KeyEvent.KEYCODE_E, KeyEvent.META_SHIFT_ON);
        android.app.Dialog list = ShadowDialog.getLatestDialog();
        assertTrue("the archive's folder list", list != null && list.isShowing());
        RecyclerView rows = list.findViewById(R.id.lvZipFolder);
        // The dialog's list is measured and laid out by hand so that view holders exist for its
        // rows; otherwise findViewHolderForAdapterPosition returns null.
        rows.measure(800, 2000);
        rows.layout(0, 0, 800, 2000);
        assertEquals(2, rows.getAdapter().getItemCount());
        // Row 1 is ch2, whose page is green.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        StorageFixture.idle();
        assertEquals(Color.GREEN, centre(shownPicture(viewer)));
    }

    @Test
    public void aDamagedArchiveShowsTheOpenErrorAndClosesTheViewer() throws Exception {
        // The bytes begin with "PK" like a zip, so the file is taken for an archive but fails to
        // open.
        Files.write(new File(root, "broken.zip").toPath(), "PK not really an archive".getBytes("UTF-8"));
        actViewImage viewer = openFromMainScreen("broken.zip");
        StorageFixture.idle();
        assertEquals(viewer.getString(R.string.msg_file_open_error), ShadowToast.getTextOfLatestToast());
        assertTrue("back to the main screen", viewer.isFinishing());
    }

    @Test
    public void theTwoPageViewShowsPagesSideBySideInTheReadingDirection() throws Exception {
        writeArchive("pairs.zip", Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW);
        actViewImage viewer = openFromMainScreen("pairs.zip");
        Bitmap shown = shownPicture(viewer);
        // Two-page mode draws a pair side by side in one bitmap: red on the left and green on the
        // right, read at a quarter and at three quarters of the width.
        click(viewer, R.id.btnTwoPageMode2);
        shown = nextPicture(viewer, shown);
        int y = shown.getHeight() / 2;
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 4, y));
        assertEquals(Color.GREEN, shown.getPixel(shown.getWidth() * 3 / 4, y));
        // One right press moves by a whole pair, so pages 3 and 4 follow, with blue on the left.
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        shown = nextPicture(viewer, shown);
        assertEquals("the next two pages", Color.BLUE, shown.getPixel(shown.getWidth() / 4, y));
        // After Shift+V, the order within the pair flips, so blue, page 3, moves to the right
        // side.
        press(viewer, KeyEvent.KEYCODE_V, KeyEvent.META_SHIFT_ON);
        shown = nextPicture(viewer, shown);
        assertEquals("right to left, the first page on the right", Color.BLUE, shown.getPixel(shown.getWidth() * 3 / 4, y));
    }

    @Test
    public void anAnimatedGifPlaysAndStandsStillWithAnimationOff() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        // A two-frame GIF, red then green, written as an ImageIO sequence with no metadata.
        try (ImageOutputStream out = ImageIO.createImageOutputStream(new File(root, "anim.gif"))) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int color : new int[] {Color.RED, Color.GREEN}) {
                BufferedImage frame = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 100; y++) for (int x = 0; x < 200; x++) frame.setRGB(x, y, color);
                writer.writeToSequence(new IIOImage(frame, null, null), null);
            }
            writer.endWriteSequence();
        }
        actViewImage viewer = openFromMainScreen("anim.gif");
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        // Waits up to ten rounds for an Animatable drawable, then requires it to be running.
        for (int i = 0; i < 10 && !(view.getDrawable() instanceof android.graphics.drawable.Animatable); i++) StorageFixture.idle();
        assertTrue("played", view.getDrawable() instanceof android.graphics.drawable.Animatable
                && ((android.graphics.drawable.Animatable) view.getDrawable()).isRunning());

        // Turning animation off restarts the viewer, which then shows a still bitmap of the first
        // frame, red.
        click(viewer, R.id.chkImageAni);
        assertFalse(AppSettings.isAniGif());
        assertEquals(Color.RED, centre(shownPicture(startedAgain(viewer))));
    }

    @Test
    public void aLowerQualityShowsBigPicturesHalved() throws Exception {
        // A 600x1100 page, larger than the view, so that a lower quality decodes it smaller.
        Bitmap big = Bitmap.createBitmap(600, 1100, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(root, "big.png"))) {
            big.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        actViewImage viewer = openFromMainScreen("big.png");
        // At the default quality, it is decoded at its full width.
        assertEquals(600, shownPicture(viewer).getWidth());
        click(viewer, R.id.txtImageView_Quality);
        // The row is the level's own value; the restarted viewer decodes at half size, 600 to 300
        // pixels wide.
        choose(app.image.QualityLevel.VERY_LOW.getValue());
        assertEquals(300, shownPicture(startedAgain(viewer)).getWidth());
    }

    /** A PDF of one page per colour, each filled with it. */
    private void writePdf(String name, String... colours) throws Exception {
        // The PDF is built as text: a header, numbered objects, a cross-reference table of byte
        // offsets and a trailer. ISO-8859-1 writes one byte per character, so offsets counted in
        // characters are the file's byte offsets.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        int pages = colours.length;
        StringBuilder kids = new StringBuilder();
        // Object 1 is the catalog and object 2 the page tree. Page i is object 3 + 2i and its
        // content is 4 + 2i, so two pages give Kids [3 0 R 5 0 R ].
        for (int i = 0; i < pages; i++) kids.append(3 + i * 2).append(" 0 R ");
        String[] objects = new String[2 + pages * 2];
        objects[0] = "<< /Type /Catalog /Pages 2 0 R >>";
        objects[1] = "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>";
        for (int i = 0; i < pages; i++) {
            // The colour is three RGB values: "rg" sets the fill colour, and "0 0 200 100 re f"
            // fills the whole 200x100 media box. For example, "1 0 0 rg 0 0 200 100 re f" is 25
            // characters, which /Length records.
            String content = colours[i] + " rg 0 0 200 100 re f";
            objects[2 + i * 2] = "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents " + (4 + i * 2) + " 0 R >>";
            objects[3 + i * 2] = "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream";
        }
        for (int i = 0; i < objects.length; i++) {
            // The offset is taken before each object is appended, so entry i points at "i+1 0
            // obj".
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        // Entry 0 is the required free entry, so the table and /Size count objects.length + 1,
        // e.g. 7 for two pages. Each in-use entry is 20 bytes: a 10-digit offset, generation
        // 00000, n and a space with a line end.
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        // startxref gives the byte offset of the "xref" keyword, saved before the table was
        // written.
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        Files.write(new File(root, name).toPath(), pdf.toString().getBytes("ISO-8859-1"));
    }

    /**
     * The PdfBoxRenderer shadows named in the Config take part in this test only.
     */
    @Test
    @Config(shadows = {PdfBoxRenderer.class, PdfBoxRenderer.Page.class})
    public void aPdfPagesThrough() throws Exception {
        // "1 0 0" fills the first page red and "0 1 0" fills the second green.
        writePdf("doc.pdf", "1 0 0", "0 1 0");
        actViewImage viewer = openFromMainScreen("doc.pdf");
        assertNear("page 1", Color.RED, centre(shownPicture(viewer)));
        press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertNear("page 2", Color.GREEN, centre(shownPicture(viewer)));
    }

    /** Two fingers on a vertical line, moved apart from 100 to 300 pixels. */
    private static void spread(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // Pointer 0 goes down first, then pointer 1 as pointer index 1, both on the centre column.
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_DOWN, 1, x, y, 50));
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 50));
        // Ten moves widen the half-gap from 60 to 150 in steps of 10, with the fingers on the same
        // vertical line.
        for (int gap = 60; gap <= 150; gap += 10) view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_MOVE, 2, x, y, gap));
        // Pointer 1 lifts first, then pointer 0, the reverse of the order they went down.
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, 150));
        view.dispatchTouchEvent(twoFingers(now, MotionEvent.ACTION_UP, 1, x, y, 150));
        StorageFixture.idle();
    }

    private static MotionEvent twoFingers(long time, int action, int count, float x, float y, float gap) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x;
            // Pointer 0 sits gap above the centre and pointer 1 gap below, so they are 2 × gap
            // apart.
            coords[i].y = i == 0 ? y - gap : y + gap;
        }
        // Meta state, button state, device id, edge flags, source and flags are 0, and the x and y
        // precision are 1.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void stretchFillsTheViewAndSpreadingTwoFingersZoomsIn() throws Exception {
        actViewImage viewer = openRedPage();
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        // Two pixels below the top padding: with the wide page fitted to the width, this row lies
        // outside the page.
        int top = view.getPaddingTop() + 2;
        assertTrue("fitted, the wide page leaves the top free", drawn(view).getPixel(view.getWidth() / 2, top) != Color.RED);
        click(viewer, R.id.chkImageStretch);
        assertTrue(AppSettings.isStretch());
        // Stretching fills the view, so the same row is now red.
        assertEquals("stretched over the whole view", Color.RED, drawn(view).getPixel(view.getWidth() / 2, top));

        // Turned on before the gesture, which the test expects to let the pinch zoom.
        AppSettings.setTextZoomVert(true);
        spread(view);
        // Zoom is read from the view's scaleX, which must be over 1.5 after the fingers spread
        // from 100 to 300 pixels apart.
        assertTrue("zoomed in: " + view.getScaleX(), view.getScaleX() > 1.5f);
    }

    @Test
    public void theWebtoonListShowsEveryPageInARowAndScrolls() throws Exception {
        int[] colors = new int[8];
        java.util.Arrays.fill(colors, Color.GREEN);
        // Only the first page is red, so the first row can be told from the rest.
        colors[0] = Color.RED;
        writeArchive("strip.zip", colors);
        actViewImage viewer = openFromMainScreen("strip.zip");
        shownPicture(viewer);
        openOptionPanel(viewer);
        click(viewer, R.id.txtSplitMode);
        choose(PageFitMode.WEB_TOON.getValue());
        // The webtoon mode restarts the viewer into a scrolling list of pages.
        actViewImage list = startedAgain(viewer);
        RecyclerView rows = list.findViewById(R.id.rvImage);
        // The adapter may be set or filled after the restart, so the loop waits until it holds all
        // 8 pages.
        for (int i = 0; i < 10 && (rows.getAdapter() == null || rows.getAdapter().getItemCount() < 8); i++) StorageFixture.idle();
        assertEquals(8, rows.getAdapter().getItemCount());
        TEzViewImage first = (TEzViewImage) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.EzViewImg);
        for (int i = 0; i < 10 && first.getDrawable() == null; i++) StorageFixture.idle();
        assertEquals(Color.RED, centre(((BitmapDrawable) first.getDrawable()).getBitmap()));
        // Down on the list scrolls it, seen as a positive vertical scroll offset.
        press(list, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue("scrolled down the list", rows.computeVerticalScrollOffset() > 0);
    }

    @Test
    public void everyArchiveKindOpensAndPagesThrough() throws Exception {
        // zip and cbz take the zip branch of writeArchive, tar.gz adds gzip, and rar and arj copy
        // the two-page resources.
        for (String name : new String[] {"pages.zip", "pages.cbz", "pages.7z", "pages.rar", "pages.tar", "pages.tar.gz", "pages.arj"}) {
            // Each kind uses the default pages, red then green.
            writeArchive(name);
            actViewImage viewer = openFromMainScreen(name);
            assertEquals(name, Color.RED, centre(shownPicture(viewer)));
            press(viewer, KeyEvent.KEYCODE_DPAD_RIGHT);
            assertEquals(name, Color.GREEN, centre(shownPicture(viewer)));
        }
    }
}
