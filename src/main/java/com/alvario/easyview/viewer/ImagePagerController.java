/*
 * Connects an ImageAdapter to a RecyclerView as a scrolling page list and drives paging on it. The
 * constructor gives the adapter its RecyclerView and installs a vertical LinearLayoutManager
 * through setOrientation, after which the adapter's position queries work; most getters forward to
 * the adapter, with defaults when it is null. scrollPage moves by nine tenths of the view height,
 * either at once or through SmoothScroller, which reposts itself each frame with a shrinking step
 * until it reaches the target offset. scrollToPosition jumps by index, and the refresh methods
 * rebind all rows or only the visible ones.
 */
package com.alvario.easyview.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;

import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.settings.AppSettings;

import java.util.List;

public class ImagePagerController {

	protected final RecyclerView recyclerView ;
	protected final ImageAdapter adapter;
	protected LinearLayoutManager layoutManager;
	private int orientation = LinearLayoutManager.VERTICAL ;
	
	public ImagePagerController(Context context, RecyclerView mRecyclerView, ImageAdapter adapter ) {
		
		// May read null here when no manager is set yet; setOrientation then creates one.
		if ( mRecyclerView != null )
			this.layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		
		this.adapter = adapter;
		// Gives the adapter its view so its position queries can reach the layout manager.
		this.adapter.recyclerView = mRecyclerView;
		this.recyclerView = mRecyclerView; 
		this.recyclerView.setHasFixedSize(false);
		// Keeps up to five off-screen rows bound so nearby pages return without rebinding.
		this.recyclerView.setItemViewCacheSize(5);
		this.recyclerView.setClipToPadding(false); //DEFAULT=TRUE(Disable)
		this.recyclerView.setAdapter(adapter);

        // Reuses the RecyclerView's existing manager or creates one, and sets the vertical
        // orientation.
        setOrientation(this.orientation);
	}

	// Posts the runnable for the next animation frame (or after ~16ms on older devices)
	@TargetApi(16)
	private void postFrame( Runnable animator )
	{
		try{
			View view = getRecyclerView();
			if ( view == null ) return;
			
			// postOnAnimation exists only from API 16, hence the delayed post as the fallback.
			if ( Build.VERSION.SDK_INT >= 16 )
				view.postOnAnimation( animator);
			else
				view.postDelayed(animator, 16) ;
		}catch(Exception e)
		{}
	}
	


    public void clearImages()
    {
        if ( this.adapter == null ) return;
        this.adapter.clearState();
    }

    public String getCurrentPath(){
		if ( adapter == null ) return "" ;
        return adapter.getCurrentPath() ;
    }
	
	public String getFirstPath(){
		if ( adapter == null ) return "" ;
        return adapter.getFirstPath() ;
    }
	
	public String getLastPath(){
		if ( adapter == null ) return "" ;
        return adapter.getLastPath() ;
    }
	
	public int getCurrentIndex(){
		if ( adapter == null ) return 0 ;
        return adapter.getCurrentIndex() ;
    }
    public int getCount(){
		if ( adapter == null ) return 0 ;
        return adapter.getPathCount() ;
    }

    public int getFirstVisible()
    {
    	try{
            if ( adapter == null ) return 0 ;
			return adapter.getFirstVisiblePosition() ;
    	}catch(Exception e)
    	{}
        return 0 ;
    }
    public int getLastVisible()
    {
    	try{
            if ( adapter == null ) return 0 ;
    		return adapter.getLastVisiblePosition() ;
    	}catch(Exception e)
    	{}
        return 0 ;
    }
    
    public RecyclerView getRecyclerView()
    {
        return recyclerView ;
    }

    public TEzViewImage getImageView()
    {
        if ( adapter == null ) return null ;
        return adapter.getImageView() ;
    }
	


	/**
	 * Scrolls by 90% of the view height, so a sliver of the old page stays visible: a height of
	 * 1000 gives 900 down or -900 up. Returns false without moving when the list cannot scroll
	 * further that way, and falls back to an instant scroll if the animated path throws.
	 */
	public boolean scrollPage( boolean down )
	{
		int sign = down ? 1 : -1;

		boolean landscapeMode = false;
		RecyclerView recyclerView = getRecyclerView();
		if(recyclerView == null) return false;

		int screenHeight = recyclerView.getHeight();
		int y = screenHeight * 9 / 10 * sign;

		try {
			Point dSize = AppUtils.getRealDisplaySize(recyclerView.getContext()) ;
			// Counts as landscape only when the width is more than 1.5 times the height: 2400x1080
			// passes, since 1080*3/2 is 1620; the flag then selects the larger SmoothScroller
			// step.
			if ( dSize.x > dSize.y*3/2 ) {
				landscapeMode = true ;
			}
		}catch (Exception e)
		{
			landscapeMode=false;
		}

		try{
		
			if(! recyclerView.canScrollVertically(sign) ){
				return false;
			}
			
			if ( AppSettings.isInstantScroll()  )
			{
				recyclerView.scrollBy(0,  y );
			}else
				postFrame(new SmoothScroller( 0, y , landscapeMode) );
			
		}catch(Exception e)
		{
			recyclerView.scrollBy(0,  y );
		}
		
		
		return true;
	} 
		
	public void refresh()
	{
		if ( getRecyclerView() == null ) return ;
		getRecyclerView().invalidate();
	}

