/*
 * Exposes an FTP server as a file source, built on one shared Apache Commons Net FTPClient that
 * every operation drives. connect checks the profile, reuses the live session when the stored
 * state key still matches, and otherwise reconnects, logs in and records the key. listRemoteFolder
 * moves into a folder, with fallbacks, and turns each entry into a serialized FileEntry line that
 * it caches with storeList; uploadFile later reads that cache back. uploadFile copies a remote
 * file into a local path, downloadChunk sends a local file to the server, deleteAll and
 * deleteRecursive remove remote trees, and deleteFile issues a rename. Progress goes out as codes
 * in ValueHolder and as numbered handler messages, while rootDir tracks the current remote folder.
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
import app.charset.KoreanTextDecoder;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ConflictPolicy;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP-specific FileSource; all state that outlives a call lives in the client below plus the
 * inherited stateKey, rootDir and initialized fields.
 */
public class FtpCache extends FileSource {
    /**
     * One control connection for the whole object: connect opens it, canRelease and onClose log
     * out and disconnect it, and every listing, transfer and delete reuses it.
     */
    private final FTPClient ftpClient = new FTPClient();

    /**
     * Tags this source and its config as FTP, so the cache directory becomes
     * "easyview.ftp.cache.FTP" and buildStateKey sees the protocol.
     */
    public FtpCache() {
        sourceType = ServerProfile.Protocol.FTP;
        baseSuffix = "FTP";
        cacheDirName = "easyview.ftp.cache." + baseSuffix;
        getConfig().setProtocol(sourceType);
    }

    /**
     * Lists the exact path and returns its size only when the server answers with a single entry
     * that is a file; a directory, a missing path or any exception gives -1, and ValueHolder
     * becomes 0 only on success.
     */
    private long getFileSize(AppCompatActivity context, String remoteDir) {

        try {
            ValueHolder.setValue(-1);
            ValueHolder.setValue(-1);
            FTPFile[] f = ftpClient.listFiles(remoteDir);
            if(f != null && f.length == 1) {
                if (f[0].isFile()) {
                    ValueHolder.setValue(0);
                    return f[0].getSize();
                }
            }
        } catch (Exception e1) {
        }

        return -1;
    }
    /**
     * A successful CWD also rewrites rootDir through setCurrentPath, so getRootDir follows the
     * server's working folder; a refusal or an exception returns false and leaves ValueHolder at
     * -1004.
     */
    private boolean changeDirectory(String remoteDir) {

        try {
            ValueHolder.setValue(-1004);
            boolean b = ftpClient.changeWorkingDirectory(remoteDir);
            if(b){
                ValueHolder.setValue(0);
                setCurrentPath(remoteDir);
                return true;
            }
        } catch (Exception e1) {
        }

        return false;
    }

    /**
     * True on API level 14 or higher.
     */
    public static boolean isSdkSupported() {
        return Build.VERSION.SDK_INT >= 14;
    }

    /**
     * Deletes the children of a directory depth-first, then tries deleteFile on baseDir itself.
     * baseDir must end in "/" for a directory because child paths are built by plain
     * concatenation. Every failure is swallowed and the method returns true in all cases, so
     * callers cannot detect partial deletes. incrementSkipped is called once per call and once per
     * child.
     */
    public boolean deleteRecursive(AppCompatActivity mContext, Handler handler, String baseDir, FTPFile file) {
        incrementSkipped();

        if(file.isDirectory()) {
            try {
                FTPFile[] f = ftpClient.listFiles(baseDir);
                if(f != null) {

                    for (FTPFile file1 : f) {
                        // Names go through decodeName so the path matches the configured server
                        // encoding.
                        String name1 = decodeName(mContext, file1.getName()); // 기기별 파일명 처리
                        String childPath = baseDir + name1;

                        if(file1.isDirectory()){
                            // Recursing first empties the subdirectory, because the FTP
                            // remove-directory command generally refuses a folder that still has
                            // entries.
                            deleteRecursive(mContext, handler, childPath + "/", file1);
                            try {
                                ftpClient.removeDirectory(childPath);
                            } catch (Exception e1) {}
                        }

                        // This runs for directories too; there deleteFile just fails and adds no
                        // history entry.
                        try {
                            incrementSkipped();
                            setFileName(childPath);
                            // The name is set before message 5033 is posted, so the handler can
                            // read which path is being removed.
                            AppUtils.sendMessage(handler, 5033);
                            boolean ret = ftpClient.deleteFile(childPath);
                            if (ret)
                                addHistory(childPath);
                        } catch (Exception e1) { // 삭제 처리 중 예외가 발생하면 skip
                        }
                    }
                }
            } catch (Exception e1) { // list files 처리 중 예외가 발생하면 skip
            }
        }

        try {
            // A directory gets no progress message of its own; only plain files are announced
            // here.
            if(!file.isDirectory()) {
                setFileName(baseDir);
                AppUtils.sendMessage(handler, 5033);
            }
            boolean ret = ftpClient.deleteFile(baseDir);
            if(ret)
                addHistory(baseDir);
        } catch (Exception e1) { // 삭제 처리 중 예외가 발생하면 skip
        }

        return true;
    }

