/*
 * Holds viewer display options as public fields, each starting at the default assigned here.
 * Callers read and write the fields directly, with no checking of values.
 */
package com.alvario.easyview.ezview;

import com.alvario.ezlib.text.WritingMode;

public class  ViewerSettings {
    /**
     * offsetX and offsetY start at 0, and zoomPercent and brightness start at 100.
     */
    public int              offsetX                 = 0;
    public int              offsetY                 = 0;
    public int              zoomPercent             = 100;
    public boolean          smoothScroll            = true;
    public boolean          showStatus               = false;
    public boolean          keepScreenOn            = true;
    public int              columns                 = 1;
    public boolean          fullScreen               = false;
    public WordSelectMode   wordType                = WordSelectMode.ENG_WORD;
    public boolean          autoRotate              = true;
    public TextParseType    rotateMode              = TextParseType.AUTO;
    public boolean          showBorder              = false;
    public boolean          invertColors            = false;
    public SplitMode        colorMode               = SplitMode.NONE;
    public boolean          smoothText              = true;
    public boolean          grayscale               = false;
    /**
     * DocumentLoader.openDocument takes its own doublePage argument and does not read this field.
     */
    public boolean          doublePage              = false;
    public int              brightness              = 100;
    public boolean          showPageNumber          = false;
    public ImageFit         scaleMode               = ImageFit.STRETCH;
    public String           fontName                = "";
    public int              lineSpacing             = 0;
    public boolean          useCache                = false;
    public WritingMode      autoMode                = WritingMode.AUTO;
    public TextCleanupMode  navigationMode          = TextCleanupMode.NONE;
    public PageDirection    pageLayout              = PageDirection.LEFT_RIGHT;

}
