/*
 * Collects file-list options and delivers them together to a FileSortListener when OK is pressed:
 * a sort index, a files-only flag, a find text with a flag to exclude it, and an optional
 * extension filter. Radio buttons and checkboxes write into instance fields as they change, and
 * the find text is read from its EditText at confirm time. The extension filter arrives from a
 * nested FileExtDialog. The find text is kept in a static field, so the next dialog opens with the
 * last text read or set. Cancel and back both report onSortCancelled, and the reset button clears
 * the text and reports onSortReset.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;

import java.util.List;

/*
 * FileSortDialog
 *
 * ファイル並び順設定ダイアログクラス
 */
public class FileSortDialog extends BaseDialog {

    // ソート選択値
    private int sortIndex = 0;

    // ファイルのみ
    private boolean fileSys = false;

    // 検索文字列除外
    private boolean excludeFindText = false;

    // ソートメニュー
    private boolean menuVisible = true;

    // 拡張子フィルタ
    private String extFilter = null;

    // 検索文字列
    private static String findText = "";

    // ファイル並び順設定ダイアログ表示テーマ
    private static final DialogStyle DEFAULT_THEME = DialogStyle.DARK;

    // アプリリスナー
    private final FileSortListener listener;

    /**
     * The boolean results of onSortConfirmed and onSortReset are not read by this class.
     */
    public interface FileSortListener {

        /**
         * ソート選択
         * @param dialog        ダイアログ
         * @param sort          ソート選択値
         * @param fileSys       ファイルのみ
         * @param excludeText   検索文字列除外
         * @param findText      検索文字列
         * @param extFilter     拡張子フィルタ
         */
        boolean onSortConfirmed(FileSortDialog dialog,
                                int sort,
                                boolean fileSys,
                                boolean excludeText,
                                String findText,
                                String extFilter);

        /**
         * ソートキャンセル
         * @param dialog ダイアログ
         */
        void onSortCancelled(FileSortDialog dialog);

        /**
         * ソートリセット
         * @param dialog ダイアログ
         */
        boolean onSortReset(FileSortDialog dialog);
    }

    /**
     * ファイル並び順設定ダイアログ
     * @param activity      アプリ画面
     * @param menuVisible   ソートメニュー表示
     * @param selectVisible セレクター表示
     * @param sortIndex     ファイル並び順設定選択
     * @param fileSys       ファイルのみ
     * @param excludeText   検索文字列除外
     * @param listener      アプリリスナー
     */
    public FileSortDialog(AppCompatActivity activity,
                          boolean menuVisible,
                          boolean selectVisible,
                          int sortIndex,
                          boolean fileSys,
                          boolean excludeText,
                          FileSortListener listener) {
        super(activity,
                R.layout.dialog_option_file_sort,
                R.id.layoutBannerMain,
                DEFAULT_THEME, false);
        this.listener = listener;

        // The starting values are copied to fields and then to the widgets. The fields, not the
        // widgets, are what applySort sends.
        this.menuVisible = menuVisible;
        this.sortIndex = sortIndex;
        this.fileSys = fileSys;
        this.excludeFindText = excludeText;

        // ダイアログメニュー設定
        LinearLayout layoutMenu = view.findViewById(R.id.layoutMenu);
        if (null != layoutMenu) {
            // menuVisible only shows or hides layoutMenu; it does not change what is reported.
            if (menuVisible)
                AppUtils.showView(layoutMenu);
            else
                AppUtils.hideViewGone(layoutMenu);
        }

        // 検索文字列入力エリア
        EditText editFindText = view.findViewById(R.id.edFileSort_FindText);
        if (null != editFindText) {
            // Restores the static find text left by the last dialog and gives the field focus.
            editFindText.setText(findText);
            editFindText.requestFocus();

            // setShowSoftInputOnFocus exists from API 21 on, so older devices skip this call.
            if (android.os.Build.VERSION.SDK_INT >= 21) {
                editFindText.setShowSoftInputOnFocus(true);
            }
        }

        // 検索文字列リセットボタン
        Button resetFindText = view.findViewById(R.id.btnFileSort_FindText_Reset);
        if (null != resetFindText) {
            resetFindText.setOnClickListener(view -> onResetFindText(editFindText, view));
        }

        // ファイルフィルター選択ボタン
        Button btnSelect = view.findViewById(R.id.btnFileFilter_Select);
        if (null != btnSelect) {
            // selectVisible only hides the filter button; the click listener is still attached,
            // but a gone view cannot be tapped.
            if (!selectVisible)
                AppUtils.hideViewGone(btnSelect);
            btnSelect.setOnClickListener(view -> openFileExtDialog(activity, view));
        }

        // ファイル並び順設定
        final int resRadioItems[] = {
                R.id.rgFileSort_name,
                R.id.rgFileSort_name_folder,
                R.id.rgFileSort_date,
                R.id.rgFileSort_date_folder,
                R.id.rgFileSort_size,
                R.id.rgFileSort_size_folder
        };
        // Labels come from arrFileSort and pair by position with the six radio ids. The loop stops
        // at the shorter of the two, so with four labels only the first four buttons are labelled
        // and shown.
        List<String> sortOptions = AppUtils.getStringArrayList(activity, R.array.arrFileSort);
        RadioGroup rgFileSort = view.findViewById(R.id.rgFileSort);
        for (int i = 0; i < sortOptions.size() && i < resRadioItems.length; i++) {
            RadioButton rbFileSort = view.findViewById(resRadioItems[i]);
            if (null != rbFileSort) {
                rbFileSort.setText(sortOptions.get(i));
                AppUtils.showView(rbFileSort);

                // デフォルトの選択をセット
                if (i == sortIndex) {
                    // A sortIndex outside 0..5, or beyond the label count, leaves no button
                    // checked. That value is still sent on OK unless the user picks a button.
                    rbFileSort.setChecked(true);
                }
            }
        }
        // The listener is registered after the default button is checked, so the initial
        // setChecked does not pass through onSortSelected.
        rgFileSort.setOnCheckedChangeListener(
                (group, checkedId) -> onSortSelected(resRadioItems, group, checkedId));

        // ファイルのみチェックボックス
        CheckBox chkFileSys = view.findViewById(R.id.chkFileSort_FileSys);
        if (null != chkFileSys) {
            chkFileSys.setChecked(fileSys);
            chkFileSys.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> onFileSysToggled(buttonView, isChecked));
        }

