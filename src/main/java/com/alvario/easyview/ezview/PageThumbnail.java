/*
 * Holds a page thumbnail's bitmap, name, path text and an index that starts at -1. getImage and
 * setImage use the Bitmap field named path, and getPath and setPath use the String field named
 * image.
 */
package com.alvario.easyview.ezview;

import android.graphics.Bitmap;

public class PageThumbnail {
    private String image = "";
    private String name = "";
    private int index = -1;
    private Bitmap path = null;

    public Bitmap getImage() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return image;
    }

    public int getIndex() {
        return index;
    }

    public void setImage(Bitmap value) {
        try {
            // Stores Bitmap.createBitmap(value) rather than value; null clears the bitmap, and a
            // failure leaves the previous one.
            if (value != null) path = Bitmap.createBitmap(value);
            else path = null;
        } catch (Exception ignore) {
        }
    }

    public void setName(String value) {
        name = value;
    }

    public void setPath(String value) {
        image = value;
    }

    public void setIndex(int value) {
        index = value;
    }
}
