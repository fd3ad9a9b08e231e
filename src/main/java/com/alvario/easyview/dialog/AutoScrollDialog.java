/*
 * Shows a dark dialog for choosing an auto-scroll type and stepping a time value up or down. The
 * dialog holds no values of its own. Every change goes to the Callback, together with the label it
 * should update. In the constructor, the type label and time label are filled first through the
 * callback. Button and picker listeners then forward later changes as offsets. Cancelling the
 * dialog is reported through onCancelled.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.ThemeUtils;

public class AutoScrollDialog extends BaseDialog {
    private static final DialogStyle style = DialogStyle.DARK;
    /**
     * Step passed to onChangeTime by the buttons: the increase button sends +1000 and the decrease
     * button sends -1000. The callback decides what unit that is.
     */
    private final int timeStep = 1000;

    /**
     * Both change methods receive the label so the implementation writes its text itself. Their
     * boolean results are ignored here.
     */
    public interface Callback {
        boolean onChangeType(AutoScrollDialog dialog, TextView textView, int offset);
        boolean onChangeTime(AutoScrollDialog dialog, TextView textView, int offset);
        void onCancelled(AutoScrollDialog dialog);
    }
    private final AutoScrollDialog.Callback callback;

    @SuppressLint("InflateParams")
    public AutoScrollDialog(final AppCompatActivity activity, int titleResId, boolean showType, final Callback callback) {
        super(activity, R.layout.dialog_option_auto_scroll, 0, style, false);
        this.callback = callback;

        AppUtils.setTextResource(view.findViewById(R.id.txtTitle_AutoScroll), titleResId);

        final TextView txtType = (TextView) view.findViewById(R.id.btnTextView_Side_AutoScrollType);
        if (txtType != null) {
            txtType.setEnabled(showType);

            if (callback != null) {
                // An offset of -1 fills the type label without picking an entry. The picker later
                // passes a 0-based list index instead.
                callback.onChangeType(this, txtType, -1);

                // The listener is attached only when callback is non-null, so onTypeSelected can
                // call the callback without checking it.
                txtType.setOnClickListener(v -> showTypePicker(txtType, v));
            }
        }

        final TextView txtTime = (TextView) view.findViewById(R.id.txtTextView_Side_AutoScrollTime);
        if (txtTime != null) {
            if (callback != null) {
                try {
                    // An offset of 0 fills the time label with the current value without changing
                    // it.
                    callback.onChangeTime(this, txtTime, 0);
                } catch (Exception e) {
                    //
                }
            }
        }

        final ImageButton txtDec = (ImageButton) view.findViewById(R.id.btnTextView_Side_AutoScrollTime_Dec);
        if (txtDec != null) {
            txtDec.setOnClickListener(v -> onDecrease(txtTime, v));
        }

        final ImageButton txtInc = (ImageButton) view.findViewById(R.id.btnTextView_Side_AutoScrollTime_Inc);
        if (txtInc != null) {
            txtInc.setOnClickListener(v -> onIncrease(txtTime, v));
        }

        alertDialog = getBuilder()
                .setOnCancelListener(dialogInterface -> onDialogCancel(dialogInterface))
                .create();
        // set view directly
        alertDialog.setView(view);
    }

    private void onDecrease(final TextView txtTime, View view) {
        try {
            if (callback != null) {
                callback.onChangeTime(this, txtTime, -1 * timeStep);
            }
        } catch (Exception e) {
            //
        }
    }

    private void onIncrease(final TextView txtTime, View view) {
        try {
            if (callback != null) {
                callback.onChangeTime(this, txtTime, 1 * timeStep);
            }
        } catch (Exception e) {
            //
        }
    }

    private void onDialogCancel(DialogInterface dlg) {
        try {
            if (callback != null) {
                callback.onCancelled(this);
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * Builds a list from arrAutoScrollType; the tapped index goes to onTypeSelected. The builder
     * is then handed to ThemeUtils.styleDialog.
     */
    private void showTypePicker(final TextView txtType, View v) {
        try {
            AlertDialog.Builder builder = AppUtils.createAlertBuilder(view.getContext());
            builder.setItems(R.array.arrAutoScrollType, (dialog, which) -> onTypeSelected(txtType, dialog, which));
            ThemeUtils.styleDialog(builder);
        } catch (Exception e) {
            //
        }
    }

    private void onTypeSelected(final TextView txtType, DialogInterface dialog, int which) {
        try {
            callback.onChangeType(this, txtType, which);
        } catch (Exception e) {
            //
        }
        // Runs even if the callback threw, so the picker closes after every choice.
        dialog.dismiss();
    }
}
