/*
 * Shows an information alert with one OK button through AppUtils, using a fixed dark color, and
 * can close the calling activity when OK is pressed.
 */
package app.catalog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

public class DialogHelper
{
    //==============================================================================================
    public static void showDialog(final Context context, final String title, final String message, final boolean goBackOnOk)
    {
        // Pipe characters become line breaks, so "Saved|Done" shows as two lines.
        String adjustedMessage = message.replace('|', '\n');
        AppUtils.showDialog(AppUtils.createAlertBuilder(context)
                .setTitle(title)
                .setMessage(adjustedMessage)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
            // When goBackOnOk is true, context must be an Activity, or the cast fails when OK is
            // tapped.
            if (goBackOnOk)
            {
                ((Activity) context).finish();
            }
        }), Color.parseColor("#FF212121"));
    }
}
