/*
 * Checks ScriptUtils.loadScriptsFromFolder, which reads a folder into a map from a script file's
 * name without its .js extension to the file's text.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.library.script;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptUtilsTest {

    @Test
    void loadsOnlyScriptFilesKeyedByName(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("b.js"), "function b() {}".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("a.js"), "function a() {}".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("notes.txt"), "x".getBytes(StandardCharsets.UTF_8));

        Map<String, String> scripts = ScriptUtils.loadScriptsFromFolder(dir.toString());

        // b.js is written before a.js, yet the keys are expected in name order, and notes.txt is
        // expected to be left out.
        assertEquals(List.of("a", "b"), List.copyOf(scripts.keySet()));
        assertEquals("function a() {}", scripts.get("a"));
        // A folder that does not exist is expected to give an empty map rather than an exception.
        assertTrue(ScriptUtils.loadScriptsFromFolder(dir.resolve("missing").toString()).isEmpty());
    }
}
