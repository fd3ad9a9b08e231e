/*
 * Lets the user choose whether to save the current page or all pages, and whether to save them as
 * images or as a zip. The choices are kept in static fields, so a dialog made with the short
 * constructor opens with the last values used in the process. Each radio click writes its static
 * at once, and Save hands the current statics to SaveImageListener.onSave. Cancel and a cancel of
 * the dialog report onCancel, and the statics keep whatever was clicked.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ArchiveType;
import com.alvario.easyview.ezview.PageRange;
import com.alvario.easyview.ezview.RenderQuality;

public class SaveImageDialog extends BaseDialog {
    private static final DialogStyle theme7 = DialogStyle.DARK;

    /**
     * Shared by every instance: overwritten by each full constructor call and by each radio click.
     */
    private static PageRange pageRange = PageRange.PAGE_CUR;
    private static ArchiveType saveFormat = ArchiveType.IMAGE;
    /**
     * No control in this dialog changes it; it is only carried through to onSave.
     */
    private static RenderQuality imageStyle = RenderQuality.NORMAL;

    private final SaveImageListener listener;

    public SaveImageDialog(AppCompatActivity activity, SaveImageListener listener) {
        // Passes the static values in, so the full constructor writes them back unchanged.
        this(activity, pageRange, saveFormat, imageStyle, listener);
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        try {
            if(listener != null)
                listener.onCancel(this);
        } catch(Exception ignored) {}
    }

    private void onCancelDialog(DialogInterface dialog) {
        try {
            if(listener != null)
                listener.onCancel(this);
        } catch(Exception ignored) {}
    }

    /**
     * Reads the statics at the moment of the click, so the radio selection made in this dialog is
     * what gets reported.
     */
    private void onSaveConfirmed(DialogInterface dialog, int which) {
        try {
            if(listener != null)
                listener.onSave(this, pageRange, saveFormat, imageStyle);
        } catch(Exception ignored) {}
    }

    public SaveImageDialog(AppCompatActivity activity, PageRange _pageRange, ArchiveType _saveFormat, RenderQuality _imageStyle, SaveImageListener listener) {
        super(activity, R.layout.dialog_save_image, 0, theme7, false);

        pageRange = _pageRange;
        saveFormat = _saveFormat;
        imageStyle = _imageStyle;
        this.listener = listener;

        final RadioButton rdRange_Cur = view.findViewById(R.id.rgSaveRange_Cur);
        final RadioButton rdRange_All = view.findViewById(R.id.rgSaveRange_All);
        final RadioButton rdType_Image = view.findViewById(R.id.rgSaveType_Image);
        final RadioButton rdType_Zip = view.findViewById(R.id.rgSaveType_Zip);

        // Each button is set from its own test, so if the range is neither value, neither button
        // starts checked.
        rdRange_Cur.setChecked(pageRange == PageRange.PAGE_CUR);
        rdRange_All.setChecked(pageRange == PageRange.PAGE_ALL);
        // Only clicks update the choice; setChecked above does not trigger these listeners.
        rdRange_Cur.setOnClickListener(v -> pageRange = PageRange.PAGE_CUR);
        rdRange_All.setOnClickListener(v -> pageRange = PageRange.PAGE_ALL);

        rdType_Image.setChecked(saveFormat == ArchiveType.IMAGE);
        rdType_Zip.setChecked(saveFormat == ArchiveType.ZIP);
        rdType_Image.setOnClickListener(v -> saveFormat = ArchiveType.IMAGE);
        rdType_Zip.setOnClickListener(v -> saveFormat = ArchiveType.ZIP);

        alertDialog = getBuilder().setPositiveButton(R.string.save, (dialog, which) -> onSaveConfirmed(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which))
                .setOnCancelListener(dialog -> onCancelDialog(dialog))
                .create();
        alertDialog.setView(view);
    }

    public interface SaveImageListener {
        void onSave(SaveImageDialog dialog, PageRange pageRange, ArchiveType saveFormat, RenderQuality imageStyle);
        void onCancel(SaveImageDialog dialog);
    }
}
