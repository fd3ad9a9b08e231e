/*
 * Lets the user pick which file-type groups (text, image, archive, EPUB, PDF) make up a file
 * filter, and hands the resulting extension list to a FileExtListener. All choices live in static
 * fields, so they outlive each dialog and every new instance opens with the boxes as they were
 * last left. The constructor seeds those fields once, binds each checkbox to its flag and wires
 * the bulk buttons, which act only through the checkboxes. On OK, applyFilters turns the five
 * group flags into one ';'-joined string. Cancel and back both report onCancel, while the close
 * icon only dismisses.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileExtensions;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;

/*
 * FileExtDialog
 *
 * ファイル拡張子選択ダイアログクラス。ファイルフィルター用の拡張子を
 * チェックボックスで選択し、選択結果を通知するコールバックを持つ。
 */
public class FileExtDialog extends BaseDialog {

    // 適用された拡張子フィルタ文字列
    private static String extFilter = null;

    // 「すべて」チェック状態
    private static boolean filterAll = true;

    // テキスト系拡張子チェック状態
    private static boolean filterText = true;

    // 画像系拡張子チェック状態
    private static boolean filterImage = true;

    // ZIP系拡張子チェック状態
    private static boolean filterZip = true;

    // EPUB系拡張子チェック状態
    private static boolean filterEpub = true;

    // PDF系拡張子チェック状態
    private static boolean filterPdf = true;

    // ファイル拡張子選択ダイアログ表示テーマ
    private static final DialogStyle DEFAULT_THEME = DialogStyle.DARK;

    // アプリリスナー
    private final FileExtListener listener;

    /**
     * Callbacks fired from the dialog's buttons; the boolean returned by onApply is not read by
     * this class.
     */
    public interface FileExtListener {

        /**
         * 拡張子フィルタ適用
         * @param dialog        ダイアログ
         * @param filterExt     フィルタ拡張子(;区切り)
         */
        boolean onApply(FileExtDialog dialog, String filterExt);

        /**
         * 拡張子フィルタキャンセル
         * @param dialog        ダイアログ
         */
        void onCancel(FileExtDialog dialog);
    }

