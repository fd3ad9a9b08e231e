/*
 * Shows text-to-speech controls (speed, pitch, start delay, auto-stop, a timer and a phone-call
 * stop flag) and leaves almost all state to a TtsOptionListener. The dialog only forwards taps as
 * step sizes or picked indexes, together with the view to update, and the listener changes the
 * values and redraws that view. At construction it calls the same callbacks with a neutral
 * argument (0, -1 or initialize=true), so each view is filled with its current value. Only the
 * language-select box is handled here, by saving AppSettings directly.
 */
package com.alvario.easyview.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ThemeUtils;

public class TtsOptionDialog extends BaseDialog {

    private static final DialogStyle DEFAULT_THEME = DialogStyle.DARK;

    // アプリリスナー
    private final TtsOptionListener listener;

    /**
     * Every view-changing callback receives the TextView or Button to rewrite; their boolean
     * results are not read by this class.
     */
    public interface TtsOptionListener {

        /**
         * テレフォン
         * @param dialog    ダイアログ
         * @param telStop   true:自動停止
         */
        boolean onTelStopChanged(TtsOptionDialog dialog, boolean telStop);

        /**
         * タイマースタート
         * @param dialog        ダイアログ
         * @param button        ボタン
         * @param initialize    true=初期化
         */
        boolean onTimerToggled(TtsOptionDialog dialog, Button button, boolean initialize);

        /**
         * スピード値表示
         * @param dialog    ダイアログ
         * @param spdValue  スピード数値
         * @param spdDiff   スピード差分
         */
        boolean onSpeedChanged(TtsOptionDialog dialog, TextView spdValue, int spdDiff);

        /**
         * オートストップ選択
         * @param dialog        ダイアログ
         * @param autoStop      オートストップ名
         * @param selectOption  選択オプション
         */
        boolean onAutoStopChanged(TtsOptionDialog dialog, TextView autoStop, int selectOption);

        /**
         * ディレイ値選択
         * @param dialog    ダイアログ
         * @param delayName ディレイ名
         * @param delay     ディレイ値
         */
        boolean onDelayChanged(TtsOptionDialog dialog, TextView delayName, int delay);

        /**
         * ピッチ値表示
         * @param dialog    ダイアログ
         * @param pitch     ピッチ値
         * @param pitchDiff ピッチ差分
         */
        boolean onPitchChanged(TtsOptionDialog dialog, TextView pitch, int pitchDiff);

        /**
         * TTSキャンセル
         * @param dialog ダイアログ
         */
        void onTtsCancelled(TtsOptionDialog dialog);
    }