	public void notifyChanged()
	{
		if ( this.adapter == null ) return ;
		adapter.notifyDataSetChanged();
	}
	
	public void setPaths( List<String> paths, boolean notify )
	{
		if ( this.adapter == null ) return ;
		try{
			adapter.setPaths( paths, notify );
		}catch(Exception e)
		{}
	}
	
	public void setScrollEnabled(boolean enabled)
	{
		if ( getRecyclerView() == null ) return ;
		try {
			getRecyclerView().setEnabled(enabled);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Reuses the current manager when there is one, so only its orientation changes, then scrolls
	 * back to the first fully visible item seen beforehand.
	 */
	public void setOrientation(int orientation )
	{
		if ( recyclerView == null ) return ;
		int scrollPosition = 0;
		if (recyclerView.getLayoutManager() != null)
			scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
		if ( layoutManager == null )
			layoutManager = new LinearLayoutManager(recyclerView.getContext());
		this.orientation = orientation ;
		layoutManager.setOrientation(orientation);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.scrollToPosition(scrollPosition);
	}

	/**
	 * Animates a vertical offset from startPosition to endPosition: the step starts at a sixteenth
	 * of the distance (a tenth when smooth) and shrinks by 5% per frame. For 900 pixels not
	 * smooth, the frames move 56, 53, 50 and so on; smooth starts with 90, 85.
	 */
	private class SmoothScroller implements Runnable
	{

		private int position =0;
		private int startPosition = 0;
		private int endPosition = 0;
		private int step;
		private boolean finished = false ;
		
		public SmoothScroller( int startPosition, int endPosition , boolean smooth )
		{
			this.startPosition = startPosition;
			this.endPosition = endPosition;
			this.position = startPosition;
			this.step = Math.abs(startPosition - endPosition) / 16;
			if ( smooth )
				this.step = Math.abs(this.startPosition - this.endPosition) / 10;
			if(this.step <= 0)
				this.step = 1;
			// Scrolls with no view, no distance or a negative start are marked finished at once
			// and do nothing.
			if(getRecyclerView() == null || 
					this.startPosition == this.endPosition ||
					this.startPosition < 0 ) 
				this.finished = true;
			// A negative step scrolls upward, toward a lower end value.
			if(this.startPosition > this.endPosition)
				this.step = -this.step;
		}

		@Override
		public void run()
		{
			if( this.finished || this.step == 0)
				return;
			
			try {
				if(getRecyclerView() == null)
				{
					this.finished = true;
					return;
				}
				if(this.position == this.endPosition)
				{
					this.finished = true;
					return;
				}
				// position tracks the offset from the start, so scrollBy receives only this
				// frame's change.
				int previous = this.position;
				this.position +=  this.step;
				if ( this.step > 0 && this.position > this.endPosition ) {
					this.position = this.endPosition;
					this.finished = true;
				}
				else if ( this.step < 0 && this.position < this.endPosition ) {
					this.position = this.endPosition;
					this.finished = true;
				}

				// The step never decays below 1 pixel, so the scroll goes on until endPosition is
				// reached.
				getRecyclerView().scrollBy(0, this.position - previous);
				// Integer division truncates toward zero, so a step of -1 would become 0; it is
				// reset to ±1 to keep moving.
				int next = this.step * 95 / 100;
				if ( next == 0 )
					next = this.step > 0 ? 1 : -1;
				this.step = next;
                // Reposts even after the last move; the next run sees finished and stops.
                postFrame( this );
			} catch (Exception e) {
				
			}			
			
		}
	}
	
	/**
	 * Out-of-range indexes are ignored. If the adapter has no LinearLayoutManager, the null result
	 * throws and the RecyclerView's own scrollToPosition is used instead.
	 */
	public void scrollToPosition( int position , boolean smoothScrolling )
	{
		
		try{
            if ( adapter == null ) return ;
            if ( position < 0 || position >= getCount() ) return;
        
	        adapter.targetPosition = position ;
	        adapter.scrolling = true;
	
	        try{
	
                adapter.getLayoutManager2().scrollToPosition(position);
	
	        }catch(Exception e)
	        {
	        	getRecyclerView().scrollToPosition(position);
	        }
		}catch(Exception e)
		{}
		
	}
	
	public void refreshVisible()
	{
		refreshRange(false);
	}
	
	/**
	 * all rebinds every row; otherwise only the visible range is rebound. With rows 3 to 5 visible
	 * it rebinds 3 items from 3; when nothing is visible (both -1) it rebinds from 0 to the end,
	 * and an empty list falls to notifyDataSetChanged.
	 */
	public void refreshRange( boolean all )
	{
		if ( this.adapter == null ) return ;
		
		int start = 0 ;
		int count = 0 ;
		try{
			if ( all ) {
				adapter.notifyItemRangeChanged( 0, getCount() );
			}else
			{
				start = getFirstVisible() ;
				int end = getLastVisible();
				if ( start < 0 ) start = 0;;
				if ( end < 0 ) end = this.getCount() - 1;
				count = end - start + 1;			
				if ( count > 0 )
					adapter.notifyItemRangeChanged( start, count);
				else
					adapter.notifyDataSetChanged();
			}
	
		}catch(Exception e)
		{
			
		}
	}
	
}
