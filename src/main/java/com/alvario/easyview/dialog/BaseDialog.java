/*
 * Provides the common base for the app's themed AlertDialogs, managing inflation, the theme,
 * full-screen sizing, an optional ad banner and a shared stack of open dialogs. The constructor
 * resolves the style to a theme resource, inflates the layout, creates the builder and calls the
 * onInit hook. A subclass must then assign alertDialog before calling show(). show() pushes the
 * dialog onto the static shownDialogs list and wires show and dismiss listeners. onShown sizes the
 * window and loads the banner, and onDismissed pops the list, restores the dark-icons state saved
 * by resumeAds, and re-applies activity settings. All entry points swallow exceptions.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AdController;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ThemeUtils;
import com.alvario.easyview.themes.Theme;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

public class BaseDialog {

    // ─────────────────────────────────────────────
    //  Enum & Interface
    // ─────────────────────────────────────────────
    public enum DialogStyle {AUTO, BLACK, DARK, LIGHT, PINK, BROWN, BLUE, DIALOG, TRANSPARENT, AUTO_FULL, BLACK_FULL, DARK_FULL, LIGHT_FULL, PINK_FULL, BROWN_FULL, BLUE_FULL}

    public interface DialogCallback {
        void onShow(BaseDialog dialog);
        void onDismiss(BaseDialog dialog);
    }

    // ─────────────────────────────────────────────
    //  Fields
    // ─────────────────────────────────────────────
    protected final static List<AlertDialog> shownDialogs = new ArrayList<>();
    protected DialogCallback callback = null;

    private final AlertDialog.Builder builder;
    protected AlertDialog alertDialog;
    /**
     * Holds the FileListItemBinder dark-icons state captured by resumeAds, so that pauseAds can
     * restore it.
     */
    protected boolean savedAdFlag = false;
    /**
     * Holds the savedAdFlag constructor argument, which resumeAds applies to FileListItemBinder
     * while this dialog is active.
     */
    protected boolean savedAdFlagTwo = false;
    protected boolean fullScreen = false;
    protected final AppCompatActivity context;
    protected View view;
    protected Theme theme = null;
    protected String themeName = "dark";
    private boolean ready = false;

    private int bannerId = 0;
    private LinearLayout bannerLayout;
    private AdController adManager = null;
    /**
     * This flag is true between resumeAds and pauseAds, and each method checks it so that repeated
     * calls do nothing.
     */
    private boolean adsPaused = false;

    // ─────────────────────────────────────────────
    //  Static Helpers
    // ─────────────────────────────────────────────
    public static void addDialog(AlertDialog dlg) {
        try { shownDialogs.add(0, dlg); }
        catch (Exception ignored) {}
    }

    /**
     * Removes index 0 whatever dialog was actually dismissed, so the list works as a stack as long
     * as dialogs close in the reverse of their opening order.
     */
    public static boolean removeTopDialog() {
        try {
            if (shownDialogs.size() <= 0) return false;
            shownDialogs.remove(0);
            return true;
        } catch (Exception ignored) {}
        return false;
    }

    public static void dismissAll() {
        try {
            // The method copies the list and clears it before dismissing anything. Each dismissal
            // triggers onDismissed, which calls removeTopDialog, and that then finds an empty list
            // and returns false instead of removing entries from the list being walked.
            List<AlertDialog> list = new ArrayList<>(shownDialogs);
            shownDialogs.clear();
            while (list.size() > 0) {
                try { list.get(0).dismiss(); }
                catch (Exception ignored) {}
                list.remove(0);
            }
        } catch (Exception ignored) {}
    }

    public static boolean hasDialogs() {
        try { if (shownDialogs.size() > 0) return true; } catch (Exception ignored) {}
        return false;
    }

    // ─────────────────────────────────────────────
    //  Constructor
    // ─────────────────────────────────────────────
    public BaseDialog(AppCompatActivity activity, int resId, int bannerId, DialogStyle style, boolean savedAdFlag) {
        this(activity, resId, bannerId, style, savedAdFlag, true);
    }

    @SuppressLint("InflateParams")
    public BaseDialog(AppCompatActivity activity, int resId, int bannerId, DialogStyle style, boolean savedAdFlag, boolean listener) {
        this.context = activity;
        this.savedAdFlagTwo = savedAdFlag;
        this.bannerId = bannerId;
        // A bannerId of 0 means no banner. The constructor hides the banner views below, and
        // onShown skips loading the banner.
        if (AppSettings.isAdFree() || AppSettings.isBannerAdEnabled() == false)
            this.bannerId = 0;

        // Runs before anything else is set up, so the dialog's dark-icons value is in force while
        // it exists. pauseAds in onDismissed undoes it.
        resumeAds();
        this.fullScreen = false;
        // Resolves AUTO and AUTO_FULL from the current app theme. Any theme not matched here,
        // including a null result, falls back to BLACK or BLACK_FULL.
        if (style == DialogStyle.AUTO) {
            Theme t = ThemeUtils.getCurrentTheme(activity);
            if (t == Theme.DARK) style  = DialogStyle.DARK;
            else if (t == Theme.LIGHT) style  = DialogStyle.LIGHT;
            else if (t == Theme.PINK) style  = DialogStyle.PINK;
            else if (t == Theme.BROWN) style  = DialogStyle.BROWN;
            else if (t == Theme.BLUE) style  = DialogStyle.BLUE;
            else style  = DialogStyle.BLACK;
        } else if (style == DialogStyle.AUTO_FULL) {
            Theme t = ThemeUtils.getCurrentTheme(activity);
            if (t == Theme.DARK) style  = DialogStyle.DARK_FULL;
            else if (t == Theme.LIGHT) style  = DialogStyle.LIGHT_FULL;
            else if (t == Theme.PINK) style  = DialogStyle.PINK_FULL;
            else if (t == Theme.BROWN) style  = DialogStyle.BROWN_FULL;
            else if (t == Theme.BLUE) style  = DialogStyle.BLUE_FULL;
            else style  = DialogStyle.BLACK_FULL;
        }

        // The view is inflated with no parent because the dialog window only gets it later through
        // setView.
        view = LayoutInflater.from(activity).inflate(resId, null);

        if (this.bannerId == 0 || AppSettings.isAdFree()) {
            AppUtils.hideViewGone(view.findViewById(R.id.layoutBannerMain));
            AppUtils.hideViewGone(view.findViewById(this.bannerId));
        }
        try {AppSettings.applyContextSettings(view.getContext()); }
        catch (Exception ignored) {}

        if (listener)
            view.setOnFocusChangeListener((v, hasFocus) -> BaseDialog.this.onFocusChange(v, hasFocus));

        // Starts from the dark theme, so a style not handled below still gets a valid theme.
        // DIALOG and TRANSPARENT keep the theme name dark, and only the _FULL styles set
        // fullScreen.
        int themeItem = R.style.MyDialogStyle_Dark;
        themeName = "dark";
        if (style == DialogStyle.DIALOG) {
            themeItem = R.style.MyDialogStyle_Dialog;
            themeName = "dark";
        } else if (style == DialogStyle.BLACK) {
            themeItem = R.style.MyDialogStyle_Black;
            themeName = "black";
        } else if (style == DialogStyle.DARK) {
            themeItem = R.style.MyDialogStyle_Dark;
            themeName = "dark";
        } else if (style == DialogStyle.LIGHT) {
            themeItem = R.style.MyDialogStyle_Light;
            themeName = "light";
        } else if (style == DialogStyle.PINK) {
            themeItem = R.style.MyDialogStyle_Pink;
            themeName = "pink";
        } else if (style == DialogStyle.BROWN) {
            themeItem = R.style.MyDialogStyle_Brown;
            themeName = "brown";
        } else if (style == DialogStyle.BLUE) {
            themeItem = R.style.MyDialogStyle_Blue;
            themeName = "blue";
        } else if (style == DialogStyle.TRANSPARENT) {
            themeItem = R.style.MyDialogStyle_Transparent;
            themeName = "dark";
        } else if (style == DialogStyle.BLACK_FULL) {
            themeItem = R.style.MyDialogStyle_Black_Full;
            themeName = "black";
            this.fullScreen = true;
        } else if (style == DialogStyle.DARK_FULL) {
            themeItem = R.style.MyDialogStyle_Dark_Full;
            themeName = "dark";
            this.fullScreen = true;
        } else if (style == DialogStyle.LIGHT_FULL) {
            themeItem = R.style.MyDialogStyle_Light_Full;
            themeName = "light";
            this.fullScreen = true;
        } else if (style == DialogStyle.PINK_FULL) {
            themeItem = R.style.MyDialogStyle_Pink_Full;
            themeName = "pink";
            this.fullScreen = true;
        } else if (style == DialogStyle.BROWN_FULL) {
            themeItem = R.style.MyDialogStyle_Brown_Full;
            themeName = "brown";
            this.fullScreen = true;
        } else if (style == DialogStyle.BLUE_FULL) {
            themeItem = R.style.MyDialogStyle_Blue_Full;
            themeName = "blue";
            this.fullScreen = true;
        }

        builder = new AlertDialog.Builder(activity, themeItem);

        // onInit runs inside the superclass constructor, before any subclass field initializers or
        // constructor body. A subclass override therefore sees its own fields still at their
        // defaults.
        try {this.onInit(activity); }
        catch (Exception ignored) {}

        // show() refuses to run until this is set.
        ready = true;
    }

    public BaseDialog self() {
        return this;
    }

    // ─────────────────────────────────────────────
    //  Getters
    // ─────────────────────────────────────────────
    public AlertDialog getDialog() {
        return alertDialog;
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    // ─────────────────────────────────────────────
    //  Ad Management
    // ─────────────────────────────────────────────
    public void pauseAds() {
        // Does nothing unless resumeAds ran earlier. It puts back the dark-icons value that
        // resumeAds saved.
        if (adsPaused == false) return;
        adsPaused = false;
        ThemeUtils.unregister();
        FileListItemBinder.setDarkIcons(savedAdFlag);
    }

    public void resumeAds() {
        if (adsPaused) return;
        adsPaused = true;
        ThemeUtils.register();
        savedAdFlag = FileListItemBinder.isDarkIcons();
        FileListItemBinder.setDarkIcons(savedAdFlagTwo);
    }

    /**
     * Does nothing until onShown has found the banner layout. It asks the ad controller to show
     * its next ad.
     */
    public void refreshAd() {
        try {

            if (getDialog() == null || this.bannerLayout == null)
                return;
            if (adManager != null)
                adManager.showNext(view.getContext());

        } catch (Exception ignored) {}
    }

    /**
     * Reuses an existing AdController and re-reads the ads-disabled setting on every call. The
     * layoutBannerMain container is registered before initAds runs.
     */
    private void loadBanner(Context context) {
        try {
            if (adManager == null)
                adManager = new AdController(context);
            adManager.setAdsDisabled(AppSettings.isAdsDisabled());
            bannerLayout = view.findViewById(R.id.layoutBannerMain);
            adManager.addBannerGroup(bannerLayout);
            adManager.initAds(context);

        } catch (Exception ignored) {}
    }

    /**
     * Stretches the banner to the window's decor width and rebuilds its children in a fixed order,
     * ad view first and then the image. The image is looked up before removeAllViews so that it
     * can be added back.
     */
    public void layoutBanner() {
        try {

            if (getDialog() == null || adManager == null || this.bannerLayout == null)
                return;

            Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                int width = dialogWindow.getDecorView().getWidth();
                bannerLayout.getLayoutParams().width = width;
            }

            ImageView imgView = bannerLayout.findViewById(R.id.imgView);
            AdView mAdView = adManager.getAdView(bannerLayout);
            bannerLayout.removeAllViews();
            bannerLayout.addView(mAdView);
            bannerLayout.addView(imgView);
            adManager.attachGroup(bannerLayout);

        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────
    //  Show & Lifecycle
    // ─────────────────────────────────────────────
    public void show() {
        try {

            // A subclass constructor must assign alertDialog first; otherwise nothing is shown and
            // nothing is pushed.
            if (ready == false) return;
            if (alertDialog == null) return;

            // The dialog is pushed before show() so that the stack already contains it when
            // onShown runs.
            BaseDialog.this.addDialog(alertDialog);
            alertDialog.setOnShowListener(di -> BaseDialog.this.onShown(di));
            alertDialog.setOnDismissListener(di -> BaseDialog.this.onDismissed(di));
            alertDialog.show();

        } catch (Exception ignored) {}
    }

    private void onShown(DialogInterface dialog) {
        try {

            BaseDialog.this.adjustWindowSize();

            if (this.callback != null)
                this.callback.onShow(BaseDialog.this);

            // The banner is loaded only when the view with bannerId exists in this layout. The
            // layout that is loaded and sized is always layoutBannerMain.
            if (this.bannerId > 0) {
                this.bannerLayout = view.findViewById(bannerId);
                if (this.bannerLayout != null) {
                    this.bannerLayout = view.findViewById(R.id.layoutBannerMain);
                    this.loadBanner(view.getContext());
                    this.layoutBanner();
                }
            }

        } catch (Exception ignored) {}
    }

    private void onDismissed(DialogInterface dialog) {
        try {

            // The list is popped first so that hasDialogs already reflects this dismissal when the
            // callback below runs.
            BaseDialog.this.removeTopDialog();
            BaseDialog.this.pauseAds();
            BaseDialog.this.refreshAd();
            AppSettings.applyActivitySetting(BaseDialog.this.context, AppSettings.getActivitySetting(), true);

            if (this.callback != null)
                this.callback.onDismiss(BaseDialog.this);

        } catch (Exception ignored) {}
    }

    /**
     * Any focus change on the root view, whether gained or lost, dismisses the dialog.
     */
    private void onFocusChange(View targetView, boolean hasFocus) {
        try {

            if (getDialog() != null)
                getDialog().dismiss();

        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────
    //  Window Sizing
    // ─────────────────────────────────────────────
    public void adjustWindowSize() {
        try {

            // Only the _FULL styles set fullScreen, so other styles keep their default size.
            if (fullScreen == false) return;

            Window window = alertDialog.getWindow();
            if (window == null) return;

            Rect displayRectangle = new Rect();
            // The visible display frame excludes system bars, so a visible frame of 1080 by 2200
            // gives the view a minimum size of 1080 by 2200.
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            view.setMinimumWidth((int) (displayRectangle.width()));
            view.setMinimumHeight((int) (displayRectangle.height()));

        } catch (Exception ignored) {}
    }

    // ─────────────────────────────────────────────
    //  Hooks
    // ─────────────────────────────────────────────

    /**
     * Called at the end of constructor for custom initialization.
     */
    public void onInit(Context context) {
    }
}
