package app.catalog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import app.archive.ArchiveReader;
import app.convert.DocConverter;
import app.image.CacheTuner;
import app.image.TiffDecoder;
import app.charset.KoreanTextDecoder;

import com.alvario.easyview.settings.ImageStorage;
import com.alvario.ezlib.text.HtmlToText;
import com.alvario.ezlib.text.WritingMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.Lock;

/** A node in a tree of documents and archive entries; extracts and renders entries into a file cache. */
public class DocumentNode {
	public static String baseDir = "";

	private final static int CACHE_LIMIT = 100;
	private static long maxAgeMillis = 24 * 60 * 60 * 1000; /* 1 day */

	private static List<String> cachedFiles = new ArrayList<String>();
	private static String outputPath = "";
	private static String openFilePath = "";
	private static PdfRenderer pdfRenderer = null;
	private static ParcelFileDescriptor descriptor = null;
	private static int pageCount = 0;
	private static TiffDecoder renderer = null;
	public WritingMode direction = WritingMode.HORZ;

	public static String getOutputPath() {
		return outputPath;
	}

	private String indexTag(int idx) {
		if (idx > 2) idx = 2;
		if (idx < 0) idx = 0;
		Locale loc = Locale.getDefault();
		String seq = String.format(loc, "%02d", idx);
		return "_$_" + seq;
	}

	private List<DocumentNode> children;
	private List<String> spineHrefs = null;

	private synchronized boolean loadDoc(Context context) {
		direction = WritingMode.HORZ;
		if (AppUtils.isPreLollipop()) return false;

		try {
			DocumentNode pNode = null;
			if (FileType.detectType(getEntryName()) != FileType.DOC) {
				pNode = this.getParent();
			} else {
				pNode = this;
			}
			if (pNode == null) return false;
			if (this.getChildren().size() > 0) return true;

			String srcFName = pNode.getEntryName();
			String docPath = DocConverter.getOutputPath(context, srcFName);
			File docFile = new File(docPath);
			if (!docFile.exists()) {
				DocConverter docUtils = new DocConverter();
				if (!docUtils.convert(context, docPath, srcFName)) {
					return false;
				}
			} else {
				docFile.setLastModified(System.currentTimeMillis());
			}
			if (openPdfFile(docPath)) {
				if (this.getChildren().size() > 0) return true;
				if (pageCount > 0) {
					List<String> pageIndices = new ArrayList<String>();
					for (int pageIdx = 0; pageIdx < pageCount; pageIdx++) pageIndices.add(String.valueOf(pageIdx));
					List<DocumentNode> children = this.getChildren();
					for (String pageIdx : pageIndices) {
						try {
							DocumentNode page = new DocumentNode(pNode);
							page.selectEntry(context, pageIdx, false);
							page.setParent(pNode);
							children.add(page);
							continue;
						} catch (Exception e) {}
						break;
					}

					for (DocumentNode e : children) {
						if (e != null) {
							if (e.getParent() != pNode) {
								e.setParent(pNode);
							}
						}
					}
				}
				return true;
			} else {
				return false;
			}
		} catch (Exception e2) {
			return false;
		}
	}

	private boolean loadEpub(Context context) {
		try {
			FileType type = FileType.detectType(getEntryName());
			if (type != FileType.EPUB) return false;

			try {
				String epubPath = getEntryName();
				String currentEntry = getArchive().password;
				if ((currentEntry == null || currentEntry.isEmpty() || !getArchive().password.equalsIgnoreCase(epubPath))) {
					getArchive().reset();
					getChildren().clear();
				}
			} catch (Exception e) {}

			if (this.getChildren().size() > 0) {
				return true;
			}

			try {
				String cachedPath = getCachePath(context, this);
				if (!parseEpub(context, this, cachedPath)) return false;
			} catch (Exception e1) {}
			getArchive().password = getEntryName();

			return true;
		} catch (Exception e2) {
			return false;
		}
	}

	private boolean loadIss(Context context) {
		direction = WritingMode.HORZ;
		try {
			String issPath = getEntryName();
			FileType type = FileType.detectTypeWithIss(issPath);
			if (type != FileType.ISS) return false;

			String cachePath = AppUtils.getCacheFilePath(context, issPath + ".txt");
			return extractIss(context, this, cachePath, issPath);
		} catch (Exception e) {
			return false;
		}
	}

	private synchronized boolean loadPdf(Context context) {
		direction = WritingMode.HORZ;
		if (AppUtils.isPreLollipop()) return false;

		try {
			DocumentNode pNode = null;
			if (FileType.detectType(getEntryName()) != FileType.PDF) {
				pNode = this.getParent();
			} else {
				pNode = this;
			}
			if (pNode == null) return false;
			if (this.getChildren().size() > 0) return true;

			String inputPath = getCachePath(context, pNode);
			if (!openPdfPath(inputPath)){
				return false;
			}

			if (this.getChildren().size() > 0) return true;
			if (pageCount > 0) {
				List<String> entriesToCache = new ArrayList<String>();
				for (int tmp_idx = 0; tmp_idx < pageCount; tmp_idx++) {
					entriesToCache.add(String.valueOf(tmp_idx));
				}
				List<DocumentNode> children = this.getChildren();
				for (String currentEntry : entriesToCache) {
					try {
						DocumentNode page = new DocumentNode(pNode);
						page.selectEntry(context, currentEntry, false);
						page.setParent(pNode);
						children.add(page);
						continue;
					} catch (Exception e) {}
					break;
				}

				for (DocumentNode n : children) {
					if (n != null) {
						if (n.getParent() != pNode) {
							n.setParent(pNode);
						}
					}
				}
			}

			return true;
		} catch (Exception e2) {
			closeRenderer();
			return false;
		}
	}

	private boolean loadTiff(Context context) {
		direction = WritingMode.HORZ;
		try {
			DocumentNode epubNode = null;
			if (FileType.detectType(getEntryName()) != FileType.TIFF) {
				epubNode = this.getParent();
			} else {
				epubNode = this;
			}
			if (epubNode == null) return false;
			if (this.getChildren().size() > 0) return true;

			String epubPath = getCachePath(context, epubNode);
			if (!openEpubFile(epubPath)) return false;
			if (this.getChildren().size() > 0) return true;

			if (pageCount <= 0) return true;

			List<String> list = new ArrayList<String>();
			for (int i = 0; i < pageCount; i++) {
				list.add(String.valueOf(i));
			}

			for (String refValue : list) {
				try {
					DocumentNode pageNode = new DocumentNode(epubNode);
					pageNode.selectEntry(context, refValue, false);
					pageNode.setParent(epubNode);
					this.getChildren().add(pageNode);
				} catch (Exception e) {
					break;
				}
			}
			return true;
		} catch (Exception e) {
			closeRenderer();
			return false;
		}
	}

	private boolean loadZip(Context context) {
		try {
			FileType type = FileType.detectType(this.getEntryName());
			if (type != FileType.ZIP) return false;

			try {
				String zipPath = this.getEntryName();

				String passwordString = this.getArchive().password;
				if (passwordString == null || passwordString.isEmpty() || !this.getArchive().password.equalsIgnoreCase(zipPath)) {
					this.getArchive().reset();
					this.getChildren().clear();
				}
			}catch (Exception e0){
			}

			if (this.getChildren().size() > 0) {
				return true;
			}

			try {
				String cachedPath = getCachePath(context, this);
				if (!this.getArchive().openArchive(cachedPath, true)){
					BookNavigator.statusText = "invalid file";
					return false;
				}
			}catch (Exception e){
				return false;
			}
			this.getArchive().password = this.getEntryName();

			for (String entry : this.getArchive().getEntries()) {
				try {
					DocumentNode node = new DocumentNode(this);
					node.selectEntry(context, entry, false);
					node.setParent(this);
					this.getChildren().add(node);
				} catch (Exception e) {
					break;
				}
			}

			return true;
		} catch (Exception e2) {
			return false;
		}
	}

	public DocumentNode(DocumentNode parent) {
		this.children = null;
		this.archive = null;
		this.current = null;
		this.sortKey = "";
		this.label = "";
		this.lastModified = 0;
		this.parent = parent;
		this.entryName = "";
	}

	// Static method: set the maximum cache age
	public static void setMaxAgeMillis(long millis) {
		maxAgeMillis = millis;
	}

	// Open a PDF path, ensure the renderer is ready and get page count
	private synchronized boolean openPdfFile(String path) {
		// PdfRenderer requires API 21+

		if (AppUtils.isPreLollipop()) {
			return false;
		}

		try {
			// Validate path
			if (path == null || path.isEmpty()) {
				closeRenderer();
				return false;
			}

			// If the same file is already open and cache is still valid, return directly
			if (openFilePath != null && !openFilePath.isEmpty() && openFilePath.equalsIgnoreCase(path)) {
				if (AppUtils.isRecentFile(path, 0)){
					return true;
				}
			}

			// Otherwise close any previous renderer
			closeRenderer();

			File file = new File(path);
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			pdfRenderer = new PdfRenderer(descriptor);
			pageCount = pdfRenderer.getPageCount();
			if (pageCount <= 0) {
				closeRenderer();
				return false;
			}

			return true;
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			if (errorMessage.contains("ncorrect")){
				BookNavigator.statusText = errorMessage;
			}
			closeRenderer();
			return false;
		}
	}

