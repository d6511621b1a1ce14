/*
 * Keeps kfp.toml from the app's external files directory as a list of text lines, read once when
 * constructed, lets callers read and change dotted keys in place, and writes the lines back only
 * when save is called. A key such as "section.name" splits at its last dot into a section and a
 * name. find walks the lines, tracking the current [section] header, to locate the matching "name
 * = value" line. set rewrites that line, or adds one to the section, or appends a new section, so
 * other lines and comments stay as they were.
 */
package io.github.zaltelor.kfprecomp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Line-based read/edit/write of kfp.toml. */
final class GameConfig {
    private final File mFile;
    /**
     * Holds the whole file, one entry per line; it stays empty when the file is missing or cannot
     * be read.
     */
    private final List<String> mLines = new ArrayList<>();

    GameConfig(Context ctx) {
        mFile = new File(ctx.getExternalFilesDir(null), "kfp.toml");
        try {
            // InputStreamReader decodes bytes that are not valid UTF-8 as U+FFFD instead of
            // failing, so such a file still reads and a later save keeps its other lines.
            if (mFile.exists())
                try (BufferedReader in = new BufferedReader(new InputStreamReader(
                        new FileInputStream(mFile), StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; ) mLines.add(line);
                }
        } catch (IOException ignored) {
        }
    }

    String get(String key, String def) {
        int i = find(key);
        if (i < 0) return def;
        String line = mLines.get(i);
        String v = line.substring(line.indexOf('=') + 1).trim();
        // A '#' counts as a comment start only in unquoted values, so "2.0 # note" yields "2.0".
        int hash = (v.startsWith("'") || v.startsWith("\"")) ? -1 : v.indexOf('#');
        if (hash >= 0) v = v.substring(0, hash).trim();
        // A quoted value ends at its closing quote, so "'abc' # note" yields abc; a double-quoted
        // one may hold escaped quotes, so its last quote closes it.
        int close = v.startsWith("'") ? v.indexOf('\'', 1)
                : v.startsWith("\"") ? v.lastIndexOf('"') : -1;
        if (close > 0) v = v.substring(0, close + 1);
        // Strips one enclosing quote pair, so 'abc' gives abc.
        return v.length() >= 2 && (v.startsWith("'") || v.startsWith("\""))
                ? v.substring(1, v.length() - 1) : v;
    }

    double getDouble(String key, double def) {
        try {
            return Double.parseDouble(get(key, Double.toString(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    boolean getBool(String key, boolean def) {
        // parseBoolean returns false for any text other than "true" in any case, so a malformed
        // value reads as false, not as def.
        return Boolean.parseBoolean(get(key, Boolean.toString(def)));
    }

    void setString(String key, String value) {
        set(key, "'" + value.replace("'", "") + "'");
    }

    void setRaw(String key, String value) {
        set(key, value);
    }

    void save() {
        try {
            File parent = mFile.getParentFile();
            if (parent != null) parent.mkdirs();
            // Writing to a ".part" file and then renaming means the old kfp.toml is only replaced
            // by a fully written file. If the rename fails, the temp file is deleted and the old
            // file stays. IO errors are ignored.
            File tmp = new File(mFile.getPath() + ".part");
            Files.write(tmp.toPath(),
                    (String.join("\n", mLines) + "\n").getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(mFile)) tmp.delete();
        } catch (IOException ignored) {
        }
    }

    private static String scopeOf(String key) {
        return key.substring(0, key.lastIndexOf('.'));
    }

    private static String keyOf(String key) {
        return key.substring(key.lastIndexOf('.') + 1);
    }

    private static String header(String line) {
        String t = line.trim();
        // "[[" array-table headers are not treated as sections.
        if (t.startsWith("[") && t.endsWith("]") && !t.startsWith("[["))
            return t.substring(1, t.length() - 1).trim();
        return null;
    }

    private int find(String key) {
        // Lines before the first header belong to the section "".
        String scope = scopeOf(key), k = keyOf(key), section = "";
        for (int i = 0; i < mLines.size(); i++) {
            String line = mLines.get(i), h = header(line);
            if (h != null) {
                section = h;
                continue;
            }
            if (!section.equals(scope)) continue;
            int eq = line.indexOf('=');
            // eq > 0 skips lines with nothing before the '='.
            if (eq > 0 && line.substring(0, eq).trim().equals(k)) return i;
        }
        return -1;
    }

    private void set(String key, String rawValue) {
        String k = keyOf(key), line = k + " = " + rawValue;
        int i = find(key);
        if (i >= 0) {
            mLines.set(i, line);
            return;
        }
        String scope = scopeOf(key);
        for (int j = 0; j < mLines.size(); j++) {
            if (scope.equals(header(mLines.get(j)))) {
                // A new key goes directly under its header, so it becomes the first entry in that
                // section.
                mLines.add(j + 1, line);
                return;
            }
        }
        // A blank line is added before a new section unless the file already ends with one.
        if (!mLines.isEmpty() && !mLines.get(mLines.size() - 1).trim().isEmpty()) mLines.add("");
        mLines.add("[" + scope + "]");
        mLines.add(line);
    }
}
