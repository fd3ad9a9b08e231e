/*
 * A mutable holder of per-view display settings with their defaults, plus a nested group of
 * boolean text style toggles. Every field is a plain public or package-level field with no
 * validation.
 */
package com.alvario.easyview.ezview;

public class ViewSettings {
    
    public static class Flags {
        boolean bold = false;
        boolean italic = false;
        boolean underline = false;
        boolean strike = false;
        boolean center = false;
        boolean justify = false;
        boolean hyphenate = false;
        boolean invert = false;
        boolean shadow = false;
    }    
    public final Flags flags = new Flags(); 
    
    public PageFitMode defaultDirection = PageFitMode.AUTO;  // 뷰 방향
    /**
     * Copied from defaultDirection when the object is built; changing defaultDirection later does
     * not update direction.
     */
    public PageFitMode direction = defaultDirection;  // 가로/세로 방향
    public boolean showTitle    = false;                        // 제목 표시
    public boolean keepScreenOn = false;                        // 화면 켜진 상태 유지
    public boolean nightMode    = false;                        // 야간 모드
    public ColorMode colorTheme = ColorMode.BLACK;              // 화면 색상 테마
    public int marginTop        = 0;
    public int marginLeft       = 0;
    public int marginRight      = 0;
    public int brightness       = 50;
    public boolean debugMode = false;
}
