/*
 * Maps integer codes to image fit modes and back; fromValue returns the matching constant, or TILE
 * for any unknown code.
 */
package com.alvario.easyview.ezview;

public enum ImageFit {
    TILE(0), STRETCH(1), CENTER(2), TOP(3), BOTTOM(4);
    private int value = 0;

    ImageFit(int value1) {
        this.value = value1;
    }

    public static ImageFit fromValue(int value1) {
        for (ImageFit p : ImageFit.values()) {
            if (p.value == value1)
                return p;
        }
        return TILE;
    }

    public int getValue() { return value; }
}
