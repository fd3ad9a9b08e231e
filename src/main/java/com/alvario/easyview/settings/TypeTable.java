/*
 * Maps type names to file extensions and back, using a table read from an encoded asset. load
 * builds both maps together on first use. A failed read leaves them null, so the next lookup
 * retries.
 */
package com.alvario.easyview.settings;

import android.content.Context;

import app.catalog.AppUtils;
import app.catalog.CharBuffer;
import app.catalog.KeyValueStore;
import app.catalog.ShiftDirection;

import java.io.InputStream;

public class TypeTable {
	private KeyValueStore extensionMap;
	private KeyValueStore nameMap;

	private void load(Context context) {
		if (extensionMap != null && nameMap != null) return;
		extensionMap = null;
		nameMap = null;

		CharBuffer buffer = new CharBuffer();
		if (!readAsset(context, "han/type.ezm", buffer)) return;
		String text = new String(buffer.getCopyOfChars(), 0, buffer.length());
		extensionMap = new KeyValueStore();
		nameMap = new KeyValueStore();
		extensionMap.loadFromBytes(text.getBytes(), (byte) 10, (byte) 61);
		// The name map is the inverse of the extension map, built entry by entry.
		for (int i = 0; i < extensionMap.size(); i++) {
			nameMap.put(extensionMap.getValue(i), extensionMap.getKey(i));
		}
	}

	public static boolean readAsset(Context context, String filename, CharBuffer buffer) {
		if (context == null || buffer == null) return false;

		boolean loaded = false;
		InputStream stream = null;
		try {
			buffer.clear();
			stream = context.getAssets().open(filename);
			// Each pair of bytes becomes one character: both are shifted by AppUtils.shiftByte,
			// then the first is the low byte and the second the high byte. For example, shifted
			// values 0x41 and 0x01 give 0x0141. A trailing odd byte is dropped, and at most
			// 16,777,216 characters are read.
			byte[] raw = new byte[2];
			final int bytes = 0x01000000; // upper bound on the number of characters read
			for (int index = 0; index < bytes; index++) {
				if (stream.read(raw, 0, 2) < 2) break;
				raw[0] = AppUtils.shiftByte(raw[0], ShiftDirection.smLeft);
				raw[1] = AppUtils.shiftByte(raw[1], ShiftDirection.smRight);
				char eachChar = (char) ((raw[0] & 0x00FF) + ((raw[1] & 0x00FF) * 256));
				buffer.appendChar(eachChar);
			}
			loaded = true;
		} catch (Exception ignored) {
		} finally {
			try {
				if (stream != null) stream.close();
			} catch (Exception ignored) {
				// A failed close reports the whole read as failed.
				loaded = false;
			}
		}
		return loaded;
	}

	public String getExtension(Context context, String typeName) {
		if (typeName == null || typeName.isEmpty()) return "";
		load(context);
		if (extensionMap == null) return "";

		String extension = extensionMap.getString(typeName);

		// When the table has no entry, names containing .presentation, .sheet or .document fall
		// back to .pptx, .xlsx or .docx, checked in that order.
		if (extension.isEmpty()) {
			if (typeName.contains(".presentation")) {
				extension = ".pptx";
			} else if (typeName.contains(".sheet")) {
				extension = ".xlsx";
			} else if (typeName.contains(".document")) {
				extension = ".docx";
			}
		}
		return extension;
	}

	public String getTypeName(Context context, String extension) {
		if (extension == null || extension.isEmpty()) return "";
		load(context);
		if (nameMap == null) return "";
		return nameMap.getString(extension);
	}
}
