/*
 * Opens image files for writing across internal storage, removable storage and storage-access
 * trees, and holds process-wide state: one shared CloudConfig, the text encoding mode and a lazily
 * created BookNavigator. openOutputStream2 tries plain file streams before a DocumentFile from
 * openDocumentFile. openDocumentFile uses findStorageRoot and getStorageRoots to split a path into
 * a storage root and a relative part. Failures are swallowed and show up as null or empty results.
 */
package com.alvario.easyview.settings;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import androidx.documentfile.provider.DocumentFile;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.PathResolver;
import app.catalog.ServerProfile;
import app.charset.TextEncoding;

import com.alvario.easyview.R;
import com.alvario.easyview.cloud.CloudConfig;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class ImageStorage {
	private static final CloudConfig settings = new CloudConfig();

	public static TextEncoding defaultTextMode = TextEncoding.ttAuto;
	public static TextEncoding textMode = defaultTextMode;

	private static BookNavigator renderer = null;

	public static void initialize(Context context) {
		try {
			ImageStorage.getSettings().markInit(context);
		} catch (Exception ignored) {
		}
	}

	public static CloudConfig getSettings() {
		return settings;
	}

	/**
	 * Builds a DocumentFile by finding the path's storage root, opening a tree URI for it and
	 * walking down the relative path. On API 19 and below it wraps the file directly. Returns null
	 * when no root matches or any step throws.
	 */
	public static DocumentFile openDocumentFile(File file, boolean isDirectory, Context context) {
		if (Build.VERSION.SDK_INT <= 19) return DocumentFile.fromFile(file);
		
		String storageRoot = findStorageRoot(file, context);
		if (storageRoot == null) return null;

		String relativePath = null;
		boolean atRoot = false;
		try {
			String fullPath = file.getCanonicalPath();
			if (!storageRoot.equals(fullPath)) {
				// The +1 skips the separator: root /storage/X with file /storage/X/Pics/a.jpg
				// gives Pics/a.jpg.
				relativePath = fullPath.substring(storageRoot.length() + 1);
			} else {
				atRoot = true;
			}
		} catch (IOException ignored) {
			return null;
		} catch (Exception ignored) {
			atRoot = true;
		}

		DocumentFile document;
		try {
			Uri treeUri = null;
			// Paths on the #SD storage use their parent directory as the tree URI. Other paths use
			// the tree saved in AppSettings, or else the #SD path without its trailing slash.
			if (file.getAbsolutePath().startsWith(AppUtils.resolveStoragePath(context, "#SD"))) {
				treeUri = Uri.parse(AppUtils.getParentDirectory(file.getAbsolutePath()));
			} else {
				String treeUriFile = AppSettings.getTreeUri(context, file.getAbsolutePath());
				if (treeUriFile == null || treeUriFile.isEmpty()) {
					treeUriFile = AppUtils.stripTrailingSlash(AppUtils.resolveStoragePath(context, "#SD"));
				}
				if (treeUriFile != null && !treeUriFile.isEmpty()) treeUri = Uri.parse(treeUriFile);
				if (treeUri == null) return null;
			}
			document = DocumentFile.fromTreeUri(context, treeUri);
			if (atRoot) return document;
			if (relativePath == null) return document;
			if (document == null) return null;
			String[] parts = relativePath.split("/");
			// walk down the tree, creating missing folders and the final file
			for (int i = 0; i < parts.length; i++) {
				DocumentFile nextDocument = document.findFile(parts[i]);
				if (nextDocument == null) {
					// Each missing intermediate segment becomes a folder. The last segment becomes
					// a folder only when isDirectory is set; otherwise it becomes a file of type
					// image.
					if (i < (parts.length - 1) || isDirectory) {
						document = document.createDirectory(parts[i]);
					} else {
						document = document.createFile("image", parts[i]);
					}
				} else {
					document = nextDocument;
				}
			}
			return document;
		} catch (Exception ignored) {
			return null;
		}
	}
	/**
	 * Returns the first root that is a string prefix of the file's canonical path, so the order
	 * from getStorageRoots decides between overlapping roots. Returns null when no root matches.
	 */
	private static String findStorageRoot(File file, Context context) {
		String[] roots = getStorageRoots(context);
		try {
			for (String root : roots) {
				if (file.getCanonicalPath().startsWith(root)) {
					return root;
				}
			}
		} catch (Exception ignored) {
		}
		return null;
	}

	@TargetApi(19)
	private static String[] getStorageRoots(Context context) {
		List<String> paths = new ArrayList<>();
		doIt: {
			try {
				String sdCardPath = AppUtils.getExternalSdPath(context);
				if (!sdCardPath.isEmpty()) {
					try {
						sdCardPath = new File(sdCardPath).getCanonicalPath();
					} catch (Exception ignored) {
					}
					paths.add(sdCardPath);
				}
				List<String> fallbackStorage = AppUtils.getFallbackStoragePaths(context);
				if (fallbackStorage != null) {
					for (String path : fallbackStorage) {
						try {
							path = new File(path).getCanonicalPath();
						} catch (Exception ignored) {
						}
						paths.add(path);
					}
				}
				List<String> storage = AppUtils.getStoragePaths(context);
				if (storage == null) break doIt;
				for (String path : storage) {
					try {
						path = new File(path).getCanonicalPath();
					} catch (Exception ignored) {
					}
					paths.add(path);
				}
			} catch (Exception ignored) {
			}
		}
		if (paths.isEmpty()) {
			paths.add("/storage/sdcard1");
			paths.add("/storage/sdcard/0");
		}
		return paths.toArray(new String[0]);
	}
	
	/**
	 * Each call reapplies the static renderer settings before returning the shared instance.
	 */
	public static BookNavigator getRenderer() {
		initRenderer();
		return renderer;
	}

	public static FileInputStream openInputStream(Context context, String filePath) {
		try {
			return new FileInputStream(filePath);
		} catch (Exception ignored) {
		}
		return null;
	}

	public static String resolvePath(AppCompatActivity context) {
		try {
			String filePath = PathResolver.getIntentPath(context);
			if (filePath == null || filePath.isEmpty()) filePath = PathResolver.getFirstPath(context, "");
			if (filePath == null || filePath.isEmpty()) return "";
			if (filePath.startsWith("content://")) {
				try {
					String recentName = getSettings().currentSource().resolveMapped(context, filePath);
					if (recentName != null && !recentName.isEmpty()) return recentName;
				} catch (Exception ignored) {
				}
			}
			return filePath;
		} catch (Exception ignored) {
		}
		return "";
	}

	/**
	 * Tries write routes in order: a plain FileOutputStream before API 19 or under the app's own
	 * storage path (prefix compared ignoring case), then a tree DocumentFile on API 21+, then the
	 * file itself. It creates missing parent folders and the file, returning null if either fails,
	 * and requests read and write URI access. A last FileOutputStream covers a failed content
	 * route.
	 */
	public static OutputStream openOutputStream2(Context context, String filePath) {
		BufferedOutputStream output = null;
		try {
			if (Build.VERSION.SDK_INT < 19) {
				try {
					return new BufferedOutputStream(new FileOutputStream(filePath));
				} catch (Exception ignored) {
				}
			}
			String absolutePath = StoragePaths.getStoragePath(context, ServerProfile.Protocol.NONE);
			if (filePath.toLowerCase().startsWith(absolutePath.toLowerCase())) {
				try {
					return new BufferedOutputStream(new FileOutputStream(filePath));
				} catch (Exception ignored) {
				}
			}
			File targetFile = new File(filePath);
			DocumentFile document = null;
			try {
				if (Build.VERSION.SDK_INT >= 21) {
					document = openDocumentFile(targetFile, false, context);
					// With no tree document, a plain stream is tried. If that throws too, the
					// file-backed DocumentFile below is used.
					if (document == null) {
						try {
							return new BufferedOutputStream(new FileOutputStream(filePath));
						} catch (Exception ignored) {
						}
					}
				}
			} catch (Exception ignored2) {
			}
			if (document == null) {
				document = DocumentFile.fromFile(targetFile);
			}
			if (document == null) return null;
			if (targetFile.getParentFile() != null) {
				if (!targetFile.getParentFile().exists()) {
					if (!targetFile.getParentFile().mkdirs()) return null;
				}
			}
			if (!targetFile.exists()) {
				if (!targetFile.createNewFile()) return null;
			}
			Uri recentUri = document.getUri();
			if (recentUri != null) {
				context.grantUriPermission(context.getPackageName(), recentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				if (Build.VERSION.SDK_INT >= 21) {
					try {
						context.getContentResolver().takePersistableUriPermission(recentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					} catch (Exception ignored) {
					}
				}
			}
			try {
				if (recentUri == null) recentUri = PathResolver.getFileUri(context, filePath);
				if (recentUri == null) recentUri = document.createFile("//MIME type", targetFile.getAbsolutePath()).getUri();
				output = new BufferedOutputStream(context.getContentResolver().openOutputStream(recentUri));
			} catch (Exception ignored) {
			}
			if (output == null) {
				output = new BufferedOutputStream(new FileOutputStream(filePath));
			}
		} catch (Exception ignored) {
		}
		return output;
	}

	/**
	 * Creates the navigator only once, but sets the text ids and fit sizes from AppSettings on
	 * every call, so later setting changes take effect.
	 */
	public static void initRenderer() {
		try {
			if (renderer == null) renderer = new BookNavigator();
			BookNavigator.setImageSkipTextId(R.string.txt_image_skip);
			BookNavigator.setListBeginTextId(R.string.list_begin);
			BookNavigator.setFitHeight(AppSettings.getFitHeight());
			BookNavigator.setFitWidth(AppSettings.getFitWidth());
		} catch (Exception ignored) {
		}
	}
}
