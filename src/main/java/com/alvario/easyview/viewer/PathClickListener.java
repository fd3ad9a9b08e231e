package com.alvario.easyview.viewer;

import android.view.View;

/** A tap on one folder of the path bar; returns whether it was handled. */
public interface PathClickListener {
	boolean onPathClick(View view, int position, String path);
}