	// Cache entry helper: try to extract file from the parent archive
	private boolean cacheEntry(Context context, DocumentNode ref, String cachedPath, String cacheName, DocumentNode self) {
		evictCache(cachedPath);

		if (ref == null) return false;
		if (ref.getArchive() == null) return false;

		String thumbnailName = BookNavigator.blankTitle(context, self);
		if (!thumbnailName.isEmpty()) {
			if (thumbnailName.equals(cacheName)) thumbnailName = "";
		}

		if (!thumbnailName.isEmpty()) {
			String thumbnailPath = getCachePathWith(context, self, thumbnailName);
			if (!AppUtils.isRecentFile(thumbnailPath, maxAgeMillis /*default max age*/)) {
				try {
					if (ref.getArchive().extractFile(thumbnailPath, thumbnailName)) {
						markCached(thumbnailPath);
					}
				} catch (Exception e){
				}
			} else {
				AppUtils.setLastModified(thumbnailPath, System.currentTimeMillis());
			}
		}

		// If cache already exists and is new enough, treat as success
		if (AppUtils.isRecentFile(cachedPath, maxAgeMillis /*default max age*/)) {
			AppUtils.setLastModified(cachedPath, System.currentTimeMillis());
			return true;
		}

		// Attempt to extract the file from the archive
		try {
			if (ref.getArchive().extractFile(cachedPath, cacheName)) {
				markCached(cachedPath);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	private synchronized boolean openPdfPath(String path) {
		// PdfRenderer requires API 21+
		if (AppUtils.isPreLollipop()) {
			return false;
		}

		try {
			// Validate path
			if (path == null || path.isEmpty()) {
				closeRenderer();
				return false;
			}

			// If the same file is already open and cache is still valid, return directly
			if (openFilePath != null && !openFilePath.isEmpty() && openFilePath.equalsIgnoreCase(path)) {
				if (AppUtils.isRecentFile(path, 0)){
					return true;
				}
			}

			// Otherwise close any previous renderer
			closeRenderer();

			File file = new File(path);
			descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			pdfRenderer = new PdfRenderer(descriptor);

			pageCount = pdfRenderer.getPageCount();
			if (pageCount <= 0) {
				closeRenderer();
				return false;
			}

			return true;
		} catch (Exception e) {
			String errorMessage = e.getMessage();
			if (errorMessage.contains("ncorrect")){
				BookNavigator.statusText = errorMessage;
			}
			closeRenderer();
			return false;
		}
	}

	private boolean openEpubFile(String path) {
		try {
			if (path == null || path.isEmpty()) {
				closeRenderer();
				return false;
			}

			if (openFilePath != null && !openFilePath.isEmpty() && openFilePath.equalsIgnoreCase(path)) {
				if (AppUtils.isRecentFile(path, 0)) {
					return true;
				}
			}

			closeRenderer();

			if (renderer == null) {
				renderer = new TiffDecoder();
			}

			boolean opened = renderer.open(path);
			if (!opened) {
				BookNavigator.statusText = "invalid file";
				closeRenderer();
				return false;
			}

			openFilePath = path;
			pageCount = renderer.getDirectoryCount();
			if (pageCount <= 0) {
				BookNavigator.statusText = "invalid file";
				closeRenderer();
				return false;
			}
			return true;
		} catch (Exception e) {
			closeRenderer();
			return false;
		}
	}

	// Record that a file was cached (move to end of list)
	public static void markCached(String cachedPath) {
		Lock lock = null;
		try {
			lock = StorageLock.writeLock();
			if (lock == null) return;
			if (cachedFiles == null) {
				cachedFiles = new ArrayList<String>();
			}
			// Move the item to the end
			try {
				cachedFiles.remove(cachedPath);
			} catch (Exception e0){
			}
			cachedFiles.add(cachedPath);
		} catch (Exception e2) {
		} finally {
			if (lock != null) {
				StorageLock.releaseLock(lock);
			}
		}
	}

	// Close the currently open PdfRenderer/fd if any
	private synchronized void closeRenderer() {
		openFilePath = "";
		pageCount = 0;
		try {
			if (descriptor != null) descriptor.close();
		} catch (Exception e){
		}

		if (Build.VERSION.SDK_INT >= 21) {
			try {
				if (pdfRenderer != null) pdfRenderer.close();
			} catch (Exception e){
			}
		}

		if (renderer != null) {
			renderer.reset();
		}
	}

	// Evict older cached files to comply with CACHE_LIMIT or protect recent
	// files
	private static void evictCache(String protectedPath) {
		if (cachedFiles == null) {
			cachedFiles = new ArrayList<String>();
		}
		try {
			int i = 0;
			int protection = 0;
			while (cachedFiles.size() > CACHE_LIMIT /*max limit*/) {
				String cachedFile = cachedFiles.get(i);
				if (cachedFile.equalsIgnoreCase(protectedPath) && AppUtils.isRecentFile(protectedPath, maxAgeMillis /*default max age*/)) {
					i++;
					continue;
				}
				cachedFiles.remove(i);
				try {
					File fileToDelete = new File(cachedFile);
					if (fileToDelete.exists()) {
						fileToDelete.setWritable(true);
						fileToDelete.delete();
					}
				} catch (Exception e){
				}
				protection++;
				if (protection > 1012.0 * 2) {
					break;
				}
			}

			protection = 0;
			while (cachedFiles.size() >= CACHE_LIMIT /*max limit*/) {
				String sFile = cachedFiles.get(0);
				try {
					File tmp = new File(sFile);
					tmp.setWritable(true);
					tmp.delete();
				}catch (Exception e){
				}
				cachedFiles.remove(0);
				protection++;
				if (protection > 1012.0 * 2) {
					break;
				}
			}
		} catch (Exception e2) {
		}
	}

	private ArchiveReader archive;
	private DocumentNode current;
	private String entryName;
	private String sortKey;
	private String label;
	private DocumentNode parent;
	private long lastModified;
	private boolean useThumbnail = false;
	private String opfDir = "";

	public long getLastModified() {
		return lastModified;
	}
	public String getCachePath(Context context, DocumentNode dNode) {
		String cachePath = buildPath(context, dNode, null, "/", true);
		return cachePath;
	}

	public String getCachePathWith(Context context, DocumentNode dNode, String entry) {
		String cachePath = buildPath(context, dNode, entry, "/", true);
		return cachePath;
	}

	public ArchiveReader getArchive() {
		if (this.archive == null) {
			this.archive = new ArchiveReader();
		}
		return this.archive;
	}

	public int indexOfEntry(List<DocumentNode> nodes, String searchName) {
		if (nodes == null) return -1;
		int result = 0;
		try {
			if (searchName == null || searchName.isEmpty()) {
				result = -1;
			} else {
				String searchKeyLow = CacheKeys.toCacheKey(searchName);
				int low = 0;
				int high = nodes.size() - 1;
				int mid = 0;
				int compare = 0;
				while (low <= high) {
					mid = (low + high) / 2;
					compare = searchKeyLow.compareTo(nodes.get(mid).getSortKey());
					if (compare == 0) {
						result = mid;
						return result;
					}
					if (compare < 0) {
						high = mid - 1;
					} else {
						low = mid + 1;
					}
				}

				for (int idx = 0; idx < nodes.size(); idx++) {
					if (nodes.get(idx).getEntryName().equalsIgnoreCase(searchName)) {
						return idx;
					}
				}
				result = -1;
			}
		} catch (Exception localException) {
			result = -1;
		}
		return result;
	}

	public boolean loadAll(Context context) {
		String selectedEntry = this.getEntryName();

		if (this.getParent() != null) {
			DocumentNode parentNode = this.getParent();
			FileType parentType = FileType.detectTypeWithIss(parentNode.getEntryName());
			if (parentType == FileType.ZIP || parentType == FileType.PDF || parentType == FileType.DOC || parentType == FileType.TIFF || parentType == FileType.EPUB || parentType == FileType.ISS) {
				if (parentType == FileType.ZIP) {
					if (!parentNode.loadZip(context)) return false;
				} else if (parentType == FileType.PDF) {
					if (!parentNode.loadPdf(context)) return false;
				}else if (parentType == FileType.DOC) {
					if (!parentNode.loadDoc(context)) return false;
				}else if (parentType == FileType.TIFF) {
					if (!parentNode.loadTiff(context)) return false;
				} else if (parentType == FileType.EPUB) {
					if (!parentNode.loadEpub(context)) return false;
				} else if (parentType == FileType.ISS) {
					if (!parentNode.loadIss(context)){
						return false;
					}
				}
				if (parentNode.getChildren().size() <= 0) return false;

				int entryIndex = -1;
				entryIndex = parentNode.indexOfEntry(parentNode.getChildren(), selectedEntry);
				if (entryIndex < 0) {
					if (selectedEntry.isEmpty()) selectedEntry = "0";
					if(AppUtils.isDigitsOnly(selectedEntry)){
						try {
							entryIndex = Integer.parseInt(selectedEntry);
						}catch (Exception e){
							entryIndex = -1;
						}
						if (entryIndex < 0) {
							entryIndex = -1;
						}else {
							try {
								if (entryIndex >= parentNode.getChildren().size()){
									entryIndex = -1;
								}
							}catch (Exception e){
							}
						}
					}
				}
				if (entryIndex < 0) {
					DocumentNode firstNode = parentNode.getChildren().get(0);
					firstNode.setRootCurrent(firstNode);
					this.getRoot().setCurrent(firstNode);
					return firstNode.loadAll(context);
				} else {
					this.setRootCurrent(this);
					this.getRoot().setCurrent(this);
					String zipPath = this.getCachePath(context, parentNode);
					String outputPath = this.getCachePath(context, this);
					DocumentNode.outputPath = outputPath;
					if (parentType == FileType.ZIP) {
						this.extractZip(context, this, outputPath, zipPath, this.getEntryName());
						this.setRootCurrent(this);
						this.getRoot().setCurrent(this);
					} else if (parentType == FileType.EPUB) {
						this.extractEpub(context, this, outputPath, zipPath, this.getEntryName());
						this.setRootCurrent(this);
						this.getRoot().setCurrent(this);
					} else if (parentType == FileType.ISS){
						this.extractIss(context, this, outputPath, zipPath);
						this.setRootCurrent(this);
						this.getRoot().setCurrent(this);
					}else if (parentType == FileType.PDF) {
						entryIndex = parentNode.indexOfEntry(parentNode.getChildren(), this.getEntryName());
						this.renderPdfPage(context, outputPath, zipPath, entryIndex < 0 ? 0 : entryIndex);
						this.setRootCurrent(this);
						this.getRoot().setCurrent(this);
					} else if (parentType == FileType.DOC) {
						entryIndex = parentNode.indexOfEntry(parentNode.getChildren(), this.getEntryName());
						this.renderDocPage(context, outputPath, zipPath, entryIndex < 0 ? 0 : entryIndex);
						this.setRootCurrent(this);
						this.getRoot().setCurrent(this);
					} else if (parentType == FileType.TIFF) {
						entryIndex = parentNode.indexOfEntry(parentNode.getChildren(), this.getEntryName());
						this.renderTiffPage(context, outputPath, zipPath, entryIndex < 0 ? 0 : entryIndex);
						this.setRootCurrent(this);
						this.getRoot().setCurrent(this);
					}
				}
			}
		}

		this.setRootCurrent(this);
		this.getRoot().setCurrent(this);

		FileType type = FileType.detectTypeWithIss(this.getEntryName());
		if (type == FileType.ZIP) {
			return this.loadZip(context);
		} else if (type == FileType.EPUB) {
			return this.loadEpub(context);
		} else if (type == FileType.ISS) {
			return this.loadIss(context);
		} else if (type == FileType.PDF) {
			direction = WritingMode.HORZ;
			if (AppUtils.isPreLollipop()) return false;
			return this.loadPdf(context);
		}else if (type == FileType.DOC) {
			direction = WritingMode.HORZ;
			if (AppUtils.isPreLollipop()) return false;
			return this.loadDoc(context);
		}else if (type == FileType.TIFF) {
			direction = WritingMode.HORZ;
			return this.loadTiff(context);
		}

		return true;
	}

	public synchronized boolean renderDocPage(Context mContext, String targetFile, String pdfPath, int desiredIndex) {
		if (AppUtils.isPreLollipop()) return false;

		// Make room in the file cache
		evictCache(targetFile);

		PdfRenderer.Page currentPage = null;
		try {
			try {
				CacheTuner.saveLevel();
				CacheTuner.increaseLevel();
				if (!openPdfFile(pdfPath)) {
					return false;
				}
				if (pageCount <= 0) return false;

				if (AppUtils.isRecentFile(targetFile, maxAgeMillis /*default max age*/)) {
					return true;
				}

				int targetPage = desiredIndex;
				if (targetPage >= pageCount) targetPage = pageCount - 1;
				if (targetPage < 0) targetPage = 0;

				// Open page
				currentPage = pdfRenderer.openPage(targetPage);

				// Prepare render using recommended dimensions scaled up for sharpness
				int pageWidth = currentPage.getWidth(); //default 72 dpi
				int pageHeight = currentPage.getHeight(); //default 72 dpi
				int maxWidth = CacheTuner.getCacheSize();
				int maxHeight = CacheTuner.getCacheSizeMax();

				int width = pageWidth * 4;
				int height = pageHeight * 4;

				while (width > maxWidth || height > maxHeight) { // memory and cache size limit
					width = width / 2;
					height = height / 2;
				}
				while (width < 1024 || height < 1024) {
					width = width * 2;
					height = height * 2;
				}

				Bitmap bmp = null;
				boolean exception = true;
				try {
					bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					exception = false;
				} catch (OutOfMemoryError | Exception e0) {
				}
				if (exception) {
					try {
						bmp = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError | Exception e1) {
					}
				}
				if (bmp == null) return false;
				Canvas canvas = new Canvas(bmp);
				canvas.drawColor(Color.parseColor("#FFFFFFFF"));

				try {
					currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
				} catch (Exception e) {
					currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				}

				try {
					// Write the page as JPEG (quality 80)
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);

					FileOutputStream fos = new FileOutputStream(targetFile, false);
					try {
						fos.write(out.toByteArray());
					} finally {
						fos.close();
					}
					out.close();
				} catch (OutOfMemoryError | Exception e2) {
					return false;
				}

				markCached(targetFile);
			} finally {
				CacheTuner.resetLevel();
				if (currentPage != null) {
					currentPage.close();
				}
			}
		} catch (Exception e2) {
			return false;
		}
		return true;
	}

	public boolean extractEpub(Context context, DocumentNode sel, String targetPath, String epubPath, String entryName) {
		if (sel == null) return false;
		DocumentNode pNode;
		byte[] data;
		try {
			pNode = sel.getParent();
			if (pNode == null) return false;

			FileType type = FileType.detectType(pNode.getEntryName());
			if (type != FileType.EPUB) return false;

			String epubPath2 = pNode.getEntryName();

			try {
				String packet = pNode.getArchive().password;
				if (packet == null || packet.isEmpty() || !pNode.getArchive().password.equalsIgnoreCase(epubPath2)) {
					pNode.getArchive().reset();

					cacheEntry(context, pNode, epubPath, entryName, sel);
					if (!pNode.parseEpub(context, pNode, epubPath)) return false;

				}
			} catch (Exception e1) {
			}

			// Make room in the file cache
			evictCache(targetPath);

			if (!BookNavigator.getImageUse() && BookNavigator.getFitWidth() && AppUtils.hasExtension(entryName, FileExtensions.getRawImageExts())) {
				if (!pNode.getArchive().extractFile(targetPath, entryName)) return false;
				markCached(targetPath);
				return true;
			}

			if (AppUtils.hasExtension(entryName, FileExtensions.getRawImageExts())) {
				String imgName = HtmlToText.resolvePath(opfDir, entryName);
				outputPath = targetPath;
				if (AppUtils.isRecentFile(targetPath, maxAgeMillis /*default max age*/)) {
					markCached(targetPath);
					return true;
				}
				if (cacheEntry(context, pNode, targetPath, imgName, pNode)) {
					markCached(targetPath);
					return true;
				}
			}

			data = pNode.getArchive().readBytes(entryName);
		} catch (Exception e2) {
			return false;
		}
		if (data == null) return false;

		try {
			spineHrefs = null;
			List<String> imageRefs = extractImageRefs(pNode, data, entryName);
			if(imageRefs != null){
				spineHrefs = imageRefs;
			}
			StringBuilder text = new StringBuilder();
			if (imageRefs != null) {
				for (int i = 0; i < imageRefs.size(); i++){
					String ref = imageRefs.get(i).trim();
					String refPath = HtmlToText.resolvePath(opfDir, ref);
					text.append(refPath);
					text.append('\n');
					String src = pNode.getPathWith(context, pNode, "/", false) + "/" + entryName + "/" + refPath;
					src = src.replace("//", "/");
					src = src.replace("//", "/");
					String srcCachePath = AppUtils.getCacheFilePath(context, src);
					outputPath = srcCachePath;
					if (!AppUtils.isRecentFile(srcCachePath, maxAgeMillis /*default max age*/)) {
						cacheEntry(context, pNode, srcCachePath, refPath, pNode);
					}
				}
				pageCount = this.getChildren().size();
				OutputStream os = null;
				os = ImageStorage.openOutputStream2(context, targetPath + FileExtensions.getEzimgExt());
				if(os != null){
					AppUtils.writeBytes(context, os, text.toString().getBytes());
				}
				markCached(targetPath + FileExtensions.getEzimgExt());
			}else {
				String hiddenImage = "(Hide image)";
				if (BookNavigator.getImageSkipTextId() > 0) {
					hiddenImage = AppUtils.getStringResource(context, BookNavigator.getImageSkipTextId());
				}
				text.append(HtmlToText.toText(0, new String(data), baseDir, hiddenImage, BookNavigator.getDoublePage(), BookNavigator.getImageUse(), BookNavigator.getLinkUse()));
				String txtFile = text.toString().trim();
				text = new StringBuilder(txtFile);

				// Extract the images referenced by the text and point the map at their cached copies
				if (HtmlToText.isImageFound()){
					KeyValueStore hashMap = HtmlToText.getImageMap();
					for(int tmp_idx=0; tmp_idx < hashMap.size(); tmp_idx++){
						String imageName = hashMap.getValue(tmp_idx);
						imageName = HtmlToText.resolvePath(baseDir, imageName);
						String src = pNode.getPathWith(context, pNode, "/", false) + "/" + entryName + "/" + imageName;
						src = src.replace("//", "/");
						src = src.replace("//", "/");
						String srcCachePath = AppUtils.getCacheFilePath(context, src);
						if (!AppUtils.isRecentFile(srcCachePath, maxAgeMillis /*default max age*/)) {
							if (cacheEntry(context, pNode, srcCachePath, imageName, pNode)){
								hashMap.put(hashMap.getKey(tmp_idx), srcCachePath);
							}
						}else{
							hashMap.put(hashMap.getKey(tmp_idx), srcCachePath);
						}
					}
				}
			}

			OutputStream os = null;
			os = ImageStorage.openOutputStream2(context, targetPath);
			if(os != null){
				AppUtils.writeBytes(context, os, text.toString().getBytes());
			}
			markCached(targetPath);
		} catch (Exception e3) {
		}
		return true;
	}

	public boolean extractIss(Context context, DocumentNode pNode, String outputPath, String issPath2) {
		evictCache(outputPath);
		CharBuffer charOut = new CharBuffer();
		CharBuffer temp = new CharBuffer();
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(new File(issPath2));

			byte[] aH = new byte[2];
			byte[] nT = new byte[2];
			byte[] entries = new byte[64];
			ByteBuffer bufH = ByteBuffer.wrap(aH);
			ByteBuffer bufT = ByteBuffer.wrap(nT);

			// Header words: at 0x96 the number of 5-byte records to skip, at 0x98 the number of 64-byte entries
			fis.getChannel().position(0x96L);
			fis.getChannel().read(bufH);
			int aWord = (aH[0] & 0xFF) + ((aH[1] & 0xFF) * 256);
			fis.getChannel().position(0x98L);
			fis.getChannel().read(bufT);
			int nItems = (nT[0] & 0xFF) + ((nT[1] & 0xFF) * 256);
			fis.getChannel().position(0x9A + 5*aWord);

			for (int i=0; i<nItems; i++) {
				Arrays.fill(entries, (byte) 0);
				ByteBuffer readBuf = ByteBuffer.wrap(entries);
				int nRead = fis.getChannel().read(readBuf);
				byte[] tmpBuf = readBuf.array();
				char char1 = '\u0000';
				int entryLen = 0;
				int len2 = 0;

				// Measure the zero-terminated entry; bytes of 0x80 and above start a two-byte character
				while (true) {
					if ((len2 < nRead) && (tmpBuf[len2] != 0)) {
						char1 = (char) tmpBuf[len2];
						if (char1 >= 0x80) {
							len2 += 2;
							entryLen += 2;
						}else{
							len2++;
							entryLen++;
						}
					}else {
						break;
					}
				}
				len2 = entryLen;
				temp.setBytesLen(tmpBuf, len2);
				KoreanTextDecoder.decodeKsSmToBuffer(context, temp, tmpBuf, len2);
				temp.trimEnd();
				charOut.appendChars(temp.chars, temp.size());
				charOut.appendChar('\n');
			}
		}catch (Exception e1){
			return false;
		}finally {
			if (fis != null){
				try {
					fis.close();
				} catch (Exception e){
				}
			}
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e){
				}
			}
		}

