/*
 * Connects to an SMB server through the smbj client and exposes its shares and folders as a file
 * source. Work includes listing shares and folders, copying files in both directions, deleting,
 * renaming, and stepping through a folder's files. Each remote path is normalized to
 * "share/inner/path" and split by splitSharePath, so every operation first opens the share for its
 * first segment. The client, connection, session and open share are shared fields: notifyConnected
 * builds connection and session once per host#login pair, and openShare calls it before reusing or
 * reconnecting the share. Most failures call canRelease, which drops all three handles so the next
 * call reconnects from scratch.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileSearcher;
import app.catalog.ServerProfile;
import app.catalog.ShuffleCache;
import app.catalog.ValueHolder;

import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;

import com.hierynomus.mssmb2.SMB2CreateOptions;
import com.hierynomus.smbj.SmbConfig;
import com.hierynomus.smbj.session.Session;
import com.hierynomus.smbj.share.DiskShare;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one SMB session and one open share at a time; an operation on a different share replaces
 * the share field, and listings are stored as FileEntry strings through the inherited cache.
 */
public class SmbFileSource extends FileSource {

    /**
     * Built once by ensureClient and kept across releases, so connection settings are fixed after
     * the first successful build.
     */
    private com.hierynomus.smbj.SMBClient client;
    /**
     * Connection, session and share are released together by canRelease; non-null connection and
     * session mean notifyConnected can skip reconnecting.
     */
    private com.hierynomus.smbj.connection.Connection connection;
    private Session session;
    private DiskShare share;
    /**
     * Share names of the server, stored as FileEntry strings of the form basePath/share with the
     * directory flag set; filled by loadShares.
     */
    private final List<String> entries = new ArrayList<>();
    /**
     * shareName and folderPath hold the split of the configured path set by setSharePath;
     * splitSharePath clears both when it gets an empty path.
     */
    private String shareName = "";
    private String folderPath = "";
    /**
     * Last host#login pair that connected fully; a different pair forces a full release before
     * connecting.
     */
    private String connectionKey = "";
    /**
     * basePath/share of the share currently held in the share field; empty means the next
     * openShare reconnects the share.
     */
    private String cachedPath = "";

    /**
     * Sets the protocol and a cache folder name built from the suffix, giving
     * "easyview.ftp.cache.SMB", and creates the client right away so later calls find it ready.
     */
    public SmbFileSource() {
        this.sourceType = ServerProfile.Protocol.SMB;
        this.baseSuffix = "SMB";
        this.cacheDirName = "easyview.ftp.cache." + baseSuffix;
        getConfig().setProtocol(sourceType);
        this.client = ensureClient();
    }

    /**
     * Creates the client lazily with 20-second connect and read timeouts and a 10-second write
     * timeout; a failure while building is swallowed, so the result can be null.
     */
    private com.hierynomus.smbj.SMBClient ensureClient() {
        try {
            if (client == null) {
                SmbConfig config = SmbConfig.builder()
                        .withTimeout(20000L, TimeUnit.MILLISECONDS)
                        .withReadTimeout(20000L, TimeUnit.MILLISECONDS)
                        .withWriteTimeout(10000L, TimeUnit.MILLISECONDS)
                        .build();
                client = new com.hierynomus.smbj.SMBClient(config);
            }
        } catch (Exception ignored) {}
        return client;
    }

