package com.alvario.easyview.viewer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;

import com.alvario.easyview.R;

import recyclertree.TreeNode;
import recyclertree.TreeViewBinder;

/**
 * Makes ZipFolderDialog's rows: the title of a FolderItem and the icon that opens or closes its
 * children. A path carries its title after the U+0005 mark, behind the "_$_NN" level when it has
 * one; a path without the mark shows its file name.
 */
public class FolderAdapter extends TreeViewBinder<FolderAdapter.FolderViewHolder> {
    @Override
    public int getLayoutId() {
        return R.layout.lv_zip_folder;
    }

    @Override
    public FolderViewHolder provideViewHolder(View itemView) {
        return new FolderViewHolder(itemView);
    }

    @Override
    public void bindView(FolderViewHolder holder, int position, TreeNode<?> node) {
        FolderItem item = (FolderItem) node.getContent();
        String path = item.path;
        int mark = path.indexOf('\u0005');
        String title = mark < 0 ? AppUtils.getFileName(AppUtils.stripTrailingSlash(path)) : path.substring(mark + 1);
        if (mark >= 0 && title.startsWith("_$_") && title.length() >= 5) title = title.substring(5);
        holder.titleView.setText(title);
        holder.expandIcon.setVisibility(node.isLeaf() ? View.INVISIBLE : View.VISIBLE);
        holder.expandIcon.setRotation(node.isExpand() ? 180 : 0);
    }

    public static class FolderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final ImageView expandIcon;

        public FolderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.txtFolderName);
            expandIcon = itemView.findViewById(R.id.imgFolderExpand);
        }

        public View getRowView() {
            return itemView;
        }

        public ImageView getExpandIcon() {
            return expandIcon;
        }
    }
}
