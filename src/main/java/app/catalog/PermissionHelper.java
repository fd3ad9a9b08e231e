/*
 * Requests missing runtime permissions for an activity and shows an error dialog when a requested
 * storage permission is refused. requestPermissions records what it asks for in the denied list
 * and sends it under request code 119. onRequestPermissionsResult must get that result on the same
 * instance, because it acts only on permissions still in that list, and allStorageGranted reads
 * the same list.
 */
package app.catalog;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelper {
    /**
     * Holds the permissions asked for in the last requestPermissions call; only that call clears
     * it, and results never remove entries.
     */
    private final List<String> denied = new ArrayList<>();
    private String errorTitle = "Error";
    private String errorMessage =  "Insufficient privileges.";

    public PermissionHelper(AppCompatActivity activity) {
    }

    /**
     * The defaults "Error" and "Insufficient privileges." stay when a resource lookup returns null
     * or empty.
     */
    public PermissionHelper(AppCompatActivity activity, int errTitle, int errMessage) {
        this(activity);
        // use the given string resources for the error dialog, if they are set
        String title = AppUtils.getStringResource(activity, errTitle);
        String message = AppUtils.getStringResource(activity, errMessage);
        if ((title != null) && (!title.isEmpty())) errorTitle = title;
        if ((message != null) && (!message.isEmpty())) errorMessage = message;
    }

    private boolean isDenied (String targetValue) {
        for(int i = 0; i < denied.size(); i++) {
            if (denied.get(i).equals(targetValue)) return true;
        }
        return false;
    }

    /** requestPermissions - request the missing permissions and return how many were requested.
     * Below API level 23 nothing is requested and 0 is returned.*/
    public int requestPermissions (final AppCompatActivity activity, List<String>permissions) {
        denied.clear();
        // On API 22 and below denied stays empty after the clear, so allStorageGranted then
        // returns true.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return 0;
        }
        for (int i = 0; i < permissions.size(); i++) {
            if (activity.checkSelfPermission(permissions.get(i)) != PackageManager.PERMISSION_GRANTED) {
                // only permissions without a rationale to show are requested
                if (!activity.shouldShowRequestPermissionRationale(permissions.get(i))) {
                    denied.add(permissions.get(i));
                }
            }
        }

        if(denied.size() > 0) {
            String[] items = new String[denied.size()];
            for (int i = 0; i < denied.size(); i++) {
                items[i] = denied.get(i);
            }
            // Code 119 must match the check in onRequestPermissionsResult, which ignores results
            // with any other code.
            activity.requestPermissions(items, 119);
        }
        return denied.size();
    }

    /**
     * Looks only at what the last request asked for: false if either storage permission is among
     * them, true otherwise, including when nothing was requested.
     */
    public boolean allStorageGranted () {
        if (denied.size() == 0) return true;
        for (int i = 0; i < denied.size(); i++) {
            String target = denied.get(i);
            if (target.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                    target.equals(Manifest.permission.READ_EXTERNAL_STORAGE )) return false;
        }
        return true;
    }

    public void onRequestPermissionsResult(AppCompatActivity activity, int requestCode, String permissions[], int[] grantResults) {
        if(requestCode != 119) return;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if(isDenied(permission)) {
                // only a refused storage permission shows the error dialog
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        // One dialog is shown per refused storage permission, so refusing both
                        // read and write shows it twice.
                        DialogHelper.showDialog(activity, errorTitle, errorMessage, true);
                    }
                }
            }
        }
    }

}
