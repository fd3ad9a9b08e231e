/*
 * Asks for a page number, with the field prefilled with the current page and the keyboard raised
 * when the dialog shows. OK and Enter both go through submitPage, which clamps the number to
 * 1..maxPage. A new page is passed on as a zero-based index to onPageChosen; an unchanged or
 * unreadable entry reports onPageCancelled. Cancel and a cancel of the dialog itself also report
 * onPageCancelled.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;

public class PageMoveDialog extends BaseDialog {
    private static final DialogStyle theme6 = DialogStyle.DARK;

    private final PageMoveListener listener;
    private EditText pageInput = null;
    /**
     * A one-based page number; anything of 1 or less becomes 1, so the field never starts at 0.
     */
    private int currentPage = 0;
    private int maxPage = 0;

    public PageMoveDialog(AppCompatActivity activity, int currentPage, int maxPage, PageMoveListener listener) {
        super(activity, R.layout.dialog_page_move, R.id.layoutBannerMain, theme6, false);
        this.listener = listener;
        this.currentPage = currentPage;
        if(this.currentPage <= 1)
            this.currentPage = 1;
        this.maxPage = maxPage;

        pageInput = view.findViewById(R.id.edPage);
        if(pageInput != null) {
            pageInput.setText(String.valueOf(this.currentPage));
            try {
                pageInput.setSelectAllOnFocus(true);
                // setShowSoftInputOnFocus needs API level 21, so older devices skip it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    pageInput.setShowSoftInputOnFocus(true);
                pageInput.requestFocus();
            } catch (Exception ignored) {}
            // A key listener on the field itself, so Enter submits without pressing OK.
            pageInput.setOnKeyListener((v, keyCode, event) -> onEditorKey(v, keyCode, event));
        }

        alertDialog = getBuilder().setPositiveButton(android.R.string.ok, (dialog, which) -> onPositiveClick(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onNegativeClick(dialog, which))
                .setOnCancelListener(dialog -> onCancelDialog(dialog))
                .create();
        alertDialog.setView(view);

        callback = new DialogCallback() {
            @Override
            public void onShow(BaseDialog d) {
                try {
                    // Focus is requested again once the window is shown, and the keyboard is only
                    // raised if that request succeeds.
                    if(pageInput != null) {
                        pageInput.setSelected(true);
                        pageInput.requestFocus();
                        if (pageInput.requestFocus())
                            AppUtils.showKeyboard(pageInput.getContext(), pageInput);
                    }
                } catch (Exception ignored) {}
            }

            @Override
            public void onDismiss(BaseDialog d) {}
        };
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        try {
            if(listener != null)
                listener.onPageCancelled(this);
        } catch(Exception ignored) {}
    }

    private void onCancelDialog(DialogInterface dialog) {
        try {
            if(listener != null)
                listener.onPageCancelled(this);
        } catch(Exception ignored) {}
    }

    /**
     * Only the key-up of Enter is consumed; the key-down and all other keys return false and reach
     * the field as usual.
     */
    private boolean onEditorKey(View view, int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
            try {
                submitPage();
                // Dismissed by hand here because, unlike the OK button, a key press does not close
                // the dialog.
                this.getDialog().dismiss();
            } catch (Exception ignored) {}
            return true;
        }
        return false;
    }

    /**
     * The dialog closes after the OK button by itself, so only the submit is needed here.
     */
    private void onPositiveClick(DialogInterface dialog, int which) {
        submitPage();
    }

    /**
     * Nothing is reported when the field or the listener is null.
     */
    public void submitPage() {
        try {
            AppUtils.hideKeyboardForView(pageInput);
            // The fallback when the text does not parse: for "abc" index stays at currentPage,
            // which ends in onPageCancelled.
            int index = currentPage;
            if (pageInput != null && listener != null) {
                if (pageInput.getText() != null) {
                    try {
                        index = Integer.parseInt(pageInput.getText().toString().trim());
                    } catch (Exception ignored) {}
                }
                // With currentPage 3 and maxPage 10, an entry of "12" becomes 10, and "0" or "-4"
                // become 1.
                if (index > maxPage)
                    index = maxPage;
                else if (index < 1)
                    index = 1;
                if(index != currentPage) {
                    // Converts to the zero-based index the listener expects: page 10 is passed as
                    // 9.
                    index--;
                    // Covers maxPage of 0 or less: index becomes maxPage, the else branch is
                    // skipped, and decrementing would go below zero.
                    if(index < 0)
                        index = 0;
                    listener.onPageChosen(this, index);
                }
                else {
                    // Choosing the page already shown counts as a cancel rather than a move.
                    listener.onPageCancelled(this);
                }
            }
        } catch (Exception ignored) {}
    }

    public interface PageMoveListener {
        void onPageChosen(PageMoveDialog dialog, int index);
        void onPageCancelled(PageMoveDialog dialog);
    }
}