		try {
			fos = new FileOutputStream(new File(outputPath));
			fos.write(charOut.toBytes());
		} catch (Exception e){
			return false;
		}finally {
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e1){
				}
			}
		}
		return true;
	}

	public synchronized boolean renderPdfPage(Context mContext, String targetFile, String pdfPath, int desiredIndex) {
		// PdfRenderer requires API 21+
		if (AppUtils.isPreLollipop()) return false;

		// Make room in the file cache
		evictCache(targetFile);

		PdfRenderer.Page currentPage = null;
		try {
			try {
				CacheTuner.saveLevel();
				CacheTuner.increaseLevel();
				if (!openPdfPath(pdfPath)) {
					return false;
				}
				if (pageCount <= 0) return false;

				if (AppUtils.isRecentFile(targetFile, maxAgeMillis /*default max age*/)) {
					return true;
				}

				int targetPage = desiredIndex;
				if (targetPage >= pageCount) targetPage = pageCount - 1;
				if (targetPage < 0) targetPage = 0;

				// Open page
				currentPage = pdfRenderer.openPage(targetPage);

				// Prepare render using recommended dimensions scaled up for sharpness
				int pageWidth = currentPage.getWidth(); //default 72 dpi
				int pageHeight = currentPage.getHeight(); //default 72 dpi
				int maxWidth = CacheTuner.getCacheSize();
				int maxHeight = CacheTuner.getCacheSizeMax();

				int width = pageWidth * 4;
				int height = pageHeight * 4;

				while (width > maxWidth || height > maxHeight) { // memory and cache size limit
					width = width / 2;
					height = height / 2;
				}
				while (width < 1024 || height < 1024) {
					width = width * 2;
					height = height * 2;
				}

				Bitmap bmp = null;
				boolean exception = true;
				try {
					bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					exception = false;
				} catch (OutOfMemoryError | Exception e0) {
				}
				if (exception) {
					try {
						bmp = Bitmap.createBitmap(width / 2, height / 2, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError | Exception e1) {
					}
				}
				if (bmp == null) return false;
				Canvas canvas = new Canvas(bmp);
				canvas.drawColor(Color.parseColor("#FFFFFFFF"));

				try {
					currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
				} catch (Exception e) {
					currentPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				}

				try {
					// Write the page as JPEG (quality 80)
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);

					FileOutputStream fos = new FileOutputStream(targetFile, false);
					try {
						fos.write(out.toByteArray());
					} finally {
						fos.close();
					}
					out.close();
				} catch (OutOfMemoryError | Exception e2) {
					return false;
				}

				markCached(targetFile);
			} finally {
				CacheTuner.resetLevel();
				if (currentPage != null) {
					currentPage.close();
				}
			}
		} catch (Exception e2) {
			return false;
		}
		return true;
	}

	public boolean renderTiffPage(Context mContext, String targetFile, String tiffPath, int desiredIndex) {

		// Make room in the file cache
		evictCache(targetFile);
		try {
			if (!openEpubFile(tiffPath)) {
				return false;
			}

			if (renderer == null){
				return false;
			}
			if (pageCount <= 0) return false;

			if (AppUtils.isRecentFile(targetFile, maxAgeMillis /*default max age*/)) {
				return true;
			}

			int targetPage = desiredIndex;
			if (targetPage >= pageCount) targetPage = pageCount - 1;
			if (targetPage < 0) targetPage = 0;

			// Decode page
			Bitmap bmp = renderer.decodeDirectory(mContext, targetPage);
			if (bmp == null) return false;

			try {
				// Write the page as JPEG (quality 80)
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);

				FileOutputStream fos = new FileOutputStream(targetFile, false);
				try {
					fos.write(out.toByteArray());
				} finally {
					fos.close();
				}
				out.close();
			} catch (OutOfMemoryError | IOException e2) {
				return false;
			}
		} catch (Exception e2) {
			return false;
		}
		markCached(targetFile);
		return true;
	}

	public boolean extractZip(Context context, DocumentNode sel, String targetPath, String zipPath, String entryName) {
		if (sel == null) return false;
		DocumentNode pNode = sel.getParent();
		if (pNode == null) return false;

		FileType type = FileType.detectType(pNode.getEntryName());
		if (type != FileType.ZIP && type != FileType.PDF && type != FileType.TIFF) return false;

		try {
			String zipPath2 = pNode.getEntryName();

			String currentPassword = pNode.getArchive().password;
			if (currentPassword == null || currentPassword.isEmpty() || !pNode.getArchive().password.equalsIgnoreCase(zipPath2)) {
				pNode.getArchive().reset();

				cacheEntry(context, pNode, zipPath, entryName, sel);

				if (!pNode.getArchive().openArchive(zipPath, true)){
					BookNavigator.statusText = "invalid file";
					return false;
				}

			}
		}catch (Exception e2){
		}
		return cacheEntry(context, pNode, targetPath, entryName, sel);
	}

	public boolean selectEntry(Context context, String entry, boolean bForLoad) {
		if (entry == null || entry.isEmpty()) {
			return false;
		}
		String currentEntry = this.entryName;
		if (currentEntry == null || currentEntry.isEmpty() || !this.entryName.equalsIgnoreCase(entry)) {
			clearTree(this);
		}

		this.entryName = entry;
		this.current = this;
		if (bForLoad) {
			return this.loadAll(context);
		}
		return true;
	}

	public void setRootCurrent(DocumentNode c) {
		this.getRoot().current = c;
	}

	public void setCurrent(DocumentNode c) {
		this.current = c;
	}

	public void setParent(DocumentNode p) {
		this.parent = p;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean parseEpub(Context context, DocumentNode pNode, String archivePath) {
		try {
			pNode.getArchive().setKeepOpen(true);
			pNode.getArchive().clearEntries();
			pNode.getChildren().clear();
			FileEntry entry = FileEntry.parse(archivePath);
			if (entry == null) return false;
			String epubPath = entry.getPart(0);

			if(!AppUtils.hasExtension(epubPath, ".epub")){
				return false;
			}
			if (!pNode.getArchive().open(epubPath)){
				BookNavigator.statusText = "invalid file";
				pNode.getArchive().reset();
				return false;
			}

			BookNavigator.setCurrentPath("");
			List<String> archiveEntries = pNode.getArchive().getEntries();
			if(archiveEntries != null){
				// Embedded font: the first .ttf entry, else the last .otf entry
				String fppath = "";
				String tppath = "";
				int i = 0;
				while (true) {
					if (i >= archiveEntries.size()) {
						fppath = "";
						break;
					}
					fppath = archiveEntries.get(i);
					String extName = AppUtils.getExtension(fppath).toLowerCase();
					if (extName.equalsIgnoreCase(".ttf")){
						break;
					}
					if (extName.equalsIgnoreCase(".otf")){
						tppath = fppath;
					}
					i++;
				}
				if (!fppath.isEmpty()){
					tppath = fppath;
				}
				if (!tppath.isEmpty()) {
					BookNavigator.fontEntryName = tppath;
					String cacheParPath = AppUtils.getParentDirectory(AppUtils.getCacheFilePath(context, AppUtils.getExtension(tppath)));
					String cachePath = cacheParPath + AppUtils.getFileName(tppath);
					if (AppUtils.isRecentFile(cachePath, 0)){
						BookNavigator.setCurrentPath(cachePath);
					}else{
						if (pNode.getArchive().extractFile(cachePath, tppath)) {
							markCached(cachePath);
							BookNavigator.setCurrentPath(cachePath);
						}
					}
				}
			}

			ReadBuffer output = new ReadBuffer();
			if (!pNode.getArchive().readToBuffer(output,"META-INF/container.xml")) return false;
			CharBuffer container = new CharBuffer(output.data, output.size());
			CharBuffer buffer = new CharBuffer();
			if (!container.extractBetweenInto(buffer, 0, "<rootfile ", ">", true)) {
				return false;
			}

			KeyValueStore buffers = new KeyValueStore();
			HtmlToText.parseAttributes(buffer, buffers, false);
			String opfContent1;
			opfContent1 = AppUtils.urlDecode(buffers.getString("full-path"));
			if (opfContent1.isEmpty()) return false;
			String opfDir = AppUtils.getParentDirectory(opfContent1);
			baseDir = this.opfDir = AppUtils.stripTrailingSlash(opfDir);
			if (!pNode.getArchive().readToBuffer(output,opfContent1)) return false;

			CharBuffer opfContent = container;
			opfContent.setBytesLen(output.data, output.size());
			opfContent.replaceAllStr(0, "\\", "/", false);

			int namespaceIndex = opfContent.indexOfStr(0, 200, "<opf:", true);
			if (namespaceIndex >= 0) {
				return parseOpf(context, pNode, epubPath, opfContent1, opfContent);
			}

			pNode.direction = WritingMode.HORZ;
			HashMap<String, String> map1 = new HashMap<>();
			List<Pair<String, String>> tempList = new ArrayList<Pair<String, String>>();
			KeyValueStore tempPairs = new KeyValueStore();
			KeyValueStore tempPairs2 = new KeyValueStore();

			CharBuffer elementContainer = new CharBuffer();
			if (!opfContent.extractBetweenInto(elementContainer, 0, "<manifest", "</manifest>", true)){
				return false;
			}

			KeyValueStore otherPairs = new KeyValueStore();

			CharBuffer part1 = new CharBuffer();

			for (int nextIndex = 0; elementContainer.extractBetweenInto(part1, nextIndex, "<item", ">", true); ) {
				if (part1.size() <= 0){
					break;
				}
				nextIndex += part1.size();
				if (HtmlToText.parseAttributes(part1, tempPairs, false)) {
					String propString1 = tempPairs.getString("id");
					String propString2 = tempPairs.getString("media-type");
					if (propString1 == null || propString2 == null) {
						continue;
					}

					String href = AppUtils.urlDecode(tempPairs.getString("href"));
					int hashIndex = href.indexOf("#");
					if (hashIndex >= 0) {
						href = href.substring(0, hashIndex);
					}
					if (href.isEmpty() || propString1.isEmpty() || propString2.isEmpty()) {
						continue;
					}
					String relHref = HtmlToText.resolvePath(opfDir, href);
					String properties = tempPairs.getString("properties");
					if (propString2.contains("dtbncx") || properties.equalsIgnoreCase("nav")) {
						otherPairs.put(propString1, relHref);
					} else if (propString2.toLowerCase().contains("htm") || propString2.toLowerCase().contains("image")) {
						map1.put(propString1, relHref);
					}

				} else {
					continue;
				}
			}

			if (tempPairs.size() == 0) return false;
			if (otherPairs.size() == 0) otherPairs.put("toc", "toc.ncx");

			elementContainer = new CharBuffer();
			if (!opfContent.extractBetweenInto(elementContainer, 0, "<spine", "</spine>", true)){
				return false;
			}

			if (elementContainer.size() <= 0){
				return false;
			}

			opfContent.replaceFirstChars(0, elementContainer.getCopyOfChars(),null, false);

			if (elementContainer.extractBetweenInto(buffer, 0, "<spine", ">", true)) {
				int tmpIndex = buffer.indexOfStrFrom(0, "page-progression-direction", true);
				if (tmpIndex >= 0) {
					tmpIndex = buffer.indexOfStrFrom(0, "rtl", true);
					if (tmpIndex >= 0){
						pNode.direction = WritingMode.VERT_RTL;
					}else{
						tmpIndex = buffer.indexOfStrFrom(0, "ltr", true);
						if (tmpIndex >= 0){
							pNode.direction = WritingMode.VERT_LTR;
						}
					}
				}
			}

			String prevHref = "";
			for (int nextIndex = 0; elementContainer.size() > 0 && elementContainer.extractBetweenInto(part1, nextIndex, "<itemref", ">", true); ) {
				if (part1.size() <= 0){
					break;
				}
				nextIndex += part1.size();
				if (!HtmlToText.parseAttributes(part1, tempPairs, false)){
					continue;
				}
				String idref = tempPairs.getString("idref");
				if (idref == null || idref.isEmpty()){
					continue;
				}
				String temp = map1.get(idref);
				if(temp != null && !temp.isEmpty()){
					String temp2 = AppUtils.urlDecode(temp);
					temp2 = temp2.trim();
					if (prevHref.isEmpty() || !prevHref.equals(temp2)) {
						tempList.add(new Pair<String, String>(idref, temp2));
						prevHref = temp2;
					}
				}
			}

			// Read the table of contents (EPUB3 nav document or NCX) to label the spine items
			output.reset();
			String navPath = "";
			if (otherPairs.size() > 0){
				navPath = otherPairs.getValue(0);
			}
			if (!navPath.isEmpty()) {
				pNode.getArchive().readToBuffer(output, navPath);
			}

			if (output.size() > 0) {
				CharBuffer anchorBlock = new CharBuffer(output.data, output.size());
				anchorBlock.replaceAllStr(0, "\\", "/", false);
				CharBuffer temp = new CharBuffer();
				boolean epub3 = false;
				CharBuffer epub3Buffer = new CharBuffer();
				int startPos = 0;
				// Keep the last of the leading <nav> blocks that carry an epub:type
				while(true){
					int headPos = anchorBlock.indexOfStrFrom(startPos, "<nav", true);
					if(headPos >= 0){
						int tailPos = anchorBlock.indexOfStrFrom(headPos + 4, "</nav>", true);
						if(tailPos >= 0){
							startPos = tailPos + 5;
							buffer.clear();
							buffer.appendRange(anchorBlock.chars, headPos, startPos - headPos);
							int epubTypePos = buffer.indexOfStrFrom(0, "epub:type", false);
							if(epubTypePos >= 0){
								epub3Buffer.setBuffer(buffer);
								epub3 = true;
								continue;
							}
						}
					}
					break;
				}
				if(epub3){
					anchorBlock.setBuffer(epub3Buffer);
					String liBlock;
					String fontDirName = AppUtils.getParentDirectory(navPath);
					List<Integer> offsets = new ArrayList<Integer>();
					int olDepth = 0;
					int liDepth = 0;
					for (int index = 0; index < anchorBlock.size(); index++){
						if(anchorBlock.chars[index] == '<'){
							if ((index + 3 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<ol", 3, true) == 0)) {
								olDepth++;
							}
							if ((index + 4 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "</ol>", 4, true) == 0)) {
								olDepth--;
							}
							if ((index + 3 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<li", 3, true) == 0)) {
								liDepth++;
								offsets.add(0, index);
							} else if ((index + 5 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "</li>", 5, true) == 0)) {
								if (offsets.size() <= 0){
									break;
								}
								int proc_idx = offsets.get(0);
								offsets.remove(0);
								liDepth--;
								liBlock = anchorBlock.substring(proc_idx, index + 5 - proc_idx);
								if (offsets.size() <= 0 && liDepth <= 0){
									temp.setStr(liBlock);
									if (temp.extractBetweenInto(temp, 0, "<a", "</a>", true)) {
										int tmpIndex = temp.indexOfStrFrom(0, "href", true);
										if (tmpIndex >= 0) {
											if (!temp.extractBetweenInto(buffer, tmpIndex, "\"","\"", false)){
												return false;
											}
											tmpIndex += buffer.size();
											buffer.removeChar(0, '"', false);
											int pos = buffer.indexOfStrFrom(0, "#", false);
											if(pos >= 0){
												buffer.truncate(pos);
											}
											String key = HtmlToText.resolveUrl(fontDirName, AppUtils.urlDecode(buffer.asString()).trim()).toLowerCase();
											if (!temp.extractBetweenInto(buffer, tmpIndex, ">","<", false)){
												return false;
											}
											CharBuffer value = new CharBuffer(buffer.substring(1, buffer.size() - 2));
											if (value.size() == 0) continue;
											if (value.indexOfChar(1, '\n', false) >= 0){
												String[] parts = value.asString().split("\\n");
												value.clear();
												for (String part: parts){
													String part2 = part.trim();
													if (part2.isEmpty()) continue;
													if (value.size() == 0){
														value.appendStr(part2);
													}else{
														value.appendChar(' ').appendStr(part2);
													}
												}
												value.prepend(0,indexTag(olDepth - 1));
											}
											String val = value.asString();
											if(val.isEmpty() || key.isEmpty()) continue;
											tempPairs2.put(key.toLowerCase(), val);
										}
									}
								}
							}
						}
					}
				}else{
					String text3 = "";
					CharBuffer div4 = new CharBuffer();
					int depth = 0;
					for (int index = 0; index < anchorBlock.size(); index++) {
						if ((index + 9 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<navPoint", 9, true) == 0)) {
							depth++;
						} else if ((index + 11 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "</navPoint>", 11, true) == 0)) {
							depth--;
						} else if ((index + 9 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<navLabel", 9, true) == 0)) {
							if (!anchorBlock.extractBetweenInto(div4, index, "<navLabel", "</navLabel>", true)){
								break;
							}
							if (!div4.extractBetweenInto(buffer, 0, "<text>", "</text>", true)){
								text3 = "";
							} else {
								buffer.replaceAllAfterStr(0, "<", ">", "", true);
								text3 = buffer.asString();
								if (!text3.isEmpty()){
									text3 = indexTag(depth - 1) + text3;
								}
							}
						} else if ((index + 8 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<content", 8, true) == 0)) {
							if (!anchorBlock.extractBetweenInto(buffer, index, "<content", ">", true)){
								break;
							}
							if (!buffer.extractBetweenInto(buffer, 0, "\"", "\"", false)){
								return false;
							}
							buffer.replaceAllStr(0, "\"", "", false);
							int pos = buffer.indexOfStrFrom(0, "#", false);
							if(pos >= 0){
								buffer.truncate(pos);
							}
							String key = HtmlToText.resolveUrl(opfDir, AppUtils.urlDecode(buffer.asString()).trim()).toLowerCase();
							if (text3.isEmpty() || key.isEmpty()) continue;
							tempPairs2.put(key.toLowerCase(), text3);
						}
					}
				}
			}
			int label_count = 0;
			for (int i = 0; i < tempList.size(); i++) {
				Pair<String, String> pair = tempList.get(i);
				String tmpValue = tempPairs2.getString(pair.second.toLowerCase());
				tmpValue = tmpValue.replace("&nbsp;", " ");
				tmpValue = tmpValue.replace("\n", " ");
				tmpValue = tmpValue.replace("  ", " ");
				if (tmpValue.isEmpty()){
				}else{
					label_count++;
				}
			}

			for (int i = 0; i < tempList.size(); i++) {
				Pair<String, String> s = tempList.get(i);
				String label = tempPairs2.getString(s.second.toLowerCase());
				label = label.replace("&nbsp;", " ");
				label = label.replace("\n", " ");
				label = label.replace("  ", " ");
				if (i == 0) {
					if (label.isEmpty() && BookNavigator.getListBeginTextId() > 0) {
						label = AppUtils.getStringResource(context, BookNavigator.getListBeginTextId());
					}
				}
				if (label_count == 0){
					if (label == null || label.isEmpty()){
						label = s.first;
					}
				}

				DocumentNode element = new DocumentNode(pNode);
				element.selectEntry(context, s.second, false);
				element.setParent(pNode);
				pNode.getRoot().setCurrent(element);
				element.label = label;
				element.direction = pNode.direction;
				pNode.getChildren().add(element);
			}

			label_count = 0;
			for(int i = 0; i < pNode.getChildren().size(); i++){
				DocumentNode e = pNode.getChildren().get(i);
				if(!e.getLabel().isEmpty() && !e.getLabel().contains("_$$$_")){
					label_count++;
				}
			}
			for(int i = 0; i < pNode.getChildren().size(); i++){
				DocumentNode e = pNode.getChildren().get(i);
				if(e.getLabel().contains("_$$$_")){
					if (label_count > 1){
						e.label = "";
					}else{
						String label = e.getLabel();
						label = label.replace("_$$$_", "");
						e.label = label;
					}
				}

			}

			if (pNode.getChildren().size() > 0) {
				return true;
			}
			return false;
		} catch (OutOfMemoryError | Exception e) {
			return false;
		}
	}

	public boolean parseOpf(Context context, DocumentNode pNode, String epubPath, String opfPath, CharBuffer opfContent) {
		try {
			pNode.direction = WritingMode.HORZ;
			HashMap<String, String> map1 = new HashMap<>();
			List<Pair<String, String>> tempList = new ArrayList<Pair<String, String>>();
			KeyValueStore tempPairs2 = new KeyValueStore();
			KeyValueStore buffers = new KeyValueStore();
			CharBuffer buffer = new CharBuffer();
			CharBuffer elementContainer = new CharBuffer();
			if (!opfContent.extractBetweenInto(elementContainer, 0, "<opf:manifest", "</opf:manifest>", true)){
				return false;
			}

			KeyValueStore otherPairs = new KeyValueStore();
			CharBuffer part1 = new CharBuffer();
			for (int nextIndex = 0; elementContainer.extractBetweenInto(part1, nextIndex, "<opf:item", ">", true); ) {
				if (part1.size() <= 0){
					break;
				}
				nextIndex += part1.size();
				if (HtmlToText.parseAttributes(part1, buffers, false)) {
					String propString1 = buffers.getString("id");
					String propString2 = buffers.getString("media-type");
					if (propString1 == null || propString2 == null) {
						continue;
					}

					String href = AppUtils.urlDecode(buffers.getString("href"));
					int hashIndex = href.indexOf("#");
					if (hashIndex >= 0) {
						href = href.substring(0, hashIndex);
					}
					if (href.isEmpty() || propString1.isEmpty() || propString2.isEmpty()) {
						continue;
					}
					String relHref = HtmlToText.resolvePath(opfDir, href);
					String properties = buffers.getString("properties");
					if (propString2.contains("dtbncx") || properties.equalsIgnoreCase("nav")) {
						otherPairs.put(propString1, relHref);
					} else if (propString2.toLowerCase().contains("htm") || propString2.toLowerCase().contains("image")) {
						map1.put(propString1, relHref);
					}

				} else {
					continue;
				}
			}

			if (buffers.size() == 0) return false;
			if (otherPairs.size() == 0) otherPairs.put("toc", "toc.ncx");

			elementContainer = new CharBuffer();
			if (!opfContent.extractBetweenInto(elementContainer, 0, "<opf:spine", "</opf:spine>", true)){
				return false;
			}

			if (elementContainer.size() <= 0){
				return false;
			}

			opfContent.replaceFirstChars(0, elementContainer.getCopyOfChars(),null, false);

			if (elementContainer.extractBetweenInto(buffer, 0, "<opf:spine", ">", true)) {
				int tmpIndex = buffer.indexOfStrFrom(0, "page-progression-direction", true);
				if (tmpIndex >= 0) {
					tmpIndex = buffer.indexOfStrFrom(0, "rtl", true);
					if (tmpIndex >= 0){
						pNode.direction = WritingMode.VERT_RTL;
					}else{
						tmpIndex = buffer.indexOfStrFrom(0, "ltr", true);
						if (tmpIndex >= 0){
							pNode.direction = WritingMode.VERT_LTR;
						}
					}
				}
			}

			String prevHref = "";
			for (int nextIndex = 0; elementContainer.size() > 0 && elementContainer.extractBetweenInto(part1, nextIndex, "<opf:itemref", ">", true); ) {
				if (part1.size() <= 0){
					break;
				}
				nextIndex += part1.size();
				if (!HtmlToText.parseAttributes(part1, buffers, false)){
					continue;
				}
				String idref = buffers.getString("idref");
				if (idref == null || idref.isEmpty()){
					continue;
				}
				String temp = map1.get(idref);
				if(temp != null && !temp.isEmpty()){
					String temp2 = AppUtils.urlDecode(temp);
					temp2 = temp2.trim();
					if (prevHref.isEmpty() || !prevHref.equals(temp2)) {
						tempList.add(new Pair<String, String>(idref, temp2));
						prevHref = temp2;
					}
				}
			}

			// Read the table of contents (EPUB3 nav document or NCX) to label the spine items
			String navPath = "";
			if (otherPairs.size() > 0){
				navPath = otherPairs.getValue(0);
			}
			byte[] output = null;
			if (!navPath.isEmpty()) {
				output = pNode.getArchive().readBytes(navPath);
			}

			if (output != null) {
				CharBuffer anchorBlock = new CharBuffer(output);
				anchorBlock.replaceAllStr(0, "\\", "/", false);
				CharBuffer temp = new CharBuffer();
				boolean epub3 = false;
				CharBuffer epub3Buffer = new CharBuffer();
				int startPos = 0;
				// Keep the last of the leading <nav> blocks that carry an epub:type
				while(true){
					int headPos = anchorBlock.indexOfStrFrom(startPos, "<nav", true);
					if(headPos >= 0){
						int tailPos = anchorBlock.indexOfStrFrom(headPos + 4, "</nav>", true);
						if(tailPos >= 0){
							startPos = tailPos + 5;
							buffer.clear();
							buffer.appendRange(anchorBlock.chars, headPos, startPos - headPos);
							int epubTypePos = buffer.indexOfStrFrom(0, "epub:type", false);
							if(epubTypePos >= 0){
								epub3Buffer.setBuffer(buffer);
								epub3 = true;
								continue;
							}
						}
					}
					break;
				}
				if(epub3){
					anchorBlock.setBuffer(epub3Buffer);
					String liBlock;
					String fontDirName = AppUtils.getParentDirectory(navPath);
					List<Integer> offsets = new ArrayList<Integer>();
					int olDepth = 0;
					int liDepth = 0;
					for (int index = 0; index < anchorBlock.size(); index++){
						if(anchorBlock.chars[index] == '<'){
							if ((index + 3 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<ol", 3, true) == 0)) {
								olDepth++;
							}
							if ((index + 4 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "</ol>", 4, true) == 0)) {
								olDepth--;
							}
							if ((index + 3 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<li", 3, true) == 0)) {
								liDepth++;
								offsets.add(0, index);
							} else if ((index + 5 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "</li>", 5, true) == 0)) {
								if (offsets.size() <= 0){
									break;
								}
								int proc_idx = offsets.get(0);
								offsets.remove(0);
								liDepth--;
								liBlock = anchorBlock.substring(proc_idx, index + 5 - proc_idx);
								if (offsets.size() <= 0 && liDepth <= 0){
									temp.setStr(liBlock);
									if (temp.extractBetweenInto(temp, 0, "<a", "</a>", true)) {
										int tmpIndex = temp.indexOfStrFrom(0, "href", true);
										if (tmpIndex >= 0) {
											if (!temp.extractBetweenInto(buffer, tmpIndex, "\"","\"", false)){
												return false;
											}
											tmpIndex += buffer.size();
											buffer.removeChar(0, '"', false);
											int pos = buffer.indexOfStrFrom(0, "#", false);
											if(pos >= 0){
												buffer.truncate(pos);
											}
											String key = HtmlToText.resolveUrl(fontDirName, AppUtils.urlDecode(buffer.asString()).trim()).toLowerCase();
											if (!temp.extractBetweenInto(buffer, tmpIndex, ">","<", false)){
												return false;
											}
											CharBuffer value = new CharBuffer(buffer.substring(1, buffer.size() - 2));
											if (value.size() == 0) continue;
											if (value.indexOfChar(1, '\n', false) >= 0){
												String[] parts = value.asString().split("\\n");
												value.clear();
												for (String part: parts){
													String part2 = part.trim();
													if (part2.isEmpty()) continue;
													if (value.size() == 0){
														value.appendStr(part2);
													}else{
														value.appendChar(' ').appendStr(part2);
													}
												}
												value.prepend(0,indexTag(olDepth - 1));
											}
											String val = value.asString();
											if(val.isEmpty() || key.isEmpty()) continue;
											tempPairs2.put(key.toLowerCase(), val);
										}
									}
								}
							}
						}
					}
				}else{
					String text3 = "";
					CharBuffer div4 = new CharBuffer();
					int depth = 0;
					for (int index = 0; index < anchorBlock.size(); index++) {
						if ((index + 9 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<navPoint", 9, true) == 0)) {
							depth++;
						} else if ((index + 11 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "</navPoint>", 11, true) == 0)) {
							depth--;
						} else if ((index + 9 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<navLabel", 9, true) == 0)) {
							if (!anchorBlock.extractBetweenInto(div4, index, "<navLabel", "</navLabel>", true)){
								break;
							}
							if (!div4.extractBetweenInto(buffer, 0, "<text>", "</text>", true)){
								text3 = "";
							} else {
								buffer.replaceAllAfterStr(0, "<", ">", "", true);
								text3 = buffer.asString();
								if (!text3.isEmpty()){
									text3 = indexTag(depth - 1) + text3;
								}
							}
						} else if ((index + 8 < anchorBlock.size()) && (anchorBlock.compareRangeStr(index, "<content", 8, true) == 0)) {
							if (!anchorBlock.extractBetweenInto(buffer, index, "<content", ">", true)){
								break;
							}
							if (!buffer.extractBetweenInto(buffer, 0, "\"", "\"", false)){
								return false;
							}
							buffer.replaceAllStr(0, "\"", "", false);
							int pos = buffer.indexOfStrFrom(0, "#", false);
							if(pos >= 0){
								buffer.truncate(pos);
							}
							String key = buffer.asString();
							key = AppUtils.urlDecode(key).trim();
							key = HtmlToText.resolveUrl(opfDir, key).toLowerCase();
							if (text3.isEmpty() || key.isEmpty()) continue;
							tempPairs2.put(key.toLowerCase(), text3);
						}
					}
				}
			}
			int label_count = 0;
			for (int i = 0; i < tempList.size(); i++) {
				Pair<String, String> pair = tempList.get(i);
				String tmpValue = tempPairs2.getString(pair.second.toLowerCase());
				tmpValue = tmpValue.replace("&nbsp;", " ");
				tmpValue = tmpValue.replace("\n", " ");
				tmpValue = tmpValue.replace("  ", " ");
				if (tmpValue.isEmpty()){
				}else{
					label_count++;
				}
			}

			for (int i = 0; i < tempList.size(); i++) {
				Pair<String, String> s = tempList.get(i);
				String label = tempPairs2.getString(s.second.toLowerCase());
				label = label.replace("&nbsp;", " ");
				label = label.replace("\n", " ");
				label = label.replace("  ", " ");
				if (i == 0) {
					if (label.isEmpty() && BookNavigator.getListBeginTextId() > 0) {
						label = AppUtils.getStringResource(context, BookNavigator.getListBeginTextId());
					}
				}
				if (label_count == 0){
					if (label == null || label.isEmpty()){
						label = s.first;
					}
				}

				DocumentNode element = new DocumentNode(pNode);
				element.selectEntry(context, s.second, false);
				element.setParent(pNode);
				pNode.getRoot().setCurrent(element);
				element.label = label;
				element.direction = pNode.direction;
				pNode.getChildren().add(element);
			}

			label_count = 0;
			for(int i = 0; i < pNode.getChildren().size(); i++){
				DocumentNode e = pNode.getChildren().get(i);
				if(!e.getLabel().isEmpty() && !e.getLabel().contains("_$$$_")){
					label_count++;
				}
			}
			for(int i = 0; i < pNode.getChildren().size(); i++){
				DocumentNode e = pNode.getChildren().get(i);
				if(e.getLabel().contains("_$$$_")){
					if (label_count > 1){
						e.label = "";
					}else{
						String label = e.getLabel();
						label = label.replace("_$$$_", "");
						e.label = label;
					}
				}

			}

			if (pNode.getChildren().size() > 0) {
				return true;
			}
			return false;
		} catch (OutOfMemoryError | Exception e) {
			return false;
		}
	}

	public void clearTree(DocumentNode node) {
		if (node == null) node = this;
		try {
			for (DocumentNode n : node.getChildren()) {
				clearTree(n);
			}
			node.entryName = "";
			node.sortKey = null;
			node.parent = null;
			List<DocumentNode> children = node.getChildren();
			if (children != null) children.clear();
			releaseArchive(node);
		} catch (Exception e){
		}
	}

	public void releaseArchive(DocumentNode node) {
		Lock lock = null;
		try {
			lock = StorageLock.writeLock();
			if (lock == null) return;
			if (node != null) {
				if (node.archive != null) {
					try {
						node.getArchive().reset();
					} catch (Exception e){
					}
					node.archive = null;
				}
			}
		} finally {
			if (lock != null) {
				StorageLock.releaseLock(lock);
			}
		}
	}

	protected int getPageTotal(){
		try{
			int itemCount = 0;
			DocumentNode currentNode = this.getCurrent();
			if (currentNode != null){
				FileType type = FileType.detectType(currentNode.getEntryName());
				if (type != FileType.ZIP && type != FileType.EPUB
						&& type != FileType.PDF && type != FileType.TIFF){
					DocumentNode parent = currentNode.getParent();
					if (parent != null){
						type = FileType.detectType(parent.getEntryName());
						if (type == FileType.ZIP || type == FileType.EPUB
								|| type == FileType.PDF || type == FileType.TIFF){
							currentNode = parent;
						}
					}
				}
				type = FileType.detectType(currentNode.getEntryName());
				itemCount = currentNode.getChildren().size();
				if (itemCount <= 0
						&& type != FileType.ZIP && type != FileType.EPUB
						&& type != FileType.PDF && type != FileType.TIFF){
					itemCount = 1;
				}
			}
			return itemCount;
		}catch (Exception e){
			return 0;
		}
	}

	public List<DocumentNode> getChildren() {
		try {
			if (this.children == null) {
				this.children = new ArrayList<DocumentNode>();
			}
		} catch (Exception e){
		}
		return this.children;
	}

	public String getMetadata(Context context, DocumentNode pNode) {
		try {
			String fullPath = this.getFullPath(context, pNode);
			FileEntry entry = FileEntry.parse(fullPath);
			if (entry == null) return "";
			entry.setStartPage(getPageIndex());
			entry.setOffset(getPageTotal());
			return entry.toString();
		}catch (Exception e){
			return "";
		}
	}

	public String getFullPath(Context context, DocumentNode pNode) {
		String pathWith = this.buildPath(context, pNode, null, "\t", false);
		return pathWith;
	}

	public String getPathWith(Context context, DocumentNode pNode, String sep, boolean bCache) {
		String pathWith = this.buildPath(context, pNode, null, sep, bCache);
		return pathWith;
	}

	public String buildPath(Context context, DocumentNode pNode, String entry, String sep, boolean bCache) {
		if (bCache) sep = "/";
		if (pNode == null) pNode = this;
		if (entry == null || entry.isEmpty()) {
			entry = pNode.getEntryName();
		}
		StringBuilder pathBuilder = new StringBuilder();
		pathBuilder.append(entry);

		try {
			FileType type = FileType.detectTypeWithIss(pNode.getEntryName());
			if (bCache && type == FileType.ISS){
				String issPath = pathBuilder.toString() + ".txt";
				return AppUtils.getCacheFilePath(context, issPath);
			}

			int i = 0;
			DocumentNode current = pNode;
			while (current.getParent() != null) {
				i++;
				if (current.getParent().getEntryName().startsWith("/")) {
					int idx = pathBuilder.indexOf(current.getParent().getEntryName());
					if (idx == 0){
						break;
					}
				}
				pathBuilder.insert(0, current.getParent().getEntryName() + sep);
				current = current.getParent();
			}

			if (bCache) {
				// Pages of PDF/TIFF files are cached as .jpg, EPUB entries as .txt
				int pdfPos = -1;
				int i2 = 0;
				String pdfPath = "";
				pdfPos = pathBuilder.toString().toLowerCase().lastIndexOf(".pdf/");
				if(pdfPos >= 0){
					pdfPath = AppUtils.getParentDirectory(pathBuilder.substring(0, pdfPos + 5));
					if (new File(pdfPath).isDirectory()){
						pdfPos = -1;
					}
				}

				if (pdfPos < 0){
					pdfPos = pathBuilder.toString().toLowerCase().lastIndexOf(".tif/");
					if(pdfPos >= 0){
						pdfPath = AppUtils.getParentDirectory(pathBuilder.substring(0, pdfPos + 5));
						if (new File(pdfPath).isDirectory()){
							pdfPos = -1;
						}
					}else{
						pdfPos = pathBuilder.toString().toLowerCase().lastIndexOf(".tiff/");
						if(pdfPos >= 0){
							pdfPath = AppUtils.getParentDirectory(pathBuilder.substring(0, pdfPos + 6));
							if (new File(pdfPath).isDirectory()){
								pdfPos = -1;
							}
						}
					}
				}

				i2 = pathBuilder.toString().toLowerCase().lastIndexOf(".epub/");
				if (i2 >= 0) {
					pdfPath = AppUtils.getParentDirectory(pathBuilder.substring(0, i2 + 6));
					if (new File(pdfPath).isDirectory()) {
						i2 = -1;
					}
				}

				if (pdfPos >= i2) {
					if (pdfPos >= 0 && !AppUtils.getExtension(pathBuilder.toString()).equalsIgnoreCase(".jpg")) {
						pathBuilder.append(".jpg");
					}
				} else if (i2 >= 0 && !AppUtils.getExtension(pathBuilder.toString()).equalsIgnoreCase(".txt")) {
					pathBuilder.append(".txt");
				}
			}

			if (AppUtils.hasExtension(entry, FileExtensions.getImageExtsNoPdf())){
				if (!AppUtils.hasExtension(pathBuilder.toString(), FileExtensions.getImageExtsNoPdf())){
					pathBuilder.append(AppUtils.getExtension(entry));
				}
			}

			if (i != 0 && bCache) {
				long modified = 0;
				if (pNode.getParent() != null){
					try {
						if (pNode.getParent().getArchive() != null){
							modified = pNode.getParent().getArchive().getEntrySize(entry);
						}
					}catch (Exception e0){}
				}
				String fullPath = pathBuilder.toString();
				if(useThumbnail){
					String parDir = AppUtils.getParentDirectory(fullPath);
					fullPath = AppUtils.addTrailingSlash(parDir) + "ez_thumb_" + AppUtils.getFileName(fullPath);
				}

				pathBuilder = new StringBuilder(AppUtils.buildCacheFileName(context, fullPath, modified));
			}
			return pathBuilder.toString();
		}catch (Exception e){
			return pathBuilder.toString();
		}
	}

	public String resolveHref(String entry, String href) {
		String path = opfDir;
		if (path.isEmpty()){
			path = AppUtils.getParentDirectory(entry);
		}
		String hrefPath = HtmlToText.resolveUrl(path, href);
		return hrefPath;
	}

	public List<String> extractImageRefs(DocumentNode pNode, byte[] data, String href2) {
		List<String> page = null;
		try {
			if (BookNavigator.getImageUse()){
				return null;
			}

			List<DocumentNode> children = pNode.getChildren();
			if (children != null && children.size() > 0) {
				boolean imagesOnly = true;
				List<String> tempList = new ArrayList<String>();
				for (DocumentNode e : children) {
					if (!AppUtils.hasExtension(e.getEntryName(), FileExtensions.getImageExtsNoPdf())) {
						imagesOnly = false;
						break;
					}
					tempList.add(e.getEntryName());
				}
				if (imagesOnly) return tempList;
			}
			if (data == null) return page;
			CharBuffer textBuf = new CharBuffer(data);
			page = textBuf.extractTagValuesStr(0, "<", ">", "img", "image", true);
			if (page == null) return null;
			if (page.size() <= 0) return null;
			KeyValueStore buffers = new KeyValueStore();
			for (int idx = page.size() - 1; idx >= 0; idx--) {
				buffers.clear();
				textBuf = new CharBuffer(page.get(idx));
				textBuf.replaceFirstStr(0, "<img ", "< ", true);
				textBuf.replaceFirstStr(0, "<image ", "< ", true);
				HtmlToText.parseAttributes(textBuf, buffers, false);
				String rawVal = buffers.getString("src");
				if(rawVal == null || rawVal.isEmpty()){
					rawVal = buffers.getString("xlink:href");
				}
				if(rawVal != null && !rawVal.isEmpty()){
					String resolved = resolveHref(href2, rawVal);
					page.set(idx, resolved);
				}else{
					page.remove(idx);
				}
			}
		} catch (Exception e2) {
			return null;
		}
		if (page != null && page.size() > 0) return page;
		return null;
	}

	public String getEntryName() {
		if (this.entryName == null) {
			this.entryName = "";
		}
		return this.entryName;
	}

	public String getSortKey() {
		if (this.sortKey == null || this.sortKey.isEmpty()) {
			this.sortKey = CacheKeys.toCacheKey(this.entryName);
		}
		return this.sortKey;
	}

	public String getLabel() {
		if (this.label == null) {
			this.label = "";
		}
		return this.label;
	}

	public DocumentNode getCurrent() {
		return this.current;
	}

	public DocumentNode getOwner() {
		return this.parent;
	}

	public DocumentNode getParent() {
		return this.parent;
	}

	protected int getPageIndex(){
		try{
			int itemIndex = -1;
			DocumentNode currentNode = this.getCurrent();
			if (currentNode != null){
				String entryName = currentNode.getEntryName();
				FileType type = FileType.detectType(currentNode.getEntryName());
				if (type != FileType.ZIP && type != FileType.EPUB
						&& type != FileType.PDF && type != FileType.TIFF){
					DocumentNode parent = currentNode.getParent();
					if (parent != null){
						type = FileType.detectType(parent.getEntryName());
						if (type == FileType.ZIP || type == FileType.EPUB
								|| type == FileType.PDF || type == FileType.TIFF) {
							currentNode = parent;
						}
					}
				}
				itemIndex = currentNode.indexOfEntry(currentNode.getChildren(), entryName);
				if (itemIndex < 0) itemIndex = 0;
				return itemIndex;
			}
		}catch (Exception e){}
		return -1;
	}

	public DocumentNode getRoot() {
		DocumentNode n = this;
		try {
			while (n.getParent() != null && n.getParent() != null) {
				n = n.getParent();
			}
			return n;
		} catch (Exception e) { return this; }
	}
}
