/*
 * Reads archive contents through subclasses that share the state kept here: a list of entries
 * sorted by key, a parallel list of display names, and a derived list that keeps one image per
 * folder. Subclasses insert at the position from findInsertIndex so that findEntryIndex can
 * binary-search the list. detectType picks a reader type from the file extension. trackFile
 * refreshes modification times and keeps a bounded, shared record of extracted files, deleting the
 * oldest ones. resetState and clearLists return the state to closed and empty.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.CacheKeys;
import app.catalog.FileExtensions;
import app.catalog.FileType;
import app.catalog.KeyValueStore;
import app.catalog.ReadBuffer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractArchive {
	public enum ArchiveType {AUTO, ZIP, SEVEN_ZIP, RAR, ARJ, BZIP2, TAR, GZ, TGZ}
	/**
	 * key is the sort and search key, built with CacheKeys.toCacheKey; name is the text copied
	 * into entryNames.
	 */
	public static abstract class Entry {
		public String key;
		public String name;
	}
	/**
	 * Static, so every archive instance shares one list of extracted files; the oldest path is at
	 * index 0.
	 */
	protected static final List<String> recentFiles=new ArrayList<>();
	/**
	 * 200 MiB (209,715,200 bytes); entries larger than this are refused when read into memory.
	 */
	public final int maxFileSize=1024*1024*200;
	protected final int bufferSize=1024*128;
	/**
	 * Kept in ascending key order; entryNames holds the matching names at the same indexes.
	 */
	protected final List<Entry> entries=new ArrayList<>();
	protected final List<String> entryNames=new ArrayList<>();
	protected final List<String> filteredNames=new ArrayList<>();
	protected ArchiveType type=ArchiveType.AUTO;
	/**
	 * True while filteredNames matches entryNames; clearLists sets it back to false so the list is
	 * rebuilt.
	 */
	protected boolean filtered=false;
	protected String archivePath="";
	protected String lastPath="";
	protected String baseDir="";
	protected boolean opened=false;
	protected boolean opening=false;
	protected boolean ready=true;

	/**
	 * Unknown extensions, and paths with no extension, fall through to ZIP; for example ".cbr"
	 * maps to RAR and ".cbz" maps to ZIP.
	 */
	public static ArchiveType detectType(String filePath) {
		String ext=AppUtils.getExtension(filePath).toLowerCase();
		switch(ext) {
			case ".7z":
				return ArchiveType.SEVEN_ZIP;
			case ".rar":
			case ".cbr":
				return ArchiveType.RAR;
			case ".arj":
				return ArchiveType.ARJ;
			case ".gz":
				return ArchiveType.GZ;
			case ".tgz":
				return ArchiveType.TGZ;
			case ".tar":
				return ArchiveType.TAR;
			case ".bz2":
				return ArchiveType.BZIP2;
			default:
				return ArchiveType.ZIP;
		}
	}
	/**
	 * An empty result means no extension filter, because readers accept every extension when it is
	 * empty.
	 */
	public static String resolveName(String entryFilter) {
		if(entryFilter!=null&&!entryFilter.isEmpty()) {
			return entryFilter;
		}
		if(BookNavigator.getFitHeight()) {
			return "";
		}
		return FileExtensions.getImageExtsFiltered(true, true, true);
	}
	// Refreshes timestamps; extracted plain files are kept in a bounded list and the oldest are deleted.
	public void trackFile(String filePath) {
		long nowTime=System.currentTimeMillis();
		AppUtils.setLastModified(filePath, nowTime);
		String ext=AppUtils.getExtension(filePath).toLowerCase();
		// Only plain extracted files go into recentFiles; archive, epub, image-container and pdf
		// paths refresh the archive's own paths instead.
		if(!ext.isEmpty()&&!FileExtensions.getArchiveExts().contains(ext)&&!FileExtensions.getEpubExts().contains(ext)&&!FileExtensions.getEzimgExt().contains(ext)&&!FileExtensions.getPdfExt().contains(ext)) {
			// Moving a repeated path to the end keeps the list ordered from oldest to most
			// recently used.
			int existingIndex=recentFiles.indexOf(filePath);
			if(existingIndex>=0) {
				recentFiles.remove(existingIndex);
			}
			recentFiles.add(filePath);
			// Past 100 entries, the oldest file is made writable and deleted; a failed delete is
			// ignored and the path is still dropped.
			while(recentFiles.size()>100) {
				try {
					File f=new File(recentFiles.get(0));
					f.setWritable(true);
					f.delete();
				} catch(Exception err_Segs) {}
				recentFiles.remove(0);
			}
			return;
		}
		AppUtils.setLastModified(lastPath, nowTime);
		AppUtils.setLastModified(baseDir, nowTime);
		AppUtils.setLastModified(archivePath, nowTime);
	}
	public void clearLists() {
		entryNames.clear();
		filteredNames.clear();
		filtered=false;
	}
	public void resetState() {
		opened=false;
		lastPath="";
		opening=false;
	}
	public abstract long getSize(String entryName);
	public abstract boolean readAllEntries();
	public abstract boolean readEntries(String pattern, int maxImages);
	public void applyKeepOpen(boolean keepOpen) {
	}
	public abstract boolean extractFile(String destPath, String entryName);
	public abstract boolean readToBuffer(ReadBuffer bufferState, String entryName);
	public abstract byte[] readBytes(String entryName);
	public List<String> getEntryNames() {return entryNames;}
	/**
	 * Cached until clearLists. Each image stands for its parent folder, and only the first image
	 * per folder is kept; top-level images, which have no parent, are skipped, and repeated
	 * non-image names are kept once. For example a/1.jpg, a/2.jpg, b/1.jpg give [a/1.jpg,
	 * b/1.jpg]. A result with fewer than two names is emptied.
	 */
	public List<String> getFilteredNames() {
		if(!filtered) {
			filtered=true;
			filteredNames.clear();
			KeyValueStore dirMap=new KeyValueStore();
			for(int i=0;i<entryNames.size();i++) {
				if(FileType.detectType(entryNames.get(i))==FileType.IMAGE) {
					String parentDir=AppUtils.stripTrailingSlash(AppUtils.getParentDirectory(entryNames.get(i)));
					if(parentDir==null||parentDir.isEmpty()||dirMap.getInt(parentDir) > 0) {continue;}
					dirMap.put(parentDir, "1");
				} else {
					if(dirMap.getInt(entryNames.get(i)) > 0) {continue;}
					dirMap.put(entryNames.get(i), "1");
				}
				filteredNames.add(entryNames.get(i));
			}
			if(filteredNames.size()<2) {
				filteredNames.clear();
			}
		}
		return filteredNames;
	}
	// Returns the sorted insert position, or -1 to append at the end.
	protected int findInsertIndex(List<Entry> items, Entry newEntry) {
		int from=0;
		int to=items.size()-1;
		int index=-1;
		while(index<0&&to>=from) {
			int mid=(from+to)/2;
			int cmp=items.get(mid).key.compareTo(newEntry.key);
			if(cmp==0) {
				index=mid;
			} else if(to-from<=1) {
				if(cmp<0) {
					if(mid==items.size()-1) {
						index=-1;
					} else if(newEntry.key.compareTo(items.get(mid+1).key)<0) {
						index=mid+1;
					}
				} else if(mid==0||items.get(mid-1).key.compareTo(newEntry.key)<0) {
					index=mid;
				}
			}
			if(cmp<0) {
				from=mid+1;
				continue;
			}
			to=mid-1;
		}
		return index;
	}
	/**
	 * The name is turned into a key the same way entries were keyed. Returns -1 for a null list, a
	 * null or empty name, or no match.
	 */
	protected int findEntryIndex(List<Entry> list, String name, boolean ignoreCase) {
		if(list==null) {return -1;}
		if(name==null||name.isEmpty()) {
			return -1;
		}
		String key=CacheKeys.toCacheKey(name);
		int from=0;
		int to=list.size()-1;
		while(from<=to) {
			int mid=(from+to)/2;
			int cmp;
			if(ignoreCase) {
				cmp=key.compareToIgnoreCase(list.get(mid).key);
			} else {
				cmp=key.compareTo(list.get(mid).key);
			}
			if(cmp==0) {
				return mid;
			}
			if(cmp<0) {
				to=mid-1;
			} else {
				from=mid+1;
			}
		}
		return -1;
	}
	public boolean isReady() {return ready;}
	public boolean isOpened() {return opened;}
	public void setType(ArchiveType type) {
		this.type=type;
	}

}
