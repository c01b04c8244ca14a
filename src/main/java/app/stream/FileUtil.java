/*
 * Reads a whole file as UTF-8 text and answers null instead of throwing when the file is null,
 * missing, not a regular file or unreadable.
 */
package app.stream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    /**
     * The whole file as UTF-8 text; null for a null or missing file, or one that cannot be read.
     */
    public static String read(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            // Files.readAllBytes loads the whole file at once, so its size is limited by memory.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
