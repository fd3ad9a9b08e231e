/*
 * Connects the app to Google Drive through Google Sign-In, lists Drive folders into cached entry
 * lists, and moves files between Drive and local storage on top of the FileSource base. Connecting
 * runs notifyConnected, then signInWithAccount, then startSignIn, which launches the sign-in
 * intent; the result returns through onSignInResult and handleSignInIntent, and optionally
 * onSignedInAccount, which builds the Drive client. Until that client exists, the remote
 * operations return false or null. Most methods set a ValueHolder status code first and set 0 on
 * success, and they use the inherited dataBusy and cacheBusy flags: 0 while working, 1 when done,
 * -99 on failure.
 */
package com.alvario.easyview.cloud;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.IntentLauncher;
import app.catalog.ServerProfile;
import app.catalog.ValueHolder;

import com.google.api.client.http.javanet.NetHttpTransport;

import com.alvario.easyview.R;
import com.alvario.easyview.cloud.drive.DriveService;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.settings.TypeTable;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * FileSource for the GDRIVE protocol. Folders and files are addressed by serialized FileEntry
 * strings whose source field carries the Drive file id.
 */
public class GoogleDriveCache extends FileSource {

    /**
     * Created in signInWithAccount and cleared by shouldLogin after signing out; startSignIn does
     * nothing while it is null.
     */
    private GoogleSignInClient signInClient;

