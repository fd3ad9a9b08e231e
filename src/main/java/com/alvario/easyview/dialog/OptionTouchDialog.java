/*
 * Shows a full-screen 3×3 grid of buttons for one file type and gesture mode, each labelled with
 * the touch action currently stored for that screen cell. Each button's click listener receives
 * the shared grid and the cell's indices, and reaches the action picker through
 * openTouchActionPicker. Choosing an entry in the picker saves it through AppSettings, updates the
 * grid entry and relabels the button in place. Closing or cancelling the dialog only notifies the
 * optional TouchDialogListener; settings are already saved by then.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileType;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.GestureType;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ThemeUtils;

public class OptionTouchDialog extends BaseDialog {
    private static final DialogStyle theme5 = DialogStyle.DARK_FULL;

    /**
     * May be null; every callback checks it and swallows exceptions the listener throws.
     */
    private final TouchDialogListener listener;

    @SuppressLint("InflateParams")
    public OptionTouchDialog(AppCompatActivity activity, FileType type, GestureType touchMode, TouchDialogListener listener) {
        super(activity, R.layout.dialog_option_touch, 0, theme5, false);
        this.listener = listener;
        TouchButton[][] touchButtons;

        final TextView textView = view.findViewById(R.id.txtTouchHelp);
        // Single-tap mode keeps the layout's own help text; DOUBLE_TAP gets the double-tap text,
        // and any other mode gets the long-press text.
        if(textView != null && touchMode != GestureType.SINGLE_TAP) {
            int strId = R.string.option_text_view_touch_long;
            if(touchMode == GestureType.DOUBLE_TAP)
                strId = R.string.option_text_view_touch_double;
            AppUtils.setTextResource(textView, strId);
        }

        // The outer index is the row (top, middle, bottom) and the inner index is the column
        // (left, middle, right), so touchButtons[2][0] is the bottom-left cell.
        touchButtons = new TouchButton[][] {
                {   new TouchButton(R.id.btnTouchLeft_Top), new TouchButton(R.id.btnTouchMid_Top), new TouchButton(R.id.btnTouchRight_Top) },
                {   new TouchButton(R.id.btnTouchLeft_Mid), new TouchButton(R.id.btnTouchMid_Mid), new TouchButton(R.id.btnTouchRight_Mid) },
                {   new TouchButton(R.id.btnTouchLeft_Bottom), new TouchButton(R.id.btnTouchMid_Bottom), new TouchButton(R.id.btnTouchRight_Bottom) }
        } ;

        for(int xPos= 0; xPos < touchButtons.length; xPos++){
            for (int yPos = 0; yPos < touchButtons[xPos].length; yPos++) {
                // Cells whose button is missing from the layout are skipped, and their action
                // keeps the int default of 0.
                Button button = view.findViewById(touchButtons[xPos][yPos].buttonId);
                if(button != null) {
                    // The store is read column first, then row: for the bottom-left cell xPos=2
                    // and yPos=0, so this reads getTouchAction(type, touchMode, 0, 2).
                    touchButtons[xPos][yPos].action = AppSettings.getTouchAction(type, touchMode, yPos, xPos);
                    setButtonLabel(button, touchButtons[xPos][yPos].action);
                    button.setEnabled(true);
                    // The listener holds the same array, so an action written into it later by
                    // onTouchActionSelected is seen by that cell on its next click.
                    final CellClickListener buttonListener = new CellClickListener(this, touchButtons, xPos, yPos, type, touchMode, activity, button);
                    button.setOnClickListener(buttonListener);
                }
            }
        }

        // The Close button reports onConfirm; a cancel, which does not go through that button,
        // reports onCancel instead.
        alertDialog = getBuilder()
                .setPositiveButton(R.string.close, (dialog, which) -> onPositiveClick(dialog, which))
                .setOnCancelListener(dialog -> onDialogCancel(dialog))
                .create();
        alertDialog.setView(view);

        callback = new DialogCallback() {
            @Override
            public void onShow(BaseDialog d) {
                // Sets the minimum size of the content and of the main layout to the window's
                // visible display frame, so the grid fills the screen; any failure leaves the
                // default size.
                try {
                    //set dimension of dialog
                    final Window dialogWindow = alertDialog.getWindow();
                    if (dialogWindow != null) {
                        Rect screenRect = new Rect();
                        dialogWindow.getDecorView().getWindowVisibleDisplayFrame(screenRect);
                        final int width = screenRect.width();
                        final int height = screenRect.height();
                        view.setMinimumWidth(width);
                        view.setMinimumHeight(height);
                        final LinearLayout main = view.findViewById(R.id.layerDialog_Touch_Main);
                        if(main != null) {
                            main.setMinimumWidth(width);
                            main.setMinimumHeight(height);
                        }
                    }
                } catch (Exception ignored) {}
            }
            @Override
            public void onDismiss(BaseDialog d) {}
        };
    }

    private void onDialogCancel(DialogInterface dialog) {
        try {
            if(listener != null)
                listener.onCancel(this);
        } catch(Exception ignored) {}
    }

    /**
     * Looks up the label at index action in the arrTouchAction string array; on any exception the
     * button keeps its previous text.
     */
    private void setButtonLabel(Button button, int action) {
        try {
            String str = AppUtils.getStringArrayItem(button.getContext(), R.array.arrTouchAction, action);
            // A label shaped like "A (B)" becomes "A" and "(B)" on two lines, so the bracketed
            // part wraps inside the small cell.
            str = str.replace(" (", "\n(");
            button.setText(str);
        } catch(Exception ignored) {}
    }

    /**
     * Here x is the column and y the row, matching the order used by AppSettings.getTouchAction
     * and setTouchAction.
     */
    private void onTouchActionSelected(FileType type, GestureType mode, int x, int y, AppCompatActivity activity, TouchButton[][] touchButtons, Button button, DialogInterface dialog, int which) {
        try {
            AppSettings.setTouchAction(type, mode, x, y, which);
            AppSettings.saveSettings(activity);
            touchButtons[y][x].action = which;
            setButtonLabel(button, touchButtons[y][x].action);
        } catch (Exception ignored) {}
        // Runs outside the try, so the picker closes even when saving or relabelling failed.
        dialog.dismiss();
    }

    /**
     * The caller passes x as the row and y as the column, the order used by the constructor's
     * loops.
     */
    private void showTouchActionPicker(TouchButton[][] touchButtons, int x, int y, FileType type, GestureType mode, AppCompatActivity activity, Button button, View clicked) {
        final AlertDialog.Builder builder = AppUtils.createAlertBuilder(view.getContext());
        // The current action is preselected, and the callback swaps the indices: for the
        // bottom-left cell, x=2 and y=0 become onTouchActionSelected(..., 0, 2, ...), which writes
        // setTouchAction(type, mode, 0, 2, which) and touchButtons[2][0].
        builder.setTitle(AppUtils.getStringResource(view.getContext(), R.string.option_text_view_touch))
                .setSingleChoiceItems(R.array.arrTouchAction, touchButtons[x][y].action,
                        (dialog, which) -> onTouchActionSelected(type, mode, y, x, activity, touchButtons, button, dialog, which));
        ThemeUtils.styleDialog(builder);
    }

    private void onPositiveClick(DialogInterface dialog, int which) {
        try {
            if(listener != null)
                listener.onConfirm(this);
        } catch(Exception ignored) {}
    }

    public void openTouchActionPicker(TouchButton[][] touchButtons, int x, int y, FileType type, GestureType mode, AppCompatActivity activity, Button button, View clicked) {
        showTouchActionPicker(touchButtons, x, y, type, mode, activity, button, clicked);
    }

    /**
     * Pairs a layout view id with the index into arrTouchAction currently assigned to that cell.
     */
    static class TouchButton {
        final int buttonId;
        int action;

        TouchButton(int btnId) {
            this.buttonId = btnId;
        }
    }

    /**
     * onConfirm follows the Close button; onCancel follows a cancel of the dialog.
     */
    public interface TouchDialogListener {
        void onConfirm(OptionTouchDialog dialog);
        void onCancel(OptionTouchDialog dialog);
    }
}
