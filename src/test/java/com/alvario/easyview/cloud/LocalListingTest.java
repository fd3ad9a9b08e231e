/*
 * Checks that listing a local folder through the cloud configuration returns its entries filtered
 * by suffix and ordered by the AppSettings sort options. The list helper starts listFolder with a
 * main-looper Handler that records each message code, pumps the Robolectric main looper until 5010
 * or 5019 arrives, then reads the "file_list" rows back from the same config. The test loads
 * settings before setting the sort options, and its two calls show the order following them.
 */
package com.alvario.easyview.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.FileEntry;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalListingTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> list(AppCompatActivity activity, File dir, String filter) throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Messages to this handler run on the main looper, which the loop below drains by idling
        // it; each arriving code is recorded.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                codes.add(msg.what);
            }
        };
        CloudConfig config = ImageStorage.getSettings();
        config.listFolder(activity, handler, dir.getAbsolutePath(), filter, true);
        // Polls at most 200 times at 25 ms (about five seconds) and stops early once 5010 or 5019
        // is seen; the sleep gives any background work time to post.
        for (int i = 0; i < 200 && !codes.contains(5010) && !codes.contains(5019); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure message carries every recorded code.
        assertTrue("codes " + codes, codes.contains(5010));
        List<String> names = new ArrayList<>();
        for (String row : config.getStringList("file_list")) {
            FileEntry entry = FileEntry.parse(row);
            // Only the last path element of the root part is kept, and directories gain "/" so the
            // expected lists can tell sub apart.
            names.add(new File(entry.getRootPart()).getName() + (entry.isDirectory() ? "/" : ""));
        }
        return names;
    }

    @Test
    public void aLocalFolderListsFoldersFirstThenFilesByNameThroughTheFilter() throws Exception {
        File dir = tmp.newFolder("books");
        for (String name : new String[] {"b.txt", "a.txt", "c.jpg"}) Files.write(new File(dir, name).toPath(), new byte[] {1});
        new File(dir, "sub").mkdir();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        AppSettings.loadSettings(activity);
        AppSettings.setSortType(0);
        AppSettings.setSortReverse(false);
        AppSettings.setFolderFirst(true);

        // The ".txt" filter drops c.jpg, and with folder-first on, sub comes ahead of the files in
        // ascending name order.
        assertEquals(List.of("sub/", "a.txt", "b.txt"), list(activity, dir, ".txt"));

        AppSettings.setSortReverse(true);
        AppSettings.setFolderFirst(false);
        // The empty filter keeps all four entries, and the expected order puts the files in
        // descending name order with sub last.
        assertEquals(List.of("c.jpg", "b.txt", "a.txt", "sub/"), list(activity, dir, ""));
    }
}
