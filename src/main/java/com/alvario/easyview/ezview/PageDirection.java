/*
 * Maps integer codes to page directions and back; fromValue returns the constant with a matching
 * code, or LEFT_RIGHT for any unknown code.
 */
package com.alvario.easyview.ezview;

public enum PageDirection {
    LEFT_RIGHT(0), RIGHT_LEFT(1);

    private int value = 0;

    PageDirection(int value1) {
        value = value1;
    }

    public static PageDirection fromValue(int value1) {
        for (PageDirection p : PageDirection.values()) {
            if (p.value == value1)
                return p;
        }
        return LEFT_RIGHT;
    }

    public int getValue() { return value; }
}
