/*
 * Keeps the reader's position in a tree of DocumentNode objects whose root is currentNode; the
 * root's getCurrent names the page that nearly every getter starts from. loadBook parses a
 * FileEntry path, clears the tree when the root file changed, then walks the path's parts
 * downward, selecting and loading ZIP, EPUB, PDF and TIFF containers until it reaches a text, HTML
 * or image entry or a part it cannot resolve. Navigation (findNextPage, findPreviousPage,
 * jumpToPage) moves between siblings in a parent's child list, and several getters first lift a
 * plain entry to the archive that holds it. Static fields hold reader settings and the current
 * path, shared by every instance.
 */
package app.catalog;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alvario.ezlib.text.WritingMode;

import java.util.ArrayList;
import java.util.List;

public class BookNavigator {
    /**
     * Shared by all instances; openFile and setCurrentPath both set it and then touch the file
     * through AppUtils.touchFile.
     */
    static public String currentPath = "";
    /**
     * Passed with currentPath to containsPath when openFile searches the open archives.
     */
    static public String defaultPath = "";
    /**
     * Static, so a setter call made through any code path changes the behaviour of every
     * navigator; defaults are fit both ways, auto-crop on, single page.
     */
    static private boolean fitWidth = true, fitHeight = true, autoCrop = true, doublePage = false, imageUse = false;
    static private int imageSkipTextId = 0;
    static private boolean hasCoverPage = false, firstPageEmpty = false;
    static private boolean linkUse = false;
    static private int listBeginTextId = 0;
    static private boolean useEpubFont = true;
    /**
     * Reset to the empty string at the start of every loadBook call.
     */
    static public String statusText = "";
    static public String fontEntryName = "";

    /**
     * The root starts with a null parent; loadBook compares its entry name against the root part
     * of each path it opens.
     */
    public BookNavigator() {
        this.currentNode = new DocumentNode(null);
    }

    /**
     * Ignores both arguments and returns the empty string in every case.
     */
    @NonNull
    static public String blankTitle(@NonNull final Context context, @Nullable final DocumentNode book) {
        return "";
    }

    static public boolean getDoublePage() {
        return doublePage;
    }

    static public int getImageSkipTextId() {
        return imageSkipTextId;
    }

    static public int getListBeginTextId() {
        return listBeginTextId;
    }

    static public boolean getFitWidth() {
        return fitWidth;
    }

    static public boolean getFitHeight() {
        return fitHeight;
    }


    /**
     * Records the path and, unless AppUtils.isRecentFile reports it as recent, looks for an
     * archive that contains it. The search starts at the current page and moves up through
     * parents; the first match marks the path as cached and stops. With no current page the search
     * is skipped. The file is touched in every case.
     */
    public static void openFile(@NonNull final BookNavigator book, @NonNull final String path) {
        currentPath = path;
        final boolean recent = AppUtils.isRecentFile(currentPath, 0L);
        if (!recent) {
            // check the current page and up to two of its parents
            DocumentNode dn = book.getCurrentPage();
            // Checks at most three nodes (the page plus two ancestors); a shorter parent chain
            // ends the loop early through the null check.
            for (int i = 0; i < 3 && dn != null; i++) {
                if (dn.getArchive().containsPath(currentPath, defaultPath)) {
                    DocumentNode.markCached(currentPath);
                    break;
                }
                dn = dn.getParent();
            }
        }
        AppUtils.touchFile(currentPath);
    }

    /**
     * Same update and touch as openFile, but without the recent/cached check.
     */
    static public void setCurrentPath(final String path) {
        currentPath = path;
        AppUtils.touchFile(currentPath);
    }

    static public void setAutoCrop(final boolean ac) {
        autoCrop = ac;
    }

    static public void setImageUse(final boolean use) {
        imageUse = use;
    }

    static public void setLinkUse(final boolean use) {
        linkUse = use;
    }

    static public void setFitWidth(final boolean fit) {
        fitWidth = fit;
    }

    static public void setFitHeight(final boolean fit) {
        fitHeight = fit;
    }

    static public void setDoublePage(final boolean twoPages) {
        doublePage = twoPages;
    }

    static public void setHasCoverPage(final boolean cover) {
        hasCoverPage = cover;
    }

    static public void setFirstPageEmpty(final boolean empty) {
        firstPageEmpty = empty;
    }

    static public void setUseEpubFont(final boolean use) {
        useEpubFont = use;
    }