    /**
     * コンストラクタ
     * @param activity  アクティビティ
     * @param telStop   false:テレフォンストップOFF
     * @param listener  リスナー
     */
    @SuppressLint("InflateParams")
    public TtsOptionDialog(AppCompatActivity activity,
                           boolean telStop,
                           TtsOptionListener listener) {
        super(activity, R.layout.dialog_option_tts, 0, DEFAULT_THEME, false);
        this.listener = listener;

        // 速度
        TextView txtSpeed = view.findViewById(R.id.txtTTS_Speed);
        // A diff of 0 asks the listener to show the current speed without changing it.
        if (null != listener) listener.onSpeedChanged(this, txtSpeed, 0);

        // 速度DECボタン
        ImageButton btnSpdDec = view.findViewById(R.id.btnOptTTS_SpeedDec);
        if (null != btnSpdDec) {
            btnSpdDec.setOnClickListener(view -> decreaseSpeed(txtSpeed, view));
        }

        // 速度INCボタン
        ImageButton btnSpdInc = view.findViewById(R.id.btnOptTTS_SpeedInc);
        if (null != btnSpdInc) {
            btnSpdInc.setOnClickListener(view -> increaseSpeed(txtSpeed, view));
        }

        // ピッチ
        TextView txtPitch = view.findViewById(R.id.txtTTS_Pitch);

        // ピッチDECボタン
        ImageButton btnPchDec = view.findViewById(R.id.btnOptTTS_PitchDec);
        if (null != btnPchDec) {
            // Runs once per pitch button found, so the pitch text is filled when either button
            // exists, and twice when both do.
            if (null != listener) listener.onPitchChanged(this, txtPitch, 0);
            btnPchDec.setOnClickListener(view -> decreasePitch(txtPitch, view));
        }

        // ピッチINCボタン
        ImageButton btnPchInc = view.findViewById(R.id.btnOptTTS_PitchInc);
        if (null != btnPchInc) {
            if (null != listener) listener.onPitchChanged(this, txtPitch, 0);
            btnPchInc.setOnClickListener(view -> increasePitch(txtPitch, view));
        }

        // ディレイ
        TextView txtDelayName = view.findViewById(R.id.txtOptTTS_DelayName);
        TextView txtDelay = view.findViewById(R.id.txtOptTTS_DelayTime);
        if (null != txtDelayName && null != txtDelay) {
            // -1 is passed instead of a picked delay, so the listener only fills txtDelay.
            if (null != listener) listener.onDelayChanged(this, txtDelay, -1);
            // The label and the value share one listener, so tapping either opens the same picker.
            View.OnClickListener selectDelay = view -> showDelayPicker(txtDelay, view);
            txtDelay.setOnClickListener(selectDelay);
            txtDelayName.setOnClickListener(selectDelay);
        }

        // テレフォンオートストップチェックボックス
        CheckedTextView chkTelStop = view.findViewById(R.id.chkOptTTS_TelStop);
        if (null != chkTelStop) {
            chkTelStop.setChecked(telStop);
            // CheckedTextView does not toggle itself on click, so onTelStopToggled flips it before
            // reporting.
            chkTelStop.setOnClickListener(view -> onTelStopToggled(chkTelStop, view));
        }

        // 音声言語選択チェックボックス
        boolean langSelect = AppSettings.isTtsLangSelect();
        CheckedTextView chkLangSelect = view.findViewById(R.id.chkOptTTS_LangSelect);
        if (null != chkLangSelect) {
            chkLangSelect.setChecked(langSelect);
            chkLangSelect.setOnClickListener(view -> {
                try {
                    // Flips the box by hand and saves the setting at once. This choice persists
                    // even though no listener is told.
                    chkLangSelect.setChecked(!chkLangSelect.isChecked());
                    AppSettings.setTtsLangSelect(chkLangSelect.isChecked());
                    AppSettings.saveSettings(activity);
                } catch (Exception ignored) {
                }
            });
        }

        // オートストップ
        TextView txtAutoStop = view.findViewById(R.id.txtTTS_AutoStop);
        if (null != txtAutoStop) {
            // -1 fills the auto-stop text without choosing an option.
            if (null != listener) listener.onAutoStopChanged(this, txtAutoStop, -1);
            txtAutoStop.setOnClickListener(view -> showAutoStopPicker(txtAutoStop, view));
        }

        // タイマーボタン
        Button btnTxtTimer = view.findViewById(R.id.txtTTS_TimerStart);
        if (null != btnTxtTimer) {
            // initialize=true lets the listener set up the timer button; later taps pass false.
            if (null != listener) listener.onTimerToggled(this, btnTxtTimer, true);
            btnTxtTimer.setOnClickListener(view -> onTimerStart(btnTxtTimer, view));
        }

        // The dialog has only a cancel listener and no OK or Cancel buttons. It closes by back or
        // an outside touch, and by then every change has already been sent through the callbacks.
        alertDialog = getBuilder()
                .setOnCancelListener(dialog -> onDialogCancelled(dialog))
                .create();
        alertDialog.setView(view);
    }

    // ダイアログキャンセル
    private void onDialogCancelled(DialogInterface dialog) {
        try {
            if (null != listener) listener.onTtsCancelled(this);
        } catch (Exception ignored) {
        }
    }

    // ピッチ表示デクリメント
    private void decreasePitch(TextView txtPitch, View view) {
        try {
            // The dialog applies no bound of its own; every tap sends -5, and increasePitch sends
            // +5.
            if (null != listener) listener.onPitchChanged(this, txtPitch, -5);
        } catch (Exception ignored) {
        }
    }

