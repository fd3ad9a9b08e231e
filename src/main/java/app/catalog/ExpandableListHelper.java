package app.catalog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import app.worker.InteractionLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bridges a touch-driven expandable list with single and multi-selectable
 * setup and manages filtering and visibility rules
 */
public class ExpandableListHelper {

	// Support custom group and child layouts
	// Support adding items via this helper class since
	// the underlying adapter is internal
	// References to internal adapter is not given out

	/**
	 * Listener callbacks for expandable list interactions
	 * Includes long-press detection on individual views
	 */
	public interface ExpandListener {
		boolean onGroupClick(ExpandableListHelper helper, View v, String itemID, int groupIndex, long l_id);
        boolean onChildClick(ExpandableListHelper helper, View v, String itemID, int groupIndex, int itemIndex, long l_id);
		boolean onItemLongClick(ExpandableListHelper helper, View v, String itemID, int groupIndex, long l_id);
        boolean onViewLongClick(ExpandableListHelper helper, View v, String itemID);
		void onGroupView(ExpandableListHelper helper, String itemID, int groupIndex, boolean b_isExpanded, View v, ViewGroup vg);
		void onChildView(ExpandableListHelper helper, String itemID, int groupIndex, int itemIndex, boolean b_isLast, View v, ViewGroup vg);
		boolean onChildLongClick(ExpandableListHelper helper, View v, String itemID, int groupIndex, int itemIndex, long l_id);
        /**
         * groups and children are the helper's own backing collections, so changes made through
         * them show in the list after a refresh.
         */
        void onFilterChanged(ExpandableListHelper helper, String itemID, boolean isGrouped, List<String> groups, HashMap<String, List<String>> children);
    }

	// ============================================================================================= +++++
	// Initialization
	// ============================================================================================= +++++

	public final ThemeColors selectionModel = new ThemeColors();
	/**
	 * -1 means no touch has started yet. ACTION_DOWN sets both points together.
	 */
	protected final PointF startPoint = new PointF(-1, -1);
	protected final PointF currentPoint = new PointF(-1, -1);

	protected final SwipeDetector gestures;

	/** Order source for flattened group keys */
	private final List<String> groupKeys = new ArrayList<>(); // Source items
	/** Parent to children map for the adapter */
	private final HashMap<String, List<String>> childMap = new HashMap<>();
	/** Checkbox state keyed by synthetic item keys */
	private final KeyValueStore prefs = new KeyValueStore();

	// ============================================================================================= +++++
	// Class Variables
	// ============================================================================================= +++++

	private final ExpandableListHelper self = this;

	public boolean suppressClick = false;

    public float touchStartX = -1;
	public String hint = "";

	private ExpandListener listener = null;

	private ExpandableListView listView = null;
	private ExpandableAdapter adapter = null;

	private int groupLayoutRes = 0;
	private int childLayoutRes = 0;

	private boolean filterMode = false;

	private boolean groupingEnabled = false;
	private boolean keepGroupHeader = false;

	/**
	 * Only stored and returned here; nothing in this class reads it.
	 */
	private int selectedGroup = -1;

	private int savedPosition = -1;

	private int initialCount = 0;
	private boolean revertFilter = false;

	private String nameFilter = "";
	private String extensionFilter = "";
	private String orderBy = "";

	private boolean multiTouchActive = false;
	/**
	 * When true, hidden groups are filtered like any other group instead of always staying
	 * visible.
	 */
	private boolean hiddenAsSelected = false;
    private boolean enable = true;

	private boolean folderFirst = true;

	public ExpandableListHelper(Context context, ExpandableListView listView, boolean useGrouping, int groupLayout, int childLayout) {
		this.gestures = new SwipeDetector(context);
		attachList(context, listView, useGrouping, groupLayout, childLayout);
	}

    // ============================================================================================= +++++
	// Custom Getters
	// ============================================================================================= +++++

	public int getFirstVisiblePosition() {
		try {
			if (listView == null) return 0;
			return listView.getFirstVisiblePosition();
		} catch (Exception e) { return 0; }
	}

	public void setChildLayoutRes(int childRes) {
		this.childLayoutRes = childRes;
	}

	public String getGroupKey(int pos) {
		try {
			if (pos >= 0 && pos < this.groupKeys.size())
				return this.groupKeys.get(pos);
		} catch (Exception ignored) {}
		return "";
	}

	public void setGroupLayoutRes(int groupRes) {
		this.groupLayoutRes = groupRes;
	}

	public int lastVisiblePosition() {
		try {
			if (listView == null) return -1;
			return listView.getLastVisiblePosition();
		} catch (Exception e) { return -1; }
	}

	public void jumpToPosition(int position) {
		scrollToPosition(position, false);
	}

	public ExpandableListView getListView() { return this.listView; }

	public void scrollToPosition(int position, boolean useSmooth) {
		try {
			if (listView == null) return;
			if (position < 0) return;
			// The clamp uses the list's row count.
			// Example: with 10 rows, 15 becomes 9. With no rows at all, the position becomes 0.
			if (position >= listView.getCount()) position = listView.getCount() - 1;
			if (listView.getCount() <= 0) {
				position = -1;
				if (listView.getCount() == 0) position = 0;
			}
			// Only written here; every programmatic scroll goes through this method.
			savedPosition = position;
			if (useSmooth) listView.smoothScrollToPosition(position);
			else {
				listView.setSelection(position);
			}
		} catch (Exception e) { /* */ }
	}

	public boolean isKeepGroupHeader() { return this.keepGroupHeader; }

	public void setKeepGroupHeader(boolean state) { this.keepGroupHeader = state; }

	public ExpandListener getListener() { return this.listener; }

	public void setListener(ExpandListener listener) { this.listener = listener; }

