package com.alvario.easyview.viewer;

/**
 * One row of ZipFolderDialog's tree: the path the row opens and its nesting level (-1 for a path
 * without one).
 */
public class FolderItem {
    public final String path;
    public int level = -1;

    public FolderItem(String path) {
        this.path = path;
    }
}
