package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The colours of one theme, as ThemeUtils.applyPalette fills them: colour resource ids, and
 * "#AARRGGBB" strings for text, background and the reading states of files and folders.
 */
public class ThemeColors {
	public int backColorRes;
	public int dialogBackgroundRes;
	public int dialogTitleRes;
	public int windowBackgroundRes;

	/** Until a theme is applied, the colours of "dark", the theme ThemeUtils starts with. */
	public String textColor = "#FFE8E8E8";
	public String backColor = "#FF303030";
	public String readColor = "#FF4FC3F7";
	public String readOldColor = "#FFFFB74D";
	public String readDoneColor = "#FF9E9E9E";
	public String readLastColor = "#FF81C784";
	public String readPathColor = "#FF64B5F6";
	public String readPathLastColor = "#FFA5D6A7";
	public String readPathPrevColor = "#FFCE93D8";

	/** Copies every colour of source into this palette. */
	public void backup(ThemeColors source) {
		backColorRes = source.backColorRes;
		dialogBackgroundRes = source.dialogBackgroundRes;
		dialogTitleRes = source.dialogTitleRes;
		windowBackgroundRes = source.windowBackgroundRes;
		textColor = source.textColor;
		backColor = source.backColor;
		readColor = source.readColor;
		readOldColor = source.readOldColor;
		readDoneColor = source.readDoneColor;
		readLastColor = source.readLastColor;
		readPathColor = source.readPathColor;
		readPathLastColor = source.readPathLastColor;
		readPathPrevColor = source.readPathPrevColor;
	}

	/** Copies this palette's colours back into target. */
	public void restore(ThemeColors target) {
		target.backup(this);
	}

	/** Reads the colour strings saved under their field names; missing ones keep their value. */
	public void load(Context context, SharedPreferences prefs) {
		textColor = prefs.getString("textColor", textColor);
		backColor = prefs.getString("backColor", backColor);
		readColor = prefs.getString("readColor", readColor);
		readOldColor = prefs.getString("readOldColor", readOldColor);
		readDoneColor = prefs.getString("readDoneColor", readDoneColor);
		readLastColor = prefs.getString("readLastColor", readLastColor);
		readPathColor = prefs.getString("readPathColor", readPathColor);
		readPathLastColor = prefs.getString("readPathLastColor", readPathLastColor);
		readPathPrevColor = prefs.getString("readPathPrevColor", readPathPrevColor);
	}
}
