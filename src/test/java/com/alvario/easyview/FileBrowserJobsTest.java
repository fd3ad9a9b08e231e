package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import app.catalog.FileEntry;

import com.alvario.easyview.settings.AppSettings;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The file browser's jobs, started on the running main screen as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserJobsTest {
    private File root;
    private actMain activity;

    @Before
    public void startOnStorage() throws Exception {
        root = StorageFixture.emptyRoot();
        new File(root, "Books").mkdirs();
        StorageFixture.write(root, "notes.txt", "hello");
        StorageFixture.write(root, "photo.png", "not really a png");
        StorageFixture.write(root, "data.xyz", "plain words");
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.setSortType(0);
        AppSettings.setSortReverse(false);
        AppSettings.setFolderFirst(true);
        activity = Robolectric.buildActivity(actMain.class).setup().get();
        Launcher.allowPermissions(activity);
        StorageFixture.waitForRow(activity, "photo.png");
    }

    @Test
    public void tappedFilesOpenInTheViewerTheirTypeCallsFor() {
        StorageFixture.tapRow(activity, "notes.txt");
        Intent text = StorageFixture.nextScreen(activity);
        assertEquals("com.alvario.easyview.actViewText", text.getComponent().getClassName());
        assertEquals(new File(root, "notes.txt").getPath(), FileEntry.parse(text.getStringExtra("file")).getRootPart());

        StorageFixture.tapRow(activity, "photo.png");
        Intent image = StorageFixture.nextScreen(activity);
        assertEquals("com.alvario.easyview.actViewImage", image.getComponent().getClassName());
    }

    @Test
    public void aFileHandedInFromOutsideOpensAndAnUnknownTypeAsksFirst() {
        Intent view = new Intent(Intent.ACTION_VIEW).putExtra("file", new File(root, "notes.txt").getPath());
        actMain opened = Robolectric.buildActivity(actMain.class, view).setup().get();
        Launcher.allowPermissions(opened);
        StorageFixture.idle();
        assertEquals("com.alvario.easyview.actViewText", StorageFixture.nextScreen(opened).getComponent().getClassName());

        view = new Intent(Intent.ACTION_VIEW).putExtra("file", new File(root, "data.xyz").getPath());
        opened = Robolectric.buildActivity(actMain.class, view).setup().get();
        Launcher.allowPermissions(opened);
        StorageFixture.idle();
        assertNull(StorageFixture.nextScreen(opened));
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(opened.getString(R.string.dlg_open_text_select), ((TextView) ask.findViewById(R.id.txtMsg)).getText().toString());
        ask.findViewById(R.id.btnOk).performClick();
        StorageFixture.idle();
        Intent text = StorageFixture.nextScreen(opened);
        assertEquals("com.alvario.easyview.actViewText", text.getComponent().getClassName());
        assertTrue(text.getStringExtra("file").startsWith(new File(root, "data.xyz").getPath()));
    }
}
