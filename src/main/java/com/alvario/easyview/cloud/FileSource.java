package com.alvario.easyview.cloud;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.KeyValueStore;
import app.catalog.PermissionLauncher;
import app.catalog.FileSearcher;
import app.catalog.ServerProfile;
import app.catalog.ShuffleCache;
import app.catalog.ValueHolder;

import com.alvario.easyview.R;
import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/// 폴더별 파일 리스트 캐시와 경로 쌍 목록을 관리하고 파일로 저장한다
/// 레코드는 '\u0001', 키와 값은 '\u0002' 로 분리한다(파일 리스트는 캐시 파일, 경로 쌍은 .id 파일에 저장됨)
public class FileSource {

    public final KeyValueStore reversePathMap = new KeyValueStore();
    public final KeyValueStore pathMap = new KeyValueStore();

    protected final List<String> cacheKeys = new ArrayList<String>();
    protected final List<String> cacheValues = new ArrayList<String>();
    protected final char recordSeparator = 1;
    protected final char fieldSeparator = 2;
    protected final String recordSeparatorText = String.format(Locale.getDefault(), "%c",  recordSeparator);
    protected final String fieldSeparatorText = String.format(Locale.getDefault(), "%c",  fieldSeparator);

    protected final List<Pair<String, String>> recentPairs = new ArrayList<Pair<String, String>>();
    private final ServerProfile config = new ServerProfile();
    private final List<String> history = new ArrayList<>();
    public String baseSuffix = ".base";
    private long pairsFileTime;
    private long pairsChangedTime;

    private long listFileTime;
    private long listChangedTime;
    private String cachedKey = "";
    private long expectedLength;
    private long bytesDownloaded;
    private String fileName = "";
    private int addedCount;
    private int skippedCount;
    public String lastCachePath = "";
    private static volatile boolean copyCancelled;
    private static boolean stopRequested;
    public boolean isReady = false;
    public int cacheBusy = 0;
    public int dataBusy = 0;
    public Handler handler = null;
    public ServerProfile.Protocol sourceType = ServerProfile.Protocol.NONE;
    public boolean forceRefresh = false;
    protected String rootDir = "";
    protected boolean initialized = false;
    protected boolean pendingSave = false;
    protected String stateKey = "";
    protected String cacheDirName = "easyview.cache";
    protected boolean loading = false;
    private List<String> cachedList;
    public static String joinLines(List<String> lines) {

        if (lines == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        String separator = "\n";

        for (String item : lines) {
            builder.append(item);
            builder.append(separator);
        }

        return builder.toString();
    }

    public static List<String> splitLines(String value) {

        if (value == null || value.isEmpty()) {
            return new ArrayList<String>();
        }

        String[] splitValue = value.split("\\n");
        List<String> lines = new ArrayList<>(Arrays.asList(splitValue));

        return  lines;

    }

    public static boolean isStopRequested(AppCompatActivity activity, FileSource protocol) {
        return stopRequested;
    }

    private static boolean progressFlag = false;

    public static boolean isCancelled() {
        return copyCancelled;
    }

    public static boolean isNetworkConnected(AppCompatActivity activity) {

        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception ex) {
            return false;
        }

    }

    public static boolean isAccessible(AppCompatActivity activity, FileSource protocol) {

        try {

            if (protocol != null && protocol.getConfig().getProtocol() == ServerProfile.Protocol.FILE)
                return true;

            if (protocol != null && protocol.sourceType == ServerProfile.Protocol.FILE)
                return true;

            if (isNetworkConnected(activity))
                return true;

            FileSource.reportError(protocol, -900);
            return false;
        } catch (Exception ex) {
            return true;
        }

    }



    /// 와이파이로 연결되어 있는지 검사한다
    public static boolean isOnWifi(AppCompatActivity activity) {

        try {
            ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            boolean connected = info != null && info.isConnectedOrConnecting();
            return connected && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Exception ex) {
            return false;
        }

    }

    public static void requestStop() {
        stopRequested = true;
    }

    public static void setCancelled(boolean action) {
        FileSource.copyCancelled = action;
        if (!action)
            stopRequested = false;
    }

