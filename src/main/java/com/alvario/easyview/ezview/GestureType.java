/*
 * Kinds of touch gesture, each carrying a fixed integer code.
 */
package com.alvario.easyview.ezview;

public enum GestureType { 
	SINGLE_TAP(0),
    DOUBLE_TAP(1),
    LONG_PRESS(2);
    
	private int code = 0;
    private GestureType(int code) { this.code = code; }	
}
