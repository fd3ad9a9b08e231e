/*
 * Reads and writes the chosen theme as a decimal string under the key theme.
 */
package com.alvario.easyview.themes;

import android.content.SharedPreferences;

public class ThemePrefs {
	private final SharedPreferences prefs;
	private Theme theme;

	public ThemePrefs(SharedPreferences prefs) {
		this.prefs = prefs;
		try {
			String s = prefs.getString("theme", "0");
			if (s == null || s.isEmpty()) s = "0";
			theme = Theme.fromCode(Integer.parseInt(s));
			// A stored TIMED is resolved here by the hour at load time. getTheme then returns that
			// result until setTheme stores TIMED again.
			theme = theme.resolve();
		} catch (Exception e) { }
	}

	public Theme getTheme() {
		return theme.resolve();
	}

	public ThemePrefs setTheme(Theme theme) {
		this.theme = theme;
		prefs.edit().putString("theme", Integer.toString(theme.getCode())).apply();
		return this;
	}
}
