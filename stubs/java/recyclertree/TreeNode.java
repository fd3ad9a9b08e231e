// Stand-in for the RecyclerView tree-view library that ZipFolderDialog uses (not served): a node
// of the tree, holding its content, its children and whether they show.
package recyclertree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {
    private final T content;
    private final List<TreeNode<?>> children = new ArrayList<>();
    private TreeNode<?> parent;
    private boolean expanded;

    public TreeNode(T content) {
        this.content = content;
    }

    public TreeNode<T> addChild(TreeNode<?> child) {
        child.parent = this;
        children.add(child);
        return this;
    }

    public T getContent() {
        return content;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isExpand() {
        return expanded;
    }

    List<TreeNode<?>> getChildren() {
        return children;
    }

    void setExpand(boolean expanded) {
        this.expanded = expanded;
    }

    int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }
}
