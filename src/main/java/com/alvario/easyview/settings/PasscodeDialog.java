/*
 * Runs a four-digit passcode pad inside a separate activity and turns that activity's result code
 * into saving, clearing or reporting the stored password. showWithListener keeps the mode and
 * listener in static fields and launches the activity, which calls setupPad to wire the pad. Each
 * press adds a digit to the shared entered list, and once four digits are in, the current mode
 * decides the next step. A change of code runs NEW, then PASS_NEW, then PASS_RE, while CHECK,
 * CHECK_EXIT and DEL compare the digits with the stored password. All state is static, so only one
 * pad session can be handled at a time.
 */
package com.alvario.easyview.settings;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.IntentLauncher;
import com.alvario.easyview.R;
import com.alvario.easyview.actPassDialog;

import java.util.ArrayList;
import java.util.List;

public class PasscodeDialog {

    /**
     * One string per pressed digit, in the order entered; the digit listener, updateDots and
     * joinEntered all read it.
     */
    private static final List<String> entered = new ArrayList();

    /**
     * Steps of the pad: NEW asks for the current code before a change, PASS_NEW and PASS_RE take
     * the new code twice, and DEL, CHECK and CHECK_EXIT check the stored code.
     */
    public enum PassMode {
        NEW(0),PASS_NEW(1),PASS_RE(2),DEL(3),CHECK(4),CHECK_EXIT(5);
        private int code = 0;
        PassMode(int value){
            code=value;
        }
    }

    // dialog result codes
    private static final int RESULT_CODE_OK = 2300;
    /**
     * The result codes are set with setResult before finish() and read back in the launch callback
     * in showWithListener.
     */
    private static final int RESULT_CODE_REG = 2301;
    private static final int RESULT_CODE_CHECK_END = 2302;
    /**
     * After this many wrong codes in CHECK or CHECK_EXIT the pad ends with RESULT_CODE_CHECK_END;
     * wrong codes in DEL are not counted.
     */
    private static final int MAX_ENTER_FAIL = 3;

    /**
     * Holds the first entry of a new code between PASS_NEW and PASS_RE; every refreshView branch
     * except PASS_RE clears it.
     */
    private static String savedPass = "";
    /**
     * Read by the launch callback through getCurrentInput when the result is RESULT_CODE_REG, so
     * it must still hold the new code after the activity finishes.
     */
    private static String currentInput = "";
    private static PassMode mode = PassMode.CHECK;
    private static int failCount = 0;

