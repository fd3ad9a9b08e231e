/*
 * Connects the app's file-source framework to OneDrive through the OneDrive SDK. It builds a
 * client config with MSA and ADAL authenticators, logs in, and keeps the built client in an atomic
 * reference that the other methods read through getClient. notifyConnected is the entry point: it
 * reuses an existing client or starts a login whose callback saves a OneDrive profile and reports
 * the connect status. Listing resolves a folder path to an item id, pages through the folder's
 * children and stores them as serialized FileEntry strings in the cache and settings. Other
 * methods delete or rename items by id, PUT a local file's bytes under the root folder, and stream
 * an item's content to a local path, setting cacheBusy and dataBusy to 0 before work, 1 on success
 * and -99 on failure.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.PermissionHelper;
import app.catalog.ServerProfile;
import app.catalog.ValueHolder;

import com.alvario.easyview.cloud.support.BuildType;
import com.alvario.easyview.cloud.OneDriveHelper.ClientCallback;
import com.alvario.easyview.settings.AppConfig;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.microsoft.identity.client.IAccount;
import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.MSAAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.DefaultClientConfig;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.extensions.IItemCollectionRequestBuilder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.OneDriveClient;
import com.onedrive.sdk.generated.BaseItem;
import com.onedrive.sdk.generated.IBaseItemCollectionRequestBuilder;
import com.onedrive.sdk.http.IBaseCollectionPage;
import com.onedrive.sdk.logger.LoggerLevel;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class OneDriveProvider extends FileSource {

    /**
     * Returned by scopesFor for a null account or any account whose authority does not contain
     * microsoftonline.com.
     */
    public static final String[] DEFAULT_SCOPES = { "Files.ReadWrite.All", "User.Read", "openid", "email", "profile"};
    /**
     * Returned by scopesFor for microsoftonline.com authorities, and always by the MSA
     * authenticator's getScopes.
     */
    public static final String[] MSA_SCOPES = {"wl.offline_access", "onedrive.readwrite", "onedrive.appfolder"};

    /**
     * Debug builds win over build type; otherwise APK builds get the APK config and every other
     * build type gets the AAB config. For example, a non-debug APK build returns
     * ms_auth_config_apk.
     */
    public static int getAuthConfigResId() {
        if(AppConfig.isDebug) {
            return  com.alvario.easyview.R.raw.ms_auth_config_debug;
        }
        else if(BuildType.APK == AppConfig.buildType) {
            return com.alvario.easyview.R.raw.ms_auth_config_apk;
        }
        else {
            return com.alvario.easyview.R.raw.ms_auth_config_aab;
        }
    }

    /**
     * Uses the same precedence as getAuthConfigResId, so the redirect URI always comes from the
     * same build variant as the auth config. It is read by the ADAL authenticator's
     * getRedirectUrl.
     */
    public static int getRedirectUriResId() {
        if(AppConfig.isDebug) {
            return  com.alvario.easyview.R.string.onedrive_redirect_uri_debug;
        }
        else if(BuildType.APK == AppConfig.buildType) {
            return com.alvario.easyview.R.string.onedrive_redirect_uri_apk;
        }
        else {
            return com.alvario.easyview.R.string.onedrive_redirect_uri_aab;
        }
    }

    /**
     * Chooses scopes from the account's authority string; a null account falls through to
     * DEFAULT_SCOPES without calling getAuthority.
     */
    public static String[] scopesFor(IAccount account) {
        if (account != null && account.getAuthority().contains("microsoftonline.com")) {
            return MSA_SCOPES;
        }

        return DEFAULT_SCOPES;
    }
    /**
     * Both authenticators read the client id from resources through the captured activity each
     * time the SDK calls getClientId, so the activity passed here is held for the config's
     * lifetime.
     */
    public static IClientConfig createClientConfig(final AppCompatActivity activity) {

        IClientConfig  config = DefaultClientConfig.createWithAuthenticators(
                new MSAAuthenticator() {
                    @Override
                    public String getClientId() {
                        return AppUtils.getStringResource(activity, com.alvario.easyview.R.string.onedrive_client_id);
                    }
                    @Override
                    public String[] getScopes() {
                        return MSA_SCOPES;
                    }
                },
                new ADALAuthenticator() {
                    @Override
                    public String getClientId() {
                        return AppUtils.getStringResource(activity, com.alvario.easyview.R.string.onedrive_client_id);
                    }

                    @Override
                    protected String getRedirectUrl() {
                        int redirectId = getRedirectUriResId();
                        return AppUtils.getStringResource(activity, redirectId);
                    }
                }
        );
        // Debug logging is switched on for every build, not only when AppConfig.isDebug is set.
        config.getLogger().setLoggingLevel(LoggerLevel.Debug);

        return  config;
    }

    /**
     * Holds the SDK client built by a successful login. login sets it, shouldLogin clears it, and
     * getClient reads it; being atomic, a client set from the SDK callback is seen by other
     * threads.
     */
    private final AtomicReference<IOneDriveClient> clientRef = new AtomicReference<>();

    /**
     * The wrapped callback stores the client before forwarding success, so resultCallback.success
     * can already rely on getClient. A null resultCallback is allowed. If building the request
     * throws synchronously, neither callback runs; instead cacheBusy becomes -99 and CONNECT_ERROR
     * is sent.
     */
    private synchronized void login(final AppCompatActivity activity, final ICallback<Void> resultCallback) {
        ICallback<IOneDriveClient> callback = new ClientCallback<IOneDriveClient>(activity) {
            @Override
            public void success(final IOneDriveClient oneDriveClient) {
                clientRef.set(oneDriveClient);
                if(null != resultCallback) {
                    resultCallback.success(null);
                }
            }

            @Override
            public void failure(final ClientException error) {
                if(null != resultCallback) {
                    resultCallback.failure(error);
                }
            }
        };
        try {
            new OneDriveClient.Builder()
                    .fromConfig(createClientConfig(activity))
                    .loginAndBuildClient(activity, callback);
        } catch (Exception e) {
            cacheBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
        }
    }

    /**
     * Throws UnsupportedOperationException instead of returning null while no client exists.
     * notifyConnected catches exactly this exception to start a login. Elsewhere it reaches the
     * caller's catch block, or propagates where the call sits outside a try, as in
     * listRemoteFolder, downloadChunk and uploadFile.
     */
    private synchronized IOneDriveClient getClient() {
        if(clientRef.get()==null) {
            throw new UnsupportedOperationException("Unable to generate a new service object");
        }
        return clientRef.get();
    }

    /**
     * True on KitKat (API 19) and later.
     */
    public static boolean isSdkSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    /**
     * A per-instance copy of the client, refreshed from getClient at the start of most operations.
     * shouldLogin treats null as never connected, and deleteAll checks this field directly without
     * refreshing it.
     */
    private IOneDriveClient oneDriveClient;
    // Call-back when client is ready
    private ICallback<Void> loginCallback;
    private final PermissionHelper unusedHelper = null;

    /**
     * Sets the protocol and a cache directory name built from the suffix, here
     * "easyview.ftp.cache.OneDrive", and pushes the protocol into the shared config before any
     * connect call.
     */
    public OneDriveProvider() {
        super();
        sourceType = ServerProfile.Protocol.ONEDRIVE;
        baseSuffix = "OneDrive";
        cacheDirName =  "easyview.ftp.cache." + baseSuffix;
        getConfig().setProtocol(sourceType);
        dataBusy = 0;
    }

    /**
     * Runs after a successful connect. It marks the config as a OneDrive login and saves a
     * matching profile. Message 5009 is sent only when saveProfile reports true, and any exception
     * is swallowed so the connect flow still finishes.
     */
    private void registerAccount(Context context) {
        try {
            getConfig().setProtocol(ServerProfile.Protocol.ONEDRIVE);
            getConfig().setLogin("onedrive");

            // Save the OneDrive profile; notify when it was stored
            ServerProfile profile = new ServerProfile();
            profile.setProtocol(ServerProfile.Protocol.ONEDRIVE);
            profile.setLogin("onedrive");
            if(AppSettings.saveProfile(context, profile, true)) {
                AppUtils.sendMessage(handler, 5009);
            }
        }
        catch(Exception ignored) {
            //
        }
    }

    @Override
    public void connectAccount(AppCompatActivity activity, ServerProfile.Protocol protocol) {
        // Adds nothing to the base behaviour; it only delegates.
        super.connectAccount(activity, protocol);
    }

    /**
     * On API 23 and later the result depends on the GET_ACCOUNTS permission being granted. Older
     * APIs, or an exception during the check, count as supported.
     */
    @Override
    public boolean isSupported(AppCompatActivity activity) {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                return  activity.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
            }
        } catch (Exception ignored) {
           //
        }
        return true; // API < 23: quyền cài sẵn, cho qua
    }

    /**
     * Deletes one item by the OneDrive id stored in the entry's source field. It waits for both
     * busy flags to go idle first, and returns true only when the delete request returns without
     * throwing. dataBusy stays 0 if the request fails.
     */
    public boolean deleteFile(AppCompatActivity activity, Handler handler, String fileName) {
        try {
            waitCacheIdle();
            waitDataIdle();

            ValueHolder.setValue(-1000);

            oneDriveClient = getClient();
            if(null == oneDriveClient) {
                return false;
            }
            ValueHolder.setValue(-1030);

            // fileName must be a serialized FileEntry such as listRemoteFolder produces; a plain
            // path yields no id and returns false.
            FileEntry entry = FileEntry.parse(fileName);
            if(null == entry) {
                return false;
            }

            String fileID = entry.getSource();
            if(null == fileID || fileID.isEmpty()) {
                return false;
            }
            dataBusy = 0;
            oneDriveClient.getDrive().getItems(fileID).buildRequest().delete();

            dataBusy = 1;
            ValueHolder.setValue(0);
            return true;
        }
        catch (Exception ignored) {
            //
        }
        return false;
    }

    /**
     * Logs out and clears both the atomic reference and the field. It returns true only when a
     * logout actually happened; a provider that never connected, or a client without an
     * authenticator, returns false.
     */
    @Override
    public boolean shouldLogin(AppCompatActivity activity) {
        try {
            if(null == oneDriveClient) {
                return false;
            }
            oneDriveClient = getClient();
            if(oneDriveClient.getAuthenticator() != null) {
                oneDriveClient.getAuthenticator().logout();
                try {
                    clientRef.set(null);
                } catch (Exception ignored) {
                    //
                }
                oneDriveClient = null;
                return true;
            }
        }
        catch (Exception ignored) {}

        return false;
    }

    /**
     * Returns true once a connection exists or a login has been started; the final outcome of a
     * login arrives later through loginCallback as a CONNECT_OK or CONNECT_ERROR status.
     */
    @Override
    public boolean notifyConnected(AppCompatActivity activity, Handler handler) {
        try {
            ValueHolder.setValue(-1005);
            waitCacheIdle();
            cacheBusy = 0;
            dataBusy = 0;

            if(null == activity) {
                return false;
            }
            markPendingSave();

            // Thiết lập callback khi login xong
            if (loginCallback == null) {
                loginCallback = new ClientCallback<Void>(activity) {
                    @Override
                    public void success(Void result) {
                        registerAccount(activity);
                        dataBusy = 1;
                        sendStatus(OperationType.CONNECT_OK);
                    }

                    @Override
                    public void failure(ClientException ex) {
                        dataBusy = -99;
                        sendStatus(OperationType.CONNECT_ERROR);
                    }
                };
            }
        }
        catch (Exception ignored) {
            cacheBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }

        try {
            // Failures of the base connect step are ignored so the client check below still runs.
            connectAccount(activity, ServerProfile.Protocol.ONEDRIVE);
        }
        catch (Exception ignored) {}

        try {
            // Set before the client check, so OneDrive becomes the default protocol even if the
            // login later fails.
            CloudConfig.defaultProtocol = ServerProfile.Protocol.ONEDRIVE;

            try {
                // An existing client connects at once and sets cacheBusy, while the login path
                // reports through dataBusy inside the callback.
                oneDriveClient = getClient();
                registerAccount(activity);

                cacheBusy = 1;
                sendStatus(OperationType.CONNECT_OK);
                return true;
            } catch (UnsupportedOperationException e) {
                // Chưa có → login
                login(activity, loginCallback);
                // Returns true while the login is still pending; callers must wait for the status
                // message.
                return true;
            }
        }
        catch (Exception ignored) {
            cacheBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }
    }

    /**
     * Converts the path to its FTP-relative form before storing it as rootDir through updatePath.
     */
    @Override
    public void findRootDir(AppCompatActivity activity, String s) {
        s = StoragePaths.toFtpRelative(activity, s);
        updatePath(s);
    }

    /**
     * Copies the varargs into a modifiable list for deleteAll. A null array makes Arrays.asList
     * throw, and the catch turns that into false.
     */
    @Override
    public boolean deleteFiles(AppCompatActivity activity, Handler handler, String... fileNames) {
        try {
            List<String> inputFiles = new ArrayList<String>(Arrays.asList(fileNames));
            return deleteAll(activity, handler, inputFiles);
        } catch (Exception ignored) {
            //
        }
        return false;
    }

    /**
     * Renames rather than deletes: it PATCHes only the name of the item whose id is in
     * sourcePath's source field. The new name is the last segment of the resolved newName. For
     * example, newName "/x/Photo.JPG" gives "Photo.JPG", and a returned name "photo.jpg" still
     * counts as success because the comparison ignores case.
     */
    @Override
    public boolean deleteFile(AppCompatActivity activity, Handler handler, String sourcePath, String sourceName, String newName) {
        try {
            waitCacheIdle();
            waitDataIdle();

            ValueHolder.setValue(-1000);

            oneDriveClient = getClient();
            if(null == oneDriveClient) {
                return false;
            }
            ValueHolder.setValue(-1006);

            FileEntry entry = FileEntry.parse(sourcePath);
            if(null == entry) {
                return false;
            }

            String fileID = entry.getSource();
            if(null == fileID || fileID.isEmpty()) {
                return false;
            }

            AppUtils.getFileName(resolvePath(activity, sourceName));
            String targetName = AppUtils.getFileName(resolvePath(activity, newName));

            dataBusy = 0;
            // Update the item with the new name
            Item newItem = new Item();
            newItem.id = fileID;
            newItem.name = targetName;
            BaseItem returnedItem = oneDriveClient.getDrive().getItems(newItem.id)
                    .buildRequest()
                    .patch(newItem);

            if(null == returnedItem) {
                return false;
            }

            if(!returnedItem.name.equalsIgnoreCase(newItem.name)) {
                return false;
            }

            dataBusy = 1;
            ValueHolder.setValue(0);
            return true;
        }
        catch (Exception ignored) {
            //
        }
        return false;
    }

    /**
     * Uploads the local file to OneDrive, although the method name says download. Both paths must
     * parse as FileEntry, and the local file must exist, or it returns false; a missing file also
     * sets ValueHolder to -3. An empty remotePath becomes "/".
     */
    @Override
    public boolean downloadChunk(AppCompatActivity activity, Handler handler, String remotePath, String localPath, long remoteSize) {
        if(null == remotePath || remotePath.isEmpty()) {
            remotePath = "/";
        }

        ValueHolder.setValue(-1020);
        boolean uploaded = false;
        FileSource.setCancelled(false);
        setExpectedLength(1);
        setBytesDownloaded(-1);

        // Final local file path
        FileEntry entry = FileEntry.parse(localPath);
        if(null == entry) {
            return false;
        }

        entry = FileEntry.parse(remotePath);
        if(null == entry) {
            return false;
        }

        remotePath = StoragePaths.getRelativePath(activity, entry.getRootPart());
        // Only the file name part of this path is used for the upload. For example, a remote
        // folder of "Pics" with localPath "/sdcard/a.jpg" gives "Pics/a.jpg", but the item is
        // written as "a.jpg" under root.
        final String relativePath = AppUtils.addTrailingSlash(remotePath) + AppUtils.getFileName(localPath);

        File localFile = new File(localPath);
        if (!localFile.exists()) {
            ValueHolder.setValue(-3);
            return false;
        }

        oneDriveClient = getClient();
        if(null == oneDriveClient) {
            return false;
        }

        setFileName(localPath);

        FileSource.setCancelled(false);
        setExpectedLength(1);
        setBytesDownloaded(-1);

        InputStream localInput = null;
        try {
            try {
                ValueHolder.setValue(-1020);
                FileSource.setCancelled(false);
                setExpectedLength(1);
                setBytesDownloaded(-1);

                String relativeFileName = AppUtils.getFileName(relativePath);
                AppUtils.getParentDirectory(relativePath);

                localInput = ImageStorage.openInputStream(activity, localPath);
                if(null == localInput) {
                    return false;
                }

                // The whole file is read into memory and sent in a single PUT, so the file size is
                // limited by available heap.
                byte[] bytes = AppUtils.readAllBytes(localInput);
                localInput.close();
                localInput = null;

                // Upload the whole file as the content of a child of the root folder
                oneDriveClient.getDrive()
                        .getItems("root")
                        .getChildren()
                        .byId(relativeFileName)
                        .getContent()
                        .buildRequest()
                        .put(bytes);
                // Set only after put returns, so the outer catch returns false for any failure
                // during the request.
                uploaded = true;

                ValueHolder.setValue(0);
                return uploaded;
            }
            finally {
                if(null != localInput) {
                    try {
                        localInput.close();
                    } catch(Exception ignored) {
                        //
                    }
                }
                FileSource.setCancelled(false);
            }
        }
        catch (Exception ignored) {
            // Any exception still goes through canRelease, which here only returns true.
            canRelease(activity);
            return uploaded;
        }
    }

    /**
     * Has nothing to release for this provider, so it always reports true.
     */
    @Override
    public boolean canRelease(Context context) {
        return true;
    }

    /**
     * Sets rootDir to the config name followed by the resolved path; no Context is passed to
     * resolvePath.
     */
    public void updatePath(final String activePath) {
        rootDir = getConfig().getName() + resolvePath(null, activePath);
    }

    /**
     * Lists a folder with the filter set to every known extension.
     */
    @Override
    public List<String> loadRemoteList(AppCompatActivity activity, Handler handler, String remotePath) {
        return listRemoteFolder(activity, handler, remotePath, FileExtensions.getAllExts());
    }

    /**
     * Resolves the folder's item id, first from the entry's source, then "root" for the base path,
     * then the recent path-to-id pairs, then the cached listing of the parent folder, and finally
     * falls back to "root". It then pages through the children and returns serialized entries, and
     * it returns null only for a null activity.
     */
    @Override
    public List<String> listRemoteFolder(AppCompatActivity activity, Handler handler, String abPath, String extensions) {
        List<String> result = new ArrayList<>();

        if(null == activity) {
            return  null;
        }
        oneDriveClient = getClient();
        if(null == oneDriveClient) {
            return  null;
        }
        try {
            ValueHolder.setValue(-1005);
            waitCacheIdle();
            waitDataIdle();

            dataBusy = 0;

            FileEntry entry;
            String tempAbPath;
            String fileID = "";

            entry = FileEntry.parse(abPath);
            if(null != entry) {
                fileID = entry.getSource();
                abPath = entry.getRootPart();
            }

            tempAbPath = StoragePaths.toFtpRelative(activity, abPath);
            tempAbPath = AppUtils.stripTrailingSlash(tempAbPath);

            // The base path always maps to the drive root, overriding any source id parsed from
            // the entry.
            if(tempAbPath.equals(getBasePath())) {
                fileID = "root";
            }

            // Looks up an id saved by addRecentPair during an earlier listing of this path.
            if(null == fileID || fileID.isEmpty()) {
                fileID = findPairValue(activity, tempAbPath);
            }

            if(null == fileID || fileID.isEmpty()) {
                fileID = findPairValue(activity, tempAbPath);
            }

            // Falls back to the parent folder's cached listing: the entry matching abPath carries
            // the folder's id in its source field.
            if(null == fileID || fileID.isEmpty()) {
                String remotePath = StoragePaths.toFtpRelative(activity, abPath);
                remotePath = AppUtils.getParentPath(remotePath);
                List<String> fileList = getCachedList(activity, remotePath);
                if(null != fileList) {
                    int fileIdx = indexOfItem(activity, fileList, abPath);
                    if(fileIdx >= 0) {
                        entry = FileEntry.parse(fileList.get(fileIdx));
                        if(null != entry) {
                            fileID = entry.getSource();
                        }
                    }
                }
            }

            // A path that cannot be resolved lists the drive root rather than failing.
            if(null == fileID || fileID.isEmpty()) {
                fileID = "root";
            }

            AppUtils.sendMessage(handler, 5003);

            tempAbPath = StoragePaths.toFtpRelative(activity, abPath);
            // Children of the root are named under the base path, so entries stay consistent with
            // the base-path check above.
            if(fileID.equals("root")) {
                tempAbPath = getBasePath();
            }
            AppUtils.joinPath(fileID, "files");

            // Collect all pages of the folder's children
            List<Item> items = new ArrayList<>();
            IBaseItemCollectionRequestBuilder ibBuilder = oneDriveClient.getDrive()
                    .getItems(fileID)
                    .getChildren();

            if(null != ibBuilder) {
                try {
                    // Follows getNextPage until it returns null. An error on a later page keeps
                    // the pages already collected and still lists them.
                    while (ibBuilder != null) {
                        final IBaseCollectionPage iPages = ibBuilder.buildRequest().get();
                        if (iPages == null) break;
                        final List<Item> currentPage = (List<Item>) iPages.getCurrentPage();
                        if (currentPage == null) break;
                        items.addAll(currentPage);
                        ibBuilder = (IItemCollectionRequestBuilder) iPages.getNextPage();
                    }
                } catch (Exception ignored) {
                    //
                }
                // One FileEntry is cleared and refilled for each item, and toString takes a
                // snapshot before the next item. Folders are never filtered; files are kept only
                // when hasExtension accepts them against a non-empty extensions value.
                for (Item item : items) {
                    entry.clearParts();
                    final String itemName = item.name;
                    final boolean isFolder = item.folder != null;
                    if (!isFolder && (null != extensions) && !extensions.isEmpty()) {
                        if (!AppUtils.hasExtension(itemName, extensions)) {
                            continue;
                        }
                    }
                    final String itemPath = AppUtils.joinPath(tempAbPath, itemName);

                    entry.setPart(0, itemPath);
                    // Offset and file size both take the item's size, and the created and modified
                    // times both come from lastModifiedDateTime.
                    entry.setOffset(item.size);
                    entry.setFileSize(item.size);
                    entry.setCreatedTime(item.lastModifiedDateTime.getTimeInMillis());
                    entry.setModifiedTime(item.lastModifiedDateTime.getTimeInMillis());
                    entry.setDirectory(isFolder);
                    entry.setSource(item.id);
                    // The creator field stores the parent folder's id, which ties each entry to
                    // the listing it came from.
                    entry.setCreator(fileID);

                    // For quick access
                    addRecentPair(activity, item.id, itemPath);
                    result.add(entry.toString());
                }
                dataBusy = 1;
                // Records the listed folder itself, which lets a later listing of the same path
                // find its id through the recent pairs.
                addRecentPair(activity, fileID, tempAbPath);
                updatePath(tempAbPath);

                // Caches the listing so getCachedList can later resolve names and sizes in this
                // folder without a network call.
                storeList(activity, tempAbPath, result);

                ImageStorage.getSettings().setListPosition(0);

                // Saves the current path, with the folder id as its source, next to the list in
                // settings, so the list is stored together with the folder it came from.
                FileEntry tempItem = new FileEntry();
                tempItem.setPart(0, ImageStorage.getSettings().getCurrentPath());
                tempItem.setSource(fileID);
                ImageStorage.getSettings().putString("file_list_path", tempItem.toString());
                ImageStorage.getSettings().putStringList("file_list", result);
                AppUtils.sendMessage(handler, 5010);
                // Returns a copy, so callers cannot change the stored result list.
                return new ArrayList<>(result);
            }
        }
        catch (Exception ignored) {}
        // Reached after any exception or a null children builder. It sets dataBusy to -99, saves
        // an empty list, sends 5019 and returns that empty list rather than null.
        dataBusy = -99;
        result.clear();

        ImageStorage.getSettings().putString("file_list_path", ImageStorage.getSettings().getCurrentPath());
        ImageStorage.getSettings().putStringList("file_list", result);
        AppUtils.sendMessage(handler, 5019);

        return result;
    }

    /**
     * Downloads the remote item's content into destPath, although the method name says upload. A
     * local copy whose size differs from the cached listing is deleted first, and a copy whose
     * length equals remoteSize is kept without any transfer.
     */
    @Override
    public boolean uploadFile(AppCompatActivity activity, Handler handler, String remotePath, String sourceName, long remoteSize, String destPath, boolean deleteOld) {
        ValueHolder.setValue(-1010);
        FileSource.setCancelled(false);
        isReady = false;
        lastCachePath = "";

        FileEntry entry = FileEntry.parse(destPath);
        if(null == entry) {
            return false;
        }
        File localFile = new File(destPath);
        // For example, if the cached listing records 2048 bytes but the local file has 1000, the
        // local copy is deleted so it is fetched again.
        if(localFile.exists() && localFile.isFile()) {
            try {
                long sourceLength = localFile.length();
                String fileName = StoragePaths.toFtpRelative(activity, entry.getRootPart());
                List<String> fileList = getCachedList(activity, AppUtils.getParentDirectory(fileName));
                if(null != fileList) {
                    int fileIdx = indexOfItem(activity, fileList, fileName);
                    if(fileIdx >= 0) {
                        FileEntry itemEtry = FileEntry.parse(fileList.get(fileIdx));
                        if(null != itemEtry) {
                            if(sourceLength != itemEtry.getFileSize()) {
                                localFile.delete();
                            }
                        }
                    }
                }
            }
            catch (Exception ignored) {
                //
            }
        }

        localFile = new File(destPath);
        // A non-empty local file whose length equals remoteSize, for example 2048 and 2048, only
        // has its timestamp refreshed and returns true. A zero-length file never matches.
        if(localFile.exists() && localFile.isFile() && localFile.length() > 0) {
            if(localFile.length() == remoteSize) {
                localFile.setLastModified(System.currentTimeMillis());
                return true;
            }
        }

        oneDriveClient = getClient();
        if(null == oneDriveClient) {
            return false;
        }

        ValueHolder.setValue(-1010);

        String remoteFolder = AppUtils.getParentDirectory(sourceName);
        remoteFolder = StoragePaths.toFtpRelative(activity, remoteFolder);

        // Names starting with this literal prefix are marked ready and return true without any
        // transfer; only a Uri.parse exception makes this branch return false.
        if(sourceName.startsWith("a" + "$" + "a" + "$" + "a")) {
            isReady = true;
            try {
                Uri iuri = Uri.parse(sourceName);
            } catch (Exception ignored) {
                return false;
            }
            return true;
        }

        InputStream iStream = null;
        OutputStream oStream = null;

        boolean successful = true;
        try {
            String fileID;
            try {
                entry = FileEntry.parse(remotePath);
                if(null == entry) {
                    return false;
                }

                // The id comes from the entry's source, then from recent pairs by remotePath, then
                // from a cached or freshly loaded listing of the folder, where the entry whose
                // root part equals sourceName (ignoring case) supplies it.
                fileID = entry.getSource();
                if(null == fileID || fileID.isEmpty()) {
                    fileID = findPairValue(activity, remotePath);
                }
                if(null == fileID || fileID.isEmpty()) {
                    List<String> fileList = getCachedList(activity, remoteFolder);

                    if(null == fileList) {
                        fileList = loadRemoteList(activity, handler, remotePath);
                    }
                    if(null == fileList) {
                        return false;
                    }
                    for(String item: fileList) {
                        entry = FileEntry.parse(item);
                        if(null == entry) {
                            continue;
                        }
                        if(entry.getRootPart().equalsIgnoreCase(sourceName)) {
                            fileID = entry.getSource();
                            break;
                        }
                    }
                }

                if(null == fileID || fileID.isEmpty()) {
                    successful = false;
                    return false;
                }

                // Keeps the expected length positive when the remote size is unknown or zero.
                if(remoteSize <= 0) {
                    remoteSize = 1;
                }

                setFileName(sourceName);
                setExpectedLength(remoteSize);
                setBytesDownloaded(0);
                AppUtils.sendMessage(handler, 5041);
            }
            catch (Exception ignored) {
                successful = false;
                return false;
            }

            try {
                // The SDK returns the item's raw content stream; any failure here ends with the
                // partial local file removed in finally.
                iStream = oneDriveClient.getDrive().getItems(fileID).getContent().buildRequest().get();
            } catch (Exception ignored) {
                successful = false;
                return false;
            }
            if(null == iStream) {
                successful = false;
                return false;
            }

            try {
                int transferVolum = 0;
                byte[] buffer = new byte[64 * 1024];

                oStream = ImageStorage.openOutputStream2(activity, destPath);
                if(null == oStream) {
                    successful = false;
                    return false;
                }

                int noDataCount = 0;
                long triggerInterval = 32 * 1024; // 32 KB
                long lastTriggerBytes = 0;
                // Cancellation and stop requests are checked before each read, so a stop takes
                // effect within one buffer of 64 KB.
                while (true) {
                    if (isCancelled()) {
                        ValueHolder.setValue(-1011);
                        successful = false;
                        return false;
                    }
                    if(isStopRequested(activity, this)) {
                        ValueHolder.setValue(-1);
                        successful = false;
                        return false;
                    }

                    transferVolum = iStream.read(buffer);

                    if (transferVolum < 0) {
                        break;
                    }
                    // The counter is never reset, so it counts every zero-length read in the
                    // transfer; going past 10000 ends the loop as if the stream had finished, and
                    // the result stays successful.
                    if(transferVolum == 0) { // Chưa xong vẫn còn chờ
                        noDataCount += 1;
                        if(noDataCount > 10000) {
                            break; // Time out
                        }
                        continue;
                    }

                    oStream.write(buffer, 0, transferVolum);
                    setBytesDownloaded(getBytesDownloaded() + transferVolum);

                    // Only notify on UI if progress crosses a 32KB boundary
                    if ((getBytesDownloaded() - lastTriggerBytes) >= triggerInterval) {
                        // With 20000-byte reads, no message follows the first read, one follows
                        // the second at 40000 bytes, and the next comes at 72768 or more. Full 64
                        // KB reads send one message per read.
                        lastTriggerBytes = getBytesDownloaded();

                        AppUtils.sendMessage(handler, 5043);
                    }
                }

                iStream.close();
                iStream = null;

                oStream.flush();
                oStream.close();
                oStream = null;
            } catch (Exception ignored) {
                successful = false;
            }
            return successful;
        }
        finally {
            FileSource.setCancelled(false);
            if(null != iStream) {
                try {
                    iStream.close();
                } catch (Exception ignored) {
                    //
                }
            }
            if(null != oStream) {
                try {
                    oStream.close();
                } catch (Exception ignored) {
                    //
                }
            }
            // Every failed path, including cancellation and stop requests, removes the partial
            // destination file so it is not later taken as a complete copy.
            if(!successful) {
                try {
                    File tempFile = new File(destPath);
                    if(tempFile.exists()) {
                        tempFile.delete();
                    }
                } catch (Exception ignored) {
                    //
                }
            }
        }
    }

    /**
     * Derives the local destination from sourceName through getVolumeName and reuses uploadFile's
     * download-and-skip logic.
     */
    @Override
    public boolean syncFile(AppCompatActivity activity, Handler handler, String remotePath, String sourceName, long remoteSize, boolean deleteOld) {
        return uploadFile(activity, handler, remotePath, sourceName, remoteSize, StoragePaths.getVolumeName(activity, sourceName), deleteOld);
    }

    /**
     * Deletes each parseable entry through the single-item deleteFile, which waits for idle flags
     * itself, and adds each success to the history. It needs the oneDriveClient field to be set
     * already, since it does not call getClient. A null or empty list returns false, and the
     * result is true only when getAddedCount is above zero after the loop.
     */
    public boolean deleteAll(AppCompatActivity activity, Handler handler, List<String> inputFiles) {
        try {
            FileSource.setCancelled(false);
            resetCounts();

            ValueHolder.setValue(-1030);

            if(null == oneDriveClient) {
                return false;
            }

            if(inputFiles == null || inputFiles.size() == 0) {
                return false;
            }
            ValueHolder.setValue(-1000);

            AppUtils.sendMessage(handler, 5031);

            ValueHolder.setValue(-1030);
            for(String fileName : inputFiles) {
                FileEntry entry = FileEntry.parse(fileName);
                if (null == entry) {
                    continue;
                }
                try {
                    if (deleteFile(activity, handler, fileName)) {
                        addHistory(fileName);
                    }
                } catch (Exception ignored) {
                    //
                }
            }

            if (getAddedCount() > 0) {
                ValueHolder.setValue(0);
                return true;
            }
        }
        catch (Exception ignored) {
            //
        }
        return false;
    }
}