    static public void setImageSkipTextId(final int id) {
        imageSkipTextId = id;
    }

    public static String getCurrentPath() {
        return currentPath;
    }

    static public void setListBeginTextId(final int id) {
        listBeginTextId = id;
    }

    static public boolean getAutoCrop() {
        return autoCrop;
    }

    static public boolean getImageUse() {
        return imageUse;
    }

    static public boolean getLinkUse() {
        return linkUse;
    }

    /**
     * Root of the loaded tree. setCurrentNode replaces it; if it is null, getCurrentPage returns
     * null and loadBook returns false.
     */
    private DocumentNode currentNode = null;

    public String lastPath = "";
    /**
     * Filled from the FileEntry start page and offset on every loadBook call; a pageIndex of
     * 1999999999 makes loadBook open the last child of an archive.
     */
    public int pageIndex = 0;
    public long pageOffset = 0;

    /**
     * Returns the position of the current page in its container. A page that is itself a ZIP,
     * EPUB, PDF or TIFF is searched in its own children; a plain entry whose parent is one of
     * those is searched in the parent's children. Returns 0 when the name is not found, and -1
     * when there is no current page or an exception occurs.
     */
    public int findPageIndex() {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                final String nm = dn.getEntryName();
                // The empty statement keeps an archive page as it is; only a plain entry is lifted
                // to its parent archive.
                if (FileType.detectType(dn.getEntryName()) == FileType.ZIP || FileType.detectType(dn.getEntryName()) == FileType.EPUB || FileType.detectType(dn.getEntryName()) == FileType.PDF || FileType.detectType(dn.getEntryName()) == FileType.TIFF)
                    ;
                else {
                    DocumentNode parent = dn.getParent();
                    if (parent != null) { // entry inside an archive
                        if (FileType.detectType(parent.getEntryName()) == FileType.ZIP || FileType.detectType(parent.getEntryName()) == FileType.EPUB || FileType.detectType(parent.getEntryName()) == FileType.PDF || FileType.detectType(parent.getEntryName()) == FileType.TIFF) {
                            dn = parent;
                        }
                    }
                }
                // nm was read before the lift, so the page's own name is looked up in the
                // archive's child list; for example, p2.jpg in a ZIP with children p1, p2 and p3
                // gives 1.
                final int idx = dn.indexOfEntry(dn.getChildren(), nm);
                return idx < 0 ? 0 : idx;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    public DocumentNode getPreviousPage() {
        return findPreviousPage(getCurrentPage());
    }

    /**
     * Climbs from dn. At each level it finds the node's name among its parent's children and
     * returns the sibling just before it. If the node is the first child or is not found, it moves
     * up and repeats the search with the parent's name. Returns null at the root or on an
     * exception. Example: children [a, b, c] and dn = b gives index 1, so a is returned.
     */
    public DocumentNode findPreviousPage(DocumentNode dn) {
        try {
            while (dn != null) {
                final String nm = dn.getEntryName();
                if (dn.getParent() == null) break;
                dn = dn.getParent();
                final int idx = indexOfSection(dn.getChildren(), nm);
                // One check rejects both the not-found case (-1 becomes -2) and the first-child
                // case (0 becomes -1), so either of them continues the climb.
                if (0 <= idx - 1 && idx - 1 < dn.getChildren().size()) {
                    // The parent link is set before returning, so a later climb from the returned
                    // node reaches this parent.
                    dn.getChildren().get(idx - 1).setParent(dn);
                    return dn.getChildren().get(idx - 1);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public String getPageName(@NonNull final Context context) {
        return readPageName(context, getCurrentPage());
    }

    /**
     * Gives the node's cache path, or the empty string for a null node or when the lookup throws.
     */
    public String readPageName(@NonNull final Context context, @Nullable final DocumentNode dn) {
        String ret = "";
        try {
            if (dn != null) ret = dn.getCachePath(context, dn);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Prefers DocumentNode.getOutputPath when it is non-empty; otherwise falls back to the current
     * page's cache path.
     */
    public String getDisplayName(@NonNull final Context context) {
        String dn = DocumentNode.getOutputPath();
        if (dn == null || dn.isEmpty()) dn = readPageName(context, getCurrentPage());
        return dn;
    }

    /**
     * After the same lift to the containing archive as findPageIndex, returns the non-empty labels
     * of the children, but only when the container is an EPUB. Other types, no page, or an
     * exception give an empty list.
     */
    public List<String> getTocTitles(@NonNull final Context context) {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                if (FileType.detectType(dn.getEntryName()) == FileType.ZIP || FileType.detectType(dn.getEntryName()) == FileType.EPUB || FileType.detectType(dn.getEntryName()) == FileType.PDF || FileType.detectType(dn.getEntryName()) == FileType.TIFF)
                    ;
                else {
                    DocumentNode parent = dn.getParent();
                    if (parent != null) { // entry inside an archive
                        if (FileType.detectType(parent.getEntryName()) == FileType.ZIP || FileType.detectType(parent.getEntryName()) == FileType.EPUB || FileType.detectType(parent.getEntryName()) == FileType.PDF || FileType.detectType(parent.getEntryName()) == FileType.TIFF) {
                            dn = parent;
                        }
                    }
                }
                if (FileType.detectType(dn.getEntryName()) == FileType.EPUB) {
                    final List<String> names = new ArrayList<>();
                    for (int i = 0; i < dn.getChildren().size(); i++)
                        if (!dn.getChildren().get(i).getLabel().isEmpty()) {
                            final String nm = dn.getChildren().get(i).getLabel();
                            names.add(nm);
                        }
                    return names;
                }
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * detectFileType(true) lifts a page inside an EPUB to the EPUB, so any EPUB page returns its
     * own direction field; every other case is horizontal.
     */
    public WritingMode getReadingDirection() {
        final DocumentNode dn = getCurrentPage();
        if (dn == null) return WritingMode.HORZ;
        if (detectFileType(true).equals(FileType.EPUB)) return dn.direction;
        return WritingMode.HORZ;

    }

    /**
     * Makes sibling pos (from the current page's parent's children) the current page. With
     * usePool, pos instead indexes the list from ShuffleCache.shuffledFiles, keyed by the parent's
     * page path. It then rebuilds the info text and reloads through loadBook. Returns false at the
     * root, for an out-of-range pos, or on an exception.
     */
    public boolean jumpToPage(@NonNull final Context context, final int pos, final boolean usePool) {
        try {
            final DocumentNode dn = getCurrentPage();
            if (dn != null) {
                if (dn.getParent() == null) return false;
                final DocumentNode parent = dn.getParent();
                if (0 <= pos && pos < parent.getChildren().size()) {
                    parent.getChildren().get(pos).setParent(parent);
                    final DocumentNode child = !usePool ? parent.getChildren().get(pos) : ShuffleCache.shuffledFiles(getPagePathFor(context, parent), parent.getChildren()).get(pos);
                    currentNode.setCurrent(child);
                    // getBookInfoText reads the new current page, so setCurrent must run first;
                    // loadBook then rebuilds the tree path down to that page.
                    final String path = getBookInfoText(context);
                    loadBook(context, path, -1);
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Binary-searches the nodes by getSortKey against CacheKeys.toCacheKey(path), which only works
     * if the list is sorted in String.compareTo order. If no key matches, it falls back to a
     * linear, case-insensitive match on entry names, where the first match wins. A null list, a
     * null or empty path, no match, or an exception gives -1.
     */
    public int indexOfSection(@Nullable final List<DocumentNode> nodes, @Nullable final String path) {
        if (nodes == null)
            return -1;
        try {
            if (!(path == null || path.isEmpty())) {
                //optimized binary search with path key
                final String key = CacheKeys.toCacheKey(path);
                //first try perfect matching
                int start = 0, end = nodes.size() - 1;
                while (start <= end) {
                    final int middle = (start + end) / 2;
                    final int cmp = key.compareTo(nodes.get(middle).getSortKey());
                    if (cmp == 0)
                        return middle; //correct path
                    else if (cmp < 0) end = middle - 1;
                    else start = middle + 1;
                }
                //if can't find the path, then find by name
                for (int i = 0; i < nodes.size(); i++) {
                    final String nm = nodes.get(i).getEntryName();
                    if (nm.equalsIgnoreCase(path))
                        return i;
                }
            }
        } catch (Exception e) {
        }
        return -1;
    }

    /**
     * Turns the -1 from indexOfSection (including the null-list case) into null by throwing and
     * catching.
     */
    public DocumentNode findSection(@Nullable final List<DocumentNode> nodes, @Nullable final String path) {
        try {
            final int idx = indexOfSection(nodes, path);
            if (idx < 0)
                throw new Exception();
            return nodes.get(idx);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only for the two vertical writing modes, which getReadingDirection returns only for
     * EPUB pages.
     */
    public boolean isVertical() {
        final WritingMode d = getReadingDirection();
        return d == WritingMode.VERT_RTL || d == WritingMode.VERT_LTR;
    }

    public boolean loadBookAt(@NonNull final Context context, @Nullable final String path, final int pos) {
        // Passes its arguments straight to loadBook.
        return loadBook(context, path, pos);
    }

    /**
     * Parses path into a FileEntry whose root part must be non-empty, and stores its start page
     * and offset. It then walks the parts. Part 0 is selected into the root, archives are loaded
     * fully, an empty part picks the first or last child, and each resolved node becomes current.
     * Returns false on a parse failure, an empty root, a failed PDF/TIFF load, or an exception.
     * Any other early stop returns true and leaves the last resolved node current.
     */
    public boolean loadBook(@NonNull final Context context, @Nullable final String path, final int pos) {
        try {
            statusText = "";
            if (currentNode == null) return false;
            final FileEntry info = FileEntry.parse(path);
            if (info == null)
                throw new Exception();

            if (info.getRootPart().isEmpty()) return false;
            pageIndex = info.getStartPage();
            pageOffset = info.getOffset();

            // The tree is kept only when the root name matches the root part, ignoring case, and
            // the stored value equals the file's current length; otherwise it is cleared.
            if (currentNode.getEntryName().isEmpty() || !currentNode.getEntryName().equalsIgnoreCase(info.getRootPart()))
                currentNode.clearTree(null);
            else if (!currentNode.getEntryName().isEmpty() && currentNode.getEntryName().equalsIgnoreCase(info.getRootPart())) {
                final long lm = AppUtils.getFileLength(info.getRootPart());
                if (currentNode.getLastModified() != lm)
                    currentNode.clearTree((DocumentNode) null);
            }
            // Stores the length so that the next call can detect a changed file.
            currentNode.setLastModified(AppUtils.getFileLength(info.getRootPart()));

            // The root is made current first, so a walk that stops before any child resolves
            // leaves the root as the page.
            currentNode.setCurrent(currentNode);
            DocumentNode parent = currentNode;
            final List<String> parts = info.getParts();
            for (int idx = 0; idx < parts.size(); idx++) {
                String part = parts.get(idx);
                //archive:
                if (idx == 0) {
                    parent.selectEntry(context, part, true);
                    currentNode.setCurrent(parent);
                    final FileType ft = FileType.detectType(parent.getEntryName());
                    // A failed load aborts only for PDF and TIFF; ZIP and EPUB go on with whatever
                    // children exist. An empty archive returns true with the archive itself
                    // current.
                    if (ft == FileType.ZIP || ft == FileType.EPUB || ft == FileType.PDF || ft == FileType.TIFF) {
                        if (!parent.loadAll(context) && (ft == FileType.PDF || ft == FileType.TIFF))
                            return false;
                        if (!(parent.getChildren().size() > 0))
                            return true;
                        //continue with empty part = first archive in tree
                        if (parts.size() <= 1)
                            parts.add("");
                    }
                } else {
                    if (part.isEmpty()) {
                        final FileType ft = FileType.detectType(parent.getEntryName());
                        if (ft == FileType.ZIP || ft == FileType.EPUB || ft == FileType.PDF || ft == FileType.TIFF) {
                            if (!parent.loadAll(context) && (ft == FileType.PDF || ft == FileType.TIFF))
                                return false;
                            int c = parent.getChildren().size();
                            if (c <= 0)
                                return true;
                            else {
                                // 1999999999 selects the last page
                                if (pageIndex == 1999999999 && ft != FileType.EPUB)
                                    c--;
                                else
                                    c = 0;
                                if (c < 0) c = 0;
                                part = parent.getChildren().get(c).getEntryName();
                            }
                        }
                    }
                    // An empty part under a parent that is not an archive ends the walk there.
                    if (part.isEmpty())
                        return true;
                    // When resolveSection fails (for example, a failed load) the walk stops, but
                    // the method still reports true.
                    final DocumentNode next = resolveSection(context, parent, part, true);
                    if (next == null) {
                        return true;
                    }
                    currentNode.setCurrent(next);
                    next.setParent(parent);
                    final FileType ft = FileType.detectType(next.getEntryName());
                    // A nested archive reached at the last part gets an empty part appended, so
                    // the next pass opens its first or last child.
                    if (ft == FileType.ZIP || ft == FileType.EPUB || ft == FileType.PDF || ft == FileType.TIFF) {
                        if (idx == parts.size() - 1)
                            parts.add("");
                    } else if (AppUtils.hasExtension(part, FileExtensions.getTextHtmlExts()) || AppUtils.hasExtension(part, FileExtensions.getImageExts()))
                        return true;
                    parent = next;
                }
            }
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void setCurrentNode(final DocumentNode node) {
        // Replaces the root without clearing or reloading anything.
        currentNode = node;
    }

    /**
     * Picks the child of parent that matches path, trying in order: indexOfSection, a digits-only
     * path used as an index (an empty path counts as "0"), a case-insensitive file-name match, and
     * finally the first child. A new child is created and selected only when the list is empty.
     * The chosen node is linked to parent, made current at the root and optionally loaded; a
     * failed load gives null.
     */
    public DocumentNode resolveSection(@NonNull final Context context, @Nullable final DocumentNode parent, @Nullable String path, final boolean load) {
        if (parent == null) return null;
        try {
            List<DocumentNode> nodes = parent.getChildren();
            if (nodes == null) nodes = new ArrayList<>();
            DocumentNode dir = findSection(nodes, path);
            if (dir == null) {
                // A null path reaches this point only when findSection found nothing; the
                // exception it raises makes the method return null.
                if (path.isEmpty()) path = "0";
                if (AppUtils.isDigitsOnly(path)) try {
                    final int idx = Integer.parseInt(path);
                    if (idx >= 0 && idx < nodes.size()) dir = nodes.get(idx);
                } catch (Exception e) {
                }
            }
            if (dir == null) {
                final String name = AppUtils.getFileName(path);
                // The loop does not break, so the last match wins: with a/x.jpg and b/x.jpg and
                // path x.jpg, b/x.jpg is chosen.
                for (int i = 0; i < nodes.size(); i++) {
                    final String p = nodes.get(i).getEntryName();
                    if (AppUtils.getFileName(p).equalsIgnoreCase(name))
                        dir = nodes.get(i);
                }
                // Because any non-empty list falls back to its first child, the creation step
                // below runs only when there are no children.
                if (dir == null && nodes.size() > 0) dir = nodes.get(0);
            }
            if (dir == null) {
                dir = new DocumentNode(parent);
                dir.setParent(parent);
                nodes.add(dir);
                dir.selectEntry(context, path, load);
            }
            dir.setParent(parent);
            parent.getRoot().setCurrent(dir);
            if (load)
                if (!dir.loadAll(context)) return null;
            return dir;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips null or empty paths, paths that contain the app's local directory (ignoring case), and
     * paths whose tabbed parts already appear in the history. Otherwise it drops empty entries,
     * trims trailing entries, and appends aPath. Any failure simply returns.
     */
    public void addToHistory(@NonNull final Context context, @NonNull final List<String> historyPaths, @Nullable final String aPath) {
        try {
            if (context == null || aPath == null || aPath.isEmpty()) throw new Exception();
            final FileType ext = FileType.detectType(aPath);
            final String curFolder = AppUtils.getLocalDirectory(context).toLowerCase();
            if (!aPath.toLowerCase().contains(curFolder)) {
                final FileEntry fi = FileEntry.parse(aPath);
                if (fi == null)
                    throw new Exception();
                final String path = fi.getTabbedParts();
                for (int i = 0; i < historyPaths.size(); i++)
                    if (historyPaths.get(i).equalsIgnoreCase(path))
                        throw new Exception();
                // Iterates backwards so that removals do not shift the entries still to be
                // checked.
                for (int i = historyPaths.size() - 1; i >= 0; i--)
                    if (historyPaths.get(i).isEmpty())
                        historyPaths.remove(i);
                // For a ZIP path, trailing entries are removed up to and including the last ZIP
                // entry; for other types, trailing entries are removed until a ZIP or EPUB entry
                // is reached, and that entry is kept. Example: [a.zip, p1.jpg, p2.jpg] plus p3.jpg
                // gives [a.zip, p3.jpg]; plus b.zip it gives [b.zip].
                for (int i = historyPaths.size() - 1; i >= 0; i--) {
                    if (ext == FileType.ZIP) {
                        if (FileType.detectType(historyPaths.get(i)) == FileType.ZIP) {
                            historyPaths.remove(i);
                            break;
                        }
                    } else if (FileType.detectType(historyPaths.get(i)) == FileType.ZIP || FileType.detectType(historyPaths.get(i)) == FileType.EPUB)
                        break;
                    historyPaths.remove(i);
                }
                historyPaths.add(aPath);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Counts the children of the container found by the same lift as findPageIndex. A non-archive
     * with no children counts as 1 page, an empty archive as 0, and no page or an exception as 0.
     */
    public int getPageCount() {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                if (FileType.detectType(dn.getEntryName()) == FileType.ZIP || FileType.detectType(dn.getEntryName()) == FileType.EPUB || FileType.detectType(dn.getEntryName()) == FileType.PDF || FileType.detectType(dn.getEntryName()) == FileType.TIFF)
                    ;
                else {
                    DocumentNode parent = dn.getParent();
                    if (parent != null) { // entry inside an archive
                        if (FileType.detectType(parent.getEntryName()) == FileType.ZIP || FileType.detectType(parent.getEntryName()) == FileType.EPUB || FileType.detectType(parent.getEntryName()) == FileType.PDF || FileType.detectType(parent.getEntryName()) == FileType.TIFF) {
                            dn = parent;
                        }
                    }
                }
                final FileType ft = FileType.detectType(dn.getEntryName());
                int count = dn.getChildren().size();
                if (count <= 0 && !(ft == FileType.ZIP || ft == FileType.EPUB || ft == FileType.PDF || ft == FileType.TIFF))
                    count = 1;
                return count;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Label of the current page, or the empty string.
     */
    public String getCurrentTitle(@NonNull final Context context) {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                return dn.getLabel();
            }
        } catch (Exception e) {
        }
        return "";
    }

    // тут тоже добавляем информацию о странице
    public String getBookInfoText(@NonNull final Context context) {
        return buildBookInfoText(context, getCurrentPage());
    }

    /**
     * Reparses the page's tab-divided path, then overwrites the start page with findPageIndex and
     * the offset with getPageCount. Both are computed from the current page, not from the page
     * argument. Example: page 3 of 10 in a ZIP gives start page 2 and offset 10. Returns the empty
     * string on failure.
     */
    public String buildBookInfoText(@NonNull final Context context, @Nullable final DocumentNode page) {
        try {
            final String aPath = getPagePathFor(context, page);
            final FileEntry info = FileEntry.parse(aPath);
            if (info == null)
                throw new Exception();
            info.setStartPage(findPageIndex());
            info.setOffset(getPageCount());
            return info.toString();
        } catch (Exception e) {
        }
        return "";
    }

    public FileEntry getInfo(@NonNull final Context context) {
        return parseInfo(context, getCurrentPage());
    }

    /**
     * Round-trips through buildBookInfoText and returns an empty FileEntry when parsing gives null
     * or throws.
     */
    public FileEntry parseInfo(@NonNull final Context context, @Nullable final DocumentNode page) {
        try {
            final String aPath = buildBookInfoText(context, page);
            final FileEntry ret = FileEntry.parse(aPath);
            if (ret == null)
                throw new Exception();
            return ret;
        } catch (Exception e) {
        }
        return new FileEntry();
    }

    /**
     * Like getTocTitles but returns entry names instead of labels (still only for children with
     * non-empty labels). Returns an empty list when the archive has no document or the container
     * is not an EPUB.
     */
    public List<String> getEpubPaths(@NonNull final Context context) {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                if (FileType.detectType(dn.getEntryName()) == FileType.ZIP || FileType.detectType(dn.getEntryName()) == FileType.EPUB || FileType.detectType(dn.getEntryName()) == FileType.PDF || FileType.detectType(dn.getEntryName()) == FileType.TIFF)
                    ;
                else {
                    DocumentNode parent = dn.getParent();
                    if (parent != null) { // entry inside an archive
                        if (FileType.detectType(parent.getEntryName()) == FileType.ZIP || FileType.detectType(parent.getEntryName()) == FileType.EPUB || FileType.detectType(parent.getEntryName()) == FileType.PDF || FileType.detectType(parent.getEntryName()) == FileType.TIFF) {
                            dn = parent;
                        }
                    }
                }
                if (dn.getArchive().getDocument() == null) return new ArrayList<>();
                if (FileType.detectType(dn.getEntryName()) == FileType.EPUB) {
                    final List<String> names = new ArrayList<>();
                    for (int i = 0; i < dn.getChildren().size(); i++) {
                        if (!dn.getChildren().get(i).getLabel().isEmpty()) {
                            final String path = dn.getChildren().get(i).getEntryName();
                            names.add(path);
                        }
                    }
                    return names;
                }
                return new ArrayList<>();
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * Works in two modes. If the current page was not lifted, or its container is a TIFF, it lists
     * files with the extension ext in the folder of the root part, via the remote source resolved
     * for that folder, and drops entries that parse blank. Otherwise it builds one info string per
     * child of the archive.
     */
    public List<String> getPageList(@NonNull final androidx.appcompat.app.AppCompatActivity context, final String ext) {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                FileType ft = FileType.detectType(dn.getEntryName());
                if (ft == FileType.ZIP || ft == FileType.EPUB || ft == FileType.PDF || ft == FileType.TIFF)
                    ;
                else {
                    DocumentNode parent = dn.getParent();
                    if (parent != null) { // entry inside an archive
                        ft = FileType.detectType(parent.getEntryName());
                        if (ft == FileType.ZIP || ft == FileType.EPUB || ft == FileType.PDF || ft == FileType.TIFF) {
                            dn = parent;
                        }
                    }
                }
                final List<String> names = new ArrayList<>();
                if (dn == getCurrentPage() || ft == FileType.TIFF) {
                    // An empty ext disables the filter; a non-matching current page gives an empty
                    // list.
                    if (!ext.isEmpty() && !AppUtils.hasExtension(dn.getEntryName(), ext))
                        return names;
                    final String aPath = buildBookInfoText(context, dn);
                    final FileEntry info = new FileEntry();
                    info.loadFrom(aPath);
                    final String ftpHost = com.alvario.easyview.settings.StoragePaths.toFtpRelative(context, AppUtils.getParentDirectory(info.getRootPart()));
                    final List<String> paths = com.alvario.easyview.settings.ImageStorage.getSettings().resolveSource(context, ftpHost).listRemoteFolder(context, null, AppUtils.getParentDirectory(info.getRootPart()), ext);
                    if (paths != null) {
                        // Walks backwards so that removing a blank entry does not skip the next
                        // one.
                        for (int i = paths.size() - 1; i >= 0; i--) {
                            info.clearParts();
                            info.loadFrom(paths.get(i));
                            if (info.isBlank())
                                paths.remove(i);
                        }
                        return paths;
                    }
                    return names;
                }
                final FileEntry info = new FileEntry();
                for (int i = 0; i < dn.getChildren().size(); i++) {
                    final DocumentNode page = dn.getChildren().get(i);
                    // PDF children are never filtered by extension; for other archives a
                    // non-matching child is skipped.
                    if (ft != FileType.PDF && !ext.isEmpty() && !AppUtils.hasExtension(page.getEntryName(), ext))
                        continue;
                    final String aPath = buildBookInfoText(context, page);
                    info.clearParts();
                    info.loadFrom(aPath);
                    // PDF, TIFF, IMAGE and ZIP children get their own index as the start page; for
                    // example, the third child gets 2. Other types keep the value from
                    // buildBookInfoText.
                    if (ft == FileType.PDF || ft == FileType.TIFF)
                        info.setStartPage(i);
                    else if (ft == FileType.IMAGE)
                        info.setStartPage(i);
                    else if (ft == FileType.ZIP)
                        info.setStartPage(i);
                    names.add(info.toString());
                }
                return names;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    public String getPagePath(@NonNull final Context context) {
        return getPagePathFor(context, getCurrentPage());
    }

    public String getPagePathFor(@NonNull final Context context, @Nullable final DocumentNode dn) {
        // Tab-divided path; temporary parts are kept.
        return formatPage(context, dn, "\t", /*removeTemp*/false);
    }

    /**
     * Empty string for a null node or when getPathWith throws.
     */
    public String formatPage(@NonNull final Context context, @Nullable final DocumentNode dn, final String divider, final boolean removeTemp) {
        String ret = "";
        try {
            if (dn != null) {
                ret = dn.getPathWith(context, dn, divider, removeTemp);
            }
        } catch (Exception e) {
        }
        return ret;
    }

    public FileType getFileType() {
        // Level 1 does not lift into an EPUB, so an EPUB page reports its own type.
        return detectFileType(false);
    }

    /**
     * A plain entry is lifted to its parent only when the parent is a PDF or TIFF, or an EPUB when
     * level2 is set. A page inside a ZIP therefore reports its own type. Returns NONE when there
     * is no page or on an exception.
     */
    public FileType detectFileType(final boolean level2) {
        try {
            DocumentNode dn = getCurrentPage();
            if (dn != null) {
                if (FileType.detectType(dn.getEntryName()) == FileType.PDF || FileType.detectType(dn.getEntryName()) == FileType.TIFF)
                    ;
                else {
                    DocumentNode parent = dn.getParent();
                    if (parent != null) {// entry inside a pdf/tiff (or epub)
                        if (FileType.detectType(parent.getEntryName()) == FileType.PDF || FileType.detectType(parent.getEntryName()) == FileType.TIFF || (level2 && FileType.detectType(parent.getEntryName()) == FileType.EPUB))
                            dn = parent;
                    }
                }
                return FileType.detectType(dn.getEntryName());
            }
        } catch (Exception e) {
        }
        return FileType.NONE;
    }

    public FileType getCurrentFileType() {
        return getFileType();
    }

    /**
     * Climbs from the current page toward the root, skipping EPUB ancestors and stopping at the
     * first ancestor that is neither a ZIP nor, when the root is a ZIP, a PDF, TIFF or TEXT. For
     * each qualifying ancestor it adds that ancestor's path, a tab, and each archive entry name.
     * An entry equal to the ancestor's own name becomes just the path. Duplicates are dropped, and
     * nearer ancestors come first.
     */
    public List<String> getCombinedTitles(@NonNull final Context context) {
        try {
            DocumentNode dn = getCurrentPage();
            FileType ftCur = FileType.NONE;
            final DocumentNode currentZip = getCurrentNode();
            if (currentZip != null)
                ftCur = FileType.detectType(currentZip.getEntryName());
            if (dn != null && dn.getParent() != null) {
                final List<String> paths = new ArrayList<>();
                // Ends after the root has been handled or when the parent chain runs out.
                while (dn != getCurrentNode()) {
                    if (dn.getParent() == null) break;
                    dn = dn.getParent();
                    if (dn == null) break;
                    final FileType ft = FileType.detectType(dn.getEntryName());
                    if (ft == FileType.EPUB) continue;
                    if (ft == FileType.ZIP || (ftCur == FileType.ZIP && (ft == FileType.PDF || ft == FileType.TIFF || ft == FileType.TEXT)))
                        ;
                    else break;
                    if (dn.getArchive().getEntries() != null && dn.getArchive().getEntries().size() > 0) {
                        final List<String> names = new ArrayList<>(dn.getArchive().getEntries());
                        String aPath = getPagePathFor(context, dn);
                        // The tab is added only after a non-empty path, so an empty path yields
                        // bare entry names.
                        if (!aPath.isEmpty()) aPath += "\t";
                        for (int i = 0; i < names.size(); i++)
                            if (dn.getEntryName().equalsIgnoreCase(names.get(i)))
                                names.set(i, aPath);
                            else
                                names.set(i, aPath + names.get(i));
                        for (int i = 0; i < names.size(); i++)
                            if (!paths.contains(names.get(i)))
                                paths.add(names.get(i));
                    }
                }
                return paths;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    public DocumentNode getNextPage() {
        return findNextPage(getCurrentPage());
    }

    /**
     * Mirror of findPreviousPage using idx + 1. Example: children [a, b, c] and dn = c gives index
     * 2, and 3 is not less than 3, so it climbs and returns the parent's next sibling instead. A
     * not-found index of -1 also climbs.
     */
    public DocumentNode findNextPage(DocumentNode dn) {
        try {
            while (dn != null) {
                final String nm = dn.getEntryName();
                if (dn.getParent() == null) break;
                dn = dn.getParent();
                final int idx = indexOfSection(dn.getChildren(), nm);
                if (0 <= idx && idx + 1 < dn.getChildren().size()) {
                    final DocumentNode next = dn.getChildren().get(idx + 1);
                    next.setParent(dn);
                    return next;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Null when there is no root or the root has no current node.
     */
    public DocumentNode getCurrentPage() {
        if (currentNode != null && currentNode.getCurrent() != null)
            return currentNode.getCurrent();
        return null;
    }

    public DocumentNode getCurrentNode() {
        return currentNode;
    }
}
