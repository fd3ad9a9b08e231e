package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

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
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startOnStorage() throws Exception {
        root = StorageFixture.emptyRoot();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
    }

    @After
    public void leaveScreens() {
        for (ActivityController<?> screen : screens) screen.pause().stop();
    }

    /** Taps the file in the main screen's list and starts the viewer with the Intent that the tap sends. */
    private actViewText openFromMainScreen(String name) {
        ActivityController<actMain> main = Robolectric.buildActivity(actMain.class).setup();
        screens.add(main);
        Launcher.allowPermissions(main.get());
        StorageFixture.waitForRow(main.get(), name);
        StorageFixture.tapRow(main.get(), name);
        Intent intent = StorageFixture.nextScreen(main.get());
        assertNotNull(intent);
        ActivityController<actViewText> viewer = Robolectric.buildActivity(actViewText.class, intent).setup();
        screens.add(viewer);
        StorageFixture.idle();
        return viewer.get();
    }

    /** The text the reader holds, once its worker has read the file (up to about 10 s). */
    private static String shownText(actViewText viewer) {
        TEzViewText view = viewer.findViewById(R.id.EzViewText);
        for (int i = 0; i < 10 && view.textBuffer.getLength() == 0; i++) StorageFixture.idle();
        return view.textBuffer.toString();
    }

    @Test
    public void aTappedTextFileOpensInTheReader() throws Exception {
        StorageFixture.write(root, "story.txt", "Once upon a time\nthere was a reader.");
        actViewText viewer = openFromMainScreen("story.txt");
        assertTrue(shownText(viewer), shownText(viewer).contains("Once upon a time"));
    }
}
