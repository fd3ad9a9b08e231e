/*
 * Lists the mounted volumes that can hold user files, in /proc/mounts order. Each line is split on
 * spaces, kept only when its mount point is under /storage/ or /mnt/ and its type is a listed file
 * system, and returned as a MountEntry; a read error returns what was collected so far.
 */
package app.catalog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** Lists the mounted volumes that can hold user files, read from /proc/mounts. */
public class StorageScanner {
	public static class MountEntry {
		public String device;
		public String path;
		public String type;
	}

	/**
	 * Compared to the type field exactly, so case must match.
	 */
	private static final String[] STORAGE_TYPES = {"vfat", "exfat", "fuse", "sdcardfs", "ntfs", "fuseblk", "texfat"};

	public static List<MountEntry> getMounts() {
		List<MountEntry> res = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				String[] parts = line.split(" ");
				if (parts.length < 3) continue;
				if (!parts[1].startsWith("/storage/") && !parts[1].startsWith("/mnt/")) continue;
				for (String type : STORAGE_TYPES) {
					if (type.equals(parts[2])) {
						MountEntry entry = new MountEntry();
						entry.device = parts[0];
						// /proc/mounts writes a space in a path as the octal escape \040, so
						// "/storage/My\040Card" becomes "/storage/My Card".
						entry.path = parts[1].replace("\\040", " ");
						entry.type = parts[2];
						res.add(entry);
						break;
					}
				}
			}
		} catch (Exception ignored) {
		}
		return res;
	}
}
