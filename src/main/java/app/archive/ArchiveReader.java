/*
 * Picks an archive reader from the file's extension, keeps it as the delegate, and forwards every
 * listing and reading call to it. While a reader is open, the field for its type points to the
 * same object as delegate. openArchive must succeed before reads do anything; with no delegate,
 * the forwarding methods return false, null or -1. Before each read the keepOpen setting is passed
 * to the delegate, and close drops every reader so the next open builds a new one.
 */
package app.archive;

import app.catalog.ReadBuffer;

import java.util.List;

public class ArchiveReader {
	public String password="";
	private AbstractArchive delegate=null;
	private AbstractArchive.ArchiveType type=AbstractArchive.ArchiveType.AUTO;
	private ZipArchive fallbackZip=null;
	private Zip4jArchive zip=null;
	private SevenZArchive sevenZ=null;
	private RarArchive rar=null;
	private ArjReader arj=null;
	private TarArchive tar=null;
	private GzipReader gzip=null;
	private String path="";
	private boolean keepOpen=true;

	public void clearEntries() {
		if(delegate!=null) {
			delegate.clearLists();
		}
	}
	/**
	 * Errors from resetState are swallowed so that every reference is still cleared.
	 */
	public void close() {
		try {if(delegate!=null) {delegate.resetState();}} catch(Exception err_All) {}
		delegate=null;
		fallbackZip=null;
		zip=null;
		sevenZ=null;
		rar=null;
		arj=null;
		tar=null;
		gzip=null;
	}
	/**
	 * Lists are cleared first, while delegate is still set to receive the call.
	 */
	public void reset() {
		clearEntries();
		close();
	}

	public List<String> getEntries() {
		if(delegate!=null) {
			return delegate.getEntryNames();
		}
		return null;
	}
	/** The reader of the open archive, or null with nothing open. */
	public AbstractArchive getDocument() {
		return delegate;
	}
	/** Whether filePath, taken relative to baseDir, is an entry of the open archive. */
	public boolean containsPath(String filePath, String baseDir) {
		List<String> names=getEntries();
		if(names==null||filePath==null) {return false;}
		String name=filePath;
		if(baseDir!=null&&!baseDir.isEmpty()&&name.startsWith(baseDir)) {name=name.substring(baseDir.length());}
		while(name.startsWith("/")) {name=name.substring(1);}
		return names.contains(name);
	}
	public List<String> getFilteredEntries() {
		if(delegate!=null) {
			return delegate.getFilteredNames();
		}
		return null;
	}
	public long getEntrySize(String entryName) {
		if(delegate!=null) {
			return delegate.getSize(entryName);
		}
		return -1;
	}
	public AbstractArchive.ArchiveType getType() {
		return type;
	}
	public boolean isKeepOpen() {
		return keepOpen;
	}

	public boolean open(String filePath) {
		return openArchive(filePath, true);
	}
	/**
	 * Opens without listing entries, then lists either the entries matching entryName or all of
	 * them.
	 */
	public boolean extractEntry(String filePath, String entryName, int maxImages) {
		if(!openArchive(filePath, false)) {return false;}
		if(entryName!=null&&!entryName.isEmpty()) {
			return readEntries(entryName, maxImages);
		}
		return readAllEntries();
	}

	/**
	 * GZ and TGZ share GzipReader, and ZIP tries Zip4jArchive before ZipArchive; BZIP2 and AUTO
	 * have no branch and return false. type and path are updated even when opening fails.
	 */
	public boolean openArchive(String filePath, boolean loadAll) {
		if(filePath==null||filePath.isEmpty()) {
			return false;
		}
		AbstractArchive.ArchiveType detectedType=AbstractArchive.detectType(filePath);
		// getType() still returns the previous type here, so readers are reset only when the kind
		// of archive changes.
		if(detectedType!=getType()) {
			reset();
		}
		type=detectedType;
		path=filePath;
		// Cleared first so that a failed open leaves no reader behind.
		delegate=null;
		if(getType()==AbstractArchive.ArchiveType.ZIP) {
			try {
				zip=null;
				delegate=zip=new Zip4jArchive(filePath, loadAll);
				return true;
			} catch(Exception err_Zip) {
				zip=null;
				try {
					fallbackZip=null;
					delegate=fallbackZip=new ZipArchive(filePath, loadAll);
					return true;
				} catch(Exception err_Fallback) {
					fallbackZip=null;
					return false;
				}
			}
		} else if(getType()==AbstractArchive.ArchiveType.GZ||getType()==AbstractArchive.ArchiveType.TGZ) {
			try {
				gzip=null;
				delegate=gzip=new GzipReader(filePath, loadAll);
				return true;
			} catch(Exception err_Gz) {
				fallbackZip=null;
				return false;
			}
		} else if(getType()==AbstractArchive.ArchiveType.SEVEN_ZIP) {
			try {
				sevenZ=null;
				delegate=sevenZ=new SevenZArchive(filePath, loadAll);
				return true;
			} catch(Exception err_7z) {
				sevenZ=null;
				return false;
			}
		} else if(getType()==AbstractArchive.ArchiveType.RAR) {
			try {
				rar=null;
				delegate=rar=new RarArchive(filePath, loadAll);
				return true;
			} catch(Exception err_Rar) {
				rar=null;
				return false;
			}
		} else if(getType()==AbstractArchive.ArchiveType.ARJ) {
			try {
				arj=null;
				delegate=arj=new ArjReader(filePath, loadAll);
				return true;
			} catch(Exception err_Arj) {
				arj=null;
				return false;
			}
		} else if(getType()==AbstractArchive.ArchiveType.TAR) {
			try {
				tar=null;
				delegate=tar=new TarArchive(filePath, loadAll);
				return true;
			} catch(Exception err_Tar) {
				tar=null;
				return false;
			}
		}
		return false;
	}
	public boolean readAllEntries() {
		if(delegate!=null) {
			return delegate.readAllEntries();
		}
		return false;
	}
	public boolean readEntries(String entryFilter, int maxImages) {
		if(delegate!=null) {
			return delegate.readEntries(entryFilter, maxImages);
		}
		return false;
	}
	public void setKeepOpen(boolean value) {
		keepOpen=value;
	}
	public boolean extractFile(String destPath, String entryName) {
		if(delegate!=null) {
			// The base class ignores applyKeepOpen; it matters only in readers that override it.
			delegate.applyKeepOpen(isKeepOpen());
			return delegate.extractFile(destPath, entryName);
		}
		return false;
	}
	public boolean readToBuffer(ReadBuffer bufferState, String entryName) {
		if(delegate!=null) {
			delegate.applyKeepOpen(isKeepOpen());
			return delegate.readToBuffer(bufferState, entryName);
		}
		return false;
	}
	public byte[] readBytes(String entryName) {
		if(delegate!=null) {
			delegate.applyKeepOpen(isKeepOpen());
			return delegate.readBytes(entryName);
		}
		return null;
	}

}
