/*
 * Chooses, stores and paints the app's colour theme. applyTheme or applySavedTheme stores a theme
 * through the lazily created ThemeManager. applyPalette then resolves that theme's colours into
 * the shared palette, sets useDarkIcons and returns the name that becomes the static themeName.
 * Those two static values steer every later lookup: getResourceId turns a plain name into a
 * dark-icon or theme-prefixed variant, and the view helpers use that to set images, backgrounds
 * and black or white text. Views styled before a palette is applied pick up the previous theme.
 * Most helpers catch all exceptions and leave views as they were.
 */
package com.alvario.easyview.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import app.catalog.AppUtils;
import app.catalog.ThemeColors;

import com.alvario.easyview.R;
import com.alvario.easyview.themes.Theme;
import com.alvario.easyview.themes.ThemeManager;
import com.alvario.easyview.themes.ThemePrefs;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;

public class ThemeUtils {
    /**
     * Shared palette that applyTheme refills with resolved colours; register passes it to
     * paletteObserver.backup and unregister to paletteObserver.restore.
     */
    public static final ThemeColors palette = new ThemeColors();
    /**
     * Touched only by register and unregister, which the registered flag keeps from running twice
     * in a row.
     */
    public static final ThemeColors paletteObserver = new ThemeColors();

    /**
     * Set by applyPalette from whether the back colour is dark; while true, getResourceId first
     * tries an "icon_dark_" prefixed name whenever its last argument is true.
     */
    public static boolean useDarkIcons = false;
    /**
     * Starts as "dark" until setThemeName or applyTheme changes it; every themed resource lookup
     * and the black or white text choice read it, always compared case-insensitively.
     */
    private static String themeName = "dark";
    /**
     * Created by the first getManager call with that call's context, then reused.
     */
    private static ThemeManager manager;

    /**
     * Makes repeated register or unregister calls do nothing until the opposite call runs.
     */
    private static boolean registered = false;

    /**
     * Sets one background colour on each view, plus a text colour: black only when the flag is
     * true and themeName is "light", "pink" or "blue_bkup", otherwise white. Null views are
     * skipped, and a null root returns before any view is touched. Because one try wraps the whole
     * loop, an exception on one view leaves the remaining views unchanged.
     */
    public static void applyColorToViews(View root, boolean theme, int background, View... views) {
        if (root == null) return;

        try {
            // Reuses the parameter for the combined test: flag true with themeName "Pink" gives
            // true and black text; flag true with "dark" gives false and white text.
            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            ArrayList<View> viewList = new ArrayList<>(Arrays.asList(views));

            for (View v : viewList) {
                if (v == null) continue;

                v.setBackgroundColor(background);

                // SwitchCompat, Button and EditText all descend from TextView, so those branches
                // call the same setTextColor. TabLayout is not a TextView and gets the colour for
                // both normal and selected tab text.
                if (v instanceof SwitchCompat) {
                    ((SwitchCompat) v).setTextColor(textColor);
                } else if (v instanceof Button) {
                    ((Button) v).setTextColor(textColor);
                } else if (v instanceof EditText) {
                    ((EditText) v).setTextColor(textColor);
                } else if (v instanceof TextView) {
                    ((TextView) v).setTextColor(textColor);
                } else if (v instanceof TabLayout) {
                    ((TabLayout) v).setTabTextColors(textColor, textColor);
                }
            }
        }
        catch(Exception ignored){ }
    }

