/*
 * Routes file operations (list, open, previous/next lookup, copy, move, delete, rename) to one of
 * ten file sources, picking the active one from each path's server profile or URI prefix. Public
 * calls check access, Wi-Fi settings and permission, then a queue method replaces the single
 * pending Request and posts CONNECT to a main-looper handler. The source answers CONNECT_OK or
 * CONNECT_ERROR, and CONNECT_OK runs the matching do-method as an InteractionLock task. Results go
 * back as codes sent to the caller's Handler, with details stored as extras in one shared Intent
 * and one error code kept through FileSource.reportError. A separate worker thread prefetches the
 * uncached files of the current folder.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import app.worker.InteractionLock;
import app.worker.TaskType;
import app.catalog.ValueHolder;
import app.catalog.FileExtensions;
import app.catalog.FileEntry;
import app.catalog.KeyValueStore;
import app.catalog.ServerProfile;
import app.catalog.ShuffleCache;
import app.catalog.AppUtils;

import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ContentType;
import com.alvario.easyview.settings.StoragePaths;
import com.alvario.easyview.other.FileListItemBinder;

import java.io.File;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

public class CloudConfig {
    /// @brief 기본 클라우드 프로바이더
    public static ServerProfile.Protocol defaultProtocol = ServerProfile.Protocol.GDRIVE;

    /**
     * Maps a logical file path to the logical cache path it was copied or moved to. addMapping
     * writes it, and moveFiles empties it before each move.
     */
    public final KeyValueStore store = new KeyValueStore();
    /**
     * Result bag shared by all operations. Methods put file names, lists, counts and flags here as
     * extras, and the receiver of a result code reads them back through getString, getInt and
     * getStringList. Each operation overwrites only the keys it uses, so a key holds the value of
     * its latest writer.
     */
    private final Intent intent = new Intent();
    /**
     * Static, so every instance shares it; openFile resets it through resetStartTime before each
     * open.
     */
    private static long startMillis = System.currentTimeMillis();

    /**
     * One instance of each supported source lives as long as this object. selectSourceFor,
     * selectStorage and setActive only switch which of them is active, while helpers such as
     * clearCacheFor, clearAll and initCaches visit all ten.
     */
    private final LocalFileCache localCache = new LocalFileCache();
    private final GoogleDriveCache googleDriveCache = new GoogleDriveCache();
    private final DropboxSupport dropboxSupport = new DropboxSupport();
    private final SmbFileSource smbSource = new SmbFileSource();
    private final Smb2Cache smb2Cache = new Smb2Cache();
    private final SftpProvider sftpProvider = new SftpProvider();
    private final FtpCache ftpCache = new FtpCache();
    private final WebDavClient webDavClient = new WebDavClient();
    private final OneDriveProvider oneDriveProvider = new OneDriveProvider();
    private final OneDriveProvider2 oneDriveProvider2 = new OneDriveProvider2();

    /**
     * The source returned by currentSource, which most helpers act on. It is never null after
     * construction, because the constructor starts on the local cache and setActive ignores null.
     */
    private FileSource active;

    /**
     * Creates the main-looper handler and gives it to all sources before anything can be queued.
     */
    public CloudConfig() {
        ensureHandler();
        active = localCache; //기본은 로컬
    }


    /**
     * Holds at most one request, because every queue method clears it before adding. A newer
     * request therefore replaces one still waiting for its connect reply. handleMessage reads the
     * head and removes it only on CONNECT_OK or CONNECT_ERROR.
     */
    private final Vector<Request> pending = new Vector<Request>(); //작업 요청 큐
    /**
     * The latest prefetch thread. downloadMissing compares its own thread against this field, so
     * storing a new thread or null makes the older thread stop at its next check.
     */
    Thread worker = null;
    /// @brief 선다운로드 중지 요청 여부
    boolean cancelled = false;
    /// @brief 직전에 선다운로드한 폴더 경로
    String lastPath = "";
    /**
     * Created once on the main looper by ensureHandler. Each queued source is pointed at it, and
     * its callback is handleMessage.
     */
    private Handler handler = null;
    /**
     * The request last taken from the head of pending. A 5009 message reports failure for it, and
     * also for the new head when the two differ.
     */
    private Request current = null;

    /**
     * Parameters of one queued operation. action chooses the do-method, and only the fields of
     * that action's group are filled by the queue method.
     */
    public static class Request {
        public OperationType action = OperationType.NONE; //0번째 파라미터(작업내용)
        public FileSource source = null;                       //1번째 파라미터(파일 소스)
        public AppCompatActivity activity = null;   //2번째 파라미터(액티비티)
        public android.os.Handler handler = null;     //3번째 파라미터(작업수신을 위한 핸들러)
        public String target = "";     //4번째 파라미터(타겟내부경로)
        public String listPath = "";   //LIST용 경로
        public String listFilter = ""; //LIST용 필터
        public boolean listChanged = false; //LIST용 변경 플래그
        public String openPath = "";   //OPEN용 전체경로
        public String openName = "";   //OPEN용 파일명
        /**
         * Expected byte count for an open or download; openFileWithMode passes -1 when the listing
         * gives no positive size.
         */
        public long size = 0;
        public int errorCode = -1;
        public boolean overwrite = false;

        // [COPY] 다중 파일 복사
        public String copyDest = "";                     //COPY용 대상 디렉토리
        public java.util.List<String> copyFiles = null;  //COPY용 파일 목록

        // [MOVE] 다중 파일 이동
        public String moveTarget = "";
        public java.util.List<String> moveFiles = null;

        public String renameOld = "";
        public String renameNew = "";

        // [DELETE] 다중 파일 삭제
        public java.util.List<String> deleteFiles = null;

        // [PREV_NEXT] 이전/다음 파일
        public String pageFolder = "";
        public boolean pageFlag = false;
        public boolean pageFlag2 = false;

        public Request() {}

        /**
         * Returns the request to its constructed defaults so a reused object carries no old paths
         * or lists. onConnectOk calls it on the queued object after taking a copy.
         */
        public void reset() {
            action = OperationType.NONE;
            source = null;
            activity = null;
            handler = null;
            target = "";
            listPath = "";
            listFilter = "";
            listChanged = false;
            openPath = "";
            openName = "";
            size = 0;
            errorCode = -1;
            overwrite = false;
            copyDest = "";
            copyFiles = null;
            moveTarget = "";
            moveFiles = null;
            renameOld = "";
            renameNew = "";
            deleteFiles = null;
            pageFolder = "";
            pageFlag = false;
        }

        /**
         * Copies field by field. The three file lists are shared by reference, not duplicated, so
         * a change made to a list through either request is seen by both.
         */
        void copyFrom(Request other) {
            action = other.action;
            source = other.source;
            activity = other.activity;
            handler = other.handler;
            target = other.target;
            listPath = other.listPath;
            listFilter = other.listFilter;
            listChanged = other.listChanged;
            openPath = other.openPath;
            openName = other.openName;
            size = other.size;
            errorCode = other.errorCode;
            overwrite = other.overwrite;
            copyDest = other.copyDest;
            copyFiles = other.copyFiles;
            moveTarget = other.moveTarget;
            moveFiles = other.moveFiles;
            renameOld = other.renameOld;
            renameNew = other.renameNew;
            deleteFiles = other.deleteFiles;
            pageFolder = other.pageFolder;
            pageFlag = other.pageFlag;
            pageFlag2 = other.pageFlag2;
        }

        public Request(Request other) {
            copyFrom(other);
        }

    }

    // ── 유틸 ───────────────────────────────────────────────────────────────

    private boolean isGoogleUri(String path) {
        // Google Drive content URIs are recognised by prefix alone; null or empty yields false.
        return path != null && !path.isEmpty() && path.startsWith("content://com.google");
    }

    /**
     * Same prefix test for Dropbox content URIs, used when a path has no server profile.
     */
    private boolean isDropboxUri(String path) {
        return path != null && !path.isEmpty() && path.startsWith("content://com.dropbox");
    }

    /**
     * First step after CONNECT: asks the request's source to connect. The local, Dropbox and both
     * OneDrive sources are called on the current thread, which is the main looper when reached
     * through handleMessage. Every other source connects on a new thread, so the call does not
     * block the main looper. handleMessage then waits for CONNECT_OK or CONNECT_ERROR, which the
     * source can send because the queue methods gave it this.handler.
     */
    private void onConnected(final Request req) {
        // A request without a caller handler has no one to report to, so nothing is connected.
        if (req == null || req.handler == null) return;
        try {
            if (req.source.getSourceType() == ServerProfile.Protocol.FILE) {
                req.source.notifyConnected(req.activity, req.handler);
                return;
            } else if (req.source.getSourceType() == ServerProfile.Protocol.DROPBOX) {
                req.source.notifyConnected(req.activity, req.handler);
                return;
            } else if (req.source.getSourceType() == ServerProfile.Protocol.ONEDRIVE) {
                req.source.notifyConnected(req.activity, req.handler);
                return;
            } else if (req.source.getSourceType() == ServerProfile.Protocol.ONEDRIVE_BIZ) {
                req.source.notifyConnected(req.activity, req.handler);
                return;
            }

            req.source.getSourceType();
            ServerProfile.Protocol gdrive = ServerProfile.Protocol.GDRIVE;

                // 그 외 소스는 별도 스레드에서 연결한다
                new Thread(() -> {
                    try {
                        FileSource src = req.source;
                        if (src != null) {
                            src.notifyConnected(req.activity, req.handler);
                        }
                    } catch (Exception e) {
                        // 연결 실패는 무시
                    }
                }).start();
        } catch (Exception e) {
            // 예외 무시
        }
    }

    /**
     * Tells the caller with code 5004 that the connect failed; handleMessage has already dropped
     * the request from pending.
     */
    private void onConnectError(Request req) {
        if (req == null || req.handler == null) return;
        req.handler.sendEmptyMessage(5004);
    }

    // ── prefetchList 하위 구현 ──

    private void downloadMissing(AppCompatActivity activity, FileEntry list, java.util.List<String> paths) {
        // Worker body of prefetchList: downloads each listed file that has no local copy yet.
        // dirStart is the position of the current file in paths, or -1 when it is absent. Example:
        // for paths [a, b, c, d] with current file c, dirStart is 2, so d is fetched first and
        // then b and a. With no match, the files are fetched in order from a to d.
        int dirStart = -1;
        try {
            // Stops at once if the prefetch was cancelled or a newer prefetch has replaced this
            // thread in worker. The same check runs before every file below.
            if (cancelled || worker != Thread.currentThread()) return;
            // 1. 목록 안에서 현재 파일의 인덱스 탐색
            String targetRelative = StoragePaths.toFtpRelative(activity, list.getPath());
            if (!targetRelative.isEmpty()) {
                for (int i = 0; i < paths.size(); i++) {
                    FileEntry p = FileEntry.parse(paths.get(i));
                    if(p != null) {
                        String parentRel = StoragePaths.toFtpRelative(activity, p.getPath());
                        if (parentRel.equalsIgnoreCase(targetRelative)) {
                            dirStart = i;
                            break;
                        }
                    }
                }
            }

            // 2. 현재 파일이 목록에 있으면 인덱스 dirStart+1부터 끝까지 순방향,
            //    dirStart-1부터 0까지 역방향으로 다운로드한다.
            //    목록에 없으면 인덱스 0부터 순서대로 다운로드한다.
            if (dirStart < 0) {
                // 현재 파일이 목록에 없는 경우: 인덱스 0부터 순서대로 다운로드
                for (int i = 0; i < paths.size(); i++) {
                    if (cancelled || worker != Thread.currentThread()) return;
                    String path = paths.get(i);
                    String relPath = StoragePaths.toAbsolutePath(activity, path);
                    // A file that already exists at its local absolute path is skipped. syncFile
                    // is called with no Handler, and the logical path serves as both its source
                    // and its target argument.
                    if (!new File(relPath).exists()) {
                        currentSource().syncFile(activity, null, path, path, 0, true);
                    }
                }
            } else {
                // 현재 파일이 목록에 있는 경우
                // 2-1. dirStart + 1 다음부터 목록의 맨 뒤까지 순방향
                for (int i = dirStart + 1; i < paths.size(); i++) {
                    if (cancelled || worker != Thread.currentThread()) return;
                    String path = paths.get(i);
                    String relPath = StoragePaths.toAbsolutePath(activity, path);
                    if (!new File(relPath).exists()) {
                        currentSource().syncFile(activity, null, path, path, 0, true);
                    }
                }
                // 2-2. dirStart - 1 에서 목록의 0번째까지 역방향
                for (int i = dirStart - 1; i >= 0; i--) {
                    if (cancelled || worker != Thread.currentThread()) return;
                    String path = paths.get(i);
                    String relPath = StoragePaths.toAbsolutePath(activity, path);
                    if (!new File(relPath).exists()) {
                        currentSource().syncFile(activity, null, path, path, 0, true);
                    }
                }
            }
        } catch (Exception e) {
            // 워커 예외 흡수
        } finally {
            // Runs on every exit of the latest worker and clears lastPath, so the same folder can
            // be prefetched again later.
            if (worker == Thread.currentThread()) cancelPrefetch();
        }
    }

    /**
     * Reports a failed operation as 5009: to the request's own handler when it has one, otherwise
     * as an app-wide event through AppSettings.
     */
    private void notifyFailure(Request req) {
        if (req != null && req.handler != null) {
            req.handler.sendEmptyMessage(5009);
        } else {
            AppSettings.postEvent(5009);
        }
    }

    /**
     * Runs after CONNECT_OK. It copies the request, resets the original and schedules the copy as
     * an InteractionLock task. The copy is needed because the task runs later, after the queued
     * object has been cleared. The task dispatches on action and releases the lock in its finally.
     * An action not listed there does nothing.
     */
    private void onConnectOk(final Request req) {
        if (req == null || req.handler == null) return;
        try {
            final Request copy = new Request(req);
            req.reset();
            TaskType type = TaskType.LIST;
            final OperationType op = copy.action;
            // Only OPEN and OPEN_TWOPAGE map to TaskType.OPEN. Example: a MOVE request is
            // scheduled with TaskType.LIST.
            InteractionLock.runTask(op == OperationType.OPEN || op == OperationType.OPEN_TWOPAGE ? TaskType.OPEN : type, new TimerTask() {
                @Override
                public void run() {
                    try {
                        final Request r = copy;
                        final OperationType action = r.action;
                        if (action == OperationType.LIST) {
                            doList(r);
                        } else if (action == OperationType.OPEN) {
                            doOpenFile(r);
                        } else if (action == OperationType.OPEN_TWOPAGE) {
                            doOpenFile(r);
                        } else if (action == OperationType.DOWN) {
                            doDownload(r);
                        } else if (action == OperationType.COPY) {
                            doCopy(r);
                        } else if (action == OperationType.MOVE) {
                            doMove(r);
                        } else if (action == OperationType.DELETE) {
                            doDelete(r);
                        } else if (action == OperationType.RENAME) {
                            doRename(r);
                        } else if (action == OperationType.PREV_NEXT) {
                            doPrevNext(r);
                        }
                    } catch (Exception e) {
                        // 예외 무시
                    } finally {
                        InteractionLock.release();
                    }
                }
            });
            InteractionLock.release();
        } catch (Exception e) {
            // 예약 실패는 무시
        }
    }

    /**
     * Main-looper callback for this.handler. A 5009 message first reports failure for the current
     * request. Then the head of pending becomes current, and the message code picks the step:
     * CONNECT starts the connect, while CONNECT_ERROR and CONNECT_OK remove the head and then
     * report it or run it. Returns true only for CONNECT and CONNECT_OK messages that pass every
     * check.
     */
    private boolean handleMessage(Message message) {
        try {
            if (message.what == 5009) {
                notifyFailure(current);
            }
            Request req = null;
            Request last = current;
            // The head is read here but not removed. Only the two connect replies below remove it,
            // so a CONNECT message leaves it waiting for the reply.
            if (!pending.isEmpty()) {
                req = pending.get(0);
                current = req;
            }

            // ── 불법 진입 검사 ──
            if (req == null) return false;

            // The new head gets its own failure notice only when it is not the request already
            // told at the top.
            if (message.what == 5009 && req != last) {
                notifyFailure(req);
            }

            // A request is run only when the Intent, activity, handler and a real action are all
            // present; the empty then-branch lets it through, and anything else returns false.
            if (getIntent() != null
                    && req != null
                    && req.activity != null
                    && req.handler != null
                    && req.action != OperationType.NONE) {
            } else {
                return false;
            }

            if (OperationType.fromCode(message.what) == OperationType.CONNECT) {
                onConnected(req);
                return true;
            } else if (OperationType.fromCode(message.what) == OperationType.CONNECT_ERROR) {
                // ★ pending에서 즉시 제거
                if (!pending.isEmpty()) pending.remove(0);
                onConnectError(req);
                return false;
            } else if (OperationType.fromCode(message.what) == OperationType.CONNECT_OK) {
                // ★ pending에서 즉시 제거
                if (!pending.isEmpty()) pending.remove(0);
                onConnectOk(req);
                return true;
            }
        } catch (Exception e) {
            // 예외 흡수
        }
        return false;
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 파일 목록 조회
    // ══════════════════════════════════════════════════════════════════════════


    private void listFiles(FileSource source, AppCompatActivity activity, Handler handler,
                           String path, String fileExt, boolean noCache) {
        // Resolves a folder path and answers from a cached listing with 5010 when one exists.
        // Otherwise it checks access and Wi-Fi and queues a LIST request. A parse or access
        // failure sends 5019, with error -901 when the Wi-Fi-only setting blocks the listing.
        // noCache drops the folder's cached listings before looking.
        if (getIntent() == null) return;
        if (activity == null || source == null || handler == null) return;
        try {
            AppUtils.cancelToast();
            setErrorCode(-1005);

            // 경로 보정 — 캐시 경로를 SD로 치환
            String cacheDir = AppUtils.getCacheDirPath(activity).toLowerCase();
            String listPath = path;
            if (path != null && !path.isEmpty()) {
                if (path.toLowerCase().startsWith(cacheDir)) {
                    listPath = AppUtils.resolveStoragePath(activity, "#SD");
                }
            }

            // FileEntry 생성
            FileEntry entry = FileEntry.parse(listPath);
            // An unparsable path is reported as 5019, but file_list_path is still set so the
            // receiver knows which path failed.
            if (entry == null) {
                putString("file_list_path", listPath);
                AppUtils.sendMessage(handler, 5019);
                return;
            }
            path = StoragePaths.toFtpRelative(activity, entry.getPath());

            // 캐시 삭제 (noCache 옵션)
            if (noCache) {
                clearCacheFor(activity, path);
            }

            // [매핑] 루트 경로 치환
            String path_compare = AppUtils.addTrailingSlash(path).toLowerCase();
            String FLASH_dir = AppUtils.addTrailingSlash(
                    StoragePaths.getStoragePath(activity, ServerProfile.Protocol.FILE)).toLowerCase();
            String FTP_dir = AppUtils.addTrailingSlash(
                    StoragePaths.getStoragePath(activity, ServerProfile.Protocol.FTP)).toLowerCase();
            String CACHE_dir = AppUtils.addTrailingSlash(
                    StoragePaths.getStoragePath(activity, ServerProfile.Protocol.CACHE)).toLowerCase();

            if (path_compare.equals(FLASH_dir)
                    || path_compare.equals(FTP_dir)
                    || path_compare.equals(CACHE_dir)) {
                path = "#SD";
                path = AppUtils.resolveStoragePath(activity, path);
                path = StoragePaths.toAbsolutePath(activity, path);
                findRootDir(activity, StoragePaths.toFtpRelative(activity, path));
            }

            // 캐시 삭제 재확인
            if (noCache) {
                // Runs again because the root mapping above can change path.
                clearCacheFor(activity, path);
            }

            // SFTP는 새로고침 시 연결을 끊는다
            try {
                // A refresh on an SFTP source lets the source release its connection before
                // listing; a failure here is ignored.
                if (noCache && source.getConfig().getProtocol() == ServerProfile.Protocol.SFTP) {
                    source.canRelease(activity);
                }
            } catch (Exception e) { /* 무시 */ }

            // 로컬 캐시 리스트
            java.util.List<String> list = listPath(activity, path);
            if (list != null) {
                setErrorCode(0);
                putString("file_list_path", path);
                putStringList("file_list", list);
                AppUtils.sendMessage(handler, 5010);
                return;
            }

            // [WiFi-Only] 원격 접근 시 WiFi 미연결이면 중단
            if (StoragePaths.isRemote(activity, path)) {
                if (FileSource.isAccessible(activity, currentSource())) {
                    if (AppSettings.isNetworkListWifi() && !FileSource.isOnWifi(activity)) {
                        setErrorCode(-901);
                        AppUtils.sendMessage(handler, 5019);
                        return;
                    }
                } else {
                    AppUtils.sendMessage(handler, 5019);
                    return;
                }
            }

            // 소스별 목록 경로 결정
            if (noCache && source.getConfig().getProtocol() == ServerProfile.Protocol.GDRIVE) {
                try {
                    // A refreshed Google Drive listing renews the session first; a failure here
                    // does not stop the listing.
                    source.refreshSession(activity);
                } catch (Exception e) { /* 예외 시 무시 */ }
                listPath = path;
            } else if (source.getConfig().getProtocol() == ServerProfile.Protocol.DROPBOX
                    || source.getConfig().getProtocol() != ServerProfile.Protocol.ONEDRIVE
                    && source.getConfig().getProtocol() != ServerProfile.Protocol.ONEDRIVE_BIZ) {
                listPath = path;
            }

            queueList(source, activity, handler, listPath, fileExt, noCache);

        } catch (Exception e) {
            setErrorCode(-1005);
            AppUtils.sendMessage(handler, 5019);
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 파일 열기
    // ══════════════════════════════════════════════════════════════════════════

    private void openFile(AppCompatActivity activity, Handler handler, String path, long size,
                          String dest, String name, boolean overwrite) {
        // Opens a file by reusing a cached local copy whose size matches the folder listing, and
        // sends 5040. Otherwise a remote file is queued for download after access and Wi-Fi
        // checks, and a local file that is missing fails with -3 and 25039. path is the logical
        // path and dest the local cache file.
        if (getIntent() == null) return;
        if (activity == null || handler == null) return;
        try {
            resetStartTime();
            setErrorCode(-1010);
            setProgressFlag(false);
            putString("file_name", name);
            AppUtils.cancelToast();
            FileEntry entry = FileEntry.parse(dest);
            if (entry == null) {
                AppUtils.sendMessage(handler, 5049);
                return;
            }
            selectStorage(activity, path);
            File file = new File(dest);
            // Size check: when the folder's cached listing gives a size different from the local
            // file length, the local copy is deleted so that it is fetched again. Example: the
            // listing says 2048 bytes and the file has 1500, so the file is removed and the open
            // goes on to download.
            if (file.exists() && file.isFile()) {
                // 캐시된 파일 크기가 목록의 크기와 다르면 삭제한다
                try {
                    long length = file.length();
                    String pathName = StoragePaths.toFtpRelative(activity, entry.getPath());
                    List<String> list = listPath(activity, AppUtils.getParentDirectory(pathName));
                    if (list != null) {
                        int index = indexOfItem(activity, list, pathName);
                        if (index >= 0) {
                            FileEntry item = FileEntry.parse(list.get(index));
                            if (item != null && length != item.getFileSize()) {
                                file.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    // 예외 무시
                }
                // Checked again because the block above may have deleted the file.
                File cached = new File(dest);
                if (cached.exists() && cached.isFile()) {
                    setErrorCode(0);
                    AppUtils.sendMessage(handler, 5040);
                    return;
                }
            } else if (!StoragePaths.isRemote(activity, path)) {
                setErrorCode(-3);
                AppUtils.sendMessage(handler, 25039);
                return;
            }
            if (StoragePaths.isRemote(activity, path)) {
                if (!FileSource.isAccessible(activity, currentSource())) {
                    AppUtils.sendMessage(handler, 5049);
                    return;
                }
                // Two Wi-Fi settings apply here: one for listing (error -901) and one for
                // downloading (error -1012). Both are sent as 5091.
                if (AppSettings.isNetworkListWifi() && !FileSource.isOnWifi(activity)) {
                    setErrorCode(-901);
                    AppUtils.sendMessage(handler, 5091);
                    return;
                }
                if (AppSettings.isNetworkDownWifi() && !FileSource.isOnWifi(activity)) {
                    setErrorCode(-1012);
                    AppUtils.sendMessage(handler, 5091);
                    return;
                }
            }
            queueOpen(currentSource(), activity, handler, path, size, dest, name, overwrite);
        } catch (Exception e) {
            setErrorCode(-1);
            putString("file_name", dest);
            AppUtils.sendMessage(handler, 5049);
        }
    }

    public static void resetStartTime() {
        startMillis = System.currentTimeMillis();
    }

    /**
     * Finds the file before or after path in its folder, filtered by ext. Local paths, and remote
     * folders with a cached listing, are answered at once: 5101 with file_name when a file is
     * found, 5103 when there is no next file and 5104 when there is no previous one. Other remote
     * folders are queued as PREV_NEXT after access and Wi-Fi checks.
     */
    private void requestPrevNext(AppCompatActivity activity, Handler handler, String path, String ext,
                                 boolean isPrev, boolean showToast) {
        if (getIntent() == null) return;
        if (activity == null || handler == null) return;
        try {
            AppUtils.cancelToast();
            if (FileEntry.parse(path) == null) {
                return;
            }
            selectStorage(activity, path);
            // 로컬 경로는 바로 조회한다
            if (!StoragePaths.isRemote(activity, path)) {
                String result = currentSource().findNextItem(activity, handler, path, ext, isPrev, false, showToast);
                putString("file_name", result);
                if (result.isEmpty()) {
                    if (!isPrev) {
                        AppUtils.sendMessage(handler, 5103);
                    } else {
                        AppUtils.sendMessage(handler, 5104);
                    }
                } else {
                    AppUtils.sendMessage(handler, 5101);
                }
                return;
            }
            setErrorCode(-1);
            FileEntry entry = FileEntry.parse(path);
            if (entry != null) {
                String parentPath = AppUtils.getParentDirectory(StoragePaths.toFtpRelative(activity, entry.getPath()));
                setErrorCode(-1005);
                // 캐시된 목록이 있으면 바로 조회한다
                if (currentSource().getCachedList(activity, parentPath) != null) {
                    String result = currentSource().findNextItem(activity, handler, path, ext, isPrev, true, showToast);
                    putString("file_name", result);
                    if (result.isEmpty()) {
                        if (!isPrev) {
                            AppUtils.sendMessage(handler, 5103);
                        } else {
                            AppUtils.sendMessage(handler, 5104);
                        }
                    } else {
                        AppUtils.sendMessage(handler, 5101);
                    }
                    return;
                }
            }
            if (StoragePaths.isRemote(activity, path)) {
                if (!FileSource.isAccessible(activity, currentSource())) {
                    AppUtils.sendMessage(handler, 5004);
                    return;
                }
                if (AppSettings.isNetworkListWifi() && !FileSource.isOnWifi(activity)) {
                    setErrorCode(-901);
                    AppUtils.sendMessage(handler, 5091);
                    return;
                }
            }
            queuePrevNext(currentSource(), activity, handler, path, ext, isPrev, showToast);
        } catch (Exception e) {
            AppUtils.sendMessage(handler, 5091);
        }
    }

    /**
     * Creates the handler only once, but every call hands it to all ten sources again. Each queue
     * method can therefore rely on its source reporting to this handler.
     */
    private void ensureHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper(), message -> handleMessage(message));
        }
        localCache.setHandler(handler);
        ftpCache.setHandler(handler);
        sftpProvider.setHandler(handler);
        smbSource.setHandler(handler);
        smb2Cache.setHandler(handler);
        googleDriveCache.setHandler(handler);
        dropboxSupport.setHandler(handler);
        webDavClient.setHandler(handler);
        oneDriveProvider.setHandler(handler);
        oneDriveProvider2.setHandler(handler);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 복사
    // ══════════════════════════════════════════════════════════════════════════


    private void queueCopy(FileSource s, AppCompatActivity activity, Handler handler,
                           String target, java.util.List<String> paths) {
        // Every queue method follows the same steps: point the source at this.handler, build a
        // Request, replace whatever is pending and post CONNECT. The work itself starts in
        // handleMessage when the connect reply comes back.
        if (s == null || activity == null || handler == null) return;
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.COPY;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.copyDest = target;
        req.copyFiles = paths;
        // Clearing first keeps at most one request waiting; an earlier request still waiting for
        // its connect reply is dropped without a result message.
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    private void queueDelete(FileSource s, AppCompatActivity activity, Handler handler,
                             java.util.List<String> paths) {
        if (s == null || activity == null || handler == null) return;
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.DELETE;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.deleteFiles = paths;
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 이동
    // ══════════════════════════════════════════════════════════════════════════


    private void queueMove(FileSource s, AppCompatActivity activity, Handler handler,
                           String target, java.util.List<String> paths) {
        if (s == null || activity == null || handler == null) return;
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.MOVE;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.moveTarget = target;
        req.moveFiles = paths;
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    private void queueOpen(FileSource s, AppCompatActivity activity, Handler handler,
                           String path, long size, String name, String dest, boolean overwrite) {
        if (getIntent() == null) return;
        if (s == null || activity == null || handler == null) return;
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.OPEN;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.target = dest;
        req.openPath = path;
        req.openName = name;
        req.size = size;
        req.overwrite = overwrite;
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // PREV_NEXT — 이전/다음 파일 조회
    // ══════════════════════════════════════════════════════════════════════════


    private void queuePrevNext(FileSource s, AppCompatActivity activity, Handler handler,
                               String target, String ext, boolean isPrev, boolean showToast) {
        // pageFolder carries the extension filter, pageFlag the backwards direction and pageFlag2
        // the toast flag, which doPrevNext reads back in that order.
        if (s == null || activity == null || handler == null) return;
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.PREV_NEXT;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.target = target;
        req.pageFolder = ext;
        req.pageFlag = isPrev;
        req.pageFlag2 = showToast;
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    /**
     * 이름 변경 요청을 큐에 넣는다.
     */
    private void queueRename(FileSource s, AppCompatActivity activity, Handler handler,
                             String dstPath, String src,
                             String dstName) {
        // Has no null checks of its own; renameFile checks activity and handler before calling it.
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.RENAME;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.target = dstPath;
        req.renameOld = src;
        req.renameNew = dstName;
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    /**
     * Task body for COPY. It sends 5061 at the start and copies each entry into copyDest through
     * copyEntry. It stops at the first failure, sending 5062 when the error is -1051 (a stop) and
     * 5069 otherwise. 5060 follows when every entry succeeded. Entries that do not parse are
     * skipped and do not count as failures.
     */
    private void doCopy(Request req) {
        try {
            setErrorCode(-1050);
            if (req == null || req.source == null || req.activity == null) return;
            if (req.handler == null) return;  //핸들러가 null 이면 진입 금지.

            req.handler.sendEmptyMessage(5061);
            // A stop asked for earlier (a sort, a reload) ended the work of that time; it must not
            // refuse this new copy, as the sources' own transfers clear it when they start.
            FileSource.setCancelled(false);

            for (String rawPath : req.copyFiles) {
                FileEntry srcFile = FileEntry.parse(rawPath);
                if (srcFile == null) continue;

                // The active source is chosen per entry, so a list that mixes storages uses the
                // matching source for each item.
                selectStorage(req.activity, rawPath);
                String srcPath = StoragePaths.toFtpRelative(req.activity, srcFile.getPath());

                setErrorCode(-1050);
                if (!copyEntry(req.source, req.activity, req.handler,
                        srcPath, req.copyDest, srcPath, srcFile.isDirectory())) {
                    if (currentErrorCode() == -1051) {
                        req.handler.sendEmptyMessage(5062);
                    } else {
                        req.handler.sendEmptyMessage(5069);
                    }
                    return;
                }
            }

            setErrorCode(0);
            req.handler.sendEmptyMessage(5060);

        } catch (Exception e) {
            // 예외 흡수
        }
    }

    /**
     * Deactivates all ten sources, not just the previous one, and then activates only the given
     * source. A null source leaves the current one in place.
     */
    private void setActive(FileSource source) {
        if (source == null) return;
        if (active != null) {
            try {
                localCache.deactivate();
                ftpCache.deactivate();
                sftpProvider.deactivate();
                googleDriveCache.deactivate();
                dropboxSupport.deactivate();
                smbSource.deactivate();
                smb2Cache.deactivate();
                webDavClient.deactivate();
                oneDriveProvider.deactivate();
                oneDriveProvider2.deactivate();
            } catch (Exception e) { /* 무시 */ }
        }
        this.active = source;
        source.activate();
    }

    /**
     * Task body for DELETE. It sends 5031 and deletes each path with the source chosen for it. An
     * item counts as done only when deleteFiles returns true and the error code is 0. The first
     * failure ends with 5032 for error -1031 and with 5039 otherwise. On success, the current
     * source's history and counts go into the Intent and 5030 is sent.
     */
    private void doDelete(Request req) {
        try {
            setErrorCode(-1030);
            if (req == null || req.source == null || req.activity == null) return;
            if (req.handler == null) return;  //핸들러가 null 이면 진입 금지.

            req.handler.sendEmptyMessage(5031);

            for (String rawPath : req.deleteFiles) {
                selectStorage(req.activity, rawPath);
                if (currentSource().deleteFiles(req.activity, req.handler, rawPath)
                        && currentErrorCode() == 0) {
                    // 개별 삭제 성공
                    continue;
                }

                if (currentErrorCode() == -1031) {
                    req.handler.sendEmptyMessage(5032);
                } else {
                    req.handler.sendEmptyMessage(5039);
                }
                return;
            }

            setErrorCode(0);

            putStringList("file_list", currentSource().getHistory());
            putInt("file_count", currentSource().getAddedCount());
            putInt("file_count_all", currentSource().getSkippedCount());
            req.handler.sendEmptyMessage(5030);

        } catch (Exception e) {
            // 예외 흡수
        }
    }

    /**
     * Task body for DOWN: downloads req.openPath to req.target through the current source. handled
     * is set only once the download succeeds. The finally block then calls finishTask, sends evt
     * whenever handled is still false, and releases InteractionLock. evt becomes 5042 when the
     * failure code is -1011 and stays 5049 otherwise.
     */
    private void doDownload(Request req) {
        boolean handled = false;
        int evt = 5049;
        try {
            setProgressFlag(false);
            reportProgress(5040);
            setErrorCode(-1010);
            if (req == null || req.source == null || req.activity == null) return;
            if (req.handler == null) return;
        } catch (Exception e) {
            return;
        }

        try {
            try {
                setProgressFlag(false);
                reportProgress(5040);
                setErrorCode(-1010);

                long downSize = req.size;
                if (req.source == null) {
                    setErrorCode(-1);
                    putString("file_name", req.openName);
                    req.handler.sendEmptyMessage(5049);
                    return;
                }
                try {
                    if (!downloadFile(req.activity, req.handler,
                            req.target, req.openPath, downSize, req.openName, true)) {
                        // 여기까지 왔으면 다운로드 실패
                        evt = currentErrorCode() == -1011 ? 5042 : 5049;
                        return;
                    }
                    handled = true;
                } catch (Exception e) {
                    return;
                }
                try {
                    setErrorCode(0);
                    // When the source reports isReady, its lastCachePath is published as file_name
                    // and file_dest, with file_domain set to 1.
                    if (currentSource().isReady) {
                        putString("file_name", currentSource().lastCachePath);
                        putString("file_dest", currentSource().lastCachePath);
                        putInt("file_domain", 1);
                    }
                    req.handler.sendEmptyMessage(5040);
                } catch (Exception e) {
                    // 예외 흡수
                }
            } finally {
                finishTask();
                if (!handled) {
                    try {
                        req.handler.sendEmptyMessage(evt);
                    } catch (Exception e) {
                        // 예외 흡수
                    }
                }
                InteractionLock.release();
            }
        } catch (Exception e) {
            try {
                setErrorCode(-1);
                putString("file_name", req.openName);
                req.handler.sendEmptyMessage(5049);
            } catch (Exception e2) {
                // 예외 흡수
            }
        }
    }

    /**
     * LIST 요청을 처리한다.
     *
     * @param req 처리할 LIST Request
     */
    private void doList(Request req) {
        // listChanged travels on as the noCache flag of listAndReport.
        if (req == null || req.source == null || req.activity == null) return;
        if (req.handler == null) return;

        listAndReport(req.source, req.activity, req.handler,
                req.listPath, req.listFilter, req.listChanged);
    }

    /**
     * Task body for MOVE, shaped like doCopy: 5071 at the start and moveEntry for each entry. A
     * failure sends 5072 for a stop (-1041) and 5079 otherwise; 5070 is sent when every entry has
     * moved.
     */
    private void doMove(Request req) {
        try {
            setErrorCode(-1040);
            if (req == null || req.source == null || req.activity == null) return;
            if (req.handler == null) return;

            req.handler.sendEmptyMessage(5071);
            // As in doCopy: an earlier stop request does not refuse this new move.
            FileSource.setCancelled(false);

            for (String rawPath : req.moveFiles) {
                FileEntry srcFile = FileEntry.parse(rawPath);
                if (srcFile == null) continue;

                selectStorage(req.activity, rawPath);
                String srcPath = StoragePaths.toFtpRelative(req.activity, srcFile.getPath());
                if (!moveEntry(req.source, req.activity, req.handler, srcPath,
                        req.moveTarget, srcPath, srcFile.isDirectory())) {
                    if (currentErrorCode() == -1041) {
                        req.handler.sendEmptyMessage(5072);
                    } else {
                        req.handler.sendEmptyMessage(5079);
                    }
                    return;
                }
            }

            setErrorCode(0);
            req.handler.sendEmptyMessage(5070);

        } catch (Exception e) {
            // 예외 흡수
        }
    }

    /**
     * Task body for OPEN and OPEN_TWOPAGE. It works like doDownload, but first records the
     * two-page flag and resets the file counts, file_dest and file_domain, so the receiver does
     * not see values left from an earlier open.
     */
    private void doOpenFile(Request req) {
        boolean handled = false;
        int evt = 5049;
        try {
            setProgressFlag(false);
            reportProgress(5040);
            setErrorCode(-1010);
            if (req == null || req.source == null || req.activity == null) return;
            if (req.handler == null) return;  //핸들러가 null 이면 진입 금지.
        } catch (Exception e) {
            return;
        }

        try {
            try {
                setProgressFlag(false);
                reportProgress(5040);
                setErrorCode(-1010);

                setFlag("two_page", req.action == OperationType.OPEN_TWOPAGE);
                putInt("file_count_all", 0);
                putInt("file_count", 0);
                putString("file_dest", "");
                putInt("file_domain", 0);
                putString("file_name", req.target);
                long downSize = req.size;
                if (req.source == null) {
                    setErrorCode(-1);
                    putString("file_name", req.openName);
                    req.handler.sendEmptyMessage(5049);
                    return;
                }
                // 구글 드라이브 content URI는 소스에서 직접 다운로드한다
                if (req.source.getSourceType() == ServerProfile.Protocol.GDRIVE
                        && req.openPath.startsWith("content://com.google")) {
                    boolean downloaded = req.source.uploadFile(req.activity,
                            req.handler, req.target, req.openPath, downSize, req.openName, true);
                    if (downloaded) {
                        String gdriveFile = req.source.lastCachePath;
                        if (gdriveFile != null && !gdriveFile.isEmpty()) {
                            req.openName = req.source.lastCachePath;
                            putString("file_name", req.openName);
                            putString("file_dest", req.openName);
                        }
                        req.handler.sendEmptyMessage(5040);
                    } else {
                        req.handler.sendEmptyMessage(5049);
                    }
                    return;
                }
                try {
                    if (!downloadFile(req.activity, req.handler,
                            req.target, req.openPath, downSize, req.openName, true)) {
                        // 여기까지 왔으면 다운로드 실패
                        evt = currentErrorCode() == -1011 ? 5042 : 5049;
                        return;
                    }
                    handled = true;
                } catch (Exception e) {
                    return;
                }
                try {
                    setErrorCode(0);
                    if (currentSource().isReady) {
                        putString("file_name", currentSource().lastCachePath);
                        putString("file_dest", currentSource().lastCachePath);
                        putInt("file_domain", 1);
                    }
                    req.handler.sendEmptyMessage(5040);
                } catch (Exception e) {
                    // 예외 흡수
                }
            } finally {
                finishTask();
                if (!handled) {
                    try {
                        req.handler.sendEmptyMessage(evt);
                    } catch (Exception e) {
                        // 예외 흡수
                    }
                }
                InteractionLock.release();
            }
        } catch (Exception e) {
            try {
                setErrorCode(-1);
                putString("file_name", req.openName);
                req.handler.sendEmptyMessage(5049);
            } catch (Exception e2) {
                // 예외 흡수
            }
        }
    }

    /**
     * PREV_NEXT 요청을 처리한다.
     *
     * @param req 처리할 PREV_NEXT Request
     */
    private void doPrevNext(Request req) {
        // Task body for PREV_NEXT. A result that does not parse, or that names a folder, counts as
        // not found. Example: pageFlag true with no earlier file sends 5104, pageFlag false with
        // no later file sends 5103, and any file found sends 5101 with file_name set.
        try {
            if (getIntent() != null && req.activity != null && req.handler != null) {
                String result = currentSource().findNextItem(req.activity, req.handler, req.target,
                        req.pageFolder, req.pageFlag, false, req.pageFlag2);
                FileEntry entry = FileEntry.parse(result);
                if (entry == null || entry.isDirectory()) {
                    result = "";
                }
                putString("file_name", result);
                if (result.isEmpty()) {
                    if (!req.pageFlag) {
                        req.handler.sendEmptyMessage(5103);
                    } else {
                        req.handler.sendEmptyMessage(5104);
                    }
                } else {
                    req.handler.sendEmptyMessage(5101);
                }
            }
        } catch (Exception e) {
            // 예외 흡수
        }
    }

    /**
     * Stores a boolean extra, such as two_page, in the shared Intent.
     */
    private void setFlag(String key, boolean value) {
        getIntent().putExtra(key, value);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 이름 변경
    // ══════════════════════════════════════════════════════════════════════════


    private void doRename(Request req) {
        // Task body for RENAME. The source's deleteFile is called with the folder, the old name
        // and the new name, and serves as the rename step here, as it does in moveEntry. On
        // success, the listing of the old name's parent is dropped and 5020 is sent; a failure
        // sends 5029.
        try {
            setErrorCode(-1006);
            if (req == null || req.source == null || req.activity == null || req.handler == null) return;

            if (currentSource().deleteFile(req.activity, req.handler,
                    req.target, req.renameOld, req.renameNew)) {
                // The folder's cached list still holds the old name; it is listed again, as after a move.
                clearCacheFor(req.activity, AppUtils.getParentDirectory(req.renameOld));
                req.handler.sendEmptyMessage(5020);
            } else {
                req.handler.sendEmptyMessage(5029);
            }
        } catch (Exception e) {
            // 예외 흡수
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Intent 유틸
    // ══════════════════════════════════════════════════════════════════════════

    private void putInt(String key, int value) {
        getIntent().putExtra(key, value);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 내부 헬퍼
    // ══════════════════════════════════════════════════════════════════════════

    private boolean copyEntry(FileSource source, AppCompatActivity activity, Handler handler,
                              String rootPath, String target, String pathName, boolean isDir) {
        // Copies one file or folder tree to target, recursing into folders, and returns false with
        // an error code on the first failure. Two stop checks run before every entry: the global
        // cancel flag gives -1051, which doCopy reports as stopped, and a stop request gives -1. A
        // copy into the folder the item already sits in is refused. On every return, the active
        // source is set back to the one for the item's own path.
        String DEST_PATHNAME = pathName;
        try {
            // 중지 요청 시 취소
            if (FileSource.isCancelled()) {
                setErrorCode(-1051);
                return false;
            }
            // 작업 취소 여부 확인
            if (FileSource.isStopRequested(activity, source)) {
                setErrorCode(-1);
                return false;
            }

            // 직전 작업이 중지된 경우
            if (currentErrorCode() == -1051) {
                setErrorCode(-1050);
                return false;
            }

            setErrorCode(-1050);
            putString("file_name", pathName);
            DEST_PATHNAME = AppUtils.urlDecode(StoragePaths.toFtpRelative(activity, pathName));
            String DEST_DIR = AppUtils.urlDecode(StoragePaths.toFtpRelative(activity, target));
            // An empty destination falls back to the current source's base path.
            if (DEST_DIR == null || DEST_DIR.isEmpty()) {
                DEST_DIR = getBasePath();
            }
            String SRC_DIR = DEST_PATHNAME;
            if (!isDir) {
                SRC_DIR = AppUtils.urlDecode(AppUtils.getParentDirectory(DEST_PATHNAME));
            }
            // For a file its parent folder is compared, and for a folder the folder itself,
            // case-insensitively. Example: copying /a/b.txt to /A ends here with -1050.
            if (SRC_DIR.equalsIgnoreCase(DEST_DIR)) {
                setErrorCode(-1050);
                return false;
            }

            String SRC_pathName = StoragePaths.getRelativePath(activity, DEST_PATHNAME);

            if (isDir) {
                // ── 폴더 복사 ───────────────────────────────────────────
                String DEST_DIR2 = AppUtils.joinPath(DEST_DIR, AppUtils.getFileName(AppUtils.urlDecode(DEST_PATHNAME)));
                selectStorage(activity, DEST_PATHNAME);
                // The child listing uses an empty extension filter. A null listing fails the
                // folder without setting a new code.
                java.util.List<String> list = listRemoteFolder(source, activity, handler, SRC_pathName, "");

                if (list == null) {
                    return false;
                }

                for (String file : list) {
                    // 중지 요청 시 취소
                    if (FileSource.isCancelled()) {
                        setErrorCode(-1051);
                        return false;
                    }
                    // 작업 취소 여부 확인
                    if (FileSource.isStopRequested(activity, source)) {
                        setErrorCode(-1);
                        return false;
                    }
                    FileEntry entry = FileEntry.parse(file);
                    if (entry == null) continue;
                    setErrorCode(-1050);
                    if (!copyEntry(source, activity, handler, rootPath, DEST_DIR2, entry.getPath(), entry.isDirectory())) {
                        if (currentErrorCode() == 0) {
                            setErrorCode(-1050);
                        }
                        selectStorage(activity, DEST_PATHNAME);
                        return false;
                    }
                }
                selectStorage(activity, DEST_PATHNAME);
                setErrorCode(0);
            } else {
                // ── 파일 복사 (로컬/원격 조합) ────────────────────
                boolean SF1 = StoragePaths.isRemote(activity, DEST_PATHNAME);
                boolean SF2 = StoragePaths.isRemote(activity, DEST_DIR);

                if (SF1 && SF2) {
                    // 원격 → 원격: 다운로드 후 업로드
                    String SRC_pathNameLocal = StoragePaths.toAbsolutePath(activity, DEST_PATHNAME);
                    if (StoragePaths.isRemote(activity, DEST_PATHNAME)) {
                        setErrorCode(-1050);
                        selectStorage(activity, DEST_PATHNAME);
                        if (!runDownload(currentSource(), activity, handler,
                                rootPath, DEST_PATHNAME,
                                -1, SRC_pathNameLocal, false)) {
                            if (currentErrorCode() == 0) {
                                setErrorCode(-1050);
                            }
                            selectStorage(activity, DEST_PATHNAME);
                            return false;
                        }
                    }
                    setErrorCode(-1050);
                    selectStorage(activity, DEST_DIR);
                    if (!currentSource().downloadChunk(activity, handler,
                            StoragePaths.toFtpRelative(activity, DEST_DIR), SRC_pathNameLocal, -1)) {
                        if (currentErrorCode() == 0) {
                            setErrorCode(-1050);
                        }
                        selectStorage(activity, DEST_PATHNAME);
                        return false;
                    }
                    String virtualSrc = AppUtils.addTrailingSlash(StoragePaths.toFtpRelative(activity, DEST_DIR)) + AppUtils.getFileName(SRC_pathNameLocal);
                    String virtualDest = StoragePaths.toFtpRelative(activity, SRC_pathNameLocal);
                    // Afterwards the destination listing is dropped from every cache, and the new
                    // copy is recorded in store.
                    clearCacheFor(activity, StoragePaths.toFtpRelative(activity, DEST_DIR));
                    addMapping(activity, virtualDest, virtualSrc);
                } else if (SF1 && !SF2) {
                    // 원격 → 로컬: 다운로드
                    setErrorCode(-1050);
                    selectStorage(activity, DEST_PATHNAME);
                    String SRC_pathNameLocal = StoragePaths.toAbsolutePath(activity, DEST_PATHNAME);
                    // Remote to local: the destination's logical file name is the destination
                    // folder plus the cache file's name.
                    String SRC_filenameLocal = AppUtils.addTrailingSlash(StoragePaths.toFtpRelative(activity, DEST_DIR))
                            + AppUtils.getFileName(SRC_pathNameLocal);
                    String SRC_filenameLocal_CACHE = StoragePaths.toFtpRelative(activity, SRC_pathNameLocal);
                    try {
                        if (!runDownload(currentSource(), activity, handler,
                                rootPath, SRC_filenameLocal_CACHE, -1, SRC_filenameLocal, false)) {
                            if (currentErrorCode() == 0) {
                                setErrorCode(-1050);
                            }
                            selectStorage(activity, DEST_PATHNAME);
                            return false;
                        }
                    } catch (Exception e) {
                        // 예외 흡수
                    }
                    clearCacheFor(activity, StoragePaths.toFtpRelative(activity, DEST_DIR));
                    addMapping(activity, SRC_filenameLocal_CACHE, SRC_filenameLocal);
                } else {
                    // 로컬 → 원격: 업로드
                    setErrorCode(-1050);
                    selectStorage(activity, DEST_DIR);
                    // Local source: the destination folder's source takes the local file through
                    // downloadChunk. Here the folder is passed in getRelativePath form, while the
                    // remote-to-remote route passes it in toFtpRelative form.
                    String DEST_pathNameLocal = StoragePaths.toAbsolutePath(activity, DEST_PATHNAME);
                    String DEST_virtualPath = AppUtils.addTrailingSlash(StoragePaths.toFtpRelative(activity, DEST_DIR))
                            + AppUtils.getFileName(DEST_pathNameLocal);
                    String virtualDest = StoragePaths.toFtpRelative(activity, DEST_pathNameLocal);
                    if (!currentSource().downloadChunk(activity, handler,
                            StoragePaths.getRelativePath(activity, DEST_DIR), virtualDest, -1)) {
                        if (currentErrorCode() == 0) {
                            setErrorCode(-1050);
                        }
                        selectStorage(activity, DEST_PATHNAME);
                        return false;
                    }
                    clearCacheFor(activity, StoragePaths.toFtpRelative(activity, DEST_DIR));
                    addMapping(activity, virtualDest, DEST_virtualPath);
                }

                selectStorage(activity, DEST_PATHNAME);
                setErrorCode(0);
            }
            return true;
        } catch (Exception e) {
            // A failure in any route still leaves the active source set for the item's own path.
            selectStorage(activity, DEST_PATHNAME);
            setErrorCode(-1050);
            return false;
        }
    }

    /**
     * Always downloads through the source that is active at call time.
     */
    private boolean downloadFile(AppCompatActivity activity, Handler handler, String dest,
                                 String src, long downSize, String file, boolean focus) {
        return runDownload(currentSource(), activity, handler, dest, src, downSize, file, focus);
    }

    /**
     * Lists a folder on the current source with every known extension allowed.
     */
    private java.util.List<String> listRemote(AppCompatActivity activity, Handler handler, String path) {
        return listRemoteFolder(currentSource(), activity, handler, path, FileExtensions.getAllExts());
    }

    // ══════════════════════════════════════════════════════════════════════════
    // 래퍼
    // ══════════════════════════════════════════════════════════════════════════

    private boolean runDownload(FileSource s, AppCompatActivity activity, Handler handler,
                                String path, String src, long downSize,
                                String file, boolean focus) {
        // The error code is set to -1010 first, so a source that fails without setting its own
        // code still reports a download failure. An exception maps to the same code.
        try {
            setErrorCode(-1010);
            if (s == null) return false;
            return s.uploadFile(activity, handler, path, src, downSize, file, focus);
        } catch (Exception e) {
            setErrorCode(-1010);
            return false;
        }
    }

    private java.util.List<String> listRemoteFolder(FileSource s, AppCompatActivity activity,
                                                    Handler handler, String path, String fileExt) {
        if (s == null) return null;
        return s.listRemoteFolder(activity, handler, path, fileExt);
    }

    /**
     * Moves one item by renaming it in place when the source and the destination share a storage,
     * and otherwise by calling copyEntry and then deleting the original. It sends 5073 with
     * file_name for each item. It returns false with -1040 when the item already sits in the
     * destination folder or the copy fails.
     */
    private boolean moveEntry(FileSource source, AppCompatActivity activity, Handler handler,
                              String rootPath, String target, String pathName, boolean isDir) {
        String DEST_PATHNAME = pathName;
        try {
            String SD_DIR = AppUtils.resolveStoragePath(activity, "#SD");
            String EXT_SD_DIR = AppUtils.resolveStoragePath(activity, "#EXT_SD");
            setErrorCode(-1040);
            putString("file_name", pathName);
            AppUtils.sendMessage(handler, 5073);
            DEST_PATHNAME = AppUtils.urlDecode(StoragePaths.toFtpRelative(activity, pathName));
            String DEST_DIR = AppUtils.urlDecode(StoragePaths.toFtpRelative(activity, target));
            if (DEST_DIR == null || DEST_DIR.isEmpty()) {
                // Unlike copyEntry, an empty destination means the root "/".
                DEST_DIR = "/";
            }
            String SRC_DIR = DEST_PATHNAME;
            if (!isDir) {
                SRC_DIR = AppUtils.urlDecode(AppUtils.getParentDirectory(DEST_PATHNAME));
            }
            if (SRC_DIR.equalsIgnoreCase(DEST_DIR)) {
                setErrorCode(-1040);
                return false;
            }

            boolean bMoved = false;
            // Renaming in place is allowed only when both paths are remote under the same server
            // profile name, both lie under the internal #SD root, or both lie under the external
            // #EXT_SD root when one exists. In each case no file of that name may already exist at
            // the destination. Example: /sd/a/x.jpg moved to /sd/b, with no /sd/b/x.jpg present,
            // takes the rename route.
            if (StoragePaths.isRemote(activity, DEST_PATHNAME) && StoragePaths.isRemote(activity, DEST_DIR)) {
                ServerProfile o1 = AppSettings.findServerProfile(activity, DEST_PATHNAME);
                ServerProfile o2 = AppSettings.findServerProfile(activity, DEST_DIR);
                if (o1 == null || o2 == null) {
                    setErrorCode(-1040);
                    return false;
                }
                if (o1.getName().equals(o2.getName())) {
                    //파일 이동하려는데 대상에 이미 존재하면 이동 불가능(진행불능)
                    String filePathCONFLICTCheck = AppUtils.joinPath(DEST_DIR, AppUtils.getFileName(DEST_PATHNAME));
                    bMoved = !new File(filePathCONFLICTCheck).exists();
                }
            } else if (DEST_PATHNAME.startsWith(SD_DIR) && DEST_DIR.startsWith(SD_DIR)) {  //내부저장소에서

                //파일 이동하려는데 대상에 이미 존재하면 이동 불가능(진행불능)
                String filePathCONFLICTCheck = AppUtils.joinPath(DEST_DIR, AppUtils.getFileName(DEST_PATHNAME));
                if (!new File(filePathCONFLICTCheck).exists()) {
                    bMoved = true;
                }
            } else if (!EXT_SD_DIR.isEmpty()) {
                if (DEST_PATHNAME.startsWith(EXT_SD_DIR) && DEST_DIR.startsWith(EXT_SD_DIR)) {  //외부 저장소에서

                    //파일 이동하려는데 대상에 이미 존재하면 이동 불가능(진행불능)
                    String filePathCONFLICTCheck = AppUtils.joinPath(DEST_DIR, AppUtils.getFileName(DEST_PATHNAME));
                    if (!new File(filePathCONFLICTCheck).exists()) {
                        bMoved = true;
                    }
                }
            }
            if (bMoved) {
                selectStorage(activity, DEST_PATHNAME);
                String DEST_FILE = AppUtils.addTrailingSlash(StoragePaths.getRelativePath(activity, DEST_DIR));
                DEST_FILE += AppUtils.getFileName(DEST_PATHNAME);
                String SRC_FILE = StoragePaths.getRelativePath(activity, DEST_PATHNAME);

                // A failed rename falls through to the copy-and-delete route below instead of
                // failing the move.
                if (source.deleteFile(activity, handler,
                        rootPath, SRC_FILE, DEST_FILE)) {
                    // 이동된 논리 위치의 매핑을 갱신한다
                    String filePath = AppUtils.addTrailingSlash(StoragePaths.toFtpRelative(activity, DEST_DIR));
                    filePath += AppUtils.getFileName(DEST_PATHNAME);
                    // The mapping records the old logical path against the new one. Then the
                    // listings of the destination, the old parent and the moved item itself are
                    // dropped.
                    addMapping(activity, StoragePaths.toFtpRelative(activity, DEST_PATHNAME)   // 논리 파일 경로
                            , filePath   // 논리 캐시 경로
                    );
                    // 필요 시 캐시만 무효화
                    clearCacheFor(activity, DEST_DIR);
                    clearCacheFor(activity, AppUtils.getParentDirectory(DEST_PATHNAME));
                    clearCacheFor(activity, AppUtils.addTrailingSlash(DEST_PATHNAME));
                    setErrorCode(0);
                    return true;
                }
            }

            if (!copyEntry(source, activity, handler,
                    rootPath, DEST_DIR, DEST_PATHNAME, isDir)) {
                selectStorage(activity, DEST_PATHNAME);
                setErrorCode(-1040);
                return false;
            }

            selectStorage(activity, DEST_PATHNAME);
            FileEntry entry = FileEntry.parse(DEST_PATHNAME);
            if (entry == null) return false;
            // The entry is rebuilt with the directory flag, so deleteFiles treats a folder as a
            // folder.
            entry.setDirectory(isDir);
            DEST_PATHNAME = entry.toString();

            // Only a delete that returns true with error code 0 completes the move; otherwise the
            // copy stays in place and false is returned.
            if (source.deleteFiles(activity, handler, DEST_PATHNAME)) {
                if (currentErrorCode() == 0) {
                    selectStorage(activity, DEST_PATHNAME);
                    putStringList("file_list", source.getHistory());
                    putInt("file_count", source.getAddedCount());
                    putInt("file_count_all", source.getSkippedCount());
                    // MOVE 후 오래된 리스트 무효화
                    clearCacheFor(activity, DEST_DIR);
                    clearCacheFor(activity, AppUtils.addTrailingSlash(DEST_PATHNAME));
                    setErrorCode(0);
                    return true;
                }
            }
            selectStorage(activity, DEST_PATHNAME);
            return false;
        } catch (Exception e) {
            selectStorage(activity, DEST_PATHNAME);
            setErrorCode(-1040);
            return false;
        }
    }

    /**
     * Forgets every path mapping; moveFiles calls it before each move.
     */
    public void clearStore() {
        store.clear();
    }

    /**
     * Public entry for copying a list of paths to target. It resets counts and extras, then checks
     * only the first path for storage choice, blocked paths, the write permission and remote
     * access; those checks stand for the whole list. An empty or null list returns without any
     * message.
     */
    public void copyFiles(AppCompatActivity activity, Handler handler, String target, java.util.List<String> files) {
        if (getIntent() == null) return;

        if (activity == null || handler == null) return;

        try {
            AppUtils.cancelToast();
            setProgressFlag(false);
            currentSource().resetCounts();
            putInt("file_count_all", 0);
            putInt("file_count", 0);
            setErrorCode(-1050);

            if (files == null || files.size() <= 0) return;

            selectStorage(activity, files.get(0));
            // The call returns without a message only when a path is both not allowed for the
            // target and blocked; either condition alone lets the copy go on.
            if (!AppSettings.isAllowedPath(activity, files.get(0), target)) {
                if (AppSettings.isBlockedPath(activity, files.get(0))) {
                    return;
                }
            }
            // 권한체크 추가
            if (Build.VERSION.SDK_INT > 22) {// 보관용 미디어 쓰기 권한
                if (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 119);
                    return;
                }
            }

            if (StoragePaths.isRemote(activity, files.get(0))
                    ) {
                // A remote first path needs an accessible source, or 5069 is sent. The Wi-Fi-only
                // list setting gives error -901 and 5091.
                if (FileSource.isAccessible(activity, currentSource())) {
                    // [WiFi-Only] 원격 접근 시 WiFi 미연결이면 중단
                    if (AppSettings.isNetworkListWifi() && !FileSource.isOnWifi(activity)) {
                        setErrorCode(-901);
                        AppUtils.sendMessage(handler, 5091);
                        return;
                    }
                } else {
                    AppUtils.sendMessage(handler, 5069);
                    return;
                }
            }
            queueCopy(currentSource(), activity, handler, target, files);
        } catch (Exception e) {
            setErrorCode(-1050);
            AppUtils.sendMessage(handler, 5069);
        }
    }

    /**
     * Same checks as copyFiles, with an empty target; failures send 5039.
     */
    public void deleteFiles(AppCompatActivity activity, Handler handler, java.util.List<String> files) {
        if (getIntent() == null) return;

        if (activity == null || handler == null) return;

        try {
            AppUtils.cancelToast();
            setProgressFlag(false);
            currentSource().resetCounts();
            putInt("file_count_all", 0);
            putInt("file_count", 0);
            setErrorCode(-1030);

            if (files == null || files.size() <= 0) return;

            selectStorage(activity, files.get(0));
            if (!AppSettings.isAllowedPath(activity, files.get(0), "")) {
                if (AppSettings.isBlockedPath(activity, files.get(0))) {
                    return;
                }
            }
            // 권한체크 추가
            if (Build.VERSION.SDK_INT > 22) {// 보관용 미디어 쓰기 권한
                if (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 119);
                    return;
                }
            }

            if (StoragePaths.isRemote(activity, files.get(0))
                    ) {
                if (FileSource.isAccessible(activity, currentSource())) {
                    // [WiFi-Only] 원격 접근 시 WiFi 미연결이면 중단
                    if (AppSettings.isNetworkListWifi() && !FileSource.isOnWifi(activity)) {
                        setErrorCode(-901);
                        AppUtils.sendMessage(handler, 5091);
                        return;
                    }
                } else {
                    AppUtils.sendMessage(handler, 5039);
                    return;
                }
            }
            queueDelete(currentSource(), activity, handler, files);
        } catch (Exception e) {
            AppUtils.sendMessage(handler, 5039);
        }
    }

    /**
     * Varargs form: wraps the paths in a modifiable list and calls the list overload.
     */
    public void deleteFiles(AppCompatActivity activity, Handler handler, String... files) {
        try {
            java.util.List<String> list = new java.util.ArrayList<>(java.util.Arrays.asList(files));
            deleteFiles(activity, handler, list);
        } catch (Exception e) {
            AppUtils.sendMessage(handler, 5039);
        }
    }

    /**
     * Hands an activity result to the active source; returns false when there is none or it
     * throws.
     */
    public boolean handleActivityResult(AppCompatActivity activity, int request_code, int result_code, Intent data) {
        try {
            FileSource gdrive = currentSource();
            if (gdrive == null) return false;
            return gdrive.handleActivityResult(activity, request_code, result_code, data);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Picks the source from the path before listing, so the listing runs on the storage the path
     * belongs to.
     */
    public void listFolder(AppCompatActivity activity, Handler handler, String path, String filter, boolean refresh) {
        String folderPath = StoragePaths.toFtpRelative(activity, path);
        selectStorage(activity, folderPath);
        listFiles(currentSource(), activity, handler, folderPath, filter, refresh);
    }

    /// 현재 소스에 권한 부여가 필요한지 확인한다
    public boolean needsPermission(AppCompatActivity activity) {
        try {
            FileSource gdrive = currentSource();
            if (gdrive == null) return false;
            return gdrive.needsPermission(activity);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Lists with every known extension.
     */
    public void listFolder(AppCompatActivity activity, Handler handler, String path, boolean refresh) {
        listFolder(activity, handler, path, FileExtensions.getAllExts(), refresh);
    }

    /**
     * 현재 파일과 같은 폴더의 캐시되지 않은 파일을 백그라운드에서 미리 받는다.
     */
    public void prefetchList(AppCompatActivity activity, String path) {
        // Starts a background download of the uncached files in the folder of path. Nothing starts
        // when recentFiles has nothing to fetch, and any running prefetch is stopped in that case.
        // A call for the folder already being prefetched returns at once; the relative folder
        // paths are compared case-insensitively.
        final FileEntry list = FileEntry.parse(path);
        if (list == null) return;
        java.util.List<String> paths = recentFiles(activity, path);
        if (paths == null || paths.size() <= 0) {
            cancelPrefetch();
            return;
        }

        try {
            // 1. 해당 폴더의 경로를 추출한다.
        String relativePath = AppUtils.getParentDirectory(list.getPath());
            relativePath = StoragePaths.toFtpRelative(activity, relativePath);
            // 2. 이미 현재 작업 중인 폴더인지 확인 (중복 실행 방지)
            if (!lastPath.isEmpty() && lastPath.equalsIgnoreCase(relativePath)) {
               return;
            }

            // 3. 이전 작업을 멈추고 폴더 경로를 기록한다.
            cancelPrefetch();
            lastPath = relativePath;
            cancelled = false;

            // 4. 새 작업을 태운다.
            worker = new Thread(() -> downloadMissing(activity, list, paths));
            cancelled = false;
            worker.start();
        } catch (Exception e) {
            // 예외 흡수
        }
    }

    /**
     * Flags cancellation, forgets the folder and interrupts the current worker. Clearing worker
     * makes that thread fail its identity check and stop before its next file.
     */
    public void cancelPrefetch() {
        cancelled = true;
        lastPath = "";
        try {
            Thread running = worker;
            if (running != null) {
                running.interrupt();
            }
        } catch (Exception e) {
            // 예외 흡수
        }
        worker = null;
    }

    /**
     * Public entry for moving. It works like copyFiles, but also empties the path-mapping store
     * first and reports failures with 5079.
     */
    public void moveFiles(AppCompatActivity activity, Handler handler, String target, java.util.List<String> files) {
        if (getIntent() == null) return;

        if (activity == null || handler == null) return;

        try {
            AppUtils.cancelToast();
            setProgressFlag(false);
            currentSource().resetCounts();
            clearStore();
            putInt("file_count_all", 0);
            putInt("file_count", 0);
            setErrorCode(-1040);

            if (files == null || files.size() <= 0) return;

            selectStorage(activity, files.get(0));
            if (!AppSettings.isAllowedPath(activity, files.get(0), target)) {
                if (AppSettings.isBlockedPath(activity, files.get(0))) {
                    return;
                }
            }
            // 권한체크 추가
            if (Build.VERSION.SDK_INT > 22) {// 보관용 미디어 쓰기 권한
                if (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                    activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 119);
                    return;
                }
            }

            if (StoragePaths.isRemote(activity, files.get(0))
                    ) {
                if (FileSource.isAccessible(activity, currentSource())) {
                    // [WiFi-Only] 원격 접근 시 WiFi 미연결이면 중단
                    if (AppSettings.isNetworkListWifi() && !FileSource.isOnWifi(activity)) {
                        setErrorCode(-901);
                        AppUtils.sendMessage(handler, 5091);
                        return;
                    }
                } else {
                    AppUtils.sendMessage(handler, 5079);
                    return;
                }
            }
            queueMove(currentSource(), activity, handler, target, files);
        } catch (Exception e) {
            setErrorCode(-1040);
            AppUtils.sendMessage(handler, 5079);
        }
    }

    /**
     * Starts the Google Drive sign-in whatever source is active; errors are ignored.
     */
    public void startSignIn(AppCompatActivity activity) {
        if (activity == null) return;
        try {
            googleDrive().startSignIn(activity);
        } catch (Exception e) {
            // noop
        }
    }

    /**
     * Opens the file after (or before) the given one in its folder's cached list on the current
     * source, as text; nothing happens at either end or without a cached list.
     */
    public void openNeighborFile(AppCompatActivity activity, int listOption, String entryText, boolean next, boolean refresh) {
        // The neighbour is looked up in the parent's cached listing of the active source. Example:
        // index 4 in a list of 5 with next true gives target 5, which is out of range, so nothing
        // opens.
        FileEntry entry = FileEntry.parse(entryText);
        if (entry == null) return;
        List<String> list = currentSource().getCachedList(activity, AppUtils.getParentPath(entry.getRootPart()));
        int index = currentSource().indexOfItem(activity, list, entry.getRootPart());
        if (index < 0) return;
        int target = next ? index + 1 : index - 1;
        if (target < 0 || target >= list.size()) return;
        openFileWithMode(activity, null, list.get(target), ContentType.TEXT, refresh);
    }

    /**
     * Records the content type as file_open_mode, then opens the file with its local cache path as
     * the destination and refresh as the overwrite flag. A listed size of zero or less becomes -1,
     * meaning unknown. Errors set -5.
     */
    public void openFileWithMode(AppCompatActivity activity, Handler handler, String path,
                                 ContentType contentType, boolean refresh) {
        try {
            putInt("file_open_mode", contentType.getValue());

            String pathName = StoragePaths.toFtpRelative(activity, path);
            FileEntry entry = FileEntry.parse(pathName);
            if (entry == null) return;
            String remotePath = StoragePaths.toFtpRelative(activity, entry.getPath());

            String dest = StoragePaths.toAbsolutePath(activity, entry.getPath());
            long downSize = entry.getFileSize();
            if (downSize <= 0) {
                downSize = -1;
            }
            openFile(activity, handler, remotePath, downSize, dest, pathName, refresh);
        } catch (Exception e) {
            // 예외 흡수
            setErrorCode(-5);
        }
    }

    /**
     * Loads each source's saved listing file. All the loads share one try, so a failing source
     * skips the loads after it.
     */
    public void initCaches(AppCompatActivity activity) {
        // 각 소스의 캐시를 초기화한다
        try {
            localCache().loadListFile(activity);
            ftpCache().loadListFile(activity);
            sftpProvider().loadListFile(activity);
            smbSource().loadListFile(activity);
            smb2Cache().loadListFile(activity);
            googleDrive().loadListFile(activity);
            dropbox().loadListFile(activity);
            webDav().loadListFile(activity);
            oneDrive().loadListFile(activity);
            oneDrive2().loadListFile(activity);
        } catch (Exception e) {
            // 초기화 실패는 무시한다
        }
    }

    /**
     * Runs the previous/next lookup of requestPrevNext over all known extensions, passing
     * overwrite on as its isPrev argument.
     */
    public void download(AppCompatActivity activity, Handler handler, String path, boolean overwrite, boolean showToast) {
        requestPrevNext(activity, handler, path, FileExtensions.getAllExts(), overwrite, showToast);
    }

    /**
     * Selects the source from the old path and queues a RENAME; an exception sends 5029.
     */
    public void renameFile(AppCompatActivity activity, Handler handler, String dstPath, String src, String dstName) {
        if (getIntent() == null) return;

        if (activity == null || handler == null) return;

        try {
            AppUtils.cancelToast();
            selectStorage(activity, src);
            queueRename(currentSource(), activity, handler, dstPath, src, dstName);
        } catch (Exception e) {
            AppUtils.sendMessage(handler, 5029);
        }
    }

    /**
     * Reads the active source's current file name; expectedLength and bytesDownloaded read its
     * other transfer values.
     */
    public String currentFileName() {
        FileSource gdrive = currentSource();
        return gdrive.getFileName();
    }

    public long expectedLength() {
        FileSource gdrive = currentSource();
        return gdrive.getExpectedLength();
    }

    /**
     * Public queue method for LIST; a refresh also evicts the folder from ShuffleCache before the
     * request is queued.
     */
    public void queueList(FileSource s, AppCompatActivity activity, Handler handler,
                          String path, String fileExt, boolean refresh) {
        if (s == null || activity == null || handler == null) return;
        if (refresh) ShuffleCache.evict(path);
        ensureHandler();
        s.setHandler(this.handler);
        Request req = new Request();
        req.action = OperationType.LIST;
        req.source = s;
        req.activity = activity;
        req.handler = handler;
        req.listPath = path;
        req.listFilter = fileExt;
        req.listChanged = refresh;
        pending.clear();
        pending.add(req);
        this.handler.sendEmptyMessage(OperationType.CONNECT.getCode());
    }

    public long bytesDownloaded() {
        FileSource gdrive = currentSource();
        return gdrive.getBytesDownloaded();
    }

    /**
     * Synchronous: returns the current source's cached listing of path, or null when none is
     * cached. listFiles treats null as the cue to query the source.
     */
    public java.util.List<String> listPath(AppCompatActivity activity, String path) {
        return listPathOf(currentSource(), activity, path);
    }

    /// 지정된 객체에 대해 path의 폴더를 리스트한다. (동기 호출)
    public java.util.List<String> listPathOf(FileSource s, AppCompatActivity activity, String path) {
        if (s == null) return null;
        return s.getCachedList(activity, path);
    }

    /**
     * Uses the source's loadCachedList, which recentFiles tries both before and after a remote
     * listing.
     */
    public java.util.List<String> loadCachedPathList(FileSource s, AppCompatActivity activity, String path) {
        if (s == null) return null;
        return s.loadCachedList(activity, path);
    }

    public String getCurrentPath() {
        return getCurrentPath(false);
    }

    public void findRootDir(AppCompatActivity activity, String rootPath) {
        FileSource gdrive = currentSource();
        gdrive.findRootDir(activity, StoragePaths.toFtpRelative(activity, rootPath));
    }

    /**
     * Returns the active source's root folder for either value of full.
     */
    public String getCurrentPath(boolean full) {
        return currentSource().getRootDir();
    }

    /// @brief 주어진 논리 경로를 보고 적절한 스토리지 엔진을 선택한다.
    ///
    /// @param activity 컨텍스트
    /// @param path     논리 경로(로컬 절대경로, UNC, 또는 content:// URI)
    /// @see #selectDefault(AppCompatActivity) 원격 경로가 아닐 때 호출되는 메서드
    public void selectStorage(AppCompatActivity activity, String path) {
        // A remote path with no server profile selects Google Drive or Dropbox by URI prefix, and
        // leaves the source unchanged when neither prefix matches. A path with a profile goes
        // through selectSourceFor, and a local path selects the local cache.
        path = StoragePaths.toFtpRelative(activity, path);
        if (StoragePaths.isRemote(activity, path)) {
            ServerProfile profile = AppSettings.findServerProfile(activity, path);
            if (profile == null) {   //구글 드라이브와 드랍박스는 따로 브라우징 할 경우 프로파일이 없기에..
                if (isGoogleUri(path)) {
                    setActive(googleDriveCache);
                } else if (isDropboxUri(path)) {
                    setActive(dropboxSupport);
                }
                return;
            }
            selectSourceFor(activity, profile);
        } else {
            selectDefault(activity);
        }
    }

    /// 현재 활성 파일 소스를 반환한다.
    public FileSource currentSource() {
        return active;
    }

    /**
     * Follows the same rules as selectStorage but without switching: returns the source a path
     * would use. Example: a profile with protocol SMB2 gives the SMB2 source, a profile with a
     * protocol not listed gives the FTP source, and a remote path with no profile and no known URI
     * prefix gives the local cache.
     */
    public FileSource resolveSource(AppCompatActivity activity, String logicalPath) {
        FileSource FF = localCache;
        logicalPath = StoragePaths.toFtpRelative(activity, logicalPath);
        if (StoragePaths.isRemote(activity, logicalPath)) {
            ServerProfile profile = AppSettings.findServerProfile(activity, logicalPath);
            if (profile == null) {   //구글 드라이브와 드랍박스는 따로 브라우징 할 경우 프로파일이 없기에...
                if (isGoogleUri(logicalPath)) {
                    FF = googleDriveCache;
                } else if (isDropboxUri(logicalPath)) {
                    FF = dropboxSupport;
                }
            }

            if (profile == null) return FF;

            String profile_name = profile.getName();
            if (profile.getProtocol() == ServerProfile.Protocol.GDRIVE
                    || profile_name.startsWith("google_drive#") && profile_name.contains("@")
                    || profile_name.startsWith("content://")
                    ) {
                FF = googleDriveCache;
            } else if (profile.getProtocol() == ServerProfile.Protocol.DROPBOX) {
                FF = dropboxSupport;
            } else if (profile.getProtocol() == ServerProfile.Protocol.SMB) {
                FF = smbSource;
            } else if (profile.getProtocol() == ServerProfile.Protocol.SMB2) {
                FF = smb2Cache;
            } else if (profile.getProtocol() == ServerProfile.Protocol.SFTP) {
                FF = sftpProvider;
            } else if (profile.getProtocol() == ServerProfile.Protocol.WEBDAV) {
                FF = webDavClient;
            } else if (profile.getProtocol() == ServerProfile.Protocol.ONEDRIVE) {
                FF = oneDriveProvider;
            } else if (profile.getProtocol() == ServerProfile.Protocol.ONEDRIVE_BIZ) {
                FF = oneDriveProvider2;
            } else {
                FF = ftpCache;
            }
        } else {
            FF = localCache;
        }
        return FF;
    }

    /**
     * Releases the current remote connection before switching to the local cache; always returns
     * true.
     */
    public boolean selectDefault(AppCompatActivity activity) {
        //현재 소스가 로컬이 아니면 연결을 해제한다.
        if(currentSource() != localCache()){
            canRelease(activity);
        }
        setActive(localCache);
        return true;
    }

    public DropboxSupport dropbox() {
        return dropboxSupport;
    }

    public void markInit(Context context) {
        currentSource().markInitialized(context);
    }

    /// 로컬 캐시 인스턴스를 반환한다.
    public LocalFileCache localCache() {
        return localCache;
    }

    /**
     * Asks every source to stop through FileSource's shared flag.
     */
    public void requestStopAll() {
        FileSource.requestStop();
    }

    /**
     * Lists a folder synchronously and reports the result: 5010 with file_list_path and file_list
     * on success, 5019 otherwise. A Dropbox source returns false after listing, without sending a
     * message.
     */
    public boolean listAndReport(FileSource s, AppCompatActivity activity, Handler handler,
                                 String path, String ext, boolean noCache) {
        try {
            // 실제 파일 경로인 경우 서버루트로 변경
            if(StoragePaths.isRemote(activity, path)){
                FileEntry entry = FileEntry.parse(path);
                ServerProfile profile = AppSettings.findServerProfile(activity, path);
                // 서버루트인 경우만 처리
                if(entry != null && profile != null && AppUtils.urlDecode(entry.getPath()).equals(profile.getName())){
                    path = AppUtils.joinPath(profile.getName(), profile.getPath());
                }
            }

            reportProgress(5010);
            setErrorCode(-1005);
            if (s == null || activity == null || handler == null) {
                setErrorCode(-1005);
                AppUtils.sendMessage(handler, 5019);
                return false;
            }

            java.util.List<String> list;
            try {
                isReadyCheck();
                list = listRemoteFolder(s, activity, handler, path, ext);
            } finally {
                releaseLock();
            }

            if (s.getSourceType() == ServerProfile.Protocol.DROPBOX) {
                return false;
            }

            int msg = list != null ? 5010 : 5019;
            if (msg == 5010) {
                setErrorCode(0);
            }

            // file_list_path is the source's root folder after listing, not the requested path. A
            // null list is stored as an empty one.
            putString("file_list_path", currentSource().getRootDir());
            putStringList("file_list", list);
            AppUtils.sendMessage(handler, msg);
            return msg == 5010;
        } catch (Exception e) {
            setErrorCode(-1005);
            AppUtils.sendMessage(handler, 5019);
            return false;
        }
    }

    public FtpCache ftpCache() {
        return ftpCache;
    }

    public void setProgressFlag(boolean value) {
        FileSource.setProgressFlag(value);
    }

    public GoogleDriveCache googleDrive() {
        return googleDriveCache;
    }

    /**
     * Chooses the source for a profile and releases the previous source's connection when
     * switching to a different one. The profile is applied to the source both before and after
     * activation. Returns this for chaining; a null profile changes nothing.
     */
    public CloudConfig selectSourceFor(AppCompatActivity activity, ServerProfile profile) {
        if (profile == null) return this;
        String profile_name = profile.getName();
        FileSource CC = null;
        if (profile.getProtocol() == ServerProfile.Protocol.GDRIVE
                || profile_name.startsWith("google_drive#") && profile_name.contains("@")
                || profile_name.startsWith("content://")
                ) {
            CC = googleDriveCache;
        } else if (profile.getProtocol() == ServerProfile.Protocol.DROPBOX) {
            CC = dropboxSupport;
        } else if (profile.getProtocol() == ServerProfile.Protocol.SMB) {
            CC = smbSource;
        } else if (profile.getProtocol() == ServerProfile.Protocol.SMB2) {
            CC = smb2Cache;
        } else if (profile.getProtocol() == ServerProfile.Protocol.SFTP) {
            CC = sftpProvider;
        } else if (profile.getProtocol() == ServerProfile.Protocol.WEBDAV) {
            CC = webDavClient;
        } else if (profile.getProtocol() == ServerProfile.Protocol.ONEDRIVE) {
            CC = oneDriveProvider;
        } else if (profile.getProtocol() == ServerProfile.Protocol.ONEDRIVE_BIZ) {
            CC = oneDriveProvider2;
        } else {
            CC = ftpCache;
        }
        if(CC != null){
            //다른 저장소에서 새로운 저장소로 이동하는 것이라면 연결 해제.
            if(active != null && active != CC){
                canRelease(activity);
            }

            // 설정정보 먼저 적용
            CC.applyState(profile);
            setActive(CC);
            // 활성화 후 설정 재적용
            CC.applyState(profile);
        }
        return this;
    }

    public OneDriveProvider oneDrive() {
        return oneDriveProvider;
    }

    /**
     * A null list is stored as an empty one; any other list is cast to ArrayList, so callers pass
     * an ArrayList.
     */
    public void putStringList(String key, java.util.List<String> value) {
        java.util.List<String> list = value;
        if (list == null) list = new java.util.ArrayList<String>();
        getIntent().putStringArrayListExtra(key, (java.util.ArrayList<String>) list);
    }

    public OneDriveProvider2 oneDrive2() {
        return oneDriveProvider2;
    }

    public SftpProvider sftpProvider() {
        return sftpProvider;
    }

    /**
     * Lets the active source release its connection and returns what the source reports.
     */
    public boolean canRelease(Context context) {
        return canReleaseFor(context, currentSource());
    }

    public SmbFileSource smbSource() {
        return smbSource;
    }

    /** What a cloud sign-in hands back to the source that started it. */
    public class CloudState {
        /** Set to sign in again instead of using the stored token, once. */
        public boolean ignoreSavedToken = false;
        /** 1 once a connect to the cloud succeeded; read and cleared by the sign-in. */
        public int connectResult = 0;

        /**
         * Forwards the result to the active source's sendStatus.
         */
        public void notifyResult(OperationType result) {
            currentSource().sendStatus(result);
        }
    }

    private final CloudState cloudState = new CloudState();
    /**
     * Kept only in memory: saveLastPath sets it, getLastPath reads it, and null is stored as
     * empty.
     */
    private String lastListedPath = "";

    public CloudState getCloudState() {
        return cloudState;
    }

    /** The folder listed last, so that a device opens where it was left. */
    public void saveLastPath(AppCompatActivity activity, String path) {
        lastListedPath = path == null ? "" : path;
    }

    public String getLastPath() {
        return lastListedPath;
    }

    /** Stops transfers and lets the current source drop its connection (the app is closing). */
    public void releaseAll() {
        // The stop request comes first; the active source is then released with no Context.
        requestStopAll();
        canRelease(null);
    }

    /** The app goes to the background: background downloads stop. */
    public void pauseAll(AppCompatActivity activity) {
        // Only the prefetch stops; a request already queued is left alone.
        cancelPrefetch();
    }

    /** The app is back: a cloud sign-in that sent the user away is completed. */
    public void resumeAll(AppCompatActivity activity) {
        dropbox().shouldLogin(activity);
    }

    /** Shows the current source, its folder and its last error code. */
    public void showDebug(AppCompatActivity activity) {
        AppUtils.showToast(activity, currentSource().getSourceType() + " " + getCurrentPath() + " " + currentErrorCode());
    }

    /** The row of the listed folder to show first. */
    public void setListPosition(int position) {
        putInt("list_position", position);
    }

    public void putString(String key, String value) {
        getIntent().putExtra(key, value);
    }

    public boolean canReleaseFor(Context context, FileSource source) {
        if (source == null) return false;
        return source.canRelease(context);
    }

    public Smb2Cache smb2Cache() {
        return smb2Cache;
    }

    /**
     * All operations share this one error code. It goes through FileSource.reportError for the
     * active source and is read back by currentErrorCode.
     */
    public void setErrorCode(int i) {
        applyError(currentSource(), i);
    }

    public WebDavClient webDav() {
        return webDavClient;
    }

    public void applyError(FileSource c, int code) {
        FileSource.reportError(c, code);
    }

    public KeyValueStore getStore() {
        return store;
    }

    public Intent getIntent() {
        return intent;
    }

    /**
     * A missing key comes back as an empty list, just as getString gives an empty string and
     * getInt gives 0, so readers need no null checks.
     */
    public java.util.List<String> getStringList(String key) {
        java.util.ArrayList<String> list = getIntent().getStringArrayListExtra(key);
        if (list == null) list = new java.util.ArrayList<String>();
        return list;
    }

    public boolean getBoolean(String key) {
        return getIntent().getBooleanExtra(key, false);
    }

    public int getInt(String key) {
        return getIntent().getIntExtra(key, 0);
    }

    public String getString(String key) {
        String s = getIntent().getStringExtra(key);
        return s == null ? "" : s;
    }

    public int currentErrorCode() {
        return errorCodeFor(currentSource());
    }

    /**
     * Returns 0 for a null source; otherwise the single value held in ValueHolder, whichever
     * source is passed.
     */
    public int errorCodeFor(FileSource c) {
        if (c == null) return 0;
        return ValueHolder.getValue();
    }

    public String getRootPath() {
        return currentSource().getRootDir();
    }

    /**
     * Stores a mapping from a logical file path to its logical cache path. Both are URL-decoded
     * and made relative, so the keys match whatever the input encoding. An unparsable path leaves
     * store unchanged.
     */
    public void addMapping(AppCompatActivity activity,
                           //논리적 파일 경로
                           String dstPathName
                           //논리적 캐시 경로
                           , String dstRealCacheName) {
        FileEntry filename = FileEntry.parse(dstPathName);
        if (filename == null) return;
        FileEntry shuffle = FileEntry.parse(dstRealCacheName);
        if (shuffle == null) return;

        String pathName = AppUtils.urlDecode(filename.getPath());
        String shuffleKey = AppUtils.urlDecode(shuffle.getPath());

        pathName = StoragePaths.toFtpRelative(activity, pathName);
        shuffleKey = StoragePaths.toFtpRelative(activity, shuffleKey);

        store.put(pathName, shuffleKey);
    }

    /**
     * Builds the prefetch list for the folder of currentFile: the current file plus every other
     * file in the folder listing that has no local copy, sorted and given as plain paths. Returns
     * null when caching is off, the file is local or unparsable, no listing is found, or every
     * other file is already cached.
     */
    public java.util.List<String> recentFiles(AppCompatActivity activity, String currentFile) {
        if (!AppSettings.isCacheEnabled()) {
            return null;
        }
        try {
            if (!StoragePaths.isRemote(activity, currentFile)) {
                return null;
            }

            FileEntry filename = FileEntry.parse(currentFile);
            if (filename == null) {
                return null;
            }

            String CurrentFilenameCacheKey = StoragePaths.toFtpRelative(activity, filename.getPath());

            String parentFolderKey = StoragePaths.toFtpRelative(activity, AppUtils.getParentDirectory(filename.getPath()));

            // 현재 소스 기준 경로로 변환
            String parentFolderKeyOffset = currentSource().resolvePath(activity, parentFolderKey);

            // 캐시 폴더 리스트 탐색
            java.util.List<String> list = loadCachedPathList(currentSource()
                    , activity, parentFolderKeyOffset);

            // Listing order: the saved cache first, then the remote folder, then the cache again
            // when the remote call fails.
            if (list == null) {
                list = listRemote(activity, null, parentFolderKeyOffset);
                if (list == null) {
                    // 원격 조회 실패 시 캐시를 다시 확인
                    list = loadCachedPathList(currentSource()
                            , activity, parentFolderKeyOffset);
                }
            }
            if (list == null || list.size() == 0) return null;

            //캐시 대상
            int CACHE_COUNT = 0;                            //캐시되지 않은 파일 수
            java.util.List<String> _fasterArray = new java.util.ArrayList<String>();

            filename.getPath();

            for (int i = 0; i < list.size(); i++) {
                FileEntry filename2 = FileEntry.parse(list.get(i));

                if (filename2 == null || filename2.isDirectory()) {
                    continue;
                }
                String path = StoragePaths.toFtpRelative(activity, filename2.getPath());

                // The current file always stays in the list but is not counted, so downloadMissing
                // can find its position. Example: a folder with the current file, one cached file
                // and one uncached file gives a count of 1 and a list of two paths.
                if (path.equalsIgnoreCase(CurrentFilenameCacheKey)) {
                    _fasterArray.add(path);
                } else {
                    String dest3 = StoragePaths.toAbsolutePath(activity, filename2.getPath());
                    // file 존재시
                    if (new File(dest3).exists()) {
                        continue;
                    } else {
                        _fasterArray.add(path);
                    }
                    CACHE_COUNT++;
                }
            }
            // Sorting uses FileListItemBinder's sort mode, and each entry is then reduced to its
            // plain path.
            if (CACHE_COUNT > 0) {
                FileListItemBinder.applySortMode(_fasterArray, false);
                for (int i = 0; i < _fasterArray.size(); i++) {
                    FileEntry filename2 = FileEntry.parse(_fasterArray.get(i));
                    if (filename2 == null) continue;
                    _fasterArray.set(i, filename2.getPath());
                }
                return _fasterArray;
            }
        } catch (Exception e) {
            // 예외 흡수
        }
        return null;
    }

    /**
     * Drops the listing of ref from every source's cache, not only the active one, so a copy or
     * move that touches two storages refreshes both. One failing source skips those after it.
     */
    public void clearCacheFor(AppCompatActivity activity, String ref) {
        try {
            localCache().removeCachedList(activity, ref);
            ftpCache().removeCachedList(activity, ref);
            sftpProvider().removeCachedList(activity, ref);
            smbSource().removeCachedList(activity, ref);
            smb2Cache().removeCachedList(activity, ref);
            googleDrive().removeCachedList(activity, ref);
            dropbox().removeCachedList(activity, ref);
            webDav().removeCachedList(activity, ref);
            oneDrive().removeCachedList(activity, ref);
            oneDrive2().removeCachedList(activity, ref);
        } catch (Exception e) {
            // 캐시 무효화 실패는 무시
        }
    }

    public String getBasePath() {
        return currentSource().getBasePath();
    }

    /**
     * Empties every source's cached listings.
     */
    public void clearAll() {
        try {
            localCache().clearCachedLists();
            ftpCache().clearCachedLists();
            sftpProvider().clearCachedLists();
            smbSource().clearCachedLists();
            smb2Cache().clearCachedLists();
            googleDrive().clearCachedLists();
            dropbox().clearCachedLists();
            webDav().clearCachedLists();
            oneDrive().clearCachedLists();
            oneDrive2().clearCachedLists();
        } catch (Exception e) {
            // 예외 흡수
        }
    }

    /**
     * Position of target in items as the active source matches names. openFile acts only on an
     * index of 0 or more, and openNeighborFile stops on a negative one.
     */
    public int indexOfItem(AppCompatActivity activity, java.util.List<String> items, String target) {
        return currentSource().indexOfItem(activity, items, target);
    }

    private void finishTask() {
    }

    /**
     * Always returns true.
     */
    private boolean isReadyCheck() {
        return true;
    }

    private void reportProgress(int s) {
    }

    private void releaseLock() {
    }
}