    /**
     * Concatenates the digits in order, e.g. ["1","2","3","4"] gives "1234"; an empty list gives
     * "".
     */
    public static String joinEntered() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entered.size(); i++) {
            sb.append(entered.get(i));
        }
        return sb.toString();
    }

    public static String getCurrentInput() {
        return currentInput;
    }

    public static PassMode getMode() {
        return mode;
    }

    /**
     * Keeps value only when AppUtils.extractNumber(value,false) returns the same string; empty or
     * other input clears the list. value must not be null.
     */
    public static void restoreEntered(String value) {
        String intStr = AppUtils.extractNumber(value,false);
        if ((value.isEmpty()) || (intStr.isEmpty()) || (!value.equals(intStr))) {
            entered.clear();
            return;
        }
        entered.clear();
        // An accepted value becomes one entry per character, e.g. "12" gives ["1","2"].
        for(int i=0;i<value.length();i++) {
            entered.add(value.substring(i,i+1));
        }
    }

    /**
     * Resets the digits, the input and the fail count, then wires the pad. It returns early,
     * leaving mode unchanged, when the activity, the view or the prev button is missing.
     */
    public static void setupPad(AppCompatActivity activity, View dlg, PassMode m) {
        if  (activity == null) {
            return;
        }
        View root = dlg;
        if (root==null) {
            return;
        }
        AppUtils.showView(root);
        entered.clear();
        currentInput = "";
        failCount = 0;
        Button btnPrev = root.findViewById(R.id.btnNum_Prev);
        if (btnPrev == null) {
            return;
        }
        // refreshView may change this mode again, e.g. NEW becomes PASS_NEW when no password is
        // stored.
        mode = m;
        refreshView(root);

        // An empty listener makes the root clickable, so taps on its background are consumed.
        root.setOnClickListener(vw -> {});

        // prev.btn.click
        btnPrev.setOnClickListener(vw -> {
            // Prev restarts a change of code from PASS_RE: it hides itself, drops the digits and
            // sets NEW. refreshView then turns NEW into PASS_NEW if no password is stored.
            AppUtils.toggleVisibility(vw,false);
            entered.clear();
            currentInput = joinEntered();
            mode = PassMode.NEW;
            refreshView(root);
            updateDots(root);
        });

        // numberpad.click
        View.OnClickListener listener = vw -> {
            if (vw instanceof Button) {
                // The digit is taken from the button label, so each number button's text is the
                // value it adds.
                String digit = ((Button) vw).getText().toString();
                // Presses after the fourth digit are ignored until the list is cleared.
                if (entered.size() < 4) {
                    entered.add(digit);
                    updateDots(root);

                    if (entered.size() == 4) {
                        // NEW
                        if (mode == PassMode.NEW) {
                            // Before a new code can be set, the current one must be entered
                            // correctly.
                            String checkPass = joinEntered();
                            String curPass = AppSettings.getPassword(root.getContext());
                            if (checkPass.equals(curPass)) {
                                entered.clear();
                                currentInput="";
                                savedPass="";
                                mode = PassMode.PASS_NEW;
                                refreshView(root);
                            }
                            else {
                                AppUtils.showToastRes(activity, R.string.msg_password_check_error);
                                entered.clear();
                                currentInput="";
                                savedPass="";
                                updateDots(root);
                            }
                        }
                        else if (mode == PassMode.PASS_NEW) {
                            // The first entry is kept in savedPass and currentInput before
                            // refreshView runs for PASS_RE, which leaves savedPass as it is and
                            // shows the prev button.
                            currentInput = savedPass = joinEntered();
                            entered.clear();
                            mode = PassMode.PASS_RE;
                            refreshView(root);
                        } else if (mode == PassMode.PASS_RE) {
                            String checkPass = joinEntered();
                            // E.g. first entry "1234" and second entry "1234" finish with
                            // RESULT_CODE_REG; a second entry of "1243" stays in PASS_RE for
                            // another try.
                            if (checkPass.equals(savedPass)) {
                                // A mismatch before cleared currentInput, which the result stores.
                                currentInput = checkPass;
                                ((Activity)root.getContext()).setResult(RESULT_CODE_REG);
                                ((Activity)root.getContext()).finish();
                                return;
                            } else {
                                AppUtils.showToastRes(activity, R.string.msg_password_check_error);
                                entered.clear();
                                currentInput="";
                                updateDots(root);
                            }
                        } // check
                        else if ((mode == PassMode.CHECK) ||
                                (mode == PassMode.CHECK_EXIT) ||
                                (mode == PassMode.DEL)
                        ) {
                            // All three check modes compare the digits with the stored password. A
                            // match finishes with RESULT_CODE_OK, and the caller decides what that
                            // means for each mode.
                            String checkPass = joinEntered();
                            String curPass = AppSettings.getPassword(root.getContext());
                            if (checkPass.equals(curPass)) {
                                entered.clear();
                                currentInput = "";
                                savedPass = "";
                                ((Activity)root.getContext()).setResult(RESULT_CODE_OK);
                                ((Activity)root.getContext()).finish();
                                return;
                            }
                            AppUtils.showToastRes(activity, R.string.msg_password_check_error);
                            entered.clear();
                            currentInput="";
                            savedPass="";
                            // Short-circuit evaluation means DEL never increments failCount. E.g.
                            // in CHECK the third wrong code makes failCount 3 and ends the pad.
                            if ((mode != PassMode.DEL) &&
                                    (++failCount >= MAX_ENTER_FAIL)) {
                                // finish after 3 failed attempts
                                ((Activity)root.getContext()).setResult(RESULT_CODE_CHECK_END);
                                ((Activity)root.getContext()).finish();;
                                return;
                            }
                            updateDots(root);
                        }
                    }
                }
            }
        };

        // clears the entered digits
        View.OnClickListener listenerDel = vw -> {
            // Clears every entered digit, not only the last one.
            entered.clear();
            updateDots(root);
        };

        // assign all numpad clicks
        Button[] numButtons = new Button[]{
                root.findViewById(R.id.btnNum_0),
                root.findViewById(R.id.btnNum_1),
                root.findViewById(R.id.btnNum_2),
                root.findViewById(R.id.btnNum_3),
                root.findViewById(R.id.btnNum_4),
                root.findViewById(R.id.btnNum_5),
                root.findViewById(R.id.btnNum_6),
                root.findViewById(R.id.btnNum_7),
                root.findViewById(R.id.btnNum_8),
                root.findViewById(R.id.btnNum_9)};
        // If any digit button is missing, wiring stops there, so the later buttons and the delete
        // button get no listener.
        for (Button b : numButtons) {
            if (b == null) {
                return;
            }
            b.setOnClickListener(listener);
        }
        Button btnDel = root.findViewById(R.id.btnNum_Del);
        if (btnDel != null) {
            btnDel.setOnClickListener(listenerDel);
        }
    }

    public static void show(AppCompatActivity activity, IntentLauncher laun, PassMode m) {
        showWithListener(activity,laun,m,null);
    }

    /**
     * Exceptions are swallowed. For the three check modes it returns without launching when no
     * password is stored, with listener already reset to null.
     */
    public static void showWithListener(AppCompatActivity activity, IntentLauncher laun, PassMode m, ResultListener dlgListener) {
        try {
            listener = null;
            if (activity == null) {
                return;
            }
            // This local shadows the static savedPass field, so the pad's pending entry is not
            // touched.
            String savedPass = AppSettings.getPassword(activity);
            if (savedPass.isEmpty() && ((m == PassMode.CHECK) || (m == PassMode.CHECK_EXIT) || (m == PassMode.DEL))) {
                return;
            }
            // The callback reads the static mode when the result arrives, so any mode change made
            // by the pad during the session is what it sees.
            mode = m;

            listener = dlgListener;
            Intent intent = new Intent(activity, actPassDialog.class);
            try {
                if (laun==null) {
                    laun = new IntentLauncher(activity);
                }

                laun.launch(intent, result -> {
                    try {
                        if (result.getResultCode() == RESULT_CODE_OK) {
                            // On success DEL clears the stored password. Other modes notify the
                            // listener, or post event 2300 when no listener is set.
                            if (mode == PassMode.DEL) {
                                AppSettings.clearPassword();
                                AppUtils.showToastRes(activity, R.string.msg_password_del_ok);
                            } else {
                                if (listener != null) {
                                    listener.onSuccess();
                                } else {
                                    AppSettings.postEvent(2300);
                                }
                            }
                        } else if (result.getResultCode() == RESULT_CODE_CHECK_END) {
                            // Running out of attempts only has an effect in CHECK_EXIT; in CHECK
                            // nothing happens.
                            if (mode == PassMode.CHECK_EXIT) {
                                if (listener != null) {
                                    listener.onCancel();
                                }
                                AppSettings.onPasswordFailed(activity);
                            }
                        } else if (result.getResultCode() == RESULT_CODE_REG) {
                            // Saves the code that the pad left in currentInput when both entries
                            // matched.
                            AppSettings.setPassword(getCurrentInput());
                            AppUtils.showToastRes(activity, R.string.msg_password_reg_ok);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else if (mode == PassMode.CHECK_EXIT) {
                            if (listener != null) {
                                listener.onCancel();
                            }
                            AppSettings.onPasswordFailed(activity);
                        }
                    } catch (Exception ex) {
                    }
                });
            }catch(Exception ex){
                // If the launch throws, the listener is cancelled and onPasswordDialogShown is
                // skipped.
                if (listener != null) {
                    listener.onCancel();
                }
                return;
            }
            // Runs only when launch did not throw.
            AppSettings.onPasswordDialogShown(activity);

        } catch (Exception ex) {
        }

    }

    /**
     * Sets the title and message for the current mode and hides prev, except in PASS_RE. NEW
     * becomes PASS_NEW when no password is stored. DEL with no stored password returns before any
     * label or the prev button is changed.
     */
    private static void refreshView(View dlg) {
        if (dlg == null) {
            return;
        }
        updateDots(dlg);
        String curPass = AppSettings.getPassword(dlg.getContext());
        if (mode == PassMode.NEW) {
            if (curPass.isEmpty()) {
                mode = PassMode.PASS_NEW;
            }
        }
        else if (mode == PassMode.DEL) {
            // Suppress this msg
            if (curPass.isEmpty()) {
                return;
            }
        }
        Button btnPrev = dlg.findViewById(R.id.btnNum_Prev);
        if (btnPrev == null) {
            return;
        }
        AppUtils.toggleVisibility(btnPrev,false);
        if ((mode == PassMode.CHECK) ||
                (mode == PassMode.CHECK_EXIT)
        ) {
            savedPass = "";
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Title), R.string.password_check);
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req);
        } else if (mode == PassMode.DEL) {
            savedPass = "";
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Title), R.string.password_del);
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_cur);
        } else if (mode == PassMode.NEW) {
                savedPass="";
                AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Title), R.string.password_check);
                AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_cur);
        } else if (mode == PassMode.PASS_NEW) {
            savedPass="";
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Title), R.string.password_setting);
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_new);
        } else if (mode == PassMode.PASS_RE) {
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Title), R.string.password_setting);
            AppUtils.setTextResource(dlg.findViewById(R.id.txtDialog_Pass_Msg), R.string.msg_password_req_re);
            AppUtils.toggleVisibility(btnPrev,true);
        }
    }

    /**
     * Shows one "*" per entered digit, up to four, and does nothing unless all four slot views
     * exist.
     */
    public static void updateDots(View dlg) {
        if (dlg==null) {
            return;
        }
        TextView txtPass1 = dlg.findViewById(R.id.txtPass1);
        TextView txtPass2 = dlg.findViewById(R.id.txtPass2);
        TextView txtPass3 = dlg.findViewById(R.id.txtPass3);
        TextView txtPass4 = dlg.findViewById(R.id.txtPass4);
        if ((txtPass1 == null) || (txtPass2 == null) || (txtPass3 == null) || (txtPass4 == null)) {
            return;
        }

        TextView[] views = {txtPass1, txtPass2, txtPass3, txtPass4};
        int i;
        for (i = 0; (i < entered.size()) && (i < 4); i++) {
            views[i].setText("*");
        }
        // clear the remaining slots
        for (i = entered.size(); i < views.length; i++) {
            views[i].setText("");
        }
    }

    /**
     * Set by showWithListener and cleared at the start of each call, so a listener only applies to
     * the launch it was passed with.
     */
    public static ResultListener listener = null;

    public interface ResultListener { void onSuccess(); void onCancel();}
}