    /**
     * Validates the profile, reuses a matching live session, or rebuilds the connection, logs in
     * and records stateKey. Every exit that leaves ValueHolder non-zero goes through the finally
     * block, which releases the client, so a failed attempt never leaves a half-open session
     * behind.
     */
    public boolean connect(AppCompatActivity context, Handler handler, String m_currentPath) {
        // With no state key at all the call fails at once, before touching the client or
        // ValueHolder.
        if(getStateKey().isEmpty()){
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }

        try{
            ValueHolder.setValue(-1000);// 00 - 연결 전
            String m_host = getConfig().getHost();
            int m_post = getConfig().getPort();
            String m_login = getConfig().getLogin();
            String m_account = getConfig().getAccount();
            boolean m_passive = getConfig().isPassive();
            boolean m_anonymous = getConfig().isAnonymous();

            // This early return leaves ValueHolder at -1000, so the finally block still calls
            // canRelease.
            if(m_host.isEmpty() || m_post <= 0) {
                sendStatus(OperationType.CONNECT_ERROR);
                return false; // 주소/포트 정보 미설정
            }

            // The anonymous flag forces anonymous credentials and overrides the configured login and
            // account.
            if(m_anonymous) {
                m_login = "anonymous";
                m_account = "anonymous@mail.example";
            }
            // Anonymous mode has already filled both values, so these checks fail only for a named
            // login with a missing user or password.
            if(m_login.isEmpty()) {
                ValueHolder.setValue(-1002);
                sendStatus(OperationType.CONNECT_ERROR);
                return false; // 계정명 미설정
            }

            if(m_account.isEmpty()) {
                ValueHolder.setValue(-1003);
                sendStatus(OperationType.CONNECT_ERROR);
                return false; // 비밀번호 미설정
            }


            // The key identifies this profile; when it differs from getStateKey(), or a session
            // was initialized, the current connection is dropped before going on.
            String key = buildStateKey(getConfig());

            if(initialized || getStateKey().isEmpty() || !key.equals(getStateKey())) {
                canRelease(context);
            }

            initialized = false;

            ValueHolder.setValue(-1000);
            // Fast path: the same profile is still connected, so success is reported without
            // logging in again.
            if(isConnectedTo()) {
                ValueHolder.setValue(0); // 연결됨
                sendStatus(OperationType.CONNECT_OK);
                return true;
            }
            // Drops whatever is left of an older session before a fresh connect; canRelease also
            // resets rootDir to the root.
            canRelease(context);

            ValueHolder.setValue(-1000);
            // The control encoding must be set before connect so that commands and file names in
            // replies use the server's charset.
            ftpClient.setControlEncoding(getConfig().getEncodingName());

            // Each timeout sits in its own try, so one rejected setter does not skip the rest: 20
            // s default and socket, 10 s connect, 20 s data, and keep-alive every 600 s with a 10
            // s reply wait.
            try {
                ftpClient.setDefaultTimeout(20000); // in milliseconds
            } catch (Exception e) {
            }

            try {
                ftpClient.setSoTimeout(20000);
            } catch (Exception e) {
            }

            try {
                ftpClient.setConnectTimeout(10000); // connect시 필요
            } catch (Exception e) {
            }

            try {
                ftpClient.setDataTimeout(20000);
            } catch (Exception e) {
            }

            try {
                ftpClient.setControlKeepAliveTimeout(600000);
                ftpClient.setControlKeepAliveReplyTimeout(10000);
            } catch (Exception e) {
            }

            ftpClient.connect(m_host,m_post);

            int res = ftpClient.getReplyCode();
            // Only 1xx, 2xx and 3xx replies are accepted; for example a 220 greeting passes, while
            // a 421 reply reports an error and the finally block releases the client.
            if(!FTPReply.isPositiveCompletion(res)  && !FTPReply.isPositiveIntermediate(res) && !FTPReply.isPositivePreliminary(res) && res != 125){
                sendStatus(OperationType.CONNECT_ERROR);
                return false; // 연결 오류
            }
            ValueHolder.setValue(-1001); // 01 - 계정 접속 인증 중

            // A rejected login disconnects right away, and the finally block releases the client
            // again because ValueHolder is still -1001.
            if(!ftpClient.login(m_login, m_account)) {
                canRelease(context);
                sendStatus(OperationType.CONNECT_ERROR);
                return false;
            }

            // 패시브 모드
            if(m_passive) {
                try {
                    ftpClient.enterLocalPassiveMode();
                } catch (Exception e) {
                }
            }

            // stateKey is stored only after a successful login, which is what lets isConnectedTo
            // match on later calls.
            stateKey = key;

            // A bad start folder does not fail the connection; changeDirectory just returns false
            // and rootDir stays at the root.
            if(m_currentPath != null && !m_currentPath.isEmpty()) {
                try {
                    changeDirectory(m_currentPath);
                } catch (Exception e) {
                }
            }

            // Zero is the only value that stops the finally block from tearing the session down.
            ValueHolder.setValue(0); // 00 - 연결 성공
            sendStatus(OperationType.CONNECT_OK);
            return true;

        } catch(Exception e){
            sendStatus(OperationType.CONNECT_ERROR);
            return false;
        }finally {
            try{
                // This covers early returns and exceptions alike: any outcome except full success
                // releases the client.
                if (ValueHolder.getValue() != 0) // 연결 실패
                    canRelease(context);
            } catch(Exception ee){

            }
        }
    }

