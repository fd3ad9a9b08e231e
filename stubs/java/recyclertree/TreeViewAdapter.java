// Stand-in for the RecyclerView tree-view library that ZipFolderDialog uses (not served): shows
// the roots and the children of each expanded node as one list; a tap on a row goes to the
// listener, and a node the listener leaves alone opens or closes.
package recyclertree;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class TreeViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public interface OnTreeNodeListener {
        void onBind(RecyclerView.ViewHolder holder, int position, TreeNode node);

        void onToggle(boolean expand, RecyclerView.ViewHolder holder);

        boolean onClick(View view, TreeNode node, RecyclerView.ViewHolder holder);
    }

    private final List<TreeNode> roots;
    private final List<? extends TreeViewBinder> binders;
    private final List<TreeNode> shown = new ArrayList<>();
    private OnTreeNodeListener listener;

    public TreeViewAdapter(List<TreeNode> roots, List<? extends TreeViewBinder> binders) {
        this.roots = roots;
        this.binders = binders;
        refresh();
    }

    public void setOnTreeNodeListener(OnTreeNodeListener listener) {
        this.listener = listener;
    }

    /** The rows as they show now. */
    public List<TreeNode> getDisplayNodes() {
        return shown;
    }

    public void toggle(TreeNode node) {
        node.setExpand(!node.isExpand());
        refresh();
    }

    public void expandAll() {
        setAll(roots, true);
        refresh();
    }

    public void collapseAll() {
        setAll(roots, false);
        refresh();
    }

    private void setAll(List<? extends TreeNode> nodes, boolean expand) {
        for (TreeNode node : nodes) {
            node.setExpand(expand);
            setAll(node.getChildren(), expand);
        }
    }

    private void refresh() {
        shown.clear();
        addShown(roots);
        notifyDataSetChanged();
    }

    private void addShown(List<? extends TreeNode> nodes) {
        for (TreeNode node : nodes) {
            shown.add(node);
            if (node.isExpand()) addShown(node.getChildren());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row is made by the first binder in the list, unlike the library's adapter, which
        // picks the binder whose layout matches the row's node, so a second binder given here is
        // never used.
        TreeViewBinder binder = binders.get(0);
        View row = LayoutInflater.from(parent.getContext()).inflate(binder.getLayoutId(), parent, false);
        return binder.provideViewHolder(row);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TreeNode node = shown.get(position);
        holder.itemView.setPaddingRelative(node.getDepth() * 32, 0, 0, 0);
        binders.get(0).bindView(holder, position, node);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null && listener.onClick(v, node, holder)) return;
            if (node.isLeaf()) return;
            toggle(node);
            if (listener != null) listener.onToggle(node.isExpand(), holder);
        });
        if (listener != null) listener.onBind(holder, position, node);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