    /**
     * Colours views like applyColorToViews, but finds each id under root; ids that match nothing
     * are skipped.
     */
    public static void applyColorToViewIds(View root, boolean theme, int background, Integer... viewIds) {
        if (root == null) return;

        try {
            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            ArrayList<Integer> idList = new ArrayList<>(Arrays.asList(viewIds));

            for (Integer viewId : idList) {
                View v = root.findViewById(viewId);
                if (v == null) continue;

                v.setBackgroundColor(background);

                if (v instanceof SwitchCompat) {
                    ((SwitchCompat) v).setTextColor(textColor);
                } else if (v instanceof Button) {
                    ((Button) v).setTextColor(textColor);
                } else if (v instanceof EditText) {
                    ((EditText) v).setTextColor(textColor);
                } else if (v instanceof TextView) {
                    ((TextView) v).setTextColor(textColor);
                } else if (v instanceof TabLayout) {
                    ((TabLayout) v).setTabTextColors(textColor, textColor);
                }
            }
        }
        catch(Exception ignored){ }
    }

    /**
     * Stored without checks and used from the next lookup on; views already styled keep their look
     * until styled again.
     */
    public static void setThemeName(String value) {
        themeName = value;
    }

    /**
     * Looks the view up in the activity's layout, so the context must be an Activity; any other
     * context throws inside the try and nothing changes.
     */
    public static void setViewDrawable(Context context, int viewId, String name) {
        if (context == null) return;
        try {
            View view = ((Activity) context).findViewById(viewId);
            setImageByName(context, view, name);
        }
        catch(Exception ignored){ }
    }

    /**
     * Resolves name to a drawable through getResourceId with theme variants enabled, and sets it
     * only on an ImageView. Other view types, or a name that resolves to id 0, leave the view as
     * it was.
     */
    public static void setImageByName(Context context, View view, String name) {
        if (context == null) return;
        if (view == null) return;

        try {
            String theme = themeName;
            int resId = getResourceId(context, theme, "drawable", name, true);
            if (resId <= 0) return;

            if (view instanceof ImageView) ((ImageView) view).setImageResource(resId);
        }
        catch(Exception ignored){ }
    }

    /**
     * Same as the three-argument form, but takes the context from the view itself.
     */
    public static void setImageByName(View view, String name) {
        if (view == null) return;

        try {
            Context context = view.getContext();

            int resId = getResourceId(context, themeName, "drawable", name, true);
            if (resId <= 0) return;

            if (view instanceof ImageView) ((ImageView) view).setImageResource(resId);
        }
        catch(Exception ignored){ }
    }

