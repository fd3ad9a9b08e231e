/*
 * Copies, deletes and lists files on local storage as a FileSource, reporting each outcome through
 * a status code in ValueHolder: a failure code first, then 0 on success. downloadChunk runs
 * copyRecursive, which walks a source tree and hands each file to copyFileContents to stream it in
 * 64 KiB chunks, sending progress messages to the handler and checking cancel and stop requests
 * between chunks. deleteFiles and deleteAll feed each parsed entry to deleteRecursive, which
 * clears children before their directory and uses deleteSingleFile, a chain of deletion routes
 * tried one after another. listRemoteFolder fills the shared fileIndex and also sets rootDir
 * through findRootDir, which getRootDir later returns.
 */
package com.alvario.easyview.cloud;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import androidx.documentfile.provider.DocumentFile;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileSearcher;
import app.catalog.MediaUriResolver;
import app.catalog.ServerProfile;
import app.catalog.ValueHolder;

import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ConflictPolicy;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalFileCache extends FileSource {

	/**
	 * Reset before and after each listing in listRemoteFolder, so results never carry over from
	 * one call to the next.
	 */
	private final FileSearcher fileIndex = new FileSearcher();

	public LocalFileCache() {
		sourceType = ServerProfile.Protocol.FILE;
		baseSuffix = "FILE";
		// The config is reset first and only then given the FILE protocol, so the protocol is the
		// last value written.
		getConfig().reset();
		getConfig().setProtocol(sourceType);
	}

	/**
	 * Copies one file to the exact path dst and also returns true when the copy is skipped; on any
	 * failure ValueHolder keeps -1050 unless a more specific code (-3 missing source, -1051
	 * cancelled, -1 stop) was set.
	 */
	private boolean copyFileContents(AppCompatActivity activity, Handler handler, File src, File dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		boolean writing = false;
		boolean ok = false;
		try {
			ValueHolder.setValue(-1050);
			if (!src.exists()) {
				ValueHolder.setValue(-3);
				return false;
			}

			setBytesDownloaded(0);
			setFileName(src.getAbsolutePath());
			boolean skip = false;
			// The assignment inside the condition first records whether the policy is SKIP, then
			// narrows it to matching lengths: a 1000-byte dst and a 1000-byte src are skipped,
			// while a 1200-byte src overwrites the dst.
			if (dst.exists() && (skip = (AppSettings.getFileOverWrite() == ConflictPolicy.SKIP.getValue()))) {
				skip = dst.length() == src.length();
			}

			if (skip) {
				setExpectedLength(src.length());
				ValueHolder.setValue(0);
				return true;
			}

			in = ImageStorage.openInputStream(activity, src.getAbsolutePath());
			// Returning here leaves writing false, so an existing target file is not deleted when
			// a stream cannot be opened.
			if (in == null) {
				return false;
			}

			out = ImageStorage.openOutputStream2(activity, dst.getAbsolutePath());
			if (out == null) {
				return false;
			}

			// From here on a failed copy leaves a partial target file, which gets removed
			writing = true;
			// The expected length is fixed from the source size at the start, so the loop copies
			// at most that many bytes even if the source changes meanwhile.
			setExpectedLength(src.length());
			AppUtils.sendMessage(handler, 5061);

			byte[] buf = new byte[65536];
			long lastNotified = 0;
			long totalRead = 0;
			int zeroReadCount = 0;

			do {
				if (isCancelled()) {
					ValueHolder.setValue(-1051);
					return false;
				}
				if (isStopRequested(activity, this)) {
					ValueHolder.setValue(-1);
					return false;
				}

				// Each read is capped by the bytes still expected, so a 100000-byte file takes one
				// 65536-byte read and then one 34464-byte read.
				long remaining = getExpectedLength() - getBytesDownloaded();
				if (remaining <= 0) {
					break;
				}

				// The cast cannot overflow because the value is at most buf.length.
				int len = (int)((remaining > buf.length) ? buf.length : remaining);
				long n = in.read(buf, 0, len);

				if (n < 0) {
					break;
				}

				// Give up when the stream keeps returning no data
				if (n == 0) {
					// The counter is never reset, so it counts every zero-length read over the
					// whole copy, not only consecutive ones.
					zeroReadCount++;
					if (zeroReadCount > 10000) {
						ValueHolder.setValue(-1050);
						return false;
					}
				}

				out.write(buf, 0, (int)n);
				setBytesDownloaded(getBytesDownloaded() + n);

				// lastNotified moves to the current count, so messages are at least 32768 bytes
				// apart; with full 65536-byte reads there is one message per chunk.
				if (getBytesDownloaded() - lastNotified >= 32768) {
					lastNotified = getBytesDownloaded();
					AppUtils.sendMessage(handler, 5063);
				}

				totalRead = totalRead + n;
			} while (totalRead < getExpectedLength());

			// Closing here lets a close failure reach the catch block, which marks the copy failed
			// so the partial file is removed; nulling the fields stops finally from closing them
			// again.
			in.close(); in = null;
			out.close(); out = null;

			ValueHolder.setValue(0);
			ok = true;
			return true;
		}
		catch (Exception e) {
			ValueHolder.setValue(-1050);
			return false;
		}
		finally {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}

			// Covers cancel, stop, the zero-read limit and exceptions alike, but only once writing
			// to the target has begun.
			if (writing && !ok) {
				try {
					dst.delete();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * dst is the parent directory and the copy lands at dst/<source name>: copying /a/photos into
	 * /b gives /b/photos, and its file x.jpg recurses as (/a/photos/x.jpg, /b/photos) to become
	 * /b/photos/x.jpg.
	 */
	private boolean copyRecursive(AppCompatActivity activity, Handler handler, String src, String dst) {
		boolean ok;
		try {
			ValueHolder.setValue(-1050);
			src = StoragePaths.toAbsolutePath(activity, src);
			dst = StoragePaths.toAbsolutePath(activity, dst);
			ValueHolder.setValue(-1050);
			File srcDir = new File(src);
			File dstDir = new File(dst, srcDir.getName());
			if (!srcDir.exists()) {
				ValueHolder.setValue(-3);
				return false;
			}
			if (srcDir.isDirectory()) {
				// A null listing is treated like an empty directory, so nothing is copied and the
				// method returns true.
				String fileList[] = srcDir.list();
				if (fileList != null) {
					for (String item : fileList) {
						ValueHolder.setValue(-1050);
						if (isCancelled()) {
							ValueHolder.setValue(-1051);
							return false;
						}
						if (isStopRequested(activity, this)) {
							ValueHolder.setValue(-1);
							return false;
						}
						// The first failing child stops the whole copy; files already copied stay
						// in place.
						ok = copyRecursive(activity, handler, (new File(srcDir, item)).getPath(), dstDir.getPath());
						if (!ok) {
							return false;
						}
					}
				}
			}
			else {
				ValueHolder.setValue(-1050);
				ok = copyFileContents(activity, handler, srcDir, dstDir);
				if (!ok) {
					return false;
				}
			}
		}
		catch (Exception e) {
			ValueHolder.setValue(-1050);
			return false;
		}

		ValueHolder.setValue(0);
		return true;
	}

	/**
	 * Tries deletion routes in order until one works: DocumentFile from ImageStorage,
	 * DocumentFile.fromFile, the MediaStore row, File.delete, the canonical file, then
	 * Context.deleteFile. Every success sets status 0 and adds the path to the history, and
	 * incrementSkipped runs on every call whatever the result.
	 */
	private boolean deleteSingleFile(File file, AppCompatActivity activity) {
		try {
			incrementSkipped();
			ValueHolder.setValue(-1030);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				try {
					DocumentFile df = ImageStorage.openDocumentFile(file, false, activity);
					if (df != null && df.delete()) {
						ValueHolder.setValue(0);
						addHistory(file.getAbsolutePath());
						return true;
					}
				}
				catch (Exception e) {}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				DocumentFile df = DocumentFile.fromFile(file);
				if (df != null && df.delete()) {
					ValueHolder.setValue(0);
					addHistory(file.getAbsolutePath());
					return true;
				}
				// Fall back to removing the file through its MediaStore entry
				String absPath = file.getAbsolutePath();
				Uri mediaUri = MediaUriResolver.toMediaUri(activity, absPath);
				if (mediaUri != null) {
					// URI permission errors are ignored; the actual delete below matches the
					// external Files row whose _data column equals the absolute path.
					activity.grantUriPermission(activity.getPackageName(), mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						try {
							activity.getContentResolver().takePersistableUriPermission(mediaUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						}
						catch (Exception e) {}
					}
					try {
						int r = activity.getContentResolver().delete(MediaStore.Files.getContentUri("external"), "_data=?", new String[] {absPath});
						if (r > 0) {
							ValueHolder.setValue(0);
							addHistory(file.getAbsolutePath());
							return true;
						}
					}
					catch (Exception e) {}
				}
			}

			// When a route has already removed the file without reporting success, this returns
			// false; deleteRecursive then sees the file is gone and counts it as deleted.
			if (!file.exists()) {
				return false;
			}

			if (file.delete()) {
				ValueHolder.setValue(0);
				addHistory(file.getAbsolutePath());
				return true;
			}

			if (file.exists() == false) {
				return false;
			}

			try {
				if (file.getCanonicalFile().delete()) {
					ValueHolder.setValue(0);
					addHistory(file.getAbsolutePath());
					return true;
				}
			}
			catch (IOException e) {}

			if (file.exists() == false) {
				return false;
			}

			// Applies only to a file sitting directly in the app's internal files directory,
			// because deleteFile takes a bare file name.
			if (activity.getFilesDir().equals(file.getAbsoluteFile().getParentFile()) && activity.deleteFile(file.getName())) {
				ValueHolder.setValue(0);
				addHistory(file.getAbsolutePath());
				return true;
			}
		}
		catch (Exception e) {
			return false;
		}

		return false;
	}

	/**
	 * Deletes depth first: a file is removed directly, and a directory has its children removed
	 * before itself. Only the final removal of root and its absence afterwards decide the result,
	 * so failed children are not reported on their own.
	 */
	private boolean deleteRecursive(AppCompatActivity activity, Handler handler, File root) {
		boolean isDir = root.isDirectory();
		try {
			if (isCancelled()) {
				ValueHolder.setValue(-1031);
				return false;
			}
			if (isStopRequested(activity, this)) {
				ValueHolder.setValue(-1);
				return false;
			}
			ValueHolder.setValue(-1030);
			if (root.isFile()) {
				try {
					setFileName(root.getAbsolutePath());
					AppUtils.sendMessage(handler, 5033);

					if (deleteSingleFile(root, activity)) {
						ValueHolder.setValue(0);
						AppSettings.removePathRecord(activity, root.getAbsolutePath(), false, false);
						return true;
					}
				}
				catch (Exception e) {}
				if (root.exists() == false) {
					ValueHolder.setValue(0);
					AppSettings.removePathRecord(activity, root.getAbsolutePath(), root.isDirectory(), false);
					return true;
				}
				return false;
			}

			File[] fileList = root.listFiles();
			if (fileList != null) {
				for (File child : fileList) {
					if (isCancelled()) {
						ValueHolder.setValue(-1031);
						return false;
					}
					if (isStopRequested(activity, this)) {
						ValueHolder.setValue(-1);
						return false;
					}

					boolean childIsDir = child.isDirectory();
					String path = child.getAbsolutePath();
					if (childIsDir) {
						// The recursive result is ignored; deleteSingleFile below then tries to
						// remove the child directory itself.
						deleteRecursive(activity, handler, child);
					}
					else {
						setFileName(path);
						AppUtils.sendMessage(handler, 5033);
					}

					if (deleteSingleFile(child, activity)) {
						if (!childIsDir) {
							AppSettings.removePathRecord(activity, path, false, false);
						}
						else {
							AppSettings.removePathRecord(activity, path, childIsDir, false);
						}
					}
				}
			}

			if (deleteSingleFile(root, activity)) {
				ValueHolder.setValue(0);
				AppSettings.removePathRecord(activity, root.getAbsolutePath(), isDir, false);
				return true;
			}
		}
		catch (Exception e) {}
		// After a failed delete or an exception, a root that no longer exists still counts as
		// success and its path record is removed.
		if (root.exists() == false) {
			ValueHolder.setValue(0);
			AppSettings.removePathRecord(activity, root.getAbsolutePath(), isDir, false);
			return true;
		}

		return false;
	}

	/**
	 * Works in two passes: it deletes every parsed entry, then counts the entries whose path no
	 * longer exists, and succeeds only if that count reaches the list size. Unparsable entries
	 * still count toward the size, so three entries with one unparsable give at most 2 < 3 and
	 * false; an empty list gives 0 >= 0 and true.
	 */
	public boolean deleteAll(AppCompatActivity activity, Handler handler, List<String> itemList) {
		try {
			setCancelled(false);
			resetCounts();
			ValueHolder.setValue(-1030);
			if (itemList == null) {
				return false;
			}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
				if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// Without write permission on API 23+, it asks for it with request code 119
					// and returns false, so the caller has to retry once the permission is
					// granted.
					activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 119);
					return false;
				}
			}

			FileEntry cacheItem;
			String root;
			File file;
			for (String name : itemList) {
				cacheItem = FileEntry.parse(name);
				if (cacheItem == null) {
					continue;
				}
				root = StoragePaths.getRelativePath(activity, cacheItem.getRootPart());
				file = new File(root);
				// The first entry that cannot be removed ends the whole operation; later entries
				// are not attempted.
				if (!deleteRecursive(activity, handler, file)) {
					return false;
				}
			}

			int ccount = 0;
			for (String name : itemList) {
				cacheItem = FileEntry.parse(name);
				if (cacheItem == null) {
					continue;
				}

				root = StoragePaths.getRelativePath(activity, cacheItem.getRootPart());
				file = new File(root);
				if (!file.exists()) {
					ccount++;
				}
			}

			if (ccount >= itemList.size()) {
				ValueHolder.setValue(0);
				return true;
			}
		}
		catch (Exception e) {}
		return false;
	}

	@Override
	public String getRootDir() {
		return getRootDir(false);
	}

	/**
	 * Returns the rootDir last set by findRootDir.
	 */
	@Override
	public String getRootDir(boolean skipNotify) {
		return rootDir;
	}

	@Override
	public List<String> loadRemoteList(AppCompatActivity activity, Handler handler, String dir) {
		return listRemoteFolder(activity, handler, dir, FileExtensions.getAllExts());
	}

	/**
	 * Returns null when not connected or on an exception, and also returns null when the search
	 * fails.
	 */
	@Override
	public List<String> listRemoteFolder(AppCompatActivity activity, Handler handler, String dir, String ext) {
		List<String> list = null;
		boolean ok;
		try {
			ok = notifyConnected(activity, handler);
			if (!ok) {
				return null;
			}
			ValueHolder.setValue(-1005);
			findRootDir(activity, dir);
			dir = StoragePaths.toAbsolutePath(activity, getRootDir());
			fileIndex.reset();
			fileIndex.setSort(AppSettings.isFolderFirst(), AppSettings.getSortOrder(), true, AppSettings.isSortReverse());
			String paths[] = {AppUtils.addTrailingSlash(dir).toLowerCase(),
				AppUtils.addTrailingSlash(StoragePaths.getStoragePath(activity, ServerProfile.Protocol.FILE)).toLowerCase(),
				AppUtils.addTrailingSlash(StoragePaths.getStoragePath(activity, ServerProfile.Protocol.FTP)).toLowerCase(),
				AppUtils.addTrailingSlash(StoragePaths.getStoragePath(activity, ServerProfile.Protocol.CACHE)).toLowerCase()
			};
			// Paths are compared in lower case with a trailing slash, so a dir equal to the FILE,
			// FTP or CACHE storage root in any letter case is redirected to the resolved "#SD"
			// location.
			if (paths[0].equals(paths[1]) || paths[0].equals(paths[2]) || paths[0].equals(paths[3])) {
				dir = StoragePaths.toAbsolutePath(activity, AppUtils.resolveStoragePath(activity, "#SD"));
				findRootDir(activity, StoragePaths.toFtpRelative(activity, dir));
			}
			fileIndex.setIncludeHidden(AppSettings.isShowHiddenFiles());
			ok = fileIndex.searchWithFilter(activity, dir, ext);
			if (!ok) {
				return list;
			}
			// Called again with the final dir so rootDir matches the folder that was actually
			// listed.
			findRootDir(activity, dir);
			List<String> src = fileIndex.getResults();
			// The results are copied out before the searcher is cleared and reset, so the returned
			// list does not depend on fileIndex.
			list = new ArrayList<>(src);
			src.clear();
			fileIndex.reset();
			FileListItemBinder.applySortMode(list, false);
			ValueHolder.setValue(0);
		}
		catch (Exception e) {
			return null;
		}
		return list;
	}

	@Override
	public boolean downloadChunk(AppCompatActivity activity, Handler handler, String path, String rootDir, long targetPos) {
		// rootDir is the source, and path is the destination parent directory passed on to
		// copyRecursive.
		return copyRecursive(activity, handler, rootDir, path);
	}

	@Override
	public boolean deleteFiles(AppCompatActivity activity, Handler handler, String... items) {
		boolean ok;
		try {
			// A null items array makes Arrays.asList throw, which is caught here and turned into
			// false.
			ArrayList<String> list = new ArrayList<>(Arrays.asList(items));
			ok = deleteAll(activity, handler, list);
		}
		catch (Exception e) {
			return false;
		}
		return ok;
	}

	@Override
	public boolean uploadFile(AppCompatActivity activity, Handler handler, String toDir, String toFile, long len, String fromPath, boolean tailOnly) {
		// Clears the cancel flag and returns true only when fromPath names an existing regular
		// file.
		setCancelled(false);
		File file = new File(fromPath);
		if (!file.exists() || file.isFile() == false) {
			return false;
		}
		return true;
	}

	@Override
	public boolean syncFile(AppCompatActivity activity, Handler handler, String fromFile, String toDir, long len, boolean force) {
		String toPath = StoragePaths.toAbsolutePath(activity, toDir);
		// The absolute form of toDir goes into uploadFile's fromPath position, so the result is
		// whether that path is an existing regular file.
		return uploadFile(activity, handler, fromFile, toDir, len, toPath, force);
	}

	@Override
	public void findRootDir(AppCompatActivity activity, String dir) {
		// Walks up from dir to the nearest existing directory, e.g. /sdcard/a/b/c.jpg gives
		// /sdcard/a/b if that exists. The walk stops at an empty path, at "/" or at a path with no
		// slash, and then falls back to the config name joined with "/".
		String rdir = dir;
		rdir = StoragePaths.toAbsolutePath(activity, rdir);
		while (rdir != null && rdir.isEmpty() == false && rdir.equals("/") == false && rdir.contains("/")) {
			File file = new File(rdir);
			if (file.exists() == true && file.isDirectory()) {
				rootDir = rdir;
				return;
			}
			rdir = AppUtils.stripTrailingSlash(rdir);
			rdir = AppUtils.getParentPath(rdir);
		}

		rootDir = AppUtils.joinPath(getConfig().getName(), "/");
	}

	@Override
	public boolean deleteFile(AppCompatActivity activity, Handler handler, String rootDir, String toDir, String fromPath) {
		try {
			boolean ok;
			ValueHolder.setValue(-1006);
			// Delegates to AppUtils.moveFile with toDir and fromPath; on failure or an exception
			// the status stays -1006.
			ok = AppUtils.moveFile(activity, toDir, fromPath);
			if (ok) {
				ValueHolder.setValue(0);
				return true;
			}
		}
		catch (Exception e) {
		}
		return false;
	}

}
