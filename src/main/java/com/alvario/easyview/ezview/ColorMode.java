/*
 * Maps stored integer codes to color modes; fromValue checks every constant and falls back to AUTO
 * for an unknown code.
 */
package com.alvario.easyview.ezview;

public enum ColorMode {
    AUTO(0), AUTO_2(1), BLACK(2), WHITE(3);

    private int value = 0;

    ColorMode(int value1) {
        this.value = value1;
    }

    public static ColorMode fromValue(int value1) {
        for (ColorMode p : ColorMode.values()) {
            if (p.value == value1)
                return p;
        }
        return AUTO;
    }
}
