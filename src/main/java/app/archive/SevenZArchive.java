/*
 * Reads 7z archives with Apache Commons Compress SevenZFile. open builds the SevenZFile and can
 * list entries at once; readEntries fills the sorted entry and name lists from entry metadata,
 * filtered by extension. Each of the three read methods closes and reopens the archive, walks
 * entries in order with getNextEntry until a name matches ignoring case, and reads that entry's
 * data. In its finally block each one calls resetState, so the archive is closed after every read
 * and the next read reopens it from archivePath. The opening flag makes reads and opens refuse to
 * start while an open is under way.
 */
package app.archive;

import app.catalog.AppUtils;
import app.catalog.CacheKeys;
import app.catalog.FileExtensions;
import app.catalog.ReadBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZArchive extends AbstractArchive {
//-----------------------------------------------------------------------------
	private SevenZFile archive=null;
	/**
	 * Keeps the library entry so getSize can answer without reading the archive.
	 */
	static class SevenZEntry extends AbstractArchive.Entry {
		SevenZArchiveEntry entry;
	}
//-----------------------------------------------------------------------------
	public SevenZArchive(String filePath, boolean readAll) throws Exception {
		setType(AbstractArchive.ArchiveType.SEVEN_ZIP);
		if(!open(filePath, readAll)) {
			throw new Exception("TEzZip_7z.open error");
		}
	}
	private SevenZArchiveEntry findEntry(String nameKey) {
		if(entries.size()<=0) {return null;}
		int index=findEntryIndex(entries, nameKey, true);
		if(index>=0) {
			return ((SevenZEntry) entries.get(index)).entry;
		}
		return null;
	}
	/**
	 * Also empties entries, which keeps it in step with entryNames.
	 */
	@Override
	public void clearLists() {
		super.clearLists();
		entries.clear();
	}
	@Override
	public void resetState() {
		boolean wasOpened=isOpened();
		super.resetState();
		if(archive!=null) {
			try {
				if(wasOpened) {
					archive.close();
				}
			} catch(Exception e) {
			}
			archive=null;
		}
	}
	@Override
	public long getSize(String entryName) {
		SevenZArchiveEntry entry=findEntry(entryName);
		if(entry==null) {return -1;}
		return entry.getSize();
	}
	@Override
	public boolean readAllEntries() {
		return readEntries("", -1);
	}
	@Override
	public boolean readEntries(String entryFilter, int maxImages) {
		try {
			if(opening) {return false;}
			// Lists are cleared before the open checks, so a failed listing leaves them empty.
			clearLists();
			if(!opened) {return false;}
			if(archive==null) {return false;}
			String ext=AbstractArchive.resolveName(entryFilter);
			Iterable<SevenZArchiveEntry> list=archive.getEntries();
			if(list==null) {return false;}
			int count=0;
			SevenZEntry newEntry;
			String sysg=FileExtensions.getSystemExts();
			Iterator<SevenZArchiveEntry> it=list.iterator();
			while(it.hasNext()) {
				SevenZArchiveEntry entry=it.next();
				if(entry.isDirectory()||entry.getSize()<=0) {continue;}
				String entryName=entry.getName().toLowerCase();
				String descr=AppUtils.getFileName(entryName);
				if(descr==null||descr.isEmpty()) {continue;}
				// Skips names with no dot and names whose only dot comes first, such as ".hidden".
				if(descr.indexOf('.')<=0) {continue;}
				descr=AppUtils.getExtension(entryName).toLowerCase();
				if(descr.isEmpty()) {continue;}
				if((!sysg.isEmpty())&&sysg.contains(descr)) {continue;}
				// A substring check on the filter string: ".jpg" passes when ext contains it.
				if((!ext.isEmpty())&&(!ext.contains(descr))) {continue;}
				newEntry=new SevenZEntry();
				newEntry.name=entryName;
				newEntry.key=CacheKeys.toCacheKey(entryName);
				newEntry.entry=entry;
				// Inserts at the same index in both lists so entries and entryNames stay parallel
				// and in sorted order.
				int index=findInsertIndex(entries, newEntry);
				if(index<0) {
					entries.add(newEntry);
					entryNames.add(newEntry.name);
				} else {
					entries.add(index, newEntry);
					entryNames.add(index, newEntry.name);
				}
				count++;
				// maxImages of zero or less means no limit; every accepted entry counts toward it.
				if(maxImages>0&&count>=maxImages) {break;}
			}
			return true;
		} catch(Exception err_All) {
			resetState();
			return false;
		}
	}
	@Override
	public boolean extractFile(String outputPath, String fileName) {
		if(opening) {return false;}
		// Closing a null or already closed archive throws, and that error is ignored here.
		try {archive.close();} catch(Exception err_All) {}
		opened=false;
		// The 7z stream is sequential, so the archive is reopened to read from the start.
		if(open(this.archivePath, false)) {
			try {
				SevenZArchiveEntry entry=null;
				int itemCount=0;
				while((entry=archive.getNextEntry())!=null) {
					// Gives up after 20,000 entries.
					if(++itemCount>20000) {
						return false;
					}
					if(entry.isDirectory()) {continue;}
					if(entry.getName().equalsIgnoreCase(fileName)) {
						BufferedOutputStream output=null;
						try {
							File outputFile=new File(outputPath);
							// An existing file with the entry's length counts as already
							// extracted; only its timestamps are refreshed.
							if(outputFile.exists()&&outputFile.length()==entry.getSize()) {
								trackFile(outputPath); return true;
							}
							int size=(int) entry.getSize();
							if(size<=0) {return false;}
							output=new BufferedOutputStream(new FileOutputStream(outputPath));
							byte[] buffer=new byte[bufferSize];
							int count=0;
							// A read that throws is treated as a read of zero bytes, so the loop
							// stops at end of data, on an error, or when size bytes have been
							// copied.
							while(true) {
								int read=0;
								try {read=archive.read(buffer, 0, buffer.length);
								if(read>0) {output.write(buffer, 0, read);}} catch(Exception err_All) {}
								if(read>0) {
									count+=read;
									if(count<size) {continue;}
								}
								break;
							}
							output.close();
							// An empty output file is deleted and reported as a failure.
							if(AppUtils.getFileLength(outputPath)<=0) {
								trackFile(outputPath);
								new File(outputPath).delete();
								return false;
							}
							// A short copy leaves the partial file on disk but returns false.
							trackFile(outputPath); return (count==size);
						} catch(Exception err_Write) {
							return false;
						} finally {
							if(output!=null) {
								try {output.close();} catch(Exception err3) {}
							}
						}
					}
				}
				return false;
			} catch(Exception err_Extract) {
				return false;
			} finally {
				resetState();
			}
		}
		return false;
	}
	public boolean open(String filePath, boolean readAll) {
		boolean result=false;
		try {
			if(opening) {return false;}
			resetState();
			if(readAll) {clearLists();}
			String useName=filePath;
			// An empty filePath reuses the stored archivePath, which is how the read methods
			// reopen the same archive.
			if(useName.isEmpty()) {useName=this.archivePath;}
			if(useName.isEmpty()) {return false;}
			opening=true;
			File file=new File(useName);
			archive=new SevenZFile(file);
			opening=false;
			this.archivePath=useName;
			lastPath=useName;
			opened=true;
			if(readAll) {result=readAllEntries();} else {result=true;}
		} catch(Exception err_Open) {
		} catch(java.lang.NoSuchMethodError err_Sdk) {
			opening=true;
		}finally {
			// Any failure, including a failed listing, goes through resetState, which closes the
			// archive and sets opening back to false.
			if(!result) {resetState();}
		}
		return result;
	}
	@Override
	public byte[] readBytes(String fileName) {
		if(opening) {
			resetState();
			return null;
		}
		try {archive.close();} catch(Exception err_All) {}
		opened=false;
		if(open(this.archivePath, false)) {
			try {
				SevenZArchiveEntry entry=null;
				int itemCount=0;
				while((entry=archive.getNextEntry())!=null) {
					if(++itemCount>20000) {
						return null;
					}
					if(entry.isDirectory()) {continue;}
					if(entry.getName().equalsIgnoreCase(fileName)) {
						int count=0;
						int total=0;
						int size=(int) entry.getSize();
						// Entries over maxFileSize or with no declared size return null without
						// being read.
						if(size>maxFileSize) {return null;}
						if(size<=0) {return null;}
						byte[] data=new byte[size];
						while(true) {
							count=0;
							try {count=archive.read(data, total, data.length-total);} catch(Exception err_All) {}
							if(count>0) {
								total+=count;
								if(total<size) {continue;}
							}
							break;
						}
						// On a short read, the bytes received are copied out: for example, 600 of
						// 1000 bytes give a 600-byte array.
						if(total!=size) {
							if(total<=0) {
								return null;
							}
							byte[] retBytes=new byte[total];
							System.arraycopy(data, 0, retBytes, 0, retBytes.length);
							return retBytes;
						}
						return data;
					}
				}
				return null;
			} catch(Exception err7) {
				return null;
			} finally {
				resetState();
			}
		}
		return null;
	}
	@Override
	public boolean readToBuffer(ReadBuffer outputBuffer, String fileName) {
		// Reset first so that every failure path leaves the buffer empty.
		outputBuffer.reset();
		if(opening) {
			resetState();
			return false;
		}
		try {archive.close();} catch(Exception err_All) {}
		opened=false;
		if(open(this.archivePath, false)) {
			try {
				SevenZArchiveEntry entry=null;
				int itemCount=0;
				while((entry=archive.getNextEntry())!=null) {
					if(++itemCount>20000) {
						return false;
					}
					if(entry.isDirectory()) {continue;}
					if(entry.getName().equalsIgnoreCase(fileName)) {
						int count=0;
						int total=0;
						// This local variable hides the bufferSize field; here it holds the
						// entry's declared size.
						int bufferSize=(int) entry.getSize();
						if(bufferSize<=0) {return false;}
						if(bufferSize>maxFileSize) {return false;}
						outputBuffer.ensureCapacity(bufferSize);
						while(true) {
							count=0;
							try {count=archive.read(outputBuffer.data, total, bufferSize-total);} catch(Exception err_All) {}
							if(count>0) {
								total+=count;
								if(total<bufferSize) {continue;}
							}
							break;
						}
						// length is the declared size when every byte arrived, and the number of
						// bytes read when fewer arrived.
						outputBuffer.length=bufferSize;
						if(total!=bufferSize) {
							if(total<=0) {
								return false;
							}
							outputBuffer.length=total;
						}
						return true;
					}
				}
				return false;
			} catch(Exception err) {
				return false;
			} finally {
				resetState();
			}
		}
		return false;
	}
}
