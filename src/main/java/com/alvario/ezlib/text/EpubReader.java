/*
 * Reads the title, creator, language, publisher and date of an EPUB file. It opens the file as an
 * archive, finds the package document through META-INF/container.xml and pulls dc: elements out of
 * its metadata block. readEpubMetadata drives this flow through getArchive and isValidEpub, and
 * getDcField extracts each field. The archive is shared state, dropped under the storage write
 * lock by releaseArchive, which close also calls.
 */
package com.alvario.ezlib.text;

import android.content.Context;

import app.catalog.AppUtils;
import app.catalog.BookNavigator;
import app.catalog.CharBuffer;
import app.catalog.FileEntry;
import app.catalog.KeyValueStore;
import app.catalog.ReadBuffer;
import app.catalog.StorageLock;
import app.archive.ArchiveReader;

import java.io.Closeable;
import java.util.concurrent.locks.Lock;

public class EpubReader implements Closeable {
	private ArchiveReader archive;

	public void releaseArchive() {
		Lock lock = null;
		try {
			if (archive != null) {
				// If the write lock cannot be obtained, the archive is kept so a later call can
				// try again; a failing reset is ignored and the reference is cleared anyway.
				lock = StorageLock.writeLock();
				if (lock != null) {
					try {
						getArchive().reset();
					} catch (Exception e) {
					}
					archive = null;
				}
			}
		} finally {
			if (lock != null) {
				StorageLock.releaseLock(lock);
			}
		}
	}

	@Override
	public void close() {
		releaseArchive();
	}

	public String getDcField(
		CharBuffer metadata,
		CharBuffer buf, String field
	) {
		if (metadata == null) {
			return "";
		}
		if (buf == null) {
			return "";
		}
		if (field == null || field.isEmpty()) {
			return "";
		}
		// The start marker has no closing '>', so the opening tag may carry attributes; the call
		// below, with '<' and '>' bounds and an empty replacement, is what removes tag text from
		// the extracted value.
		String key = "dc:" + field;
		if (
			!metadata.extractBetweenInto(
				buf, 0, "<"+key, "</"+key+">", true
			)
		) {
			return "";
		}
		buf.replaceAllAfterStr(0, "<", ">", "", false);
		return buf.asString();
	}

	public ArchiveReader getArchive() {
		// The archive is created lazily, so this never returns null and the same instance is
		// reused until releaseArchive clears it.
		if (archive == null) {
			archive = new ArchiveReader();
		}
		return archive;
	}

	public EpubMetadata readEpubMetadata(
		Context context, String ePubPath
	) {
		EpubMetadata meta = null;
		try {
			FileEntry entry = FileEntry.parse(ePubPath);
			if (entry == null) {
				return null;
			}
			// Only the root part of the parsed entry is used as the file path from here on.
			ePubPath = entry.getRootPart();
			if (!AppUtils.hasExtension(ePubPath, ".epub")) {
				return null;
			} else if (!isValidEpub(ePubPath)) {
				BookNavigator.statusText = "invalid file";
				return null;
			}
			ReadBuffer rbuf = new ReadBuffer();
			if (!getArchive().readToBuffer(rbuf, "META-INF/container.xml")) {
				return null;
			}
			CharBuffer container = new CharBuffer(
				rbuf.data, rbuf.size()
			);
			// buf1 first receives the attribute text of the rootfile element and is later reused
			// as scratch space by every getDcField call.
			CharBuffer buf1 = new CharBuffer();
			if (
				!container.extractBetweenInto(
					buf1, 0, "<rootfile ",
					">", true
				)
			) {
				return null;
			}
			KeyValueStore atts = new KeyValueStore();
			HtmlToText.parseAttributes(buf1, atts, false);
			String opfPath = AppUtils.urlDecode(
				atts.getString("full-path")
			);
			if (opfPath.isEmpty()) {
				return null;
			}
			if (!getArchive().readToBuffer(rbuf, opfPath)) {
				return null;
			}
			// Both archive reads are done, so the archive is released before parsing; the call in
			// finally then finds it null and does nothing.
			releaseArchive();
			container.setBytesLen(rbuf.data, rbuf.size());
			// The same CharBuffer is re-pointed at the package document bytes, and backslashes are
			// turned into slashes before the metadata block is cut out.
			container.replaceAllStr(0, "\\", "/", false);
			CharBuffer metadata = new CharBuffer();
			if (
				!container.extractBetweenInto(
					metadata, 0, "<metadata",
					"</metadata>", true
				)
			) {
				return null;
			}
			meta = new EpubMetadata();
			meta.path = ePubPath;
			meta.title = getDcField(metadata, buf1, "title");
			meta.creator = getDcField(metadata, buf1, "creator");
			meta.language = getDcField(metadata, buf1, "language");
			meta.publisher = getDcField(metadata, buf1, "publisher");
			meta.date = getDcField(metadata, buf1, "date");
		} catch (OutOfMemoryError | Exception e) {
			return null;
		} finally {
			releaseArchive();
		}
		return meta;
	}

	public boolean isValidEpub(String path) {
		if (getArchive() == null) {
			return false;
		}
		return getArchive().open(path);
	}
}