    /**
     * Reads colorRes as a colour string through AppUtils and darkens it on the light themes. Pure
     * white ("#FFFFFF" or "#FFFFFFFF") becomes opaque black; any other value goes to
     * AppUtils.blendColorStrings with opaque black and 0.5. Color.parseColor throws on a string it
     * cannot parse, which ends the call with no change.
     */
    public static void setTextColorById(Context context, int viewId, int colorRes) {
        if (context == null) return;

        try {
            View view = ((Activity) context).findViewById(viewId);
            if (view == null) return;

            if (colorRes == 0) return;

            // Upper-casing lets the white test match "#ffffff" as well as "#FFFFFF".
            String textColor = AppUtils.getStringResource(context, colorRes).toUpperCase();

            // No caller flag here: any of the three light names triggers the darkening.
            boolean theme = (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            if (theme) {
                textColor = (textColor.equals("#FFFFFFFF") || textColor.equals("#FFFFFF")) ? "#FF000000" : AppUtils.blendColorStrings(textColor, "#FF000000", 0.5f);
            }

            int color = Color.parseColor(textColor);

            if (view instanceof SwitchCompat) ((SwitchCompat) view).setTextColor(color);
            else if (view instanceof Button) ((Button) view).setTextColor(color);
            else if (view instanceof EditText) ((EditText) view).setTextColor(color);
            else if (view instanceof TextView) ((TextView) view).setTextColor(color);
            else if (view instanceof TabLayout) ((TabLayout) view).setTabTextColors(color, color);
        }
        catch(Exception ignored){ }
    }

    /**
     * Sets a themed drawable as the background, then the same black or white text colour as
     * applyColorToViews. If the name resolves to nothing, it returns before the text colour is
     * touched.
     */
    public static void setBackgroundById(Context context, int viewId, String name, boolean theme) {
        if (context == null) return;
        try {
            View view = ((Activity) context).findViewById(viewId);
            if (view == null) return;

            // The drawable lookup uses the static theme name; the boolean parameter affects only
            // the text colour below.
            String theme2 = themeName;

            int resId = getResourceId(context, theme2, "drawable", name, true);
            if (resId <= 0) return;

            view.setBackgroundResource(resId);

            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            if (view instanceof SwitchCompat) ((SwitchCompat) view).setTextColor(textColor);
            else if (view instanceof Button) ((Button) view).setTextColor(textColor);
            else if (view instanceof EditText) ((EditText) view).setTextColor(textColor);
            else if (view instanceof TextView) ((TextView) view).setTextColor(textColor);
            else if (view instanceof TabLayout) ((TabLayout) view).setTabTextColors(textColor, textColor);
        }
        catch(Exception ignored){ }
    }

    /**
     * Same steps as setBackgroundById, for a view already in hand; the context only resolves the
     * drawable.
     */
    public static void setBackgroundByName(Context context, View view, String name, boolean theme) {
        if (context == null) return;
        if (view == null) return;

        try {
            String theme2 = themeName;
            int resId = getResourceId(context, theme2, "drawable", name, true);
            if (resId <= 0) return;

            view.setBackgroundResource(resId);

            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            if (view instanceof SwitchCompat) ((SwitchCompat) view).setTextColor(textColor);
            else if (view instanceof Button) ((Button) view).setTextColor(textColor);
            else if (view instanceof EditText) ((EditText) view).setTextColor(textColor);
            else if (view instanceof TextView) ((TextView) view).setTextColor(textColor);
            else if (view instanceof TabLayout) ((TabLayout) view).setTabTextColors(textColor, textColor);
        }
        catch(Exception ignored){ }
    }

    /**
     * A null root throws inside the try and is ignored; an id with no match passes null on, and
     * setBackgroundForView returns.
     */
    public static void setBackgroundByIdName(View root, int viewId, String name, boolean theme) {
        try {
            View view = root.findViewById(viewId);
            setBackgroundForView(root, view, name, theme);
        }
        catch(Exception ignored){ }
    }

    /**
     * Takes the context for the resource lookup from root; otherwise the steps match
     * setBackgroundByName.
     */
    public static void setBackgroundForView(View root, View view, String name, boolean theme) {
        if (root == null) return;
        if (view == null) return;

        try {
            Context context = root.getContext();

            String theme2 = themeName;

            int resId = getResourceId(context, theme2, "drawable", name, true);
            if (resId <= 0) return;

            view.setBackgroundResource(resId);

            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            if (view instanceof SwitchCompat) ((SwitchCompat) view).setTextColor(textColor);
            else if (view instanceof Button) ((Button) view).setTextColor(textColor);
            else if (view instanceof EditText) ((EditText) view).setTextColor(textColor);
            else if (view instanceof TextView) ((TextView) view).setTextColor(textColor);
            else if (view instanceof TabLayout) ((TabLayout) view).setTabTextColors(textColor, textColor);
        }
        catch(Exception ignored){ }
    }

    /**
     * Maps the saved transparency setting to view alpha: 5 gives 0.0, 4 gives 0.15, 3 gives 0.35,
     * 2 gives 0.60 and 1 gives 0.80. Any other value, 0 included, also gives 0.60.
     */
    public static void setAlphaForMode(View view) {
        if (view == null) return;

        try {
            int mode = AppSettings.getOptionButtonTransparent();

            switch (mode)
            {
                case 5: {
                    view.setAlpha(0.0f);
                    break;
                }
                case 4: {
                    view.setAlpha(0.15f);
                    break;
                }
                case 3: {
                    view.setAlpha(0.3500f);
                    break;
                }
                case 2: {
                    view.setAlpha(0.60f);
                    break;
                }
                case 1: {
                    view.setAlpha(0.80f);
                    break;
                }
                default: {
                    view.setAlpha(0.60f);
                    break;
                }
            }
        }
        catch(Exception ignored){ }
    }

    public static void styleDialog(AlertDialog.Builder builder) {
        // Passes zero for the two middle arguments, with the popup background colour resource, to
        // AppUtils.showDialogWithBackgroundRes.
        AppUtils.showDialogWithBackgroundRes(builder, 0, 0, R.color.popup_background);
    }

    /**
     * The first call sets the flag and passes palette to paletteObserver.backup; later calls
     * return at once until unregister runs.
     */
    public static void register() {
        if (registered) return;
        registered = true;

        paletteObserver.backup(palette);
    }

    /**
     * Delegates to the shared ThemeManager, creating it with this context if none exists yet.
     */
    public static Theme getCurrentTheme(Context context) {
        return getManager(context).getTheme();
    }

    /**
     * Theme variants are enabled, so while useDarkIcons is true the "icon_dark_" prefixed name is
     * tried first, even for colours.
     */
    public static int getColorId(Context context, String name, String theme) {
        return getResourceId(context, theme, "color", name, true);
    }

    /**
     * Uses the static theme name; getDrawableIdForTheme takes an explicit one.
     */
    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, themeName, "drawable", name, true);
    }

    public static int getDrawableIdForTheme(Context context, String name, String theme) {
        return getResourceId(context, theme, "drawable", name, true);
    }

    /**
     * Returns the first non-zero id from three Resources.getIdentifier tries. Example: name
     * "menu", theme "pink", theme2 true and useDarkIcons true try "icon_dark_menu", then
     * "theme_pink_menu", then "menu". With theme2 false only "menu" is tried, twice. A result of 0
     * means no match, and callers treat any id of 0 or less as no resource.
     */
    public static int getResourceId(Context context, String theme, String type, String name, boolean theme2) {
        try {
            String name2 = (useDarkIcons && theme2) ? ("icon_dark_" + name) : name;

            // Try the name first, with the dark icon prefix when dark icons are in use
            int resId = context.getResources().getIdentifier(name2, type, context.getPackageName());
            if (resId != 0) return resId;

            // Try theme-prefixed variant only when enabled.
            if (theme2 && !theme.isEmpty()) {
                String prefixed = "theme_" + theme + "_" + name;
                resId = context.getResources().getIdentifier(prefixed, type, context.getPackageName());
                if (resId != 0) return resId;
            }

            // Fallback: default resource
            return context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        catch(Exception ignored){ }

        return 0;
    }

    /**
     * A false flag turns off both the dark-icon and theme-prefixed tries, leaving only the plain
     * name.
     */
    public static int getThemedDrawableId(Context context, String name, boolean theme) {
        return getResourceId(context, themeName, "drawable", name, theme);
    }

    /**
     * Matches a stored name to a Theme, ignoring case; an empty or unknown name, and "dark"
     * itself, give DARK.
     */
    public static Theme parseTheme(String themeName) {
        Theme mode = Theme.DARK; // default

        if (!themeName.isEmpty()) {
            if (themeName.equalsIgnoreCase("black")) {
                mode = Theme.BLACK;
            } else if (themeName.equalsIgnoreCase("light")) {
                mode = Theme.LIGHT;
            } else if (themeName.equalsIgnoreCase("pink")) {
                mode = Theme.PINK;
            } else if (themeName.equalsIgnoreCase("brown")) {
                mode = Theme.BROWN;
            } else if (themeName.equalsIgnoreCase("blue")) {
                mode = Theme.BLUE;
            }
        }

        return mode;
    }

    /**
     * Fills colors for the theme and returns the lowercase theme name it used, or an empty string
     * when an argument is null or any step throws. Each string colour comes from
     * AppUtils.getStringResource on an id from getColorId. With changeWindowBg true, the window
     * background is set from "color_back". A "background_<name>" colour, if the app defines one,
     * then overrides it.
     */
    public static String applyPalette(Activity activity, ThemeColors colors, Theme theme, boolean changeWindowBg) {
        String result = "";

        if (activity == null) return result;
        if (colors == null) return result;
        if (theme == null) return result;

        try {
            // Any Theme not named below, DARK included, maps to "dark", matching the names
            // parseTheme accepts.
            String theme2 = "dark"; // default

            if (theme.equals(Theme.LIGHT)) theme2 = "light";
            else if (theme.equals(Theme.PINK)) theme2 = "pink";
            else if (theme.equals(Theme.BROWN)) theme2 = "brown";
            else if (theme.equals(Theme.BLUE)) theme2 = "blue";
            else if (theme.equals(Theme.BLACK)) theme2 = "black";

            // backColorRes and windowBackgroundRes both come from "color_back".
            colors.backColorRes = ThemeUtils.getColorId(activity, "color_back", theme2);

            colors.dialogBackgroundRes = ThemeUtils.getColorId(activity, "dialog_background", theme2);
            colors.dialogTitleRes = ThemeUtils.getColorId(activity, "dialog_title", theme2);

            colors.windowBackgroundRes = ThemeUtils.getColorId(activity, "color_back", theme2);

            int colorId = ThemeUtils.getColorId(activity, "color_text", theme2);
            colors.textColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_back", theme2);
            colors.backColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read", theme2);
            colors.readColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read_old", theme2);
            colors.readOldColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read_done", theme2);
            colors.readDoneColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read_last", theme2);
            colors.readLastColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read_path", theme2);
            colors.readPathColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read_path_last", theme2);
            colors.readPathLastColor = AppUtils.getStringResource(activity, colorId);

            colorId = ThemeUtils.getColorId(activity, "color_read_path_prev", theme2);
            colors.readPathPrevColor = AppUtils.getStringResource(activity, colorId);

            if (changeWindowBg && activity.getWindow() != null) {
                activity.getWindow().setBackgroundDrawableResource(colors.windowBackgroundRes);
            }

            // Changes only here, after the lookups above, so those lookups used the value left by
            // the previous call; it is based on backColor before the override below.
            useDarkIcons = AppUtils.isDarkColor(colors.backColor);

            // Example: if "background_pink" exists, it replaces the window background and
            // backColor, but backColorRes keeps the "color_back" id.
            colorId = activity.getResources().getIdentifier("background_" + theme2, "color", activity.getPackageName());
            if (colorId > 0) {
                if (changeWindowBg && activity.getWindow() != null) {
                    activity.getWindow().setBackgroundDrawableResource(colorId);
                }

                colors.backColor = AppUtils.getStringResource(activity, colorId);
            }

            // Set last, so a throw at any earlier step returns the empty string and applyTheme
            // keeps the old theme name.
            result = theme2;
        }
        catch(Exception ignored){ }

        return result;
    }

    /**
     * Fills colors and updates useDarkIcons but drops the returned name, so themeName and the
     * saved setting stay unchanged.
     */
    public static void applyPaletteByName(Activity activity, ThemeColors colors, String theme, boolean changeWindowBg) {
        Theme mode = parseTheme(theme);
        applyPalette(activity, colors, mode, changeWindowBg);
    }

    /**
     * The numbers match the cases in applySavedTheme; 0 stands for an empty or unrecognised name.
     */
    public static int getThemeIndex(String themeName)
    {
        int index = 0; // default

        if (themeName.isEmpty())
            return index;

        if (themeName.equalsIgnoreCase("dark")) {
            index = 1;
        }
        else if (themeName.equalsIgnoreCase("light")) {
            index = 2;
        }
        else if (themeName.equalsIgnoreCase("pink")) {
            index = 3;
        }
        else if (themeName.equalsIgnoreCase("brown")) {
            index = 4;
        }
        else if (themeName.equalsIgnoreCase("blue")) {
            index = 5;
        }

        return index;
    }

    public static ThemePrefs getThemeSettings(Context context) {
        return getManager(context).getThemePrefs();
    }

    public static String getThemeName() {
        return themeName;
    }

    /**
     * Keeps the first context passed; later calls return the same manager whatever context they
     * pass.
     */
    public static ThemeManager getManager(Context context) {
        if (manager == null) {
            manager = new ThemeManager(context);
        }

        return manager;
    }

    /**
     * Counts only "light" and "pink", while the text-colour checks elsewhere in this class also
     * treat "blue_bkup" as light.
     */
    public static boolean isLightTheme() {
        return getThemeName().equalsIgnoreCase("light") ||
                getThemeName().equalsIgnoreCase("pink");
    }

    /**
     * Clears the flag and passes palette to paletteObserver.restore; does nothing unless register
     * has run since the last unregister.
     */
    public static void unregister() {
        if (!registered) return;
        registered = false;

        paletteObserver.restore(palette);
    }

    /**
     * The theme is stored first, then read back, so the palette follows whatever the manager
     * reports as current. The shared palette is refilled and the window background changed. Only a
     * non-empty result updates the static name and the saved setting.
     */
    public static void applyTheme(Activity activity, Theme theme) {
        if (activity == null) return;

        try {
            ThemeUtils.getThemeSettings(activity).setTheme(theme);

            Theme theme2 = ThemeUtils.getCurrentTheme(activity);

            // This local hides the static field; setThemeName is what updates the field.
            String themeName = ThemeUtils.applyPalette(activity, ThemeUtils.palette, theme2, true);

            if (!themeName.isEmpty()) {
                ThemeUtils.setThemeName(themeName);

                AppSettings.setSavedThemeName(themeName);
            }
        }
        catch(Exception ignored){ }
    }

    /**
     * Index 0 covers an empty or unrecognised saved name, "black" included, since getThemeIndex
     * does not list it. That case applies BLACK when force is true or the saved name is "black";
     * otherwise the current theme stays.
     */
    public static void applySavedTheme(Activity activity, boolean force) {
        switch (ThemeUtils.getThemeIndex(AppSettings.getSavedThemeName())) {
            case 0: {
                if (!force && !AppSettings.getSavedThemeName().equalsIgnoreCase("black")) return;

                ThemeUtils.applyTheme(activity, Theme.BLACK);

                break;
            }
            case 1: {
                ThemeUtils.applyTheme(activity, Theme.DARK);

                break;
            }
            case 2: {
                ThemeUtils.applyTheme(activity, Theme.LIGHT);

                break;
            }
            case 3: {
                ThemeUtils.applyTheme(activity, Theme.PINK);

                break;
            }
            case 4: {
                ThemeUtils.applyTheme(activity, Theme.BROWN);

                break;
            }
            case 5: {
                ThemeUtils.applyTheme(activity, Theme.BLUE);

                break;
            }
            default:{
                ThemeUtils.applyTheme(activity, Theme.BLACK);

                break;
            }
        }
    }

    /**
     * setImageByName catches its own errors, so a failure on one view does not stop the rest.
     */
    public static void applyImageDrawables(Context context, String name, View... views) {
        if (context == null) return;

        ArrayList<View> viewList = new ArrayList<>(Arrays.asList(views));

        for(View v : viewList) {
            if (v == null) continue;

            setImageByName(context, v, name);
        }
    }

    /**
     * Returns early on colour 0; setTextColorById then looks each id up in the activity.
     */
    public static void applyTextColors(Context context, int colorRes, Integer... viewIds) {
        if (context == null) return;

        if (colorRes == 0) return;

        ArrayList<Integer> idList = new ArrayList<>(Arrays.asList(viewIds));

        for (Integer viewId : idList) {
            setTextColorById(context, viewId, colorRes);
        }
    }

    /**
     * Skips null views and delegates each to setBackgroundByName, which catches its own errors.
     */
    public static void applyBackgroundDrawables(Context context, String name, boolean theme, View... views) {
        if (context == null) return;

        ArrayList<View> viewList = new ArrayList<>(Arrays.asList(views));

        for(View v : viewList) {
            if (v == null) continue;

            setBackgroundByName(context, v, name, theme);
        }
    }

    /**
     * setBackgroundById resolves each id in the activity, so nothing changes unless the context is
     * an Activity.
     */
    public static void applyBackgroundDrawablesByIds(Context context, String name, boolean theme, Integer... viewIds) {
        if (context == null) return;

        ArrayList<Integer> idList = new ArrayList<>(Arrays.asList(viewIds));

        for (Integer viewId : idList) {
            setBackgroundById(context, viewId, name, theme);
        }
    }

    /**
     * setBackgroundForView resolves the drawable through root's context for every view.
     */
    public static void applyBackgroundDrawablesToViews(View root, String name, boolean theme, View... views) {
        if (root == null) return;

        ArrayList<View> viewList = new ArrayList<>(Arrays.asList(views));

        for(View v : viewList) {
            if (v == null) continue;

            setBackgroundForView(root, v, name, theme);
        }
    }

    /**
     * Looks ids up under root rather than in an activity, with one setBackgroundByIdName call
     * each.
     */
    public static void applyBackgroundDrawablesToIds(View root, String name, boolean theme, Integer... viewIds) {
        if (root == null) return;

        ArrayList<Integer> idList = new ArrayList<>(Arrays.asList(viewIds));

        for (Integer viewId : idList) {
            setBackgroundByIdName(root, viewId, name, theme);
        }
    }

    /**
     * Colours views like applyColorToViews; the context only has to be non-null.
     */
    public static void applyBackgroundColorToViews(Context context, boolean theme, int background, View... views) {
        if (context == null) return;

        try {
            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            ArrayList<View> viewList = new ArrayList<>(Arrays.asList(views));

            for (View v : viewList) {
                if (v == null) continue;

                v.setBackgroundColor(background);

                if (v instanceof SwitchCompat) {
                    ((SwitchCompat) v).setTextColor(textColor);
                } else if (v instanceof Button) {
                    ((Button) v).setTextColor(textColor);
                } else if (v instanceof EditText) {
                    ((EditText) v).setTextColor(textColor);
                } else if (v instanceof TextView) {
                    ((TextView) v).setTextColor(textColor);
                } else if (v instanceof TabLayout) {
                    ((TabLayout) v).setTabTextColors(textColor, textColor);
                }
            }
        }
        catch(Exception ignored){ }
    }

    /**
     * Looks ids up in the activity, so a non-Activity context throws before the first view. One
     * try wraps the loop, so any exception also stops the remaining ids.
     */
    public static void applyBackgroundColorToIds(Context context, boolean theme, int background, Integer... viewIds) {
        if (context == null) return;

        try {
            theme = theme &&
                    (themeName.equalsIgnoreCase("light") || themeName.equalsIgnoreCase("pink") || themeName.equalsIgnoreCase("blue_bkup"));

            int textColor = theme ? Color.BLACK : Color.WHITE;

            ArrayList<Integer> idList = new ArrayList<>(Arrays.asList(viewIds));

            for (Integer viewId : idList) {
                View v = ((Activity) context).findViewById(viewId);

                if (v == null) continue;

                v.setBackgroundColor(background);

                if (v instanceof SwitchCompat) {
                    ((SwitchCompat) v).setTextColor(textColor);
                } else if (v instanceof Button) {
                    ((Button) v).setTextColor(textColor);
                } else if (v instanceof EditText) {
                    ((EditText) v).setTextColor(textColor);
                } else if (v instanceof TextView) {
                    ((TextView) v).setTextColor(textColor);
                } else if (v instanceof TabLayout) {
                    ((TabLayout) v).setTabTextColors(textColor, textColor);
                }
            }
        }
        catch( Exception ignored){ }
    }
}
