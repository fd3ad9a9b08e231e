package com.alvario.easyview.viewer;

import android.view.View;

/** A tap or long press on an app row; returns whether it was handled. */
public interface AppItemListener {
	boolean onItemClick(View view, int position, AppItem item);

	boolean onItemLongClick(View view, int position, AppItem item);
}