    /**
     * True on API level 19 or higher.
     */
    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= 19;
    }

    /**
     * Sets the protocol on both the instance and its config, so the cache directory name becomes
     * "easyview.ftp.cache.GDrive".
     */
    public GoogleDriveCache() {
        this.sourceType = ServerProfile.Protocol.GDRIVE;
        this.baseSuffix = "GDrive";
        this.cacheDirName = "easyview.ftp.cache." + baseSuffix;
        getConfig().setProtocol(ServerProfile.Protocol.GDRIVE);
    }

    /**
     * Null until a sign-in branch builds a Drive client; each remote operation checks it before
     * calling Drive.
     */
    private DriveService driveService;
    /**
     * Created lazily in handleSignInIntent with the single drive scope. signInWithAccount sets it
     * to null again when no device account matches the requested name.
     */
    private GoogleAccountCredential credential;
    /**
     * Scope given to the OAuth2 credential; the sign-in options also request the drive.file scope.
     */
    private final String driveScope = "https://www.googleapis.com/auth/drive";

    /**
     * Copies the media of Drive file fileId into localPath and returns true when the copy
     * completes or an existing local copy is kept. When remotePath is given, the file must first
     * appear in its parent folder's cached list. A failure after the output is opened deletes the
     * local file, so a partial download is not left behind.
     */
    private boolean downloadFile(AppCompatActivity context, Handler handler, String fileId, String remotePath,
                                 String localPath, long desiredSize, boolean force) {
        dataBusy = 0;
        waitCacheIdle();
        if (driveService == null) {return false;}

        OutputStream output = null;
        InputStream input = null;
        boolean keepLocal = false;
        try {
            // -1010 stays set until a success path sets 0; each failure path overwrites it with
            // its own code.
            ValueHolder.setValue(-1010);
            FileSource.setCancelled(false);
            long notifiedBytes = 0L;
            // The progress fields are reset only when a handler will receive progress messages.
            if (handler != null) {
                setFileName(AppUtils.getFileName(localPath));
                setBytesDownloaded(0L);
                setExpectedLength(1L);
            }
            try {
                // an existing local copy is used when forced or when the settings ask for no new download
                keepLocal = new File(localPath).exists() && (force || AppSettings.getCacheTimeDown().getValue() == 0);
            } catch (Exception e) { }
            // Returns before any network use, so a kept local copy needs neither the listing nor
            // the Drive client's request.
            if (keepLocal) {
                try {
                    ValueHolder.setValue(0);
                    return true;
                } catch (Exception e) { }
            }

            // The remote path is converted to FTP-relative form, and its parent folder is taken
            // from it; an empty parent falls back to the base path.
            if (remotePath != null && !remotePath.isEmpty()) {
                String relativePath = StoragePaths.toFtpRelative(context, remotePath);
                String parentPath = AppUtils.getParentDirectory(StoragePaths.toFtpRelative(context, relativePath));
                if (parentPath == null || parentPath.isEmpty()) {
                    parentPath = getBasePath();
                }
                // The cached listing is tried first. A remote listing runs only when no cache
                // exists, and the cache is read again afterwards because listRemoteFolder stores
                // its result through storeList.
                List<String> list = loadCachedList(context, parentPath);
                if (list == null) {
                    loadRemoteList(context, handler, parentPath);
                    list = loadCachedList(context, parentPath);
                }
                // No listing even after the remote load gives -1005.
                if (list == null) {
                    ValueHolder.setValue(-1005);
                    File file = new File(localPath);
                    if (file.exists()) {file.delete();}
                    return false;
                }
                // A file missing from its parent's listing gives -3, and no request is sent to
                // Drive.
                if (indexOfItem(context, list, relativePath) < 0) {
                    ValueHolder.setValue(-3);
                    File file = new File(localPath);
                    if (file.exists()) {file.delete();}
                    return false;
                }
            }

            // A null stream gives -1010, and any existing file at localPath is deleted.
            output = ImageStorage.openOutputStream2(context, localPath);
            if (output == null) {
                ValueHolder.setValue(-1010);
                if (!keepLocal) {
                    File file = new File(localPath);
                    if (file.exists()) {file.delete();}
                }
                return false;
            }

            // Both the all-drives and team-drives flags are set so that files on shared drives can
            // be fetched. executeMediaAsInputStream returns the file's content rather than its
            // metadata.
            AppUtils.sendMessage(handler, 5041);
            Drive.Files.Get request = driveService.getDrive().files().get(fileId);
            input = request.setSupportsAllDrives(Boolean.TRUE).setSupportsTeamDrives(Boolean.TRUE)
                    .executeMediaAsInputStream();

            // copy in 64 KiB blocks and report the progress about every 32 KiB
            byte[] buffer = new byte[65536];
            // Counts zero-length reads. Once more than 100000 occur, the loop ends and the method
            // reports success with whatever has been written.
            int emptyReads = 0;
            while (true) {
                // Cancellation and stop requests are checked before every read. They give -1011
                // and -1 respectively, close both streams and remove the local file.
                if (FileSource.isCancelled()) {
                    ValueHolder.setValue(-1011);
                    if (input != null) {input.close();}
                    output.close();
                    if (!keepLocal) {
                        File file = new File(localPath);
                        if (file.exists()) {file.delete();}
                    }
                    return false;
                }
                if (FileSource.isStopRequested(context, this)) {
                    ValueHolder.setValue(-1);
                    if (input != null) {input.close();}
                    output.close();
                    if (!keepLocal) {
                        File file = new File(localPath);
                        if (file.exists()) {file.delete();}
                    }
                    return false;
                }
                int read = input.read(buffer, 0, 65536);
                if (read < 0) {break;}
                if (read == 0) {
                    if (++emptyReads > 100000) {break;}
                } else {
                    output.write(buffer, 0, read);
                }
                // A progress message 5043 goes out once 32768 bytes have arrived since the last
                // one. With full 65536-byte reads that is after every block; with 16384-byte reads
                // it is after every second read.
                setBytesDownloaded(getBytesDownloaded() + read);
                if (getBytesDownloaded() - notifiedBytes >= 32768L) {
                    notifiedBytes = getBytesDownloaded();
                    AppUtils.sendMessage(handler, 5043);
                }
            }
            input.close();
            output.close();
            ValueHolder.setValue(0);
            return true;
        } catch (Exception e) {
            try {
                if (input != null) {input.close();}
                if (output != null) {output.close();}
                if (!keepLocal) {
                    File file = new File(localPath);
                    if (file.exists()) {file.delete();}
                }
            } catch (Exception ignored) { }
        }
        ValueHolder.setValue(-1007);
        return false;
    }

    /**
     * Callback for the launched sign-in intent. A non-OK result or missing data marks the
     * connection failed with cacheBusy -99 and CONNECT_ERROR.
     */
    private void onSignInResult(AppCompatActivity context, ActivityResult result) {
        if (result == null) { return;}
        try {
            int resultCode = result.getResultCode();
            Intent intent = result.getData();
            markPendingSave();
            if (resultCode != Activity.RESULT_OK || intent == null) {
                cacheBusy = -99;
                sendStatus(OperationType.CONNECT_ERROR);
                return;
            }
            handleSignInIntent(context, intent);
        }
        catch(Exception e) { }
    }

    /**
     * Completes sign-in from the returned intent. It saves the signed-in email as the GDRIVE
     * login, then builds the Drive client either from the "authAccount" extra or through
     * onSignedInAccount.
     */
    private void handleSignInIntent(AppCompatActivity context, Intent data) {
        if (data == null) return;
        try {
            if (credential == null) {
                credential = GoogleAccountCredential.usingOAuth2(
                        context, Collections.singleton(driveScope));
            }

            // Only a task that has already succeeded supplies an account here; any other outcome
            // leads to the error branch.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            GoogleSignInAccount account = null;
            if (task.isSuccessful() && task.getResult() != null) {
                account = task.getResult();
            }

            if (account != null) {
                String email = account.getEmail();
                // The email must be non-empty and contain "@" before it is saved. Storing it in
                // the config login lets a later notifyConnected pass it as the account name.
                if (email != null && !email.isEmpty() && email.contains("@")) {
                    getConfig().setProtocol(ServerProfile.Protocol.GDRIVE);
                    getConfig().setLogin(email);

                    ServerProfile r = new ServerProfile();
                    r.setProtocol(ServerProfile.Protocol.GDRIVE);
                    r.setLogin(email);
                    AppSettings.saveProfile(context, r, true);

                    int res = 5009;
                    AppUtils.sendMessage(handler, res);
                }

                // Without an "authAccount" extra, the account is resolved asynchronously through
                // the task listeners. With one, the credential selects that account by name and
                // the client is built at once.
                if (data.getExtras() == null || data.getExtras().getString("authAccount") == null) {
                    GoogleSignInAccount finalAccount = account;
                    GoogleSignIn.getSignedInAccountFromIntent(data).addOnSuccessListener(accountFromIntent -> onSignedInAccount(finalAccount, context, accountFromIntent)).addOnFailureListener(this::onSignInFailure);
                } else {
                    String accountName = data.getExtras().getString("authAccount");
                    if (accountName != null) {
                        credential.setSelectedAccountName(accountName);
                        try {
                            Drive drive = withServer(context, new Drive.Builder(
                                    new NetHttpTransport(),
                                    new com.google.api.client.json.gson.GsonFactory(),
                                    credential))
                                    .setApplicationName(AppUtils.getStringResource(context, R.string.app_name_eng)).build();
                            // cacheBusy 1 marks the source connected. reportError with 0 clears
                            // the previous error before CONNECT_OK is sent.
                            cacheBusy = 1;
                            driveService = new DriveService(drive);
                            FileSource.reportError(this, 0);
                            sendStatus(OperationType.CONNECT_OK);
                        } catch (Exception e) {
                            cacheBusy = -99;
                            sendStatus(OperationType.CONNECT_ERROR);
                        }
                    }
                }
            } else {
                cacheBusy = -99;
                sendStatus(OperationType.CONNECT_ERROR);
            }
        } catch (Exception e) { }
    }

    /**
     * Prefers the account delivered by the success listener and falls back to the one read
     * synchronously when the listener's account has no email. It then builds the client the same
     * way as handleSignInIntent, using the app_name string.
     */
    private void onSignedInAccount(GoogleSignInAccount account, AppCompatActivity context, GoogleSignInAccount accountFromIntent) {
        GoogleSignInAccount actualAccount = accountFromIntent;
        if (actualAccount == null || actualAccount.getEmail() == null || actualAccount.getEmail().isEmpty()) {actualAccount = account;}
        credential.setSelectedAccount(actualAccount.getAccount());
        try {
            Drive drive = withServer(context, new Drive.Builder(
                    new NetHttpTransport(),
                    new com.google.api.client.json.gson.GsonFactory(),
                    credential))
                    .setApplicationName(AppUtils.getStringResource(context, R.string.app_name))
                    .build();
            cacheBusy = 1;
            driveService = new DriveService(drive);
            FileSource.reportError(this, 0);
            sendStatus(OperationType.CONNECT_OK);
        } catch (Exception e) {
            cacheBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
        }
    }

    /**
     * The setting "server" points the Drive client at another server than Google's (the loopback
     * stand-in that the README names); unset, nothing changes.
     */
    private static Drive.Builder withServer(Context context, Drive.Builder builder) {
        // The preference is read on every build, so a changed value takes effect at the next
        // sign-in.
        String server = context.getSharedPreferences("ezview_gdrive", Context.MODE_PRIVATE).getString("server", "");
        return server.isEmpty() ? builder : builder.setRootUrl(server + "/");
    }

    /**
     * Failure listener of the asynchronous account lookup; it reports the connection as failed.
     */
    private void onSignInFailure(Exception exception) {
        cacheBusy = -99;
        sendStatus(OperationType.CONNECT_ERROR);
    }

    /**
     * Returns true either when the requested account is already signed in, with no new intent, or
     * when the sign-in intent was launched. With a null handler the client is prepared but not
     * launched, and the method returns false.
     */
    private boolean signInWithAccount(AppCompatActivity context, Handler handler, String accountName) {
        try {
            // cacheBusy 0 marks a connection attempt; notifyConnected checks it after this returns
            // false.
            cacheBusy = 0;
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestScopes(
                            new Scope("https://www.googleapis.com/auth/drive"),
                            new Scope("https://www.googleapis.com/auth/drive.file"))
                    .requestEmail();
            if (accountName != null && !accountName.isEmpty()) {
                builder.setAccountName(accountName);
            }
            GoogleSignInOptions gso = builder.build();

            // The reuse checks run only when an earlier client exists. On the first call the
            // method goes straight to creating a client.
            if (signInClient != null) {
                GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(context);
                if (lastSignedInAccount != null) {
                    String currentSignedEmail = "";
                    if (lastSignedInAccount.getEmail() != null) {currentSignedEmail = lastSignedInAccount.getEmail();}

                    boolean hasMatchingAccount = false;
                    if (credential != null) {
                        credential.getSelectedAccountName();
                        Account[] accountsArray = credential.getAllAccounts();
                        if (accountsArray != null) {
                            // Selects the device account whose name equals the requested one; if
                            // several match, the last one stays selected.
                            for (Account account : accountsArray) {
                                if (accountName != null && accountName.equals(account.name)) {
                                    credential.setSelectedAccount(account);
                                    hasMatchingAccount = true;
                                }
                            }
                        }
                    }

                    // The last signed-in email equals the requested name, so CONNECT_OK is
                    // reported and the existing Drive client is kept without a new sign-in.
                    if (currentSignedEmail != null && !currentSignedEmail.isEmpty() &&
                            accountName != null && !accountName.isEmpty() &&
                            currentSignedEmail.equals(accountName)) {
                        FileSource.reportError(this, 0);
                        sendStatus(OperationType.CONNECT_OK);
                        return true;
                    }

                    // A different or missing account signs out and drops the client. The
                    // credential is dropped too unless a matching device account was found, and
                    // the options are rebuilt for the requested account.
                    shouldLogin(context);
                    signInClient = null;

                    if (!hasMatchingAccount) {
                        credential = null;
                    }

                    builder.requestEmail();
                    builder.setAccountName(accountName);
                    gso = builder.build();
                } else {
                    shouldLogin(context);
                    signInClient = null;
                    credential = null;
                }
            }

            int res = 5002;
            AppUtils.sendMessage(handler, res);

            // The new client is launched only when a handler exists to receive the progress
            // messages.
            signInClient = GoogleSignIn.getClient(context, gso);
            if (handler != null) {
                startSignIn(context);
                return true;
            } else {return false;}
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the Drive file named by the serialized entry in path. The status stays -1030 until
     * Drive confirms the deletion, and the counts are reset on each call.
     */
    public boolean deleteOnDrive(AppCompatActivity context, Handler handler, String path) {
        try {
            ValueHolder.setValue(-1030);
            resetCounts();
            if (driveService == null) {return false;}

            FileEntry r = FileEntry.parse(path);
            if (r == null) {return false;}
            // The entry's source field holds the Drive file id; an entry without one is not
            // deleted.
            String fileId = r.getSource();

            if (fileId == null || fileId.isEmpty()) {return false;}

            dataBusy = 0;
            if (driveService.deleteFile(context, fileId)) {
                dataBusy = 1;
                ValueHolder.setValue(0);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Connects first through notifyConnected, then deletes each entry in turn, sending 5033 with
     * its name and recording successful ones in the history. Entries that fail to parse are
     * skipped. notifyConnected can return true while sign-in is still pending; deleteOnDrive then
     * returns false for each entry because no Drive client exists yet.
     */
    public boolean deleteFiles(AppCompatActivity context, Handler handler, List<String> paths) {
        try {
            FileSource.setCancelled(false);
            resetCounts();
            ValueHolder.setValue(-1030);
            if (paths == null || paths.size() == 0) {return false;}

            ValueHolder.setValue(-1000);
            if (!notifyConnected(context, handler)) {return false;}

            int res = 5031;
            AppUtils.sendMessage(handler, res);
            ValueHolder.setValue(-1030);

            for (String file : paths) {
                FileEntry entry = FileEntry.parse(file);
                if (entry == null) {continue;}
                String remote = entry.getRootPart();
                remote = StoragePaths.toFtpRelative(context, remote);
                try {
                    setFileName(remote);
                    res = 5033;
                    AppUtils.sendMessage(handler, res);
                } catch (Exception ignored) { }

                try {
                    if (deleteOnDrive(context, handler, file)) {
                        addHistory(remote);
                    }
                } catch (Exception e) { }
            }

            // Succeeds only when at least one path was deleted on Drive; the count was reset at the
            // start.
            if (getAddedCount() > 0) {
                ValueHolder.setValue(0);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Launches the sign-in intent through the app-wide IntentLauncher and routes its result to
     * onSignInResult. Without a client or a launcher, nothing happens.
     */
    public void startSignIn(AppCompatActivity context) {
        try {
            if (signInClient != null) {
                Intent signInIntent = signInClient.getSignInIntent();
                IntentLauncher launcher = AppSettings.getIntentLauncher();
                IntentLauncher.ResultCallback callback =
                        result -> onSignInResult(context, result);
                if (launcher != null) {
                    launcher.launch(signInIntent, callback);
                }
            }
        } catch (Exception e) { }
    }

    /**
     * Lists the folder filtered by every extension known to FileExtensions.
     */
    @Override
    public List<String> loadRemoteList(AppCompatActivity context, Handler handler, String path) {
        String filter = FileExtensions.getAllExts();
        return listRemoteFolder(context, handler, path, filter);
    }

    /**
     * rootDir is the config name followed by the resolved path.
     */
    public void setRootPath(String value) {
        rootDir = getConfig().getName() + resolvePath(null, value);
    }

    /**
     * Lists a Drive folder into serialized FileEntry strings. The folder id comes from the entry's
     * source, else "root" for the base path, else the stored path mapping, else the parent's
     * cached listing, else "root". On success the list is cached and published to the settings as
     * "file_list" and the method returns it. Failures publish an empty root listing and return
     * null.
     */
    @Override
    public List<String> listRemoteFolder(AppCompatActivity context, Handler handler, String path, String ext) {
        List<String> list = new ArrayList<>();
        String itemId = "";
        String basePath;
        int n;

        try {
            ValueHolder.setValue(-1005);
            waitDataIdle();
            waitCacheIdle();
            dataBusy = 0;
            // A null context returns null. A missing Drive client starts a connection and also
            // returns null, so the caller has to list again once connected.
            if (context == null) {return null;}
            if (driveService == null) {notifyConnected(context, handler); return null;}

            FileEntry r = FileEntry.parse(path);
            if (r != null) {
                itemId = r.getSource();
            }

            String storedPath = StoragePaths.toFtpRelative(context, path);
            storedPath = AppUtils.stripTrailingSlash(storedPath);
            // The base path always maps to Drive's "root" alias, overriding any id parsed from the
            // entry.
            if (storedPath.equals(getBasePath())) {itemId = "root";}

            if (itemId == null || itemId.isEmpty()) {
                itemId = resolveMapped(context, storedPath);
            }
            // Looks the folder up in its parent's cached listing and takes the id stored in that
            // entry's source.
            if (itemId == null || itemId.isEmpty()) {
                String parentPath = AppUtils.getParentPath(StoragePaths.toFtpRelative(context, path));
                List<String> parentList = getCachedList(context, parentPath);
                if (parentList != null) {
                    int index = indexOfItem(context, parentList, path);
                    if (index >= 0) {
                        FileEntry r2 = FileEntry.parse(parentList.get(index));
                        if (r2 != null) {
                            itemId = r2.getSource();
                        }
                    }
                }
            }
            if (itemId == null || itemId.isEmpty()) {
                itemId = "root";
            }

            basePath = StoragePaths.toFtpRelative(context, path);

            n = 5003;
            AppUtils.sendMessage(handler, n);
        } catch (Exception e) {
            // A failure while resolving the id returns an empty list instead of null, with
            // dataBusy -99.
            list.clear();
            dataBusy = -99;
            return list;
        }

        try {
            String rootDrive;
            FileList result = null;

            // a failed folder is retried once from the root
            for (int attempt = 0; attempt < 2; attempt++) {
                try {
                    result = driveService.listFiles(context, itemId);
                    break;
                } catch (UserRecoverableAuthIOException e) {
                    FileEntry r2 = new FileEntry();
                    r2.clearParts();
                    r2.setPart(0, getBasePath());
                    r2.setSource("root");
                    ImageStorage.getSettings().putString("file_list_path", r2.toString());
                    ImageStorage.getSettings().putStringList("file_list", list);

                    n = 5019;
                    AppUtils.sendMessage(handler, n);

                    shouldLogin(context);
                    notifyConnected(context, handler);
                    rootDrive = itemId.equals("root") ? getBasePath() : basePath;
                    ImageStorage.getSettings().listAndReport(this, context, handler, rootDrive, ext, true);
                    return null;
                } catch (Exception e) {
                    // A failure whose message mentions an empty name is handled like the
                    // authorization error.
                    if (e.getMessage() != null && e.getMessage().contains("name must not be empty")) {
                        FileEntry r2 = new FileEntry();
                        r2.clearParts();
                        r2.setPart(0, getBasePath());
                        r2.setSource("root");
                        ImageStorage.getSettings().putString("file_list_path", r2.toString());
                        ImageStorage.getSettings().putStringList("file_list", list);

                        n = 5019;
                        AppUtils.sendMessage(handler, n);

                        shouldLogin(context);
                        notifyConnected(context, handler);
                        rootDrive = itemId.equals("root") ? getBasePath() : basePath;
                        ImageStorage.getSettings().listAndReport(this, context, handler, rootDrive, ext, true);
                        return null;
                    }

                    if (!itemId.equals("root")) {
                        itemId = "root";
                        continue;
                    }
                    break;
                }
            }

            // Reached only when the root listing failed as well; an empty list is published under
            // the current root dir.
            if (result == null) {
                dataBusy = -99;
                ImageStorage.getSettings().putString("file_list_path", getRootDir());
                ImageStorage.getSettings().putStringList("file_list", list);

                n = 5019;
                AppUtils.sendMessage(handler, n);
                return null;
            }

            rootDrive = itemId.equals("root") ? getBasePath() : basePath;

            // Sets rootDir to the listed folder so that getRootDir below prefixes each item's
            // path.
            findRootDir(context, rootDrive);

            FileEntry rootEntry = new FileEntry();
            List<com.google.api.services.drive.model.File> files = result.getFiles();

            if (files != null && !files.isEmpty()) {
                TypeTable typeTable = new TypeTable();

                for (com.google.api.services.drive.model.File item : files) {
                    try {
                        String name = item.getName();
                        // Names without an extension get one derived from the item's MIME type
                        // through TypeTable, so the extension filter below can match them.
                        if (AppUtils.getExtension(name).isEmpty()) {
                            name += typeTable.getExtension(context, item.getMimeType());
                        }
                        String fullPath = AppUtils.joinPath(getRootDir(), name);
                        // Each folder's path is mapped to its id, which lets resolveMapped find
                        // the id when that folder is opened later.
                        boolean isDir = item.getMimeType().equals("application/vnd.google-apps.folder");

                        if (isDir) {addPathMapping(context, fullPath, item.getId());}

                        // Folders are always listed; files only when no filter is set or their
                        // path matches one of the extensions in ext.
                        if (isDir || ext.isEmpty() || AppUtils.hasExtension(fullPath, ext)) {
                            try {
                                // One FileEntry is reused for every item, and its chained setters
                                // overwrite the fields before each toString. Both the modified and
                                // created times take the item's modified time.
                                FileEntry updated = rootEntry.setPart(0, fullPath).setDirectory(isDir);
                                updated = updated.setSource(item.getId());
                                updated = updated.setFlagged(item.getIsAppAuthorized());
                                updated = updated.setModifiedTime(item.getModifiedTime().getValue());
                                updated.setCreatedTime(item.getModifiedTime().getValue());

                                // Files take their size as both offset and file size; folders, and
                                // files whose size cannot be read, get 0.
                                if (!isDir) {
                                    try {
                                        updated = rootEntry.setOffset(item.getSize());
                                        updated.setFileSize(item.getSize());
                                    } catch (Exception e) {
                                        rootEntry.setOffset(0L).setFileSize(0L);
                                    }
                                } else {
                                    rootEntry.setOffset(0L).setFileSize(0L);
                                }
                                list.add(rootEntry.toString());
                                // Records the item's id and full path as a pair so the id can be
                                // found from the path later.
                                addRecentPair(context, item.getId(), fullPath);
                            } catch (Exception e) { }
                        }
                    } catch (Exception e) { }
                }
            }

            // The listing is cached under the folder's path, the folder's own id is paired with
            // that path, and the list position returns to the top.
            storeList(context, getRootDir(), list);
            dataBusy = 1;
            addRecentPair(context, itemId, getRootDir());
            ImageStorage.getSettings().setListPosition(0);

            // The published path entry carries the folder id as its source, so opening it again
            // takes the id directly from the entry.
            rootEntry.clearParts();
            rootEntry.setPart(0, ImageStorage.getSettings().getCurrentPath());
            rootEntry.setSource(itemId);
            ImageStorage.getSettings().putString("file_list_path", rootEntry.toString());
            ImageStorage.getSettings().putStringList("file_list", list);

            n = 5010;
            AppUtils.sendMessage(handler, n);

            return list;
        } catch (Exception e) {
            try {
                dataBusy = -99;
                FileEntry r2 = new FileEntry();
                r2.clearParts();
                r2.setPart(0, getBasePath());
                r2.setSource("root");
                ImageStorage.getSettings().putString("file_list_path", r2.toString());
                ImageStorage.getSettings().putStringList("file_list", list);

                n = 5019;
                AppUtils.sendMessage(handler, n);
                return null;
            } catch (Exception e1) {
                list.clear();
                dataBusy = -99;
                return list;
            }
        }
    }

    /**
     * Uploads the local file at path to Drive under its file name through driveService.uploadFile.
     * It succeeds only when Drive returns a non-empty id.
     */
    @Override
    public boolean downloadChunk(AppCompatActivity context, Handler handler, String fileId, String path, long desiredSize) {
        try {
            if (fileId == null || fileId.isEmpty()) {}
            ValueHolder.setValue(-1020);
            dataBusy = 0;
            if (driveService == null) {return false;}
            String remoteName = AppUtils.getFileName(path);
            String id = driveService.uploadFile(context, remoteName, path);

            if (id != null && !id.isEmpty()) {
                ValueHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
            dataBusy = -99;
        }
        dataBusy = -99;
        return false;
    }

    @Override
    public void connectAccount(AppCompatActivity context, ServerProfile.Protocol protocol) {
        super.connectAccount(context, protocol);
    }

    /**
     * Requires the GET_ACCOUNTS permission from API 23 onward; older versions, and any exception
     * during the check, count as supported.
     */
    @Override
    public boolean isSupported(AppCompatActivity context) {
        try {
            boolean hasPermission = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                    context.checkSelfPermission(android.Manifest.permission.GET_ACCOUNTS) == android.content.pm.PackageManager.PERMISSION_GRANTED;
            return hasPermission;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Signs out and drops the client so that the next signInWithAccount creates a new one; it
     * returns true in every case.
     */
    @Override
    public boolean shouldLogin(AppCompatActivity context) {
        try {
            if (signInClient != null) {
                try {
                    signInClient.signOut();
                } catch (Exception e) { }
            }
            signInClient = null;
            return true;
        } catch (Exception e) {
            signInClient = null; //clear anyway
            return true;
        }
    }

    /**
     * Starts or confirms the Drive connection using the saved login. It returns true unless the
     * context is null or an exception occurs, including while sign-in is still pending. If sign-in
     * neither confirmed nor launched and cacheBusy is still 0, message 5002 is sent again.
     */
    @Override
    public boolean notifyConnected(AppCompatActivity context, Handler handler) {
        try {
            ValueHolder.setValue(-1000);
            waitDataIdle();
            cacheBusy = 0;

            if (context == null) {return false;}
            try {
                connectAccount(context, ServerProfile.Protocol.GDRIVE);
            } catch (Exception e) { }
            CloudConfig.defaultProtocol = ServerProfile.Protocol.GDRIVE;

            resetCounts();
            // signInWithAccount returns true when the account is already signed in or the sign-in
            // intent was launched.
            if (signInWithAccount(context, handler, getConfig().getLogin())) {return true;}

            if (cacheBusy == 0) {
                int res = 5002;
                if (handler != null) {
                    AppUtils.sendMessage(handler, res);
                }
            }
            return true;
        } catch (Exception e) {
            cacheBusy = -99;
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }
    }

    /**
     * Copies the arguments into a list and delegates to the list overload.
     */
    @Override
    public boolean deleteFiles(AppCompatActivity context, Handler handler, String... files) {
        try {
            List<String> m = new ArrayList<>(Arrays.asList(files));
            return deleteFiles(context, handler, m);
        }
        catch (Exception e) 
        {return false;}
    }

    /**
     * Fills the local file at source with the content of the Drive file identified by itemId or
     * destination. An existing local file counts as done at once. A Google content URI is not
     * downloaded; it only has to resolve to a mapped Drive id.
     */
    @Override
    public boolean uploadFile(AppCompatActivity context,
        Handler handler, 
        String itemId, 
        String destination, 
        long desiredSize, 
        String source, 
        boolean force) {
            
        String actualSrc = destination;
        waitDataIdle();
        waitCacheIdle();

        ValueHolder.setValue(-1010);
        FileSource.setCancelled(false);
        dataBusy = 0;
        isReady = false;
        lastCachePath = "";
        FileSource.setCancelled(false);

        //verify source
        File f = new File(source);
        if (f.exists() && f.isFile()) {
            try {
                dataBusy = 1;
                ValueHolder.setValue(0);
                //use selected file instead of download
                return true;
            } catch (Exception e) { }
        }

        try {
            ValueHolder.setValue(-1010);
            FileSource.setCancelled(false);
            setFileName(destination);
            setBytesDownloaded(0L);
            setExpectedLength(1L);
            if (destination.startsWith("content://com.google")) {
                isReady = true;
                actualSrc = destination.substring(10);
            }

            ValueHolder.setValue(-1010);
            String id = getConfig().getName();
            if (id == null || id.isEmpty()) {return false;}

            ValueHolder.setValue(-1010);
            if (!isReady) {
                // The file id comes from the entry's source, else from the stored path pair, else
                // from the parent's cached or freshly loaded listing. That last lookup matches the
                // entry's root part against actualSrc, ignoring case.
                FileEntry r = FileEntry.parse(itemId);
                if (r == null) { return false;}
                String fileId = r.getSource();
                if (fileId == null || fileId.isEmpty()) {
                    fileId = findPairValue(context, itemId);
                }
                if (fileId == null || fileId.isEmpty()) {
                    String rootPart = r.getRootPart();
                    String parentPath = AppUtils.getParentDirectory(rootPart);
                    List<String> cache = getCachedList(context, parentPath);
                    if (cache == null) {
                        cache = loadRemoteList(context, handler, parentPath);
                    }
                    if (cache == null) { return false;}
                    for (String file : cache) {
                        FileEntry r2 = FileEntry.parse(file);
                        if (r2 == null) { continue;}
                        rootPart = r2.getRootPart();
                        if (rootPart.equalsIgnoreCase(actualSrc)) {
                            fileId = r2.getSource();
                            break;}
                    }
                }
                if (fileId == null || fileId.isEmpty()) {return false;}

                // actualSrc serves as the remote path checked against its parent's listing, and
                // source is the local target.
                try {
                    if (downloadFile(context, 
                        handler, 
                        fileId, 
                        actualSrc, 
                        source, 
                        desiredSize, 
                        force)) {
                        ValueHolder.setValue(0);
                        return true;}
                } catch(Exception e) 
                {  return false; }
            } else {
                try {
                    String googleId = resolveMapped(context, destination);
                    if (googleId != null && !googleId.isEmpty()) {
                        ValueHolder.setValue(0);
                        return true;
                    }
                } catch (Exception e) {
                    dataBusy = -99;
                    return false;
                }
            }
        } 
        finally 
        {FileSource.setCancelled(false);}
        dataBusy = -99;
        return false;
    }

    /**
     * Derives the local target from rootDrive with toAbsolutePath and passes deleteFailed on as
     * uploadFile's force flag.
     */
    @Override
    public boolean syncFile(AppCompatActivity context, Handler handler, 
        String itemId, 
        String rootDrive, 
        long higherBytes, 
        boolean deleteFailed) { 
        return uploadFile(context, 
            handler, 
            itemId, 
            rootDrive, 
            higherBytes, 
            StoragePaths.toAbsolutePath(context, rootDrive), 
            deleteFailed); 
    }

    /**
     * Converts the destination to FTP-relative form before setting the root path.
     */
    @Override
    public void findRootDir(AppCompatActivity context, String destination) { setRootPath(StoragePaths.toFtpRelative(context, destination)); }

    @Override
    public void markInitialized(Context context) { super.markInitialized(context); }

    /**
     * Renames the Drive file whose id is the source of the itemId entry to the path resolved from
     * alternative; the incoming destination value is replaced. An existing Drive client and a
     * successful notifyConnected are both required first.
     */
    @Override
    public boolean deleteFile(AppCompatActivity context, Handler handler, String itemId, String destination, String alternative) {
        try {
            waitDataIdle();
            waitCacheIdle();
            ValueHolder.setValue(-1000);
            if (driveService == null) {return false;}
            if (!notifyConnected(context, null)) {return false;}
            ValueHolder.setValue(-1006);

            FileEntry r = FileEntry.parse(itemId);
            if (r == null) {return false;}
            String fileId = r.getSource();
            if (fileId == null || fileId.isEmpty()) {return false;}

            destination = resolvePath(context, alternative);
            dataBusy = 0;
            if (driveService.renameFile(context, fileId, destination)) {
                dataBusy = 1;
                ValueHolder.setValue(0);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Returns true for every context.
     */
    public boolean isSupportedOnly(Context context) { return true; }

}
