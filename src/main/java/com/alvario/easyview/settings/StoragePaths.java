package com.alvario.easyview.settings;

import android.content.Context;

import com.alvario.easyview.R;
import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.KeyValueStore;
import app.catalog.ServerProfile;

public final class StoragePaths {
    private static String pendingPath = "";
    private static final KeyValueStore internalMap = new KeyValueStore();
    private static final KeyValueStore externalMap = new KeyValueStore();

    public static String externalSdRoot = "";
    public static String usbRoot = "";
    public static String ftpRoot = "";

    public static boolean initialized = false;

    private static String internalRoot = "";
    private static String internalPrefix = "";
    private static String externalPrefix = "";
    private static String usbPrefix = "";
    private static String internalAlias = "";
    private static String externalAlias = "";
    private static String usbAlias = "";

    private static long initTimeMillis = 0;

    // Produces "_$(name)$_/"
    private static String wrapMarker(String name) {
        if (name == null || name.isEmpty() || name.length() <= 2) return "";
        return String.format("%s%s%s/", "_$(", name, ")$_");
    }

    // Produces "_$" + \u0001 + name + \u0002 + "$_/"
    private static String wrapMarkerPair(String name) {
        if (name == null || name.isEmpty() || name.length() <= 2) return "";
        return String.format("%s%c%s%c%s/", "_$", 1, name, 2, "_$");
    }

    public static boolean isUsable(FileEntry entry) {
        if (entry == null) return false;
        String root = entry.getRootPart();
        return !root.startsWith("_$") || root.length() >= 10;
    }

    public static void clearPending() {
        pendingPath = "";
    }

    public static void setPending(String url) {
        pendingPath = url;
    }

    public static String takePending() {
        String result = pendingPath;
        pendingPath = "";
        return result;
    }

    public static String toUpperName(String url) {
        FileEntry entry = FileEntry.parse(url);
        if (entry == null) return "";
        return AppUtils.getFileName(entry.getRootPart()).toUpperCase();
    }

    public static String resolveStorage(Context context, String value) {
        if (value == null || value.isEmpty()) return "";
        if (!isReady()) init(context);
        if (!value.startsWith("#")) return value;

        String internalLabel = "#" + AppUtils.getStringResource(context, R.string.storage_internal);
        String storagePrefix = AppUtils.joinPath(internalLabel, "/storage/");

        if (value.startsWith("#SD/storage/")) value = value.substring(3);
        if (value.startsWith(storagePrefix)) value = value.substring(internalLabel.length());
        if (value.startsWith("#SD/_$(")) value = value.substring(4);
        if (value.startsWith(internalLabel + "/_$(")) value = value.substring(internalLabel.length() + 1);
        if (value.startsWith("#SD/#SD")) value = value.substring(4);
        else if (value.startsWith("#SD/#EXT_SD")) value = value.substring(4);
        else if (value.startsWith("#SD/#USB")) value = value.substring(4);
        return value;
    }

    public static String getPictureDir(Context context) {
        String rootPath = AppUtils.stripTrailingSlash(AppUtils.resolveStoragePath(context, "#PIC"));
        String saveDir = AppUtils.getStringResource(context, R.string.app_save_path);
        return AppUtils.addTrailingSlash(rootPath + "/" + saveDir);
    }

