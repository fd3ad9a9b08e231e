/*
 * Maps integer codes to exit actions and back; fromValue returns the constant whose code matches,
 * or CLOSE when none does.
 */
package com.alvario.easyview.ezview;

public enum ExitAction {
    CLOSE(0), PAGE_LAST(1), PAGE_LAST_FIRST(2);

    private int value = 0;

    ExitAction(int value1) {
        this.value = value1;
    }

    public static ExitAction fromValue(int value1) {
        for (ExitAction p : ExitAction.values()) {
            if (p.value == value1)
                return p;
        }
        return CLOSE;
    }
    public int getValue() {return value;}
}
