/*
 * Connects the app's file-source framework to a Dropbox account, performing listing, transfers,
 * moves and deletions through the client from DropboxClientHolder.getClient(). Each method that
 * calls that client first runs ensureAuthorized, directly or through its caller, which installs a
 * one-time account callback that records the signed-in email or drops a session whose email
 * differs from the stored login. Progress and results go to a Handler as message codes through
 * AppUtils.sendMessage, while ValueHolder.setValue carries a status value. The fields dataBusy and
 * cacheBusy are shared with that callback: dataBusy is 0 while a request runs, 1 after success and
 * -99 after failure, and cacheBusy is set to -99 on errors. listRemoteFolder saves each listing as
 * serialized FileEntry strings, which uploadFile later reads back to check local copies and
 * deleteEntries parses for paths and revisions.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.ServerProfile;
import app.catalog.AppUtils;
import app.catalog.ValueHolder;

import com.alvario.easyview.R;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.cloud.dropbox.DropboxAuthManager;
import com.alvario.easyview.cloud.dropbox.DropboxClientHolder;
import com.alvario.easyview.cloud.dropbox.FetchAccountTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropboxSupport extends FileSource {

    /**
     * Shared by every ensureAuthorized call. The listener is only set when hasListener() reports
     * none, so the callback created on the first call stays installed, along with the activity it
     * captured for closeSession and logout.
     */
    public final DropboxAuthManager auth;


    /**
     * cacheDirName is built from baseSuffix, so baseSuffix must be assigned first; with "Dropbox"
     * the name becomes "easyview.ftp.cache.Dropbox".
     */
    public DropboxSupport() {
        auth = new DropboxAuthManager();
        this.sourceType = ServerProfile.Protocol.DROPBOX;
        this.baseSuffix = "Dropbox";
        this.cacheDirName = "easyview.ftp.cache." + this.baseSuffix;

        getConfig().setProtocol(sourceType);
        dataBusy = 0;
    }

    /**
     * Compares the running SDK level with KITKAT (API 19); true on that release and later.
     */
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }


    /**
     * Copies a content URI into local storage under the Dropbox storage path followed by the
     * profile name, and returns the absolute path of the copy. Any IOException while writing
     * deletes the partial file and is rethrown as FileNotFoundException, so callers only need to
     * handle that one checked type.
     */
    private String copyUriToCache(Uri uri, final AppCompatActivity activity) throws FileNotFoundException {
        ensureAuthorized(activity);

        final String localPath;
        final String fileName;
        Cursor cursor = null;
        InputStream input = null;
        String result;

        try {
            // content://com.dropbox...
            cursor = activity.getContentResolver().query(uri, null, null, null, null);
            // DISPLAY_NAME is read from the first row and passed through toLocalFileName, so only
            // its last path segment is used as the local file name.
            int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            cursor.moveToFirst();
            fileName = toLocalFileName(cursor.getString(nameIndex));


            input = activity.getContentResolver().openInputStream(uri);
            localPath = StoragePaths.getStoragePath(activity, ServerProfile.Protocol.DROPBOX) + getConfig().getName();

            AppUtils.ensureDirectory(localPath);
            File outputFile = new File(localPath, fileName);

            // A 256 KiB buffer is used; the copy ends when read returns 0 or -1.
            byte[] buffer = new byte[262144];
            int len;
            try {
                OutputStream output = new FileOutputStream(outputFile);
                try {
                    while ((len = input.read(buffer)) > 0) {
                        output.write(buffer, 0, len);
                    }

                } finally {
                    try {
                        output.close();
                    } catch (Throwable ignored) {
                    }
                }
            } catch (IOException e) {
                // The truncated output is removed so a half-written file is not left behind as a
                // finished copy.
                outputFile.delete();
                throw new FileNotFoundException(e.getMessage());
            }

            result = outputFile.getAbsolutePath();

        } finally {
            // The cursor and input stream are closed even when an exception escapes; errors from
            // close are swallowed so they cannot replace the original exception.
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Keeps only the last path component, so "dir/photo.jpg" becomes "photo.jpg". Null, empty, "."
     * and ".." are rejected with FileNotFoundException carrying the original name, so the output
     * file is created directly inside the target folder.
     */
    private static String toLocalFileName(String displayName) throws FileNotFoundException {
        String name = displayName == null ? "" : new File(displayName).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new FileNotFoundException(displayName);
        }
        return name;
    }

    /**
     * Only registers the callback for account results; it neither signs in nor waits. Any
     * exception while registering is swallowed.
     */
    private void ensureAuthorized(final AppCompatActivity activity) {
        try {
            if (!auth.hasListener()) {
                auth.setListener(new FetchAccountTask.Callback() {
                    @Override
                    public void onSuccess(com.dropbox.core.v2.users.FullAccount account) {
                        String accountName = account.getEmail();
                        // An email that is null, empty or lacks '@' is not stored, yet the
                        // connection is still reported as CONNECT_OK with dataBusy 1.
                        if (accountName == null || accountName.isEmpty() || !accountName.contains("@")) {
                            dataBusy = 1;
                            sendStatus(OperationType.CONNECT_OK);
                            return;
                        }
                        String old = getConfig().getLogin();
                        if (!getConfig().getLogin().equals(accountName) && !old.isEmpty()) {
                            // a different account than the stored one: drop the session
                            closeSession(activity);
                            auth.logout(activity);
                            dataBusy = -99;
                            sendStatus(OperationType.CONNECT_ERROR);
                        } else {
                            getConfig().setProtocol(ServerProfile.Protocol.DROPBOX);

                            getConfig().setLogin(accountName);

                            // A new profile holding only protocol and login is saved, then message
                            // 5009 goes to the handler field inherited from FileSource, because
                            // this callback has no handler parameter.
                            ServerProfile newConfig = new ServerProfile();
                            newConfig.setProtocol(ServerProfile.Protocol.DROPBOX);
                            newConfig.setLogin(accountName);
                            AppSettings.saveProfile(activity, newConfig, true);
                            AppUtils.sendMessage(handler, 5009);
                            dataBusy = 1;

                            sendStatus(OperationType.CONNECT_OK);


                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        // Any error marks cacheBusy -99. An "invalid_access_token" message also
                        // logs out and sets forceRefresh, so the next notifyConnected starts a
                        // fresh authorization instead of reusing the stored token. Failures inside
                        // this handler are swallowed.
                        try {
                            cacheBusy = -99;
                            String msg = ex.getMessage();
                            if (msg != null && msg.contains("invalid_access_token")) {
                                closeSession(activity);
                                auth.logout(activity);
                                forceRefresh = true;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Calls deleteV2 on remoteFile alone when fileName is null or empty; otherwise fileName is
     * passed as a second argument. Non-null metadata records the path with addHistory and returns
     * true; a null result or any exception returns false.
     */
    public boolean renameOrDelete(final AppCompatActivity activity, final Handler handler, String remoteFile, String fileName) {
        try {
            ensureAuthorized(activity);
            incrementSkipped();
            setFileName(remoteFile);
            AppUtils.sendMessage(handler, 5033);
            com.dropbox.core.v2.DbxClientV2Base client = DropboxClientHolder.getClient();
            String newFile = remoteFile;
            boolean delete = fileName == null || fileName.isEmpty();
            Object metadata;

            if (!delete) {
                metadata = client.files().deleteV2(newFile, fileName);
            } else {
                metadata = client.files().deleteV2(newFile);
            }

            if (metadata != null) {
                addHistory(newFile);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Each entry is a serialized FileEntry: its root part becomes the Dropbox path and its remarks
     * the second argument to renameOrDelete. Entries built by listRemoteFolder carry the file
     * revision in remarks, so for them the two-argument deleteV2 call is made. Unparseable entries
     * are skipped. A null or empty list returns false after the counters are reset.
     */
    public boolean deleteEntries(final AppCompatActivity activity, final Handler handler, List<String> entries) {
        try {
            ensureAuthorized(activity);
            setCancelled(false);
            resetCounts();
            ValueHolder.setValue(-1030);
            if (entries == null || entries.size() == 0) {
                return false;
            }

            ValueHolder.setValue(-1000);
            AppUtils.sendMessage(handler, 5031);

            ValueHolder.setValue(-1030);
            for (String entry : entries) {


                FileEntry item = FileEntry.parse(entry);
                if (item == null) continue;
                String path = StoragePaths.getRelativePath(activity, item.getRootPart());
                String pp = item.getRemarks();
                try {
                    renameOrDelete(activity, handler, path, pp);
                } catch (Exception ignored) {
                }
            }

            // Success depends on getAddedCount() after the loop; the status value is set to 0 only
            // in that case.
            if (getAddedCount() > 0) {
                ValueHolder.setValue(0);

                return true;
            }
            return false;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Starts the Dropbox sign-in with the app key from resources and two scopes. Its completion is
     * picked up later by shouldLogin, which calls finishLogin while the pending-save flag set by
     * notifyConnected is still on. Failures are swallowed.
     */
    public void requestAuthorization(final AppCompatActivity activity) {
        try {
            String dropboxKey = AppUtils.getStringResource(activity, R.string.dropbox_app_key);
            List<String> scopes = Arrays.asList("account_info.read", "files.content.write");
            DropboxAuthManager.startLogin(activity, dropboxKey, scopes);
        } catch (Exception ignored) {
        }
    }

    /**
     * rootDir becomes the profile name directly followed by resolvePath's result; if resolvePath
     * returns "/Photos" and the profile is "Home", rootDir is "Home/Photos".
     */
    public void setCurrentPath(String currentPath) {


        String dropboxRelative = resolvePath(null, currentPath);
        rootDir = getConfig().getName() + dropboxRelative;

    }


    /**
     * Delegates with the full extension set from FileExtensions.getAllExts().
     */
    @Override
    public List<String> loadRemoteList(AppCompatActivity activity, final Handler handler, String absolutePath) {
        return listRemoteFolder(activity, handler, absolutePath, FileExtensions.getAllExts());
    }

    /**
     * Waits for the cache and data sides to be idle, maps absolutePath to a Dropbox path, lists
     * that folder and saves each entry as a FileEntry string. On success it updates rootDir,
     * stores the list, sends 5010 and returns a copy. If the listing fails, it sends 5019, sets
     * dataBusy -99 and returns an empty list.
     */
    @Override
    public List<String> listRemoteFolder(final AppCompatActivity activity, final Handler handler, String absolutePath, String ext) {
        ensureAuthorized(activity);
        List<String> inventory = new ArrayList<>();
        try {
            ValueHolder.setValue(-1005);

            waitCacheIdle();
            waitDataIdle();

            dataBusy = 0;

            // A null activity returns null, which differs from the empty list returned on failure,
            // and dataBusy stays 0.
            if (activity == null) return null;
            AppUtils.sendMessage(handler, 5003);

            StoragePaths.toFtpRelative(activity, absolutePath);


            String resolved = StoragePaths.getRelativePath(activity, absolutePath);

            // Dropbox's API names its root folder with an empty string, so both null and "/" are
            // mapped to "".
            if (resolved == null || resolved.equals("/")) {
                resolved = "";
            }

            String parent;
            parent = getBasePath();


            // parent is the app-side path of the folder, used for the saved last path,
            // setCurrentPath and storeList; resolved is the path sent to Dropbox.
            parent = StoragePaths.toFtpRelative(activity, AppUtils.joinPath(parent, resolved));


            ImageStorage.getSettings().saveLastPath(activity, parent);
            com.dropbox.core.v2.files.ListFolderResult result = null;

            // Listing errors are swallowed, leaving result null, which sends control to the
            // failure path below.
            try {
                result = DropboxClientHolder.getClient().files().listFolder(resolved);
            } catch (Exception ignored) {
            }

            if (result != null) {
                for (com.dropbox.core.v2.files.Metadata metadata : result.getEntries()) {

                    // Each entry's path is built from resolved plus its name and then placed under
                    // getBasePath(), so stored paths use the app-side form.
                    String filepath = AppUtils.joinPath(resolved, metadata.getName());
                    filepath = AppUtils.joinPath(getBasePath(), filepath);

                    try {
                        if (metadata instanceof com.dropbox.core.v2.files.FileMetadata) {
                            com.dropbox.core.v2.files.FileMetadata file = (com.dropbox.core.v2.files.FileMetadata) metadata;
                            // An empty ext turns filtering off. Only files are filtered; non-file
                            // entries are kept.
                            if (!ext.isEmpty() && !AppUtils.hasExtension(filepath, ext)) {
                                continue;
                            }

                            FileEntry item = new FileEntry();


                            item.setPart(0, filepath);
                            item.setDirectory(false);
                            // The Dropbox id goes into source and the revision into remarks, which
                            // deleteEntries later passes on. The size fills both offset and
                            // fileSize, and the server modification time serves as both the
                            // created and the modified time.
                            item.setSource(file.getId());
                            item.setRemarks(file.getRev());
                            item.setOffset(file.getSize());
                            item.setFileSize(file.getSize());
                            item.setCreatedTime(file.getServerModified().getTime());
                            item.setModifiedTime(file.getServerModified().getTime());

                            inventory.add(item.toString());


                        } else {
                            // Entries that are not com.dropbox.core.v2.files.FileMetadata are stored hidden, with only their
                            // path set.
                            FileEntry item = new FileEntry();
                            item.setPart(0, filepath);
                            // Any non-file metadata, such as a folder, is marked as a directory
                            // and gets no size or times.
                            item.setDirectory(true);
                            inventory.add(item.toString());


                        }

                    } catch (Exception ignored) {
                    }
                }
                // Reached only when Dropbox returned a listing, even if it holds no entries.
                dataBusy = 1;

                // rootDir changes only on success, so a failed listing keeps the previous current
                // path.
                setCurrentPath(parent);

                storeList(activity, parent, inventory);

                ImageStorage.getSettings().setListPosition(0);
                ImageStorage.getSettings().putString("file_list_path", ImageStorage.getSettings().getCurrentPath());
                ImageStorage.getSettings().putStringList("file_list", inventory);
                AppUtils.sendMessage(handler, 5010);
                // The caller gets its own ArrayList, separate from the inventory object handed to
                // storeList and the settings.
                return new ArrayList<>(inventory);
            }

        } catch (Exception ignored) {
            // Anything added before the failure is discarded, so the failure path always works
            // with an empty list.
            inventory.clear();
        }
        // Reached only after a failed listing, with inventory empty, so the saved "file_list" is
        // replaced by an empty list.
        dataBusy = -99;
        ImageStorage.getSettings().putString("file_list_path", ImageStorage.getSettings().getCurrentPath());
        ImageStorage.getSettings().putStringList("file_list", inventory);
        AppUtils.sendMessage(handler, 5019);
        return inventory;

    }

    /**
     * Sends the local file to Dropbox through files().upload(...).getOutputStream(). The target is
     * the folder of the cache entry's root part plus the local file's name; for example, folder
     * "/Photos" and local file ".../a.jpg" give "/Photos/a.jpg". It returns true only when exactly
     * the file's length, measured before the copy, has been written.
     */
    @Override
    public boolean downloadChunk(AppCompatActivity activity, final Handler handler, String cacheFile, String localFile, long offset) {
        ensureAuthorized(activity);
        FileEntry cacheFileEntry;
        String cacheFileRelative = cacheFile;
        // A null or empty cache path becomes "/" before parsing; if FileEntry.parse still returns
        // null, the method returns false.
        if (cacheFileRelative == null || cacheFileRelative.isEmpty()) {
            cacheFileRelative = "/";
        }
        ValueHolder.setValue(-1020);
        boolean result = false;
        setCancelled(false);


        cacheFileEntry = FileEntry.parse(cacheFileRelative);
        if (cacheFileEntry == null) return false;

        String targetRelative = AppUtils.addTrailingSlash(StoragePaths.getRelativePath(activity, cacheFileEntry.getRootPart()));
        targetRelative = targetRelative + AppUtils.getFileName(localFile);


        File localTarget = new File(localFile);
        // A missing local file sets status -3 and returns before any Dropbox call.
        if (!localTarget.exists()) {
            ValueHolder.setValue(-3);
            return false;
        }
        setFileName(localFile);

        InputStream in = null;
        OutputStream out = null;
        com.dropbox.core.v2.DbxClientV2Base client;
        try {
            try {
                ValueHolder.setValue(-1020);
                setCancelled(false);

                client = DropboxClientHolder.getClient();
                in = ImageStorage.openInputStream(activity, localFile);


                if (in == null) {
                    return false;
                }

                out = client.files().upload(targetRelative).getOutputStream();
                if (out == null) {
                    return false;
                }
                // The expected length is taken from the file size, and the progress counters are
                // reset before message 5051 announces the transfer.
                setExpectedLength(localTarget.length());
                setBytesDownloaded(0);
                setFileName(localFile);
                AppUtils.sendMessage(handler, 5051);

                setCancelled(false);

                byte[] buffer = new byte[65536];

                int len;
                long lastProgressUpdate = 0;
                int retryCount = 0;
                long totalWritten = 0;
                boolean stopped = false;

                try {
                    while (true) {
                        if (isCancelled()) {
                            ValueHolder.setValue(-1021);
                            stopped = true;
                            break;
                        }
                        if (isStopRequested(activity, this)) {
                            ValueHolder.setValue(-1);
                            stopped = true;
                            break;
                        }

                        // The loop stops once the counted bytes reach the expected length, even if
                        // the source has more. Example: for a 100,000-byte file, the first read
                        // takes up to 65,536 bytes; the remaining 34,464 bytes are then read as
                        // 2,154 pieces of 16 bytes.
                        long remaining = getExpectedLength() - getBytesDownloaded();
                        if (remaining <= 0) break;
                        // the last 64 KiB are read in 16-byte pieces
                        long readLimit = remaining > 65536 ? 65536 : 16;

                        len = in.read(buffer, 0, (int) readLimit);
                        if (len < 0) break;

                        // Zero-length reads are retried up to 10,000 times; giving up leaves the
                        // byte count short, so result stays false.
                        if (len == 0) {
                            retryCount++;
                            if (retryCount > 10000) break;
                            continue;
                        }
                        out.write(buffer, 0, len);

                        setBytesDownloaded(getBytesDownloaded() + len);


                        // Message 5053 is sent each time at least 32,768 bytes have passed since
                        // the previous one.
                        if (getBytesDownloaded() - lastProgressUpdate >= 32768) {
                            lastProgressUpdate = getBytesDownloaded();
                            AppUtils.sendMessage(handler, 5053);
                        }

                        totalWritten += len;

                        if (totalWritten >= getExpectedLength()) {
                            break;
                        }
                    }

                    // On a normal exit both streams are closed and set to null so later cleanup
                    // skips them; success also requires the byte count to equal the expected
                    // length.
                    if (!stopped) {
                        in.close();
                        in = null;
                        out.close();
                        out = null;

                        if (getBytesDownloaded() == getExpectedLength()) {
                            result = true;
                            ValueHolder.setValue(0);
                        }
                    }
                } catch (Throwable e) {
                    // close what is still open and drop the partial remote file
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    // If a read or write threw before success, the remote target is deleted before
                    // the exception is rethrown to the outer catch blocks, which return result.
                    if (!result) {
                        try {
                            client.files().deleteV2(targetRelative);
                        } catch (Exception ignored) {
                        }
                    }
                    throw e;
                }

                // A cancel or stop has already set the status value (-1021 or -1); the open
                // streams are closed, the remote target is deleted and false is returned.
                if (stopped) {
                    in.close();
                    out.close();
                    try {
                        client.files().deleteV2(targetRelative);
                    } catch (Exception ignored) {
                    }
                    return false;
                }

                if (result) {
                    return true;
                }

                // size mismatch: remove the incomplete remote file
                try {
                    client.files().deleteV2(targetRelative);
                } catch (Exception ignored) {
                }
                return false;
            } finally {
                // The cancel flag is cleared so the next transfer does not start cancelled, and
                // the input stream is closed if still open.
                setCancelled(false);
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (IOException ignored) {
            // Both catch blocks call canRelease and return result, which is false unless success
            // was already recorded.
            canRelease(activity);
            return result;
        } catch (Exception ignored) {
            canRelease(activity);
            return result;
        }
    }

    /**
     * Always reports true without checking anything.
     */
    @Override
    public boolean canRelease(final Context context) {


        return true;
    }

    /**
     * Acts once per notifyConnected call: when the pending-save flag is set, it clears the flag
     * and completes the login with the stored login and a true flag. It always returns false.
     */
    @Override
    public boolean shouldLogin(final AppCompatActivity activity) {

        if (isPendingSave()) {

            try {
                clearPendingSave();

                ensureAuthorized(activity);
                auth.finishLogin(activity, getConfig().getLogin(), true);

            } catch (Exception ignored) {
            }
        }
        return false;
    }


    /**
     * Drops the cached client and stored user id, then either finishes login from the stored state
     * and reports CONNECT_OK, or starts a new authorization. Returns true once either path has
     * started, false for a null activity; an exception sets cacheBusy -99 and reports
     * CONNECT_ERROR.
     */
    @Override
    public boolean notifyConnected(final AppCompatActivity activity, final Handler handler) {
        boolean result = false;
        try {
            ensureAuthorized(activity);

            ValueHolder.setValue(-1005);
            waitCacheIdle();
            cacheBusy = 0;
            dataBusy = 0;

            if (activity == null) return false;

            // The flag is set before authorization starts, so shouldLogin can later finish that
            // login exactly once.
            markPendingSave();
            try {
                DropboxClientHolder.reset();
                auth.clearUserId(activity);

            } catch (Exception ignored) {
            }


            auth.isSameUser(activity, getConfig().getLogin());
            // forceRefresh, set after an invalid-token error, skips the stored token even when
            // finishLogin could use it.
            if (!forceRefresh && auth.finishLogin(activity, getConfig().getLogin(), false)) {


                sendStatus(OperationType.CONNECT_OK);

            } else {
                // A forced sign-in runs once, and its new token replaces the stored one.
                forceRefresh = false;
                ImageStorage.getSettings().getCloudState().ignoreSavedToken = true;
                requestAuthorization(activity);

            }

            result = true;

        } catch (Exception ignored) {
            cacheBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
        }
        return result;
    }

    /**
     * The varargs are copied into a list for deleteEntries; a null array makes Arrays.asList
     * throw, which is caught and returns false.
     */
    @Override
    public boolean deleteFiles(AppCompatActivity activity, final Handler handler, String... filePaths) {

        try {
            List<String> orig = new ArrayList<>(Arrays.asList(filePaths));
            return deleteEntries(activity, handler, orig);


        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Fetches the Dropbox file named by rootDir into the local path fileUrl. A local copy whose
     * size differs from the cached listing is deleted first; a copy matching fSize is reused
     * without any network call. Content URIs from the Dropbox provider are copied locally, and any
     * other path is streamed from files().download until end of stream.
     */
    @Override
    public boolean uploadFile(AppCompatActivity activity, final Handler handler, String filePath, String rootDir, long fSize, String fileUrl, boolean force) {
        ensureAuthorized(activity);
        ValueHolder.setValue(-1010);
        setCancelled(false);
        isReady = false;
        lastCachePath = "";

        FileEntry fileEntry = FileEntry.parse(fileUrl);
        if (fileEntry == null) {
            return false;
        }

        File localFile = new File(fileUrl);
        long localSize;

        // Example: if the cached listing of the parent folder says 2048 bytes and the local file
        // has 1024, the local file is deleted so it will be fetched again.
        if (localFile.exists() && localFile.isFile()) {
            try {
                localSize = localFile.length();
                String fPath = StoragePaths.toFtpRelative(activity, fileEntry.getRootPart());
                String parent = AppUtils.getParentDirectory(fPath);
                List<String> directoryItems = getCachedList(activity, parent);
                if (directoryItems != null) {
                    int index = indexOfItem(activity, directoryItems, fPath);
                    if (index >= 0) {
                        FileEntry listed = FileEntry.parse(directoryItems.get(index));
                        if (listed != null) {
                            if (localSize != listed.getFileSize()) {
                                // local copy differs in size from the listing
                                localFile.delete();
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
        localFile = new File(fileUrl);
        // Reuse needs a non-empty file of exactly fSize bytes, so fSize 0 never matches; its
        // modification time is set to now.
        if (localFile.exists() && localFile.isFile() && localFile.length() > 0 && localFile.length() == fSize) {
            localFile.setLastModified(System.currentTimeMillis());
            return true;
        }

        ValueHolder.setValue(-1010);
        //content://com.dropbox...
        if (rootDir.startsWith("content://com.dropbox")) {
            // isReady and lastCachePath describe the local copy; FileNotFoundException from
            // copyUriToCache is an IOException, so a failed copy returns false.
            isReady = true;

            try {
                lastCachePath = copyUriToCache(Uri.parse(rootDir), activity);
                return true;
            } catch (IOException ignored) {
            }
            return false;
        }


        com.dropbox.core.v2.DbxClientV2Base client;
        try {
            // If the client cannot be obtained, the method returns false before any stream is
            // opened, and the local file is left untouched.
            client = DropboxClientHolder.getClient();
        } catch (Exception ignored) {
            return false;
        }


        InputStream in = null;
        OutputStream out = null;

        // becomes false when the local file has to be removed again
        boolean valid = true;
        try {
            // filePath must parse as a FileEntry; otherwise false is returned while valid stays
            // true, so nothing is deleted.
            if (FileEntry.parse(filePath) == null) {
                return false;
            }
            // The Dropbox path is rootDir passed through resolvePath and joined under "/".
            String targetfile = rootDir;
            targetfile = resolvePath(activity, targetfile);
            targetfile = AppUtils.joinPath("/", targetfile);


            // An fSize of zero or less is replaced by 1, so the expected length is at least 1.
            long remoteSize = fSize;
            if (remoteSize <= 0) {
                remoteSize = 1;
            }

            setFileName(rootDir);
            setExpectedLength(remoteSize);
            setBytesDownloaded(0);


            AppUtils.sendMessage(handler, 5041);
            in = client.files().download(targetfile).getInputStream();
            if (in == null) {
                valid = false;
            } else {
                out = ImageStorage.openOutputStream2(activity, fileUrl);
                if (out == null) {
                    valid = false;
                } else {

                    byte[] buffer = new byte[65536];

                    long lastProgressUpdate = 0;
                    int retryCount = 0;
                    // Unlike the loop in downloadChunk, this one has no length cap and reads until
                    // end of stream, so the byte counter may exceed the expected length.
                    while (true) {
                        if (isCancelled()) {
                            ValueHolder.setValue(-1011);
                            valid = false;
                            break;
                        }
                        if (isStopRequested(activity, this)) {
                            ValueHolder.setValue(-1);
                            valid = false;
                            break;
                        }
                        int len = in.read(buffer);
                        if (len < 0) break;
                        if (len == 0) {
                            retryCount++;
                            if (retryCount > 10000) break;
                            continue;
                        }
                        out.write(buffer, 0, len);
                        setBytesDownloaded(getBytesDownloaded() + len);
                        if (getBytesDownloaded() - lastProgressUpdate >= 32768) {
                            lastProgressUpdate = getBytesDownloaded();
                            AppUtils.sendMessage(handler, 5043);
                        }
                    }
                    // Streams are closed here only on success; on a cancel or stop the finally
                    // block closes them and removes the partial file.
                    if (valid) {
                        in.close();
                        in = null;
                        out.close();
                        out = null;
                    }
                }
            }

        } catch (Exception ignored) {
            valid = false;
        } finally {
            setCancelled(false);

            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }

            // Any failure, whether a null stream, cancel, stop or exception, deletes whatever
            // exists at fileUrl.
            if (!valid) {
                try {
                    File partial = new File(fileUrl);
                    if (partial.exists()) {
                        partial.delete();
                    }
                } catch (Exception ignored) {
                }

            }
        }

        // True means the stream was read to its end without failure; the byte count is not
        // compared with fSize.
        return valid;

    }

    /**
     * The local target path comes from rootDir through StoragePaths.toAbsolutePath, then the fetch
     * is done by uploadFile.
     */
    @Override
    public boolean syncFile(AppCompatActivity activity, final Handler handler, String filePath, String rootDir, long fileSize, boolean force) {
        String fileUrl;

        fileUrl = StoragePaths.toAbsolutePath(activity, rootDir);
        return uploadFile(activity, handler, filePath, rootDir, fileSize, fileUrl, force);

    }

    /**
     * rootDir is converted to the app-relative form, so setCurrentPath stores the profile name
     * followed by its resolved path.
     */
    @Override
    public void findRootDir(AppCompatActivity activity, String rootDir) {

        String newrootDir;

        newrootDir = StoragePaths.toFtpRelative(activity, rootDir);

        setCurrentPath(newrootDir);

    }

    /**
     * Moves the Dropbox item at fileName's relative path to oringnalFileName's relative path. It
     * returns true whenever no exception occurs; the status value is set to 0 only when moveV2
     * returns metadata.
     */
    @Override
    public boolean deleteFile(AppCompatActivity activity, Handler handler, String filePath, String fileName, String oringnalFileName) {
        try {
            ensureAuthorized(activity);
            ValueHolder.setValue(-1006);
            String origPath = StoragePaths.getRelativePath(activity, fileName);
            String newPath = StoragePaths.getRelativePath(activity, oringnalFileName);
            if (DropboxClientHolder.getClient().files().moveV2(origPath, newPath) != null) {
                ValueHolder.setValue(0);
            }

            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Returns true without doing anything; the account callbacks call it before logging out.
     */
    public boolean closeSession(AppCompatActivity activity) {
        return true;
    }

}
