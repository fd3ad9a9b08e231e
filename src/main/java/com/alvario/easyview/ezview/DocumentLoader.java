/*
 * Opens a document through the renderer from ImageStorage for a requested page, and records where
 * reading stands. It keeps a static last path and force-reload flag that every instance shares.
 * openDocument parses the path into a FileEntry and turns negative page codes into a real page
 * using saved history. It then aligns that page for two-page spreads, asks the renderer to load
 * the book, and fills currentPath and currentName from the renderer's info. Each stage sets an
 * error code in ImageStorage's settings before it runs, so a failure leaves the code of the
 * failing stage and success sets 0. rewindIfFinished and promptPathChange move a finished file
 * back to page 0 when the read-done policy is RESET.
 */
package com.alvario.easyview.ezview;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.DocumentNode;
import app.catalog.BookNavigator;
import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.charset.TextEncoding;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.ResetPolicy;
import com.alvario.easyview.settings.StoragePaths;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Instance fields hold the pages and resulting path of one loader; the static fields are shared
 * across all instances.
 */
public class DocumentLoader {
    /**
     * Path text of the last document openDocument loaded, as built by getTabbedPathWith(true);
     * setLastPath keeps it empty for image files.
     */
    private static String lastPath = "";
    /**
     * Raised by openDocument when the newly opened path differs from a non-empty lastPath, and
     * cleared at the start of every openDocument call.
     */
    private static boolean forceReload = false;
    /**
     * Page that the last successful openDocument settled on; reused when a later call asks for a
     * negative page other than -1, -2 or -3.
     */
    public int              loadedPage          = 0;
    /**
     * Page as passed to openDocument, except that it becomes -1 when a -2 or -3 request finds no
     * history entry.
     */
    public int              requestedPage       = 0;
    private FileType fileType = FileType.NONE;
    private String currentPath = "";
    private String currentName= "";

    /** Starts a loader with no last path and no reload pending. */
    public static void initialize() {
        clearLastPath();
        setForceReload(false);
    }

    public static void clearLastPath() {
        lastPath = "";
    }
    public static String getLastPath() {
        return lastPath;
    }
    public static boolean isForceReload() {
        return forceReload;
    }
    public static void setForceReload(boolean reload) {
        forceReload = reload;
    }
    public static void setLastPath(String path) {
        // Null, empty and paths that detectTypeTiffAsImage reports as IMAGE clear the stored path
        // instead of being kept.
        if ((path == null) || (path.isEmpty()) || (FileType.detectTypeTiffAsImage(path) == FileType.IMAGE)) {
            clearLastPath();
        } else {
            lastPath = path;
        }
    }


