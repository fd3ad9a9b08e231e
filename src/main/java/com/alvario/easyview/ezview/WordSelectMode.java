/*
 * Word-selection granularity with stable integer codes; fromCode maps a stored code back and falls
 * back to CHAR for any unknown value.
 */
package com.alvario.easyview.ezview;

public enum WordSelectMode {
	CHAR(0), // 문자    
    ENG_WORD(1), // 영문
    ALL_WORD(2); // 전체

    private int code = 0;
    private WordSelectMode(int code) { this.code = code; }	
    
    public static WordSelectMode fromCode(int code) {
        for (WordSelectMode state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return CHAR;
    }

    public int getCode() { return code; }
}
