/*
 * Checks that ThemePrefs gives LIGHT for an empty store and for the unknown stored code "17", and
 * that BLUE survives a round trip through a new instance.
 */
package com.alvario.easyview.themes;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemePrefsTest {

    @Test
    public void aChosenThemeIsReadBackAndAnUnknownCodeIsLight() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("theme", Context.MODE_PRIVATE);
        assertEquals(Theme.LIGHT, new ThemePrefs(prefs).getTheme());

        new ThemePrefs(prefs).setTheme(Theme.BLUE);
        assertEquals(Theme.BLUE, new ThemePrefs(prefs).getTheme());

        // Writes the raw string directly, and commit stores it before the next read.
        prefs.edit().putString("theme", "17").commit();
        assertEquals(Theme.LIGHT, new ThemePrefs(prefs).getTheme());
    }
}
