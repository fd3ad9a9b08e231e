/*
 * Holds a list of image paths and binds each one into a TEzViewImage row of a RecyclerView,
 * applying the current AppSettings values to the view before giving it its path and page index.
 * Position queries (current, first and last visible) go through the LinearLayoutManager of the
 * public recyclerView field, which ImagePagerController assigns; while it is unset they fall back
 * to 0. Each bind records the bound view as currentImage, which getImageView returns.
 * targetPosition and scrolling are flags the controller sets when jumping to a page, and
 * clearState resets them together with the list.
 */
package com.alvario.easyview.viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvario.easyview.R;
import com.alvario.easyview.ezview.PageFitMode;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.ezview.TEzViewImage;
import com.alvario.easyview.settings.AppSettings;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageHolder> {
	
	private final AppCompatActivity activity;
	private final List<String> items = new ArrayList<>(); 
	public int currentIndex = -1 ;
	public int pageMode = 0 ;
	/**
	 * Stays null until a controller assigns it, and every visibility query then answers 0.
	 */
	public RecyclerView recyclerView = null;
	/**
	 * -1 means no pending jump; ImagePagerController.scrollToPosition stores the requested index
	 * here.
	 */
	public int targetPosition = -1 ;
	public boolean scrolling = false;
	/**
	 * Whichever view onBindViewHolder handled last; with several rows on screen or bound ahead,
	 * this is the latest bound, not a chosen one.
	 */
	private TEzViewImage currentImage = null;

	public ImageAdapter( AppCompatActivity activity ) {
		this.activity = activity ;
	}

	/**
	 * Color.parseColor throws on a string it cannot parse; the catch drops that and leaves the
	 * background as it was.
	 */
	private void applyBackgroundColor(String backColor) {
		try {
			View root = this.getActivity().findViewById(R.id.layoutViewImage);
			if (root != null)
				root.setBackgroundColor(Color.parseColor( backColor ));
		} catch (Exception e) {

		}
	}

    /**
     * Does not notify the RecyclerView, so the caller has to refresh the list after clearing.
     */
    public void clearState()
    {
        currentImage = null;
        items.clear();
        scrolling = false;
        targetPosition = -1;
    }

    public AppCompatActivity getActivity() {
		return activity;
	}

	public String getCurrentPath()
	{
        return getPath(getCurrentIndex());
    }
	
	/**
	 * Out-of-range indexes, such as -1 when nothing is laid out, give "" instead of throwing.
	 */
	public String getPath( int index )
	{
		if ( index < 0 || index >= getPathCount() ) return "" ;
		return items.get( index ) ;
	}
	
	public String getFirstPath() 
	{
		return getPath(0) ;
	}
	
	/**
	 * With an empty list this falls through to getCurrentPath, and since any index is then out of
	 * range that also yields "".
	 */
	public String getLastPath()
	{
        try {
            int count = getPathCount() ;
            if ( count > 0 )
                return getPath( count-1 ) ;
        }catch(Exception e)
        {}
        return getCurrentPath() ;
    }
	
	/**
	 * A layout manager that is not a LinearLayoutManager makes the cast throw, which is reported
	 * as null.
	 */
	public LinearLayoutManager getLayoutManager2() {
		try{
            if(getRecyclerView() == null) return null;

            return (LinearLayoutManager) getRecyclerView().getLayoutManager();
        }catch(Exception e)
        {
            return null ;
        }
	}

    /**
     * Normally the first visible row, but once the final row is on screen the last visible row
     * wins, so the end of the list can become current: with 10 items and rows 7 to 9 visible the
     * result is 9, not 7.
     */
    public int getCurrentIndex()
    {
        int position = getFirstVisiblePosition();
        int lastPosition = getLastVisiblePosition();
        if ( lastPosition >= (getPathCount() - 1) )
            position = lastPosition;

        return position;
    }

	public int getPathCount()
	{
		return items.size() ;
	}
	
	/**
	 * Returns 0 when there is no manager, but -1 (RecyclerView.NO_POSITION) when a manager exists
	 * and nothing is visible.
	 */
	public int getFirstVisiblePosition()
	{
		try{
			LinearLayoutManager layoutManager = getLayoutManager2();
			if ( layoutManager == null ) return 0;
			
			return layoutManager.findFirstVisibleItemPosition();
		}catch(Exception e)
		{}
		
		return 0 ;
	}
	
	public int getLastVisiblePosition()
	{
		try{
			LinearLayoutManager layoutManager = getLayoutManager2();
			if ( layoutManager == null ) return 0;
			
			return layoutManager.findLastVisibleItemPosition();
		}catch(Exception e)
		{}
		
		return 0 ;
	}
	
	public RecyclerView getRecyclerView()
	{
		return this.recyclerView ;
	}

	public TEzViewImage getImageView() {
		return this.currentImage ;
	}

	/**
	 * The finally block runs resetUpdateCount and endUpdate even when a setter throws partway, so
	 * the update opened by beginUpdate is ended either way.
	 */
	public void configureImage( TEzViewImage imageView )
	{
		if ( imageView == null ) return ;
		TEzViewImage img = imageView ;

		try{
			
            img.inList = true;
			img.setRootActivity( getActivity() );
			// Lets the image recolor the whole viewer layout when its background color changes.
			img.setOnColorChange((String backColor) -> ImageAdapter.this.applyBackgroundColor( backColor ));
			img.setOnFileOpen( new ReaderView.FileOpenListener() {
				@Override
				public void onClose(String path) {
					AppSettings.setLastFile(ImageAdapter.this.getActivity(), path);
					AppSettings.currentFilePath = path;
				}

				@Override
				public void onOpen(String path) {
					AppSettings.setLastFile(ImageAdapter.this.getActivity(), path);
				}
			});

			img.standalone = false ;
			img.beginUpdate();
			
			img.setPadding(0, 0, 0, 0);
			
			img.setBackColor("");
			img.setBackColorMode( AppSettings.getImageBackColor() );

			img.setViewRotateAngle( AppSettings.getRotateAngle() );
			img.setMarginWidth(AppSettings.getMarginWidth());
			img.setMarginTopBottom(AppSettings.getMarginTop(), AppSettings.getMarginBottom());
			img.setCutLeft(AppSettings.getCutLeft());
			img.setCutRight(AppSettings.getCutRight());
			img.setCutCenter(AppSettings.getCutCenter());
			img.setCutSpaceEnabled(AppSettings.isCutSpace());
			img.setViewDirect(AppSettings.isViewDirect());
			img.setViewEffect_Invert(AppSettings.isInvert());
			img.setViewEffect_Gray(AppSettings.isGray());
			img.setViewEffect_Sepia(AppSettings.isSepia());
			img.setViewEffect_Sharp(AppSettings.isSharp());
			img.setViewEffect_Bold(AppSettings.isBold());
			img.setViewEffect_BoldMore(AppSettings.isBoldMore());
			img.setViewEffect_Dark(AppSettings.isDark());
			img.setViewEffect_DarkMore(AppSettings.isDarkMore());
			img.setViewEffect_Gamma(AppSettings.isGamma());

			img.setSplitMode(PageFitMode.NONE);

			// Because configureImage runs on every bind, pageCount reflects the list size at bind
			// time.
			img.pageCount = getItemCount();

		}catch( Exception e)
		{
		}finally {
			img.resetUpdateCount();
			img.endUpdate();
		}
	}
	
	/**
	 * currentImage is set before the null check, and settings are applied before the range check,
	 * so an out-of-range position still gets a configured view, just no path.
	 */
	@Override
	public void onBindViewHolder(ImageHolder holder, int position) {

        TEzViewImage imageView = holder.getImageView();

        try {

			this.currentImage = imageView ;

			if ( imageView == null ) return ;

			configureImage( imageView ) ;

            if ( position < 0 || position >= this.items.size() ) return ;
			
			String path = getPath(position);
			
			imageView.pageIndex = position;

			imageView.gestureDetector(path);

        } catch ( Exception e){
        }
	}

	@Override
	public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because the RecyclerView attaches the row itself.
		View view = inflater.inflate(R.layout.lv_view_image, parent, false );
		return new ImageHolder( view ) ;
	}

	/**
	 * Copies the given paths into its own list; notify false lets the caller batch the refresh. A
	 * null list makes addAll throw after clear, which leaves the list empty.
	 */
	public void setPaths( List<String> paths, boolean notify )
	{
		try{
			
			items.clear();
			items.addAll( paths );
			
			if ( notify ) notifyDataSetChanged();
			
		}catch(Exception e)
		{}
	}
	
	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Looks the image view up once per holder; a layout without it leaves null, which
	 * onBindViewHolder skips.
	 */
	public static class ImageHolder extends RecyclerView.ViewHolder {

    	private final TEzViewImage imageView ;

        public ImageHolder(View view ) {
			super(view);

			this.imageView = view.findViewById(R.id.EzViewImg) ;
			if ( this.imageView != null ) {
				this.imageView.inList = true ;
			}
        }
		
		public TEzViewImage getImageView() {
			return imageView ;
		}

    }
	
		
}
