// Stand-in for the RecyclerView tree-view library that ZipFolderDialog uses (not served): makes
// and fills the row view of a node.
package recyclertree;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class TreeViewBinder<VH extends RecyclerView.ViewHolder> {
    public abstract int getLayoutId();

    public abstract VH provideViewHolder(View itemView);

    public abstract void bindView(VH holder, int position, TreeNode<?> node);
}
