/*
 * Shows a list of AppItem values in a RecyclerView grid, one padded TextView per app showing its
 * label, and passes taps and long presses to an AppItemListener with the row's position and item.
 * The constructor installs a one-column grid and sets itself as the adapter. setSpanCount swaps in
 * a new grid. setItems replaces the whole list and redraws every row. The click handlers look up
 * the shared items list at the holder's current position.
 */
package com.alvario.easyview.viewer;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/** Shows apps in a grid of labelled rows and reports taps on them. */
public class AppListController extends RecyclerView.Adapter<AppListController.AppHolder> {
	private final RecyclerView list;
	private final List<AppItem> items = new ArrayList<>();
	private AppItemListener itemListener;

	/**
	 * With a null list nothing is attached, and later setSpanCount calls have no effect.
	 */
	public AppListController(Context context, RecyclerView list, AppListConfig config) {
		this.list = list;
		if (list != null) {
			list.setLayoutManager(new GridLayoutManager(context, 1));
			list.setAdapter(this);
		}
	}

	public void setSpanCount(int spanCount) {
		// A span below 1 is raised to 1, so 0 or -3 both give a single column.
		if (list != null) list.setLayoutManager(new GridLayoutManager(list.getContext(), Math.max(1, spanCount)));
	}

	public void setItemListener(AppItemListener listener) {
		itemListener = listener;
	}

	/**
	 * The apps are copied into the adapter's own list, so later changes to the caller's list do
	 * not reach the rows until setItems is called again.
	 */
	public void setItems(List<AppItem> apps) {
		items.clear();
		items.addAll(apps);
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView label = new TextView(parent.getContext());
		label.setPadding(16, 16, 16, 16);
		return new AppHolder(label);
	}

	@Override
	public void onBindViewHolder(AppHolder holder, int position) {
		holder.label.setText(items.get(position).getLabel());
	}

	public class AppHolder extends RecyclerView.ViewHolder {
		final TextView label;

		AppHolder(TextView label) {
			super(label);
			this.label = label;
			label.setOnClickListener(v -> {
				// getAdapterPosition is -1 while the row has no place in the adapter, for example
				// during a rebind, so such taps are dropped instead of indexing items with -1.
				int position = getAdapterPosition();
				if (itemListener != null && position >= 0) itemListener.onItemClick(v, position, items.get(position));
			});
			label.setOnLongClickListener(v -> {
				int position = getAdapterPosition();
				// The long press is reported as handled only when a listener is set and returns
				// true; otherwise false is returned and the press stays unhandled.
				return itemListener != null && position >= 0 && itemListener.onItemLongClick(v, position, items.get(position));
			});
		}
	}
}
