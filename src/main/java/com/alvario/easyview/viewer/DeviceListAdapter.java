/*
 * Shows a DeviceListModel's entries, each a ServerProfile string, in a horizontal RecyclerView.
 * Each row is labelled with the parsed profile's display name, or with the raw text when parsing
 * gives null. The editing methods change the model's list in place. addItem and clearItems leave
 * the redraw to the caller unless refresh is set or refreshList is called, while swapItems and
 * selectPosition redraw at once. The selected index lives here, not in the model. Taps and long
 * presses hand the row's raw profile text to two separate PathClickListeners.
 */
package com.alvario.easyview.viewer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.ServerProfile;

import java.util.Collections;

/**
 * Shows the devices (network hosts, clouds, apps) in a horizontal list, one labelled row each,
 * and reports taps and long presses with the row's profile text.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
	private final DeviceListModel model;
	private PathClickListener clickListener;
	private PathClickListener longClickListener;
	private int selected = -1;

	public DeviceListAdapter(Context context, RecyclerView list, DeviceListModel model) {
		this.model = model;
		if (list != null) {
			list.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
			list.setAdapter(this);
		}
	}

	public DeviceListModel getModel() {
		return model;
	}

	public void setOnItemClickListener(PathClickListener listener) {
		clickListener = listener;
	}

	public void setOnItemLongClickListener(PathClickListener listener) {
		longClickListener = listener;
	}

	/**
	 * With refresh false, several entries can be added and then drawn with a single refreshList
	 * call.
	 */
	public void addItem(String profileText, boolean refresh) {
		model.entries.add(profileText);
		if (refresh) refreshList();
	}

	/**
	 * The RecyclerView is not notified here, so refreshList must follow before the emptied list is
	 * drawn; the highlight index is reset to -1 so no later row inherits it.
	 */
	public void clearItems() {
		model.entries.clear();
		selected = -1;
	}

	public void refreshList() {
		notifyDataSetChanged();
	}

	public void swapItems(int first, int second) {
		// Out-of-range indexes are ignored without error; for example, swapItems(0, 3) on three
		// entries changes nothing.
		if (first < 0 || second < 0 || first >= model.entries.size() || second >= model.entries.size()) return;
		Collections.swap(model.entries, first, second);
		notifyDataSetChanged();
	}

	/** Marks the row as selected, shown highlighted. */
	public void selectPosition(int position) {
		// The position is not bounds-checked: -1, or any index outside the list, matches no row,
		// so nothing is highlighted.
		selected = position;
		notifyDataSetChanged();
	}

	public int getMaxIndex() {
		// Returns -1 for an empty list, so a loop up to this index runs zero times.
		return model.entries.size() - 1;
	}

	public int getCount() {
		return model.entries.size();
	}

	@Override
	public int getItemCount() {
		return model.entries.size();
	}

	@Override
	public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView label = new TextView(parent.getContext());
		label.setGravity(Gravity.CENTER);
		label.setPadding(16, 8, 16, 8);
		return new DeviceHolder(label);
	}

	@Override
	public void onBindViewHolder(DeviceHolder holder, int position) {
		ServerProfile profile = ServerProfile.parse(model.entries.get(position));
		// When ServerProfile.parse returns null, the stored text is shown as it stands instead of
		// a display name.
		holder.label.setText(profile == null ? model.entries.get(position) : profile.getDisplayName());
		// Only the row whose position equals selected gets the selected state; every other rebound
		// row has it cleared.
		holder.label.setSelected(position == selected);
	}

	public class DeviceHolder extends RecyclerView.ViewHolder {
		final TextView label;

		DeviceHolder(TextView label) {
			super(label);
			this.label = label;
			label.setOnClickListener(v -> {
				// Taps on a row with no adapter position (-1) are ignored.
				int position = getAdapterPosition();
				if (clickListener != null && position >= 0) clickListener.onPathClick(v, position, model.entries.get(position));
			});
			label.setOnLongClickListener(v -> {
				int position = getAdapterPosition();
				// The long press is handled only when the long-press listener exists and returns
				// true.
				return longClickListener != null && position >= 0 && longClickListener.onPathClick(v, position, model.entries.get(position));
			});
		}
	}
}
