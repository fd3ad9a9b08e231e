/*
 * Edits a text memo in a dark dialog with OK and Cancel buttons. The incoming text is decoded for
 * display. A re-encoded copy is kept so that OK can compare like with like. OK reports onSave only
 * when the trimmed, encoded text differs from that copy, and onCancel otherwise. Cancel, back and
 * an unchanged OK all end in onCancel. A show hook focuses the field and raises the keyboard once
 * the dialog is on screen.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.google.android.material.textfield.TextInputEditText;

public class MemoDialog extends BaseDialog {
    private static final DialogStyle style = DialogStyle.DARK;
    /**
     * Encoded form of the starting text; onPositiveClicked compares against it.
     */
    public String originalText = "";
    /**
     * Holds the decoded text while editing. After OK it holds the trimmed, encoded result.
     */
    public String currentText = "";
    private TextInputEditText editText = null;

    public interface Callback {
        void onSave(MemoDialog dialog, String text);
        void onCancel(MemoDialog dialog);
    }
    private final MemoDialog.Callback callback;

    public MemoDialog(AppCompatActivity activity, String defaultText, final Callback callback) {
        super(activity, R.layout.dialog_memo, 0, style, false);
        this.callback = callback;

        String text = defaultText;
        // A null memo is treated as empty.
        if (text == null) text = "";

        currentText = AppSettings.decodeMemo(text);
        // Encoding the decoded text makes the baseline comparable with the encoded result OK
        // produces.
        originalText = AppSettings.encodeMemo(currentText);

        editText = (TextInputEditText) view.findViewById(R.id.edMemo);
        if (editText != null) {
            editText.setText(currentText);
            try {
                editText.setSelectAllOnFocus(true);
                // setShowSoftInputOnFocus exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    editText.setShowSoftInputOnFocus(true);
                }
                editText.requestFocus();
            } catch (Exception e) {
                //
            }
        }

        alertDialog = getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClicked(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClicked(dialog, which))
                .setOnCancelListener(dialogInterface -> onCancelled(dialogInterface))
                .create();

        // set view directly
        alertDialog.setView(view);

        // for keyboard auto show
        super.callback = new BaseDialog.DialogCallback () {
            @Override
            public void onShow(BaseDialog dialog) {
                // Runs after the window is shown, when focus can be taken and the keyboard raised.
                // The requestFocus in the constructor happens before that.
                try {
                    if (editText != null) {
                        editText.setSelected(true);
                        editText.requestFocus();
                        if (editText.requestFocus()) {
                            AppUtils.showKeyboard(editText.getContext(), editText);
                        }
                    }
                } catch (Exception e) {
                    //
                }
            }

            @Override
            public void onDismiss(BaseDialog dialog) {
                //
            }
        };
    }

    private void onCancelled(DialogInterface dlg) {
        try {
            if (callback != null) {
                callback.onCancel(this);
            }
        } catch (Exception e) {
            //
        }
    }

    private void onPositiveClicked(DialogInterface dlg, int which) {
        try {
            // Without an edit field or a callback, OK does nothing beyond the standard AlertDialog
            // auto-dismiss.
            if (editText != null && callback != null) {
                currentText = "";
                if (editText.getText() != null) {
                    // Trimmed before encoding. Example: original "note" and edited "note  " give
                    // equal strings, so onCancel is sent.
                    currentText = editText.getText().toString().trim();
                    currentText = AppSettings.encodeMemo(currentText);
                }

                // An unchanged memo reports onCancel rather than onSave.
                if (currentText.equals(originalText) == false) {
                    callback.onSave(this, currentText);
                } else {
                    callback.onCancel(this);
                }
            }
        } catch (Exception e) {
            //
        }
    }

    /**
     * Cancel button; the dialog closes through AlertDialog's own button handling.
     */
    private void onNegativeClicked(DialogInterface dlg, int which) {
        try {
            if (callback != null) {
                callback.onCancel(this);
            }
        } catch (Exception e) {
            //
        }
    }
}