    /**
     * Deletes a batch of serialized FileEntry items. Directory items are emptied first, with
     * nested folders handled by deleteRecursive, and then removed. Returns true only when
     * getAddedCount() is above zero after the loop; an empty or null list returns false with
     * ValueHolder at -1030.
     */
    public boolean deleteAll(AppCompatActivity mContext, Handler handler, List<String> items) {
        try {
            // Clears cancellation and counters so the final count reflects only this batch.
            setCancelled(false);

            resetCounts();
            ValueHolder.setValue(-1030);

            if (items == null || items.size() == 0)
                return false;

            ValueHolder.setValue(-1000);
            // Message 5031 marks the start of the batch, and ValueHolder goes back to -1030 while
            // the items are processed.
            AppUtils.sendMessage(handler, 5031);
            ValueHolder.setValue(-1030);

            for (String item : items) {
                FileEntry data0 = FileEntry.parse(item);
                // Lines that do not parse are skipped without affecting the result.
                if (data0 == null)
                    continue;

                // isDirectory() is the directory flag written by listRemoteFolder.
                boolean isDir = data0.isDirectory();

                // The root part is turned into a server-relative path that serves both for listing
                // and for the final delete.
                String remoteFile = StoragePaths.getRelativePath(mContext, data0.getRootPart());
                if(isDir) {
                    String baseDir = StoragePaths.getRelativePath(mContext, data0.getRootPart());
                    FTPFile[] f = ftpClient.listFiles(remoteFile);
                    if(f != null) {
                        for (FTPFile file : f) {
                            // childPath + "/" gives deleteRecursive the trailing slash it needs to
                            // build grandchild paths.
                            String childPath = AppUtils.joinPath(baseDir, file.getName());
                            if(file.isDirectory()){ // 하위부터 Depth 순서대로 처리
                                deleteRecursive(mContext, handler, childPath + "/", file);
                                try {
                                    ftpClient.removeDirectory(childPath);
                                } catch (Exception e3) {}
                                continue;
                            }

                            try {
                                // The display name carries the base path, while the delete below
                                // uses the bare relative childPath.
                                setFileName(getBasePath() + "/" + childPath);
                                AppUtils.sendMessage(handler, 5033); // 파일 삭제 중
                            } catch (Exception e3) {}

                            try {
                                boolean ret = ftpClient.deleteFile(childPath);
                                if(ret) {
                                    addHistory(childPath);// 파일 삭제
                                }
                            } catch (Exception e3) {}
                        }
                    }

                    // 폴더는 비어있어야 처리됨
                }

                try {
                    setFileName(remoteFile);
                    AppUtils.sendMessage(handler, 5033);

                    // The item is first tried as a file; when the server refuses, it is treated as
                    // a folder and removeDirectory runs, which works only now that the folder has
                    // been emptied. Removed folders are not added to history.
                    boolean ret = ftpClient.deleteFile(remoteFile);
                    if(ret) {
                        addHistory(remoteFile);
                    }else{
                        ftpClient.removeDirectory(remoteFile);
                    }

                } catch (Exception e) {
                }

            }

            // Success is judged only by the count, so a batch whose deletes all failed returns
            // false even if no exception occurred.
            if(getAddedCount() > 0) {
                ValueHolder.setValue(0);
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-decodes a server file name for the configured encoding. EUC_KR names are encoded as
     * euc-kr, passed through KoreanTextDecoder and rebuilt with the default charset. The UTF-16,
     * UTF-16BE and ISO-8859-1 settings reinterpret the default-charset bytes of the name, and UTF8
     * or any other setting returns the name unchanged. Any exception also returns the input
     * unchanged.
     */
    public String decodeName(AppCompatActivity context, String name0) {

        try {
            byte[] ss0;
            if (getConfig().getEncoding() == ServerProfile.Encoding.EUC_KR)
                ss0 = name0.getBytes("euc-kr");
            else
                ss0 = name0.getBytes();

            if (getConfig().getEncoding() == ServerProfile.Encoding.EUC_KR)
                ss0 = KoreanTextDecoder.decodeMs949Bytes(context, ss0, -1);

            if(getConfig().getEncoding() == ServerProfile.Encoding.EUC_KR)
                name0 = new String(ss0);
            else if(getConfig().getEncoding() == ServerProfile.Encoding.UNICODE) {
                // StandardCharsets exists only from API level 19, so older devices look the
                // charset up by name.
                if (Build.VERSION.SDK_INT >= 19)
                    name0 = new String(ss0, StandardCharsets.UTF_16);
                else
                    name0 = new String(ss0, Charset.forName("UTF_16"));
            }else if(getConfig().getEncoding() == ServerProfile.Encoding.UNICODE_BE) {
                if (Build.VERSION.SDK_INT >= 19)
                    name0 = new String(ss0, StandardCharsets.UTF_16BE);
                else
                    name0 = new String(ss0, Charset.forName("UTF_16BE"));
            }else if(getConfig().getEncoding() == ServerProfile.Encoding.ISO_8859_1) {
                if (Build.VERSION.SDK_INT >= 19)
                    name0 = new String(ss0, StandardCharsets.ISO_8859_1);
                else
                    name0 = new String(ss0, Charset.forName("ISO_8859_1"));
            }else if(getConfig().getEncoding() == ServerProfile.Encoding.UTF8)
                name0 = name0;
        } catch (Exception e1) {
        }

        return name0;
    }

    /**
     * True only when getStateKey() is non-empty, the stored stateKey equals it and the client
     * still reports a socket connection; any exception gives false.
     */
    public boolean isConnectedTo() {
        try {
            if(getStateKey().isEmpty())
                return false;
            if(!stateKey.isEmpty() && getStateKey().equals(stateKey))
                return ftpClient.isConnected();
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Lazily builds the root from the base path and the configured folder, but only while rootDir
     * is unset; once setCurrentPath has run, that value is returned instead.
     */
    @Override
    public String getRootDir() {
        if(rootDir == null || rootDir.isEmpty()) {
            rootDir = AppUtils.joinPath(getBasePath(), getConfig().getPath());
        }
        return rootDir;
    }

    /**
     * Returns the field as is, without the lazy setup above, so it can be null before any path has
     * been set.
     */
    @Override
    public String getRootDir(boolean setRoot) {
        return rootDir;
    }

    /**
     * rootDir is the profile name joined with the resolved server path; changeDirectory,
     * canRelease, findRootDir and listRemoteFolder all write it.
     */
    public void setCurrentPath(String path) {
        rootDir = AppUtils.joinPath(getConfig().getName(), resolvePath(null, path));
    }

    /**
     * Lists the folder with every known extension allowed.
     */
    @Override
    public List<String> loadRemoteList(AppCompatActivity context, Handler handler, String remotePath) {
        return listRemoteFolder(context, handler, remotePath, FileExtensions.getAllExts());
    }

    /**
     * Lists one remote folder, filters files by extension, caches the result under the resulting
     * rootDir and returns the serialized entries. It returns null when connecting or listing fails
     * or on any exception. The finally block leaves the data timeout at one hour for later
     * transfers.
     */
    @Override
    public List<String> listRemoteFolder(AppCompatActivity context, Handler handler, String folder, String exts) {

        try {

            String remoteFolder = "";

            ValueHolder.setValue(-1005); // 05 - 상세조회 중

            String path = folder;
            // The folder is first made FTP-relative and then relative to storage; null or empty
            // becomes "/".
            path = StoragePaths.getRelativePath(context, StoragePaths.toFtpRelative(context, path));

            if(path == null)
                path = "";

            if(path.isEmpty())
                path = "/";

            remoteFolder = path;

            ValueHolder.setValue(-1000);
            // The session is reused when it matches; otherwise connect runs with no start folder.
            if(isConnectedTo() || connect(context, handler, "")) { // 연결 처리
                AppUtils.sendMessage(handler, 5003); // 파일 로딩 메시지
                ValueHolder.setValue(-1004);
                boolean b = false;

                // Parent of the folder with any trailing slash removed, used as a fallback target.
                String remoteFolderParent = AppUtils.getParentPath(AppUtils.stripTrailingSlash(remoteFolder));

                // Fallback order is the folder, its parent, a full reconnect and the folder again,
                // the parent again, then "/". Only the last step changes remoteFolder, so after a
                // parent fallback the original folder path is still the one listed.
                b =  changeDirectory(remoteFolder);
                if(b==false) {
                    if(changeDirectory(remoteFolderParent))
                        b = true;
                }
                if(b==false) {
                    canRelease(context);
                    connect(context, handler, "");
                    if(changeDirectory(remoteFolder)) {
                        b = true;
                    }
                }

                if(b==false)
                {
                    if(changeDirectory(remoteFolderParent))
                        b = true;
                }

                if(b==false)
                {
                    remoteFolder = "/";
                    changeDirectory(remoteFolder);
                }

                // Listing uses a 20 s data timeout; the finally block raises it to one hour
                // afterwards.
                ftpClient.setDataTimeout(20000); // in milliseconds
                ValueHolder.setValue(-1005); // 05 - 상세조회 중
                ftpClient.setAutodetectUTF8(true);
                // 기기별 파일명 처리
                FTPFile[] f = ftpClient.listFiles(remoteFolder);
                // A null listing returns null, which callers can tell apart from an empty folder.
                if(f == null)
                    return null; // 상세 조회 오류

                // Setting rootDir before the loop makes getRootDir() prefix every item with this
                // folder.
                setCurrentPath(remoteFolder);

                List<String> list = new ArrayList<>();

                for (FTPFile file : f) {

                    // 상위 폴더 skip
                    if(file.getName().equals(".") || file.getName().equals(".."))
                        continue;

                    // Each name is decoded before it is joined, so cached paths use the decoded
                    // form.
                    String name1 = decodeName(context, file.getName());
                    String item = AppUtils.joinPath(getRootDir(), name1);

                    // The extension filter applies to files only, and an empty exts keeps every
                    // file; directories are always kept and get a trailing "/".
                    if(file.isFile()) {
                        if(!exts.isEmpty() && !AppUtils.hasExtension(item, exts))
                            continue; // skip "picture file"
                    }else
                        item += "/"; // 폴더표시용

                    FileEntry data =	new FileEntry();
                    // Part 0 holds the full display path that indexOfItem and deleteAll read back.
                    data.setPart(0, item);

                    // The size is cast to int, so sizes above Integer.MAX_VALUE wrap when stored
                    // in the entry.
                    data.setOffset((int) file.getSize());
                    data.setFileSize((int) file.getSize());
                    // The directory flag records "is a directory". deleteAll reads it back through
                    // isDirectory() to decide whether to empty the folder first.
                    data.setDirectory(!file.isFile());
                    // The one server timestamp fills both the created and modified times; an
                    // exception anywhere in this loop discards the whole listing and returns null.
                    long v0 = file.getTimestamp().getTimeInMillis();
                    data.setCreatedTime(v0);
                    data.setModifiedTime(v0);
                    list.add(data.toString());

                }
                setCurrentPath(remoteFolder);
                // The cache key is the current rootDir; uploadFile reads it back through
                // getCachedList.
                storeList(context, getRootDir(), list);
                ValueHolder.setValue(0); // 상세 조회 종료
                // Message 5001 is posted only when the listing succeeded.
                AppUtils.sendMessage(handler, 5001); // 파일 전체 표시

                return list;
            }

            return null;
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every exit, including the null returns.
            ftpClient.setDataTimeout(1000 * 60 * 60); // 60분 ~
        }
    }

    /**
     * Sends a local file to the server. The target folder comes from remoteFile's root part and
     * the target name from the local file's name. It connects into that folder, creates the folder
     * if needed and streams the bytes, then checks that the count matches the local length. Unless
     * the transfer completed, the remote file is deleted.
     */
    @Override
    public boolean downloadChunk(AppCompatActivity context, Handler handler, String remoteFile, String localFile, long startOffset) {

        boolean flag = false;

        ValueHolder.setValue(-1020);
        setCancelled(false);
        // A null or empty remoteFile is parsed as "/".
        FileEntry data0 = FileEntry.parse(remoteFile == null || remoteFile.isEmpty() ? "/" : remoteFile);
        if(data0 == null)
            return flag;

        String remoteDir = AppUtils.addTrailingSlash(StoragePaths.getRelativePath(context, data0.getRootPart()));
        String fileName = AppUtils.getFileName(localFile);
        // The remote name comes from localFile, not from remoteFile.
        String filePath = remoteDir + fileName;
        File temp = new File(localFile);
        if(!temp.exists()) {
            ValueHolder.setValue(-3); // 03 - 대상 파일 없음
            return flag;
        }

        setFileName(localFile);

        try {
            try {
                ValueHolder.setValue(-1020);
                setCancelled(false);

                // connect also moves into remoteDir; makeDirectory then creates the folder, and an
                // error there (for example when it already exists) is ignored.
                if(!connect(context, handler, remoteDir))
                    return false;

                try {
                    ftpClient.makeDirectory(remoteDir);
                } catch (Exception e3) {}

                setExpectedLength(temp.length());

                OutputStream os = null;
                InputStream is = null;
                boolean m_completed = false;
                try {
                    setBytesDownloaded(0);
                    setFileName(localFile);

                    // Binary type and stream mode send the bytes without line-ending translation.
                    ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                    ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);

                    AppUtils.sendMessage(handler, 5051);

                    setCancelled(false);

                    // Skip mode
                    if(AppSettings.getFileOverWrite() == ConflictPolicy.SKIP.getValue()) {
                        // 원격 파일이 이미 존재하는지 체크
                        InputStream existing = null;
                        try {
                            existing = ftpClient.retrieveFileStream(filePath);
                        } catch (Exception e1) {}
                        // Under the SKIP policy, a retrieve stream that opens means the remote
                        // file exists; it is closed and reported as success, and the finally block
                        // still completes the pending command.
                        if(existing != null) {
                            try {
                                existing.close();
                            } catch (Exception e1) {}
                            ValueHolder.setValue(0); // 00 - 성공 -- 이미 존재
                            m_completed = true;
                            return true;
                        }
                    }

                    is = ImageStorage.openInputStream(context, temp.getAbsolutePath());
                    if(is==null)
                        return false; // 액세스 권한 소실 또는 대상 파일 없음

                    // storeFileStream opens the data connection; completePendingCommand in the
                    // finally block must follow it to read the server's transfer reply.
                    os = ftpClient.storeFileStream(filePath);
                    if(os==null)
                        return false;

                    byte[] b = new byte[64 * 1024];
                    int len;
                    long pos0 = 0;
                    int readZeroCount = 0;

                    long read0 = 0;
                    while(true) {
                        if(FileSource.isCancelled()) // stop requested
                        {
                            ValueHolder.setValue(-1021); // 21 - 취소 처리
                            return false; // 취소처리
                        }

                        if(FileSource.isStopRequested(context, this)){
                            ValueHolder.setValue(-1); // canceled
                            return false;
                        }

                        // The loop is bounded by the local length captured before the transfer.
                        long bytesLeft = getExpectedLength() - getBytesDownloaded();
                        if(bytesLeft <= 0) break;

                        long read_byte = 64 * 1024;

                        // Once 64 KiB or less remain, reads drop to 16 bytes each. For a
                        // 100,000-byte file, the first read asks for 65,536 bytes and the
                        // remaining 34,464 go in 16-byte pieces.
                        if(bytesLeft <= read_byte)
                            read_byte = 16;

                        len = is.read(b, 0, (int)read_byte);

                        if (len < 0)
                            break;

                        // The zero-read counter never resets, so more than 100 empty reads in
                        // total end the loop and the length check decides the result.
                        if (len == 0) { // 읽은 길이가 0임에도 무한히 반복되는 경우 처리
                            readZeroCount++;
                            if (readZeroCount > 100) // 무한루프 회피
                                break;
                        } else
                            os.write(b, 0, len);

                        setBytesDownloaded(getBytesDownloaded() + len);

                        // Message 5053 is posted after each 32 KiB or more sent since the last
                        // one.
                        if (getBytesDownloaded() - pos0 >= 32 * 1024) { // 메시지전송 주기의 데이터 전송량 지정
                            pos0 = getBytesDownloaded();
                            AppUtils.sendMessage(handler, 5053);
                        }

                        read0 += len;
                        if(read0 >= getExpectedLength())
                            break;
                    }

                    is.close(); is=null;
                    os.close(); os=null;

                    // Success requires the bytes sent to equal the local file length exactly.
                    if(getBytesDownloaded() == getExpectedLength()) {
                        m_completed = true;
                        ValueHolder.setValue(0); // 00 - 성공
                        flag = true;
                        return true;
                    }
                    return false;  // 전송오류
                } finally {
                    // 실패한 경우 원격 파일 삭제
                    if(is!=null) is.close();
                    if(os!=null) os.close();
                    try {
                        ftpClient.completePendingCommand();
                    } catch (Exception e1) {}
                    if(!m_completed && ftpClient.listFiles(filePath) != null)
                        ftpClient.deleteFile(filePath);
                }
            } finally {
                // The cancel flag is cleared on every exit so the next operation starts fresh.
                FileSource.setCancelled(false);
            }
        } catch(Exception e){
            // Any exception drops the connection and returns flag, which stays false unless
            // success was already recorded.
            canRelease(context);
            return	flag;
        }
    }

    @Override
    public void onClose() {
        super.onClose();

        try {
            if (ftpClient.isConnected()) {
                ftpClient.abort();
                ftpClient.disconnect();
            }
        } catch (Exception e) {
        }
        try {
            if (ftpClient.isConnected()) {
                ftpClient.disconnect();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean notifyConnected(AppCompatActivity context, Handler handler) {
        return connect(context, handler, getConfig().getPath());
    }

    @Override
    public boolean canRelease(Context context) {
        setCurrentPath("/");

        if(initialized || ftpClient.isConnected()) {
            try {
                ftpClient.logout();
            } catch (Exception e) {
            }
            try {
                ftpClient.disconnect();
            } catch (Exception e) {
            }
        }
        return true;
    }

    @Override
    public boolean deleteFiles(AppCompatActivity context, Handler handler, String... deleteList) {
        try {
            return deleteAll(context, handler, new ArrayList<>(Arrays.asList(deleteList)));
        } catch (Exception e2) {
        }

        return false;
    }

    @Override
    public boolean uploadFile(AppCompatActivity context, Handler handler, String folder, String to, long size, String from, boolean overwrite) {
        ValueHolder.setValue(-1010); // 10 - 다운로드 중
        setCancelled(false);

        FileEntry data0 = FileEntry.parse(from);
        if(data0 == null)
            return false;

        File fromDir = new File(from);
        if(fromDir.exists() && fromDir.isFile()) {
            try {
                // Finds this file in the cached parent listing; a local copy whose length differs
                // from the cached size is deleted so it will be fetched again.
                long length = fromDir.length(); // 로컬 대상 --- 용량체크
                String fromDir1 = StoragePaths.toFtpRelative(context, data0.getRootPart());
                List<String> data1 = getCachedList(context, AppUtils.getParentDirectory(fromDir1));
                if(data1 != null) {
                    int index =  indexOfItem(context, data1, fromDir1);
                    if(index >= 0) {
                        FileEntry data2 = FileEntry.parse(data1.get(index));
                        if(data2 != null) {
                            if(length != data2.getFileSize())
                                fromDir.delete(); // 로컬 대상 --- 크기가 다른 기존 문서 삭제
                        }
                    }
                }
            } catch (Exception e1) {
            } // 예외가 발생한 경우, 기존 데이터를 삭제처리하지 않고 계속 진행함.
        }
        File temp = new File(from);
        // A non-empty local copy whose length equals `size` is only touched and accepted, without
        // contacting the server.
        if(temp.exists() && temp.isFile() && temp.length() > 0) {
            if(temp.length() == size) {
                temp.setLastModified(System.currentTimeMillis());
                return true;
            }
        }

        try {
            try {
                ValueHolder.setValue(-1010); // 10 - 다운로드 중
                setCancelled(false);
                setFileName(to);

                String remotePath = to;
                String remoteDir = AppUtils.getParentDirectory(AppUtils.stripTrailingSlash(remotePath));
                // remotePath1 is the resolved server path used in FTP commands, while the
                // unresolved remoteDir serves as the cache key.
                String remotePath1 = resolvePath(context, remotePath);
                String remoteDir1 = AppUtils.getParentDirectory(AppUtils.stripTrailingSlash(remotePath1));

                ValueHolder.setValue(-1010); // 10 - 다운로드 중

                // The size the server reports comes first; when that lookup returns -1, the
                // caller's `size` is used instead.
                setExpectedLength(getFileSize(context, remotePath1));
                if(getExpectedLength() < 0)
                    setExpectedLength(size);

                // 이미 완료된 경우 현재 문서 처리
                try{
                    temp = new File(from);
                    if(temp.exists() && temp.length() == getExpectedLength()) {
                        // A local file that already has the expected length is accepted when
                        // `overwrite` is set or the overwrite setting is 0.
                        if(overwrite || AppSettings.getFileOverWrite() == 0) {
                            ValueHolder.setValue(0); // 00 - 성공 - 이미 완료된 경우
                            return true;
                        }
                    }
                }catch(Exception eee){
                }

                // On a cache miss the folder is listed, which stores the cache through storeList,
                // and the cache is read again.
                List<String> data1 = getCachedList(context, remoteDir);
                if(data1 == null) {
                    loadRemoteList(context, handler, remoteDir);
                    data1 = getCachedList(context, remoteDir);
                }

                if(data1 == null) {
                    ValueHolder.setValue(-1005); // 05 - 조회실패
                    return false;
                }

                // The file must appear in the listing; otherwise ValueHolder becomes -3 and
                // nothing is fetched.
                int index = indexOfItem(context, data1, remotePath);

                if(index < 0) {
                    ValueHolder.setValue(-3);
                    return false;
                }

                // Up to five attempts; a short transfer waits 200 ms and tries again, and after
                // the fifth failure the method returns false.
                for(int i = 0; i < 5; i++){
                    InputStream is = null;
                    OutputStream os = null;
                    boolean m_keepCurrent = false; // 로컬 파일 유지 여부

                    try {
                        setBytesDownloaded(0);
                        AppUtils.ensureDirectory(AppUtils.getParentDirectory(from));
                        try {
                            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                        } catch (Exception e2) {
                        }
                        try {
                            ftpClient.setFileTransferMode(FTP.STREAM_TRANSFER_MODE);
                        } catch (Exception e2) {}

                        try {
                            ftpClient.setDataTimeout(20000); // in milliseconds
                        } catch (Exception e2) {}

                        // Under the SKIP policy, a local file of the expected length is kept and
                        // reported as already done.
                        if(AppSettings.getFileOverWrite() == ConflictPolicy.SKIP.getValue()) { /// 이미 존재하는 경우 exit
                            File file1 = new File(from);
                            if(file1.exists()) {
                                if(file1.length() == getExpectedLength()) {
                                    ValueHolder.setValue(0); // 00 - 성공 - 이미 존재
                                    m_keepCurrent = true;
                                    return true; // skip
                                }
                            }
                        }

                        setBytesDownloaded(0);
                        is = ftpClient.retrieveFileStream(remotePath1);

                        // The local output is opened only after the remote stream has been
                        // requested, and a null output stops at once with ValueHolder at -1010.
                        os = ImageStorage.openOutputStream2(context, from);// 로컬 대상

                        if(os==null) {
                            ValueHolder.setValue(-1010); // 10 - 쓰기 실패
                            return false;
                        }

                        AppUtils.sendMessage(handler, 5041);

                        // Download
                        byte[] b = new byte[64 * 1024];
                        int len;
                        long bytesRead = 0;
                        long pos0 = 0;
                        int readZeroCount = 0;

                        while(true) {
                            if(FileSource.isCancelled()) // stop requested
                            {
                                ValueHolder.setValue(-1011); // 10 - 11 - 취소 처리
                                return false;
                            }

                            if(FileSource.isStopRequested(context, this)){
                                ValueHolder.setValue(-1); // canceled
                                return false;
                            }

                            long bytesLeft = getExpectedLength() - getBytesDownloaded();
                            if(bytesLeft <= 0) break;

                            long read_byte;
                            // Above 64 KiB, reads take full 64 KiB chunks; after that each read
                            // asks for half of what remains, at least 1 byte. With 10 bytes left,
                            // the requests are 5, 2, 1, 1 and 1.
                            if(bytesLeft > 64 * 1024)
                                read_byte = 64 * 1024;
                            else{
                                read_byte = bytesLeft / 2;
                                if(read_byte <= 1)
                                    read_byte = 1;
                            }

                            len = is.read(b, 0, (int)read_byte);

                            if (len < 0)
                                break;

                            // This counter also never resets; more than 100,000 empty reads end
                            // the loop.
                            if (len == 0) { // 읽은 길이가 0임에도 무한히 반복되는 경우 처리
                                readZeroCount++;
                                if (readZeroCount > 100000) // 무한루프 회피
                                    break;
                            } else
                                os.write(b, 0, len); // 로컬 대상

                            setBytesDownloaded(getBytesDownloaded() + len);

                            if (getBytesDownloaded() - pos0 >= 32 * 1024) { // 메시지전송 주기의 데이터 전송량 지정
                                pos0 = getBytesDownloaded();
                                AppUtils.sendMessage(handler, 5043); // 문서 조회 중 표시용
                            }

                            bytesRead += len;
                            if(bytesRead >= getExpectedLength())
                                break;

                            // After the first chunk the data timeout drops to 5 s for the rest of
                            // the attempt; the finally block restores 20 s.
                            try {
                                ftpClient.setDataTimeout(5000); // in milliseconds
                            } catch (Exception e1) {
                            }
                        }

                        is.close(); is=null;
                        os.close(); os=null;

                        // A short count leads to a retry; the finally block has already deleted
                        // the partial local file and completed the command.
                        if (getBytesDownloaded() != getExpectedLength()) {
                            try {
                                Thread.sleep(200); // delay
                            } catch (Exception e1) {
                            }
                            continue; // retry
                        }

                        ValueHolder.setValue(0); // 00 - 성공
                        m_keepCurrent = true;
                        return true;
                    }finally {
                        if(is!=null) is.close();
                        if(os!=null) os.close();
                        // Unless a kept or complete file was recorded, the local target is
                        // deleted, including after a cancel or an exception.
                        if(!m_keepCurrent) {
                            File temp1 = new File(from); // 로컬 대상 처리시 루틴 참조
                            if(temp1.exists())
                                temp1.delete();
                        }
                        try {
                            ftpClient.completePendingCommand();
                        } catch (Exception e1) {
                        }

                        try {
                            ftpClient.setDataTimeout(20000); // in milliseconds
                        } catch (Exception e1) {}
                    }
                }

                return false;
            } finally {
                FileSource.setCancelled(false);
            }
        } catch(Exception e){
            // An exception in any attempt drops the connection and the method returns false.
            canRelease(context);
        }

        return false;
    }

    @Override
    public boolean syncFile(AppCompatActivity context, Handler handler, String folder, String remoteFile, long remoteSize, boolean auto) {
        return uploadFile(context, handler, folder, remoteFile, remoteSize, StoragePaths.toAbsolutePath(context, remoteFile), auto);
    }

    @Override
    public void findRootDir(AppCompatActivity context, String folder) {
        setCurrentPath(StoragePaths.toFtpRelative(context, folder));
    }

    @Override
    public boolean deleteFile(AppCompatActivity context, Handler handler, String folder, String current, String remoteFile) {
        try{
            ValueHolder.setValue(-1);
            ValueHolder.setValue(-1000); // 00 - 이름 변경 전

            ValueHolder.setValue(-1006); // 06 - 이름 변경 중

            current = resolvePath(context, current);
            remoteFile = resolvePath(context, remoteFile);

            boolean ret =ftpClient.rename(current, remoteFile);
            if(ret){
                ValueHolder.setValue(0);
                return true;
            }

            return false;
        } catch(Exception e){
        }

        return false;
    }
}
