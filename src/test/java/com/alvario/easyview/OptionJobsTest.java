/*
 * Drives the options screen under Robolectric the way a user would. Each test starts on an empty
 * storage root with settings loaded, builds the main screen once, and taps its option button to
 * get the intent that starts the options activity. The helpers click a view or pick a dialog row
 * and then run StorageFixture.idle, so queued work finishes before anything is asserted. Results
 * go back by passing the options or passcode activity's result code to the main screen through
 * receiveResult, together with the intent that started it. restartMain clears AppSettings.restored
 * and currentPath so the next main screen starts as a new process would.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager2.widget.ViewPager2;

import app.catalog.AppUtils;
import app.catalog.ServerProfile;

import com.alvario.easyview.settings.AnalyticsHelper;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.ThemeUtils;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The options screen's jobs, opened from the main screen's option button and tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
public class OptionJobsTest {
    /**
     * Every controller built through the helpers is kept here so leaveScreens can pause and stop
     * each one after the test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Null at the start of each test, because JUnit makes a new instance per test; openOptions
     * builds it on first use and restartMain replaces it.
     */
    private actMain main;
    /**
     * The intent of the latest options start; receiveResult needs it to match the result to the
     * request the main screen made.
     */
    private Intent optionsIntent;

    /**
     * The empty storage root from StorageFixture; the tests write the files they need beneath it.
     */
    private File root;

    /**
     * Runs before each test: a new empty root, then the settings are reloaded into AppSettings'
     * static state from the application context.
     */
    @Before
    public void startOnStorage() throws Exception {
        root = StorageFixture.emptyRoot();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveScreens() {
        // Pauses and then stops each controller in the order it was built, which takes every
        // screen out of its resumed state.
        for (ActivityController<?> screen : screens) screen.pause().stop();
    }

    /** The options screen as the main screen's option button starts it. */
    private actOption openOptions() {
        // Only the first call builds a main screen; later calls reuse it, so every options intent
        // comes from the screen that later receives the result.
        if (main == null) {
            ActivityController<actMain> started = Robolectric.buildActivity(actMain.class).setup();
            screens.add(started);
            main = started.get();
            // Permissions are granted and the looper idled so the first file listing finishes
            // before the option button is pressed.
            Launcher.allowPermissions(main);
            StorageFixture.idle();
        }
        // The option button is found inside the pager's views rather than directly on the
        // activity.
        ViewPager2 pager = main.findViewById(R.id.viewPager);
        pager.findViewById(R.id.btnOption).performClick();
        // The intent the click started; the assertion stops the test here if the button started
        // nothing.
        Intent intent = StorageFixture.nextScreen(main);
        assertNotNull(intent);
        optionsIntent = intent;
        ActivityController<actOption> options = Robolectric.buildActivity(actOption.class, intent).setup();
        screens.add(options);
        return options.get();
    }

    /**
     * Clicks the view with that id and then idles, so dialogs, stored values and toasts exist
     * before the caller checks them.
     */
    private static void click(actOption options, int id) {
        options.findViewById(id).performClick();
        StorageFixture.idle();
    }

    /** Picks a row of the single-choice dialog that is shown. */
    private static void choose(int row) {
        // The row index is passed as both position and id, and idling afterwards lets the dialog's
        // handler store the choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, row, row);
        StorageFixture.idle();
    }

    /**
     * Reads the label currently shown by a TextView, for comparing with string resources.
     */
    private static String text(actOption options, int id) {
        return ((TextView) options.findViewById(id)).getText().toString();
    }

    /**
     * Row 2 of the page-move dialog stores 2 and shows entry 2 of arrImageView_PageMove; the
     * switch flips the stored flag; Back closes the sub-panel and the close button finishes the
     * screen.
     */
    @Test
    public void aRowStoresItsChoiceShowsItAndTheScreenReadsItBack() {
        actOption options = openOptions();
        click(options, R.id.layout_ImageView);
        assertTrue("the image panel", options.findViewById(R.id.layoutOption_Image).isShown());
        assertFalse(options.findViewById(R.id.layoutOption_Main).isShown());

        click(options, R.id.txtImageView_PageMove);
        choose(2);
        assertEquals(2, AppSettings.getImagePageMove());
        String label = options.getResources().getStringArray(R.array.arrImageView_PageMove)[2];
        assertEquals(label, text(options, R.id.txtImageView_PageMove));
        boolean zoomKeep = AppSettings.isImageZoomKeep();
        click(options, R.id.chkImageView_ZoomKeep);
        assertEquals(!zoomKeep, AppSettings.isImageZoomKeep());

        // A true return means the key was consumed: Back hides the image panel instead of
        // finishing the activity.
        assertTrue(options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue("back closes the panel", options.findViewById(R.id.layoutOption_Main).isShown());
        click(options, R.id.btnOptionClose);
        assertTrue("and then the screen", options.isFinishing());

        // A new options screen shows the stored values.
        actOption again = openOptions();
        // The second options screen is built from a new intent from the same main screen and has
        // to read both values back from AppSettings.
        assertEquals(label, text(again, R.id.txtImageView_PageMove));
        assertEquals(!zoomKeep, ((SwitchCompat) again.findViewById(R.id.chkImageView_ZoomKeep)).isChecked());
    }

    /** The options screen's close button, the result handed back to the main screen. */
    private void closeOptions(actOption options) {
        // The close button sets the result code; passing it to main with the saved intent acts as
        // the main screen's activity-result callback.
        click(options, R.id.btnOptionClose);
        shadowOf(main).receiveResult(optionsIntent, shadowOf(options).getResultCode(), null);
        StorageFixture.idle();
    }

    /** The main screen started again, as a new process starts it. */
    private actMain restartMain() {
        // Clearing these two static fields makes the new main screen apply its start settings
        // again instead of carrying on from the previous screen's state.
        AppSettings.restored = false;
        AppSettings.currentPath = "";
        ActivityController<actMain> started = Robolectric.buildActivity(actMain.class).setup();
        screens.add(started);
        Launcher.allowPermissions(started.get());
        StorageFixture.idle();
        return started.get();
    }

    /**
     * Three start settings take effect only on a fresh start: the start folder picked in the
     * folder dialog, row 2 of "open at start" (the last file) and row 1 of the start tab.
     */
    @Test
    public void theStartFolderTheStartTabAndOpenAtStartActAtTheNextStart() throws Exception {
        new File(root, "Books").mkdirs();
        StorageFixture.write(root, "Books/inside.txt", "in the folder");
        StorageFixture.write(root, "notes.txt", "hello");
        actOption options = openOptions();
        click(options, R.id.layout_App);
        click(options, R.id.txtInitPath);
        StorageFixture.pickFolderInDialog(new File(root, "Books"));
        closeOptions(options);
        main = restartMain();
        // waitForRow returns the listed rows once inside.txt appears; a non-negative index means
        // the list opened in Books.
        assertTrue("the start folder", StorageFixture.indexOf(StorageFixture.waitForRow(main, "inside.txt"), "inside.txt") >= 0);

        // A history entry is added directly so the last-file choice has a file to open when the
        // screen restarts.
        AppSettings.addFileHistory(RuntimeEnvironment.getApplication(), new File(root, "notes.txt").getPath());
        options = openOptions();
        click(options, R.id.layout_App);
        click(options, R.id.txtOpenStart);
        choose(2);
        click(options, R.id.txtMenuTabStart);
        choose(1);
        closeOptions(options);
        main = restartMain();
        // Tab choice 1 puts the pager on page 1, the history page.
        assertEquals("History opens first", 1, ((ViewPager2) main.findViewById(R.id.viewPager)).getCurrentItem());
        Intent reader = StorageFixture.nextScreen(main);
        // The restarted main screen started the text reader by itself, without a tap.
        assertEquals("the last file opens", "com.alvario.easyview.actViewText", reader.getComponent().getClassName());
    }

    @Test
    public void theViewersRotationTheWindowModeAndTheRowSizeAct() throws Exception {
        // Three plain rows make sure the file list has a first child whose icon can be measured.
        for (int i = 0; i < 3; i++) StorageFixture.write(root, "row" + i + ".txt", "row");
        StorageFixture.write(root, "story.txt", "a story");
        Files.write(new File(root, "page.png").toPath(), png());
        actOption options = openOptions();
        click(options, R.id.layout_TextView);
        click(options, R.id.txtTextView_ScreenRotate);
        choose(2);
        // Back goes from the text-viewer panel to the main panel so the next panel's row can be
        // reached.
        options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(options, R.id.layout_ImageView);
        click(options, R.id.txtImageView_ScreenRotate);
        choose(1);
        options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        click(options, R.id.layout_Design);
        click(options, R.id.txtFullScreen);
        choose(1);
        // The icon width at the current size is measured before the size row changes, and compared
        // after the main screen lays out again.
        int normal = StorageFixture.fileList(main).getChildAt(0).findViewById(R.id.layerFileIcon_Thumb).getWidth();
        click(options, R.id.txtFileIconSize);
        choose(2);
        closeOptions(options);
        StorageFixture.waitForRow(main, "row0.txt");
        assertTrue("larger icons", StorageFixture.fileList(main).getChildAt(0).findViewById(R.id.layerFileIcon_Thumb).getWidth() > normal);
        // FLAG_FULLSCREEN is a bit in the window flags, so the mask is tested rather than the
        // whole value.
        assertTrue("full screen", (main.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // openFromMainScreen adds the viewer's controller to screens, so teardown pauses and stops
        // it too.
        actViewText reader = StorageFixture.openFromMainScreen(actViewText.class, "story.txt", screens);
        // Text rotation row 2 requests landscape and image rotation row 1 requests portrait; the
        // full-screen mode reaches the reader as well.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, reader.getRequestedOrientation());
        assertTrue((reader.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        actViewImage viewer = StorageFixture.openFromMainScreen(actViewImage.class, "page.png", screens);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.getRequestedOrientation());
        // The orientation choice turns the screen, not the image, so the stored rotate angle stays
        // 0.
        assertEquals("the picture itself is not turned", 0, AppSettings.getRotateAngle());
    }

    /**
     * A real 20 by 10 PNG encoded at run time, so the image viewer opens a file it can decode.
     */
    private static byte[] png() {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(20, 10, android.graphics.Bitmap.Config.ARGB_8888);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The reading-aloud settings reach the reader: the language switch makes the TTS button ask
     * for a language, ignore-char row 1 stores HanjaMode.SPEC, and the Bluetooth switch sets a
     * media session mode.
     */
    @Test
    public void readingAloudAsksForTheLanguageAndTheBluetoothButtonsMakeAMediaSession() throws Exception {
        StorageFixture.write(root, "story.txt", "Once upon a time (long ago) there was a story.");
        actOption options = openOptions();
        click(options, R.id.layout_TextView);
        click(options, R.id.chkTextView_TTS_LangSelect);
        click(options, R.id.txtTextView_TTS_IgnoreChar);
        choose(1);
        click(options, R.id.chkTextView_BT_Use);
        click(options, R.id.chkTextView_BT_KeepConnect);
        // The keep-connect switch is clicked but not stored while the app is not premium.
        assertFalse("keeping the connection is for the pro version", AppSettings.isTextBtKeepConnect());
        closeOptions(options);
        assertEquals(com.alvario.easyview.ezview.HanjaMode.SPEC, AppSettings.getHanjaMode());

        ActivityController<actViewText> reader = Robolectric.buildActivity(actViewText.class, openStory()).setup();
        screens.add(reader);
        com.alvario.easyview.ezview.TEzViewText view = reader.get().findViewById(R.id.EzViewText);
        // At most ten idle rounds, stopping early once the reader's buffer has text, so a file
        // that never loads cannot hang the test.
        for (int i = 0; i < 10 && view.textBuffer.getLength() == 0; i++) StorageFixture.idle();
        assertTrue("a media session for the buttons", com.alvario.easyview.settings.MediaSessionManager.mode != com.alvario.easyview.ezview.ContentMode.AUTO);
        android.speech.tts.TextToSpeech engine = org.robolectric.shadows.ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's init listener is called with SUCCESS so the reader sees a ready engine
        // before the TTS button is pressed.
        shadowOf(engine).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
        // Clearing the recorded dialogs means the check below can only see a dialog opened by the
        // TTS button.
        ShadowDialog.reset();
        reader.get().findViewById(R.id.btnTextView_Side_TTS).performClick();
        StorageFixture.idle();
        assertTrue("the language is asked", ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        reader.pause().stop();
    }

    /** Taps story.txt on the main screen and returns the reader's intent. */
    private Intent openStory() {
        // A restarted main screen applies the stored settings; the reader is started from the
        // intent produced by tapping story.txt.
        main = restartMain();
        StorageFixture.waitForRow(main, "story.txt");
        StorageFixture.tapRow(main, "story.txt");
        return StorageFixture.nextScreen(main);
    }

    /**
     * The six names follow the order of arrAppTheme, so choosing row i stores names[i], shows
     * entry i as the label and sets result code 1011 on the options screen.
     */
    @Test
    public void eachThemeRecoloursTheScreenAndReturnsItsResult() {
        actOption options = openOptions();
        click(options, R.id.layout_Design);
        String[] names = {"black", "dark", "light", "pink", "brown", "blue"};
        Set<Integer> backgrounds = new HashSet<>();
        for (int i = 0; i < names.length; i++) {
            click(options, R.id.txtAppTheme);
            choose(i);
            assertEquals(names[i], AppSettings.getSavedThemeName());
            assertEquals(options.getResources().getStringArray(R.array.arrAppTheme)[i], text(options, R.id.txtAppTheme));
            assertEquals("the row's name is its theme", names[i], text(options, R.id.txtAppTheme).toLowerCase());
            assertEquals(1011, shadowOf(options).getResultCode());
            int background = ((ColorDrawable) options.getWindow().getDecorView().getBackground()).getColor();
            // The window background has to equal that theme's color_back resource, looked up by
            // name through ThemeUtils.
            assertEquals(names[i], options.getColor(ThemeUtils.getColorId(options, "color_back", names[i])), background);
            backgrounds.add(background);
        }
        // More than two distinct backgrounds among the six themes shows the choice changes the
        // colours, not one fixed colour.
        assertTrue("the themes differ", backgrounds.size() > 2);

        // Back on the main screen, its colours follow.
        shadowOf(main).receiveResult(optionsIntent, 1011, null);
        StorageFixture.idle();
        assertEquals(options.getColor(ThemeUtils.getColorId(options, "color_back", "blue")),
                ((ColorDrawable) main.getWindow().getDecorView().getBackground()).getColor());
    }

    @Test
    public void theBrownAndBlueThemesKeepTheOptionsReadableAfterARestart() {
        // Rows 4 and 5 are brown and blue in the names order above; each theme is stored, the app
        // restarted, and a new options screen checked.
        for (int theme : new int[] {4, 5}) {
            actOption options = openOptions();
            click(options, R.id.layout_Design);
            click(options, R.id.txtAppTheme);
            choose(theme);
            closeOptions(options);
            main = restartMain();
            actOption again = openOptions();
            for (int label : new int[] {R.id.txtOption_Design, R.id.txtOption_Design_Info}) {
                // Both design labels must stay readable against the window background under that
                // theme.
                StorageFixture.assertReadable(again.findViewById(label), again.getWindow().getDecorView());
            }
        }
    }

    @Test
    public void theChosenLanguageIsStoredAndTheScreensShowIt() throws Exception {
        // Language row 1 stores "ko", shows its display name and toasts that a restart is needed;
        // after the restart the main tabs, toolbar, reader and options show Korean labels, and row
        // 0 brings back "en".
        actOption options = openOptions();
        click(options, R.id.layout_Design);
        click(options, R.id.txtViewLang);
        choose(1);
        assertEquals("ko", AppSettings.getLanguageManager(options).getSavedLanguage());
        assertEquals(AppSettings.getLanguageName(options, "ko"), text(options, R.id.txtViewLang));
        assertEquals(options.getString(R.string.msg_app_restart_req), ShadowToast.getTextOfLatestToast());
        closeOptions(options);

        // After a restart the screens show Korean: the main screen's tabs and buttons, the options.
        main = restartMain();
        com.google.android.material.tabs.TabLayout tabs = main.findViewById(R.id.tabMain);
        assertEquals("최근 기록", String.valueOf(tabs.getTabAt(1).getText()));
        assertEquals("정렬", ((TextView) StorageFixture.filePage(main).findViewById(R.id.btnToolBar_Sort)).getText().toString());
        StorageFixture.write(root, "story.txt", "a story");
        actViewText reader = StorageFixture.openFromMainScreen(actViewText.class, "story.txt", screens);
        assertEquals("앱 설정", ((TextView) reader.findViewById(R.id.btnOptionApp)).getText().toString());
        options = openOptions();
        assertEquals("디자인", text(options, R.id.txtOption_Design));

        // English again.
        click(options, R.id.layout_Design);
        click(options, R.id.txtViewLang);
        choose(0);
        assertEquals("en", AppSettings.getLanguageManager(options).getSavedLanguage());
        closeOptions(options);
        main = restartMain();
        tabs = main.findViewById(R.id.tabMain);
        assertEquals("History", String.valueOf(tabs.getTabAt(1).getText()));
        // A fresh options screen from the restarted main screen shows the English header again.
        assertEquals("Design", text(openOptions(), R.id.txtOption_Design));
    }

    /**
     * Index i holds the pad button for digit i, so digit minus '0' maps a character straight to
     * its button.
     */
    private static final int[] DIGITS = {R.id.btnNum_0, R.id.btnNum_1, R.id.btnNum_2, R.id.btnNum_3, R.id.btnNum_4,
            R.id.btnNum_5, R.id.btnNum_6, R.id.btnNum_7, R.id.btnNum_8, R.id.btnNum_9};

    /** Types the digits on the passcode pad. */
    private static void type(actPassDialog pad, String digits) {
        // Only the characters '0' to '9' map into the ten-entry table; any other character gives
        // an index outside it and throws.
        for (char digit : digits.toCharArray()) pad.findViewById(DIGITS[digit - '0']).performClick();
        StorageFixture.idle();
    }

    /** The passcode pad that screen started; answer hands its result back to that screen. */
    private actPassDialog padOf(Activity screen) {
        // The intent is kept in asked because answer needs it to deliver the pad's result to the
        // screen that started it.
        asked = StorageFixture.nextScreen(screen);
        assertEquals(actPassDialog.class.getName(), asked.getComponent().getClassName());
        ActivityController<actPassDialog> pad = Robolectric.buildActivity(actPassDialog.class, asked).setup();
        screens.add(pad);
        return pad.get();
    }

    /**
     * The pad intent from the latest padOf call; answer has to follow the matching padOf.
     */
    private Intent asked;

    /**
     * Checks the pad has finished, then passes its result code and data back to the starting
     * screen and idles so that screen reacts.
     */
    private void answer(Activity screen, actPassDialog pad) {
        assertTrue("the pad closes", pad.isFinishing());
        shadowOf(screen).receiveResult(asked, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        StorageFixture.idle();
    }

    /**
     * Registering takes a code and its repeat: 9999 does not match 1234, so the pad stays open
     * with an error toast, and typing 1234 again finishes it with 1234 stored.
     */
    @Test
    public void aPasscodeIsRegisteredAskedAtStartAndDeleted() {
        AppSettings.clearPassword();
        actOption options = openOptions();
        click(options, R.id.layout_Pass);
        click(options, R.id.btnAppPassReg);
        actPassDialog pad = padOf(options);
        type(pad, "1234");
        type(pad, "9999");
        assertFalse("the repeat differs", pad.isFinishing());
        assertEquals(options.getString(R.string.msg_password_check_error), ShadowToast.getTextOfLatestToast());
        type(pad, "1234");
        answer(options, pad);
        assertEquals("1234", AppSettings.getPassword(options));

        // At start the code is asked; three wrong tries close the app.
        actMain locked = Robolectric.buildActivity(actMain.class).setup().get();
        Launcher.allowPermissions(locked);
        actPassDialog check = padOf(locked);
        type(check, "0000");
        type(check, "1111");
        assertFalse(check.isFinishing());
        type(check, "2222");
        answer(locked, check);
        assertTrue("closed after three wrong tries", locked.isFinishing());

        // Deleting asks for the current code; entering 1234 leaves an empty stored password.
        click(options, R.id.btnAppPassDel);
        actPassDialog delete = padOf(options);
        type(delete, "1234");
        answer(options, delete);
        assertEquals("", AppSettings.getPassword(options));
    }

    /**
     * Turning on fingerprint first shows an info dialog; its positive button starts the passcode
     * pad, and two entries of 2468 register a code and switch biometrics on.
     */
    @Test
    public void theFingerprintSwitchAsksForAPasscodeFirstAndTheStartShowsTheFingerprintPrompt() {
        AppSettings.clearPassword();
        actOption options = openOptions();
        click(options, R.id.layout_Pass);
        click(options, R.id.chkAppPass_FingerPrint);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        info.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        actPassDialog pad = padOf(options);
        type(pad, "2468");
        type(pad, "2468");
        answer(options, pad);
        assertTrue(AppSettings.isBiometricEnabled());
        assertTrue(((SwitchCompat) options.findViewById(R.id.chkAppPass_FingerPrint)).isChecked());

        // At start the fingerprint prompt (BiometricPrompt) is shown instead of the pad.
        ActivityController<actMain> start = Robolectric.buildActivity(actMain.class).setup();
        screens.add(start);
        Launcher.allowPermissions(start.get());
        StorageFixture.idle();
        // At start a BiometricFragment is attached by tag and no passcode pad is started, so
        // nextScreen returns null.
        assertNotNull(start.get().getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        assertEquals(null, StorageFixture.nextScreen(start.get()));
    }

    /**
     * The most recently shown dialog, cast because the backup and restore dialogs are
     * AlertDialogs.
     */
    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The backup list's first row, long-pressed, and item picked from its menu. */
    private static void backupRowMenu(int item) {
        // The long-press listener is called directly on the first row, then the popup menu's
        // listener with the item of that id.
        ExpandableListView rows = shownDialog().findViewById(R.id.lvFile);
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        StorageFixture.idle();
    }

    /** The backups where the options screen writes and lists them (a storage root). */
    private static List<File> backups() {
        // The backup files AppSettings finds, counted after each backup, rename and delete.
        return AppSettings.getConfigBackupFiles(RuntimeEnvironment.getApplication());
    }

    /**
     * One backup is written, values are changed, and the backup is renamed, restored with only
     * some groups and deleted.
     */
    @Test
    public void settingsAreBackedUpRenamedRestoredByGroupAndDeleted() {
        AppSettings.setImagePageMove(2);
        AppSettings.setTextPageMove(3);
        ServerProfile nas = new ServerProfile();
        nas.setName("nas");
        nas.setHost("127.0.0.1");
        // The device account is set so the restore can show it comes back empty.
        nas.setAccount("secret");
        AppSettings.getDevices().clear();
        AppSettings.getDevices().add(nas);
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());
        actOption options = openOptions();
        click(options, R.id.txtOption_ConfigBackup);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals(options.getString(R.string.msg_cfg_backup_ok), ShadowToast.getTextOfLatestToast());
        // Exactly one file means the backup wrote to the same place this list reads from.
        assertEquals(1, backups().size());
        AppSettings.setImagePageMove(0);
        AppSettings.setTextPageMove(0);
        AppSettings.getDevices().get(0).setAccount("changed");
        AppSettings.saveSettings(RuntimeEnvironment.getApplication());

        click(options, R.id.txtOption_ConfigRestore);
        int width = shownDialog().findViewById(R.id.lvFile).getWidth();
        // The restore list must fill more than half the window width, or file names would be cut.
        assertTrue("the list is wide enough for a name: " + width, width > options.getWindow().getDecorView().getWidth() / 2);
        // Picking item 12 leaves a dialog holding the rename field.
        backupRowMenu(12);
        ((EditText) shownDialog().findViewById(R.id.edFileRenameNew)).setText("before-trip");
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        // The typed name gets the .ezvcfg extension added.
        assertEquals("before-trip.ezvcfg", backups().get(0).getName());

        // Only the image viewer's and the devices' groups are restored; passwords were not backed up.
        click(options, R.id.txtOption_ConfigRestore);
        ExpandableListView rows = shownDialog().findViewById(R.id.lvFile);
        // Clicking the first backup row opens the group dialog instead of restoring at once.
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        StorageFixture.idle();
        AlertDialog groups = shownDialog();
        for (int id : new int[] {R.id.chkConfigBackup_App, R.id.chkConfigBackup_TextView, R.id.chkConfigBackup_History,
                R.id.chkConfigBackup_Favor, R.id.chkConfigBackup_Bookmark}) {
            // Clicking these five boxes leaves the image viewer and device groups as the ones
            // restored, which the asserts below check.
            groups.findViewById(id).performClick();
        }
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals(2, AppSettings.getImagePageMove());
        assertEquals("not chosen, not restored", 0, AppSettings.getTextPageMove());
        assertEquals("nas", AppSettings.getDevices().get(0).getName());
        // The device comes back by name but with an empty account, because the account was not in
        // the backup.
        assertEquals("", AppSettings.getDevices().get(0).getAccount());
        // A further dialog after restoring; its positive button finishes the options screen.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertTrue("the screen closes after a restore", options.isFinishing());

        actOption again = openOptions();
        click(again, R.id.txtOption_ConfigRestore);
        backupRowMenu(7);
        AlertDialog confirm = shownDialog();
        // The confirmation button is clicked only when the dialog has one, so the check holds
        // whether or not item 7 asks first.
        if (confirm.getButton(DialogInterface.BUTTON_POSITIVE) != null) confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals(0, backups().size());
    }

    /**
     * An [image] section is appended with invert, bold and pageMove; restoring keeps pageMove 2
     * and leaves invert and bold false while the app is not premium.
     */
    @Test
    public void aRestoredFileLeavesTheProOptionsAsTheyWere() throws Exception {
        AppSettings.setImagePageMove(0);
        actOption options = openOptions();
        click(options, R.id.txtOption_ConfigBackup);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        File backup = backups().get(0);
        String text = new String(Files.readAllBytes(backup.toPath()), java.nio.charset.StandardCharsets.UTF_8);
        Files.write(backup.toPath(), (text + "\n[image]\ninvert=1\nbold=1\npageMove=2\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));

        click(options, R.id.txtOption_ConfigRestore);
        ExpandableListView rows = shownDialog().findViewById(R.id.lvFile);
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        StorageFixture.idle();
        // The group dialog's positive button restores with its boxes left as they open.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals("an option anyone has is restored", 2, AppSettings.getImagePageMove());
        assertFalse("invert is for the pro version", AppSettings.isInvert());
        assertFalse("bold is for the pro version", AppSettings.isBold());
    }

    @Test
    public void clearingTheCachesDeletesTheFilesAndReportsTheBytes() throws Exception {
        // 2048 bytes in the cache folder and 1024 in the icon folder, so each toast can be checked
        // against the size formatted by AppUtils.
        File cache = new File(StoragePaths.getStoragePath(RuntimeEnvironment.getApplication(), ServerProfile.Protocol.CACHE));
        cache.mkdirs();
        File page = new File(cache, "page.jpg");
        java.nio.file.Files.write(page.toPath(), new byte[2048]);
        File icons = new File(StoragePaths.getStoragePath(RuntimeEnvironment.getApplication(), ServerProfile.Protocol.ICON));
        icons.mkdirs();
        File icon = new File(icons, "a.ez.thumb.jpg");
        java.nio.file.Files.write(icon.toPath(), new byte[1024]);

        actOption options = openOptions();
        click(options, R.id.layout_App);
        // Each info row deletes its folder's files and toasts the byte count it freed.
        click(options, R.id.txtCacheDeleteInfo);
        assertFalse(page.exists());
        assertEquals(AppUtils.formatFileSize(2048) + " of cache files deleted.", ShadowToast.getTextOfLatestToast());
        click(options, R.id.txtIconCacheDeleteInfo);
        assertFalse(icon.exists());
        assertEquals(AppUtils.formatFileSize(1024) + " of Thumbnail cache files deleted.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBannerLoadsNothingAnalyticsLogsAndProOptionsStayLocked() throws Exception {
        // Analytics starts once a process; earlier tests in this JVM already started it.
        java.lang.reflect.Field started = AnalyticsHelper.class.getDeclaredField("analytics");
        started.setAccessible(true);
        started.set(null, null);
        actOption options = openOptions();
        android.view.ViewGroup banner = options.findViewById(R.id.layoutBannerMain_Main);
        AdView ad = null;
        // The banner's children are searched for an AdView; if there are several, the last one is
        // kept.
        for (int i = 0; i < banner.getChildCount(); i++) if (banner.getChildAt(i) instanceof AdView) ad = (AdView) banner.getChildAt(i);
        assertNotNull("the banner's ad view (the ads stand-in)", ad);
        assertTrue("no ad is shown", ad.getVisibility() != android.view.View.VISIBLE || !ad.isShown());
        boolean logged = false;
        // Any entry under this tag that begins with "event " sets logged; the or-assignment keeps
        // it true once found.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) logged |= item.msg.startsWith("event ");
        assertTrue("the start's analytics event went to the log", logged);

        assertFalse(AppSettings.isPremium());
        click(options, R.id.layout_TextView);
        // Without premium the switch shows the pro-only toast and the option stays off.
        click(options, R.id.chkTextView_BT_KeepConnect);
        assertEquals(options.getString(R.string.msg_app_pro_support_only), ShadowToast.getTextOfLatestToast());
        assertFalse("a pro-only option is not stored", AppSettings.isTextBtKeepConnect());
    }
}
