/*
 * Maps integer codes to Hanja modes and back; fromValue returns the constant whose code matches,
 * or NONE when none does.
 */
package com.alvario.easyview.ezview;

public enum HanjaMode {
    NONE(0), SPEC(1), HANJA(2), SPEC_HANJA(3);

    private int value = 0;

    HanjaMode(int value1) {
        value = value1;
    }

    public static HanjaMode fromValue(int value1) {
        for (HanjaMode p : HanjaMode.values()) {
            if (p.value == value1)
                return p;
        }
        return NONE;
    }

    public int getValue() { return value; }
}
