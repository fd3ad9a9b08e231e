// Stand-in for the OneDrive SDK for Android (not served): the members this program calls, working
// on a local folder instead of the OneDrive service. The drive is the folder "onedrive" in the
// app's files folder; an item's id is its path below that folder, "root" for the folder itself.
// Sign-in signs in one local account, which stays signed in until logout.
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.content.Context;

import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.http.IBaseCollectionPage;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class OneDriveClient implements IOneDriveClient {
    private static volatile boolean signedIn = false;
    private static volatile File driveRoot = null;

    private final IAuthenticator authenticator = new LocalAuthenticator();

    /** The local folder that stands for the drive. */
    public static File getDriveRoot() {
        return driveRoot;
    }

    private static void useFolderOf(Context context) {
        if (context != null) {
            driveRoot = new File(context.getFilesDir(), "onedrive");
            driveRoot.mkdirs();
        }
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder();
    }

    static File fileOf(String id) {
        // Requests fail until init or loginAndBuildClient has set the folder. Logout clears only
        // the signed-in flag, so requests keep working after it, unlike the service, which needs a
        // valid sign-in.
        if (driveRoot == null) throw new ClientException("not signed in", null);
        if (id == null || id.isEmpty() || id.equals("root")) return driveRoot;
        File file = new File(driveRoot, id);
        try {
            if (!file.getCanonicalPath().startsWith(driveRoot.getCanonicalPath())) {
                throw new ClientException("outside the drive: " + id, null);
            }
        } catch (IOException e) {
            throw new ClientException("bad id: " + id, e);
        }
        return file;
    }

    static String idOf(File file) {
        String path = driveRoot.toURI().relativize(file.toURI()).getPath();
        if (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.isEmpty() ? "root" : path;
    }

    static Item itemOf(File file) {
        // Only the id, name, size, folder and modification time are filled in; the other fields
        // the service returns stay unset.
        Item item = new Item();
        item.id = idOf(file);
        item.name = file.equals(driveRoot) ? "root" : file.getName();
        // Folders report size 0, whereas the service gives a folder the total size of its
        // contents.
        item.size = file.isDirectory() ? 0L : file.length();
        if (file.isDirectory()) {
            item.folder = new Folder();
            String[] children = file.list();
            item.folder.childCount = children == null ? 0 : children.length;
        }
        item.lastModifiedDateTime = Calendar.getInstance();
        item.lastModifiedDateTime.setTimeInMillis(file.lastModified());
        return item;
    }

    public static class Builder {
        public Builder fromConfig(IClientConfig config) {
            return this;
        }

        /** A client that uses the sign-in already made, without asking again. */
        public IOneDriveClient buildClient() {
            return new OneDriveClient();
        }

        /** Signs in the local account and hands the client to callback. */
        public void loginAndBuildClient(Activity activity, ICallback<IOneDriveClient> callback) {
            useFolderOf(activity);
            signedIn = true;
            callback.success(new OneDriveClient());
        }
    }

    private static class LocalAuthenticator implements IAuthenticator {
        @Override
        public void init(IExecutors executors, IHttpProvider httpProvider, Activity activity, ILogger logger) {
            useFolderOf(activity);
        }

        @Override
        public IAccountInfo getAccountInfo() {
            // Whenever the flag is set, the same fixed token is returned.
            return signedIn ? () -> "local-onedrive-token" : null;
        }

        @Override
        public IAccountInfo loginSilent() {
            return getAccountInfo();
        }

        @Override
        public void logout() {
            signedIn = false;
        }

        @Override
        public void logout(ICallback<Void> callback) {
            signedIn = false;
            callback.success(null);
        }
    }

    public static class DriveRequestBuilder {
        public ItemRequestBuilder getItems(String id) {
            return new ItemRequestBuilder(id);
        }
    }

    public static class ItemRequestBuilder {
        private final String id;

        ItemRequestBuilder(String id) {
            this.id = id;
        }

        public ItemRequest buildRequest() {
            return new ItemRequest(id);
        }

        public IItemCollectionRequestBuilder getChildren() {
            return new ItemCollectionRequestBuilder(id);
        }

        public ItemStreamRequestBuilder getContent() {
            return new ItemStreamRequestBuilder(id);
        }
    }

    public static class ItemRequest {
        private final String id;

        ItemRequest(String id) {
            this.id = id;
        }

        public Item get() {
            File file = fileOf(id);
            if (!file.exists()) throw new ClientException("no item " + id, null);
            return itemOf(file);
        }

        public void delete() {
            File file = fileOf(id);
            if (!file.exists()) throw new ClientException("no item " + id, null);
            // The item and everything below it are removed for good, whereas the service moves
            // deleted items to the recycle bin.
            deleteTree(file);
        }

        /** Renames the item to the name of changes; other fields are left as they are. */
        public Item patch(Item changes) {
            File file = fileOf(id);
            if (!file.exists()) throw new ClientException("no item " + id, null);
            if (changes.name == null || changes.name.isEmpty() || changes.name.equals(file.getName())) return itemOf(file);
            File target = new File(file.getParentFile(), changes.name);
            if (target.exists() || !file.renameTo(target)) throw new ClientException("cannot rename " + id, null);
            return itemOf(target);
        }

        private static void deleteTree(File file) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) deleteTree(child);
            if (!file.delete()) throw new ClientException("cannot delete " + file, null);
        }
    }

    private static class ItemCollectionRequestBuilder implements IItemCollectionRequestBuilder {
        private final String id;

        ItemCollectionRequestBuilder(String id) {
            this.id = id;
        }

        @Override
        public ItemCollectionRequest buildRequest() {
            return new ItemCollectionRequest(id);
        }

        @Override
        public ItemRequestBuilder byId(String name) {
            // The name is joined onto this folder's path, so byId("b") under "a" gives "a/b" and
            // under root gives "b"; the real byId takes an item id instead.
            String parent = id == null || id.equals("root") ? "" : id + "/";
            return new ItemRequestBuilder(parent + name);
        }
    }

    public static class ItemCollectionRequest {
        private final String id;

        ItemCollectionRequest(String id) {
            this.id = id;
        }

        /** All children in one page. */
        public IBaseCollectionPage<Item, IItemCollectionRequestBuilder> get() {
            File folder = fileOf(id);
            File[] children = folder.listFiles();
            if (!folder.isDirectory() || children == null) throw new ClientException("no folder " + id, null);
            final List<Item> items = new ArrayList<>();
            for (File child : children) items.add(itemOf(child));
            return new IBaseCollectionPage<Item, IItemCollectionRequestBuilder>() {
                @Override
                public List<Item> getCurrentPage() {
                    return items;
                }

                @Override
                public IItemCollectionRequestBuilder getNextPage() {
                    return null;
                }
            };
        }
    }

    public static class ItemStreamRequestBuilder {
        private final String id;

        ItemStreamRequestBuilder(String id) {
            this.id = id;
        }

        public ItemStreamRequest buildRequest() {
            return new ItemStreamRequest(id);
        }
    }

    public static class ItemStreamRequest {
        private final String id;

        ItemStreamRequest(String id) {
            this.id = id;
        }

        public InputStream get() {
            try {
                return new FileInputStream(fileOf(id));
            } catch (IOException e) {
                throw new ClientException("cannot read " + id, e);
            }
        }

        /** Writes the file's whole content, creating it and its folders. */
        public Item put(byte[] content) {
            File file = fileOf(id);
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(content);
            } catch (IOException e) {
                throw new ClientException("cannot write " + id, e);
            }
            return itemOf(file);
        }
    }
}
