package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Reads script files (*.js, UTF-8) from disk.
 */
public class ScriptUtils {

    public static final String SCRIPT_EXTENSION = ".js";

    public static String loadScript(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * Every script file directly in the folder, keyed by file name without extension, in name
     * order. A missing folder gives no scripts.
     */
    public static Map<String, String> loadScriptsFromFolder(String folder) throws IOException {
        Map<String, String> scripts = new LinkedHashMap<>();
        Path dir = Paths.get(folder);
        if (!Files.isDirectory(dir)) {
            return scripts;
        }
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String fileName = file.getFileName().toString();
                if (Files.isRegularFile(file) && fileName.toLowerCase().endsWith(SCRIPT_EXTENSION)) {
                    scripts.put(fileName.substring(0, fileName.length() - SCRIPT_EXTENSION.length()), loadScript(file));
                }
            }
        }
        return scripts;
    }
}
