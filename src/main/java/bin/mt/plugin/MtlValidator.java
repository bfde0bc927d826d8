/*
 * Reads each .mtl file as UTF-8 and collects every fault across all the files instead of stopping
 * at the first. A file that cannot be read gets one message, and the other files are still
 * checked. Each message carries the file name and the 1-based line number, as in "a.mtl:3: empty
 * key".
 */
package bin.mt.plugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Checks .mtl files: the plugin's texts for one language, one {@code key = value} entry a line.
 */
public class MtlValidator {

    public static List<String> validateAll(List<File> mtlFiles) {
        var errors = new ArrayList<String>();
        for (var file : mtlFiles) {
            List<String> lines;
            try {
                lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                errors.add(file.getName() + ": cannot be read: " + e.getMessage());
                continue;
            }
            // Keys are tracked per file, so the same key may appear once in each language file.
            var keys = new HashSet<String>();
            for (int i = 0; i < lines.size(); i++) {
                var line = lines.get(i);
                // Blank and whitespace-only lines are skipped. "#" marks a comment only in the
                // first column; " # x" is parsed as an entry.
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                var where = file.getName() + ":" + (i + 1) + ": ";
                var index = line.indexOf('=');
                if (index < 0) {
                    errors.add(where + "missing '=' in \"" + line + "\"");
                    continue;
                }
                // The line splits at the first '=', so a value may contain '=' and may be empty,
                // as in " empty =". The key is trimmed, so "title" and " title " count as
                // duplicates.
                var key = line.substring(0, index).trim();
                if (key.isEmpty()) {
                    errors.add(where + "empty key");
                } else if (!keys.add(key)) {
                    errors.add(where + "duplicate key \"" + key + "\"");
                }
            }
        }
        return errors;
    }
}
