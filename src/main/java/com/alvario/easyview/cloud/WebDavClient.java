/*
 * Exposes a WebDAV server as a FileSource through a Sardine client. notifyConnected must run
 * first: it creates the client and sets its credentials, and every transfer, listing, delete and
 * move returns false or null while the client is null. Each operation turns app paths into an http
 * or https URL with buildUrl, then issues one Sardine request: list, get, put, delete under a
 * lock, or move. Progress and outcome are reported through FileSource's shared counters and cancel
 * flag, ValueHolder status codes and handler messages. listRemoteFolder also writes the listing
 * into the cache and the saved settings.
 */
package com.alvario.easyview.cloud;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.ServerProfile;
import app.catalog.ValueHolder;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebDavClient extends FileSource {

  /**
   * Null until notifyConnected creates it; after that it is reused for every request, and no
   * method resets it.
   */
  private Sardine client;

  public static boolean isLollipopOrLater() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /**
   * Sets the WebDAV protocol on the shared config, and names the cache directory
   * "easyview.ftp.cache.WebDAV" from the suffix set just before it.
   */
  public WebDavClient() {
    super();
    sourceType = ServerProfile.Protocol.WEBDAV;
    baseSuffix = "WebDAV";
    cacheDirName = "easyview.ftp.cache." + baseSuffix;
    getConfig().setProtocol(sourceType);
    dataBusy = 0;
  }

  // Deletes the remote resource while holding a lock on it.
  public boolean deleteRemote(AppCompatActivity owner, Handler handler, String text) {
    String downloadUrl = buildUrl(owner, text, true);
    String lockToken = null;
    try {
      if (client == null) {
        return false;
      }
      // The counter and file name are updated before any request, so the handler message 5033 sees
      // them even when the lock or delete then fails.
      incrementSkipped();
      setFileName(text);
      AppUtils.sendMessage(handler, 5033);
      lockToken = client.lock(downloadUrl);
      client.delete(downloadUrl);
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      if (lockToken != null) {
        try {
          client.unlock(downloadUrl, lockToken);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Deletes the remote resource of every parseable entry in the list. Strings that FileEntry.parse
   * rejects are skipped. resetCounts at the start keeps counts from earlier batches out of this
   * call's result. A null client or a null or empty list returns false before any message is sent.
   */
  public boolean downloadFileList(AppCompatActivity owner, Handler handler, List<String> list) {
    try {
      String entryKey;
      FileSource.setCancelled(false);
      resetCounts();
      ValueHolder.setValue(-1030);
      if (client == null) {
        return false;
      }
      if (list == null) {
        return false;
      }
      if (list.size() == 0) {
        return false;
      }
      // Status -1000 is set only while message 5031 is sent, then restored to -1030 for the
      // deletion loop.
      ValueHolder.setValue(-1000);
      AppUtils.sendMessage(handler, 5031);
      ValueHolder.setValue(-1030);
      for (String remoteKey : list) {
        FileEntry entry = FileEntry.parse(remoteKey);
        if (entry == null) continue;
        entryKey = StoragePaths.getRelativePath(owner, entry.getRootPart());
        try {
          if (deleteRemote(owner, handler, entryKey)) {
            addHistory(entryKey);
          }
        } catch (Exception e) {
        }
      }
      // The result depends on getAddedCount, not on each deleteRemote result. A failure on a single
      // entry is skipped.
      if (getAddedCount() > 0) {
        ValueHolder.setValue(0);
        return true;
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }

  public String buildUrl(AppCompatActivity owner, String candidateDir, boolean isDir) {
    String relativeDir = StoragePaths.getRelativePath(owner, candidateDir);
    String hostValue = getConfig().getHost();
    if (hostValue == null) {
      return "";
    }
    hostValue = hostValue.trim();
    if (hostValue.isEmpty()) {
      return "";
    }
    String schemeName = "";
    // Only text up to and including the first "//" counts as the scheme, and trailing-slash
    // stripping happens only on this path.
    int schemeOffset = hostValue.indexOf("//");
    if (schemeOffset >= 0) {
      int start = schemeOffset + 2;
      schemeName = hostValue.substring(0, start).trim();
      hostValue = hostValue.substring(start);
      hostValue = AppUtils.stripTrailingSlash(hostValue);
    }
    String protocolName = "http://";
    if (!schemeName.isEmpty()) {
      if (schemeName.equalsIgnoreCase("https://")) {
        protocolName = "https://";
      } else {
        protocolName = "http://";
      }
    }
    String fullUrl = protocolName + hostValue + ":" + getConfig().getPort();
    return AppUtils.joinPath(fullUrl, relativeDir);
  }

  /**
   * rootDir is the profile name followed by the resolved remote path.
   */
  public void setRemotePath(String dir) {
    String currentDir = resolvePath(null, dir);
    rootDir = getConfig().getName() + currentDir;
  }

  @Override
  public List<String> loadRemoteList(AppCompatActivity owner, Handler handler, String uri) {
    // Lists with every known extension, so no file is filtered out.
    return listRemoteFolder(owner, handler, uri, FileExtensions.getAllExts());
  }

  @Override
  public List<String> listRemoteFolder(AppCompatActivity owner, Handler handler, String currentDir, String extension) {
    ArrayList<String> items = new ArrayList<>();
    try {
      ValueHolder.setValue(-1005);
      waitCacheIdle();
      waitDataIdle();
      dataBusy = 0;
      if (owner == null) {
        return null;
      }
      if (client == null) {
        return null;
      }
      AppUtils.sendMessage(handler, 5003);
      String lastDir = StoragePaths.toFtpRelative(owner, currentDir);
      // A null result or the root "/" is replaced by the base path before the URL is built.
      if (lastDir == null || lastDir.equals("/")) {
        lastDir = getBasePath();
      }
      List<DavResource> resources = null;
      String url = buildUrl(owner, lastDir, true);
      String currentDir2 = lastDir;
      // When a folder cannot be listed, fall back to its parent folders.
      while (true) {
        try {
          resources = client.list(url);
          break;
        } catch (Exception e) {
          String message = e.getMessage();
          String safeMessage = (message != null) ? message : "";
          // These substring checks only set the status code and stop the loop, with no retry. Any
          // other error moves up one folder.
          if (safeMessage.contains("auth")) {
            ValueHolder.setValue(-1002);
          } else if (safeMessage.contains("Handshake")) {
            ValueHolder.setValue(-1000);
          } else if (safeMessage.contains("Found")) {
            ValueHolder.setValue(-1004);
          } else if (safeMessage.contains("rupt")) {
            ValueHolder.setValue(-1000);
          } else if (!currentDir2.isEmpty()) {
            String parentDir = StoragePaths.toFtpRelative(owner, AppUtils.getParentPath(currentDir2));
            // The base path itself is never retried. Trace: a failure on "a/b/c" tries "a/b", then
            // "a", and stops once the parent is empty or equal to the base path.
            if (parentDir == null || parentDir.isEmpty() || parentDir.equals(getBasePath())) {
              break;
            }
            url = buildUrl(owner, parentDir, true);
            currentDir2 = parentDir;
            continue;
          }
          break;
        }
      }
      // resources stays null when every attempt failed or a recognised error stopped the loop.
      if (resources == null) {
        dataBusy = -99;
        items.clear();
        AppUtils.sendMessage(handler, 5019);
        return null;
      }
      int count = 0;
      // The first resource is the listed folder itself and is skipped.
      for (DavResource resource : resources) {
        // Names are joined to currentDir2, which after a fallback is the parent folder that was
        // actually listed, not the folder that was requested.
        String fullPath = AppUtils.joinPath(currentDir2, resource.getName());
        if (count == 0) {
          count = 1;
          continue;
        }
        try {
          // Entries with resource.isDirectory() true skip the extension filter. An empty extension keeps
          // every entry.
          if (!resource.isDirectory()) {
            if (!extension.isEmpty()) {
              try {
                if (!AppUtils.hasExtension(fullPath, extension)) continue;
              } catch (Exception e) {
                continue;
              }
            }
          }
          try {
            FileEntry entry = new FileEntry();
            entry.setPart(0, fullPath);
            entry.setDirectory(resource.isDirectory());
            // The size from resource.getContentLength() is stored both as offset and as file size, and one
            // timestamp serves as created and modified time.
            entry.setOffset(resource.getContentLength());
            entry.setFileSize(resource.getContentLength());
            if (resource.getModified() != null) {
              entry.setCreatedTime(resource.getModified().getTime());
              entry.setModifiedTime(resource.getModified().getTime());
            }
            items.add(entry.toString());
          } catch (Exception ex) {
            // ignore
          }
        } catch (Exception ignored) {
          // ignore
        }
      }
      // Everything after this point uses currentDir2, so root path, cache and settings all
      // describe the folder that was really listed.
      dataBusy = 1;
      setRemotePath(currentDir2);
      storeList(owner, currentDir2, items);
      ImageStorage.getSettings().setListPosition(0);
      ImageStorage.getSettings().putString("file_list_path", ImageStorage.getSettings().getCurrentPath());
      ImageStorage.getSettings().putStringList("file_list", items);
      AppUtils.sendMessage(handler, 5010);
      // A copy is returned, so the caller's list is not the one handed to storeList and the
      // settings.
      return new ArrayList<>(items);
    } catch (Exception ignored) {
      items.clear();
      dataBusy = -99;
      items.clear();
      ImageStorage.getSettings().putString("file_list_path", ImageStorage.getSettings().getCurrentPath());
      ImageStorage.getSettings().putStringList("file_list", items);
      AppUtils.sendMessage(handler, 5019);
      return items;
    }
  }

  // Uploads the local file into the remote folder of the entry; a failed upload is removed again.
  @Override
  public boolean downloadChunk(AppCompatActivity owner, Handler handler, String remoteEntry, String localPath, long baseOffset) {
    FileEntry entry;
    String removePath;
    String key;
    // A null or empty entry becomes "/" before parsing.
    if (remoteEntry == null) {
      remoteEntry = "";
    }
    if (remoteEntry.isEmpty()) {
      remoteEntry = "/";
    }
    ValueHolder.setValue(-1020);
    FileSource.setCancelled(false);
    setExpectedLength(1L);
    setBytesDownloaded(-1L);
    if (client == null) {
      return false;
    }
    entry = FileEntry.parse(remoteEntry);
    if (entry == null) {
      return false;
    }
    removePath = entry.getRootPart();
    String fileName = AppUtils.getFileName(localPath);
    String remoteDir = StoragePaths.getRelativePath(owner, removePath);
    // The remote key is the entry's folder plus the local file name. Trace: entry folder "photos"
    // and local path ".../a.jpg" give "photos/a.jpg".
    key = AppUtils.addTrailingSlash(remoteDir) + fileName;
    File localFile = new File(localPath);
    if (!localFile.exists()) {
      ValueHolder.setValue(-3);
      return false;
    }
    setFileName(localPath);
    FileSource.setCancelled(false);
    setExpectedLength(1L);
    setBytesDownloaded(-1L);
    String remotePath = buildUrl(owner, key, true);
    boolean ok = true;
    try {
      ValueHolder.setValue(-1020);
      FileSource.setCancelled(false);
      setExpectedLength(1L);
      setBytesDownloaded(-1L);
      String parentDir = AppUtils.getParentDirectory(remotePath);
      // A failure to create the parent folder is ignored, and the put is still attempted.
      try {
        client.createDirectory(parentDir);
      } catch (Exception ignored) {
        // ignore
      }
      MimeTypeMap mime = MimeTypeMap.getSingleton();
      String namePart = AppUtils.getFileName(key);
      String extPart = AppUtils.getExtension(namePart);
      // A leading dot is removed so the lookup gets a bare extension such as "jpg".
      if (extPart != null && !extPart.isEmpty() && extPart.startsWith(".")) {
        extPart = extPart.substring(1);
      }
      String mimeType = mime.getMimeTypeFromExtension(extPart);
      // When Android knows no type for the extension, one is built from it. Trace: "xyz" becomes
      // "application/xyz".
      if (mimeType == null) {
        mimeType = "application/" + extPart;
      }
      client.put(remotePath, localFile, mimeType);
      ValueHolder.setValue(0);
      return ok;
    } catch (IOException ignored) {
      ok = false;
    } catch (Exception ignored) {
      ok = false;
    } finally {
      setCancelled(false);
    }
    // Reached only after the put failed. It removes whatever the failed upload left on the server.
    try {
      deleteRemote(owner, handler, key);
    } catch (Exception ignored) {
      // ignore
    }
    boolean result = ok;
    canRelease(owner);
    return result;
  }

  @Override
  public boolean notifyConnected(AppCompatActivity owner, Handler handler) {
    try {
      ValueHolder.setValue(-1005);
      waitCacheIdle();
      cacheBusy = 0;
      dataBusy = 0;
      if (owner == null) {
        return false;
      }
      markPendingSave();
      if (client == null) {
        client = new com.github.sardine.impl.SardineImpl();
      }
      // Login and account are passed only when the profile is not marked anonymous.
      if (!getConfig().isAnonymous()) {
        client.setCredentials(getConfig().getLogin(), getConfig().getAccount());
      }
      sendStatus(OperationType.CONNECT_OK);
      return true;
    } catch (Exception ignored) {
      cacheBusy = -99;
      sendStatus(OperationType.CONNECT_ERROR);
      return false;
    }
  }

  @Override
  public boolean deleteFiles(AppCompatActivity owner, Handler handler, String... files) {
    try {
      if (!downloadFileList(owner, handler, new ArrayList<>(Arrays.asList(files)))) {
        return false;
      }
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  // Downloads the remote file into localPath; an incomplete local file is deleted.
  @Override
  public boolean uploadFile(AppCompatActivity owner, Handler handler, String fileKey, String remoteKey, long progress, String localPath, boolean retry) {
    ValueHolder.setValue(-1010);
    FileSource.setCancelled(false);
    isReady = false;
    lastCachePath = "";
    if (client == null) {
      return false;
    }
    // localPath must parse as a FileEntry; its root part is the path looked up in the cached
    // listing below.
    FileEntry entry = FileEntry.parse(localPath);
    if (entry == null) {
      return false;
    }
    File localFile = new File(localPath);
    // A local copy whose size differs from the cached remote size is deleted, so it is downloaded
    // again and not treated as complete.
    if (localFile.exists() && localFile.isFile()) {
      try {
        long localSize = localFile.length();
        String relative = StoragePaths.toFtpRelative(owner, entry.getRootPart());
        String parentDir = AppUtils.getParentDirectory(relative);
        List<String> cacheList = getCachedList(owner, parentDir);
        if (cacheList != null) {
          int idx = indexOfItem(owner, cacheList, relative);
          if (idx >= 0) {
            String entryText = cacheList.get(idx);
            FileEntry ref = FileEntry.parse(entryText);
            if (ref != null && localSize != ref.getFileSize()) {
              localFile.delete();
            }
          }
        }
      } catch (Exception ignored) {
        // ignore
      }
    }
    File destFile = new File(localPath);
    if (destFile.exists() && destFile.isFile()) {
      long existingSize = destFile.length();
      // Counts as already downloaded only when the size is positive and equals progress. Trace:
      // progress 5000 with a 5000-byte file returns true and only touches the timestamp. Progress
      // 0 never takes this shortcut.
      if (existingSize > 0L && existingSize == progress) {
        destFile.setLastModified(System.currentTimeMillis());
        return true;
      }
    }
    ValueHolder.setValue(-1010);
    InputStream inFile = null;
    OutputStream fOut = null;
    boolean finished = true;
    try {
      if (FileEntry.parse(fileKey) == null) {
        return false;
      }
      String url = buildUrl(owner, remoteKey, true);
      // Without a known size the expected length is 1, so progress displays get a non-zero total.
      long totalBytes = 1;
      if (progress > 0) {
        totalBytes = progress;
      }
      inFile = client.get(url);
      if (inFile == null) {
        FileSource.setCancelled(false);
        finished = false;
        return false;
      }
      fOut = ImageStorage.openOutputStream2(owner, localPath);
      if (fOut == null) {
        FileSource.setCancelled(false);
        finished = false;
        return false;
      }
      FileSource.setCancelled(false);
      setFileName(remoteKey);
      setExpectedLength(totalBytes);
      setBytesDownloaded(0);
      AppUtils.sendMessage(handler, 5041);
      byte[] buf = new byte[65536];
      int len;
      int emptyReadStreak = 0;
      long lastReportedBytes = 0L;
      while (true) {
        // Cancel and stop are checked before each read, so a stop takes effect within one buffer
        // of up to 64 KiB.
        if (FileSource.isCancelled()) {
          ValueHolder.setValue(-1011);
          finished = false;
          break;
        }
        if (FileSource.isStopRequested(owner, this)) {
          ValueHolder.setValue(-1);
          finished = false;
          break;
        }
        len = inFile.read(buf);
        if (len < 0) {
          break;
        }
        if (len == 0) {
          emptyReadStreak++;
          // The 101st zero-length read in a row ends the loop with finished still true, so the
          // file is kept as complete.
          if (emptyReadStreak > 100) {
            break;
          }
          continue;
        }
        emptyReadStreak = 0;
        fOut.write(buf, 0, len);
        setBytesDownloaded(getBytesDownloaded() + len);
        // Progress is sent once at least 32768 new bytes have arrived. Trace: full 65536-byte
        // reads send 5043 after every read, while 8192-byte reads send it every fourth read.
        if (getBytesDownloaded() - lastReportedBytes >= 32768L) {
          lastReportedBytes = getBytesDownloaded();
          AppUtils.sendMessage(handler, 5043);
        }
      }
      // Streams are closed here so close errors mark the download as failed. Setting them to null
      // stops the finally block from closing them again.
      inFile.close();
      inFile = null;
      fOut.close();
      fOut = null;
    } catch (Exception ignored) {
      finished = false;
    } finally {
      FileSource.setCancelled(false);
      if (inFile != null) {
        try {
          inFile.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
      if (fOut != null) {
        try {
          fOut.close();
        } catch (Exception ignored) {
          // ignore
        }
      }
      // Any failure, cancel or stop deletes the partial local file, so a later call does not
      // mistake it for a finished download.
      if (!finished) {
        try {
          File partial = new File(localPath);
          if (partial.exists()) {
            partial.delete();
          }
        } catch (Exception ignored) {
          // ignore
        }
      }
    }
    return finished;
  }

  @Override
  public boolean syncFile(AppCompatActivity owner, Handler handler, String fileKey, String remoteKey, long progress, boolean retry) {
    // The local target path is derived from remoteKey, and the download is delegated.
    String localPath = StoragePaths.toAbsolutePath(owner, remoteKey);
    return uploadFile(owner, handler, fileKey, remoteKey, progress, localPath, retry);
  }

  @Override
  public void findRootDir(AppCompatActivity owner, String path) {
    // Converts the path to its remote-relative form before it is stored as the root.
    setRemotePath(StoragePaths.toFtpRelative(owner, path));
  }

  // Moves the remote resource from oldKey to newKey without overwriting.
  @Override
  public boolean deleteFile(AppCompatActivity owner, Handler handler, String fileKey, String oldKey, String newKey) {
    // Returns false before any request when the client is null, when either key is null or empty,
    // or when oldKey does not parse.
    ValueHolder.setValue(-1006);
    FileSource.setCancelled(false);
    setExpectedLength(1L);
    setBytesDownloaded(-1L);
    if (client == null) {
      return false;
    }
    if (oldKey == null) {
      return false;
    }
    if (oldKey.isEmpty()) {
      return false;
    }
    if (newKey == null) {
      return false;
    }
    if (newKey.isEmpty()) {
      return false;
    }
    FileEntry entry = FileEntry.parse(oldKey);
    if (entry == null) {
      return false;
    }
    String oldRemote = StoragePaths.toFtpRelative(owner, oldKey);
    String newRemote = StoragePaths.toFtpRelative(owner, newKey);
    setFileName(oldRemote);
    FileSource.setCancelled(false);
    setExpectedLength(1L);
    setBytesDownloaded(-1L);
    // Both keys are made remote-relative first, so they resolve against the same host and port.
    String oldUrl = buildUrl(owner, oldRemote, true);
    String newUrl = buildUrl(owner, newRemote, true);
    boolean success = true;
    try {
      client.move(oldUrl, newUrl, false);
      ValueHolder.setValue(0);
      return success;
    } catch (IOException e) {
      success = false;
    } catch (Exception e) {
      success = false;
    } finally {
      FileSource.setCancelled(false);
    }
    boolean result = success;
    canRelease(owner);
    return result;
  }

  @Override
  public boolean shouldLogin(AppCompatActivity ctx) {
    return true;
  }

  @Override
  public boolean canRelease(Context ctx) {
    return true;
  }
}
