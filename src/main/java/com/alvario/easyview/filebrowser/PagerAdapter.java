/*
 * Supplies a ViewPager2 with one main_page view per FilePanel in the list it was given, and
 * attaches each panel to its view when RecyclerView binds it. The adapter keeps the current page
 * index, which only setCurrentIndex changes. It routes actions, scrolling, toolbar refreshes and
 * flags to the panel at that index or at a given one. Binding also starts loading, but only for
 * the page whose position equals the startup tab setting. Many accessors swallow exceptions and
 * return null, false or 0.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import app.catalog.ExpandableListHelper;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.viewer.PathListController;

import java.util.ArrayList;

public class PagerAdapter extends RecyclerView.Adapter<PageHolder> {
    private final AppCompatActivity activity;
    /**
     * The caller's list itself is kept, not a copy, so pages added or removed there change what
     * the adapter reports.
     */
    private final ArrayList<FilePanel> pages;
    private final Handler handler;

    private int currentIndex = 0;
    private ViewPager2 pager = null;

    public PagerAdapter(AppCompatActivity activity, ArrayList<FilePanel> pages, Handler handler) {
        this.activity = activity;
        this.pages = pages;
        this.handler = handler;
    }

    private void initPage(int idx) { try {  getPage(idx).onPanelShown();  } catch (Exception ignore) { } }

    /**
     * Offers the action to the current page first, then to every other page in index order, and
     * stops at the first page whose handleAction returns true. A null page or any exception ends
     * the search with false.
     */
    public boolean matchesAny(int action) {
        try {
            if (getPage(getCurrentIndex()).handleAction(action)) return true;
            for (int i = 0; i < getPages().size(); i++) {
                if (i == getCurrentIndex()) continue;
                if (getPage(i).handleAction(action)) return true;
            }
        } catch (Exception ignore) { }
        return false;
    }

    public AppCompatActivity getActivity() { return activity; }

    public int getCurrentIndex() {
        try { return currentIndex; }
        catch (Exception ignore) { return 0; }
    }

    public ArrayList<FilePanel> getPages() { return pages; }

    /**
     * Returns null for an index outside 0..size-1 rather than throwing.
     */
    public FilePanel getPage(int idx) {
        try {
            if (idx >= 0 && idx < getPages().size()) return getPages().get(idx);
        } catch (Exception ignore) { }
        return null;
    }

    public View getPageView(int idx) {
        try { return getPages().get(idx).getPanelView(); }
        catch (Exception ignore) { return null; }
    }

    public ExpandableListHelper getCurrentController() { return getControllerAt(getCurrentIndex()); }
    /**
     * No range check here: an out-of-range index throws, unlike getPage.
     */
    public ExpandableListHelper getControllerAt(int idx) { return getPages().get(idx).getFileList(); }

    public int getIndex() { return currentIndex; }
    public PathListController getCurrentSource() { return getSourceAt(getCurrentIndex()); }
    public PathListController getSourceAt(int idx) { return getPages().get(idx).getPathAdapter(); }

    /**
     * Returns the panel's busy flag, or false for an index out of range.
     */
    public boolean isPageReady(int pageIdx) {
        try {
            if (pageIdx >= 0 && pageIdx < getPages().size())
                return getPages().get(pageIdx).isBusy();
        } catch (Exception ignore) { }
        return false;
    }

    /**
     * Both scroll moves pass the inverse of the reverse-direction setting to the current list
     * helper and return its result. With no helper they return false.
     */
    public boolean hasPrevious()  {
        if (getCurrentController() == null) return false;
        return getCurrentController().scrollToLast(!AppSettings.isReverseDirection());
    }
    public boolean hasNext() {
        if (getCurrentController() == null) return false;
        return getCurrentController().scrollUp(!AppSettings.isReverseDirection());
    }

    public void setPageVisible(int pageIdx, boolean visible) {
        try {
            if (pageIdx >= 0 && pageIdx < getPages().size())
                getPages().get(pageIdx).setBusy(visible);
        } catch (Exception ignore) { }
    }

    public void setBarsVisible(int idx, boolean visible) {
        try {
            FilePanel page = getPages().get(idx);
            page.setBarsVisible(visible);
        } catch (Exception ignore) { }
    }

    /**
     * Calls onPanelShown on each page; initPage swallows a failure, so the loop goes on with the
     * next page.
     */
    public void initAllPages() {
        try {
            for (int i = 0; i < getItemCount(); i++)
                initPage(i);
        } catch (Exception ignore) { }
    }

    /** Closes what the panels have open (selection bars) before another screen opens. */
    public void closeMenus() {
        for (int i = 0; i < getItemCount(); i++) {
            try { getPage(i).refreshToolbars(null); } catch (Exception ignore) { }
        }
    }

    public void setCurrentIndex(int idx) { this.currentIndex = idx; }
    public void setPager(ViewPager2 pager) { this.pager = pager; }

    // === Adapter 필수 오버라이드 ===
    @Override
    public void onBindViewHolder(PageHolder holder, int position) {
        holder.bindPage(position, getPages().get(position));
        try {
            // The panel is attached to the item view on every bind of this position, so attach
            // runs again when a view is rebound.
            getPages().get(position).attach(holder.itemView, position, this, handler);
            ExpandableListHelper fileList = getPages().get(position).getFileList();
            if (fileList != null)
                fileList.setEnabled(AppSettings.isItemsEnabled());
            // Only the page whose position equals the startup tab is loaded here. For tab 0, a
            // non-empty stored start path replaces AppSettings.currentPath before that path is
            // loaded. Tabs 1 to 3 reload their own content, and any other startup value loads
            // nothing on bind.
            int startPageIdx = AppSettings.getStartupTab();
            if (startPageIdx == 0 && position == 0) {
                String newPath = AppSettings.readStartPath(getActivity());
                if (!newPath.isEmpty())
                    AppSettings.currentPath = newPath;
                getPages().get(position).reloadPath(AppSettings.currentPath);
            } else if (startPageIdx == 1 && position == 1) {
                getPages().get(position).reloadCurrentFolder();
            } else if (startPageIdx == 2 && position == 2) {
                getPages().get(position).reloadCurrentFolder();
            } else if (startPageIdx == 3 && position == 3) {
                getPages().get(position).reloadCurrentFolder();
            }

        } catch (Exception ignore) { }
    }

    @Override
    public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each page inflates the same main_page layout, not yet attached to the parent.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_page, parent, false);
        return new PageHolder(v);
    }

    @Override
    public int getItemCount() {
        try { return getPages().size(); }
        catch (Exception ignore) { return 0; }
    }
}
