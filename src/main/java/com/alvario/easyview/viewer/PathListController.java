/*
 * Connects a PathAdapter to a RecyclerView laid out horizontally and updates its paths and click
 * listener. setPaths replaces the adapter's public items and rebinds every row. setOrientation
 * applies its own LinearLayoutManager, created in the constructor, and scrolls back to the first
 * fully visible item.
 */
package com.alvario.easyview.viewer;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PathListController {

	public PathClickListener listener;
	protected RecyclerView.LayoutManager layoutManager;
	private int orientation = LinearLayoutManager.HORIZONTAL;
	protected final PathAdapter adapter;
	protected final RecyclerView recyclerView;

	public PathListController(Context mContext, RecyclerView mRecyclerView, PathAdapter adapter) {
		// Created before setOrientation runs, so the constructor's call always has a manager to
		// install.
		this.layoutManager = new LinearLayoutManager(mContext);
		this.adapter = adapter;
		this.recyclerView = mRecyclerView;

		mRecyclerView.setAdapter(adapter);

		setOrientation(this.orientation);
	}

	public void notifyChanged() {
		if (this.adapter == null)
			return;
		this.adapter.notifyDataSetChanged();
	}
	
	public void setPaths( List<String> paths )
	{
		if ( adapter == null ) return ;
		
		adapter.items.clear();
		adapter.items.addAll(paths);
		adapter.notifyDataSetChanged();
	}
	
	public void setListener( PathClickListener listener )
	{
		this.listener = listener ;
		// Only the click listener reaches the adapter; long clicks are not set here.
		if ( adapter != null ) this.adapter.setOnItemClickListener(listener);
	}

	/**
	 * Before the first call the RecyclerView may have no manager, so the position stays 0; the
	 * cast assumes any existing manager is a LinearLayoutManager.
	 */
	public void setOrientation(int orientation) {
		if (recyclerView == null) return;
		int scrollPosition = 0;
		if ( recyclerView.getLayoutManager() != null )
			scrollPosition = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() ;
		if (this.layoutManager == null)
			layoutManager = new LinearLayoutManager(this.recyclerView.getContext());
		this.orientation = orientation;
		((LinearLayoutManager) this.layoutManager).setOrientation(orientation);
		this.recyclerView.setLayoutManager(this.layoutManager);
		this.recyclerView.scrollToPosition(scrollPosition);
	}
	

	
}
