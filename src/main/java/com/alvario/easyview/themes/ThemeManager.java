/*
 * Loads theme colors and the saved theme from one private preferences file, and passes the theme
 * choice to ThemePrefs.
 */
package com.alvario.easyview.themes;

import android.content.Context;
import android.content.SharedPreferences;

import app.catalog.ThemeColors;

public class ThemeManager {
	private final ThemePrefs themePrefs;
	private final ThemeColors colors;

	public ThemeManager(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("ezview.theme.util", Context.MODE_PRIVATE);
		colors = new ThemeColors();
		colors.load(ctx, prefs);
		themePrefs = new ThemePrefs(prefs);
	}

	public Theme getTheme() { return themePrefs.getTheme(); }
	public ThemePrefs getThemePrefs() { return themePrefs; }
}