    // ピッチ表示インクリメント
    private void increasePitch(TextView txtPitch, View view) {
        try {
            if (null != listener) listener.onPitchChanged(this, txtPitch, 5);
        } catch (Exception ignored) {
        }
    }

    // ディレイ選択アイテム選択処理
    private void onDelaySelected(TextView txtDelay, DialogInterface dialog, int which) {
        try {
            int delay = 0;
            try {
                String strDelay = "0";
                // Item 0 is taken as zero delay without reading the array. Any other item is read
                // from arrTTS_DelayTime, passed through toNumericString and parsed. If reading or
                // parsing fails, delay stays 0.
                if (which > 0) {
                    strDelay = AppUtils.getStringArrayItem(view.getContext(),
                            R.array.arrTTS_DelayTime, which);
                }
                delay = Integer.parseInt(AppUtils.toNumericString(strDelay));
            } catch (Exception ignored) {}

            // This call has no null check but sits inside the try, and the picker is dismissed
            // whatever happens.
            listener.onDelayChanged(this, txtDelay, delay);
        } catch (Exception ignored) {
        }
        dialog.dismiss();
    }

    // ディレイ選択
    private void showDelayPicker(TextView txtDelay, View view) {
        try {
            if (null != listener) {
                AlertDialog.Builder builder =
                        AppUtils.createAlertBuilder(this.view.getContext());
                // The tapped item's index goes to onDelaySelected together with the view to
                // update.
                builder.setItems(R.array.arrTTS_DelayTime,
                        (dialog, which) -> onDelaySelected(txtDelay, dialog, which));
                ThemeUtils.styleDialog(builder);
            }
        } catch (Exception ignored) {
        }
    }

    // テレフォンストップチェックボックス
    private void onTelStopToggled(CheckedTextView chkTelStop, View view) {
        try {
            // Flips the box first, so the listener receives the new state.
            chkTelStop.setChecked(!chkTelStop.isChecked());
            if (null != listener) listener.onTelStopChanged(this, chkTelStop.isChecked());
        } catch (Exception ignored) {
        }
    }

    // オートストップ選択処理
    private void onAutoStopSelected(TextView txtAutoStop, DialogInterface dialog, int which) {
        try {
            // which is the position in arrTTS_AutoStop. The picker is dismissed after the
            // callback, even if the callback throws.
            listener.onAutoStopChanged(this, txtAutoStop, which);
        } catch (Exception ignored) {
        }
        dialog.dismiss();
    }

    // オートストップ選択
    private void showAutoStopPicker(TextView txtAutoStop, View view) {
        if (null != listener) {
            AlertDialog.Builder builder =
                    AppUtils.createAlertBuilder(this.view.getContext());
            // The stored auto-stop value is used as the preselected position; a value outside the
            // array leaves no row checked.
            builder.setSingleChoiceItems(R.array.arrTTS_AutoStop,
                    AppSettings.getTtsAutoStop().getValue(), (dialog, which) ->
                            onAutoStopSelected(txtAutoStop, dialog, which));
            ThemeUtils.styleDialog(builder);
        }
    }

    // スピード表示デクリメント
    private void decreaseSpeed(TextView txtSpeed, View view) {
        try {
            // Each tap sends -5 and increaseSpeed sends +5. The listener applies the change and
            // rewrites txtSpeed.
            if (null != listener) listener.onSpeedChanged(this, txtSpeed, -5);
        } catch (Exception ignored) {
        }
    }

    // スピード表示インクリメント
    private void increaseSpeed(TextView txtSpeed, View view) {
        try {
            if (null != listener) listener.onSpeedChanged(this, txtSpeed, 5);
        } catch (Exception ignored) {
        }
    }

    // タイマー処理
    private void onTimerStart(Button btnTxtTimer, View view) {
        try {
            // false marks a user tap, as opposed to the initialize=true call made at construction.
            if (null != listener) listener.onTimerToggled(this, btnTxtTimer, false);
        } catch (Exception ignored) {
        }
    }

}
