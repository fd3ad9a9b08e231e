/*
 * Shows a full-screen dark list of installed apps and hands the one the user taps to a
 * caller-supplied callback. The constructor relies on the base class to inflate the layout and
 * create the builder. It then reads installed apps from the package manager, filters them, sorts
 * them by label with a recursive quicksort, gives them to an AppListController, and finally builds
 * the AlertDialog with a cancel listener. A tap calls onAppSelected and closes the dialog only
 * when that returns true, while cancelling calls onCancelled. The inherited show() does nothing
 * until alertDialog is assigned, which is why the constructor builds it last.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.viewer.AppItem;
import com.alvario.easyview.viewer.AppItemListener;
import com.alvario.easyview.viewer.AppListConfig;
import com.alvario.easyview.viewer.AppListController;

import java.util.ArrayList;
import java.util.List;

public class AppPickerDialog extends BaseDialog {

    /**
     * Returning true from onAppSelected accepts the pick and closes the dialog; returning false
     * leaves the dialog open so the caller can reject an app.
     */
    public interface AppPickerCallback {
        boolean onAppSelected(AppPickerDialog dialog, AppItem app);
        void onCancelled(AppPickerDialog dialog);
    }

    private static final BaseDialog.DialogStyle DEFAULT_STYLE = BaseDialog.DialogStyle.DARK_FULL;
    private final AppPickerCallback listener;
    final PackageManager packageManager;
    private AppListController appListController = null;
    private List<ApplicationInfo> installedApps = null;

    @SuppressLint("InflateParams")
    public AppPickerDialog(AppCompatActivity context, AppPickerCallback listener) {
        // By the time the lines below run, the base constructor has inflated this.view and created
        // the builder, so findViewById and getBuilder are usable here.
        super(context, R.layout.dialog_zip_folder, R.id.layoutBannerMain, DEFAULT_STYLE, false);

        this.packageManager = context.getPackageManager();
        this.listener = listener;

        TextView txtFolderTitle = this.view.findViewById(R.id.txtFolderTitle);
        AppUtils.setTextResource(txtFolderTitle, R.string.device_app_add);

        ImageButton btnFolderListClose = this.view.findViewById(R.id.btnFolderListClose);
        if (btnFolderListClose != null)
            btnFolderListClose.setOnClickListener(v -> AppPickerDialog.this.onCloseClick(v));

        // This must come after packageManager is assigned above. The result is never null, so the
        // loop below can iterate it without a check.
        this.installedApps = getInstalledApps(context);

        RecyclerView lvZipFolder = this.view.findViewById(R.id.lvZipFolder);
        AppListConfig config = new AppListConfig();
        appListController = new AppListController(view.getContext(), lvZipFolder, config);
        appListController.setSpanCount(1);
        appListController.setItemListener(new AppItemListener() {
            @Override
            public boolean onItemClick(View v, int position, AppItem item) {
                // Any exception thrown by the callback is swallowed and the click is reported as
                // not handled, returning false.
                try {

                    if (AppPickerDialog.this.listener != null) {
                        if (AppPickerDialog.this.listener.onAppSelected((AppPickerDialog) AppPickerDialog.this.self(), item)) {
                            if (AppPickerDialog.this.getDialog() != null)
                                AppPickerDialog.this.getDialog().dismiss();
                            return true;
                        }
                    }

                } catch (Exception ignored) {}
                return false;
            }

            @Override
            public boolean onItemLongClick(View v, int position, AppItem item) {
                return false;
            }
        });

        PackageManager pm = context.getPackageManager();
        List<AppItem> items = new ArrayList<>();

        String ownPkg = context.getPackageName();
        for (ApplicationInfo appInfo : this.installedApps) {
            String name = appInfo.loadLabel(pm).toString();
            // Skips apps whose label is just their package name, this app itself, and any package
            // whose name contains one of the three listed substrings.
            if (name.equals(appInfo.packageName) || appInfo.packageName.equals(ownPkg) || appInfo.packageName.contains("arar") || appInfo.packageName.contains("maru") || appInfo.packageName.contains("geulga"))
                continue;
            items.add(new AppItem(name, appInfo.packageName));
        }

        sortByLabel(items);

        appListController.setItems(items);

        this.alertDialog = this.getBuilder().setOnCancelListener(di -> AppPickerDialog.this.onCancel(di)).create();
        this.alertDialog.setView(this.view);
    }

    private void sortByLabel(List<AppItem> items) {
        try {

            // right is size minus 1, so an empty list gives right -1 and quickSort returns at
            // once. The comparison flags are ignoreCase true, sortByNumber false and
            // orderSmallFirst true. An exception leaves the list partly sorted.
            this.quickSort(items, 0, items.size() - 1, true, false, true);

        } catch (Exception ignored) {}
    }

    /**
     * Sorts fileList in place between left and right inclusive with a Hoare-style partition around
     * the middle element's label. For example, labels c, a, b use pivot a: c and a are swapped,
     * giving a, c, b, and then the range c, b is sorted to give a, b, c.
     */
    private void quickSort(List<AppItem> fileList, int left, int right, boolean ignoreCase, boolean sortByNumber, boolean orderSmallFirst) {
        try {
            if (fileList == null || fileList.size() == 0)
                return;

            if (left >= right)
                return;

            // 가운데 값을 설정한다
            AppItem middle = fileList.get((((right - left) / 2) + left));
            int i = left;
            int j = right;

            while (i <= j) {

                while (AppUtils.compareFileNames(fileList.get(i).getLabel(), middle.getLabel(), ignoreCase, sortByNumber, orderSmallFirst) < 0) {
                    i++;
                }

                while (AppUtils.compareFileNames(fileList.get(j).getLabel(), middle.getLabel(), ignoreCase, sortByNumber, orderSmallFirst) > 0) {
                    j--;
                }

                // Both pointers step past the swapped pair, so items equal to the pivot can land
                // on either side and each pass always moves forward.
                if (i <= j) {
                    if (i != j) {
                        AppItem temp = fileList.get(i);
                        fileList.set(i, fileList.get(j));
                        fileList.set(j, temp);
                    }
                    i++;
                    j--;
                }

            }

            // When the loop ends j is less than i; left..j holds labels not above the pivot and
            // i..right holds labels not below it, and each side is recursed on only when it has
            // two or more items.
            if (left < j)
                quickSort(fileList, left, j, ignoreCase, sortByNumber, orderSmallFirst);
            if (i < right)
                quickSort(fileList, i, right, ignoreCase, sortByNumber, orderSmallFirst);

        } catch (Exception ignored) {}
    }

    private void onCloseClick(View v) {
        try {

            this.getDialog().dismiss();

        } catch (Exception ignored) {}
    }

    /**
     * This runs only for a cancel, such as back or a tap outside. A selection dismisses the dialog
     * without calling onCancelled.
     */
    private void onCancel(DialogInterface dialog) {
        try {
            if (this.listener != null)
                this.listener.onCancelled(AppPickerDialog.this);
        } catch (Exception ignored) {}
    }

    /**
     * Uses the packageManager field rather than the context argument. It returns an empty list
     * when the query throws or yields null, so callers never get null.
     */
    public List<ApplicationInfo> getInstalledApps(Context context) {
        List<ApplicationInfo> ret = null;
        try {ret = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);}
        catch (Exception ignored) {
            return new ArrayList<>();
        }
        if (ret == null)
            return new ArrayList<>();

        return ret;
    }

}