	/**
	 * Every stored child of the earlier groups is counted, ignoring expansion and filtering.
	 * Example: if group 0 has 2 children and group 1 has none, then toFlatPosition(2, -1) returns
	 * 4.
	 */
	public int toFlatPosition(int groupIndex, int childIndex) {
		int flatPos = -1; // Start at -1 because group index zero is at pos 0
		for (int i = 0; i < groupIndex; i++) {
			flatPos++;
			try {
				List<String> childListKey = getChildKeys(i);
				if (childListKey != null && childListKey.size() > 0)
				flatPos += childListKey.size();
			} catch (Exception e) { return -1; }
		}
		flatPos += 1; // Points to the parent
		if (childIndex >= 0) flatPos += childIndex + 1; // Points to child index
		return flatPos;
	}

	public int getSelectedGroup() { return this.selectedGroup; }

	public void setSelectedGroup(int groupIndex) { this.selectedGroup = groupIndex; }

	public String getSortKey() { return this.orderBy; }

	public void setSortKey(String sortKey) { this.orderBy = sortKey; }

	public boolean isGroupingEnabled() { return this.groupingEnabled; }

	/** Whether folders come before files; the binder's sort reads the same setting. */
	public void setFolderFirst(boolean state) { this.folderFirst = state; }

	public void setGroupingEnabled(boolean state) { this.groupingEnabled = state; }

	public boolean isInvertFilter() { return this.revertFilter; }

	public boolean isHiddenAsSelected() { return this.hiddenAsSelected; }

	public String getNameQuery() { return this.nameFilter; }

	/**
	 * Returns index of first visible item, otherwise -1
	 */
	public int getFirstVisibleIndex() {
		try {
			if (listView == null) return -1;
			int position = listView.getFirstVisiblePosition();
			return position;
		} catch (Exception e) { /* */ }
		return -1;
	}

	public boolean hasChildren(int groupIndex) {
		try {
			String groupKey = getGroupKey(groupIndex);
            if (groupKey != null && !groupKey.isEmpty()) {
                List<String> childNameList = childMap.get(groupKey);
                if (childNameList != null && childNameList.size() > 0) return true;
            }
		} catch (Exception ignored) {}
		return false;
	}

	public int indexOfKey(String itemID) {
		try {
			FileEntry parts1 = FileEntry.parse(itemID);
			// An unparsable id gives 999999, not -1, so a check for ">= 0" treats it as found.
			if (parts1 == null) return 999999;
			String key1 = parts1.getPart(0);
			// The search runs from the end, so when several groups share a root the last one wins.
			// Part 0 of the query is compared with the root part of each group.
			for (int i = this.groupKeys.size() - 1; i >= 0; i--) {
				FileEntry parts2 = FileEntry.parse(this.groupKeys.get(i));
				if (parts2 != null) {
                    String key2 = parts2.getRootPart();
                    if (key2.equals(key1)) return i;
                }
			}
		} catch (Exception ignored) {}
		return -1;
	}

	/**
	 * Binds the helper to an expandable list view, creating the adapter
	 * and registering the touch and click listeners
	 */
	public void attachList(Context context, ExpandableListView listView, boolean useGrouping, int groupLayout, int childLayout) {
		if (listView == null) return;
		try {
			this.listView = listView;
			// The adapter is given this helper's own list and map, not copies, so every change to
			// groupKeys and childMap is what the adapter reads on its next notify.
			this.adapter = new ExpandableAdapter(context, this.groupKeys, this.childMap);
			setLayouts(groupLayout, childLayout);
			this.listView.setAdapter(this.adapter);
			bindListeners();
			this.groupingEnabled = useGrouping;
			// The default expand arrow is removed, so the row layouts have to show expansion state
			// themselves.
			this.listView.setGroupIndicator(null);
			this.initialCount = 0;
		} catch (Exception ignored) { /* */ }
	}

	public boolean isSearchMode() { return this.filterMode; }

	/**
	 * Enters search mode, clears all checked states and refreshes the list
	 */
	public void startSearchMode() {
		this.filterMode = true;
		resetStates();
		postRefresh();
	}

	/**
	 * Leaves search mode, clears all checked states and refreshes the list
	 */
	public void stopSearchMode() {
		this.filterMode = false;
		resetStates();
		postRefresh();
	}

	/**
	 * Checks checkbox state for the given group and child indices,
	 * which lets multi-select flows rebuild the checked file list across view updates
	 */
	public boolean isChecked(int groupIndex, int childIndex) {
		String k = itemKey(groupIndex, childIndex);
		return prefs.getBoolean(k);
	}

	/**
	 * Checks whether the helper's own touch handling is enabled
     */
    public boolean isEnabled() { return this.enable; }

	public void setEnabled(boolean state) { this.enable = state; }

    /**
	 * Tells whether one group or child row is visible under the current filter;
	 * every row is visible while filtering is off
	 */
	public boolean isVisibleItem(final int groupIndex, final int childIndex) {
		try {
			if (adapter == null || !adapter.isFiltering()) return true;
			return adapter.isItemVisible(groupIndex, childIndex);
		} catch (Exception e) { /* */ }
		return true;
	}

	// ============================================================================================= +++++
	// Custom Setters
	// ============================================================================================= +++++

    /**
	 * Adds the child key to its group bucket, creating the group first when needed
     */
	public void addChild(String groupKey, String itemID) {
		try {
			if (listView == null) return;
			if (adapter == null) return;

			if (isGroupingEnabled()) {
				// A true result means the group was just created. In that case the item only
				// creates the group and is not added as a child. Only later items whose root
				// already has a group land in the bucket.
				if (addGroup(groupKey)) return;
				int groupIndex = indexOfKey(groupKey);
				if (groupIndex < 0) return;
				String groupItem = groupKeys.get(groupIndex);
				List<String> children = getChildKeysOf(groupItem);
				if (children == null) children = new ArrayList<>();
				else if (!children.contains(groupItem)) children.add(0, groupItem); // Add group title at first row
				children.add(itemID);
				// Put back into the map because getChildKeysOf hands out a fresh, unmapped list
				// when the group has none.
				childMap.put(groupItem, children);
			} else {
				addGroup(groupKey);
			}
		} catch (Exception ignored) {}
	}

