/*
 * Finds files whose names or text contents contain a phrase, on a background thread, and also
 * lists one folder into a sortable result list. startSearch resets state, resolves the storage
 * roots and the Android/ folders to exclude, then starts a worker thread that runs
 * searchDirectory, which recurses into subfolders and, for each file, tries searchContents and
 * then searchFileName according to the static mode, handing each file's hits to the listener. The
 * worker thread, cancel flag, mode and current path are static, so every instance shares them, and
 * a reset, cancel or new search from any instance ends an older worker at its next entry.
 * listFolder fills the instance's result list synchronously and sorts it, and every result is
 * stored as a FileEntry string.
 */
package app.catalog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class FileSearcher {
  public enum SortOrder { NAME, DATE, SIZE, MODIFY_DATE }

  public interface SearchListener {
    void onResults(FileSearcher sender, List<String> files);

    void onFinished(FileSearcher sender);

    void onFileFound(FileSearcher sender, String path);
  }

  /**
   * Thread of the latest search; searchDirectory compares it with the running thread on each
   * entry, so replacing or nulling it ends an older search.
   */
  private static Thread worker;
  private List<String> results = new ArrayList<>();
  private String extensions = "";
  /**
   * Set by cancel and cleared by reset and startSearch; checked before each directory, each entry
   * and each content scan.
   */
  private static boolean cancelled = false;
  private static String currentPath = "";
  private boolean includeHidden = false;
  private int contextSize = -1;
  private boolean recursive = true;
  private SortOrder sortOrder = SortOrder.NAME;
  private boolean ascending = true, descending = false;
  private boolean groupFolders = true;
  /**
   * Shared by all instances; NONE makes searchDirectory return before listing anything.
   */
  private static SearchMode mode = SearchMode.ALL;

  public static void resetCancelled() {
    cancelled = false;
  }

  /**
   * Builds an entry with the absolute path in part 0 and the length as both offset and size; the
   * last-modified time fills both time fields, and 0 is kept if reading it throws.
   */
  private FileEntry createEntry(File f) {
    if (f == null)
      return null;

    long modified = 0;
    try {
      modified = f.lastModified();
    } catch (Exception ignore) {
    }

    FileEntry entry = new FileEntry();
    entry.setPart(0, f.getAbsolutePath())
        .setOffset(f.length())
        .setFileSize(f.length())
        .setDirectory(f.isDirectory())
        .setCreatedTime(modified)
        .setModifiedTime(modified);
    return entry;
  }

  public static boolean isCancelled() {
    return cancelled;
  }

  public static SearchMode getMode() {
    return mode;
  }

  /**
   * Nulling worker also makes the running search's loop fail its worker check, so it stops at the
   * next entry even before the flag is read.
   */
  public static void cancel() {
    cancelled = true;
    try {
      if (worker != null)
        worker.interrupt();
      worker = null;
    } catch (Exception ignore) {
    }
  }

  public static void setMode(SearchMode m) {
    mode = m;
  }

  /**
   * Because worker is static, calling this on any instance also ends a search started by another.
   */
  public void reset() {
    try {
      results.clear();
      worker = null;
      resetCancelled();
    } catch (Exception ignore) {
    }
  }

  @Override
  protected void finalize() {
    if (results != null)
      results.clear();
    if (results != null)
      results = null;
  }

  public String getExtensions() {
    return extensions;
  }

  /**
   * The match is case-insensitive only because startSearch lowercases the phrase; an empty phrase
   * counts as a match but adds no entry.
   */
  private boolean searchFileName(Context ctx, List<String> res, File f, String phrase) {
    try {
      if (phrase == null || phrase.isEmpty())
        return true;

      if (f.getName().toLowerCase().contains(phrase)) {
        FileEntry entry = new FileEntry();
        // Start page -1 sets name hits apart from content hits, which store the match position
        // there.
        entry.setPart(0, f.getAbsolutePath()).setStartPage(-1).setModifiedTime(0L).setOffset((int) f.length());

        String ent = entry.toString();
        res.add(ent);
        return true;
      }
    } catch (Exception ignore) {
    }

    return false;
  }

  /**
   * Only files whose extension is in the text extension list are read, with 8192000 passed to
   * readTextFileDefault as its size argument; returns true only after at least one hit was added.
   */
  private boolean searchContents(Context ctx, List<String> res, File f, String phrase) {
    try {
      if (phrase == null || phrase.isEmpty())
        return false;

      if (!AppUtils.hasExtension(f.getAbsolutePath(), FileExtensions.getTextExtsFull()))
        return false;

      CharBuffer searchedPhrase = new CharBuffer(phrase);
      int size = searchedPhrase.length();

      StringBuilder name = new StringBuilder(f.getAbsolutePath());
      CharBuffer bm = new CharBuffer();
      FileEntry entry = new FileEntry();

      // Runs once; the loop gives the cancel check a break target.
      for (int i = 0; i < 1; i++) {
        if (isCancelled())
          break;

        char[] data = null;
        try {
          FileInputStream stream = new FileInputStream(name.toString());
          try {
            data = AppUtils.readTextFileDefault(ctx, stream, 8192000);
          } finally {
            try {
              stream.close();
            } catch (Throwable ignore) {
            }
          }
        } catch (Exception ignore) {
        }

        try {
          if (data == null || data.length <= 0) {
            return false;
          }

          bm.appendChars(data, data.length);
          int pos = bm.indexOfChars(0, -1, searchedPhrase.getCopyOfChars(), true);
          if (pos < 0)
            return false;

          // One entry object is reused for every hit; each toString call captures its state at
          // that moment.
          entry.setPart(0, f.getAbsolutePath()).setModifiedTime(0L).setOffset((int) f.length());
          // Records up to five hits, each with the match position as start page and the text
          // around it as label.
          for (int ii = 0; ii < 5; ii++) {
            if (pos >= 0) {
              entry.setStartPage(pos).setModifiedTime(0L).setLabel(bm.contextAroundWith(ctx, pos, 20, 45));
              res.add(entry.toString());

              // at most five hits per file
              if (ii == 4 || isCancelled())
                break;

              pos += size;
              try {
                // The next search starts the phrase length plus 50 past the last hit, so a hit
                // that close is skipped: a 4-char phrase at 100 resumes at 154. It stops once that
                // start plus the phrase length reaches the buffer end.
                pos += 50;
                if (pos + size < bm.length())
                  pos = bm.indexOfChars(pos, -1, searchedPhrase.getCopyOfChars(), true);
                else
                  break;
              } catch (Exception ignore) {
                break;
              }
            } else
              break;
          }

        } catch (Exception ignore) {
          return false;
        }
      }
      return true;
    } catch (Exception ignore) {
    }
    return false;
  }

  /**
   * Walks one folder, recursing depth-first into subfolders when recursive, and reports each
   * matching file's hits to the listener as soon as that file is done.
   */
  private void searchDirectory(final Context context, final String excludeFolder1, final String excludeFolder2, final String excludeFolder3, final String folder, final String extensions, final String fileExtensionsForContentSearch, final String phrase, final SearchListener listener) {
    if (isCancelled())
      return;
    if (folder.isEmpty()) {
      return;
    }

    try {
      System.gc();
    } catch (Exception ignore) {
    }

    try {
      if (getMode() == SearchMode.NONE)
        return;

      String sdTmp = AppUtils.resolveStoragePath(context, folder);
      if (sdTmp.isEmpty())
        return;

      final String sdCardBase = AppUtils.getDirectoryForType(context, ServerProfile.Protocol.NONE, "");
      // Folders under the directory AppUtils returns for protocol NONE are not searched.
      if (!sdCardBase.isEmpty() && sdTmp.startsWith(sdCardBase)) {
        return;
      }

      // Exclusion is a substring test, so any path containing an excluded Android/ path is
      // skipped, wherever it occurs.
      if (!excludeFolder1.isEmpty() && sdTmp.contains(excludeFolder1))
        return;
      if (!excludeFolder2.isEmpty() && sdTmp.contains(excludeFolder2))
        return;
      if (!excludeFolder3.isEmpty() && sdTmp.contains(excludeFolder3))
        return;

      File dir = new File(sdTmp);
      if (!dir.isDirectory())
        return;

      if (sdTmp.toLowerCase().contains("/supernds/"))
        return;

      File[] files = dir.listFiles();
      if (files == null)
        return;

      // Turns "pdf;txt" into the keys pdf and txt; a file whose lowercased extension looks up to 0
      // or less is skipped, while directories bypass this filter.
      KeyValueStore exts = null;
      if (!extensions.isEmpty()) {
        String[] t = extensions.toLowerCase().split(";");
        exts = new KeyValueStore();
        for (String ext : t) {
          exts.put(ext, "1");
        }
      }

      List<String> res = new ArrayList<>();
      for (File f : files) {
        if (isCancelled())
          break;

        // cancel() and reset() both null the shared worker, and a newer search replaces it, so any
        // of these, from any instance, ends this loop at the next entry.
        if (worker != Thread.currentThread())
          break;

        if (!isIncludeHidden() && f.getName().startsWith("."))
          continue;

        // After recursing, a directory falls through but is not a file, so nothing more happens to
        // it.
        if (f.isDirectory()) {
          if (isRecursive())
            searchDirectory(context, excludeFolder1, excludeFolder2, excludeFolder3, f.getAbsolutePath(), extensions, fileExtensionsForContentSearch, phrase, listener);
          else if (getMode() != SearchMode.NONE && isRecursive() == false)
            continue;
        } else if (exts != null && exts.getInt(AppUtils.getExtension(f.getName()).toLowerCase()) <= 0) {
          continue;
        }

        boolean isFile = f.isFile();
        if (getMode() != SearchMode.NONE) {
          if (isFile) {
            currentPath = f.getAbsolutePath();
            if (listener != null) {
              try {
                listener.onFileFound(this, currentPath);
              } catch (Exception ignore) {
              }
            }

            boolean res_ = false;
            // A file with a content hit is not matched by name as well, so each file is reported
            // under one kind.
            if ((getMode() == SearchMode.ALL || getMode() == SearchMode.CONTENTS)) {
              if (AppUtils.hasExtension(f.getAbsolutePath(), fileExtensionsForContentSearch)) {
                if (searchContents(context, res, f, phrase))
                  res_ = true;
              }
            }

            if (res_ == false && (getMode() == SearchMode.ALL || getMode() == SearchMode.FILENAME)) {
              if (searchFileName(context, res, f, phrase))
                res_ = true;
            }

            // Each file's hits are handed over as a copy and the buffer is emptied, so the
            // listener gets only new results; a superseded search delivers nothing.
            if (res_ && listener != null && worker == Thread.currentThread()) {
              try {
                List<String> tmp = new ArrayList<String>(res);
                res.clear();
                listener.onResults(this, tmp);
              } catch (Exception ignore) {
              }
            }
          }
        }
      }
    } catch (Exception ignore) {
      // reset nulls the shared worker, so a failure here ends the whole search at its next entry
      // check.
      reset();
    }
  }

  public void startSearch(final Context appContext, final String startFolder, final String extensions, final String fileExtensionsForContentSearch, final String phrase, final SearchListener listener) {
    try {
      reset();
      resetCancelled();

      setMode(getMode());

      // The SD root is always searched under #ALL; the external and USB roots are dropped when
      // empty or equal to it, which avoids searching the same tree twice.
      final String sdCard = AppUtils.resolveStoragePath(appContext, "#SD");
      final String exclude = sdCard + "Android/";
      String tmp = AppUtils.resolveStoragePath(appContext, "#EXT_SD");
      if (tmp == null || tmp.isEmpty() || tmp.equalsIgnoreCase(sdCard))
        tmp = "";

      final String exclude1 = tmp.isEmpty() ? "" : tmp + "Android/";
      final String path1 = tmp;
      tmp = AppUtils.resolveStoragePath(appContext, "#USB");
      if (tmp == null || tmp.isEmpty() || tmp.equalsIgnoreCase(sdCard))
        tmp = "";
      if (tmp.isEmpty() && tmp.equalsIgnoreCase(sdCard))
        tmp = "";

      final String exclude2 = tmp.isEmpty() ? "" : tmp + "Android/";
      // Lowercased once here so searchFileName can compare with lowercased names.
      final String ph_ = phrase.toLowerCase();
      final String path2 = tmp;

      worker = new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // An empty phrase searches nothing, yet onFinished still fires from the finally block.
            if (phrase.isEmpty())
              return;

            // Empty roots return at once in searchDirectory, so #ALL on a device without external
            // or USB storage searches only the SD root.
            if (startFolder.equalsIgnoreCase("#ALL")) {
              searchDirectory(appContext, exclude, exclude1, exclude2, sdCard, extensions, fileExtensionsForContentSearch, ph_, listener);
              searchDirectory(appContext, exclude, exclude1, exclude2, path1, extensions, fileExtensionsForContentSearch, ph_, listener);
              searchDirectory(appContext, exclude, exclude1, exclude2, path2, extensions, fileExtensionsForContentSearch, ph_, listener);
            } else
              searchDirectory(appContext, exclude, exclude1, exclude2, startFolder, extensions, fileExtensionsForContentSearch, ph_, listener);
          } catch (Exception ignore) {
          } finally {
            // onFinished fires for every worker that runs, including cancelled and superseded
            // ones.
            try {
              if (listener != null)
                listener.onFinished(FileSearcher.this);
            } catch (Exception ignore) {
            }
          }
        }
      });

      worker.start();
    } catch (Exception ignore) {
    }
  }

  /**
   * Lists one level only; here recursive means directories are included in the results, not
   * descended into.
   */
  public boolean listFolder(Context ctx, String folder) {
    try {
      reset();

      String tmp = AppUtils.stripTrailingSlash(AppUtils.resolveStoragePath(ctx, folder));
      if (tmp.isEmpty())
        return false;

      File dir = new File(tmp);
      if (!dir.isDirectory())
        return false;

      try {
        File[] tmp1 = dir.listFiles();
        // An unreadable folder succeeds only when it is the parent of the SD root with trailing
        // slashes removed; then the result is the SD root as a single entry.
        if (tmp1 == null) {
          if (!isRecursive())
            return false;
          String sdcard = AppUtils.resolveStoragePath(ctx, "#SD");
          if (!sdcard.contains(tmp))
            return false;

          String parent = AppUtils.stripTrailingSlash(AppUtils.getParentDirectory(AppUtils.stripTrailingSlash(sdcard)));
          if (tmp.equals(parent) == false)
            return false;

          try {
            reset();
            FileEntry entry = createEntry(new File(sdcard));
            if (entry != null) {
              String ent = entry.toString();
              results.add(ent);
              return true;
            }
          } catch (Exception ignore) {
            reset();
          }
          return false;
        }

        KeyValueStore exts = null;
        if (!getExtensions().isEmpty()) {
          String[] t = getExtensions().toLowerCase().split(";");
          exts = new KeyValueStore();
          for (String ext : t) {
            exts.put(ext, "1");
          }
        }

        for (File f : tmp1) {
          if (!isIncludeHidden()) {
            if (f.getName().startsWith("."))
              continue;
          }

          boolean isFile = false;
          try {
            isFile = f.isFile();
          } catch (Exception ignore) {
            continue;
          }

          // Files must pass the extension filter; directories are listed only when recursive is
          // set.
          if (isRecursive() || isFile) {
            if (isFile && exts != null && exts.getInt(AppUtils.getExtension(f.getName()).toLowerCase()) <= 0)
              continue;

            FileEntry entry = createEntry(f);
            if (entry != null)
              results.add(entry.toString());
          }
        }

        // Sorted with the settings last stored by setSort.
        applySort(groupFolders, sortOrder, ascending, descending);

        return true;
      } catch (Exception ignore) {
        // drop partial results
        reset();
        return false;
      }
    } catch (Exception ignore) {
      reset();
      return false;
    }
  }

  /**
   * The extension filter stays stored, so it also applies to later listFolder calls.
   */
  public boolean searchWithFilter(Context ctx, String folder, String extensions) {
    setExtensions(extensions);
    return listFolder(ctx, folder);
  }

  /**
   * Returns a copy, so callers cannot change the stored list; the list is recreated if finalize
   * cleared it.
   */
  public List<String> getResults() {
    if (results == null)
      results = new ArrayList<>();

    return new ArrayList<String>(results);
  }

  public List<String> getValidResults() {
    List<String> res = getResults();
    // Walks backwards so removing an element does not shift entries still to be checked.
    for (int ii = res.size() - 1; ii >= 0; ii--) {
      // createEntry sets the directory flag, so this drops directories as well as entries that
      // fail to parse.
      FileEntry entry = FileEntry.parse(res.get(ii));
      if (entry == null || entry.isDirectory())
        res.remove(ii);
    }
    return res;
  }

  public int getContextSize() {
    return contextSize;
  }

  public FileSearcher setExtensions(String extensions) {
    this.extensions = extensions;
    return this;
  }

  public FileSearcher setContextSize(int size) {
    this.contextSize = size;
    return this;
  }

  public boolean isIncludeHidden() {
    return includeHidden;
  }

  public boolean isRecursive() {
    return recursive;
  }

  public FileSearcher setIncludeHidden(boolean includeHidden) {
    this.includeHidden = includeHidden;
    return this;
  }

  public FileSearcher setRecursive(boolean recursive) {
    this.recursive = recursive;
    return this;
  }

  /**
   * Sorts the current results at once and keeps the settings for later listFolder calls.
   */
  public void setSort(boolean groupFolders, SortOrder sortOrder, boolean ascending, boolean descending) {
    this.groupFolders = groupFolders;
    this.sortOrder = sortOrder;
    this.ascending = ascending;
    this.descending = descending;
    applySort(groupFolders, sortOrder, ascending, descending);
  }

  public void applySort(boolean groupFolders, SortOrder sortOrder, boolean ascending, boolean descending) {
    AppUtils.sortPaths(results, groupFolders, sortOrder, ascending, descending);
  }
}
