/*
 * Robolectric tests of actMain, the first screen. Before each test, mountStorage fills the storage
 * root from StorageFixture and pins the static sort settings. Each test then either answers the
 * permission request through Launcher.allowPermissions or leaves it unanswered. Listings are read
 * with StorageFixture.waitForRow, so the row order asserted here follows the pinned settings. The
 * passcode test also builds actPassDialog from the intent actMain started and hands the pad's
 * result back to actMain by hand.
 */
package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.viewpager2.widget.ViewPager2;


import com.alvario.easyview.settings.AppSettings;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program starts on the main screen: tabs, the five panels, and the file tab listing the storage root. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Root from StorageFixture.emptyRoot; mountStorage writes one folder and two files into it,
     * and the row count of 3 asserted below expects nothing else there.
     */
    private File root;

    @Before
    public void mountStorage() throws Exception {
        // Books, a-first.txt and notes.txt: with name order and folders first, Books comes ahead
        // of both files, which the first test checks.
        root = StorageFixture.emptyRoot();
        new File(root, "Books").mkdirs();
        StorageFixture.write(root, "notes.txt", "hello");
        StorageFixture.write(root, "a-first.txt", "a");
        // Settings are static and outlive a test: start from name order, folders first.
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.setSortType(0);
        AppSettings.setSortReverse(false);
        AppSettings.setFolderFirst(true);
    }

    @After
    public void forgetPasscode() {
        // The passcode set by aPasscodeIsAskedBeforeTheFilesShow is kept in the static settings as
        // well, so it is cleared after every test before the next one builds actMain.
        AppSettings.clearPassword();
    }

    @Test
    public void startListsTheStorageRootWithFoldersFirst() {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        // Granting the request lets the listing start;
        // nothingIsListedUntilStoragePermissionIsGiven shows the pager left without an adapter
        // when it is not granted.
        Launcher.allowPermissions(activity);

        TabLayout tabs = activity.findViewById(R.id.tabMain);
        assertEquals(5, tabs.getTabCount());
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getItemCount());
        // waitForRow returns the visible rows once a-first.txt shows; three rows means the folder
        // and the two files, with the folder's full path in row 0.
        List<String> rows = StorageFixture.waitForRow(activity, "a-first.txt");
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("/Books"));
        assertTrue(rows.toString(), StorageFixture.indexOf(rows, "notes.txt") > 0);
    }

    @Test
    public void nothingIsListedUntilStoragePermissionIsGiven() {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        // One second of idle time with the request unanswered: the screen must have asked, yet
        // listed nothing on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(shadowOf(activity).getLastRequestedPermission() != null);
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertNull(pager.getAdapter());
    }

    @Test
    public void aPasscodeIsAskedBeforeTheFilesShow() {
        AppSettings.setPassword("1234");
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        Launcher.allowPermissions(activity);

        // With a passcode set, granting permission starts actPassDialog and leaves the pager empty
        // until the code is accepted.
        Intent asked = StorageFixture.nextScreen(activity);
        assertEquals(actPassDialog.class.getName(), asked.getComponent().getClassName());
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertNull(pager.getAdapter());

        // The passcode screen opens; the right code is typed on its pad.
        actPassDialog pad = Robolectric.buildActivity(actPassDialog.class, asked).setup().get();
        // The four digit buttons match the password "1234" set above; after the fourth the pad
        // finishes without any further tap.
        for (int id : new int[] {R.id.btnNum_1, R.id.btnNum_2, R.id.btnNum_3, R.id.btnNum_4}) {
            pad.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pad.isFinishing());
        // Robolectric records the pad's result without delivering it, so the result code and
        // intent are passed to actMain here; only then does the listing appear.
        shadowOf(activity).receiveResult(asked, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals(3, StorageFixture.waitForRow(activity, "a-first.txt").size());
    }

    @Test
    public void theButtonsCarryTheirWordsAndTheOptionButtonOpensTheOptionsScreen() {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        Launcher.allowPermissions(activity);
        StorageFixture.waitForRow(activity, "a-first.txt");
        StorageFixture.assertButtonsTellApart(activity.getWindow().getDecorView());

        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        // btnOption is found through the pager because it sits in one of its pages; the click only
        // records the started intent, which nextScreen returns and which is then built as
        // actOption.
        pager.findViewById(R.id.btnOption).performClick();
        Intent started = StorageFixture.nextScreen(activity);
        assertEquals(actOption.class.getName(), started.getComponent().getClassName());
        actOption options = Robolectric.buildActivity(actOption.class, started).setup().get();
        assertTrue(options.findViewById(R.id.layoutOption).isShown());
        StorageFixture.assertButtonsTellApart(options.getWindow().getDecorView());
    }
}
