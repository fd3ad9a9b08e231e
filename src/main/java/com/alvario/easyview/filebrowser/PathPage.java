/*
 * Every request to show a folder ends in reloadPath. For an entry string it uses the root part;
 * for an empty request it picks a local folder through a fallback chain. It then starts an image
 * storage listing. Taps in the path adapter and reloadCurrentFolder both go through reloadPath.
 * reloadDefaultPath instead climbs to the parent folder and lists it itself.
 */
package com.alvario.easyview.filebrowser;

import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;

import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.PageOptions;
import com.alvario.easyview.settings.StoragePaths;

/**
 * Panel type 0. It browses a folder path and keeps AppSettings.currentPath and the image storage's
 * last path in step.
 */
public class PathPage extends FilePanel {


    public PathPage(AppCompatActivity context, PageOptions pageOptions) {
        super(context, pageOptions);
        layoutModeEnabled = true;
        setPanelType(0);
    }

    @Override
    public void attach(View root, int pageIndex, PagerAdapter owner, Handler handler) {
        super.attach(root, pageIndex, owner, handler);
        try {
            // Taps in the path list are routed to openSelected; if this fails, the listener stays
            // unset.
            getPathAdapter().setListener((view, idx, path) -> openSelected(view, idx, path));
        } catch (Exception _e) {
            /* ignore */
        }
    }

    /**
     * Returns false for a path that FileEntry cannot parse, and true once the reload has been
     * requested, whatever reloadPath returns.
     */
    private boolean openSelected(View view, int idx, String path) {
        try {
            // pageType 유지 확인
            if (getPanelType() != 0) return false;

            FileEntry entry = FileEntry.parse(path);
            if (entry == null) return false;

            // 목록 리프레시 허용 후 경로로 이동
            FileListItemBinder.needsRefresh = true;
            reloadPath(entry.getRootPart());
            return true;
        } catch (Exception _e) {
            return false;
        }
    }

    @Override
    public boolean reloadDefaultPath() {
        try {
            super.reloadDefaultPath();
            // The current path is made FTP-relative and loses its trailing slash before its parent
            // is taken, so the equality test below compares two paths in the same form.
            String currentPath = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(getActivity(), AppSettings.currentPath));
            boolean isRemotePath = StoragePaths.isRemote(getActivity(), currentPath);
            String path = AppUtils.stripTrailingSlash(AppUtils.getParentPath(currentPath));
            // There is nothing to climb to when the parent is empty or the filesystem root, so the
            // move ends with false.
            if (path == null || path.isEmpty() || path.equals("/"))
                return false;
            // An unchanged parent means startPath is already a root. Remote paths then jump to
            // fallbackPath or the SD path; other paths give up.
            if (path.equalsIgnoreCase(currentPath)) {
                if (!isRemotePath)
                    return false;
                path = AppSettings.fallbackPath;
                if (path.isEmpty())
                    path = AppUtils.stripTrailingSlash(AppUtils.resolveStoragePath(getActivity(), "#SD"));
            }

            FileListItemBinder.needsRefresh = true;
            path = StoragePaths.toFtpRelative(getActivity(), path);
            // Remote paths reload through this panel. Other paths open through the image storage
            // with all known extensions.
            if (isRemotePath) {
                // Remote paths reload through reloadPath. The local branch bypasses it, so it
                // updates the image storage's last path but not AppSettings.currentPath.
                return reloadPath(path);
            } else if ((path != null) && !path.isEmpty() && !path.equals("/")) {
                ImageStorage.getSettings().saveLastPath(getActivity(), path);
                return ImageStorage.getSettings().listAndReport(ImageStorage.getSettings().currentSource(),
                        getActivity(),
                        handler,
                        path,
                        FileExtensions.getAllExts(),
                        false
                );
            }
        } catch (Exception _e) {
            /* ignore */
        }
        // Reached when the local parent is empty or "/" after conversion, or on any exception.
        return false;
    }

    @Override
    public boolean reloadCurrentFolder() {
        // An empty request sends reloadPath through its fallback chain, whose first choice is
        // AppSettings.currentPath. This therefore reloads the current folder when that folder is
        // local and not "/".
        return reloadPath("");
    }

    @Override
    public boolean reloadPath(String path) {
        try {
            // A parsable entry string is reduced to its root part, and null becomes the empty
            // string.
            if ((path != null) && !path.isEmpty()) {
                FileEntry entry = FileEntry.parse(path);
                if (entry != null)
                    path = entry.getRootPart();
            }
            else
                path = "";
            // The base reload gets the normalized path before any fallback is applied, so it sees
            // an empty string whenever a fallback is about to be chosen.
            super.reloadPath(path);
            if (path.isEmpty()) {
                // Each candidate is dropped if it is "/" or remote. The chain stops at the first
                // local one: startPath, fallbackPath, default storage, then system default.
                // The SD path is taken last without any check.
                path = AppSettings.currentPath;
                if (path.equals("/") || StoragePaths.isRemote(getActivity(), path))
                    path = "";
                if (path.isEmpty()) {
                    path = AppSettings.fallbackPath;
                }
                if (path.equals("/") || StoragePaths.isRemote(getActivity(), path))
                    path = "";
                if (path.isEmpty()) {
                    path = AppSettings.getDefaultFolder(getActivity());
                }
                if (path.equals("/") || StoragePaths.isRemote(getActivity(), path))
                    path = "";
                if (path.isEmpty()) {
                    path = AppSettings.getHomeFolder();
                }
                if (path.equals("/") || StoragePaths.isRemote(getActivity(), path))
                    path = "";
                if (path.isEmpty()) {
                    path = AppUtils.resolveStoragePath(getActivity(), "#SD");
                }
            }
            // 저장 경로 기억
            path = StoragePaths.toAbsolutePath(getActivity(), path);
            path = StoragePaths.toFtpRelative(getActivity(), path);
            AppSettings.currentPath = path;
            ImageStorage.getSettings().saveLastPath(getActivity(), path);
            // The listing starts without the code waiting for its result, so true only means the
            // request was made.
            ImageStorage.getSettings().listFolder(
                getActivity(),
                handler,
                path,
                false
            );
            return true;

        } catch (Exception e) {
            return false;
        }
    }
}
