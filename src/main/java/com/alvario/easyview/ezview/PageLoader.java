/*
 * Opens a document reference through the inherited openDocument. It then works out the page list,
 * the current page and the page count, and records the result in the caller's anchor entry, the
 * file history and the static current-file fields of AppSettings. Page names come from a list file
 * named after the current name plus getEzimgExt when a recent one exists, and from the shared
 * renderer otherwise. resolveCachedPages separately caches the sibling files of the current image,
 * local or remote, in pageNames keyed by cachedName. getPageIndex and getPageTotal fall back to
 * currentPage and countPages when it reports false.
 */
package com.alvario.easyview.ezview;

import androidx.appcompat.app.AppCompatActivity;

import app.catalog.AppUtils;
import app.catalog.FileEntry;
import app.catalog.FileExtensions;
import app.catalog.FileSearcher;
import app.catalog.FileType;

import com.alvario.easyview.other.FileListItemBinder;
import com.alvario.easyview.settings.AppSettings;
import com.alvario.easyview.settings.ImageStorage;
import com.alvario.easyview.settings.StoragePaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageLoader extends DocumentLoader
{
	/**
	 * openPage clears both paths when the part list changes, and points pageBuffer at the resolved
	 * current name.
	 */
	private final TEzViewImage.PageState pageBuffer = new TEzViewImage.PageState();
	private final TEzViewImage.PageState nextBuffer = new TEzViewImage.PageState();

	private final List<String> pageNames = new ArrayList<String>();
	private String path = "";
	private String cachedName = "";
	/**
	 * Names read from the list file, one per line; null when no list is used, which makes
	 * countPages ask the renderer instead.
	 */
	private List<String> pageList = null;
	/**
	 * Kept across calls: reset to 0 when the tabbed parts change, overwritten by a non-negative
	 * rotation argument, and written into the anchor as its rotation.
	 */
	private int savedPage = 0;
	/**
	 * volatile so reads from other threads see the latest values; currentPage and pageCount are
	 * set by openPage, pageIndex and pageTotal by resolveCachedPages.
	 */
	private volatile int pageCount = 0;
	private volatile int currentPage = 0;
	private volatile int pageIndex = 0;
	private volatile int pageTotal = 0;

	/**
	 * onRelease does nothing in this class, so only an override has an effect here.
	 */
	@Override
	protected void finalize() { this.onRelease(); }

	/**
	 * Returns false on null arguments, an unparsable reference, an entry without parts, an empty
	 * root file name (after showing a load error) or a failed openDocument. On success it fills
	 * partList with the renderer's image pages and anchor with the document info.
	 */
	public boolean openPage(final AppCompatActivity context, final List<String> partList, final FileEntry anchor, String reference, int initialPage, int rotation)
    {
		// The error code moves from -1 to -5 before the open and to 0 only after it succeeds, so
		// an early return leaves the code of the stage reached.
		ImageStorage.getSettings().setErrorCode(-1);

		if (partList == null || anchor == null) return false;

		// Both outputs are emptied first, so a failed open leaves them empty rather than holding
		// the previous document.
		partList.clear();
		anchor.clearParts();
		FileEntry fileEntry = FileEntry.parse(StoragePaths.toAbsolutePath(context, reference));
		if (fileEntry == null || fileEntry.partCount() <= 0) return false;

		// Starts as the value from before this call; it is replaced later by the restored value
		// unless rotation is -999 or lower.
		int savedRotation = savedPage;
		String lastFile = fileEntry.getLastPartFormatted(false);
		// lastFile is kept only when it is an image; it is later looked up in the renderer's page
		// list to choose the start page.
		if (FileType.detectTypeTiffAsImage(lastFile) != FileType.IMAGE) lastFile = "";

		// With initialPage -1 and opening the selected file turned off, the entry is reparsed from
		// its tabbed parts only and the document starts at page 0.
		if (initialPage == -1 && !AppSettings.isOpenSelectedFile())
		{
			fileEntry = FileEntry.parse(fileEntry.getTabbedParts());
			if (fileEntry == null || fileEntry.partCount() <= 0) return false;
			initialPage = 0;
		}

		if (AppUtils.getFileName(fileEntry.getRootPart()).isEmpty())
		{
			ImageStorage.getSettings().setErrorCode(-3);
			AppSettings.showLoadError(context);
			return false;
		}

		this.loadedPage = initialPage;
		if (rotation >= 0) savedPage = rotation;

		// Compared with the path stored by the previous successful open; a null prevEntry counts
		// as a change in both checks below.
		final FileEntry prevEntry = FileEntry.parse(this.getPath());

		// A different tabbed part set, compared case-insensitively, resets savedPage to 0 and
		// calls onPageReset.
		if (prevEntry == null || !fileEntry.getTabbedParts().equalsIgnoreCase(prevEntry.getTabbedParts()))
		{
			savedPage = 0;
			this.onPageReset();
		}

		// Any difference in the full part list also clears both buffer paths and calls onPageReset
		// again.
		if (prevEntry == null || !fileEntry.getParts().toString().equalsIgnoreCase(prevEntry.getParts().toString()))
		{
			pageBuffer.clearPath();
			nextBuffer.clearPath();
			ImageStorage.getSettings().setErrorCode(-1);
			this.onPageReset();
		}

		String rootFile = fileEntry.getRootPart();
		if (rootFile == null || rootFile.isEmpty()) return false;

		int keptSavedPage = savedPage;
		ImageStorage.getSettings().setErrorCode(-5);

		// Counts and the current path are cleared before opening, so a failed openDocument leaves
		// no stale page count.
		pageCount = 0;
		currentPage = 0;
		this.setCurrentPath("");
		nextBuffer.clearPath();

		/// Notify about the opened file in the background
		final FileEntry finalFileEntry = fileEntry;
	    // The notification runs through runAsync and swallows exceptions, so a failure there does
	    // not affect the open.
	    AppSettings.runAsync(new Runnable()
	    {
			@Override
			public void run()
			{
				if (finalFileEntry != null)
				{
					try { AppSettings.notifyFileOpened(context, finalFileEntry.getKey()); }
					catch (Exception x) { }
				}
			}
		});
		// Reopening the same tabbed path of a ZIP or PDF starts at the page stored in the new
		// entry instead of the requested one.
		if (prevEntry != null && prevEntry.getTabbedPathWith(true).equalsIgnoreCase(fileEntry.getTabbedPathWith(true)))
		{
			FileType fileType = FileType.detectTypeTiffAsImage(fileEntry.getTabbedPathWith(true));
			if (fileType == FileType.ZIP || fileType == FileType.PDF) initialPage = fileEntry.getStartPage();
		}

		// After the open, the current path set by DocumentLoader is loaded into fileEntry, and its
		// start page becomes the page to show.
		if (!this.openDocument(context, reference, initialPage, false, false)) return false;

		fileEntry.loadFrom(this.getCurrentPath());
		this.setCurrentPath(fileEntry.toString());
		initialPage = fileEntry.getStartPage();
		this.loadedPage = initialPage;

		boolean hasList = false;
		String currentName = this.getCurrentName();
		// The list file is read with a 128 MiB limit (128 * 1024 * 1024 bytes) and split on
		// newlines; an unreadable file leaves pageList null.
		if (AppUtils.isRecentFile(currentName + FileExtensions.getEzimgExt(), 0))
		{
			char[] nameList = null;
			try { nameList = AppUtils.readTextFileDefault(context, ImageStorage.openInputStream(context, currentName + FileExtensions.getEzimgExt()), 128 * 1024 * 1024); } catch(Exception x) { }
			if (nameList != null)
			{
				String[] collection = new String(nameList).split("\\n");
				if (this.pageList == null) this.pageList = new ArrayList<String>();
				else this.pageList.clear();
				this.pageList.addAll(Arrays.asList(collection));
				if (this.pageList.size() <= 0) this.pageList = null;
				hasList = true;
			}
		}

		if (!hasList) this.pageList = null;
		if (this.pageList != null)
		{
			// Clamps into range: with 5 names, a requested page 9 becomes 4 and -3 becomes 0.
			if (initialPage >= this.pageList.size()) initialPage = this.pageList.size() - 1;
			if (initialPage < 0) initialPage = 0;

			if (initialPage >= 0 && initialPage < this.pageList.size())
			{
				// The cache path joins the renderer's current node and the chosen name; each
				// replace pass halves runs of slashes, so "////" ends as "/".
				currentName = AppUtils.getCacheFilePath(context, (ImageStorage.getRenderer().formatPage(context, ImageStorage.getRenderer().getCurrentNode(), "/", false) + "/" + this.pageList.get(initialPage)).replace("//", "/").replace("//", "/"));
			}
		}

		if (this.pageList != null)
		{
			this.currentPage = initialPage;
			this.pageCount = this.pageList.size();
		}
		else
		{
			initialPage = ImageStorage.getRenderer().findPageIndex();
			this.currentPage = initialPage;
			this.pageCount = ImageStorage.getRenderer().getPageCount();
		}

		this.loadedPage = initialPage;
		savedPage = keptSavedPage;
		// Any rotation above -999 takes the restored savedPage; -999 or lower keeps the value from
		// before the call.
		if (rotation > -999) savedRotation = savedPage;

		pageBuffer.setPathAndResetMode(currentName);
		partList.clear();
		// nextValid becomes the anchor's start page; EPUB documents skip the search below and keep
		// initialPage.
		int nextValid = initialPage;
		FileType fileTypeN = ImageStorage.getRenderer().detectFileType(true);
		if (fileTypeN != FileType.EPUB)
		{
			partList.addAll(ImageStorage.getRenderer().getPageList(context, FileExtensions.getImageExtsFiltered(false, false, true)));
			try
			{
				/// Find the opened file in the page list
				if (FileType.detectTypeTiffAsImage(ImageStorage.getRenderer().getCurrentPage().getEntryName()) == FileType.IMAGE)
				{
					FileEntry current = new FileEntry();
					String rootPart = fileEntry.getRootPart();
					for (int i1 = 0; i1 < partList.size(); i1++)
					{
						current.loadFrom(partList.get(i1));
						if (rootPart.equalsIgnoreCase(current.getRootPart()))
						{
							nextValid = i1;
							initialPage = i1;
							this.loadedPage = initialPage;
							break;
						}
					}
				}
				else if (!lastFile.isEmpty())
				{
					int index = partList.indexOf(lastFile);
					if (index >= 0)
					{
						nextValid = index;
						try { this.loadedPage = index; }
						catch (Exception x) { }
					}
				}
			}
			catch (Exception x) { }

		}

		final int initialFinalPage = nextValid;
		final int rotationFinalArg = savedRotation;
		ImageStorage.getSettings().setErrorCode(0);

		// Only a non-blank info entry updates anchor, history and path. Offset first holds
		// pageCount, then the start page and offset are replaced by the folder cache values when
		// resolveCachedPages succeeds.
		FileEntry fileEntryPdf = ImageStorage.getRenderer().getInfo(context);
		if (fileEntryPdf != null && !fileEntryPdf.isBlank())
		{
			anchor.copyFrom(fileEntryPdf);
			anchor.setStartPage(initialFinalPage).setOffset(this.pageCount).setRotation(rotationFinalArg).setModifiedTime(System.currentTimeMillis());
			AppSettings.addFileHistory(context, anchor.toString());

			if (this.resolveCachedPages(context)) anchor.setStartPage(this.getPageIndex(context)).setOffset(this.getPageTotal(context));
			// setPath stores the path used for the comparison in the next openPage call.
			this.setCurrentPath(anchor.toString());
			this.setPath(this.getCurrentPath());
		}
		AppSettings.currentFilePath = this.getCurrentPath();
		AppSettings.currentFile = this.getCurrentPath();

		return true;
	}

	public String getPath() { return this.path; }

	public int getPageIndex(AppCompatActivity context)
	{
		if (this.resolveCachedPages(context)) return this.pageIndex;

		return this.getCurrentPage();
	}

	/**
	 * Returns true only when the current image is found in a cached sibling list, after setting
	 * pageIndex and pageTotal from it. While invalid is still true, including the early return for
	 * an unparsable path or an exception before either branch, finally falls back to currentPage
	 * and countPages and clears the cache.
	 */
	protected boolean resolveCachedPages(AppCompatActivity context)
	{
		boolean invalid = true;
		try
		{
			FileEntry anchor = FileEntry.parse(this.getCurrentPath());
			if (anchor == null) return false;

			String currentPath = StoragePaths.toFtpRelative(context, anchor.getRootPart());
			String parentPath = AppUtils.getParentDirectory(currentPath);
			// For remote files the cache key is the file path itself, so another file in the same
			// folder refetches the list. A matching key only refreshes pageTotal and keeps the old
			// pageIndex.
			if (StoragePaths.isRemote(context, currentPath))
			{
				invalid = false;

				/// Check if the file is a regular image file, return if false
				if (!AppUtils.hasExtension(currentPath, FileExtensions.getImageExtsNoPdf())) return false;

				/// Check if the cache is valid, return if true
				if (!this.cachedName.isEmpty() && this.cachedName.equals(currentPath))
				{
					this.pageTotal = this.pageNames.size();
					return true;
				}
				/// Remove the page list to indicate the cache has been reset
				this.cachedName = "";
				this.pageNames.clear();

				/// Reload the page names of the folder
				List<String> nameList = ImageStorage.getSettings().currentSource().getCachedList(context, parentPath);
				// A missing or empty listing returns false with the cache already cleared;
				// pageIndex and pageTotal keep their old values.
				if (nameList == null || nameList.size() == 0) return false;

				int pageIndexThis = ImageStorage.getSettings().indexOfItem(context, nameList, currentPath);
				/// Update the page names using the new list and set the current path
				if (pageIndexThis >= 0)
				{
					this.pageIndex = pageIndexThis;
					this.cachedName = currentPath;

					/// Copy only visible pages
					this.pageNames.clear();
					// Directories and unparsable names are dropped and the rest sorted, so the
					// index is looked up again because filtering and sorting move the file.
					for (String stringThis: nameList)
					{
						FileEntry entry = FileEntry.parse(stringThis);
						if (entry != null && !entry.isDirectory()) this.pageNames.add(stringThis);
					}
					AppUtils.sortStrings(this.pageNames, false);
					this.pageIndex = ImageStorage.getSettings().indexOfItem(context, this.pageNames, currentPath);
					this.pageTotal = this.pageNames.size();

					return true;
				}
			}
			else
			{
				// For local files the key is the parent folder with a trailing slash, so any file
				// in that folder reuses the list.
				invalid = false;
				String rootPath = anchor.getRootPart();
				String folderPath = AppUtils.addTrailingSlash(AppUtils.getParentDirectory(rootPath));

				/// Check if the cache is valid
				boolean isNewPath = true;
				if (!this.cachedName.isEmpty() && this.cachedName.equals(folderPath)) isNewPath = false;
				if (isNewPath)
				{
					this.cachedName = "";
					this.pageNames.clear();

					if (AppUtils.hasExtension(rootPath, FileExtensions.getImageExtsNoPdf()))
					{
						FileSearcher FA = new FileSearcher();
						FA.setIncludeHidden(AppSettings.isShowHiddenFiles());
						if (FA.searchWithFilter(context, folderPath, FileExtensions.getAllExts()))
						{
							List<String> pageNamesThis = FA.getValidResults();
							FA.reset();
							// A folder with one match or fewer is not cached; like the other
							// failures, this sets the fallback values and returns false.
							if (pageNamesThis.size() > 1)
							{
								this.pageNames.clear();
								this.pageNames.addAll(pageNamesThis);
								AppUtils.sortStrings(this.pageNames, false);

								this.cachedName = folderPath;
							}
							else
							{
								this.pageIndex = this.getCurrentPage();
								this.pageTotal = this.countPages();
								this.cachedName = "";
								this.pageNames.clear();
								return false;
							}
						}
						else
						{
							this.pageIndex = this.getCurrentPage();
							this.pageTotal = this.countPages();
							this.cachedName = "";
							this.pageNames.clear();
							return false;
						}
					}
					else
					{
						/// Return if the filter does not match
						this.pageIndex = this.getCurrentPage();
						this.pageTotal = this.countPages();
						this.cachedName = "";
						this.pageNames.clear();
						return false;
					}
				}
				else if (!AppUtils.hasExtension(rootPath, FileExtensions.getImageExtsNoPdf())) return false;

				// Case-insensitive linear search of the cached names; no match returns false
				// without changing pageIndex or pageTotal.
				int pageIndexThis = -1;
				for (int index = 0; index < this.pageNames.size(); index++)
				{
					FileEntry entryUri = FileEntry.parse(this.pageNames.get(index));
					if (entryUri != null && entryUri.getRootPart().equalsIgnoreCase(currentPath))
					{
						pageIndexThis = index;
						break;
					}
				}

				if (pageIndexThis >= 0)
				{
					this.pageIndex = pageIndexThis;
					this.pageTotal = this.pageNames.size();
					return true;
				}
			}
		}
		catch (Exception x) { }
		finally
		{
			if (invalid)
			{
				this.pageIndex = this.getCurrentPage();
				this.pageTotal = this.countPages();
				this.cachedName = "";
				this.pageNames.clear();
			}
		}

		return false;
	}

	public int getPageTotal(AppCompatActivity context)
	{
		if (this.resolveCachedPages(context)) return this.pageTotal;

		return this.countPages();
	}

	/**
	 * Counts the list-file names when a list was loaded, otherwise asks the renderer.
	 */
	public int countPages()
	{
		if (this.pageList != null) return this.pageList.size();
		else return ImageStorage.getRenderer().getPageCount();
	}

	public int getCurrentPage()
	{
		return this.currentPage;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * Empty hooks: openPage calls onPageReset when the document changes, and finalize calls
	 * onRelease.
	 */
	public void onPageReset() { }
	public void onRelease() { }
}
