package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.android.controller.ActivityController;

/** The image and archive viewer's jobs, on pictures the test draws, opened as the main screen opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageViewerJobsTest {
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

    /** A picture of one colour, with a black left half when halves is set. */
    private void writePicture(File folder, String name, int color, boolean halves) throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        if (halves) new Canvas(picture).clipRect(0, 0, 100, 100);
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private actViewImage openFromMainScreen(String name) {
        ActivityController<actMain> main = Robolectric.buildActivity(actMain.class).setup();
        screens.add(main);
        Launcher.allowPermissions(main.get());
        StorageFixture.waitForRow(main.get(), name);
        StorageFixture.tapRow(main.get(), name);
        Intent intent = StorageFixture.nextScreen(main.get());
        assertNotNull(intent);
        ActivityController<actViewImage> viewer = Robolectric.buildActivity(actViewImage.class, intent).setup();
        screens.add(viewer);
        StorageFixture.idle();
        return viewer.get();
    }

    /** The picture the page view shows, once it is decoded (up to about 10 s). */
    private static Bitmap shownPicture(actViewImage viewer) {
        TEzViewImage view = viewer.findViewById(R.id.EzViewImg);
        for (int i = 0; i < 10 && !(view.getDrawable() instanceof BitmapDrawable); i++) StorageFixture.idle();
        assertTrue("no picture shown", view.getDrawable() instanceof BitmapDrawable);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aTappedPictureOpensInTheImageViewer() throws Exception {
        writePicture(root, "red.png", Color.RED, false);
        actViewImage viewer = openFromMainScreen("red.png");
        Bitmap shown = shownPicture(viewer);
        assertTrue(!viewer.isFinishing());
        assertEquals(Color.RED, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }
}
