/*
 * Gives the file browser SFTP access over JSch: connecting with a password and a known_hosts file,
 * listing remote folders into cached FileEntry strings, copying files in both directions with
 * progress messages, and deleting or renaming remote entries. connect opens a new session and sftp
 * channel and stores them in the three connection fields. Listing and transfers call connect when
 * needed, while deletes and renames use the channel already open. ValueHolder carries a numeric
 * status that each step sets and that becomes 0 on success, and handler messages report progress.
 * rootDir tracks the current folder, and listed entry paths are built on it.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.ServerProfile;
import app.catalog.ValueHolder;

import com.alvario.easyview.cloud.sftp.SftpLoginInfo;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ConflictPolicy;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.jcraft.jsch.JSch;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.KeyAgreement;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SftpProvider extends FileSource {
    /**
     * One JSch instance per provider; connect points its host key repository at known_hosts in the
     * app's files folder before each session.
     */
    private final JSch sshClient = new JSch();
    /**
     * Null until connect succeeds and again after canRelease; isConnected reads it.
     */
    private com.jcraft.jsch.Session session = null;
    /**
     * channel and sftpChannel refer to the same opened object; canRelease disconnects both and
     * sets both to null.
     */
    private com.jcraft.jsch.Channel channel = null;
    private com.jcraft.jsch.ChannelSftp sftpChannel = null;

    public SftpProvider() {
        this.sourceType = ServerProfile.Protocol.SFTP;
        this.baseSuffix  = "SFTP";
        // With baseSuffix "SFTP" this gives the cache folder name "easyview.ftp.cache.SFTP".
        this.cacheDirName = "easyview.ftp.cache." + this.baseSuffix;
        getConfig().setProtocol(this.sourceType);
    }

    /**
     * Lists one remote folder and returns its entries, or null when the listing fails; callers
     * treat null as an unreadable folder, not as an empty one.
     */
    private List<com.jcraft.jsch.ChannelSftp.LsEntry> listFilteredEntries(AppCompatActivity context, String path, String ext) {
        try {
            // Needs an open sftpChannel; a null channel or a failing ls lands in the outer catch
            // and yields null.
            Vector<?> entries = sftpChannel.ls(path);
            if (entries == null) {
                return null;
            }
            List<com.jcraft.jsch.ChannelSftp.LsEntry> results = new ArrayList<>();
            Iterator<?> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Object obj = iterator.next();
                try {
                    if (obj instanceof com.jcraft.jsch.ChannelSftp.LsEntry) {
                        com.jcraft.jsch.ChannelSftp.LsEntry entry = (com.jcraft.jsch.ChannelSftp.LsEntry)obj;
                        // Skipping "." and ".." keeps the recursive deletes from climbing back
                        // into the same or the parent folder.
                        if (!entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
							boolean include = true;
							String entryName = entry.getFilename();
							// The extension filter applies only to files, so folders stay listed
							// for navigation; a null or empty ext keeps every file.
							if (ext != null && !ext.isEmpty() && !entry.getAttrs().isDir()) {
								include = AppUtils.hasExtension(AppUtils.joinPath(getRootDir(), entryName), ext);
							}
							if (include)
								results.add(entry);
                        }
                    }
                } catch (Exception e) {
                }
            }
            return results;
        }
        catch (Exception pathEx) {
            return null;
        }
    }

    /**
     * Returns the remote size in bytes, or -1 when stat throws or returns null; uploadFile then
     * falls back to the caller's expected size.
     */
    private long getRemoteFileSize(AppCompatActivity context, String path) {
        try {
            ValueHolder.setValue(-1);
            ValueHolder.setValue(-1);
            com.jcraft.jsch.SftpATTRS attrs = sftpChannel.stat(path);
            if (attrs == null) {
                return -1;
            }
            ValueHolder.setValue(0);
            long fileSize = attrs.getSize();
            return fileSize;
        }
        catch (Exception pathEx) {
            return -1;
        }
    }

    // Changes into the given remote folder and records it as the current folder.
    private boolean removeRemoteFile(String path) {
        try {
            // If cd throws, ValueHolder keeps -1004 for the caller; setCurrentDir runs only after
            // cd succeeded, so rootDir never names a folder that could not be entered.
            ValueHolder.setValue(-1004);
            sftpChannel.cd(path);
            ValueHolder.setValue(0);
            setCurrentDir(path);
            return true;
        }
        catch (Exception pathEx) {
            return false;
        }
    }

    /**
     * True on Android API level 21 and later.
     */
    public static boolean isAtLeastLollipop() {
        int currentVersionNumber = Build.VERSION.SDK_INT;
        return currentVersionNumber >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Deletes path and, for a directory entry, everything under it. A directory path must end with
     * "/", since child paths are joined by plain concatenation, e.g. "/a/" + "b" gives "/a/b".
     * Every failed rm or rmdir is ignored, and the result is always true.
     */
    public boolean deleteRemoteTree(AppCompatActivity context, android.os.Handler handler, String path, com.jcraft.jsch.ChannelSftp.LsEntry entry) {
        resetCounts();
        if (entry.getAttrs().isDir()) {
            try {
                List<com.jcraft.jsch.ChannelSftp.LsEntry> entries = listFilteredEntries(context, path, "");
				if (entries != null)
					for (com.jcraft.jsch.ChannelSftp.LsEntry child : entries) {
						String childPath = path + child.getFilename();
						// Subfolders are emptied by recursion first, because rmdir fails while the
						// folder still holds anything.
						if (child.getAttrs().isDir()) {
							deleteRemoteTree(context, handler, childPath + "/", child);
							try {
								sftpChannel.rmdir(childPath);
							} catch (Exception rmEx) {
							}
						}
						// rm is tried on every child; for a directory handled above it throws and
						// the catch swallows it. The file name and message 5033 go out before each
						// removal.
						try {
							resetCounts();
							setFileName(childPath);
							AppUtils.sendMessage(handler, 5033);
							sftpChannel.rm(childPath);
							addHistory(childPath); // recorded as deleted, as FtpCache does
						} catch (Exception rmFileEx) {
						}
					}
			}
			catch (Exception e) {
			}
        }
        // For a directory entry rm throws here and is ignored; both callers remove the directory
        // itself with rmdir after this returns.
        try {
            if (!entry.getAttrs().isDir()) {
                setFileName(path);
                AppUtils.sendMessage(handler, 5033);
            }
            sftpChannel.rm(path);
            addHistory(path);
        }
        catch (Exception rmFileEx2) {
        }
        return true;
    }

    /**
     * Opens a password-authenticated session and an sftp channel, then tries to enter startDir. It
     * sends CONNECT_OK or CONNECT_ERROR through sendStatus and returns the same outcome as a
     * boolean.
     */
    public boolean connect(AppCompatActivity context, android.os.Handler handler, String startDir) {
        // A non-empty state key is required before any attempt; stateKey takes the key built from
        // the config only after the channel is open.
        if (getStateKey().isEmpty()) {
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }
        try {
            try {
                // ValueHolder doubles as the outcome flag: each step sets a non-zero code, and the
                // finally below releases the connection unless the value reached 0.
                ValueHolder.setValue(-1000);
                String host = getConfig().getHost();
                int port = getConfig().getPort();
                // The login (user id); getUser is the host's display name.
                String user = getConfig().getLogin();
                String password = getConfig().getAccount();
                boolean anonymous = getConfig().isAnonymous();

                // A missing host or a port of zero or less fails before any network work.
                if (host.isEmpty() || port <= 0) {
                    sendStatus(OperationType.CONNECT_ERROR);
                    return false;
                }
                // Anonymous mode replaces the configured login and password with fixed values, so
                // the empty checks below pass.
                if (anonymous) {
                    user = "anonymous";
                    password = "anonymous@viewer.example";
                }
                if (user.isEmpty()) {
                    ValueHolder.setValue(-1002);
                    sendStatus(OperationType.CONNECT_ERROR);
                    return false;
                }
                if (password.isEmpty()) {
                    ValueHolder.setValue(-1003);
                    sendStatus(OperationType.CONNECT_ERROR);
                    return false;
                }
                // canRelease runs unconditionally here and sets session to null, so the
                // isConnected check below returns false and each connect call builds a new
                // session.
                canRelease(context);
                // Tear down cleanly when the saved settings changed.
                String newKey = buildStateKey(getConfig());
                if (initialized || getStateKey().isEmpty() || !newKey.equals(getStateKey())) {
                    canRelease(context);
                }
                initialized = false;
                ValueHolder.setValue(-1000);
                if (isConnected()) {
                    ValueHolder.setValue(0);
                    sendStatus(OperationType.CONNECT_OK);
                    return true;
                }
                canRelease(context);
                try {
                    // Registers the BouncyCastle provider and checks for Diffie-Hellman key pair
                    // and key agreement support; a failure is ignored and the session attempt goes
                    // on.
                    Security.addProvider(new BouncyCastleProvider());
                    KeyPairGenerator.getInstance("DH");
                    KeyAgreement.getInstance("DH");
                } catch (Exception e) {
                }

                ValueHolder.setValue(-1000);
                SftpLoginInfo loginInfo = new SftpLoginInfo(host, port, user, password);
                // The host's key is kept in known_hosts at the first connection; later ones
                // must show the same key.
                sshClient.setKnownHosts(new File(context.getFilesDir(), "known_hosts").getPath());
                // Looks up the stored key under its known_hosts name: the bare host for port 22,
                // otherwise "[host]:port", e.g. "[host]:2222".
                com.jcraft.jsch.HostKey[] knownKeys = sshClient.getHostKeyRepository()
                        .getHostKey(port == 22 ? host : "[" + host + "]:" + port, null);
                session = sshClient.getSession(loginInfo.getUserName(),
                        loginInfo.getHostName(), loginInfo.getPort());
                session.setUserInfo(loginInfo);
                Properties props = new Properties();
                // "yes" when a key is already stored, so a changed host key makes session.connect
                // throw and ends in CONNECT_ERROR; "no" lets JSch accept a host it has never seen.
                props.setProperty("StrictHostKeyChecking", knownKeys != null && knownKeys.length > 0 ? "yes" : "no");
                session.setConfig(props);
                session.setPassword(loginInfo.getPassword());
                // The session and the sftp channel each wait at most 5000 ms to connect.
                session.connect(5000);
                ValueHolder.setValue(-1001);
                com.jcraft.jsch.Channel rawCh = session.openChannel("sftp");
                channel     = rawCh;
                sftpChannel = (com.jcraft.jsch.ChannelSftp) rawCh;
                rawCh.connect(5000);
                // Because stateKey is set only once the channel is open, a failed attempt keeps
                // the previous key.
                stateKey = newKey;
                try {
                    // If the configured encoding is rejected, file names keep the channel's
                    // default encoding and the connection still counts as made.
                    String remoteEncoding = getConfig().getEncodingName();
                    sftpChannel.setFilenameEncoding(remoteEncoding);
                } catch (Exception ex) {
                }
                try {
                    // A start folder that cannot be entered does not fail the connect; the channel
                    // stays in the server's initial folder.
                    if (startDir != null && !startDir.isEmpty()) {
                        sftpChannel.cd(startDir);
                    }
                } catch (Exception cdEx) {
                }
                ValueHolder.setValue(0);
                sendStatus(OperationType.CONNECT_OK);
                return true;
            }
            finally {
                try {
                    // An early return or an exception leaves a non-zero code, so the session and
                    // channel built so far are torn down.
                    if (ValueHolder.getValue() != 0) {
                        canRelease(context);
                    }
                }
                catch (Exception failEx) {
                }
            }
        }
        catch (Exception connectEx) {
            // The finally has already released the connection by the time this runs.
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }
    }

    // Recursively delete a list of remote entries (files and directories).
    public boolean deleteRemoteEntries(AppCompatActivity context, Handler handler, List<String> items) {
        // Each item is a FileEntry string whose path is made storage-relative. For a folder, its
        // children go first (subfolders through deleteRemoteTree and rmdir, files through rm),
        // then the item itself goes with rm, and rmdir is tried when rm throws.
        try {
            boolean dstFileIsPresent = true;
            setCancelled(false);
            resetCounts();
            ValueHolder.setValue(-1030);
            // A null or empty list returns false with ValueHolder at -1030 and sends no messages.
            if (items == null || items.size() == 0) {
                return false;
            }
            ValueHolder.setValue(-1000);
            AppUtils.sendMessage(handler, 5031);
            ValueHolder.setValue(-1030);
            for (String item : items) {
                FileEntry idx = FileEntry.parse(item);
                // Items that FileEntry cannot parse are skipped.
                if (idx == null) {
                    continue;
                }
                dstFileIsPresent = true;
                boolean isDir = idx.isDirectory();
                String dstFilePath = StoragePaths.getRelativePath(context, idx.getPath());
                if (isDir) {
                    String dirPath = StoragePaths.getRelativePath(context, idx.getPath());
					List<com.jcraft.jsch.ChannelSftp.LsEntry> entries = listFilteredEntries(context, dstFilePath, "");
                    if (entries != null) {
                        for (com.jcraft.jsch.ChannelSftp.LsEntry child : entries) {
                            String childPath = AppUtils.joinPath(dirPath, child.getFilename());
                            // deleteRemoteTree gets the path with a trailing "/" because it builds
                            // child paths by concatenation; it also calls resetCounts each time it
                            // runs.
                            if (child.getAttrs().isDir()) {
                                // directory: delete contents recursively first
                                deleteRemoteTree(context, handler, childPath + "/", child);
                                try {
                                    sftpChannel.rmdir(childPath);
                                } catch (Exception rmEx) {
                                }
                            } else {
                                // file: delete directly
                                try {
									// The reported name has the base path prefixed, while rm below
									// uses the relative child path.
									setFileName(getBasePath() + "/" + childPath);
                                    AppUtils.sendMessage(handler, 5033);
                                } catch (Exception msgEx) {
                                }
                                try {
                                    sftpChannel.rm(childPath);
                                    addHistory(childPath); // recorded as deleted, as FtpCache does
                                } catch (Exception rmFileEx) {
                                }
                            }
                        }
                    }
                }

                try {
					setFileName(dstFilePath);
                    AppUtils.sendMessage(handler, 5033);
                } catch (Exception msgEx) {
                    // If reporting the name throws, the item is skipped and nothing is removed for
                    // it.
                    continue;
                }
                try {
                    // rm succeeds for a plain file; for a folder it throws, which clears
                    // dstFileIsPresent and sends the path to rmdir below.
                    sftpChannel.rm(dstFilePath);
                    try {
                        addHistory(dstFilePath);
                    } catch (Exception cacheEx) {
                    }
                } catch (Exception rmEx) {
                    dstFileIsPresent = false;
                }
                try {
                    if (!dstFileIsPresent) {
                        sftpChannel.rmdir(dstFilePath);
                    }
                } catch (Exception fatalErr) {
                }
            }
            // The result depends on getAddedCount after the loop; resetCounts cleared that count
            // at the start, and each deleteRemoteTree call clears it again.
            if (getAddedCount() > 0) {
                ValueHolder.setValue(0);
                return true;
            }
            return false;
        }
        catch (Exception cancelEx) {
            return false;
        }
    }

    /**
     * Connected only when a state key exists and the current session reports itself connected; any
     * exception counts as not connected.
     */
    public boolean isConnected() {
        try {
            if (getStateKey().isEmpty()) {
                return false;
            }
            if (session == null) {
                return false;
            }
            return session.isConnected();
        }
        catch (Exception pathEx) {
            return false;
        }
    }

    @Override
    public String getRootDir() {
        // Built lazily from the base path and the configured path, and only while rootDir is null
        // or empty; after setCurrentDir the stored value is returned instead.
        if (rootDir == null || rootDir.isEmpty()) {
            rootDir = AppUtils.joinPath(getBasePath(), getConfig().getPath());
        }
        return rootDir;
    }

    @Override
    public String getRootDir(boolean fullPath) {
        // Returns the field as is, without the lazy build, so it can be null before anything sets
        // it.
        return rootDir;
    }

    public void setCurrentDir(String path) {
        // Replaces rootDir with the profile name joined to the resolved path, so later entry paths
        // and cache keys start with the profile name.
        rootDir = AppUtils.joinPath(
                getConfig().getName(),
                resolvePath(null, path));
    }

    @Override
    public List<String> loadRemoteList(AppCompatActivity context, Handler handler, String dirPath) {
        // Lists with the filter holding every known extension, so only recognized files appear,
        // plus all folders.
        return listRemoteFolder(context, handler, dirPath, FileExtensions.getAllExts());
    }

    @Override
    public java.util.List<String> listRemoteFolder(AppCompatActivity context,
                                  android.os.Handler handler,
                                  String dirPath,
                                  String ext) {
        // Changes into the requested folder, lists it with the extension filter, turns each entry
        // into a FileEntry string, stores the list in the cache under the current folder and
        // returns it, or returns null on any failure.
        try {
            ValueHolder.setValue(-1005);
			StoragePaths.toFtpRelative(context, dirPath);
            String currentPath = StoragePaths.getRelativePath(context, dirPath);
            if (currentPath == null) currentPath = "";
            // An empty or null relative path means the remote root "/".
            if (currentPath.isEmpty()) currentPath = "/";
            ValueHolder.setValue(-1000);
            // connect runs only when no live session exists; its failure ends the listing with
            // null.
            if (!isConnected() && !connect(context, handler, "")) {
                return null;
            }
            AppUtils.sendMessage(handler, 5003);
            ValueHolder.setValue(-1004);
            String originalPath = currentPath;
            // The parent is taken from the path without its trailing slash, so "/a/b/" and "/a/b"
            // give the same parent.
            String parentDir = AppUtils.getParentPath(
                    AppUtils.stripTrailingSlash(originalPath));
            // Fall back to the parent folder, then to the root, when the folder cannot be entered.
            boolean result = removeRemoteFile(currentPath);
            // Attempts in order: the folder, its parent, then the folder again after release and
            // reconnect, the parent again, and last "/"; currentPath follows whichever attempt
            // succeeded.
            if (!result && removeRemoteFile(parentDir)) {
                currentPath = parentDir;
                result = true;
            }
            if (!result) {
                canRelease(context);
                result = connect(context, handler, "") && removeRemoteFile(currentPath);
            }
            if (!result) {
                if (removeRemoteFile(parentDir)) {
                    currentPath = parentDir;
                    result = true;
                }
            }
            if (!result) {
                if (removeRemoteFile("/")) {
                    result = true;
                    currentPath = "/";
                }
            }
            if (!result) {
                return null;
            }
			// The folder that was actually entered is converted to FTP-relative form, and an empty
			// result becomes "/".
			String pathForCache = StoragePaths.toFtpRelative(context, currentPath);
			if (pathForCache.isEmpty())
				pathForCache="/";
			if (pathForCache.isEmpty())
                pathForCache = "/";
            String listPath = pathForCache;

			ValueHolder.setValue(-1005);
            List<com.jcraft.jsch.ChannelSftp.LsEntry> entries = listFilteredEntries(context, listPath, ext);
            if (entries == null) {
                return null;
            }
            // Setting the current folder before building paths makes getRootDir return the listed
            // folder as the prefix for each entry.
            setCurrentDir(listPath);
            List<String> allItems = new ArrayList<>();
			for (com.jcraft.jsch.ChannelSftp.LsEntry entry : entries) {
				String outName = entry.getFilename();
				// Each entry path is the current folder plus the file name; folders get a trailing
				// "/" in the display name so consumers can tell them apart.
				String entryPath = AppUtils.joinPath(getRootDir(), outName);
				String displayName = entryPath;
                if (entry.getAttrs().isDir()) {
                    displayName += "/";
                }
                FileEntry entryData = new FileEntry();
                entryData.setPart(0, displayName);
                // The size is cast to int for both offset and file size, so sizes above 2147483647
                // bytes wrap.
                entryData.setOffset((int) entry.getAttrs().getSize());
                entryData.setFileSize((int) entry.getAttrs().getSize());
                entryData.setDirectory(entry.getAttrs().isDir());
                // JSch reports one modification time in seconds, so it fills both the modified and
                // the created time.
                entryData.setModifiedTime(entry.getAttrs().getMTime());
                entryData.setCreatedTime(entry.getAttrs().getMTime());
                allItems.add(entryData.toString());
            }
            setCurrentDir(listPath);
            // Under the folder's own path (the entries' parent), as FtpCache stores it; the base path
            // here is empty, which filed every listing under the root.
            storeList(context, getRootDir(), allItems);
            // Status 0 and message 5001 are reached only after the list is stored.
            ValueHolder.setValue(0);
            AppUtils.sendMessage(handler, 5001);
            return allItems;
        }
        catch (Exception cancelEx) {
            // Any exception, including one from storeList, yields null and leaves ValueHolder at
            // its last code.
            return null;
        }
    }

    // Uploads the local file into the remote folder.
    @Override
    public boolean downloadChunk(AppCompatActivity context, android.os.Handler handler, String remoteDir, String localPath, long offset) {
        // Copies localPath into the remote folder named by remoteDir under the local file's name,
        // with progress messages; a partial remote file is removed on any failure.
        ValueHolder.setValue(-1020);
        boolean success = false;
        setCancelled(false);
        // A null or empty remoteDir stands for "/"; unparseable input returns false.
        FileEntry downloadEntry = FileEntry.parse(remoteDir != null && !remoteDir.isEmpty() ? remoteDir : "/");
        if (downloadEntry == null) {
            return false;
        }
        String uploadPath = AppUtils.addTrailingSlash(downloadEntry.getPath());
        // The remote target is the folder plus the local name, e.g. "/photos/" + "a.jpg" gives
        // "/photos/a.jpg".
        String uploadFile = uploadPath + AppUtils.getFileName(localPath);
        File srcFile = new File(localPath);
        // A missing source file fails with ValueHolder -3 before any connection.
        if (!srcFile.exists()) {
            ValueHolder.setValue(-3);
            return false;
        }
        setFileName(localPath);
        try {
            try {
                ValueHolder.setValue(-1020);
                setCancelled(false);
                // connect tries to enter the target folder; if that fails the session stays open,
                // and the absolute uploadFile path is used anyway.
                if (!connect(context, handler, uploadPath)) {
                    return false;
                }
                try {
                    // mkdir throws when the folder already exists, and that is ignored.
                    sftpChannel.mkdir(uploadPath);
                }
                catch (Exception storageEx) {
                }
                // The source length taken here is the number of bytes the loop below copies.
                setExpectedLength(srcFile.length());

                java.io.InputStream in = null;
                java.io.OutputStream rawOut = null;
                try {
                    setBytesDownloaded(0L);
                    setFileName(localPath);
                    AppUtils.sendMessage(handler, 5051);
                    setCancelled(false);
                    // With the SKIP policy, any existing remote file of that name counts as done,
                    // whatever its size.
                    if (AppSettings.getFileOverWrite() == ConflictPolicy.SKIP.getValue()) {
                        try {
                            com.jcraft.jsch.SftpATTRS stat = sftpChannel.stat(uploadFile);
                            if (stat != null) {
                                ValueHolder.setValue(0);
                                success = true;
                                return true;
                            }
                        }
                        catch (Exception statEx) {
                        }
                    }
                    in = ImageStorage.openInputStream(context, srcFile.getAbsolutePath());
                    // JSch's put opens the remote file in its default overwrite mode.
                    rawOut = sftpChannel.put(uploadFile);
                    if (in == null || rawOut == null) {
                        return false;
                    }
                    byte[] buffer = new byte[65536];
                    long nextProgressThreshold = 0L;
                    long totalRead = 0L;
                    int zeroBytesCounter = 0;
                    while (true) {
                        if (isCancelled()) {
                            ValueHolder.setValue(-1021);
                            return false;
                        }
                        if (isStopRequested(context,this)) {
                            ValueHolder.setValue(-1);
                            return false;
                        }
                        long remaining = getExpectedLength() - getBytesDownloaded();
                        if (remaining > 0L) {
                            // Reads 65536 bytes while more than that remain, then 16 bytes at a
                            // time; a 100000-byte file takes one 65536-byte read and then 2154
                            // reads of 16 bytes.
                            int chunkSize = (int) (remaining > 65536L ? 65536L : 16L);
                            int bytesRead = in.read(buffer, 0, chunkSize);
                            // End of stream before the expected length fails, and the finally
                            // removes the partial remote file.
                            if (bytesRead < 0) {
                                return false;
                            }
                            // Zero-byte reads are counted; after 10001 of them the loop stops and
                            // the size check below decides.
                            if (bytesRead == 0) {
                                ++zeroBytesCounter;
                                if (zeroBytesCounter > 10000) {
                                    break;
                                }
                            }
                            else {
                                rawOut.write(buffer, 0, bytesRead);
                            }
                            setBytesDownloaded(getBytesDownloaded() + (long)bytesRead);
                            // Message 5053 goes out each time 32768 more bytes are sent: for
                            // 100000 bytes, at 65536 and at 98304.
                            if (getBytesDownloaded() - nextProgressThreshold >= 32768L) {
                                nextProgressThreshold = getBytesDownloaded();
                                AppUtils.sendMessage(handler, 5053);
                            }
                            // The loop stops once the expected length is reached, so bytes the
                            // source gained after its length was read are not sent.
                            if ((totalRead += (long)bytesRead) < getExpectedLength()) {
                                continue;
                            }
                            break;
                        }
                        // With nothing left at the start, as for an empty file, the loop ends at
                        // once and 0 equals 0, so an empty remote file counts as success.
                        break;
                    }
                    in.close();
                    in = null;
                    rawOut.close();
                    // A short copy removes the remote file and returns false.
                    if (getBytesDownloaded() != getExpectedLength()) {
                        try {
                            sftpChannel.rm(uploadFile);
                        }
                        catch (Exception delOnFail) {
                        }
                        return false;
                    }
                    in = null;
                    rawOut = null;
                    success = true;
                    ValueHolder.setValue(0);
                    return true;
                }
                finally {
                    if (in != null) {
                        in.close();
                    }
                    if (rawOut != null) {
                        rawOut.close();
                    }
                    // The SKIP branch sets success first, so the remote file it found is not
                    // deleted here.
                    if (!success) {
                        try {
                            sftpChannel.rm(uploadFile);
                        } catch (Exception delEx) {
                        }
                    }
                }
            }
            finally {
                setCancelled(false);
            }
        }
        catch (Exception uploadEx) {
            // Exceptions, including ones thrown while closing streams, release the connection and
            // return the success flag as it stood.
            canRelease(context);
            return success;
        }
    }

    @Override
    public boolean notifyConnected(AppCompatActivity context, android.os.Handler handler) {
        // Connects and enters the profile's configured folder.
        return connect(context, handler, getConfig().getPath());
    }

    @Override
    public boolean canRelease(Context context) {
        // Resets the current folder before disconnecting. Each disconnect is guarded on its own,
        // so one failure doesn't stop the others, and the result is always true.
        setCurrentDir("/");
        try {
            if (sftpChannel != null) {
                sftpChannel.disconnect();
            }
        }
        catch (Exception disconnectEx) {
        }
        sftpChannel = null;
        try {
            if (channel != null) {
                channel.disconnect();
            }
        }
        catch (Exception closeEx) {
        }
        channel = null;
        try {
            if (session != null) {
                session.disconnect();
            }
        }
        catch (Exception sessEx) {
        }
        session = null;
        return true;
    }

    // Deletes the given remote entries.
    @Override
    public boolean deleteFiles(AppCompatActivity context, android.os.Handler handler, String... entryPaths) {
        try {
            // The varargs are copied into a list; each string must parse as a FileEntry or it is
            // skipped.
            return deleteRemoteEntries(context, handler, new ArrayList<>(Arrays.asList(entryPaths)));
        }
        catch (Exception cancelEx) {
            return false;
        }
    }

    // Downloads the remote file into localPath.
    @Override
    public boolean uploadFile(AppCompatActivity context, android.os.Handler handler, String remoteDir, String remotePath, long fileId, String localPath, boolean overwrite) {
        // Fetches remotePath into localPath. fileId acts as the expected byte size when the server
        // gives none, and an existing local copy of the right size is reused instead of
        // downloaded.
        ValueHolder.setValue(-1010);
        boolean success = false;
        setCancelled(false);
        // localPath must parse as a FileEntry; otherwise the call returns false before any work.
        FileEntry idx = FileEntry.parse(localPath);
        if (idx == null) {
            return false;
        }
        File dstFile = new File(localPath);
        if (dstFile.exists() && dstFile.isFile()) {
            // A local copy whose length differs from the size in the cached listing of its folder
            // is deleted, so it is downloaded again.
            try {
                long fileSize = dstFile.length();
                String fileName = StoragePaths.toFtpRelative(context, idx.getPath());
                List<String> fileList = getCachedList(context, AppUtils.getParentDirectory(fileName));
                if (fileList != null) {
                    int index = indexOfItem(context, fileList, fileName);
                    if (index >= 0) {
                        idx = FileEntry.parse(fileList.get(index));
                        if (idx != null && fileSize != (long)idx.getFileSize()) {
                            dstFile.delete();
                        }
                    }
                }
            }
            catch (Exception e) {
            }
        }
        File file = new File(localPath);
        // A non-empty local file whose length equals fileId counts as current: its modified time
        // is set to now and true is returned without a connection, e.g. fileId 2048 with a
        // 2048-byte file.
        if (!(!file.exists() || !file.isFile() || file.length() <= 0L || file.length() != fileId)) {
            file.setLastModified(System.currentTimeMillis());
            return true;
        }
        try {
            try {
                ValueHolder.setValue(-1010);
                setCancelled(false);
                setFileName(remotePath);
                String path = AppUtils.stripTrailingSlash(remotePath);
                String fileName = AppUtils.getParentDirectory(path);
                // The resolved path is used for sftp calls, while the unresolved path keys the
                // cached listing.
                String remotePath2 = resolvePath(context, remotePath);
				String parentPath = AppUtils.stripTrailingSlash(remotePath2);
                String parentFileName = AppUtils.getParentDirectory(parentPath);
                ValueHolder.setValue(-1010);
                if (!isConnected() && !connect(context, handler, "")) {
                    return false;
                }
                setExpectedLength(getRemoteFileSize(context, remotePath2));
                if (getExpectedLength() < 0L) {
                    // When stat fails, the caller's fileId stands in as the expected length.
                    setExpectedLength(fileId);
                }
                try {
                    // A local file already at the expected length is kept when overwrite is set or
                    // the overwrite setting is 0.
                    if ((new File(localPath)).exists() && (new File(localPath)).length() == getExpectedLength() && (overwrite || AppSettings.getFileOverWrite() == 0)) {
                        success = true;
                        ValueHolder.setValue(0);
                        return true;
                    }
                }
                catch (Exception existsEx) {
                }
                // As FtpCache: the folder's stored listing under the same key it is loaded into (the
                // memo of loadCachedList kept the first miss, and the resolved path is another key).
                List<String> fileList = getCachedList(context, fileName);
                // On a cache miss the folder is listed remotely, which stores its listing, and the
                // cache is read again.
                if (fileList == null) {
                    loadRemoteList(context, handler, fileName);
                    fileList = getCachedList(context, fileName);
                }
                if (fileList == null) {
                    ValueHolder.setValue(-1005);
                    return false;
                }
                // The remote file must appear in its folder's listing; otherwise ValueHolder
                // becomes -3 and nothing is fetched.
                int index = indexOfItem(context, fileList, remotePath);
                if (index < 0) {
                    ValueHolder.setValue(-3);
                    return false;
                }
                InputStream inputFile = null;
                OutputStream dstStream = null;
                try {
                    setBytesDownloaded(0L);
					// The local parent folder is created before the output stream is opened.
					AppUtils.ensureDirectory(AppUtils.getParentDirectory(localPath));
                    // With the SKIP policy, a local file of the expected length ends the call as a
                    // success.
                    if (AppSettings.getFileOverWrite() == ConflictPolicy.SKIP.getValue()) {
                        dstFile = new File(localPath);
                        if (dstFile.exists() && dstFile.length() == getExpectedLength()) {
                            ValueHolder.setValue(0);
                            success = true;
                            return true;
                        }
                    }
                    inputFile = sftpChannel.get(remotePath2);
                    if (inputFile == null) {
                        ValueHolder.setValue(-1010);
                        return false;
                    }
                    dstStream = ImageStorage.openOutputStream2(context, localPath);
                    if (dstStream == null) {
                        ValueHolder.setValue(-1010);
                        return false;
                    }
                    AppUtils.sendMessage(handler, 5041);
                    byte[] buffer = new byte[8192];
                    long nextProgressThreshold = 0L;
                    long totalRead = 0L;
                    int zeroBytesCounter = 0;
                    while (true) {
                        if (isCancelled()) {
                            ValueHolder.setValue(-1011);
                            return false;
                        }
                        if (isStopRequested(context,this)) {
                            ValueHolder.setValue(-1);
                            return false;
                        }
                        long remaining = getExpectedLength() - getBytesDownloaded();
                        if (remaining > 0L) {
                            // Reads 8192 bytes while more than that remain, then 16 at a time; a
                            // 10000-byte file takes one 8192-byte read and then 113 reads of 16
                            // bytes.
                            int chunkSize = (int) (remaining > 8192L ? 8192L : 16L);
                            int bytesRead = inputFile.read(buffer, 0, chunkSize);
                            if (bytesRead < 0) {
                                return false;
                            }
                            if (bytesRead == 0) {
                                ++zeroBytesCounter;
                                if (zeroBytesCounter > 10000) {
                                    break;
                                }
                            }
                            else {
                                dstStream.write(buffer, 0, bytesRead);
                            }
                            setBytesDownloaded(getBytesDownloaded() + (long)bytesRead);
                            if (getBytesDownloaded() - nextProgressThreshold >= 32768L) {
                                nextProgressThreshold = getBytesDownloaded();
                                // Message 5043 goes out each time 32768 more bytes arrive.
                                AppUtils.sendMessage(handler, 5043);
                            }
                            if ((totalRead += (long)bytesRead) < getExpectedLength()) {
                                continue;
                            }
                            break;
                        }
                        break;
                    }
                    inputFile.close();
                    inputFile = null;
                    dstStream.close();
                    // A length mismatch after the copy deletes the local file and returns false.
                    if (getBytesDownloaded() != getExpectedLength()) {
                        dstFile = new File(localPath);
                        if (dstFile.exists()) {
                            dstFile.delete();
                        }
                        return false;
                    }
                    inputFile = null;
                    dstStream = null;
                    success = true;
                    ValueHolder.setValue(0);
                    return true;
                }
                finally {
                    if (inputFile != null) {
                        inputFile.close();
                    }
                    if (dstStream != null) {
                        dstStream.close();
                    }
                    // Any return before success, including a cancel or a stop, deletes the partly
                    // written local file.
                    if (!success) {
                        dstFile = new File(localPath);
                        if (dstFile.exists()) {
                            dstFile.delete();
                        }
                    }
                }
            }
            finally {
                setCancelled(false);
            }
        }
        catch (Exception e) {
            // Exceptions, including ones thrown while closing streams, release the connection and
            // return the success flag as it stood.
            canRelease(context);
            return success;
        }
    }

    @Override
    public boolean syncFile(AppCompatActivity context, android.os.Handler handler, String remoteDir, String remotePath, long fileId, boolean overwrite) {
        // The local target is derived from the remote path, so each remote file maps to one fixed
        // local location.
        return uploadFile(context, handler, remoteDir, remotePath, fileId, StoragePaths.toAbsolutePath(context, remotePath), overwrite);
    }

    @Override
    public void findRootDir(AppCompatActivity context, String folder) {
		// The folder is converted to FTP-relative form before it becomes the current folder.
		folder = StoragePaths.toFtpRelative(context, folder);
        setCurrentDir(folder);
    }

    @Override
    public boolean deleteFile(AppCompatActivity context, android.os.Handler handler, String remoteDir, String localPath, String dstPath) {
		// Renames localPath to dstPath on the server, then drops the cached listing keyed by the
		// source, so the next read reloads it.
		try {
            ValueHolder.setValue(-1);
            ValueHolder.setValue(-1000);
            ValueHolder.setValue(-1006);
            // The cache key is taken from the source path before the rename changes it.
            String cachePath = StoragePaths.toFtpRelative(context, localPath);
            String srcRemotePath = resolvePath(context, localPath);
            String dstRemotePath = resolvePath(context, dstPath);
            //rename
            sftpChannel.rename(srcRemotePath, dstRemotePath);
            removeCachedList(context, cachePath);
            ValueHolder.setValue(0);
            return true;
        }
        catch (Exception pathEx) {
            // Any failure, including a channel that is not open, returns false and leaves the
            // cache untouched.
            return false;
        }
    }
}
