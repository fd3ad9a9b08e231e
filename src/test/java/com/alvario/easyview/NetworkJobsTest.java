package com.alvario.easyview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.ServerProfile;

import com.alvario.easyview.settings.AppSettings;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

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
    /**
     * Kept so that leaveScreen can pause and stop this same activity and signIn can pause and
     * resume it.
     */
    private ActivityController<actMain> screen;
    private actMain main;
    /**
     * Local root holding upload.txt; after a move, copyIntoHost checks that the file has left this
     * folder.
     */
    private File localRoot;

    @Before
    public void startMainScreen() throws Exception {
        // A local file that the upload test copies to a host.
        localRoot = StorageFixture.emptyRoot();
        StorageFixture.write(localRoot, "upload.txt", "sent to the host");
        AppSettings.loadSettings(RuntimeEnvironment.getApplication());
        // Devices persist in static settings across tests, so the list starts empty and the
        // positions that indexOf returns depend only on hosts added in the current test.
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
        // The chosen item is handed straight to the listener that the code set on the popup, and
        // idle then runs whatever work that listener posted.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        StorageFixture.idle();
    }

    /** Taps the add menu's item by the name it shows, as a user does: the item that the code gives id. */
    private void addMenu(int id) {
        main.findViewById(R.id.btnMainDevice_Add).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Add-menu ids start at 40 and follow ADD_MENU_NAMES in order, so id 42 looks up index 2,
        // "SMB"; the item found by that title must also carry id 42.
        String name = ADD_MENU_NAMES[id - 40];
        android.view.MenuItem shown = null;
        // The search goes by shown title, so a menu missing that entry fails the assert below
        // rather than picking some other item.
        for (int i = 0; i < menu.getMenu().size(); i++) if (name.equals(String.valueOf(menu.getMenu().getItem(i).getTitle()))) shown = menu.getMenu().getItem(i);
        assertTrue("the add menu shows " + name, shown != null);
        assertEquals(name, id, shown.getItemId());
        pick(menu, shown.getItemId());
    }

    /**
     * Entry i is the title expected for add-menu id 40 + i; the tests use ids 40 through 47.
     */
    private static final String[] ADD_MENU_NAMES = {"FTP", "SFTP", "SMB", "Google Drive", "Dropbox", "WebDAV", "OneDrive", "OneDrive for Business"};

    private static AlertDialog shownDialog() {
        // The cast throws if the newest dialog is not an AlertDialog; the host form and the rename
        // and delete prompts used below are all read through it.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the host dialog that is shown (fields left null stay as they are) and saves it. */
    private static void fillHost(String name, String host, String port, String user, String password) {
        AlertDialog dialog = shownDialog();
        String[] values = {name, host, port, user, password};
        int[] fields = {R.id.edDeviceName, R.id.edDeviceHost, R.id.edDevicePort, R.id.edDeviceUserID, R.id.edDeviceUserPW};
        // A null value skips its field, so fillHost(null, null, "2222", null, null) on the edit
        // form changes only the port before OK saves it.
        for (int i = 0; i < fields.length; i++) if (values[i] != null) ((EditText) dialog.findViewById(fields[i])).setText(values[i]);
        dialog.findViewById(R.id.btnDeviceAdd_Ok).performClick();
        StorageFixture.idle();
    }

    private void addHost(int menuItem, String name, String host, String port, String user, String password) {
        addMenu(menuItem);
        fillHost(name, host, port, user, password);
    }

    /** Long-presses the device row that shows name and picks item from its menu. */
    private void deviceMenu(String name, int item) {
        RecyclerView rows = main.findViewById(R.id.lvDevice);
        // Measured and laid out by hand in a tall box so that the RecyclerView creates child views
        // for its rows; the loop below sees only rows that have been laid out.
        rows.measure(800, 4000);
        rows.layout(0, 0, 800, 4000);
        android.view.View row = null;
        for (int i = 0; i < rows.getChildCount() && row == null; i++) if (shows(rows.getChildAt(i), name)) row = rows.getChildAt(i);
        assertTrue("a row shows " + name, row != null);
        // The long press opens the row's popup, which pick then answers with item.
        row.performLongClick();
        pick(ShadowPopupMenu.getLatestPopupMenu(), item);
    }

    private static boolean shows(android.view.View view, String text) {
        // Case aside: the folder dialog shows a share's name capitalised.
        if (view instanceof android.widget.TextView) return text.equalsIgnoreCase(String.valueOf(((android.widget.TextView) view).getText()));
        if (!(view instanceof android.view.ViewGroup)) return false;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static int indexOf(String name) {
        List<ServerProfile> devices = AppSettings.getDevices();
        // Matches on getUser(), which is where the name typed into the dialog's first field ends
        // up (the host saved as "office" is found this way); -1 when no device matches, which the
        // deletion assert expects.
        for (int i = 0; i < devices.size(); i++) if (devices.get(i).getUser().equals(name)) return i;
        return -1;
    }

    @Test
    public void anFtpHostIsAddedEditedReorderedAndDeletedAndADuplicateIsRefused() {
        // Id 40 is FTP; the saved profile is read back field by field, with the port parsed from
        // "2121" to the number 2121.
        addHost(40, "office", "127.0.0.1", "2121", "reader", "pw");
        ServerProfile office = AppSettings.getDevices().get(indexOf("office"));
        assertEquals(ServerProfile.Protocol.FTP, office.getProtocol());
        assertEquals("127.0.0.1", office.getHost());
        assertEquals(2121, office.getPort());
        assertEquals("reader", office.getLogin());
        assertEquals("pw", office.getAccount());

        int count = AppSettings.getDevices().size();
        // The same host, port and login under another name are refused with a toast; the form
        // stays open and is dismissed here, and the device count is unchanged.
        addHost(40, "again", "127.0.0.1", "2121", "reader", "pw");
        assertEquals(main.getString(R.string.msg_device_ftp_data_exist), ShadowToast.getTextOfLatestToast());
        shownDialog().dismiss();
        assertEquals("a duplicate is refused", count, AppSettings.getDevices().size());

        addHost(40, "backup", "127.0.0.1", "2121", "keeper", "pw2");
        // Row-menu item 13 brings back the host form for office; only the port is changed, to
        // 2222.
        deviceMenu("office", 13);
        fillHost(null, null, "2222", null, null);
        assertEquals("edited", 2222, AppSettings.getDevices().get(indexOf("office")).getPort());

        // After item 16, a tap on imgDeviceMoveRight leaves office directly after backup in the
        // saved order.
        deviceMenu("office", 16);
        main.findViewById(R.id.imgDeviceMoveRight).performClick();
        StorageFixture.idle();
        assertEquals("moved down", indexOf("backup") + 1, indexOf("office"));

        // Item 14 asks for confirmation; the positive button removes office while backup stays.
        deviceMenu("office", 14);
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StorageFixture.idle();
        assertEquals("deleted", -1, indexOf("office"));
        assertTrue(indexOf("backup") >= 0);

        // The host dialog names its fields, and each protocol shows its own parts.
        addMenu(40);
        AlertDialog form = shownDialog();
        for (int field : new int[] {R.id.edDeviceName, R.id.edDeviceHost, R.id.edDevicePort, R.id.edDeviceInitPath, R.id.edDeviceUserID, R.id.edDeviceUserPW}) {
            // Every field of the FTP form must show a non-empty hint and be on screen.
            assertTrue("a field without a name", ((EditText) form.findViewById(field)).getHint().length() > 0 && form.findViewById(field).isShown());
        }
        assertEquals("Cancel", ((android.widget.TextView) form.findViewById(R.id.btnDeviceAdd_Cancel)).getText().toString());
        assertEquals("OK", ((android.widget.TextView) form.findViewById(R.id.btnDeviceAdd_Ok)).getText().toString());
        assertTrue("FTP's passive mode", form.findViewById(R.id.chkDevicePassive).isShown());
        form.findViewById(R.id.btnDeviceAdd_Cancel).performClick();
        // Id 42 is SMB; its form must hide both the passive-mode and the anonymous-login
        // checkboxes.
        addMenu(42);
        assertFalse("SMB has no passive mode", shownDialog().findViewById(R.id.chkDevicePassive).isShown());
        assertFalse("nor an anonymous login", shownDialog().findViewById(R.id.chkDeviceAnonymous).isShown());
        shownDialog().findViewById(R.id.btnDeviceAdd_Cancel).performClick();

        // The other hosts' add menu items give their protocols.
        addHost(41, "sftp", "127.0.0.1", "22", "reader", "pw");
        addHost(42, "smb", "127.0.0.1", "445", "reader", "pw");
        addHost(45, "dav", "127.0.0.1", "80", "reader", "pw");
        assertEquals(ServerProfile.Protocol.SFTP, AppSettings.getDevices().get(indexOf("sftp")).getProtocol());
        assertEquals(ServerProfile.Protocol.SMB, AppSettings.getDevices().get(indexOf("smb")).getProtocol());
        assertEquals(ServerProfile.Protocol.WEBDAV, AppSettings.getDevices().get(indexOf("dav")).getProtocol());
    }

    /** An FTP server on 127.0.0.1 (a free port) with the user reader/pw at home. */
    private static FtpServer startFtp(File home) throws Exception {
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The users file is created next to home, not inside it, so it is not among the files the
        // server shares.
        File file = new File(home, "../" + home.getName() + "-users.properties");
        file.createNewFile();
        users.setFile(file);
        UserManager manager = users.createUserManager();
        BaseUser reader = new BaseUser();
        reader.setName("reader");
        reader.setPassword("pw");
        reader.setHomeDirectory(home.getPath());
        // WritePermission lets reader upload, rename and delete; the host jobs depend on it.
        reader.setAuthorities(java.util.Collections.singletonList(new WritePermission()));
        manager.save(reader);
        FtpServerFactory factory = new FtpServerFactory();
        factory.setUserManager(manager);
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the listener bind any free port; portOf reads back the port it took.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }

    private static int portOf(FtpServer server) {
        // The cast to the library's default server reaches the listener registered as "default" in
        // startFtp.
        return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
    }

    /** Adds a host (add menu item) for the server's port and opens it from the device list. */
    private void openHost(int menuItem, int port, String password) {
        addHost(menuItem, "office", "127.0.0.1", String.valueOf(port), "reader", password);
        openDevice();
    }

    private void openDevice() {
        RecyclerView rows = main.findViewById(R.id.lvDevice);
        rows.measure(800, 4000);
        rows.layout(0, 0, 800, 4000);
        // Taps the first row; in every test that calls this, the host just added is the only
        // device, and the SMB test clears the list before it adds a second host.
        rows.getChildAt(0).performClick();
        StorageFixture.idle();
    }

    private static File hostHome() throws Exception {
        // remote.txt is to be read, old.txt renamed and gone.txt deleted by listOpenRenameDelete;
        // each file's content only has to be non-empty.
        File home = java.nio.file.Files.createTempDirectory("host-home").toFile();
        StorageFixture.write(home, "remote.txt", "read from the host");
        StorageFixture.write(home, "old.txt", "to be renamed");
        StorageFixture.write(home, "gone.txt", "to be deleted");
        return home;
    }

    /**
     * From the main screen's local page, upload.txt is ticked and copied (or moved); in the folder
     * dialog the host "office" is picked from its device list and its root is the target.
     */
    private void copyIntoHost(File home, String device, String share, boolean move) throws Exception {
        StorageFixture.waitForRow(main, "upload.txt");
        android.view.View page = StorageFixture.filePage(main);
        // btnToolBar_FileDel is tapped before tickRow so that the row can be ticked;
        // listOpenRenameDelete does the same before it deletes.
        page.findViewById(R.id.btnToolBar_FileDel).performClick();
        StorageFixture.idle();
        StorageFixture.tickRow(main, "upload.txt");
        page.findViewById(move ? R.id.btnToolBar_Move : R.id.btnToolBar_Copy).performClick();
        StorageFixture.idle();
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        RecyclerView hosts = picker.findViewById(R.id.lvDevice);
        int[] at = new int[2];
        hosts.getLocationInWindow(at);
        // The device list must start in the upper half of the dialog so that a user sees it
        // without scrolling.
        assertTrue("the device list is in sight: " + at[1], at[1] < picker.getWindow().getDecorView().getHeight() / 2);
        hosts.measure(800, 4000);
        hosts.layout(0, 0, 800, 4000);
        android.view.View office = null;
        for (int i = 0; i < hosts.getChildCount() && office == null; i++) if (shows(hosts.getChildAt(i), device)) office = hosts.getChildAt(i);
        assertTrue("the host in the folder dialog", office != null);
        android.widget.TextView path = picker.findViewById(R.id.txtFilePath);
        String local = path.getText().toString();
        office.performClick();
        // As a user does, OK waits until the dialog shows the host's folder.
        for (int i = 0; i < 30 && local.equals(path.getText().toString()); i++) StorageFixture.idle();
        if (share != null) {
            // An SMB host opens at its share list; the share is opened as the target.
            android.widget.ExpandableListView shares = picker.findViewById(R.id.lvFile_File);
            shares.measure(800, 4000);
            shares.layout(0, 0, 800, 4000);
            int row = -1;
            for (int i = 0; i < shares.getChildCount() && row < 0; i++) if (shows(shares.getChildAt(i), share)) row = i;
            assertTrue("the share in the folder dialog", row >= 0);
            String root = path.getText().toString();
            // performItemClick passes the row's position and id as a tap on the share would, and
            // the loop below then waits for the path label to change again.
            shares.performItemClick(shares.getChildAt(row), row, shares.getItemIdAtPosition(row));
            for (int i = 0; i < 30 && root.equals(path.getText().toString()); i++) StorageFixture.idle();
        }
        picker.findViewById(R.id.btnOk).performClick();
        // A host makes the file before it writes it: the wait is for its content.
        for (int i = 0; i < 30 && new File(home, "upload.txt").length() < "sent to the host".length(); i++) StorageFixture.idle();
        assertTrue("uploaded", new File(home, "upload.txt").exists());
        assertEquals("sent to the host", new String(java.nio.file.Files.readAllBytes(new File(home, "upload.txt").toPath()), java.nio.charset.StandardCharsets.UTF_8));
        // This loop runs only for a move, until the local file is gone; the assert then expects
        // the file to remain exactly when move is false.
        for (int i = 0; i < 30 && move && new File(localRoot, "upload.txt").exists(); i++) StorageFixture.idle();
        assertEquals("a moved file leaves the local folder", !move, new File(localRoot, "upload.txt").exists());
    }

    /** A host of the add menu item on the port: a local file is copied in, then the host is opened and its jobs run. */
    private void hostJobs(int menuItem, int port, File home, String share) throws Exception {
        addHost(menuItem, "office", "127.0.0.1", String.valueOf(port), "reader", "pw");
        // FTP's upload is a move, the others' a copy.
        copyIntoHost(home, "office", share, menuItem == 40);
        openDevice();
        if (share != null) {
            // An SMB host opens at its share list, so the share row is tapped to reach remote.txt.
            StorageFixture.waitForRow(main, share);
            StorageFixture.tapRow(main, share);
        }
        listOpenRenameDelete(home);
    }

    /** On the opened host: its folder is listed, a file opens in the reader, one is renamed, one deleted. */
    private void listOpenRenameDelete(File home) {
        List<String> listed = StorageFixture.waitForRow(main, "remote.txt");
        assertTrue(String.valueOf(listed), StorageFixture.indexOf(listed, "remote.txt") >= 0);

        StorageFixture.tapRow(main, "remote.txt");
        Intent viewer = null;
        // Up to ten idle rounds for the download to finish and the reader screen to be started.
        for (int i = 0; i < 10 && viewer == null; i++) {
            StorageFixture.idle();
            viewer = StorageFixture.nextScreen(main);
        }
        assertTrue("the downloaded file opens in the reader", viewer != null && viewer.getComponent().getClassName().equals(actViewText.class.getName()));

        // Row-menu item 12 opens the rename dialog, whose new name is typed into edFileRenameNew.
        StorageFixture.rowMenu(main, "old.txt", 12);
        AlertDialog rename = shownDialog();
        ((EditText) rename.findViewById(R.id.edFileRenameNew)).setText("new.txt");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 10 && !new File(home, "new.txt").exists(); i++) StorageFixture.idle();
        assertTrue("renamed on the host", new File(home, "new.txt").exists() && !new File(home, "old.txt").exists());
        List<String> renamed = StorageFixture.waitForRow(main, "new.txt");
        // The rename must show both on the host and in the list: new.txt present and old.txt
        // absent.
        assertTrue("the list shows the new name: " + renamed, StorageFixture.indexOf(renamed, "new.txt") >= 0 && StorageFixture.indexOf(renamed, "old.txt") < 0);

        android.view.View page = StorageFixture.filePage(main);
        page.findViewById(R.id.btnToolBar_FileDel).performClick();
        StorageFixture.idle();
        StorageFixture.tickRow(main, "gone.txt");
        page.findViewById(R.id.btnToolBar_Del).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 30 && new File(home, "gone.txt").exists(); i++) StorageFixture.idle();
        assertFalse("deleted on the host", new File(home, "gone.txt").exists());
        // The file can leave the host before the list is refreshed, so the list is polled on its
        // own; the latest toast is added to the failure message.
        for (int i = 0; i < 30 && StorageFixture.indexOf(StorageFixture.rows(main), "gone.txt") >= 0; i++) StorageFixture.idle();
        assertEquals("the folder's list no longer shows it; last message: " + ShadowToast.getTextOfLatestToast(), -1, StorageFixture.indexOf(StorageFixture.rows(main), "gone.txt"));
    }

    @Test
    public void anFtpHostUploadsListsOpensRenamesAndDeletesRemoteFiles() throws Exception {
        File home = hostHome();
        FtpServer server = startFtp(home);
        try {
            hostJobs(40, portOf(server), home, null);
        } finally {
            // The server is stopped in finally so that a failed assert does not leave it running
            // with its port bound.
            server.stop();
        }
    }

    /** An SSH server with SFTP on 127.0.0.1 (port, 0 for a free one), user reader/pw, rooted at home. */
    private static SshServer startSftp(File home, int port) throws Exception {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(port);
        // The host key file is named after home's path, so each home gets its own key; a server
        // started on another home answers with a different key.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(home.getPath() + "-hostkey.ser").toPath()));
        // Only the pair reader/pw is accepted; any other pair fails authentication.
        server.setPasswordAuthenticator((user, password, session) -> "reader".equals(user) && "pw".equals(password));
        server.setSubsystemFactories(java.util.Collections.singletonList(new SftpSubsystemFactory()));
        // The client sees home as the root of the file system.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
        return server;
    }

    @Test
    public void anSftpHostUploadsListsOpensRenamesAndDeletesRemoteFiles() throws Exception {
        File home = hostHome();
        SshServer server = startSftp(home, 0);
        try {
            hostJobs(41, server.getPort(), home, null);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anSftpHostThatAnswersWithAnotherKeyListsNothing() throws Exception {
        File home = hostHome();
        SshServer server = startSftp(home, 0);
        // The bound port is kept so that the second server can listen on exactly the same one.
        int port = server.getPort();
        openHost(41, port, "pw");
        assertTrue(StorageFixture.indexOf(StorageFixture.waitForRow(main, "remote.txt"), "remote.txt") >= 0);
        server.stop();
        // Another server, with its own key, on the same address and port.
        File other = java.nio.file.Files.createTempDirectory("other-home").toFile();
        StorageFixture.write(other, "other.txt", "from another server");
        // Same address and port but another home, and so another host key; after the first key was
        // seen, the app must not list other.txt.
        server = startSftp(other, port);
        try {
            openDevice();
            assertEquals("nothing listed", -1, StorageFixture.indexOf(StorageFixture.waitForRow(main, "other.txt"), "other.txt"));
        } finally {
            server.stop();
        }
    }

    /**
     * Debian's apache2 with mod_dav_fs serving home on 127.0.0.1 (a free port); .ci/run installs
     * apache2. Run as root, it serves as nobody, so the folders are opened to every user.
     */
    private static Process startWebDav(File home, int port) throws Exception {
        File run = java.nio.file.Files.createTempDirectory("dav-run").toFile();
        // Only when the tests run as root does the config switch apache2 to nobody/nogroup, and
        // that user must then be able to reach home and run.
        boolean root = "root".equals(System.getProperty("user.name"));
        // Execute permission for all lets other users enter both folders; home's entries and the
        // two folders are then made readable and writable by all so the server can read, rename
        // and delete.
        for (File file : new File[] {home, run}) file.setExecutable(true, false);
        List<File> opened = new java.util.ArrayList<>(java.util.Arrays.asList(home.listFiles()));
        opened.add(home);
        opened.add(run);
        for (File file : opened) {
            file.setReadable(true, false);
            file.setWritable(true, false);
        }
        // A minimal config: the event MPM, authz_core for Require, DAV with its file-system back
        // end and a lock database under run, and DAV turned on for home alone.
        String conf = String.join("\n", "ServerRoot /usr/lib/apache2", "ServerName 127.0.0.1", "Listen 127.0.0.1:" + port,
                "PidFile " + run + "/httpd.pid", "ErrorLog " + run + "/error.log",
                "LoadModule mpm_event_module modules/mod_mpm_event.so", "LoadModule authz_core_module modules/mod_authz_core.so",
                "LoadModule dav_module modules/mod_dav.so", "LoadModule dav_fs_module modules/mod_dav_fs.so",
                "DAVLockDB " + run + "/lock", "DocumentRoot " + home,
                "<Directory " + home + ">", "Dav On", "Require all granted", "</Directory>",
                root ? "User nobody\nGroup nogroup" : "");
        File file = new File(run, "httpd.conf");
        java.nio.file.Files.write(file.toPath(), conf.getBytes("UTF-8"));
        // -DFOREGROUND keeps apache2 as this child process, so destroy in the test's finally stops
        // it.
        Process server = new ProcessBuilder("apache2", "-f", file.getPath(), "-DFOREGROUND").redirectErrorStream(true).start();
        // Returns only once the port accepts a connection.
        waitForPort(port, "apache2");
        return server;
    }

    private static void waitForPort(int port, String server) throws Exception {
        // Up to 100 attempts 100 ms apart, about ten seconds, before the start counts as failed.
        for (int i = 0; i < 100; i++) {
            try (java.net.Socket probe = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(server + " did not start");
    }

    private static int freePort() throws Exception {
        // Binds port 0 and closes the socket at once, returning a port that was free a moment
        // earlier for a server started outside this JVM.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void aWebDavHostUploadsListsOpensRenamesAndDeletesRemoteFiles() throws Exception {
        File home = hostHome();
        int port = freePort();
        Process server = startWebDav(home, port);
        try {
            hostJobs(45, port, home, null);
        } finally {
            server.destroy();
        }
    }

    /**
     * Samba's smbd on 127.0.0.1 (a free port) with a config under a temporary folder: the share
     * "share" at home and the user reader/pw (a name mapped to the user that runs the tests, as smbd
     * serves only system users; .ci/run runs as root and installs samba).
     */
    private static Process startSmb(File home, int port) throws Exception {
        File run = java.nio.file.Files.createTempDirectory("smb-run").toFile();
        String user = System.getProperty("user.name");
        // Maps the system user running the tests to the login reader, so the app signs in as
        // reader while smbd checks the system user.
        java.nio.file.Files.write(new File(run, "users.map").toPath(), (user + " = reader\n").getBytes("UTF-8"));
        // smbd listens only on the loopback interface, at the given port.
        StringBuilder conf = new StringBuilder("[global]\nsmb ports = " + port + "\ninterfaces = lo\nbind interfaces only = yes\n");
        // Each state folder is placed under run, with spaces in the setting name turned into
        // dashes, so smbd writes no system paths; stopSmb later reads the pid-directory folder.
        for (String dir : new String[] {"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
            File folder = new File(run, dir.replace(' ', '-'));
            folder.mkdirs();
            conf.append(dir).append(" = ").append(folder).append('\n');
        }
        // The log and the user map live under run; printing is turned off, and the writable share
        // "share" serves home.
        conf.append("log file = ").append(run).append("/log\nusername map = ").append(run).append("/users.map\n")
                .append("load printers = no\ndisable spoolss = yes\n[share]\npath = ").append(home).append("\nread only = no\n");
        File file = new File(run, "smb.conf");
        java.nio.file.Files.write(file.toPath(), conf.toString().getBytes("UTF-8"));
        // -s makes smbpasswd read the password twice from standard input, which is why "pw" is
        // written twice; -a adds the user to this config's database, and a non-zero exit fails the
        // test.
        Process password = new ProcessBuilder("smbpasswd", "-c", file.getPath(), "-s", "-a", user).redirectErrorStream(true).start();
        password.getOutputStream().write("pw\npw\n".getBytes("UTF-8"));
        password.getOutputStream().close();
        assertEquals("smbpasswd", 0, password.waitFor());
        // -F keeps smbd as this child process, and its output is written to run/out.
        Process server = new ProcessBuilder("smbd", "-s", file.getPath(), "-F").redirectErrorStream(true)
                .redirectOutput(new File(run, "out")).start();
        // Recorded so that stopSmb can find the pid files of the processes smbd starts.
        SMB_RUN.put(server, run);
        waitForPort(port, "smbd");
        return server;
    }

    @Test
    public void anSmbHostUploadsListsSharesOpensRenamesAndDeletesRemoteFiles() throws Exception {
        File home = hostHome();
        int port = freePort();
        Process server = startSmb(home, port);
        try {
            // Id 42 with the share "share": the copy opens that share in the folder dialog, and
            // the listing taps it before the file jobs run.
            hostJobs(42, port, home, "share");
        } finally {
            stopSmb(server);
        }
    }

    @Test
    public void anSmbHostAddedFromTheMenuOpensAtItsFolderOrListsItsShares() throws Exception {
        File home = hostHome();
        int port = freePort();
        Process server = startSmb(home, port);
        try {
            addMenu(42);
            ((EditText) shownDialog().findViewById(R.id.edDeviceInitPath)).setText("share");
            fillHost("nas", "127.0.0.1", String.valueOf(port), "reader", "pw");
            openDevice();
            List<String> listed = StorageFixture.waitForRow(main, "remote.txt");
            assertTrue(String.valueOf(listed), StorageFixture.indexOf(listed, "remote.txt") >= 0);

            // Without a folder, tapping the host lists its shares.
            AppSettings.getDevices().clear();
            addHost(42, "all", "127.0.0.1", String.valueOf(port), "reader", "pw");
            openDevice();
            listed = StorageFixture.waitForRow(main, "share");
            assertTrue(String.valueOf(listed), StorageFixture.indexOf(listed, "share") >= 0);
        } finally {
            stopSmb(server);
        }
    }

    /** Stops smbd and every process it started (samba-dcerpcd, the rpcd workers), by their ids. */
    private static void stopSmb(Process server) throws Exception {
        List<ProcessHandle> started = new java.util.ArrayList<>();
        // Descendants are collected while smbd still runs, before it is destroyed.
        server.descendants().forEach(started::add);
        File pids = new File(SMB_RUN.get(server), "pid-directory");
        // Each .pid file in pid-directory should hold one process id; content that is not all
        // digits is skipped, and a missing folder yields no files.
        File[] files = pids.listFiles((dir, name) -> name.endsWith(".pid"));
        for (File file : files == null ? new File[0] : files) {
            String pid = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").trim();
            if (pid.matches("\\d+")) ProcessHandle.of(Long.parseLong(pid)).ifPresent(started::add);
        }
        server.destroy();
        for (ProcessHandle process : started) process.destroy();
        server.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** The run folder (config, pid files) of each smbd that the tests start. */
    private static final java.util.Map<Process, File> SMB_RUN = new java.util.HashMap<>();

    @Test
    public void aWrongFtpPasswordListsNothing() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("ftp-home").toFile();
        StorageFixture.write(home, "remote.txt", "read from the host");
        FtpServer server = startFtp(home);
        try {
            // The same server, but the host is saved with the password "wrong", which the FTP user
            // manager rejects.
            openHost(40, portOf(server), "wrong");
            // The source reports the failed connection (5004); the main screen stays up and lists nothing.
            assertEquals("nothing listed", -1, StorageFixture.indexOf(StorageFixture.waitForRow(main, "remote.txt"), "remote.txt"));
            assertFalse(main.isFinishing());
        } finally {
            server.stop();
        }
    }

    /**
     * The user on the sign-in screen, then back in the app: Google's screen (the stand-in's) is
     * confirmed with the account it offers, or cancelled; the other services' stand-ins sign in
     * when their sign-in starts.
     */
    private void signIn(boolean confirm) {
        // Five idle rounds let the add action start its sign-in screens before they are read.
        for (int i = 0; i < 5; i++) StorageFixture.idle();
        // Every activity started for a result is drained; only the Google sign-in intent is
        // answered, with OK and its own intent as the data, or with CANCELED and no data.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult(); started != null;
                started = shadowOf(main).getNextStartedActivityForResult()) {
            if ("com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(started.intent.getAction())) {
                shadowOf(main).receiveResult(started.intent, confirm ? android.app.Activity.RESULT_OK : android.app.Activity.RESULT_CANCELED, confirm ? started.intent : null);
            }
        }
        // Pause then resume runs the screen's resume path, as coming back from a sign-in screen
        // does.
        screen.pause().resume();
        StorageFixture.idle();
    }

    /**
     * Signs in through the add menu item (the sign-in stand-in), which opens the account's root:
     * a folder is listed and left, then the root: list, open, rename, delete; then a local file is
     * copied into the account shown as device.
     */
    private void cloudJobs(int menuItem, File home, String device) throws Exception {
        new File(home, "folder").mkdirs();
        // Each file's content is its own relative name, so old.txt holds "old.txt"; inner.txt is
        // checked after folder is tapped.
        for (String name : new String[] {"remote.txt", "old.txt", "gone.txt", "folder/inner.txt"}) StorageFixture.write(home, name, name);
        addMenu(menuItem);
        signIn(true);
        StorageFixture.waitForRow(main, "folder");
        StorageFixture.tapRow(main, "folder");
        assertTrue("a folder is listed", StorageFixture.indexOf(StorageFixture.waitForRow(main, "inner.txt"), "inner.txt") >= 0);
        // btnToolBar_FolderUp goes back to the root, where listOpenRenameDelete expects
        // remote.txt.
        StorageFixture.filePage(main).findViewById(R.id.btnToolBar_FolderUp).performClick();
        listOpenRenameDelete(home);
        // Switches back to local storage so that copyIntoHost starts from upload.txt in localRoot.
        main.findViewById(R.id.layerMainDevice_SD).performClick();
        StorageFixture.idle();
        copyIntoHost(home, device, null, false);
    }

    @Test
    public void aOneDriveAccountSignsInListsOpensRenamesDeletesAndUploads() throws Exception {
        // Home lies in the app's own files folder rather than in a temporary folder, and the
        // device list shows the account as onedrive_onedrive.
        cloudJobs(46, new File(main.getFilesDir(), "onedrive"), "onedrive_onedrive");
        // Switch account: signed out, the device removed, the account signed in again and opened.
        deviceMenu("onedrive_onedrive", 17);
        assertEquals(1, AppSettings.getDevices().size());
        assertTrue(StorageFixture.indexOf(StorageFixture.waitForRow(main, "upload.txt"), "upload.txt") >= 0);
    }

    @Test
    public void aOneDriveBusinessAccountSignsInListsOpensRenamesDeletesAndUploads() throws Exception {
        cloudJobs(47, new File(main.getFilesDir(), "onedrive"), "onebiz_onebiz");
    }

    /** The service's stand-in serves home; the setting "server" in the preferences points the app at it. */
    private void standInJobs(int menuItem, String preferences, com.alvario.easyview.standin.LoopbackServer service, File home, String device) throws Exception {
        try {
            // commit writes synchronously, so the server URL is stored before the add menu starts
            // the sign-in.
            main.getSharedPreferences(preferences, android.content.Context.MODE_PRIVATE).edit().putString("server", service.getUrl()).commit();
            cloudJobs(menuItem, home, device);
        } finally {
            // The service is stopped in finally, even when a job fails.
            service.stop();
        }
    }

    @Test
    public void aDropboxAccountSignsInListsOpensRenamesDeletesAndUploads() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("dropbox").toFile();
        standInJobs(44, "ezview_dropbox", new com.alvario.easyview.standin.LocalDropboxServer(home), home, "dropbox_local.user");
    }

    @Test
    public void aGoogleDriveAccountSignsInListsOpensRenamesDeletesAndUploads() throws Exception {
        File home = java.nio.file.Files.createTempDirectory("gdrive").toFile();
        standInJobs(43, "ezview_gdrive", new com.alvario.easyview.standin.LocalDriveServer(home), home, "gdrive_local.user");
    }

    @Test
    public void aCancelledGoogleSignInLeavesNoDevice() {
        // Id 43 is Google Drive; a cancelled sign-in must leave no device saved.
        addMenu(43);
        signIn(false);
        assertEquals(0, AppSettings.getDevices().size());
    }
}
