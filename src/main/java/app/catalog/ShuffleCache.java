package app.catalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ShuffleCache {

    public static class CacheEntry {
        public final List<String> paths = new ArrayList<>();
        public final List<DocumentNode> files = new ArrayList<>();
        public String key = "";
    }

    private static final List<CacheEntry> entries = new ArrayList<>();

    public static void clear() {
        entries.clear();
    }

    /** normalizeKey - return the cache key for a uri path: its root part with a
     * trailing slash, or the path itself if it cannot be parsed.
     */
    public static String normalizeKey (final String uriPath) {
        FileEntry ff = FileEntry.parse(uriPath);
        if (ff == null) return uriPath;
        String part = ff.getRootPart();
        return AppUtils.addTrailingSlash(part);
    }

    /** shuffledPaths - return the file paths in a random order.
     * The order is cached per key so that the same key gives the same order.
     */
    public static List<String> shuffledPaths (final String uriPath, List<String> files) {
        String key = normalizeKey(uriPath);
        // limit the cache size
        while (entries.size() > 5) {
            entries.remove(0);
        }
        // check if the files are arranged appropriately in the cache
        for (CacheEntry entry: entries) {
            // An entry with no paths never matches, so an empty list is not reused and each call
            // adds another empty entry. A cached order is returned even if files has changed;
            // evict the key to reshuffle.
            if (entry.key.equalsIgnoreCase(key) && entry.paths.size() > 0) {
                return entry.paths;
            }
        }
        // shuffle the file list in a random manner
        List<String>shuffledFiles = new ArrayList<>(files);
        Random rand = new Random();
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        // Taking a random remaining element each round gives every order an equal chance; each
        // remove shifts the list, so the cost grows with the square of its size.
        while (shuffledFiles.size() > 0) {
            try {
                int index = rand.nextInt(shuffledFiles.size()); // from zero to size - 1
                if (index >= 0) {
                    entry.paths.add(shuffledFiles.get(index));
                    shuffledFiles.remove(index);
                }
            }
            catch (Exception ignored) {
                break;
            }
        }
        // store the new entry in the cache
        entries.add(entry);
        // The cached list itself is returned, so changing it changes the cached order.
        return entry.paths;
    }

    /** shuffledFiles - return the files in a random order.
     * The order is cached per key so that the same key gives the same order.
     */
    public static List<DocumentNode> shuffledFiles (final String uriPath, List<DocumentNode> files) {
        String key = normalizeKey(uriPath);
        // limit the cache size
        while (entries.size() > 5) {
            entries.remove(0);
        }
        // check if the files are arranged appropriately in the cache
        for (CacheEntry entry: entries) {
            if (entry.key.equalsIgnoreCase(key) && entry.files.size() > 0) {
                return entry.files;
            }
        }
        // shuffle the file list in a random manner
        List<DocumentNode>shuffledFiles = new ArrayList<>(files);
        Random rand = new Random();
        CacheEntry entry = new CacheEntry();
        entry.key = key;
        while (shuffledFiles.size() > 0) {
            int index = rand.nextInt(shuffledFiles.size()); // from zero to size - 1
            if (index >= 0) {
                entry.files.add(shuffledFiles.get(index));
                shuffledFiles.remove(index);
            }
        }
        // store the new entry in the cache
        entries.add(entry);
        return entry.files;
    }

    /** evict - remove every cache entry with the key of the given uri path.
     */
    public static void evict (final String uriPath) {
        String key = normalizeKey(uriPath);
        for (int i = 0; i < entries.size(); i++) {
            CacheEntry entry = entries.get(i);
            if (entry.key.equalsIgnoreCase(key)) {
                entries.remove(i);
                i--;
            }
        }
    }
}
