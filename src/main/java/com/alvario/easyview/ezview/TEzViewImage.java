package com.alvario.easyview.ezview;

import android.content.Context;
import android.util.AttributeSet;

public class TEzViewImage extends ReaderView {
    public TEzViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
