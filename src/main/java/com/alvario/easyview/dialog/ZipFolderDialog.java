/*
 * Shows a flat list of folder paths as an expandable tree in a RecyclerView and reports the folder
 * the user taps. Each path's nesting level is read from a marker inside it by parseFolderIndex,
 * and findParentGroup places the item under the last top-level item with a lower level. After all
 * nodes are expanded, selectInitialItem finds the position matching the given selection, records
 * its index and path, and onShow scrolls to it. Row binding highlights that path; a tap asks
 * ZipFolderListener.onFolderChosen and closes the dialog only when it returns true.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.FileEntry;
import app.catalog.FileType;

import com.alvario.easyview.R;
import com.alvario.easyview.viewer.FolderAdapter;
import com.alvario.easyview.viewer.FolderItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import recyclertree.TreeNode;
import recyclertree.TreeViewAdapter;

public class ZipFolderDialog extends BaseDialog {
    private static final DialogStyle theme8 = DialogStyle.BLACK_FULL;

    private final ZipFolderListener listener;
    private final TreeViewAdapter adapter;
    private final RecyclerView folderList;
    /**
     * Lets the anonymous adapter listener pass this dialog to the ZipFolderListener.
     */
    private final ZipFolderDialog self = this;
    /**
     * Starts true to match the expandAll call and the 180° button rotation set in the constructor.
     */
    private boolean expanded = true;
    /**
     * Position in the adapter's displayed nodes to scroll to when shown; -1 means no match was
     * found.
     */
    private int selectedIndex = -1;
    /**
     * The empty default never highlights a row, because onBind checks for emptiness first.
     */
    private String selectedPath = "";

    public ZipFolderDialog(androidx.appcompat.app.AppCompatActivity activity, int dialogTitleId, List<String> paths, String selected, ZipFolderListener listener) {
        super(activity, R.layout.dialog_zip_folder, R.id.layoutBannerMain, theme8, false);
        this.listener = listener;
        AppUtils.setTextResource(view.findViewById(R.id.txtFolderTitle), dialogTitleId);

        final ImageButton btnClose = view.findViewById(R.id.btnFolderListClose);
        if(btnClose != null) {
            btnClose.setOnClickListener(v -> onCloseClick(v));
        }

        folderList = view.findViewById(R.id.lvZipFolder);
        folderList.setLayoutManager(new LinearLayoutManager(activity));

        List<TreeNode> rootList = new ArrayList<>();
        // Input order matters: a node can only attach to a top-level node added before it.
        for (int xPos = 0; xPos < paths.size(); xPos++) {
            final String path = paths.get(xPos);
            int folderIndex = parseFolderIndex(path, false);
            FolderItem folderItem = new FolderItem(path);
            folderItem.level = folderIndex;
            TreeNode newItem = new TreeNode(folderItem);

            // add to list
            final TreeNode groupItem = findParentGroup(rootList, folderIndex);
            // Items without a readable level (-1) and items with no earlier top-level item of
            // lower level become top-level nodes.
            if (groupItem == null)
                rootList.add(newItem);
            else
                groupItem.addChild(newItem);
        }

        // Built once, with the single FolderAdapter as the only row layout.
        adapter = new TreeViewAdapter(rootList, Collections.singletonList(new FolderAdapter()));
        adapter.setOnTreeNodeListener(new TreeViewAdapter.OnTreeNodeListener() {
            @Override
            public void onBind(RecyclerView.ViewHolder holder, int position, TreeNode node) {
                if(holder == null)
                    return;
                try {
                    final FolderItem folderItem = (FolderItem) node.getContent();
                    final FolderAdapter.FolderViewHolder folderViewHolder = (FolderAdapter.FolderViewHolder) holder;
                    try {
                        // Rows are recycled, so the selected state is set on every bind, both on
                        // and off.
                        folderViewHolder.getRowView().setSelected(!selectedPath.isEmpty() && (folderItem.path.equals(selectedPath)));
                    } catch (Exception ignore) {}

                    folderViewHolder.getExpandIcon().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Leaf nodes have nothing to toggle, so their expand icon does
                            // nothing.
                            if (!node.isLeaf()) {
                                adapter.toggle(node);
                                final ImageView imageView = ((FolderAdapter.FolderViewHolder) holder).getExpandIcon();
                                // 180° marks an expanded node and 0° a collapsed one, the same
                                // convention used by onToggle and the expand-all button.
                                float rotation = node.isExpand() ? 180 : 0;
                                imageView.setRotation(rotation);
                                imageView.animate().rotation(rotation).start();
                            }
                        }
                    });
                } catch (Exception ignore) {

                }
            }

            @Override
            public void onToggle(boolean expand, RecyclerView.ViewHolder holder) {
                final ImageView imageView = ((FolderAdapter.FolderViewHolder) holder).getExpandIcon();
                imageView.setRotation(expand ? 180 : 0);
            }

            @Override
            public boolean onClick(View view, TreeNode node, RecyclerView.ViewHolder holder) {
                try {
                    if(listener != null) {
                        final FolderAdapter.FolderViewHolder folderViewHolder = (FolderAdapter.FolderViewHolder) holder;
                        final FolderItem folderItem = (FolderItem) node.getContent();
                        // If the listener rejects the path or throws, the dialog stays open and
                        // false is returned.
                        if(listener.onFolderChosen(self, folderItem.path)) {
                            if(getDialog() != null)
                                getDialog().dismiss();
                            return true;
                        }
                    }
                } catch (Exception ignored) {}
                return false;
            }
        });
        folderList.setAdapter(adapter);

        final ImageButton button = view.findViewById(R.id.btnDialog_Expand);
        if(button != null) {
            try {
                // The button rotation tracks the expanded flag with the same 180°/0° convention as
                // the rows.
                button.setRotation(expanded ? 180 : 0);
                button.setOnClickListener(v -> toggleExpanded(button, v));
            } catch (Exception ignored) {
            }
        }

        // Runs before selectInitialItem, whose selectedIndex is a position in getDisplayNodes that
        // onShow later passes to scrollToPosition.
        adapter.expandAll();
        selectInitialItem(selected);

        callback = new DialogCallback() {
            @Override
            public void onShow(BaseDialog d) {
                // Scrolling waits until the dialog is shown, when the list is laid out.
                if(selectedIndex >= 0) {
                    try {
                        if (folderList != null)
                            scrollToItem(selectedIndex);
                    } catch (Exception ignored) {}
                }
            }
            @Override
            public void onDismiss(BaseDialog d) {}
        };

        // Only cancels are reported; the close button and a chosen folder both dismiss, which does
        // not fire this listener.
        alertDialog = getBuilder()
                .setOnCancelListener(dialog -> onCancel(dialog))
                .create();
        alertDialog.setView(view);
    }

    /**
     * For a path "a" + U+0005 + "_$_03b" the text after the mark is "_$_03b" and the result is 3.
     * Every failure (no mark, too short, wrong prefix, non-numeric digits, any exception) returns
     * -1, or 0 when notAllowsNotFound is true.
     */
    public static int parseFolderIndex(String pathItem, boolean notAllowsNotFound) {
        // reads the two-digit folder level that follows "_$_" after the U+0005 mark
        try {
            // Stripped first so a trailing slash does not end up in the text that is parsed.
            pathItem = AppUtils.stripTrailingSlash(pathItem);

            // find the U+0005 mark
            int lastIndex = pathItem.indexOf(String.format(Locale.getDefault(), "%c", 5));
            if (lastIndex < 0) {
                int defIndex = -1;
                if(notAllowsNotFound)
                    defIndex = 0;
                return defIndex;
            }
            String lastFolder = pathItem.substring(lastIndex + 1);

            // parse folder index
            if (lastFolder.length() >= 5 && lastFolder.startsWith("_$_")) {
                // Exactly two characters after "_$_"; the length check of 5 guarantees both exist.
                String indexStr = lastFolder.substring(3, 5);
                if (indexStr.isEmpty()) // impossible case
                    return 0;
                try {
                    return Integer.parseInt(indexStr);
                } catch (Exception ex) {
                    int defIndex = -1;
                    if(notAllowsNotFound)
                        defIndex = 0;
                    return defIndex;
                }
            }
            else {
                int defIndex = -1;
                if(notAllowsNotFound)
                    defIndex = 0;
                return defIndex;
            }
        }
        catch(Exception ex) {
            int defIndex = -1;
            if(notAllowsNotFound)
                defIndex = 0;
            return defIndex;
        }
    }

    /**
     * Only the list passed in is searched, and the constructor passes just the top-level nodes, so
     * every item is top-level or a direct child of one. For levels 0, 1, 2 in that order, the
     * level-1 and level-2 items both become children of the level-0 item.
     */
    private TreeNode findParentGroup(List<TreeNode> groupList, int folderIndex) {
        if(groupList == null || groupList.size() <= 0 || folderIndex < 0)
            return null;
        // Scans from the end, so the most recently added eligible node wins; nodes with an
        // unreadable level are never parents.
        for (int xPos = groupList.size() - 1; xPos >= 0; xPos--) {
            try {
                TreeNode parent = groupList.get(xPos);
                FolderItem folderItem = (FolderItem)parent.getContent();
                int currIndex = folderItem.level;
                if (currIndex < 0 || folderIndex < 0)
                    continue;
                if (currIndex < folderIndex)
                    return parent;
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    private void onCloseClick(View v) {
        try {
            // dismiss does not fire the cancel listener, so closing here does not report
            // onCancelled.
            getDialog().dismiss();
        } catch (Exception ignored) {}
    }

    /**
     * Flips the flag, then expands or collapses every node and turns the button to match.
     */
    private void toggleExpanded(ImageButton btn, View v) {
        try {
            if(adapter == null)
                return;
            //expanding
            expanded = !expanded;
            if (expanded)
                adapter.expandAll();
            else
                adapter.collapseAll();
            //set rotation angle
            btn.setRotation(expanded ? 180 : 0);
        } catch (Exception ignored) {}
    }

    private void onCancel(DialogInterface dialog) {
        try {
            if(listener != null)
                listener.onCancelled(this);
        } catch(Exception ignored) {}
    }

    /**
     * Sets selectedIndex and selectedPath, and leaves them unchanged when nothing matches.
     */
    public void selectInitialItem(String selected) {
        try {
            if(selected == null || selected.isEmpty())
                return;

            // An unparsable selection leaves both fields unset, so no row is highlighted and
            // onShow does not scroll.
            final FileEntry selectedFile = FileEntry.parse(selected);
            if(selectedFile == null)
                return;

            final FileType fileType = FileType.detectTypeTiffAsImage(selectedFile.getTabbedPathWith(true));
            final FileType lastPartType = FileType.detectTypeTiffAsImage(selectedFile.getLastPart());
            final String fullPath = AppUtils.joinStrings(selectedFile.getParts(), "/");

            //search parent item
            final List<TreeNode> sections = adapter.getDisplayNodes();
            // Cache keys of the selection and of each folder are compared, not the raw paths.
            final String parentPath = CacheKeys.toCacheKey(fullPath);
            // For a zip selection the loop has no break, so it keeps the last displayed node whose
            // key sorts at or before the selection's key, ignoring case. With keys "a", "a/b", "c"
            // and a selection key "a/b/x", the node "a/b" at position 1 is chosen.
            if(fileType == FileType.ZIP) {
                for (int xPos = 0; xPos < sections.size(); xPos++) {
                    try {
                        final FolderItem folderItem = (FolderItem) sections.get(xPos).getContent();
                        final FileEntry folderEntry = FileEntry.parse(folderItem.path);
                        if(folderEntry == null)
                            continue;

                        final String folderPath = AppUtils.joinStrings(folderEntry.getParts(), "/");
                        final String folderKey = CacheKeys.toCacheKey(folderPath);
                        // select nearest parent item
                        if(folderKey.compareToIgnoreCase(parentPath) <= 0) {
                            selectedIndex = xPos;
                            selectedPath = folderItem.path;
                        }
                    } catch (Exception ignore) {}
                }
            }
            // A zip match ends the search; otherwise the file-list passes below run.
            if(selectedIndex >= 0)
                return;

            //search file list
            for (int loop = 0; loop < 2; loop++) {
                String path = fullPath;
                boolean selectPart = false;
                // The second pass compares tabbed paths instead of joined parts, and runs only
                // when the last part is an image or a PDF; otherwise the search stops with no
                // match.
                if(loop > 0) {
                    if(lastPartType != FileType.IMAGE && lastPartType != FileType.PDF)
                        return;
                    selectPart = true;
                    path = selectedFile.getTabbedPathWith(true);
                }

                // Scanning from the end picks the last displayed node with an exact match.
                for (int xPos = sections.size() - 1; xPos >= 0; xPos--) {
                    try {
                        final FolderItem folderItem = (FolderItem) sections.get(xPos).getContent();
                        final FileEntry folderEntry = FileEntry.parse(folderItem.path);
                        if(folderEntry == null)
                            continue;

                        String folderPath;
                        if(selectPart)
                            folderPath = folderEntry.getTabbedPathWith(true);
                        else
                            folderPath = AppUtils.joinStrings(folderEntry.getParts(), "/");
                        if(folderPath.equals(path)) {
                            selectedIndex = xPos;
                            selectedPath = folderItem.path;
                            break;
                        }
                    } catch (Exception ignore) {}
                }
                if(selectedIndex >= 0)
                    break;
            }
        }
        catch(Exception ignored) {}
    }

    public void scrollToItem(int xPos) {
        try {
            if (folderList == null)
                return;
            if(xPos < 0)
                return;
            // Aims two rows past the target, capped at the last row, so a couple of rows show
            // below the match when it lies further down the list; with 6 rows, index 5 scrolls to
            // 5.
            folderList.scrollToPosition(Math.min(xPos + 2, adapter.getItemCount() - 1));
        } catch (Exception ignored) {}
    }

    /**
     * onFolderChosen returns whether the dialog should close; onCancelled follows a cancel of the
     * dialog.
     */
    public interface ZipFolderListener {
        boolean onFolderChosen(ZipFolderDialog dialog, String path);
        void onCancelled(ZipFolderDialog dialog);
    }
}
