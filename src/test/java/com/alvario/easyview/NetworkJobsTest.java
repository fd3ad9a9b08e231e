package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.ServerProfile;

import com.alvario.easyview.settings.AppSettings;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The network hosts' jobs, started from the main screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    private ActivityController<actMain> screen;
    private actMain main;

    @Before
    public void startMainScreen() throws Exception {
        StorageFixture.emptyRoot();
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        AppSettings.getDevices().clear();
        screen = Robolectric.buildActivity(actMain.class).setup();
        main = screen.get();
        Launcher.allowPermissions(main);
        StorageFixture.idle();
    }

    @After
    public void leaveScreen() {
        screen.pause().stop();
    }

    private static void pick(PopupMenu menu, int item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        StorageFixture.idle();
    }

    private static AlertDialog shownDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the host dialog that is shown (fields left null stay as they are) and saves it. */
    private static void fillHost(String name, String host, String port, String user, String password) {
        AlertDialog dialog = shownDialog();
        String[] values = {name, host, port, user, password};
        int[] fields = {R.id.edDeviceName, R.id.edDeviceHost, R.id.edDevicePort, R.id.edDeviceUserID, R.id.edDeviceUserPW};
        for (int i = 0; i < fields.length; i++) if (values[i] != null) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        dialog.findViewById(R.id.btnDeviceAdd_Ok).performClick();
        StorageFixture.idle();
    }

    private void addHost(int menuItem, String name, String host, String port, String user, String password) {
        main.findViewById(R.id.btnMainDevice_Add).performClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), menuItem);
        fillHost(name, host, port, user, password);
    }

    /** Long-presses the device row that shows name and picks item from its menu. */
    private void deviceMenu(String name, int item) {
        RecyclerView rows = main.findViewById(R.id.lvDevice);
        rows.measure(800, 4000);
        rows.layout(0, 0, 800, 4000);
        android.view.View row = null;
        for (int i = 0; i < rows.getChildCount() && row == null; i++) if (shows(rows.getChildAt(i), name)) row = rows.getChildAt(i);
        assertTrue("a row shows " + name, row != null);
        row.performLongClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), item);
    }

    private static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView) return text.contentEquals(((android.widget.TextView) view).getText());
        if (!(view instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static int indexOf(String name) {
        List<ServerProfile> devices = AppSettings.getDevices();
        for (int i = 0; i < devices.size(); i++) if (devices.get(i).getUser().equals(name)) return i;
        return -1;
    }

    @Test
    public void anFtpHostIsAddedEditedReorderedAndDeletedAndADuplicateIsRefused() {
        addHost(40, "office", "127.0.0.1", "2121", "reader", "pw");
        ServerProfile office = AppSettings.getDevices().get(indexOf("office"));
        assertEquals(ServerProfile.Protocol.FTP, office.getProtocol());
        assertEquals("127.0.0.1", office.getHost());
        assertEquals(2121, office.getPort());
        assertEquals("reader", office.getLogin());
        assertEquals("pw", office.getAccount());

        int count = AppSettings.getDevices().size();
        addHost(40, "again", "127.0.0.1", "2121", "reader", "pw");
        assertEquals(main.getString(R.string.msg_device_ftp_data_exist), ShadowToast.getTextOfLatestToast());
        shownDialog().dismiss();
        assertEquals("a duplicate is refused", count, AppSettings.getDevices().size());

        addHost(40, "backup", "127.0.0.1", "2121", "keeper", "pw2");
        deviceMenu("office", 13);
        fillHost(null, null, "2222", null, null);
        assertEquals("edited", 2222, AppSettings.getDevices().get(indexOf("office")).getPort());

        deviceMenu("office", 16);
        main.findViewById(R.id.imgDeviceMoveRight).performClick();
        StorageFixture.idle();
        assertEquals("moved down", indexOf("backup") + 1, indexOf("office"));

        deviceMenu("office", 14);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals("deleted", -1, indexOf("office"));
        assertTrue(indexOf("backup") >= 0);
    }
}