    public static String toRealPath(Context context, String url) {
        if (!isReady()) init(context);
        if (url.isEmpty()) return AppUtils.stripTrailingSlash(internalRoot);
        String value = resolveStorage(context, url);

        if (value.startsWith(internalPrefix)) {
            value = AppUtils.joinPath(internalRoot, value.substring(internalPrefix.length()));
        } else if (value.startsWith(externalPrefix)) {
            value = AppUtils.joinPath(externalSdRoot, value.substring(externalPrefix.length()));
        } else if (value.startsWith(usbPrefix)) {
            value = AppUtils.joinPath(usbRoot, value.substring(usbPrefix.length()));
        } else if (value.startsWith(internalAlias)) {
            value = AppUtils.joinPath(internalRoot, value.substring(internalAlias.length()));
        } else if (value.startsWith(externalAlias)) {
            value = AppUtils.joinPath(externalSdRoot, value.substring(externalAlias.length()));
        } else if (value.startsWith(usbAlias)) {
            value = AppUtils.joinPath(usbRoot, value.substring(usbAlias.length()));
        } else {
            for (int i = 0; i < externalMap.size(); i++) {
                String key = externalMap.getKey(i);
                if (value.startsWith(key)) {
                    String realPath = externalMap.getValue(i);
                    value = AppUtils.joinPath(realPath, value.substring(key.length()));
                    break;
                }
            }
        }

        return toAbsolutePath(context, value);
    }

    public static String toDisplayPath(Context context, String url) {
        if (!isReady()) init(context);
        if (url.isEmpty()) return AppUtils.stripTrailingSlash(internalRoot);
        if (!url.startsWith("#")) return url;

        String value = url;
        if (value.startsWith("#SD")) {
            value = AppUtils.joinPath(internalRoot, value.substring(3));
        } else if (value.startsWith("#EXT_SD")) {
            value = AppUtils.joinPath(externalSdRoot, value.substring(7));
        } else if (value.startsWith("#USB")) {
            value = AppUtils.joinPath(usbRoot, value.substring(4));
        } else {
            for (int i = 0; i < AppSettings.getDevices().size(); i++) {
                ServerProfile server = AppSettings.getDeviceAt(i);
                if (server == null) continue;
                String displayKey = "#" + server.getName() + "/";
                String userKey = "#" + AppUtils.joinPath(server.getUser(), "/");
                if (value.startsWith(userKey)) {
                    value = AppUtils.joinPath(ftpRoot + server.getName() + "/", value.substring(userKey.length()));
                    break;
                }
                if (value.startsWith(displayKey)) {
                    value = AppUtils.joinPath(ftpRoot + server.getName() + "/", value.substring(displayKey.length()));
                    break;
                }
            }
        }

        return AppUtils.stripTrailingSlash(value);
    }

    public static String toDeviceKey(Context context, String url) {
        if (!isReady()) init(context);
        if (url.isEmpty()) return AppUtils.stripTrailingSlash(internalRoot);

        String value = resolveStorage(context, url);
        value = toAbsolutePath(context, value);

        if (value.startsWith(internalRoot)) {
            value = AppUtils.joinPath(internalPrefix, value.substring(internalRoot.length()));
        } else if (value.startsWith(externalSdRoot)) {
            value = AppUtils.joinPath(externalPrefix, value.substring(externalSdRoot.length()));
        } else if (!usbRoot.isEmpty() && value.startsWith(usbRoot)) {
            value = AppUtils.joinPath(usbPrefix, value.substring(usbRoot.length()));
        } else {
            for (int i = 0; i < internalMap.size(); i++) {
                String key = internalMap.getKey(i);
                if (value.startsWith(key)) {
                    String realPath = internalMap.getValue(i);
                    return AppUtils.joinPath(realPath, value.substring(key.length()));
                }
            }
        }

        return value;
    }