    /**
     * ファイル拡張子選択ダイアログ
     * @param activity  アプリ画面
     * @param listener  アプリリスナー
     */
    @SuppressLint("InflateParams")
    public FileExtDialog(AppCompatActivity activity, FileExtListener listener) {
        super(activity,
                R.layout.dialog_option_file_ext,
                R.id.layoutBannerMain,
                DEFAULT_THEME, false);
        this.listener = listener;

        // フィルター拡張子初期化
        if (null == extFilter) {
            // Runs only on the first construction in the process, because extFilter is null only
            // then. Text and EPUB start from the text-format setting, and image and PDF start from
            // the image-format setting. PDF is forced off when FileExtensions reports no PDF
            // extension, so disabled groups begin unchecked.
            extFilter = FileExtensions.getAllExts();

            // フィルターチェック初期化
            filterAll = true;
            filterText = AppSettings.isTextFormatEnabled();
            filterImage = AppSettings.isImageFormatEnabled();
            filterZip = true;
            filterEpub = AppSettings.isTextFormatEnabled();
            filterPdf = AppSettings.isImageFormatEnabled();
            if (FileExtensions.getPdfExt().isEmpty()) {
                filterPdf = false;
            }
        }

        // チェックボックスを初期化
        CheckBox chkAll = view.findViewById(R.id.chkFileFilter_All);
        if (null != chkAll) {
            chkAll.setChecked(filterAll);
            // Each checkbox writes its static flag as soon as it changes, so a change survives
            // even if the dialog is then cancelled; only extFilter waits for OK.
            chkAll.setOnCheckedChangeListener((buttonView, isChecked) -> filterAll = isChecked);
        }

        // テキスト系拡張子チェックボックス
        CheckBox chkText = view.findViewById(R.id.chkFileFilter_Text);
        if (null != chkText) {
            if (!AppSettings.isTextFormatEnabled()) {
                // A group whose format is disabled is hidden, but its flag is kept as it is and
                // still counts in applyFilters.
                AppUtils.hideViewGone(chkText);
            }
            chkText.setChecked(filterText);
            chkText.setOnCheckedChangeListener((buttonView, isChecked) -> filterText = isChecked);
        }

        // 画像系拡張子チェックボックス
        CheckBox chkImage = view.findViewById(R.id.chkFileFilter_Image);
        if (null != chkImage) {
            if (!AppSettings.isImageFormatEnabled()) {
                AppUtils.hideViewGone(chkImage);
            }
            chkImage.setChecked(filterImage);
            chkImage.setOnCheckedChangeListener((buttonView, isChecked) -> filterImage = isChecked);
        }

        // 圧縮ファイル系拡張子チェックボックス
        CheckBox chkZip = view.findViewById(R.id.chkFileFilter_Zip);
        if (null != chkZip) {
            chkZip.setChecked(filterZip);
            chkZip.setOnCheckedChangeListener((buttonView, isChecked) -> filterZip = isChecked);
        }

        // EPUB系拡張子チェックボックス
        CheckBox chkEpub = view.findViewById(R.id.chkFileFilter_Epub);
        if (null != chkEpub) {
            if (!AppSettings.isTextFormatEnabled()) {
                AppUtils.hideViewGone(chkEpub);
            }
            chkEpub.setChecked(filterEpub);
            chkEpub.setOnCheckedChangeListener((buttonView, isChecked) -> filterEpub = isChecked);
        }

        // PDF系拡張子チェックボックス
        CheckBox chkPdf = view.findViewById(R.id.chkFileFilter_Pdf);
        if (null != chkPdf) {
            // PDF is hidden when image formats are off or no PDF extension exists, which matches
            // the seeding rule above.
            if (!AppSettings.isImageFormatEnabled() || FileExtensions.getPdfExt().isEmpty()) {
                AppUtils.hideViewGone(chkPdf);
            }
            chkPdf.setChecked(filterPdf);
            chkPdf.setOnCheckedChangeListener((buttonView, isChecked) -> filterPdf = isChecked);
        }

        // 全選択ボタン
        Button btnAll = view.findViewById(R.id.btnCheckAll);
        if (null != btnAll) {
            btnAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks all five group boxes, hidden ones included. Each setChecked fires
                    // that box's listener, which updates its static flag; the 'all' box is left
                    // untouched.
                    if (null != chkText) chkText.setChecked(true);
                    if (null != chkImage) chkImage.setChecked(true);
                    if (null != chkZip) chkZip.setChecked(true);
                    if (null != chkEpub) chkEpub.setChecked(true);
                    if (null != chkPdf) chkPdf.setChecked(true);
                }
            });
        }

        // 選択反転ボタン
        Button btnRev = view.findViewById(R.id.btnCheckReverse);
        if (null != btnRev) {
            btnRev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips each group box, hidden ones too. For example, text on and image off
                    // become text off and image on, and the flags follow through the listeners.
                    if (null != chkText) chkText.setChecked(!chkText.isChecked());
                    if (null != chkImage) chkImage.setChecked(!chkImage.isChecked());
                    if (null != chkZip) chkZip.setChecked(!chkZip.isChecked());
                    if (null != chkEpub) chkEpub.setChecked(!chkEpub.isChecked());
                    if (null != chkPdf) chkPdf.setChecked(!chkPdf.isChecked());
                }
            });
        }

        // OK, Cancel and a back or outside cancel each route to one of the private handlers below.
        alertDialog = getBuilder()
                .setPositiveButton(android.R.string.ok, (dialog, which) -> applyFilters(dialog, which))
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

    private void applyFilters(DialogInterface dialog, int which) {
        try {
            if (null != listener) {
                // When all five flags are set, the full list from getAllExts is used. Otherwise
                // each chosen group's list is appended behind a ';'. With only text and archive
                // set, the result is ';' + text list + ';' + archive list, so it starts with a
                // separator; with none set, it is the empty string.
                if (filterText && filterImage && filterZip && filterEpub && filterPdf) {
                    extFilter = FileExtensions.getAllExts();
                } else {
                    extFilter = "";
                    if (filterText) extFilter += ";" + FileExtensions.getTextHtmlExts();
                    if (filterImage) extFilter += ";" + FileExtensions.getImageExtsFiltered(false, false, true);
                    if (filterZip) extFilter += ";" + FileExtensions.getArchiveExts();
                    if (filterEpub) extFilter += ";" + FileExtensions.getEpubExts();
                    if (filterPdf) extFilter += ";" + FileExtensions.getPdfExt();
                }
                // The string is reported even if it equals the previous one. Exceptions from
                // building it or from the listener are swallowed, and the dialog still closes, as
                // the positive button always does.
                listener.onApply(this, extFilter);
            }
        } catch (Exception ignored) {
        }
    }

    // キャンセルボタン
    private void onCancelButton(DialogInterface dialog, int which) {
        try {
            // The Cancel button and a back or outside cancel (onCancelled) both end in onCancel. A
            // button press dismisses rather than cancels, so the listener gets one callback either
            // way.
            if (null != listener) listener.onCancel(this);
        } catch (Exception ignored) {
        }
    }

    // ダイアログOFF
    private void onCancelled(DialogInterface dialog) {
        try {
            if (null != listener) listener.onCancel(this);
        } catch (Exception ignored) {
        }
    }

    // ダイアログ閉じる
    private void onCloseButton(View view) {
        try {
            // dismiss does not fire the OnCancelListener, so closing through this icon tells the
            // listener nothing.
            alertDialog.dismiss();
        } catch (Exception ignored) {
        }
    }
}
