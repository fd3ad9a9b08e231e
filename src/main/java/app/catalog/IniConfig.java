/*
 * Parses INI-style text into a flat `KeyValueStore`. Ordinary entries are keyed "section.key", and
 * each section whose name starts with "@" is kept whole as one text block under "@name". `put` and
 * `setGlobal` also copy each value into SharedPreferences once `open` has set `prefs`, and
 * `getString` falls back to those preferences when the store has nothing. `toString` rebuilds INI
 * text from `store.toLines()`, and `save` writes it out. `debuggable` is static, so one flag
 * decides for all instances whether block sections are written URL-encoded.
 */
package app.catalog;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvario.easyview.settings.ImageStorage;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IniConfig {

    private final KeyValueStore store = new KeyValueStore();
    private String name;
    private SharedPreferences prefs;
    private boolean loaded;
    private static boolean debuggable;

    private boolean parseLines(List<String> lines) {
        try {
            // The store is cleared before anything else, so a null list or a failed parse leaves
            // it empty.
            store.clear();

            if (lines == null) return false;
            StringBuilder sb = new StringBuilder();
            String section = "";
            boolean multiline = false;

            for (int i = 0; i < lines.size(); i++) {
                // Each line is trimmed, so indentation inside block sections is lost and a
                // trailing "\r" left by `parseText`'s split is removed.
                String line = lines.get(i).trim();
                if (line.isEmpty()) continue;

                if (line.startsWith("[")) {
                    // A new header ends the previous "@" block, so that block is stored before the
                    // section changes.
                    if (multiline && !section.isEmpty() && !sb.toString().isEmpty()) {
                        setGlobal(section, AppUtils.decodeText(sb.toString()));
                    }
                    // Every bracket in the line is removed, not only the outer pair.
                    section = line.replace("[", "").replace("]", "").trim();
                    multiline = section.startsWith("@");
                    sb = new StringBuilder();
                    continue;
                }

                // Lines before the first header are ignored.
                if (section.isEmpty()) continue;

                if (multiline) {
                    sb.append(line).append("\n");
                    continue;
                }

                int pos = line.indexOf('=');
                // Lines with no "=" or starting with "=" are skipped. For example, "size=12" under
                // [view] becomes `put("view", "size", "12")`, which stores "view.size".
                if (pos <= 0) continue;

                String key = line.substring(0, pos);
                String value = line.substring(pos + 1);
                if (key.isEmpty() || value.isEmpty()) continue;
                put(section, key, value);
            }
            // The last block has no following header to flush it, so it is stored here.
            String last = sb.toString();
            if (multiline && !section.isEmpty() && !last.isEmpty()) {
                setGlobal(section, AppUtils.decodeText(last));
            }
            return true;
        } catch (OutOfMemoryError | Exception ignored) {}

        return false;
    }

    private boolean parseText(String text) {
        if (text == null || text.isEmpty()) return false;
        String[] lines = text.split("\\n");
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, lines);
        return parseLines(list);
    }

    /**
     * Does nothing until `open` has set `prefs`. `apply()` writes asynchronously.
     */
    public void putPref(String key, String val) {
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(key, val);
        editor.apply();
    }

    public void setRaw(String key, String val) {
        store.put(key, val);
    }

    public void merge(IniConfig other) {
        if (other == null) return;
        try {
            store.merge(other.store);
        } catch (Exception ignored) {}
    }

    public int count() {
        return store.size();
    }

    public boolean open(Context context) {
        if (context == null) return false;
        // Opening is done once. Later calls return true without re-reading `name`.
        if (prefs != null) return true;

        try {
            // The preference file is named after the lower-cased file name of `name`, so `setName`
            // must come first.
            String str = AppUtils.getFileName(getName()).toLowerCase();
            prefs = context.getSharedPreferences(str, Context.MODE_PRIVATE);
            return prefs != null;
        } catch (Exception ignored) {}

        return false;
    }

    public boolean getBoolean(String section, String key, boolean defval) {
        String str = getString(section, key, "");
        if (str.isEmpty()) return defval;

        // A value that `AppUtils.toNumericString` leaves unchanged is read as a number: "0" is
        // false and any other is true.
        if (AppUtils.toNumericString(str).equals(str)) {
            return !str.equals("0");
        }

        try {
            // Otherwise "true" in any case means true and anything else false. The value is then
            // rewritten as "1" or "0", so the next read takes the numeric path. For example,
            // "TRUE" returns true and is stored as "1".
            defval = Boolean.parseBoolean(str);
            setBoolean(section, key, defval);
        } catch (Exception ignored) {}

        return defval;
    }

    public String getName() {
        return name;
    }

    public float getFloat(String section, String key, float defval) {
        String str = getString(section, key, "");
        if (str.isEmpty()) return defval;

        try {
            // An unparsable value such as "abc" returns `defval`.
            defval = Float.parseFloat(str);
        } catch (Exception ex) {}

        return defval;
    }

    public int getInt(String section, String key, int defval) {
        String str = getString(section, key, "");
        if (str.isEmpty()) return defval;

        try {
            // A value like "12.5" fails `parseInt` and returns `defval`.
            defval = Integer.parseInt(str);
        } catch (Exception ex) {}

        return defval;
    }

    public String[] getSectionLines(String name) {
        name = name.trim();
        if (name.isEmpty()) return null;

        // Both "notes" and "@notes" look up the block stored under "@notes". Returns null when the
        // block is missing or blank.
        if (!name.startsWith("@")) {
            name = "@" + name;
        }
        String str = store.getString(name).trim();
        if (str.isEmpty()) return null;

        return str.split("\\n");
    }

    public String getKeyAt(int pos) {
        try {
            if (pos >= 0 && pos < count()) {
                return store.getKey(pos);
            }
        } catch (Exception ignored) {}

        return "";
    }

    public String getPref(String key, String defval) {
        // Returns "" rather than `defval` when preferences were never opened. `getString` then
        // turns that "" back into `defval`.
        if (prefs == null) return "";
        String str = prefs.getString(key, defval);
        if (str == null || str.isEmpty()) return defval;
        return str;
    }

    public String getValueAt(int pos) {
        try {
            if (pos >= 0 && pos < count()) {
                return store.getValueAt(pos);
            }
        } catch (Exception ignored) {}

        return "";
    }

    public String getString(String section, String key, String defval) {
        section = section.trim();
        key = key.trim();
        if (section.isEmpty() || key.isEmpty()) return defval;

        // The "@" is stripped, so "@view" and "view" both read "view.size". Blocks stored by
        // `setGlobal` are not reachable through this method.
        if (section.startsWith("@")) {
            section = section.substring(1);
        }
        key = section + "." + key;
        String str = store.getString(key);
        if (str.isEmpty()) {
            str = getPref(key, defval);
        }
        if (str.isEmpty()) return defval;

        return str;
    }

    public boolean hasData() {
        // True only after a successful `loadFile`. Values added with `put` alone do not set
        // `loaded`.
        return loaded && (store.size() > 0);
    }

    public boolean loadFile(String filePath) {
        if (filePath.isEmpty()) return false;

        try {
            FileInputStream file = new FileInputStream(filePath);
            byte[] txt = AppUtils.readAllBytes(file);
            if (txt == null) return false;

            // The bytes are decoded with the platform default charset before
            // `AppUtils.decodeText`.
            String ini = AppUtils.decodeText(new String(txt));
            // An empty file makes `parseText` return false, so `loaded` stays false.
            if (this.parseText(ini)) {
                this.loaded = true;
                return true;
            }
        } catch (Exception ignored) {}

        return false;
    }

    public boolean removeAt(int pos) {
        try {
            if (pos >= 0 && pos < count()) {
                store.removeAt(pos);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // SAVE

    public boolean save(Context context, String filePath) {
        if (filePath.isEmpty()) {
            filePath = name;
        }
        if (filePath.isEmpty()) return false;

        // Only the file-name part is lower-cased, matching the name `open` uses. For example,
        // "View.INI" is written as "view.ini" in the same directory.
        String filePath2 = AppUtils.addTrailingSlash(AppUtils.getParentDirectory(filePath)) + AppUtils.getFileName(filePath).toLowerCase();
        String content = this.toString();
        OutputStream os;
        if ((os = ImageStorage.openOutputStream2(context, filePath2)) == null) return false;
        return AppUtils.writeBytes(context, os, content.getBytes());
    }

    public void setFloat(String section, String key, float value) {
        put(section, key, String.valueOf(value));
    }

    public void setInt(String section, String key, int value) {
        put(section, key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder ils = new StringBuilder();

        try {
            // Each item is expected as "@name=block" or "section.key=value".
            String[] items = store.toLines();
            if (items == null) return "";

            // section of the header written last
            String current = "";
            String section = "";
            String key = "";
            String val = "";
            boolean multiline = false;

            int count = items.length;
            for (int i = 0; i < count; i++) {
                String line = items[i];
                if (line.isEmpty()) continue;
                multiline = line.startsWith("@");

                if (multiline) {
                    int pos = line.indexOf('=');
                    if (pos <= 0) continue;
                    section = line.substring(0, pos);
                    val = line.substring(pos + 1);
                } else {
                    // The split is at the first ".", so "view.zoom.level=2" gives section "view"
                    // and key "zoom.level".
                    int pos = line.indexOf('.');
                    if (pos <= 0) continue;
                    section = line.substring(0, pos);
                    line = line.substring(pos + 1);

                    pos = line.indexOf('=');
                    if (pos <= 0) continue;
                    key = line.substring(0, pos);
                    val = line.substring(pos + 1).trim();
                    if (key.isEmpty()) continue;
                }
                // Entries with an empty value are not written, so a value stored empty by `put` is
                // lost on save.
                if (section.isEmpty() || val.isEmpty()) continue;

                // A header is written only when the section changes, so entries share one header
                // only when they are adjacent in store order. A blank line separates sections.
                if (current.isEmpty() || !current.equals(section)) {
                    if (!current.isEmpty()) {
                        ils.append("\n");
                    }
                    if (section.startsWith("@")) {
                        multiline = true;
                    }
                    // Block sections keep their "@", giving "[@name]", which `parseLines` reads
                    // back as a block.
                    ils.append("[").append(section).append("]\n");
                    current = section;
                }

                if (multiline) {
                    if (debuggable) {
                        ils.append(val).append("\n");
                    } else {
                        // Non-debuggable builds URL-encode each block. `parseLines` runs blocks
                        // through `AppUtils.decodeText` when reading them back.
                        ils.append(AppUtils.urlEncode(val)).append("\n");
                    }
                } else {
                    ils.append(key).append("=").append(val).append("\n");
                }
            }
            return ils.toString();
        } catch (OutOfMemoryError | Exception ignored) {}
        return "";
    }

    public void setBoolean(String section, String key, boolean value) {
        // Stored as "1" or "0" so `getBoolean` takes its numeric path.
        put(section, key, value ? "1" : "0");
    }

    public boolean put(String section, String key, String val) {
        section = section.trim();
        key = key.trim();
        val = val.trim();
        // Unlike parsing, an empty value is still stored and mirrored to preferences.
        if (section.isEmpty() || key.isEmpty()) return false;

        if (section.startsWith("@")) {
            section = section.substring(1);
        }
        key = section + "." + key;
        store.put(key, val);
        putPref(key, val);

        return true;
    }

    public void checkDebuggable(Context context) {
        if (context == null) return;
        try {
            // Flag value 2 is `ApplicationInfo.FLAG_DEBUGGABLE`. The result is written to the
            // static field, so it applies to every instance.
            debuggable = 0 != (context.getApplicationInfo().flags & 2);
        } catch (Exception ignored) {}
    }

    public IniConfig() {
        name = "";
        prefs = null;
        loaded = false;
    }

    public void setDebug(boolean value) {
        debuggable = value;
    }

    @Override
    protected void finalize() {
    }

    public void setName(String value) {
        name = value;
    }

    public boolean setGlobal(String section, String value) {
        String key;
        section = section.trim();
        value = value.trim();
        if (section.isEmpty()) return false;

        if (!section.startsWith("@")) {
            section = "@" + section;
        }
        // A block is keyed "@section" with no ".key" part, which is how `toString` tells blocks
        // from keyed entries.
        key = section;

        store.put(key, value);
        putPref(key, value);

        return true;
    }
}
