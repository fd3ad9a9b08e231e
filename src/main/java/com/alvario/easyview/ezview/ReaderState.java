/*
 * Static, process-wide reading position; reset restores an empty name, page index -1 and position
 * 0.
 */
package com.alvario.easyview.ezview;

public class ReaderState {
    public static String fileName = "";
    public static int pageIndex = -1;
    public static int position = 0;

    public static void reset() {
        fileName = "";
        pageIndex = -1;
        position = 0;
    }
}