        // 検索文字列除外チェックボックス
        CheckBox chkExFindText = view.findViewById(R.id.chkFileSort_FindText_Exclude);
        if (null != chkExFindText) {
            chkExFindText.setChecked(excludeText);
            chkExFindText.setOnCheckedChangeListener(
                    (buttonView, isChecked) -> onExcludeToggled(buttonView, isChecked));
        }

        // ダイアログ表示設定
        alertDialog = getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applySort(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelButton(dialog, which))
                .setOnCancelListener(dialog -> onCancelled(dialog))
                .create();
        alertDialog.setView(view);

        // ダイアログ閉じるボタン
        ImageButton btnMenu = view.findViewById(R.id.btnFolderListClose);
        if (null != btnMenu) {
            btnMenu.setOnClickListener(view -> onCloseButton(view));
        }
    }

    // ソート設定ラジオボタン
    private void onSortSelected(int[] resRadioItems, RadioGroup group, int checkedId) {
        try {
            // Maps the checked radio id back to its array position; for example,
            // rgFileSort_date_folder gives 3. An id not found in the array leaves sortIndex
            // unchanged.
            for (int i = 0; i < resRadioItems.length; i++) {
                if (checkedId == resRadioItems[i]) {
                    sortIndex = i;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ファイルのみチェックボックス
    private void onFileSysToggled(CompoundButton buttonView, boolean isChecked) {
        try {
            fileSys = isChecked;
        } catch (Exception ignored) {
        }
    }

    // 検索文字列除外チェックボックス
    private void onExcludeToggled(CompoundButton buttonView, boolean isChecked) {
        try {
            excludeFindText = isChecked;
        } catch (Exception ignored) {
        }
    }

    // ファイル並び順設定OK
    private void applySort(DialogInterface dialog, int which) {
        try {
            // getFindText is called here, so the typed text also lands in the static field.
            // extFilter stays null unless a FileExtDialog was applied from this dialog.
            if (null != listener)
                listener.onSortConfirmed(this, sortIndex, fileSys, excludeFindText, getFindText(), extFilter);
        } catch (Exception ignored) {
        }
    }

    // キャンセルボタン
    private void onCancelButton(DialogInterface dialog, int which) {
        try {
            // A button press dismisses without cancelling, so this and onCancelled never both fire
            // for one close.
            if (null != listener) listener.onSortCancelled(this);
        } catch (Exception ignored) {
        }
    }

    // ダイアログOFF
    private void onCancelled(DialogInterface dialog) {
        try {
            if (null != listener) listener.onSortCancelled(this);
        } catch (Exception ignored) {
        }
    }

    // ダイアログ閉じる
    private void onCloseButton(View view) {
        try {
            // dismiss does not trigger the OnCancelListener, so onSortCancelled is not sent for
            // this close.
            alertDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    // 検索文字列リセットボタン
    private void onResetFindText(EditText editFindText, View view) {
        try {
            if (null != editFindText) {
                // Clearing the field does not clear the static findText; that changes only when
                // getFindText or setFindText next reads the field.
                editFindText.setText("");
                if (null != listener)
                    listener.onSortReset(this);
            }
        } catch (Exception ignored) {
        }
    }

    // ファイル拡張子選択
    private void openFileExtDialog(AppCompatActivity activity, View view) {
        try {
            // Opens a second dialog on top of this one. Only its OK stores the filter into this
            // instance's extFilter, and its cancel keeps the previous value. The filter reaches
            // the listener only if this dialog is then confirmed.
            new FileExtDialog(activity, new FileExtDialog.FileExtListener() {
                @Override
                public boolean onApply(FileExtDialog dialog, String filterExt) {
                    extFilter = filterExt;
                    return true;
                }

                @Override
                public void onCancel(FileExtDialog dialog) {
                }
            }).show();
        } catch (Exception ignored) {
        }
    }

    // 検索文字列を設定
    public void setFindText(String newFindText) {
        try {
            // Writes the text to the field and caches what the field then holds. If the field is
            // missing, the static value is left unchanged.
            EditText editFindText = view.findViewById(R.id.edFileSort_FindText);
            if (null != editFindText) {
                editFindText.setText(newFindText);
                findText = editFindText.getText().toString();
            }
        } catch (Exception ignored) {
        }
    }

    // 検索文字列を取得
    public String getFindText() {
        try {
            // Refreshes the static cache from the field when the field exists, then returns the
            // cache. Any exception yields an empty string rather than the cached text.
            EditText editFindText = view.findViewById(R.id.edFileSort_FindText);
            if (null != editFindText) {
                findText = editFindText.getText().toString();
            }
            return findText;
        } catch (Exception ex) {
            return "";
        }
    }
}
