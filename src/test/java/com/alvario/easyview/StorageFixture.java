package com.alvario.easyview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.PopupMenu;

import androidx.viewpager2.widget.ViewPager2;

import app.catalog.AppUtils;
import app.catalog.ExpandableListHelper;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.PanelSwitcher;
import com.alvario.easyview.settings.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The mounted shared storage that the tests put their files in, and the file tab that lists them. */
final class StorageFixture {
    private StorageFixture() {
    }

    /**
     * Mounts the storage and returns its root, emptied. Each test has its own storage folder, so
     * the storage roots, and the folder the file tab remembers, are read again as a new process would.
     */
    static File emptyRoot() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StoragePaths.init(RuntimeEnvironment.getApplication());
        AppSettings.currentPath = "";
        File root = new File(AppUtils.resolveStoragePath(RuntimeEnvironment.getApplication(), "#SD"));
        if (root.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(root.toPath())) {
                paths.sorted(Comparator.reverseOrder()).filter(p -> !p.equals(root.toPath())).forEach(p -> p.toFile().delete());
            }
        }
        root.mkdirs();
        return root;
    }

    /** Starts the main screen, taps name in the file tab and starts the viewer its Intent names. */
    static <T extends Activity> T openFromMainScreen(Class<T> viewerClass, String name, List<ActivityController<?>> screens) {
        ActivityController<actMain> main = Robolectric.buildActivity(actMain.class).setup();
        screens.add(main);
        Launcher.allowPermissions(main.get());
        waitForRow(main.get(), name);
        tapRow(main.get(), name);
        Intent intent = nextScreen(main.get());
        assertTrue("no viewer started for " + name, intent != null);
        ActivityController<T> viewer = Robolectric.buildActivity(viewerClass, intent).setup();
        screens.add(viewer);
        idle();
        return viewer.get();
    }

    static void tap(android.view.View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        StorageFixture.idle();
    }

    /** Types the page into the go-to dialog that the page label opens, and presses OK. */
    static void goToPage(Activity viewer, String page) {
        viewer.findViewById(R.id.txtPageMax).performClick();
        StorageFixture.idle();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edPage)).setText(page);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
    }

    /** In the folder dialog that is showing, opens folder and presses OK. */
    static void pickFolderInDialog(File folder) {
        idle();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ExpandableListView list = dialog.findViewById(R.id.lvFile_File);
        int index = -1;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            if (String.valueOf(list.getExpandableListAdapter().getGroup(g)).split("\\t")[0].equals(folder.getPath())) index = g;
        }
        assertTrue(folder.getName() + " in the dialog", index >= 0);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(index));
        assertTrue(list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, index));
        idle();
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
    }

    /** The shown views with a size, other than the page and except, that lie over the page. */
    static List<android.view.View> shownOver(android.view.View page, android.view.View... except) {
        android.graphics.Rect area = new android.graphics.Rect(), rect = new android.graphics.Rect();
        page.getGlobalVisibleRect(area);
        List<android.view.View> over = new ArrayList<>();
        for (android.view.View view : leaves(page.getRootView())) {
            if (view != page && !java.util.Arrays.asList(except).contains(view) && view.getGlobalVisibleRect(rect) && android.graphics.Rect.intersects(rect, area)) over.add(view);
        }
        return over;
    }

    /**
     * An option panel as a user sees it: below the title bar, opaque over the menu under it, and
     * each of its shown controls, scrolled to, lies whole inside the panel with no word broken.
     */
    static void assertPanelFits(Activity viewer, android.view.View panel) {
        assertTrue("the panel hides what lies under it", panel.getBackground() != null && panel.getBackground().getOpacity() == android.graphics.PixelFormat.OPAQUE);
        android.graphics.Rect content = new android.graphics.Rect(), box = new android.graphics.Rect();
        viewer.findViewById(android.R.id.content).getGlobalVisibleRect(content);
        panel.getGlobalVisibleRect(box);
        assertTrue("the panel " + box + " lies below the title bar " + content, box.top >= content.top && box.bottom <= content.bottom);
        for (android.view.View control : leaves(panel)) {
            control.requestRectangleOnScreen(new android.graphics.Rect(0, 0, control.getWidth(), control.getHeight()), true);
            android.graphics.Rect rect = new android.graphics.Rect();
            String name = nameOf(control);
            assertTrue(name + " can be seen", control.getGlobalVisibleRect(rect));
            assertTrue(name + " " + rect + " lies whole in the panel " + box, box.contains(rect) && rect.width() == control.getWidth() && rect.height() == control.getHeight());
            if (control instanceof android.widget.TextView) assertNoBrokenWord(name, (android.widget.TextView) control);
        }
    }

    private static void assertNoBrokenWord(String name, android.widget.TextView control) {
        android.text.Layout layout = control.getLayout();
        if (layout == null) return;
        CharSequence text = layout.getText();
        for (int line = 0; line < layout.getLineCount() - 1; line++) {
            int end = layout.getLineEnd(line);
            assertTrue(name + " breaks a word: " + text, !(Character.isLetter(text.charAt(end - 1)) && Character.isLetter(text.charAt(end))));
        }
    }

    /** The label stands out from the colour of the view behind it, by a contrast of 3:1 at least. */
    static void assertReadable(android.widget.TextView label, android.view.View behind) {
        assertTrue("a colour of its own behind " + label.getText(), behind.getBackground() instanceof android.graphics.drawable.ColorDrawable);
        int back = ((android.graphics.drawable.ColorDrawable) behind.getBackground()).getColor();
        double light = Math.max(android.graphics.Color.luminance(back), android.graphics.Color.luminance(label.getCurrentTextColor()));
        double dark = Math.min(android.graphics.Color.luminance(back), android.graphics.Color.luminance(label.getCurrentTextColor()));
        assertTrue(label.getText() + ": " + Integer.toHexString(label.getCurrentTextColor()) + " on " + Integer.toHexString(back), (light + 0.05) / (dark + 0.05) >= 3);
    }

    /**
     * Every shown button under root carries a word, unbroken (an image button under its image),
     * and no two image buttons show the same placeholder.
     */
    static void assertButtonsTellApart(android.view.View root) {
        List<Object> looks = new ArrayList<>();
        for (android.view.View control : leaves(root)) {
            String name = nameOf(control);
            if (control instanceof android.widget.ImageButton) {
                assertTrue(name + " carries its word", (control instanceof com.alvario.easyview.other.WordImageButton || control instanceof com.alvario.easyview.other.WordImageButton.Fab)
                        && control.getContentDescription() != null && control.getContentDescription().toString().matches(".*\\p{L}.*"));
                Object look = ((android.widget.ImageView) control).getDrawable().getConstantState();
                assertTrue(name + " looks like another button", !looks.contains(look));
                looks.add(look);
            } else if (control instanceof android.widget.Button) {
                assertTrue(name + " has a word", ((android.widget.Button) control).getText().toString().matches(".*\\p{L}.*"));
                assertNoBrokenWord(name, (android.widget.TextView) control);
            }
        }
    }

    private static String nameOf(android.view.View control) {
        return control.getId() == android.view.View.NO_ID ? control.toString() : control.getResources().getResourceEntryName(control.getId());
    }

    private static List<android.view.View> leaves(android.view.View view) {
        List<android.view.View> found = new ArrayList<>();
        if (!view.isShown()) return found;
        if (!(view instanceof android.view.ViewGroup)) {
            if (view.getWidth() > 0 && view.getHeight() > 0) found.add(view);
            return found;
        }
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) found.addAll(leaves(((android.view.ViewGroup) view).getChildAt(i)));
        return found;
    }

    static void write(File folder, String name, String text) throws IOException {
        Files.write(new File(folder, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the main looper for about a second, letting worker threads post back. */
    static void idle() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    static ExpandableListView fileList(actMain activity) {
        return fileList(activity, 0);
    }

    /** The list of a tab's page: 0 files, 1 history, 2 favourites, 3 bookmarks, 4 find. */
    static ExpandableListView fileList(actMain activity, int page) {
        android.view.View view = page(activity, page);
        return view == null ? null : view.findViewById(R.id.lvFile_File);
    }

    /** The paths of the rows the file tab shows (while a filter is on, the visible ones). */
    static List<String> rows(actMain activity) {
        return rows(activity, 0);
    }

    static List<String> rows(actMain activity, int page) {
        List<String> rows = new ArrayList<>();
        ExpandableListView list = fileList(activity, page);
        ExpandableListAdapter adapter = list == null ? null : list.getExpandableListAdapter();
        ExpandableListHelper helper = PanelSwitcher.pager == null ? null : PanelSwitcher.pager.getControllerAt(page);
        for (int g = 0; adapter != null && helper != null && g < adapter.getGroupCount(); g++) {
            rows.add(helper.getItemAt(g, -1).split("\t")[0]);
        }
        return rows;
    }

    /** Every item a tab's list holds, groups and their children, as paths. */
    static List<String> items(int page) {
        List<String> items = new ArrayList<>();
        ExpandableListHelper helper = PanelSwitcher.pager.getControllerAt(page);
        for (String item = helper.getFlatItem(0); !item.isEmpty(); item = helper.getFlatItem(items.size())) {
            items.add(item.split("\t")[0]);
        }
        return items;
    }

    /** Waits (at most 10 s) until the file tab lists name, and returns its rows. */
    static List<String> waitForRow(actMain activity, String name) {
        for (int i = 0; i < 10 && indexOf(rows(activity), name) < 0; i++) idle();
        return rows(activity);
    }

    static int indexOf(List<String> rows, String name) {
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).endsWith("/" + name)) return i;
        return -1;
    }

    /** The next screen of this program that activity started, passing over the system's permission screen; null if none. */
    static Intent nextScreen(Activity activity) {
        for (Intent started = shadowOf(activity).getNextStartedActivity(); started != null; started = shadowOf(activity).getNextStartedActivity()) {
            if (started.getComponent() != null && activity.getPackageName().equals(started.getComponent().getPackageName())) return started;
        }
        return null;
    }

    /** Long-presses the row of name and picks item from the row menu that pops up. */
    static void rowMenu(actMain activity, String name, int item) {
        rowMenu(activity, 0, name, item);
    }

    static void rowMenu(actMain activity, int page, String name, int item) {
        ExpandableListView list = fileList(activity, page);
        int index = indexOf(rows(activity, page), name);
        assertTrue(name + " in " + rows(activity, page), index >= 0);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(index));
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getExpandableListAdapter().getGroupId(index));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(item).isEnabled());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        idle();
    }

    /** The file tab's page, whose toolbars hold the panel's buttons. */
    static android.view.View filePage(actMain activity) {
        return page(activity, 0);
    }

    static android.view.View page(actMain activity, int page) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager);
        if (pager.getChildCount() == 0) return null;
        return ((androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0)).getLayoutManager().findViewByPosition(page);
    }

    /** Ticks the checkbox of name's row, as in select mode. */
    static void tickRow(actMain activity, String name) {
        ExpandableListView list = fileList(activity);
        int index = indexOf(rows(activity), name);
        assertTrue(name + " in " + rows(activity), index >= 0);
        list.getChildAt(index - list.getFirstVisiblePosition()).findViewById(R.id.checkedTextView).performClick();
    }

    static void tapRow(actMain activity, String name) {
        ExpandableListView list = fileList(activity);
        int index = indexOf(rows(activity), name);
        assertTrue(name + " in " + rows(activity), index >= 0);
        list.performItemClick(list.getChildAt(index), index, list.getExpandableListAdapter().getGroupId(index));
        idle();
    }
}
