/*
 * RecyclerView holder for one pager page, remembering the FilePanel that bindPage associates with
 * its item view.
 */
package com.alvario.easyview.filebrowser;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class PageHolder extends RecyclerView.ViewHolder {
    private FilePanel page = null;

    public PageHolder(View itemView) {
        super(itemView);
    }

    public void bindPage(int pageIndex, FilePanel page) {
        this.page = page;
    }

}