    /**
     * SMB support requires Android API level 19 (KitKat) or higher.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Closes share, session and connection in that order, inner handle first, and clears each
     * reference even when its close throws, so no stale handle survives. Always returns true;
     * cachedPath and connectionKey are left as they are, but a null share already makes openShare
     * reconnect.
     */
    @Override
    public boolean canRelease(Context context) {
        entries.clear();
        if (share != null) {
            try {
                share.close();
                share = null;
            } catch (Exception ignored) {
                share = null;
            }
        }
        if (session != null) {
            try {
                session.close();
                session = null;
            } catch (Exception ignored) {
                session = null;
            }
        }
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (Exception ignored) {
                connection = null;
            }
        }
        return true;
    }

    /**
     * Connects and authenticates only when needed and reports CONNECT_OK or CONNECT_ERROR through
     * sendStatus. Example: a saved key "nas#bob" and a config now giving login "amy" yields
     * "nas#amy", which differs, so cached state is reset and the old session is closed before a
     * new one is made.
     */
    @Override
    public boolean notifyConnected(AppCompatActivity activity, Handler notifier) {
        try {
            String key = getConfig().getHost() + "#" + getConfig().getLogin();
            client = ensureClient();
            // An empty connectionKey covers the first call; a changed host or login also clears
            // stateKey and cachedPath so nothing cached for the old account is reused.
            if (connectionKey.isEmpty() || !connectionKey.equals(key)) {
                stateKey = "";
                cachedPath = "";
                entries.clear();
                canRelease(activity);
            }
            // With the same key and both handles alive, the existing session is reused without any
            // network call.
            if (connection != null && session != null) {
                sendStatus(OperationType.CONNECT_OK);
                return true;
            }
            // Releases again to drop half-built state, for example a connection whose
            // authentication failed earlier, before starting a fresh connect.
            canRelease(activity);
            setSharePath(activity, getConfig().getPath());
            int port = getConfig().getPort();
            // A port of zero or less lets the library use its default SMB port.
            if (port > 0) {
                connection = client.connect(getConfig().getHost(), port);
            } else {
                connection = client.connect(getConfig().getHost());
            }
            if (connection == null) {
                sendStatus(OperationType.CONNECT_ERROR);
                return false;
            }
            // The login is the user name, the account value is the password, and the domain is
            // left empty.
            com.hierynomus.smbj.auth.AuthenticationContext auth = new com.hierynomus.smbj.auth.AuthenticationContext(
                    getConfig().getLogin(),
                    getConfig().getAccount().toCharArray(),
                    "");
            session = connection.authenticate(auth);
            if (session == null) {
                sendStatus(OperationType.CONNECT_ERROR);
                return false;
            }
            // Listing shares is part of connecting, but loadShares also returns true when
            // enumeration itself failed, so an empty share list can still mean success.
            if (!loadShares(activity, notifier)) {
                sendStatus(OperationType.CONNECT_ERROR);
                return false;
            }
            // The key is stored only after a full success; on failure canRelease has already
            // dropped the handles, so the next call connects again.
            connectionKey = key;
            sendStatus(OperationType.CONNECT_OK);
            return true;
        } catch (Exception ignored) {
            canRelease(activity);
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }
    }

    /**
     * Removes every parsed entry in the selection, folders recursively through rmdir with true and
     * files with rm. A failure on one entry is ignored and the loop goes on, but a share that
     * cannot be opened stops the whole batch with false. The result is true only when
     * getAddedCount() is positive after the loop.
     */
    public boolean deleteEntries(AppCompatActivity activity, Handler notifier, List<String> selected) {
        try {
            FileSource.setCancelled(false);
            resetCounts();
            ValueHolder.setValue(-1030);
            // Status values are set in ValueHolder before and after the notifier message; an empty
            // or null selection returns false after the first one.
            if (selected == null || selected.size() == 0) return false;
            ValueHolder.setValue(-1000);
            AppUtils.sendMessage(notifier, 5031);
            ValueHolder.setValue(-1030);

            for (String entry : selected) {
                FileEntry fileEntry = FileEntry.parse(entry);
                if (fileEntry == null) continue;

                boolean directory = fileEntry.isDirectory();
                // The entry's root part names the share in its first segment; the rest is the path
                // inside that share.
                SharePath sharePath = splitSharePath(activity, fileEntry.getRootPart());
                String pathValue = sharePath.path;

                share = openShare(activity, sharePath.share);
                if (share == null) return false;
                // An empty inner path means the entry is a share itself, and shares are never
                // removed here.
                if (pathValue.isEmpty()) continue;

                try {
                    if (directory) {
                        share.rmdir(pathValue, true);
                    } else {
                        share.rm(pathValue);
                    }
                    addHistory(pathValue);
                } catch (Exception ignored) {
                }
            }

            if (getAddedCount() > 0) {
                ValueHolder.setValue(0);
                return true;
            }
        } catch (Exception ignored) {
            canRelease(activity);
        }
        return false;
    }

    /**
     * Returns the share named shareName, opened on the current session, or null for an empty name
     * or any failure. notifyConnected runs first with no notifier, so a changed account or a
     * dropped connection is rebuilt before the share is used. Example: with "photos" open and
     * cachedPath "base/photos", a request for "music" produces key "base/music", which differs, so
     * connectShare runs again.
     */
    public DiskShare openShare(AppCompatActivity activity, String shareName) {
        if (shareName == null || shareName.isEmpty()) return null;
        try {
            notifyConnected(activity, null);
            String key = AppUtils.joinPath(getBasePath(), shareName);
            // Reuse the open share while it still points at the same path
            if (share == null || cachedPath.isEmpty() || !cachedPath.equals(key)) {
                share = (DiskShare) session.connectShare(shareName);
                cachedPath = key;
            } else {
                cachedPath = key;
            }
        } catch (Exception ignored) {
            // Clearing cachedPath makes the next call reconnect the share instead of reusing a
            // handle that just failed.
            cachedPath = "";
            return null;
        }
        return share;
    }

    /**
     * Computed lazily from the base path plus the configured path, split and joined back as
     * base/share/inner path; once set it is returned unchanged until setCurrentPath or findRootDir
     * replaces it.
     */
    @Override
    public String getRootDir() {
        if (rootDir == null || rootDir.isEmpty()) {
            SharePath path = splitSharePath(null, AppUtils.joinPath(getBasePath(), getConfig().getPath()));
            rootDir = AppUtils.joinPath(getBasePath(), path.share);
            rootDir = AppUtils.joinPath(rootDir, path.path);
        }
        return rootDir;
    }

    /**
     * Sets rootDir to the configured server name joined with resolvePath's result for the value.
     */
    public void setCurrentPath(String value) {
        String relative = resolvePath(null, value);
        rootDir = AppUtils.joinPath(getConfig().getName(), relative);
    }

    /**
     * Returns rootDir without the lazy computation of getRootDir(), so it can be null or empty if
     * nothing has set it yet.
     */
    @Override
    public String getRootDir(boolean forCache) {
        return rootDir;
    }

    /**
     * Normalizes the path and splits it at the first slash: "photos/2020/a.jpg" gives share
     * "photos" and path "2020/a.jpg", while "photos" alone gives share "photos" and path "". Only
     * a slash after the first character splits the value. An empty result also clears the
     * shareName and folderPath fields.
     */
    public SharePath splitSharePath(AppCompatActivity activity, String path) {
        SharePath result = new SharePath();
        String value = normalizePath(activity, path);
        if (value == null || value.isEmpty()) {
            shareName = "";
            folderPath = "";
            return result;
        }
        result.share = value;
        result.path = "";
        int slash = value.indexOf('/');
        if (slash > 0) {
            result.share = value.substring(0, slash);
            result.path = value.substring(slash + 1);
        }
        return result;
    }

    /**
     * Joins the base path in front so normalizePath can strip the server root, then stores the
     * split in shareName and folderPath.
     */
    public void setSharePath(AppCompatActivity activity, String path) {
        SharePath sharePath = splitSharePath(activity, AppUtils.joinPath(getBasePath(), path));
        shareName = sharePath.share;
        folderPath = sharePath.path;
    }

    /**
     * Tests the directory bit in the raw attribute mask returned with each listing item.
     */
    public boolean isDirectory(long attributes) {
        return com.hierynomus.protocol.commons.EnumWithValue.EnumUtils.isSet(attributes, com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY);
    }

    /**
     * Lists a folder with every known extension allowed.
     */
    @Override
    public List<String> loadRemoteList(AppCompatActivity activity, Handler notifier, String path) {
        return listRemoteFolder(activity, notifier, path, FileExtensions.getAllExts());
    }

    /**
     * Lists one folder of a share and returns FileEntry strings, or null when nothing could be
     * listed or an error released the connection. A target whose share part is empty returns a
     * copy of the share list instead. The listed folder becomes the current root, and the result
     * is stored in the cache under that folder.
     */
    @Override
    public List<String> listRemoteFolder(AppCompatActivity activity, Handler notifier, String targetFolder, String allowedExts) {
        List<com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation> items = null;
        try {
            AppUtils.sendMessage(notifier, 5003);
            SharePath target = splitSharePath(activity, targetFolder);
            findRootDir(activity, getBasePath());
            // The server root has no share to open, so a copy of the share list stands in for its
            // listing.
            if (target.share.isEmpty()) return new ArrayList<>(entries);

            share = openShare(activity, target.share);
            if (share == null) return new ArrayList<>(entries);

            findRootDir(activity, getBasePath());
            getRootDir();

            // Walk up the path until a folder can be listed
            String query = target.path;
            // Example: if "2020/missing" cannot be listed, "2020" is tried next; the loop ends at
            // the first folder that lists or once the query is empty.
            while (true) {
                try {
                    items = share.list(query);
                } catch (Exception ignored) {
                }
                if (items != null || query.isEmpty()) break;
                query = AppUtils.stripTrailingSlash(AppUtils.getParentPath(query));
            }

            // Rebuilt from the folder actually listed, so entry paths and the new root reflect
            // where the walk stopped, not the requested folder.
            String rootPath = AppUtils.joinPath(getBasePath(), target.share);
            rootPath = AppUtils.joinPath(rootPath, query);
            targetFolder = rootPath;
            findRootDir(activity, targetFolder);

            // The root was already moved by findRootDir before this null return.
            if (items == null) return null;

            List<String> itemList = new ArrayList<>();
            for (com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation item : items) {
                String name = item.getFileName();
                if (name.equals(".") || name.equals("..")) continue;
                // Folders bypass the extension filter so navigation is never hidden; an empty
                // extension list keeps every file.
                if (!isDirectory(item.getFileAttributes()) && !allowedExts.isEmpty()) {
                    if (!AppUtils.hasExtension(name, allowedExts)) continue;
                }
                String filePath = AppUtils.joinPath(targetFolder, name);
                long fileSize = item.getEndOfFile();
                FileEntry entry = FileEntry.parse(filePath);
                if (entry == null) continue;
                // Offset and size both get the end-of-file value, and the last write time fills
                // both the created and modified times.
                entry.setOffset(fileSize);
                entry.setFileSize(fileSize);
                entry.setCreatedTime(item.getLastWriteTime().toEpochMillis());
                entry.setModifiedTime(item.getLastWriteTime().toEpochMillis());
                entry.setDirectory(isDirectory(item.getFileAttributes()));
                itemList.add(entry.toString());
            }
            // getRootDir() now returns the folder set by findRootDir just above, so the cache key
            // matches the listed folder.
            storeList(activity, getRootDir(), itemList);
            AppUtils.sendMessage(notifier, 5001);
            return itemList;
        } catch (Exception ignored) {
            canRelease(activity);
        }
        return null;
    }

    /**
     * Copies the local file at localPath into the share: the remote folder comes from remotePath's
     * root part and the file name from localPath. A missing local file sets status -3 and returns
     * false. Any remote file of that name is removed first, and progress goes to the notifier
     * while the copy runs.
     */
    @Override
    public boolean downloadChunk(AppCompatActivity activity, Handler notifier, String remotePath, String localPath, long startPos) {
        String targetPath = remotePath != null && !remotePath.isEmpty() ? remotePath : "/";
        ValueHolder.setValue(-1020);
        FileSource.setCancelled(false);
        dataBusy = 0;
        isReady = false;
        String cur = "";
        lastCachePath = "";

        File local = new File(localPath);
        if (!local.exists()) {
            ValueHolder.setValue(-3);
            return false;
        }
        long fileLength = local.length();

        FileEntry fileEntry = FileEntry.parse(targetPath);
        if (fileEntry == null) return false;
        ValueHolder.setValue(-1000);
        ValueHolder.setValue(-1020);

        SharePath sharePath = splitSharePath(activity, fileEntry.getRootPart());
        share = openShare(activity, sharePath.share);
        if (share == null) return false;

        // Example: remote folder "2020/trip" and local file ".../a.jpg" give "2020/trip/a.jpg"
        // inside the share.
        String path = AppUtils.joinPath(sharePath.path, AppUtils.getFileName(localPath));
        setFileName(localPath);

        InputStream input = null;
        OutputStream output = null;
        com.hierynomus.smbj.share.File file = null;
        try {
            String parentPath = AppUtils.getParentDirectory(path);
            AppUtils.getFileName(path);

            // Create every parent folder; folders that already exist just fail
            try {
                // Example: parent "2020/trip" leads to mkdir "2020" and then mkdir "2020/trip",
                // building each level on the one before.
                String[] split = parentPath.split("/");
                for (String seg : split) {
                    if (cur.isEmpty()) {
                        cur = seg;
                    } else {
                        cur = cur + "/" + seg;
                    }
                    try {
                        share.mkdir(cur);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }

            long written = 0;
            long unit = 64 * 1024;
            long prevSize = 0;

            ValueHolder.setValue(-1020);
            FileSource.setCancelled(false);
            setFileName(localPath);
            setBytesDownloaded(0);
            setExpectedLength(fileLength);
            AppUtils.sendMessage(notifier, 5051);

            // smbj paths are relative to the share root, so a leading slash is dropped.
            String openPath = path.startsWith("/") ? path.substring(1) : path;

            try {
                // Failure to remove is ignored, which covers a file that does not exist yet.
                share.rm(openPath);
            } catch (Exception ignored) {
            }

            // FILE_OVERWRITE_IF creates the file or truncates an existing one, and the
            // non-directory option makes the open fail if the name is a folder.
            file = share.openFile(openPath,
                    java.util.EnumSet.of(
                            com.hierynomus.msdtyp.AccessMask.MAXIMUM_ALLOWED,
                            com.hierynomus.msdtyp.AccessMask.GENERIC_ALL,
                            com.hierynomus.msdtyp.AccessMask.GENERIC_WRITE),
                    null,
                    com.hierynomus.mssmb2.SMB2ShareAccess.ALL,
                    com.hierynomus.mssmb2.SMB2CreateDisposition.FILE_OVERWRITE_IF,
                    java.util.EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE));

            input = ImageStorage.openInputStream(activity, localPath);
            if (input == null) return false;

            output = file.getOutputStream();
            if (output == null) return false;

            byte[] buffer = new byte[(int) unit];
            int len;
            while (true) {
                // Cancellation and stop requests are checked before each read, so a transfer halts
                // within one 64 KiB block and leaves a partial remote file.
                if (FileSource.isCancelled()) {
                    ValueHolder.setValue(-1021);
                    return false;
                }
                if (FileSource.isStopRequested(activity, this)) {
                    ValueHolder.setValue(-1);
                    return false;
                }
                len = input.read(buffer);
                if (len < 0) {
                    ValueHolder.setValue(0);
                    break;
                }
                if (len == 0) continue;
                output.write(buffer, 0, len);
                written += len;
                setBytesDownloaded(written);
                // Progress is sent after each 16 KiB (unit/4) written; with full 64 KiB reads that
                // means after every read, and with 4 KiB reads after every fourth.
                if (written - prevSize >= unit / 4) {
                    AppUtils.sendMessage(notifier, 5053);
                    prevSize = written;
                }
            }
            // Closing here, inside the try, means a failure while flushing the last bytes goes to
            // the catch and returns false instead of true.
            output.close();
            return true;
        } catch (Exception ignored) {
            canRelease(activity);
            return false;
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (file != null) file.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies the remote file at remotePath into the local file absFile. An existing local file
     * whose size matches the cached remote listing is kept, its time is touched, and no transfer
     * happens. A size mismatch deletes it and takes the cached remote size as the expected length.
     * With no cached entry, the local file stays and the copy proceeds.
     */
    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler notifier, String targetFolder, String remotePath, long startPos, String absFile, boolean replaceExisting) {
        ValueHolder.setValue(-1010);
        FileSource.setCancelled(false);
        dataBusy = 0;
        isReady = false;
        lastCachePath = "";

        FileEntry localFile = FileEntry.parse(absFile);
        if (localFile == null) return false;

        File local = new File(localFile.getRootPart());
        if (local.exists() && local.isFile()) {
            // Keep the local copy when its size matches the listed remote size, otherwise drop it
            try {
                long localSize = local.length();
                FileEntry remoteFile = FileEntry.parse(remotePath);
                if (remoteFile != null) {
                    SharePath remote = splitSharePath(activity, remoteFile.getRootPart());
                    String fullPath = AppUtils.joinPath(getBasePath(), remote.share);
                    fullPath = AppUtils.joinPath(fullPath, remote.path);

                    // Uses only the cached listing of the remote parent folder; no network call is
                    // made for this check.
                    List<String> curList = getCachedList(activity, AppUtils.getParentDirectory(fullPath));
                    if (curList != null) {
                        int idx = indexOfItem(activity, curList, fullPath);
                        if (idx >= 0) {
                            FileEntry remoteEntry = FileEntry.parse(curList.get(idx));
                            if (remoteEntry != null && localSize == remoteEntry.getFileSize()) {
                                local.setLastModified(System.currentTimeMillis());
                                ValueHolder.setValue(0);
                                return true;
                            }
                            // Example: cached remote size 5,000,000 against local 4,000,000 sets
                            // startPos to 5,000,000, which then becomes the expected length for
                            // progress.
                            startPos = remoteEntry != null ? remoteEntry.getFileSize() : startPos;
                            local.delete();
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        InputStream input = null;
        OutputStream output = null;
        com.hierynomus.smbj.share.File writeFile = null;
        try {
            SharePath target = splitSharePath(activity, remotePath);
            String remotePathFull = AppUtils.joinPath(getBasePath(), target.share);
            remotePathFull = AppUtils.joinPath(remotePathFull, target.path);
            if (target.share.isEmpty()) return false;

            share = openShare(activity, target.share);
            if (share == null) return false;

            try {
                ValueHolder.setValue(-1010);
                FileSource.setCancelled(false);
                String outputPath = target.path;
                // The expected length is never below 1: with no cached entry and startPos 0 it is
                // 1.
                long fileLength = startPos > 1 ? startPos : 1;

                ValueHolder.setValue(-1010);
                FileSource.setCancelled(false);
                setFileName(remotePath);
                long written = 0;
                setBytesDownloaded(0);
                setExpectedLength(fileLength);
                AppUtils.sendMessage(notifier, 5041);

                // FILE_OPEN with read access fails when the remote file is missing, which lands in
                // the outer catch, releases the connection and returns false.
                writeFile = share.openFile(outputPath, java.util.EnumSet.of(com.hierynomus.msdtyp.AccessMask.GENERIC_READ), null,
                        com.hierynomus.mssmb2.SMB2ShareAccess.ALL, com.hierynomus.mssmb2.SMB2CreateDisposition.FILE_OPEN, null);

                input = writeFile.getInputStream();
                if (input == null) {
                    return false;
                }

                long prevSize = 0;
                output = ImageStorage.openOutputStream2(activity, absFile);

                if (output == null) {
                    return false;
                }

                byte[] buffer = new byte[65536];
                int len;
                long intervalUnit = 16 * 1024;

                while (true) {
                    if (FileSource.isCancelled()) {
                        ValueHolder.setValue(-1011);
                        return false;
                    }
                    if (FileSource.isStopRequested(activity, this)) {
                        ValueHolder.setValue(-1);
                        return false;
                    }
                    len = input.read(buffer);
                    if (len < 0) {
                        ValueHolder.setValue(0);
                        break;
                    }
                    if (len == 0) continue;
                    output.write(buffer, 0, len);
                    written += len;
                    setBytesDownloaded(written);
                    // Progress is sent after every 16 KiB written, counted from the last message.
                    if (written - prevSize >= intervalUnit) {
                        AppUtils.sendMessage(notifier, 5043);
                        prevSize = written;
                    }
                }

            } finally {
                // Runs on every exit from the copy, including the cancel and stop returns, so a
                // later transfer starts with the flag cleared.
                FileSource.setCancelled(false);
            }
            return true;
        } catch (Exception ignored) {
            canRelease(activity);
            return false;
        } finally {
            try {
                if (input != null) input.close();
            } catch (Exception ignored) {
            }
            try {
                if (output != null) output.close();
            } catch (Exception ignored) {
            }
            try {
                if (writeFile != null) writeFile.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Derives the local target from filePath with StoragePaths.toAbsolutePath and delegates to
     * uploadFile.
     */
    @Override
    public boolean syncFile(AppCompatActivity activity, Handler notifier, String targetFolder, String filePath, long startPos, boolean replaceExisting) {
        return uploadFile(activity, notifier, targetFolder, filePath, startPos, StoragePaths.toAbsolutePath(activity, filePath), replaceExisting);
    }

    /**
     * Converts the absolute path to its server-relative form and makes it the current root through
     * setCurrentPath.
     */
    @Override
    public void findRootDir(AppCompatActivity activity, String absPath) {
        String rootPath = StoragePaths.toFtpRelative(activity, absPath);
        setCurrentPath(rootPath);
    }

    /**
     * Returns the next or previous file entry after the current one in its folder, or "" when
     * there is none or anything fails. The cached listing is used first, with a remote listing as
     * fallback unless localOnly is set. Random mode uses the per-folder order from ShuffleCache;
     * otherwise that order is evicted and the list is sorted by the configured mode. Folders are
     * skipped, and hitting either end sets a different status for each direction.
     */
    @Override
    public String findNextItem(AppCompatActivity activity, Handler notifier, String absCurrentPath, String rootPath, boolean forward, boolean localOnly, boolean useRandom) {
        List<String> list;
        try {
            ValueHolder.setValue(-1);
            FileEntry fileEntry = FileEntry.parse(absCurrentPath);
            if (fileEntry == null) return "";

            SharePath sharePath = splitSharePath(activity, fileEntry.getRootPart());
            String relPath = AppUtils.joinPath(getBasePath(), sharePath.share);
            relPath = AppUtils.joinPath(relPath, sharePath.path);
            // The listing comes from the current item's parent folder, since that folder holds its
            // siblings.
            String curPath = AppUtils.getParentDirectory(relPath);

            ValueHolder.setValue(-1005);
            list = getCachedList(activity, curPath);
            if (list == null && !localOnly) list = loadRemoteList(activity, notifier, curPath);
            if (list == null) return "";

            ValueHolder.setValue(-3);
            if (list.size() == 0) return "";

            if (useRandom) {
				list = ShuffleCache.shuffledPaths(curPath, list);
			} else {
                ShuffleCache.evict(curPath);
                FileListItemBinder.applySortMode(list, AppSettings.getSortOrder() == FileSearcher.SortOrder.NAME);
            }

            // The current item must appear in the ordered list; otherwise there is no position to
            // step from and "" is returned.
            int idx = indexOfItem(activity, list, relPath);
            if (idx < 0) return "";

            int step = forward ? 1 : -1;
            String nextPath = "";

            // Skip folders while stepping through the list
            for (int i = idx + step; i >= 0 && i < list.size(); i += step) {
                // Example: in [dirA, a.jpg, b.jpg], from b.jpg backward gives a.jpg; from a.jpg
                // backward skips dirA, the index reaches -1 and the loop ends with nothing found.
                FileEntry e = FileEntry.parse(list.get(i));
                if (e != null && !e.isDirectory()) {
                    nextPath = list.get(i);
                    break;
                }
            }

            if (nextPath.isEmpty()) {
                if (!forward) {
                    ValueHolder.setValue(-10);
                } else {
                    ValueHolder.setValue(-11);
                }
                return "";
            }

            ValueHolder.setValue(0);
            return nextPath;
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Renames the entry named by targetFolder's root part to the file name of oldPath, keeping it
     * in the same folder, and tries up to three ways. Example: targetFolder
     * ".../photos/2020/a.jpg" and oldPath ".../b.jpg" give share "photos", gegeId "2020/a.jpg" and
     * itemId "2020/b.jpg".
     */
    @Override
    public boolean deleteFile(AppCompatActivity activity, Handler notifier, String targetFolder, String filePath, String oldPath) {
        String gegeId;
        String itemId;
        boolean isDir;
        try {
            ValueHolder.setValue(-1000);
            FileEntry fileEntry = FileEntry.parse(targetFolder);
            if (fileEntry == null) return false;

            // Connects before the share is resolved; any failure up to the directory check returns
            // false before a rename is tried.
            if (!notifyConnected(activity, notifier)) return false;

            SharePath sharePath = splitSharePath(activity, fileEntry.getRootPart());
            share = openShare(activity, sharePath.share);
            if (share == null) return false;

            ValueHolder.setValue(-1006);

            String pathValue = sharePath.path;
            String parentPath = AppUtils.getParentDirectory(pathValue);
            String fileName = AppUtils.getFileName(normalizePath(activity, oldPath));
            itemId = AppUtils.joinPath(parentPath, fileName);
            gegeId = pathValue;

            // Both names are made relative to the share root, which the rename information and
            // file calls expect.
            if (gegeId.startsWith("/")) gegeId = gegeId.substring(1);
            if (itemId.startsWith("/")) itemId = itemId.substring(1);

            // The directory flag decides whether the first attempt runs and which create option
            // the handle in the last attempt uses; a missing source fails here and releases the
            // connection.
            isDir = share.getFileInformation(gegeId).getStandardInformation().isDirectory();

        } catch (Exception ignored) {
            canRelease(activity);
            return false;
        }

        // The first attempt builds com.hierynomus.msfscc.fileinformation.FileRenameInformation with true and runs only for non-directories. It
        // counts as done when share.getFileInformation(itemId) returns non-null or share.fileExists(itemId) is true.
        if (!isDir) {
            try {
                com.hierynomus.msfscc.fileinformation.FileRenameInformation gg = new com.hierynomus.msfscc.fileinformation.FileRenameInformation(true, 0L, itemId);
                share.setFileInformation(gegeId, gg);
                if (share.getFileInformation(itemId) != null) {
                    ValueHolder.setValue(0);
                    return true;
                }
                if (share.fileExists(itemId)) {
                    ValueHolder.setValue(0);
                    return true;
                }
            } catch (Exception ignored) {
            }
        }

        try {
            // Second attempt, for files and folders, uses false instead of true and is judged done
            // by the same two checks.
            com.hierynomus.msfscc.fileinformation.FileRenameInformation gg = new com.hierynomus.msfscc.fileinformation.FileRenameInformation(false, 0L, itemId);
            share.setFileInformation(gegeId, gg);
            if (share.getFileInformation(itemId) != null) {
                ValueHolder.setValue(0);
                return true;
            }
            if (share.fileExists(itemId)) {
                ValueHolder.setValue(0);
                return true;
            }
        } catch (Exception ignored) {
        }

        // Last attempt: open the entry itself and rename it through the handle
        try {
            java.util.Set<com.hierynomus.msdtyp.AccessMask> accessMask = java.util.EnumSet.of(
                    com.hierynomus.msdtyp.AccessMask.SYNCHRONIZE,
                    com.hierynomus.msdtyp.AccessMask.GENERIC_ALL,
                    com.hierynomus.msdtyp.AccessMask.GENERIC_WRITE,
                    com.hierynomus.msdtyp.AccessMask.DELETE,
                    com.hierynomus.msdtyp.AccessMask.FILE_DELETE_CHILD);

            java.util.Set<com.hierynomus.msfscc.FileAttributes> attributes = java.util.EnumSet.of(
                    com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_DIRECTORY,
                    com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_NORMAL,
                    com.hierynomus.msfscc.FileAttributes.FILE_ATTRIBUTE_ARCHIVE);

            java.util.Set<SMB2CreateOptions> options = isDir
                    ? java.util.EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE)
                    : java.util.EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE);

            // FILE_OPEN_IF opens the entry, or creates it if it is missing, with delete rights so
            // the handle can be renamed.
            com.hierynomus.smbj.share.DiskEntry file = share.open(gegeId,
                    accessMask,
                    attributes,
                    com.hierynomus.mssmb2.SMB2ShareAccess.ALL,
                    com.hierynomus.mssmb2.SMB2CreateDisposition.FILE_OPEN_IF,
                    options);

            if (file != null) {
                try {
                    try {
                        file.rename(itemId);
                        ValueHolder.setValue(0);
                        return true;
                    } catch (Exception ignored) {
                    }
                    // A second rename on the same handle; if it throws as well, the handle still
                    // closes and the outer catch makes the method return false.
                    file.rename(itemId);
                } finally {
                    try {
                        file.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            // Reached when the second rename succeeded or open returned null; both report success.
            ValueHolder.setValue(0);
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Wraps the paths in a mutable list and hands them to deleteEntries; a null array throws
     * inside the try and gives false.
     */
    @Override
    public boolean deleteFiles(AppCompatActivity activity, Handler notifier, String... paths) {
        try {
            List<String> items = new ArrayList<>(Arrays.asList(paths));
            return deleteEntries(activity, notifier, items);
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Turns an absolute or server-relative path into "share/inner/path" with no leading or
     * trailing slash: the absolute server root is cut off first, then a parent equal to the bare
     * server name is dropped. On any exception the value is returned as converted so far.
     */
    private String normalizePath(AppCompatActivity activity, String value) {
        try {
            String rootDir = StoragePaths.toAbsolutePath(activity, getConfig().getName());
            value = StoragePaths.toAbsolutePath(activity, value);
            if (value.startsWith(rootDir)) {
                value = value.substring(rootDir.length());
            }
            value = AppUtils.stripTrailingSlash(value);
            String parentPath = AppUtils.getParentDirectory(value);
            String fileName = AppUtils.getFileName(value);
            // Example: "Name/photos" under server name "Name" has parent "Name", which is dropped,
            // so the result is "photos".
            if (parentPath.equals(getConfig().getName())) {
                parentPath = "";
            }
            String relPath = AppUtils.joinPath(parentPath, fileName);
            if (relPath.startsWith("/")) {
                relPath = relPath.substring(1);
            }
            return AppUtils.stripTrailingSlash(relPath);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * Linear scan of the share list comparing root parts, exactly or ignoring case; returns -1
     * when none match. Keys must have the basePath/share form that loadShares stores.
     */
    private int indexOfEntry(String rootPart, boolean ignoreCase) {
        for (int i = 0; i < entries.size(); i++) {
            FileEntry entry = FileEntry.parse(entries.get(i));
            if (ignoreCase) {
                if (rootPart.equalsIgnoreCase(entry.getRootPart())) return i;
            } else {
                if (rootPart.equals(entry.getRootPart())) return i;
            }
        }
        return -1;
    }

    /**
     * Shares are stored as getBasePath()/name and marked as folders (the directory flag), and
     * findNextItem skips folder entries. A failure while enumerating is swallowed,
     * so this can return true with an empty list.
     */
    private boolean loadShares(AppCompatActivity activity, Handler notifier) {
        try {
            entries.clear();
            // Shares can only be enumerated on an authenticated session.
            if (connection == null || session == null) return false;

			// Opens the server-service RPC pipe over the existing session; a failure here is
			// caught by the outer catch, releases the connection and returns false.
			com.rapid7.client.dcerpc.transport.RPCTransport sharesManager = com.rapid7.client.dcerpc.transport.SMBTransportFactories.SRVSVC.getTransport(session);
            com.rapid7.client.dcerpc.mssrvs.ServerService shareCollection = new com.rapid7.client.dcerpc.mssrvs.ServerService(sharesManager);

            try {
                for (com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo1 shareInfo : shareCollection.getShares1()) {
                    // The level-1 share info is read through its level-0 type for the share name.
                    com.rapid7.client.dcerpc.mssrvs.dto.NetShareInfo0 info = shareInfo;
                    FileEntry entry = FileEntry.parse(getBasePath() + "/" + info.getNetName());
                    if (entry == null) continue;
                    entry.setDirectory(true);
                    entries.add(entry.toString());
                }
                // Stored under the base path, so the server root's listing can come from the cache
                // like any folder.
                storeList(activity, getBasePath(), entries);
            } catch (Exception ignored) {
            }

            // Because this check only runs when the list is empty, findEntryIndex finds nothing
            // there, so shareName is cleared whenever no shares were listed.
            if (entries.size() == 0 && !shareName.isEmpty() && findEntryIndex(shareName) < 0) {
                shareName = "";
            }
            return true;
        } catch (Exception ignored) {
            entries.clear();
            canRelease(activity);
        }
        return false;
    }

    /**
     * Tries an exact match first and falls back to a case-insensitive one, so an exact hit wins
     * when names differ only in case.
     */
    private int findEntryIndex(String key) {
        int idx = indexOfEntry(key, false);
        if (idx >= 0) return idx;
        return indexOfEntry(key, true);
    }

    /**
     * Result of splitSharePath: both fields start as "" and are set from substrings, so callers
     * can call isEmpty() without a null check.
     */
    public static class SharePath {
        public String share = "";
        public String path = "";
    }
}