    public static String toCachePath(Context context, String url) {
        if (!isReady()) init(context);
        if (context == null) return url;

        String aliasValue = toAliasPath(context, url);
        String cacheRoot = AppUtils.addTrailingSlash(getStoragePath(context, ServerProfile.Protocol.CACHE));
        String fileRoot = AppUtils.addTrailingSlash(getStoragePath(context, ServerProfile.Protocol.FILE));
        String ftpRootPath = AppUtils.addTrailingSlash(getStoragePath(context, ServerProfile.Protocol.FTP));

        if (aliasValue.equalsIgnoreCase(cacheRoot) || aliasValue.equalsIgnoreCase(fileRoot) || aliasValue.equalsIgnoreCase(ftpRootPath)) {
            return "#" + AppUtils.getStringResource(context, R.string.device_cache);
        }

        if (!aliasValue.startsWith("/")) {
            String volume = getVolumeName(context, aliasValue);
            if (!volume.isEmpty()) {
                ServerProfile server = AppSettings.findServerProfile(context, aliasValue);
                if (server != null) {
                    return AppUtils.stripTrailingSlash("#" + server.getDisplayName() + aliasValue.substring(volume.length()));
                }
                return AppUtils.stripTrailingSlash(aliasValue.substring(volume.length()));
            }
        }

        if (aliasValue.startsWith("#USB")) {
            aliasValue = AppUtils.joinPath("#" + AppUtils.getStringResource(context, R.string.storage_usb), aliasValue.substring(4));
        } else if (aliasValue.startsWith("#EXT_SD")) {
            aliasValue = AppUtils.joinPath("#" + AppUtils.getStringResource(context, R.string.storage_external), aliasValue.substring(7));
        } else if (aliasValue.startsWith("#SD")) {
            aliasValue = AppUtils.joinPath("#" + AppUtils.getStringResource(context, R.string.storage_internal), aliasValue.substring(3));
        } else if (aliasValue.startsWith("#ExtSD")) {
            aliasValue = AppUtils.joinPath("#" + AppUtils.getStringResource(context, R.string.storage_external), aliasValue.substring(6));
        }

        return AppUtils.stripTrailingSlash(aliasValue);
    }

    public static String toAliasPath(Context context, String url) {
        if (!isReady()) init(context);
        String ftpValue = toFtpRelative(context, url);
        if (isRemote(context, ftpValue)) return ftpValue;
        if (ftpValue.startsWith("#")) return AppUtils.stripTrailingSlash(ftpValue);

        String value = AppUtils.addTrailingSlash(ftpValue);
        if (!value.startsWith("/")) {
            String volume = getVolumeName(context, value);
            if (!volume.isEmpty()) {
                ServerProfile server = AppSettings.findServerProfile(context, value);
                if (server != null) {
                    return AppUtils.stripTrailingSlash("#" + server.getUser() + value.substring(volume.length()));
                }
                return AppUtils.stripTrailingSlash(value.substring(volume.length()));
            }
        }

        if (value.startsWith(internalRoot)) {
            value = AppUtils.joinPath("#SD", value.substring(internalRoot.length()));
        } else if (!usbRoot.isEmpty() && value.startsWith(usbRoot)) {
            value = AppUtils.joinPath("#USB", value.substring(usbRoot.length()));
        } else if (!externalSdRoot.isEmpty() && value.startsWith(externalSdRoot)) {
            value = AppUtils.joinPath("#EXT_SD", value.substring(externalSdRoot.length()));
        } else if (value.startsWith("/storage/") && !value.startsWith("/storage/emulated")) {
            // Other mounted volumes under /storage/<volume>/ are treated as external SD
            int index = value.substring(9).indexOf('/');
            if (index > 1) {
                value = AppUtils.joinPath("#EXT_SD", value.substring(index + 9));
            }
        }

        return AppUtils.stripTrailingSlash(resolveStorage(context, value));
    }

    public static String toFtpRelative(Context context, String url) {
        if (!isReady()) init(context);
        String value = toRealPath(context, url);
        if (value.isEmpty()) return value;
        if (value.startsWith(ftpRoot)) {
            value = value.substring(ftpRoot.length());
        }
        return AppUtils.stripTrailingSlash(value);
    }

    public static String getRelativePath(Context context, String url) {
        if (!isReady()) init(context);
        String value = toFtpRelative(context, url);
        if (!value.startsWith("/")) {
            int index = value.indexOf("/");
            value = index > 1 ? value.substring(index) : "";
        }
        return AppUtils.stripTrailingSlash(value);
    }

