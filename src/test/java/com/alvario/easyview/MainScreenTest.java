package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.settings.AppSettings;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowEnvironment;

/** The program starts on the main screen: tabs, the five panels, and the file tab listing the storage root. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private File root;

    @Before
    public void mountStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        root = Environment.getExternalStorageDirectory();
        new File(root, "Books").mkdirs();
        Files.write(new File(root, "notes.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "a-first.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        // Settings are static and outlive a test: start from name order, folders first.
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.setSortType(0);
        AppSettings.setSortReverse(false);
        AppSettings.setFolderFirst(true);
    }

    @After
    public void forgetPasscode() {
        AppSettings.clearPassword();
    }

    @Test
    public void startListsTheStorageRootWithFoldersFirst() {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        Launcher.allowPermissions(activity);

        TabLayout tabs = activity.findViewById(R.id.tabMain);
        assertEquals(5, tabs.getTabCount());
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getItemCount());
        List<String> rows = waitForRows(activity, 3);
        assertEquals(3, rows.size());
        assertTrue(rows.get(0), rows.get(0).endsWith("/Books"));
        assertTrue(rows.get(1), rows.get(1).endsWith("/a-first.txt"));
        assertTrue(rows.get(2), rows.get(2).endsWith("/notes.txt"));
    }

    @Test
    public void nothingIsListedUntilStoragePermissionIsGiven() {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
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

        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals(actPassDialog.class.getName(), asked.getComponent().getClassName());
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        assertNull(pager.getAdapter());

        // The passcode screen opens; the right code is typed on its pad.
        actPassDialog pad = Robolectric.buildActivity(actPassDialog.class, asked).setup().get();
        for (int id : new int[] {R.id.btnNum_1, R.id.btnNum_2, R.id.btnNum_3, R.id.btnNum_4}) {
            pad.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(pad.isFinishing());
        shadowOf(activity).receiveResult(asked, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        assertEquals(3, waitForRows(activity, 3).size());
    }

    @Test
    public void theOptionButtonOpensTheOptionsScreen() {
        actMain activity = Robolectric.buildActivity(actMain.class).setup().get();
        Launcher.allowPermissions(activity);
        waitForRows(activity, 3);

        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        pager.findViewById(R.id.btnOption).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(actOption.class.getName(), started.getComponent().getClassName());
        actOption options = Robolectric.buildActivity(actOption.class, started).setup().get();
        assertTrue(options.findViewById(R.id.layoutOption).isShown());
    }

    /** Runs the main looper until the file tab shows count rows (its listing runs on a worker thread), at most 5 s. */
    private static List<String> waitForRows(actMain activity, int count) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 50 && rows.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            rows.clear();
            ViewPager2 pager = activity.findViewById(R.id.viewPager);
            ExpandableListView list = pager.findViewById(R.id.lvFile_File);
            ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
            for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++) {
                rows.add(String.valueOf(adapter.getGroup(g)).split("\t")[0]);
            }
        }
        return rows;
    }
}
