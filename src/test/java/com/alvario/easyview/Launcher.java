package com.alvario.easyview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program under Robolectric, as the Android host would: the MAIN/LAUNCHER activity that
 * the manifest names, optionally on a file (-Dstart.file=PATH, as a VIEW intent with the "file"
 * extra). A screen that the started one starts (the file's viewer, the passcode pad) is built from
 * its intent, and a PDF draws through the PdfBoxRenderer shadow. It writes a screenshot to target/launch/screen.png and the visible texts, and those of an
 * open dialog, to target/launch/screen.txt. Kept out of the normal test run:
 * mvn -q test -Dtest=Launcher [-Dstart.file=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi", shadows = {PdfBoxRenderer.class, PdfBoxRenderer.Page.class})
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        String name = found.get(0).activityInfo.name;
        File out = new File("target/launch");
        out.mkdirs();
        Class<? extends Activity> type;
        try {
            type = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            String note = name + " is not in the build yet (see README: classes left out); nothing started.";
            Files.write(new File(out, "screen.txt").toPath(), note.getBytes(StandardCharsets.UTF_8));
            System.out.println(note);
            return;
        }
        // The device's shared storage is mounted, as on a phone; the file tab opens its root.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent intent = new Intent(main).setClassName(context, name);
        String file = System.getProperty("start.file");
        if (file != null && !file.isEmpty()) {
            File f = new File(file).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)).setClassName(context, name)
                    .putExtra("file", f.getPath());
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        allowPermissions(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A screen that this one starts (the file's viewer, the passcode pad) is built as the host does.
        for (Intent next = StorageFixture.nextScreen(activity); next != null; next = StorageFixture.nextScreen(activity)) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            for (int i = 0; i < 5; i++) StorageFixture.idle(); // its worker reads the file
            name = next.getComponent().getClassName();
        }

        View root = activity.getWindow().getDecorView();
        StringBuilder text = new StringBuilder("# " + name + "\n");
        collectTexts(root, text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            text.append("# dialog\n");
            collectTexts(dialog.getWindow().getDecorView(), text);
        }
        int width = Math.max(1, root.getWidth()), height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        Files.write(new File(out, "screen.txt").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
        System.out.println(text);
    }

    /** Answers the screen's permission request as a user who taps "Allow" does. */
    static void allowPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) return;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        // The reader draws its page itself: its text is the page that it shows.
        if (view instanceof com.alvario.easyview.ezview.TEzViewText) {
            com.alvario.easyview.ezview.TEzViewText reader = (com.alvario.easyview.ezview.TEzViewText) view;
            int first = reader.getPage() * reader.getPageLine();
            for (int line = first; line < first + reader.getPageLine(); line++) out.append(reader.pageText(line, false, false));
            out.append('\n');
        }
        if (view instanceof TextView) {
            CharSequence s = ((TextView) view).getText();
            if (s != null && s.length() > 0) out.append(s).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
