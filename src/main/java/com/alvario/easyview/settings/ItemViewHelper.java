/*
 * Expands and collapses a list item by showing or hiding its main layer and rotating its close
 * button. Clicking the title or the close button toggles the current state.
 */
package com.alvario.easyview.settings;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.catalog.AppUtils;

import com.alvario.easyview.R;

public class ItemViewHelper {
	public static void bindClickListeners(final View itemView) {
		if (itemView == null) return;

		try {
			// One listener serves both views and acts on the item root, not on the clicked view.
			View.OnClickListener toggle = v -> toggleItem(itemView);
			TextView txtTitle = itemView.findViewById(R.id.txtItemTitle);
			if (txtTitle != null) txtTitle.setOnClickListener(toggle);
			ImageButton btnClose = itemView.findViewById(R.id.btnItemClose);
			if (btnClose != null) btnClose.setOnClickListener(toggle);
		} catch (Exception ignored) {
		}
	}

	public static void setItemExpanded(View itemView, boolean expand) {
		if (itemView == null) return;

		try {
			LinearLayout layerItemMain = itemView.findViewById(R.id.layerItemMain);
			if (layerItemMain == null) return;

			if (expand) {
				AppUtils.showView(layerItemMain);
			} else {
				AppUtils.hideViewGone(layerItemMain);
			}

			ImageButton btnItemClose = itemView.findViewById(R.id.btnItemClose);
			if (btnItemClose != null) {
				// Expanded shows the button at 0 degrees; collapsed turns it 180 degrees.
				if (expand) {
					btnItemClose.setRotation(0);
				} else {
					btnItemClose.setRotation(180);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Reads the main layer's current visibility and requests the opposite, so the state lives only
	 * in the view. Without that layer nothing changes.
	 */
	public static void toggleItem(View itemView) {
		if (itemView == null) return;

		try {
			LinearLayout layerItemMain = itemView.findViewById(R.id.layerItemMain);
			if (layerItemMain == null) return;
			setItemExpanded(itemView, !AppUtils.isViewVisible(layerItemMain));
		} catch (Exception ignored) {
		}
	}
}
