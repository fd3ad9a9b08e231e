/*
 * Checks that AppSettings writes the sort options and a saved server profile to the
 * "ezview_settings" store. A separate IniConfig opened on that name reads the "list" keys and the
 * "@device" entry back, then reloading AppSettings must give the same values.
 */
package com.alvario.easyview.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.catalog.FileSearcher;
import app.catalog.IniConfig;
import app.catalog.ServerProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    @Test
    public void settingsAndDevicesAreKeptWhereAFreshStoreReadsThemBack() {
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.loadSettings(context);
        AppSettings.setSortType(4);
        AppSettings.setSortReverse(true);
        AppSettings.setFolderFirst(false);
        ServerProfile ftp = new ServerProfile();
        ftp.setProtocol(ServerProfile.Protocol.FTP);
        ftp.setName("nas");
        ftp.setHost("127.0.0.1");
        ftp.setPort(2121);
        assertTrue(AppSettings.saveProfile(context, ftp, true));
        // Saving the same profile twice must still leave a single device, as asserted below.
        assertTrue(AppSettings.saveProfile(context, ftp, true));

        // This IniConfig instance is not the one AppSettings holds, so the values it reads come
        // from the store.
        IniConfig fresh = new IniConfig();
        fresh.setName("ezview_settings");
        fresh.open(context);
        assertEquals(4, fresh.getInt("list", "sortType", 0));
        assertTrue(fresh.getBoolean("list", "sortReverse", false));
        // Each default passed here differs from the written value, so a passing assert means the
        // stored value was read.
        assertFalse(fresh.getBoolean("list", "folderFirst", true));
        ServerProfile stored = ServerProfile.parse(fresh.getPref("@device", ""));
        assertEquals("nas", stored.getName());
        assertEquals(2121, stored.getPort());

        AppSettings.loadSettings(context);
        // Sort type 4, written above, is read back as SIZE order.
        assertEquals(FileSearcher.SortOrder.SIZE, AppSettings.getSortOrder());
        assertEquals(1, AppSettings.getDevices().size());
        // A path whose first element is "nas" resolves to the profile of that name.
        assertEquals("nas", AppSettings.findServerProfile(context, "nas/books/a.txt").getName());
    }
}