	/**
	 * Counts the item and hands it to the listener,
	 *  or adds it directly when no listener is set
	 */
	public void updateItem(String itemID) {
		try {
			if (listView == null) return;
			if (adapter == null) return;
			// This counter is what getVersion returns and what the scroll clamps use. It is reset
			// by clear and by attachList.
			initialCount++;
			this.adapter.notifyListener(itemID);
		} catch (Exception ignored) { /* */ }
	}

	/**
	 * Adds a parent row with its child bucket. With grouping enabled an existing
	 *  group with the same root is not added again, and the new bucket may start with the group itself
	 */
	public boolean addGroup(String itemID) {
		try {
			if (listView == null) return false;
			if (adapter == null) return false;
			FileEntry fileInfo = FileEntry.parse(itemID);
			if (fileInfo == null) return false;
			if (isGroupingEnabled()) {
				int groupIndex = indexOfKey(itemID);
				if (groupIndex >= 0) return false;
				this.groupKeys.add(itemID);
				boolean includeGroupName = isKeepGroupHeader();
				List<String> defaultKids = new ArrayList<>();
				if (includeGroupName) defaultKids.add(itemID); // Add group as first item if option is true
				childMap.put(itemID, defaultKids);
			} else {
                this.groupKeys.add(itemID);
                ArrayList<String> children = new ArrayList<>();
                childMap.put(itemID, children);
            }
			return true;
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Clears states and data entries
	 */
	public void clear() {
		this.initialCount = 0;

		this.groupKeys.clear();
		this.childMap.clear();
		this.prefs.clear();

		try {
			// Flags are keyed by index and mean nothing once the data is gone, so filtering is
			// switched off, which also drops them.
			if (adapter != null) adapter.setFiltering(false);
		} catch (Exception ignored) {}
	}

	/**
	 * Clears all checked states
	 */
	public boolean resetStates() {
		return setAllStates(false);
	}

	/**
	 * Reapplies active filters and notifies the adapter on the UI thread
	 */
	public void postRefresh() {
		if (this.listView == null) return;
		try {
			if (this.adapter == null) return;

			// Visibility flags are keyed by index, so they are recomputed after any data change
			// before the adapter redraws.
			if (!nameFilter.isEmpty() || !extensionFilter.isEmpty()) applyFilter(true); // Apply to adapter

			if (getListView() == null) { // Notify adapter and return
				this.adapter.notifyDataSetChanged();
				return;
			}

			// A context that is not an Activity throws ClassCastException here. It is swallowed,
			// and no refresh happens.
			Activity activity = (Activity)getListView().getContext();
			if (activity == null) return;

			// The notify is posted because adapter changes must reach the list on the UI thread.
			// runOnUiThread runs it at once when already on that thread.
			activity.runOnUiThread(() -> refreshAdapter());

		} catch (Exception ignored){}
	}

	/**
	 * Counts the list's items: every group and its children
	 */
	public int countItems() {
		try {
			if (listView == null || adapter == null) return 0;
			int groups = adapter.getGroupCount();
			int total = groups;
			for (int i = 0; i < groups; i++) total += adapter.getChildrenCount(i);
			return total;
		} catch (Exception ignored) {}
		return 0;
	}

	/**
	 * Invalidates the bound list adapter from the public API boundary,
	 * which lets hosts force a full data-set invalidation without reaching into adapter internals
	 */
	public void notifyInvalidated() {
		if (this.listView == null) return;
		try {
			if (this.adapter == null) return;
			this.adapter.notifyDataSetInvalidated();
		} catch (Exception ignored) { /* */ }
	}

	/**
	 * Does nothing
	 */
	public void release() {
	}

	public int getVersion() {
		try { return this.initialCount; } catch (Exception ignored) {}
		return 0;
	}

	/**
	 * Removes a parent row by position, clearing its child bucket in the same mutation,
	 * which keeps the list tree consistent
	 */
	public boolean removeGroup(int groupIndex) {
		if (this.listView == null) return false;
		if (this.adapter == null) return false;
		if (groupIndex < 0 || groupIndex >= this.groupKeys.size()) return false;
		try {
			String itemID = this.groupKeys.get(groupIndex);
			shiftCheckedStates(groupIndex);
			// The key is read before the list entry is removed, because the map is keyed by group
			// string.
			this.childMap.remove(itemID); // Remove child items when group is removed
			this.groupKeys.remove(groupIndex);
            return true;
		} catch (Exception e) { return false; }
	}

	/**
	 * Moves the checked states of the groups after groupIndex one index down
	 */
	private void shiftCheckedStates(int groupIndex) {
		List<String> movedKeys = new ArrayList<>();
		for (int i = groupIndex; i < this.groupKeys.size(); i++) {
			List<String> childKeys = getChildKeys(i);
			int childCount = childKeys == null ? 0 : childKeys.size();
			for (int j = -1; j < childCount; j++) {
				if (i > groupIndex && isChecked(i, j)) movedKeys.add(itemKey(i - 1, j));
				setItemState(i, j, false);
			}
		}
		for (String k : movedKeys) saveItemState(k, true);
	}

	/**
	 * Registers the touch, click and long-click callbacks on the current list view
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void bindListeners() {
		if (this.listView == null) return;
		// A fresh binding starts with no pending long press.
		this.suppressClick = false;
		try {
			this.listView.setOnTouchListener((v, event) -> onTouch(v, event));
		} catch (Exception ignored) {}
		try {
			this.listView.setOnGroupClickListener((parent, v, groupPosition, id) -> onGroupClick(parent, v, groupPosition, id));
		} catch (Exception ignored) {}
		try {
			this.listView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> onChildClick(parent, v, groupPosition, childPosition, id));
		} catch (Exception ignored) {}
		try {
			this.listView.setOnItemLongClickListener((parent, v, position, id) -> onItemLongClick(parent, v, position, id));
		} catch (Exception ignored) {}
		try {
			this.listView.setOnLongClickListener(v -> onViewLongClick(v));
		} catch (Exception ignored) {}
	}

	/**
	 * Pages down by jumping to the last visible row
	 */
	public boolean scrollToLast(boolean smoothScroll) {
		if (this.listView == null) return false;
		if (this.listView.getCount() <= 0) return false;
		int lastPosition = lastVisiblePosition();
		// setSelection puts the last visible row at the top, which pages down by roughly one
		// window. Position 0 alone does nothing.
		if (lastPosition > 0) {
			try {
				jumpToPosition(lastPosition);
				return true;
			} catch (Exception ignored) {}
		}
		return false;
	}

	/**
	 * Sets checkbox state through the shared group/child index API,
	 * which gives external tools a single operation for toggling one row
	 */
	public boolean setItemState(int groupIndex, int childIndex, boolean state) {
		String k = itemKey(groupIndex, childIndex);
		return saveItemState(k, state);
	}

	/**
	 * Stores the filter visibility flag of one group or child row in the adapter
	 */
	public void setItemChecked(int groupIndex, int childIndex, boolean flag) {
		try {
			if (adapter != null) adapter.setItemChecked(groupIndex, childIndex, flag);
		} catch (Exception ignored) {}
	}

	/**
	 * Scrolls one visible window upward from the touch gesture path
	 */
	public boolean scrollUp(boolean smoothScroll) {
		if (this.listView == null) return false;
		if (this.listView.getCount() <= 0) return false;
		int firstPosition = getFirstVisibleIndex();
		int lastPosition = lastVisiblePosition();
		// Example: with rows 20 to 29 visible, hop is 8 and the target is 12, so one row of the
		// old window stays in view. The result is clamped at 0 below.
		int hop = (lastPosition - firstPosition) - 1;
		if (firstPosition < 0 || lastPosition < 0) return false;
		int target = firstPosition - hop;
		if (target < 0) target = 0;
		try {
			jumpToPosition(target);
			return true;
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Stores one checkbox state in the KV store using the synthetic item key;
	 * unchecked states are removed
	 */
	public boolean saveItemState(String k, boolean flag) {
		// Only checked keys are ever kept, so clearing the store is the same as unchecking
		// everything.
		if (!flag) this.prefs.remove(k);
		else this.prefs.put(k, String.valueOf(flag));
        return true;
	}

	/**
	 * Applies active filter terms across groups and children, including special
	 * hidden file visibility behavior, and stores the resulting visibility flags in the adapter
	 */
	public void applyFilter(boolean withRefresh) {
		try {
			// Turning filtering off first also empties the adapter's flag store, so flags left
			// from an earlier pass or a longer tree never leak into this one.
			if (adapter != null) adapter.setFiltering(false);
			if (nameFilter.isEmpty() && extensionFilter.isEmpty()) return;
			try { if (adapter != null) adapter.setFiltering(true); } catch (Exception ignored) {}
			String lowerCaseFilter = nameFilter.toLowerCase(); // Name filter
			String lowerCaseExtension = extensionFilter.toLowerCase(); // Extension filter
			boolean hasNamePattern = !lowerCaseFilter.isEmpty();
			boolean hasExtensionPattern = !lowerCaseExtension.isEmpty();
			if (!hasNamePattern && !hasExtensionPattern) return;
			for (int i = 0; i < this.groupKeys.size(); i++) {
				FileEntry fileInfo = FileEntry.parse(this.groupKeys.get(i));
				if (fileInfo == null) { setItemChecked(i, -1, false); continue; }
				boolean groupVisible = false;
				// Folder groups stay visible whatever the terms are, unless hidden-as-selected is
				// set. In that case they go through the same name and extension tests as any other
				// group.
				if (fileInfo.isDirectory() && !isHiddenAsSelected()) groupVisible = true;
				else {
					if (hasNamePattern) {
						String itemName = fileInfo.getRootPartText().toLowerCase();
						groupVisible = itemName.contains(lowerCaseFilter);
						if (isInvertFilter()) groupVisible = !groupVisible;
					}
					// For groups the extension term is tried only when there is no name term, so
					// with both set only the name decides. Inversion applies to the name match
					// only.
					if (!hasNamePattern && !groupVisible && hasExtensionPattern) {
						groupVisible = AppUtils.hasExtension(fileInfo.getRootPartText(), lowerCaseExtension);
					}
				}
				setItemChecked(i, -1, groupVisible);
				List<String> childNames = getChildKeys(i);
				if (childNames == null || childNames.size() <= 0) continue;

				for (int j = 0; j < childNames.size(); j++) {
					// A hidden parent hides its whole bucket, so no child of it can stay visible.
					if (!groupVisible) setItemChecked(i, j, false); /* Hide whole sub-list for hidden parent */
					else {
						FileEntry childInfo = FileEntry.parse(childNames.get(j));
						if (childInfo == null) { setItemChecked(i, j, false); continue; }
						// Folder children are always visible here, and the hidden-as-selected
						// option is not consulted. The extension term is the fallback when the
						// name does not match, and inversion is not applied to children.
						boolean childVisible = childInfo.isDirectory();
						if (!childVisible) {
							if (!lowerCaseFilter.isEmpty()) childVisible = childInfo.getRootPartText().toLowerCase().contains(lowerCaseFilter);
							if (!childVisible && !lowerCaseExtension.isEmpty()) childVisible = AppUtils.hasExtension(childInfo.getRootPartText(),lowerCaseExtension);
						}
						setItemChecked(i, j, childVisible);
					}
				}
			}
		} catch (Exception ignored) { }
		finally { if (withRefresh) notifyInvalidated(); }
	}

	/**
	 * Sets checkbox state for all groups and children;
	 * false clears every stored state
	 */
	public boolean setAllStates(boolean state) {
		try {
			// A false value wipes the whole store, including keys for rows that no longer exist. A
			// true value writes a key for every group and child that is stored now.
			if (!state) { this.prefs.clear(); return true; }
			if (state) { /* Set all */
				for (int i = 0; i < this.groupKeys.size(); i++) {
					setItemState(i, -1, state);
					List<String> childNameList = getChildKeys(i);
					if (childNameList != null && childNameList.size() > 0) {
						for (int j = 0; j < childNameList.size(); j++)
							setItemState(i, j, state);
					}
				}
			}
		} catch (Exception ignored) { /* */ }
		return true;
	}

	/**
	 * Clears one or both filter query values and updates adapter filtering mode,
	 * which lets callers reset name-only, extension-only, or full filter state
	 */
	public void clearQuery(boolean withTerm, boolean extensionOnly, boolean withRefresh) {
		try {
			if (withTerm) this.nameFilter = "";
			if (extensionOnly) this.extensionFilter = "";
			if (adapter != null) {
				if (nameFilter.isEmpty() && extensionFilter.isEmpty()) adapter.setFiltering(false);
			}
			if (withRefresh) notifyInvalidated();
		} catch (Exception ignored) {}
	}

	/**
	 * Toggles every checkbox state in the currently bound tree,
	 * which gives an easy invert-selection behavior for bulk actions
	 */
	public boolean invertSelection() {
		try {
			for (int i = 0; i < this.groupKeys.size(); i++) {
				setItemState(i, -1, !isChecked(i, -1));
				List<String> childNameList = getChildKeys(i);
				if (childNameList != null && childNameList.size() > 0) {
					for (int j = 0; j < childNameList.size(); j++)
						setItemState(i, j, !isChecked(i, j));
				}
			}
		} catch (Exception ignored) {}
		return true;
	}

	/**
	 * Finds one item position by matching full path string across groups and children
	 */
	public int findPosition(String itemID) {
		try {
			itemID = AppUtils.stripTrailingSlash(itemID);
			int itemPosition = 0;
			for (int i = 0; i < this.groupKeys.size(); i++) {
				FileEntry groupParts = FileEntry.parse(this.groupKeys.get(i));
				if (groupParts != null) {
					String key = groupParts.getTabbedParts();
					if (itemID.equalsIgnoreCase(key)) return itemPosition;
				}
				itemPosition += 1;
				List<String> childNameList = childMap.get(groupKeys.get(i));
				if (childNameList != null && childNameList.size() > 0) {
					for (int j = 0; j < childNameList.size(); j++) {
						FileEntry infoChild = FileEntry.parse(childNameList.get(j));
						if (infoChild != null) {
							String key = infoChild.getTabbedParts();
							if (itemID.equalsIgnoreCase(key)) return itemPosition;
						}
						itemPosition++;
					}
				}
			}
		} catch (Exception ignored) {}
		return -1;
	}

	/**
	 * Expands or collapses every group on the UI thread,
	 * which is needed for bulk presentation changes from non-main-thread callers
	 */
	public void setExpandedAsync(boolean expanded) {
		try {
			if (listView == null) return;
			Activity activity = (Activity)listView.getContext();
			// Same Activity cast as in postRefresh. A non-Activity context means nothing expands
			// or collapses.
			activity.runOnUiThread(() -> setAllExpanded(expanded));
		} catch (Exception ignored) {}
	}

	// ============================================================================================= +++++
	// Callbacks
	// ============================================================================================= +++++

	/**
	 * Builds the stable key used by checkbox state.
	 * Parent rows use only the group index, while child rows append both indices,
	 * which keeps parent and child states distinct
	 */
	public String itemKey(int groupIndex, int childIndex) {
		// Example: group 3 alone gives "3", and group 3 child 2 gives "3_#_2". The two forms
		// cannot collide because child keys always contain "_#_".
		String k = groupIndex + "_#_" + childIndex;
		if (childIndex < 0) k = String.valueOf(groupIndex);
		return k;
	}

	/**
	 * Replaces the extension filter; a non-empty value turns adapter filtering on
	 */
	public void setTagQuery(String tagFilter) {
		// This clears the old extension term first. If the name term is also empty, that turns
		// adapter filtering off until a new term switches it back on. Nothing is redrawn; callers
		// refresh afterwards.
		clearQuery(false, true, false);
		if (tagFilter == null) tagFilter = "";
		tagFilter = tagFilter.trim();
		if (!tagFilter.isEmpty()) {
			setFiltering(true);
			this.extensionFilter = tagFilter;
		}
	}

	/**
	 * Collects every currently checked item from the selection state,
	 * which callers can use for multi-select actions
	 */
	public List<String> getCheckedItems() {
		List<String> checkedItems = new ArrayList<>();
		try {
			for (int i = 0; i < this.groupKeys.size(); i++) {
				if (isChecked(i, -1)) checkedItems.add(this.groupKeys.get(i));
				List<String> childNameList = getChildKeys(i);
				if (childNameList != null && childNameList.size() > 0) {
					for (int j = 0; j < childNameList.size(); j++)
						if (isChecked(i, j)) checkedItems.add(childNameList.get(j));
				}
			}
		} catch (Exception ignored) {}
		return checkedItems;
	}

	/**
	 * Sets filter mode from the public API boundary, which lets external callers enable or clear adapter filtering before rebinding query state
	 */
	public void setFiltering(boolean state) {
        if (adapter == null) return;
        try {
            adapter.setFiltering(state);
        } catch (Exception ignored) { /* */ }
    }

	/**
	 * Returns a child slot key list for one parent row,
	 * which is used mainly by bulk selection operations.
	 * Caller must always pass a valid group index
	 */
	public List<String> getChildKeys(int groupPos) {
		if (listView == null) return null;
		if (adapter == null) return null;
		// A group index out of range throws from the list get; callers rely on the try blocks
		// around them.
		String itemGroup_id = groupKeys.get(groupPos);
		return getChildKeysOf(itemGroup_id);
	}

	/**
	 * Controls whether hidden items are excluded from filter-based visibility suppression,
	 * which provides explicit behavior when hidden entries should remain selectable during filtering
	 */
	public void setExcludeDisabled(boolean state) { this.hiddenAsSelected = state; }

    /**
	 * Returns the child key list for a canonical group key,
	 * or a new empty list when no mapping exists yet
	 */
    public List<String> getChildKeysOf(String itemID) {
        if (this.listView == null) return null;
        if (this.adapter == null) return null;
        List<String> childKeys = this.childMap.get(itemID);
        // The new list is not stored in the map, so callers that fill it must put it back
        // themselves.
        if (childKeys == null) childKeys = new ArrayList<>();
        return childKeys;
    }

	/**
	 * Controls inverted name filtering from the public API boundary, which lets external callers show non-matching items while filtering by name
	 */
	public void setInvertMatch(boolean invertState) {
		this.revertFilter = invertState;
		// With no name term, this only clears the name and switches filtering off if the extension
		// term is empty too.
		if (!this.nameFilter.isEmpty()) setFiltering(true);
		else clearQuery(true, false, false);
	}

	public int getChildCount(int pos) {
		if (this.listView == null) return 0;
		if (this.adapter == null) return 0;
		return this.adapter.getChildrenCount(pos);
	}

    // ============================================================================================= +++++
    // Touch binding
    // ============================================================================================= +++++

    /**
	 * Replaces the name filter; a non-empty value turns adapter filtering on
	 */
	public void setNameQuery(String filter) {
		clearQuery(true, false, false);
		// filter must not be null. Unlike setTagQuery, this method does not guard against it.
		filter = filter.trim();
        if (!filter.isEmpty()) {
			setFiltering(true);
			this.nameFilter = filter;
		}
	}

	/**
	 * Resolves a flat-list row position to its item key, counting all groups and children
	 */
	public String getFlatItem(int position) {
		if (position < 0) return "";
		try {
			List<String> flatItems = new ArrayList<>();
			// Every stored child is counted, whether or not its group is expanded or its row is
			// filtered.
			for (int i = 0; i < this.groupKeys.size(); i++) {
				flatItems.add(this.groupKeys.get(i));
				List<String> childNames = getChildKeys(i);
				if (childNames != null && childNames.size() > 0) flatItems.addAll(childNames);
			}
			if (position >= flatItems.size()) return "";
			return flatItems.get(position);
		} catch (Exception ignored) {}
		return "";
	}

    /**
	 * Resolves the visible row identifier under a grouped list position,
	 * which lets click and long-click handlers map back to logical items
	 */
    public String getItemAt(int groupPos, int itemPos) {
		if (groupPos < 0) return "";
		try {
			// groupPos and itemPos are counted over visible rows only, the way the adapter reports
			// them while filtering. Example: if group 0 is filtered out, groupPos 0 resolves to
			// group 1.
			int gIndex = -1; /* Group visible index */
			int cIndex = -1; /* Children visible index */
			for (int i = 0; i < this.groupKeys.size(); i++) {
				if (!isVisibleItem(i, -1)) continue;
				gIndex++;
				if (gIndex != groupPos) continue;
				// A negative itemPos asks for the group row itself.
				if (itemPos < 0) return this.groupKeys.get(i);
				List<String> childKeys = getChildKeys(i);
				if (childKeys == null) continue;
				for (int j = 0; j < childKeys.size(); j++) {
					if (!isVisibleItem(i, j)) continue;
					cIndex++;
					if (cIndex == itemPos) return childKeys.get(j);
				}
			}
		} catch (Exception ignored) {}
		// An empty string is returned when no visible row has that position, and also for negative
		// group positions.
		return "";
	}

    public void setLayouts(int groupLayout, int childLayout) {
        setGroupLayoutRes(groupLayout);
        setChildLayoutRes(childLayout);
    }

	/**
	 * Raw ListView touches here.
	 * Captures the start point and handles two and three finger swipes
	 */
	private boolean onTouch(View v, MotionEvent event) {
		try {
			// While the interaction lock is held, touches fall through to the view's default
			// handling unchanged.
			if (InteractionLock.isLocked()) return false;
			if (!isEnabled()) return false;
			// This is updated on every event, not only on ACTION_DOWN, so it holds the x of the
			// latest event.
			if (event != null) this.touchStartX = event.getX();
			if (event != null) {
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN: {
						suppressClick = false;
						multiTouchActive = false;
						startPoint.set(event.getX(), event.getY());
						currentPoint.set(event.getX(), event.getY());
						break;
					}
					case MotionEvent.ACTION_POINTER_DOWN: {
						// Once a second finger lands, clicks, long presses and all further events
						// are blocked until the next ACTION_DOWN resets the flag.
						if (event.getPointerCount() >= 2) multiTouchActive = true; // Safe flag to prevent click and long-press actions
						break;
					}
					case MotionEvent.ACTION_MOVE: {
						if (event.getPointerCount() == 2 || event.getPointerCount() == 3) {

							currentPoint.set(event.getX(), event.getY());
							gestures.setFromPoints(currentPoint, startPoint);
							// The swipe threshold is a fifth of the list height, so a 1000 px list
							// needs 200 px of travel.
							int refHeight = (int)((this.listView.getHeight() / 5));
							// A negative value means the fingers moved down the screen.
							int swipDir = (int)(startPoint.y - currentPoint.y);

							if (event.getPointerCount() == 2) {
								if (gestures.checkSwipe(SplitMode.VERT, refHeight)) {
									// The start point is moved up to the current point after each
									// page, so one long drag pages again every time it covers
									// another threshold distance.
									startPoint.x = currentPoint.x;
									startPoint.y = currentPoint.y;
									if (swipDir < 0) scrollUp(false); /* Swipe-down page-up over list view */
									else scrollToLast(false); /* Swipe-up page-down over list view */
								}
							}

							else if (event.getPointerCount() == 3) { /* Tree goto top/bottom */
								if (gestures.checkSwipe(SplitMode.VERT, refHeight)) {
									startPoint.x = currentPoint.x;
									startPoint.y = currentPoint.y;
									if (swipDir < 0) jumpToPosition(0); /* Swipe-down three fingers to the top */
									else jumpToPosition(this.listView.getCount()); /* Swipe-up three fingers to the last */
								}
							}

							// Two- and three-finger moves are consumed, so the list does not also
							// scroll on its own.
							return true;
						}
						break;
					}
				}
				// After a multi-finger touch has begun, every event until the next ACTION_DOWN is
				// consumed here and never reaches the list.
				if (multiTouchActive) return true; /* Touch events */
			}
			// The list's own handling runs here. When it returns true, the view does not run it a
			// second time.
			return this.listView.onTouchEvent(event);
		} catch (Exception e) { /* */ }
		return false;
	}

	/**
	 * Group click clears the long-press flag and is forwarded to the listener
	 * for groups without children
	 */
	private boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		try {
			// During a multi-finger gesture this returns false without calling the listener.
			if (multiTouchActive) return false;
			if (InteractionLock.isLocked()) return false;
			if (suppressClick) suppressClick = false;
			suppressClick = false;
			// Groups with children return false so the list toggles them itself. Only childless
			// groups reach the listener.
			if (hasChildren(groupPosition)) return false; // Let the list expand or collapse the group
			if (listener != null) return listener.onGroupClick(self, v, getItemAt(groupPosition, -1), groupPosition, id);
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Child click clears the long-press flag and is forwarded to the listener
	 */
	private boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		try {
			if (multiTouchActive) return false;
			if (InteractionLock.isLocked()) return false;
			if (suppressClick) suppressClick = false;
			suppressClick = false;
			if (listener != null) return listener.onChildClick(self, v, getItemAt(groupPosition, childPosition), groupPosition, childPosition, id);
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Item long-click marks the touch as a long press and forwards
	 * the flat item to the listener, which enables custom context menus without
	 * reimplementing list detection logic in every caller
	 */
	private boolean onItemLongClick(AdapterView parent, View v, int position, long id) {
		try {
			if (multiTouchActive) return false;
			if (InteractionLock.isLocked()) return false;
			// The flag stays set until the next ACTION_DOWN, click, or bindListeners call clears
			// it.
			suppressClick = true;
			if (listener != null) {
				// The row's own menu (group and child form, child -1 for a group row) comes first;
				// a press it leaves unhandled goes on in the flat form.
				long packed = this.listView.getExpandableListPosition(position);
				int group = ExpandableListView.getPackedPositionGroup(packed);
				int child = ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
						? ExpandableListView.getPackedPositionChild(packed) : -1;
				if (listener.onChildLongClick(self, v, getItemAt(group, child), group, child, id)) return true;
				return listener.onItemLongClick(self, v, getItemAt(group, child), position, id);
			}
		} catch (Exception ignored) {}
		return false;
	}

	/**
	 * Long-click on the list view itself marks the touch as a long press
	 * and is forwarded to the external listener without an item key
	 */
	private boolean onViewLongClick(View v) {
		try {
			if (multiTouchActive) return false;
			if (InteractionLock.isLocked()) return false;
			// The listener gets an empty item key because the press is on the list view, not on a
			// row.
			suppressClick = true;
			if (listener != null) return listener.onViewLongClick(self, v, "");
		} catch (Exception ignored) {}
		return false;
	}

	// ============================================================================================= +++++
	// Custom List Handling
	// ============================================================================================= +++++

	/**
	 * Notifies the adapter of data changes; must run on the UI thread
	 */
	private void refreshAdapter() {
		try {
			this.adapter.notifyDataSetChanged();
		} catch (Exception ignored) {}
	}

	/**
	 * Applies the shared expanded state to every group from the UI thread,
	 * which prevents adapter mutation on worker/background threads
	 */
	private void setAllExpanded(boolean expanded) {
		// Indices follow groupKeys, so this must run on the UI thread through setExpandedAsync.
		for (int i = 0; i < this.groupKeys.size(); i++) {
			if (expanded) this.listView.expandGroup(i);
			else this.listView.collapseGroup(i);
		}
	}

	// ============================================================================================= +++++
    //                                                   Adapter
    // ============================================================================================= +++++

	/**
	 * ExpandableListAdapter backed by group and child maps.
	 * Keeps filter visibility flags local to the adapter binding layer
	 */
	private class ExpandableAdapter extends BaseExpandableListAdapter {

		// =================================================================================================
		// Class Variables
		// =================================================================================================

		private final KeyValueStore store = new KeyValueStore();

		private List<String> groups = null;
		private HashMap<String, List<String>> children = null;

		private final Context context;
		private boolean filtering = false;

		// =================================================================================================
		// Initialization
		// =================================================================================================

		public ExpandableAdapter(Context ctx, List<String> groupKeysData, HashMap<String, List<String>> childKeysData) {
			this.context = ctx;
			this.groups = groupKeysData;
			this.children = childKeysData;
		}

		/**
		 * Dispatches the current tree snapshot to the registered listener,
		 * or adds the key to the helper's own tree when no listener is set
		 */
		public void notifyListener(String key) {
			try {
				// The listener receives the adapter's live lists, which are the helper's groupKeys
				// and childMap, so anything it adds there shows up after the next refresh. Without
				// a listener the key is added as both its own group and its own child.
				if (listener != null) listener.onFilterChanged(self, key, isGroupingEnabled(), this.groups, this.children);
				else if (this.groups != null && this.children != null) addChild(key, key);
			} catch (Exception ignored) {}
		}

		public boolean isFiltering() { return this.filtering; }

		/**
		 * Reads the stored visibility flag of one group or child row while filtering is active;
		 * rows without a flag are visible
		 */
		public boolean isItemVisible(int groupIndex, int childIndex) {
			try {
				if (!isFiltering()) return true;
				// Visibility keys are kept apart from checkbox keys: group 2 is "#2_-1" and its
				// child 3 is "#2_3".
				String itemKey = "#" + groupIndex + "_" + childIndex;
				String itemValue = store.getString(itemKey);
				// A missing or empty value counts as visible. Only a stored "0" hides a row.
				if (itemValue == null || itemValue.isEmpty()) itemValue = "1";
				return !itemValue.equals("0");
			} catch (Exception e) { /* */ }
			return true;
		}

		/**
		 * Enables or disables filter visibility tracking for the adapter,
		 * which clears all cached visibility flags when filtering is turned off
		 */
		public void setFiltering(boolean state) {
			this.filtering = state;
			if (!state) {
				try { this.store.clear(); } catch (Exception ignored) {}
			}
		}

		/**
		 * Stores one visibility flag for a group or child index while filtering is active,
		 * which lets the adapter hide rows without mutating the underlying backing data
		 */
		public void setItemChecked(int groupIndex, int childIndex, boolean flag) {
			try {
				// While filtering is off every stored flag is forced to visible. That is why
				// applyFilter turns filtering on before it writes any flags.
				boolean state = !isFiltering() || flag;
				String itemKey = "#" + groupIndex + "_" + childIndex;
				this.store.putBoolean(itemKey, state);
			} catch (Exception ignored) {}
		}

		/**
		 * Resolves a child row by parent and child position,
		 * which keeps lookup logic inside the adapter layer
		 */
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			try {
				if (this.groups == null) return null;
				if (this.children == null) return null;
				List<String> childList = this.children.get(this.groups.get(groupPosition));
				if (childList == null) return null;
				return childList.get(childPosition);
			} catch (Exception ignored) {}
			return null;
		}

		/**
		 * Returns child identifiers composed from parent and child coordinates
		 */
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Example: group 3, child 7 gives 30007.
			return (10000 * groupPosition) + childPosition;
		}

		/**
		 * Exposes child selectability through the adapter
		 * callback, which lets tree interaction contracts stay centralized at the expandable list layer
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		/**
		 * Delegates custom child row rendering from the adapter to the external listener layer,
		 * inflating a configured child layout when needed and then forwarding final view work to the host,
		 * which keeps binding logic decoupled from row presentation policy
		 */
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			try {
				String itemKey = getItemAt(groupPosition, childPosition);

				if (convertView == null) {
					// With no convertView and no layout configured, no row view is produced.
					if (childLayoutRes <= 0) return null;
					LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(childLayoutRes, null);
				}

				if (listener != null) listener.onChildView(self, itemKey, groupPosition, childPosition, isLastChild, convertView, parent);

			} catch (Exception ignored) {}
			return convertView;
		}

		/**
		 * Reports child row counts from stored parent mappings, counting only visible rows while filtering
		 */
		@Override
		public int getChildrenCount(int groupPosition) {
			try {
				if (this.groups == null) return 0;
				if (this.children == null) return 0;
				List<String> childList = this.children.get(this.groups.get(groupPosition));
				if (childList == null) return 0;
				// While filtering, only children whose flag is visible are counted, so the list
				// sees fewer rows than are stored.
				if (!isFiltering()) return childList.size();
				int childCount = 0;
				for (int i = 0; i < childList.size(); i++) if (isItemVisible(groupPosition, i)) childCount++;
				return childCount;
			} catch (Exception ignored) {}
			return 0;
		}

		/**
		 * Returns the logical object bound to a parent row by index,
		 * which lets custom grouped layouts decode symbolic item data consistently
		 */
		@Override
		public Object getGroup(int groupPosition) {
			try {
				if (this.groups == null) return null;
				return this.groups.get(groupPosition);
			} catch (Exception ignored) {}
			return null;
		}

		/**
		 * Returns parent identifiers as raw index values
		 */
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Delegates custom parent row rendering from the adapter to the external listener layer,
		 * validating that group or children tree is available and inflating a configured group
		 * layout when needed, which keeps tree rendering policy decoupled from raw adapter data ownership
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			try {
				if (this.groups == null) return null;
				if (this.children == null) return null;

				String itemKey = getItemAt(groupPosition, -1);

				if (convertView == null) {
					// Same rule for groups: without a group layout and a convertView, no view is
					// returned.
					if (groupLayoutRes <= 0) return null;
					LayoutInflater layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = layoutInflater.inflate(groupLayoutRes, null);
				}

				if (listener != null) listener.onGroupView(self, itemKey, groupPosition, isExpanded, convertView, parent);

			} catch (Exception ignored) {}
			return convertView;
		}

		/**
		 * Ids are position based and not stable across dataset refreshes
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		/*
		=================================
		 OVERRIDDEN METHODS
		=================================
		 */

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
		}

		/**
		 * Returns the number of top-level groups, excluding rows hidden by the current filter state,
		 * which keeps expandable list navigation consistent with visible content
		 */
		@Override
		public int getGroupCount() {
			try {
				if (this.groups == null) return 0;
				// While filtering, only groups with a visible flag are counted. Positions the list
				// hands back are then visible positions, which getItemAt maps to real indices.
				if (!isFiltering()) return this.groups.size();
				int groupCount = 0;
				for (int i = 0; i < this.groups.size(); i++) {
					if (isItemVisible(i, -1)) groupCount++;
				}
				return groupCount;
			} catch (Exception ignored) {}
			return 0;
		}
	}

}