    // 끝까지 읽은 파일의 읽기 위치 초기화
    public void promptPathChange(AppCompatActivity activity, String lastPath, String newPath, boolean offsetZero) {
        // Acts only under the RESET read-done policy, and only when the file name of the new root
        // part differs from the last one, compared ignoring case. In that case the previous entry
        // is rewound if finished; when there is no previous name and offsetZero is set, the new
        // entry is rewound instead. Exceptions are swallowed.
        try {
            if (AppSettings.getReadDone() != ResetPolicy.RESET) return;
            if ((newPath == null) || (newPath.isEmpty())) return;
            FileEntry lastEntry = null;
            FileEntry newEntry = null;
            if ((lastPath != null) && (!lastPath.isEmpty())) {
                lastEntry = FileEntry.parse(StoragePaths.toFtpRelative(activity, lastPath));
            }
            if ((!newPath.isEmpty())) {
                newEntry = FileEntry.parse(StoragePaths.toFtpRelative(activity, newPath));
            }
            if (newEntry == null) return;

            String lastName = "";
            if (lastEntry != null) lastName = AppUtils.getFileName(lastEntry.getRootPart());
            String newName = AppUtils.getFileName(newEntry.getRootPart());
            if (newName.isEmpty()) return;
            // For example, a.zip followed by A.ZIP counts as the same file and nothing happens,
            // while a.zip followed by b.txt may rewind the entry for a.zip.
            if ((lastName.isEmpty()) || (!newName.equalsIgnoreCase(lastName))) {
                if ((lastEntry != null) && (!lastName.isEmpty())) {
                    // 마지막 읽은 파일 EOF 검검
                    if (rewindIfFinished(lastEntry)) {
                        // The rewound entry, now at start page 0, goes into history, so a later
                        // history lookup for that file finds page 0.
                        AppSettings.addFileHistory(activity, lastEntry.toString());
                    }
                } else if (offsetZero) {
                    if (rewindIfFinished(newEntry)) {
                        AppSettings.addFileHistory(activity, newEntry.toString());
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    public String getCurrentPath() {
        return currentPath;
    }

    public String getCurrentName() {
        return currentName;
    }

    public boolean readTextLines(AppCompatActivity activity, String splitPath, List<String> lines) {
        // Reads the file named splitPath plus the ezimg extension into lines, which is cleared
        // first. Returns false when that file fails isRecentFile(..., 0L), cannot be read, or
        // lines is null.
        boolean rv = false;
        try {
            if (lines != null) lines.clear();
            String ezimgPath = splitPath + FileExtensions.getEzimgExt();
            if (!AppUtils.isRecentFile(ezimgPath, 0L)) return rv;

            char[] text = null;
            try {
                // Passes a limit of 128 MiB (134,217,728); a read failure leaves text null, so the
                // result is false.
                text = AppUtils.readTextFileDefault(activity, ImageStorage.openInputStream(activity, ezimgPath), 128 * 1024 * 1024);
            } catch (Exception ignore) {
            }

            if ((text != null) && (lines != null)) {
                // split drops trailing empty strings, so trailing blank lines are lost. An empty
                // file still gives one empty line and true, and a \r before each \n stays on the
                // line.
                String[] splits = ((new String(text)).split("\\n"));
                rv = splits.length > 0;
                if (rv) lines.addAll(Arrays.asList(splits));
            }
        } catch (Exception ignore) {
        }

        return rv;
    }


    public boolean openDocument(AppCompatActivity activity, String path, int nPage, boolean doublePage, boolean rightPage) {
        // Captures the previous loadedPage before anything can change it, for negative page codes
        // outside -1, -2 and -3.
        int skipPage = loadedPage;
        TextEncoding encoding = TextEncoding.ttAuto;
        try {
            // Reset on each call, so a failure before the page path is resolved leaves fileType
            // NONE.
            fileType = FileType.NONE;
            requestedPage = nPage;
            setForceReload(false);
            // Pushes current app settings into the navigator and node statics before the renderer
            // loads the book.
            BookNavigator.setDoublePage(AppSettings.isRubyUse());
            BookNavigator.setImageUse(AppSettings.isTextImgUse());
            BookNavigator.setLinkUse(AppSettings.isEpubLinkUse());
            DocumentNode.setMaxAgeMillis(AppSettings.getMaxAgeMillis());

            if (activity == null) {
                ImageStorage.getSettings().setErrorCode(-5);
                return false;
            }
            if ((path == null) || (path.isEmpty())) {
                ImageStorage.getSettings().setErrorCode(-5);
                return false;
            }

            String fileName = StoragePaths.toFtpRelative(activity, path);
            // -4 marks a path that cannot be parsed or has no root part; the exceptions thrown
            // below are caught at the end and leave this code in place.
            ImageStorage.getSettings().setErrorCode(-4);
            FileEntry fe = FileEntry.parse(fileName);
            if (fe == null) throw new Exception(AppUtils.getStringResource(activity, R.string.msg_file_not_found));
            String splitPath = fe.getRootPart();
            if ((splitPath == null) || splitPath.isEmpty()) {
                throw new Exception(AppUtils.getStringResource(activity, R.string.msg_file_not_found));
            }

            // Back to -5 once the entry is valid. currentPath is emptied so that a failed open
            // does not leave the previous document's path.
            ImageStorage.getSettings().setErrorCode(-5);
            setCurrentPath("");

            // -1, -2 and -3 ask for the saved position, and a history entry supplies its start
            // page, parts and text encoding. Without an entry, -2 starts at page 0 and -3 at
            // 1999999999, both with requestedPage -1, while -1 falls through to page 0 below.
            if ((nPage == -1) || (nPage == -2) || (nPage == -3)) {
                FileEntry mark = AppSettings.findHistoryEntry(activity, fe);
                if (mark != null) {
                    nPage = mark.getStartPage();
                    fe.clearParts(); fe.copyFrom(mark);
                    encoding = fe.getTextType();
                    if (!AppSettings.isKeepParts()) fe.loadFrom(fe.getTabbedParts());
                } else {
                    if (nPage == -2) {
                        nPage = 0; requestedPage = -1;
                    } else if (nPage == -3) {
                        nPage = 1999999999; requestedPage = -1;
                    }
                }
            } else if (nPage < 0) {
                // Other negative pages reuse the page from the last successful load.
                nPage = skipPage;
            }
            // A request of -6 overrides the reused page: nPage becomes -6 here and then 0 on the
            // next line.
            if (requestedPage == -6) nPage = requestedPage;
            if (nPage < 0) nPage = 0;

            // 2 페이지
            if (doublePage) {
                if (!rightPage) nPage = ((nPage / 2) * 2);
                else {
                    if (nPage > 0) nPage = ((nPage / 2) * 2) + 1;
                }
            }

            fe.setStartPage(nPage);
            // The first part was made FTP-relative for parsing, so it is turned back into an
            // absolute path before loadBook.
            fe.setPart(0, StoragePaths.toAbsolutePath(activity, fe.getPart(0)));
            // On failure the navigator's status text becomes the message with code -20, or -15
            // when it contains "invalid file"; without status text a resource message is used with
            // -20. The throw is caught below, so the caller sees only false and the code.
            if (!ImageStorage.getRenderer().loadBook(activity, fe.toString(), nPage)) {
                String errMsg = "";
                if (!BookNavigator.statusText.isEmpty()) {
                    String errPrefix = BookNavigator.statusText;
                    errMsg = errPrefix;
                    ImageStorage.getSettings().setErrorCode(-20);
                    if (BookNavigator.statusText.contains("invalid file")) ImageStorage.getSettings().setErrorCode(-15);
                } else {
                    errMsg = AppUtils.getStringResource(activity, R.string.msg_file_open_error);
                    ImageStorage.getSettings().setErrorCode(-20);
                }
                throw new Exception(errMsg);
            }
            fe.loadFrom(ImageStorage.getRenderer().getBookInfoText(activity));

            // The renderer's page index is written and then overwritten by nPage, so only the
            // renderer's offset remains from these calls.
            fe.endPage = 0;
            fe.setStartPage(ImageStorage.getRenderer().pageIndex);
            fe.setOffset(ImageStorage.getRenderer().pageOffset);
            fe.setStartPage(nPage)
              .setModifiedTime(System.currentTimeMillis())
              .setTextType(encoding);


            setCurrentPath(fe.toString());
            // From here on, path is the renderer's current page path; its type becomes fileType,
            // and code -3 covers a missing page file.
            path = ImageStorage.getRenderer().getPagePath(activity);
            fileType = FileType.detectTypeTiffAsImage(path);
            ImageStorage.getSettings().setErrorCode(-3);
            FileEntry ff = FileEntry.parse(path);
            if (ff != null) {
                // When the file behind the page path is not present, path is replaced by
                // formatPage's result for the current page with a tab separator.
                if (!AppUtils.isRecentFile(StoragePaths.toAbsolutePath(activity, ff.getTabbedParts()), 0L)) {
                    path = ImageStorage.getRenderer().formatPage(activity, ImageStorage.getRenderer().getCurrentPage(), "\t", true);
                }
            }

            ff = FileEntry.parse(path);
            if (ff == null) return false;
            String filePath = ff.getTabbedParts();
            if (!AppUtils.isRecentFile(filePath, 0L)) {
                throw new Exception(AppUtils.getStringResource(activity, R.string.msg_file_not_found));
            }

            // loadedPage changes only after the page file has passed its checks.
            loadedPage = nPage;
            path = fe.getTabbedPathWith(true);
            // A change from a non-empty last path, compared ignoring case, raises forceReload; the
            // first open after clearLastPath does not.
            if ((!getLastPath().isEmpty()) && (!path.equalsIgnoreCase(getLastPath()))) {
                setForceReload(true);
            }
            setLastPath(path);
            // When the renderer reports info, currentPath becomes that entry stamped with its root
            // file's modified time, the page, the current time and the encoding, and currentName
            // becomes the page file path. Otherwise the book entry set above stays.
            ff = ImageStorage.getRenderer().getInfo(activity);
            if ((ff != null) && (!ff.isBlank())) {
                File ezImgFile = new File(ff.getRootPart());
                if (ezImgFile.exists()) ff.setCreatedTime(ezImgFile.lastModified());
                ff.setStartPage(nPage).setModifiedTime(System.currentTimeMillis()).setTextType(encoding);
                setCurrentPath(ff.toString());
                setCurrentName(filePath);
            }
            AppSettings.currentFile = getCurrentPath();
            ImageStorage.getSettings().setErrorCode(0);
            return true;

        } catch (OutOfMemoryError e) {
            ImageStorage.getSettings().setErrorCode(-2);
        } catch (Exception ignore) {
        }
        return false;
    }

    public boolean rewindIfFinished(FileEntry fe) {
        // An entry counts as finished when its offset is above 1 and its start page is at least
        // offset - 1; offset 10 with start page 9 or more qualifies. Its start and end page are
        // then set to 0. TIFF, PDF and ZIP entries first take their parts from a fresh parse of
        // their tab-joined parts, and IMAGE entries are never rewound. Returns whether a rewind
        // happened.
        try {
            if (AppSettings.getReadDone() != ResetPolicy.RESET) return false;
            if ((fe == null) || (fe.isBlank())) return false;
            boolean rv = false;
            if (fe.getOffset() <= 1) return false;
            if (fe.getStartPage() < (fe.getOffset() - 1)) return false;
            fe.normalizeSelf(); FileType ft = FileType.detectType(fe.getTabbedParts());
            if ((ft == FileType.TIFF) || (ft == FileType.PDF)) {
                FileEntry ffTemp = FileEntry.parse(fe.getTabbedParts());
                if (ffTemp != null) fe.setParts(ffTemp.getParts());
                fe.setStartPage(0); fe.updateEndPage(0);
                rv = true;
            } else if (ft == FileType.ZIP) {
                FileEntry ffTemp = FileEntry.parse(fe.getTabbedParts());
                if (ffTemp != null) fe.setParts(ffTemp.getParts());
                fe.setStartPage(0); fe.updateEndPage(0);
                rv = true;
            } else if (ft == FileType.IMAGE) {
            } else {
                fe.setStartPage(0); fe.updateEndPage(0);
                rv = true;
            }
            return rv;
        } catch (Exception e) {
        }
        return false;
    }

    public void setCurrentPath(String value) {
        currentPath = value;
    }

    public void setCurrentName(String value) {
        currentName = value;
    }
}