    public static void reportError(FileSource source, int errorCode) {
        
        if (source == null)
            return;
        
        ValueHolder.setValue(errorCode);
        
    }

    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    public void waitDataIdle() {
        try {
            if (this.dataBusy == 0)
                return;

            this.dataBusy = -99;
            for (int counter = 0; counter < 4; counter++) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {
                    // nothing
                }
            }

            this.dataBusy = 0;
        } catch (Exception ex) {
            // nothing
        }
    }

    public void waitCacheIdle() {
        try {
            if (this.cacheBusy == 0)
                return;

            this.cacheBusy = -99;
            for (int counter = 0; counter < 4; counter++) {
                try {
                    Thread.sleep(50);
                } catch (Exception ex) {

                }
            }

            this.cacheBusy = 0;
        } catch (Exception ex) {
            /// nothing
        }
    }

    public List<String> getCachedList(AppCompatActivity activity, String folder) {

        loadListFile(activity);
        String cacheKey = StoragePaths.toFtpRelative(activity, folder);
        int index = cacheKeys.indexOf(cacheKey);
        if (index < 0)
            return null;

        String value = cacheValues.get(index);
        List<String> value2 = splitLines(value);

        cacheKeys.remove(index);
        cacheValues.remove(index);

        // 최근항목에 저장(LRU)
        cacheKeys.add(cacheKey);
        cacheValues.add(value);

        return value2;
    }

    /// 캐시된 파일 항목 리스트(숨김 항목을 빼고 정렬한다)
    public List<String> loadCachedList(AppCompatActivity activity, String folder) {

        loadListFile(activity);
        String cacheKey = StoragePaths.toFtpRelative(activity, folder);
        if (!this.cachedKey.isEmpty() && cacheKey.equals(this.cachedKey))
            return this.cachedList;

        resetCachedList();
        List<String> list = getCachedList(activity, cacheKey);
        this.cachedList = list;
        this.cachedKey = cacheKey;
        if (list == null || list.size() == 0)
            return this.cachedList;

        for (int i = this.cachedList.size() - 1; i >= 0; i--) {
            FileEntry entry = FileEntry.parse(this.cachedList.get(i));
            if (entry == null || entry.isDirectory())
                this.cachedList.remove(i);
        }

        boolean flag = (AppSettings.getSortOrder() == FileSearcher.SortOrder.NAME);
        FileListItemBinder.applySortMode(this.cachedList, flag);
        return this.cachedList;

    }

    /// 항목 경로에 연결된 값을 찾는다(찾지 못하면 빈 문자열을 반환한다)
    public String findPairValue(AppCompatActivity activity, String fileValue) {
        try {
            if (fileValue == null || fileValue.isEmpty())
                return "";

            FileEntry entry = FileEntry.parse(fileValue);
            if (entry == null)
                return "";

            String key = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, entry.getRootPart()));
            for (Pair<String, String> pair : this.recentPairs) {
                if (((String) pair.first).equalsIgnoreCase(key))
                    return (String) pair.second;
            }
        } catch (Exception ex) {
            // nothing
        }

        return "";
    }

    public String getCachePath(AppCompatActivity activity) {
        return AppUtils.joinPath(AppSettings.getCacheDir(), this.cacheDirName);
    }

    /// 경로 쌍 목록 저장파일 경로
    public String getIdPath(AppCompatActivity activity) {
        return getCachePath(activity) + ".id";
    }

    protected String getStateKey() {
        return stateKey;
    }

    protected String buildStateKey(ServerProfile account) {

        int protocolCode = ServerProfile.Protocol.FILE.getCode();
        String host = "";
        String login = "";
        String local = "";
        int portNumber = 0;

        if (account != null) {
            protocolCode = account.getProtocolId();
            host = account.getHost();
            portNumber = account.getPort();
            login = account.getLogin();
            local = account.getAccount();
        }

        String combined = protocolCode + "#" + host + "#" + portNumber + "#" + login + "#" + local;
        String hashed = AppUtils.md5Hex(combined.toLowerCase());
        return hashed;
    }

    public String getRootDir() {
        return this.getRootDir(false);
    }
    
    public String getRootDir(boolean normal) {
        return rootDir;
    }

    public ServerProfile.Protocol getSourceType() {
        return this.sourceType;
    }

    public List<String> getHistory() {
        return this.history;
    }

    public int getAddedCount() {
        return this.addedCount;
    }

    public int getSkippedCount() {
        return this.skippedCount;
    }

    public String resolveMapped(AppCompatActivity activity, String key) {

        String resultKey = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, key));
        if (resultKey == null || resultKey.isEmpty())
            return "";

        String value = this.pathMap.getString(resultKey);
        return value;

    }

    public ServerProfile getConfig() {
        return config;
    }

    /// 상대경로를 구한다
    public String resolvePath(AppCompatActivity activity, String key) {

        String resultKey = key;

        try {
            resultKey = StoragePaths.getRelativePath(activity, key);
            resultKey = AppUtils.stripTrailingSlash(resultKey);
        } catch (Exception ex) {
            // nothing
        }

        return resultKey;
    }

    public String resolveFullPath(AppCompatActivity activity, String key) {

        String resultKey = key;

        try {
            if (!resultKey.startsWith(getBasePath()))
                resultKey = AppUtils.joinPath(getBasePath(), key);

            resultKey = StoragePaths.toFtpRelative(activity, resultKey);
            resultKey = AppUtils.stripTrailingSlash(resultKey);
        } catch (Exception ex) {
            // nothing
        }

        return resultKey;
    }

    public String getBasePath() {
        return getConfig().getName();
    }

    public void addHistory(String value) {
        ++this.addedCount;
        this.history.add(value);
    }

    public void incrementSkipped() {
        ++this.skippedCount;
    }

    public List<String> loadRemoteList(AppCompatActivity activity, Handler handler, String folder) {
        throw new NullPointerException();
    }

    public List<String> listRemoteFolder(AppCompatActivity activity, Handler handler, String targetDir, String currentPath) {
        throw new NullPointerException();
    }

    public boolean downloadChunk(AppCompatActivity activity, Handler handler, String remotePath, String targetPath, long expectedSize) {
        throw new NullPointerException();
    }

    /// 리스트의 파일 위치를 알아낸다(없으면 -1 을 반환)
    public int indexOfItem(AppCompatActivity activity, List<String> list, String filename) {

        loadListFile(activity);
        if (list != null && list.size() > 0) {
            String fullName = StoragePaths.toFtpRelative(activity, filename);
            for (int i = 0; i < list.size(); ++i) {
                FileEntry entry = FileEntry.parse(list.get(i));
                if (entry != null && entry.getRootPart().equalsIgnoreCase(fullName))
                    return i;
            }
        }

        return -1;

    }

    /// 캐시에 다운로드(캐시된 파일 경로 또는 빈 문자열을 반환한다)
    public String downloadFile(AppCompatActivity activity, Handler handler, String itemPath, boolean refresh) {

        String targetFile = "";
        ContentResolver resolver = null;
        InputStream input = null;
        OutputStream output = null;

        try {

            ValueHolder.setValue(-1010);
            setCancelled(false);
            Uri uri = Uri.parse(itemPath);

            String name;
            long size = -1;
            String baseDir = getBasePath();
            resolver = activity.getContentResolver();

            Cursor cursor = resolver.query(uri, null, null, null, null);
            try {

                if (cursor == null || !cursor.moveToFirst()) {
                    throw new IOException("Empty cursor returned for file.");
                }

                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                name = cursor.getString(index);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex))
                    size = cursor.getLong(sizeIndex);

            } finally {
                if (cursor != null)
                    cursor.close();
            }

            if (name != null)
                name = new File(name).getName();

            if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
                throw new IOException("Invalid display name returned for file.");
            }

            String joinPath = AppUtils.joinPath(baseDir, name);
            String cachePath = StoragePaths.getStoragePath(activity, ServerProfile.Protocol.CACHE);
            String resolvePath = AppUtils.joinPath(cachePath, name);
            String resolveUri = StoragePaths.toAbsolutePath(activity, resolvePath);
            targetFile = resolveUri;

            if (handler != null) {
                setFileName(joinPath);
                setExpectedLength(size > 0 ? size : 1);
            }

            try {

                File file = new File(resolveUri);
                if (file.exists()) {
                    long fileSize = file.length();
                    if (!refresh && fileSize == size && AppSettings.getCacheTime().getValue() == 0) {
                        ValueHolder.setValue(0);
                        return resolvePath;
                    }
                }

            } catch (Exception ex) {
                // nothing
            }

            output = ImageStorage.openOutputStream2(activity, resolveUri);
            input = resolver.openInputStream(uri);

            if (input == null || output == null) {
                ValueHolder.setValue(-1010);

                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception ex2) {
                        // nothing
                    }
                }

                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ex2) {
                        // nothing
                    }
                }

                return "";
            }

            /// 파일 복사
            AppUtils.sendMessage(handler, 5041);
            int bytesRead = 0;
            byte[] buffer = new byte[65536];
            int emptyReads = 0;
            int maxEmpty = 10000;
            long chunkSize = 32768;
            long lastReported = 0;

            while (true) {

                if (isCancelled()) {
                    ValueHolder.setValue(-1011);

                    try {
                        input.close();
                    } catch (Exception ex2) {
                        // nothing
                    }

                    try {
                        output.close();
                    } catch (Exception ex2) {
                        // nothing
                    }

                    return "";
                }

                if (isStopRequested(activity, this)) {
                    ValueHolder.setValue(-1);

                    try {
                        input.close();
                    } catch (Exception ex2) {
                        // nothing
                    }

                    try {
                        output.close();
                    } catch (Exception ex2) {
                        // nothing
                    }

                    return "";
                }

                bytesRead = input.read(buffer, 0, (int) chunkSize);
                if (bytesRead < 0) {
                    break;
                }

                if (bytesRead == 0) {
                    ++emptyReads;
                    if (emptyReads > maxEmpty) {
                        break;
                    }
                } else {
                    output.write(buffer, 0, bytesRead);
                }

                setBytesDownloaded(getBytesDownloaded() + bytesRead);

                if (getBytesDownloaded() - lastReported >= chunkSize) {
                    lastReported = getBytesDownloaded();
                    AppUtils.sendMessage(handler, 5043);
                }
            }

            input.close();
            output.close();
            ValueHolder.setValue(0);
            lastCachePath = resolvePath;
            return resolvePath;

        } catch (Throwable tx) {

            if (input != null) {
                try {
                    input.close();
                } catch (Exception ex2) {
                    // nothing
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception ex2) {
                    // nothing
                }
            }

            try {
                throw (tx);
            } catch (Exception ex) {

                if (!targetFile.isEmpty()) {
                    try {
                        File file = new File(targetFile);
                        file.delete();
                    } catch (Exception ex2) {
                        // nothing
                    }
                }

                ValueHolder.setValue(-1);
                return "";
            }
        }

    }

    public boolean deleteFiles(AppCompatActivity activity, Handler refreshHandler, String... itemPaths) {
        throw new NullPointerException();
    }

    public boolean uploadFile(AppCompatActivity activity, Handler refreshHandler, String remotePath, String sourcePath, long length, String mimeType, boolean showLog) {
        throw new NullPointerException();
    }

    public boolean syncFile(AppCompatActivity activity, Handler refreshHandler, String remotePath, String sourcePath, long length, boolean showLog) {
        throw new NullPointerException();
    }

    public boolean deleteFile(AppCompatActivity activity, Handler refreshHandler, String remotePath, String sourcePath, String mimeType) {
        throw new NullPointerException();
    }

    public int indexOfRecent(AppCompatActivity activity, String key) {

        FileEntry entry = FileEntry.parse(key);
        if (entry == null)
            return -1;

        String resultKey = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, entry.getRootPart()));
        for (int i = 0; i < this.recentPairs.size(); i++) {

            if (recentPairs.get(i).first.equalsIgnoreCase(resultKey))
                return i;

        }

        return -1;

    }

    public void resetBusy() {
        this.cacheBusy = 0;
        this.dataBusy = 0;
    }

    public void storeList(AppCompatActivity activity, String folderKey, List<String> items) {

        loadListFile(activity);
        String cacheKey = StoragePaths.toFtpRelative(activity, folderKey);
        this.listChangedTime = System.currentTimeMillis();
        int index = cacheKeys.indexOf(cacheKey);
        if (index >= 0) {
            cacheKeys.remove(index);
            cacheValues.remove(index);
        }

        // 최근항목에 저장(LRU)
        cacheKeys.add(cacheKey);
        cacheValues.add(joinLines(items));
        while (cacheKeys.size() > 500) {
            cacheValues.remove(0);
            cacheKeys.remove(0);
        }

        resetCachedList();
    }

    public void connectAccount(AppCompatActivity activity, ServerProfile.Protocol sourceType) {

        if (activity == null)
            return;

        try {

            PermissionLauncher launcher = null;
            if (isSupported(activity))
                return;

            // 계정 권한이 없으면 권한을 요청하고, 허용되면 선택한 클라우드 계정을 등록한다
            if (Build.VERSION.SDK_INT >= 23
                    && activity.checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {

                CloudConfig.defaultProtocol = sourceType;
                launcher = AppSettings.getPermissionLauncher();
                PermissionLauncher.BooleanCallback callback = new PermissionLauncher.BooleanCallback() {

                    @Override
                    public void onResult(boolean accept) {

                        if (!accept)
                            return;

                        try {

                            if (CloudConfig.defaultProtocol == ServerProfile.Protocol.GDRIVE) {

                                ImageStorage.initialize(activity);
                                ImageStorage.getSettings().canRelease(activity);

                                ImageStorage.getSettings().currentSource().shouldLogin(activity);

                                ServerProfile src = new ServerProfile();
                                src.setProtocol(ServerProfile.Protocol.GDRIVE);
                                ImageStorage.getSettings().selectSourceFor(activity, src);
                                try {
                                    ImageStorage.getSettings().canRelease(activity);
                                    ImageStorage.getSettings().currentSource().shouldLogin(activity);
                                } catch (Exception ex) {

                                }
                                ImageStorage.getSettings().selectSourceFor(activity, src);
                                AppSettings.pendingAccountKey = AppUtils.joinPath(src.getPath(), src.getName());
                                AppSettings.postEvent(2002);

                            } else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE) {

                                if (!OneDriveProvider.isSdkSupported()) {
                                    AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                                    return;
                                }

                                ImageStorage.initialize(activity);

                                ServerProfile src = new ServerProfile();
                                src.setProtocol(ServerProfile.Protocol.ONEDRIVE);
                                ImageStorage.getSettings().selectSourceFor(activity, src);
                                ImageStorage.getSettings().currentSource().shouldLogin(activity);
                                ImageStorage.getSettings().currentSource().forceRefresh = true;
                                ImageStorage.getSettings().currentSource().clearCachedLists();

                                AppSettings.pendingAccountKey = AppUtils.joinPath(src.getPath(), src.getName());
                                AppSettings.postEvent(2002);

                            } else if (CloudConfig.defaultProtocol == ServerProfile.Protocol.ONEDRIVE_BIZ) {

                                if (!OneDriveProvider.isSdkSupported()) {
                                    AppUtils.showToastRes(activity, R.string.msg_not_os_support);
                                    return;
                                }

                                ServerProfile src = new ServerProfile();
                                src.setProtocol(ServerProfile.Protocol.ONEDRIVE_BIZ);
                                ImageStorage.getSettings().selectSourceFor(activity, src);
                                ImageStorage.getSettings().currentSource().shouldLogin(activity);
                                ImageStorage.getSettings().currentSource().forceRefresh = true;
                                ImageStorage.getSettings().currentSource().clearCachedLists();

                                AppSettings.pendingAccountKey = AppUtils.joinPath(src.getPath(), src.getName());
                                AppSettings.postEvent(2002);

                            }

                        } catch (Exception ex2) {

                        }

                    }

                };

                if (launcher != null) {
                    launcher.launch(Manifest.permission.GET_ACCOUNTS, callback);
                }

            }

        } catch (Exception ex) {
            // nothing
        }

    }

    /// 항목 경로와 값을 쌍으로 목록에 추가한다(최근 항목이 마지막)
    public void addRecentPair(AppCompatActivity activity, String fullPath, String otherValue) {
        try {
            if (fullPath == null || otherValue == null || fullPath.isEmpty() || otherValue.isEmpty())
                return;

            String otherKey = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, otherValue));
            int index = indexOfRecent(activity, otherKey);
            boolean stateChanged = true;
            if (index >= 0) {

                if (index == this.recentPairs.size() - 1 && fullPath.equals(recentPairs.get(index).second))
                    stateChanged = false;

                recentPairs.remove(index);
            }

            recentPairs.add(new Pair<>(otherKey, fullPath));
            if (stateChanged)
                pairsChangedTime = System.currentTimeMillis();

            while (this.recentPairs.size() > 4000)
                recentPairs.remove(0);

        } catch (Exception ex) {
            // nothing
        }
    }

    public boolean isPendingSave() {
        return pendingSave;
    }

    public void markPendingSave() {
        this.pendingSave = true;
    }



    @Override
    protected void finalize() throws Throwable {

        super.finalize();

        canRelease(null);

    }

    public boolean isStateChanged(ServerProfile proto) {

        if (proto == null)
            return false;

        String currentState = buildStateKey(this.getConfig());
        String newState = buildStateKey(proto);
        return !currentState.equals(newState);
    }

    public void removeCachedList(AppCompatActivity activity, String folderKey) {

        String cacheKey = StoragePaths.toFtpRelative(activity, folderKey);

        int idx = cacheKeys.indexOf(cacheKey);
        if (idx < 0)
            return;

        listChangedTime = System.currentTimeMillis();
        cacheKeys.remove(idx);
        cacheValues.remove(idx);

        if (cacheKey.equals(this.cachedKey))
            resetCachedList();

    }

    public void clearCachedLists() {
        listChangedTime = System.currentTimeMillis();
        cacheKeys.clear();
        cacheValues.clear();

        resetCachedList();
    }

    public void clearPairs() {
        this.recentPairs.clear();
        this.pairsChangedTime = System.currentTimeMillis();
    }

    /// 파일로부터 캐시된 파일 리스트를 불러온다(처음 한 번만)
    public boolean loadListFile(AppCompatActivity activity) {

        if (this.loading) {
            return true;
        }

        try {

            this.loading = true;
            loadPairsFile(activity);

            String path = getCachePath(activity);
            File file = new File(path);

            if (!file.exists()) {
                return false;
            }

            long lastModified = file.lastModified();
            if (this.listFileTime == lastModified) {
                return true;
            }

            this.listFileTime = lastModified;

            FileInputStream stream = ImageStorage.openInputStream(activity, path);
            if (stream == null) {
                return false;
            }

            byte[] bytes = AppUtils.readAllBytes(stream);
            if (bytes == null) {
                return false;
            }

            this.clearCachedLists();

            // 읽은 데이터를 다시 분석한다
            String content = new String(bytes);
            content = AppUtils.decodeText(content);
            String[] lines = content.split(this.recordSeparatorText);

            for (String item : lines) {

                if (item == null || item.isEmpty())
                    continue;

                int index = item.indexOf(this.fieldSeparatorText);
                if (index <= 0)
                    continue;

                String surface = item.substring(0, index);
                String detail = item.substring(index + 1);
                detail = AppUtils.decodeText(detail);

                this.cacheKeys.add(surface);
                this.cacheValues.add(detail);
            }

            this.listFileTime = lastModified;
            this.listChangedTime = lastModified;

        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    public void resetCachedList() {
        this.cachedKey = "";
        this.cachedList = null;
    }

    /// 파일로부터 경로 쌍 목록을 불러온다
    public boolean loadPairsFile(AppCompatActivity activity) {
        try {

            String path = getIdPath(activity);
            File file = new File(path);

            if (!file.exists())
                return false;

            long lastModified = file.lastModified();
            if (this.pairsFileTime == lastModified)
                return true;

            this.pairsFileTime = lastModified;

            FileInputStream stream = ImageStorage.openInputStream(activity, path);
            if (stream == null)
                return false;

            byte[] bytes = AppUtils.readAllBytes(stream);
            if (bytes == null)
                return false;

            this.clearPairs();

            // 읽은 데이터를 다시 분석한다
            String content = new String(bytes);
            content = AppUtils.decodeText(content);
            String[] lines = content.split(this.recordSeparatorText);
            for (String item : lines) {
                if (item == null || item.isEmpty())
                    continue;

                int index = item.indexOf(this.fieldSeparatorText);
                if (index <= 0)
                    continue;

                String surface = item.substring(0, index);
                String detail = item.substring(index + 1);
                surface = AppUtils.decodeText(surface);
                detail = AppUtils.decodeText(detail);


                this.recentPairs.add(new Pair<>(surface, detail));

            }

            this.pairsFileTime = lastModified;
            this.pairsChangedTime = lastModified;

            return true;
        } catch (Exception ex) {
            // nothing
            return false;
        }

    }

    public boolean notifyConnected(AppCompatActivity activity, Handler handler) {

        this.sendStatus(OperationType.CONNECT_OK);
        return true;
    }

    public boolean shouldLogin(AppCompatActivity activity) {
        return true;
    }

    public void resetCounts() {
        addedCount = 0;
        skippedCount = 0;
        history.clear();
    }

    public boolean isSupported(AppCompatActivity activity) {
        return true;
    }

    /// 캐시된 파일 리스트를 파일로 저장한다(변경이 없으면 저장하지 않는다)
    public boolean saveListFile(AppCompatActivity activity) {
        try {

            loadListFile(activity);
            savePairsFile(activity);

            if (listFileTime == listChangedTime) {
                return false;
            }

            String cacheFile = getCachePath(activity);
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < this.cacheKeys.size(); i++) {
                builder.append(this.cacheKeys.get(i));
                builder.append(this.fieldSeparator);
                builder.append(AppUtils.urlEncode(this.cacheValues.get(i)));
                builder.append(this.recordSeparator);
            }

            String content = builder.toString();
            content = AppUtils.urlEncode(content);
            OutputStream output = ImageStorage.openOutputStream2(activity, cacheFile);
            if (output == null) {
                return false;
            }

            this.listChangedTime = System.currentTimeMillis();
            this.listFileTime = this.listChangedTime;

            return AppUtils.writeBytes(activity, output, content.getBytes());

        } catch (Exception ex) {
            return false;
        }
    }



    public void clearPendingSave() {
        this.pendingSave = false;
    }

    /// 경로 쌍 목록을 파일로 저장한다(변경이 없으면 저장하지 않는다)
    public boolean savePairsFile(AppCompatActivity activity) {
        try {

            if (this.pairsFileTime == pairsChangedTime)
                return false;

            String cacheFile = getIdPath(activity);
            StringBuilder builder = new StringBuilder();

            for (int i = 0; i < this.recentPairs.size(); i++) {
                Pair<String, String> pair = this.recentPairs.get(i);
                builder.append(AppUtils.urlEncode(pair.first));
                builder.append(this.fieldSeparator);
                builder.append(AppUtils.urlEncode(pair.second));
                builder.append(this.recordSeparator);
            }

            String content = builder.toString();
            content = AppUtils.urlEncode(content);
            OutputStream output = ImageStorage.openOutputStream2(activity, cacheFile);
            if (output == null) {
                return false;
            }

            this.pairsFileTime = System.currentTimeMillis();
            this.pairsChangedTime = this.pairsFileTime;

            return AppUtils.writeBytes(activity, output, content.getBytes());
        } catch (Exception ex) {
            return false;
        }
    }

    public void sendStatus(OperationType status) {
        try {

            if (status == OperationType.CONNECT_OK ||
                    status == OperationType.CONNECT_ERROR) {
                clearPendingSave();
            }

            if (this.handler != null)
                this.handler.sendEmptyMessage(status.getCode());

        } catch (Exception ex) {
            /// nothing
        }
    }

    /** Called when this source becomes, or stops being, the current one; nothing to do here. */
    public void activate() {
    }

    public void deactivate() {
    }

    /** Renews a signed-in session before a fresh listing; sources without one have nothing to do. */
    public void refreshSession(AppCompatActivity activity) {
    }

    public static void setProgressFlag(boolean value) {
        progressFlag = value;
    }

    public void setHandler(Handler refreshHandler) {
        this.handler = refreshHandler;
    }

    public void findRootDir(AppCompatActivity activity, String path) {

        String normal = StoragePaths.getRelativePath(activity, path);
        for (; normal != null && !normal.isEmpty() && !normal.equals("/") && normal.contains("/");
               normal = AppUtils.getParentPath(AppUtils.stripTrailingSlash(normal))) {

            File file = new File(normal);
            if (file.exists() && file.isDirectory()) {
                this.rootDir = normal;
                return;
            }

        }

        this.rootDir = AppUtils.resolveStoragePath(activity, "#SD");

    }

    public String findNextItem(AppCompatActivity activity, Handler refreshHandler, String groupFilePath, String groupFolderPath, boolean reversePreUp, boolean isFtpServer, boolean reversePreDown) {
        try {
            
            int position = -1;
            ValueHolder.setValue(-1);
            FileEntry entry = FileEntry.parse(groupFilePath);
            if (entry == null)
                return "";
            
            String nextItem = StoragePaths.toFtpRelative(activity, entry.getRootPart());
            String parentFolder = AppUtils.stripTrailingSlash(AppUtils.getParentDirectory(entry.getRootPart()));

            /// 캐시에서 해당 폴더의 리스트를 찾는다
            ValueHolder.setValue(-1005);
            List<String> list = getCachedList(activity, parentFolder);

            /// 캐시에 없으면 새로 리스트를 가져온다
            if (list == null && !isFtpServer) {
                list = loadRemoteList(activity, refreshHandler, parentFolder);
            }

            if (list == null)
                return "";

            ValueHolder.setValue(-3);
            if (list.size() == 0)
                return "";

            //////////////////////////////////////////////////////
            /// 셔플 순서 또는 정렬 순서로 리스트를 맞춘다
            if (reversePreDown) {
                
                list = ShuffleCache.shuffledPaths(parentFolder, list);

            } else {
                ShuffleCache.evict(parentFolder);
                boolean flagShuffle = (AppSettings.getSortOrder() == FileSearcher.SortOrder.NAME);
                FileListItemBinder.applySortMode(list, flagShuffle);
            }
            //////////////////////////////////////////////////////

            position = indexOfItem(activity, list, nextItem);
            if (position < 0)
                return "";

            String result = "";
            int offset = reversePreUp ? 1 : -1;

            while (true) {

                if ((position += offset) < 0 || position >= list.size())
                    break;

                entry = FileEntry.parse(list.get(position));
                if (entry != null && !entry.isDirectory()) {
                    result = list.get(position);
                    break;
                }

            }

            if (result.isEmpty()) {

                if (!reversePreUp) {
                    ValueHolder.setValue(-10); /// 리스트의 처음
                } else {
                    ValueHolder.setValue(-11); /// 리스트의 끝
                }

                return "";
            }

            ValueHolder.setValue(0);
            return result;
        } catch (Exception ex) {
            return "";
        }
    }

    public void markInitialized(Context context) {
        this.initialized = true;
    }

    public boolean needsPermission(AppCompatActivity activity) {
        return false;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean canRelease(Context context) {

        return true;
    }

    public long getExpectedLength() {
        return expectedLength;
    }

    public void addPathMapping(AppCompatActivity activity, String key, String keyValue) {

        String resultKey = AppUtils.stripTrailingSlash(StoragePaths.toFtpRelative(activity, key));
        if (resultKey == null || resultKey.isEmpty()) {
            return;
        }

        if (keyValue == null || keyValue.isEmpty())
            keyValue = "root";

        this.pathMap.put(resultKey, keyValue);
        this.reversePathMap.put(keyValue, resultKey);
    }

    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    public boolean handleActivityResult(AppCompatActivity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    /// 계정별 설정을 적용한다
    public FileSource applyState(ServerProfile proto) {

        if (proto == null)
            return this;

        this.initialized = this.isStateChanged(proto);
        this.stateKey = buildStateKey(proto);

        this.config.copyFrom(proto, true);
        
        return this;
    }

    public void setFileName(String value) {
        this.fileName = value;
    }

    public void setExpectedLength(long length) {
        this.expectedLength = length;
    }

    /// 작업 상태를 중지 요청(-99)으로 바꾼다
    public void markBusy() {
        cacheBusy = -99;
        dataBusy = -99;
    }


    public void onClose() {
    }

}