    public static String toAbsolutePath(Context context, String url) {
        if (!isReady()) init(context);
        if (url.startsWith("content://")) return url;
        if (url.isEmpty()) return AppUtils.stripTrailingSlash(internalRoot);

        String value = resolveStorage(context, url);
        if (value.startsWith("#")) {
            value = toDisplayPath(context, value);
        }
        if (!value.startsWith("/")) {
            value = AppUtils.joinPath(ftpRoot, value);
        }

        if (!value.startsWith(ftpRoot)) {
            if (value.startsWith("#SD")) {
                value = AppUtils.joinPath(internalRoot, value.substring(3));
            } else if (value.startsWith("#EXT_SD")) {
                value = AppUtils.joinPath(externalSdRoot, value.substring(7));
            } else if (value.startsWith("#USB")) {
                value = AppUtils.joinPath(usbRoot, value.substring(4));
            }
        }

        return AppUtils.stripTrailingSlash(value);
    }

    public static String getVolumeName(Context context, String url) {
        if (!isReady()) init(context);
        String value = AppUtils.addTrailingSlash(toFtpRelative(context, url));
        if (value.startsWith("/")) {
            return "";
        }
        int index = value.indexOf("/");
        if (index > 1) {
            value = value.substring(0, index);
        }
        return value;
    }

    public static String getStoragePath(Context context, ServerProfile.Protocol type) {
        return AppUtils.getDirectoryForType(context, type, "");
    }

    public static void init(Context context) {
        initialized = true;
        internalMap.clear();
        externalMap.clear();
        AppUtils.sdCardPath = "";
        AppUtils.extSdCardPath = "";
        AppUtils.usbPath = "";

        ftpRoot = AppUtils.addTrailingSlash(getStoragePath(context, ServerProfile.Protocol.FTP));

        internalRoot = AppUtils.addTrailingSlash(AppUtils.resolveStoragePath(context, "#SD"));

        externalSdRoot = AppUtils.addTrailingSlash(AppUtils.resolveStoragePath(context, "#EXT_SD"));
        if (externalSdRoot.isEmpty() || externalSdRoot.equals("/")) externalSdRoot = internalRoot;

        usbRoot = AppUtils.addTrailingSlash(AppUtils.resolveStoragePath(context, "#USB"));
        if (usbRoot.isEmpty() || usbRoot.equals("/")) {
            if (usbRoot.equals("/")) usbRoot = internalRoot;
        }

        internalPrefix = wrapMarker("#SD");
        externalPrefix = wrapMarker("#EXT_SD");
        usbPrefix = wrapMarker("#USB");

        internalAlias = wrapMarkerPair("#SD");
        externalAlias = wrapMarkerPair("#EXT_SD");
        usbAlias = wrapMarkerPair("#USB");

        for (int i = 0; i < AppSettings.getDevices().size(); i++) {
            String name = AppSettings.getDeviceAt(i).getName();
            String ftpPath = ftpRoot + name + "/";
            String aliasPath = wrapMarker("#" + name + "/");
            externalMap.put(aliasPath, ftpPath);
            internalMap.put(ftpPath, aliasPath);
        }

        initTimeMillis = System.currentTimeMillis();
    }

    public static boolean isRemote(Context context, String url) {
        if (!isReady()) init(context);
        if (url.startsWith("content://")) return true;
        String value = toFtpRelative(context, url);
        return !value.startsWith("/");
    }

    // Cached roots are considered valid for 20 seconds after init
    public static boolean isReady() {
        if (!initialized) return false;
        if (initTimeMillis == 0 || System.currentTimeMillis() - initTimeMillis >= 20000) return false;
        if (ftpRoot.isEmpty()) return false;
        if (internalRoot.isEmpty()) return false;
        if (internalPrefix.isEmpty()) return false;
        if (externalPrefix.isEmpty()) return false;
        if (usbPrefix.isEmpty()) return false;
        if (internalAlias.isEmpty()) return false;
        if (externalAlias.isEmpty()) return false;
        return !usbAlias.isEmpty();
    }
}
