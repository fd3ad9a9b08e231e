package com.alvario.easyview.ezview;

/**
 * 컨텐츠 타입 모드 (자동/텍스트/이미지)
 */
public enum ContentMode {
    /**
     * Declaration order sets each constant's ordinal(), so inserting an entry shifts the later
     * ones.
     */
    AUTO,
    TEXT,
    IMAGE
}
