/*
 * Lets the user choose whether a search is limited to the current path and whether it matches file
 * names, contents or both, then passes both choices to a FindOptionListener on OK. The short
 * constructor reads the starting values from AppSettings and delegates to the full one. Click
 * listeners on the checkbox and each radio button keep two fields current, and applyOptions
 * reports those fields; nothing is written back to settings here. Cancel and back both report
 * onFindCancelled, while the close icon only dismisses.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.SearchMode;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;

/**
 * 検索オプション選択ダイアログ
 */
public class FindOptionDialog extends BaseDialog {

    // パス以下検索
    private boolean findPathCur = false;

    // 検索選択
    private SearchMode searchScope = SearchMode.FILENAME;

    // 検索オプション選択ダイアログ表示テーマ
    private static final DialogStyle DEFAULT_THEME = DialogStyle.DARK;

    // アプリリスナー
    private final FindOptionListener listener;

    /**
     * The boolean result of onFindConfirmed is not read by this class.
     */
    public interface FindOptionListener {

        /**
         * 検索
         *
         * @param dialog      ダイアログ
         * @param findPathCur パス以下検索
         */
        boolean onFindConfirmed(FindOptionDialog dialog, boolean findPathCur, SearchMode searchScope);

        /**
         * 検索キャンセル
         *
         * @param dialog ダイアログ
         */
        void onFindCancelled(FindOptionDialog dialog);
    }

    /**
     * 検索オプション選択ダイアログ
     *
     * @param activity  アプリ画面
     * @param listener  アプリリスナー
     */
    @SuppressLint("InflateParams")
    public FindOptionDialog(AppCompatActivity activity, FindOptionListener listener) {
        // The current-path flag and the search mode come from AppSettings, so the dialog opens
        // with the stored choices.
        this(activity, AppSettings.isSearchCurrentPath(), AppSettings.getSearchMode(), listener);
    }

    /**
     * 検索オプション選択ダイアログ
     *
     * @param activity      アプリ画面
     * @param findPathCur   パス以下検索
     * @param searchMode    検索対象
     * @param listener      アプリリスナー
     */
    public FindOptionDialog(AppCompatActivity activity,
                            boolean findPathCur,
                            SearchMode searchMode,
                            FindOptionListener listener) {
        super(activity,
                R.layout.dialog_option_find,
                R.id.layoutBannerMain,
                DEFAULT_THEME,
                false);
        this.listener = listener;
        this.findPathCur = findPathCur;
        this.searchScope = searchMode;

        // パス以下チェックボックス
        CheckBox chkPathCurent = view.findViewById(R.id.chkFindOption_FindPathCur);
        if (null != chkPathCurent) {
            chkPathCurent.setChecked(findPathCur);
            // A CheckBox has already toggled itself when its click listener runs, so isChecked
            // gives the new state.
            chkPathCurent.setOnClickListener(view -> onPathCurToggled(chkPathCurent, view));
        }

        // ファイル名ラジオボタン
        RadioButton rbName = view.findViewById(R.id.rgFindOption_name);
        if (null != rbName) {
            // Each radio is checked when searchMode equals its mode. A mode that matches none of
            // the three leaves all of them clear, while searchScope keeps that mode.
            rbName.setChecked(searchMode == SearchMode.FILENAME);
            rbName.setOnClickListener(view -> onFilenameChecked(rbName, view));
        }

        // 内容ラジオボタン
        RadioButton rbCont = view.findViewById(R.id.rgFindOption_cont);
        if (null != rbCont) {
            rbCont.setChecked(searchMode == SearchMode.CONTENTS);
            rbCont.setOnClickListener(view -> onContentsChecked(rbCont, view));
        }

        // ファイル名＆内容ラジオボタン
        RadioButton rbAll = view.findViewById(R.id.rgFindOption_all);
        if (null != rbAll) {
            rbAll.setChecked(searchMode == SearchMode.ALL);
            rbAll.setOnClickListener(view -> onAllChecked(rbAll, view));
        }

        alertDialog = getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applyOptions(dialog, which))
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

    // パス以下でTOGGLE
    private void onPathCurToggled(CheckBox chkPathCurent, View view) {
        try {
            findPathCur = chkPathCurent.isChecked();
        } catch (Exception ignored) {
        }
    }

    // ファイル名をチェック
    private void onFilenameChecked(RadioButton rbName, View v) {
        // Only the button that is checked after the click sets the scope. For example, clicking
        // 'contents' sets CONTENTS, and the other two handlers do not run.
        if (rbName.isChecked())
            searchScope = SearchMode.FILENAME;
    }

    // 内容をチェック
    private void onContentsChecked(RadioButton rbCont, View v) {
        if (rbCont.isChecked())
            searchScope = SearchMode.CONTENTS;
    }

    // ファイル名＆内容をチェック
    private void onAllChecked(RadioButton rbAll, View v) {
        if (rbAll.isChecked())
            searchScope = SearchMode.ALL;
    }

    // 設定適用
    private void applyOptions(DialogInterface dialog, int which) {
        try {
            // Sends the fields as they stand; if no control was touched, these are the
            // constructor's values.
            if (null != listener)
                listener.onFindConfirmed(this, findPathCur, searchScope);
        } catch (Exception ignored) {
        }
    }

    // キャンセルボタン
    private void onCancelButton(DialogInterface dialog, int which) {
        try {
            if (null != listener) listener.onFindCancelled(this);
        } catch (Exception ignored) {
        }
    }

    // ダイアログOFF
    private void onCancelled(DialogInterface dialog) {
        try {
            if (null != listener) listener.onFindCancelled(this);
        } catch (Exception ignored) {
        }
    }

    // ダイアログ閉じる
    private void onCloseButton(View view) {
        try {
            // dismiss does not fire the OnCancelListener, so onFindCancelled is not sent for this
            // close.
            alertDialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
